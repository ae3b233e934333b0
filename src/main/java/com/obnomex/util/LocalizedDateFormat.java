package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format for text shown to the user: names of days and months come in the given locale's
 * language. Characters that are not pattern letters, such as '*', pass through unchanged.
 */
public class LocalizedDateFormat extends SimpleDateFormat {

    public LocalizedDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
