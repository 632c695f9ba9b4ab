/*
 * A modal dialog that promotes another app with a fixed image, icon, title and description.
 * onCreate sizes and centres the window, then wires two buttons: the action text opens the app's
 * store listing, and the close icon dismisses the dialog. Touching outside the dialog also cancels
 * it.
 */
package com.ixrazo.fancywidgets.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrafen.lib.statistical.StatisticalManager;
import com.ixrazo.fancywidgets.R;

public final class MoreToExploreDialog extends Dialog {

	private Context context;
	private TextView titleView, descView, todoView;
	private ImageView pushImage, pushIcon;

	public MoreToExploreDialog(Context context) {
		super(context, R.style.ExploreDialog);
		this.context = context;
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_more_to_explore);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// The size is in dp scaled by the system display density, not the context's. For example,
		// at density 2.0 the width is 670 px and the height is 335 × 2 × 0.97 = 649.9, which
		// truncates to 649 px.
		float f = Resources.getSystem().getDisplayMetrics().density;
		layoutParams.width = ((int) (335.0F * f));
		layoutParams.height = ((int) (335.0F * f * 0.97));
		window.setAttributes(layoutParams);
		// Centres the window both ways.
		window.setGravity(Gravity.CENTER);

		pushImage = (ImageView) findViewById(R.id.iv_locker_push_image);
		pushIcon = (ImageView) findViewById(R.id.iv_locker_push_icon);
		titleView = (TextView) findViewById(R.id.tv_locker_push_title);
		descView = (TextView) findViewById(R.id.tv_locker_push_desc);
		todoView = (TextView) findViewById(R.id.tv_locker_push_todo);

		todoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tries the market scheme first. If no activity handles it, it falls back to the
				// https store page, and if that also fails the tap opens nothing.
				try {
					MoreToExploreDialog.this.context.startActivity(new Intent(
							"android.intent.action.VIEW", Uri
									.parse("market://details?id="
											+ "mobi.infolife.ezweather.widget.weather.galaxy.widget")));
				} catch (ActivityNotFoundException e) {

					try {
						MoreToExploreDialog.this.context.startActivity(new Intent(
								"android.intent.action.VIEW", Uri
										.parse("https://play.google.com/store/apps/details?id="
												+ "mobi.infolife.ezweather.widget.weather.galaxy.widget")));
					} catch (ActivityNotFoundException e2) {
					}

				}
				// Runs after both launch attempts, whether or not either one succeeded.
				StatisticalManager.a().a(context, "dialog_show_download");
			}
		});

		findViewById(R.id.iv_locker_push_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MoreToExploreDialog.this.dismiss();
			}
		});

		// Both images are fixed drawables set here, overriding whatever the layout specifies.
		pushImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bg_widget));
		pushIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_placeholder));
		titleView.setText("\u2614Real-time weather info\uff01");
		descView.setText("Here's the best weather forecast app! Get it NOW, FREE!");
	}
}
