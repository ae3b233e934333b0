/*
 * Data object that reads a JSON array from a UTF-8 stream and, if parsing fails, retries once
 * after removing trailing commas. Its optimized read and write methods do nothing, so readData is
 * the only way data gets in.
 */
package com.obnomex.p4p.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonListParser extends DataSource.DataObject {
  protected JSONArray jsonArray;


  @Override
  public void writeOptimized(OutputStream out) {
    return;
  }

  @Override
  public void readOptimized(long len, InputStream is) {
    return;
  }

  /** Removes trailing commas before closing braces and brackets. */
  public static String fixTrailingCommas(String raw) {
    // Removes only commas placed directly before the bracket, e.g. "[1,2,]" becomes "[1,2]".
    String stripped = raw.replaceAll(",\\}", "}");
    stripped = stripped.replaceAll(",\\]", "]");
    return stripped;
  }

  @Override
  public void readData(long len, InputStream is) throws IOException, JSONException {
    parse(len, is);
  }

  public void parse(long len, InputStream is) throws IOException, JSONException {
    StringBuilder builder = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
    // Each line is trimmed and the lines are joined without separators, so "[1,\n 2,\n]" becomes
    // "[1,2,]", which the comma fix can then repair; len is not used.
    String line = reader.readLine();
    while (line != null) {
      builder.append(line.trim());
      line = reader.readLine();
    }

    String jsonString = builder.toString();
    try {
      jsonArray = new JSONArray(jsonString);
    } catch (JSONException e) {
      // If the cleaned text still fails, the JSONException reaches the caller.
      String fixed = fixTrailingCommas(jsonString);
      jsonArray = new JSONArray(fixed);
    }
  }
}
