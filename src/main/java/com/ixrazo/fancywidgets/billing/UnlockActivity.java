/*
 * Unlock screen with three panes in one layout: a menu list, a license-key form and an
 * order-number form. showView shows exactly one of them and records whether a form is showing, so
 * Back returns to the menu instead of leaving. Each unlock button sets unlockMethod, checks that
 * the trimmed input is non-empty, and then either runs UnlockTask with it or shows an error
 * dialog. The cancel buttons clear unlockMethod and return to the menu.
 */
package com.ixrazo.fancywidgets.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrazo.commons.ui.AppSetup;
import com.ixrazo.fancywidgets.R;

public class UnlockActivity extends Activity implements View.OnClickListener {

	private View menuView;
	View licenseKeyView;
	View orderNumberView;

	private EditText keyPart1;
	private EditText keyPart2;
	private EditText keyPart3;
	private EditText orderNumberInput;
	DatePicker orderDatePicker;

	private Button unlockOrderButton;
	private Button unlockLicenseButton;
	private Button cancelOrderButton;
	private Button cancelLicenseButton;

	/**
	 * Set to "OrderNumber" or "LicenseKey" by the unlock buttons and to "" by cancel. It is null
	 * before any button is pressed.
	 */
	String unlockMethod;

	/**
	 * True while a form pane is visible. onKeyDown reads it.
	 */
	private boolean inDetailView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		com.ixrazo.fancywidgets.AppSettings settings = new com.ixrazo.fancywidgets.AppSettings(this);
		AppSetup.apply(this, settings.getAppearance());

		setContentView(R.layout.unlock);

		menuView = findViewById(R.id.menu_view);

		// menu_view must be a ListView, or the cast throws.
		ListView listView = (ListView)menuView;
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.unlock_header, listView, false);
		// The header is added before setAdapter, as older ListView versions require. It counts as
		// position 0 in item clicks, so menu entries start at position 1. Passing false makes it
		// unselectable.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(new MenuAdapter(this, this));
		listView.setOnItemClickListener(new UnlockMenuItemListener(this));

		licenseKeyView = findViewById(R.id.license_key_view);
		orderNumberView = findViewById(R.id.order_number_view);

		keyPart1 = (EditText) findViewById(R.id.txt_key1);
		keyPart2 = (EditText) findViewById(R.id.txt_key2);
		keyPart3 = (EditText) findViewById(R.id.txt_key3);
		orderNumberInput = (EditText) findViewById(R.id.txt_order_number);
		orderDatePicker = (DatePicker) findViewById(R.id.dp_order_date);

		unlockOrderButton = (Button) findViewById(R.id.btn_unlock_order_number);
		unlockOrderButton.setOnClickListener(this);
		cancelOrderButton = (Button) findViewById(R.id.btn_cancel_order_number);
		cancelOrderButton.setOnClickListener(this);

		unlockLicenseButton = (Button) findViewById(R.id.btn_unlock_license_key);
		unlockLicenseButton.setOnClickListener(this);
		cancelLicenseButton = (Button) findViewById(R.id.btn_cancel_license_key);
		cancelLicenseButton.setOnClickListener(this);

		// The screen always opens on the menu.
		showView(menuView);
	}

	final void showView(View view) {
		// All three panes are hidden first, so only the passed view ends up visible. The view must
		// be one of the three.
		menuView.setVisibility(View.GONE);
		licenseKeyView.setVisibility(View.GONE);
		orderNumberView.setVisibility(View.GONE);

		// This is a reference comparison: any pane other than the menu counts as a detail view.
		inDetailView = (view != menuView);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press, with repeat count 0, is taken. Returning true consumes it, so
		// the activity stays open.
		if (inDetailView && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        showView(menuView);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if ((v == cancelOrderButton) || (v == cancelLicenseButton)) {
			unlockMethod = "";
	        showView(menuView);
		} else if (v == unlockOrderButton) {
			unlockMethod = "OrderNumber";
			// The input is trimmed first, so whitespace alone counts as empty and shows the error
			// dialog.
			String orderNumber = orderNumberInput.getText().toString().trim();
			if (orderNumber.length() > 0) {
				new UnlockTask(this).execute(orderNumber);
			} else {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_title)
				.setMessage(R.string.invalid_order_number_error)
				.setNeutralButton(R.string.btn_ok, new OrderErrorListener(this))
				.show();
			}
		} else if (v == unlockLicenseButton) {
			unlockMethod = "LicenseKey";
			// The parts are trimmed and joined with no separator: "AB12 ", "CD34" and " EF56" give
			// "AB12CD34EF56". Only the total length is checked, so one filled part is enough to
			// run UnlockTask.
			StringBuilder licenseBuilder = new StringBuilder();
			licenseBuilder.append(keyPart1.getText().toString().trim());
			licenseBuilder.append(keyPart2.getText().toString().trim());
			licenseBuilder.append(keyPart3.getText().toString().trim());
			String licenseKey = licenseBuilder.toString();
			if (licenseKey.length() > 0) {
				new UnlockTask(this).execute(licenseKey);
			} else {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_title)
				.setMessage(R.string.invalid_license_key_error)
				.setNeutralButton(R.string.btn_ok, new LicenseKeyErrorListener(this))
				.show();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			((ProgressDialog) dialog).setTitle(R.string.please_wait);
			((ProgressDialog) dialog).setMessage(getString(R.string.processing));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		default:
			// Every id other than 1 goes to the framework.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
