/* Stand-in for Audience Network's AdError. */
package com.facebook.ads;

public class AdError {
    private final String message;

    /**
     * Holds no error code, unlike Audience Network's AdError.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
