/*
 * Lets Retrofit choose ResultCallAdapter for service methods returning Call<Result<T>>, and
 * returns null for any other return type so later factories can handle it.
 */
package com.obnomex.app.network.result

import com.obnomex.app.util.Result
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type,
                     annotations: Array<Annotation>,
                     retrofit: Retrofit): CallAdapter<*, *>? {

        if (getRawType(returnType) != Call::class.java) {
            return null
        }

        // A raw Call without a type argument fails here with IllegalStateException instead of
        // being passed on.
        check(returnType is ParameterizedType) { "Return type must be a parameterized type." }

        val responseWrapper = getParameterUpperBound(0, returnType)
        if (getRawType(responseWrapper) != Result::class.java) {
            return null
        }

        check(responseWrapper is ParameterizedType) { "Response type must be a parameterized type." }

        // For Call<Result<List<Item>>>, the wrapper is Result<List<Item>> and this yields
        // List<Item>, the body type the converter parses.
        val responseType = getParameterUpperBound(0, responseWrapper)
        return ResultCallAdapter<Any>(responseType)
    }
}
