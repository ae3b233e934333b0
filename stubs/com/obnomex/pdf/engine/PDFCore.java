// Stands in for the PDF rendering engine (a native PDF library behind com.obnomex.pdf.engine): opens
// a PDF file, gives each page its size (MediaBox), renders a tile as a plain white bitmap and gives
// the text the page's content streams show (Tj and TJ strings) for search. Reads uncompressed and
// Flate-compressed streams; no fonts, pictures or drawing.
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class PDFCore implements PageSource {

	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
	private static final Pattern STRING = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)");
	private static final Pattern SHOW = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj|\\[((?:\\\\.|[^\\]])*)\\]\\s*TJ|(ET)");
	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	protected final String path;
	protected final File file;
	protected final Map<Integer, String> objects = new HashMap<>();
	protected final List<String> pageObjects = new ArrayList<>();
	protected PageView[] pageViews = new PageView[0];
	protected String[] texts;
	protected boolean ready = false;
	protected int currentPage = 0;
	protected int pageCount;
	protected boolean doublePageMode = false;

	public PDFCore(String path, int cacheSize) {
		this.path = path;
		this.file = new File(path);
		try {
			String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			Matcher m = OBJ.matcher(pdf);
			while (m.find()) {
				objects.put(Integer.parseInt(m.group(1)), m.group(2));
			}
			String pages = null;
			for (String body : objects.values()) {
				if (body.matches("(?s).*/Type\\s*/Pages\\b.*") && body.contains("/Kids")) {
					pages = body;
				}
			}
			if (pages != null) {
				String kids = pages.substring(pages.indexOf("/Kids"), pages.indexOf(']', pages.indexOf("/Kids")));
				Matcher k = REF.matcher(kids);
				while (k.find()) {
					pageObjects.add(objects.get(Integer.parseInt(k.group(1))));
				}
			}
			pageCount = pageObjects.size();
			pageViews = new PageView[pageCount];
			texts = new String[pageCount];
			float[] inherited = box(pages == null ? "" : pages, new float[]{0, 0, 595, 842});
			for (int i = 0; i < pageCount; i++) {
				float[] b = box(pageObjects.get(i), inherited);
				pageViews[i] = new PageView(this, i, Math.round(b[2] - b[0]), Math.round(b[3] - b[1]));
			}
			ready = pageCount > 0;
		} catch (Throwable er) {
			ready = false;
		}
	}

	private static float[] box(String body, float[] fallback) {
		Matcher m = BOX.matcher(body);
		if (!m.find()) {
			return fallback;
		}
		return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))};
	}

	private String stream(String body) throws Exception {
		int start = body.indexOf("stream");
		int end = body.lastIndexOf("endstream");
		if (start < 0 || end < start) {
			return "";
		}
		start += 6;
		if (body.charAt(start) == '\r') start++;
		if (body.charAt(start) == '\n') start++;
		byte[] data = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		if (body.substring(0, start).contains("/FlateDecode")) {
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
				out.write(buf, 0, n);
			}
			data = out.toByteArray();
		}
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				b.append(c);
				continue;
			}
			char n = s.charAt(++i);
			if (n >= '0' && n <= '7') {
				int end = i;
				while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7') end++;
				b.append((char) Integer.parseInt(s.substring(i, end), 8));
				i = end - 1;
			} else {
				b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
			}
		}
		return new String(b.toString().getBytes(StandardCharsets.ISO_8859_1), WIN_ANSI);
	}

	@Override
	public synchronized String getPageText(int rawPageIdx) {
		if (texts == null || rawPageIdx < 0 || rawPageIdx >= pageCount) {
			return "";
		}
		if (texts[rawPageIdx] == null) {
			StringBuilder text = new StringBuilder();
			try {
				String page = pageObjects.get(rawPageIdx);
				int at = page.indexOf("/Contents");
				Matcher refs = REF.matcher(page.substring(at, Math.min(page.length(), page.indexOf('>', at) < 0 ? page.length() : page.indexOf('>', at))));
				while (at >= 0 && refs.find()) {
					Matcher show = SHOW.matcher(stream(objects.get(Integer.parseInt(refs.group(1)))));
					while (show.find()) {
						if (show.group(1) != null) {
							text.append(unescape(show.group(1)));
						} else if (show.group(2) != null) {
							Matcher parts = STRING.matcher(show.group(2));
							while (parts.find()) text.append(unescape(parts.group(1)));
						} else {
							text.append('\n');
						}
					}
				}
			} catch (Throwable er) {
				// a page whose content cannot be read has no text
			}
			texts[rawPageIdx] = text.toString();
		}
		return texts[rawPageIdx];
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public boolean hasTextLayer() {
		return ready;
	}

	@Override
	public PageView getPageView(int pageNo) {
		return pageViews[pageNo];
	}

	@Override
	public PageView[] getPageViews() {
		return pageViews;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public File getCacheDir() {
		File dir = new File(file.getParentFile(), "cache");
		dir.mkdirs();
		return dir;
	}

	@Override
	public boolean renderTile(int pageNo, Bitmap bm, int tx, int ty, int tw, int th, int pageW, int pageH) {
		if (!ready || bm == null || pageNo < 0 || pageNo >= pageCount) {
			return false;
		}
		bm.eraseColor(Color.WHITE);
		return true;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public void setPageCount(int count) {
		pageCount = Math.min(count, pageViews.length);
	}

	@Override
	public void setDoublePageMode(boolean doublePage) {
		doublePageMode = doublePage;
	}

	@Override
	public void close(boolean force) {
		ready = false;
		objects.clear();
	}
}
