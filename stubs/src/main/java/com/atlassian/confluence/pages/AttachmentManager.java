/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory attachments: per content and file name a list of versions (oldest first, the last one
 * current), each with its data bytes.
 */
public class AttachmentManager
{
    private final Map<String, List<Attachment>> versions = new HashMap<>();
    private final Map<Attachment, byte[]> data = new IdentityHashMap<>();

    /** The current version, or null. */
    public synchronized Attachment getAttachment(ContentEntityObject content, String fileName)
    {
        if (content == null || fileName == null)
        {
            return null;
        }
        List<Attachment> list = versions.get(key(content, fileName));
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Stores {@code attachment} with the data. With {@code previousVersion} (a clone of the attachment
     * as it was), the clone keeps the old data as a previous version and the attachment becomes the
     * next version.
     */
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream in) throws IOException
    {
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        List<Attachment> list = versions.computeIfAbsent(key(attachment.getContainer(), attachment.getFileName()), k -> new ArrayList<>());
        int index = indexOf(list, attachment);
        if (previousVersion != null && index >= 0)
        {
            data.put(previousVersion, data.remove(attachment));
            list.set(index, previousVersion);
            attachment.setVersion(previousVersion.getVersion() + 1);
        }
        else if (index >= 0)
        {
            list.remove(index);
        }
        else
        {
            attachment.setVersion(list.isEmpty() ? 1 : list.get(list.size() - 1).getVersion() + 1);
        }
        attachment.setPersistent(true);
        list.add(attachment);
        data.put(attachment, bytes);
        if (attachment.getContainer() != null)
        {
            attachment.getContainer().addAttachment(attachment);
        }
    }

    /** Earlier versions, newest first (a new list). */
    public synchronized List<Attachment> getPreviousVersions(Attachment attachment)
    {
        List<Attachment> list = versions.get(key(attachment.getContainer(), attachment.getFileName()));
        List<Attachment> previous = new ArrayList<>();
        if (list != null)
        {
            for (Attachment version : list)
            {
                if (version != attachment && version.getVersion() < attachment.getVersion())
                {
                    previous.add(0, version);
                }
            }
        }
        return previous;
    }

    /** Removes one version. */
    public synchronized void removeAttachmentVersionFromServer(Attachment attachment)
    {
        List<Attachment> list = versions.get(key(attachment.getContainer(), attachment.getFileName()));
        if (list != null)
        {
            int index = indexOf(list, attachment);
            if (index >= 0)
            {
                list.remove(index);
            }
        }
        data.remove(attachment);
    }

    /** Removes the attachment with all its versions. */
    public synchronized void removeAttachmentFromServer(Attachment attachment)
    {
        List<Attachment> list = versions.remove(key(attachment.getContainer(), attachment.getFileName()));
        if (list != null)
        {
            for (Attachment version : list)
            {
                data.remove(version);
            }
        }
        data.remove(attachment);
        if (attachment.getContainer() != null)
        {
            attachment.getContainer().removeAttachment(attachment);
        }
    }

    /** The data of this version, or null. */
    public synchronized InputStream getAttachmentData(Attachment attachment)
    {
        byte[] bytes = attachment == null ? null : data.get(attachment);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** Host part: attaches a new file (or a new version of it) to {@code content}. */
    public Attachment addAttachment(ContentEntityObject content, String fileName, String contentType, byte[] bytes) throws IOException
    {
        Attachment current = getAttachment(content, fileName);
        Attachment attachment = current != null ? current : new Attachment();
        Attachment previous = current != null ? current.clone() : null;
        attachment.setContainer(content);
        attachment.setFileName(fileName);
        attachment.setContentType(contentType);
        attachment.setFileSize(bytes.length);
        saveAttachment(attachment, previous, new ByteArrayInputStream(bytes));
        return attachment;
    }

    private static String key(ContentEntityObject content, String fileName)
    {
        return (content == null ? "-" : content.getIdAsString()) + "/" + fileName;
    }

    private static int indexOf(List<Attachment> list, Attachment attachment)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) == attachment)
            {
                return i;
            }
        }
        return -1;
    }
}
