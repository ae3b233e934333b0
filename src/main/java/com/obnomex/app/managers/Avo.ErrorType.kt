package com.obnomex.app.managers

/**
 * Only two severities exist; underlying is the lowercase string for each.
 */
public enum class ErrorType(public val underlying: String) {
  HARD("hard"),
  SOFT("soft"),
}
