package com.obnomex.app.managers

/**
 * The underlying string, not the constant name, is the lowercase value exposed.
 */
public enum class CostModel(public val underlying: String) {
  CPC("cpc"),
  CPM("cpm"),
  CPA("cpa"),
}
