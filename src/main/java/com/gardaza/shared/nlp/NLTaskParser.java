/*
 * Names the keys under which a task parse result stores its fields, and supplies a
 * language-specific task parser. Both static methods take the language from the "appLanguage"
 * preference, and use the device locale's language when that preference is empty.
 * currentLanguageParser hands back the English parser instance. hasCurrentLanguageParser says
 * whether the resolved language is English, so callers can check it before parsing.
 */
package com.gardaza.shared.nlp;

import android.content.Context;
import android.text.TextUtils;

import com.gardaza.prefs.Prefs;
import com.gardaza.shared.nlp.english.NLTaskParser_en;

import java.util.Locale;

public class NLTaskParser extends NLParser {

    /**
     * Several key strings equal the event parser's, such as "startDate", "duration" and "tags", so
     * a result map can be read with either class's constants for those fields.
     */
    public static final String NLP_TASK_START_DATE_KEY = "startDate";
    public static final String NLP_TASK_START_DATE_HAS_TIME_KEY = "startDateHasTime";
    public static final String NLP_TASK_DUE_DATE_KEY = "dueDate";
    public static final String NLP_TASK_DUE_DATE_HAS_TIME_KEY = "dueDateHasTime";
    public static final String NLP_TASK_DURATION_KEY = "duration";

    public static final String NLP_TASK_BREAKFAST_KEY = "breakfast";
    public static final String NLP_TASK_LUNCH_KEY = "lunch";
    public static final String NLP_TASK_DINNER_KEY = "dinner";
    public static final String NLP_TASK_LOCATION_KEY = "location";

    public static final String NLP_TASK_CONTEXT_KEY = "context";
    public static final String NLP_TASK_PROJECT_KEY = "project";
    public static final String NLP_TASK_TAGS_KEY = "tags";

    public static final String NLP_TASK_DESCRIPTION_KEY = "description";
    public static final String NLP_TASK_REPEAT_FREQUENCY_KEY = "repeatFrequency";
    public static final String NLP_TASK_REPEAT_INTERVAL_KEY = "repeatInterval";

    public static NLTaskParser currentLanguageParser(Context context) {
        String currentLang = Prefs.getInstance(context).getString("appLanguage");
        if (TextUtils.isEmpty(currentLang)) {
            currentLang = Locale.getDefault().getLanguage();
        }

        // only English is supported for now
        return NLTaskParser_en.getInstance();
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
