/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.plugin.services;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity templates loaded from the classpath (Apache Velocity). */
public class VelocityHelperService
{
    private final VelocityEngine engine;

    public VelocityHelperService()
    {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    /** {@code templatePath} is a classpath resource path, e.g. {@code org/example/page.vm}. */
    public String getRenderedTemplate(String templatePath, Map<String, Object> contextMap)
    {
        Template template = engine.getTemplate(templatePath, "UTF-8");
        StringWriter writer = new StringWriter();
        template.merge(new VelocityContext(contextMap == null ? new HashMap<>() : new HashMap<>(contextMap)), writer);
        return writer.toString();
    }
}
