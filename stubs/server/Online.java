/*
 * Answers HTTP requests for the online site from the JSON files in data/online, which it rereads
 * on every request. handle tries three routes in turn. A navigation path needs an Authorization
 * header equal to the configured token and then answers the named entry of navigation.json wrapped
 * as [{"metadata": ...}]. A path matching ARTICLE finds the article by its number and answers
 * NewsML when the query contains _XML=RSS, or an HTML page otherwise. A path matching SECTION
 * lists linked headlines. Anything else, including an unknown article number or a section with
 * nothing to list, gets a 404.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the platform stand-in server (stubs/server): the online news site the app's online
 * section reads, from data/online. navigation.json holds the home and menu navigation, served as
 * JSON at /online/navigation/{home|menu} to requests carrying the app's navigation token in the
 * Authorization header. articles.json holds the articles: /{id}?_XML=RSS gives one as NewsML (the
 * form the app's article service parses), /{id} and /{slug}-{id}.html give its web page, and
 * /online/{section}.html lists a section's articles ("start" lists all, newest first),
 * /online/recommendations.html the newest free ones.
 */
final class Online {

    private static final Pattern ARTICLE = Pattern.compile("/(?:[\\w-]*-)?(\\d+)(\\.html)?");
    private static final Pattern SECTION = Pattern.compile("/online/([\\w-]+)\\.html");

    private final File dir;
    private final String token;

    Online(File dataDir, String token) {
        this.dir = new File(dataDir, "online");
        this.token = token;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        if (path.startsWith("/online/navigation/")) {
            Object nav = Json.object(read("navigation.json")).get(path.substring("/online/navigation/".length()));
            if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                PlatformServer.send(ex, 401, "text/plain; charset=utf-8", utf8("Unauthorized"));
            } else if (nav == null) {
                PlatformServer.send(ex, 404, "text/plain; charset=utf-8", utf8("Not found"));
            } else {
                send(ex, "application/json; charset=utf-8", Json.write(Collections.singletonList(Collections.singletonMap("metadata", nav))));
            }
            return;
        }
        Matcher m = ARTICLE.matcher(path);
        Map<String, Object> article = m.matches() ? find(Integer.parseInt(m.group(1))) : null;
        if (article != null) {
            if (query != null && query.contains("_XML=RSS")) send(ex, "application/xml; charset=utf-8", newsMl(article));
            else send(ex, "text/html; charset=utf-8", page(str(article, "headline"), "<h1>" + esc(str(article, "headline")) + "</h1><h2>"
                    + esc(str(article, "subtitle")) + "</h2><p>" + esc(str(article, "text")).replace("\n", "</p><p>") + "</p>"));
            return;
        }
        m = SECTION.matcher(path);
        if (m.matches()) {
            String section = m.group(1);
            StringBuilder list = new StringBuilder();
            for (Map<String, Object> a : articles()) {
                boolean listed = section.equals("start") || section.equals(a.get("section"))
                        || section.equals("recommendations") && "available to all".equals(a.get("accessRights"));
                if (listed) list.append("<p><a href=\"/").append(a.get("section")).append('-').append(id(a)).append(".html\">")
                        .append(esc(str(a, "headline"))).append("</a></p>");
            }
            if (list.length() > 0) {
                send(ex, "text/html; charset=utf-8", page(section, list.toString()));
                return;
            }
        }
        PlatformServer.send(ex, 404, "text/plain; charset=utf-8", utf8("Not found"));
    }

    /** The articles, newest first. */
    private List<Map<String, Object>> articles() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.array(read("articles.json"))) list.add(Json.object(o));
        list.sort((a, b) -> str(b, "published").compareTo(str(a, "published")));
        return list;
    }

    private Map<String, Object> find(int id) throws IOException {
        for (Map<String, Object> a : articles()) if (id(a) == id) return a;
        return null;
    }

    private static String newsMl(Map<String, Object> a) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><NewsItem>"
                + "<Identification><NewsIdentifier><NewsItemId>" + id(a) + "</NewsItemId><DateId>" + a.get("dateId") + "</DateId></NewsIdentifier></Identification>"
                + "<NewsManagement><ThisRevisionCreated>" + str(a, "published") + "</ThisRevisionCreated><accessRights>" + esc(str(a, "accessRights"))
                + "</accessRights><contenttype>" + esc(str(a, "contentType")) + "</contenttype></NewsManagement>"
                + "<NewsComponent><DescriptiveMetadata><Location><Property Value=\"" + esc(str(a, "location")) + "\"/></Location>"
                + "<Property FormalName=\"Department\" Value=\"" + esc(str(a, "section")) + "\"/>"
                + "<Property FormalName=\"SubDepartment\" Value=\"" + esc(str(a, "subSection")) + "\"/></DescriptiveMetadata>"
                + "<NewsLines><HeadLine>" + esc(str(a, "headline")) + "</HeadLine><SubHeadLine>" + esc(str(a, "subtitle")) + "</SubHeadLine></NewsLines>"
                + "</NewsComponent></NewsItem></xml>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static int id(Map<String, Object> a) {
        return ((Number) a.get("id")).intValue();
    }

    private static String str(Map<String, Object> m, String key) {
        return (String) m.get(key);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        PlatformServer.send(ex, 200, type, utf8(body));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
