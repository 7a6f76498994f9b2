/*
 * Does text substitution for macros: user-supplied find/replace pairs applied as regular
 * expressions, plus built-in $ variables (user, space, page, URLs, current time, time zone, home
 * folder) filled in from the macro context. findReplace(info, text) first expands those variables
 * inside the replacement string, then splits find and replace into lists and applies each pair in
 * turn. The encode flag is passed through to clean so that values going into HTML can be escaped.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;

public class FindReplaceUtilities
{
	/**
	 * Captures the format inside $current_time(...), up to the first closing parenthesis; for
	 * $current_time(yyyy-MM-dd), group 1 is yyyy-MM-dd.
	 */
	static final Pattern CURRENT_TIME_WITH_FORMAT = Pattern.compile("\\$current_time\\(([^)]+)\\)");
	static final Pattern VARIABLE = Pattern.compile("\\$[a-z_]+(\\([^)]+\\))?");

	public static boolean needFindReplace(MacroInfo info)
	{
		// True when both params are present, even if they are empty; findReplace(info, text) still
		// returns the text unchanged for empty values.
		return null != info.getMacroParams().getString("find", null) && null != info.getMacroParams().getString("replace", null);
	}

	public static String findReplace(MacroInfo info, String text) throws MacroExecutionException
	{
		String find = info.getMacroParams().getString("find", "");
		String replace = info.getMacroParams().getString("replace", "");

		// An empty find or replace turns substitution off. Variables in the replacement are
		// expanded without HTML encoding before the pairs are applied, and their values are taken
		// literally, while $n in the replace text still inserts a captured group.
		if (find.isEmpty() || replace.isEmpty())
			return text;

		Matcher variable = VARIABLE.matcher(replace);
		StringBuffer expanded = new StringBuffer();
		while (variable.find())
			variable.appendReplacement(expanded, Matcher.quoteReplacement(Matcher.quoteReplacement(findReplaceAutomatic(info, variable.group(), false))));
		variable.appendTail(expanded);
		return findReplace(text, find, expanded.toString());
	}

	public static StringReader findReplace(MacroInfo info, InputStream inputStream, String encoding) throws MacroExecutionException, IOException
	{
		// Reads the whole stream into one string before any substitution.
		return new StringReader(findReplace(info, ScriptUtils.getStreamAsString(inputStream, encoding)));
	}

	public static String findReplace(String text, String find, String replace) throws MacroExecutionException
	{
		// Both strings are split by csvDataAsList with the same separator and quote arguments, so
		// the entries pair up by position.
		List<String> findList = ScriptUtils.csvDataAsList(find, ",", '\'', '\n');
		List<String> replaceList = ScriptUtils.csvDataAsList(replace, ",", '\'', '\n');

		String modified = text;
		try
		{
			// Pairs run in order, each on the output of the one before; extra entries in the
			// longer list are ignored, so find a,b with replace x only replaces a.
			for (int i = 0; i < findList.size() && i < replaceList.size(); i++)
				modified = findReplace(modified, Pattern.compile(findList.get(i)), replaceList.get(i));
		}
		catch (PatternSyntaxException exception)
		{
			// A bad pattern becomes a MacroExecutionException that carries the syntax error text.
			throw new MacroExecutionException(exception.toString());
		}

		return modified;
	}

	public static String findReplace(String text, Pattern pattern, String replace)
	{
		StringBuffer builder = new StringBuffer(text.length());

		Matcher matcher = pattern.matcher(text);
		// appendReplacement treats $n and backslashes in replace as group references and escapes,
		// so $1 inserts the first captured group.
		while (matcher.find())
			matcher.appendReplacement(builder, replace);

		matcher.appendTail(builder);

		return builder.toString();
	}
	
	/**
	 * Substitutions are literal. With no current user, the user variables become empty; with no
	 * space, the page and URL variables are left as typed. Only names, emails, titles and dates go
	 * through clean, so encode never changes ids, keys or URLs.
	 */
	public static String findReplaceAutomatic(MacroInfo info, String modified, boolean encode) throws MacroExecutionException
	{
		User user = info.getCurrentUser();
		if (user != null)
		{
			modified = StringUtils.replace(modified, "$current_user_id", user.getName());
			modified = StringUtils.replace(modified, "$current_user_name", clean(user.getFullName(), encode));
			modified = StringUtils.replace(modified, "$current_user_email", clean(user.getEmail(), encode));
		}
		else
		{
			modified = StringUtils.replace(modified, "$current_user_id", "");
			modified = StringUtils.replace(modified, "$current_user_name", "");
			modified = StringUtils.replace(modified, "$current_user_email", "");
		}

		if (info.getSpace() != null)
		{
			modified = StringUtils.replace(modified, "$space_name", clean(info.getSpace().getName(), encode));
			modified = StringUtils.replace(modified, "$space_key", info.getSpace().getKey());

			modified = StringUtils.replace(modified, "$page_title", clean(info.getConversionContext().getPageContext().getPageTitle(), encode));
			modified = StringUtils.replace(modified, "$page_id", info.getConversionContext().getPageContext().getEntity().getIdAsString());

			String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
			String tinyUrlId = new TinyUrl((AbstractPage) info.getContent()).getIdentifier();

			modified = StringUtils.replace(modified, "$base_url", baseUrl);
			// The short link is the base URL followed by /x/ and the TinyUrl identifier of the
			// page content.
			modified = StringUtils.replace(modified, "$page_tinyurl", baseUrl + "/x/" + tinyUrlId);

			String pageUrl = baseUrl + info.getContent().getUrlPath();
			modified = StringUtils.replace(modified, "$page_url", pageUrl);
		}

		// The formatted form has to be replaced first, because the plain replace below would turn
		// $current_time(fmt) into the date followed by (fmt). Both steps use the same Calendar, so
		// every occurrence shows the same moment.
		if (modified.contains("$current_time"))
		{
			String defaultDateFormat = info.getMacroParams().getString("dateformat", "");

			DateFormat df = ScriptUtils.getDateFormat(defaultDateFormat, "");
			Calendar now = Calendar.getInstance();

			// First try replacing $current_time(...) with some custom date format
			modified = findReplaceCurrentTimeWithFormat(modified, now, defaultDateFormat, encode);

			// Then try replacing $current_time with macro param's date format
			modified = StringUtils.replace(modified, "$current_time", clean(df.format(now.getTime()), encode));
		}

		return modified;
	}

	public static String findReplaceCurrentTimeWithFormat(String modified, Calendar now, String defaultDateFormat, boolean encode) throws MacroExecutionException
	{
		StringBuffer builder = new StringBuffer();

		Matcher matcher = CURRENT_TIME_WITH_FORMAT.matcher(modified);
		while (matcher.find())
		{
			// Each occurrence gets its own format, with the macro's dateformat passed as the
			// second argument to getDateFormat.
			DateFormat dateFormat = ScriptUtils.getDateFormat(matcher.group(1), defaultDateFormat);
			String replace = clean(dateFormat.format(now.getTime()), encode);

			matcher.appendReplacement(builder, replace);
		}

		matcher.appendTail(builder);

		return builder.toString();
	}

	/**
	 * Fills the time zone variables from the user's preferences, or from the global settings when
	 * there is no current user, and fills $confluence_home from the bootstrap manager; it has no
	 * encode option.
	 */
	public static String findReplaceAutomatic(MacroInfo info, String modified, UserAccessor userAccessor, SettingsManager settingsManager, BootstrapManager bootstrapManager) throws MacroExecutionException
	{
		ConfluenceUser user = info.getCurrentUser();
		if (user != null)
		{
			modified = StringUtils.replace(modified, "$current_user_timezone_offset", ScriptUtils.getTimeZoneOffsetHours(userAccessor.getUserPreferences(user).getTimeZone()));
			modified = StringUtils.replace(modified, "$current_user_timezone_id", userAccessor.getUserPreferences(user).getTimeZone().getID());
		}
		else
		{
			modified = StringUtils.replace(modified, "$current_user_timezone_offset", ScriptUtils.getTimeZoneOffsetHours(settingsManager.getGlobalSettings().getTimeZone()));
			modified = StringUtils.replace(modified, "$current_user_timezone_id", settingsManager.getGlobalSettings().getTimeZone().getID());
		}

		modified = StringUtils.replace(modified, "$confluence_home", bootstrapManager.getConfluenceHome());

		return modified;
	}

	public static String clean(String s, boolean encode)
	{
		if (encode)
			return HtmlUtil.htmlEncode(s);
		return s;
	}
}
