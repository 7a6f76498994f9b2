/*
 * Holds constants shared across the plugin. They cover special page references, HTML and CSS
 * selectors for detecting script content and included resources, configuration and cache keys,
 * user-facing error messages, macro parameter names and HTTP status codes. Every member is static,
 * and START_TABLE and END_TABLE are the only two not declared final.
 */
package org.ellaria.confluence.scriptutil;

@SuppressWarnings("nls")
public class Constants {

    /**
     * Markers for the start and end of an HTML table. The start marker omits the closing bracket,
     * so it also matches a tag carrying attributes, such as <table class=...>.
     */
    public static String START_TABLE = "<table";
    public static String END_TABLE = "</table>";

    // Constants used in this class.
    public static final char LF = '\n';
    /**
     * Carriage return, kept alongside LF as a second line-break character.
     */
    public static final char LF_MAC = '\r';

    /**
     * Keys under the plugin prefix for cached request parameters and for a retry flag.
     */
    public static final String CACHE_REQUEST_PARAMETERS_KEY = "org.ellaria.confluence.cache.request_parameters";
    public static final String CACHE_RETRY_POSSIBLE_KEY = "org.ellaria.confluence.cache.retry_possible";
    public static final int DEFAULT_PROFILE_MAXIMUM_RECURSION_LEVEL = 5;
    // These are the "magic" values that can be used in place of a spaceKey and/or pageTitle:
    public static final String SELF = "@self";
    public static final String PARENT = "@parent";
    public static final String HOME = "@home";
    public static final String DEFAULT = "@default";
    public static final String BLANK = "@blank";
    public static final String ALL = "@all";
    /*
     * HTML elements and attributes involved in scripting.
     */
    public static final String HTML_SCRIPT_TAG = "script"; // <script
    /**
     * Prefix matched against attribute names to catch event handlers such as onclick.
     */
    public static final String HTML_ON_EVENTS = "on"; // onclick="
    /**
     * CSS attribute selectors using *=, which match an element whose attribute contains the given
     * text anywhere in its value.
     */
    public static final String HTML_ANCHOR_WITH_SCRIPT = "a[href*=javascript]"; // <a href="javascript:
    public static final String HTML_UNICODE_ANCHOR_SCRIPT = "a[href*=&#106;&#97;&#118;&#97;&#115;&#99;&#114;&#105;&#112;&#116;]";

    // tags that include resources via a source attribute
    public static final String HTML_ALL_INCLUDE_TAGS = "script[src], iframe[src], input[src], img[src], img[dynsrc], img[lowsrc], audio[src], source[src], source[srcset], embed[src], track[src], video[src]";

    public static final String HTML_LINK_WITH_SCRIPT = "link[href*=javascript]"; // <link href="javascript:
    public static final String HTML_OBJECT_INCLUDE_TAG = "object[data]"; // <object data="
    /**
     * Attribute and style names that can carry script, following the numbered cases in the
     * trailing notes.
     */
    public static final String HTML_BACKGROUND_ATTRIBUTE = "background"; // (0) background="
    public static final String HTML_STYLE_ATTRIBUTE = "style";
    public static final String HTML_STYLE_BACKGROUND_IMAGE = "background-image"; // (1) style="background-image:url(javascript:
    public static final String HTML_STYLE_EXPRESSION = "expression"; // (2) style="top:expression(javascript:
    /**
     * Prefix of the plugin keys.
     */
    public static final String PLUGIN_KEY_PREFIX = "org.ellaria.confluence";
    /**
     * Key used to locate the web section configuration object.
     */
    public static final String ADMIN_WEB_SECTION_KEY = "legacy-config-section";
    public static final String GALDALIN_WEB_SECTION_KEY = "galdalin-config-section";
    public static final String ADMIN_WEB_SECTION_LOCATION = "system.admin"; // Place the web-section item in the administration section
    public static final String NONE = "NONE";
    public static final String ANALYTICS_PROJECT_DEV = "application-dev.properties";
    public static final String ANALYTICS_PROJECT_PROD = "application-prod.properties";
    public static final String HEADER_FIELD_LOCAION = "Location";
    public static final int CONNECTION_TIME = 5000;
    public static final String PREVIEW_URL_NOT_ALLOWED = "The URL cannot be used as a reference to the attachment because it is used for previewing the "
            + "attachment only. Use the recommended Attachment option in the Method of location script field to choose an attachment from a page.";
    public static final String INVALID_URL_ERROR = "URL is invalid or not allowed.";
    public static final String INVALID_SAME_INSTANCE_URL_ERROR = "The URL provided is not valid because it is a page reference to the current "
            + "instance. Please use a URL to a supported format.";
    public static final String BLACKLISTED_URL_ERROR = "The data cannot be displayed because the URL is blacklisted. Contact your Confluence administrator "
            + "to find out more.";
    public static final String ERROR_LOADING_DATA = "Error loading data from ";
    /**
     * Placeholder tokens, each starting with $, for credentials and an access token.
     */
    public static final String SUBSTITUTION_VAR_USERNAME = "$user";
    public static final String SUBSTITUTION_VAR_PASSWORD = "$password";
    public static final String SUBSTITUTION_VAR_ACCESSTOKEN = "$accessToken";
    /**
     * Macro parameter names. ENABLED and DISABLED are the on and off values, and ENABLED has the
     * same text as HTML_ON_EVENTS.
     */
    public static final String SCRIPT = "script";
    public static final String PROFILE = "profile";
    public static final String HEADERPARAMS = "headerparams";
    public static final String URLPARAMS = "urlparams";
    public static final String ENCODING = "encoding";
    public static final String ACCESSTOKEN = "accesstoken";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String TIMEOUT = "timeout";
    public static final String SOURCE = "source";
    public static final String STYLE = "style";
    public static final String POUND_SIGN = "#";
    public static final String URL = "url";
    public static final String ENABLED = "on";
    public static final String DISABLED = "off";
    /**
     * Standard HTTP status codes: 300 Multiple Choices, 307 Temporary Redirect, 200 OK, 404 Not
     * Found and 304 Not Modified.
     */
    public static final int SC_MULTIPLE_CHOICES = 300;
    public static final int SC_TEMPORARY_REDIRECT = 307;
    public static final int SC_OK = 200;
    public static final int SC_NOT_FOUND = 404;
    public static final int SC_NOT_MODIFIED = 304;
    public static final String PLUGIN_LICENSE = "license";
    public static final String CJA_VERSION = "1.0.4";
    /**
     * Property names for the multipart upload save directory under Struts and under WebWork
     * respectively.
     */
    public static final String CONF8_TEMP_DIR_DROP = "struts.multipart.saveDir";
    public static final String CONF7_TEMP_DIR_DROP = "webwork.multipart.saveDir";

}
