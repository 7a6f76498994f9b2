package org.ellaria.confluence.macroutil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.exception.InvalidParameterException;

/**
 * Storage class used for reading and writing attributes of an HTTP request.
 */
public class RequestAttributeStorage {

	/**
	 * Logger used in this class for providing feedback.
	 */
	protected static final Logger log = LoggerFactory.getLogger(org.ellaria.confluence.scriptutil.ScriptUtils.class
			.getName());

	private final HttpServletRequest request;

	public RequestAttributeStorage(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Obtains a Boolean value from the request object.<br/>
	 * Returns the Boolean object defined for the requested property or the default if none is found.
	 */
	public Boolean getBoolean(String name, boolean def) {
		try {
			if (request.getAttribute(name) != null) {
				return (Boolean) request.getAttribute(name);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new InvalidParameterException(name, e);
		}
		return def;
	}

	/**
	 * Obtains a double value from the request object.<br/>
	 * Returns the double value defined for the requested property or the default if none is found.
	 */
	public Double getDouble(String name, double def) {
		try {
			if (request.getAttribute(name) != null) {
				return (Double) request.getAttribute(name);
			}
		} catch (NumberFormatException | ClassCastException e) {
			log.error(e.getMessage());
			throw new InvalidParameterException("Value for '" + name + "' is not a valid double: "
					+ request.getAttribute(name), e);
		}
		return def;
	}

	/**
	 * Obtains an integer value from the request object.<br/>
	 * Returns the integer value defined for the requested property or the default if none is found.
	 */
	public Integer getInteger(String name, Integer def) {
		try {
			if (request.getAttribute(name) != null) {
				return (Integer) request.getAttribute(name);
			}
		} catch (NumberFormatException | ClassCastException e) {
			log.error(e.getMessage());
			throw new InvalidParameterException("Value for '" + name + "' is not a valid integer: "
					+ request.getAttribute(name), e);
		}
		return def;
	}

	/**
	 * Returns the names of the attributes set on the request.
	 *
	 * @return Enumeration of set names.
	 */
	public Enumeration<String> getRequestAttributes() {
		return request.getAttributeNames();
	}

	/**
	 * Obtains a String value from the request object.<br/>
	 * Returns the string defined for the requested property or the default if none is found.
	 */
	public String getString(String name, String def) {
		try {
			if (request.getAttribute(name) != null) {
				return String.valueOf(request.getAttribute(name));
			}
		} catch (Exception e) {
			throw new InvalidParameterException(name, e);
		}
		return def;
	}

	/**
	 * Obtains an array of String values from the request.<br/>
	 * Returns the request parameter values if the attribute is set, otherwise the default.
	 */
	public String[] getStringArray(String name, String[] def) {
		if (request.getAttribute(name) != null) {
			return request.getParameterValues(name);
		}
		return def;
	}

	public void setInteger(String name, Integer value) {
		request.setAttribute(name, value);
	}

	public void setString(String name, String value) {
		request.setAttribute(name, value);
	}

	public void setBoolean(String name, Boolean value) {
		request.setAttribute(name, value);
	}

	public Object getObject(String name, Object def) {
		if (request.getAttribute(name) != null) {
			return request.getAttribute(name);
		}

		return def;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setObject(String name, Object value) {
		request.setAttribute(name, value);
	}

	public Set<String> baseNameSet() {
		Enumeration<String> e = request.getAttributeNames();
		Set<String> names = new HashSet<>();
		while (e.hasMoreElements()) {
			names.add(e.nextElement());
		}
		return names;
	}

}
