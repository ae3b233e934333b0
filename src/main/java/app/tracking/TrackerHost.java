package app.tracking;

import java.util.Map;

/**
 * What EventTracker asks the app for. getAppUserId and addAppParams throw IllegalStateException
 * while no user id is known.
 */
public interface TrackerHost {

    String getAppUserId();

    void addAppParams(Map<String, Object> params);

    /**
     * Where the events go; null while it is not known yet.
     */
    String getEventsUrl();
}
