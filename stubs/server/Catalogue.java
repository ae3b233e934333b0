package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the platform stand-in server (stubs/server): the app data and the issue catalogue, built
 * from the files in the data folder on every request.
 *
 * groups.json holds the regions (the platform's "PDF places") with their properties, products and an
 * issue plan; the plan places each issue a number of days before today, so the catalogue always
 * shows recent issues. A planned issue marked free carries a product "freeIssue.…" instead of a paid
 * single-issue product; both end in the issue's date as yyyy_MM_dd, as the app finds issues by it.
 * Times are the platform's local time (Europe/Berlin), written as "yyyy-MM-dd HH:mm:ss" or as epoch
 * seconds in the *_ts fields. URLs pointing back at the server start with the base the request came
 * in on ("{base}" in the data files).
 */
final class Catalogue {

    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter PRODUCT_DATE = DateTimeFormatter.ofPattern("yyyy_MM_dd");
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final String[][] MESSAGE_TYPES = {{"normal", "Normal"}, {"update", "Update"}, {"eol", "EOL"}, {"tutorial", "Tutorial"}};

    final File dir;
    private final IssueFiles files = new IssueFiles(this);

    Catalogue(File dir) {
        this.dir = dir;
    }

    /** One planned issue of a region on one day. */
    final class Issue {
        final Map<String, Object> group;
        final Map<String, Object> plan;
        final LocalDate date;
        final int id;

        Issue(Map<String, Object> group, Map<String, Object> plan, LocalDate date, int sameDay) {
            this.group = group;
            this.plan = plan;
            this.date = date;
            this.id = (int) date.toEpochDay() * 1000 + groupId(group) * 10 + sameDay;
        }

        String type() {
            return (String) plan.get("filetype");
        }

        boolean free() {
            return Boolean.TRUE.equals(plan.get("free"));
        }

        String name() {
            return plan.containsKey("name") ? (String) plan.get("name") : (String) group.get("fullname");
        }

        long releaseSeconds() {
            return date.atStartOfDay(ZONE).toEpochSecond();
        }

        /** Read page by page: the issue zip holds only the page list, each page comes as a zip of its own. */
        boolean pageByPage() {
            return Boolean.TRUE.equals(plan.get("pageByPage"));
        }

        String zipUrl(String base) throws IOException {
            return base + "/pdf/published/company/" + companyId() + "/pdfplace/" + groupId(group) + "/files/" + id + "/" + id + ".zip";
        }

        String coverUrl(String base, boolean big) throws IOException {
            return base + "/pdf/published/company/" + companyId() + "/pdfplace/" + groupId(group) + "/pages/" + id
                    + "/pdf-" + id + "-page-0-cover" + (big ? "-big" : "") + ".jpg";
        }

        byte[] zip() throws IOException {
            return files.zip(this);
        }

        /** The zip of page number pageNo (from 1) of a page-by-page issue, or null. */
        byte[] pageZip(int pageNo) throws IOException {
            return pageByPage() ? files.pageZip(this, pageNo) : null;
        }
    }

    // ─── Data files ───────────────────────────────────────────────────────────

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    Object readJson(String name) throws IOException {
        return Json.parse(read(name));
    }

    File media(String name) {
        return new File(new File(dir, "media"), name);
    }

    /** Modification time of a data file, or of the newest file in a data folder, whole seconds. */
    long modified(File f) {
        long time = f.lastModified();
        File[] inside = f.listFiles();
        if (inside != null) for (File i : inside) time = Math.max(time, modified(i));
        return time / 1000 * 1000;
    }

    int companyId() throws IOException {
        return ((Number) Json.object(readJson("appdata.json")).get("companyId")).intValue();
    }

    static int groupId(Map<String, Object> group) {
        return ((Number) group.get("groupId")).intValue();
    }

    List<Map<String, Object>> groups() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.array(readJson("groups.json"))) list.add(Json.object(o));
        return list;
    }

    /** The group's issues as listed today, newest first. */
    List<Issue> issues(Map<String, Object> group) {
        LocalDate today = LocalDate.now(ZONE);
        List<Map<String, Object>> plans = new ArrayList<>();
        for (Object o : Json.array(group.get("issues"))) plans.add(Json.object(o));
        plans.sort(Comparator.comparingLong(p -> ((Number) p.get("daysAgo")).longValue()));
        List<Issue> list = new ArrayList<>();
        long lastDay = -1;
        int sameDay = 0;
        for (Map<String, Object> plan : plans) {
            long daysAgo = ((Number) plan.get("daysAgo")).longValue();
            sameDay = daysAgo == lastDay ? sameDay + 1 : 0;
            lastDay = daysAgo;
            list.add(new Issue(group, plan, today.minusDays(daysAgo), sameDay));
        }
        return list;
    }

    /** A listed issue of the group, or null. */
    Issue findIssue(int groupId, int issueId) throws IOException {
        for (Map<String, Object> g : groups()) {
            if (groupId(g) != groupId) continue;
            for (Issue issue : issues(g)) {
                if (issue.id == issueId) return issue;
            }
        }
        return null;
    }

    // ─── App data ─────────────────────────────────────────────────────────────

    String appData(String base) throws IOException {
        Map<String, Object> a = Json.object(Json.parse(read("appdata.json").replace("{base}", base)));
        a.put("pubPdfPlacesJSONZIP", base + "/p4p/pdfplaces.zip");
        a.put("pdfPlacesJSONUpdate", stamp(pdfPlacesUpdated()));
        a.put("categoriesJSON", base + "/p4p/categories.json");
        a.put("categoriesJSONUpdate", stamp(modified(new File(dir, "categories.json"))));
        a.put("advertisementsJSON", base + "/p4p/adverts.json");
        a.put("advertisementsJSONUpdate", stamp(modified(new File(dir, "adverts.json"))));
        a.put("getAppIdUrl", base + "/p4p/appid/get");
        a.put("registerDeviceUrl", base + "/p4p/appid/register");
        a.put("unregisterDeviceUrl", base + "/p4p/appid/unregister");
        a.put("resetAppIdUrl", base + "/p4p/appid/reset");
        a.put("setResetFlagUrl", base + "/p4p/appid/setresetflag");
        a.put("helloMessages", helloMessages(base, (String) a.get("minAndroidAppVersion")));

        Map<String, Object> regions = new LinkedHashMap<>();
        Map<String, Object> onlineRegions = new LinkedHashMap<>();
        Map<String, Object> weekly = new LinkedHashMap<>();
        Map<String, Object> adsTargets = new LinkedHashMap<>();
        for (Map<String, Object> g : groups()) {
            if (Json.array(g.get("issues")).isEmpty()) continue;
            String id = Integer.toString(groupId(g));
            regions.put(id, g.get("fullname"));
            onlineRegions.put(id, g.get("groupName"));
            weekly.put(id, g.get("weeklyCode"));
            adsTargets.put(id, g.get("key"));
        }
        Map<String, Object> parameters = Json.object(a.get("parameters"));
        // the paywall offers each free issue of the catalogue as an option of its own
        List<Object> paywall = Json.array(parameters.get("paywallData"));
        for (Map<String, Object> g : groups()) {
            for (Issue issue : issues(g)) {
                if (!issue.free()) continue;
                Map<String, Object> option = new LinkedHashMap<>();
                option.put("productId", product(issue).get("productId"));
                option.put("title", "Gratis: " + issue.name() + " vom " + issue.date.format(SHOWN_DATE));
                option.put("descriptions", List.of("Diese Ausgabe kostenlos lesen"));
                paywall.add(option);
            }
        }
        parameters.put("regionsMapping", regions);
        parameters.put("onlineNewRegions", onlineRegions);
        parameters.put("sollazoMapping", weekly);
        parameters.put("adsTargetingReg", adsTargets);
        // the platform's parameters are all strings; structured ones travel as JSON text
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            if (!(e.getValue() instanceof String)) e.setValue(Json.write(e.getValue()));
        }
        return Json.write(a);
    }

    /**
     * Message files are named type-language.html, e.g. normal-de.html; a tutorial is a folder,
     * tutorial-language, with its epaper/index.html and online/index.html, served as its zip.
     */
    private Map<String, Object> helloMessages(String base, String minVersion) {
        Map<String, Object> all = new LinkedHashMap<>();
        File[] found = new File(dir, "messages").listFiles();
        if (found == null) return all;
        for (String[] type : MESSAGE_TYPES) {
            Map<String, Object> locales = new LinkedHashMap<>();
            for (File f : found) {
                String n = f.isDirectory() ? f.getName() + ".zip" : f.getName();
                if (!n.startsWith(type[0] + "-") || !n.endsWith(f.isDirectory() ? ".zip" : ".html")) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("messageUrl", base + "/p4p/messages/" + n);
                m.put("messageModified", stamp(modified(f)));
                if (type[0].equals("update")) m.put("minVersion", minVersion);
                locales.put(n.substring(type[0].length() + 1, n.lastIndexOf('.')), m);
            }
            if (locales.isEmpty()) continue;
            Map<String, Object> platforms = new LinkedHashMap<>();
            platforms.put("androidSm", locales);
            platforms.put("androidTab", locales);
            all.put(type[1], platforms);
        }
        return all;
    }

    /** The zip of a message folder (name: the folder's name + ".zip"), or null. */
    byte[] messageZip(String name) throws IOException {
        File folder = new File(new File(dir, "messages"), name.replaceFirst("\\.zip$", ""));
        if (name.startsWith(".") || !name.endsWith(".zip") || !folder.isDirectory()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The list changes every day and whenever its data files change. */
    private long pdfPlacesUpdated() {
        long day = LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli();
        return Math.max(day, Math.max(modified(new File(dir, "groups.json")), modified(new File(dir, "articles.json"))));
    }

    String categories(String base) throws IOException {
        return read("categories.json").replace("{base}", base);
    }

    String adverts(String base) throws IOException {
        return read("adverts.json").replace("{base}", base);
    }

    // ─── PDF places ───────────────────────────────────────────────────────────

    /** A zip whose first entry is the JSON array of groups with their documents. */
    byte[] pdfPlacesZip(String base) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> g : groups()) list.add(pdfPlace(g, base));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pdfplaces.json"));
            zip.write(Json.write(list).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private Map<String, Object> pdfPlace(Map<String, Object> g, String base) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("groupId", groupId(g));
        p.put("groupName", g.get("groupName"));
        p.put("shortname", g.get("shortname"));
        p.put("fullname", g.get("fullname"));
        p.put("languageCode", g.get("languageCode"));
        p.put("order", g.get("order"));
        p.put("hidden", 0);
        p.put("eol", 0);
        if (g.get("cover") != null) {
            p.put("groupPicUpdate", stamp(modified(media((String) g.get("cover")))));
        }
        // properties come before the products: reading a probe product looks at them
        p.put("groupProperties", g.get("groupProperties"));
        // a free issue's product is also the group's, so the paywall's free option finds it there
        List<Object> products = new ArrayList<>(Json.array(g.get("products")));
        for (Issue issue : issues(g)) if (issue.free()) products.add(product(issue));
        p.put("products", products);
        List<Object> docs = new ArrayList<>();
        for (Issue issue : issues(g)) docs.add(document(issue, base));
        p.put("documents", docs);
        return p;
    }

    private Map<String, Object> document(Issue issue, String base) throws IOException {
        long release = issue.releaseSeconds();
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", issue.id);
        d.put("groupId", groupId(issue.group));
        d.put("name", issue.name());
        d.put("issue", "Nr. " + issue.date.getDayOfYear());
        d.put("filetype", issue.type());
        d.put("compression", "zip");
        d.put("release_date_full", stamp(release * 1000));
        d.put("release_date_full_ts", release);
        d.put("end_date_full_ts", release);
        d.put("pdf_update", stamp(release * 1000));
        d.put("pdf_update_ts", release);
        d.put("issue_zip", issue.zipUrl(base));
        d.put("pdf_size", (long) issue.zip().length);
        d.put("media_size", 0);
        d.put("hasMedia", false);
        d.put("pages", files.pageCount(issue));
        d.put("pageByPage", issue.pageByPage() ? 1 : 0);
        d.put("akamai", 0);
        d.put("hidden", 0);
        d.put("cover", issue.coverUrl(base, false));

        List<Object> products = new ArrayList<>();
        products.add(product(issue));
        d.put("products", products);

        Map<String, Object> properties = new LinkedHashMap<>();
        if (Boolean.TRUE.equals(issue.plan.get("eveningEdition"))) properties.put("eveningEdition", "true");
        // the page's number fills in the %d
        if (issue.pageByPage()) properties.put("ppdUrlTemplate", issue.zipUrl(base).replace(".zip", ".%d.zip"));
        d.put("properties", properties);
        return d;
    }

    /** The issue's single-issue product, "freeIssue.…" for a free one. */
    private static Map<String, Object> product(Issue issue) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("productId", (issue.free() ? "freeIssue." : "") + issue.group.get("key") + "." + issue.type() + "." + issue.date.format(PRODUCT_DATE));
        product.put("available", 1);
        product.put("subscriptionPeriod", 1);
        product.put("webprice", issue.free() ? "0.00" : (String) issue.group.get("singleIssuePrice"));
        return product;
    }

    static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }
}
