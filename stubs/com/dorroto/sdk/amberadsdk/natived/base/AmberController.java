// Stand-in for the ad SDK's chain node (ad services are not rebuilt): one ad network's loader,
// linked to the next node of the chain.
package com.dorroto.sdk.amberadsdk.natived.base;

import com.dorroto.sdk.amberadsdk.manager.AmberNativeManager;

public abstract class AmberController {
    private AmberController next;

    public abstract void loadNativeAd();

    /** Appends the node and returns it, the new tail. */
    public AmberController nextAdController(AmberController controller) {
        next = controller;
        return controller;
    }

    public boolean isNextAdController() {
        return next != null;
    }

    public AmberController getNextAdController() {
        return next;
    }

    public void setParallelLoadListener(AmberNativeManager.ParallelLoadListener listener) {
    }

    public void setResulted() {
    }

    public void setTimeOut() {
    }
}
