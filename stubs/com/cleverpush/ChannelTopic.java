// Stands in for the CleverPush SDK (com.cleverpush): a topic of the push channel that a subscription
// can follow.
package com.cleverpush;

import java.util.Map;

public class ChannelTopic {
    private final String id;
    private final String name;
    private final Map<String, Object> customData;

    public ChannelTopic(String id, String name, Map<String, Object> customData) {
        this.id = id;
        this.name = name;
        this.customData = customData;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public String toString() {
        return "ChannelTopic(" + id + ", " + name + ")";
    }
}
