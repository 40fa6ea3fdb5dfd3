package com.obvivio.jdbc.oracle.sec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logon encryption for TTC version 0 (DES).
 * <ol>
 * <li>Verifier: the first 8 bytes of SHA-1(user || password), the user name upper-cased, both as
 * UTF-16BE when the server character set is multi-byte, else UTF-8 (combineCredentials).</li>
 * <li>The server sends AUTH_SESSKEY = hex of DES-CBC(verifier, IV 0, its 8-byte session key);
 * deriveSessionKey decrypts it.</li>
 * <li>AUTH_PASSWORD = hex of DES-CBC(session key, IV 0, password bytes zero-padded to a multiple of
 * 8) plus one hex digit with the pad count (built by the caller with encrypt).</li>
 * </ol>
 * A server checks it by decrypting with the session key it chose.
 */
public class PasswordEncryptor
{
	private static final byte[] ZERO_IV = new byte[8];

	/** The 8-byte DES verifier of user and password. */
	public byte[] combineCredentials(char[] user, char[] password, boolean wide)
	{
		String upper = (user == null) ? "" : new String(user).toUpperCase();
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Hex.text(upper.toCharArray(), wide));
			sha1.update(Hex.text(password, wide));
			byte[] verifier = new byte[8];
			System.arraycopy(sha1.digest(), 0, verifier, 0, 8);
			return verifier;
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** Decrypts the server's AUTH_SESSKEY (hex text) with the verifier: the session key. */
	public byte[] deriveSessionKey(byte[] verifier, byte[] serverKey)
	{
		return des(Cipher.DECRYPT_MODE, verifier, Hex.decode(serverKey));
	}

	/** DES-CBC with IV 0 and no padding: data must be a multiple of 8 bytes. */
	public byte[] encrypt(byte[] key, byte[] data)
	{
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	private static byte[] des(int mode, byte[] key, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(ZERO_IV));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
