/*
 * Gives typed, case-insensitive access to macro parameters with caller-supplied defaults. The
 * constructor first strips positional entries that look like name=value from the given map. It
 * then keeps that same map as the original and a copy with lowercased keys, which every getter
 * queries after lowercasing the requested name.
 */
package org.ellaria.confluence.macroutil;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.confluence.scriptutil.exception.InvalidParameterException;

public class MacroParameterStorage {
    private final Map<String, String> parameters;
    private final Map<String, String> originalParameters;

    public MacroParameterStorage(Map<String, String> params) {
        cleanIndexedParams(params);
        this.originalParameters = params;
        this.parameters = toLowerCase(params);
    }

    private Map<String, String> toLowerCase(Map<String, String> params) {
        Map<String, String> lcParams = new HashMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys that differ only in case collapse to one entry, and which value wins follows
            // the map's iteration order.
            lcParams.put(e.getKey().toLowerCase(), e.getValue());
        }
        return lcParams;
    }

    /**
     * Checks the keys 0, 1, 2 in order and stops at the first missing index; for example {0: a=b,
     * 1: x} loses 0, keeps 1 and stops at 2. A key after a gap, such as 3 with 2 absent, is never
     * checked, and the passed map itself is modified.
     */
    private void cleanIndexedParams(Map<String, String> params) {
        String value;
        int i = 0;
        do {
            String index = String.valueOf(i++);
            value = params.get(index);
            if (value != null && value.indexOf('=') >= 0) {
                params.remove(index);
            }
        } while (value != null);
    }

    public Boolean getBoolean(String name, boolean def) {
        name = name.toLowerCase();
        // Only a value equal to true or false, ignoring case and surrounding spaces, is passed to
        // Boolean.valueOf; any other value, or a missing name, yields def.
        if (parameters.get(name) != null && (parameters.get(name).trim().toLowerCase().equalsIgnoreCase("true") || parameters.get(name).trim().toLowerCase().equalsIgnoreCase("false"))) {
            return Boolean.valueOf(parameters.get(name).trim());
        }
        return def;
    }

    public Double getDouble(String name, double def) {
        name = name.toLowerCase();
        String value = parameters.get(name);
        try {
            if (value != null) {
                return Double.valueOf(value);
            }
        } catch (NumberFormatException e) {
            // A present but non-numeric value throws instead of falling back to def, and the
            // message shows the lowercased name.
            throw new InvalidParameterException("Value for '" + name + "' is not a valid double: " + value, e);
        }
        return def;
    }

    /**
     * def may be null, so a missing parameter can come back as null.
     */
    public Integer getInteger(String name, Integer def) {
        name = name.toLowerCase();
        String value = parameters.get(name);
        try {
            if (value != null) {
                return Integer.valueOf(value);
            }
        } catch (NumberFormatException e) {
            throw new InvalidParameterException("Value for '" + name + "' is not a valid integer: " + value, e);
        }
        return def;
    }

    public Map<String, String> getParams() {
        return parameters;
    }

    public String getString(String name, String def) {
        name = name.toLowerCase();
        if (parameters.get(name) != null) {
            return parameters.get(name);
        }
        return def;
    }

    public Map<String, String> getOriginalParams() {
        return originalParameters;
    }
}
