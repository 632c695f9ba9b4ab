package com.ixrazo.fancywidgets.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.settings.LicensePreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Opens the unlock screen, checks a license key with the license server and
 * shows the result.
 */
public final class UnlockLauncher
{
	private static final String	LICENSE_URL	= "http://license.example/unlock?key=";

	private Activity			activity;
	public int					errorCode	= 0;

	public UnlockLauncher(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Asks the license server for the signed license data of the key and
	 * applies it. Runs off the UI thread.
	 */
	public boolean validate(String licenseKey)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(LICENSE_URL + URLEncoder.encode(licenseKey, "UTF-8"))
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = R.string.unlock_server_error;
				return false;
			}
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;)
				sb.append(line);
			reader.close();
			JSONObject object = new JSONObject(sb.toString());
			String status = object.optString("status");
			if ("not_found".equals(status))
				errorCode = R.string.unlock_key_not_found_error;
			else if ("banned".equals(status))
				errorCode = R.string.unlock_key_banned_error;
			else if (!"ok".equals(status))
				errorCode = R.string.unlock_unknown_error;
			else
			{
				String signedData = object.optString("data");
				String signature = object.optString("signature");
				LicenseManager licenseManager = LicenseManager.getInstance();
				errorCode = licenseManager.applyLicenseData(signedData, signature);
				if (errorCode == 0 && licenseManager.isValid())
				{
					LicensePreferences preferences = new LicensePreferences(activity);
					preferences.setLicenseData(signedData);
					preferences.setLicenseSignature(signature);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			errorCode = R.string.unlock_server_error;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * Shows the outcome of a license check: the success message, or the
	 * message of the error code.
	 */
	public static void showResult(final Activity activity, final boolean licensed, int errorCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (licensed)
			builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.success_title)
					.setMessage(R.string.unlock_success_msg);
		else
			builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
					.setMessage(errorCode != 0 ? errorCode : R.string.unlock_unknown_error);
		builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				if (licensed && activity instanceof UnlockBase)
					activity.finish();
			}
		}).show();
	}

	/**
	 * Opens the license key screen, or the store page of the unlocker app
	 * where it can be bought.
	 */
	public static void launch(Activity activity, Class<?> unlockActivity, boolean enterKey)
	{
		if (!enterKey)
		{
			try
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.ixrazo.fancywidgets.unlocker")));
				return;
			}
			catch (ActivityNotFoundException e)
			{
				// no store app, enter a key instead
			}
		}
		activity.startActivity(new Intent(activity, unlockActivity));
	}
}
