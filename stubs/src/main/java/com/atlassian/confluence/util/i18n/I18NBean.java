/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from the properties bundle {@code i18n} on the classpath ({@code i18n.properties} and its
 * locale variants). A missing bundle or key gives the key itself. Arguments are filled in with
 * {@link MessageFormat} (so a quote in a text that takes arguments is written twice); a text asked
 * for without arguments is given as it stands.
 */
public class I18NBean
{
    public static final String BUNDLE = "i18n";

    private final Locale locale;

    public I18NBean(Locale locale)
    {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public String getText(String key)
    {
        return translate(locale, key, null);
    }

    public String getText(String key, Object[] arguments)
    {
        return translate(locale, key, arguments);
    }

    public String getText(String key, List<?> arguments)
    {
        return translate(locale, key, arguments == null ? null : arguments.toArray());
    }

    /** The lookup that every i18n stand-in uses. */
    public static String translate(Locale locale, String key, Object[] arguments)
    {
        if (key == null)
        {
            return null;
        }
        String text;
        try
        {
            text = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
        if (arguments == null)
        {
            return text;
        }
        try
        {
            return new MessageFormat(text, locale).format(arguments);
        }
        catch (IllegalArgumentException e)
        {
            return text;
        }
    }
}
