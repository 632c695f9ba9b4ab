/*
 * Holds a lazily created singleton and a static timestamp that limits trackDaily's calls into
 * com.flurry.android.a_2 to one per day. Exceptions from those calls are swallowed.
 */
package com.ixrazo.commons;

import android.content.Context;
import android.location.Criteria;

public final class StatsTracker {
	private static StatsTracker instance;
	private static long lastTrackTime = 0L;

	public static StatsTracker getInstance() {
		if (instance == null) {
			instance = new StatsTracker();
		}
		return instance;
	}

	public static void initFlurry(Context context) {
		if (context != null) {
			try {
				com.flurry.android.a_2.a(context);
			} catch (Exception e) {
			}
		}
	}

	public final synchronized boolean trackDaily(Context context, String apiKey) {
		boolean ret = true;
		// 86400000 ms is 24 hours. lastTrackTime starts at 0, so the first call with a context
		// passes, and the stamp is set before the calls so a failure still counts as that day's
		// run.
		if ((context != null) && (lastTrackTime + 86400000L < System.currentTimeMillis())) {
			lastTrackTime = System.currentTimeMillis();
			try {
				com.flurry.android.a_2.a(false);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setSpeedRequired(false);
				com.flurry.android.a_2.a(criteria);


				com.flurry.android.a_2.a(context, apiKey);
			} catch (Exception e) {
			}
		} else {
			ret = false;
		}
		return ret;
	}
}
