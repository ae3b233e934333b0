/*
 * Menu metadata, made of an optional title and source publication plus an Items tree that is empty
 * by default.
 */
package com.obnomex.app.data.datasource.online.navigation.menu.model

data class Metadata(
	val title: String? = null,
	val sourcePublication: String? = null,
	val tree: ArrayList<Items> = ArrayList()
)
