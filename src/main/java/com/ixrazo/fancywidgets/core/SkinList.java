package com.ixrazo.fancywidgets.core;

import java.util.ArrayList;

/**
 * Skins definitions structure.
 *
 * @see SkinEntry
 */

public final class SkinList {

    /**
     * List of skin definitions.
     */
    ArrayList<SkinEntry> entries = null;

    /**
     * Starts empty so the parser can add entries directly.
     */
    public SkinList() {
        entries = new ArrayList<SkinEntry>();
    }
}
