package app.template;

import app.template.media.items.MediaRegistry;

import com.obnomex.util.StringUtils;

import org.json.JSONArray;

import java.io.File;

/**
 * Reads the media of a PDF issue from media.json, which lies in the issue folder next to the PDF.
 */
public class PdfMediaLoader {

	public static final String MEDIA_FILE = "media.json";

	/**
	 * Points the media registry at the issue folder, so the pictures of its items are found there.
	 */
	public static void prepare(File mediaDir) {
		MediaRegistry.getInstance().setMediaDir(mediaDir);
	}

	/**
	 * Takes the issue folder or a file in it. Null when the issue has no media or its JSON is broken.
	 */
	public static PdfMedia load(File file) {
		File mediaDir = file.isDirectory() ? file : file.getParentFile();
		File json = new File(mediaDir, MEDIA_FILE);
		if (!json.exists()) {
			return null;
		}
		try {
			return new PdfMedia(mediaDir, new JSONArray(StringUtils.readFileToString(json)));
		} catch (Throwable er) {
			return null;
		}
	}
}
