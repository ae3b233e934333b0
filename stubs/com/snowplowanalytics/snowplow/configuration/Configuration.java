// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): a part of a tracker's
// configuration.
package com.snowplowanalytics.snowplow.configuration;

public interface Configuration {
}
