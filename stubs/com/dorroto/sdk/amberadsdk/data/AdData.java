// Stand-in for the ad SDK's chain entry (ad services are not rebuilt): one ad network of a chain.
package com.dorroto.sdk.amberadsdk.data;

public final class AdData {
    private final int platform;

    public AdData(int platform) {
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }
}
