/*
 * Immutable holder of one Locale, passed around as a single value.
 */
package com.gartavio.core.helper.wmspanel;

import java.util.Locale;

/**
 * The locale the live screen was opened in.
 */
public class StreamLocale {
    public final Locale locale;

    public StreamLocale(Locale locale) {
        this.locale = locale;
    }
}
