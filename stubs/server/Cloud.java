package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the publisher's cloud store of the readers'
 * bookmarks (the app data's parameters PITCService, here {base}/cloud/, and PITCContentUrl,
 * {base}/cloud/files/). It holds per user (ssoId, else appId) the key-value pairs the app syncs:
 * GET kvstore?appId=..[&ssoId=..] answers them all; POST kvstore with "data" (a JSON array of
 * {key: value} objects, an empty value deleting the key) stores them first. merge?appId&ssoId moves
 * a device's pairs to the signed-in user. The file index (files/{user hash}/index.json) lists no
 * files: page cut-outs are not stored.
 */
final class Cloud {

    private final Map<String, Map<String, String>> values = new HashMap<>();

    synchronized void handle(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = ex.getRequestURI().getPath();
        String sso = q.get("ssoId");
        String user = sso != null && !sso.isEmpty() ? sso : q.get("appId");
        Object answer;
        if (path.equals("/cloud/kvstore") && user != null) {
            Map<String, String> kv = values.computeIfAbsent(user, k -> new LinkedHashMap<>());
            if (q.get("data") != null) {
                for (Object o : Json.array(Json.parse(q.get("data")))) {
                    for (Map.Entry<String, Object> e : Json.object(o).entrySet()) {
                        if ("".equals(e.getValue())) kv.remove(e.getKey());
                        else kv.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> e : kv.entrySet()) list.add(Map.of(e.getKey(), e.getValue()));
            answer = list;
        } else if (path.equals("/cloud/merge") && sso != null) {
            Map<String, String> device = values.remove(q.get("appId"));
            if (device != null) values.computeIfAbsent(sso, k -> new LinkedHashMap<>()).putAll(device);
            answer = Map.of("errorCode", "OK");
        } else if (path.startsWith("/cloud/files/") && path.endsWith("/index.json")) {
            answer = new ArrayList<>();
        } else {
            PlatformServer.send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        PlatformServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }
}
