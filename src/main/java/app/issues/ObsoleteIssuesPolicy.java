/*
 * Deletes obsolete issues automatically when the user enables it. The constructor listens for
 * evAppInitDone, which creates an ObsoleteIssuesTrigger; that accumulator collects
 * evUserIssuesUpdated events and, after its delay, starts a new thread that executes run(). run
 * reads the preferences, asks the subclass for the issues to remove, removes them through a
 * builder of the user-issues model and refreshes it. After a successful pass the trigger is
 * deactivated and dropped, so further issue updates start nothing until another init event creates
 * a new one.
 */
package app.issues;

import android.content.SharedPreferences;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.groups.Issue;
import app.userissues.UserIssuesModelBuilder;

import java.util.Date;
import java.util.List;

public abstract class ObsoleteIssuesPolicy implements EventListener, Runnable {
	public static final String TAG = "P4PLib2";
	
	/**
	 * Bounds and defaults are static but not final, so subclasses may change them; the setters
	 * clamp against them.
	 */
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
	protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
	protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;
	
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN = 1;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX = 30;
	protected static int DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER = 7;
	
	private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays";
	private static final String PREF_AUTO_DELETE_OLD_ISSUES_NUMBER = "autoDeleteOldIssuesNumber";
	
	
	private ObsoleteIssuesTrigger mDeleteObsoleteIssuesTrigger = null;
	
	protected class ObsoleteIssuesTrigger extends EventAccumulator {

		public ObsoleteIssuesTrigger() {
			super(2000L, "evUserIssuesUpdated");
		}

		public ObsoleteIssuesTrigger(long expectedDelayMs, String... eventFilter) {
			super(expectedDelayMs, eventFilter);
		}
		
		@Override
		public void onAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> aEvents) {
			// Marks processing as started; run() reports processingDone when it returns early or
			// finishes its removals.
			processingStarted();
			
			Thread thread = new Thread(ObsoleteIssuesPolicy.this);
			thread.start();
		}
	}
	
	/**
	 * No trigger exists until the app-init event arrives.
	 */
	public ObsoleteIssuesPolicy() {
		EventPoster.register("evAppInitDone", this);
	}
	
	public ObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger() {
		return new ObsoleteIssuesTrigger();
	}
	public abstract List<Issue> getObsoleteIssuesList(Date now, int deletePeriod);
	
	public int getOldIssuesAutoDeleteDays()
	{
		SharedPreferences prefs = App.get().getAppPreferences();
		
		return prefs.getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
	}
	
	public int getOldIssuesAutodeleteMaxNumber() {
		SharedPreferences prefs = App.get().getAppPreferences();
		
		return prefs.getInt(PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER);
	}
	
	public boolean oldIssuesAutoDeleteEnabled()
	{
		SharedPreferences prefs = App.get().getAppPreferences();
		return prefs.getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
	}
	
	/**
	 * Returns the size of the removed issue's download; run logs the removal only when this is
	 * positive.
	 */
	protected long performRemoveIssue(UserIssuesModelBuilder aUserIssuesModelBuilder, Issue aIssue) {
		aUserIssuesModelBuilder.removeIssue(aIssue.getId());
		return aIssue.getDownload().getSize();
	}
	
	@Override
	public final void run() {
		// With the feature off, the batch is closed but the trigger stays active for later
		// updates.
		if (!oldIssuesAutoDeleteEnabled()) {
			if (mDeleteObsoleteIssuesTrigger != null) {
				mDeleteObsoleteIssuesTrigger.processingDone();
			}
			return;
		}
		
		Date now = new Date();
		List<Issue> issues = null;
		
		// A failing subclass query is logged and treated like an empty result.
		try {
			issues = getObsoleteIssuesList(now, getOldIssuesAutoDeleteDays());
		} catch (Throwable e) {
			App.logError(TAG, "getObsoleteIssuesList exception", e);
		}
		
		if (issues == null || issues.isEmpty()) {
			if (mDeleteObsoleteIssuesTrigger != null) {
				mDeleteObsoleteIssuesTrigger.processingDone();
			}
			return;
		}
		
		try {
			UserIssuesModelBuilder userIssuesModelBuilder = App.get().getUserIssuesManager().getUserIssuesModel().toBuilder();
			for (Issue issue : issues) {
				long days_since = performRemoveIssue(userIssuesModelBuilder, issue);
				if (days_since > 0) {
					App.log(TAG, "Removed issue: " + issue);
				}
			}
			// One refresh after all removals rather than one per issue.
			userIssuesModelBuilder.refreshAsync(true);

			if (mDeleteObsoleteIssuesTrigger != null) {
				// Ends the batch and stops the accumulator before dropping the reference, so a
				// later init event can create a fresh trigger.
				mDeleteObsoleteIssuesTrigger.processingDone();
				mDeleteObsoleteIssuesTrigger.setInactive();
				mDeleteObsoleteIssuesTrigger = null;
			}
		} catch (Throwable e) {
			App.logError(TAG, "DeleteObsoleteIssuesPolicy run exception", e);
		}
		
	}
	
	/**
	 * Clamps to the day bounds before storing: 0 is saved as 3, 120 as 90, and 30 unchanged; the
	 * stored value is returned. commit writes synchronously.
	 */
	public int setOldIssuesAutoDeleteDays(int val)
	{
		int savedValue = val;
		
		if(savedValue < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN)
			savedValue = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
		
		if(savedValue > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX)
			savedValue = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
		
		String prefKey = PREF_AUTO_DELETE_OLD_PDFS_DAYS;
		App.get().getAppPreferences().edit().putInt(prefKey, savedValue).commit();
		return savedValue;
	}
	
	public void setOldIssuesAutoDeleteEnabled(boolean val)
	{
		App.get().getAppPreferences().edit().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, val).commit();
	}
	
	/**
	 * Clamps to the count bounds the same way: 0 becomes 1 and 50 becomes 30.
	 */
	public int setOldIssuesAutodeleteMaxNumber(int val) {
		int savedValue = val;
		
		if(savedValue < PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN)
			savedValue = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN;
		
		if(savedValue > PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX)
			savedValue = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX;
		
		String prefKey = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER;
		App.get().getAppPreferences().edit().putInt(prefKey, savedValue).commit();
		return savedValue;
	}

	@Override
	public boolean uiEvent(String aEvent, Object param) {

		if (aEvent.equals("evAppInitDone")) {
			// The null check keeps repeated init events from creating a second trigger while one
			// exists.
			if (mDeleteObsoleteIssuesTrigger == null) {
				mDeleteObsoleteIssuesTrigger = createDeleteObsoleteIssuesTrigger();
			}
		}
		
		return true;
	}
	
}
