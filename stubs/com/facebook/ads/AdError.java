// Stand-in for Facebook Audience Network's AdError (see AudienceNetworkAds).
package com.facebook.ads;

/**
 * Unlike the SDK class, this has no getErrorCode or getErrorMessage getters.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");
    public static final AdError LOAD_TOO_FREQUENTLY = new AdError(1002, "Ad was re-loaded too frequently");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "AdError{" + errorCode + ", " + errorMessage + "}";
    }
}
