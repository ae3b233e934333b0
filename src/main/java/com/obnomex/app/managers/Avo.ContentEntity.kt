package com.obnomex.app.managers

/**
 * Every field defaults to null, so any subset may be set. Schema names the Iglu schema and version
 * this payload claims to match.
 */
public data class ContentEntity(
  val containerId: Int? = null,
  val articleId: Int? = null,
  val pageType: PageType? = null,
  val freemiumState: FreemiumState? = null,
  val hasPaywall: Boolean? = null,
  val contentUserNeed: String? = null,
  val contentType: String? = null,
  val audience: String? = null,
  val tags: List<String>? = null,
  val rtrTopics: List<String>? = null,
  val subsections: List<String>? = null,
  val publishTstamp: String? = null,
  val section: String? = null,
  val schema: String = "iglu:de.npg/content_entity/jsonschema/1-0-0",
)
