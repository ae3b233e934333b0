package stubs.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the platform stand-in server (stubs/server): the app ids of the devices, held while the
 * server runs. A device is known by its udid; the first request gives it a new app id ("new": 1), a
 * request naming its previous udid (old_udid) keeps that device's id. Registering and unregistering
 * need the device's current app id; after an unregister the next request hands out a new one. The
 * reset flag, once set, is reported with every app id request until the device confirms the reset.
 */
final class Devices {

    private static final class Device {
        String appId;
        String ssoId;
        boolean registered;
        boolean resetRequested;
    }

    private final Map<String, Device> byUdid = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    synchronized Map<String, Object> handle(String action, Map<String, String> q) {
        String udid = q.get("udid");
        if (udid == null || udid.isEmpty()) return error("udid missing");
        Device device = byUdid.get(udid);
        switch (action) {
            case "get":
                boolean created = false;
                if (device == null && q.get("old_udid") != null) {
                    device = byUdid.remove(q.get("old_udid"));
                }
                if (device == null) {
                    device = new Device();
                    device.appId = newAppId();
                    created = true;
                }
                byUdid.put(udid, device);
                if (q.get("p4pssoId") != null) device.ssoId = q.get("p4pssoId");
                Map<String, Object> r = ok();
                r.put("appId", device.appId);
                r.put("new", created ? 1 : 0);
                r.put("reset", device.resetRequested ? 1 : 0);
                if (device.ssoId != null) r.put("p4pssoId", device.ssoId);
                r.put("currentDate", Catalogue.stamp(System.currentTimeMillis()));
                return r;
            case "register":
            case "unregister":
                if (device == null || !device.appId.equals(q.get("appid"))) return error("unknown app id");
                if (action.equals("register")) device.registered = true;
                else byUdid.remove(udid);
                return ok();
            case "setresetflag":
            case "reset":
                if (device == null) return error("unknown device");
                device.resetRequested = action.equals("setresetflag");
                return ok();
            default:
                return null;
        }
    }

    private String newAppId() {
        return String.format("%016x", random.nextLong());
    }

    static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "ok");
        return r;
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "error");
        r.put("error", message);
        return r;
    }
}
