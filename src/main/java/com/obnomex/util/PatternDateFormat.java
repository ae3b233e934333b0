package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format for fixed numeric patterns such as "yyyy-MM-dd HH:mm:ss". The locale is fixed, so
 * parsing and formatting never depend on the device language.
 */
public class PatternDateFormat extends SimpleDateFormat {

    public PatternDateFormat(String pattern) {
        super(pattern, Locale.US);
    }
}
