package app.core.provider

import app.core.service.ServiceProvider

/**
 * A holder class that stores a [ServiceProvider] instance.
 *
 * @property serviceProvider An instance of [ServiceProvider] that manages application services.
 */
class ProviderHolder(private val serviceProvider: ServiceProvider)
