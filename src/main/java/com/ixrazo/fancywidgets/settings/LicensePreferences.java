/*
 * Keeps license settings in the app's default SharedPreferences, mirrors the license data and
 * signature into the widget store as well, and reads the license type from that store.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;
import android.preference.PreferenceManager;

public final class LicensePreferences extends BasePreferences
{
    public LicensePreferences(Context context)
    {
        super(context);
        if (context != null)
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            remote = false;
        }
    }
    
    // returns 0 unless the stored type is one of the known values
    public final int getLicenseType()
    {
        int licenseType = 0;
        // Reads the store directly, whatever remote is, under category "Preference" and the
        // current profile; a non-numeric value makes Integer.valueOf throw. For example, "3" gives
        // 3 and "7" gives 0.
        String value = WidgetStore.getValue(store,category,profile,"license_type");
        if (value != null)
        {
            int iv = Integer.valueOf(value);
            switch (iv)
            {
                case 1:
                case 2:
                case 3:
                case 5:
                case 4:
                    licenseType = iv;
                    break;
                default:
                    break;
            }
        }
        return licenseType;
    }
    
    public final void setLicenseData(String data)
    {
        // setString goes to SharedPreferences because remote is false, and putRemote then writes
        // the same key to the store, so both backends hold the value.
        setString("license_data",data);
        putRemote("license_data",data);
    }
    
    public final void setLicenseSignature(String signature)
    {
        setString("license_signature",signature);
        putRemote("license_signature",signature);
    }
}
