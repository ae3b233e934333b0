/*
 * Declares three environment constants, PROD, STAGING and DEV, which carry no data of their own.
 */
package com.obnomex.app.managers

enum class Environment2 {
    PROD, STAGING, DEV
}
