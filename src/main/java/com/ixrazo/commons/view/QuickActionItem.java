package com.ixrazo.commons.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * @Description: Class for adding item to the popup.
 */
public final class QuickActionItem {
    /**
     * Null fields are allowed; a missing icon or title is hidden.
     */
    public Drawable icon;
    String title;
    public View.OnClickListener clickListener;
}
