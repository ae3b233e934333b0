/*
 * Holds the catalogue of groups and their documents and the lookups built over them. It is filled
 * either from a zipped JSON array by readData or from the binary cache by readOptimized, whose
 * format writeOptimized writes; both replace every collection, so lookups work only after one has
 * run. Each top-level group goes into the group list, the id maps and, under every product id
 * lowercased, the name map, and into the eol map when isEol() is true; its sub groups go only into
 * the id and eol maps. Documents are indexed by id and date key, and the list for the newest date
 * is kept as latestDocuments.
 */
package app.groups;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.DataSource.DataObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class PdfPlaces extends DataObject {
	
	/**
	 * Top-level groups only, in input order; sub groups are reached through groupsById or their
	 * parent.
	 */
	protected ArrayList<Group> groups;

	protected SparseArray<Group> groupsById;
	/**
	 * Like groupsById but without sub groups.
	 */
	protected SparseArray<Group> mainGroupsById;
	protected SparseArray<Group> eolGroupsById;

	protected SparseArray<Issue> documentsById;
	/**
	 * Keyed by each document's getDateKey(); each list keeps insertion order.
	 */
	protected HashMap<String, List<Issue>> documentsByDate;
	
	/**
	 * Keyed by lowercased product id; a group appears once per product it lists, so two of its
	 * products sharing an id put it in the list twice.
	 */
	protected HashMap<String, List<Group>> groupsByName;
	
	/**
	 * Points at one of documentsByDate's lists, not a copy, so documents added later for that date
	 * show up here too.
	 */
	protected List<Issue> latestDocuments;
	protected SparseArray<ProductUpgrade> upgradesById = new SparseArray<ProductUpgrade>();
	protected List<Issue> allDocuments;

	@Override
	public void readData(final long len, final InputStream inputStream) throws IOException, JSONException {

		long currentTimeMillis = System.currentTimeMillis();
		final int append = len < 20971520L ? -1 : (len == 20971520L ? 0 : 1);

		ZipInputStream in = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			in = new ZipInputStream(bis);
			// Only the first zip entry is read; any further entries are ignored.
			in.getNextEntry();
			
			InputStreamReader inputStreamReader = new InputStreamReader(in,
					"utf-8");
			
			JsonReader reader = new JsonReader(inputStreamReader);

			// Capacities are sizing hints only; the collections grow past them.
			this.groups = new ArrayList<Group>(2000);
			this.groupsById = new SparseArray<Group>(2000);
			this.mainGroupsById = new SparseArray<Group>(2000);
			this.eolGroupsById = new SparseArray<Group>(1000);

			this.documentsById = new SparseArray<Issue>(20000);
			this.documentsByDate = new HashMap<String, List<Issue>>(10000);
			this.groupsByName = new HashMap<String, List<Group>>(10000);
			this.allDocuments = new ArrayList<Issue>(20000);

			this.latestDocuments = new ArrayList<Issue>();

			// The payload must be a top-level JSON array of groups; anything else throws
			// IllegalArgumentException.
			if (reader.peek() != JsonToken.BEGIN_ARRAY) {
				throw new IllegalArgumentException();
			}

			reader.beginArray();
			while (reader.hasNext()) {
				Group b = Group.parse2(reader, null, this);

				// put into name map for all product ids (bundle and products)
				for (int i = 0; i < b.products.size(); i++) {
					addGroupByName(b, b.products.get(i).productId);
				}
				this.groups.add(b);
				this.groupsById.put(b.id, b);
				this.mainGroupsById.put(b.id, b);
				if(b.isEol()){
					this.eolGroupsById.put(b.id, b);
				}
				// Sub groups are added to the id and eol maps but not to groups, mainGroupsById or
				// the name map.
				if (b.subGroups != null) {
					for (Group sub : b.subGroups) {
						this.groupsById.put(sub.id, sub);
						if(sub.isEol()){
							this.eolGroupsById.put(sub.id, sub);
						}
					}
				}
			}
			reader.endArray();

			reader.close();

		} finally {
			// Close errors are swallowed so they cannot replace an exception already thrown from
			// the try block.
			try {
				in.close();
			} catch (Throwable t) {

			}
		}

	}

	@Override
	public void readOptimized(final long len, final InputStream inputStream)
			throws Exception {

		// Layout: version int 1, group count, then each group as Group.write wrote it; must stay
		// in step with writeOptimized.
		DataInputStream dis = new DataInputStream(inputStream);
		
		this.groups = new ArrayList<Group>();
		
		this.groupsById = new SparseArray<Group>();
		this.mainGroupsById = new SparseArray<Group>();
		this.eolGroupsById = new SparseArray<Group>();

		
		this.documentsById = new SparseArray<Issue>();
		this.documentsByDate = new HashMap<String, List<Issue>>();
		
		this.groupsByName = new HashMap<String, List<Group>>();
		
		this.allDocuments = new ArrayList<Issue>();

		this.latestDocuments = new ArrayList<Issue>();

		int version = dis.readInt(); // VERSION
		if (version == 1) {
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				Group group = new Group();
				group.read(dis);

				// put into name map for all product ids (bundle and products)
				for (int b = 0; b < group.products.size(); b++) {
					addGroupByName(group, group.products.get(b).productId);
				}

				this.groups.add(group);
				this.groupsById.put(group.id, group);
				this.mainGroupsById.put(group.id, group);
				if (group.isEol()) {
					this.eolGroupsById.put(group.id, group);
				}
				// Unlike readData, this loop indexes the documents of the group and of each sub
				// group through addDocument.
				for (int d = 0; d < group.issues.size(); d++) {
					addDocument(group.issues.get(d));
				}

				if (group.subGroups != null) {
					for (Group sub : group.subGroups) {
						this.groupsById.put(sub.id, sub);
						if (sub.isEol()) {
							this.eolGroupsById.put(sub.id, sub);
						}
						for (int j = 0; j < sub.issues.size(); j++) {
							addDocument(sub.issues.get(j));
						}
					}
				}

			}

		} else {
			// Any other version throws, so a format change needs a new version number here and in
			// writeOptimized.
			throw CacheVersionError.olderVersionError;
		}

	}

	@Override
	public void writeOptimized(final OutputStream mOut) throws IOException {

		DataOutputStream dos = new DataOutputStream(mOut);
		dos.writeInt(1); // VERSION
		int groupCount = this.groups.size();
		dos.writeInt(groupCount);
		for (int i = 0; i < groupCount; i++) {
			this.groups.get(i).write(dos);
		}

	}
	
	
	
	/**
	 * Example: documents of day 1, day 3 and day 2, each opening a new date key and added in that
	 * order, make latestDocuments the day 1 list, then the day 3 list, which stays since day 2 is
	 * not after it. The comparison runs only when a new date key appears and uses the first
	 * document of the current list.
	 */
	public final void addDocument(Issue doc){
		this.documentsById.put(doc.id, doc);	
		this.allDocuments.add(doc);		
		
		List<Issue> dateDocs = this.documentsByDate.get(doc.getDateKey());
		if(dateDocs == null){
			dateDocs = new ArrayList<Issue>();
			this.documentsByDate.put(doc.getDateKey(), dateDocs);
			
			if(this.latestDocuments == null || this.latestDocuments.isEmpty()){
				this.latestDocuments = dateDocs;
				
			}else{
				if(doc.getDate().after(this.latestDocuments.get(0).getDate())){
					this.latestDocuments = dateDocs;
				}
			}
		}
		dateDocs.add(doc);	
	}
	
	public final void addGroupByName(Group group, String name){
		// Lowercasing the key here and in getGroupsByName makes the lookup case-insensitive.
		List<Group> nameList = this.groupsByName.get(name.toLowerCase());
		if(nameList == null){
			nameList = new ArrayList<Group>();
			this.groupsByName.put(name.toLowerCase(), nameList);
		}
		nameList.add(group);		
	}

	/**
	 * Asks each top-level group in list order and returns the first match, or null when none has
	 * the id.
	 */
	public AboProduct findProduct(String productId) {
		AboProduct aboProduct = null;

		for (int i = 0; i < this.groups.size(); i++) {
			Group b = this.groups.get(i);
			aboProduct = b.getProduct(productId);
			if (aboProduct != null) {
				break;
			}
		}

		return aboProduct;
	}
	
	public Issue getDocument(int id) {
		return this.documentsById.get(id);
	}

	/** The upgrade with the given id; null when the data offers none under it. */
	public ProductUpgrade getUpgrade(int id) {
		return this.upgradesById.get(id);
	}
	/**
	 * Linear search one level deep: a group is checked before its own sub groups, groups with a
	 * null key are skipped, and null is returned when nothing matches.
	 */
	public Group findGroupByKey(String key) {
		for (int i = 0; i < groups.size(); i++) {
			Group b = groups.get(i);
			
			String groupKey = b.groupProperties.getKey();
			if(groupKey != null && groupKey.equals(key)){
				return b;
			}
			
			// sub groups
			List<Group> subGroups = b.subGroups;
			if(subGroups != null){
				for (int j = 0; j < subGroups.size(); j++) {
					Group subGroup = subGroups.get(j);
					String subGroupKey = subGroup.groupProperties.getKey();
					if(subGroupKey != null && subGroupKey.equals(key)){
						return subGroup;
					}
				}
			}
		}
		return null;
	}

	public Group getGroup(int id) {
		return this.groupsById.get(id);
	}
	
	/**
	 * Same order as findGroupByKey, comparing shortName exactly.
	 */
	public Group findGroupByCode(String code) {
		for (int i = 0; i < groups.size(); i++) {
			Group b = groups.get(i);
			
			if(b.shortName != null  && b.shortName.equals(code)){
				return b;
			}
			
			// sub groups
			List<Group> subGroups = b.subGroups;
			if(subGroups != null){
				for (int j = 0; j < subGroups.size(); j++) {
					Group subGroup = subGroups.get(j);
					if(subGroup.shortName != null
							&& subGroup.shortName != null
							&& subGroup.shortName.equals(code)){
						return subGroup;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when no group lists the id; productId must not be null.
	 */
	public List<Group> getGroupsByName(String productId){
		return this.groupsByName.get(productId.toLowerCase());
	}	
	
	public List<Issue> getAllDocuments() {
		return allDocuments;
	}

	public List<Group> getGroups() {
		return groups;
	}

	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PdfPlaces{");
		sb.append("mGroups=").append(this.groups.size());
		sb.append(", mNonEmptyGroups=").append("null");
		sb.append(", mGroupsById=").append(this.groupsById.size());
		sb.append(", mMainGroupsById=").append(this.mainGroupsById.size());
		sb.append(", mDocumentsById=").append(this.documentsById.size());
		sb.append(", mDocumentsByDate=").append(this.documentsByDate.size());
		sb.append(", mLatestDocs=").append(this.latestDocuments.size());
		sb.append(", mAllDocs=").append(this.allDocuments.size());
		sb.append(", mEolGroupsById=").append(this.eolGroupsById.size());
		sb.append('}');
		return sb.toString();
	}

}
