package com.zoho.za.ueba.server.i18n;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's translated texts. Server texts come from the class-path bundles
 * i18n/ApplicationResources[_xx_YY].properties, then the framework's i18n/ADSResources (the base
 * names of I18N); the web client's texts from i18n/JSApplicationResources; the change-database
 * tool's from i18n/ChangeDBResources, then the server texts. The locales offered are those of
 * I18NUtil; per-locale table columns are named with the suffix "_xx_YY", e.g. CARD_NAME_en_US.
 */
public class UEBAI18N extends I18N {

    /**
     * Locale string of the default locale, whose columns always exist.
     */
    public static final String LOCALE_ENGLISH = "en_US";

    public static final String JS_BUNDLE = "i18n.JSApplicationResources";

    public static final String CDB_BUNDLE = "i18n.ChangeDBResources";

    private static final Locale DEFAULT_LOCALE = Locale.US;

    /**
     * volatile keeps another thread in getInstance from seeing a partly built instance through the
     * unlocked first check.
     */
    private static volatile UEBAI18N instance = null;

    private final Map<Locale, ADSResourceBundle> jsBundles = new ConcurrentHashMap<>();

    private UEBAI18N() {
        super();
    }

    public static UEBAI18N getInstance() {
        if (instance == null) {
            synchronized (UEBAI18N.class) {
                if (instance == null) {
                    instance = new UEBAI18N();
                }
            }
        }
        return instance;
    }

    /**
     * For start-up tasks and stand-alone tools that run before the web layer. Bundles come from the
     * class path alone, so this is the same instance; a user's locale that cannot be read yet
     * falls back to the server's default.
     */
    public static UEBAI18N getInitInstance() {
        return getInstance();
    }

    /**
     * The bundle of the offered locale closest to the given one (see getSupportedLocale). The
     * request, user and default getBundle variants of I18N all come through here.
     */
    @Override
    public ADSResourceBundle getBundle(Locale locale) {
        // Every locale is narrowed to an offered one first, so the bundles super builds are only
        // for offered locales or en_US.
        return super.getBundle(getSupportedLocale(locale));
    }

    /**
     * The texts of the web client for the request's locale, as one JSON object of key to text.
     */
    public JSONObject getJSBundle(HttpServletRequest request) {
        Locale locale = getSupportedLocale(I18NUtil.getLocale(request));
        // The cache is keyed by the narrowed locale, so it holds at most one bundle per offered
        // locale.
        ADSResourceBundle jsBundle = jsBundles.get(locale);
        // The get and the put are not one step. Two requests may both build a bundle, and the
        // later put is the one kept.
        if (jsBundle == null) {
            jsBundle = new ADSResourceBundle(locale, JS_BUNDLE);
            jsBundles.put(locale, jsBundle);
        }
        JSONObject texts = new JSONObject();
        Enumeration<String> keys = jsBundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            texts.put(key, jsBundle.getString(key));
        }
        return texts;
    }

    /**
     * One bundle per offered locale, keyed by locale string, e.g. "en_US".
     */
    public Map<String, ADSResourceBundle> getLocalesRb() {
        Map<String, ADSResourceBundle> localesRb = new LinkedHashMap<>();
        for (Locale locale : getOfferedLocales()) {
            localesRb.put(toLocaleString(locale), getBundle(locale));
        }
        return localesRb;
    }

    /**
     * Texts of the change-database tool. A key found in no bundle shows as itself.
     */
    public CdbResouceBundle getCdbBundle(Locale locale) {
        Locale supported = getSupportedLocale(locale);
        String[] baseNames = getBaseNames();
        // ChangeDBResources is put ahead of the server base names, so its texts come before
        // theirs. Two base names give an array of three.
        String[] cdbBaseNames = new String[baseNames.length + 1];
        cdbBaseNames[0] = CDB_BUNDLE;
        System.arraycopy(baseNames, 0, cdbBaseNames, 1, baseNames.length);
        return new CdbResouceBundle(new ADSResourceBundle(supported, cdbBaseNames), supported);
    }

    /**
     * Column suffixes of the offered locales, each with its leading underscore, e.g. "_en_US".
     */
    public static List<String> getLocalesList() {
        List<String> localesList = new ArrayList<>();
        for (Locale locale : getOfferedLocales()) {
            // The suffix copies toLocaleString, so an offered locale with an empty country gives a
            // trailing underscore, e.g. "_fr_".
            localesList.add("_" + toLocaleString(locale));
        }
        return localesList;
    }

    /**
     * The column itself followed by its per-locale columns, e.g. CARD_NAME gives CARD_NAME,
     * CARD_NAME_en_US and one more per offered locale. Callers write a name into all of them, or
     * drop the first when they write the plain column apart (UEBAComponentsSync).
     */
    public static List<String> getLocaleColumnsList(String columnName) {
        List<String> columns = new ArrayList<>();
        columns.add(columnName);
        for (String suffix : getLocalesList()) {
            columns.add(columnName + suffix);
        }
        return columns;
    }

    /**
     * Locale string of the offered locale closest to the given one, e.g. "en_US" for English.
     */
    public static String getLocaleString(Locale locale) {
        return toLocaleString(getSupportedLocale(locale));
    }

    /**
     * The offered locale with the same language and country; else the first offered with the same
     * language; else en_US. A locale made from a whole locale string, e.g. new Locale("en_US") as
     * alert profiles store it, is read as that string.
     */
    public static Locale getSupportedLocale(Locale locale) {
        if (locale == null) {
            return DEFAULT_LOCALE;
        }
        // new Locale("en_US") keeps the whole lower-cased string "en_us" as its language and has
        // no country, so it is parsed again as a locale string.
        if (locale.getCountry().isEmpty() && (locale.getLanguage().contains("_") || locale.getLanguage().contains("-"))) {
            locale = I18NUtil.getLocale(locale.getLanguage());
        }
        List<Locale> offered = getOfferedLocales();
        for (Locale candidate : offered) {
            // An exact language-and-country match is tried first, so en_GB is not taken for en_US
            // when both are offered.
            if (candidate.getLanguage().equals(locale.getLanguage()) && candidate.getCountry().equals(locale.getCountry())) {
                return candidate;
            }
        }
        // Otherwise the order of the settings decides: en_AU gets whichever English locale is
        // listed first.
        for (Locale candidate : offered) {
            if (candidate.getLanguage().equals(locale.getLanguage())) {
                return candidate;
            }
        }
        // Nothing offered shares the language, so the result is en_US whether or not it is
        // offered.
        return DEFAULT_LOCALE;
    }

    /**
     * The locale the user chose, or the server's default when the user follows the browser or the
     * choice cannot be read; always an offered one.
     */
    public static Locale getUserLocale(Long userId) {
        // Set before the lookup so that a failed lookup leaves the server's default.
        Locale locale = Locale.getDefault();
        try {
            locale = I18NUtil.getLocale(I18NUtil.getLocaleId(userId), Locale.getDefault());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return getSupportedLocale(locale);
    }

    /**
     * The languages a user can choose, for the personalize page: LOCALE_ID, LANGUAGE, COUNTRY and
     * DISPLAY_NAME, the name shown in the bundle's language. The first entry ("--") stands for the
     * browser's language.
     */
    public static JSONArray languageList(ADSResourceBundle rb) {
        // A null bundle, or one without a locale, names the languages in en_US.
        Locale displayLocale = rb != null && rb.getLocale() != null ? rb.getLocale() : DEFAULT_LOCALE;
        JSONArray languages = new JSONArray();
        JSONArray localeSettings = I18NUtil.getLocaleSettings();
        for (int i = 0; i < localeSettings.length(); i++) {
            JSONObject localeInfo = localeSettings.getJSONObject(i);
            // An entry with no LANGUAGE is read as "--", the browser entry, and keeps its stored
            // DISPLAY_NAME.
            String language = localeInfo.optString("LANGUAGE", "--");
            String country = localeInfo.optString("COUNTRY", "");
            JSONObject entry = new JSONObject();
            entry.put("LOCALE_ID", localeInfo.opt("LOCALE_ID"));
            entry.put("LANGUAGE", language);
            entry.put("COUNTRY", country);
            // Other entries are named in the display locale; with en_US, de and DE show as "German
            // (Germany)".
            entry.put("DISPLAY_NAME", language.equals("--") ? localeInfo.optString("DISPLAY_NAME", "--") : new Locale(language, country).getDisplayName(displayLocale));
            languages.put(entry);
        }
        return languages;
    }

    /**
     * The locales of I18NUtil's settings, skipping the "--" (browser) entry; en_US alone when the
     * settings cannot be read.
     */
    private static List<Locale> getOfferedLocales() {
        List<Locale> locales = new ArrayList<>();
        try {
            JSONArray localeSettings = I18NUtil.getLocaleSettings();
            for (int i = 0; i < localeSettings.length(); i++) {
                JSONObject localeInfo = localeSettings.getJSONObject(i);
                // get throws when LANGUAGE or COUNTRY is absent. That ends the loop, and the
                // locales read so far are kept.
                String language = localeInfo.get("LANGUAGE").toString();
                String country = localeInfo.get("COUNTRY").toString();
                if (!language.equals("--")) {
                    locales.add(new Locale(language, country));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Guarantees at least one locale, so the lookups above always have a candidate.
        if (locales.isEmpty()) {
            locales.add(DEFAULT_LOCALE);
        }
        return locales;
    }

    private static String toLocaleString(Locale locale) {
        // Locale.US gives "en_US". An empty country leaves a trailing underscore, e.g. "fr_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
