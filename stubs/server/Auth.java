package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the platform stand-in server (stubs/server): HTTP authentication of the platform's app
 * requests. The app's clients answer a 401 either with Basic credentials or, the default client,
 * with Digest (RFC 2617, MD5, qop=auth), so a 401 offers both. Nonces carry their own time and
 * signature and are good for an hour; an older one is answered with stale=true.
 */
final class Auth {

    static final String REALM = "p4p";
    private static final long NONCE_LIFETIME_MS = 60 * 60 * 1000;
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final String user;
    private final String password;
    private final byte[] secret = new byte[16];
    private final String opaque;

    Auth(String user, String password) {
        this.user = user;
        this.password = password;
        SecureRandom random = new SecureRandom();
        random.nextBytes(secret);
        opaque = hex(secret).substring(0, 16);
    }

    /** True when the request carries valid credentials; otherwise the 401 has been sent. */
    boolean check(HttpExchange ex) throws java.io.IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean stale = false;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
            if (decoded.equals(user + ":" + password)) return true;
        } else if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> p = params(header.substring(7));
            String nonce = p.get("nonce");
            if (user.equals(p.get("username")) && nonceSigned(nonce) && uriMatches(ex, p.get("uri"))
                    && expectedResponse(ex.getRequestMethod(), p).equals(p.get("response"))) {
                if (nonceFresh(nonce)) return true;
                stale = true;
            }
        }
        ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\""
                + newNonce() + "\", opaque=\"" + opaque + "\"" + (stale ? ", stale=true" : ""));
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        PlatformServer.send(ex, 401, "text/plain; charset=utf-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private String expectedResponse(String method, Map<String, String> p) {
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String qop = p.get("qop");
        if (qop == null) return md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
    }

    /** The digested uri must name the requested path. */
    private static boolean uriMatches(HttpExchange ex, String uri) {
        if (uri == null) return false;
        int q = uri.indexOf('?');
        return (q < 0 ? uri : uri.substring(0, q)).equals(ex.getRequestURI().getRawPath());
    }

    private String newNonce() {
        String time = Long.toHexString(System.currentTimeMillis());
        return time + "." + md5(time + ":" + hex(secret));
    }

    private boolean nonceSigned(String nonce) {
        if (nonce == null) return false;
        int dot = nonce.indexOf('.');
        return dot > 0 && nonce.substring(dot + 1).equals(md5(nonce.substring(0, dot) + ":" + hex(secret)));
    }

    private static boolean nonceFresh(String nonce) {
        long time = Long.parseLong(nonce.substring(0, nonce.indexOf('.')), 16);
        return System.currentTimeMillis() - time < NONCE_LIFETIME_MS;
    }

    private static Map<String, String> params(String header) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return map;
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
