/*
 * Models a group of issues with its products, subgroups and properties. A group is built from a
 * JSON feed by parse2 or from a binary cache by read, and write saves it to that cache. parse2
 * walks a streaming JsonReader and recurses into nested groups, so each subgroup shares its
 * parent's properties object and product list, and it passes every parsed Issue to the PdfPlaces
 * it was given. read and write must keep exactly the same field order, and the block of
 * properties, products and subgroups is present only for a group whose parentId is negative. The
 * other methods look up issues by id, end date or product, and build filtered product lists.
 */
package app.groups;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.util.PatternDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {


	/**
	 * Holds the "yyyy-MM-dd HH:mm:ss" text form used for picture update times in parse2 and for
	 * converting between lastModified and templateZipModified.
	 */
	protected static SimpleDateFormat dateFormat;
	static {
		App.get().getAppConfig();
		dateFormat = new PatternDateFormat("yyyy-MM-dd HH:mm:ss");
		new PatternDateFormat("dd/MM/yy");

	}
	/**
	 * Looks up each id in the current page config and keeps the input order. An id with no group,
	 * a missing app context or any exception is dropped without notice, so the result can be
	 * shorter than the input. A null list gives an empty result.
	 */
	public static ArrayList<Group> findGroups(List<Integer> a_gIds) {
		ArrayList<Group> gs = new ArrayList<Group>();

		if(a_gIds != null){
			for (Integer id : a_gIds) {
				try {
					// The context is checked on each pass because getCurrentAppContext() may
					// return null, and getGroup(id) runs twice, once as the test and once for the
					// value.
					if(App.get().getCurrentAppContext() != null && App.get().getCurrentAppContext().getPageConfig().getGroup(id) != null)
						gs.add(App.get().getCurrentAppContext().getPageConfig().getGroup(id));
				}catch (Throwable t){
				}

			}
		}
		return gs;
	}

	/**
	 * Maps groups to their ids in order; a null list gives an empty list, but a null element
	 * inside the list throws a NullPointerException.
	 */
	public static ArrayList<Integer> toIds(List<Group> a_gIds) {
		ArrayList<Integer> gs = new ArrayList<Integer>();


		if(a_gIds != null){
			for (Group g : a_gIds) {
				gs.add(g.id);
			}
		}
		return gs;
	}

	/**
	 * Sets only id and name, so parentId stays -1 and the group counts as a root in getRootId,
	 * read and write.
	 */
	public static Group create(int a_id, String a_name) {
		Group g = new Group();
		g.name = a_name;
		g.id = a_id;

		return g;
	}

	/**
	 * Reads one JSON group object; the reader must be positioned at its opening brace and is left
	 * just after the closing one. Keys are matched case-insensitively, and unknown keys are
	 * skipped so that new feed fields do not break parsing.
	 */
	public static Group parse2(JsonReader r, Group parent, PdfPlaces a_places) throws JSONException, IOException {
		Group group = new Group();
		if (parent != null) {
			group.parent = parent;
			// A subgroup takes the parent's properties object and product list as the same
			// instances, so products read under a subgroup's "products" key are also added to the
			// parent's list.
			group.groupProperties = parent.groupProperties;
			group.parentId = parent.id;
			group.products = parent.products;
		}

		r.beginObject();
		while (r.hasNext()) {
			String name = r.nextName();
			if (name.equalsIgnoreCase("groupName")) {
				group.name = r.nextString();
			} else if (name.equalsIgnoreCase("groupId")) {
				group.id = r.nextInt();
			} else if (name.equalsIgnoreCase("hidden")) {
				group.hidden = r.nextInt();
			} else if (name.equalsIgnoreCase("shortname")) {
				group.shortName = r.nextString();
			} else if (name.equalsIgnoreCase("fullname")) {
				group.fullName = r.nextString();
			} else if (name.equalsIgnoreCase("languageCode")) {
				group.languageCode = r.nextString();
			} else if (name.equalsIgnoreCase("eol")) {
				group.eol = r.nextInt();
			} else if (name.equalsIgnoreCase("order")) {
				group.order = r.nextInt();
			} else if (name.equalsIgnoreCase("groupPicUpdate")) {
				try {
					// An unparseable or non-string value falls back to epoch zero instead of
					// failing the whole parse.
					group.picUpdate = dateFormat.parse(r.nextString());
				} catch (Throwable t) {
					group.picUpdate = new Date(0);
				}
			} else if (name.equalsIgnoreCase("lastModified")) {
				Date d = new Date(r.nextLong());
			} else if (name.equalsIgnoreCase("documents")) {
				// Each array element becomes one Issue whose fields are filled key by key before
				// the issue is registered with the places, the group and the product map below.
				r.beginArray();
				while (r.hasNext()) {
					Issue d = new Issue();
					d.group = group;
					r.beginObject();
					while (r.hasNext()) {
						String docName = r.nextName();
						if (docName.equalsIgnoreCase("id")) {
							d.id = r.nextInt();

						} else if (docName.equalsIgnoreCase("groupId")) {
							d.groupId = r.nextInt();

						} else if (docName.equalsIgnoreCase("media_size")) {
							d.mediaSize = r.nextLong();

						} else if (docName.equalsIgnoreCase("pdf_update_ts")) {
							// Feed timestamps in "_ts" keys are in seconds and Date needs
							// milliseconds, so a value of 1500 becomes 1,500,000 ms.
							d.pdfUpdateTs = new Date(1000 * r.nextLong());

						} else if (docName.equalsIgnoreCase("pdf_update")) {
							d.pdfUpdate = r.nextString();

						} else if (docName.equalsIgnoreCase("media_json_update")) {
							d.mediaJsonUpdate = r.nextString();

						} else if (docName.equalsIgnoreCase("parentId")) {
							d.parentId = r.nextInt();

						} else if (docName.equalsIgnoreCase("release_date_full_ts")) {
							d.releaseDateTs = new Date(1000 * r.nextLong());

						} else if (docName.equalsIgnoreCase("release_date_full")) {
							d.releaseDateFull = r.nextString();

						} else if (docName.equalsIgnoreCase("compression")) {
							d.compression = r.nextString();

						} else if (docName.equalsIgnoreCase("issue_zip")) {
							d.issueZip = r.nextString();

						} else if (docName.equalsIgnoreCase("pdf_size")) {
							d.pdfSize = r.nextLong();

						} else if (docName.equalsIgnoreCase("filetype")) {
							d.fileType = r.nextString();

						} else if (docName.equalsIgnoreCase("media_update")) {
							d.mediaUpdate = r.nextString();

						} else if (docName.equalsIgnoreCase("hasMedia")) {
							d.hasMedia = r.nextBoolean();

						} else if (docName.equalsIgnoreCase("name")) {
							String s = r.nextString();
							// an empty name or one made only of spaces counts as no name
							boolean blank = true;
							for (int i = 0; i < s.length(); i++) {
								if (s.charAt(i) != ' ') {
									blank = false;
									break;
								}
							}
							if (blank)
								s = null;
							d.name = s;

						} else if (docName.equalsIgnoreCase("tags")) {
							d.tags = r.nextString();

						} else if (docName.equalsIgnoreCase("issue")) {
							d.issueName = r.nextString();

						} else if (docName.equalsIgnoreCase("pages")) {
							d.pages = r.nextInt();

						} else if (docName.equalsIgnoreCase("pageByPage")) {
							d.pageByPage = r.nextInt();

						} else if (docName.equalsIgnoreCase("akamai")) {
							d.akamai = r.nextInt();

						} else if (docName.equalsIgnoreCase("hidden")) {
							d.hidden = r.nextInt();

						} else if (docName.equalsIgnoreCase("cover")) {
							d.cover = r.nextString();

						} else if (docName.equalsIgnoreCase("coverSize")) {
							String coverSize = r.nextString();

						} else if (docName.equalsIgnoreCase("coverBigSize")) {
							String coverSize = r.nextString();

						}

						else if (docName.equalsIgnoreCase("products")) {
							r.beginArray();
							while (r.hasNext()) {

								// The first available product becomes mainProduct. Any later
								// available product for which AboProduct.isSapSku returns true
								// replaces it, so the last such product wins.
								AboProduct p = AboProduct.readProductForDocument(r, d);
								d.products.add(p);
								if (d.mainProduct == null && p.isAvailable())
									d.mainProduct = p;
								else if (AboProduct.isSapSku(p.productId))
									if (p.isAvailable())
										d.mainProduct = p;
							}
							r.endArray();

						} else if (docName.equalsIgnoreCase("properties")) {
							r.beginObject();
							while (r.hasNext()) {
								String key = r.nextName();

								// Only string values are kept in the properties map; numbers,
								// objects and other values are consumed with skipValue so the
								// reader stays aligned.
								if (r.peek() == JsonToken.STRING) {
									String val = r.nextString();

									d.properties.put(key, val);

								} else {
									r.skipValue();
								}

							}
							r.endObject();

						} else if (docName.equalsIgnoreCase("categories")) {
							JSONArray array = new JSONArray();
							r.beginArray();
							while (r.hasNext()) {
								String val = r.nextString();

								array.put(val);
							}

							r.endArray();

							// The category strings are kept as JSON array text under a fixed key,
							// because the properties map holds only strings.
							d.properties.put("specProp_categories_jsonArray", array.toString());

						} else if (docName.equalsIgnoreCase("end_date_full_ts")) {
							d.endDateTs = new Date(1000 * r.nextLong());

						} else if (docName.equalsIgnoreCase("issue_zip_phone_size")) {
							d.issueZipPhoneSize = r.nextLong();

						} else if (docName.equalsIgnoreCase("issue_zip_tablet_size")) {
							d.issueZipTabletSize = r.nextLong();

						} else if (docName.equalsIgnoreCase("issue_zip_phone")) {
							d.issueZipPhone = r.nextString();

						} else if (docName.equalsIgnoreCase("issue_zip_tablet")) {
							d.issueZipTablet = r.nextString();

						} else if (docName.equalsIgnoreCase("is_local_issue")) {
							int v = r.nextInt();

						} else if (docName.equalsIgnoreCase("issue_zips")) {
							r.beginObject();
							JSONObject jov = new JSONObject();
							while (r.hasNext()) {
								JSONObject j2 = new JSONObject();
								String key = r.nextName();

								r.beginObject();
								while (r.hasNext()) {
									String key2 = r.nextName();

									JSONObject j3 = new JSONObject();
									// Each inner object is read as exactly two entries, a string
									// followed by a number, and their key names are kept as given.
									if (r.peek() == JsonToken.BEGIN_OBJECT) {
										r.beginObject();
										j3.put(r.nextName(), r.nextString());
										j3.put(r.nextName(), r.nextLong());
										r.endObject();
									}
									j2.put(key2, j3);
								}
								jov.put(key, j2);
								r.endObject();
							}

							r.endObject();
							// The nested object is stored as JSON text, which is also how write
							// and read carry it in the cache.
							d.issueZips = jov.toString();

						} else {
							r.skipValue();

						}
					}
					r.endObject();

					// The document is handed over only after its closing brace is read, so the
					// places receive fully populated issues.
					a_places.addDocument(d);

					// The first document in feed order becomes the current issue.
					if (group.currentIssue == null) {
						group.currentIssue = d;
					}

					group.issues.add(d);

					// Only a root group indexes its documents' main products by lowercased id;
					// subgroups fill productsByName solely from their own "products" key.
					if (parent == null) {
						AboProduct aboProduct = d.mainProduct;
						if (aboProduct != null) {
							group.productsByName.put(aboProduct.productId.toLowerCase(),
									d.mainProduct);
						}
					}

				}
				r.endArray();

			} else if (name.equalsIgnoreCase("groupProperties")) {
				// This replaces, for this group, the properties object taken from the parent
				// above.
				group.groupProperties = PrintAbo.parse(r);
				boolean hide = group.groupProperties.getBoolean("hide", false);

			} else if (name.equalsIgnoreCase("products")) {
				r.beginArray();
				while (r.hasNext()) {
					AboProduct p = AboProduct.readProduct(r, group);
					// Keys are lowercased so containsProduct and the issue finders can match ids
					// without regard to case. A product with an empty sapId is left out of
					// productIds.
					group.productsByName.put(p.productId.toLowerCase(), p);
					group.products.add(p);

					if (p.sapId.length() > 0) {
						group.productIds.add(p.sapId);
					}
				}
				r.endArray();

			} else if (name.equalsIgnoreCase("languages")) {
				// Each language entry is an object of string values that is copied into a nested
				// JSONObject; a non-string value inside it makes nextString throw.
				group.languages = new JSONObject();
				r.beginObject();
				while (r.hasNext()) {
					String key = r.nextName();

					JSONObject j = new JSONObject();
					r.beginObject();
					while (r.hasNext()) {
						j.put(r.nextName(), r.nextString());

					}
					r.endObject();
					group.languages.put(key, j);
				}
				r.endObject();
			} else if (name.equalsIgnoreCase("groups")) {
				r.beginArray();
				while (r.hasNext()) {
					// Recursion passes this group as parent, so each subgroup is linked to it and
					// shares its properties and product list.
					Group subGroup = parse2(r, group, a_places);
					group.subGroups.add(subGroup);
				}
				r.endArray();
			} else if (name.equalsIgnoreCase("nextReleaseDate")) {
				String nrs = r.nextString();
			} else if (name.equalsIgnoreCase("avTemplateZipModified")) {
				group.templateZipModified = r.nextString();
			} else if (name.equalsIgnoreCase("parentId")) {
				int pid = r.nextInt();
			} else if (name.equalsIgnoreCase("slug")) {
				String slug = r.nextString();

			}

			else if (name.equalsIgnoreCase("webreader")) {
				String v = r.nextString();

			} else if (name.equalsIgnoreCase("dailyFakeEntry")) {
				int v = r.nextInt();

			} else if (name.equalsIgnoreCase("coverFromIssue")) {
				int v = r.nextInt();

			} else if (name.equalsIgnoreCase("avTemplateZipUrl")) {
				group.templateZipUrl = r.nextString();

			} else if (name.equalsIgnoreCase("avTemplateZipAndroidUrl")) {
				String zipUrl = r.nextString();

			} else if (name.equalsIgnoreCase("avTemplateZipKindleUrl")) {
				String zipKindle = r.nextString();

			}

			else if (name.equalsIgnoreCase("localEdition")) {
				group.localEdition = r.nextInt();

			}

			else {
				r.skipValue();
			}
		}
		r.endObject();

		return group;
	}

	protected AboProduct product;
	protected String name;
	protected String shortName;
	protected String fullName;
	/**
	 * The id is taken from "groupId" in the feed and from the cache in read.
	 */
	protected int id;
	/**
	 * A negative value marks a root group; read and write use it to decide whether the shared
	 * block of properties, products and subgroups is present.
	 */
	protected int parentId = -1;
	/**
	 * The default applies to a group whose feed has no "order" key.
	 */
	protected int order = Integer.MAX_VALUE / 4;
	protected int eol = 0;

	protected Group parent = null;
	protected List<AboProduct> products = new ArrayList<AboProduct>();

	/**
	 * Both lists start null and are filled together on the first call to getProducts, then reused
	 * from then on.
	 */
	protected List<AboProduct> visibleProducts = null;
	protected List<AboProduct> availableProducts= null;

	protected Set<String> productIds = new HashSet<String>();
	/**
	 * Keys are lowercased product ids.
	 */
	protected HashMap<String, AboProduct> productsByName = new HashMap<String, AboProduct>();
	protected Date picUpdate;
	protected List<Issue> issues = new ArrayList<Issue>();
	/**
	 * After parse2 this is the first document; after read it is the issue whose id matched the
	 * cached current id, or null if none matched.
	 */
	protected Issue currentIssue;
	protected List<Group> subGroups = new ArrayList<Group>();
	protected PrintAbo groupProperties;

	protected String languageCode;

	protected Date lastModified;
	protected String templateZipModified;
	protected String templateZipUrl;
	protected JSONObject languages;

	protected int localEdition;
	protected int hidden = 0;

	/**
	 * The id is lowercased to match the lowercased keys; a null id throws.
	 */
	public boolean containsProduct(String productId) {
		return productsByName.containsKey(productId.toLowerCase());
	}

	/**
	 * Only the exact value 1 counts as end of life.
	 */
	public boolean isEol() {
		return this.eol == 1;
	}

	@Override
	public String toString() {

		return super.toString();

	}

	protected boolean loaded = false;

	/**
	 * Restores the fields in the exact order write emits them. The record must begin with version
	 * 2 and each issue with version 4, or CacheVersionError.olderVersionError is thrown. For a
	 * subgroup, parent, groupProperties and products must be set before the call, as the subgroup
	 * loop below does.
	 */
	public void read(DataInput dri) throws Exception {
		int version = dri.readInt();
		if (version != 2)
			throw CacheVersionError.olderVersionError;

		name = dri.readUTF();
		shortName = dri.readUTF();
		// "nUlL" is the marker write uses for a null string, because writeUTF cannot take null.
		if (shortName.equals("nUlL"))
			shortName = null;

		fullName = dri.readUTF();
		if (fullName.equals("nUlL"))
			fullName = null;

		id = dri.readInt();
		parentId = dri.readInt();
		order = dri.readInt();

		long ts = dri.readLong();
		picUpdate = ts == Long.MIN_VALUE ? null : new Date(ts);

		// This is the cached id of the current issue, matched against each issue below; -1 matches
		// none.
		int currId = dri.readInt();
		eol = dri.readInt();
		hidden = dri.readInt();

		languageCode = dri.readUTF();
		if (languageCode.equals("nUlL"))
			languageCode = null;

		// A subgroup without its own language code takes its parent's, which works only because
		// parent is assigned before read is called.
		if (languageCode == null && parent != null)
			languageCode = parent.languageCode;

		ts = dri.readLong();
		// Long.MIN_VALUE stands for no time, so both fields are cleared; otherwise
		// templateZipModified is rebuilt as text from the stored time.
		if (ts == Long.MIN_VALUE) {
			lastModified = null;
			templateZipModified = null;

		} else {
			lastModified = new Date(ts);
			templateZipModified = dateFormat.format(lastModified);
		}
		templateZipUrl = dri.readUTF();
		if (templateZipUrl.equals("nUlL"))
			templateZipUrl = null;

		int idSize = dri.readInt();
		issues = new ArrayList<Issue>();

		for (int i = 0; i < idSize; i++) {

			Issue issue = new Issue(this);

			// read issue
			version = dri.readInt();
			if (version != 4)
				throw CacheVersionError.olderVersionError;

			issue.id = dri.readInt();
			issue.groupId = dri.readInt();
			issue.pdfSize = dri.readLong();
			issue.parentId = dri.readInt();
			issue.mediaSize = dri.readLong();

			int size = dri.readInt();
			for (int j = 0; j < size; j++) {
				// A cached issue product is created with the issue's group and the issue itself,
				// and mainProduct is chosen by the same rule as in parse2.
				AboProduct p = new AboProduct(issue.group, issue);
				p.readFields(dri);

				issue.products.add(p);
				if (issue.mainProduct == null && p.isAvailable())
					issue.mainProduct = p;
				else if (AboProduct.isSapSku(p.productId))
					if (p.isAvailable())
						issue.mainProduct = p;

			}

			issue.fileType = dri.readUTF();

			issue.releaseDateFull = dri.readUTF();
			if (issue.releaseDateFull.equals("nUlL"))
				issue.releaseDateFull = null;

			issue.compression = dri.readUTF();
			issue.issueZip = dri.readUTF();

			issue.name = dri.readUTF();
			if (issue.name.equals("nUlL"))
				issue.name = null;

			issue.pdfUpdateTs = new Date(dri.readLong());
			issue.mediaUpdateTs = new Date(dri.readLong());
			issue.mediaJsonTs = new Date(dri.readLong());
			long relTs = dri.readLong();
			issue.releaseDateTs = relTs == Long.MIN_VALUE ? null : new Date(relTs);

			issue.coverSize = dri.readInt();
			issue.coverBigSize = dri.readInt();

			issue.pages = dri.readInt();
			issue.pageByPage = dri.readInt();

			issue.hasMedia = dri.readBoolean();
			issue.akamai = dri.readInt();
			issue.hidden = dri.readInt();

			size = dri.readInt();
			for (int j = 0; j < size; j++) {
				String key = dri.readUTF();
				String value = dri.readUTF();

				issue.properties.put(key, value);
			}

			issue.cover = dri.readUTF();

			long endTs = dri.readLong();
			// write stores -1 for a missing end date, and any negative value is read back as null.
			issue.endDateTs = endTs < 0 ? null : new Date(endTs);

			issue.issueZipPhone = dri.readUTF();
			// For these zip fields write stores an empty string in place of null, so an empty
			// string is turned back into null here.
			if (issue.issueZipPhone.equals(""))
				issue.issueZipPhone = null;

			issue.issueZipPhoneSize = dri.readLong();

			issue.issueZipTablet = dri.readUTF();
			if (issue.issueZipTablet.equals(""))
				issue.issueZipTablet = null;

			issue.issueZipTabletSize = dri.readLong();

			issue.issueZips = dri.readUTF();
			if (issue.issueZips.equals(""))
				issue.issueZips = null;

			issue.tags = dri.readUTF();
			issue.issueName = dri.readUTF();

			issues.add(issue);
			if (issue.id == currId)
				currentIssue = issue;

		}

		// Only a group whose cached parentId is negative carries the block of properties, products
		// and subgroups. A subgroup record is written with its own parentId, so it skips this
		// block and keeps what was assigned from its parent.
		if (this.parentId < 0) {
			String props = dri.readUTF();

			groupProperties = PrintAbo.fromJson(new JSONObject(props));

			int size = dri.readInt();
			products = new ArrayList<AboProduct>();
			// The map is sized at twice the product count so all entries fit without rehashing.
			productsByName = new HashMap<String, AboProduct>(2 * size);
			for (int i = 0; i < size; i++) {
				AboProduct p = new AboProduct(this, null);
				p.readFields(dri);
				productsByName.put(p.productId.toLowerCase(), p);
				products.add(p);

				if (p.sapId.length() > 0)
					productIds.add(p.sapId);
			}

			// A count of -1 records a null subgroup list, and it is restored as null.
			size = dri.readInt();
			if (size < 0)
				subGroups = null;

			else {
				subGroups = new ArrayList<Group>();

				for (int i = 0; i < size; i++) {
					Group g = new Group();
					// These links are set before g.read so the subgroup can inherit the language
					// code and share properties and products.
					g.parent = this;
					g.groupProperties = this.groupProperties;
					g.products = this.products;

					g.read(dri);
					subGroups.add(g);
				}
			}
		}

		localEdition = dri.readInt();

		String lans = dri.readUTF();
		// groupProperties must be non-null here: it is read above for a root, or assigned by the
		// parent before a subgroup is read.
		languages = lans.equals("nUlL") ? null : new JSONObject(lans);
		boolean hideGroup = groupProperties.getBoolean("hide", false);

	}

	/**
	 * Writes version 2 followed by fields in the exact order read expects; adding or moving a
	 * field means changing both methods and the version number. writeUTF throws for a null string
	 * and for text longer than 65535 encoded bytes, so name and each issue's fileType,
	 * compression, issueZip and cover must be non-null.
	 */
	public void write(DataOutput dro) throws IOException {
		dro.writeInt(2);
		dro.writeUTF(name);
		dro.writeUTF(shortName == null ? "nUlL" : shortName);
		dro.writeUTF(fullName == null ? "nUlL" : fullName);
		dro.writeInt(id);
		dro.writeInt(parentId);
		dro.writeInt(order);
		dro.writeLong(picUpdate == null ? Long.MIN_VALUE : picUpdate.getTime());
		// Only the current issue's id is stored, and read restores the reference by matching issue
		// ids.
		dro.writeInt(currentIssue == null ? -1 : currentIssue.id);
		dro.writeInt(eol);
		dro.writeInt(hidden);
		dro.writeUTF(languageCode == null ? "nUlL" : languageCode);
		// getLastModified fills a missing time from templateZipModified, or uses epoch zero when
		// that does not parse, so this writes 0 rather than Long.MIN_VALUE in that case.
		dro.writeLong(getLastModified() != null ? getLastModified().getTime() : Long.MIN_VALUE);
		dro.writeUTF(templateZipUrl == null ? "nUlL" : templateZipUrl);

		int size = issues.size();
		dro.writeInt(size);
		for (int i = 0; i < size; i++) {
			Issue issue = issues.get(i);

			// write issue
			dro.writeInt(4);
			dro.writeInt(issue.id);
			dro.writeInt(issue.groupId);
			dro.writeLong(issue.pdfSize);
			dro.writeInt(issue.parentId);
			dro.writeLong(issue.mediaSize);

			int sizeProds = issue.products.size();
			dro.writeInt(sizeProds);
			for (int j = 0; j < sizeProds; j++) {
				issue.products.get(j).writeFields(dro);
			}

			dro.writeUTF(issue.fileType);
			dro.writeUTF(issue.releaseDateFull == null ? "nUlL" : issue.releaseDateFull);
			dro.writeUTF(issue.compression);
			dro.writeUTF(issue.issueZip);
			dro.writeUTF(issue.name == null ? "nUlL" : issue.name);
			// These getters must return non-null dates, because getTime() is called on them
			// without a check.
			dro.writeLong(issue.getPdfUpdateTs().getTime());
			dro.writeLong(issue.getMediaUpdateTs().getTime());
			dro.writeLong(issue.getMediaJsonTs().getTime());
			dro.writeLong(issue.releaseDateTs == null ? Long.MIN_VALUE : issue.releaseDateTs.getTime());

			dro.writeInt(issue.coverSize);
			dro.writeInt(issue.coverBigSize);
			dro.writeInt(issue.pages);
			dro.writeInt(issue.pageByPage);

			dro.writeBoolean(issue.hasMedia);
			dro.writeInt(issue.akamai);
			dro.writeInt(issue.hidden);

			dro.writeInt(issue.properties.size());

			for (Map.Entry<String, String> e : issue.properties.entrySet()) {
				dro.writeUTF(e.getKey());
				dro.writeUTF(e.getValue());

			}

			dro.writeUTF(issue.cover);
			// A missing end date is written as -1, which read turns back into null.
			dro.writeLong(issue.endDateTs == null ? -1 : issue.endDateTs.getTime());

			if (issue.issueZipPhone == null) {
				dro.writeUTF("");
			} else {
				dro.writeUTF(issue.issueZipPhone);
			}
			dro.writeLong(issue.issueZipPhoneSize);

			if (issue.issueZipTablet == null) {
				dro.writeUTF("");
			} else {
				dro.writeUTF(issue.issueZipTablet);
			}
			dro.writeLong(issue.issueZipTabletSize);
			if (issue.issueZips == null) {
				dro.writeUTF("");
			} else {
				dro.writeUTF(issue.issueZips);
			}
			dro.writeUTF(issue.tags == null ? "" : issue.tags);
			dro.writeUTF(issue.issueName == null ? "" : issue.issueName);

		}

		// This test must match the one in read so the stream stays aligned on both sides.
		if (this.parentId < 0) {
			dro.writeUTF(groupProperties.toJsonString());
			size = products.size();
			dro.writeInt(size);
			for (int i = 0; i < size; i++) {
				products.get(i).writeFields(dro);
			}

			// A null subgroup list is written as -1; the loop then runs zero times.
			size = subGroups == null ? -1 : subGroups.size();
			dro.writeInt(size);
			for (int i = 0; i < size; i++) {
				subGroups.get(i).write(dro);
			}

		}

		dro.writeInt(localEdition);
		dro.writeUTF(languages == null ? "nUlL" : languages.toString());

	}

	/**
	 * Scans the whole product list with a case-insensitive comparison, so it also finds products a
	 * subgroup added to the shared list.
	 */
	public AboProduct getProduct(String productId) {
		for (int i = 0; i < this.products.size(); i++) {
			AboProduct prod = products.get(i);
			if (prod.productId.equalsIgnoreCase(productId))
				return prod;

		}
		return null;
	}

	/**
	 * On the first call this splits products into visible and available lists and caches both.
	 * Later changes to products are not reflected, and if products is null both results stay null.
	 * A product is visible when its subscription period is above 1, or is 0 and
	 * AboProduct.isProbeAbo accepts its id; only visible products that are available go into the
	 * second list.
	 */
	public List<AboProduct> getProducts(boolean onlyAvailable) {
		if (this.visibleProducts == null && this.products != null) {
			this.visibleProducts = new ArrayList<AboProduct>();
			this.availableProducts = new ArrayList<AboProduct>();

			for (AboProduct prod : products) {
				if (prod.subscriptionPeriod > 1
						|| (prod.subscriptionPeriod == 0 && AboProduct.isProbeAbo(prod.productId))) {
					this.visibleProducts.add(prod);

					if (prod.isAvailable())
						availableProducts.add(prod);

				}
			}
		}

		return onlyAvailable ? availableProducts: visibleProducts;
	}

	/**
	 * Uses the group's own template when both the template URL and its modification text are set
	 * and construction does not throw; otherwise it falls back to the app settings' template.
	 */
	public AvTemplateDocument getTemplate() {
		AvTemplateDocument template = null;
		try {
			template = templateZipUrl == null || templateZipModified == null ? null : new AvTemplateDocument(this);

		} catch (Throwable t) {
		}
		if (template != null)
			return template;

		else
			return App.get().getCurrentAppContext().getSettings().getAvTemplate();

	}

	/**
	 * Computes lastModified lazily from templateZipModified and stores epoch zero when that text
	 * is null or does not parse, so the result is never null.
	 */
	public Date getLastModified() {
		if (lastModified == null) {
			try {
				lastModified = dateFormat.parse(templateZipModified);
			} catch (Throwable t) {
				lastModified = new Date(0);
			}

		}

		return lastModified;
	}

	/**
	 * Returns the first issue whose end date equals the given date to the millisecond, or null.
	 */
	public Issue findIssue(Date date) {
		for (int i = 0; i < this.issues.size(); i++) {
			if (issues.get(i).getEndDateTs().equals(date))
				return issues.get(i);
		}
		return null;
	}

	/**
	 * Finds the nearest document for the given date
	 */
	public Issue findNearestIssue(Date a_releaseDate) {
		// An empty issue list gives null; any other input gives an issue.
		if (issues.isEmpty())
			return null;

		Issue ret = issues.get(0);
		long minDiff = ret.getEndDateTs().getTime() - a_releaseDate.getTime();

		for (int i = 0; i < issues.size(); i++) {
			Issue d = issues.get(i);
			long diff = d.getEndDateTs().getTime() - a_releaseDate.getTime();

			// Prefers the issue ending soonest after the date. While the best so far ends before
			// the date, any later-ending issue replaces it. For end dates at offsets -5, +3 and
			// +10 from the date, -5 is taken first, +3 replaces it, and +10 is not smaller than 3
			// and is rejected. If all issues end before the date, the latest one wins. An exact
			// match stops the loop.
			if ((minDiff < 0 && diff > minDiff) || (diff > 0 && diff < minDiff)) {
				ret = d;
				minDiff = diff;
			}

			if (d.getEndDateTs().equals(a_releaseDate)) {
				ret = d;
				break;

			}
		}

		return ret;
	}

	/**
	 * Finds the closest document before the given date, or the one on that date
	 */
	public Issue findPreviousIssue(Date a_releaseDate) {
		if (issues.isEmpty())
			return null;

		Issue ret = null;
		long minDiff = 0;

		for (int i = 0; i < issues.size(); i++) {
			Issue d = issues.get(i);
			long diff = d.getEndDateTs().getTime() - a_releaseDate.getTime();

			// Only issues ending before the date are candidates, and a larger negative difference
			// means a closer one. For offsets -5, -2 and +3, -5 is taken, then -2, and +3 is
			// ignored. If every issue ends after the date, the result is null.
			if ((diff < 0 && ret == null) || (diff < 0 && diff > minDiff)) {
				ret = d;
				minDiff = diff;
			}

			if (d.getEndDateTs().equals(a_releaseDate)) {
				ret = d;
				break;
			}
		}

		return ret;
	}

	/**
	 * Returns the first issue in list order with that id, or null.
	 */
	public Issue findIssueById(int a_int) {
		for (int i = 0; i < issues.size(); i++) {
			if (issues.get(i).id == a_int)
				return issues.get(i);
		}

		return null;
	}


	/**
	 * Returns the product's own document if it has one. Otherwise the product id must be in
	 * productsByName, and a date shaped as four digits, underscore, two digits, underscore, two
	 * digits is taken from the id and matched against issue end dates with findIssue.
	 */
	public Issue findIssueFor(AboProduct product) {
		Issue d = product.document;
		if (d != null)
			return d;

		String productid = product.productId;
		if (!productsByName.containsKey(productid.toLowerCase()))
			return null;

		// The replacements turn each letter of the template into a digit class. Because the first
		// group is greedy, the match takes the last date-shaped part of the id and the trailing
		// group takes the rest of it.
		Pattern p = Pattern.compile("(.*)(" + "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]") + ")(.*)");
		Matcher m = p.matcher(productid);
		while (m.find()) {
			try {
				// A digit group that does not form a valid date throws, which is caught so the
				// method goes on to return null.
				Date dt = new PatternDateFormat("yyyy_MM_dd").parse(m.group(2));
				Issue document = findIssue(dt);
				if (document != null)
					return document;

			} catch (Throwable t) {
			}

		}
		return null;
	}

	/**
	 * Like findIssueFor, this needs the product id in productsByName. It then scans issues from
	 * last to first and returns the last issue whose main product, found by findMainProduct(true),
	 * has the same id ignoring case.
	 */
	public Issue findLatestIssueFor(AboProduct product) {
		Issue d = product.document;
		if (d != null)
			return d;

		String productid = product.productId;
		if (!productsByName.containsKey(productid.toLowerCase()))
			return null;

		for (int i = issues.size() - 1; i >= 0; i--) {
			Issue d2 = issues.get(i);
			AboProduct mProd = d2.findMainProduct(true);
			if (mProd == null)
				continue;

			if (mProd.productId.equalsIgnoreCase(productid))
				return d2;

		}

		return null;

	}

	public List<Issue> getIssues() {
		return issues;
	}

	public int getId() {
		return id;
	}

	public Issue getCurrentIssue() {
		return currentIssue;
	}

	public String getName() {
		return name;
	}

	public Group getParent() {
		return parent;
	}

	public int getParentId() {
		return parentId;
	}

	/**
	 * A root returns its own id; a subgroup returns its parentId.
	 */
	public int getRootId() {
		return this.parentId < 0 ? id : parentId;
	}

	/**
	 * This goes up one level only, so a subgroup nested deeper returns its direct parent.
	 */
	public Group getRoot() {
		return parent == null ? this : parent;
	}

	/**
	 * Returns the first product of type 1, limited to available products when onlyAvailable is
	 * true, or null when none matches.
	 */
	public AboProduct getDefaultProduct(boolean onlyAvailable) {
		if (products != null && !products.isEmpty()) {
			for (AboProduct p : products) {
				if (p.type == 1 && (p.isAvailable() || !onlyAvailable))
					return p;
			}
		}

		return null;
	}

	public PrintAbo getGroupProperties() {
		return groupProperties;
	}

	public String getShortName() {
		return shortName;
	}

	public List<Group> getSubGroups() {
		return subGroups;
	}

}
