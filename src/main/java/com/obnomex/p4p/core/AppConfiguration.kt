package com.obnomex.p4p.core

/**
 * The build settings the platform core reads: versions, the app's id and package, the
 * platform's base URL and credentials, and the keys of the app's encrypted local files.
 */
interface AppConfiguration {
    val isDebugBuild: Boolean
    val isLoggingEnabled: Boolean
    val appVersion: String
    val generalModelPassword: String
    val accessModelPassword: String
    val userIdModelPassword: String
    val cachePassword: String
    /** the main process's name */
    val packageName: String
    val platformBaseUrlProd: String
    val p4pAppDataUrlPath: String
    val httpUsername: String
    val httpPassword: String
    val googlePublicKey: String
    val applicationId: String
}
