package com.ixrazo.fancywidgets.core;

import android.net.Uri;

/**
 * Reference to a thumbnail image, by resource id or by Uri.
 */
public final class ThumbnailRef {

    /** Resource id of the thumbnail image */
    public int resourceId = 0;

    /** Uri of the thumbnail image */
    public Uri iconUri = null;

    /**
     * Only the resource id is set; iconUri stays null.
     */
    public ThumbnailRef(int resourceId) {
        this.resourceId = resourceId;
        iconUri = null;
    }
}
