/*
 * Purchase screen for the unlocker product. onCreate applies the appearance, makes a
 * BillingPurchaseObserver on a Handler, attaches a plain BillingService object to this activity's
 * context and registers the observer with ResponseHandler. If checkBillingSupported returns false,
 * dialog 1 is shown. The observer is registered again in onStart and unregistered in onStop, and
 * onDestroy unbinds the market service. The purchase button shows dialog 2 whenever isPurchased
 * returns false, and the cancel button returns to UnlockActivity.
 */
package com.ixrazo.fancywidgets.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrazo.commons.ui.AppSetup;
import com.ixrazo.fancywidgets.AppSettings;
import com.ixrazo.fancywidgets.R;

import java.util.Locale;

public class BillingActivity extends Activity implements View.OnClickListener {

	private Handler handler;
	private BillingPurchaseObserver purchaseObserver;
	BillingService billingService;
	AppSettings settings;

	TextView statusView;
	TextView noteView;
	TextView warningView;
	Button purchaseButton;

	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new AppSettings(this);
		AppSetup.apply(this, settings.getAppearance());

		setContentView(R.layout.billing);

		handler = new Handler();
		purchaseObserver = new BillingPurchaseObserver(this, handler);
		billingService = new BillingService();
		// The service is created with new rather than started by the system, so it needs this
		// activity's context before any request can bind.
		billingService.attachContext(this);

		statusView = (TextView) findViewById(R.id.status);
		statusView.setText(R.string.restore_transaction_msg);

		noteView = (TextView) findViewById(R.id.note);
		warningView = (TextView) findViewById(R.id.warning);

		purchaseButton = (Button) findViewById(R.id.btn_purchase);
		purchaseButton.setEnabled(false);
		purchaseButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(this);

		// Registered here and again in onStart. Since onStop unregisters, every return to the
		// foreground re-registers the same observer.
		ResponseHandler.register(purchaseObserver);

		if (!billingService.checkBillingSupported()) {
			showDialog(1);
		}
	}

	private Dialog createMessageDialog(int titleId) {
		LearnMoreListener learnMoreListener = null;
		DialogInterface.OnClickListener nullListener = null;
		String helpUrl = getString(R.string.help_url);
		// Placeholders are filled from the default locale, lowercased. For example, language "fr"
		// and country "CA" turn "%lang%" into "fr" and "%region%" into "ca".
		if (helpUrl.contains("%lang%") || helpUrl.contains("%region%")) {
			Locale loc = Locale.getDefault();
			helpUrl = helpUrl.replace("%lang%", loc.getLanguage().toLowerCase()).replace("%region%", loc.getCountry().toLowerCase());
		}
		Uri helpUri = Uri.parse(helpUrl);

		learnMoreListener = new LearnMoreListener(this, helpUri);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// titleId is used as the message text, and the title is always error_title. The OK button
		// has a null listener, so it only dismisses. "Learn more" gets the help Uri built above.
		builder.setTitle(R.string.error_title).setIcon(android.R.drawable.stat_sys_warning).setMessage(titleId).setCancelable(false)
		.setPositiveButton(android.R.string.ok, nullListener)
		.setNegativeButton(R.string.btn_learn_more, learnMoreListener);
		return builder.create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This does not throw if the binding never happened, because unbindMarketService swallows
		// IllegalArgumentException.
		billingService.unbindMarketService();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids 1 and 2 are message dialogs that differ only in their text, and id 3 is a
		// non-cancellable spinner. Any other id returns null.
		switch (id) {
		case 1:
			dialog = createMessageDialog(R.string.cant_connect_msg);
			break;
		case 2:
			dialog = createMessageDialog(R.string.billing_not_supported_msg);
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog) dialog).setTitle(R.string.please_wait);
			((ProgressDialog) dialog).setMessage(getString(R.string.processing));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		}
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.register(purchaseObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister();
	}

	// Event Handlers

	@Override
	public void onClick(View v) {
		if (v == purchaseButton) {
			// Dialog 2, the billing-not-supported message, appears only when isPurchased returns
			// false. A true result does nothing here.
			if (!billingService.isPurchased("com.ixrazo.fancywidgets.unlocker")) {
				showDialog(2);
			}
		} else if (v == cancelButton) {
			// UnlockActivity is opened before this activity finishes, so the user lands on the
			// unlock menu.
			startActivity(new Intent(this, UnlockActivity.class));
			this.finish();
		}
	}
}
