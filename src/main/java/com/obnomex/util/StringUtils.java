package com.obnomex.util;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers. Every method that takes a string returns null for null.
 */
public class StringUtils {

    private static Comparator<String> nameComparator;

    /**
     * Orders names as a reader expects in the device language: case and accents count only when
     * the letters are otherwise equal, so "Ärzte" sorts before "Bad". Null names come first. The
     * collator is costly to build, so it is built on the first call and shared.
     */
    public static synchronized Comparator<String> getNameComparator() {
        if (nameComparator == null) {
            final Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.TERTIARY);
            nameComparator = new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    if (a == null || b == null) {
                        return a == null ? (b == null ? 0 : -1) : 1;
                    }
                    synchronized (collator) {
                        return collator.compare(a, b);
                    }
                }
            };
        }
        return nameComparator;
    }

    /**
     * Byte count for people, in steps of 1024: 512 gives "512 B", 1536 gives "1.5 KB",
     * 3221225472 gives "3.0 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * MD5 of the file's content as lower-case hex, or null when it cannot be read.
     */
    public static String getFileHash(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = is.read(buffer)) >= 0) {
                md5.update(buffer, 0, len);
            }
            return HashUtils.toHex(md5.digest());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileToString(File file) {
        try (InputStream is = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0, len;
            while (off < data.length && (len = is.read(data, off, data.length - off)) >= 0) {
                off += len;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile(File file) {
        return readFileToString(file);
    }

    /**
     * The first element whose class attribute lists className, from its start tag to the matching
     * end tag, e.g. the whole div of class="article__text big". Nested elements of the same tag
     * name are counted, so the right end tag is found. Null when there is no such element; without
     * an end tag the rest of the document is returned.
     */
    public static String extractElementByClass(String html, String className) {
        if (html == null) {
            return null;
        }
        Matcher start = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*\\bclass\\s*=\\s*[\"'][^\"']*(?<![\\w-])"
                + Pattern.quote(className) + "(?![\\w-])[^\"']*[\"'][^>]*>").matcher(html);
        if (!start.find()) {
            return null;
        }
        Matcher tags = Pattern.compile("<(/?)" + Pattern.quote(start.group(1)) + "\\b[^>]*>", Pattern.CASE_INSENSITIVE)
                .matcher(html);
        tags.region(start.end(), html.length());
        int depth = 1;
        while (tags.find()) {
            if (tags.group(1).isEmpty()) {
                // A self-closing tag opens nothing.
                if (!tags.group().endsWith("/>")) {
                    depth++;
                }
            } else if (--depth == 0) {
                return html.substring(start.start(), tags.end());
            }
        }
        return html.substring(start.start());
    }

    /**
     * Plain text of an HTML fragment: tags are dropped and entities decoded, as Html.fromHtml
     * does; images leave nothing behind.
     */
    public static String removeHtmlTags(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "");
    }

    /**
     * HTML text for display, with its markup (bold, italics, links) kept as spans and the line
     * breaks fromHtml adds after the last paragraph cut off.
     */
    public static CharSequence formatText(String html) {
        if (html == null) {
            return null;
        }
        CharSequence text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * Each run of white space, no-break spaces and line breaks included, becomes one space, and
     * the ends are trimmed: " Foo\u00A0\n Bar " becomes "Foo Bar".
     */
    public static String reduceWhiteSpaceChars(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\s\\u00A0\\u2007\\u202F]+", " ").trim();
    }

    /**
     * One line of plain text: HTML tags and entities are resolved and white space is reduced, e.g.
     * "<b>Foo</b>&amp;\n Bar" becomes "Foo& Bar".
     */
    public static String clean(String text) {
        return reduceWhiteSpaceChars(removeHtmlTags(text));
    }

    public static String cleanText(String text) {
        return clean(text);
    }

    public static String sanitize(String text) {
        return clean(text);
    }
}
