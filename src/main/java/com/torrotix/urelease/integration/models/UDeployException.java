/*
 * Checked exception with the four standard constructors, so callers can attach a message, a cause,
 * both or neither.
 */
package com.torrotix.urelease.integration.models;

public class UDeployException extends Exception {
    private static final long serialVersionUID = -2330072578352532280L;

    public UDeployException() {}

    public UDeployException(String message, Throwable cause) {
        super(message, cause);
    }

    public UDeployException(String message) {
        super(message);
    }

    public UDeployException(Throwable cause) {
        super(cause);
    }
}
