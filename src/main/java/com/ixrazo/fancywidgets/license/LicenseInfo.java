/*
 * Holds cached license details and converts them to and from one pipe-separated line of the form
 * version|package|key|device|timestamp, with parse returning null for any input that does not fit.
 */
package com.ixrazo.fancywidgets.license;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Represents cached license details.
 * 
 */
public final class LicenseInfo
{
	public int		version;
	public String	packageName;
	public String	key;
	public String	device;
	public long		timestamp;
	
	public LicenseInfo()
	{
	}

	/**
	 * Fills in version 1, the fixed package name and the current time.
	 */
	public LicenseInfo(String licenseKey, String deviceName)
	{
		this.version = 1;
		this.packageName = "com.ixrazo.fancywidgets";
		this.key = licenseKey;
		this.device = deviceName;
		this.timestamp = System.currentTimeMillis();
	}
	
	public static LicenseInfo parse(String data)
	{
		if (TextUtils.isEmpty(data))
			return null;
		// TextUtils.split takes a regex, so the pipe is quoted; unquoted it would match the empty
		// string.
		String[] values = TextUtils.split(data, Pattern.quote("|"));
		// Fewer than five fields are rejected; any extra fields are ignored.
		if (values.length < 5)
			return null;
		LicenseInfo info = new LicenseInfo();
		try
		{
			info.version = Integer.parseInt(values[0]);
			info.packageName = values[1];
			info.key = values[2];
			info.device = values[3];
			info.timestamp = Long.parseLong(values[4]);
		}
		catch (Exception e)
		{
			// A version or timestamp that is not a number makes the whole parse fail.
			return null;
		}
		// The package name is compared ignoring case, and an empty key is rejected even when
		// everything else parses.
		return "com.ixrazo.fancywidgets".equalsIgnoreCase(info.packageName) && !TextUtils.isEmpty(info.key) ? info : null;
	}
	
	@Override
	public String toString()
	{
		return TextUtils.join("|", new Object[] {version, packageName, key, device, timestamp});
	}
}
