/*
 * Builds a context wrapper whose resources and layout direction follow a requested language. It
 * copies the base context's configuration, swaps the locale in the copy and creates a context from
 * it.
 */
package sedi.android.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A context whose resources use the chosen language.
 */
public class MyContextWrapper extends ContextWrapper {

    private MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty language leaves the context's own locale.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (TextUtils.isEmpty(language))
            return new MyContextWrapper(context);

        Locale locale = new Locale(language);
        // This also changes the process-wide default locale, so date and number formatting outside
        // this context follows the chosen language too.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return new MyContextWrapper(context.createConfigurationContext(configuration));
    }
}
