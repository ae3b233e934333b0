package app.pdf;

import com.obnomex.p4p.core.App;

import app.download.Download;
import app.groups.Issue;
import app.template.PdfMedia;
import app.template.PdfMediaLoader;

import java.io.File;

/**
 * Gives the media of a downloaded PDF issue outside the reader, for example to the audio catalogue.
 */
public class PdfMediaProvider {

	private static PdfMediaProvider instance;

	protected final File dataDir;

	protected PdfMediaProvider(File dataDir) {
		this.dataDir = dataDir;
	}

	public static synchronized void init(File dataDir) {
		instance = new PdfMediaProvider(dataDir);
	}

	public static PdfMediaProvider getInstance() {
		return instance;
	}

	/**
	 * The issue is looked up in its download folder, else by its download name in the data folder.
	 * Null when the issue has no media there.
	 */
	public PdfMedia getPdfMedia(Issue issue) {
		Download download = App.get().getStorageProvider().createDownload(issue);
		File dir = download != null ? download.getDirectory() : null;
		if (dir == null || !dir.exists()) {
			dir = new File(dataDir, issue.getDownloadName());
		}
		return PdfMediaLoader.load(dir);
	}
}
