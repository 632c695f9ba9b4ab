// Stand-in for the ad SDK's chain config (ad services are not rebuilt): load method (1 serial,
// 2 parallel), the parallel time limit in milliseconds and the chain.
package com.dorroto.sdk.amberadsdk.data;

import java.util.List;

public final class ControllerData {
    private final int loadMethod;
    private final long loadMaxTime;
    private final List<AdData> adList;

    public ControllerData(int loadMethod, long loadMaxTime, List<AdData> adList) {
        this.loadMethod = loadMethod;
        this.loadMaxTime = loadMaxTime;
        this.adList = adList;
    }

    public int getLoadMethod() {
        return loadMethod;
    }

    public long getLoadMaxTime() {
        return loadMaxTime;
    }

    public List<AdData> getAdList() {
        return adList;
    }
}
