/*
 * Reports which body type Retrofit must convert and wraps each created call in ResultCall.
 */
package com.obnomex.app.network.result

import com.obnomex.app.util.Result
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class ResultCallAdapter<R>(private val responseType: Type) : CallAdapter<R, Call<Result<R>>> {

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<R>): Call<Result<R>> = ResultCall(call)
}
