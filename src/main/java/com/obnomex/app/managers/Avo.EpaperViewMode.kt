package com.obnomex.app.managers

/**
 * Underlying holds the lowercase string; constant names may change independently of it.
 */
public enum class EpaperViewMode(public val underlying: String) {
  CLASSIC("classic"),
  MODERN("modern"),
}
