/*
 * Builds a topic from one JSON object read by a Gson JsonReader, then derives cleanPhrase,
 * parsedPhrases and, when missing, title from the phrase. A phrase may carry a JSON array between
 * its first "[" and last "]"; that array feeds parsedPhrases and the fallback title. Fields stay
 * mutable, for example active is flipped by TopicViewHolder. equals and hashCode cover the ids,
 * phrases, active and created but not title or parsedPhrases.
 */
package com.obnomex.p4p.tmgs;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicData {

    protected long created;

    protected String appId;
    protected String ssoId;
    protected String topicId;
    protected String phrase;
    protected String cleanPhrase;
    protected String title;
    protected long idHash;

    protected JSONArray parsedPhrases;
    protected boolean active;


    public TopicData(JsonReader reader) throws IOException {

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            // Null is peeked before reading, so null values for handled names are consumed by
            // nextNull at the end of the loop.
            boolean isNull = reader.peek() == JsonToken.NULL;

            if (name.equals("id")) {

                this.topicId = reader.peek() == JsonToken.NULL ? null : reader.nextString();
                this.idHash = Objects.hashCode(topicId);

            } else if (name.equals("appId")) {

                this.appId = isNull ? null : reader.nextString();

            } else if (name.equals("ssoId")) {

                this.ssoId = isNull ? null : reader.nextString();

            } else if (name.equals("phrase")) {

                this.phrase = isNull ? null : reader.nextString();

            } else if (name.equals("cleanPhrase")) {

                this.cleanPhrase = isNull ? null : reader.nextString();

            } else if (name.equals("title")) {

                this.title = isNull ? null : reader.nextString();

            } else if (name.equals("active")) {

                // An explicit null counts as active, while a missing key leaves the default false.
                this.active = isNull ? true : reader.nextBoolean();

            } else if (name.equals("created")) {

                this.created = isNull ? 0 : reader.nextLong();

            } else if (name.equals("image")) {

                // the image value is read but not used
                String imgUrl = isNull ? null : reader.nextString();

            } else {
                reader.skipValue();
                // continue skips the nextNull step because skipValue has already consumed the
                // value, null or not.
                continue;
            }

            if (isNull)
                reader.nextNull();
        }

        reader.endObject();

        // An empty or absent cleanPhrase falls back to the raw phrase.
        if (this.cleanPhrase == null || this.cleanPhrase.length() == 0)
            this.cleanPhrase = this.phrase;

        /*
            json array embedded in phrase string
         */

        JSONArray phrases = null;

        if (phrase != null) {

            int leftB = phrase.indexOf("[");
            int rightB = phrase.lastIndexOf("]");

            // The slice runs from the first "[" to the last "]": phrase news [{"phrase":"a"}]
            // gives [{"phrase":"a"}]. Invalid JSON leaves parsedPhrases null.
            if (leftB != -1 && rightB != -1 && leftB < rightB) {

                String json = phrase.substring(leftB, rightB + 1);

                try {

                    phrases = new JSONArray(json);

                } catch (Throwable th) {

                }
            }
        }

        parsedPhrases = phrases;


        // A missing title is derived: with no parsed array it is cleanPhrase; otherwise the JSON
        // part is cut from the phrase, so news [...] gives "news", and if nothing remains the
        // non-empty "phrase" values are joined, so [{"phrase":"a"},{"phrase":"b"}] gives "a b".
        if (this.title == null || this.title.length() == 0) {

            phrases = parsedPhrases;
            String p = this.phrase;
            String c = this.cleanPhrase;

            if (phrases != null && p != null) {

                int leftB = p.indexOf("[");
                int rightB = p.lastIndexOf("]");

                if (leftB != -1 && rightB != -1 && leftB < rightB) {

                    String json = p.substring(leftB, rightB + 1);

                    if (phrases.length() > 0) {

                        c = p.replace(json, "").trim();

                        if (c.length() == 0) {

                            ArrayList<String> al = new ArrayList<>();

                            for (int i=0; i<phrases.length(); i++) {

                                JSONObject obj = phrases.optJSONObject(i);

                                if (obj != null) {

                                    String s = obj.optString("phrase");

                                    if (s != null && s.length() > 0)
                                        al.add(s);
                                }
                            }

                            c = TextUtils.join(" ", al);
                        }
                    }
                }
            }

            this.title = c;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TopicData.class != o.getClass()) return false;
        TopicData that = (TopicData) o;
        return active == that.active && idHash == that.idHash &&
                created == that.created &&
                Objects.equals(phrase, that.phrase) &&
                Objects.equals(cleanPhrase, that.cleanPhrase) &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(ssoId, that.ssoId) &&
                Objects.equals(topicId, that.topicId);
    }


    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[]{active, phrase, cleanPhrase, appId, ssoId, topicId, idHash, created});
    }
}
