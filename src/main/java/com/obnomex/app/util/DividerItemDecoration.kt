package com.obnomex.app.util

/**
 * The list dividers are RecyclerView's own: a line of the theme's listDivider (or the drawable
 * given with setDrawable) between items, for VERTICAL or HORIZONTAL lists.
 */
typealias DividerItemDecoration = androidx.recyclerview.widget.DividerItemDecoration
