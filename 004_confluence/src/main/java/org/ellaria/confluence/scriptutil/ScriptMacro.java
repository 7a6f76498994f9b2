/*
 * Abstract base for Confluence macros that load script or data text from several sources and hand
 * the work to subclasses. The Confluence entry point wraps each call in a MacroInfo, passes it to
 * the subclass's execute(MacroInfo) and closes it afterwards. Data parameters are classified by
 * ScriptUtils.getResourceType and resolved from a file under the Confluence home script folder, a
 * page template, a page attachment, or a URL. URLs are fetched either through URLConnection or
 * through the SAL request factory. Settings come from a ProfileHelper when one is given, otherwise
 * from the macro parameters, and failures surface as MacroExecutionException with localized text
 * looked up under the i18nKey prefix.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public abstract class ScriptMacro implements Macro {
    /**
     * The logger is created for the runtime class, so log lines carry the concrete macro's name
     * rather than this base class.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    protected final SettingsManager settingsManager;
    protected final BootstrapManager bootstrapManager;
    protected final PageTemplateManager templateManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final PermissionManager permissionManager;
    protected final AttachmentManager attachmentManager;
    protected final LocaleManager localeManager;
    protected final I18NBeanFactory i18NBeanFactory;
    protected final XhtmlContent xhtmlContent;
    /**
     * Not final because only the second constructor assigns it; with the first constructor it
     * stays null, and getUrlStreamWithJVMProxy reads this field.
     */
    protected NonMarshallingRequestFactory<Request<?, Response>> requestFactory;

    /**
     * Wiring for macros that fetch URLs only through URLConnection; requestFactory is left unset
     * here.
     */
    public ScriptMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
                       PageTemplateManager templateManager, SpaceManager spaceManager,
                       PageManager pageManager, PermissionManager permissionManager,
                       AttachmentManager attachmentManager, LocaleManager localeManager,
                       I18NBeanFactory i18NBeanFactory, XhtmlContent xhtmlContent) {

        this.settingsManager = settingsManager;
        this.bootstrapManager = bootstrapManager;
        this.templateManager = templateManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.attachmentManager = attachmentManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Same wiring plus the SAL request factory; the raw NonMarshallingRequestFactory parameter is
     * assigned to the generic field as an unchecked conversion.
     */
    public ScriptMacro(
        SettingsManager settingsManager, BootstrapManager bootstrapManager,
        PageTemplateManager templateManager, SpaceManager spaceManager,
        PageManager pageManager, PermissionManager permissionManager,
        AttachmentManager attachmentManager, LocaleManager localeManager,
        I18NBeanFactory i18NBeanFactory, XhtmlContent xhtmlContent,
        NonMarshallingRequestFactory requestFactory) {
        this.settingsManager = settingsManager;
        this.bootstrapManager = bootstrapManager;
        this.templateManager = templateManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.attachmentManager = attachmentManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.xhtmlContent = xhtmlContent;
        this.requestFactory = requestFactory;
        }

    /**
     * Subclass hook that does the real rendering with the MacroInfo built by createMacroInfo; the
     * caller closes that MacroInfo after this returns or throws.
     */
    protected abstract String execute(MacroInfo macroInfo) throws MacroExecutionException;

    /**
     * Prefix for every message key built in this class, taken from the package of the runtime
     * class, so a subclass in another package looks keys up as "<its
     * package>.error.space-not-found" and so on.
     */
    public final String i18nKey = this.getClass().getPackage().getName();

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
        // If building the MacroInfo throws, nothing exists yet and no close is attempted.
        MacroInfo macroInfo = createMacroInfo(parameters, body, conversionContext);
        try {
            return execute(macroInfo);
        }
        finally {
            // Runs whether the subclass returned or threw, so whatever MacroInfo holds is released
            // on every path once it was created.
            closeMacroInfo(macroInfo);
        }
    }

    /**
     * Overridable factory so a subclass can supply its own MacroInfo; whatever it returns is
     * passed to closeMacroInfo by execute.
     */
    protected MacroInfo createMacroInfo(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
        return new MacroInfo(parameters, body, conversionContext);
    }

    /**
     * Counterpart of createMacroInfo, called from the finally block in execute.
     */
    protected void closeMacroInfo(MacroInfo macroInfo) {
        macroInfo.close();
    }

    /**
     * Default name is empty; nothing in this class reads it.
     */
    protected String getMacroName() {
        return "";
    }

    /**
     * Declares that the macro takes a body, which Confluence passes to execute as the body
     * argument.
     */
    public boolean hasBody() {
        return true;
    }

    public String getConfluenceHome() {
        return bootstrapManager.getConfluenceHome();
    }

    public String getBaseUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl();
    }

    // this returns the server URL, without the /confluence (or /wiki) context
    public String getBaseUrlWithoutContextPath() {
        String baseUrl = getBaseUrl();
        String container = getContextPath();

        log.debug("context path: {}, baseUrl: {}", container, baseUrl);

        // An empty context path means the application runs at the server root, so there is nothing
        // to strip.
        if (container.length() > 0) {
            if (baseUrl.endsWith(container) ||
                    baseUrl.endsWith(container + "/")) {
                log.debug("substring to: {}", baseUrl.substring(0, baseUrl.lastIndexOf(container) - 1));
                return baseUrl.substring(0, baseUrl.lastIndexOf(container));
            }
        }
        return baseUrl;
    }

    // Returns the cookie for this session, so that it can be used in a connection to this server
    // without needing to re-authenticate. Returns null if there is no session or the URL
    // does not point to this server.
    protected String getSessionCookie(MacroInfo info, String url) {
        log.debug("url: {}, baseUrl: {}", url, getBaseUrl());
        String cookie = null;
        // The cookie is offered only when the target URL is relative, or starts with the base URL
        // and has the same origin as it; any other URL gets null.
        if (ScriptUtils.isUrlRelative(url) || (url.startsWith(getBaseUrl()) && ProfileHelperAO.hasSameOrigin(url, getBaseUrl()))) {
            if (info.getSession() != null) {
                // Tomcat's system property can rename the session cookie; when it is unset the
                // servlet default JSESSIONID is used, giving a value such as "JSESSIONID=<session
                // id>".
                String sessionName = System.getProperty("org.apache.catalina.SESSION_COOKIE_NAME");
                if (sessionName == null)
                    sessionName = "JSESSIONID";
                cookie = sessionName + "=" + info.getSession().getId();
            } else {
                log.debug("No session, so session cookie could not be provided");
            }
        }

        log.debug("cookie provided: {}", cookie != null);
        return cookie;
    }

    public String getContextPath() {
        return bootstrapManager.getWebAppContextPath();
    }

    /**
     * An empty extension means getScriptAsFile and its callers never retry a missing file with an
     * extension appended.
     */
    protected String getExtension() {
        return "";
    }

    // PageContext is available for some macros
    protected PageContext getPageContext() {
        // Default is null; doesFileExist reads the current page from here when resolving "^file"
        // names.
        return null;
    }

    /**
     * The user bound to the current request thread; it drives both the locale of messages and view
     * permission checks.
     */
    protected User getRemoteUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    protected I18NBean getI18nBean() {
        // A fresh I18NBean is looked up on every call, using the locale of the current thread's
        // user, so messages follow that user's language.
        return i18NBeanFactory.getI18NBean(localeManager.getLocale(getRemoteUser()));
    }

    /**
     * The one, two and three replacement forms go through ScriptUtils.getText; the array and list
     * forms call the I18NBean directly.
     */
    public String getText(String key, String replacement1) {
        return ScriptUtils.getText(getI18nBean(), key, replacement1);
    }

    public String getText(String key, String replacement1, String replacement2) {
        return ScriptUtils.getText(getI18nBean(), key, replacement1, replacement2);
    }

    public String getText(String key, String replacement1, String replacement2, String replacement3) {
        return ScriptUtils.getText(getI18nBean(), key, replacement1, replacement2, replacement3);
    }

    public String getText(String key, String[] list) {
        return getI18nBean().getText(key, list);
    }

    public String getText(String key, List<String> list) {
        return getI18nBean().getText(key, list);
    }

    public String getText(String key) {
        return getI18nBean().getText(key);
    }

    public String getStringOrTranlation(String string, String defaultString) {
        if (string == null) return "";
        if ((string.length() > 1) && string.startsWith("@")) {
            if (string.trim().equals("@default"))
                return getStringOrTranlation(defaultString, null);
            return getText(string.substring(1));
        } else {
            return string;
        }
    }

    public String getStringOrTranlation(String string) {
        return getStringOrTranlation(string, null);
    }

    /**
     * Resolves a name under <Confluence home>/script, falling back to the name plus
     * getExtension(); a rejected path or a file found under neither name ends in a localized
     * MacroExecutionException.
     */
    public File getScriptAsFile(String fileName) throws MacroExecutionException {
        // We don't want ../ sequences to be allowed
        if (fileName.replace('\\', '/').contains("../"))
            throw new MacroExecutionException(getText(i18nKey + ".error.dot-dot-not-allowed", fileName));

        // First check to see if file exists as entered
        File file = new File(getFilePath(false));
        // The "../" test above only looks at the raw text; the normalized containment check that
        // follows is what decides whether the joined path stays inside the script folder.
        file = new File(file, fileName);

        // Rejected paths reuse the dot-dot message, so any name resolving outside the folder, or
        // to the folder itself, is refused before the disk is checked.
        if (!isInScriptFolder(file))
            throw new MacroExecutionException(getText(i18nKey + ".error.dot-dot-not-allowed", fileName));

        if (!file.exists()) {
            // Try appending an extension
            String fileExt = getExtension();
            // The retry happens only when an extension is supplied and the name does not already
            // end with it; with ".js", "report" becomes "report.js", while a missing "report.js"
            // goes straight to the not-found error.
            if ((fileExt != null) && (fileExt != "") && (!file.getPath().endsWith(fileExt))) {
                String path = file.getPath();
                file = new File(path + fileExt);
                // The appended name is a new path, so containment is checked again before it is
                // tested for existence.
                if (!isInScriptFolder(file))
                    throw new MacroExecutionException(getText(i18nKey + ".error.dot-dot-not-allowed", fileName));
                if (!file.exists()) {
                    // Both tried paths go to the server log, while the exception text only names
                    // the file as the user entered it.
                    log.error(getText(i18nKey + ".error.neither-file-not-found", path, file.getPath()));
                    throw new MacroExecutionException(getText(i18nKey + ".error.file-not-found-common", fileName));
                }
            } else {
                log.error(getText(i18nKey + ".error.neither-file-not-found", file.getPath()));
                throw new MacroExecutionException(getText(i18nKey + ".error.file-not-found-common", fileName));
            }
        }

        return file;
    }

    /**
     * Containment check shared by getScriptAsFile and doesFileExist; both paths are made absolute
     * and normalized so "." and ".." segments are resolved before comparing.
     */
    private boolean isInScriptFolder(File file) {
        try {
            Path base = new File(getFilePath(false)).toPath().toAbsolutePath().normalize();
            Path path = file.toPath().toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements: with base "/home/script",
            // "/home/script/a/b.txt" passes and "/home/scripts/x" fails. The base folder itself is
            // rejected.
            return path.startsWith(base) && !path.equals(base);
        } catch (InvalidPathException e) {
            // A string the file system cannot turn into a path counts as outside the folder.
            return false;
        }
    }

    /**
     * Reads the named macro parameter as a data reference and returns its trimmed text, or an
     * empty result when the parameter is missing or blank; URL references are not read here.
     */
    public String getData(
        MacroInfo info, ProfileHelper profileHelper, String parameterName) throws MacroExecutionException {
        // A missing parameter reads as "" and is trimmed, so spaces alone also mean no data.
        String parameter = info.getMacroParams().getString(parameterName, "").trim();
        String data = "";

        // Empty default encoding is passed through to ScriptUtils, which decides how to decode
        // with it.
        String encoding = getStringParameter(info,
                profileHelper, "encoding", "");

        try {
            if (parameter.length() > 0) { // if no parameter, or blank, then no data file
                // The false flag goes to getResourceType; this switch has no URL case, so any type
                // outside the three handled ones ends in the invalid parameter error.
                switch (ScriptUtils.getResourceType(parameter, false)) {
                    case ScriptUtils.RES_FILE: {
                        // The first character of the parameter is dropped and the rest is resolved
                        // as a script file name.
                        File file = getScriptAsFile(parameter.substring(1));
                        data = ScriptUtils.getFileAsString(file, encoding);
                        break;
                    }
                    case ScriptUtils.RES_STRING: {
                        // The whole parameter is passed on and read as "spacekey:Template name",
                        // or as a global template name when it has no colon.
                        data = getTemplateAsString(info, parameter);
                        break;
                    }
                    case ScriptUtils.RES_STREAM: {
                        // This data comes from an attachment
                        PageContext pageContext = new PageContext(info.getContent());
                        data = ScriptUtils.getStreamAsString(getAttachmentAsStream(parameter, pageContext), encoding);
                        break;
                    }
                    default:
                        throw new MacroExecutionException("Invalid " + parameterName + " parameter");
                }
            }
            // A blank parameter returns ScriptUtils.trim of the empty string.
            return ScriptUtils.trim(data);
        } catch (MacroExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

    /**
     * Bean form that also allows URLs; the bean supplies the MacroInfo, parameter name, profile
     * helper, plugin settings, both config keys, the blacklist values and the JSON flag.
     */
    public String getDataAllowUrl(ScriptLibCommonBean scriptLibCommonBean) throws MacroExecutionException {
        MacroInfo info = scriptLibCommonBean.getMacroInfo();
        // Missing or blank parameter means no data and an empty result.
        String parameter = info.getMacroParams().getString(scriptLibCommonBean.getParameterName(), "").trim();
        String data = "";

        String encoding = getStringParameter(info,
                 scriptLibCommonBean.getProfileHelper(), "encoding", "");

        try {
            if (parameter.length() > 0) { // if no parameter, or blank, then no data file
                // The true flag lets getResourceType report URL references, which this switch
                // handles.
                switch (ScriptUtils.getResourceType(parameter, true)) {
                    case ScriptUtils.RES_FILE: {
                        File file = getScriptAsFile(parameter.substring(1));
                        data = ScriptUtils.getFileAsString(file, encoding);
                        break;
                    }
                    case ScriptUtils.RES_STRING: {
                        data = getTemplateAsString(info, parameter);
                        break;
                    }
                    case ScriptUtils.RES_URL: {
                        PluginSettingsFactory pluginSettingsFactory = scriptLibCommonBean.getPluginSettingsFactory();
                        // The blacklist is checked before the whitelist, against the parameter
                        // minus its first character, using the global domains from plugin settings
                        // together with the bean's own values.
                        if (BlacklistDomains.isURLBlacklisted(parameter.substring(1),
                                ScriptUtils.getGlobalBlacklistDomains(pluginSettingsFactory, scriptLibCommonBean.getBlacklistConfigKey()),
                                scriptLibCommonBean.getBlacklistDomainValues())) {
                            throw new
                                    MacroExecutionException("The data cannot be displayed because the URL is blacklisted." +
                                    " Contact your Confluence administrator to find out more.");
                        } else {
                            // The whitelist check runs before any connection is opened.
                            ScriptUtils.checkUrlWhitelisted(pluginSettingsFactory,
                                    scriptLibCommonBean.getConfigKey(), parameter.substring(1));
                            // No cookie is passed, so the request is made without the current
                            // user's session.
                            InputStream inputStream = getUrlStream(info, scriptLibCommonBean.getProfileHelper(),
                                    parameter.substring(1), scriptLibCommonBean.isWantJson(), null);
                            try {
                                data = ScriptUtils.getStreamAsString(inputStream, encoding);
                            } finally {
                                // The stream is closed in finally, even when reading or decoding
                                // fails.
                                ScriptUtils.closeInputStream(inputStream);
                            }
                        }
                        break;
                    }
                    case ScriptUtils.RES_STREAM: {
                        // This data comes from an attachment
                        PageContext pageContext = new PageContext(info.getContent());
                        data = ScriptUtils.getStreamAsString(getAttachmentAsStream(parameter, pageContext), encoding);
                        break;
                    }
                    default:
                        throw new MacroExecutionException("Invalid " + scriptLibCommonBean.getParameterName() +  " parameter");
                }
            }
            return ScriptUtils.trim(data);
        } catch (MacroExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

    /**
     * Same resolution as the bean form of getDataAllowUrl, but URLs go through the SAL request
     * factory via getUrlStreamWithJVMProxy and an explicit I18nResolver.
     */
    public String getDataAllowUrlWithJVMProxy(ScriptLibCommonBean scriptLibCommonBean, I18nResolver i18nResolver)
        throws MacroExecutionException {
        MacroInfo info = scriptLibCommonBean.getMacroInfo();
        String parameter = info.getMacroParams().getString(scriptLibCommonBean.getParameterName(), "").trim();
        String data = "";

        String encoding = getStringParameter(info,
            scriptLibCommonBean.getProfileHelper(), "encoding", "");

        try {
            if (parameter.length() > 0) { // if no parameter, or blank, then no data file
                switch (ScriptUtils.getResourceType(parameter, true)) {
                    case ScriptUtils.RES_FILE: {
                        File file = getScriptAsFile(parameter.substring(1));
                        data = ScriptUtils.getFileAsString(file, encoding);
                        break;
                    }
                    case ScriptUtils.RES_STRING: {
                        data = getTemplateAsString(info, parameter);
                        break;
                    }
                    case ScriptUtils.RES_URL: {
                        PluginSettingsFactory pluginSettingsFactory = scriptLibCommonBean.getPluginSettingsFactory();
                        // Blacklist first, then whitelist, as in the URLConnection variant.
                        if (BlacklistDomains.isURLBlacklisted(parameter.substring(1),
                            ScriptUtils.getGlobalBlacklistDomains(pluginSettingsFactory, scriptLibCommonBean.getBlacklistConfigKey()),
                            scriptLibCommonBean.getBlacklistDomainValues())) {
                            throw new
                                MacroExecutionException("The data cannot be displayed because the URL is blacklisted." +
                                " Contact your Confluence administrator to find out more.");
                        } else {
                            ScriptUtils.checkUrlWhitelisted(pluginSettingsFactory,
                                scriptLibCommonBean.getConfigKey(), parameter.substring(1));
                            // No profile bean and no cookie are passed; the whole response body
                            // comes back as one string.
                            String responseData = getUrlStreamWithJVMProxy(info, null,
                                parameter.substring(1), scriptLibCommonBean.isWantJson(), null, i18nResolver);
                            // The body string is turned into bytes with the platform default
                            // charset and then decoded with the configured encoding.
                            InputStream stream = new ByteArrayInputStream(responseData.getBytes());
                            data = ScriptUtils.getStreamAsString(stream, encoding);
                            IOUtils.closeQuietly(stream);
                        }
                        break;
                    }
                    case ScriptUtils.RES_STREAM: {
                        // This data comes from an attachment
                        PageContext pageContext = new PageContext(info.getContent());
                        data = ScriptUtils.getStreamAsString(getAttachmentAsStream(parameter, pageContext), encoding);
                        break;
                    }
                    default:
                        throw new MacroExecutionException("Invalid " + scriptLibCommonBean.getParameterName() +  " parameter");
                }
            }
            return ScriptUtils.trim(data);
        } catch (MacroExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

    /**
     * Older overload taking its settings as arguments; for URLs it checks only the whitelist and
     * has no blacklist step.
     */
    public String getDataAllowUrl(
            MacroInfo info, ProfileHelper profileHelper, String parameterName, boolean wantJson,
            PluginSettingsFactory pluginSettingsFactory, String configKey)
            throws MacroExecutionException {
        String parameter = info.getMacroParams().getString(parameterName, "").trim();
        String data = "";

        String encoding = getStringParameter(info, profileHelper, "encoding", "");

        try {
            if (parameter.length() > 0) { // if no parameter, or blank, then no data file
                // The order of cases has no effect; each resource type maps to one case.
                switch (ScriptUtils.getResourceType(parameter, true)) {
                    case ScriptUtils.RES_FILE: {
                        File file = getScriptAsFile(parameter.substring(1));
                        data = ScriptUtils.getFileAsString(file, encoding);
                        break;
                    }
                    case ScriptUtils.RES_URL: {
                        // The whitelist check uses the given settings factory and config key
                        // before the URL is opened.
                        ScriptUtils.checkUrlWhitelisted(pluginSettingsFactory, configKey, parameter.substring(1));
                        InputStream inputStream = getUrlStream(info, profileHelper, parameter.substring(1), wantJson, null);
                        try {
                            data = ScriptUtils.getStreamAsString(inputStream, encoding);
                        } finally {
                            // Closed in finally whether or not decoding succeeded.
                            ScriptUtils.closeInputStream(inputStream);
                        }
                        break;
                    }
                    case ScriptUtils.RES_STRING: {
                        data = getTemplateAsString(info, parameter);
                        break;
                    }
                    case ScriptUtils.RES_STREAM: {
                        // This data comes from an attachment
                        PageContext pageContext = new PageContext(info.getContent());
                        data = ScriptUtils.getStreamAsString(getAttachmentAsStream(parameter, pageContext), encoding);
                        break;
                    }
                    default:
                        throw new MacroExecutionException("Invalid " + parameterName + " parameter");
                }
            }
            return ScriptUtils.trim(data);
        } catch (MacroExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

    /**
     * @deprecated Use {@link ScriptUtils#checkUrlWhitelisted(PluginSettingsFactory, String, String)} instead.
     */
    @Deprecated
    public static boolean checkUrlIsAllowed(String url, boolean throwError) throws MacroExecutionException {
        if (!url.matches("(?:http|https|ftp|ftps|sftp)://.*")) {
            if (throwError)
                throw new
                        MacroExecutionException("URL is invalid or not allowed.");
            else
                return false;
        }

        return true;
    }

    /**
     * Shortcut with no extra headers, no query parameters and no password override.
     */
    public InputStream getUrlStream(MacroInfo info, ProfileHelper profileHelper, String url, boolean wantJson, String cookie)
            throws MacroExecutionException {
        return getUrlStreamWithParams(info, profileHelper, url, wantJson, cookie, null, null, null);
    }

    /**
     * Delegates to ScriptUtils with this macro's base URL, the requestFactory field and the
     * i18nKey field, and returns the response body as text.
     */
    public String getUrlStreamWithJVMProxy(MacroInfo info, ProfileBean profileBean, String url, boolean wantJson,
                                    String cookie, I18nResolver i18nResolver)
        throws MacroExecutionException {
        return ScriptUtils.getUrlStreamWithParamsWithJVMProxy(info, profileBean, url, wantJson, cookie, null, null,
            null, getBaseUrl(), requestFactory, i18nKey, i18nResolver);
    }

    /**
     * Opens a URLConnection with optional timeout, basic authentication, JSON accept headers,
     * custom headers and session cookie, and returns its input stream; the caller owns and must
     * close that stream.
     */
    public InputStream getUrlStreamWithParams(
            MacroInfo info, ProfileHelper profileHelper, String url, boolean wantJson, String cookie,
            String headerParams, String params, String pwd)
            throws MacroExecutionException {
        URLConnection urlConnection = null;
        HttpURLConnection conn = null;

        // ScriptUtils builds the final address from params, url and the base URL; the same string
        // appears in the generic error message.
        String urlString = ScriptUtils.getURLString(params, url, getBaseUrl());

        try {
            urlConnection = new URL(urlString).openConnection();

            // Timeout is given in seconds, default -1; 30 becomes 30000 ms for both connect and
            // read, while 0 or less keeps the connection defaults.
            Integer timeOutInSec = getIntegerParameter(info,
                    profileHelper, "timeout", -1);

            if (timeOutInSec > 0) { // if -1 or less, use the connection default
                urlConnection.setConnectTimeout(timeOutInSec * 1000);
                urlConnection.setReadTimeout(timeOutInSec * 1000);
            }

            String user = getStringParameter(info, profileHelper, "user", null);
            log.debug("user:{}",user);
            // Authentication is added only when a non-blank user is configured.
            if (StringUtils.isNotBlank(user)) {
                // A non-blank pwd argument takes the place of the "password" setting.
                String password = StringUtils.isNotBlank(pwd) ? pwd : getStringParameter(info,
                        profileHelper, "password", null);

                // A user without a password is refused before any request is sent.
                if (StringUtils.isBlank(password))
                    throw new MacroExecutionException(getText(i18nKey + ".error.password-required"));
                // The password value is run through EncryptDecryptHelper.decryptText before it
                // goes into the header.
                password = EncryptDecryptHelper.decryptText(password, password);
                log.debug("Using basic authentication.");
                String userCredentials = user + ":" + password;
                // Base64 of "user:password" using the platform default charset; for user "user"
                // and password "pw" the header is "Basic dXNlcjpwdw==".
                String basicAuth = new String(Base64.encodeBase64(userCredentials.getBytes()));
                urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
            }
            if (wantJson) {
                // Accept any of the JSON media types a server may return
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept",
                    "text/json, text/x-json, application/json, application/vnd.atl.plugins+json, "
                        + "application/vnd.atl.plugins.plugin+json, application/vnd.atl.plugins.installed+json, " +
                    "application/json;odata=verbose");
            }
            if (headerParams != null && StringUtils.isNotBlank(headerParams)){
                // Splits on commas that are followed by an even number of double quotes, so commas
                // inside quotes stay: 'X-A: 1, X-B: "a,b"' yields two headers.
                String[] params_arr = headerParams.split(",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)");
                for(String element: params_arr) {
                    urlConnection.setRequestProperty(element.split(":", 2)[0].trim(),element.split(":", 2)[1].trim());
                }
            }

            // Send the session cookie, if we have one.
            if (cookie != null) {
                log.debug("Connection using session cookie");
                urlConnection.setRequestProperty("Cookie", cookie);
            }

            ScriptUtils.log(urlConnection.getRequestProperties(), "request properties");

            // getInputStream is where the connection is actually made, so HTTP and network errors
            // surface here.
            return urlConnection.getInputStream();
        } catch (MalformedURLException mfe) {
            log.debug("Malformed: {}", mfe.getMessage());
            throw new MacroExecutionException(getText(i18nKey + ".error.http.invalid") + ".");
        } catch (FileNotFoundException fe) {
            // for 404 errors only
            log.debug("Not found: {}", fe.getMessage());
            throw new MacroExecutionException(getText(i18nKey + ".error.http.not-found") + ".");
        } catch (MacroExecutionException me) {
            log.debug("MacroExecutionException: {}", me.getMessage());
            throw me;
        } catch (Exception ex) {
            // -1 means no HTTP status was obtained; a status turns the failure into
            // getErrorMessage text, otherwise the message names the URL.
            int statusCode = -1;
            log.debug("Unexpected exception: " + ex.getMessage());
            if (urlConnection instanceof HttpURLConnection) {
                try {
                    conn = (HttpURLConnection)urlConnection;
                    statusCode = conn.getResponseCode();
                    // The error body is read only at debug level, since reading it is extra work
                    // on an already failed request.
                    if (log.isDebugEnabled()) { // check before doing this sequence, which could be costly (in theory at least)
                        log.debug("Error retrieving server data: {}. Details: {}", statusCode, ex.toString());
                        String resonseStr = ScriptUtils.getStreamAsString(conn.getErrorStream(), null);
                        log.debug("Server reported errors: {}", resonseStr);
                    }
                }
                catch (IOException ex2) {
                    log.debug("Attempts to log more information on the failure were not successful. " + ex2.getMessage());
                }
            }
            if (statusCode == -1)
                throw new MacroExecutionException("Error loading data from " + urlString);
            else
                throw new MacroExecutionException(getErrorMessage(statusCode));
        }
    }

    /**
     * SAL counterpart of getUrlStreamWithParams returning the body text; its requestFactory and
     * i18nKey parameters shadow the fields of the same name.
     */
    public String getUrlStreamWithParamsWithJVMProxy(MacroInfo info, ProfileHelper profileHelper, String url,
        boolean wantJson, String cookie, String headerParams,
        String params, String pwd, NonMarshallingRequestFactory requestFactory,
        String i18nKey, I18nResolver i18nResolver)
        throws MacroExecutionException {
        String urlString = ScriptUtils.getURLString(params, url, getBaseUrl());

        try {
            // Every request made here is a GET to the built address.
            Request<?, Response> request = requestFactory.createRequest(Request.MethodType.GET, urlString);

            Integer timeOutInSec = getIntegerParameter(info,
                profileHelper, "timeout", -1);

            // Only the connection timeout is set on this path, in milliseconds; there is no
            // separate read timeout.
            if (timeOutInSec > 0) { // if -1 or less, use the request default
                request.setConnectionTimeout(timeOutInSec * 1000);
            }

            String user = getStringParameter(info, profileHelper, "user", null);
            log.debug("user:{}",user);
            if (StringUtils.isNotBlank(user)) {
                String password = StringUtils.isNotBlank(pwd) ? pwd : getStringParameter(info,
                    profileHelper, "password", null);

                if (StringUtils.isBlank(password))
                    throw new MacroExecutionException(getText(i18nKey + ".error.password-required"));
                password = EncryptDecryptHelper.decryptText(password, password);
                log.debug("Using basic authentication.");
                String userCredentials = user + ":" + password;
                String basicAuth = new String(Base64.encodeBase64(userCredentials.getBytes()));
                request.addHeader("Authorization", "Basic " + basicAuth);
            }
            if (wantJson) {
                // Accept any of the JSON media types a server may return
                request.addHeader("Content-Type", "application/json");
                request.addHeader("Accept",
                    "text/json, text/x-json, application/json, application/vnd.atl.plugins+json, "
                        + "application/vnd.atl.plugins.plugin+json, application/vnd.atl.plugins.installed+json, " +
                    "application/json;odata=verbose");
            }
            if (headerParams != null && StringUtils.isNotBlank(headerParams)){
                String[] params_arr = headerParams.split(",(?=([^\\\"]*\\\"[^\\\"]*\\\")*[^\\\"]*$)");
                for(String element: params_arr) {
                    request.addHeader(element.split(":", 2)[0].trim(),element.split(":", 2)[1].trim());
                }
            }

            // Send the session cookie, if we have one.
            if (cookie != null) {
                log.debug("Connection using session cookie");
                request.addHeader("Cookie", cookie);
            }

            // executeRequest maps status codes to errors and returns the body of a 2xx response.
            return executeRequest(urlString, request, i18nResolver, i18nKey);
        } catch (MacroExecutionException me) {
            log.debug("MacroExecutionException: {}", me.getMessage());
            // Both handlers rewrap with only the localized message, so the original exception is
            // not kept as a cause.
            throw new MacroExecutionException(me.getLocalizedMessage());
        } catch (Exception ex) {
            throw new MacroExecutionException(ex.getLocalizedMessage());
        }
    }

    /**
     * Plain fetch without JSON headers or cookie.
     */
    public InputStream getUrlStream(MacroInfo info, ProfileHelper profileHelper, String url)
            throws MacroExecutionException {
        return getUrlStream(info, profileHelper, url, false, null);
    }

    /**
     * Builds the general message with the status and, for 400, 401, 403, 404, 405, 406, 409 and
     * 415, appends a specific sentence; for 403 the result is general text + ". " + 403 text +
     * ".", while for 500 it is the general text and ". " alone.
     */
    protected String getErrorMessage(int statusCode) {

        String message = getText(i18nKey + ".error.http.general", Integer.toString(statusCode)) + ". ";

        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:  //HTTP 400 (Bad request)
                return message + getText(i18nKey + ".error.http.400") + ".";
            case HttpURLConnection.HTTP_UNAUTHORIZED:  //HTTP 401 (Unauthorized API call)
                return message + getText(i18nKey + ".error.http.401") + ".";
            case HttpURLConnection.HTTP_FORBIDDEN:  //HTTP 403 (Forbidden API call)
                return message + getText(i18nKey + ".error.http.403") + ".";
            case HttpURLConnection.HTTP_NOT_FOUND:  //HTTP 404 (Resource not found)
                return message + getText(i18nKey + ".error.http.404") + ".";
            case HttpURLConnection.HTTP_BAD_METHOD:  //HTTP 405 (Method not allowed)
                return message + getText(i18nKey + ".error.http.405") + ".";
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:  //HTTP 406 (Not acceptable)
                return message + getText(i18nKey + ".error.http.406") + ".";
            case HttpURLConnection.HTTP_CONFLICT:  //HTTP 409 (Conflict)
                return message + getText(i18nKey + ".error.http.409") + ".";
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:  //HTTP 415 (Unsupported media type)
                return message + getText(i18nKey + ".error.http.415") + ".";
            default:  //other HTTP error
        }
        return message;
    }

    /**
     * Macros whose bodies getTemplateAsString keeps; everything else in a template is dropped.
     */
    public static final String[] TEMPLATE_MACROS_ARRAY = {
            "noformat", "wiki-markup", "code", "code-pro"
    };

    /**
     * List view over the array for the contains check in the template handler.
     */
    public static final List<String> TEMPLATE_MACROS = Arrays.asList(TEMPLATE_MACROS_ARRAY);

    // spacekey:Template name
    public String getTemplateAsString(MacroInfo info, String spaceTemplateName) throws MacroExecutionException {
        // Only the first colon splits, so "DEV:Report: v2" gives space "DEV" and template "Report:
        // v2".
        int colon = spaceTemplateName.indexOf(':');
        PageTemplate template = null;

        if (colon == -1) { // No space specified, so a global template
            List<PageTemplate> globalTemplates = templateManager.getGlobalPageTemplates();

            // There is no break, so when several global templates share a trimmed name the last
            // one in the list is used.
            for (PageTemplate temp : globalTemplates) {
                if (spaceTemplateName.trim().equals(temp.getName().trim()))
                    template = temp;
            }

            if (template == null) {
                throw new MacroExecutionException(
                        getText(i18nKey + ".error.global-template-not-found", spaceTemplateName));
            }
        } else {
            String spaceKey = spaceTemplateName.substring(0, colon);
            String templateName = spaceTemplateName.substring(colon + 1);

            // getSpace throws space-not-found for an unknown key before any template lookup.
            Space space = getSpace(spaceKey);

            template = templateManager.getPageTemplate(templateName, space);

            if (template == null) {
                throw new MacroExecutionException(
                        getText(i18nKey + ".error.space-template-not-found", templateName, spaceKey));
            }
        }

        // Final so the anonymous handler below can append to it.
        final StringBuilder builder = new StringBuilder();

        try {
            // Confluence walks the template's storage format and calls the handler once per macro
            // definition found.
            xhtmlContent.handleMacroDefinitions(template.getContent(), info.getConversionContext(),
                    new MacroDefinitionHandler() {
                        public void handle(MacroDefinition macroDefinition) {
                            String name = macroDefinition.getName();
                            // Each kept body is followed by a newline; a template with code macros
                            // "a" then "b" yields "a\nb\n", and one without such macros yields "".
                            if (TEMPLATE_MACROS.contains(name)) {
                                builder.append(macroDefinition.getBodyText()).append('\n');
                            }
                        }
                    });
        } catch (XhtmlException e) {
            // Details go to the debug log; the user sees a fixed message.
            log.debug("exception: {}", e.toString());
            throw new MacroExecutionException("Xhtml error getting template.");
        }

        return builder.toString();
    }

    /**
     * Reads a named attachment of the given content; both a failed lookup and a missing data
     * stream end in the attachment-not-found message with file name, page title and space key.
     */
    protected InputStream getAttachmentAsStream(
            String filename, ContentEntityObject page, String spaceKey)
            throws MacroExecutionException, IOException {
        Attachment attachment = null;
        try {
            // Any lookup exception is treated the same as no attachment.
            attachment = attachmentManager.getAttachment(page, filename);
        } catch (Exception e) {
            // Ignore -- we just don't find it
        }
        if (attachment == null) {
            String[] replacements = {filename, page.getDisplayTitle(), spaceKey};
            throw new MacroExecutionException(
                    getText(i18nKey + ".error.attachment-not-found", replacements));
        }

        log.debug("attachment id: {}", attachment.getContentId());
        // The returned stream belongs to the caller.
        InputStream stream = attachmentManager.getAttachmentData(attachment);
        if (stream != null)
            return stream;
        else {
            String[] replacements = {filename, page.getDisplayTitle(), spaceKey};
            throw new MacroExecutionException(
                    getText(i18nKey + ".error.attachment-not-found", replacements));
        }
    }

    /**
     * Expression syntax is "^file" for the current page or "[space:]page^file" for another page,
     * e.g. "DEV:Home^data.csv" gives space "DEV", page "Home", file "data.csv".
     */
    public InputStream getAttachmentAsStream(String expression, PageContext pageContext)
            throws MacroExecutionException {
        int colon = expression.indexOf(':');
        int caret = expression.indexOf('^');
        // A colon after the caret is refused, which also covers any expression with a colon but no
        // caret, and "^a:b.txt", where the colon lies in the file name.
        if (colon > caret)
            throw new MacroExecutionException(getText(i18nKey + ".error.invalid-attachment", expression));
        String spaceKey = (colon == -1 ? pageContext.getSpaceKey() : expression.substring(0, colon));
        // With a leading caret the title comes from the context; otherwise it is the text between
        // the colon, or the start, and the caret.
        String pageTitle = (caret == 0 ? pageContext.getPageTitle() : expression.substring(colon + 1, caret));

        try {
            if (caret == 0) { // This is data from the current page (the one we're working on)
                // Current page: the name after the caret is read from the context entity, with no
                // separate permission check.
                InputStream stream = getAttachmentAsStream(expression.substring(1), pageContext.getEntity(), spaceKey);
                if (stream == null)
                    throw new MacroExecutionException(
                            getText(i18nKey + ".error.reading-attachment", expression.substring(caret + 1),
                                    pageTitle, spaceKey));
                return stream;
            } else { // This is data from a different page
                // Other pages pass through special value handling, so "@home", "@self" and
                // "@parent" work as page names.
                Page page = getPageWithSpecialValueHandling(pageTitle, pageContext, spaceKey);
                // The display title replaces the typed name in later messages.
                pageTitle = page.getDisplayTitle();
                // View permission is checked before the attachment is opened, so users cannot read
                // attachments of pages they cannot see.
                if (!isViewPermitted(page)) {
                    throw new MacroExecutionException(
                            getText(i18nKey + ".error.not-authorized-to-view", pageTitle, spaceKey));
                }
                InputStream stream = getAttachmentAsStream(expression.substring(caret + 1), page, spaceKey);
                if (stream == null)
                    throw new MacroExecutionException(
                            getText(i18nKey + ".error.reading-attachment", expression.substring(caret + 1),
                                    pageTitle, spaceKey));
                return stream;
            }
        } catch (IOException ioex) {
            throw new MacroExecutionException(
                    getText(i18nKey + ".error.reading-attachment", expression.substring(caret + 1),
                            pageTitle, spaceKey));
        }
    }

    /**
     * Same expression syntax as getAttachmentAsStream, but returns the Attachment itself without
     * opening its data, and refuses an expression without a caret.
     */
    public Attachment getAttachment(String expression, PageContext ctx) throws MacroExecutionException {
        int colon = expression.indexOf(':');
        int caret = expression.indexOf('^');
        if (caret == -1)
            throw new MacroExecutionException(getText(i18nKey + ".error.not-attachment-expression", expression));
        if (colon > caret)
            throw new MacroExecutionException(getText(i18nKey + ".error.invalid-attachment", expression));
        String spaceKey = (colon == -1 ? ctx.getSpaceKey() : expression.substring(0, colon));
        String pageTitle = (caret == 0 ? ctx.getPageTitle() : expression.substring(colon + 1, caret));

        Attachment attachment;
        if (caret == 0) { // This is data from the current page (the one we're working on)
            // Current-page lookup uses the name after the caret and no permission check.
            attachment = attachmentManager.getAttachment(ctx.getEntity(), expression.substring(1));
        } else { // This is data from a different page
            Page page = getPageWithSpecialValueHandling(pageTitle, ctx, spaceKey);
            pageTitle = page.getDisplayTitle();
            if (!isViewPermitted(page)) {
                throw new MacroExecutionException(getText(i18nKey + ".error.not-authorized-to-view", pageTitle, spaceKey));
            }
            // Permission was checked above, so the lookup only runs for pages the user may view.
            attachment = attachmentManager.getAttachment(page, expression.substring(caret + 1));
        }

        // A missing attachment on either path gives one message naming file, page and space.
        if (attachment == null)
            throw new MacroExecutionException(
                    getText(i18nKey + ".error.attachment-not-found", expression.substring(caret + 1),
                            pageTitle, spaceKey));

        return attachment;
    }

    /**
     * Absolute link to the latest version: the base URL followed by the version-less download
     * path.
     */
    protected String getAttachmentUrl(Attachment attachment) {
        return getBaseUrl() + attachment.getDownloadPathWithoutVersion();
    }

    /**
     * Resolves "[space:]page[^file]": "DEV:Home" gives space "DEV" and page "Home", "Home" uses
     * the context space, and any "^file" suffix is ignored.
     */
    public Page getPage(String expression, PageContext pageContext) throws MacroExecutionException {
        Page page = null;

        int colon = expression.indexOf(':');
        int caret = expression.indexOf('^');
        // A caret is allowed here; only a colon placed after a caret is refused.
        if ((caret > 0) && (colon > caret))
            throw new MacroExecutionException(getText(i18nKey + ".error.invalid-page", expression));
        String spaceKey = (colon == -1 ? pageContext.getSpaceKey() : expression.substring(0, colon));
        String pageTitle = (caret == -1 ? expression.substring(colon + 1) : expression.substring(colon + 1, caret));

        page = getPageWithSpecialValueHandling(pageTitle, pageContext, spaceKey);

        return page;
    }

    /**
     * Page-not-found raises an error in this form.
     */
    public Page getPageWithSpecialValueHandling(String pageTitle, PageContext pageContext, String spaceKey)
            throws MacroExecutionException {
        return getPageWithSpecialValueHandling(pageTitle, pageContext, spaceKey, false);
    }

    // Handles @home, @self, @parent
    public Page getPageWithSpecialValueHandling(
            String pageTitle, PageContext pageContext, String spaceKey, boolean suppressPageNotFound)
            throws MacroExecutionException {
        Page page = null;

        // With no space key the context space is used, if there is a context.
        if ((spaceKey == null) && (pageContext != null))
            spaceKey = pageContext.getSpaceKey();

        // "@home" matches case-insensitively; getSpace throws for an unknown space, and a null
        // home page falls through to the literal lookup below.
        if ((spaceKey != null) && ("@home".equalsIgnoreCase(pageTitle))) {
            Space space = getSpace(spaceKey);
            page = space.getHomePage();
        }

        // "@self" and "@parent" need a context; "@parent" is used only when the current page is
        // found, and a top-level page's null parent also falls through.
        if (pageContext != null) {
            if ("@self".equalsIgnoreCase(pageTitle)) {
                page = pageManager.getPage(spaceKey, pageContext.getPageTitle());
            } else if (("@parent".equalsIgnoreCase(pageTitle)) && pageManager.getPage(spaceKey, pageContext.getPageTitle()) != null) {
                page = pageManager.getPage(spaceKey, pageContext.getPageTitle()).getParent();
            }
        }

        // Any name not resolved above is looked up literally as a title in the space.
        if (page == null) {
            page = pageManager.getPage(spaceKey, pageTitle);

            // The space is checked first, so a missing space reports space-not-found rather than
            // page-not-found; with a null space key the method returns null without error.
            if (page == null && spaceKey != null) {
                getSpace(spaceKey); // will throw error if not found

                if (!suppressPageNotFound) {
                    throw new MacroExecutionException(getText(i18nKey + ".error.page-not-found", pageTitle, spaceKey));
                }
            }
        }

        return page;
    }

    /**
     * Turns a missing space into a localized MacroExecutionException instead of returning null.
     */
    protected Space getSpace(String spaceKey) throws MacroExecutionException {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null)
            throw new MacroExecutionException(getText(i18nKey + ".error.space-not-found", spaceKey));
        return space;
    }

    /**
     * VIEW permission for the user of the current thread.
     */
    protected boolean isViewPermitted(Page page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    /**
     * "<home>/script", with a trailing separator when asked; getScriptAsFile and doesFileExist
     * resolve names against this folder.
     */
    protected String getFilePath(boolean endsWithPathSeparator) {
        return getConfluenceHome() +
                System.getProperty("file.separator") + "script" +
                (endsWithPathSeparator ? System.getProperty("file.separator") : "");
    }

    /**
     * Exception-free existence check: names with a caret are attachments, others are script files;
     * null, a colon after the caret, or an unknown page all give false.
     */
    protected boolean doesFileExist(String fileName) {
        boolean exists = false;

        if (fileName != null) {
            Attachment attachment = null;
            int caret = fileName.indexOf('^');
            if (caret >= 0) { // it is an attachment
                int colon = fileName.indexOf(':');
                if (colon < caret) {
                    // Space and title are split as in getAttachmentAsStream, with the current page
                    // taken from getPageContext().
                    String spaceKey = (colon == -1 ? getPageContext().getSpaceKey() : fileName.substring(0, colon));
                    String pageTitle = (caret == 0 ? getPageContext().getPageTitle() : fileName.substring(colon + 1, caret));
                    if (caret == 0) { // This is data from the current page (the one we're working on)
                        attachment = attachmentManager.getAttachment(getPageContext().getEntity(), fileName.substring(1));
                    } else {
                        // Unlike getAttachmentAsStream, no special page values and no permission
                        // check are applied here.
                        Page page = pageManager.getPage(spaceKey, pageTitle);
                        // if page not valid, attachment will still be null
                        if (page != null)
                            attachment = attachmentManager.getAttachment(page, fileName.substring(caret + 1));
                    }
                }
                exists = (attachment != null);
            } else {
                File file = new File(getFilePath(false));
                file = new File(file, fileName);

                // Same containment rule as getScriptAsFile, but without the "../" text test or the
                // extension fallback.
                exists = isInScriptFolder(file) && file.exists();
            }
        }

        return exists;
    }

    /**
     * Rendering is delegated to ScriptUtils with this macro's XhtmlContent and the MacroInfo's
     * conversion context.
     */
    protected String render(MacroInfo info, String string) throws MacroExecutionException {
        return ScriptUtils.render(xhtmlContent, info, string);
    }

    /**
     * Reads the "legacy" macro parameter, false when absent.
     */
    protected boolean isLegacy(MacroInfo info) {
        return ScriptUtils.getBoolean("legacy", false, info);
    }

    // In the following, profile values take precedence when a profile helper is given
    protected String getStringParameter(MacroInfo info,
                                        ProfileHelper profileHelper, String name, String defaultValue)
            throws MacroExecutionException {
        // When a helper is given, only the helper is asked; the macro parameter of the same name
        // is not consulted.
        return (profileHelper != null) ?
                profileHelper.getStringParameter(name, defaultValue) :
                info.getMacroParams().getString(name, defaultValue);
    }

    public Integer getIntegerParameter(MacroInfo info,
                                       ProfileHelper profileHelper, String name, Integer defaultValue)
            throws MacroExecutionException {
        // Same precedence as for strings: a helper, when present, decides the value alone.
        return (profileHelper != null) ?
                profileHelper.getIntegerParameter(name, defaultValue) :
                info.getMacroParams().getInteger(name, defaultValue);
    }

    /**
     * Executes the request synchronously and maps the response: 404 to not-found, 401 and 403 to a
     * server error with the status text, 2xx to the body, everything else to a server error.
     */
    private static String executeRequest(String urlString, Request<?, Response> request,
                                                I18nResolver i18nResolver, String i18nKey) throws ResponseException {
        // Spring's Assert throws IllegalArgumentException for a null request before anything is
        // sent.
        Assert.notNull(request, "request must not be null");
        // The handler is a lambda and cannot assign a local variable, so the body is passed out
        // through this holder.
        final AtomicReference<String> result = new AtomicReference<>();

        request.execute((Response response) -> {
            // A 404 gets its own message, so an absent resource is reported as not found rather
            // than as a server fault.
            if(response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ResponseException(i18nResolver.getText(i18nKey + ".error.http.not-found", ""));
            }
            if(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ResponseException(i18nResolver.getText(i18nKey + ".error.server", response.getStatusText()));
            }
            // Any status from 200 to 299 counts as success; if the body cannot be read, the
            // invalid-HTTP message is thrown instead.
            if(response.getStatusCode() >= 200 && response.getStatusCode() <= 299) {
                try {
                    result.set(response.getResponseBodyAsString());
                } catch(Exception e) {
                    throw new ResponseException(i18nResolver.getText(i18nKey + ".error.http.invalid", ""));
                }
            } else {
                // Other statuses, such as 500, report the server's status text.
                throw new ResponseException(i18nResolver.getText(i18nKey + ".error.server", response.getStatusText()));
            }
        });
        // Reached only after a 2xx response, so this is the body the handler stored.
        return result.get();
    }
}
