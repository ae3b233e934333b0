package com.obnomex.app.home

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.obnomex.app.AppHost
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.robolectric.Shadows.shadowOf

/** The e-paper home as a user works it: taps on texts and views, and time passing for dialogs' transitions. */
object HomeHost {
    /** Taps the view with the given text where it takes the tap (itself or the card holding it). */
    fun tap(activity: Activity, text: String) {
        var view: View? = AppHost.find(activity, text) ?: throw AssertionError("no view \"$text\"")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        settle()
    }

    /** The shown view with the given id name, searched through the activity's windows. */
    fun view(activity: Activity, idName: String): View? =
        (listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView })
            .firstNotNullOfOrNull { byId(it, idName) }

    private fun byId(view: View, name: String): View? {
        if (view.isShown && view.id > 0 && view.resources.getResourceEntryName(view.id) == name) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) byId(view.getChildAt(i), name)?.let { return it }
        return null
    }

    fun tapId(activity: Activity, idName: String) {
        (view(activity, idName) ?: throw AssertionError("no view $idName")).performClick()
        settle()
    }

    /** Lets the app work and the clock run on, so transitions end and delayed steps run. */
    fun settle(millis: Long = 1500) {
        AppHost.idle(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    /** Waits up to the given time for the condition, letting the app work. */
    fun await(millis: Long, what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            settle(200)
        }
    }

    /** A platform day (the stand-in plans issues some days before today) as the home shows it. */
    fun day(daysAgo: Long): LocalDate = LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(daysAgo)

    fun shown(date: LocalDate) = "%02d.%02d.%d".format(date.dayOfMonth, date.monthValue, date.year)

    /** In the open buy dialog, takes the option of the free issue of that name and day. */
    fun takeFree(activity: Activity, name: String, date: LocalDate) {
        tap(activity, "Gratis: $name vom " + shown(date))
        tapId(activity, "buy_button")
    }

    /** Picks the region in the region selector and the day in the date selector. */
    fun choose(activity: Activity, region: String, date: LocalDate) {
        tapId(activity, "region_selection_button")
        tap(activity, region)
        tapId(activity, "date_selection_button")
        tap(activity, date.dayOfMonth.toString())
    }
}
