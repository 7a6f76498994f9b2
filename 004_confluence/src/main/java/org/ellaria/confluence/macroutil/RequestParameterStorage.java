/*
 * Each getter reads one parameter from the wrapped request and returns the default when it is
 * absent. A present but unparsable integer or double raises InvalidParameterException instead of
 * falling back.
 */
package org.ellaria.confluence.macroutil;

import jakarta.servlet.http.HttpServletRequest;

import org.ellaria.confluence.scriptutil.exception.InvalidParameterException;

/**
 * Typed access to the parameters of an HTTP request, with the same defaults and errors as
 * MacroParameterStorage; names are matched as given.
 */
public class RequestParameterStorage {

    private final HttpServletRequest request;

    public RequestParameterStorage(HttpServletRequest request) {
        this.request = request;
    }

    public Boolean getBoolean(String name, boolean def) {
        String value = request.getParameter(name);
        // Only true or false in any case, after trimming, are accepted, so " TRUE " gives true;
        // anything else, such as yes, returns the default.
        if (value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) {
            return Boolean.valueOf(value.trim());
        }
        return def;
    }

    public Integer getInteger(String name, Integer def) {
        String value = request.getParameter(name);
        try {
            // Integer.valueOf does not trim, so both "7x" and " 7" throw; the message carries the
            // name and the raw value.
            return value != null ? Integer.valueOf(value) : def;
        } catch (NumberFormatException e) {
            throw new InvalidParameterException("Value for '" + name + "' is not a valid integer: " + value, e);
        }
    }

    public Double getDouble(String name, double def) {
        String value = request.getParameter(name);
        try {
            // Double.valueOf accepts surrounding whitespace, unlike the integer case.
            return value != null ? Double.valueOf(value) : def;
        } catch (NumberFormatException e) {
            throw new InvalidParameterException("Value for '" + name + "' is not a valid double: " + value, e);
        }
    }

    public String getString(String name, String def) {
        String value = request.getParameter(name);
        return value != null ? value : def;
    }

    public String[] getStringArray(String name, String[] def) {
        // Returns every value of a repeated parameter.
        String[] values = request.getParameterValues(name);
        return values != null ? values : def;
    }
}
