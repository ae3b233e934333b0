package com.obnomex.app.article.source

import timber.log.Timber

/**
 * Debug line tagged with the data source's class name.
 */
internal fun Any.logd(message: String) {
    Timber.tag(javaClass.simpleName).d(message)
}
