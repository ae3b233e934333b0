/*
 * Turns one product type's section of the bundled settings asset into a typed config object.
 * loadConfig reads the whole asset, picks the section for the type's ordinal, and copies its
 * fields into a BrochureConfig or PublicationConfig. Any read or parse failure yields a plain
 * Object instead, so callers cast the result and must handle a mismatch. ProductLauncher's show
 * method then adds the caller's region and query string to a BrochureConfig.
 */
package app.document.launcher;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.types.ProductTypes;

/**
 * Reads product settings from the sollazoServices.json asset. The asset has one section per product
 * type, under "brochure" or "publication".
 */
public class ProductConfigLoader {

    private int productType;
    Activity activity;

    public ProductConfigLoader(Activity activity, int productType) {
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * Returns the asset as UTF-8 text, or null when it cannot be opened or read. The buffer is
     * sized from available and filled by one read.
     */
    private String readConfigJson() {
        try {
            InputStream is = activity.getAssets().open("sollazoServices.json");

            // Read it into a string
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds the brochure section's values; region and queryString are not read from the asset and
     * are filled in by ProductLauncher.show.
     */
    public class BrochureConfig {

        private String apiKey;
        private String kioskUrl;
        private String widgetUrl;
        private String slot;
        private String config;
        private String region;
        private String queryString;

        public String getApiKey() {
            return apiKey;
        }

        public String getConfig() {
            return config;
        }

        public String getSlot() {
            return queryString;
        }

        public String getRegion() {
            return region;
        }

        public String getQueryString() {
            return slot;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setConfig(String config) {
            this.config = config;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setQueryString(String queryString) {
            this.queryString = queryString;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * Fields left unset stay null; slot and config are set only when the asset gives a non-empty
     * string.
     */
    public class PublicationConfig {

        private String apiKey, kioskUrl, widgetUrl, slot, config;

        public String getApiKey() {
            return apiKey;
        }

        public String getConfig() {
            return config;
        }

        public String getSlot() {
            return slot;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setConfig(String config) {
            this.config = config;
        }

        public void setKioskUrl(String kiosKurl) {
            this.kioskUrl = kiosKurl;
        }

        public void setSlot(String slot) {
            this.slot = slot;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * apiKey, hostName, widgetUrl and kioskUrl are required: getString throws JSONException when
     * one is missing, and loadConfig then returns a plain Object. slot and config are optional;
     * optString gives an empty string when a key is absent, and an empty value leaves the field
     * null so the URL builder skips it.
     */
    private BrochureConfig parseBrochureConfig(JSONObject object) throws JSONException {

        BrochureConfig config = new BrochureConfig();

        config.setApiKey(object.getString("apiKey"));
        // required entry, its value is not used
        object.getString("hostName");
        config.setWidgetUrl(object.getString("widgetUrl"));
        config.setKioskUrl(object.getString("kioskUrl"));
        String slot = object.optString("slot");
        if (!slot.isEmpty()) {
            config.setSlot(slot);
        }
        String element = object.optString("config");
        if (!element.isEmpty()) {
            config.setConfig(element);
        }

        return config;
    }

    /**
     * Uses the same required and optional keys as the brochure section, read from the publication
     * section.
     */
    private PublicationConfig parsePublicationConfig(JSONObject object) throws JSONException {

        PublicationConfig config = new PublicationConfig();

        config.setApiKey(object.getString("apiKey"));
        // required entry, its value is not used
        object.getString("hostName");
        config.setWidgetUrl(object.getString("widgetUrl"));
        config.setKioskUrl(object.getString("kioskUrl"));
        String slot = object.optString("slot");
        if (!slot.isEmpty()) {
            config.setSlot(slot);
        }
        String element = object.optString("config");
        if (!element.isEmpty()) {
            config.setConfig(element);
        }

        return config;
    }

    /**
     * Returns a BrochureConfig for ordinal 1 or a PublicationConfig for ordinal 2. A missing
     * asset, malformed JSON, a missing section or required key, or any other ordinal returns the
     * initial plain Object, so the result is never null.
     */
    public Object loadConfig() {
        String jsonString = null;
        JSONObject jsonObject;
        Object config = new Object();

        try {
            jsonString = readConfigJson();
            if (jsonString == null) return config;
            jsonObject = new JSONObject(jsonString);

            switch (ProductTypes.ordinal(productType)) {
                case 1:
                    config = parseBrochureConfig(jsonObject.getJSONObject("brochure"));
                    break;
                case 2:
                    config = parsePublicationConfig(jsonObject.getJSONObject("publication"));
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }
}
