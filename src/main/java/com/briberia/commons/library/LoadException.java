package com.briberia.commons.library;

/**
 * Thrown when an entry of a native library list cannot be loaded.
 */
public class LoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
