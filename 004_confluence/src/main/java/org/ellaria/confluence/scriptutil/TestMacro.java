/*
 * Renders a diagnostic Confluence macro that echoes its macro and request parameters as bracketed
 * text. The map-based execute strips the first paragraph tags from the body and hands off to
 * ScriptMacro, and the MacroInfo-based execute builds the output. Each value is written as
 * "[label: value], ", and user-supplied strings are HTML-encoded first. Along the way it writes a
 * content property and reads it back, and bumps a per-request counter kept in the request
 * attributes.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.ellaria.confluence.macroutil.ContentPropertyStorage;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macroutil.RequestAttributeStorage;

/**
 * A test Confluence macro that renders its macro and request parameters.
 *
 */
public class TestMacro extends ScriptMacro {
    
    protected final PluginSettingsFactory pluginSettingsFactory;
    protected final UserAccessor userAccessor;

    private final String DELIMITER_PREFIX = "[";

    private final String DELIMITER_POSTFIX = "], ";
    
    /**
     * Package-private, so only code in this package can create it. The first ten services go to
     * ScriptMacro in the order its constructor takes them, and the plugin settings factory and
     * user accessor are kept on this instance.
     */
    TestMacro(
            SettingsManager settingsManager,
            BootstrapManager bootstrapManager, 
            PageTemplateManager pageTemplateManager,
            SpaceManager spaceManager,
            PageManager pageManager,
            PermissionManager permissionManager,
            AttachmentManager attachmentManager,
            LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory,
            XhtmlContent xhtmlContent, 
            PluginSettingsFactory pluginSettingsFactory, 
            UserAccessor userAccessor,
            ClusterManager clusterManager) {
        super(
                settingsManager,
                bootstrapManager,
                pageTemplateManager,
                spaceManager,
                pageManager,
                permissionManager,
                attachmentManager,
                localeManager,
                i18NBeanFactory,
                xhtmlContent);
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userAccessor = userAccessor;
    }

    /* (non-Javadoc)
    * @see com.atlassian.confluence.macro.Macro#execute(
    *      java.util.Map,
    *      java.lang.String,
    *      com.atlassian.confluence.content.render.xhtml.ConversionContext)
    */
    @Override
    public String execute(Map<String,String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
    	// Map.get gives null when testKey is absent, so the log then shows "testKey:null".
    	log.debug("testKey:" + parameters.get("testKey"));
    	// Only the body is changed before the call; the parameter map and conversion context are
    	// passed through as they came.
    	return super.execute(parameters, ScriptUtils.stripFirstParagraphTags(body), conversionContext);
    }
    
    /**
     * This is where the fun stuff happens. This method is called to do the
     * actual rendering of the macro.
     * 
     * @param inMacroInfo  A macroInfo object containing macro parameters, user controlled content and other useful
     *                     information for rendering the macro.
     * @return The rendered Confluence macro markup as an XHTML String.
     * @throws com.atlassian.confluence.macro.MacroExecutionException if there is any problem macro executing.
     */
    @Override
    public String execute(MacroInfo inMacroInfo) throws MacroExecutionException {
        StringBuilder macroMarkup = new StringBuilder();
        
        // All steps share one try, so a failure at any point discards the markup built so far.
        try {
            // Falls back to 1 when intParam is not supplied.
            int intMacroParam = inMacroInfo.getMacroParams().getInteger("intParam", 1);
            log.debug("<<<<<<<<<<<<<START [ {} ]>>>>>>>>>>>>>", intMacroParam);
            log.debug("intParam: {}", intMacroParam);
            macroMarkup.append(DELIMITER_PREFIX + "intParam: " + intMacroParam + DELIMITER_POSTFIX);
            
            String stringMacroParam = inMacroInfo.getMacroParams().getString("stringParam", null);
            log.debug("stringParam: {}", stringMacroParam);
            if (stringMacroParam == null) {
                log.debug("stringParam not given");
            }
            // String.valueOf turns a missing stringParam into the text "null" before encoding, so
            // the output then contains "[stringMacroParam: null], ".
            macroMarkup.append(DELIMITER_PREFIX + "stringMacroParam: " + HtmlUtil.htmlEncode(String.valueOf(stringMacroParam)) + DELIMITER_POSTFIX);
            
            
            Boolean booleanMacroParam = inMacroInfo.getMacroParams().getBoolean("booleanParam", false);
            log.debug("stringParam: {}", booleanMacroParam);
            if (booleanMacroParam != null) {
            	log.debug("booleanParam:{}", booleanMacroParam);
            }
            else {
                log.debug("booleanParam not given");
            }
            // The Boolean is concatenated directly, giving "true" or "false" in the text.
            macroMarkup.append(DELIMITER_PREFIX + "booleanMacroParam: " + booleanMacroParam + DELIMITER_POSTFIX);
          
            
            // Request properties
             	log.debug("Request seesion:{}", inMacroInfo.getSession().getId());
                log.debug("Request Attributes:{}", inMacroInfo.getRequest());
                log.debug("Request :" + ServletContextThreadLocal.getRequest());
                
            	log.debug("Session id:" + ScriptUtils.getSession().getId());
            	log.debug("request bool param:" + inMacroInfo.getRequestParams().getBoolean("boolParam", false));
            	// The request flag is read as boolParam, not booleanParam, and defaults to false.
            	macroMarkup.append(DELIMITER_PREFIX + "booleanRequestParam: " + inMacroInfo.getRequestParams().
            			getBoolean("boolParam", false) + DELIMITER_POSTFIX);
            	
                // This intParam comes from the request parameters, not the macro parameters, so
                // its fallback is 99 rather than the macro's 1.
                log.debug("request intParam :" + inMacroInfo.getRequestParams().getInteger("intParam",99));
            	macroMarkup.append(DELIMITER_PREFIX + "intRequestParam: " + inMacroInfo.getRequestParams().
            			getInteger("intParam",99) + DELIMITER_POSTFIX);
            	
            	
            	log.debug("request doubleParam :" + inMacroInfo.getRequestParams().getDouble("doubleParam",98.05));
            	
            	macroMarkup.append(DELIMITER_PREFIX + "doubleRequestParam: " + inMacroInfo.getRequestParams().
            			getDouble("doubleParam",98.05) + DELIMITER_POSTFIX);

            	log.debug("request stringParam :" + inMacroInfo.getRequestParams().getString("stringParam","test"));
            	// The request string is encoded before output, and "test" is used when stringParam
            	// is absent from the request.
            	macroMarkup.append(DELIMITER_PREFIX + "stringRequestParam: " + HtmlUtil.htmlEncode(inMacroInfo.getRequestParams().
            			getString("stringParam","test")) + DELIMITER_POSTFIX);
            	
            	
            	// Each element is encoded and followed by ", ", and the postfix adds another "],
            	// ". With the a, b, c fallback the segment reads "[stringArrayRequestParam: a, b,
            	// c, ], ".
            	String[] stringParamArray=inMacroInfo.getRequestParams().getStringArray("stringParam",new String[]{"a","b","c"});
            	String arrayParams="";
            	for(String s:stringParamArray)
            	{
            		log.debug("request stringParams :" + s);
            		arrayParams=arrayParams + HtmlUtil.htmlEncode(s) + ", ";

            	}
            	
            	macroMarkup.append(DELIMITER_PREFIX + "stringArrayRequestParam: " + arrayParams + DELIMITER_POSTFIX);
            	
            
                // Storing content properties
                ContentPropertyStorage cps=new ContentPropertyStorage(inMacroInfo.getContent());
                
                
                // Holds the single entry "prop1", which is written to the page's content under
                // TEST_MACRO_PROPERTY on every render.
                HashSet<String> testSet=new HashSet<String>();
                
                testSet.add("prop1");
                
                
                
                cps.setStringSet("TEST_MACRO_PROPERTY", testSet);
                
                // Reads the same key straight back so the loop below can log what was stored.
                Set<String> indexKeySet=cps.getStringSet("TEST_MACRO_PROPERTY",null);
                
                for(String key: indexKeySet)
                {
                  log.debug("key: {}", key);
                
                }
                
            	
            	RequestAttributeStorage storage = inMacroInfo.getRequestAttributes();
                Integer id = null;
                
                // Without request attributes the counter step is skipped and id stays null, so
                // "id:null" is logged.
                if (storage != null) {

                    // unique id per request
                    id = storage.getInteger(this.getClass().getName(), 0) + 1;
                    // The counter is keyed by the class name. The first render in a request reads
                    // the fallback 0 and stores 1, and a second one on the same request stores 2.
                    storage.setInteger(this.getClass().getName(), id);
                }
                
                log.debug("id:" + id);
            
        } catch(Exception e) {
            log.error("Error rendering the test macro", e);
            // Returns the plain word Error in place of any partial output, and the cause goes to
            // the error log.
            return "Error";
        } finally {
            // Runs on both the normal and the error path, so every START line is paired with an
            // END line.
            log.debug("<<<<<<<<<<<<<<<<<<<<<END>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        
        // When no parameters are supplied and the fallbacks apply, the text starts "[intParam: 1],
        // [stringMacroParam: null], [booleanMacroParam: false], ".
        return macroMarkup.toString();
    }

	/**
	 * The body is declared as plain text, which is the body the map-based execute strips before
	 * passing it on.
	 */
	@Override
	public BodyType getBodyType() {
            return Macro.BodyType.PLAIN_TEXT;
	}

	/**
	 * Declares block output, so the macro renders as a block rather than inline.
	 */
	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
}
