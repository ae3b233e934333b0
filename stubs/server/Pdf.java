package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the platform stand-in server (stubs/server): what the PDF reader and its article view
 * read besides the pages.
 *
 * media.json (in a PDF issue's zip, next to the PDF): one array per page, the title page empty,
 * each section's page holding its articles as "article" items with the id the HTML issue names as
 * pdfArticleId, the section as category, the texts the article view fills into its template, and
 * the article's band of the page as rect; the title page holds a small crossword (a row of four
 * letter cells, "e", in the units of the 595 x 842 page). The article view's template (/pdf/avtemplate.zip,
 * appdata's avTemplateZipAndroidUrl) is an index.html with those placeholders. Share links
 * (/p4p/shareurl, parameter hashSharePlusUrl): for an article id of a region and the app's
 * SHARE_URL_TOKEN the server makes a short link /a/{hash}, kept while it runs; the link answers with
 * the article's region and id.
 */
final class Pdf {

    static final String TEMPLATE = "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><article>"
            + "<p class=\"kicker\">{{kicker}}</p><h1>{{title}}</h1><h2>{{subtitle}}</h2><img src=\"{{image}}\"/>"
            + "<div class=\"article__text\">{{text}}</div></article></body></html>";

    private final String shareToken;
    private final Map<String, String> links = new HashMap<>();

    Pdf(String shareToken) {
        this.shareToken = shareToken;
    }

    /** The media of a PDF issue: page 0 the title page, page s + 1 the articles of section s. */
    static byte[] media(int issueId, List<Map<String, Object>> sections) {
        List<Object> pages = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (int c = 0; c < 4; c++) row.add(Map.of("t", "e", "b", List.of(100 + 40 * c, 700, 140 + 40 * c, 740)));
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("type", "GENERIC");
        spec.put("horizontalCellsCount", 4);
        spec.put("verticalCellsCount", 1);
        spec.put("cells", List.of(row));
        Map<String, Object> crossword = new LinkedHashMap<>();
        crossword.put("type", "crossword");
        crossword.put("identifier", "kreuzwort-" + issueId);
        crossword.put("width", 595);
        crossword.put("height", 842);
        crossword.put("box", List.of(100, 700, 260, 740));
        crossword.put("specData", spec);
        pages.add(new ArrayList<>(List.of(crossword)));
        for (int s = 0; s < sections.size(); s++) {
            Map<String, Object> section = sections.get(s);
            List<Object> articles = Json.array(section.get("articles"));
            List<Object> items = new ArrayList<>();
            for (int a = 0; a < articles.size(); a++) {
                Map<String, Object> article = Json.object(articles.get(a));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("type", "article");
                item.put("id", Long.toString(IssueFiles.pdfArticleId(issueId, s, a)));
                item.put("issueId", issueId);
                item.put("page", s + 2);
                item.put("category", section.get("title"));
                item.put("kicker", article.get("kicker"));
                item.put("title", article.get("headline"));
                item.put("subtitle", article.get("subtitle"));
                item.put("teaser", article.get("teaser"));
                StringBuilder text = new StringBuilder();
                for (String paragraph : ((String) article.get("text")).split("\n")) {
                    text.append("<p>").append(paragraph.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
                }
                item.put("text", text.toString());
                double band = 0.88 / articles.size();
                List<Object> rect = new ArrayList<>();
                rect.add(0.08);
                rect.add(0.08 + a * band);
                rect.add(0.92);
                rect.add(0.08 + (a + 1) * band);
                item.put("rect", rect);
                items.add(item);
            }
            pages.add(items);
        }
        return Json.write(pages).getBytes(StandardCharsets.UTF_8);
    }

    /** The article view's template, index.html at the top of the zip. */
    byte[] templateZip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("index.html");
            e.setTime(0);
            zip.putNextEntry(e);
            zip.write(TEMPLATE.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A short link for an article, the same for the same article; null for a wrong token or request. */
    synchronized Map<String, Object> shareUrl(String base, Map<String, String> q) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        String id = q.get("id");
        String place = q.get("pdfPlaceId");
        if (!shareToken.equals(q.get("token")) || id == null || !id.matches("\\d+") || place == null || !place.matches("\\d+")) {
            answer.put("status", "ERROR");
            return answer;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((place + "/" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder hash = new StringBuilder();
        for (int i = 0; i < 5; i++) hash.append(String.format("%02x", digest[i]));
        links.put(hash.toString(), place + "/" + id);
        answer.put("status", "OK");
        answer.put("url", base + "/a/" + hash);
        return answer;
    }

    /** What a short link points at ("{region}/{article id}"), null for an unknown one. */
    synchronized String link(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return links.get(path.substring(path.lastIndexOf('/') + 1));
    }
}
