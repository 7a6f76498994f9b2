/* Stand-in for the host API (Atlassian license), which no registry serves: only what the project calls. */
package com.atlassian.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host licenses by product key. It holds none unless a test sets one. */
public class LicenseManager
{
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Map<String, License> licenses = new ConcurrentHashMap<>();

    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /** The license of the product (e.g. {@code CONF}), or null. */
    public License getLicense(String productKey)
    {
        return productKey == null ? null : licenses.get(productKey);
    }

    /** Host part (tests only): null removes the license. */
    public void setLicense(String productKey, License license)
    {
        if (license == null)
        {
            licenses.remove(productKey);
        }
        else
        {
            licenses.put(productKey, license);
        }
    }
}
