package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the publisher's GraphQL service of the
 * online bookmarks (config.properties BOOKMARKS_SERVER_URL, here {base}/graphql). It holds the
 * bookmarks of each reader (userPlenigoId) per portal and answers the app's three operations by
 * their operationName and variables: CreateBookmark stores one and answers it with its new id,
 * GetBookmarks lists the reader's bookmarks of the portal (allBookmarks.nodes, aliased bookmarks),
 * RemoveBookmark deletes one by id and answers its deletedBookmarkId, or an error when no such
 * bookmark is held.
 */
final class Bookmarks {

    private final List<Map<String, Object>> bookmarks = new ArrayList<>();
    private long nextId = 1;

    synchronized void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        Map<String, Object> request = Json.object(Json.parse(body.toString(StandardCharsets.UTF_8)));
        Map<String, Object> v = request.get("variables") == null ? new LinkedHashMap<>() : Json.object(request.get("variables"));
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (String.valueOf(request.get("operationName"))) {
            case "CreateBookmark":
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("id", nextId++);
                b.put("articleId", v.get("articleId"));
                b.put("userPlenigoId", v.get("plenigoId"));
                for (String k : new String[]{"portal", "createdAt", "title", "subtitle", "location", "url"}) b.put(k, v.get(k));
                bookmarks.add(b);
                data.put("createBookmark", Map.of("bookmark", b));
                break;
            case "GetBookmarks":
                List<Object> nodes = new ArrayList<>();
                for (Map<String, Object> m : bookmarks) {
                    if (m.get("portal").equals(v.get("portal")) && m.get("userPlenigoId").equals(v.get("plenigoId"))) nodes.add(m);
                }
                data.put("allBookmarks", Map.of("bookmarks", nodes));
                break;
            case "RemoveBookmark":
                Object id = v.get("id");
                if (bookmarks.removeIf(m -> m.get("id").equals(id))) {
                    data.put("deleteBookmarkById", Map.of("deletedBookmarkId", String.valueOf(id)));
                } else {
                    data.put("deleteBookmarkById", null);
                    answer.put("errors", List.of(Map.of("message", "No bookmark with id " + id + " was found to delete.")));
                }
                break;
            default:
                answer.put("errors", List.of(Map.of("message", "Unknown operation " + request.get("operationName"))));
        }
        answer.put("data", data);
        PlatformServer.send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }
}
