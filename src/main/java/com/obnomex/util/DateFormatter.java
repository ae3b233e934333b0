package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format with a fixed locale: US unless one is given, so parsing and formatting never depend
 * on the device language.
 */
public class DateFormatter extends SimpleDateFormat {

    public DateFormatter(String pattern) {
        this(pattern, Locale.US);
    }

    public DateFormatter(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
