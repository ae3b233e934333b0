/*
 * Reads a whole UTF-8 stream into one string and parses it with org.json into the protected result
 * field. Text whose first character is "[" is parsed as an array and passed to arrayToObject to
 * become an object. Any other text is parsed as an object. Each parse gets one retry after
 * JsonSanitizer rewrites the text, and a second failure throws JSONException out of readData.
 */
package com.obnomex.p4p.core;

import com.google.json.JsonSanitizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamLoader extends DataSource.DataObject {
    protected JSONObject result;

    @Override
    public void readData(long contentLength, InputStream stream) throws IOException,JSONException {
        boolean greater = contentLength > 20*1024*1024 ;

        StringBuilder sb = new StringBuilder();
        BufferedReader buffer = new BufferedReader(new InputStreamReader(stream, "utf-8"));
        String readLine = buffer.readLine();
        while (readLine != null) {
            // Trimming each line means leading indentation or blank lines cannot hide the opening
            // bracket: "  [1]" becomes "[1]" for the check below.
            sb.append(readLine.trim());
            readLine = buffer.readLine();
        }
        String json = sb.toString();

        //Strings starting with [ indicate array
        if (json.startsWith("[")) {
            JSONArray array;
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                json = JsonSanitizer.sanitize(json);
                array = new JSONArray(json);
            }

            result = arrayToObject(array);
        } else {
            try {
                result = new JSONObject(json);
            } catch(JSONException e) {
                json = JsonSanitizer.sanitize(json);
                result = new JSONObject(json);
            }
        }
    }

    // Subclasses that load JSON arrays must override this
    protected JSONObject arrayToObject(JSONArray array) {throw null;}
}
