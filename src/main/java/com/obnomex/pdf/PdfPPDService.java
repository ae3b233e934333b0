/*
 * Keeps one Task per issue folder, keyed by the folder's absolute path and held in insertion
 * order, and drains them on a single worker thread. Start intents from the static request methods
 * add pages or move them forward under the tasks lock, and start the worker if it is idle. The
 * worker takes pages from the first folder that still has any, so an earlier folder finishes
 * before a later one starts. Readers follow the progress through PPDBroadcastReceiver, which
 * matches each broadcast to its folder.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.DocumentPages;
import com.obnomex.util.FileUtils;

import app.appid.AppIdManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page-by-page download (PPD) of an issue: the pages listed in the PagesMap of the issue folder
 * are fetched one by one as zips from the URL templates (the page number filled in), the akamai
 * template first, and unpacked into the folder. Pages the reader asks for go before the rest.
 * After each page a broadcast tells the registered readers which pages are ready.
 */
public class PdfPPDService extends Service {

	public static final String DIR_NAME = "cache";
	public static final String ACTION_PAGE_READY = "com.obnomex.pdf.PPD_PAGE_READY";
	/**
	 * Passed as the folder path of a cancel intent, it drops the tasks of every folder instead of
	 * one.
	 */
	public static final String CANCEL_ALL_TASKS = "CANCEL_ALL_TASKS";

	static final String EXTRA_DIR = "ppdPdfDirPath";
	static final String EXTRA_CANCEL = "ppdFlagCancel";
	static final String EXTRA_URL_TEMPLATE = "ppdUrlTemplate";
	static final String EXTRA_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
	static final String EXTRA_SECURE = "ppdSecureDownload";
	static final String EXTRA_PAGES = "ppdPages";
	static final String EXTRA_ALL_PAGES = "ppdAllPages";
	static final String EXTRA_PAGE_IDX = "ppdPageIdx";
	static final String EXTRA_READY = "ppdReady";

	/**
	 * Static, so an opener set through setPagesMapFactory serves every later service instance.
	 */
	private static PdfDocumentOpener pagesMapFactory = new PdfDocumentOpener();

	public interface PpdPageListener {
		void ppdPagePdfReady(int ppdPageIdx, int rawPageIdx, boolean[] ready);
	}

	/**
	 * Passes the broadcasts of one issue folder to its listener.
	 */
	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		protected final String dirPath;
		protected final PpdPageListener listener;

		public PPDBroadcastReceiver(File dir, PpdPageListener listener) {
			this.dirPath = dir.getAbsolutePath();
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean[] ready = intent.getBooleanArrayExtra(EXTRA_READY);
			// Broadcasts for other folders and broadcasts without ready flags are ignored; the
			// single index sent is passed as both the ppd and the raw index.
			if (dirPath.equals(intent.getStringExtra(EXTRA_DIR)) && ready != null) {
				int pageIdx = intent.getIntExtra(EXTRA_PAGE_IDX, -1);
				listener.ppdPagePdfReady(pageIdx, pageIdx, ready);
			}
		}
	}

	/**
	 * The opener that reads an issue folder's page list (PDF or HTML pages).
	 */
	public static void setPagesMapFactory(PdfDocumentOpener factory) {
		pagesMapFactory = factory;
	}

	/**
	 * Null when the folder has no readable page list.
	 */
	public static DocumentPages loadPagesMap(File dir) {
		return pagesMapFactory.openDocument(dir);
	}

	public static PPDBroadcastReceiver registerPpdReceiver(Context context, File dir, PpdPageListener listener) {
		PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(dir, listener);
		IntentFilter filter = new IntentFilter(ACTION_PAGE_READY);
		// From API 33 on the receiver is registered as not exported. The caller keeps the returned
		// receiver so it can unregister it later.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		return receiver;
	}

	/**
	 * Starts the download of the issue; with allPages every page not yet in the folder is queued.
	 */
	public static void requestPpdDownload(Context context, File dir, String akamaiUrlTemplate, String urlTemplate,
			boolean secure, boolean allPages) {
		Intent intent = createIntent(context, dir, akamaiUrlTemplate, urlTemplate, secure);
		intent.putExtra(EXTRA_ALL_PAGES, allPages);
		context.startService(intent);
	}

	/**
	 * Fetches the given pages before any other; -1 entries are skipped.
	 */
	public static void requestPpdPages(Context context, File dir, String akamaiUrlTemplate, String urlTemplate,
			boolean secure, int[] ppdPages) {
		Intent intent = createIntent(context, dir, akamaiUrlTemplate, urlTemplate, secure);
		intent.putExtra(EXTRA_PAGES, ppdPages);
		context.startService(intent);
	}

	private static Intent createIntent(Context context, File dir, String akamaiUrlTemplate, String urlTemplate, boolean secure) {
		Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
		intent.putExtra(EXTRA_DIR, dir.getAbsolutePath());
		intent.putExtra(EXTRA_URL_TEMPLATE, urlTemplate);
		intent.putExtra(EXTRA_AKAMAI_URL_TEMPLATE, akamaiUrlTemplate);
		intent.putExtra(EXTRA_SECURE, secure);
		return intent;
	}

	/**
	 * The pages still to fetch for one issue folder.
	 */
	protected static class Task {
		final File dir;
		final DocumentPages pages;
		String urlTemplate;
		String akamaiUrlTemplate;
		boolean secure;
		final Deque<Integer> pending = new ArrayDeque<>();

		Task(File dir, DocumentPages pages) {
			this.dir = dir;
			this.pages = pages;
		}
	}

	/**
	 * Shared by onStartCommand on the main thread and work() on the worker and guarded by its own
	 * lock; running and lastStartId change only under that same lock.
	 */
	private final Map<String, Task> tasks = new LinkedHashMap<>();
	private ExecutorService worker;
	private boolean running = false;
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String dirPath = intent == null ? null : intent.getStringExtra(EXTRA_DIR);
		if (dirPath == null) {
			return START_NOT_STICKY;
		}
		synchronized (tasks) {
			lastStartId = startId;
			// Cancelling removes the queued pages, but a page the worker has already taken is
			// still fetched and announced.
			if (intent.getBooleanExtra(EXTRA_CANCEL, false)) {
				if (CANCEL_ALL_TASKS.equals(dirPath)) {
					tasks.clear();
				} else {
					tasks.remove(dirPath);
				}
				return START_NOT_STICKY;
			}
			// A folder that already has a task keeps its queue; this intent only replaces the
			// templates and the secure flag.
			Task task = tasks.get(dirPath);
			if (task == null) {
				File dir = new File(dirPath);
				DocumentPages pages = loadPagesMap(dir);
				// Without a page list there is nothing to queue, so the intent is dropped and no
				// task is kept.
				if (pages == null) {
					return START_NOT_STICKY;
				}
				task = new Task(dir, pages);
				tasks.put(dirPath, task);
			}
			task.urlTemplate = intent.getStringExtra(EXTRA_URL_TEMPLATE);
			task.akamaiUrlTemplate = intent.getStringExtra(EXTRA_AKAMAI_URL_TEMPLATE);
			task.secure = intent.getBooleanExtra(EXTRA_SECURE, false);
			if (intent.getBooleanExtra(EXTRA_ALL_PAGES, false)) {
				// Pages already pending keep their place. Pages already on disk are queued too;
				// work() finds their files and only announces them.
				for (int i = 0; i < task.pages.getPageCount(); i++) {
					if (!task.pending.contains(i)) {
						task.pending.addLast(i);
					}
				}
			}
			int[] pages = intent.getIntArrayExtra(EXTRA_PAGES);
			// The first requested page ends up first in the queue.
			for (int i = pages == null ? -1 : pages.length - 1; i >= 0; i--) {
				// Each valid page is moved to the front while walking backwards. For [5, 2], page
				// 2 goes first and then 5 goes in front of it, giving 5, 2 and then the rest. -1
				// and out-of-range pages are skipped.
				if (pages[i] >= 0 && pages[i] < task.pages.getPageCount()) {
					task.pending.remove(pages[i]);
					task.pending.addFirst(pages[i]);
				}
			}
			// Only one worker run is queued at a time. The run clears the flag under the lock when
			// it finds every queue empty, so the next intent starts a new run.
			if (!running) {
				running = true;
				worker.execute(new Runnable() {
					@Override
					public void run() {
						work();
					}
				});
			}
		}
		return START_NOT_STICKY;
	}

	protected void work() {
		while (true) {
			Task task = null;
			int pageIdx = -1;
			// The lock is held only while a page is picked; the download runs outside it, so new
			// intents can change the order in the meantime.
			synchronized (tasks) {
				for (Task t : tasks.values()) {
					if (!t.pending.isEmpty()) {
						task = t;
						pageIdx = t.pending.pollFirst();
						break;
					}
				}
				if (task == null) {
					running = false;
					// stopSelf with a start id leaves the service running if a newer start request
					// has been delivered since lastStartId, so that request is still handled.
					stopSelf(lastStartId);
					return;
				}
			}
			DocumentPages.PdfPage page = task.pages.pageAt(pageIdx);
			// A page whose files are already in the folder counts as ready without a download.
			if (!page.saveThumbnail()) {
				// After a failed fetch the page is not queued again, but the broadcast below still
				// goes out.
				if (fetchPage(task, page.getPageNo())) {
					page.saveThumbnail();
				}
			}
			notifyReady(task, pageIdx);
		}
	}

	protected boolean fetchPage(Task task, int pageNo) {
		// Both sources download to the same file named after the page number in the issue folder,
		// e.g. 12.zip for page 12.
		File zip = new File(task.dir, pageNo + ".zip");
		boolean fetched = false;
		// The akamai copy is tried first. The plain template is the fallback, and its URL says the
		// akamai attempt failed only when an akamai template was set.
		if (task.akamaiUrlTemplate != null) {
			fetched = FileUtils.downloadToFile(pageUrl(task, task.akamaiUrlTemplate, pageNo, false), zip, true);
		}
		if (!fetched && task.urlTemplate != null) {
			fetched = FileUtils.downloadToFile(pageUrl(task, task.urlTemplate, pageNo, task.akamaiUrlTemplate != null), zip, true);
		}
		if (!fetched) {
			return false;
		}
		try {
			FileUtils.unzip(zip, task.dir, true);
			return true;
		} catch (Throwable er) {
			zip.delete();
			App.logError("PdfPPDService", "Page " + pageNo + " could not be unpacked", er);
			return false;
		}
	}

	/**
	 * Secure downloads go over https and name the user; AKAMAIFAILED tells the server the akamai
	 * copy failed.
	 */
	protected String pageUrl(Task task, String template, int pageNo, boolean akamaiFailed) {
		// The template takes the page number as its only format argument, so a template ending in
		// p%d.zip gives p7.zip for page 7.
		String url = String.format(template, pageNo);
		if (!task.secure) {
			return url;
		}
		Uri.Builder builder = Uri.parse(url).buildUpon().scheme("https");
		AppIdManager.UserId userId = App.get().getAppIdManager().getUserId();
		// Without a user id the secure URL carries no user parameters; a missing SSO id is sent as
		// an empty value.
		if (userId != null) {
			builder.appendQueryParameter("UDID", userId.udid);
			builder.appendQueryParameter("APPID", userId.appId);
			builder.appendQueryParameter("SSOID", userId.ssoId == null ? "" : userId.ssoId);
		}
		if (akamaiFailed) {
			builder.appendQueryParameter("AKAMAIFAILED", "1");
		}
		return builder.build().toString();
	}

	protected void notifyReady(Task task, int pageIdx) {
		Intent intent = new Intent(ACTION_PAGE_READY);
		// Setting the package limits the broadcast to this app's receivers.
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DIR, task.dir.getAbsolutePath());
		intent.putExtra(EXTRA_PAGE_IDX, pageIdx);
		// A copy of the page list's flags as they stand after this page.
		intent.putExtra(EXTRA_READY, task.pages.getCachedFlags().clone());
		sendBroadcast(intent);
	}
}
