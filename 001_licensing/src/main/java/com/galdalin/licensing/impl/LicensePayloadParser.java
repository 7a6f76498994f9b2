/*
 * Pulls the six license fields out of a JSON text by plain string scanning rather than a full JSON
 * parser. parse reads each key in a fixed order through requireString, requireInt and
 * requireLocalDate, and the first failure stops it. String and date failures raise
 * LicenseVerificationException, while failures in the int field raise IllegalArgumentException.
 */
package com.galdalin.licensing.impl;

import com.galdalin.licensing.TrialLicenseData;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Extracts string and integer fields from the JSON license payload.
 */
final class LicensePayloadParser
{

    private LicensePayloadParser() {}

    /**
     * Parses the license payload JSON text into a {@link TrialLicenseData} instance.
     *
     * @param json the license payload JSON.
     * @return the parsed trial license data.
     * @throws LicenseVerificationException when a required string or date field is missing or malformed.
     */
    static TrialLicenseData parse(final String json) throws LicenseVerificationException
    {
        String id = requireString(json, "id");
        int version = requireInt(json, "version");
        String serverId = requireString(json, "serverId");
        String appKey = requireString(json, "appKey");
        LocalDate startDate = requireLocalDate(json, "startDate");
        LocalDate endDate = requireLocalDate(json, "endDate");
        return new TrialLicenseData(id, version, serverId, appKey, startDate, endDate);
    }

    /**
     * Reads the field as a quoted string, then expects ISO local date form (year-month-day).
     * Wrapping the parse error keeps the key and the bad text in the message.
     */
    private static LocalDate requireLocalDate(final String json, final String key) throws LicenseVerificationException
    {
        String value = requireString(json, key);
        try
        {
            return LocalDate.parse(value);
        }
        catch (DateTimeParseException e)
        {
            throw new LicenseVerificationException("Invalid date for " + key + ": " + value, e);
        }
    }

    /**
     * Finds the first occurrence of the quoted key, skips whitespace after the next colon, and
     * takes the longest run of digits and minus signs. For "version": 12 that run is "12", which
     * parses to 12.
     */
    private static int requireInt(final String json, final String key)
    {
        String pattern = "\"" + key + "\"";
        int keyStart = json.indexOf(pattern);
        if (keyStart == -1)
        {
            throw new IllegalArgumentException("License payload missing int field: " + key);
        }
        int colon = json.indexOf(':', keyStart + pattern.length());
        if (colon == -1)
        {
            throw new IllegalArgumentException("License is malformed!");
        }
        int valueStart = colon + 1;
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart)))
        {
            valueStart++;
        }
        int valueEnd = valueStart;
        while (valueEnd < json.length()
                && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == '-'))
        {
            valueEnd++;
        }
        // An empty run is rejected before parsing, as for a quoted value such as "3" or a missing
        // value.
        if (valueEnd == valueStart)
        {
            throw new IllegalArgumentException("License is malformed: int value for " + key);
        }
        // A run such as "-" or "1-2", or a number beyond int range, makes parseInt fail, and the
        // error is rethrown with the key name.
        try
        {
            return Integer.parseInt(json.substring(valueStart, valueEnd));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("License contains invalid int field: " + key, e);
        }
    }

    /**
     * Locates the first occurrence of the quoted key and requires the first non-whitespace
     * character after the following colon to be a double quote.
     */
    private static String requireString(final String json, final String key) throws LicenseVerificationException
    {
        String pattern = "\"" + key + "\"";
        int keyStart = json.indexOf(pattern);
        if (keyStart == -1)
        {
            throw new LicenseVerificationException("License payload missing field: " + key);
        }
        int colon = json.indexOf(':', keyStart + pattern.length());
        if (colon == -1)
        {
            throw new LicenseVerificationException("License is malformed!");
        }
        int valueStart = colon + 1;
        while (valueStart < json.length())
        {
            char ch = json.charAt(valueStart);
            if (Character.isWhitespace(ch))
            {
                valueStart++;
            }
            else
            {
                break;
            }
        }
        if (valueStart >= json.length() || json.charAt(valueStart) != '"')
        {
            throw new LicenseVerificationException("License is malformed!");
        }
        // Copies characters up to the first unescaped quote. Only \" and \\ are unescaped, so a
        // value written a\"b yields a"b, while \n keeps both the backslash and the n.
        StringBuilder sb = new StringBuilder();
        int i = valueStart + 1;
        while (i < json.length())
        {
            char c = json.charAt(i);
            if (c == '\\')
            {
                if (i + 1 >= json.length())
                {
                    throw new LicenseVerificationException("License is malformed!");
                }
                char next = json.charAt(i + 1);
                if (next == '"' || next == '\\')
                {
                    sb.append(next);
                    i += 2;
                }
                else
                {
                    sb.append(c);
                    i++;
                }
            }
            else if (c == '"')
            {
                return sb.toString();
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        // Reaching the end of the text without a closing quote means the string was never
        // terminated.
        throw new LicenseVerificationException("License is malformed!");
    }
}
