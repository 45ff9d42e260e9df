package com.brarilia.mavapi;

/**
 * Thrown when an error occurs in the Mavapi library.
 * It may contain an error code which is specific to the MAVAPI engine. See {@link #code}
 */
public class MavapiException extends Exception {
    /**
     * An integer that can be checked against the different fields in {@link MavapiReturnCode}
     */
    public final int code;

    /**
     * @param code The error code
     * @param message The message describing the error
     */
    public MavapiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @param code The error code
     * @param message The message describing the error
     * @param error The original cause of the exception
     */
    public MavapiException(int code, String message, Throwable error) {
        // The cause is kept so the underlying Throwable stays visible in stack traces alongside
        // the engine code.
        super(message, error);
        this.code = code;
    }
}
