package com.obnomex.app.managers

/**
 * Schema comes first here, unlike the other entities, so positional arguments differ.
 */
public data class EpaperEntity(
  val schema: String = "iglu:de.npg/epaper_entity/jsonschema/1-0-0",
  val edition: String? = null,
  val book: String? = null,
  val pageNumber: Int? = null,
  val numberOfPages: Int? = null,
  val publishedAtDate: String? = null,
  val viewMode: ViewMode? = null,
  val issue: Int? = null,
  val year: Int? = null,
)
