/*
 * Builds JSON payloads and posts them over HTTPS in the background, but only for the share of
 * calls that a sampling rate lets through. Both send methods read one shared `sampleRate`. After a
 * successful POST, the server's reply overwrites that rate through a callback, so each response
 * controls how many later calls are sent. Network or parsing failures are swallowed, so callers
 * never learn whether anything was sent.
 */
package com.obnomex.app.managers

import android.os.AsyncTask
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal object EventSender {
    /**
     * Shared by both send methods, both callbacks and `setSampleRate`. `Math.random()` returns
     * values in [0, 1), so 1.0 passes every call, while 0 or less stops all sending.
     */
    private var sampleRate: Double = 1.0 // By default, all events are sent
    /**
     * Handed to `SendTask` so that the rate the server returns governs later calls;
     * `TypeSampleRateCallback` below does exactly the same thing.
     */
    private val EventSampleRateCallback: (Double) -> Unit = { s: Double ->
        sampleRate = s
    }
    private val TypeSampleRateCallback: (Double) -> Unit = { s: Double ->
        sampleRate = s
    }

    fun sendEvent(eventId: String, hash: String, errors: List<ExpectedAssertion>) {
        // For example, with a rate of 0.25 roughly one call in four builds and sends a payload;
        // the other calls do nothing.
        if (sampleRate > 0
            && Math.random() < sampleRate) {
            val json = JSONObject().apply {
                put("ac", "YOUR_AVO_API_KEY")
                put("br", "YOUR_AVO_BRANCH_ID")
                put("en", "dev")
                put("ev", eventId)
                put("ha", hash)
                put("sc", "YOUR_AVO_SCHEMA_ID")
                put("se", formatDate(Date()))
                put("so", "YOUR_AVO_SOURCE_ID")
                // True only when no assertions were passed in.
                put("va", errors.isEmpty())
                put("or", "event")

                val errArray = JSONArray()
                // Only the tag and `propertyId` are sent; each assertion's `message` is left out.
                // An assertion of neither subtype adds an empty object.
                errors.forEach { error ->
                    val errJson = JSONObject()
                    if (error is ExpectedMaxAssertion) {
                        errJson.put("tag", "expectedMax")
                        errJson.put("propertyId", error.propertyId)
                    } else if (error is ExpectedMinAssertion) {
                        errJson.put("tag", "expectedMin")
                        errJson.put("propertyId", error.propertyId)
                    }

                    errArray.put(errJson)
                }
                put("me", errArray)
            }

            // `execute()` returns at once, and the POST runs on a background thread.
            SendTask(json, EventSampleRateCallback).execute()
        }
    }

    /**
     * Uses the same sampling gate, but sends the type under "ty" instead of an event id and hash,
     * with "va" fixed to true and an empty "me" array.
     */
    fun sendTypeEvent(type: String, errors: List<ExpectedAssertion>) {
        if (sampleRate > 0
            && Math.random() < sampleRate) {
            val json = JSONObject().apply {
                put("ac", "YOUR_AVO_API_KEY")
                put("br", "YOUR_AVO_BRANCH_ID")
                put("en", "dev")
                put("ty", type)
                put("sc", "YOUR_AVO_SCHEMA_ID")
                put("se", formatDate(Date()))
                put("so", "YOUR_AVO_SOURCE_ID")
                put("va", true)

                val errArray = JSONArray()
                put("me", errArray)
            }

            SendTask(json, TypeSampleRateCallback).execute()
        }
    }

    /**
     * Holds only until the next successful response, which replaces it.
     */
    fun setSampleRate(rate: Double) {
        sampleRate = rate
    }

    /**
     * `onComplete` runs on the background thread, not the main thread, so it must not touch UI
     * state.
     */
    private class SendTask(private val json: JSONObject, private val onComplete: (Double) -> Unit) : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg parts: String): Void? {
            try {
                val url = URL("https://api.avo.app/i")
                val conn = url.openConnection() as HttpsURLConnection
                try {
                conn.setRequestMethod("POST")
                conn.setDoOutput(true)
                conn.setRequestProperty("Content-Type", "application/json")

                OutputStreamWriter(conn.getOutputStream()).use { wr ->
                    wr.write(json.toString())
                    wr.flush()
                }

                val status = conn.responseCode
                // Any status other than 200 leaves the sample rate unchanged.
                if (status == 200) {
                    BufferedReader(InputStreamReader(conn.inputStream)).use { inReader ->
                        val content = StringBuffer()
                        var line: String?
                        while ((inReader.readLine().also { line = it }) != null) {
                            content.append(line)
                        }
                        inReader.close()
                        val j = JSONObject(content.toString())
                        // `getDouble` throws if "sa" is absent or not numeric; the outer catch
                        // absorbs that, and the rate stays as it was.
                        val sampleRate = j.getDouble("sa")
                        onComplete(sampleRate)
                    }
                }
                } finally {
                    // Runs even if writing or reading throws, so the connection is always
                    // released.
                    conn.disconnect()
                }
            } catch (e: Throwable) { }
            return null
        }
    }

    /**
     * A new formatter is built on every call, so concurrent sends never share one
     * `SimpleDateFormat`. Seconds are dropped: two calls within the same UTC minute produce the
     * same string.
     */
    fun formatDate(date: Date): String {
        val tz = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
        df.timeZone = tz

        return df.format(date)
    }
}
