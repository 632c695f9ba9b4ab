/*
 * Checked exception type with no extra state, created with or without a detail message.
 */
package com.ixrazo.commons.exception;

/* Application exception. */

public final class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }

}
