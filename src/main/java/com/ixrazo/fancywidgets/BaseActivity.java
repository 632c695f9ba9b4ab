/*
 * Base activity. onCreate builds AppSettings, applies the appearance, creates the Handler and
 * reads the unlock state from BaseWidgetProvider. If the app is locked and an unlocker is
 * installed, the user gets a yes/no dialog. If it is unlocked with getUnlockMethod() returning 1
 * and the unlocker is no longer installed, the stored pro values, location, license key and order
 * number are wiped. onStart and onStop bracket a SessionTracker session. onDestroy unregisters the
 * license callback and unbinds the LVL connection, but only when licenseService was set.
 */
package com.ixrazo.fancywidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.ixrazo.commons.SessionTracker;
import com.ixrazo.commons.ui.AppSetup;
import com.ixrazo.fancywidgets.licensing.LicenseService;

public class BaseActivity extends Activity {

	protected Handler handler;
	private SessionTracker licenseChecker;
	
	protected AppSettings settings = null;

	private boolean licensed = false;

	protected boolean unlocked = false;

    boolean unlockerDetected = false;

    LicenseService licenseService = null;

    /**
     * Clears the static BaseWidgetProvider values and the stored license key and order number,
     * then marks the activity locked. It uses settings, so it must run after onCreate creates
     * them.
     */
    private void resetPreferences() {
		BaseWidgetProvider.proValue1 = "";
		BaseWidgetProvider.proValue2 = "";
		BaseWidgetProvider.proValue3 = "";
		BaseWidgetProvider.proValue4 = "";
		BaseWidgetProvider.proValue5 = "";
		BaseWidgetProvider.proValue6 = "";
		BaseWidgetProvider.proValue7 = "";
		BaseWidgetProvider.proValue8 = "";
		BaseWidgetProvider.locationName = "";
		BaseWidgetProvider.proValue9 = "";
		BaseWidgetProvider.proValue10 = "";
		BaseWidgetProvider.location = "";

		settings.setLicenseKey("");
		settings.setOrderNumber("");
		
		unlocked = false;
	}
    
    /**
     * A result is posted only when an unlocker was detected. handler was created on the UI thread
     * in onCreate, so the posted LicenseResultPoster runs on that thread.
     */
    private void postLicenseStatus(int responseCode, boolean signedData) {
    	if (unlockerDetected) {
        	handler.post(new LicenseResultPoster(this, signedData, responseCode));
    	}
    }

    // Binds to the unlocker's LVL service and reports an error if that fails.
    void bindLvlService() {
    	if (!bindService(new Intent("com.ixrazo.fancywidgets.unlocker.LVLService"), lvlConnection, Context.BIND_AUTO_CREATE)) {
    		Log.w("BaseActivity", "Could not bind to LVL service.");
    		postLicenseStatus(R.string.unlocker_lvl_service_error, false);
    	}
    }
    
	protected void refreshUnlocked() {
		unlocked = BaseWidgetProvider.isUnlocked(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new AppSettings(this);
		AppSetup.apply(this, settings.getAppearance());
	    settings.initialize();

		handler = new Handler();

		unlocked = BaseWidgetProvider.isUnlocked(this);
	    if (!unlocked) {
	        if (BaseWidgetProvider.isUnlockerInstalled(this)) {
	        	unlockerDetected = true;
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.confirm_title)
				.setMessage(R.string.unlocker_detected_msg)
				.setPositiveButton(R.string.btn_yes, new UnlockDialogYesListener(this))
				.setNegativeButton(R.string.btn_no, new UnlockDialogNoListener(this))
				.show();
			}
		} else if (settings.getUnlockMethod() == 1) {
    		if (BaseWidgetProvider.isUnlockerInstalled(this)) {
    			// The unlocker is still installed, so the unlock is kept. unlockerDetected stays
    			// false, which keeps postLicenseStatus silent.
    			unlockerDetected = false;
    		} else {
    			resetPreferences();
    		}
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 1 is a non-cancellable indeterminate spinner. Every other id falls through to the
		// framework.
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
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	ServiceConnection lvlConnection = new LvlServiceConnection(this);
	com.android.vending.a.c licenseCallback = new LicenseCallback(this);

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // A RemoteException from unregistering is swallowed, so the unbind below still runs.
	    // licenseService is then cleared, so a second onDestroy does nothing.
	    if (licenseService != null) {
		    try {
				licenseService.unregisterListener(licenseCallback);
			} catch (RemoteException e) {
			}

		    try {
		    	unbindService(lvlConnection);
			} catch (IllegalArgumentException e) {
	    	    Log.e("BaseActivity", "Unable to unbind from LVL service (already unbound)");
			}

		    licenseService = null;
	    }
	}

	@Override
	public void onStart() {
		super.onStart();
		licenseChecker = SessionTracker.getInstance();
		// licensed records whether the session started. onStop ends the session only in that case.
		licensed = licenseChecker.startSession(this, "YOUR_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (licensed) {
			SessionTracker.endSession(this);
		}
	}
}
