/*
 * Encrypts and decrypts strings with AES in CBC mode under a password-based key built from the
 * package name, a device string and a salt. The constructor derives the key once and sets up one
 * encrypting and one decrypting cipher, which encrypt and decrypt then reuse. Encryption puts a
 * fixed header in front of the text and Base64-encodes the result, and decryption reverses this
 * and rejects any plaintext that does not begin with that header.
 */
package com.ixrazo.fancywidgets.license;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.ixrazo.commons.exception.AppException;

/**
 * AES encryptor and decryptor.
 */
public final class AesCipher
{
	/**
	 * Put in front of every plaintext so that decrypt can tell a wrong key or corrupt data from a
	 * good result.
	 */
	private static final String	IDENTIFIER		= "com.ixrazo.fancywidgets.AESObfuscator-1|";
	private static final byte[]	iv				= new byte[] {};

	private Cipher				encryptCipher;
	private Cipher				decryptCipher;

	public AesCipher(byte[] salt, String packageName, String deviceName)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("");
			// The password is packageName followed directly by deviceName, run through 1024
			// iterations to give a 256-bit key.
			KeySpec keySpec = new PBEKeySpec((packageName + deviceName).toCharArray(), salt, 1024, 256);
			SecretKey tmp = factory.generateSecret(keySpec);
			// Rewraps the derived bytes as an AES key so that Cipher accepts them.
			SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
			// Both ciphers share the same key and IV, so whatever one encrypts the other can
			// decrypt.
			encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
			decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException e)
		{
			// Setup failures are rethrown unchecked, so callers of the constructor never handle a
			// checked exception.
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String encrypt(String value)
	{
		try
		{
			// Null passes through as null; otherwise "abc" becomes the header plus "abc", is
			// turned into UTF-8 bytes, encrypted with padding, then Base64-encoded.
			return value == null ? null : com.ixrazo.commons.exception.Base64.encode(
					encryptCipher.doFinal((IDENTIFIER + value).getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	public String decrypt(String value) throws Exception
	{
		if (value == null)
		{
			return null;
		}
		else
		{
			try
			{
				String result = new String(decryptCipher.doFinal(com.ixrazo.commons.exception.Base64.decode(value)),
						"UTF-8");
				// The index must be exactly 0: the header has to open the plaintext, and finding
				// it later in the text is still a rejection.
				if (result.indexOf(IDENTIFIER) != 0)
					throw new RuntimeException("Header not found (invalid data or key):" + value);
				else
					return result.substring(IDENTIFIER.length(), result.length());
			}
			catch (AppException e)
			{
				// Bad Base64, a wrong block size or bad padding each become a RuntimeException
				// whose message includes the input value.
				throw new RuntimeException(e.getMessage() + ":" + value);
			}
			catch (IllegalBlockSizeException e)
			{
				throw new RuntimeException(e.getMessage() + ":" + value);
			}
			catch (BadPaddingException e)
			{
				throw new RuntimeException(e.getMessage() + ":" + value);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new RuntimeException("Invalid environment", e);
			}
		}
	}
}
