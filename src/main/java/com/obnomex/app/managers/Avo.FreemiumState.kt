package com.obnomex.app.managers

/**
 * Underlying gives the lowercase value; ContentEntity.freemiumState holds one of these or null.
 */
public enum class FreemiumState(public val underlying: String) {
  FREE("free"),
  PLUS("plus"),
}
