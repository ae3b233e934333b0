package app.core

import app.core.service.ServiceProvider

/**
 * Open base class that holds a [ServiceProvider].
 *
 * @property serviceProvider The service provider used to retrieve application services.
 */
open class ServiceContext(
    private val serviceProvider: ServiceProvider
) {

    /**
     * Returns the [ServiceProvider] associated with this context.
     */
    fun getServiceProvider(): ServiceProvider {
        // Subclasses reach services only through this getter, since the field is private.
        return serviceProvider
    }
}
