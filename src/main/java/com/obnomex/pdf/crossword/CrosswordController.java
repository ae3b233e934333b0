package com.obnomex.pdf.crossword;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.puzzle.PuzzleSpec;

import app.template.PdfMedia;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crosswords of the open issue: entries of type "crossword" in a page's media. A page's
 * puzzles are read the first time the page is drawn, filled with what the reader typed before
 * (kept under each puzzle's key), and drawn over the page with the active word marked.
 */
public class CrosswordController {

	private static CrosswordController instance;

	protected final Map<Integer, PageInfo> pages = new HashMap<>();
	protected PuzzleSpec.Cell highlighted;
	protected PuzzleSpec.Direction changeDirection;
	protected SharedPreferences prefs;

	public static synchronized CrosswordController getInstance() {
		if (instance == null) {
			instance = new CrosswordController();
		}
		return instance;
	}

	/**
	 * Null for a page without crosswords.
	 */
	public synchronized PageInfo getPageInfo(int pageIndex) {
		if (!pages.containsKey(pageIndex)) {
			PageInfo info = load(pageIndex);
			pages.put(pageIndex, info);
			if (info != null) {
				EventPoster.post("interactiveObjsLoadedForPage", info);
			}
		}
		return pages.get(pageIndex);
	}

	protected PageInfo load(int pageIndex) {
		PdfReaderActivity activity = PdfReaderActivity.get();
		PdfMedia media = activity == null ? null : activity.getPdfMedia();
		if (media == null) {
			return null;
		}
		prefs = activity.getSharedPreferences("pdfCrosswords", Context.MODE_PRIVATE);
		PageInfo info = new PageInfo(pageIndex);
		JSONArray items = media.getMediaJson(pageIndex);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null || !"crossword".equals(item.optString("type"))) {
				continue;
			}
			try {
				PuzzleSpec spec = new PuzzleSpec(item);
				String saved = prefs.getString(spec.buildKey(), null);
				spec.applyContent(saved == null ? null : new JSONObject(saved));
				info.specs.add(spec);
			} catch (Throwable er) {
				er.printStackTrace();
			}
		}
		return info.specs.isEmpty() ? null : info;
	}

	/**
	 * Marks the cell being typed into and its word; null clears the mark. The puzzle left is saved.
	 */
	public synchronized void highlightCell(PuzzleSpec.Cell cell, PuzzleSpec.Direction change) {
		if (highlighted != null && (cell == null || cell.getSpec() != highlighted.getSpec())) {
			save(highlighted.getSpec());
		}
		highlighted = cell;
		changeDirection = change;
	}

	protected void save(PuzzleSpec spec) {
		try {
			prefs.edit().putString(spec.buildKey(), spec.contentToJson().toString()).apply();
		} catch (Throwable er) {
			er.printStackTrace();
		}
	}

	/**
	 * Saves every puzzle and forgets the pages.
	 */
	public synchronized void reset() {
		for (PageInfo info : pages.values()) {
			if (info != null) {
				for (PuzzleSpec spec : info.specs) {
					save(spec);
				}
			}
		}
		pages.clear();
		highlighted = null;
		changeDirection = null;
	}

	public class PageInfo {
		public final int pageIndex;
		public final List<PuzzleSpec> specs = new ArrayList<>();
		protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		protected final Paint markPaint = new Paint();

		PageInfo(int pageIndex) {
			this.pageIndex = pageIndex;
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER);
			markPaint.setColor(Color.argb(90, 255, 214, 0));
		}

		public void setSize(int width, int height) {
			for (PuzzleSpec spec : specs) {
				spec.setSize(width, height);
			}
		}

		public PuzzleSpec.Cell cellAt(float x, float y) {
			for (PuzzleSpec spec : specs) {
				PuzzleSpec.Cell cell = spec.cellAt(x, y);
				if (cell != null) {
					return cell;
				}
			}
			return null;
		}

		public void draw(Canvas canvas) {
			PuzzleSpec.Cell current = highlighted;
			PuzzleSpec.Cell[] word = current == null ? null
					: current.getDirection() == PuzzleSpec.Direction.VERTICAL ? current.verticalWord() : current.horizontalWord();
			for (PuzzleSpec spec : specs) {
				for (PuzzleSpec.Cell[] row : spec.getCells()) {
					for (PuzzleSpec.Cell cell : row) {
						if (cell == null) {
							continue;
						}
						if (cell == current || (word != null && cell.indexIn(cell, word) >= 0)) {
							canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), markPaint);
						}
						if (cell.hasContent()) {
							textPaint.setTextSize(cell.scaledHeight() * 0.7f);
							canvas.drawText(cell.getContent(), cell.scaledCenterX(), cell.scaledBottom() - cell.scaledHeight() * 0.2f, textPaint);
						}
					}
				}
			}
		}
	}
}
