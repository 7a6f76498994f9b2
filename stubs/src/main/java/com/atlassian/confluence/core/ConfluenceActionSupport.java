/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Base of web actions: result names, action errors and messages, and texts from the i18n bundle. */
public class ConfluenceActionSupport
{
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";

    private final List<String> actionErrors = Collections.synchronizedList(new ArrayList<>());
    private final List<String> actionMessages = Collections.synchronizedList(new ArrayList<>());

    public ConfluenceActionSupport()
    {
    }

    public String input() throws Exception
    {
        return INPUT;
    }

    public void addActionError(String message)
    {
        actionErrors.add(message);
    }

    public void addActionMessage(String message)
    {
        actionMessages.add(message);
    }

    public List<String> getActionErrors()
    {
        return new ArrayList<>(actionErrors);
    }

    public List<String> getActionMessages()
    {
        return new ArrayList<>(actionMessages);
    }

    public String getText(String key)
    {
        return I18NBean.translate(getLocale(), key, null);
    }

    public String getText(String key, List<?> arguments)
    {
        return I18NBean.translate(getLocale(), key, arguments == null ? null : arguments.toArray());
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }
}
