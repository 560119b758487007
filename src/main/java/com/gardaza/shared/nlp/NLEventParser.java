/*
 * Names the keys under which an event parse result stores its fields, and supplies a
 * language-specific event parser. Both static methods take the language from the "appLanguage"
 * preference, and use the device locale's language when that preference is empty.
 * currentLanguageParser hands back the English parser instance. hasCurrentLanguageParser says
 * whether the resolved language is English, so callers can check it before parsing.
 */
package com.gardaza.shared.nlp;

import android.content.Context;
import android.text.TextUtils;

import com.gardaza.prefs.Prefs;
import com.gardaza.shared.nlp.english.NLEventParser_en;

import java.util.Locale;

public class NLEventParser extends NLParser {

    public static final String NLP_EVENT_START_DATE_KEY = "startDate";
    public static final String NLP_EVENT_START_DATE_HAS_TIME_KEY = "startDateHasTime";
    public static final String NLP_EVENT_DURATION_KEY = "duration";
    public static final String NLP_EVENT_END_DATE_KEY = "endDate";
    public static final String NLP_EVENT_END_DATE_HAS_TIME_KEY = "endDateHasTime";

    public static final String NLP_EVENT_LUNCH_KEY = "lunch";
    public static final String NLP_EVENT_BREAKFAST_KEY = "breakfast";
    public static final String NLP_EVENT_DINNER_KEY = "dinner";
    public static final String NLP_EVENT_LOCATION_KEY = "location";

    public static final String NLP_EVENT_TAGS_KEY = "tags";
    public static final String NLP_EVENT_CALENDAR_KEY = "calendar";
    public static final String NLP_EVENT_DESCRIPTION_KEY = "description";
    public static final String NLP_EVENT_REPEAT_FREQUENCY_KEY = "repeatFrequency";
    public static final String NLP_EVENT_REPEAT_INTERVAL_KEY = "repeatInterval";

    public static NLEventParser currentLanguageParser(Context context) {
        String currentLang = Prefs.getInstance(context).getString("appLanguage");
        if (TextUtils.isEmpty(currentLang)) {
            currentLang = Locale.getDefault().getLanguage();
        }

        // only English is supported for now
        return NLEventParser_en.getInstance();
    }

    /**
     * The comparison is exact, so only the bare code "en" passes; a stored value with a region
     * part, such as "en_US", gives false.
     */
    public static boolean hasCurrentLanguageParser(Context context) {
        String currentLang = Prefs.getInstance(context).getString("appLanguage");
        if (TextUtils.isEmpty(currentLang)) {
            currentLang = Locale.getDefault().getLanguage();
        }

        // only English is supported for now
        return currentLang.equals("en");
    }

}
