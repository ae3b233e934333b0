/*
 * Keeps a weak reference to the most recently created P4PBaseActivity so other code can reach the
 * current screen without keeping it alive. Registered as lifecycle callbacks, onActivityCreated
 * sets the reference and onActivityDestroyed clears it only when the destroyed activity is the one
 * being held.
 */
package com.obnomex.app.managers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obnomex.p4p.core.P4PBaseActivity
import java.lang.ref.WeakReference

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var activityRef = WeakReference<Activity?>(null)

    /**
     * Returns null before any P4PBaseActivity has been created, after the held one is destroyed,
     * or once the garbage collector reclaims it.
     */
    fun getActivity(): Activity? {
        return activityRef.get()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is P4PBaseActivity) {
            val message = "onActivityCreated | activity: $activity"
            activityRef = WeakReference<Activity?>(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check stops an older activity's destruction from clearing a newer
        // activity's reference.
        if (activityRef.get() == activity) {
            val message = "onActivityDestroyed | activity: $activity"
            activityRef.clear()
        }
    }
}
