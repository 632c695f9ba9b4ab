/*
 * Reads the platform's master auto-sync flag directly, so initialize needs no setup.
 */
package com.ixrazo.fancywidgets.autosync;

import android.content.ContentResolver;
import android.content.Context;

public class AutoSyncSdk5 implements AutoSyncProvider {
	@Override
	public final boolean isSyncEnabled() {
		// Unlike the reflective provider, this one defaults to true if the query throws.
		boolean bool = true;
		try {
			bool = ContentResolver.getMasterSyncAutomatically();
		} catch (Exception e) {
		}
		return bool;
	}

	@Override
	public final void initialize(Context context) throws NoSuchMethodException {
		// nothing to do
	}
}
