/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages.thumbnail;

public class ThumbnailInfo
{
    private final String thumbnailUrlPath;
    private final int thumbnailWidth;
    private final int thumbnailHeight;

    public ThumbnailInfo(String thumbnailUrlPath, int thumbnailWidth, int thumbnailHeight)
    {
        this.thumbnailUrlPath = thumbnailUrlPath;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    public String getThumbnailUrlPath()
    {
        return thumbnailUrlPath;
    }

    public int getThumbnailWidth()
    {
        return thumbnailWidth;
    }

    public int getThumbnailHeight()
    {
        return thumbnailHeight;
    }
}
