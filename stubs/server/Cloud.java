package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the platform stand-in server (stubs/server): the publisher's cloud store of the readers'
 * bookmarks (the app data's parameters PITCService, here {base}/cloud/, and PITCContentUrl,
 * {base}/cloud/files/). It holds per user (ssoId, else appId) the key-value pairs the app syncs:
 * GET kvstore?appId=..[&ssoId=..] answers them all; POST kvstore with "data" (a JSON array of
 * {key: value} objects, an empty value deleting the key) stores them first. merge?appId&ssoId moves
 * a device's pairs and files to the signed-in user. Files (page cut-outs): POST add, a multipart
 * form of appId[, ssoId], metadata and the file as "package", stores it for the user; del?appId..&package=
 * deletes it; files/{user hash}/index.json lists them (name, lastModified, metadata) and
 * files/{user hash}/{name} serves one, the hash being MD5 of the user and the app's CACHE_PASSWORD,
 * as the app names its file folder.
 */
final class Cloud {

    private final Map<String, Map<String, String>> values = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> files = new HashMap<>();
    private final String salt;

    Cloud(String salt) {
        this.salt = salt;
    }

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
            Map<String, Map<String, Object>> deviceFiles = files.remove(hash(q.get("appId")));
            if (deviceFiles != null) files.computeIfAbsent(hash(sso), k -> new LinkedHashMap<>()).putAll(deviceFiles);
            answer = Map.of("errorCode", "OK");
        } else if (path.equals("/cloud/add") && "POST".equals(ex.getRequestMethod())) {
            Map<String, Object> form = multipart(ex);
            Object s = form.get("ssoId");
            String owner = s != null && !"".equals(s) ? (String) s : (String) form.get("appId");
            byte[] data = (byte[]) form.get("package");
            if (owner == null || data == null || form.get("metadata") == null) {
                answer = Map.of("errorCode", "ERROR", "error", "missing field");
            } else {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("name", form.get("package.filename"));
                file.put("lastModified", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
                file.put("metadata", Json.parse((String) form.get("metadata")));
                file.put("data", data);
                files.computeIfAbsent(hash(owner), k -> new LinkedHashMap<>()).put((String) file.get("name"), file);
                answer = Map.of("errorCode", "OK");
            }
        } else if (path.equals("/cloud/del") && user != null) {
            Map<String, Map<String, Object>> own = files.get(hash(user));
            answer = Map.of("errorCode", own != null && own.remove(q.get("package")) != null ? "OK" : "ERROR");
        } else if (path.startsWith("/cloud/files/") && path.endsWith("/index.json")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> f : files.getOrDefault(path.split("/")[3], Map.of()).values()) {
                Map<String, Object> entry = new LinkedHashMap<>(f);
                entry.remove("data");
                list.add(entry);
            }
            answer = list;
        } else if (path.startsWith("/cloud/files/") && path.split("/").length == 5
                && files.getOrDefault(path.split("/")[3], Map.of()).containsKey(path.split("/")[4])) {
            byte[] data = (byte[]) files.get(path.split("/")[3]).get(path.split("/")[4]).get("data");
            PlatformServer.send(ex, 200, "application/octet-stream", data);
            return;
        } else {
            PlatformServer.send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        PlatformServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private String hash(String user) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((user + salt).getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a multipart form: text as String, a file's bytes as byte[] with its name under "{field}.filename". */
    private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(end + 4, part.length() - 2);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                form.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                form.put(name.group(1) + ".filename", file.group(1));
            } else {
                form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
