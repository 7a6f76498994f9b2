/*
 * Resolves macro parameters with a fallback to named profiles stored in Bandana. A value comes
 * from the macro parameters first, then from the profile map, then from the caller's default. On
 * first use, the profile map is loaded lazily from the Bandana map under bandanaKey and parsed by
 * ScriptUtils.getMap. It is then merged with any profiles it references through its own profile
 * parameter, up to recursionMaximum levels. The profile name and map are cached in fields, so the
 * setters should be called before the first lookup.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macroutil.MacroInfo;

public class ProfileHelper {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected final MacroInfo info;
    protected final I18NBean i18nBean;
    protected final String i18nPrefix;
    protected final BandanaManager bandanaManager;
    protected final UserAccessor userAccessor;
    protected final String bandanaKey;
    protected final String macroName;

    /**
     * Names the macro parameter that selects a profile, and also the key inside a stored profile
     * that references another profile.
     */
    protected String profileParameterName = "profile";
    protected String profileDefault = "";
    /**
     * Holds the trimmed profile name; it is null until the first getProfileName call.
     */
    protected String profileName;
    /**
     * Null means not yet loaded; after getProfileMap it is never null.
     */
    protected Map<String, String> profileMap = null;
    /**
     * Counts nested updateProfileMap calls and is never reset; because the map is built once per
     * instance, it covers one chain.
     */
    protected int recursionLevel = 0;
    /**
     * The default of 5 follows at most five referenced profiles.
     */
    protected int recursionMaximum = Constants.DEFAULT_PROFILE_MAXIMUM_RECURSION_LEVEL;
    /**
     * Applies only to the top-level profile; referenced profiles are always looked up with
     * throwing on.
     */
    protected boolean throwNotFoundException = true;

    public ProfileHelper(final MacroInfo info, final I18NBean i18nBean,
                         final String i18nPrefix, final BandanaManager bandanaManager,
                         final UserAccessor userAccessor, final String bandanaKey,
                         final String macroName) {
        this.info = info;
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.bandanaKey = bandanaKey;
        this.macroName = macroName;
        this.i18nBean = i18nBean;
        this.i18nPrefix = i18nPrefix;
    }

    /**
     * The parameter name is read once when the name is cached, and again directly during reference
     * merging, so it must be set before any lookup.
     */
    public void setProfileParameterName(String profileParameterName) {
        this.profileParameterName = profileParameterName;
    }

    public String getProfileParameterName() {
        return profileParameterName;
    }

    public void setProfileDefault(String value) {
        profileDefault = value;
    }

    /**
     * Values of zero or less disable reference following entirely.
     */
    public void setRecursionMaximum(int value) {
        recursionMaximum = value;
    }

    public void setThrowNotFoundException(boolean value) {
        throwNotFoundException = value;
    }

    public String getProfileName() {
        if (profileName == null) {
            // First locate the profile parameter.
            profileName = info.getMacroParams().getString(getProfileParameterName(), profileDefault).trim();
        }
        return profileName;
    }

    public String getUrlParameter() throws MacroExecutionException {
        String url = getStringParameter("url", null);
        // A relative value is joined to the profile's "url" as its base. An absolute value, or a
        // missing profile url, leaves the value unchanged.
        if (url != null && !ScriptUtils.isUrl(url)) {
            if (getProfileMap().get("url") != null) {
                url = ScriptUtils.appendUrls(getProfileMap().get("url"), url);
            }
        }

        return url;
    }

    public String getStringParameter(final String parameterName, final String defaultValue) throws MacroExecutionException {
        String parameterValue = info.getMacroParams().getString(parameterName, null);

        if (parameterValue == null) {
            // Any parameter absent from the macro triggers the profile load, which can throw if
            // the named profile is missing.
            parameterValue = getProfileMap().get(parameterName);
            if (parameterValue == null) {
                parameterValue = defaultValue;
            }
        }
        return parameterValue;
    }

    public Integer getIntegerParameter(final String parameterName, final Integer defaultValue) throws MacroExecutionException {
        Integer parameterValue = info.getMacroParams().getInteger(parameterName, null);

        if (parameterValue == null) {
            // Profile values are stored as strings and converted here; when the conversion yields
            // null, the default is used.
            parameterValue = ScriptUtils.getIntegerOrNull(getProfileMap().get(parameterName));

            if (parameterValue == null) {
                parameterValue = defaultValue;
            }
        }
        return parameterValue;
    }

    public Map<String, String> getProfileMap() throws MacroExecutionException {
        if (profileMap == null) {
            final String name = getProfileName();
            if (StringUtils.isNotBlank(name)) {
                // A missing profile yields null here only when throwNotFoundException is false.
                profileMap = ScriptUtils.getMap(getProfileString(name, bandanaKey, throwNotFoundException));
            }
            if (profileMap == null) {
                // A blank name or an unparsed profile gives an empty map, so later lookups fall
                // through to the caller's defaults.
                profileMap = new HashMap<String, String>();
            } else {
                updateProfileMap();
            }
        }
        return profileMap;
    }

    /**
     * Update profileMap by locating from it any reference to a different profile. If found, recursively perform this
     * updateProfileMap on the new profile map, retrieved using the referenced profile name.
     */
    protected void updateProfileMap() throws MacroExecutionException {
        // Incrementing before the check means a maximum of 5 lets levels 1 to 5 each merge one
        // reference, and the sixth call stops.
        recursionLevel++;
        log.debug("recursion level: {}, max level: {}", recursionLevel,
                recursionMaximum);
        if (recursionLevel <= recursionMaximum) {
            // Get profile value in current parameter map.
            final String profileValue = profileMap.get(profileParameterName);
            if (StringUtils.isNotBlank(profileValue)) {
                try {
                    // Fetch map of parameters defined by the new/referenced profile.
                    final Map<String, String> referencedProfileMap = ScriptUtils.getMap(getProfileString(
                            profileValue, bandanaKey, true));
                    log.debug("referenced profile found: {}, map: {}", profileValue, referencedProfileMap);

                    // Remove referencing parameter so only final profile is used at end of
                    // recursive iteration.
                    profileMap.remove(profileParameterName);

                    // Don't override any explicitly defined parameters.
                    for (String key : referencedProfileMap.keySet()) {
                        // Nearer profiles win. If the top profile has timeout=10 and the
                        // referenced one has timeout=20 and user=x, the map keeps timeout=10 and
                        // gains user=x.
                        if (!profileMap.containsKey(key)) {
                            profileMap.put(key, referencedProfileMap.get(key));
                        }
                    }

                    if (log.isDebugEnabled()) {
                        for (String key : profileMap.keySet()) {
                            log.debug("key: {}, value: {}", key, profileMap.get(key));
                        }
                    }

                    // After referenced map parameters integrated, check again for
                    // further references.
                    updateProfileMap();

                } catch (MacroExecutionException mee) {
                    // getProfileName gives the top-level name, not the reference that failed.
                    log.debug("Indirectly referenced from profile: {}, recursion level: {}", getProfileName(),
                            recursionLevel);
                    log.error(mee.toString());
                }
            }
        } else if (recursionMaximum <= 0) {
            // With recursion disabled, the profile key is set to the top-level name, replacing any
            // reference the stored profile held.
            profileMap.put(profileParameterName, getProfileName());
        }
    }

    protected String getProfileString(final String profile, final String bandanaKey,
                                      final boolean throwException) throws MacroExecutionException {
        String profileString = null;

        // A null profile name returns null with no lookup and no error.
        if (profile != null) {
            try {
                // The whole stored map is read on every call, with a default
                // ConfluenceBandanaContext.
                final Object o = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);

                // When nothing is stored or the stored value is not a Map, the result stays null.
                if (o instanceof Map<?, ?>) {
                    // Stored profiles are expected to map profile names to profile strings.
                    @SuppressWarnings("unchecked")
                    final Map<String, String> bandanaMap = (Map<String, String>) o;
                    profileString = bandanaMap.get(profile);
                }
            } catch (Exception exception) {
                log.error("Exception accessing profile data: {}", exception.toString(), exception);
                // Storage access errors always throw, whatever throwException says.
                throw new MacroExecutionException("Exception accessing profile data for " + bandanaKey
                        + ". Exception: " + exception);
            }

            // Not found throws only when asked to; otherwise null is returned for the caller to
            // handle.
            if (profileString == null && throwException) {
                throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nPrefix + ".error.profile.profile-not-found", profile));
            }
        }
        return profileString;
    }

}
