/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The context a macro is rendered in: the page context, properties and the output type. */
public class ConversionContext
{
    private final PageContext pageContext;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private volatile String outputType = ConversionContextOutputType.DISPLAY.value();

    /** A context without a page. */
    public ConversionContext()
    {
        this(null);
    }

    public ConversionContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public ContentEntityObject getEntity()
    {
        return pageContext == null ? null : pageContext.getEntity();
    }

    public PageContext getPageContext()
    {
        return pageContext;
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /** A null value removes the property. */
    public void setProperty(String key, Object value)
    {
        if (value == null)
        {
            properties.remove(key);
        }
        else
        {
            properties.put(key, value);
        }
    }

    public String getPropertyAsString(String key)
    {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }

    public String getOutputType()
    {
        return outputType;
    }

    /** Host part: e.g. {@code ConversionContextOutputType.PREVIEW.value()}. */
    public void setOutputType(String outputType)
    {
        this.outputType = outputType;
    }
}
