/*
 * STAND-IN for com.amap.api.services.core.AMapException of the AMap search SDK (com.amap.api:search),
 * which is not on the class path here. Only what this app uses: the checked exception that
 * GeocodeSearch.getFromLocation throws, its error code and message, and the two codes the
 * stand-in search answers with (1000 success, 1900 client error).
 */
package com.amap.api.services.core;

public class AMapException extends Exception {

    /** Result code of a successful search. */
    public static final int CODE_AMAP_SUCCESS = 1000;
    /** Result code of a search that failed on the client side. */
    public static final int CODE_AMAP_CLIENT_UNKNOWN_ERROR = 1900;

    private final int errorCode;

    public AMapException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
