/*
 * Decides on a background thread whether to offer an unlock from an installed unlocker app or a
 * cached key, or, when already licensed, keeps the stored license state consistent. The
 * constructor takes the starting licensed state from the LicenseManager singleton, and
 * checkLicense starts a new LicenseCheckThread on each call. Dialogs are posted through the
 * handler so they are built on that handler's thread rather than the worker thread. Accepting a
 * cached key opens progress dialog 1 on the activity and runs LicenseVerifyTask, which validates
 * through UnlockLauncher, closes that dialog and reports the result.
 */
package com.ixrazo.fancywidgets.license;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.ixrazo.fancywidgets.core.LVLActivityBase;
import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.remote.IRemoteService;
import com.ixrazo.fancywidgets.settings.LicensePreferences;

/**
 * Checks for an installed unlocker or a cached license and keeps the stored
 * license state up to date.
 */
public final class LicenseChecker
{
	private IRemoteService		licenseClient				= null;

	LVLActivityBase				activity				= null;

	/**
	 * Public flag, set from isValid at construction and cleared by the worker thread when the
	 * unlocker is gone.
	 */
	public boolean				licensed				= false;
	/**
	 * Set when either an unlocker or a non-empty cached key is found.
	 */
	boolean						foundLicense			= false;

	private Handler handler;
	LicensePreferences			preferences				= null;
	LicenseManager				licenseManager			= null;

	public LicenseChecker(LVLActivityBase activity, Handler handler)
	{
		this.activity = activity;
		this.handler = handler;
		preferences = new LicensePreferences(activity);
		licenseManager = LicenseManager.getInstance();
		// isValid may try to load license data when some fields are missing.
		licensed = licenseManager.isValid();
	}

	/**
	 * Returns at once; all the checking runs on the new thread.
	 */
	public final void checkLicense()
	{
		Thread licenseCheckThread = new LicenseCheckThread();
		licenseCheckThread.start();
	}

	/**
	 * Checks the license in a separate thread so as not to block the UI.
	 */
	private final class LicenseCheckThread extends Thread
	{
		@Override
		public void run()
		{
			// If not licensed, look for an installed unlocker or a cached
			// license key and ask the user whether to use it
			if (!licensed)
			{
				// In the unlocker branch licenseData is null, so the dialog shows the unlocker
				// message and Yes only opens the progress dialog without starting a verification.
				if (LicenseManager.hasUnlockerSignature(activity))
				{
					foundLicense = true;
					final String licenseData = null;
					// No dialog is shown for an activity that is already finishing.
					if (!activity.isFinishing())
					{
						// Dialogs must not be built on this worker thread, so the work is posted
						// to the handler.
						handler.post(new Runnable()
						{
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setTitle(R.string.confirm_title);
								builder.setMessage(licenseData == null ? R.string.unlocker_detected_msg
										: R.string.license_detected_msg);
								builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Dialog 1 is opened before verification starts;
										// LicenseVerifyTask.onPostExecute dismisses it.
										activity.showDialog(1);
										if (licenseData != null)
											new LicenseVerifyTask().execute(licenseData);
									}
								});
								builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
									}
								});
								builder.show();
							}
						});
					}
				}
				else
				{
					// Gives the key stored in the external cache file, or null when there is no
					// readable cache.
					final String licenseData = LicenseManager.readCachedKey(activity);
					// Null and empty both count as no cached license.
					if (!TextUtils.isEmpty(licenseData))
					{
						foundLicense = true;
						if (!activity.isFinishing())
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setIcon(android.R.drawable.ic_dialog_info);
									builder.setTitle(R.string.confirm_title);
									// licenseData is non-empty here, so this always picks
									// license_detected_msg.
									builder.setMessage(licenseData == null ? R.string.unlocker_detected_msg
											: R.string.license_detected_msg);
									builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											activity.showDialog(1);
											if (licenseData != null)
												new LicenseVerifyTask().execute(licenseData);
										}
									});
									builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.cancel();
										}
									});
									builder.show();
								}
							});
						}
					}
				}
			}
			else
			{
				// For license type 1 the license stays valid only while the unlocker with a
				// matching signature is installed.
				if (preferences.getLicenseType() == 1)
				{
					// clear the license if the unlocker is no longer
					// installed with a matching signature
					if (!LicenseManager.hasUnlockerSignature(activity))
					{
						// Wipes both the in-memory fields and the stored data and signature, so
						// later isValid calls and later runs see no license.
						licenseManager.clear();
						preferences.setLicenseData("");
						preferences.setLicenseSignature("");
						licensed = false;
					}
				}
				else if (!LicenseManager.cacheExists())
				{
					licenseManager.writeCache(activity);
				}
			}
		}
	}

	final class LicenseVerifyTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Shadows the outer licensed field; this value is only passed to showResult.
		 */
		private boolean			licensed	= false;
		private UnlockLauncher	validator;

		@Override
		protected void onPreExecute()
		{
			// The validator is created on the UI thread before doInBackground runs.
			validator = new UnlockLauncher(activity);
		}

		@Override
		protected Void doInBackground(String... licenseData)
		{
			licensed = validator.validate(licenseData[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			LVLActivityBase activity = LicenseChecker.this.activity;
			try
			{
				// dismissDialog throws IllegalArgumentException when dialog 1 was never shown;
				// that case is ignored.
				activity.dismissDialog(1);
			}
			catch (IllegalArgumentException e)
			{
				// dialog is not shown
			}
			UnlockLauncher.showResult(LicenseChecker.this.activity, licensed, validator.errorCode);
		}
	}
}
