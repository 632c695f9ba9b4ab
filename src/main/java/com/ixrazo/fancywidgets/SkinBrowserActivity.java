/*
 * Configures the skin download browser on top of SkinBrowserBase. Settings are created before the
 * content, and isPremium returns the license check. After the content is set, the base URL gets a
 * key suffix. Tapping a locked skin shows a dialog that offers to open UnlockActivity.
 */
package com.ixrazo.fancywidgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.ixrazo.fancywidgets.core.SkinBrowserBase;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.license.UnlockLauncher;
import com.b.a.b_2;

import java.util.zip.CRC32;

public class SkinBrowserActivity extends SkinBrowserBase {

	@Override
	public final void setupBeforeContent() {
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final boolean isPremium() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isValid();
	}
	
	@Override
	public final void setupAfterContent() {
		// Append the license key, or a CRC32 of the free key, to the request URL.
		LicenseManager licenseManager = LicenseManager.getInstance();
		String requestKey = "";		
		// A premium user whose product key is null or empty still gets the CRC32 form, because
		// TextUtils.isEmpty treats both cases as empty.
		if (this.premium && !TextUtils.isEmpty(licenseManager.productKey)) {
			requestKey = licenseManager.productKey;
		} else {
			CRC32 crc32 = new CRC32();
			crc32.update(licenseManager.freeKey.getBytes());
			// Long.toHexString drops leading zeros, so a checksum of 0x00ABCDEF gives "ABCDEF",
			// which is six characters rather than eight.
			requestKey = Long.toHexString(crc32.getValue()).toUpperCase();
		}
		baseUrl += requestKey;
	}
	
	@Override
	public final void onLockedSkinClicked() {
		// Yes opens UnlockActivity through UnlockLauncher, and No only cancels the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.sorry_title)
				.setMessage(R.string.cant_download_skin_msg)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								UnlockLauncher.launch(SkinBrowserActivity.this, UnlockActivity.class, "google".equals("amazon"));
							}
						})
				.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		b_2.b(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		b_2.a(this);
	}

}
