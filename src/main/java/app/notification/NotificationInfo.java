/*
 * Carries the title, description and parsed action of a notification that were read from intent
 * extras.
 */
package app.notification;

import android.content.Intent;

import org.json.JSONObject;

public class NotificationInfo {
    public final String title;
    public final String description;
    public final JSONObject actionJson;

    NotificationInfo(final Intent intent, final String title, final String description, final String json_action){
        this.title = title;
        this.description = description;
        JSONObject aj = null;
        // Strings shorter than two characters are skipped, and any parse failure leaves actionJson
        // null; for example, "{}" gives an empty object while "x" gives null.
        if(json_action != null && json_action.length() > 1){
            try {
                aj = new JSONObject(json_action);
            }catch (Throwable excap){
                //do nothing
            }
        }
        this.actionJson = aj;
    }

    @Override
    public String toString() {
        return "NotificationInfo{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", actionJson=" + actionJson +
                '}';
    }
}
