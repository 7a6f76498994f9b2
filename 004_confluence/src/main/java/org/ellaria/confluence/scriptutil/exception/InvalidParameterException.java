package org.ellaria.confluence.scriptutil.exception;

/**
 * Thrown when a macro or request parameter holds a value of the wrong type.
 */
public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
