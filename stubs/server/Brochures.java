package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the brochure service the e-paper home shows
 * in its web view (configured in src/main/assets/sollazoServices.json, whose key it expects), on the
 * brochures of data/brochures/brochures.json.
 *
 * /sollazo/brochure/widget?region=R&key=K lists the brochures of the region (by the region's weekly
 * code); each opens through the page bridge, SollazoWebInterface.openDocumentViewer(url, 1, id).
 * /sollazo/brochure/viewer/{id} shows a brochure and offers its download through
 * SollazoWebInterface.downloadDocument(meta, 1) with the meta data /sollazo/brochure/meta/{id}.json
 * gives (pages and resources as URLs of this server); /sollazo/brochure/pages/{id}/{n}.jpg are its
 * pages. A wrong or missing key is answered 403.
 */
final class Brochures {

    private final File dir;
    private final String apiKey;

    /** Serves the brochures of the data folder to the key the app's service file names. */
    Brochures(File dataDir, File services) throws IOException {
        this.dir = new File(dataDir, "brochures");
        String text = services.isFile() ? new String(Files.readAllBytes(services.toPath()), StandardCharsets.UTF_8) : "{}";
        Object brochure = Json.object(Json.parse(text)).get("brochure");
        this.apiKey = brochure == null ? "" : (String) Json.object(brochure).get("apiKey");
    }

    /** The answer to a path under /sollazo/brochure/, or null for none: {status, type, body}. */
    Object[] handle(String path, Map<String, String> query, String base) throws IOException {
        String[] p = path.substring("/sollazo/brochure/".length()).split("/");
        if (p[0].equals("widget")) {
            if (!apiKey.equals(query.get("key"))) return new Object[] {403, "text/plain; charset=utf-8", utf8("Forbidden")};
            StringBuilder html = new StringBuilder(head("Prospekte"));
            for (Map<String, Object> b : brochures()) {
                if (!Json.array(b.get("regions")).contains(query.get("region"))) continue;
                int id = ((Number) b.get("id")).intValue();
                html.append("<a href=\"#\" onclick=\"SollazoWebInterface.openDocumentViewer('").append(base)
                        .append("/sollazo/brochure/viewer/").append(id).append("', 1, ").append(id).append(")\">")
                        .append(b.get("title")).append(" \u00b7 ").append(b.get("distributorName")).append("</a>");
            }
            return new Object[] {200, "text/html; charset=utf-8", utf8(html.append("</body></html>").toString())};
        }
        Map<String, Object> b = p.length > 1 ? brochure(p[1].replace(".json", "")) : null;
        if (b == null) return null;
        if (p[0].equals("meta")) return new Object[] {200, "application/json; charset=utf-8", utf8(Json.write(meta(b, base)))};
        if (p[0].equals("viewer")) {
            String html = head((String) b.get("title")) + "<h1>" + b.get("title") + "</h1><button onclick=\"fetch('" + base
                    + "/sollazo/brochure/meta/" + b.get("id") + ".json').then(r => r.text()).then(m => SollazoWebInterface.downloadDocument(m, 1))\">Herunterladen</button></body></html>";
            return new Object[] {200, "text/html; charset=utf-8", utf8(html)};
        }
        List<Object> pages = Json.array(b.get("pages"));
        if (p[0].equals("pages") && p.length == 3 && p[2].matches("\\d+\\.jpg")) {
            int n = Integer.parseInt(p[2].substring(0, p[2].length() - 4));
            if (n < 1 || n > pages.size()) return null;
            return new Object[] {200, "image/jpeg", Files.readAllBytes(new File(new File(dir.getParentFile(), "media"), (String) pages.get(n - 1)).toPath())};
        }
        return null;
    }

    /** The brochure's meta data as the viewer hands it to the app for its download. */
    private Map<String, Object> meta(Map<String, Object> b, String base) {
        LocalDate today = LocalDate.now(Catalogue.ZONE);
        String until = today.plusDays(((Number) b.get("validDays")).longValue()).toString();
        String url = base + "/sollazo/brochure/";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.get("id"));
        m.put("documentType", 1);
        m.put("title", b.get("title"));
        m.put("validFrom", today.toString());
        m.put("validTo", until);
        m.put("onlineFrom", today.toString());
        m.put("onlineTo", until);
        List<Object> pages = Json.array(b.get("pages"));
        m.put("numberOfPages", pages.size());
        m.put("distributorName", b.get("distributorName"));
        m.put("coverImageURL", url + "pages/" + b.get("id") + "/1.jpg");
        StringBuilder html = new StringBuilder(head((String) b.get("title")));
        List<Object> list = new ArrayList<>();
        for (int i = 1; i <= pages.size(); i++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("page", i);
            page.put("url", url + "pages/" + b.get("id") + "/" + i + ".jpg");
            page.put("fileName", i + ".jpg");
            list.add(page);
            html.append("<img src=\"Pages/").append(i).append(".jpg\">");
        }
        m.put("html", html.append("</body></html>").toString());
        m.put("pages", list);
        m.put("resources", new ArrayList<>());
        return m;
    }

    private List<Map<String, Object>> brochures() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        String text = new String(Files.readAllBytes(new File(dir, "brochures.json").toPath()), StandardCharsets.UTF_8);
        for (Object o : Json.array(Json.parse(text))) list.add(Json.object(o));
        return list;
    }

    private Map<String, Object> brochure(String id) throws IOException {
        for (Map<String, Object> b : brochures()) {
            if (String.valueOf(b.get("id")).equals(id)) return b;
        }
        return null;
    }

    private static String head(String title) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>";
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
