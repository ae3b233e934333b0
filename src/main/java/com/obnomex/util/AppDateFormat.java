package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date format for the dates the servers send and the app stores. The locale is fixed, so parsing
 * and formatting never depend on the device language.
 */
public class AppDateFormat extends SimpleDateFormat {

    public AppDateFormat(String pattern) {
        super(pattern, Locale.US);
    }
}
