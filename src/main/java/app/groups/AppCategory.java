/*
 * Builds a category from one JSON object, keeping only its id, its parent id and the integer lists
 * under "pdfPlaces" and "related". The other keys are read and dropped, but a missing "name" still
 * throws JSONException. Two categories are equal when their ids match.
 */
package app.groups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategory {

    private int categoryId;
    private int parentId;
    private List<Integer> pdfPlaces = new ArrayList<Integer>();
    private List<Integer> relatedIds = new ArrayList<Integer>();

    public static AppCategory fromJson(JSONObject o) throws JSONException {
        AppCategory c = new AppCategory();
        c.categoryId = o.getInt("id");
        o.optInt("bundle", 0);
        // A missing parentId becomes -1, which isTopLevel treats as a category with no parent.
        c.parentId = o.optInt("parentId", -1);
        o.getString("name");
        o.optString("image", null);
        o.optString("slug", null);
        o.optJSONObject("names");
        o.optJSONObject("appInfoTexts");
        // Either list stays empty when its key is absent; a non-integer entry throws
        // JSONException.
        JSONArray jsonPdfPlaces = o.optJSONArray("pdfPlaces");
        if (jsonPdfPlaces != null) {
            for (int i = 0; i < jsonPdfPlaces.length(); ++i) {
                c.pdfPlaces.add(jsonPdfPlaces.getInt(i));
            }
        }
        
        JSONArray jsonRelatedIds = o.optJSONArray("related");
        if (jsonRelatedIds != null) {
            for (int i = 0; i < jsonRelatedIds.length(); ++i) {
                c.relatedIds.add( jsonRelatedIds.getInt(i));
            }
        }
        
        return c;
    }

    public boolean isTopLevel() {
        return parentId == -1;
    }

    @Override
	public boolean equals(Object o) {
        if (o == null || !(o instanceof AppCategory)) return false;
        AppCategory c2 = (AppCategory) o;
        return categoryId == c2.categoryId;
    }
}
