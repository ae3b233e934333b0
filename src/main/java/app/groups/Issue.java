package app.groups;

import com.obnomex.p4p.core.App;

import app.download.Download;
import app.types.ProductTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One document (issue) of a group, as the platform's app data lists it and as Group caches it.
 * Its download is named by its id, its preview download by the id plus ".preview.zip".
 */
public class Issue {
	protected Group group;
	protected int id;
	protected int groupId;
	protected int parentId;
	protected long mediaSize;
	protected long pdfSize;
	protected Date pdfUpdateTs;
	protected String pdfUpdate;
	protected String mediaJsonUpdate;
	protected String mediaUpdate;
	protected Date mediaUpdateTs;
	protected Date mediaJsonTs;
	protected Date releaseDateTs;
	protected String releaseDateFull;
	protected Date endDateTs;
	protected String compression;
	protected String issueZip;
	protected String fileType;
	protected boolean hasMedia;
	protected String name;
	protected String tags;
	protected String issueName;
	protected int pages;
	protected int pageByPage;
	protected int akamai;
	protected int hidden;
	protected String cover;
	protected int coverSize;
	protected int coverBigSize;
	protected String issueZipPhone;
	protected long issueZipPhoneSize;
	protected String issueZipTablet;
	protected long issueZipTabletSize;
	protected String issueZips;
	protected AboProduct mainProduct;
	protected List<AboProduct> products = new ArrayList<AboProduct>();
	protected Map<String, String> properties = new HashMap<String, String>();

	/** purchase record fields, see GooglePlayPurchase */
	protected int purchaseKind = 1;
	protected int kind = 1;
	protected int version = 1;

	private Download download;

	private static final SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public Issue() {
	}

	public Issue(Group group) {
		this.group = group;
		if (group != null) {
			this.groupId = group.id;
		}
	}

	public int getId() {
		return id;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getParentId() {
		return parentId;
	}

	public Group getGroup() {
		if (group == null) {
			try {
				group = App.get().getCurrentAppContext().getPageConfig().getGroup(groupId);
			} catch (Throwable t) {
				return null;
			}
		}
		return group;
	}

	public int getPdfPlaceId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	/** The issue's own name, else its group's name. */
	public String getTitle() {
		if (name != null) return name;
		Group g = getGroup();
		return g != null ? g.name : null;
	}

	public String getDisplayName() {
		return issueName != null ? issueName : getTitle();
	}

	public String getTrackingLabel() {
		return getTitle() + " " + releaseDateFull;
	}

	/** The group's short code, as page-view names use it, e.g. "X" in "X-12-3". */
	public String getCode() {
		Group g = getGroup();
		return g == null ? null : g.shortName;
	}

	/** The issue's number as the platform names it (its "issue" field), e.g. "12". */
	public String getNumber() {
		return issueName;
	}

	public String getIssueName() {
		return issueName;
	}

	public String getTags() {
		return tags;
	}

	public Date getDate() {
		return releaseDateTs;
	}

	public Date getReleaseDate() {
		return releaseDateTs;
	}

	public String getReleaseDateFull() {
		return releaseDateFull;
	}

	/** Documents of the same day share a key, e.g. "2024-03-01". */
	public String getDateKey() {
		synchronized (dateKeyFormat) {
			return releaseDateTs == null ? "" : dateKeyFormat.format(releaseDateTs);
		}
	}

	public Date getEndDateTs() {
		return endDateTs;
	}

	public Date getPdfUpdateTs() {
		return pdfUpdateTs;
	}

	public Date getMediaUpdateTs() {
		return mediaUpdateTs;
	}

	public Date getMediaJsonTs() {
		return mediaJsonTs;
	}

	/** "pdf", "html" or "epub" */
	public String getType() {
		return fileType;
	}

	public boolean getHasPdf() {
		return "pdf".equals(fileType);
	}

	public boolean getHasHtml() {
		return "html".equals(fileType);
	}

	public boolean isPrimaryType() {
		return getHasPdf();
	}

	public boolean isSecondaryType() {
		return getHasHtml();
	}

	public ProductTypes getIssueType() {
		return getHasHtml() ? ProductTypes.HTML : ProductTypes.PDF;
	}

	public int getPages() {
		return pages;
	}

	public boolean getHasMedia() {
		return hasMedia;
	}

	public String getCover() {
		return cover;
	}

	/**
	 * URL of the cover image, big or small, as the app data forms cover URLs; the document's own
	 * cover URL while the app data is not loaded.
	 */
	public String getImageUrl(boolean big) {
		com.obnomex.p4p.core.AppContext context = App.get().getCurrentAppContext();
		if (context != null && context.getSettings() != null) {
			return context.getSettings().getPdfCoverUrl(big, groupId, id);
		}
		return cover != null ? cover : "";
	}

	public boolean isHidden() {
		return hidden != 0;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public AboProduct getMainProduct() {
		return mainProduct;
	}

	public List<AboProduct> getProducts() {
		return products;
	}

	/** The main product, or with onlyAvailable the first available one when there is none. */
	public AboProduct findMainProduct(boolean onlyAvailable) {
		if (mainProduct != null && (!onlyAvailable || mainProduct.isAvailable())) return mainProduct;
		for (AboProduct p : products) {
			if (!onlyAvailable || p.isAvailable()) return p;
		}
		return null;
	}

	/** Page label for a 0-based page index: the printed page number. */
	public String getPageLabel(int page) {
		return Integer.toString(page + 1);
	}

	/** Position of this issue in its group's issue list, newest first; -1 when not listed. */
	public int getPosition() {
		Group g = getGroup();
		return g == null ? -1 : g.getIssues().indexOf(this);
	}

	/* ======== */
	/* Download */

	public String getDownloadName() {
		return Integer.toString(id);
	}

	public String getPreviewDownloadName() {
		return id + ".preview.zip";
	}

	/** The URL the issue's zip is fetched from. */
	public String getEntryName() {
		if (issueZipPhone != null) return issueZipPhone;
		if (issueZipTablet != null) return issueZipTablet;
		return issueZip;
	}

	public String getPreviewEntryName() {
		String entry = getEntryName();
		return entry == null ? null : entry.replaceAll("\\.zip$", "") + ".preview.zip";
	}

	/** A second name the zip may stand under; none for platform issues. */
	public String getFileName() {
		return null;
	}

	public long getFileSize() {
		if (issueZipPhone != null) return issueZipPhoneSize;
		if (issueZipTablet != null) return issueZipTabletSize;
		return pdfSize;
	}

	public long getTotalSize() {
		return getFileSize() + mediaSize;
	}

	/** Version of the issue's files: a changed update stamp makes a new download. */
	public String getVersion() {
		return pdfUpdateTs != null ? Long.toString(pdfUpdateTs.getTime()) : (pdfUpdate != null ? pdfUpdate : "0");
	}

	public boolean isAlternate() {
		return "alternate".equals(properties.get("variant"));
	}

	/** Secure issues list their files as a numbered name pattern in their properties. */
	public boolean hasSecureFiles() {
		return getSecureFileNameFormat() != null;
	}

	public String getSecureFileNameFormat() {
		return properties.get("secureFileNameFormat");
	}

	public String getSecureEntryName(int index) {
		String format = getSecureFileNameFormat();
		return format == null ? getEntryName() : String.format(format, Integer.toString(index));
	}

	public boolean isOnlineReadable() {
		return pageByPage != 0;
	}

	public boolean getHasPpd() {
		return pageByPage != 0;
	}

	/** URL template of one page of a page-by-page issue, with the page number as %d. */
	public String getUrlTemplate() {
		return properties.get("ppdUrlTemplate");
	}

	public String getPpdUrlTemplate() {
		return getUrlTemplate();
	}

	public boolean usesAkamai() {
		return akamai != 0;
	}

	public boolean hasAkamaiUrlTemplate() {
		return usesAkamai() && getAkamaiUrlTemplate() != null;
	}

	public String getAkamaiUrlTemplate() {
		return properties.get("ppdAkamaiUrlTemplate");
	}

	/** The token of the last download of this issue (its last URL's query). */
	public String getNewestToken() {
		Download d = getDownload();
		return d instanceof app.appid.callback.ZipDownload ? ((app.appid.callback.ZipDownload) d).getToken() : null;
	}

	/** A download token is valid when it carries the device's UDID and app id. */
	public static boolean isTokenValid(String token) {
		return token != null && token.contains("UDID=") && token.contains("APPID=");
	}

	/** The download of this issue, created by the storage provider on first use. */
	public synchronized Download getDownload() {
		if (download == null) {
			download = App.get().getStorageProvider().createDownload(this);
		}
		return download;
	}

	/** The update stamp of the issue's files when they changed after its download, else null. */
	public Date getPdfUpdate() {
		Download d = getDownload();
		java.io.File dir = d == null ? null : d.getDirectory();
		if (pdfUpdateTs == null || dir == null || !dir.exists()) return null;
		return dir.lastModified() < pdfUpdateTs.getTime() ? pdfUpdateTs : null;
	}

	public boolean isDownloaded() {
		Download d = getDownload();
		return d != null && d.getStatus() == 3;
	}

	/** The folder the issue's files are unpacked to, for a finished download. */
	public String getPath() {
		Download d = getDownload();
		return d == null || d.getDirectory() == null ? null : d.getDirectory().getAbsolutePath();
	}

	/* ============= */
	/* Serialization */

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id);
			o.put("groupId", groupId);
			o.put("parentId", parentId);
			o.put("name", name);
			o.put("fileType", fileType);
			o.put("releaseDateFull", releaseDateFull);
			o.put("releaseDateTs", releaseDateTs == null ? -1 : releaseDateTs.getTime());
			o.put("pdfUpdateTs", pdfUpdateTs == null ? -1 : pdfUpdateTs.getTime());
			o.put("pdfSize", pdfSize);
			o.put("mediaSize", mediaSize);
			o.put("issueZip", issueZip);
			o.put("pages", pages);
			o.put("pageByPage", pageByPage);
			o.put("akamai", akamai);
			o.put("cover", cover);
			o.put("properties", new JSONObject(properties));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static Issue fromJson(JSONObject o) {
		Issue i = new Issue();
		i.id = o.optInt("id");
		i.groupId = o.optInt("groupId");
		i.parentId = o.optInt("parentId", -1);
		i.name = o.isNull("name") ? null : o.optString("name");
		i.fileType = o.optString("fileType", "pdf");
		i.releaseDateFull = o.isNull("releaseDateFull") ? null : o.optString("releaseDateFull");
		long ts = o.optLong("releaseDateTs", -1);
		i.releaseDateTs = ts < 0 ? null : new Date(ts);
		ts = o.optLong("pdfUpdateTs", -1);
		i.pdfUpdateTs = ts < 0 ? null : new Date(ts);
		i.pdfSize = o.optLong("pdfSize");
		i.mediaSize = o.optLong("mediaSize");
		i.issueZip = o.isNull("issueZip") ? null : o.optString("issueZip");
		i.pages = o.optInt("pages");
		i.pageByPage = o.optInt("pageByPage");
		i.akamai = o.optInt("akamai");
		i.cover = o.isNull("cover") ? null : o.optString("cover");
		JSONObject props = o.optJSONObject("properties");
		if (props != null) {
			for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
				String k = keys.next();
				i.properties.put(k, props.optString(k));
			}
		}
		return i;
	}

	/** Comma-joined ids, e.g. "12,15"; "" for none. */
	public static String idsToString(List<Issue> issues) {
		StringBuilder sb = new StringBuilder();
		if (issues != null) {
			for (Issue i : issues) {
				if (sb.length() > 0) sb.append(',');
				sb.append(i.id);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Issue " + id + " (" + fileType + ", " + releaseDateFull + ")";
	}
}
