/*
 * Wraps one macro invocation: its parameter map, body text and conversion context. The constructor
 * records the context in a per-thread slot so that static code on the same thread can reach it
 * through getCurrentConversionContext, and close clears that slot again. The body is also written
 * into the caller's parameter map under @body, so that map must be mutable.
 */
package org.ellaria.confluence.macroutil;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

public class MacroInfo extends ConfluencePageInfo {

    public static final String MACRO_BODY = "@body";
    private static final ThreadLocal<ConversionContext> CONVERSION_CONTEXT_THREAD_LOCAL = new ThreadLocal<ConversionContext>();

    public static ConversionContext getCurrentConversionContext() {
        return CONVERSION_CONTEXT_THREAD_LOCAL.get();
    }

    private Map<String, String> macroParametersMap;
    private final String body;

    private XhtmlContent xhtmlContent;
    protected ConversionContext conversionContext;
    private MacroParameterStorage macroParameterStorage;

    public MacroInfo(Map<String, String> params, String body, ConversionContext conversionContext) {
        super(conversionContext.getEntity());
        this.macroParametersMap = params;
        this.body = body;
        setConversionContext(conversionContext);
        // This write goes into the caller's own map, so the body becomes one of the parameters
        // that MacroParameterStorage later exposes.
        this.macroParametersMap.put(MACRO_BODY, body);
    }

    public String getMacroBody() {
        return body;
    }

    public MacroParameterStorage getMacroParams() {
        // Built lazily on first call; building it removes indexed entries containing '=' from
        // macroParametersMap, so getMacroParamsMap returns a changed map afterwards.
        if (this.macroParameterStorage == null) {
            this.macroParameterStorage = new MacroParameterStorage(macroParametersMap);
        }
        return this.macroParameterStorage;
    }

    public Map<String, String> getMacroParamsMap() {
        return macroParametersMap;
    }

    public ConversionContext getConversionContext() {
        return conversionContext;
    }

    private void setConversionContext(ConversionContext conversionContext) {
        this.conversionContext = conversionContext;
        CONVERSION_CONTEXT_THREAD_LOCAL.set(conversionContext);
    }

    public XhtmlContent getXhtmlContent() {
        return this.xhtmlContent;
    }

    @Override
    public void close() {
        super.close();
        // The slot is cleared only while it still holds this instance's context, so a context set
        // later by another wrapper on this thread stays in place.
        if (CONVERSION_CONTEXT_THREAD_LOCAL.get() == this.conversionContext) {
            CONVERSION_CONTEXT_THREAD_LOCAL.remove();
        }
        this.conversionContext = null;
    }

}
