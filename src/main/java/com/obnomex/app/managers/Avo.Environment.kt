package com.obnomex.app.managers

/**
 * Renaming a constant leaves underlying unchanged; editing underlying changes the exposed value.
 */
public enum class Environment(public val underlying: String) {
  WEB("web"),
  APP("app"),
}
