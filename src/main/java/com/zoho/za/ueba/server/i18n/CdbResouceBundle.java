package com.zoho.za.ueba.server.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the change-database tool, which runs without the server. A key missing from the
 * bundle files is shown as the key itself rather than failing the window.
 */
public class CdbResouceBundle extends ResourceBundle {

    private final ResourceBundle bundle;
    private final Locale locale;

    /**
     * bundle may be null when no bundle file was found; every key then shows as itself.
     */
    CdbResouceBundle(ResourceBundle bundle, Locale locale) {
        this.bundle = bundle;
        this.locale = locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        // With a null bundle, every key falls straight to the key itself.
        if (bundle != null) {
            try {
                return bundle.getObject(key);
            } catch (MissingResourceException e) {
                // falls through to the key
            }
        }
        // Because this never returns null, getObject never throws for a missing key, and a parent
        // bundle is never consulted.
        return key;
    }

    @Override
    public Enumeration<String> getKeys() {
        // The keys of the wrapped bundle only; this class adds none of its own.
        return bundle != null ? bundle.getKeys() : Collections.emptyEnumeration();
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
