/* Stand-in for IronSource's IronSourceError. */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String message;

    /**
     * Holds no error code, unlike IronSource's (int, String) constructor.
     */
    public IronSourceError(String message) {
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
