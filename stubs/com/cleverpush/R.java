// Stands in for the CleverPush SDK's R class (com.cleverpush.R), which the app's code names for a
// few ids and a string: each field is the app's resource of the same name.
package com.cleverpush;

public final class R {
    public static final class id {
        public static final int cancel_button = net.netzindianer.lr.R.id.cancel_button;
        public static final int content = net.netzindianer.lr.R.id.content;
        public static final int design_bottom_sheet = net.netzindianer.lr.R.id.design_bottom_sheet;
        public static final int icon = net.netzindianer.lr.R.id.icon;
        public static final int item_touch_helper_previous_elevation = net.netzindianer.lr.R.id.item_touch_helper_previous_elevation;
        public static final int scroll_layout = net.netzindianer.lr.R.id.scroll_layout;
        public static final int title = net.netzindianer.lr.R.id.title;
    }

    public static final class string {
        public static final int app_name = net.netzindianer.lr.R.string.app_name;
    }
}
