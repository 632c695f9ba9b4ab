package com.ixrazo.fancywidgets.autosync;

import android.content.Context;

/**
 * Picks the auto-sync provider the device supports: AutoSyncSdk5, else AutoSyncSdk3. With
 * neither usable, no check is made.
 */
public final class AutoSyncSettings {
	private static AutoSyncProvider provider = null;

	private static synchronized AutoSyncProvider getProvider(Context context) {
		if (provider == null) {
			AutoSyncProvider[] candidates = { new AutoSyncSdk5(), new AutoSyncSdk3() };
			for (AutoSyncProvider candidate : candidates) {
				try {
					candidate.initialize(context);
					provider = candidate;
					break;
				} catch (NoSuchMethodException e) {
					// try the next one
				}
			}
		}
		return provider;
	}

	public static boolean isAutoSyncCheckEnabled(Context context) {
		return getProvider(context) != null;
	}

	public static boolean isAutoSyncOn(Context context) {
		AutoSyncProvider p = getProvider(context);
		return p == null || p.isSyncEnabled();
	}
}
