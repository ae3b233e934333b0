/*
 * Represents one print subscription entry as a flat JSON object plus a derived list of
 * subscription ids. `parse` builds the object from a streaming Gson reader, and `fromJson` wraps
 * an existing object. Both then derive the ids the same way. The remaining getters read option
 * flags and counts from the JSON with fixed defaults.
 */
package app.groups;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintAbo {
	private JSONObject json;
	private String[] printAboIds;
	
	public static PrintAbo parse(JsonReader reader) throws IOException, JSONException {
		PrintAbo pa = new PrintAbo();
		pa.json = new JSONObject();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Only scalar members are kept. Nested objects, arrays and nulls are skipped, so the
			// stored object is always flat.
			if(reader.peek() == JsonToken.STRING) {
				pa.json.put(name, reader.nextString());
			} else if (reader.peek() == JsonToken.BOOLEAN) {
				pa.json.put(name, reader.nextBoolean());
			} else if (reader.peek() == JsonToken.NUMBER) {
				// Numbers are stored as their text. `optInt` still reads numeric strings, so
				// `getIssueCount` works on such a value.
				pa.json.put(name, reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();	
		try {
			// `printAboMultipleId` takes precedence over `printAboId`. The ids are split on ';',
			// so "3;7;9" gives three ids, and "3;" gives just "3" because `split` drops trailing
			// empty parts.
			if(pa.json.has("printAboMultipleId")) {
				String printAboMultipleIds = pa.json.getString("printAboMultipleId");
				if(printAboMultipleIds.length() > 0) {
					pa.printAboIds = printAboMultipleIds.split(";");
				} else {
					pa.printAboIds = new String[0];
				}
			} else {
				// A missing `printAboId` makes `getString` throw. The catch below then leaves an
				// empty id array, so `printAboIds` is never null after parsing.
				String printAboId = pa.json.getString("printAboId");
				if(printAboId.length() > 0) {
					pa.printAboIds = new String[1];
					pa.printAboIds[0] = printAboId;
				} else {
					pa.printAboIds = new String[0];
				}
			}
		} catch (Exception e) {
			pa.printAboIds = new String[0];
		}
		return pa;
	}
	
	public static PrintAbo fromJson(JSONObject json) {
		PrintAbo pa = new PrintAbo();
		// The given object is kept by reference, not copied, so later changes to it show through
		// the getters.
		pa.json = json;
		try {
			if(json.has("printAboMultipleId")) {
				String printAboMultipleIds = json.getString("printAboMultipleId");
				if(printAboMultipleIds.length() > 0) {
					pa.printAboIds = printAboMultipleIds.split(";");
				} else {
					pa.printAboIds = new String[0];
				}
			} else {
				String printAboId = json.getString("printAboId");
				if(printAboId.length() > 0) {
					pa.printAboIds = new String[1];
					pa.printAboIds[0] = printAboId;
				} else {
					pa.printAboIds = new String[0];
				}
			}
		} catch (Exception e) {
			pa.printAboIds = new String[0];
		}
		return pa;
	}
	
	public String toJsonString() {
		return json.toString();
	}

	public boolean getBoolean(String property, boolean defaultValue) {
		return json.optBoolean(property, defaultValue);
	}
	
	public String getExternalId() {
		return json.optString("externalId", null);
	}

	
	public boolean isPageByPageDownload() {
		return json.optBoolean("pageByPageDownload", false);
	}
	
	public boolean isPageByPageHtmlDownload() {
		return json.optBoolean("pageByPageHtmlDownload", false);
	}
	
	public boolean isPdfLandscape50zoom() {
		return json.optBoolean("pdfLandscape50zoom", false);
	}
	
	public boolean isPdfPortrait50zoom() {
		// The only flag here whose default is true.
		return json.optBoolean("pdfPortrait50zoom", true);
	}
	
	public boolean isSendPageViaEmail() {
		return json.optBoolean("sendPageViaEmail", false);
	}
	
	public int getPagesReview() {
		return json.optInt("pagesreview", 0);
	}

	public int getProbeaboDays() {
		return json.optInt("probeaboDays", 0);
	}

	/** the group's key, e.g. its region's; null for none */
	public String getKey() {
		return json.optString("key", null);
	}

	public int getIssueCount() {
		return json.optInt("issueCount", 0);
	}

	public int getPreviewPageCount() {
		return json.optInt("previewPageCount", 0);
	}

	public boolean isOnlineReadingEnabled() {
		return json.optBoolean("onlineReadingEnabled", false);
	}

	public boolean isBookmarksEnabled() {
		return json.optBoolean("bookmarksEnabled", false);
	}

	public boolean isSearchEnabled() {
		return json.optBoolean("searchEnabled", false);
	}

	public boolean isSharingEnabled() {
		return json.optBoolean("sharingEnabled", false);
	}
}
