/*
 * Models one-shot events that hand out their payload until they are marked consumed. The consumed
 * flag lives in the base class and only subclasses can set it. Once consumed, every read returns
 * null.
 */
package com.obnomex.app.intents

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import com.obnomex.app.base.NPGActivity

sealed class ConsumableEvent {

    private var consumed = false
    val isConsumed get() = consumed
    protected fun markConsumed() {
        consumed = true
    }

    open class ConsumableValue<T> internal constructor(
            value: T?,
            val bundle: Bundle? = null,
            val navigation: NavOptions? = null,
            val navOptions: Navigator.Extras? = null,
            private val consumeOnRead: Boolean = true
    ) : ConsumableEvent() {

        private val value: T? = value

        /**
         * With consumeOnRead false nothing here marks the event consumed, so every call returns
         * the value.
         */
        fun consumeValue(): T? =
                if (isConsumed) null else value.also {
                    if (consumeOnRead) markConsumed()
                }
    }

    class ValueEvent<T> internal constructor(value: T?) : ConsumableValue<T>(value)

    class DeepLinkEvent(val deepLink: Uri, private val activityClass: Class<out NPGActivity>?) : ConsumableValue<Uri>(deepLink) {
        /**
         * A null activityClass matches any activity; otherwise the class must be exactly equal, so
         * a subclass does not match.
         */
        fun matchesActivity(activity: AppCompatActivity) = activityClass == null || (activityClass == activity::class.java)
    }

    class CountedEvent<T>(private val value: T?, private val threshold: Int = 1) : ConsumableEvent() {

        private var count = 0
        /**
         * With threshold 2, the first two calls return the value and the third returns null; a
         * threshold of 0 or less is never equal to the count, so it never becomes consumed.
         */
        fun takeValue() = if (isConsumed) null else value.also {
            if (++count == threshold) markConsumed()
        }
    }

    class EmailIntentEvent(private val email: String, private val subject: String?, private val body: String?) : IntentEvent() {
        override fun createIntent(): Intent =
                Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                    subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
                    body?.let { putExtra(Intent.EXTRA_TEXT, it) }
                }
    }

    /**
     * The stored value is null, so consumeValue yields nothing; consumeIntent builds a new Intent
     * once and then marks the event consumed.
     */
    abstract class IntentEvent : ConsumableValue<Intent>(null) {
        fun consumeIntent() = if (isConsumed) null else createIntent().also { markConsumed() }
        protected abstract fun createIntent(): Intent
    }

}
