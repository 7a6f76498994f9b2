/*
 * Follows a URL's HTTP redirect chain by hand, up to MAX_REDIRECTS redirects, and runs
 * URLValidation's blacklist check on the starting URL and on every redirect target, so a redirect
 * to a listed domain is still checked. Nothing is checked when the toggle is off or the URL starts
 * with file:, and only URLs accepted by ScriptUtils.checkUrlIsAllowed are fetched, redirect
 * targets included. Every path in the body returns false, so any other
 * outcome reaches the caller only as an exception, rethrown as MacroExecutionException.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistDomains {

	protected static final Logger log = LoggerFactory.getLogger(BlacklistDomains.class);

	private static final int MAX_REDIRECTS = 20;

	/**
	 * This method will get the HTTP Headers of url and will check if it redirects.
	 * If redirects, finds new url from Header and repeats parsing the headers until a
	 * response code between 200 and 299 (or etc.) is received.
	 *
	 * @param url
	 *            Valid url path
	 * @return Boolean
	 * @throws MacroExecutionException
	 * 				Exception thrown from macro
	 */
	public static boolean isURLBlacklisted(String url, boolean isBlackListToggleOn, String[] blacklistDomainValues)
			throws MacroExecutionException {
		if (!isBlackListToggleOn)
			return false;

		String finalUrl = url;
		HttpURLConnection connection = null;
		try {
			if (StringUtils.isNotBlank(url) && url.startsWith("file:"))
				return false;

			// When this check returns false, nothing is fetched and control falls through to the
			// final return false.
			if (ScriptUtils.checkUrlIsAllowed(url, true)) {
				int responseCode;
				int redirects = 0;
				// Each pass opens a new connection to finalUrl; the loop ends through a return, an
				// exception, or after MAX_REDIRECTS redirects.
				do {
					URLValidation.checkBlackListUrl(finalUrl, blacklistDomainValues);

					// make connection; a target that is not fetched over HTTP, such as ftp, ends the walk
					URLConnection urlConnection = new URL(finalUrl).openConnection();
					if (!(urlConnection instanceof HttpURLConnection))
						return false;
					connection = (HttpURLConnection) urlConnection;

					// get response code
					responseCode = getResponseCode(connection, finalUrl);

					// Codes 300 to 308 except 304 Not Modified count as redirects; any other code,
					// including 2xx and 4xx, ends the walk with false.
					if (responseCode >= Constants.SC_MULTIPLE_CHOICES && responseCode <= 308 && responseCode != Constants.SC_NOT_MODIFIED) {
						//get redirect url from "location" header field
						String redirectedUrl = connection.getHeaderField("Location");
						if (null == redirectedUrl)
							return false;

						String host = URLValidation.getHostOfUrl(redirectedUrl);
						URL urlObj = connection.getURL();

						//relative redirect: resolve it against the current url
						if (StringUtils.isBlank(host)) {
							finalUrl = new URL(urlObj, redirectedUrl).toString();
						} else
							finalUrl = redirectedUrl;
						connection.disconnect();
						ScriptUtils.checkUrlIsAllowed(finalUrl, true);
					} else
						return false;
				} while (++redirects <= MAX_REDIRECTS);
				throw new MacroExecutionException("Too many redirects from " + url);
			}
		} catch (IOException exception) {
				log.error("Exception occured during validation blacklist url: ", exception);
				throw new MacroExecutionException("Unexpected program error: " + exception.getMessage());
		} catch (URISyntaxException uriSyntaxException) {
			log.error("Exception occured during validation blacklist url: ", uriSyntaxException);
			throw new MacroExecutionException("Unexpected program error: " + uriSyntaxException.getMessage());
		} catch (IllegalArgumentException illegalArgumentException) {
			// Argument errors keep their own message, while the I/O and URI cases get an
			// Unexpected program error prefix.
			log.error("Exception occured during validation blacklist url: ", illegalArgumentException);
			throw new MacroExecutionException(illegalArgumentException.getMessage());
		}finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * Overloading above method isURLBlacklisted without blacklist domain values.
	 * only returns boolean
	 * @param url Valid url path
	 * @return
	 * @throws MacroExecutionException
	 */
	public static boolean isURLBlacklisted(String url, boolean isBlackListToggleOn)
			throws MacroExecutionException {
		// Passes null as the domain list and leaves its handling to
		// URLValidation.checkBlackListUrl.
		return isURLBlacklisted(url, isBlackListToggleOn, null);
	}

	/**
	 * This function will get the Response Code of http url connection.
	 *
	 * @param connection
	 *            http url connection after making connection
	 * @return responseCode of url
	 * @throws IOException
	 */
	private static int getResponseCode(HttpURLConnection connection, String finalUrl) throws IOException {
		// do not auto-redirect
		connection.setInstanceFollowRedirects(false);
		// Each hop reaches the server with caches off; only the connect phase gets a 5000 ms
		// timeout, and no read timeout is set here.
		connection.setUseCaches(false);
		connection.setConnectTimeout(Constants.CONNECTION_TIME);
		connection.connect();
		return connection.getResponseCode();
	}
}
