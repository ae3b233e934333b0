package com.obnomex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obnomex.app.main.onboarding.ui.OnBoardingActivity
import com.obnomex.app.main.splash.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.PlatformServer

/**
 * Runs the app under Robolectric as Android runs it: the platform stand-in up on this machine
 * (where src/main/assets/config.properties points the app), an activity started from an intent,
 * and each activity it starts in turn.
 */
object AppHost {
    const val PORT = 8089
    const val HTTPS_PORT = 443
    private const val SERVER_UP = "stubs.server.up"

    /** Starts the platform stand-in once for the whole test run, and again after stopServer(). */
    fun startServer() {
        if (System.getProperty(SERVER_UP) != null) return
        server = PlatformServer().apply { start(PORT, HTTPS_PORT) }
        System.setProperty(SERVER_UP, "true")
    }

    /** Lets the main looper and the app's background work run for a while. */
    fun idle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            (ApplicationProvider.getApplicationContext<android.content.Context>() as? RobolectricApp)?.deliverServiceStarts()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        } while (System.currentTimeMillis() < end)
    }

    /** Lets the app work until the condition holds, up to the given time (what background work brings). */
    fun waitFor(millis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) idle(250)
    }

    /** Starts the activity the intent resolves to, then follows each activity it starts; returns the last. */
    fun launch(intent: Intent): Activity = follow(start(intent))

    /**
     * A new user's start from the launcher: the consent message, accepted; onboarding once it is
     * answered, passed without sign-in; returns the screen that follows (the e-paper).
     */
    fun firstStart(): Activity {
        val splash = launch(launcher())
        check(splash is SplashActivity) { "$splash" }
        click(splash, "Alle akzeptieren")
        val onBoarding = follow(splash)
        check(onBoarding is OnBoardingActivity) { "$onBoarding" }
        click(onBoarding, "Ohne Anmeldung fortfahren")
        click(onBoarding, "Überspringen")
        return follow(onBoarding)
    }

    /** The launcher intent, as the home screen sends it. */
    fun launcher(): Intent = ApplicationProvider.getApplicationContext<android.content.Context>().let {
        it.packageManager.getLaunchIntentForPackage(it.packageName)!!
    }

    /**
     * Follows the activities the given one started, if any; returns the last. As on Android, the
     * one left behind is stopped (and destroyed once it finished).
     */
    fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            activity = start(next)
        }
    }

    /** The activities in front, which a new activity covers: they pause and stop, a finished one is destroyed. */
    private val shown = mutableListOf<ActivityController<Activity>>()

    /** The activities that are not destroyed. */
    private val task = mutableListOf<ActivityController<Activity>>()

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val component = intent.component ?: intent.resolveActivity(context.packageManager)
        shown.removeAll { it.get().application !== context }
        task.removeAll { it.get().application !== context }
        shown.forEach { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
        val controller = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
        // a new task's root ends the activities of the old task, as Android does for CLEAR_TASK
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) task.forEach { if (!it.get().isDestroyed) it.destroy() }
        task.removeAll { it.get().isDestroyed }
        task.add(controller)
        shown.clear()
        shown.add(controller)
        idle()
        return controller.get()
    }

    /**
     * The back key on the shown activity; when that finishes, it is destroyed and the one below
     * comes to the front again, as Android does. Returns the activity then shown.
     */
    fun back(): Activity {
        val top = shown.last()
        top.get().onBackPressed()
        idle()
        if (!top.get().isFinishing) return follow(top.get())
        top.pause().stop().destroy()
        task.remove(top)
        shown.clear()
        val below = task.lastOrNull() ?: return top.get()
        shown.add(below.restart().resume())
        idle()
        return follow(below.get())
    }

    /** The shown view with the given text, searched through the activity's windows. */
    fun find(activity: Activity, text: String): View? =
        (listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView })
            .firstNotNullOfOrNull { find(it, text) }

    private fun find(view: View, text: String): View? {
        if (view.isShown && view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the view with the given text (waiting up to 10 s for it to show) and lets the app answer. */
    fun click(activity: Activity, text: String) {
        waitFor { find(activity, text) != null }
        (find(activity, text) ?: throw AssertionError("no view \"$text\" on ${activity.javaClass.simpleName}")).performClick()
        idle()
    }

    /** The platform stand-in while it runs. */
    var server: PlatformServer? = null
        private set

    /** Stops the platform stand-in, as if this machine lost its connection to the platform, until startServer(). */
    fun stopServer() {
        server?.stop()
        System.clearProperty(SERVER_UP)
    }
}

/**
 * Signs the stand-in's user in through the app's login dialog, opened by the shown "Anmelden"
 * (menu, login gate): the login page's form, sent as the user sends it, hands its session to the
 * dialog's web view bridge; the message telling of the sign-in is waited out.
 */
fun AppHost.signIn(activity: Activity) {
    click(activity, "Anmelden")
    fun <T : View> first(v: View, test: (View) -> Boolean): T? = @Suppress("UNCHECKED_CAST") if (test(v)) v as T else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { first<T>(v.getChildAt(it), test) } else null
    fun dialogs() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView }
    val view = dialogs().firstNotNullOf { first<android.webkit.WebView>(it) { v -> v is android.webkit.WebView } }
    val form = java.net.URL(shadowOf(view).lastLoadedUrl).openConnection() as java.net.HttpURLConnection
    form.requestMethod = "POST"
    form.doOutput = true
    form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    form.outputStream.use { it.write("user=leser%40example.org&password=lesen123".toByteArray()) }
    val session = Regex("data: \"(\\w+)\"").find(form.inputStream.reader().readText())!!.groupValues[1]
    (shadowOf(view).getJavascriptInterface("appInterface") as com.obnomex.app.util.webview.WebMessageBridge).postMessage("""{"name": "login", "data": "$session"}""")
    waitFor { find(activity, "Angemeldet") != null }
    // the message closes itself after a while
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
    idle()
}
