package com.obnomex.app.managers

/**
 * All fields are optional, so EnvironmentEntity() is valid with only its schema set.
 */
public data class EnvironmentEntity(
  val environment: Environment? = null,
  val appMode: AppMode? = null,
  val epaperViewMode: EpaperViewMode? = null,
  val schema: String = "iglu:de.npg/environment_entity/jsonschema/1-0-0",
)
