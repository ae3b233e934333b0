package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app message.
 *
 * <p>Each message has an id, a text, a format, a type, a confirmation and a sync state, and may
 * optionally carry a "resend" time-out.</p>
 */
public class InappMessage implements Parcelable {

    private JSONObject json;
    private int id;
    private String messageText;
    private String format;
    private String type;
    private boolean confirmed;
    private boolean sync;

    private File indexFile;

    /**
     * id, msg, format and type are required: a missing one rethrows the JSONException unchecked.
     * The object is kept, so toJson returns it with any extra keys.
     */
    InappMessage(JSONObject json) {
        try {
            this.json = json;

            this.id = json.getInt("id");
            this.messageText = json.getString("msg");
            this.format = json.getString("format");
            this.type = json.getString("type");
            this.confirmed = json.optBoolean("confirmed", false);
            this.sync = json.optBoolean("sync", false);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads in the exact order writeToParcel writes. If the JSON fails to parse, json stays null
     * and messageText holds the raw JSON string.
     */
    InappMessage(Parcel in) {
        this.id = in.readInt();
        this.messageText = in.readString();
        try {
            this.json = new JSONObject(messageText);
            this.messageText = json.getString("msg");
        } catch (Throwable e) {
        }
        // the message text follows the JSON and is already contained in it
        in.readString();
        this.format = in.readString();
        this.type = in.readString();
        this.confirmed = in.readByte() == 1;
        this.sync = in.readByte() == 1;
    }

    /**
     * @return The directory where content and resources belonging to this message are stored.
     */
    public File getDirectory() {
        // One folder per message id, under the shared cache directory.
        return new File(InappMessageSync.getCacheDirectory(), "" + this.id);
    }

    /**
     * Resolves the URL for this message. The method will return the local file path if the content is
     * present locally. Otherwise it returns null and, for HTML messages, starts downloading the content.
     *
     * @return The message URL or null
     */
    public String getContentUrl() {
        if (indexFile == null) {
            indexFile = new File(getDirectory(), "index.html");
        }

        // The empty placeholder created below does not count until the download has filled it.
        if (indexFile.exists() && indexFile.length() > 0) {
            return "file://" + indexFile.getAbsolutePath();
        }

        if (type.equals("HTML")) {
            // make sure we download the index file
            try {
                File dir = getDirectory();
                if (!dir.isDirectory()) dir.mkdirs();
                File out = new File(dir, "index.html");
                if (!out.exists()) out.createNewFile();
                App app = App.get();
                // For HTML messages the text is the content URL.
                P4pHttp.RequestBuilder builder = app.getP4pHttp().getRequest(this.messageText);
                builder.setProcessor(new P4pHttp.FileDownloadProcessor(out));
                builder.build().enqueue();
            } catch (Throwable e) {

            }
        }

        return null;
    }

    /**
     * @return The message ID
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return The content of the message. For HTML messages this is a URL, otherwise the text.
     */
    public String getMessageText() {
        return messageText;
    }

    /**
     * @return Retrieves the time-out before a message should be shown again.
     */
    public int getResendAfterHours() {
        // -1 when the message has no backing JSON or the key is absent.
        if (json == null) return -1;
        return json.optInt("resendAfterHours", -1);
    }

    /**
     * Equality and hashCode use only the id, so a fetched copy matches the stored message with the
     * same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InappMessage other = (InappMessage) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public String getType() {
        return type;
    }

    /**
     * @return True if the message has been confirmed
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * @return True if the message has already been synced/confirmed with the backend
     */
    public boolean isSync() {
        return sync;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    /**
     * Writes both the field and the JSON so the stored copy matches; json must be non-null here.
     */
    void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
        try {
            this.json.put("confirmed", confirmed);
        } catch (JSONException e) {
        }
    }

    /**
     * Only the JSON carries this flag; with a null json the call is ignored.
     */
    public void setResend(boolean resend) {
        try {
            this.json.put("resend", resend);
        } catch (Throwable e) {
        }
    }

    void setSync(boolean sync) {
        this.sync = sync;
        try {
            this.json.put("sync", sync);
        } catch (JSONException e) {
        }
    }

    /**
     * Builds from the fields only when no JSON exists; otherwise returns the live backing object,
     * so changes to it change the message.
     */
    public JSONObject toJson() {
        if (json == null) {
            try {
                json = new JSONObject();
                json.put("id", id);
                json.put("msg", messageText);
                json.put("format", format);
                json.put("type", type);
                json.put("confirmed", confirmed);
                json.put("sync", sync);
            } catch (Throwable e) {
            }
        }

        return json;
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + id + ", mMessgeText=" + messageText + ", mFormat=" + format + ", mType=" + type + ", mConfirmed="
                + confirmed + ", mSync=" + sync + "]";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * json must be non-null. The field order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.json.toString());
        dest.writeString(this.messageText);
        dest.writeString(this.format);
        dest.writeString(this.type);
        dest.writeByte((byte) (this.confirmed ? 1 : 0));
        dest.writeByte((byte) (this.sync ? 1 : 0));
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator() {
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
