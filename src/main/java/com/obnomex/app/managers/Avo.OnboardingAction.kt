package com.obnomex.app.managers

/**
 * The three values cover start, abandonment and completion; underlying is lowercase.
 */
public enum class OnboardingAction(public val underlying: String) {
  STARTED("started"),
  ABANDONED("abandoned"),
  COMPLETED("completed"),
}
