/*
 * Lets the user pick an opaque RGB color with a circular hue/saturation palette and a horizontal
 * brightness slider, then returns it as an activity result. Both views report changes through one
 * shared listener, which pushes the color into the other view, stores it in currentColor and
 * refreshes the hex preview. A hex button opens a dialog that parses a typed "#RRGGBB" value and
 * sets it on both views directly. The starting color comes from the launching intent or, after a
 * configuration change, from the retained state.
 */
package com.ixrazo.commons.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrazo.commons.R;

/**
 * An activity that displays a color picker.
 */
public class ColorPickerActivity extends Activity {

	/**
	 * Only currentColor reaches the result; initColor just seeds it in onCreate.
	 */
	public static String EXTRA_INIT_COLOR = "extra_init_color";
	public static String EXTRA_ARGUMENT = "extra_argument";
	public static String EXTRA_RESULT_COLOR = "extra_reult_color";

	private int initColor, currentColor;
	/**
	 * Read from the launching intent and put back unchanged into the result intent on OK.
	 */
	private String argument = null;
	private TextView preview;
	private ValueSlider valueSlider;
	private HSPalette hsPalette;

	/**
	 * setColor on either view never calls this listener, so syncing the other view here cannot
	 * bounce back into another change. A null sender skips syncing and only updates the stored
	 * color and preview.
	 */
	private OnColorChangedListener colorListener = new OnColorChangedListener() {
		public void onColorChanged(View sender, int color) {
			if (sender != null) {
				if (sender == hsPalette) {
					valueSlider.setColor(color);
				}
				else if (sender == valueSlider) {
					hsPalette.setColor(color);
				}
			}
			currentColor = color;
			updatePreview();
		}
	};

	/**
	 * Set by updatePreview, which onCreate runs before any button is wired, so the hex dialog
	 * always has six digits to prefill.
	 */
	private String hexString;

	/**
	 * Sends back currentColor plus the untouched argument; the result only becomes OK here,
	 * replacing the cancel set in onCreate.
	 */
	private final android.view.View.OnClickListener okClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent();
			intent.putExtra(EXTRA_RESULT_COLOR, currentColor);
			intent.putExtra(EXTRA_ARGUMENT, argument);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private final android.view.View.OnClickListener hexClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			final EditText editText = new EditText(ColorPickerActivity.this);
			editText.setGravity(Gravity.CENTER);
			editText.setText("#" + hexString);

			new AlertDialog.Builder(ColorPickerActivity.this).setTitle(R.string.hex_color_title).setMessage(R.string.hex_color_msg).setView(editText)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final String hexValue = editText.getText().toString();
							// Only the form "#RRGGBB" passes, e.g. "#3366CC"; a short "#36C" or an
							// eight-digit "#FF3366CC" is rejected before parsing.
							if (hexValue == null || hexValue.length() != 7 || !hexValue.startsWith("#")) {
								new AlertDialog.Builder(ColorPickerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
										.setMessage(R.string.invalid_hex_color_msg).setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												dialog.dismiss();
											}
										}).show();
							} else {
								try {
									// Prefixing "ff" makes the color fully opaque: "#3366CC"
									// becomes "#ff3366CC", giving 0xFF3366CC. Non-hex digits make
									// parseColor throw, and the catch reports the error and
									// returns before currentColor is replaced or either view is
									// touched.
									currentColor = Color.parseColor("#ff" + hexValue.substring(1));
								} catch (Exception e) {
									new AlertDialog.Builder(ColorPickerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
											.setMessage(R.string.invalid_hex_color_msg).setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
												}
											}).show();
									return;
								}
								// Both views are set directly because their setColor does not
								// notify the listener, so neither would update the other.
								hsPalette.setColor(currentColor);
								valueSlider.setColor(currentColor);
								updatePreview();
								dialog.dismiss();
							}
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
		}
	};

	private final android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private void updatePreview() {
		// The color is formatted as eight hex digits and the first two are alpha, which are
		// dropped: 0xFF3366CC becomes "FF3366CC", then "3366CC".
		hexString = String.format("%08X", currentColor);
		hexString = hexString.substring(2, hexString.length());
		preview.setText("#" + hexString);
		preview.setTextColor(currentColor);
	}

	/**
	 * Masks out the blue, green and red bytes in turn and ignores alpha; 0xFF808080 gives 128,
	 * 128, 128, which counts as gray.
	 */
	private static boolean isGray(int color) {
		int mask = 0xff;
		int blue = color & mask;
		mask <<= 8;
		int green = (color & mask) >> 8;
		mask <<= 8;
		int red = (color & mask) >> 16;
		return (red == green && green == blue);
	}

	/**
	 * Carries currentColor across a configuration change: onRetainNonConfigurationInstance fills
	 * it, and onCreate prefers it over the intent's color.
	 */
	final class RetainedState {
		int color;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exit other than the OK button therefore reports a cancel.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		this.argument = intent.getStringExtra(EXTRA_ARGUMENT);
		final RetainedState state = (RetainedState) getLastNonConfigurationInstance();
		if (state != null)
			initColor = state.color;
		else
			initColor = intent.getIntExtra(EXTRA_INIT_COLOR, Color.WHITE);
		currentColor = initColor;
		setContentView(R.layout.color_picker);
		preview = (TextView) findViewById(R.id.preview);

		valueSlider = (ValueSlider) findViewById(R.id.vslider);
		// The slider's hsv array is filled before measuring; its gradient bitmap is first drawn
		// from these values in onMeasure.
		Color.colorToHSV(currentColor, valueSlider.hsv);
		// gray colors have no meaningful hue, so drop the saturation
		if (isGray(currentColor)) {
			valueSlider.hsv[1] = 0.0F;
		}
		valueSlider.listener = colorListener;

		hsPalette = (HSPalette) findViewById(R.id.hspalette);
		Color.colorToHSV(currentColor, hsPalette.hsv);
		if (isGray(currentColor)) {
			hsPalette.hsv[1] = 0.0F;
		}
		hsPalette.listener = colorListener;
		// Focus goes to the palette, so trackball movement drives hue and saturation first.
		hsPalette.requestFocus();
		updatePreview();
		findViewById(R.id.btn_ok).setOnClickListener(okClickListener);
		findViewById(R.id.btn_hex).setOnClickListener(hexClickListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelClickListener);
	}

	public Object onRetainNonConfigurationInstance() {
		final RetainedState state = new RetainedState();
		state.color = currentColor;
		return state;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Brightness strip: a cached bitmap shades from the current hue and saturation at full value
	 * on the left to black on the right. The cursor position maps value, with x = 0 meaning value
	 * 1 and x = width meaning value 0.
	 */
	private static class ValueSlider extends View {

		OnColorChangedListener listener;

		private Paint paint;
		private int width, height;
		/**
		 * Created once, at the first measure, and redrawn only by drawGradient.
		 */
		private Bitmap bitmap = null;
		private Canvas canvas = null;
		float[] hsv = new float[3];
		private int cursorX;
		public int desiredWidth;
		public int desiredHeight;

		public ValueSlider(Context context) {
			super(context);
			initPaint();
		}

		public ValueSlider(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint();
		}

		private void initPaint() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
		}

		/**
		 * delta counts steps of 1/256 of the value range. With width 256 and value 0.5, increasing
		 * by 3 gives 0.5117, and the cursor moves to 256 - 131 = 125.
		 */
		private void adjustValue(boolean increase, int delta) {
			hsv[2] += (increase ? delta : -delta) / (float) 256;
			hsv[2] = hsv[2] < 0 ? 0 : hsv[2] > 1 ? 1 : hsv[2];
			cursorX = this.width - (int) (hsv[2] * this.width);
			if (listener != null) {
				listener.onColorChanged(this, Color.HSVToColor(hsv));
			}
			invalidate();
		}

		private void drawGradient() {
			int[] colors = new int[2];
			// The left end always uses value 1, so the strip shows the full range whatever the
			// current value; only hue and saturation change the picture.
			colors[0] = Color.HSVToColor(new float[] { hsv[0], hsv[1], 1 });
			colors[1] = 0xff000000;

			GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			g.setDither(true);
			g.setLevel(10000);
			g.setBounds(0, 0, this.width, this.height);
			g.draw(canvas);
			cursorX = width - (int) (hsv[2] * width);
		}

		/**
		 * Takes the value as well as hue and saturation from the color, and repositions the cursor
		 * in drawGradient.
		 */
		public final void setColor(int color) {
			Color.colorToHSV(color, hsv);
			drawGradient();
			invalidate();
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			float x = event.getX();
			// The step grows with the number of batched samples, one more than the history size.
			int historySize = event.getHistorySize() + 1;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Leftward motion raises the value because the bright end is on the left.
				if (x < 0) {
					adjustValue(true, historySize);
				} else if (x > 0) {
					adjustValue(false, historySize);
				}
				break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(0, 0);
			canvas.drawBitmap(bitmap, 0, 0, null);
			paint.setColor(Color.BLACK);
			// A black 12 px outline with a white 8 px outline inside keeps the cursor visible over
			// both the bright and the dark ends.
			canvas.drawRect(new Rect(cursorX - 6, 0, cursorX + 6, height), paint);
			paint.setColor(Color.WHITE);
			canvas.drawRect(new Rect(cursorX - 4, 0, cursorX + 4, height), paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// EXACTLY takes the given size, AT_MOST caps desiredWidth by it, and any other mode
			// uses desiredWidth; the same rule applies to the height.
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int width = widthSize;
			if (widthMode != MeasureSpec.EXACTLY) {
				if (widthMode == MeasureSpec.AT_MOST) {
					width = Math.min(desiredWidth, widthSize);
				} else {
					width = desiredWidth;
				}
			}

			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int height = heightSize;
			if (heightMode != MeasureSpec.EXACTLY) {
				if (heightMode == MeasureSpec.AT_MOST) {
					height = Math.min(desiredHeight, heightSize);
				} else {
					height = desiredHeight;
				}
			}
			this.width = width;
			this.height = height;

			// Later measures update width and height but keep drawing the first bitmap.
			if (canvas == null) {
				bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
				canvas = new Canvas(bitmap);
				drawGradient();
			}
			setMeasuredDimension(width, height);
		}

		public boolean onTouchEvent(MotionEvent event) {
			// The touch x is rounded and clamped to 0..width. With width 200 and x = 50, the value
			// is 1 - 50/200 = 0.75. The listener fires only when the cursor actually moves.
			int x = (int) Math.round((double) event.getX());
			// clamp x
			x = x < 0 ? 0 : x > width ? width : x;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (cursorX != x) {
					cursorX = x;
					float v = 1.0F - x / (float) width;
					hsv[2] = v;
					if (listener != null) {
						listener.onColorChanged(this, Color.HSVToColor(hsv));
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Releasing the touch redraws the strip's bitmap.
				drawGradient();
				invalidate();
				break;
			}
			return true;
		}
	}

	/**
	 * Circular palette: a sweep gradient gives hue by angle, distance from the center divided by
	 * radius gives saturation, and a gray overlay in multiply mode darkens the whole disc to the
	 * current value.
	 */
	private static class HSPalette extends View {

		OnColorChangedListener listener;

		/**
		 * Returns a + round((b - a) * f); with a = 255, b = 0 and f = 0.5, round(-127.5) is -127,
		 * giving 128.
		 */
		private static int lerpInt(int a, int b, float f) {
			return Math.round((b - a) * f) + a;
		}

		/**
		 * Splits 0..1 into length - 1 equal segments and blends each channel across one segment.
		 * With seven stops, 0.25 gives fill 1.5, so it blends magenta and blue halfway to (128, 0,
		 * 255). Values at or past the ends return the end colors, so i + 1 stays in bounds.
		 */
		private static int interpolateColor(int[] colors, float value) {
			int leftColor, rightColor, color;
			float offset;

			if (value <= 0)
				color = colors[0];
			else if (value >= 1)
				color = colors[colors.length - 1];
			else {
				float fill = value * (colors.length - 1);
				int i = (int) fill;
				offset = fill - i;
				leftColor = colors[i];
				rightColor = colors[i + 1];
				color = Color.argb(lerpInt(Color.alpha(leftColor), Color.alpha(rightColor), offset), lerpInt(Color.red(leftColor), Color.red(rightColor), offset),
						lerpInt(Color.green(leftColor), Color.green(rightColor), offset), lerpInt(Color.blue(leftColor), Color.blue(rightColor), offset));
			}
			return color;
		}

		private int[] hueColors;
		private Paint fillPaint, valuePaint, strokePaint;
		private float radius;
		float[] hsv = new float[3];
		private int[] cursorPoint = { 0, 0 };
		private Shader shader = null;

		public HSPalette(Context context) {
			super(context);
			initPaints();
		}

		public HSPalette(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaints();
		}

		/**
		 * The hue stops run red, magenta, blue, cyan, green, yellow, red, which is decreasing hue
		 * around the circle; updateCenterColor's 2π minus hue angle matches that order.
		 */
		private void initPaints() {
			// hue spectrum
			hueColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setDither(true);

			// value overlay
			valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			valuePaint.setStyle(Paint.Style.FILL);
			valuePaint.setDither(true);
			valuePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

			// stroke
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);
		}

		private void updateCenterColor() {
			// With saturation 0 this is a gray at the current value, which the multiply overlay
			// uses to darken the disc. The cursor angle is 2π minus the hue in radians, and its
			// distance from the center is saturation times radius.
			int color = Color.HSVToColor(new float[] { hsv[0], 0, hsv[2] });
			valuePaint.setColor(color);
			float pi2 = 2 * (float) Math.PI;
			// convert to radians and correct for rotated frame of reference
			float theta = pi2 - (hsv[0] / 57.295776F);
			float r = hsv[1] * radius;
			cursorPoint[0] = (int) (r * Math.cos((double) theta));
			cursorPoint[1] = (int) (r * Math.sin((double) theta));
		}

		/**
		 * Overwrites hue, saturation and value and does not notify the listener.
		 */
		public final void setColor(int color) {
			Color.colorToHSV(color, hsv);
			updateCenterColor();
			invalidate();
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			// Each axis moves by one step per batched sample. The point is clamped to the bounding
			// square, then pulled onto the circle by capping its distance. Hue is read from the
			// interpolated stop color at that angle, saturation is distance / radius, and value is
			// kept.
			float x = event.getX();
			float y = event.getY();
			int historySize = event.getHistorySize() + 1;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int movementX = 0, movementY = 0;
				movementX += (x < 0) ? -historySize : (x > 0) ? historySize : 0;
				movementY += (y < 0) ? -historySize : (y > 0) ? historySize : 0;
				cursorPoint[0] += movementX;
				cursorPoint[1] += movementY;
				// limit point to the bounds of the circle
				if (cursorPoint[0] < -radius)
					cursorPoint[0] = (int) Math.round((double) -radius);
				else if (cursorPoint[0] > radius)
					cursorPoint[0] = (int) Math.round((double) radius);
				if (cursorPoint[1] < -radius)
					cursorPoint[1] = (int) Math.round((double) -radius);
				else if (cursorPoint[1] > radius)
					cursorPoint[1] = (int) Math.round((double) radius);
				float distance = (float) Math.sqrt(cursorPoint[0] * cursorPoint[0] + cursorPoint[1] * cursorPoint[1]);
				if (distance > radius)
					distance = radius;
				float pi2 = 2 * (float) Math.PI;
				float theta = (float) Math.atan2(cursorPoint[1], cursorPoint[0]);
				float value = theta / pi2;
				value = (value < 0) ? value + 1 : value;
				cursorPoint[0] = (int) Math.round(distance * Math.cos((double) theta));
				cursorPoint[1] = (int) Math.round(distance * Math.sin((double) theta));
				int color = interpolateColor(hueColors, value);
				// This local array shadows the field; only its hue is copied, because the
				// interpolated stop color has its own saturation and value.
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				this.hsv[0] = hsv[0];
				this.hsv[1] = distance / radius;
				if (listener != null) {
					listener.onColorChanged(this, Color.HSVToColor(this.hsv));
				}
				invalidate();
				break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Moving the origin to the center lets the disc, the sweep gradient centered at 0,0
			// and the cursor offsets share coordinates.
			canvas.translate(radius, radius);
			canvas.drawOval(new RectF(-radius, -radius, radius, radius), fillPaint);
			canvas.drawOval(new RectF(-radius, -radius, radius, radius), valuePaint);

			strokePaint.setColor(Color.BLACK);
			canvas.drawOval(new RectF(cursorPoint[0] - 8, cursorPoint[1] - 8, cursorPoint[0] + 8, cursorPoint[1] + 8), strokePaint);
			strokePaint.setColor(Color.WHITE);
			canvas.drawOval(new RectF(cursorPoint[0] - 6, cursorPoint[1] - 6, cursorPoint[0] + 6, cursorPoint[1] + 6), strokePaint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measure modes are ignored: the view is a square of the smaller offered size, and
			// radius uses integer division, so 301 gives 150.
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int size = Math.min(widthSize, heightSize);

			radius = size / 2;
			// updateCenterColor needs a radius for the cursor, so it runs only once the radius is
			// positive.
			if (shader == null) {
				if (radius > 0) {
					SweepGradient gradient = new SweepGradient(0, 0, hueColors, null);
					fillPaint.setShader(gradient);
					updateCenterColor();
				}
			}
			setMeasuredDimension(size, size);
		}

		/**
		 * Only ACTION_MOVE changes the color, so a tap with no movement picks nothing. On release,
		 * updateCenterColor refreshes the overlay and recomputes the cursor from hsv.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			// normalize coordinates
			x -= radius;
			y -= radius;
			// distance from the palette center
			float distance = (float) Math.sqrt(x * x + y * y);
			distance = (distance > radius) ? radius : distance;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				float pi2 = 2 * (float) Math.PI;
				float theta = (float) Math.atan2(y, x);
				float value = theta / pi2;
				// atan2 returns -π..π; negative fractions are wrapped into 0..1. A touch straight
				// below the center gives π/2, so 0.25, which falls between magenta and blue.
				value = (value < 0) ? value + 1 : value;
				cursorPoint[0] = (int) Math.round(distance * Math.cos((double) theta));
				cursorPoint[1] = (int) Math.round(distance * Math.sin((double) theta));
				int color = interpolateColor(hueColors, value);
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				this.hsv[0] = hsv[0];
				this.hsv[1] = distance / radius;
				if (listener != null) {
					listener.onColorChanged(this, Color.HSVToColor(this.hsv));
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				updateCenterColor();
				invalidate();
				break;
			}
			return true;
		}
	}

	/**
	 * The sender lets the activity decide which of the two views to update.
	 */
	private interface OnColorChangedListener {
		void onColorChanged(View sender, int color);
	}
}
