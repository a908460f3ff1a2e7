package com.opsware.exception;

/**
 * Checked exception thrown by the Twist services
 */
public class TwistException extends Exception {

    /*
     * Exception with a message, its detail and its parameters
     */
    public TwistException(String message, String detail, String params) {
        super(message + ": " + detail);
    }

    /*
     * Exception wrapping its cause
     */
    public TwistException(Throwable cause) {
        super(cause);
    }
}
