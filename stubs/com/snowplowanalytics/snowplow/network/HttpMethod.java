// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): how events go to the
// collector.
package com.snowplowanalytics.snowplow.network;

public enum HttpMethod {
    GET,
    POST
}
