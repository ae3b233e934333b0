/*
 * Tracks whether the app is in use by counting started activities through lifecycle callbacks. The
 * first start registers the network policy as a connectivity receiver, notifies the lifecycle,
 * access and app-id managers, and posts evAppSessionActive true. When the count reaches zero, the
 * end is scheduled three seconds later and cancelled if another activity starts first. Finishing
 * reverses the setup, exits the process if exitApp was called, otherwise posts false. The tracker
 * also remembers the current activity.
 */
package app.session;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SessionTracker implements Application.ActivityLifecycleCallbacks {
	protected P4PBaseActivity activity;
	/**
	 * Number of started but not yet stopped activities: startSession increments it and endSession
	 * decrements it.
	 */
	protected int activeCount = 0;
	protected boolean sessionActive = false;

	protected boolean exitRequested = false;
	protected ScheduledFuture<?> pendingEnd;

	/**
	 * Runs on the scheduled executor, so it takes the tracker lock and rechecks the count in case
	 * an activity started after the end was scheduled.
	 */
	protected Runnable sessionEndTask = new Runnable() {
		@Override
		public void run() {
			synchronized (SessionTracker.this) {
				if (activeCount == 0) {
					finishSession();
				}
			}
		}
	};
	
	public SessionTracker() {
		App.get().registerActivityLifecycleCallbacks(this);
	}
	
	// Session counting, driven by activity start/stop
	public void startSession() {
		// Cancelling here keeps a quick stop then start, such as switching activities, from ending
		// the session. Passing false lets an end task that is already running finish.
		if (pendingEnd != null) {
			pendingEnd.cancel(false);
			pendingEnd = null;
		}
		// Example: A stops (count 0, end scheduled) and B starts within 3 s. The end is cancelled
		// and sessionActive is still true, so the receiver and the start notifications are not
		// repeated.
		if (activeCount == 0 && !sessionActive) {
			sessionActive = true;
			App.get().registerReceiver(App.get().getNetworkPolicy(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			
			App.get().getAppLifecycle().onAppSessionStarted();
            App.get().getAccessManager().onAppSessionStarted();
            App.get().getAppIdManager().onAppSessionStarted();
			
			EventPoster.post("evAppSessionActive", true);
		}
		++activeCount;
	}
	
	public void endSession() {
		// Example: with two activities started the count is 2. Stopping one leaves 1 and nothing
		// happens; stopping the other gives 0 and schedules the end.
		if (--activeCount == 0) {
			// end the session only if no activity is started again within 3 seconds
			pendingEnd = App.get().getScheduledExecutor().schedule(sessionEndTask, 3000, TimeUnit.MILLISECONDS);
		}
	}

	protected final void finishSession() {
		sessionActive = false;
		App.get().unregisterReceiver(App.get().getNetworkPolicy());

		App.get().getAppLifecycle().onAppSessionEnded();
        App.get().getAccessManager().onAppSessionEnded();
        App.get().getAppIdManager().onAppSessionEnded();

		boolean exit;
		// exitRequested is read under the tracker lock, matching the synchronized write in
		// exitApp.
		synchronized (this) {
			exit = exitRequested;
		}
		if (exit) {
			// System.exit ends the process before the false event below can be posted.
			System.exit(0);
		}
		
		EventPoster.post("evAppSessionActive", false);
	}

	public synchronized void exitApp() {
		try {
			exitRequested = true;
			// Finishing the current activity leads to its stop, which can bring the count to zero
			// and so to the delayed finishSession that performs the exit. A null current activity
			// throws here and is swallowed, leaving only the flag set.
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentActivity().finish();
				}
			});
		} catch (Throwable t) {
		}
	}

	// API visible for other components
	public synchronized P4PBaseActivity getCurrentActivity() {
		return activity;
	}
	
	public synchronized boolean isSessionActive() {
		// True only while a session is running and at least one activity is started, so the
		// three-second grace period reads as inactive.
		return sessionActive && activeCount > 0;
	}
	
	public synchronized boolean isExiting() {
		return exitRequested;
	}
	
	// Activity callbacks
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (!(activity instanceof P4PBaseActivity)) {
			return;
		}
		
		// Only the first P4PBaseActivity created is taken here; later ones become current when
		// they start or resume.
		if (this.activity == null) {
			this.activity = (P4PBaseActivity) activity;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!(activity instanceof P4PBaseActivity)) {
			return;
		}
		
		this.activity = (P4PBaseActivity) activity;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		activity.getClass().getSimpleName();
		// Called for every activity, P4PBaseActivity or not, so the count covers all activities of
		// the app.
		startSession();
				
		if (!(activity instanceof P4PBaseActivity)) {
			return;
		}

		this.activity = (P4PBaseActivity) activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		activity.getClass().getSimpleName();
		endSession();
		
		// Clears the reference only when the stopped activity is the current one. A stop that
		// arrives after the next activity has started therefore does not clear the new activity.
		if (activity == this.activity) {
			this.activity = null;
		}
	}

}
