// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads, the aps-sdk), which Maven Central does not
// serve: only the members the app calls; no bid is ever requested.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) { this.width = width; this.height = height; this.slotUUID = slotUUID; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getSlotUUID() { return slotUUID; }
}
