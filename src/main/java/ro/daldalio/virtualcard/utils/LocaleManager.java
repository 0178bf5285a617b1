package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app language saved in "prefsFile" under "lang" (the key SerifulStelar.saveState
 * writes). An empty language keeps the device locale.
 */
public class LocaleManager {
    private static final String PREFS = "prefsFile";
    private static final String LANGUAGE_KEY = "lang";

    /**
     * Reads the saved language itself, because the application calls it before its own fields are
     * loaded.
     */
    public static Context setLocale(Context context) {
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, "");
        return updateResources(context, language);
    }

    public static Context setNewLocale(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE_KEY, language).commit();
        return updateResources(context, language);
    }

    /**
     * Updates the context's resources in place and also returns a context configured for the
     * language.
     */
    private static Context updateResources(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
