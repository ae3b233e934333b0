package app.core.service

/**
 * Gives access to the application's services; a ServiceContext holds one.
 */
interface ServiceProvider
