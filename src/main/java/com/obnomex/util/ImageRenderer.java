/*
 * Stores a layout resource id that is given once to fromLayout: the Builder keeps it, and build()
 * passes it into a new renderer whose field is final.
 */
package com.obnomex.util;

/**
 * Renders a layout resource to images. Built through fromLayout(..).build().
 */
public class ImageRenderer {

    protected final int layoutRes;

    protected ImageRenderer(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public static Builder fromLayout(int layoutRes) {
        return new Builder(layoutRes);
    }

    public static class Builder {
        protected final int layoutRes;

        protected Builder(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        /**
         * Each call returns a new renderer with the same id, so one builder can make several.
         */
        public ImageRenderer build() {
            return new ImageRenderer(layoutRes);
        }
    }
}
