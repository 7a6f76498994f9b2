/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;

public final class HtmlUtil
{
    private HtmlUtil()
    {
    }

    /** HTML 4 escapes (commons-text); null gives "". */
    public static String htmlEncode(String text)
    {
        return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
    }

    /** {@link URLEncoder} with UTF-8; null gives "". */
    public static String urlEncode(String text)
    {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
