package com.zalderia.blueprint.capture.driver.exception;

/**
 * A capture could not be started or finished (no app to handle the intent, no file to write…).
 * The message is what the driver reports to the page.
 */
public class BpCaptureException extends Exception {

    public BpCaptureException(String message) {
        super(message);
    }

    public BpCaptureException(Throwable cause) {
        super(cause);
    }
}
