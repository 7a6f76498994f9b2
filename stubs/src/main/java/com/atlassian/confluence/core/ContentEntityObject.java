/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** A piece of content with an id, a title, attachments and string properties. */
public class ContentEntityObject
{
    private static final AtomicLong NEXT_ID = new AtomicLong(1000);

    private long id = NEXT_ID.incrementAndGet();
    private String title;
    private final List<Attachment> attachments = new CopyOnWriteArrayList<>();
    private final ContentProperties properties = new ContentProperties();

    public long getId()
    {
        return id;
    }

    /** Host part: ids are given out in order; this sets a chosen one. */
    public void setId(long id)
    {
        this.id = id;
    }

    public String getIdAsString()
    {
        return String.valueOf(id);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDisplayTitle()
    {
        return title;
    }

    public String getUrlPath()
    {
        return "/pages/viewpage.action?pageId=" + id;
    }

    public ContentProperties getProperties()
    {
        return properties;
    }

    public void addAttachment(Attachment attachment)
    {
        if (!attachments.contains(attachment))
        {
            attachments.add(attachment);
        }
    }

    public void removeAttachment(Attachment attachment)
    {
        attachments.remove(attachment);
    }

    public List<Attachment> getAttachments()
    {
        return new ArrayList<>(attachments);
    }
}
