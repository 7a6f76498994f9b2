/*
 * Fetches macro content over HTTP, taking each setting from the macro parameters first and then
 * from a ProfileBean. The retrieve methods read the header and URL parameter strings and
 * substitute the $accessToken, $user and $password placeholders in them. They then decrypt the
 * profile password and open the connection through getUrlStreamWithParams. That method builds the
 * query string, adds basic authentication, headers and an optional session cookie, and turns
 * failures into localized MacroExecutionException messages. A session cookie is attached only for
 * relative URLs or URLs on the same origin as the site base URL from SettingsManager. All methods
 * are static, and the class holds no state besides the logger.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class ProfileHelperAO {

	protected static final Logger log = LoggerFactory.getLogger(ProfileHelperAO.class);

	/**
	 * Returns the whole response body as a String, decoded with the macro's "encoding" parameter
	 * (an empty string when unset). The stream is closed in the finally block even if decoding
	 * throws. A password decryption failure is reported only as a generic localized message, and
	 * the cause is not kept.
	 */
	public static Object retrieveDataFromUrl(MacroInfo info,ProfileBean profileBean, String url, SettingsManager settingsManager, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException, IOException {
		String headerParams = getStringParameter(info,profileBean,"headerparams",null);
		// Substitution runs on the whole comma-separated string, before getUrlStreamWithParams
		// splits it into single parameters.
		headerParams = applyReplacementVariablesForProfile(headerParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String urlParams = getStringParameter(info,profileBean,"urlparams",null);
		urlParams = applyReplacementVariablesForProfile(urlParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String password = null;
		try{
			 password = retrivePassword(info,profileBean);
		} catch (Exception e) {
			throw new MacroExecutionException(
					 i18nResolver.getText(pluginKeyPrefix + ".problem.encountered.retrieving.password"));
		}
		// wantJson is false, so no Content-Type header is set. The cookie stays null unless the
		// url is relative or shares the base URL's origin.
		InputStream stream = getUrlStreamWithParams(info, profileBean,url, false,getSessionCookie(info, url,settingsManager), headerParams, urlParams, password, settingsManager, i18nResolver, pluginKeyPrefix);			

		String data;
		try {
			data = ScriptUtils.getStreamAsString (stream,info.getMacroParams().getString("encoding",""));
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return data;
	}

	/**
	 * Prepares the request the same way as retrieveDataFromUrl, but ScriptUtils sends it through
	 * the SAL request factory and returns the body as a String.
	 */
	public static Object retrieveDataFromUrlWithJVMProxy(MacroInfo info,ProfileBean profileBean, String url, SettingsManager settingsManager, I18nResolver i18nResolver, String pluginKeyPrefix, NonMarshallingRequestFactory requestFactory) throws MacroExecutionException, IOException {
		String headerParams = getStringParameter(info,profileBean,"headerparams",null);
		headerParams = applyReplacementVariablesForProfile(headerParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String urlParams = getStringParameter(info,profileBean,"urlparams",null);
		urlParams = applyReplacementVariablesForProfile(urlParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String password = null;
		try{
			 password = retrivePassword(info,profileBean);
		} catch (Exception e) {
			throw new MacroExecutionException(
					 i18nResolver.getText(pluginKeyPrefix + ".problem.encountered.retrieving.password"));
		}
		String output = ScriptUtils.getUrlStreamWithParamsWithJVMProxy(info, profileBean,url, false,getSessionCookie(info,url,settingsManager), headerParams, urlParams, password, getBaseUrl(settingsManager), requestFactory, pluginKeyPrefix, i18nResolver);

		// Converts the String back to bytes with the platform default charset, so the same
		// getStreamAsString path can apply the "encoding" parameter.
		InputStream inputStream = new ByteArrayInputStream(output.getBytes());

		String data = ScriptUtils.getStreamAsString (inputStream,info.getMacroParams().getString("encoding",""));

		IOUtils.closeQuietly(inputStream);
		return data;
	}

	/**
	 * Returns the open connection stream without reading it; the caller owns the stream and must
	 * close it.
	 */
	public static InputStream retrieveStreamFromUrl(MacroInfo info,ProfileBean profileBean, String url, SettingsManager settingsManager, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException, IOException {
		String headerParams = getStringParameter(info,profileBean,"headerparams",null);
		headerParams = applyReplacementVariablesForProfile(headerParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String urlParams = getStringParameter(info,profileBean,"urlparams",null);
		urlParams = applyReplacementVariablesForProfile(urlParams,info,profileBean,i18nResolver,pluginKeyPrefix);
		String password = null;
		try{
			 password = retrivePassword(info,profileBean);
		} catch (Exception e) {
			throw new MacroExecutionException(
					 i18nResolver.getText(pluginKeyPrefix + ".problem.encountered.retrieving.password"));
		}
		return getUrlStreamWithParams(info, profileBean,url, false,getSessionCookie(info, url,settingsManager), headerParams, urlParams, password, settingsManager, i18nResolver, pluginKeyPrefix);
	}

	/**
	 * Returns input unchanged when it is null or blank. Each placeholder is replaced only when its
	 * value is non-blank, so "Bearer $accessToken" stays literal if no token is configured. Any
	 * exception, including a failed password decryption, is reported as the token decryption
	 * message.
	 */
	private static String applyReplacementVariablesForProfile(String input,MacroInfo info,ProfileBean profileBean, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException {
		if(StringUtils.isNotBlank(input)){
			try{
				String accessToken = getStringParameter(info,profileBean,"accesstoken",null);
				String user = getStringParameter(info,profileBean,"user",null);
				String password = retrivePassword(info,profileBean);
				if(StringUtils.isNotBlank(accessToken)){
					// quoteReplacement is needed because replaceAll treats $ and backslash in the
					// replacement as group references and escapes. A password such as "a$1" would
					// otherwise throw, since the pattern has no group 1.
					input = input.replaceAll("\\$accessToken",Matcher.quoteReplacement(EncryptDecryptHelper.decryptText(accessToken)));
				}
				if(StringUtils.isNotBlank(user)){
					// The pattern has no word boundary, so for user "bob" the text "$users"
					// becomes "bobs".
					input = input.replaceAll("\\$user",Matcher.quoteReplacement(user));
				}
				if(StringUtils.isNotBlank(password)){
					input = input.replaceAll("\\$password",Matcher.quoteReplacement(password));
				}
			}catch(Exception e){
				throw new MacroExecutionException(
						 i18nResolver.getText(pluginKeyPrefix + ".error.ocurred.decrypting.token"));
			}			
		}
		return input;
	}

	/**
	 * Returns null when there is no bean, returns the stored value unchanged when it is blank, and
	 * otherwise returns the decrypted text. Decryption errors propagate to the callers, which wrap
	 * them. The info argument is not read.
	 */
	private static String retrivePassword(MacroInfo info,ProfileBean profileBean) throws Exception {
		String password = null;
		if (profileBean != null){
      		password = profileBean.getPassword();
	      
	    	if (StringUtils.isNotBlank(password)){
				// Returns decrypted password
				return EncryptDecryptHelper.decryptText(password,password);
			}
      	}
		return password;
	}

	/**
	 * Returns the connection's input stream, which the caller must close. No request method or
	 * body is set, so an HTTP URL uses the default GET. wantJson only adds a Content-Type header.
	 */
	public static InputStream getUrlStreamWithParams(MacroInfo info,ProfileBean profileBean, String name, boolean wantJson, String cookie, String headerParams, String urlParams, String pwd, SettingsManager settingsManager, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException {

		URLConnection connection = null;
    	HttpURLConnection httpConnection = null;
		
		// Prefixes the base URL with exactly one slash between them: base B with name "rest/x" or
		// "/rest/x" both give "B/rest/x".
		if (ScriptUtils.isUrlRelative(name)){
			name = getBaseUrl(settingsManager) + (name.startsWith("/") ? "" : "/") + name;
		}
		
		StringBuffer urlString = new StringBuffer(name);
		
		if(urlParams != null && StringUtils.isNotBlank(urlParams)){
			
			// Splits on a comma only when an even number of double quotes follows it, which means
			// the comma is outside quotes. For example, a=1,b="x,y" gives a=1 and b="x,y".
			String urlParamsArr [] = urlParams.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		
			// With no "?" in the URL, a "?" is appended first. When the URL already has a query,
			// "&" is appended, unless the "?" is the last character. So "p?x=1" plus "a=1,b=2"
			// becomes "p?x=1&a=1&b=2", and "p?" becomes "p?a=1&b=2".
			if(!name.contains("?")) {
				urlString.append("?");
			} else if(urlString.indexOf("?") != urlString.length() - 1){
				urlString.append("&");
			}
			for(int i = 0; i < urlParamsArr.length; i++){
				urlString.append(urlParamsArr[i]);
				
				if(i != urlParamsArr.length - 1){
					urlString.append("&");
				}	
			}		
		}

		try {
			connection = new URL(urlString.toString()).openConnection();

			// The value is in seconds, so 30 becomes 30000 ms. The default of -1, or 0, leaves the
			// connection's default timeouts in place.
			Integer timeout = info.getMacroParams().getInteger("timeout", -1); // seconds
			if (timeout > 0) {
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
			}
			
			String user = getStringParameter(info, profileBean, "user",null);
			log.debug("user:{}", user);

			if (StringUtils.isNotBlank(user)) {

				// An explicit pwd wins. Otherwise the "password" macro parameter or bean password
				// is used, which getUrlStream decrypts beforehand. A user without a password fails
				// before the connection is made.
				String password = StringUtils.isNotBlank(pwd) ? pwd : getStringParameter(
						info, profileBean,"password", null);
				if (StringUtils.isBlank(password)) {
					throw new MacroExecutionException( i18nResolver.getText(pluginKeyPrefix + ".error.password-required"));
				}
				log.debug("Using basic authentication.");
				String basic =  user + ":" + password;
				// basic.getBytes() encodes the credentials with the platform default charset.
				String encoding = new String(Base64.encodeBase64(basic.getBytes()));	
				connection.setRequestProperty("Authorization", "Basic " + encoding);
			}

			if (wantJson) {
				connection.setRequestProperty("Content-Type", "application/json");
			}

			if (headerParams != null && StringUtils.isNotBlank(headerParams)) {
				// Uses the same quote-aware comma split as the URL parameters. Each entry needs a
				// colon; otherwise indexing [1] throws, and the generic catch reports a server
				// error. setRequestProperty replaces an earlier value, so a header named
				// Authorization here overrides the basic authentication above.
				String headerParamsArr[] = headerParams
						.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

				for (String headerParam : headerParamsArr) {

					// Split on the first colon only, so values may contain colons
					connection.setRequestProperty(headerParam.split(":", 2)[0]
							.trim(), headerParam.split(":", 2)[1].trim());
				}
			}

			// Set after the header parameters, so this session cookie replaces any Cookie entry
			// given in headerParams.
			if (cookie != null) {
				log.debug("Connection using session cookie.");
				connection.setRequestProperty("Cookie", cookie);
			}

			// Produce some diagnostic output
			ScriptUtils.log(connection.getRequestProperties(),"request properties");
			// getInputStream performs the request. HttpURLConnection throws FileNotFoundException
			// for a 404 and IOException for other error statuses, and the catches below translate
			// them.
			return connection.getInputStream();
		}catch (MalformedURLException e) {
			log.debug("Malformed: {}", e.getMessage());
			throw new MacroExecutionException(i18nResolver.getText(pluginKeyPrefix + ".error.http.invalid"));
		} catch (FileNotFoundException e) {
			log.debug("Not found: {}", e.getMessage());
			throw new MacroExecutionException(i18nResolver.getText(pluginKeyPrefix + ".error.http.not-found"));
		} catch (MacroExecutionException e) {
			log.debug("MacroExecutionException: {}", e.getMessage());
			throw e; // just re-throw this exception directly
		} catch (Exception e) {
			// -1 means no HTTP status was obtained. This happens for non-HTTP connections, or when
			// getResponseCode itself throws, for instance after a connect failure.
			int responseCode = -1;
			log.debug("Unexpected exception: "+ e.getMessage());
			if (connection instanceof HttpURLConnection) {
				try {
					httpConnection = (HttpURLConnection) connection;
					responseCode = httpConnection.getResponseCode();
					if (log.isDebugEnabled()) {
						log.debug("Error retrieving server data: {}. Details: {}", responseCode, e.toString());
						// The error body is read only when debug logging is on.
						String errors = ScriptUtils.getStreamAsString(httpConnection.getErrorStream(), null);
						log.debug("Server reported errors: {}", errors);
					}
				} catch (IOException e1) {
					log.debug("Attempts to log more information on the failure were not successful. " + e1.getMessage());
				}
			}

			if (responseCode == -1) {
				throw new MacroExecutionException(i18nResolver.getText(pluginKeyPrefix + ".error.server",
							new Serializable[] { e.getMessage()}));
			}
			throw new MacroExecutionException(getErrorMessage(responseCode, i18nResolver, pluginKeyPrefix));
		} // end catch
 	}

	/**
	 * The base URL both makes relative names absolute and decides whether the session cookie is
	 * forwarded.
	 */
	public static String getBaseUrl(SettingsManager settingsManager) {
		return settingsManager.getGlobalSettings().getBaseUrl();
  	}

	/**
	 * Returns a Cookie header value that carries the current servlet session id, or null when the
	 * URL qualifies but there is no session, or when the URL does not qualify.
	 */
	protected static String getSessionCookie(MacroInfo info, String url, SettingsManager settingsManager) {
		log.debug("url: {}, baseUrl: {}", url, getBaseUrl(settingsManager));
		String cookie = null;
		String baseUrl = getBaseUrl(settingsManager);
		if ( ScriptUtils.isUrlRelative(url) || (url.startsWith(baseUrl) && hasSameOrigin(url, baseUrl))) {
			if(info.getSession() != null){
				// When the Tomcat system property is set, it replaces the default cookie name
				// JSESSIONID.
				String cookieName = System.getProperty("org.apache.catalina.SESSION_COOKIE_NAME");
				if (cookieName == null) {
					cookieName = "JSESSIONID";
				}
				cookie = cookieName + "=" + info.getSession().getId();
			} else {
				log.debug("No session, so session cookie could not be provided");
			}
		}
		log.debug("cookie provided: {}", cookie != null);
		return cookie;
	}

	static boolean hasSameOrigin(String url, String baseUrl) {
		try {
			URL target = new URL(url);
			URL base = new URL(baseUrl);
			int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
			int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
			return target.getProtocol().equalsIgnoreCase(base.getProtocol())
					&& target.getHost().equalsIgnoreCase(base.getHost())
					&& targetPort == basePort;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Gather the URL parameter, resolving it against the profile URL when it is not a full URL.
	 * 
	 * @param parameter
	 *            the macro parameter to obtain the value of
	 * @param defaultValue
	 *            the default value to return if the macro parameter is not set
	 * @return the URL
	 * @throws MacroExecutionException if the URL is not allowed
	 */
	public static String getUrlParameter(ProfileBean profileBean, MacroInfo info, String parameter, String defaultValue, 
			PluginSettingsFactory pluginSettingsFactory,
			String whitelistConfigKey, String blacklistConfigKey) throws MacroExecutionException {
		// A null url skips resolution but is still passed to checkUrlIsAllowed. A value that
		// ScriptUtils.isUrl rejects is appended to the profile URL when the bean has one;
		// otherwise it is checked as given.
		String url = getStringParameter(info,profileBean,parameter, defaultValue);
		if(url != null && !ScriptUtils.isUrl(url)){
			if(profileBean != null && profileBean.getUrl() != null){
				url = ScriptUtils.appendUrls(profileBean.getUrl(), url);
			}
		}
		ScriptUtils.checkUrlIsAllowed(url, true, pluginSettingsFactory, whitelistConfigKey, blacklistConfigKey);
		return url;
	}

	/**
	 * Resolves the URL like the overload above and also passes blacklistDomainValues to the allow
	 * check.
	 */
	public static String getUrlParameter(ProfileBean profileBean, MacroInfo info, String parameter, String defaultValue, 
			PluginSettingsFactory pluginSettingsFactory,
			String whitelistConfigKey, String blacklistConfigKey, String[] blacklistDomainValues) throws MacroExecutionException {
		String url = getStringParameter(info,profileBean,parameter, defaultValue);
		if(url != null && !ScriptUtils.isUrl(url)){
			if(profileBean != null && profileBean.getUrl() != null){
				url = ScriptUtils.appendUrls(profileBean.getUrl(), url);
			}
		}
		ScriptUtils.checkUrlIsAllowed(url, true, pluginSettingsFactory, whitelistConfigKey, blacklistConfigKey, blacklistDomainValues);
		return url;
	}

	/**
	 * Decrypts the bean's password in place because the call below passes no pwd, so
	 * getUrlStreamWithParams reads the password from the bean. The bean keeps the decrypted text
	 * afterwards. No cookie, header or URL parameters are sent.
	 */
	public static InputStream getUrlStream(MacroInfo info,ProfileBean profileBean, String name, SettingsManager settingsManager, I18nResolver i18nResolver, String pluginKeyPrefix) throws MacroExecutionException {
		if(profileBean != null && profileBean.getPassword() != null){
			try{
				profileBean.setPassword(EncryptDecryptHelper.decryptText(profileBean.getPassword()));
			}catch(Exception e){
				throw new MacroExecutionException(
						 i18nResolver.getText(pluginKeyPrefix + ".problem.encountered.retrieving.password"));
			}
		}
		return getUrlStreamWithParams(info, profileBean,name, false, null, null, null, null, settingsManager , i18nResolver, pluginKeyPrefix);
	}

	/**
	 * Looks the value up in this order: macro parameter, then profile bean field, then
	 * defaultValue. For script, source and style, a leading "#" is stripped only from a macro
	 * parameter value, so "#main" becomes "main", while the same text from the bean is kept.
	 */
	public static String getStringParameter(MacroInfo info,ProfileBean profileBean, String parameter, String defaultValue) throws MacroExecutionException {
		String value = info.getMacroParams().getString(parameter, null);
		if (value == null) {
			value = getProfileBeanValue(info,profileBean,parameter, defaultValue);
			if(value == null){
				value = defaultValue;
			}
		} else if ("script".equals(parameter) || "source".equals(parameter) || "style".equals(parameter)) {
			if(value.startsWith("#")){
				value = value.substring(1);
			}
		}
		return value;
	}

	/**
	 * Rechecks the macro parameter and returns it if present. Otherwise it maps the parameter name
	 * to a bean getter: script, url, source and style all read the bean URL. An unmapped name, a
	 * null bean or a null field yields defaultValue.
	 */
	public static String getProfileBeanValue(MacroInfo info, ProfileBean profileBean, String parameter, String defaultValue) {

		String value = info.getMacroParams().getString(parameter, null);

		if (value == null) {
			if(profileBean != null){
				if ("script".equals(parameter) || "url".equals(parameter) || "source".equals(parameter) || "style".equals(parameter)) {
					value = profileBean.getUrl();
				}else if("password".equals(parameter)){
					value = profileBean.getPassword();
				}else if("headerparams".equals(parameter)){
					value = profileBean.getHeaderParams();
				}else if("urlparams".equals(parameter)){
					value = profileBean.getUrlParams();
				}else if("accesstoken".equals(parameter)){
					value = profileBean.getAccessToken();
				}else if("user".equals(parameter)){
					value = profileBean.getUser();
				}
			}
			if(value == null){
				value = defaultValue;
			}
		}
		return value;
	}

	/**
	 * Always starts with the general message containing the code, followed by ". ". For 400, 401,
	 * 403, 404, 405, 406, 409 and 415 the specific text and "." are appended; a 500, for example,
	 * gets only the general part.
	 */
	protected static String getErrorMessage(int responseCode, I18nResolver i18nResolver, String pluginKeyPrefix) {
		String message = i18nResolver.getText(pluginKeyPrefix + ".error.http.general",
				 new Serializable[] { Integer.toString(responseCode) }) + ". ";

		switch (responseCode) {
			case HttpURLConnection.HTTP_FORBIDDEN :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.403") + ".";
				break;
			case HttpURLConnection.HTTP_NOT_FOUND :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.404") + ".";
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.400") + ".";
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.401") + ".";
				break;
			case HttpURLConnection.HTTP_BAD_METHOD :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.405") + ".";
				break;
			case HttpURLConnection.HTTP_CONFLICT :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.409") + ".";
				break;
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.406") + ".";
				break;
			case HttpURLConnection.HTTP_UNSUPPORTED_TYPE :
				message += i18nResolver.getText(pluginKeyPrefix + ".error.http.415") + ".";
				break;
		}
		return message;
	}	
}
