/*
 * Top-level menu navigation object that wraps optional Metadata.
 */
package com.obnomex.app.data.datasource.online.navigation.menu.model

data class NewMenuNavigation(
	val metadata: Metadata? = null
)
