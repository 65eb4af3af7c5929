package com.norvetix.android.qrad.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;

import java.util.Locale;

/**
 * A helper to wrap a context in another context which is configured to use a specified locale
 */
final class LocaleHelper
{
    private static final String logTag = LocaleHelper.class.getSimpleName() + " ";

    /**
     * @param baseContext the context to wrap, in most cases it's an instance of {@link android.app.Activity}
     * @return a context configured to use the chosen language
     */
    public static Context wrapBaseContext(Context baseContext)
    {   SharedPreferences sharedPref;
        SharedPreferences.Editor  sharedPrefFixer;
        String localeChoice;

        // Ensure there's a value to read
        sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext);
        localeChoice = sharedPref.getString("pk_LanguageChoice", null);
        if (localeChoice == null)
        {   sharedPrefFixer = sharedPref.edit();
            sharedPrefFixer.putString("pk_LanguageChoice", "device");
            // commit is synchronous, so the re-read below sees the stored "device".
            sharedPrefFixer.commit();
        } // if (localeChoice == null)

        localeChoice = sharedPref.getString("pk_LanguageChoice", null);
        if (localeChoice == null) return baseContext;  // For safety - return normal baseContext

        if (localeChoice.equals("device")) return baseContext;  // User wants the default language; no change

        // Below API 17, Configuration.setLocale is unavailable, so the legacy path sets the locale
        // field.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) // 17 / JB
        { return updateLocaleConfigLegacy(baseContext, localeChoice);
        }
        else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)   // Android 7 is VERSION_CODES.N
        { return updateLocaleResources(baseContext, localeChoice);
        }
        else
        { return createLocaleContext(baseContext, localeChoice);
        }
    }  // public static Context wrapBaseContext(Context baseContext)

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context baseContext, String language)
    {   Locale newLocale;
        Configuration config;

        // The stored choice becomes the language part only, with no country.
        newLocale = new Locale(language);
        // This changes the process-wide default locale, which also affects formatting outside this
        // context.
        Locale.setDefault(newLocale);

        // The configuration is changed in place, then copied into the new context.
        config = baseContext.getResources().getConfiguration();
        config.setLocale(newLocale);

        Context newContext = baseContext.createConfigurationContext(config);
        return newContext;
    }  // private static Context createLocaleContext(Context baseContext, String language)

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Context updateLocaleResources(Context context, String language)
    {   Locale newLocale;

        newLocale = new Locale(language);
        Locale.setDefault(newLocale);

        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        configuration.setLocale(newLocale);

        // Changes the existing resources and returns the same context.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return context;
    }  // private static Context updateLocaleResources(Context context, String language)

    /**
     * Null only if wrapBaseContext has not yet stored a value.
     */
    public static String getLanguageChoice(Context baseContext)
    {   SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        return mainPrefs.getString("pk_LanguageChoice", null);
    }

    private static Context updateLocaleConfigLegacy(Context context, String language)
    {   Locale newLocale;
        newLocale = new Locale(language);
        Locale.setDefault(newLocale);
        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        // Direct field assignment, the only option below API 17.
        configuration.locale = newLocale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }  // private static Context updateLocaleConfigLegacy(Context context, String language)
}
