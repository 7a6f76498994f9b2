/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.message;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.io.Serializable;
import java.util.Locale;

/** Texts from the classpath bundle {@code i18n}, in the JVM's default locale; see {@link I18NBean}. */
public class I18nResolver
{
    public String getText(String key)
    {
        return I18NBean.translate(Locale.getDefault(), key, null);
    }

    public String getText(String key, Serializable... arguments)
    {
        return I18NBean.translate(Locale.getDefault(), key, arguments);
    }
}
