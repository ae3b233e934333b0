package com.obnomex.app.managers

/**
 * Each underlying value is the lowercase form of its constant name.
 */
public enum class ElementType(public val underlying: String) {
  BUTTON("button"),
  LINK("link"),
  ACCORDION("accordion"),
  SLIDER("slider"),
  DROPDOWN("dropdown"),
  TAB("tab"),
  TOGGLE("toggle"),
  CAROUSEL("carousel"),
  IMAGE("image"),
  MODAL("modal"),
}
