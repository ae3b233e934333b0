package app.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The media of a PDF issue, read from media.json in the issue folder (next to the PDF): an array
 * with one array per raw page, holding that page's items. Each item has a "type" (article,
 * articleUrl, html, link, video, audio, page, url, gallery, shape) and its "rect" as
 * [left, top, right, bottom] in fractions of the page; the other fields depend on the type.
 */
public class PdfMedia {

	/**
	 * Hits are tried from the smallest area up, so an item lying on top of a larger one wins.
	 */
	public static final Comparator<ArticleItem2> ORDER = new Comparator<ArticleItem2>() {
		@Override
		public int compare(ArticleItem2 a, ArticleItem2 b) {
			return Float.compare(a.rect.width() * a.rect.height(), b.rect.width() * b.rect.height());
		}
	};

	protected final File mediaDir;
	protected final JSONArray pagesJson;
	protected final List<List<ArticleItem2>> pages = new ArrayList<>();

	public PdfMedia(File mediaDir, JSONArray pagesJson) {
		this.mediaDir = mediaDir;
		this.pagesJson = pagesJson;
		for (int i = 0; i < pagesJson.length(); i++) {
			pages.add(getArticles(getMediaJson(i), i));
		}
	}

	public File getMediaDir() {
		return mediaDir;
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * The items of a raw page as the JSON holds them; an empty array for a page without media.
	 */
	public JSONArray getMediaJson(int rawPageIdx) {
		JSONArray page = pagesJson.optJSONArray(rawPageIdx);
		return page == null ? new JSONArray() : page;
	}

	/**
	 * Null for a page outside the issue.
	 */
	public List<ArticleItem2> getMediaForPage(int rawPageIdx) {
		return rawPageIdx < 0 || rawPageIdx >= pages.size() ? null : pages.get(rawPageIdx);
	}

	/**
	 * The articles of a page, those shown as text and those shown by URL.
	 */
	public List<ArticleItem2> articlesAt(int rawPageIdx) {
		List<ArticleItem2> items = getMediaForPage(rawPageIdx);
		if (items == null) {
			return null;
		}
		List<ArticleItem2> articles = new ArrayList<>();
		for (ArticleItem2 item : items) {
			if (item instanceof ArticleItem || item instanceof UrlArticle) {
				articles.add(item);
			}
		}
		return articles;
	}

	/**
	 * New items for the given page JSON, in its order, so an item's index is its place in the array.
	 * Entries of an unknown type are left out.
	 */
	public List<ArticleItem2> getArticles(JSONArray mediaJson, int rawPageIdx) {
		List<ArticleItem2> items = new ArrayList<>();
		for (int i = 0; i < mediaJson.length(); i++) {
			JSONObject json = mediaJson.optJSONObject(i);
			ArticleItem2 item = json == null ? null : create(json.optString("type"));
			if (item != null) {
				item.init(this, json, rawPageIdx, i);
				items.add(item);
			}
		}
		return items;
	}

	protected ArticleItem2 create(String type) {
		switch (type) {
			case "article": return new ArticleItem();
			case "articleUrl": return new UrlArticle();
			case "html": return new HtmlItem();
			case "link": return new MediaLink();
			case "video":
			case "audio": return new MediaEmbed();
			case "page": return new PageLinkItem();
			case "url": return new UrlItem();
			case "gallery": return new GalleryItem();
			case "shape": return new ShapeItem();
			default: return null;
		}
	}

	/**
	 * One item on a page.
	 */
	public static abstract class ArticleItem2 {
		protected PdfMedia media;
		protected JSONObject json;
		protected int rawPageIdx;
		protected int index;
		protected RectF rect = new RectF();
		protected RectF hitRect = new RectF();
		protected boolean visible;

		void init(PdfMedia media, JSONObject json, int rawPageIdx, int index) {
			this.media = media;
			this.json = json;
			this.rawPageIdx = rawPageIdx;
			this.index = index;
			JSONArray r = json.optJSONArray("rect");
			if (r != null && r.length() == 4) {
				rect.set((float) r.optDouble(0), (float) r.optDouble(1), (float) r.optDouble(2), (float) r.optDouble(3));
			}
		}

		public JSONObject getJson() {
			return json;
		}

		public int getRawPageIdx() {
			return rawPageIdx;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * The page number shown to the reader: "page" of the JSON, else the raw index plus one.
		 */
		public int getPageNumber() {
			return json.optInt("page", rawPageIdx + 1);
		}

		public String getMediaType() {
			return json.has("mediaType") ? json.optString("mediaType") : null;
		}

		public String getUrl() {
			return json.has("url") ? json.optString("url") : null;
		}

		public int getLinkTime() {
			return json.optInt("linkTime", 0);
		}

		/**
		 * The file of the item's picture in the media folder, which its drawer shows; null without one.
		 */
		public String getMediaId() {
			String image = json.optString("image", "");
			return image.isEmpty() || media == null ? null : new File(media.getMediaDir(), image).getAbsolutePath();
		}

		public RectF getScaledRect(float width, float height) {
			return new RectF(rect.left * width, rect.top * height, rect.right * width, rect.bottom * height);
		}

		/**
		 * Keeps where the item was drawn last, which hit tests use, and whether any of it is in view.
		 */
		public void updateClip(RectF drawn, Rect clip) {
			hitRect.set(drawn);
			visible = RectF.intersects(drawn, new RectF(clip));
		}

		public RectF getHitRect() {
			return hitRect;
		}

		public boolean isVisible() {
			return visible;
		}
	}

	/**
	 * An article shown as text in the article view, filled into the AV template.
	 */
	public static class ArticleItem extends ArticleItem2 {

		public String getId() {
			return json.optString("id", "");
		}

		/**
		 * The numeric form of the id, -1 when it has none.
		 */
		public int getArticleId() {
			try {
				return Integer.parseInt(getId());
			} catch (NumberFormatException e) {
				return json.optInt("articleId", -1);
			}
		}

		public int getIssueId() {
			return json.optInt("issueId", -1);
		}

		/**
		 * Null when the JSON lacks the field, so a present but empty one can be told apart.
		 */
		public String getAttribute(String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}

	/**
	 * An article the article view loads from a URL, one for each font size.
	 */
	public static class UrlArticle extends ArticleItem2 {

		public String getSmallUrl() {
			return json.optString("smallUrl", getMediumUrl());
		}

		public String getMediumUrl() {
			return json.optString("mediumUrl", getUrl());
		}

		public String getLargeUrl() {
			return json.optString("largeUrl", getMediumUrl());
		}
	}

	/**
	 * An HTML5 element of the page, a file of the media folder.
	 */
	public static class HtmlItem extends ArticleItem2 {

		public File getFile() {
			return new File(media.getMediaDir(), json.optString("path"));
		}
	}

	/**
	 * Items that only lead elsewhere and draw nothing over the page.
	 */
	public static abstract class LinkItem extends ArticleItem2 {
	}

	/**
	 * A media link (video or audio on the web) opened in the browser.
	 */
	public static class MediaLink extends LinkItem {

		public boolean open(Activity activity) {
			String url = getUrl();
			if (url == null || url.isEmpty()) {
				return false;
			}
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			} catch (Throwable er) {
				return false;
			}
		}
	}

	/**
	 * Video or audio played by a player app the reader picks.
	 */
	public static class MediaEmbed extends ArticleItem2 {

		public boolean launch(Activity activity, CharSequence chooserTitle) {
			String url = getUrl();
			if (url == null || url.isEmpty()) {
				return false;
			}
			Uri uri = url.contains("://") ? Uri.parse(url) : Uri.fromFile(new File(media.getMediaDir(), url));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, getMediaType() == null ? "video/*" : getMediaType() + "/*");
			try {
				activity.startActivity(Intent.createChooser(intent, chooserTitle));
				return true;
			} catch (Throwable er) {
				return false;
			}
		}
	}

	/**
	 * A link to another page of the issue.
	 */
	public static class PageLinkItem extends LinkItem {

		public int getPageIdx() {
			return json.optInt("pageIdx", 0);
		}
	}

	/**
	 * A web link.
	 */
	public static class UrlItem extends LinkItem {
	}

	/**
	 * A picture gallery laid over the page.
	 */
	public static class GalleryItem extends ArticleItem2 {

		public List<File> getImages() {
			List<File> images = new ArrayList<>();
			JSONArray list = json.optJSONArray("images");
			for (int i = 0; list != null && i < list.length(); i++) {
				images.add(new File(media.getMediaDir(), list.optString(i)));
			}
			return images;
		}
	}

	/**
	 * An area the page covers in gray.
	 */
	public static class ShapeItem extends ArticleItem2 {
	}
}
