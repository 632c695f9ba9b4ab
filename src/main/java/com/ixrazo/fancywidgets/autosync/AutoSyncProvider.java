/*
 * Checks whether automatic sync is enabled, after an initialize step that can fail.
 */
package com.ixrazo.fancywidgets.autosync;

import android.content.Context;

public interface AutoSyncProvider {
	boolean isSyncEnabled();
	void initialize(Context context) throws NoSuchMethodException;
}
