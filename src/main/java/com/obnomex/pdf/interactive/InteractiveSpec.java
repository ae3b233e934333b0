package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interactive object laid over a page (for example a crossword), from its entry in the issue's
 * media: "identifier", the "box" [left, top, right, bottom] it covers and the "width" and "height"
 * of the page those numbers refer to. scaleX and scaleY map them to the page as drawn.
 */
public abstract class InteractiveSpec {

	public enum Type {
		CROSSWORD
	}

	protected Type specType;
	protected String identifier = "";
	protected int width;
	protected int height;
	protected int left;
	protected int top;
	protected int right;
	protected int bottom;
	public double scaleX = 1;
	public double scaleY = 1;

	protected InteractiveSpec(Type specType) {
		this.specType = specType;
	}

	protected InteractiveSpec(JSONObject object) throws JSONException {
		this(Type.CROSSWORD);
		identifier = object.optString("identifier", "");
		width = object.optInt("width", 0);
		height = object.optInt("height", 0);
		org.json.JSONArray box = object.optJSONArray("box");
		if (box != null) {
			left = box.getInt(0);
			top = box.getInt(1);
			right = box.getInt(2);
			bottom = box.getInt(3);
		}
	}

	public Type getSpecType() {
		return specType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	protected void setBounds(int width, int height, int left, int top, int right, int bottom) {
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Scales the object to a page drawn at the given size.
	 */
	public void setSize(int drawnWidth, int drawnHeight) {
		scaleX = width > 0 ? (double) drawnWidth / width : 1;
		scaleY = height > 0 ? (double) drawnHeight / height : 1;
	}

	protected static String toKeyPart(String s) {
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "");
	}

	protected abstract JSONObject toJson() throws JSONException;

	/**
	 * A key that stays the same for the same object in a later issue load, under which its content
	 * is kept.
	 */
	public abstract String buildKey();

	public abstract boolean applyContent(JSONObject jsonObject);

	public abstract JSONObject contentToJson() throws JSONException;
}
