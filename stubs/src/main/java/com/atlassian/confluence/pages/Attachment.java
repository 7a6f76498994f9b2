/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/** One version of a file attached to content; {@link AttachmentManager} keeps the data. */
public class Attachment implements Cloneable
{
    private static final AtomicLong NEXT_ID = new AtomicLong(5000);

    /**
     * Each new attachment takes its id from the counter at construction, so the first one made
     * gets 5001. In Confluence the id is given when the attachment is saved, not when the object
     * is created.
     */
    private long contentId = NEXT_ID.incrementAndGet();
    private ContentEntityObject container;
    private String fileName;
    private String contentType;
    private long fileSize;
    private String versionComment;
    private int version = 1;
    private boolean persistent;

    public Attachment()
    {
    }

    /** True once {@link AttachmentManager#saveAttachment} has stored it. */
    public boolean isPersistent()
    {
        return persistent;
    }

    void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    /** A copy of this version (same id, name, version and fields). */
    @Override
    public Attachment clone()
    {
        try
        {
            return (Attachment) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public long getContentId()
    {
        return contentId;
    }

    public ContentEntityObject getContainer()
    {
        return container;
    }

    public void setContainer(ContentEntityObject container)
    {
        this.container = container;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    public String getVersionComment()
    {
        return versionComment;
    }

    public void setVersionComment(String versionComment)
    {
        this.versionComment = versionComment;
    }

    public int getVersion()
    {
        return version;
    }

    void setVersion(int version)
    {
        this.version = version;
    }

    public String getDownloadPathWithoutVersion()
    {
        long containerId = container == null ? 0 : container.getId();
        return "/download/attachments/" + containerId + "/"
                + URLEncoder.encode(fileName == null ? "" : fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public String getDownloadPath()
    {
        return getDownloadPathWithoutVersion() + "?version=" + version;
    }

    @Override
    public String toString()
    {
        return "Attachment[" + fileName + " v" + version + "]";
    }
}
