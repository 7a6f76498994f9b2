package org.ellaria.confluence.scriptutil;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.RenderedContentStore;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macroutil.MacroParameterStorage;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

/**
 *
 * global utility methods used by this plugin.
 *
 */

public class ScriptUtils {

	/** static reference to logger for resource logging */
	protected static final Logger log = LoggerFactory.getLogger(ScriptUtils.class.getCanonicalName());
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	public static final char SINGLE_QUOTE = '\'';
	public static final char DOUBLE_QUOTE = '"';
	public static final char NEW_LINE = '\n';
	public static final String COMMA = ",";
	public static final String COLON = ":";
	public static final String NBSP = "&nbsp;";
	protected static final Pattern PARAGRAPH_PATTERN = Pattern.compile("<p>(.*?)</p>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
	protected static final Pattern CLASS_ATTRIBUTE_PATTERN = Pattern.compile("(class=['\"]([^'\"]*)['\"])");
	protected static final Pattern TR_PATTERN = Pattern.compile("(<tr([^>]*)>)");
	public static final String CONFLUENCE_TABLE = "confluenceTable";

	/** see {@link #getResourceType(String, boolean)} */
	public static final int RES_FILE = 1;
	public static final int RES_URL = 2;
	public static final int RES_STRING = 3;
	public static final int RES_STREAM = 4;
	public static final String EDITOR_BLANK = "\u00A0";

	public static final String UTF8_BOM = "\uFEFF";
	public static final String UTF16_BOM = "\uFFFE";

	public static final String WHITE_LIST_ERROR_VM = "html/org/ellaria/confluence/scriptutil/whitelist-error.vm";

	protected static final Pattern PREVIEW_URL_PATTERN = Pattern.compile("(\\?|&)preview=(%2F|\\/)\\d+(%2F|\\/)\\d+(%2F|\\/)", Pattern.MULTILINE);
	protected static final Pattern SAME_INSTANCE_URL_PATTERN = Pattern.compile("(download(%2F|\\/)attachments)|((%2F|\\/)?rest(%2F|\\/))|((%2F|\\/)status)", Pattern.MULTILINE);
	protected static long uniqueId = System.currentTimeMillis();

	/**
	 *
	 * return the contents of an input stream as an string.
	 * Note: it is necessary to validate the character encoding name before calling getStreamAsString.
	 *
	 * @param input the <code>InputStream</code> is the input stream
	 * @param encoding string with name of character encoding of input stream, otherwise, if blank string or null, then platform default is used.
	 * @throws MacroExecutionException if there is an exception
	 * @throws IOException if an I/O read or close error occurs
	 * @return <code>String</code>
	 */
	public static String getStreamAsString(final InputStream input, final String encoding) throws MacroExecutionException, IOException {
		final StringBuilder inputBuilder = new StringBuilder();
		// note: reader does not need buffered reader.
		// note: it is necessary to validate the character encoding name on input before calling reader
		final Reader reader = input == null ? null : getReader(input, encoding); // uses platform default if encoding is null or empty.
		if (reader != null) {
			try {
				final char[] buffer = new char[1024];
				int readCount = 0;
				while ((readCount = reader.read(buffer)) >= 0) {
					inputBuilder.append(buffer, 0, readCount);
				}
			} finally {
				try {reader.close();} catch (final Exception e) {}
			}
		}
		return removeUTF8BOM(inputBuilder.toString());
	}

	/**
	 *
	 * return the contents of the file as an string.
	 *
	 * @param file the <code>File</code> is the input file in local file system
	 * @param encoding string with name of character encoding of input stream, otherwise, if blank string or null, then platform default is used.
	 * @throws FileNotFoundException if the file does not exist, is a directory rather than a regular file, or for some other reason cannot be opened for reading.
	 * @throws MacroExecutionException if there is an exception
	 * @throws IOException if an I/O read or close error occurs
	 * @return <code>String</code>
	 */
	public static String getFileAsString(final File file, final String encoding) throws IOException, MacroExecutionException {
		try (final FileInputStream stream = new FileInputStream(file)) {
			return getStreamAsString(stream, encoding);
		}
	}

	/**
	 *
	 * determine the type of resource as file, url, inline or stream as indicated by returned integer values.
	 *
	 * @param name <code>String</code>
	 * @param allowUrl <code>boolean</code> if false, then allowURL is disabled through plugin or macro parameter.
	 * @throws MacroExecutionException
	 * @return <code>int</code>
	 */
	public static int getResourceType(final String name, final boolean allowUrl) throws MacroExecutionException {
		if (name.charAt(0) == '#') {
			if (allowUrl) {
				final String sub = name.substring(1);
				return sub.contains("://") && checkUrlIsAllowed(sub, false) ? RES_URL : RES_FILE;
			} else {
				return RES_FILE;
			}
		} else {
			return name.indexOf('^') == -1 ? RES_STRING : RES_STREAM;
		}
	}

	/**
	 *
	 * checks that the url is allowed, is not blacklisted and, if required by global settings, is whitelisted.
	 *
	 * @param url <code>String</code> url of the resource.
	 * @param throwError <code>boolean</code> indicates if an exception should be thrown for an invalid url
	 * @throws MacroExecutionException if the url is not allowed, blacklisted or not whitelisted.
	 * @return <code>boolean</code>
	 */
	public static boolean checkUrlIsAllowed(final String url, final boolean throwError, PluginSettingsFactory pluginSettingsFactory, String allowWhitelistedUrlsKey, String blacklistDomainsKey) throws MacroExecutionException {
		if (checkUrlIsAllowed(url, throwError)) {
			if (BlacklistDomains.isURLBlacklisted(url, getGlobalBlacklistDomains(pluginSettingsFactory, blacklistDomainsKey), null)) {
				throw new MacroExecutionException("The data cannot be displayed because the URL is blacklisted. Contact your Confluence administrator to find out more.");
			} else {
				return checkUrlWhitelisted(pluginSettingsFactory, allowWhitelistedUrlsKey, url);
			}
		}
		return false;
	}

	public static boolean checkUrlIsAllowed(final String url, final boolean throwError, PluginSettingsFactory pluginSettingsFactory, String allowWhitelistedUrlsKey, String blacklistDomainsKey, String[] blacklistDomainValues) throws MacroExecutionException {
		if (checkUrlIsAllowed(url, throwError)) {
			if(!BlacklistDomains.isURLBlacklisted(url, getGlobalBlacklistDomains(pluginSettingsFactory,  blacklistDomainsKey), blacklistDomainValues)) {
				return checkUrlWhitelisted(pluginSettingsFactory, allowWhitelistedUrlsKey, url);
			} else {
				throw new MacroExecutionException("The data cannot be displayed because the URL is blacklisted. Contact your Confluence administrator to find out more.");
			}
		}
		return false;
	}
	
	/**
	 *
	 * returns true if the name is an http, https, ftp, ftps or sftp URL or a relative URL.
	 * call {@link #isUrl(String)} if the name is known to be a URL.
	 *
	 * @param name <code>String</code> name of the resource.
	 * @param throwError <code>boolean</code> indicates if an exception should be thrown for an invalid URL
	 * @throws MacroExecutionException if the URL is invalid and <code>throwError</code> is true,
	 * if it is a preview URL or if it is an unsupported reference to the current instance.
	 * @return <code>boolean</code>
	 */
	public static boolean checkUrlIsAllowed(final String name, final boolean throwError) throws MacroExecutionException {
		if (name.matches("(?:http|https|ftp|ftps|sftp)://.*") || isUrlRelative(name)) {
			if (isPreviewUrl(name)) {
				throw new MacroExecutionException("The URL cannot be used as a reference to the attachment because it is used for previewing the attachment only. Use the recommended Attachment option in the Method of location script field to choose an attachment from a page.");
			}
			if (isSameInstanceUrlValid(name)) {
				return true;
			} else {
				throw new MacroExecutionException("The URL provided is not valid because it is a page reference to the current instance. Please use a URL to a supported format.");
			}
		} else {
			if (throwError) {
				throw new MacroExecutionException("URL is invalid or not allowed.");
			} else {
				return false;
			}
		}
	}

	private static boolean isSameInstanceUrlValid(String url) {
		if ((null != GeneralUtil.getGlobalSettings() && url.startsWith(GeneralUtil.getGlobalSettings().getBaseUrl())) || isUrlRelative(url)) {
			Matcher matcher = SAME_INSTANCE_URL_PATTERN.matcher(url);
			if (matcher.find()) {
				return true;
			} else {
				log.debug("The URL {} is not a download attachment URL or rest API URL of same instance. ", url);
				return false;
			}
		} else {
			return true;
		}
	}

	public static boolean isUrlRelative(String url) {
		return !url.contains("://");
	}

	public static void closeInputStream(final InputStream stream) {
		if (stream != null) {
			try {stream.close();} catch (final Exception e) {}
		}
	}

	@Deprecated
	public static boolean isEmpty(final String str) {
		return (str == null || str.trim().length() == 0);
	}

	public static boolean isFile(final String name) {
		return name.startsWith("#");
	}

	public static Map<String, String> keysToLowerCase(final Map<String, String> params) {
		final Map<String, String> lcParams = new HashMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			lcParams.put(e.getKey().toLowerCase(), e.getValue());
		}
		return lcParams;
	}

	public static boolean isWhitespace(final String str) {
		if(str == null) {
			return false;
		}
		final int sz = str.length();
		for(int i = 0; i < sz; i++) {
			if((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}

	public static String handleHtmlValue(final String value, boolean isAntiXssMode) {
		if (isWhitespace(value)) {
			return NBSP;
		} else {
			return StringUtils.replace(isAntiXssMode ? HtmlUtil.htmlEncode(value) : value, "\n", "<br/>");
		}
	}

	public static String ensureWikiValue(String value) {
		if (value != null) {
			value = StringUtils.replace(value, "|", "\\|");
			value = StringUtils.replace(value, "[", "\\[");
			value = StringUtils.replace(value, "]", "\\]");
			value = StringUtils.replace(value, "{", "\\{");
			value = StringUtils.replace(value, "}", "\\}");
			value = StringUtils.replace(value, "*", "\\*");
			value = StringUtils.replace(value, "#", "\\#");
			value = StringUtils.replace(value, "~", "\\~");
			value = StringUtils.replace(value, "!", "\\!");
			return value;
		} else {
			return "";
		}
	}

	public static String removeSpecificHtmlTags(String html, final boolean removeHeadTagOnly) {
		final String output = html.replaceAll("<html(?:>|(?: [^>]*>))|<body(?:>|(?: [^>]*>))|</html\\s*>|</body\\s*>", ""); // matches with <html> or <html attribute ...>
		if (removeHeadTagOnly) {
			return output.replaceAll("<head(?:>|(?: [^>]*>))|</head\\s*>", "");
		} else {
			return output.replaceAll("(?s)<head(?:>|(?: [^>]*>)).*</head\\s*>", "");
		}
	}

	public static synchronized long getUniqueId() {
		return uniqueId++;
	}

	public static String getUniqueId(final String key, final MacroInfo info) {
		final ConversionContext context = info.getConversionContext();
		int id = 0;
		if (context.getProperty(key) != null) {
			id = (Integer) context.getProperty(key) + 1;
		} else {
			id = 1;
		}
		context.setProperty(key, id);
		return Integer.toString(id);
	}

	public static String toHexString(final String input) {
		String output = "";
		for (int i=0; i<input.length(); i++) {
			final int ch = input.charAt(i);
			output += "-"+Integer.toHexString(ch);
		}
		return output;
	}

	public static int maxOfArray(final int[] array) {
		int max = array[0];
		for (int i=1; i < array.length; i++) {
			if (array[i] > max)
				max = array[i];
		}
		return max;
	}

	public static String generateColumnTypesString(final String string) throws MacroExecutionException {
		return generateColumnTypesString(ScriptUtils.csvDataAsList(string, ",", DOUBLE_QUOTE, NEW_LINE));
	}

	public static String generateColumnTypesString(final List<String> types) {
		final StringBuilder columnTypes = new StringBuilder();
		// part as script i.e. [ 'S', 'FFMM/dd/yyyy' ]
		columnTypes.append("[");
		if (types != null) {
			final Pattern pattern = Pattern.compile("(?i)((?:ff)|(?:fc)|(?:cc)|(?:[a-z\\.\\:\\-/]))(?:([^\"]*)|(?:\"([^\"]*)\"))");
			for (int i=0; i < types.size(); i++) {
				String type = "S";
				String format = "";
				String typeString = types.get(i).trim();
				if (typeString.length() > 0) {
					final Matcher matcher = pattern.matcher(typeString);
					if (matcher.matches()) {
						type = matcher.group(1).toUpperCase();
						format = matcher.group(2);
						if (format == null) {
							format = matcher.group(3);
						}
					}
				}
				columnTypes.append(i == 0 ? "'" : ", '").append(type).append(HtmlUtil.htmlEncode(format)).append("'");
			}
		}
		columnTypes.append("]");
		return columnTypes.toString();
	}

	/**
	 *
	 * returns true or false based upon the value associated with name.
	 * returns default if value is not false or true.
	 *
	 * @param name <code>String</code> to check for value of true or false.
	 * @param def <code>boolean</code> default value
	 * @param info <code>MacroInfo</code>
	 * @return <code>boolean</code> default value
	 */
	public static boolean getBoolean(final String name, final boolean def, final MacroInfo info) {
		boolean result = def;
		final String value = info.getMacroParams().getString(name, "").trim();
		if (value.equalsIgnoreCase(def ? FALSE : TRUE)) {
			result = !def;
		}
		return result;
	}

	/**
	 *
	 * returns true or false based upon the value associated with <code>name</code> in <code>Map</code>.
	 * returns default if value is not false or true.
	 *
	 * @param name <code>String</code> to check for value of true or false.
	 * @param def <code>boolean</code> default value
	 * @param map <code>Map</code> to search for <code>name</code>
	 * @return <code>boolean</code> default value
	 */
	public static boolean getBoolean(final String name, final boolean def, final Map<String, String> map) {
		boolean result = def;
		final String value = map.get(name);
		if (value != null) {
			if (value.trim().equalsIgnoreCase(def ? FALSE : TRUE)) {
				result = !def;
			}
		}
		return result;
	}

	/**
	 *
	 * returns true or false based upon the value associated with name.
	 * returns default if value is not false or true.
	 *
	 * @param name <code>String</code> to check for value of true or false.
	 * @param def <code>boolean</code> default value
	 * @param info <code>MacroInfo</code>
	 * @param map <code>Map</code> to search for <code>name</code>
	 * @return <code>boolean</code> default value
	 */
	public static boolean getBoolean(final String name, final boolean def, final MacroInfo info, final Map<String, String> map) {
		boolean result = def;
		String value = info.getMacroParams().getString(name, map.get(name));
		if (value != null && value.trim().equalsIgnoreCase(def ? FALSE : TRUE)) {
			result = !def;
		}
		return result;
	}

	/**
	 *
	 * returns integer or default.
	 * returns default if value is not integer.
	 *
	 * @param name <code>String</code> to lookup value.
	 * @param def <code>int</code> default value
	 * @param info <code>MacroInfo</code>
	 * @return <code>int</code> default value
	 */
	public static int getInteger(final String name, final int def, final MacroInfo info) {
		int result = def;
		try {
			result = info.getMacroParams().getInteger(name, def);
		} catch (Exception e) {}
		return result;
	}

	public static Integer getIntegerOrNull (final String string) {
		try {
			return Integer.valueOf(string);
		} catch (final NumberFormatException exception) {
			return null;
		}
	}

	public static int getInteger (final String string, final int defaultValue) {
		try {
			return Integer.valueOf(string);
		} catch (final NumberFormatException exception) {
			return defaultValue;
		}
	}

	public static String quoteString(final String string, final char quote) {
		final StringBuilder result = new StringBuilder();
		result.append(quote);
		if(string != null) {
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == quote) {
					result.append(quote);
				}
				result.append(string.charAt(i));}
		}
		result.append(quote);
		return result.toString();
	}

	public static String stripQuotes(final String string, final char quote) {
		boolean previousWasQuote = false;
		if (string.length() > 1 && string.charAt(0) == quote && string.charAt(string.length() - 1) == quote) {
			final StringBuilder result = new StringBuilder(string.length());
			for (int i = 1; i < (string.length() - 1); i ++) {
				if (previousWasQuote) {
					result.append(string.charAt(i));
					previousWasQuote = false;
				} else {
					final boolean isQuote = string.charAt(i) == quote;
					final boolean isLast = i == (string.length() - 2);
					final boolean nextIsQuote = string.charAt(i + 1) == quote && !isLast;
					if (isQuote && !nextIsQuote) {
						return string; // quotes are not balanced, return string as is.
					}
					previousWasQuote = isQuote && !isLast && nextIsQuote; // next will be the 2nd quote, which we want to note and remove.
					if (!previousWasQuote) {
						result.append(string.charAt(i));
					}
				}
			}
			return result.toString();
		} else {
			return string;
		}
	}

	public static String toSeparatedString(final Collection<String> list, final String separator) {
		boolean first = true;
		final StringBuilder result = new StringBuilder();
		if(list != null) {
			for (final String string : list) {
				if (!first) {
					result.append(separator);
				} else {
					first = false;
				}
				result.append(string);
			}
		}
		return result.toString();
	}

	public static String toSeparatedString(final List<String> list, final String separator, final char quote) {
		boolean first = true;
		final StringBuilder result = new StringBuilder();
		if(list != null) {
			for (final String string : list) {
				if (!first) {
					result.append(separator);
				} else {
					first = false;
				}
				result.append(quoteString(string, quote));
			}
		}
		return result.toString();
	}

	@Deprecated
	public static List<String> fromSeparatedString(final String data, final String separator, final char quote) throws MacroExecutionException {
		final List<String> result = new ArrayList<String>();
		final List<String> list = csvDataAsList(data, separator, quote, NEW_LINE);
		for (final String string : list) {
			result.add(stripQuotes(string.trim(), quote));
		}
		return result;
	}

	// request to look for something in separated string, so mask exception
	/**
	 *
	 * Check separated string for a value.
	 *
	 * @param find <code>String</code> is the search string to look for in separated string. This should not contain the quote characters!
	 * @param separatedString <code>String</code> is the separated string.
	 * @param separator <code>String</code> is the separator character i.e. comma or space/blank.
	 * @param quote <code>char</code> is the quotation character i.e. doubleQuote.
	 *
	 * @return <code>boolean</code> true if found in separated string.
	 */
	public static boolean findInSeparatedString(String find, final String separatedString, final String separator, final char quote) {
		try {
			final List<String> list = csvDataAsList(separatedString, separator, quote, NEW_LINE);
			return list.contains(find);
		} catch (MacroExecutionException exception) {
			return false;
		}
	}

	/**
	 *
	 * throws MacroExecutionException if bad encoding string is provided.
	 * returns platform default reader if input encoding string is blank or null.
	 *
	 * @param in <code>InputStream</code> to create reader
	 * @param encoding <code>String</code> is name of character set. get list of valid character encoding list from error message.
	 * @throws MacroExecutionException if there is an error or bad encoding <code>String</code>
	 * @return <code>Reader</code>
	 */
	public static Reader getReader(final InputStream in, final String encoding) throws MacroExecutionException  {
		if (encoding == null || encoding.equals("")) {
			return new InputStreamReader(in); // uses platform default
		} else {
			validateEncoding(encoding);
			try {
				return new InputStreamReader(in, encoding);
			} catch (UnsupportedEncodingException exception) {
				throw new MacroExecutionException("Unsupported encoding: "+encoding+". Valid encodings and aliases are: "+getValidEncodings());
			}
		}
	}

	/**
	 * Validate the character set name, also accepting aliased names. Deferred exception usage to {@link #getReader(InputStream, String)}
	 * @param encoding <code>String</code> name of character encoding of input stream, otherwise, if blank string or null, then platform default is used.
	 * @throws MacroExecutionException if the character set name is illegal
	 */
	public static void validateEncoding(final String encoding) throws MacroExecutionException {
		if(encoding != null && !encoding.equals("")) {
			try {
				Charset.forName(encoding);
			} catch (Exception exception) {
				throw new MacroExecutionException("Invalid encoding: "+encoding+". ");
			}
		}
	}

	/**
	 * Get a <code>String</code> identifying valid character sets and aliases.
	 * @return a <code>String</code> of all character sets and aliases supported.
	 */
	public static String getValidEncodings() {
		final StringBuilder result = new StringBuilder();
		final SortedMap<String, Charset> charsets = Charset.availableCharsets(); // note: availableCharsets is a SortedMap.
		for(final String name : Charset.availableCharsets().keySet()) {
			final Charset charset = charsets.get(name);
			result.append("\n  "+charset);
			for(String alias : charset.aliases()) {
				result.append(", "+alias);
			}
		}
		return result.toString();
	}

	/**
	 *
	 * convert Mac Line Ending (\r) to Unix/Windows Line Ending (\n)
	 * important note: performing this operation can slightly corrupt the data if stored in cdata or other special sections.
	 *
	 * @param string <code>String</code> to convert.
	 * @return <code>String</code> converted string
	 */
	public static String convertMacLineEnding(String string) {
		if (string.contains("\r") && !string.contains("\r\n")) {
			string = string.replace('\r', '\n');
		}
		return string;
	}

	/**
	 *
	 * Split string on new lines.
	 *
	 * @param string <code>String</code> to split
	 * @return <code>String[]</code>
	 */
	public static String[] getLines(final String string) {
		return string.split("\\r?\\n"); // split on CR+LF or LF.
	}

	/**
	 *
	 * return the delimited data as a list.
	 * specific delimiter types are recognized by using the words whitespace, blank, blanks, tab or pipe as the delimiter.
	 * a single delimiter character may also be surrounded by quotes.
	 *
	 * @param inData string containing csv data. make sure to {@link #convertMacLineEnding(String)} on inData stored in canonical resources.
	 * @param inDelimiter the character used to delimit the csv data.
	 * @param quote the quotation character.
	 * @param eol the end of line character.
	 *
	 * @return <code>List<String></code>
	 */
	public static List<String> csvDataAsList(final String inData, final String inDelimiter, final char quote, final char eol)
		throws MacroExecutionException {
		String delimiter;
		String data = inData; // data will be modified, so assign to temp data var.
		delimiter = inDelimiter != null ? inDelimiter : COMMA;
		boolean blankWhenLineStartsWithDelimiter = true;
		if (delimiter.length() != 1 || delimiter.equals(" ")) {
			// perform string comparisons for multi-character or named delimiters.
			if (delimiter.equalsIgnoreCase("whitespace")) {
				delimiter = "[ \\t\\x0B\\f]+"; // one or more whitespace characters.
				blankWhenLineStartsWithDelimiter = false;
			} else if (delimiter.equalsIgnoreCase("blank") || delimiter.equalsIgnoreCase("blanks") || delimiter.equals("") || delimiter.equals(" ")) {
				delimiter = " +"; // one or more blank characters.
				blankWhenLineStartsWithDelimiter = false;
			} else if (delimiter.equalsIgnoreCase("tab")) {
				delimiter = "\\t";
				blankWhenLineStartsWithDelimiter = false;
			} else if (delimiter.equalsIgnoreCase("pipe")) {
				delimiter = "\\|";
			} else if (delimiter.length() == 3 && delimiter.charAt(0) == quote && delimiter.charAt(2) == quote) { // if delimiter is single character surrounded by quotes
				delimiter = delimiter.substring(1, 2); // then grab the character in the middle.
			} else if (delimiter.length() > 0) {
				delimiter = delimiter.substring(0, 1); // if there are more characters, only use the first one.
			}
		}
		final String patternString = "(?:^|"+delimiter+")(?=(?:[^" + quote + "]*" + quote + "[^" + quote + "]*" + quote + ")*(?![^" + quote + "]*" + quote + "))";

		// handle blank data at beginning of line
		if (blankWhenLineStartsWithDelimiter) {
			final Pattern pattern = Pattern.compile(eol + delimiter);
			final Matcher matcher = pattern.matcher(data);
			data = matcher.replaceAll(eol + " " + delimiter); // leading space on line before delimiter will ensure that line starts with a blank entry when parsed.
			if (delimiter.equals("\\|") || delimiter.equals("\\*") || delimiter.equals("\\+")) { // remove escape character from pipe | or star * or +
				delimiter = delimiter.substring(1);
			}
			if (data.startsWith(delimiter)) {
				data = " " + data;
			}
		}
		
		final Pattern pattern = Pattern.compile(patternString, Pattern.MULTILINE);
		final List<String> values = new ArrayList<String>();
		String[] strings = null;

		int startIndex = 0; // startIndex and endIndex are used to create substring of data.
		int endIndex = 0;
		final int limit = 3000;
		while (endIndex < data.length()) {
			startIndex = endIndex;
			if (data.length() >= (startIndex + limit)) { 
				boolean evenQuote = true; // note: assume line starts outside of quoted value.
				for (endIndex = startIndex; endIndex < data.length(); endIndex ++) {
					if (data.charAt(endIndex) == quote) {
						evenQuote = !evenQuote;
					}
					if (evenQuote && data.charAt(endIndex) == eol) { 
						endIndex ++;
						break; // found EOL
					}
				}
			} else { // shorter than limit, just process whole remainder of string.
				endIndex = data.length();
			}
			int loopCount = 0; // trying to recover from unbalanced quotes only when they are on another line (rare).
			while (loopCount < 2) {
				try {
					final String row = data.substring(startIndex, endIndex);
					strings = pattern.split(row);
					break;
				} catch (StackOverflowError error) {
					// note: the regular expression used to tokenize data is recursive and can overflow the stack on long data.
					final String message = "Unable to successfully parse csv data. Likely due to unbalanced double quotes, extremely long rows, or other factors related to length of data. Modify your data or ask you administrator to increase Confluence stack space (-Xss). Error was located between "+(startIndex)+" and "+(endIndex)+"."+
						( endIndex-startIndex <= 120 ? "" : // truncate data if too long
						" Starting at text: "+data.substring(startIndex, startIndex+120)+"."
						);
					log.warn("Attempting to recover from error: {}", message);
					final int eolIndex = data.indexOf(eol, startIndex+1);
					log.debug("loopCount: {}, eolIndex: {}", loopCount, eolIndex);
					if (loopCount <=0 && eolIndex >= 0 && eolIndex < endIndex) {
						endIndex = eolIndex; // parse string with minimum length, but endIndex should be more than startIndex.
						loopCount ++;
					} else {
						throw new MacroExecutionException(message);
					}
				}
			}
			int startPosition = 0;
			// note: if string is empty, there should still be a zero length array element.
			if (strings.length > 1 && strings[0].equals("")) {
				// presumably this will occur if using blank space pattern where caret of pattern matches the very beginning of the string.
				startPosition = 1;
			}
			for (int i=startPosition; i < strings.length; i ++) {
				values.add(getCsvDataElement(strings[i], quote, eol)); // removes leading and trailing blanks, removes balanced double quotes if present.
			}
		}
		return values;
	}

	/**
	 * parse csv data saving end of line character, strip quotes, trim string.
	 */	
	public static String getCsvDataElement(final String data, final char quote, final char eol) {
		final boolean isEol = endsWithChar(data, eol);
		final String trimmed = data.trim();
		String stripped = stripQuotes(trimmed, quote);
		if (isEol) {
			// keep the end of line character of the data.
			stripped += eol;
		} else {
			// remove end of line character from data
			if (stripped.length() != trimmed.length() && endsWithChar(stripped, eol)) {
				stripped = stripped.substring(0, (stripped.length()-1));
			}
		}
		return stripped;
	}

	public static boolean endsWithChar(final String string, final char c) {
		return string != null && string.length() > 0 && string.charAt(string.length()-1) == c;
	}

	/**
	 *
	 * concatenate filename1 and filename2 so there is only one separator character.
	 *
	 * @param name1 <code>String</code> is filename i.e. if included paths are p = i &#124; f, then filename1 = i
	 * @param name2 <code>String</code> is filename2 i.e. if included paths are p = i &#124; f, then filename2= f
	 * @return <code>String</code> concatenated path: i/f or \i\f
	 */
	public static String concatenateFileNames(final String name1, final String name2) {
		if ("".equals(name1)) {
			return name2;
		}
		final StringBuilder builder = new StringBuilder();
		builder.append(name1.substring(0, name1.length() - ((name1.endsWith("/") || name1.endsWith("\\")) ? 1 : 0))).append(File.separatorChar);
		builder.append(name2.substring(name2.startsWith("/") || name2.startsWith("\\") ? 1 : 0));
		return builder.toString();
	}

	@Deprecated
	public static String getProfile(final String profile, PluginSettingsFactory pluginSettingsFactory, String pluginSettingsKey) throws MacroExecutionException {
		String value = null;
		if (profile != null) {
			try {
				Object settings = pluginSettingsFactory.createGlobalSettings().get(pluginSettingsKey);
				Map<String, String> map = (Map<String, String>)settings;
				value = map.get(profile);
			} catch (Exception exception) {
				throw new MacroExecutionException("Exception accessing profile data for "+pluginSettingsKey+". Exception: "+exception);
			}
			if (value == null) {
				throw new MacroExecutionException("Profile not found: "+profile);
			}
		}
		return value;
	}

	/**
	 *
	 * returns <code>boolean</code> if key is in plugin settings.
	 *
	 * @param pluginSettingsFactory <code>PluginSettingsFactory </code>
	 * @param pluginSettingsKey <code>String</code>
	 * @return <code>boolean</code>
	 */
	public static boolean isKeyInPluginSettings(PluginSettingsFactory pluginSettingsFactory, String pluginSettingsKey) {
		try {
			Object settings = pluginSettingsFactory.createGlobalSettings().get(pluginSettingsKey);
			return null != settings;
		} catch (Exception exception) {
			log.debug("Exception accessing plugin settings: {}", exception.toString());
			return false;
		}
	}

	/**
	 *
	 * Convert profile or urlparams to a <code>Map</code>
	 *
	 * @param profile <code>String</code>
	 * @return <code>Map<String,String></code>
	 */
	public static Map<String, String> getMap(final String profile) {
		final Map<String, String> map = new HashMap<String, String>();
		if (profile != null) {
			final String[] array = profile.split("\\|");
			for (int i=0; i < array.length; i ++) {
				final int index = array[i].indexOf("=");
				String key = "";
				String value = "";
				if (index < 0) {
					key = array[i];
				} else if (index == 0) {
				} else {
					key = array[i].substring(0, index);
					value = array[i].substring(index+1).trim();
				}
				if (value.contains("@")) { // only test for @base_url@ replacement if value contains @.
					value = value.replaceAll("@base_url@", GeneralUtil.getGlobalSettings().getBaseUrl());
				}
				key = key.trim().toLowerCase();
				if (!key.equals("")) {
					map.put(key, value);
				}
			}
		}
		return map;
	}

	public static String getStandardTableHtml(final MacroInfo info, final String id, final String extra) {
		return getStandardTableHtml(info, id, extra, true);
	}

	public static String getStandardTableHtml(final MacroInfo info, final String id, String extra, final boolean applyParameters) {
		String className = applyParameters ? info.getMacroParams().getString("class", null) : null;
		final String style = applyParameters ? info.getMacroParams().getString("style", null) : null;
		final String width = applyParameters ? info.getMacroParams().getString("width", null) : null;
		final String border = applyParameters ? info.getMacroParams().getString("border", null) : null;
		if (StringUtils.isNotBlank(extra)) {
			Matcher matcher = CLASS_ATTRIBUTE_PATTERN.matcher(extra);
			if (matcher.find()) {
				if (className == null) {
					className = matcher.group(2);
				}
				extra = extra.replaceFirst(Pattern.quote(matcher.group(1)), "");
			}
		}
		if (className == null || className.equalsIgnoreCase("@default")) {
			className = CONFLUENCE_TABLE;
		}
		final StringBuilder builder = new StringBuilder();
		builder.append("<table "); // use lowercase "table" in case of parsing script in result tag.
		final String extraLowerCase = StringUtils.defaultString(extra).toLowerCase();
		if (StringUtils.isNotBlank(id) && isNotDuplicated("id", extraLowerCase)) {
			builder.append("id=\"").append(id).append("\" ");
		}
		if (StringUtils.isNotBlank(className) && isNotDuplicated("class", extraLowerCase)) {
			builder.append("class=\"").append(HtmlUtil.htmlEncode(className)).append("\" ");
		}
		if (width != null && isNotDuplicated("width", extraLowerCase)) {
			builder.append("width=\"").append(HtmlUtil.htmlEncode(width)).append("\" ");
		}
		if (border != null && isNotDuplicated("border", extraLowerCase)) {
			builder.append("border=\"").append(HtmlUtil.htmlEncode(border)).append("\" ");
		}
		if (StringUtils.isNotBlank(extra)) {
			builder.append(extra);
		}
		builder.append(">");
		return builder.toString();
	}

	protected static boolean isNotDuplicated(final String name, final String extraLowerCase) {
		return !extraLowerCase.contains(" "+name+"=");
	}

	public static List<String> getStyles(final MacroInfo info, final String parameterName) throws MacroExecutionException {
		final String styles = HtmlUtil.htmlEncode(info.getMacroParams().getString(parameterName.toLowerCase(), ""));
		return csvDataAsList(styles + (styles.endsWith(",") ? " " : ""), ",", '\'', NEW_LINE);
	}

	public static int findTokenIndex (final String string, final int beginIndex, final String token) {
		int start = string.length();
		if (beginIndex < start) {
			final int start2 = string.substring(beginIndex).indexOf(token);
			if (start2 >= 0) {
				start = beginIndex + start2;
			}
		}
		return start;
	}

	public static int findTableIndex (final String string, final int beginIndex) {
		return findTokenIndex(string, beginIndex, Constants.START_TABLE);
	}
	/**
	 *
	 *
	 * @param string <code>String</code> content of string to be analyzed.
	 * @param beginIndex <code>int</code> index to start searching
	 * @param startToken <code>String</code> token which initiates the build up of the unmatched count.
	 * @param endToken <code>String</code> token which reduces the build up of the unmatched count.
	 *
	 * @return <code>int</code> index of the matching end token, or length of string if not found
	 */
	public static int findMatchedEndTokenIndex(final String string, final int beginIndex, final String startToken, final String endToken) {
		int end = string.length();
		if (beginIndex < end) {
			int start = findTokenIndex(string, beginIndex, startToken);
			end = findTokenIndex(string, beginIndex, endToken);
			int start2 = findTokenIndex(string, start+startToken.length(), startToken);
			int end2;
			for (
				;
				end < string.length() && start2 < end;
				end = findTokenIndex(string, end2+endToken.length(), endToken),
				start2 = findTokenIndex(string, end2+endToken.length(), startToken)
			) {
				end2 = findMatchedEndTokenIndex(string, start2, startToken, endToken);
			}
		}
		return end;
	}

	public static int findMatchedEndTableIndex (final String string, final int beginIndex) {
		return findMatchedEndTokenIndex(string, beginIndex, Constants.START_TABLE, Constants.END_TABLE);
	}

	public static String stripFirstParagraphTags(final String xml) {
		final String trimmed = StringUtils.trim(xml);
		final Matcher matcher = PARAGRAPH_PATTERN.matcher(trimmed);
		if (matcher.find() && matcher.start() == 0 && matcher.end() == trimmed.length()) {
			return matcher.group(1); // strip enclosing paragraph tags
		} else {
			return xml;
		}
	}

	public static String htmlDecode(final String string) {
		final StringBuffer builder = new StringBuffer();
		final Pattern pattern = Pattern.compile("(&[^;]+;)");
		final Matcher matcher = pattern.matcher(string);
		while (matcher.find()) {
			final String text = matcher.group(1);
			String replacement = text;
			if ("&amp;".equals(text) || "&#38;".equals(text)) {
				replacement = "&";
			} else if ("&lt;".equals(text)) {
				replacement = "<";
			} else if ("&gt;".equals(text)) {
				replacement = ">";
			} else if ("&quot;".equals(text)) {
				replacement = "\"";
			} else if ("&#39;".equals(text)) {
				replacement = "'";
			}
			matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	public static String xmlEncodeAmpersand(final String string) {
		return StringUtils.replace(string, "&", "&amp;");
	}

	public static String xmlDecodeAmpersand(final String string) {
		return StringUtils.replace(string, "&amp;", "&");
	}
	
	public static String trim(final String string) {
		return replaceEditorBlank(string).trim();
	}
	
	public static String replaceEditorBlank(final String string) {
		return string == null ? "" : string.replaceAll(EDITOR_BLANK, " "); // replace non-breaking spaces from the editor with blanks.
	}
	
	public static String escapeRegex(final String string) {
		final String specialCharacters = "([\\/\\.\\*\\+\\?\\|\\(\\)\\[\\]\\{\\}\\\\])";
		return string.replaceAll(specialCharacters, "\\\\$1"); // $1 is symbol for first group.
	}

	/**
	 * render xhtml content
	 * @param xhtmlContent <code>XhtmlContent</code> implementation of xhtmlContent
	 * @param info <code>MacroInfo</code>
	 * @param content <code>String</code> content
	 * @throws MacroExecutionException if there is an exception
	 * @return the content converted from storage format to view format, or empty string if content is null
	 */
	public static String render(final XhtmlContent xhtmlContent, final MacroInfo info, final String content) throws MacroExecutionException {
		return render (xhtmlContent, info.getConversionContext(), content);
	}

	public static String render(final XhtmlContent xhtmlContent, final ConversionContext conversionContext, final String content) throws MacroExecutionException {
		try {
			return content == null ? "" : xhtmlContent.convertStorageToView(content, conversionContext);
		} catch (Exception exception) {
			if (log.isDebugEnabled()) {
				exception.printStackTrace();
				log.debug("content: {}", content);
			}
			throw new MacroExecutionException("Error rendering xhtml content. Exception: "+exception.toString());
		}
	}

	public static String renderLegacy(final SubRenderer subRenderer, final PageContext pageContext, final String content) {
		pageContext.pushRenderMode(ScriptMacroWithLegacyRender.LEGACY_RENDER_MODE);
		try  {
			return subRenderer.render(content, pageContext, ScriptMacroWithLegacyRender.LEGACY_RENDER_MODE);
		} finally {
			pageContext.popRenderMode();
		}
	}

	public static boolean isMobile(MacroInfo info) {
		return "mobile".equals(info.getConversionContext().getPropertyAsString("output-device-type"));
	}

	public static String removeUTF8BOM(String string) {
		if (string.startsWith(ScriptUtils.UTF8_BOM) || string.startsWith(ScriptUtils.UTF16_BOM)) {
			string = string.substring(1);
		}
		return string;
	}

	public static String getText(final I18NBean bean, final String key, final String replacement) {
		final String[] replaceArray = {replacement};
		return bean.getText(key, replaceArray);
	}

	public static String getText(final I18NBean bean, final String key, final String replacement1, final String replacement2) {
		final String[] replaceArray = {replacement1, replacement2};
		return bean.getText(key, replaceArray);
	}
	
	public static String getText(final I18NBean bean, final String key, final String replacement1, final String replacement2, final String replacement3) {
		final String[] replaceArray = {replacement1, replacement2, replacement3};
		return bean.getText(key, replaceArray);
	}
	
	public static void log(final int[] array, final String text) {
		if (log.isDebugEnabled() && array != null) {
			for (int i = 0; i < array.length; i ++) {
				log.debug(text + "[{}]: {}", i, array[i]);
			}
		}
	}
	
	public static void log(final Object[] array, final String text) {
		if (log.isDebugEnabled() && array != null) {
			for (int i = 0; i < array.length; i ++) {
				log.debug(text + "[{}]: {}", i, array[i] == null ? "null" : array[i].toString());
			}
		}
	}

	public static void log(final Map<?,?> map, final String text) {
		if (log.isDebugEnabled() && map != null) {
			for (Object key: map.keySet() ){
				log.debug(text + "[{}]: {}", key, map.get(key) == null ? "null" : map.get(key).toString());
			}
		}
	}
	
	public static void logParams(final MacroInfo info) {
		logParams(info.getMacroParams());
	}

	public static void logParams(final MacroParameterStorage macroParams) {
		if (log.isDebugEnabled()) {
			for (String key: macroParams.getParams().keySet()) {
				final Object value = macroParams.getParams().get(key);
				if ( value != null) {
					log.debug("parameter key: {}, value: {}", key, macroParams.getParams().get(key));
				} else {
					log.debug("parameter key: {}, value: null", key);
				}
			}
		}
	}
	
	public static long getTimeMark(String text, long timeMark) {
		final long newTimeMark = System.currentTimeMillis();
		long diff = newTimeMark - timeMark;
		log.debug(" > > > > > > > > >   timeMark diff: {} {}, time: " + newTimeMark, (timeMark == 0 ? 0 : diff), text);
		return newTimeMark;
	}
	
	public static String clean (String value, boolean encode) {
		return encode ? HtmlUtil.htmlEncode(value) : value;
	}

	public static DateFormat getDateFormat(String inDateFormat, String defaultDateFormat) throws MacroExecutionException {
		DateFormat df = null;
		String dateFormat = inDateFormat != null ? inDateFormat.trim() : "";
		if ("".equals(dateFormat)) {
			dateFormat = defaultDateFormat;
		}
		try {
			if ("".equals(dateFormat)) {
				df = new SimpleDateFormat();
			} else {
				df = new SimpleDateFormat(dateFormat);
			}
		} catch (IllegalArgumentException exception) {
			throw new MacroExecutionException("Invalid dateFormat pattern. "+exception.toString());
		}
		return df;
	}

	/**
	 *
	 * get timezone offset as hours and decimal.
	 *
	 * @param timezone <code>TimeZone</code> system timezone
	 * @return <code>String</code> timezone offset from GMT
	 */
	public static String getTimeZoneOffsetHours(TimeZone timezone) {
		final String offset = timezone.getDisplayOffset();
		final int hours = Integer.parseInt(offset.substring(0,3).replace('+', ' ').trim());
		return hours + ((offset.substring(3, 5).equals("30")) ? ".5" : "");
	}

	public static String getPsuedoRequestParameters(MacroInfo info, String key) {
		final Object object = info.getConversionContext().getProperty(key);
		if (object instanceof String) {
			log.debug("pseudo request parameters: {}, for key: {}", object, key);
			return (String)object; // contains parameters which affect "Refresh Cache" action.				
		} else {
			return null;
		}
	}

	public static String getCachePsuedoRequestParameters(MacroInfo info) {
		return getPsuedoRequestParameters(info, "org.ellaria.confluence.cache.request_parameters");
	}

	public static boolean isPreview(MacroInfo info) {
		return info.getConversionContext().getOutputType().equals(ConversionContextOutputType.PREVIEW.value());
	}

	public static String toHex(String string) {
		try {
			return String.format("%040x", new BigInteger(1, string.getBytes("UTF8")));
		} catch (Exception exception) {
			return "exception: "+exception.toString();
		}
	}

	/**
	 * Use same logic used for making INCLUDE_PAGE anchor names unique per page instance.
	 *
	 * @param context <code>PageContext</code>
	 * @param anchor <code>String</code> is the heading text from Confluence page content.
	 *
	 * @return <code>String</code> has blanks stripped and added prefix of "pageTitle-".
	 */
	public static String generateAnchor(PageContext context, String anchor) {
		String result = "";
		if (context != null && !"".equals(anchor)) {
			if (context.getPageTitle() != null) {
				result = context.getPageTitle() + "-";
			} else if ( context.getSpaceKey() != null) {
				result = context.getSpaceKey() + "-";
			}
			anchor = StringUtils.trimToEmpty(RenderedContentStore.stripTokens(anchor));
			result += anchor;
			result = result.replaceAll(" ", "");
			return HtmlUtil.urlEncode(result);
		}
		return result;
	}

	/**
	 * Sleep for a specific period of time. Interruption is ignored.
	 * 
	 * @param milliseconds is approximate time to sleep, nothing is done if not positive.
	 */
	public static void sleep(int milliseconds) {
		try {
			if (milliseconds > 0) {
				Thread.sleep(milliseconds);
			}
		} catch( InterruptedException exception ) {
			// ignore 
		}
	}

	/**
	 * return the session of the current request.
	 */
	public static HttpSession getSession() {
		return ServletContextThreadLocal.getRequest().getSession();
	}

	/**
	 * get temp directory absolute path to save shell scripts and other resources for processing.
	 * 
	 * @param bootstrapManager BootStrapManager to retrieve Confluence properties
	 * @return absolute path to temporary directory given by "struts.multipart.saveDir".
	 */
	public static String getTempDirectoryAbsolutePath(BootstrapManager bootstrapManager) {
		return bootstrapManager.getFilePathProperty("struts.multipart.saveDir");
	}

	/**
	 * get relative path to temp directory. "struts.multipart.saveDir" provides the absolute path.
	 * 
	 * @param bootstrapManager BootStrapManager to retrieve Confluence properties.
	 * @return path to temporary directory relative to local home if it is inside local home, otherwise the absolute path.
	 */
	public static String getTempDirectory(BootstrapManager bootstrapManager) {
		String tempDirectory = getTempDirectoryAbsolutePath(bootstrapManager);
		// remove local home path if struts.multipart.saveDir contains it.
		// if struts.multipart.saveDir does not contain local home path, then it is what will be used as temp path.
		if (bootstrapManager.getLocalHome() != null) {
			int homeDirIndex = tempDirectory.indexOf(bootstrapManager.getLocalHome().getPath()); // if struts.multipart.saveDir contains local home path, strip beyond local home path
			if (homeDirIndex != -1) {
				tempDirectory = tempDirectory.substring(homeDirIndex
						+ bootstrapManager.getLocalHome().getPath().length()
						+ 1);
			}
		}
		return tempDirectory;
	}

	public static String getServerLocalHome(BootstrapManager bootstrapManager) {
		return bootstrapManager.getLocalHome().getPath();
	}

	public static boolean isWhitelistedUrl(final String uri) throws MacroExecutionException {
			try {
				OutboundWhitelist whitelist = (OutboundWhitelist) ContainerManager.getComponent("outboundWhitelist");
				log.debug("whitelist isallowed for {}:{}", uri, whitelist.isAllowed(new URI(uri)));
				return whitelist.isAllowed(new URI(uri));
			} catch (URISyntaxException e) {
				log.error("Error while checking whether given url is whitelisted in Confluence", e);
				throw new MacroExecutionException(e.getMessage());
			}
	}

	public static String renderDeniedByWhiteListConfiguration(final String url) throws MacroExecutionException {
		Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		contextMap.put("invalidURL", "true");
		contextMap.put("url", url);
		contextMap.put("remoteUser", AuthenticatedUserThreadLocal.get());
		try {
			VelocityHelperService velocityHelperService = (VelocityHelperService) ContainerManager.getComponent("velocityHelperService", VelocityHelperService.class);
			return velocityHelperService.getRenderedTemplate(WHITE_LIST_ERROR_VM, contextMap);

		} catch (Exception e) {
			log.error("Error while trying to display whitelist error!", e);
			throw new MacroExecutionException(e.getMessage());
		}
	}

	public static boolean checkUrlWhitelisted(PluginSettingsFactory pluginSettingsFactory, String allowWhitelistedUrlKey, String url) throws MacroExecutionException {

		if (getGlobalAllowWhitelistedUrls(pluginSettingsFactory, allowWhitelistedUrlKey) && !isWhitelistedUrl(url)) {
			throw new MacroExecutionException("URL content not available because it is not from an allowed source. Contact an administrator to discuss whitelist restrictions on this site.");
		} else {
			return true;
		}
	}

	public static boolean getGlobalAllowWhitelistedUrls(PluginSettingsFactory pluginSettingsFactory, String allowWhitelistedUrlKey) {
		boolean result = "on".equals(pluginSettingsFactory.createGlobalSettings().get(allowWhitelistedUrlKey));
		log.debug("Global allowWhitelistedUrlsKey on: {}", result);
		return result;
	}

	public static boolean getGlobalBlacklistDomains(PluginSettingsFactory pluginSettingsFactory, String blackListDomainKey) {
		boolean result = "on".equals(pluginSettingsFactory.createGlobalSettings().get(blackListDomainKey));
		log.debug("Global blacklistDomainsKey on: {}", result);
		return result;
	}

	public static String buildAppDataToMigrate(PluginSettingsFactory pluginSettingsFactory, String appKey, Map<String, String> appConfigMap) {
		JsonObject appData = new JsonObject();

		for (Map.Entry<String, String> entry : appConfigMap.entrySet()) {
			String value = null;
			try {
				value = (String) pluginSettingsFactory.createGlobalSettings().get(appKey + "." + entry.getKey());
			} catch (Exception e) {
				log.debug("Error while retrieving app data ", e);
			}
			value = (value == null) ? entry.getValue() : value;
			if (value.equals("on")) {
				appData.addProperty(entry.getKey(), true);
			} else if (value.equals("off")) {
				appData.addProperty(entry.getKey(), false);
			} else {
				appData.addProperty(entry.getKey(), value);
			}
		}
		return new Gson().toJson(appData);
	}

	public static String buildAppDataCustomToMigrate(PluginSettingsFactory pluginSettingsFactory, String appKey, Map<String, String> appConfigMap, Map<String, String> cloudKeysMap) {
		JsonObject appData = new JsonObject();

		for (Map.Entry<String, String> entry : appConfigMap.entrySet()) {
			String value = null;
			try {
				value = (String) pluginSettingsFactory.createGlobalSettings().get(appKey + "." + entry.getKey());
			} catch (Exception e) {
				log.debug("Error while retrieving app data : {}", e);
			}
			value = (value == null) ? entry.getValue() : value;
			if (value.equals("on")) {
				appData.addProperty(cloudKeysMap.get(entry.getKey()), true);
			} else if (value.equals("off")) {
				appData.addProperty(cloudKeysMap.get(entry.getKey()), false);
			} else {
				appData.addProperty(cloudKeysMap.get(entry.getKey()), value);
			}
		}
		return appDatatoJson(appData);
	}

	public static String buildProfilesForMigration(PluginSettingsFactory pluginSettingsFactory, String appKey) {
		Map<String, String> profileMap = null;
		try {
			Object profilesObj = pluginSettingsFactory.createGlobalSettings().get(appKey + ".profile");
			if (profilesObj instanceof Map<?, ?>) {
				profileMap = (Map<String, String>) profilesObj;
			}else if(profilesObj != null){
				log.error("Expected Map<String, String> for profiles but got {}", profilesObj.getClass().getName());
			}
		} catch (Exception exception) {
			log.error("Problem while access profiles {} ", exception);
		}
		JsonObject profilesData = new JsonObject();
		if (profileMap != null) {
			for (Map.Entry<String, String> profile : profileMap.entrySet()) {
				JsonObject profileData = new JsonObject();
				Map<String, String> profileParamMap = getMap(profile.getValue());
				String user = profileParamMap.get("user");
				String url = profileParamMap.get("url");
				String headerparams = profileParamMap.get("headerparams");
				String urlparams = profileParamMap.get("urlparams");
				String accessToken = profileParamMap.get("accesstoken");
				String passwordenc = profileParamMap.get("passwordenc");
				String password = profileParamMap.get("password");

				if (StringUtils.isNotBlank(user))
					profileData.addProperty("user", user);
				if (StringUtils.isNotBlank(url))
					profileData.addProperty("url", url);
				if (StringUtils.isNotBlank(headerparams))
					profileData.addProperty("requestHeaders", headerparams);
				if (StringUtils.isNotBlank(urlparams))
					profileData.addProperty("urlParameters", urlparams);
				profileData.addProperty("type", profileParamMap.getOrDefault("profiletype", "URL").toLowerCase());
				if (StringUtils.isNotBlank(accessToken)) {
					try {
						profileData.addProperty("accessToken", EncryptDecryptHelper.decryptText(accessToken));
					} catch (Exception e) {
						log.error("Exception in decryption : {}" + e);
						profileData.addProperty("accessToken", "");
					}
				}
				if (StringUtils.isNotBlank(passwordenc)) {
					try {
						profileData.addProperty("password", EncryptDecryptHelper.decryptText(passwordenc));
					} catch (Exception e) {
						log.error("Exception in getting password-enc decryption : {} " + e);
						profileData.addProperty("password", "");
					}

				} else if (StringUtils.isNotBlank(password)) {
					profileData.addProperty("password", password);
				}
				profilesData.add(profile.getKey(), profileData);
			}
		}

		return appDatatoJson(profilesData);
	}

	public static String appDatatoJson(JsonObject propertiesData) {
		return new Gson().toJson(propertiesData);
	}
	
	public static Map<String, Object> getPluginInfo(final PluginLicenseManager licenseManager) {
		Map<String, Object> pluginAnalyticsData = new HashMap<String, Object>();
		try {
			PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
			pluginAnalyticsData.put("version", getPluginVersion(licenseManager, pluginAccessor));
			pluginAnalyticsData.put("state", pluginAccessor.getPlugin(getPluginKey(licenseManager)).getPluginState());
			populatePluginLicenseInfo(licenseManager, pluginAnalyticsData);

		} catch (Exception e) {
			log.debug("Error while capturing plugin information ", e);
			pluginAnalyticsData.put("pluginInfoError", "Internal error");
			pluginAnalyticsData.put("pluginInfoErrorDetail", e.getMessage());
		}
		return pluginAnalyticsData;
	}

	public static Map<String, Object> getClientInfo() {
		Map<String, Object> clientDataMap = new HashMap<String, Object>();
		clientDataMap.put("fingerprint", "");
		return clientDataMap;
	}
	
	private static void populatePluginLicenseInfo(final PluginLicenseManager licenseManager, Map<String, Object> pluginAnalyticsData) throws Exception{
		Option<PluginLicense> pluginLicenseOption = licenseManager.getLicense();
		if(pluginLicenseOption != null && pluginLicenseOption.isDefined()){
			PluginLicense pluginLicense = pluginLicenseOption.get();
			if(pluginLicense != null && pluginLicense.getSupportEntitlementNumber().isDefined()){
				pluginAnalyticsData.put("licenseId", pluginLicense.getSupportEntitlementNumber().get());
			} else {
				pluginAnalyticsData.put("licenseId", "NONE");
			}
			pluginAnalyticsData.put("licenseType", pluginLicense.getLicenseType().name());
			pluginAnalyticsData.put("evaluation", pluginLicense.isEvaluation());
			pluginAnalyticsData.put("active", pluginLicense.isValid());
		} else {
			pluginAnalyticsData.put("licenseId", "NONE");
			pluginAnalyticsData.put("licenseType", "UNLICENSED");
			pluginAnalyticsData.put("pluginLicenseError", "NONE");
		}
	}
	
	public static Map<String, Object> getHostInfo(final HostLicenseInformation hostLicenseInformation) {
		Map<String, Object> data = new HashMap<String, Object>();
		try {
			LicenseService licenseService = (LicenseService) ContainerManager.getComponent("licenseService");
			SystemInformationService systemInformationService = (SystemInformationService) ContainerManager.getComponent("systemInformationService");
			ConfluenceInfo confluenceInfo = systemInformationService.getConfluenceInfo();
			data.put("hostSEN", confluenceInfo.getSupportEntitlementNumber());	
			data.put("host", confluenceInfo.getServerId());
			data.put("version", confluenceInfo.getVersion());
			data.put("licenseType", licenseService.retrieve().getLicenseType().name());
			data.put("baseUrl", confluenceInfo.getBaseUrl());
			data.put("cjaVersion", Constants.CJA_VERSION);
			return data;
			
		} catch (Exception e) {
			log.debug("Error while capturing host information ", e);
			return null;
		}
		
	}
	
	/**
	 * use {@link #getHostInfo(HostLicenseInformation)}
	 */
	@Deprecated
	public static Map<String, Object> getHostInfo() {
		return getHostInfo(null);
	}
	
	private static String getPluginVersion(PluginLicenseManager licenseManager, PluginAccessor pluginAccessor) {
		return pluginAccessor.getPlugin(licenseManager.getPluginKey()).getPluginInformation().getVersion();
	}
	
	/**
	 * @return the pluginKey of the current plugin
	 */
	public static String getPluginKey(final PluginLicenseManager licenseManager) {
		return licenseManager.getPluginKey();
	}

	/**
	 *
	 * @return the name of the appropriate project config file
	 * note: currently returns dev config for developer or testing licenses, otherwise prod config
	 */
	public static String getAnalyticsProjectConfig() {
		try {
			LicenseService licenseService = (LicenseService) ContainerManager.getComponent("licenseService");
			String licenseType = licenseService.retrieve().getLicenseType().name();
			if (licenseType.equals(LicenseType.DEVELOPER.name()) || licenseType.equals(LicenseType.TESTING.name())) {
				return "application-dev.properties";
			} else {
				return "application-prod.properties";
			}
		} catch (Exception e) {
			log.debug("Error finding project config.", e.toString());
			return "application-dev.properties";
		}

	}

	/**
	 *
	 * @return boolean is read only mode?
	 */
	public static boolean isReadOnly() {
		boolean result = false;
		try {
			Object accessModeService = ContainerManager.getInstance().getContainerContext().getComponent( "accessModeService" );
			if (null != accessModeService) {
				result = (Boolean)accessModeService.getClass().getMethod("isReadOnlyAccessModeEnabled").invoke(accessModeService);
			}
		} catch (Exception e) {
			log.debug("Error checking readonly mode.", e.toString());
		}
		return result;
	}

	/**
	 *
	 * check whether another plugin providing the 'bobswift-config-section' web section was loaded before this plugin.
	 * returns false if so, otherwise true.
	 *
	 * @param context <code>WebInterfaceContext</code>
	 * @param pluginKey <code>String</code> to identify this plugin in system web sections.
	 * @return <code>boolean</code> to indicate if this plugin should add the web section.
	 */
	public static boolean addBobSwiftWebSection(WebInterfaceContext context, String pluginKey) {
		boolean result = true;
		try {
			if (!isReadOnly()) {
				Date thisPluginLoadDate = null;
				PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor"); // or can use OSGI pluginRetrievalService for PluginAccessor.
				DynamicWebInterfaceManager webInterfaceManager = (DynamicWebInterfaceManager) ContainerManager.getComponent("webInterfaceManager"); // or can use OSGI web-interface-manager for DynamicWebInterfaceManager
				Plugin thisPlugin = pluginAccessor.getEnabledPlugin(pluginKey);
				if (thisPlugin != null && thisPlugin.getModuleDescriptor("bobswift-config-section") != null) {
					thisPluginLoadDate = thisPlugin.getDateLoaded();
				}
				List<? extends WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections("system.admin");
				for (ModuleDescriptor w : webDescriptors) {
					if (!w.getPluginKey().equalsIgnoreCase(pluginKey) && w.getKey().equalsIgnoreCase("bobswift-config-section") && w.getPluginKey().contains("org.ellaria.confluence")) {
						Date otherPluginLoadDate = w.getPlugin().getDateLoaded();
						if (otherPluginLoadDate.before(thisPluginLoadDate)) {
							result = false;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while adding web section ", e.toString());
		}
		return result;
	}

	/**
	 * Check for tags and attributes that could cause an xss risk or manipulate the UI.
	 *
	 * @param htmlContent <code>String</code>
	 *
	 * @return <code>boolean</code> if has XSS content, returns <code>boolean</code> true
	 */
	public static boolean isXssTagsExists(String htmlContent) {
		boolean result = false;
		if (StringUtils.isNotBlank(htmlContent)) {
			Document doc = Jsoup.parse(htmlContent);
			Elements scriptTag = doc.select("script");
			Elements onEvents = doc.getElementsByAttributeStarting("on");
			Elements anchorWithScript = doc.select("a[href*=javascript]");
			Elements anchorWithUnicodeScript = doc.select("a[href*=&#106;&#97;&#118;&#97;&#115;&#99;&#114;&#105;&#112;&#116;]");
			Elements allTagIncludes = doc.select("script[src], iframe[src], input[src], img[src], img[dynsrc], img[lowsrc], audio[src], source[src], source[srcset], embed[src], track[src], video[src]");
			Elements linkWithScript = doc.select("link[href*=javascript]");
			Elements objectInclude = doc.select("object[data]");
			Elements backgroudElements = doc.getElementsByAttributeStarting("background");
			Elements styleBkgdImage = doc.getElementsByAttributeValueContaining("style", "background-image");
			Elements styleExpression = doc.getElementsByAttributeValueContaining("style", "expression");
			result = StringUtils.isNotBlank(scriptTag.toString()) || StringUtils.isNotBlank(onEvents.toString()) || StringUtils.isNotBlank(anchorWithScript.toString()) || StringUtils.isNotBlank(anchorWithUnicodeScript.toString()) || StringUtils.isNotBlank(allTagIncludes.toString()) || StringUtils.isNotBlank(linkWithScript.toString()) || StringUtils.isNotBlank(objectInclude.toString()) || StringUtils.isNotBlank(backgroudElements.toString()) || StringUtils.isNotBlank(styleBkgdImage.toString()) || StringUtils.isNotBlank(styleExpression.toString());
		}
		return result;
	}

	/**
	 *
	 * Hide values in sensitive data parameter map and return
	 *
	 * @param sourceDataMap        The map containing some sensitive data which needs to be hidden
	 * @param sensitiveDataMapWithDefaultVal The map containing
	 *                      selected keys with sensitive data and the values to replace them with
	 * @return <code>Map<String, Object></code> Map containing keys with hidden sensitive data
	 */
	public static Map<String, Object> hideSensitiveData(Map<String, Object> sourceDataMap, Map<String, String> sensitiveDataMapWithDefaultVal) {
		try {
			if (sourceDataMap == null || sourceDataMap.isEmpty() || sensitiveDataMapWithDefaultVal == null || sensitiveDataMapWithDefaultVal.isEmpty()) {
				return sourceDataMap;
			}
			CaseInsensitiveMap map = new CaseInsensitiveMap(sourceDataMap);
			for (Map.Entry<String, String> param : sensitiveDataMapWithDefaultVal.entrySet()) {
				String paramName = param.getKey();
				if (map.containsKey(paramName) && StringUtils.isNotBlank(((String) map.get(paramName)))) {
					map.put(paramName, param.getValue());
				}
			}
            return map;
		} catch (Exception e) {
			log.debug("Error while hiding sensitive data {} ", e.getMessage());
			return sourceDataMap;
		}
	}

	private static Safelist buildWhiteList(){
		Safelist allowedTags = Safelist.relaxed();
		allowedTags.addAttributes(":all", "style", "class");
		return allowedTags;
	}

	/**
	 * Check the HTML content against the jsoup relaxed safelist, with style and class attributes allowed on all tags.
	 *
	 * @param htmlContent <code>String</code>
	 *
	 * @return <code>boolean</code> true if the content contains tags or attributes that are not allowed.
	 */
    public static boolean hasXssContent(String htmlContent){
	    if (StringUtils.isNotBlank(htmlContent)){
	        return !Jsoup.isValid(htmlContent, buildWhiteList());
        }
        return false;
    }

	/**
	 *
	 * Clean the input HTML content and removes any potential XSS scripts
	 *
	 * @param htmlContent        The input HTML content
	 * @return <code>String</code> clean HTML content removing any potential XSS script tags.
	 */
	public static String cleanXssInHtml(String htmlContent) {
		if (StringUtils.isNotBlank(htmlContent)){
			return Jsoup.clean(htmlContent, buildWhiteList());
		}
		// empty
		return htmlContent;
	}

	/**
	 * validate the preview url
	 *
	 * @param url        The URL to be validated
	 * @return <code>boolean</code> whether the URL is a preview URL or not
	 */
	public static boolean isPreviewUrl(String url) {
		Matcher matcher = PREVIEW_URL_PATTERN.matcher(url);
		if (matcher.find()) {
			log.debug("The URL {} is a preview URL and its not a valid attachment URL. Please use the attachment option. ", url);
			return true;
		} else {
			return false;
		}
	}

	public static boolean isUrl(String url) {
		return url.contains("://");
	}


	public static String appendUrls(String url1, String url2) {
		boolean endsWith = url1.endsWith("/");
		boolean startsWith = url2.startsWith("/");
		if (endsWith && startsWith) {
			return url1 + url2.substring(1);
		} else if (!(endsWith || startsWith)) {
			return url1 + "/" + url2;
		}
		return url1 + url2;

	}

	public static InputStream retrieveDataFromAppLink(MacroInfo info, ApplicationLink appLink, String uri, String cookie, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException {
			ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
			try {
				ApplicationLinkRequest applicationLinkRequest = requestFactory.createRequest(Request.MethodType.GET, uri);
				if (cookie != null) {
					applicationLinkRequest.setHeader("Cookie", cookie);
				}
				Response response = applicationLinkRequest.execute(new ApplicationLinkResponseHandler<Response>() {
					@Override
					public Response handle(Response response) throws ResponseException {
						return response;
					}
					@Override
					public Response credentialsRequired(Response response) throws ResponseException {
						return response;
					}
				});
				if (!response.isSuccessful()) {
					throw new MacroExecutionException(response.getStatusCode() + " : " +response.getStatusText());
				}
				return response.getResponseBodyAsStream();
			} catch (CredentialsRequiredException e) {
				URI authorisationURI = e.getAuthorisationURI(appLink.getRpcUrl());
				throw new MacroExecutionException(i18nResolver.getText(pluginKeyPrefix + ".click-to-authorize", new Serializable[] {authorisationURI.toString()}));
			} catch (ResponseException re) {
				log.error(re.getMessage());
				throw new MacroExecutionException(i18nResolver.getText(pluginKeyPrefix + ".error.http.invalid") + ".");
			} catch (Exception e) {
				log.error(e.getMessage());
				throw new MacroExecutionException(e.getMessage());
			}
	}

	public static String getStreamAsString(MacroInfo info, final InputStream stream) throws MacroExecutionException, IOException {
		final String data = ScriptUtils.getStreamAsString(stream, info.getMacroParams().getString("encoding", ""));
		IOUtils.closeQuietly(stream); // closeQuietly acts like stream.close(), but also hides IOException errors.
		return data;
	}

	public static ApplicationLink getApplicationLinkFromURL(String url, ApplicationLinkService applicationLinkService) {
		if (StringUtils.isNotBlank(url)) {
			Iterator<ApplicationLink> allAppLinks = applicationLinkService.getApplicationLinks().iterator();
			while (allAppLinks.hasNext() ) {
				ApplicationLink appLink = allAppLinks.next();
				if (url.contains(appLink.getDisplayUrl().toString())) {
					return appLink;
				}
			}
		}
		return null;
	}

	public static void safeWatchStart(StopWatch startWatch) {
		try {
			startWatch.start();
		} catch (IllegalStateException exception) {
			log.error("Exception while starting the stopwatch: {}", exception);
		}
	}

	public static void safeWatchStop(StopWatch stopWatch) {
		try {
			stopWatch.stop();
		} catch (IllegalStateException exception) {
			log.error("Exception while stoping the stopwatch: {}", exception);
		}
	}

	public static String getLoggedinUserTime(final UserAccessor userAccessor, FormatSettingsManager formatSettingsManager) throws Exception {
		UserPreferences preferences = userAccessor.getUserPreferences(AuthenticatedUserThreadLocal.get());
		SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm a MM/dd/yyyy z");
		dateFormatter.setTimeZone(preferences.getTimeZone().getWrappedTimeZone());
		return dateFormatter.format(new Date(System.currentTimeMillis()));
	}

	/**
	 *
	 * @param message <code>String</code>
	 *
	 * @return <code>boolean</code> if has "<a></a>" string returns <code>boolean</code> true
	 */
	public static boolean checkForhyperlinkTag(String message) {
		String hyperlinkTagPattern = "(?i)<a([^>]+)>(.+?)</a>";
		Pattern patternTag = Pattern.compile(hyperlinkTagPattern);
		Matcher matcherTag = patternTag.matcher(message);
		return matcherTag.find();
	}
	
	/**
	 * Check the first 'bobswift-config-section' web section found. If it belongs to the given plugin, then return true.
	 * 
	 * @param pluginKey <code>String</code> to identify this plugin in system web sections.
	 * @return <code>boolean</code> to indicate if the web section should be added for this plugin.
	 */
	public static boolean addGaldalinConfigurationWebSection(final String pluginKey) {
		if (StringUtils.isEmpty(pluginKey)) {
			log.error("Empty/null plugin key, not adding Galdalin Configuration web section");
			return false;
		}
		
		boolean addWebSection = false;
		try {
			DynamicWebInterfaceManager webInterfaceManager = (DynamicWebInterfaceManager) ContainerManager.getComponent("webInterfaceManager"); // or can use OSGI web-interface-manager for DynamicWebInterfaceManager
			if (webInterfaceManager == null) {
				log.error("Null WebInterfaceManager, not adding Galdalin Configuration web section for {}", pluginKey);
				return false;
			}
			List<? extends WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections("system.admin");
			if (webDescriptors == null) {
				log.error("Null webDescriptors, not adding Galdalin Configuration web section for {}", pluginKey);
				return false;
			}
			for (ModuleDescriptor w : webDescriptors) {
				if (w.getKey() != null && w.getKey().equalsIgnoreCase("bobswift-config-section")) {
					if (w.getPluginKey() != null && w.getPluginKey().equalsIgnoreCase(pluginKey)) {
						addWebSection = true;
						log.info("ADDING Galdalin Configuration web section for plugin {}", pluginKey);
					}
					break;
				}
			}
		} catch (Exception e) {
			log.error("Error while filtering Galdalin Configuration web section for plugin {}: {}", pluginKey, e);
			addWebSection = false;
		}

		return addWebSection;
	}

	public static String getURLString(final String urlParams, String name, String baseUrl) {
		// if name present contains relative URL then prepend base_url.
		if (isUrlRelative(name)) {
			name = baseUrl + (name.startsWith("/") ? "" : "/") + name;
		}
		final StringBuffer urlString = new StringBuffer(name);
		if (urlParams != null &&
				StringUtils.isNotBlank(urlParams)) {
			String[] urlParamsArr = urlParams.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			if(!name.contains("?")){
				urlString.append("?");
			}else if(urlString.indexOf("?") != (urlString.length()-1)){
				urlString.append("&");
			}

			for (int i=0; i<urlParamsArr.length; i++) {
				urlString.append(urlParamsArr[i]);
				if(i != (urlParamsArr.length-1)){
					urlString.append("&");
				}
			}
		}
		return urlString.toString();
	}

	public static Integer getIntegerParameter(MacroInfo info, String parameter, Integer defaultValue) throws MacroExecutionException {
		return info.getMacroParams().getInteger(parameter, defaultValue);
	}

	public static String getUrlStreamWithParamsWithJVMProxy(MacroInfo info, ProfileBean profileBean, String name,
			boolean wantJson, String cookie, String headerParams, String urlParams, String pwd, String baseUrl,
			final NonMarshallingRequestFactory requestFactory, final String i18nKey, final I18nResolver i18nResolver)
			throws MacroExecutionException {

		final String urlString = getURLString(urlParams, name, baseUrl);
		
		try {
			Request<?, Response> request = requestFactory.createRequest(Request.MethodType.GET, urlString);
			final Integer timeout = getIntegerParameter(info, "timeout", -1); // seconds
			if (timeout > 0) {
				request.setConnectionTimeout(timeout * 1000);
			}
			String user = ProfileHelperAO.getStringParameter(info, profileBean, "user", null);
			log.debug("user:{}", user);
			if (StringUtils.isNotBlank(user) ) {
				String password = StringUtils.isNotBlank(pwd) ? pwd : ProfileHelperAO.getStringParameter(info, profileBean, "password", null);
				if (StringUtils.isBlank(password)) {
					throw new MacroExecutionException(i18nResolver.getText(i18nKey + ".error.password-required"));
				}
				password = EncryptDecryptHelper.decryptText(password, password);
				log.debug("Using basic authentication.");
				String basic = user + ":" + password;
				String encoding = new String(Base64.encodeBase64(basic.getBytes()));
				request.addHeader("Authorization", "Basic " + encoding);
			}
			if (wantJson) {
				request.addHeader("Content-Type","application/json");
				request.addHeader("Accept","text/json, text/x-json, application/json, application/vnd.atl.plugins+json, application/vnd.atl.plugins.plugin+json, application/vnd.atl.plugins.installed+json, application/json;odata=verbose");
			}
			if (headerParams != null &&
					StringUtils.isNotBlank(headerParams)) {
				String[] headerParamsArr = headerParams.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"); // split on comma with even number of double quote marks following, don't split header values which contain comma, e.g. "Accept: text/json, application/json".
				for (String headerParam : headerParamsArr) {
					request.addHeader(headerParam.split(":", 2)[0].trim(), headerParam.split(":", 2)[1].trim());
				}
			}
			if (cookie != null) {
				log.debug("Connection using cookie.");
				request.addHeader("Cookie", cookie);
			}
			
			return executeRequest(urlString, request, i18nResolver, i18nKey);
		} catch (MacroExecutionException e) {
			log.debug("MacroExecutionException: {}", e.getMessage());
			throw new MacroExecutionException(e.getLocalizedMessage());
		} catch (Exception e) {
			throw new MacroExecutionException(e.getLocalizedMessage());
		} 
	}
	
	private static String executeRequest(final String url, final Request<?, Response> request, final I18nResolver i18nResolver, final String i18nKey) throws ResponseException {
		Assert.notNull(request, "request must not be null");
		final AtomicReference<String> result = new AtomicReference<String>();
		request.execute(response -> {
			if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new ResponseException(i18nResolver.getText(i18nKey + ".error.http.not-found", ""));
			} else if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new ResponseException(i18nResolver.getText(i18nKey + ".error.server", response.getStatusText()));
			}
			if (response.getStatusCode() < 200 || response.getStatusCode() > 299) {
				throw new ResponseException(i18nResolver.getText(i18nKey + ".error.server", response.getStatusText()));
			}
			try {
				result.set(response.getResponseBodyAsString());
			} catch(Exception exception) {
				throw new ResponseException(i18nResolver.getText(i18nKey + ".error.http.invalid", ""));
			}
		});
		return result.get();
	}

}
