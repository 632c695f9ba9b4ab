/*
 * Base activity for entering a license key in three parts. onCreate first calls the subclass's
 * initLicense, which has to assign licenseHelper, since crash reporting and locale setup use it
 * right after. Unlock joins the trimmed parts, shows an error when the result is empty, and
 * otherwise hides the keyboard, opens progress dialog 1 and runs LicenseCheckTask; Cancel finishes
 * the activity.
 */
package com.ixrazo.fancywidgets.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

/**
 * Handles license key entry.
 */
public abstract class UnlockBase extends Activity implements View.OnClickListener
{
	/**
	 * Must be assigned by initLicense before onCreate uses it.
	 */
	protected WidgetPreferences		licenseHelper;

	private EditText				editKey1;
	private EditText				editKey2;
	private EditText				editKey3;
	private Button					buttonUnloack;
	private Button					buttonCancel;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initLicense();
		CrashReporter.initRelease(this, licenseHelper.isUsageErrorReportingEnabled());
		WidgetUtils.setAppLocale(this, licenseHelper.getAppLocale());
		setContentView(R.layout.license_key);
		editKey1 = (EditText) findViewById(R.id.txt_key1);
		editKey2 = (EditText) findViewById(R.id.txt_key2);
		editKey3 = (EditText) findViewById(R.id.txt_key3);
		buttonUnloack = (Button) findViewById(R.id.btn_unlock_license_key);
		buttonUnloack.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.btn_cancel_license_key);
		buttonCancel.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Dialog 1 is the progress spinner shown while validation runs; every other id goes to
			// the superclass.
			case 1:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
				((ProgressDialog) dialog).setTitle(R.string.please_wait);
				((ProgressDialog) dialog).setMessage(getString(R.string.processing));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(false);
				// The dialog is not cancelable, so it stays open until
				// LicenseCheckTask.onPostExecute dismisses it.
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected abstract void initLicense();

	@Override
	public void onClick(View v)
	{
		if (v == buttonUnloack)
		{
			String key1 = editKey1.getText().toString().trim();
			String key2 = editKey2.getText().toString().trim();
			String key3 = editKey3.getText().toString().trim();
			// "AB12", "CD34" and "EF56" give "AB12CD34EF56"; three blank fields give an empty key
			// and the error dialog.
			String licenseKey = key1 + key2 + key3;
			if (TextUtils.isEmpty(licenseKey))
			{
				int message = R.string.invalid_license_key_error;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
						.setMessage(message)
						.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						}).show();
			}
			else
			{
				// hide keyboard
				InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				View focusedView = getCurrentFocus();
				// Without a focused view there is no window token, so the keyboard is left as it
				// is.
				if (mgr != null && focusedView != null)
					mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				
				// The dialog is shown before the task starts so that onPostExecute has a dialog to
				// dismiss.
				showDialog(1);
				new LicenseCheckTask().execute(licenseKey);
			}
		}
		else if (v == buttonCancel)
		{
			finish();
		}
	}
	
	/**
	 * Validates the entered license key in the background, away from the UI
	 * thread.
	 */
	private final class LicenseCheckTask extends AsyncTask<String, Void, Void>
	{
		private boolean			licensed	= false;
		private UnlockLauncher	validator;

		@Override
		protected void onPreExecute()
		{
			validator = new UnlockLauncher(UnlockBase.this);
		}

		@Override
		protected Void doInBackground(String... licenseKey)
		{
			// Runs off the UI thread; the result and validator.errorCode are read in
			// onPostExecute.
			licensed = validator.validate(licenseKey[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			UnlockBase activity = UnlockBase.this;
			try
			{
				// Dismissing a dialog that is not shown throws IllegalArgumentException, which is
				// ignored.
				activity.dismissDialog(1);
			}
			catch (IllegalArgumentException e)
			{
				// dialog is not shown
			}
			UnlockLauncher.showResult(activity, licensed, validator.errorCode);
		}
	}
}
