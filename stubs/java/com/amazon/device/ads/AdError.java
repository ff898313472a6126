// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads, the aps-sdk), which Maven Central does not
// serve: only the members the app calls; no bid is ever requested.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
