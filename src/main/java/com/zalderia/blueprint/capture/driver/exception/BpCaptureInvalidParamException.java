package com.zalderia.blueprint.capture.driver.exception;

/**
 * A capture was called with a missing or unusable argument.
 */
public class BpCaptureInvalidParamException extends BpCaptureException {

    public BpCaptureInvalidParamException(String message) {
        super(message);
    }

    /**
     * @param paramName name of the argument that was missing or invalid
     */
    public static BpCaptureInvalidParamException newInstance(String paramName) {
        return new BpCaptureInvalidParamException("invalid param: " + paramName);
    }
}
