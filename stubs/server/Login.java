package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the sign-in service (SSO) for the users in
 * data/login/users.json. The login page (login, register) is a form; a right user name and password
 * open a session, and the answer page hands its id to the app's web view bridge ("appInterface",
 * message "login"), as the app's login pages do. user/personaldatabysession answers the user of a
 * known session and 401 for any other; user/logout ends a session. Sessions live while the server
 * runs.
 */
final class Login {

    private final File users;
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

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
        return info;
    }

    /** Ends a session; false when it was not open. */
    synchronized boolean logout(String session) {
        return sessions.remove(session) != null;
    }
}
