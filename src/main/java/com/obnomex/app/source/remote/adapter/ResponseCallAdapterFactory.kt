package com.obnomex.app.source.remote.adapter

import com.obnomex.app.network.result.ResultCallAdapterFactory

/**
 * The dependency graph's name for the factory that wraps responses in a Result.
 */
typealias ResponseCallAdapterFactory = ResultCallAdapterFactory
