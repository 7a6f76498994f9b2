/* Stand-in for the host API (application links), which no registry serves: only what the project calls. */
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLinkService
{
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    public Iterable<ApplicationLink> getApplicationLinks()
    {
        return new ArrayList<>(links);
    }

    /** Host part: adds a link. */
    public void addApplicationLink(ApplicationLink link)
    {
        links.add(link);
    }
}
