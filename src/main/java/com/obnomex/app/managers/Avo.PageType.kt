package com.obnomex.app.managers

/**
 * OTHER is the catch-all value; ContentEntity.pageType may also be null.
 */
public enum class PageType(public val underlying: String) {
  ARTICLE("article"),
  OVERVIEW("overview"),
  MEDIA("media"),
  OTHER("other"),
}
