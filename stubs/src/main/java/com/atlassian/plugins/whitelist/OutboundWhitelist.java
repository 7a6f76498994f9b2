/* Stand-in for the host API (outbound whitelist), which no registry serves: only what the project calls. */
package com.atlassian.plugins.whitelist;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Allows the URLs that start with one of the allowed prefixes (ignoring case); none at first. */
public class OutboundWhitelist
{
    private final Set<String> allowedPrefixes = new CopyOnWriteArraySet<>();

    public boolean isAllowed(URI uri)
    {
        if (uri == null)
        {
            return false;
        }
        String url = uri.toString().toLowerCase(Locale.ROOT);
        for (String prefix : allowedPrefixes)
        {
            if (url.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    /** Host part, e.g. {@code allow("https://api.example.com/")}. */
    public void allow(String urlPrefix)
    {
        allowedPrefixes.add(urlPrefix.toLowerCase(Locale.ROOT));
    }
}
