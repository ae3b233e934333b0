package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the platform stand-in server (stubs/server): the sign-in service (SSO) for the users in
 * data/login/users.json. The login page (login, register) is a form; a right user name and password
 * open a session, and the answer page hands its id to the app's web view bridge ("appInterface",
 * message "login"), as the app's login pages do. user/personaldatabysession answers the user of a
 * known session and 401 for any other; user/logout ends a session. Sessions live while the server
 * runs. app/purchase/add takes a store purchase the store confirmed and answers its token,
 * app/purchase/associate gives that purchase to a user; the subscription service (plenigo/)
 * answers a customer's subscriptions and access rights: none (the app only reports them to
 * tracking). Users hold no permissions and the store confirms no purchase, unless test code alone
 * says so (grant, confirm).
 */
public final class Login {

    private final File users;
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<String>> granted = new HashMap<>();
    private final Set<String> confirmed = new HashSet<>();
    private final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();

    Login(File dataDir) {
        this.users = new File(new File(dataDir, "login"), "users.json");
    }

    /** The login page, or for a posted form the page that hands the new session to the app. */
    synchronized String page(String user, String password) throws IOException {
        if (user == null) {
            return "<html><body><form method=\"post\"><input name=\"user\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Anmelden</button></form></body></html>";
        }
        String session = open(user, password);
        if (session == null) return "<html><body><p>Benutzername oder Passwort falsch.</p></body></html>";
        return "<html><body><script>appInterface.postMessage(JSON.stringify({name: \"login\", data: \"" + session
                + "\"}));</script></body></html>";
    }

    /** A new session for the user with this name and password, or null. */
    synchronized String open(String user, String password) throws IOException {
        for (Object o : Json.array(Json.parse(new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8)))) {
            Map<String, Object> u = Json.object(o);
            if (u.get("username").equals(user) && u.get("password").equals(password)) {
                String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                sessions.put(id, u);
                return id;
            }
        }
        return null;
    }

    /** The user info of a session, or null for an unknown one. */
    synchronized Map<String, Object> personalData(String session) {
        Map<String, Object> u = sessions.get(session);
        if (u == null) return null;
        Map<String, Object> info = new LinkedHashMap<>();
        for (String key : List.of("plenigoid", "username", "firstname", "lastname", "permissions")) info.put(key, u.get(key));
        List<Object> permissions = new ArrayList<>(Json.array(u.get("permissions")));
        permissions.addAll(granted.getOrDefault((String) u.get("plenigoid"), List.of()));
        info.put("permissions", permissions);
        return info;
    }

    /** For test code alone: the user with this plenigo id holds the permission from now on. */
    public synchronized void grant(String plenigoId, String permission) {
        granted.computeIfAbsent(plenigoId, k -> new ArrayList<>()).add(permission);
    }

    /** For test code alone: the store confirms the purchase with this store token. */
    public synchronized void confirm(String purchaseToken) {
        confirmed.add(purchaseToken);
    }

    /** The purchases taken: payload, appid, token and, once associated, the user's plenigoid. */
    public synchronized List<Map<String, Object>> purchases() {
        return new ArrayList<>(purchases.values());
    }

    /** app/purchase/add: a purchase the store confirmed gets a token; null for any other. */
    synchronized Map<String, Object> addPurchase(Map<String, String> form) {
        Map<String, Object> payload = Json.object(Json.parse(form.getOrDefault("payload", "{}")));
        if (!confirmed.contains(String.valueOf(payload.get("purchaseToken")))) return null;
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("token", Long.toHexString(random.nextLong()));
        p.put("productId", payload.get("productId"));
        p.put("appid", form.get("appid"));
        purchases.put((String) p.get("token"), p);
        return purchaseInfo(p);
    }

    /** app/purchase/associate: gives the purchase of a token to the user; null for an unknown token. */
    synchronized Map<String, Object> associate(Map<String, String> form) {
        Map<String, Object> p = purchases.get(form.get("token"));
        if (p == null) return null;
        p.put("plenigoid", form.get("plenigoid"));
        return purchaseInfo(p);
    }

    private static Map<String, Object> purchaseInfo(Map<String, Object> p) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("success", true);
        info.put("message", "");
        info.put("customerid", p.get("plenigoid"));
        info.put("token", p.get("token"));
        info.put("hasOrders", true);
        info.put("orders", List.of(Map.of("valid", true, "appstoreproductId", p.get("productId"))));
        return info;
    }

    /** The subscription service: customers/{id}/subscriptions and accessRights/{id}, none held. */
    Map<String, Object> plenigo(String path) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[0].equals("customers") && parts[2].equals("subscriptions")) return Map.of("items", List.of());
        if (parts.length == 2 && parts[0].equals("accessRights")) return Map.of("customerId", parts[1], "items", List.of());
        return null;
    }

    /** Ends a session; false when it was not open. */
    synchronized boolean logout(String session) {
        return sessions.remove(session) != null;
    }
}
