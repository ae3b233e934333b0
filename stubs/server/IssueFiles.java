/*
 * Builds, caches and hands out the zipped files of an issue from articles.json, with {region} and
 * {date} filled in before parsing. zip keys its cache on the issue id plus what catalogue.modified
 * gives for articles.json and groups.json, so a change to either leads to a new build, and it
 * picks htmlZip or pdfZip by the issue's type. htmlZip writes the article files and section pages,
 * then content.xml, then the cover image when the group names one. pdfZip writes PagesMap.json for
 * a page-by-page issue (whose pages pageZip serves one at a time) or else a whole PDF, and always
 * media.json. pages lays out one content stream for the title page and one per section, and
 * pdfFile wraps the streams into numbered objects indexed by their byte offsets. Every zip entry
 * is stamped with the issue's release time rather than the build time.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the platform stand-in server (stubs/server): the files of an issue, written from
 * articles.json with the region and date filled in.
 *
 * A PDF issue's zip holds "{id}.pdf", the name the PDF reader looks for in the unpacked issue
 * folder: a title page with the masthead and the teasers, then one page per section; and the
 * pages' articles as media.json (see Pdf). An HTML
 * issue's zip holds what the HTML reader reads from its folder: content.xml (the sections as
 * <page> elements with their <article> entries), one HTML file per section and per article (the
 * article's text in the element of class "article__text") and the cover as the first section's
 * preview image. The same issue always gives the same bytes, so its size in the catalogue holds and
 * an interrupted download can resume.
 */
final class IssueFiles {

    private static final DateTimeFormatter DATELINE = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN);
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private final Catalogue catalogue;
    private final Map<String, byte[]> built = new HashMap<>();

    IssueFiles(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    synchronized byte[] zip(Catalogue.Issue issue) throws IOException {
        String key = issue.id + ":" + catalogue.modified(new File(catalogue.dir, "articles.json"))
                + ":" + catalogue.modified(new File(catalogue.dir, "groups.json"));
        byte[] zip = built.get(key);
        if (zip == null) {
            zip = "html".equals(issue.type()) ? htmlZip(issue) : pdfZip(issue);
            built.put(key, zip);
        }
        return zip;
    }

    int pageCount(Catalogue.Issue issue) throws IOException {
        int sections = Json.array(catalogue.readJson("articles.json")).size();
        return "html".equals(issue.type()) ? sections : sections + 1;
    }

    /** The sections with {region} and {date} filled in. */
    private List<Map<String, Object>> sections(Catalogue.Issue issue) throws IOException {
        String text = catalogue.read("articles.json")
                .replace("{region}", (String) issue.group.get("groupName"))
                .replace("{date}", issue.date.format(DATELINE));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.array(Json.parse(text))) list.add(Json.object(o));
        return list;
    }

    private static List<Map<String, Object>> articles(Map<String, Object> section) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.array(section.get("articles"))) list.add(Json.object(o));
        return list;
    }

    private static String str(Map<String, Object> m, String key) {
        return (String) m.get(key);
    }

    // ─── HTML issue ───────────────────────────────────────────────────────────

    private byte[] htmlZip(Catalogue.Issue issue) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long time = issue.releaseSeconds() * 1000;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><htmlResorts>");
            List<Map<String, Object>> sections = sections(issue);
            for (int s = 0; s < sections.size(); s++) {
                Map<String, Object> section = sections.get(s);
                List<Map<String, Object>> articles = articles(section);
                String pagePath = "pages/page-" + (s + 1) + ".html";
                xml.append("<page nr=\"").append(s + 1).append("\" title=\"").append(esc(str(section, "title")))
                        .append("\" type=\"resort\" path=\"").append(pagePath).append('"');
                if (s == 0 && issue.group.get("cover") != null) {
                    xml.append(" previewImagePath=\"images/cover.jpg\" previewArticleIds=\"").append(articleId(issue, 0, 0)).append('"');
                }
                xml.append("><articles>");
                StringBuilder page = new StringBuilder(head(str(section, "title")))
                        .append("<h1>").append(esc(str(section, "title"))).append("</h1>");
                for (int a = 0; a < articles.size(); a++) {
                    Map<String, Object> article = articles.get(a);
                    String id = articleId(issue, s, a);
                    String path = "articles/" + id + ".html";
                    xml.append("<article id=\"").append(id).append("\" kicker=\"").append(esc(str(article, "kicker")))
                            .append("\" path=\"").append(path).append("\" pdfArticleId=\"").append(pdfArticleId(issue, s, a)).append("\">")
                            .append("<headline>").append(esc(str(article, "headline"))).append("</headline>")
                            .append("<subtitle>").append(esc(str(article, "subtitle"))).append("</subtitle>")
                            .append("<teaser>").append(esc(str(article, "teaser"))).append("</teaser></article>");
                    page.append("<section><p class=\"kicker\">").append(esc(str(article, "kicker"))).append("</p><h2><a href=\"../")
                            .append(path).append("\">").append(esc(str(article, "headline"))).append("</a></h2><p>")
                            .append(esc(str(article, "teaser"))).append("</p></section>");
                    put(zip, path, time, articleHtml(issue, article).getBytes(StandardCharsets.UTF_8));
                }
                xml.append("</articles></page>");
                put(zip, pagePath, time, page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            }
            xml.append("</htmlResorts>");
            put(zip, "content.xml", time, xml.toString().getBytes(StandardCharsets.UTF_8));
            if (issue.group.get("cover") != null) {
                put(zip, "images/cover.jpg", time, Files.readAllBytes(catalogue.media((String) issue.group.get("cover")).toPath()));
            }
        }
        return out.toByteArray();
    }

    private String articleHtml(Catalogue.Issue issue, Map<String, Object> article) {
        StringBuilder h = new StringBuilder(head(str(article, "headline")))
                .append("<article><p class=\"kicker\">").append(esc(str(article, "kicker"))).append("</p>")
                .append("<h1>").append(esc(str(article, "headline"))).append("</h1>")
                .append("<h2>").append(esc(str(article, "subtitle"))).append("</h2>")
                .append("<p class=\"dateline\">").append(esc(issue.name())).append(", ").append(issue.date.format(DATELINE)).append("</p>")
                .append("<div class=\"article__text\">");
        for (String paragraph : str(article, "text").split("\n")) {
            h.append("<p>").append(esc(paragraph)).append("</p>");
        }
        return h.append("</div></article></body></html>").toString();
    }

    private static String head(String title) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body>";
    }

    private static String articleId(Catalogue.Issue issue, int section, int article) {
        return issue.id + "-" + (section + 1) + "-" + (article + 1);
    }

    private static long pdfArticleId(Catalogue.Issue issue, int section, int article) {
        return pdfArticleId(issue.id, section, article);
    }

    static long pdfArticleId(int issueId, int section, int article) {
        return issueId * 100L + (section + 1) * 10L + article + 1;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ─── PDF issue ────────────────────────────────────────────────────────────

    private byte[] pdfZip(Catalogue.Issue issue) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (issue.pageByPage()) put(zip, "PagesMap.json", issue.releaseSeconds() * 1000, pagesMap(pages(issue).size()));
            else put(zip, issue.id + ".pdf", issue.releaseSeconds() * 1000, pdfFile(pages(issue)));
            put(zip, "media.json", issue.releaseSeconds() * 1000, Pdf.media(issue.id, sections(issue)));
        }
        return out.toByteArray();
    }

    /** The page list of a page-by-page issue: per page number its size, single A4 pages. */
    private static byte[] pagesMap(int count) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int n = 1; n <= count; n++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("PageNumber", n);
            page.put("RealPageNumber", n);
            page.put("DoublePage", false);
            page.put("Box", "{{0, 0}, {595, 842}}");
            map.put(Integer.toString(n), page);
        }
        return Json.write(map).getBytes(StandardCharsets.UTF_8);
    }

    /** One page of a page-by-page issue: a zip holding the page as a PDF of its own, named {issue id}.{page number}.pdf. */
    synchronized byte[] pageZip(Catalogue.Issue issue, int pageNo) throws IOException {
        List<String> pages = pages(issue);
        if (pageNo < 1 || pageNo > pages.size()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, issue.id + "." + pageNo + ".pdf", issue.releaseSeconds() * 1000, pdfFile(List.of(pages.get(pageNo - 1))));
        }
        return out.toByteArray();
    }

    /** A4 pages set in Helvetica: the title page, then one page per section; each page's content stream. */
    private List<String> pages(Catalogue.Issue issue) throws IOException {
        List<Map<String, Object>> sections = sections(issue);
        List<String> pages = new ArrayList<>();

        StringBuilder title = new StringBuilder();
        text(title, "F2", 40, 50, 770, (String) issue.group.get("fullname"));
        text(title, "F1", 12, 50, 745, issue.date.format(DATELINE) + "  \u00b7  Nr. " + issue.date.getDayOfYear());
        title.append("50 735 m 545 735 l S\n");
        int y = 700;
        for (Map<String, Object> section : sections) {
            Map<String, Object> lead = articles(section).get(0);
            text(title, "F1", 10, 50, y, str(section, "title") + " \u00b7 " + str(lead, "kicker"));
            text(title, "F2", 16, 50, y - 20, str(lead, "headline"));
            y = lines(title, 11, y - 38, str(lead, "teaser")) - 24;
        }
        pages.add(title.toString());

        for (Map<String, Object> section : sections) {
            StringBuilder page = new StringBuilder();
            text(page, "F2", 24, 50, 780, str(section, "title"));
            page.append("50 770 m 545 770 l S\n");
            y = 740;
            for (Map<String, Object> article : articles(section)) {
                text(page, "F1", 10, 50, y, str(article, "kicker"));
                text(page, "F2", 18, 50, y - 22, str(article, "headline"));
                text(page, "F1", 12, 50, y - 40, str(article, "subtitle"));
                y -= 60;
                for (String paragraph : str(article, "text").split("\n")) {
                    y = lines(page, 10, y, paragraph) - 6;
                }
                y -= 24;
            }
            pages.add(page.toString());
        }
        return pages;
    }

    /** Sets a paragraph in lines fitting the 495 points between the margins; returns the next baseline. */
    private static int lines(StringBuilder c, int size, int y, String paragraph) {
        int width = 950 / size;
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() >= width) {
                text(c, "F1", size, 50, y, line.toString());
                y -= size + 3;
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) {
            text(c, "F1", size, 50, y, line.toString());
            y -= size + 3;
        }
        return y;
    }

    private static void text(StringBuilder c, String font, int size, int x, int y, String s) {
        c.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y).append(" Td (")
                .append(s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj ET\n");
    }

    private static byte[] pdfFile(List<String> contents) throws IOException {
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < contents.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.size() + " >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        for (int i = 0; i < contents.size(); i++) {
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>"));
            byte[] stream = contents.get(i).getBytes(WIN_ANSI);
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write(ascii("<< /Length " + stream.length + " >>\nstream\n"));
            s.write(stream);
            s.write(ascii("\nendstream"));
            objects.add(s.toByteArray());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(ascii(table.toString()));
        return pdf.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void put(ZipOutputStream zip, String name, long time, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(time);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }
}
