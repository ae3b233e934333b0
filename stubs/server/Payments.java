package stubs.server;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the platform stand-in server (stubs/server): the payments service, holding the access
 * items of each device (by udid) while the server runs. It confirms ("buy") only what it can check
 * itself: a free issue of the catalogue for that issue; store purchases it cannot verify are
 * refused, so nothing paid is ever confirmed. "list" answers the device's confirmed items; "coupon"
 * redeems a coupon of data/payments/coupons.json once, as an abo item of its product.
 */
final class Payments {

    private final Catalogue catalogue;
    private final Map<String, List<Map<String, Object>>> itemsByUdid = new HashMap<>();
    private final Set<String> redeemed = new HashSet<>();

    Payments(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    synchronized Map<String, Object> handle(String action, Map<String, String> q) throws IOException {
        String udid = q.get("udid");
        if (udid == null || udid.isEmpty()) return Devices.error("udid missing");
        List<Map<String, Object>> items = itemsByUdid.computeIfAbsent(udid, k -> new ArrayList<>());
        Map<String, Object> r;
        switch (action) {
            case "buy":
                String product = q.getOrDefault("pId", "");
                Catalogue.Issue issue = catalogue.findIssue(parse(q.get("gId")), parse(q.get("dId")));
                if (!product.startsWith("freeIssue.") || issue == null || !issue.free()) return Devices.error("purchase not verified");
                items.add(item("single", product, issue.id, parse(q.get("gId")), issue.date, 1));
                return Devices.ok();
            case "list":
                r = Devices.ok();
                r.put("items", items);
                return r;
            case "coupon":
                Map<String, Object> coupon = Json.object(Json.object(catalogue.readJson("payments/coupons.json")).get(q.getOrDefault("coupon", "")));
                if (coupon == null || !redeemed.add(q.get("coupon"))) return Devices.error("invalid coupon");
                int days = ((Number) coupon.get("days")).intValue();
                items.add(item("abo", (String) coupon.get("productId"), -1, ((Number) coupon.get("groupId")).intValue(), LocalDate.now(Catalogue.ZONE), days));
                r = Devices.ok();
                r.put("items", items);
                return r;
            default:
                return null;
        }
    }

    private static Map<String, Object> item(String type, String product, int issueId, int groupId, LocalDate start, int days) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("sync", true);
        item.put("type", type);
        item.put("subscriptionPeriod", type.equals("abo") ? days : 0);
        item.put("days", days);
        item.put("dStart", start.toString());
        item.put("dEnd", start.plusDays(days).toString());
        item.put("pId", product);
        item.put("gId", groupId);
        item.put("dId", issueId);
        item.put("sys", "android");
        return item;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
