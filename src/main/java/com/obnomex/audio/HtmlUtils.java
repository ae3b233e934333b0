/*
 * Provides two helpers. One looks up theme attributes. The other colours the text of HTML elements
 * that carry a given class attribute, after the HTML is flattened to plain text.
 * highlightHtmlClass first collects the inner text of each matching element from the raw markup.
 * It then converts the whole body to plain text and colours the first occurrence of each collected
 * string.
 */
package com.obnomex.audio;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;

public final class HtmlUtils {

    /**
     * Returns the raw data word of the resolved attribute. Because resolveRefs is true, references
     * are followed, so a colour attribute yields the final colour value.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();

        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.data;
    }

    public static void highlightHtmlClass(TextView tv, String body, String highlightClass, int color) {

        ArrayList<String> matches = new ArrayList<>();
        if (body != null && highlightClass != null) {
            int position = -1;
            String search;
            search = "class=\"" + highlightClass + "\"";
            // Falls back to the spaced form class = "x" when the compact form is not found after
            // the very start of the body.
            if (body.indexOf(search) <= 0) {
                search = "class = \"" + highlightClass + "\"";
            }

            position = body.indexOf(search);
            while (position >= 0) {
                String sub = body.substring(0, position);
                int classStart = 0;

                if (position >= 0) {
                    // Walks back from the match to the nearest '<' and takes the tag up to the
                    // next space. For <span class="hl">Text</span> that gives <span, so the
                    // closing tag searched for is </span.
                    int startSearch = sub.lastIndexOf('<');
                    int whitespace = body.indexOf(' ', startSearch);

                    String closingTag = body.substring(startSearch, whitespace).replace("<", "</");
                    int endTagPos = body.indexOf(closingTag, startSearch);

                    // The inner text starts after the first '>' following that '<'. Everything up
                    // to the closing tag is trimmed and recorded, here Text.
                    classStart = body.indexOf('>', startSearch) + 1;
                    if (endTagPos > 0) {
                        matches.add(body.substring(classStart, endTagPos).trim());
                    }
                }

                // Resumes searching just past the inner text start so the same class attribute is
                // not matched again.
                position = classStart + 1;
                position = body.indexOf(search, position);
            }
        }
        else {
            matches = null;
        }

        // Matches are found in the flattened text by plain substring search, so only the first
        // occurrence of each string gets the colour span.
        String txt = Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT).toString();
        SpannableStringBuilder str = new SpannableStringBuilder(txt);

        if (matches != null) {
            for (String match : matches) {
                int i = txt.indexOf(match);
                if (i != -1) {
                    str.setSpan(new ForegroundColorSpan(color), i, i + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (tv != null) {
            tv.setText(str);
        }
    }
}
