package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the publisher's platform backend ("P4P platform"), which no one can have: the app
 * data, the PDF places (regions and their issues), categories, adverts, covers, the issue files,
 * hello messages, info pages and the device app ids. It works on the data in stubs/server/data.
 *
 * Start: java -cp target/classes stubs.server.PlatformServer [port [https port]]   (default 8089 and
 * 443), or from a test with new PlatformServer().start(port, httpsPort) and stop(). The https
 * listener serves the same for the app's https-only hosts ("localhost" without a port, and the push
 * server's URL, which the app rewrites to https), with the key the build makes in target/stand-in.jks
 * (the tests trust it through target/stand-in-trust.jks). The app's requests under /p4p/ need the
 * credentials the app sends (HTTP_USERNAME and HTTP_PASSWORD of src/main/assets/config.properties),
 * by Basic or Digest authentication; images, messages, pages and issue files are public.
 */
public class PlatformServer {

    public static final int DEFAULT_PORT = 8089;
    public static final int DEFAULT_HTTPS_PORT = 443;
    private static final String KEYSTORE = "target/stand-in.jks";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static final Pattern COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-0-cover(-big)?\\.jpg");
    private static final Pattern ISSUE_ZIP = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/(\\d+)\\.zip");
    private static final Pattern PAGE_ZIP = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/(\\d+)\\.(\\d+)\\.zip");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private final File dataDir;
    private final Catalogue catalogue;
    private final Auth auth;
    private final Devices devices = new Devices();
    private final Brochures brochures;
    private final Pdf pdf;
    private final Payments payments;
    private final Push push;
    private final Tracking tracking = new Tracking();
    private final Online online;
    private final String cloudSalt;
    private final Login login;
    private final String plenigoToken;
    private final List<HttpServer> servers = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    /** Serves stubs/server/data with the credentials of src/main/assets/config.properties. */
    public PlatformServer() throws IOException {
        this(new File("stubs/server/data"), new File("src/main/assets/config.properties"));
    }

    public PlatformServer(File dataDir, File config) throws IOException {
        Properties p = new Properties();
        if (config.isFile()) {
            try (InputStream in = new FileInputStream(config)) {
                p.load(in);
            }
        }
        this.dataDir = dataDir;
        this.catalogue = new Catalogue(dataDir);
        this.brochures = new Brochures(dataDir, new File(config.getParentFile(), "sollazoServices.json"));
        this.payments = new Payments(catalogue);
        this.push = new Push(catalogue);
        this.auth = new Auth(p.getProperty("HTTP_USERNAME", "app"), p.getProperty("HTTP_PASSWORD", "app-secret"));
        this.pdf = new Pdf(p.getProperty("SHARE_URL_TOKEN", "share-token"));
        this.online = new Online(dataDir, p.getProperty("MENU_NAV_AUTH_TOKEN", ""));
        this.cloudSalt = p.getProperty("CACHE_PASSWORD", "");
        this.login = new Login(dataDir);
        this.plenigoToken = p.getProperty("PLENIGO_TOKEN", "");
    }

    public synchronized void start(int port, int httpsPort) throws Exception {
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        servers.add(http);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        servers.add(https);

        route("/p4p/appdata", true, ex -> send(ex, 200, "application/json; charset=utf-8", utf8(catalogue.appData(base(ex)))));
        route("/p4p/pdfplaces.zip", true, ex -> sendBytes(ex, "application/zip", catalogue.pdfPlacesZip(base(ex))));
        route("/p4p/categories.json", true, ex -> send(ex, 200, "application/json; charset=utf-8", utf8(catalogue.categories(base(ex)))));
        route("/p4p/adverts.json", true, ex -> send(ex, 200, "application/json; charset=utf-8", utf8(catalogue.adverts(base(ex)))));
        route("/p4p/appid/", true, ex -> {
            Map<String, Object> answer = devices.handle(ex.getRequestURI().getPath().substring("/p4p/appid/".length()), params(ex));
            if (answer == null) notFound(ex);
            else send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(answer)));
        });
        route("/p4p/payments/", true, ex -> answer(ex, payments.handle(ex.getRequestURI().getPath().substring("/p4p/payments/".length()), params(ex))));
        route("/p4p/push", false, ex -> answer(ex, push.pushServer(params(ex))));
        route("/cleverpush/", false, ex -> answer(ex, push.channel(ex.getRequestURI().getPath().substring("/cleverpush/".length()),
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        route("/p4p/life/msg/inappmsg/", true, ex -> send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(push.inAppMessages(
                ex.getRequestURI().getPath().substring("/p4p/life/msg/inappmsg/".length()), params(ex))))));
        route("/p4p/life", false, ex -> answer(ex, tracking.life(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        route("/snowplow/", false, ex -> answer(ex, tracking.handle(ex.getRequestURI().getPath().substring("/snowplow/".length()),
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        route("/p4p/messages/", false, ex -> {
            byte[] zip = catalogue.messageZip(ex.getRequestURI().getPath().replaceFirst(".*/", ""));
            if (zip != null) sendBytes(ex, "application/zip", zip);
            else sendFile(ex, "messages");
        });
        route("/p4p/pages/", false, ex -> sendFile(ex, "pages"));
        route("/media/", false, ex -> sendFile(ex, "media"));
        route("/pdf/published/company/", false, this::published);
        route("/sollazo/brochure/", false, ex -> {
            Object[] answer = brochures.handle(ex.getRequestURI().getPath(), params(ex), base(ex));
            if (answer == null) notFound(ex);
            else send(ex, (Integer) answer[0], (String) answer[1], (byte[]) answer[2]);
        });
        route("/pdf/avtemplate.zip", false, ex -> sendBytes(ex, "application/zip", pdf.templateZip()));
        route("/p4p/shareurl", false, ex -> send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(pdf.shareUrl(base(ex), params(ex))))));
        route("/a/", false, ex -> { String to = pdf.link(ex); if (to == null) notFound(ex); else send(ex, 200, "text/plain; charset=utf-8", utf8(to)); });
        route("/plenigo/", false, ex -> {
            Map<String, Object> answer = plenigoToken.equals(ex.getRequestHeaders().getFirst("X-plenigo-token")) ? login.plenigo(ex.getRequestURI().getPath().substring("/plenigo/".length())) : null;
            send(ex, answer == null ? 401 : 200, "application/json; charset=utf-8", utf8(Json.write(answer == null ? Map.of("message", "unknown token or path") : answer)));
        });
        route("/sso/", false, ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            Map<String, Object> user = login.personalData(q.get("sessionid"));
            if (path.equals("/sso/login") || path.equals("/sso/register")) send(ex, 200, "text/html; charset=utf-8", utf8(login.page(q.get("user"), q.get("password"))));
            else if (path.equals("/sso/user/personaldatabysession") && user != null) send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(user)));
            else if (path.equals("/sso/user/logout") && login.logout(q.get("sessionid"))) send(ex, 200, "application/json; charset=utf-8", utf8("{\"success\": true}"));
            else if (path.startsWith("/sso/app/purchase/") && (user = path.endsWith("/add") ? login.addPurchase(q) : login.associate(q)) != null) send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(user)));
            else if (path.startsWith("/sso/app/purchase/")) send(ex, 400, "application/json; charset=utf-8", utf8("{\"success\": false, \"message\": \"purchase not confirmed\"}"));
            else send(ex, 401, "application/json; charset=utf-8", utf8("{\"success\": false, \"message\": \"unknown session\"}"));
        });
        Audio audio = new Audio(dataDir, catalogue);
        route("/audio/", false, ex -> {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/"), list;
            if (path.startsWith("/audio/files/")) sendFile(ex, "audio", path.split("/")[3]);
            else if (path.startsWith("/audio/download/list_v2/") && (list = audio.list(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), base(ex))) != null) send(ex, 200, "application/json; charset=utf-8", utf8(list));
            else notFound(ex);
        });
        route("/", false, online::handle);
        Tmgs tmgs = new Tmgs(catalogue);
        route("/tmgs/", false, ex -> tmgs.handle(ex, params(ex)));
        Cloud cloud = new Cloud(cloudSalt);
        route("/cloud/", false, ex -> cloud.handle(ex, params(ex)));
        Bookmarks bookmarks = new Bookmarks();
        route("/graphql", false, bookmarks::handle);

        for (HttpServer server : servers) {
            server.setExecutor(executor);
            server.start();
        }
    }

    public synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The sign-in and subscription services' store. */
    public Login login() {
        return login;
    }

    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTPS_PORT;
        PlatformServer server = new PlatformServer();
        server.start(port, httpsPort);
        System.out.println("Platform stand-in on http://localhost:" + port + "/ and https://localhost:" + httpsPort + "/ serving " + server.dataDir);
    }

    private void route(String path, boolean protectedPath, Route route) {
        for (HttpServer server : servers) server.createContext(path, ex -> {
            try {
                String p = ex.getRequestURI().getPath();
                if (!path.endsWith("/") && !p.equals(path)) {
                    notFound(ex);
                } else if (!protectedPath || auth.check(ex)) {
                    route.handle(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(ex, 500, "text/plain; charset=utf-8", utf8(String.valueOf(e)));
                } catch (IOException alreadyAnswered) {
                }
            } finally {
                System.out.println("platform: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getResponseCode());
                ex.close();
            }
        });
    }

    /** Covers and issue files of the listed issues. */
    private void published(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        int company = catalogue.companyId();
        Matcher m = COVER.matcher(path);
        if (m.matches() && m.group(3).equals(m.group(4))) {
            Catalogue.Issue issue = Integer.parseInt(m.group(1)) == company ? catalogue.findIssue(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
            Object cover = issue == null ? null : issue.group.get("cover");
            if (cover == null) notFound(ex);
            else sendBytes(ex, "image/jpeg", Files.readAllBytes(catalogue.media((String) cover).toPath()));
            return;
        }
        m = ISSUE_ZIP.matcher(path);
        if (m.matches() && m.group(3).equals(m.group(4))) {
            Catalogue.Issue issue = Integer.parseInt(m.group(1)) == company ? catalogue.findIssue(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
            if (issue == null) notFound(ex);
            else sendBytes(ex, "application/zip", issue.zip());
            return;
        }
        m = PAGE_ZIP.matcher(path);
        if (m.matches() && m.group(3).equals(m.group(4))) {
            Catalogue.Issue issue = Integer.parseInt(m.group(1)) == company ? catalogue.findIssue(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
            byte[] zip = issue == null ? null : issue.pageZip(Integer.parseInt(m.group(5)));
            if (zip == null) notFound(ex);
            else sendBytes(ex, "application/zip", zip);
            return;
        }
        notFound(ex);
    }

    /** A file of a data subfolder, named by the last path segment. */
    private void sendFile(HttpExchange ex, String folder) throws IOException {
        String path = ex.getRequestURI().getPath();
        sendFile(ex, folder, path.substring(path.lastIndexOf('/') + 1));
    }

    private void sendFile(HttpExchange ex, String folder, String name) throws IOException {
        File f = new File(new File(dataDir, folder), name);
        if (name.isEmpty() || name.startsWith(".") || !f.isFile()) {
            notFound(ex);
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        sendBytes(ex, type, Files.readAllBytes(f.toPath()));
    }

    /** The host the request came in on, e.g. "http://localhost:8089". */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
    }

    /** Query parameters, and for a form POST its fields. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parseInto(map, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            parseInto(map, body.toString(StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void parseInto(Map<String, String> map, String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Whole or, for "Range: bytes=from-[to]", partial content, as a resumed download asks. */
    private static void sendBytes(HttpExchange ex, String type, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m == null || !m.matches()) {
            send(ex, 200, type, data);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSON answer, or 404 for none. */
    private static void answer(HttpExchange ex, Map<String, Object> answer) throws IOException {
        if (answer == null) notFound(ex);
        else send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(answer)));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", utf8("Not found"));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
