/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.setup;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Home folders, web-app context path and file path properties, all set by the host part. */
public class BootstrapManager
{
    private volatile String confluenceHome;
    private volatile File localHome;
    private volatile String webAppContextPath = "/confluence";
    private final Map<String, String> filePathProperties = new ConcurrentHashMap<>();

    public String getConfluenceHome()
    {
        return confluenceHome;
    }

    public void setConfluenceHome(String confluenceHome)
    {
        this.confluenceHome = confluenceHome;
    }

    /** May be null. */
    public File getLocalHome()
    {
        return localHome;
    }

    public void setLocalHome(File localHome)
    {
        this.localHome = localHome;
    }

    /** {@code /confluence} unless set; {@code ""} for the root context. */
    public String getWebAppContextPath()
    {
        return webAppContextPath;
    }

    public void setWebAppContextPath(String webAppContextPath)
    {
        this.webAppContextPath = webAppContextPath;
    }

    /** E.g. {@code struts.multipart.saveDir}; null when not set. */
    public String getFilePathProperty(String key)
    {
        return filePathProperties.get(key);
    }

    public void setFilePathProperty(String key, String path)
    {
        if (path == null)
        {
            filePathProperties.remove(key);
        }
        else
        {
            filePathProperties.put(key, path);
        }
    }
}
