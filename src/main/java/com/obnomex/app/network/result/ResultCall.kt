/*
 * Adapts a Retrofit call so callers receive a Result instead of an HTTP error or exception.
 * Cancellation, cloning, the request and the timeout pass straight to the delegate. Enqueue hands
 * the delegate a ResultCallback that converts each outcome and reports it against this wrapper.
 */
package com.obnomex.app.network.result

import com.obnomex.app.util.Result
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Wraps a call so that every outcome is delivered as a successful response holding a [Result]. */
class ResultCall<R>(private val delegate: Call<R>) : Call<Result<R>> {

    override fun execute(): Response<Result<R>> {
        // Only asynchronous use through enqueue is supported.
        throw UnsupportedOperationException("ResultCall doesn't support execute")
    }

    override fun cancel() =
        delegate.cancel()

    override fun clone(): Call<Result<R>> =
        ResultCall(delegate.clone())

    override fun isExecuted(): Boolean =
        delegate.isExecuted

    override fun isCanceled(): Boolean =
        delegate.isCanceled

    override fun enqueue(callback: Callback<Result<R>>) =
        delegate.enqueue(ResultCallback(callback, this))

    override fun request(): Request =
        delegate.request()

    override fun timeout(): Timeout =
        delegate.timeout()


    private class ResultCallback<R>(private val callback: Callback<Result<R>>,
                                    private val call: ResultCall<R>) : Callback<R> {

        // Network or conversion failures become Result.Error delivered through onResponse; this
        // callback never forwards to onFailure.
        override fun onFailure(call: Call<R>, t: Throwable) =
            callback.onResponse(this.call, Response.success(Result.Error(t)))

        // A successful response with a non-null body gives Result.Success; a failing code or null
        // body gives Result.Error naming the code, e.g. a 404 yields "(code: 404)".
        override fun onResponse(call: Call<R>, response: Response<R>) =
            callback.onResponse(this.call,
                Response.success(response.body()?.takeIf { response.isSuccessful }
                    ?.let {
                        Result.Success(it)
                    }
                    ?: Result.Error(Exception("Something went wrong(code: ${response.code()})")))
            )
    }
}
