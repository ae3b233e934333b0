// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): the collector a
// tracker sends its events to.
package com.snowplowanalytics.snowplow.configuration;

import com.snowplowanalytics.snowplow.network.HttpMethod;

public class NetworkConfiguration implements Configuration {
    private final String endpoint;
    private final HttpMethod method;

    public NetworkConfiguration(String endpoint, HttpMethod method) {
        this.endpoint = endpoint;
        this.method = method;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
