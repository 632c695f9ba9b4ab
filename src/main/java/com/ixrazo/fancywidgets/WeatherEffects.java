/*
 * Draws animated weather scenery over a view. The constructor attaches a full-size RelativeLayout
 * to the given parent. applyEffects tests the condition against WeatherUtils predicates in a fixed
 * order and fills that layout with animated ImageViews, and clearEffects stops and removes them
 * again. Most builders draw counts, positions and timings from a fresh Random seeded by
 * WidgetUtils.randomInt, and most animations repeat forever; the sunny flare plays once and can
 * finish the activity. The builders share only the overlay and the activity, so calling
 * applyEffects twice without clearEffects stacks a second set of views on the first.
 */
package com.ixrazo.fancywidgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.util.Random;

public final class WeatherEffects {
	private WidgetPreferences prefs = null;
	private ViewGroup parentView = null;
	/**
	 * Declared as View but always the RelativeLayout made in the constructor; every builder casts
	 * it to RelativeLayout.
	 */
	private View effectLayout= null;
	String condition = null;
	String conditionDetail = "";
	/**
	 * Consulted only by the sunny branch of applyEffects; the other conditions add their effects
	 * whatever its value.
	 */
	boolean effectsEnabled = true;
	Animation bounceAnimation = null;
	Activity activity;
	/**
	 * When true, the end of the sunny flare animation finishes the activity.
	 */
	boolean finishOnEnd;

	public WeatherEffects(Activity activity, ViewGroup view, WidgetPreferences prefs, String condition, String conditionDetail, boolean effectsEnabled, boolean finishOnEnd) {
		super();

		this.activity = activity;
		this.finishOnEnd = finishOnEnd;
		this.parentView = view;
		this.prefs = prefs;
		this.condition = condition;
		this.conditionDetail = conditionDetail;
		this.effectsEnabled = effectsEnabled;

		effectLayout = new RelativeLayout(activity);
		// The overlay fills the parent, so the builders' fractions of the parent's width and
		// height span the whole view.
		parentView.addView(effectLayout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * addClouds picks distinct entries from this array, so it needs at least as many entries as
	 * the largest cloud count, four, or the selection loop never ends.
	 */
	private static int[] cloudDrawables = new int[] {
		R.drawable.cloud_01,
		R.drawable.cloud_02,
		R.drawable.cloud_03,
		R.drawable.cloud_04,
		R.drawable.cloud_05,
		R.drawable.cloud_06,
	};

	/**
	 * The arrays below are indexed with rnd.nextInt(length), so entries can be added or removed
	 * without touching the builders.
	 */
	private static int[] rainDrawables = new int[] {
		R.drawable.rain_01,
		R.drawable.rain_02,
		R.drawable.rain_03,
	};

	private static int[] dropDrawables = new int[] {
		R.drawable.drop_01,
		R.drawable.drop_02,
		R.drawable.drop_03,
		R.drawable.drop_04,
		R.drawable.drop_05,
		R.drawable.drop_06,
		R.drawable.drop_07,
		R.drawable.drop_08,
	};

	private static int[] snowDrawables = new int[] {
		R.drawable.snow_01,
		R.drawable.snow_02,
		R.drawable.snow_03,
		R.drawable.snow_04,
		R.drawable.snow_05,
		R.drawable.snow_06,
		R.drawable.snow_07,
		R.drawable.snow_08,
	};

	private static int[] flakeDrawables = new int[] {
		R.drawable.flake_01,
		R.drawable.flake_02,
		R.drawable.flake_03,
	};

	/**
	 * addFog draws up to two distinct entries from this array, so it must keep at least two.
	 */
	private static int[] fogDrawables = new int[] {
		R.drawable.fog_01,
		R.drawable.fog_02,
		R.drawable.fog_03,
	};

	private static int[] lightningDrawables = new int[] {
		R.drawable.lightning_01,
		R.drawable.lightning_02,
		R.drawable.lightning_03,
	};

	/**
	 * Stops each child's animation before removing all children; an empty or missing overlay is
	 * left as it is.
	 */
	public final void clearEffects() {
		if (effectLayout != null) {
			RelativeLayout layout = (RelativeLayout)effectLayout;
			int childCount = layout.getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					View view = layout.getChildAt(i);
					view.clearAnimation();
				}
				layout.removeAllViews();
			}
		}
	}

	/**
	 * Adds 3 to 5 big flakes, each falling from one own height above the top to the parent's
	 * bottom while drifting sideways by xOffset of the parent width. An xOffset outside ±0.2 is
	 * replaced by a random one in [-0.2, 0.2); for example, 0.5 might become -0.08. The offset
	 * that addSnow passes is always in range, so it is kept and the flakes drift with the snow.
	 */
	private void addFlakes(float xOffset) {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(3) + 3;
		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearInterpolator interpolator = new LinearInterpolator();

		if (xOffset < -0.2f || xOffset > 0.2f) {
			xOffset = (rnd.nextFloat() * 0.4f) - 0.2f;
		}

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(flakeDrawables[rnd.nextInt(flakeDrawables.length)]);
			layout.addView(imageView, lp);

			float x = rnd.nextFloat();
			// The first fall starts 500 to 8499 ms in, and each fall takes 8000 to 11999 ms,
			// slower than the snow's 6000 to 9999 ms.
			int startOffset = rnd.nextInt(8000) + 500;
			int duration = rnd.nextInt(4000) + 8000;

			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_PARENT, x + xOffset, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}
	}

	/**
	 * Adds 1–2 clouds for intensity 0, otherwise 3–4. Each uses a distinct image and slides
	 * horizontally at a fixed height between 5% and 30% of the parent height.
	 */
	private void addClouds(int intensity) {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(2) + (intensity == 0 ? 1 : 3);

		boolean[] choices = new boolean[cloudDrawables.length];
		int choice;
		boolean dir = true;

		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearInterpolator interpolator = new LinearInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			// Redraws until an unused image turns up; this ends only while count does not exceed
			// cloudDrawables.length.
			do {
				choice = rnd.nextInt(cloudDrawables.length);
			} while (choices[choice]);
			choices[choice] = true;
			imageView.setImageResource(cloudDrawables[choice]);
			layout.addView(imageView, lp);

			// An even-numbered cloud picks a random direction and the following odd one reverses
			// it, so clouds 0 and 1, and 2 and 3, always travel opposite ways.
			if ((i % 2) == 0) {
				dir = rnd.nextBoolean();
			} else {
				dir = !dir;
			}

			float y = rnd.nextFloat() * 0.25f + 0.05f;
			int startOffset = rnd.nextInt(1500) + 500;
			int duration = rnd.nextInt(6000) + 10000;

			TranslateAnimation animation;
			// Left to right runs from one own width beyond the left edge to the parent's right
			// edge, and the else branch is its mirror. Each crossing lasts 10000 to 15999 ms after
			// a first delay of 500 to 1999 ms.
			if (dir) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, y, TranslateAnimation.RELATIVE_TO_PARENT, y);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, y, TranslateAnimation.RELATIVE_TO_PARENT, y);
			}
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}
	}

	/**
	 * Adds 12–21 streaks for intensity 0 or 22–31 for intensity 1, each falling straight down at a
	 * random fraction x of the parent width.
	 */
	private void addRain(int intensity) {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(10) + (intensity == 0 ? 12 : 22);
		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// AccelerateInterpolator makes each streak speed up as it falls; each fall lasts 1200 to
		// 1999 ms.
		AccelerateInterpolator interpolator = new AccelerateInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(rainDrawables[rnd.nextInt(rainDrawables.length)]);
			layout.addView(imageView, lp);

			float x = rnd.nextFloat();
			int startOffset = rnd.nextInt(4000) + 500;
			int duration = rnd.nextInt(800) + 1200;

			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}

		// Heavy rain also gets the slow, larger drops.
		if (intensity == 1) {
			addDrops();
		}
	}

	/**
	 * Adds 4 to 7 drops on the same straight vertical path as the rain, taking 8000 to 11999 ms
	 * per fall.
	 */
	private void addDrops() {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(4) + 4;
		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		AccelerateInterpolator interpolator = new AccelerateInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(dropDrawables[rnd.nextInt(dropDrawables.length)]);
			layout.addView(imageView, lp);

			float x = rnd.nextFloat();
			int startOffset = rnd.nextInt(8000) + 500;
			int duration = rnd.nextInt(4000) + 8000;

			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}
	}

	/**
	 * Places a wiper centred at the top and a full-width streaks image. No randomness is used:
	 * intensity 0 gives a 1200 ms delay and a 1000 ms sweep, and intensity 1 gives 800 ms and 800
	 * ms.
	 */
	private void addWiper(int intensity) {
		int startOffset = (intensity == 0) ? 1200 : 800;
		int duration = (intensity == 0) ? 1000 : 800;

		RelativeLayout layout = (RelativeLayout)effectLayout;
		RelativeLayout.LayoutParams lpWiper = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpWiper.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpWiper.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams lpStreaks = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ImageView imgWiper = new ImageView(activity);
		imgWiper.setImageResource(R.drawable.wiper);
		layout.addView(imgWiper, lpWiper);

		// Swings between -100 and 100 degrees around a pivot half the image's width left of, and
		// half its height above, its top-left corner. REVERSE sweeps it back and forth, and
		// fillBefore holds the -100 degree pose during the delay.
		RotateAnimation animation = new RotateAnimation(-100, 100, RotateAnimation.RELATIVE_TO_SELF, -0.5f, RotateAnimation.RELATIVE_TO_SELF, -0.5f);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setFillBefore(true);
		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		imgWiper.startAnimation(animation);

		ImageView imgStreaks = new ImageView(activity);
		imgStreaks.setImageResource(R.drawable.streaks);
		imgStreaks.setScaleType(ScaleType.FIT_XY);
		layout.addView(imgStreaks, lpStreaks);

		// The streaks fade between transparent and 0.6 opacity with the wiper's delay and
		// duration, so each fade lines up with one sweep.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.6f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setFillBefore(true);
		alphaAnimation.setStartOffset(startOffset);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		imgStreaks.startAnimation(alphaAnimation);
	}

	/**
	 * Adds one or two distinct fog banks that drift like clouds but slower, at 12000 to 19999 ms
	 * per crossing, and partly transparent.
	 */
	private void addFog() {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(2) + 1;

		boolean[] choices = new boolean[fogDrawables.length];
		int choice;
		boolean dir = true;

		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearInterpolator interpolator = new LinearInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			do {
				choice = rnd.nextInt(fogDrawables.length);
			} while (choices[choice]);
			choices[choice] = true;
			imageView.setImageResource(fogDrawables[choice]);
			// Alpha is 160 to 239 on the 0–255 scale of ImageView.setAlpha(int).
			imageView.setAlpha(160 + rnd.nextInt(80));
			layout.addView(imageView, lp);

			// Same pairing rule as the clouds: a second bank travels opposite to the first.
			if ((i % 2) == 0) {
				dir = rnd.nextBoolean();
			} else {
				dir = !dir;
			}

			float y = rnd.nextFloat() * 0.25f + 0.05f;
			int startOffset = rnd.nextInt(2500) + 500;
			int duration = rnd.nextInt(8000) + 12000;

			TranslateAnimation animation;
			if (dir) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, y, TranslateAnimation.RELATIVE_TO_PARENT, y);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, y, TranslateAnimation.RELATIVE_TO_PARENT, y);
			}
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}
	}

	/**
	 * Adds 10–19 flakes for intensity 0 or 20–29 for intensity 1. One xOffset in [-0.2, 0.2)
	 * serves the whole call, so every flake drifts the same way; for example, -0.1 shifts each
	 * flake a tenth of the parent width left as it falls.
	 */
	private void addSnow(int intensity) {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = rnd.nextInt(10) + (intensity == 0 ? 10 : 20);
		float xOffset = (rnd.nextFloat() * 0.4f) - 0.2f;
		RelativeLayout layout = (RelativeLayout)effectLayout;

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearInterpolator interpolator = new LinearInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource(snowDrawables[rnd.nextInt(snowDrawables.length)]);
			layout.addView(imageView, lp);

			float x = rnd.nextFloat();
			int startOffset = rnd.nextInt(8000) + 500;
			int duration = rnd.nextInt(4000) + 6000;

			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_PARENT, x + xOffset, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageView.startAnimation(animation);
		}

		// Heavy snow passes the same xOffset on, so the big flakes follow the same drift.
		if (intensity == 1) {
			addFlakes(xOffset);
		}
	}

	/**
	 * Adds one flash-and-bolt pair for intensity 0 and two for intensity 1. The full-size flash is
	 * added first so the centred bolt draws above it.
	 */
	private void addLightning(int intensity) {
		Random rnd = new Random(WidgetUtils.randomInt());
		int count = (intensity == 0) ? 1 : 2;

		RelativeLayout layout = (RelativeLayout)effectLayout;
		RelativeLayout.LayoutParams lpLightning = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLightning.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpLightning.addRule(RelativeLayout.CENTER_VERTICAL);
		LayoutParams lpFlash = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

		for (int i = 0; i < count; i++) {
			ImageView imageFlash = new ImageView(activity);
			imageFlash.setImageResource(R.drawable.lightning);
			imageFlash.setScaleType(ScaleType.FIT_XY);

			ImageView imageLightning = new ImageView(activity);
			imageLightning.setImageResource(lightningDrawables[rnd.nextInt(lightningDrawables.length)]);

			layout.addView(imageFlash, lpFlash);
			layout.addView(imageLightning, lpLightning);

			int startOffset = rnd.nextInt(8000) + 2000;
			int duration = rnd.nextInt(200) + 200;

			// One animation object drives both views, so flash and bolt brighten together from
			// invisible to full over 200 to 399 ms. RESTART then snaps them back to invisible, and
			// the first flash waits 2000 to 9999 ms.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.RESTART);
			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setInterpolator(interpolator);

			imageFlash.startAnimation(animation);
			imageLightning.startAnimation(animation);
		}
	}

	/**
	 * Only the first matching condition adds effects, so the order of the checks decides overlaps;
	 * a condition matching none adds nothing. Each precipitation branch adds the wiper when
	 * prefs.isWiperAnimated is on and light clouds otherwise, and fog gets neither.
	 */
	public final void applyEffects() {
		if (effectLayout != null) {
			if (effectLayout instanceof RelativeLayout) {
				// With effectsEnabled false, a sunny condition falls through to the later checks
				// instead of showing the flare.
				if (effectsEnabled && WeatherUtils.isSunnyCondition(condition, conditionDetail)) {
					// sunny: a lens flare that fades in and out once
					int startOffset;
					int duration;
					Random rnd = new Random(WidgetUtils.randomInt());
					RelativeLayout layout = (RelativeLayout)effectLayout;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// When the activity has an icon view, the flare's top margin is the icon's
					// window y minus the overlay's window y, so the flare lines up with the icon;
					// an icon at 240 over an overlay at 100 gives a margin of 140.
					View icon = activity.findViewById(R.id.icon);
					if (icon != null) {
						int[] iconPos = new int[2];
						int[] layoutPos = new int[2];
						icon.getLocationInWindow(iconPos);
						effectLayout.getLocationInWindow(layoutPos);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.topMargin = iconPos[1] - layoutPos[1];
					} else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

					final ImageView imageView = new ImageView(activity);
					imageView.setImageResource(R.drawable.flare);
					layout.addView(imageView, lp);

					// The flare fades in over 800 to 999 ms after a 500 to 1999 ms delay. Repeat
					// count 1 with REVERSE plays it forward once and back once, and then
					// onAnimationEnd fires.
					startOffset = rnd.nextInt(1500) + 500;
					duration = rnd.nextInt(200) + 800;

					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setRepeatCount(1);
					animation.setRepeatMode(Animation.REVERSE);
					animation.setStartOffset(startOffset);
					animation.setDuration(duration);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.setAnimationListener(new Animation.AnimationListener() {
	                    @Override
	                    public final void onAnimationEnd(Animation animation) {
	                    	// This is the only effect that ends on its own; the flare is hidden
	                    	// after its single cycle.
	                    	imageView.setVisibility(View.GONE);
	                    	if (finishOnEnd) {
	                    		activity.finish();
	                    	}
	                    }
	                    @Override
	                    public final void onAnimationRepeat(Animation animation) {
	                    }
	                    @Override
	                    public final void onAnimationStart(Animation animation) {
	                    }
					});
					imageView.startAnimation(animation);
				} else if (WeatherUtils.isMostlySunnyCondition(condition, conditionDetail)) {
					// mostly sunny
					addClouds(0);
				} else if (WeatherUtils.isPartlySunnyCondition(condition, conditionDetail) ||
						   WeatherUtils.isCloudyCondition(condition, conditionDetail)) {
					// partly sunny or cloudy
					addClouds(1);
				} else if (WeatherUtils.isShowersCondition(condition, conditionDetail) ||
								WeatherUtils.isLightRainCondition(condition, conditionDetail)) {
					// Showers and light rain get light rain plus either the slower wiper or light
					// clouds.
					addRain(0);
					if (prefs.isWiperAnimated()) {
						addWiper(0);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isRainCondition(condition, conditionDetail)) {
					addRain(1);
					if (prefs.isWiperAnimated()) {
						addWiper(1);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isThunderstormCondition(condition, conditionDetail)) {
					// A thunderstorm gets heavy rain and two lightning pairs.
					addRain(1);
					addLightning(1);
					if (prefs.isWiperAnimated()) {
						addWiper(1);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isChanceOfStormCondition(condition, conditionDetail)) {
					// A chance of storm uses the light versions: light rain and a single lightning
					// pair.
					addRain(0);
					addLightning(0);
					if (prefs.isWiperAnimated()) {
						addWiper(0);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isFreezingPrecipitationCondition(condition, conditionDetail)) {
					// Freezing precipitation combines light rain and light snow.
					addRain(0);
					addSnow(0);
					if (prefs.isWiperAnimated()) {
						addWiper(0);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isChanceOfSnowCondition(condition, conditionDetail)) {
					addSnow(0);
					if (prefs.isWiperAnimated()) {
						addWiper(0);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isSnowCondition(condition, conditionDetail)) {
					// Intensity 1 also makes addSnow add the big flakes.
					addSnow(1);
					if (prefs.isWiperAnimated()) {
						addWiper(1);
					} else {
						addClouds(0);
					}
				} else if (WeatherUtils.isFogCondition(condition, conditionDetail)) {
					addFog();
				}
			}
		}
	}
}
