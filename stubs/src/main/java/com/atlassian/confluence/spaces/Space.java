/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

public class Space
{
    private final String key;
    private String name;
    private Page homePage;

    public Space(String key, String name)
    {
        this.key = key;
        this.name = name;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Page getHomePage()
    {
        return homePage;
    }

    public void setHomePage(Page homePage)
    {
        this.homePage = homePage;
    }
}
