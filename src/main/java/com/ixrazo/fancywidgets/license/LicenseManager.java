/*
 * Singleton that holds the fields of a signed license, plus static helpers for finding an unlocker
 * app and for reading and writing an encrypted license cache on external storage. applyLicenseData
 * checks an RSA signature, decodes JSON and fills twelve fields; isValid checks that these are
 * present and, if any is missing, calls applyLicenseData and checks again. writeCache and
 * readCachedKey each rebuild the shared static cipher first from the network country, the network
 * operator and a device name, so a cache only reads back under the same environment. Only
 * getInstance is synchronized.
 */
package com.ixrazo.fancywidgets.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixrazo.commons.exception.AppException;
import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.core.WidgetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Manages licensing information
 */
public final class LicenseManager
{
	private final static byte[]	salt	= new byte[] {};
	/**
	 * Shared static cipher; decryptLine uses whichever key initCipher set up most recently.
	 */
	private static AesCipher	cipher;

	public String				freeKey	= "freeKey";

	public String				note;
	public String				tag;
	public String				productKey;
	public String				appPackage;
	public String				deviceSeed;
	private String				hashKey;
	public String				clockKey;
	public String				clockFallbackKey;
	public String				serialKey;
	public String				sessionKey;
	private String				token;
	public String				secret;

	private static LicenseManager	instance;

	private LicenseManager()
	{
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static LicenseManager getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * The device string is network country ISO + network operator + deviceName, with null parts
	 * left out; for example "us", "31026" and "X" give "us31026X".
	 */
	private static void initCipher(Context context, String deviceName)
	{
		StringBuilder sb = new StringBuilder();
		TelephonyManager tm = ((TelephonyManager) (context.getSystemService("phone")));
		String simCountry = tm.getNetworkCountryIso();
		String simOperator = tm.getNetworkOperator();
		sb.append(simCountry == null ? "" : simCountry);
		sb.append(simOperator == null ? "" : simOperator);
		sb.append(deviceName == null ? "" : deviceName);
		cipher = new AesCipher(salt, context.getPackageName(), sb.toString());
	}

	/**
	 * Expects appPackage, a space, hashKey, then " Alternative"; with appPackage "p" and hashKey
	 * "h" that is "p h Alternative". A null key throws NullPointerException.
	 */
	public boolean matchesAlternativeKey(String key)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appPackage).append(" ").append(hashKey).append(" Alternative");
		return key.equals(sb.toString());
	}

	public boolean matchesHashKey(String hashKey)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appPackage).append(" ").append(this.hashKey);
		return hashKey.equals(sb.toString());
	}

	public boolean matchesToken(String token)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appPackage).append(" ").append(this.token);
		return token.equals(sb.toString());
	}

	/**
	 * Tries the primary clock key first and accepts the fallback key as a second match.
	 */
	public boolean matchesClockKey(String clockKey)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(appPackage).append(" ").append("Clock").append(" ").append(this.clockKey);
		if (clockKey.equals(sb.toString()))
			return true;

		sb = new StringBuilder();
		sb.append(appPackage).append(" ").append("Clock").append(" ")
				.append(this.clockFallbackKey);
		return clockKey.equals(sb.toString());
	}

	/**
	 * Sets fields to empty strings, which hasAllFields treats as missing; freeKey is left
	 * unchanged.
	 */
	public void clear()
	{
		token = "";
		productKey = "";
		deviceSeed = "";
		secret = "";
		hashKey = "";
		note = "";
		clockKey = "";
		clockFallbackKey = "";
		serialKey = "";
		sessionKey = "";
		appPackage = "";
		tag = "";
	}

	/**
	 * True only when all twelve license fields are non-null and non-empty.
	 */
	private boolean hasAllFields()
	{
		return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(productKey) || TextUtils.isEmpty(deviceSeed)
				|| TextUtils.isEmpty(secret) || TextUtils.isEmpty(hashKey) || TextUtils.isEmpty(note)
				|| TextUtils.isEmpty(clockKey) || TextUtils.isEmpty(clockFallbackKey) || TextUtils.isEmpty(appPackage)
				|| TextUtils.isEmpty(serialKey) || TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(tag));
	}

	/**
	 * Takes characters 0, 2 and 0 of secret, then everything from index 3; "abcdef" gives
	 * "acadef". A secret shorter than 3 characters throws StringIndexOutOfBoundsException.
	 */
	public String deriveSecretA()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("").append(secret.substring(0, 1)).append("").append(secret.substring(2, 3)).append("")
				.append(secret.substring(0, 1)).append(secret.substring(3)).append("");

		return sb.toString();
	}

	/**
	 * Takes secret from index 3, then character 2; "abcdef" gives "defc".
	 */
	public String deriveSecretB()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(secret.substring(3)).append(secret.substring(2, 3));

		return sb.toString();
	}

	/**
	 * Compares the first signing certificate of this app with that of the unlocker package; if the
	 * unlocker is not installed, or anything else fails, the result is false.
	 */
	public static boolean hasUnlockerSignature(Context context)
	{
		boolean result = false;
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			PackageInfo unlocker = pm.getPackageInfo("com.ixrazo.fancywidgets.unlocker", PackageManager.GET_SIGNATURES);
			result = appInfo.signatures[0].toCharsString().equals(unlocker.signatures[0].toCharsString());
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Reads the first line of the cache file and decrypts, decodes and parses it, returning only
	 * the key, or null when the cache is missing, unreadable or invalid.
	 */
	public static String readCachedKey(Context context)
	{
		if (WidgetUtils.isExternalStorageMounted())
		{
			File cache = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/fancywidgets/cache/cache.db");
			if (cache.exists() && cache.canRead())
			{
				BufferedReader reader = null;
				LicenseInfo info = null;
				try
				{
					// Must build the same cipher that writeCache used, which also takes its device
					// name from getDeviceName.
					initCipher(context, getDeviceName());
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(cache)));
					info = LicenseInfo.parse(WidgetUtils.decodeString(decryptLine(reader.readLine())));
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch (Exception e2)
						{
							// ignore
						}
					}
				}
				// A second attempt with Build.MODEL as the device name, skipped when isSdkBelow8
				// reports true.
				if (info == null && !WidgetUtils.isSdkBelow8())
				{
					try
					{
						initCipher(context, Build.MODEL);
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(cache)));
						info = LicenseInfo.parse(WidgetUtils.decodeString(decryptLine(reader.readLine())));
					}
					catch (Exception e2)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e2)
							{
								// ignore
							}
						}
					}
				}
				return info == null ? null : info.key;
			}
		}
		return null;
	}

	/**
	 * Writes nothing unless storage is mounted and isValid passes; the cached record holds
	 * productKey with an empty device field.
	 */
	public void writeCache(Context context)
	{
		if (WidgetUtils.isExternalStorageMounted() && isValid())
		{
			LicenseInfo info = new LicenseInfo(productKey, "");
			File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
			File cache = new File(file, "cache.db");
			// The directory is created only when the cache file does not exist yet.
			if (!cache.exists())
				file.mkdirs();
			FileWriter fw = null;
			try
			{
				initCipher(context, getDeviceName());
				fw = new FileWriter(cache);
				// Encodes, then encrypts; readCachedKey reverses this with decrypt, then
				// decodeString, then parse.
				fw.write(cipher.encrypt(WidgetUtils.encodeString(info.toString())));
				fw.flush();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (fw != null)
				{
					try
					{
						fw.close();
					}
					catch (Exception e1)
					{
					}
				}
			}
		}
	}

	/**
	 * Build.HARDWARE is read by reflection; if the field cannot be read or is null, Build.MODEL is
	 * used.
	 */
	private static String getDeviceName()
	{
		String str = null;
		try
		{
			str = (String) (Build.class.getField("HARDWARE").get(null));
		}
		catch (Exception exception)
		{
		}
		return str == null ? Build.MODEL : str;
	}

	public static boolean cacheExists()
	{
		// without external storage the cache can't be checked and is reported as present
		boolean result = true;
		if (WidgetUtils.isExternalStorageMounted())
		{
			File file = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/fancywidgets/cache/cache.db");
			if (!file.exists() || !file.canRead())
				result = false;
		}
		return result;
	}

	/**
	 * Returns null when decryption fails, including when the header is not found.
	 */
	private static String decryptLine(String line)
	{
		String result = null;
		try
		{
			result = cipher.decrypt(line);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Verifies that the data was signed with the given signature.
	 * 
	 * @param signedData
	 *            the signed JSON string (signed, not encrypted)
	 * @param signature
	 *            the signature for the data, signed with the private key
	 */
	private static boolean verifySignature(String signedData, String signature)
	{
		// Every failure gives false; the data bytes use the platform default charset and the
		// signature is Base64-decoded.
		boolean result = false;
		try
		{
			RSAPublicKey publicKey = parsePublicKey(WidgetUtils.decodeString(""));
			Signature sig = Signature.getInstance("");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			result = sig.verify(com.ixrazo.commons.exception.Base64.decode(signature));
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (InvalidKeyException e)
		{
		}
		catch (SignatureException e)
		{
		}
		catch (AppException e)
		{
		}
		catch (Exception e1)
		{
		}
		return result;
	}

	/**
	 * An unusable key throws IllegalArgumentException; a missing RSA algorithm throws
	 * RuntimeException.
	 */
	private static RSAPublicKey parsePublicKey(String publicKey)
	{
		try
		{
			byte[] decodedKey = com.ixrazo.commons.exception.Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			throw new IllegalArgumentException(e);
		}
		catch (AppException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public boolean isValid()
	{
		boolean result;
		if (hasAllFields())
		{
			result = !TextUtils.isEmpty("") && !TextUtils.isEmpty("");
		}
		else
		{
			applyLicenseData("", "");
			result = hasAllFields();
		}
		return result;
	}

	/**
	 * Returns 0 on success, or a string resource id: license_error for empty or unverified input,
	 * device_id_error for a device mismatch and unlock_unknown_error for any exception. No field
	 * changes unless both checks pass.
	 */
	public int applyLicenseData(String signedData, String signature)
	{
		try
		{
			if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || !verifySignature(signedData, signature))
				return R.string.license_error;
			// The signature is checked over the still-encoded data, before decoding.
			signedData = WidgetUtils.decodeString(signedData);
			JSONObject object = new JSONObject(signedData);
			if (!object.optString("").equals(""))
				return R.string.device_id_error;
			productKey = object.optString("");
			appPackage = object.optString("");
			clockKey = object.optString("");
			clockFallbackKey = object.optString("");
			serialKey = object.optString("");
			hashKey = object.optString("");
			token = object.optString("");
			sessionKey = object.optString("");
			deviceSeed = object.optString("");
			secret = object.optString("");
			note = object.optString("");
			tag = object.optString("");
		}
		catch (Exception e)
		{
			return R.string.unlock_unknown_error;
		}
		return 0;
	}
}
