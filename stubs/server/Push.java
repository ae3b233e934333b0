package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

/**
 * Part of the platform stand-in server (stubs/server): the push server and the push channel,
 * holding what the devices register while the server runs. The push server (appdata's
 * pushServerUrl, opcodes register, getpushstate, setpushstateon/off) keeps each app id's FCM token
 * and push state. The channel (the CleverPush stand-in's endpoint) answers its config with the
 * topics of data/push/topics.json and keeps each subscription's topics as the device syncs them.
 * The in-app message feed (the app data's p4plifeApiUrl + /msg/inappmsg/get and /confirm, device in
 * the udid field) hands each device the messages of data/push/inappmsgs.json it has not confirmed.
 */
final class Push {

    private final Catalogue catalogue;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Boolean> states = new HashMap<>();
    private final Map<String, List<Object>> subscriptionTopics = new HashMap<>();
    private final Map<String, Set<String>> confirmedMessages = new HashMap<>();

    Push(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    synchronized Map<String, Object> pushServer(Map<String, String> q) {
        String appId = q.get("appid");
        if (appId == null || appId.isEmpty() || appId.equals("null")) return error("appid missing");
        String opcode = q.getOrDefault("opcode", "");
        switch (opcode) {
            case "register":
                if (q.getOrDefault("token", "").isEmpty()) return error("token missing");
                tokens.put(appId, q.get("token"));
                return ok();
            case "setpushstateon":
            case "setpushstateoff":
                if (!tokens.containsKey(appId)) return error("unknown app id");
                states.put(appId, opcode.equals("setpushstateon"));
                return ok();
            case "getpushstate":
                if (!tokens.containsKey(appId)) return error("unknown app id");
                Map<String, Object> r = ok();
                r.put("state", Boolean.toString(states.getOrDefault(appId, true)));
                return r;
            default:
                return error("unknown opcode");
        }
    }

    /**
     * GET channel/<id>/config; POST subscription/sync/<channel id> with the subscription and its
     * topics; GET subscription/<subscription id>, its topics.
     */
    synchronized Map<String, Object> channel(String path, String body) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        if (path.startsWith("channel/") && path.endsWith("/config")) {
            r.put("channelTopics", catalogue.readJson("push/topics.json"));
            return r;
        }
        if (path.startsWith("subscription/") && !path.startsWith("subscription/sync/")) {
            List<Object> topics = subscriptionTopics.get(path.substring("subscription/".length()));
            if (topics == null) return null;
            r.put("topics", topics);
            return r;
        }
        if (path.startsWith("subscription/sync/") && body != null) {
            Map<String, Object> sync = Json.object(Json.parse(body));
            Object id = sync.get("subscriptionId");
            if (id == null) return error("subscriptionId missing");
            subscriptionTopics.put((String) id, new ArrayList<>(Json.array(sync.getOrDefault("topics", new ArrayList<>()))));
            r.put("id", id);
            return r;
        }
        return null;
    }

    /** "get": the device's unconfirmed messages; "confirm": marks the msgId field's message confirmed for the device. */
    synchronized List<Object> inAppMessages(String op, Map<String, String> q) throws IOException {
        String udid = q.get("udid"), msgId = q.get("msgId");
        Set<String> confirmed = confirmedMessages.computeIfAbsent(String.valueOf(udid), k -> new HashSet<>());
        List<Object> messages = new ArrayList<>();
        boolean known = false;
        for (Object m : Json.array(catalogue.readJson("push/inappmsgs.json"))) {
            String id = String.valueOf(((Number) Json.object(m).get("id")).intValue());
            known |= id.equals(msgId);
            if (!confirmed.contains(id)) messages.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        if (udid == null || udid.isEmpty() || !(op.equals("get") || known && op.equals("confirm"))) {
            r.put("status", "error");
            r.put("error", udid == null || udid.isEmpty() ? "udid missing" : "unknown message");
        } else {
            r.put("status", "ok");
            if (op.equals("get")) r.put("messages", messages);
            else confirmed.add(msgId);
        }
        return List.of(r);
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errorCode", "OK");
        return r;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errorCode", "ERROR");
        r.put("error", message);
        return r;
    }
}
