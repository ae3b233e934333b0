// Stands in for the Snowplow Android tracker (com.snowplowanalytics.snowplow): how a tracker's
// emitter batches events: at most emitRange events a request.
package com.snowplowanalytics.snowplow.configuration;

public class EmitterConfiguration implements Configuration {
    private int emitRange = 150;

    public EmitterConfiguration emitRange(int emitRange) {
        this.emitRange = emitRange;
        return this;
    }

    public int getEmitRange() {
        return emitRange;
    }
}
