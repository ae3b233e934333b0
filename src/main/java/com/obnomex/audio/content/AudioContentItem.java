/*
 * Represents one audio item built from JSON, either the cache form or a server list entry. The
 * three constructors differ in where the issue data and article ids come from, and in how an empty
 * title is filled from a resolver's content sections. toJson writes the fields the first
 * constructor reads back. getMediaId picks the item's identity (first non-empty article id, then
 * uuid, then a name from the URL), while matchesId compares a given id against the uuid and every
 * article id.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.core.App;
import com.obnomex.util.UrlUtils;

import app.groups.Issue;
import app.template.PdfMedia;
import app.pdf.PdfMediaProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioContentItem implements MediaItem {

	/**
	 * -1 means the JSON had no id; toJson then omits the field.
	 */
	protected int id;
	protected String uuid;
	
	protected String url;
	protected Uri uri;

	protected Issue parent;
	/**
	 * -1 when the JSON has neither "docId" nor "documentId".
	 */
	protected int docId;
	protected String docName;
	protected Date docDate;
	
	protected List<String> articleIds;
	protected String title;
	protected String subtitle;
	protected String teaser;
	protected String ressort;
	
	protected String artworkUrl;
	
	protected long duration;

	/**
	 * Reads the cache form, treating a docDate of 0 as absent. When the title is empty, the parent
	 * issue is looked up in the page config and then the user issues model, and metadata comes
	 * from the PDF section matching getMediaId.
	 */
	public AudioContentItem(JSONObject jsonItem) {
		id = jsonItem.optInt("id", -1);
		uuid = jsonItem.optString("uuid", null);
		url = jsonItem.optString("url");
		uri = Uri.parse(url);
		parent = null;
		docId = jsonItem.optInt("docId", -1);
		if(docId == -1) {
			docId = jsonItem.optInt("documentId", -1);
		}
		docName = jsonItem.optString("docName");
		long time = jsonItem.optLong("docDate", 0);
		if(time != 0) {
			docDate = new Date(time);	
		}
		else {
			docDate = null;
		}
		
		articleIds = new ArrayList();
		JSONArray ids = jsonItem.optJSONArray("articleIds");
		if(ids != null && ids.length() > 0) {
			for(int ind = 0; ind < ids.length(); ind++) {
				String article = ids.optString(ind);
				if(article != null) {
					articleIds.add(article);
				}
			}
		}
		
		title = jsonItem.optString("title");
		subtitle = jsonItem.optString("subtitle");
		teaser = jsonItem.optString("teaser");
		ressort = jsonItem.optString("ressort");
		artworkUrl = jsonItem.optString("artworkUrl");
		duration = jsonItem.optLong("duration", 0);

		if(title == null || title.length() == 0) {
			if(App.getInstance().getCurrentAppContext() != null && App.getInstance().getCurrentAppContext().getPageConfig() != null) {
				parent = App.getInstance().getCurrentAppContext().getPageConfig().getDocument(docId);
			}
			if(parent == null) {
				if(App.getInstance().getUserIssuesManager() != null && App.getInstance().getUserIssuesManager().getUserIssuesModel() != null) {
					parent = App.getInstance().getUserIssuesManager().getUserIssuesModel().getIssue(docId);
				}
			}
			if(parent != null) {
				if(PdfMediaProvider.getInstance() == null) {
					PdfMediaProvider.init(App.getInstance().getStorageProvider().getDownloadsFolder());
				}
				PdfMedia doc = PdfMediaProvider.getInstance().getPdfMedia(parent);
				if(doc != null) {
					// articleIds must already be filled here, because getMediaId prefers the
					// article ids over uuid and URL.
					applyResolverInfo(new P4PAudioItemContentResolver(doc, parent.getId()), getMediaId());
				}
			}
		}
	}

	public AudioContentItem(JSONObject jsonItem, P4PAudioItemContentResolver resolver) {
		id = jsonItem.optInt("id", -1);
		uuid = jsonItem.optString("uuid", null);
		url = jsonItem.optString("url");
		uri = Uri.parse(url);
		parent = null;
		docId = jsonItem.optInt("docId", -1);
		if(docId == -1) {
			docId = jsonItem.optInt("documentId", -1);
		}
		docName = jsonItem.optString("docName");
		long time = jsonItem.optLong("docDate", 0);
		if(time != 0) {
			docDate = new Date(time);
		}
		else {
			docDate = null;
		}

		title = jsonItem.optString("title");
		subtitle = jsonItem.optString("subtitle");
		teaser = jsonItem.optString("teaser");
		ressort = jsonItem.optString("ressort");
		artworkUrl = jsonItem.optString("artworkUrl");
		duration = jsonItem.optLong("duration", 0);

		articleIds = new ArrayList();
		// A non-empty title from the JSON means the resolver is never consulted. Otherwise
		// resolution stops at the first article that matches a section.
		boolean resolved = title != null && title.length() != 0;

		JSONArray ids = jsonItem.optJSONArray("articleIds");
		if(ids != null && ids.length() > 0) {
			for(int ind = 0; ind < ids.length(); ind++) {
				String article = ids.optString(ind);
				if(article != null) {
					articleIds.add(article);
					if(!resolved && resolver != null) {
						resolved = applyResolverInfo(resolver, article);
					}
				}
			}
		}
	}

	/**
	 * Takes doc id, name and date from the issue and ignores the JSON's doc fields. Article ids
	 * come from the first available source: the articleId of each identityCollection entry, then
	 * the articleIds array, then a single articleId.
	 */
	public AudioContentItem(JSONObject jsonItem, Issue issue, P4PAudioItemContentResolver resolver) {
		id = jsonItem.optInt("id", -1);
		uuid = jsonItem.optString("uuid", null);
		url = jsonItem.optString("url");
		uri = Uri.parse(url);
		parent = issue;
		docId = issue.getId();
		docName = issue.getName();
		docDate = issue.getDate();
		title = jsonItem.optString("title");
		subtitle = jsonItem.optString("subtitle");
		teaser = jsonItem.optString("teaser");
		ressort = jsonItem.optString("ressort");
		artworkUrl = jsonItem.optString("artworkUrl");
		duration = jsonItem.optLong("duration", 0);

		articleIds = new ArrayList();
		boolean resolved = title != null && title.length() != 0;

		JSONArray collection = jsonItem.optJSONArray("identityCollection");
		JSONArray ids = jsonItem.optJSONArray("articleIds");
		if(collection != null) {
			for(int ind = 0; ind < collection.length(); ind++) {
				JSONObject obj = collection.optJSONObject(ind);
				if(obj != null) {
					String article = obj.optString("articleId", null);
					// Empty ids are skipped only in the identityCollection case.
					if(article != null && article.length() > 0) {
						articleIds.add(article);
						if(!resolved && resolver != null) {
							resolved = applyResolverInfo(resolver, article);
						}
					}
				}
			}
		}
		else if(ids != null && ids.length() > 0) {
			for(int ind = 0; ind < ids.length(); ind++) {
				String article = ids.optString(ind);
				if(article != null) {
					articleIds.add(article);
					if(!resolved && resolver != null) {
						resolved = applyResolverInfo(resolver, article);
					}
				}
			}
		}
		else {
			String article = jsonItem.optString("articleId", null);
			if(article != null) {
				articleIds.add(article);
				if(!resolved && resolver != null) {
					// The result is not kept because no further articles follow.
					applyResolverInfo(resolver, article);
				}
			}
		}
	}


	/**
	 * Compares a section's content id with the article ignoring case. The first match overwrites
	 * title, subtitle, teaser, ressort and artwork URL; with no match, the fields are left
	 * unchanged.
	 */
	private boolean applyResolverInfo(P4PAudioItemContentResolver resolver, String article) {
		for(P4PAudioItemContentResolver.ContentSection section : resolver.getSections()) {
			if(section.getContentId().equalsIgnoreCase(article)) {
				title = section.getTitle();
				subtitle = section.getSubtitle();
				teaser = section.getTeaser();
				ressort = section.getResort();
				artworkUrl = section.getImagePath();
				return true;
			}
		}
		return false;
	}

	/**
	 * The first non-empty article id, null without one.
	 */
	public String getArticleId() {
		for(String articleId : articleIds) {
			if(articleId.length() > 0) {
				return articleId;
			}
		}
		return null;
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}

	@Override
	public long getPlaybackPosition() {
		return -1;
	}

	@Override
	public long getDuration() {
		return duration;
	}
	
	@Override
	public boolean isFree() {
		return false;
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonItem = new JSONObject();
		// Omitted fields read back through the opt defaults, so id becomes -1 and uuid becomes
		// null.
		if(id != -1) {
			jsonItem.put("id", id);
		}
		if(uuid != null) {
			jsonItem.put("uuid", uuid);
		}
		jsonItem.put("url", url);
		// docId is always written, including -1.
		jsonItem.put("docId", docId);
		if(docName != null) {
			jsonItem.put("docName", docName);
		}
		if(docDate != null) {
			jsonItem.put("docDate", docDate.getTime());
		}
		JSONArray articles = new JSONArray();
		for(String articleId : articleIds) {
			articles.put(articleId);
		}
		// The article list is written only when it has entries.
		if(articles.length() > 0) {
			jsonItem.put("articleIds", articles);
		}
		jsonItem.put("duration", duration);
		if(title != null) {
			jsonItem.put("title", title);
		}
		if(subtitle != null) {
			jsonItem.put("subtitle", subtitle);
		}
		if(teaser != null) {
			jsonItem.put("teaser", teaser);
		}
		if(ressort != null) {
			jsonItem.put("ressort", ressort);
		}
		if(artworkUrl != null) {
			jsonItem.put("artworkUrl", artworkUrl);
		}
		return jsonItem;
	}
	
	@Override
	public Uri getMediaUri() {
		return null;
	}
	
	@Override
	public Uri getArtworkUri() {
		return uri;
	}
	
	@Override
	public CharSequence getParentName() {
		return docName;
	}
	
	@Override
	public int getContentId() {
		return docId;
	}
	
	/**
	 * Without an id, the hash of the media id is used; for example, "abc" gives 96354. The result
	 * can be negative, and it is -1 only when the media id is null.
	 */
	@Override
	public int getItemId() {
		if(id != -1) {
			return id;
		}
		else {
			if(getMediaId() != null) {
				return getMediaId().hashCode();	
			}
		}
		return -1;
	}

	@Override
	public Object getParent() {
		// Resolves lazily and caches a found issue. While the issue is still null, every call
		// repeats both lookups.
		if(parent == null) {
			if (App.getInstance().getCurrentAppContext() != null && App.getInstance().getCurrentAppContext().getPageConfig() != null) {
				parent = App.getInstance().getCurrentAppContext().getPageConfig().getDocument(docId);
			}
			if(parent == null && App.getInstance().getUserIssuesManager() != null && App.getInstance().getUserIssuesManager().getUserIssuesModel() != null) {
				parent = App.getInstance().getUserIssuesManager().getUserIssuesModel().getIssue(docId);
			}
		}

		return parent;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getSubtitle() {
		return subtitle;
	}

	@Override
	public CharSequence getDescription() {
		return teaser;
	}

	@Override
	public CharSequence getRessort() {
		return ressort;
	}
	
	@Override
	public Date getDate() {
		return docDate;
	}
	
	@Override
	public String getImageUrl() {
		return artworkUrl;
	}
	
	@Override
	public String getMediaId() {
		// For example, article ids ["", "a7"] yield "a7". With no non-empty article id, the uuid
		// is used, and failing that, a name derived from the URL.
		for(String articleId : articleIds) {
			if(articleId.length() > 0) {
				return articleId;
			}
		}
		
		if(uuid != null) {
			return uuid;
		}

		return UrlUtils.nameFromUrl(url);
	}

	@Override
	public String getGuid() {
		// The last path segment of the item's URL.
		return uri.getLastPathSegment();
	}

	/**
	 * A null id never matches. Unlike getMediaId, the URL is not considered.
	 */
	public boolean matchesId(String id) {
		if(id != null) {
			if(id.equalsIgnoreCase(uuid)) {
				return true;
			}
			for(String articleId : articleIds) {
				if(articleId.equalsIgnoreCase(id)) {
					return true;
				}
			}
		}
		return false;
	}
}
