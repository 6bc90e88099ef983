package com.zalderia.blueprint.capture.driver.exception;

/**
 * A capture needs a permission the app does not hold.
 */
public class BpCaptureSecurityException extends BpCaptureException {

    public BpCaptureSecurityException(String message) {
        super(message);
    }
}
