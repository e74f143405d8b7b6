/*
 * Turns a three-letter language code into a Locale, first through a small hand-picked table and
 * then through a table built from every language Locale reports; each table is built lazily on the
 * first lookup that needs it.
 */
package eu.inmite.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class is designed to find Locale based on ISO3 language code.
 */
public class LocaleUtils {

    private static Map<String, String> localesMap;
    private static Map<String, String> localesMapMostUsed;

    private static void initLanguageCodeMapping() {
        String[] lngIso2 = Locale.getISOLanguages();
        localesMap = new HashMap<String, String>(lngIso2.length);
        for (String iso2 : lngIso2) {
            Locale loc = new Locale(iso2);
            // Keys are the three-letter codes Locale reports and values the two-letter ones, e.g.
            // a locale built from "en" stores "eng" -> "en".
            localesMap.put(loc.getISO3Language(), loc.getLanguage());
        }
    }

    private static void initMostUsedLanguageCodeMapping() {
        localesMapMostUsed = new HashMap<String, String>();
        // use most commonly used languages
        localesMapMostUsed.put("cze", "cs");
        localesMapMostUsed.put("slo", "sk");
        localesMapMostUsed.put("eng", "en");
        localesMapMostUsed.put("rum", "ro");
    }

    public static Locale findLanguageByISO3Code(String iso3Code) {
        if (localesMapMostUsed == null) {
            initMostUsedLanguageCodeMapping();
        }
        // The hand-picked table is checked first, so "cze" yields a Locale for "cs" without ever
        // building the full table.
        String iso2Code = localesMapMostUsed.get(iso3Code);
        Locale loc = null;
        if (iso2Code != null) {
            loc = new Locale(iso2Code);
        } else {
            if (localesMap == null) {
                initLanguageCodeMapping();
            }
            iso2Code = localesMap.get(iso3Code);
            if (iso2Code != null) {
                loc = new Locale(iso2Code);
            }
        }
        // Returns null when neither table holds the code, including for a null argument.
        return loc;
    }
}
