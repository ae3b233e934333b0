package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformServerTest {

    private static PlatformServer server;
    private static String base;

    @BeforeClass
    public static void start() throws IOException {
        server = new PlatformServer(new File("stubs/server/data"), new File("no-config"));
        server.start(0);
        base = "http://localhost:" + server.getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static HttpURLConnection open(String url, boolean credentials) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (credentials) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.ISO_8859_1)));
        }
        return c;
    }

    private static byte[] get(String url, boolean credentials) throws IOException {
        HttpURLConnection c = open(url, credentials);
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static Set<String> entries(byte[] zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void appDataNeedsTheAppCredentials() throws IOException {
        HttpURLConnection c = open(base + "/p4p/appdata", false);
        assertEquals(401, c.getResponseCode());
        String challenges = "";
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if ("WWW-Authenticate".equalsIgnoreCase(h.getKey())) challenges = h.getValue().toString();
        }
        assertTrue(challenges, challenges.contains("Digest realm=\"p4p\"") && challenges.contains("Basic realm=\"p4p\""));
    }

    @Test
    public void everyListedIssueCanBeDownloaded() throws IOException {
        Map<String, Object> appData = Json.object(Json.parse(new String(get(base + "/p4p/appdata", true), StandardCharsets.UTF_8)));
        String places = (String) appData.get("pubPdfPlacesJSONZIP");
        assertEquals(base + "/p4p/pdfplaces.zip", places);

        List<Object> groups;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(get(places, true)))) {
            assertNotNull(in.getNextEntry());
            groups = Json.array(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        int free = 0;
        for (Object g : groups) {
            for (Object o : Json.array(Json.object(g).get("documents"))) {
                Map<String, Object> doc = Json.object(o);
                byte[] zip = get((String) doc.get("issue_zip"), false);
                assertEquals(((Number) doc.get("pdf_size")).longValue(), zip.length);
                Set<String> names = entries(zip);
                assertTrue(names.toString(), "pdf".equals(doc.get("filetype")) ? names.contains(doc.get("id") + ".pdf") : names.contains("content.xml"));
                assertTrue(get((String) doc.get("cover"), false).length > 0);
                String product = (String) Json.object(Json.array(doc.get("products")).get(0)).get("productId");
                if (product.startsWith("freeIssue.")) free++;
            }
        }
        assertEquals(3, free);

        HttpURLConnection c = open((String) Json.object(Json.array(Json.object(groups.get(0)).get("documents")).get(0)).get("issue_zip"), false);
        c.setRequestProperty("Range", "bytes=10-");
        byte[] whole = get(c.getURL().toString(), false);
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            byte[] rest = new byte[whole.length - 10];
            System.arraycopy(whole, 10, rest, 0, rest.length);
            assertArrayEquals(rest, in.readAllBytes());
        }
    }

    @Test
    public void aDeviceKeepsItsAppId() throws IOException {
        Map<String, Object> first = Json.object(Json.parse(new String(get(base + "/p4p/appid/get?udid=test-device", true), StandardCharsets.UTF_8)));
        Map<String, Object> again = Json.object(Json.parse(new String(get(base + "/p4p/appid/get?udid=test-device", true), StandardCharsets.UTF_8)));
        assertEquals(1L, first.get("new"));
        assertEquals(0L, again.get("new"));
        assertEquals(first.get("appId"), again.get("appId"));
        Map<String, Object> registered = Json.object(Json.parse(new String(
                get(base + "/p4p/appid/register?udid=test-device&appid=" + first.get("appId"), true), StandardCharsets.UTF_8)));
        assertEquals("ok", registered.get("status"));
    }
}
