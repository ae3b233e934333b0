package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the platform stand-in server (stubs/server): the publisher's search and topic monitor
 * service ("TMGS", the app data's parameter GSBaseURL, here {base}/tmgs). It searches the articles
 * of the listed issues (articles.json filled in per issue, with the issue files' article ids), and
 * holds per user (ssoId, else appId) the topics with the time each was last read, and the search
 * bookmarks the app last sent. Requests are form POSTs of the app's fields (phrase, dateStart,
 * dateEnd as yyyy-MM-dd, docType pdf|html, pdfPlacesIds, onlyBought/boughtDocumentsIds,
 * onlyDownloaded/downloadedDocumentsIds, pageNum from 1, numItemsPerPage); results come as the
 * platform's search answer: response.docs, highlighting by doc id, and the filters applied.
 * Suggested topics come from data/tmgs/topics.json.
 */
final class Tmgs {

    private static final DateTimeFormatter DATELINE = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN);

    /** One article of one listed issue. */
    private static final class Doc {
        String id;
        /** The id the issue's files give the article: the HTML issue's id, the PDF's pdfArticleId. */
        String articleId;
        Catalogue.Issue issue;
        Map<String, Object> article;
        String section;
    }

    private static final class Topic {
        String id;
        String phrase;
        long created;
        long lastRead;
    }

    private static final class User {
        final List<Topic> topics = new ArrayList<>();
        List<Object> bookmarks = new ArrayList<>();
    }

    private final Catalogue catalogue;
    private final Map<String, User> users = new HashMap<>();
    private int nextTopicId = 1;

    Tmgs(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    synchronized void handle(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/tmgs".length());
        String sso = q.get("ssoId");
        String userKey = sso != null && !sso.isEmpty() ? sso : q.get("appId");
        User user = users.computeIfAbsent(String.valueOf(userKey), k -> new User());
        Object answer;
        switch (path) {
            case "/search":
                answer = results(search(q.get("phrase"), q), q, null);
                break;
            case "/bookmarks":
                user.bookmarks = Json.array(Json.parse(q.getOrDefault("bookmarks", "[]")));
                answer = bookmarks(user, q);
                break;
            case "/tm/list":
                answer = folders(user);
                break;
            case "/tm/add":
                String phrase = q.get("phrase");
                if (phrase == null || phrase.trim().isEmpty() || find(user, phrase) != null) {
                    PlatformServer.send(ex, 400, "application/json; charset=utf-8", "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Topic t = new Topic();
                t.id = Integer.toString(nextTopicId++);
                t.phrase = phrase.trim();
                t.created = System.currentTimeMillis() / 1000;
                user.topics.add(t);
                answer = folders(user);
                break;
            case "/tm/delete":
                user.topics.removeIf(topic -> topic.id.equals(q.get("folderId")));
                answer = folders(user);
                break;
            case "/tm/merge":
                User device = users.get(q.get("appId"));
                if (device != null && device != user) {
                    for (Topic topic : device.topics) if (find(user, topic.phrase) == null) user.topics.add(topic);
                    device.topics.clear();
                }
                answer = topicMonitor(user, q);
                break;
            case "/tm/get":
                answer = topicMonitor(user, q);
                break;
            case "/tm/newarticlesnum":
                int total = 0;
                for (Topic topic : active(user, q)) total += newArticles(topic, q);
                Map<String, Object> count = new LinkedHashMap<>();
                count.put("numFound", total);
                answer = count;
                break;
            case "/search/reset":
                for (Topic topic : user.topics) {
                    if (topic.id.equals(q.get("folderId"))) topic.lastRead = System.currentTimeMillis() / 1000;
                }
                answer = counts(user, q);
                break;
            case "/search/count":
                answer = counts(user, q);
                break;
            case "/predefinedtopic":
                List<Object> suggested = new ArrayList<>();
                for (Object o : Json.array(catalogue.readJson("tmgs/topics.json"))) {
                    Map<String, Object> s = new LinkedHashMap<>(Json.object(o));
                    s.put("active", true);
                    suggested.add(s);
                }
                answer = suggested;
                break;
            default:
                PlatformServer.send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        PlatformServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    // ─── Articles ─────────────────────────────────────────────────────────────

    /** All articles of the listed issues, newest issue first. */
    private List<Doc> docs() throws IOException {
        List<Doc> docs = new ArrayList<>();
        List<Catalogue.Issue> issues = new ArrayList<>();
        for (Map<String, Object> g : catalogue.groups()) issues.addAll(catalogue.issues(g));
        issues.sort((a, b) -> b.date.compareTo(a.date));
        for (Catalogue.Issue issue : issues) {
            String text = catalogue.read("articles.json")
                    .replace("{region}", (String) issue.group.get("groupName"))
                    .replace("{date}", issue.date.format(DATELINE));
            List<Object> sections = Json.array(Json.parse(text));
            for (int s = 0; s < sections.size(); s++) {
                Map<String, Object> section = Json.object(sections.get(s));
                List<Object> articles = Json.array(section.get("articles"));
                for (int a = 0; a < articles.size(); a++) {
                    Doc d = new Doc();
                    d.id = issue.id + "-" + (s + 1) + "-" + (a + 1);
                    d.articleId = "html".equals(issue.type()) ? d.id : Long.toString(IssueFiles.pdfArticleId(issue.id, s, a));
                    d.issue = issue;
                    d.article = Json.object(articles.get(a));
                    d.section = (String) section.get("title");
                    docs.add(d);
                }
            }
        }
        return docs;
    }

    private static String text(Doc d) {
        return d.article.get("kicker") + " " + d.article.get("headline") + " " + d.article.get("subtitle") + " "
                + d.article.get("teaser") + " " + d.article.get("text");
    }

    private static List<String> words(String phrase) {
        List<String> words = new ArrayList<>();
        if (phrase == null) return words;
        for (String w : phrase.toLowerCase(Locale.GERMAN).split("[\\s,]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    /** Whether the article holds every word of the phrase (and the phrase a word). */
    private static boolean matches(Doc d, String phrase) {
        List<String> words = words(phrase);
        String text = text(d).toLowerCase(Locale.GERMAN);
        for (String w : words) if (!text.contains(w)) return false;
        return !words.isEmpty();
    }

    /** The articles holding every word of the phrase, within the request's filters. */
    private List<Doc> search(String phrase, Map<String, String> q) throws IOException {
        List<Doc> hits = new ArrayList<>();
        for (Doc d : docs()) if (matches(d, phrase) && filtered(d, q)) hits.add(d);
        return hits;
    }

    private static boolean filtered(Doc d, Map<String, String> q) {
        String start = q.get("dateStart"), end = q.get("dateEnd");
        if (start != null && !start.isEmpty() && d.issue.date.isBefore(LocalDate.parse(start))) return false;
        if (end != null && !end.isEmpty() && d.issue.date.isAfter(LocalDate.parse(end))) return false;
        String type = q.get("docType");
        if (type != null && !type.isEmpty() && !type.equals(d.issue.type())) return false;
        String id = Integer.toString(d.issue.id);
        if (!in(q.get("pdfPlacesIds"), Integer.toString(Catalogue.groupId(d.issue.group)))) return false;
        if ("true".equals(q.get("onlyBought")) && !in(q.getOrDefault("boughtDocumentsIds", ""), id)) return false;
        if ("true".equals(q.get("onlyDownloaded")) && !in(q.getOrDefault("downloadedDocumentsIds", ""), id)) return false;
        return true;
    }

    /** Whether the comma list holds the value; an absent or empty list holds all. */
    private static boolean in(String list, String value) {
        return list == null || list.isEmpty() || Arrays.asList(list.split(",")).contains(value);
    }

    /** The platform's search answer for one page of the hits. */
    private Map<String, Object> results(List<Doc> hits, Map<String, String> q, Map<String, String> bookmarkIds) {
        int perPage = intParam(q, "numItemsPerPage", 20);
        int page = Math.max(1, intParam(q, "pageNum", 1));
        int from = Math.min(hits.size(), (page - 1) * perPage);
        List<Object> docs = new ArrayList<>();
        Map<String, Object> highlighting = new LinkedHashMap<>();
        List<String> words = words(q.get("phrase"));
        for (Doc d : hits.subList(from, Math.min(hits.size(), from + perPage))) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", d.id);
            doc.put("document_id", d.issue.id);
            doc.put("pdf_place_id", Catalogue.groupId(d.issue.group));
            doc.put("release_date", d.issue.date + "T00:00:00Z");
            doc.put("article_id", d.articleId);
            doc.put("section_id", d.id.substring(0, d.id.lastIndexOf('-')));
            doc.put("ressort", d.section);
            if (bookmarkIds != null) doc.put("bookmarkId", bookmarkIds.get(d.id));
            docs.add(doc);
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("title_highlight", List.of(mark((String) d.article.get("headline"), words)));
            h.put("subtitle_highlight", List.of(mark((String) d.article.get("subtitle"), words)));
            h.put("body_highlight", List.of(mark((String) d.article.get("teaser"), words)));
            highlighting.put(d.id, h);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("numFound", hits.size());
        response.put("start", from);
        response.put("docs", docs);
        Map<String, Object> filters = new LinkedHashMap<>();
        for (String k : new String[]{"onlyBought", "onlyDownloaded", "docType", "dateStart", "dateEnd", "pdfPlacesIds"}) {
            if (q.get(k) != null) filters.put(k, k.startsWith("only") ? (Object) Boolean.valueOf(q.get(k)) : q.get(k));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseHeader", new LinkedHashMap<>());
        answer.put("response", response);
        answer.put("highlighting", highlighting);
        answer.put("filters", filters);
        answer.put("secondSearch", false);
        return answer;
    }

    /** The words of the phrase marked as the platform marks its hits. */
    private static String mark(String s, List<String> words) {
        for (String w : words) s = s.replaceAll("(?iu)(" + java.util.regex.Pattern.quote(w) + ")", "<em>$1</em>");
        return s;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ─── Search bookmarks ─────────────────────────────────────────────────────

    /**
     * The bookmarked articles the user sent, within the filters, as search results; a page or
     * cut-out bookmark names no article, only its issue, and comes as a result of that issue.
     */
    private Map<String, Object> bookmarks(User user, Map<String, String> q) throws IOException {
        Map<String, String> ids = new HashMap<>();
        Map<String, List<String>> pages = new HashMap<>();
        for (Object o : user.bookmarks) {
            Map<String, Object> b = Json.object(o);
            if ("".equals(b.get("articleId"))) pages.computeIfAbsent(String.valueOf(b.get("documentId")), k -> new ArrayList<>()).add(String.valueOf(b.get("id")));
            else ids.put(String.valueOf(b.get("articleId")), String.valueOf(b.get("id")));
        }
        List<Doc> hits = new ArrayList<>();
        for (Doc d : docs()) {
            if (ids.containsKey(d.articleId)) ids.put(d.id, ids.get(d.articleId));
            if (ids.containsKey(d.articleId) && filtered(d, q)) hits.add(d);
        }
        for (Map<String, Object> g : catalogue.groups()) {
            for (Catalogue.Issue issue : catalogue.issues(g)) {
                for (String id : pages.getOrDefault(Integer.toString(issue.id), List.of())) {
                    Doc d = new Doc();
                    d.id = issue.id + "-bookmark-" + id;
                    d.articleId = "";
                    d.issue = issue;
                    d.article = Map.of("headline", issue.name(), "subtitle", "", "teaser", "");
                    d.section = "";
                    ids.put(d.id, id);
                    if (filtered(d, q)) hits.add(d);
                }
            }
        }
        return results(hits, q, ids);
    }

    // ─── Topics ───────────────────────────────────────────────────────────────

    private static Topic find(User user, String phrase) {
        for (Topic t : user.topics) if (t.phrase.equalsIgnoreCase(phrase.trim())) return t;
        return null;
    }

    private static List<Object> folders(User user) {
        List<Object> list = new ArrayList<>();
        for (Topic t : user.topics) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", t.id);
            f.put("phrase", t.phrase);
            f.put("cleanPhrase", t.phrase);
            f.put("title", t.phrase);
            f.put("active", true);
            f.put("created", t.created);
            list.add(f);
        }
        return list;
    }

    /** The user's topics less those the request deactivates. */
    private static List<Topic> active(User user, Map<String, String> q) {
        Set<String> off = new HashSet<>(Arrays.asList(q.getOrDefault("deactivateFolders", "").split(",")));
        List<Topic> list = new ArrayList<>();
        for (Topic t : user.topics) if (!off.contains(t.id)) list.add(t);
        return list;
    }

    /** Articles of the topic released since the user last read it. */
    private int newArticles(Topic topic, Map<String, String> q) throws IOException {
        int n = 0;
        for (Doc d : search(topic.phrase, q)) if (d.issue.releaseSeconds() > topic.lastRead) n++;
        return n;
    }

    /** The topics and the articles of the active ones. */
    private Map<String, Object> topicMonitor(User user, Map<String, String> q) throws IOException {
        List<Doc> hits = new ArrayList<>();
        for (Doc d : docs()) {
            if (!filtered(d, q)) continue;
            for (Topic t : active(user, q)) {
                if (matches(d, t.phrase)) {
                    hits.add(d);
                    break;
                }
            }
        }
        Map<String, Object> answer = results(hits, q, null);
        answer.put("folders", folders(user));
        return answer;
    }

    private Map<String, Object> counts(User user, Map<String, String> q) throws IOException {
        List<Object> data = new ArrayList<>();
        for (Topic t : user.topics) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("folderId", t.id);
            c.put("count", newArticles(t, q));
            data.add(c);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        return answer;
    }
}
