package com.obnomex.app.managers

/**
 * Unlike the other enums, underlying values here are uppercase, matching the names.
 */
public enum class ItemType(public val underlying: String) {
  EXTERNAL("EXTERNAL"),
  SUBSCRIPTION_ITEM("SUBSCRIPTION_ITEM"),
  SINGLE_PRODUCT("SINGLE_PRODUCT"),
  APP_STORE_SUBSCRIPTION("APP_STORE_SUBSCRIPTION"),
}
