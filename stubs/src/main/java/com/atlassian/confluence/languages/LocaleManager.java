/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/** Every user gets the same locale: the JVM default unless the host part sets one. */
public class LocaleManager
{
    private volatile Locale locale;

    public Locale getLocale(User user)
    {
        Locale chosen = locale;
        return chosen != null ? chosen : Locale.getDefault();
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
}
