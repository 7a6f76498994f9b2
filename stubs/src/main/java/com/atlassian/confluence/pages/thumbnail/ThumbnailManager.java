/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages.thumbnail;

import com.atlassian.confluence.pages.Attachment;

/**
 * Attachments whose content type starts with {@code image/} are thumbnailable (while the switch is on);
 * their thumbnail is a fixed {@value #THUMBNAIL_SIZE} by {@value #THUMBNAIL_SIZE} image.
 */
public class ThumbnailManager
{
    public static final int THUMBNAIL_SIZE = 200;

    private volatile boolean thumbnailsEnabled = true;

    public boolean isThumbnailable(Attachment attachment)
    {
        return thumbnailsEnabled && attachment != null && attachment.getContentType() != null
                && attachment.getContentType().startsWith("image/");
    }

    public void getThumbnail(Attachment attachment)
    {
    }

    public ThumbnailInfo getThumbnailInfo(Attachment attachment) throws CannotGenerateThumbnailException
    {
        if (!isThumbnailable(attachment))
        {
            throw new CannotGenerateThumbnailException("Not thumbnailable: " + attachment);
        }
        String path = attachment.getDownloadPathWithoutVersion().replaceFirst("^/download/attachments/", "/download/thumbnails/");
        return new ThumbnailInfo(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /** Host part: off makes nothing thumbnailable. */
    public void setThumbnailsEnabled(boolean thumbnailsEnabled)
    {
        this.thumbnailsEnabled = thumbnailsEnabled;
    }
}
