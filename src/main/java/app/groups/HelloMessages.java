/*
 * Holds four kinds of start-up message (normal, update, end-of-life and tutorial), each keyed by
 * language and read from JSON for either the smartphone or the tablet layout. pickForLocale
 * chooses the entry for the device's language, falling back to "en". refresh enqueues downloads
 * for the chosen messages that are not up to date and keeps them in shownMessages; each download
 * callback removes its message, and the removal that empties the list posts
 * "evHelloMessagesUpdated". Showing depends on preferences: markShown stores a message's hash
 * under its category key, and shouldShow compares against it.
 */
package app.groups;

import java.io.File;
import java.io.IOException;
import android.content.SharedPreferences;

import app.access.AccessItem;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp.Request;
import com.obnomex.p4p.core.P4pHttp.Response;
import com.obnomex.p4p.core.P4pHttp.ResponseProcessor;
import com.obnomex.p4p.core.P4pHttp.UnzipProcessor;
import com.obnomex.util.FileUtils;
import com.obnomex.util.VersionUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.netzindianer.lr.R;

import org.json.JSONObject;

public class HelloMessages {

	private Map<String, HelloMessage> normalMessages = new HashMap<>();
	private Map<String, HelloMessage> updateMessages = new HashMap<>();
	private Map<String, HelloMessage> eolMessages = new HashMap<>();
	private Map<String, HelloMessage> tutorialMessages = new HashMap<>();

	/**
	 * Messages whose download is still pending in the current refresh; both refresh and
	 * removeShown lock on this list.
	 */
	private List<CachedDownload> shownMessages = new ArrayList<>();

	public HelloMessages(JSONObject jsonHelloMsgs) {
		// Each category gets its own preference key, under which markShown stores the hash of the
		// last shown message.
		loadMessages(jsonHelloMsgs.optJSONObject("Normal"), normalMessages, 1, "lastNormalMsgHash");
		loadMessages(jsonHelloMsgs.optJSONObject("Update"), updateMessages, 2, "lastUdpateMsgHash");
		loadMessages(jsonHelloMsgs.optJSONObject("EOL"), eolMessages, 3, "lastEOLMsgHash");
		loadMessages(jsonHelloMsgs.optJSONObject("Tutorial"), tutorialMessages, 4, "lastTutorialMsgHash");
	}

	private void loadMessages(JSONObject jsonHellos, Map msgs, int type, String propertyName) {

		if (jsonHellos == null) {
			return;
		}

		JSONObject jsonHelloPlatforms;
		// The isSmartphoneUi resource picks the "androidSm" or "androidTab" block; a missing block
		// leaves the map empty.
		if (App.get().getResources().getBoolean(R.bool.isSmartphoneUi)) {
			jsonHelloPlatforms = jsonHellos.optJSONObject("androidSm");
		} else {
			jsonHelloPlatforms = jsonHellos.optJSONObject("androidTab");
		}

		if (jsonHelloPlatforms != null) {

			Iterator<String> platformLocales = jsonHelloPlatforms.keys();
			while (platformLocales.hasNext()) {

				String locale = platformLocales.next();
				JSONObject helloPlatformLocale = jsonHelloPlatforms.optJSONObject(locale);

				String messageUrl = helloPlatformLocale.optString("messageUrl");
				String messageModified = helloPlatformLocale.optString("messageModified");
				String minVersion = helloPlatformLocale.optString("minVersion");// gibt's nur bei Update messages

				HelloMessage msg = null;

				try {
					// type selects the subclass: 1 normal, 2 update, 3 end-of-life, 4 tutorial;
					// any other value stores null for the locale.
					if (type == 1) {
						msg = new HelloMessage(propertyName, messageUrl, messageModified);
					} else if (type == 2) {
						msg = new UpdateMessage(propertyName, messageUrl, messageModified, minVersion);
					} else if (type == 3) {
						msg = new EolMessage(propertyName, messageUrl, messageModified);
					} else if (type == 4){
						msg = new TutorialMessage(propertyName, messageUrl, messageModified);
					}

					// Reached only when construction succeeded; a ParseException from a
					// constructor leaves this locale without an entry.
					msgs.put(locale, msg);
				} catch (ParseException e) {
				}

			}

		}
	}

	public void removeShown(CachedDownload msg) {
		synchronized (shownMessages) {
			// Unknown or already removed messages are ignored, so the event is posted once, by the
			// removal that empties the list.
			if (shownMessages.contains(msg)) {
				shownMessages.remove(msg);

				if (shownMessages.size() == 0) {
					EventPoster.post("evHelloMessagesUpdated", this);
				}
			}
		}
	}

	/**
	 * Starts downloading the files of all messages for the current locale that are not up to date.
	 */
	public void refresh() {
		synchronized (shownMessages) {
			// After clearing, the list holds only this round's downloads; a callback for an
			// earlier round's message that is not picked again finds nothing to remove.
			shownMessages.clear();

			HelloMessage msgForLocale = pickForLocale(normalMessages);
			if (msgForLocale != null && !msgForLocale.isUpToDate()) {
				// The message is added before its request is enqueued, and the lock is held to the
				// end, so a download that finishes early still finds it in removeShown. A null
				// request leaves the message listed, and then no event follows for that round.
				shownMessages.add(msgForLocale);
				Request req = msgForLocale.createDownloadTask();
				if (req != null) {
					req.enqueue();
				}
			}

			msgForLocale = pickForLocale(updateMessages);
			if (msgForLocale != null && !msgForLocale.isUpToDate()) {
				shownMessages.add(msgForLocale);
				Request req = msgForLocale.createDownloadTask();
				if (req != null) {
					req.enqueue();
				}
			}

			msgForLocale = pickForLocale(eolMessages);
			if (msgForLocale != null && !msgForLocale.isUpToDate()) {
				shownMessages.add(msgForLocale);
				Request req = msgForLocale.createDownloadTask();
				if (req != null) {
					req.enqueue();
				}
			}

			msgForLocale = pickForLocale(tutorialMessages);
			if (msgForLocale != null && !msgForLocale.isUpToDate()) {
				shownMessages.add(msgForLocale);
				Request req = msgForLocale.createDownloadTask();
				if (req != null) {
					req.enqueue();
				}
			}

		}
	}

	/** The hello, update and end-of-life messages for the device's language, see pickForLocale. */
	public HelloMessage getHello() {
		return pickForLocale(normalMessages);
	}

	public HelloMessage getUpdate() {
		return pickForLocale(updateMessages);
	}

	public HelloMessage getEol() {
		return pickForLocale(eolMessages);
	}

	/** The tutorial for the device's language, see pickForLocale; null when there is none. */
	public HelloMessage getTutorialMessage() {
		return pickForLocale(tutorialMessages);
	}

	public HelloMessage pickForLocale(Map<String, HelloMessage> msgsForPlatform) {
		// Throws NullPointerException when the resources have no configuration.
		Objects.requireNonNull(App.get().getResources().getConfiguration());
		// Only the lowercased language counts, e.g. "de" for a German locale; a missing entry
		// falls back to "en", and null is returned when that is missing too.
		String locale = Locale.getDefault().getLanguage().toLowerCase();
		Objects.requireNonNull(App.get().getResources().getConfiguration());
		
		HelloMessage helloMessage = null;
		helloMessage = msgsForPlatform.get(locale);

		if (helloMessage == null) {
			helloMessage = msgsForPlatform.get("en");
		}

		return helloMessage;

	}

	public class HelloMessage extends CachedDownload {

		protected HelloMessage(String _key, String _url, String _date) throws ParseException {
			super(_key, _url, _date);
		}

		public void markShown() {
			// The message's hashCode is stored under its category key, and commit writes it
			// synchronously.
			App.get().getAppPreferences().edit().putInt(key, hashCode()).commit();
		}

		/** The downloaded message's HTML; null while it is not downloaded. */
		public String getText() {
			File file = getFile();
			// A read error also gives null; the bytes are decoded as UTF-8.
			if (file == null || !file.exists()) {
				return null;
			}
			try {
				return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			} catch (IOException e) {
				return null;
			}
		}

		public boolean shouldShow() {
			// True only when the file is up to date, the stored hash differs (-1 when nothing was
			// stored) and the subclass allows it; tutorials never pass isEligible.
			return isUpToDate() && App.get().getAppPreferences().getInt(key, -1) != hashCode() && isEligible();
		}

		public boolean isEligible() {
			return !(this instanceof TutorialMessage);
		}

		@Override
		protected void onDownloadFailed() {
			// Success and failure both end the pending download, so refresh's event fires either
			// way.
			removeShown(HelloMessage.this);
		}

		@Override
		protected void onDownloadSucceeded() {
			removeShown(HelloMessage.this);
		}
	}

	public class UpdateMessage extends HelloMessage {

		private String minVersion;

		protected UpdateMessage(String _key, String _url, String _date, String _minVersion) throws ParseException {
			super(_key, _url, _date);
			this.minVersion = _minVersion;
		}

		/* (non-Javadoc)
		 * @see app.groups.HelloMessages.HelloMessage#isEligible()
		 */
		@Override
		public boolean isEligible() {
			String version = App.get().getAppConfig().getAppVersion();
			String lastShownMsgVersion = App.get().getAppPreferences().getString("lastUdpateMsgVersion", null);

			// Eligible only when VersionUtils.compare gives 0 for minVersion against the running
			// app version, and either no update message was marked shown yet or the recorded
			// version compares greater than the running one.
			return (VersionUtils.compare(this.minVersion, version) == 0
					&& (lastShownMsgVersion == null || VersionUtils.compare(lastShownMsgVersion, version) > 0));
		}

		/* (non-Javadoc)
		 * @see app.groups.HelloMessages.HelloMessage#markShown()
		 */
		@Override
		public void markShown() {
			String version = App.get().getAppConfig().getAppVersion();
			SharedPreferences.Editor edit = App.get().getAppPreferences().edit();
			edit.putInt(key, hashCode());
			// Records the app version beside the hash, so isEligible can compare against it later.
			edit.putString("lastUdpateMsgVersion", version);
			edit.commit();
		}

	}

	public class EolMessage extends HelloMessage {

		protected EolMessage(String _key, String _url, String _date) throws ParseException {
			super(_key, _url, _date);
		}

		/* (non-Javadoc)
		 * @see app.groups.HelloMessages.HelloMessage#isEligible()
		 */
		@Override
		public boolean isEligible() {

			try {
				final AccessItem[] accs = App.get().getAccessManager().getAccessModel().getItems().toArray(new AccessItem[0]);

				for (AccessItem a : accs) {
					// probe, coupon and non-subscription access only counts for print subscriptions
					if (a.getType() != AccessItem.AccessType.ABO || AboProduct.isProbeAbo(a.getProductId()) || AboProduct.isCouponCode(a.getProductId())) {
						String productId = a.getProductId();
						String dateSuffixRegex = AboProduct.DATE_SUFFIX_REGEX;
						App.get().getProductPrefix();
						// Such items count only when their product id starts with "PrintAbo."; all
						// others are skipped.
						if (!productId.startsWith("PrintAbo.")) continue;
					}

					final PdfPlaces pp = App.get().getCurrentAppContext().getPageConfig();
					// An item qualifies when its group id is among the page config's end-of-life
					// groups. One match is enough, and any exception makes the message ineligible.
					final Group g = pp.eolGroupsById.get(a.getGroupId());
					if (g != null) {
						return true;
					}
				}
			} catch (Throwable e) {
			}

			return false;
		}
	}
	
	public class TutorialMessage extends HelloMessage {

		protected TutorialMessage(String _key, String _url, String _date) throws ParseException {
			super(_key, _url, _date);
		}

		@Override
		public void markShown() {
		}
		
		@Override
		protected ResponseProcessor createDownloadRequest() {
			// The parent processor handles the response first, with the message's file as its
			// target.
			return new UnzipProcessor(getFile()) {
				@Override
				public Response processResponse(Response response) {
					super.processResponse(response);
					
					if ( response != null && response.isComplete() ){
						// On a complete response the file takes the message's modified time, and
						// only when that succeeds is the tutorial removed from the pending list.
						if ( FileUtils.setLastModified(TutorialMessage.this.getFile(), TutorialMessage.this.getModifiedMillis()) ){
							removeShown( TutorialMessage.this );
						}
						
						
					} else {
						// On an incomplete or missing response, an existing file has its modified
						// time reset to 0, so it no longer carries the message's time; the
						// tutorial stays in the pending list.
						if ( (TutorialMessage.this.getFile().isDirectory() || TutorialMessage.this.getFile().isFile() ) && TutorialMessage.this.getFile().exists() ) {
							FileUtils.setLastModified(TutorialMessage.this.getFile(), 0);
							
						}
					}
					
					return response;
				}
				
			};
		}
	}
}
