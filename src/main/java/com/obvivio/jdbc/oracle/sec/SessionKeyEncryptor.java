package com.obvivio.jdbc.oracle.sec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logon encryption for TTC versions 1 and 2 (two-key triple DES).
 * <ol>
 * <li>Verifier: the first 16 bytes of SHA-1(user || password), as UTF-16BE when the server character
 * set is multi-byte, else UTF-8; the caller passes the user name upper-cased unless it is quoted.</li>
 * <li>The server sends AUTH_SESSKEY = hex of 3DES-CBC(verifier, IV 0, its 16-byte session key);
 * deriveSessionKey decrypts it.</li>
 * <li>AUTH_PASSWORD = hex of 3DES-CBC(session key, IV 0, password bytes zero-padded to a multiple of
 * 8) plus one hex digit with the pad count (built by the caller with encrypt).</li>
 * </ol>
 * A 16-byte key K1 K2 is used as the three DES keys K1 K2 K1.
 */
public class SessionKeyEncryptor
{
	private static final byte[] ZERO_IV = new byte[8];

	private final boolean wide;

	public SessionKeyEncryptor(boolean wide)
	{
		this.wide = wide;
	}

	/** Decrypts the server's AUTH_SESSKEY (hex text) with the verifier of user and password. */
	public byte[] deriveSessionKey(char[] user, char[] password, byte[] serverKey)
	{
		byte[] verifier = new byte[16];
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Hex.text(user, wide));
			sha1.update(Hex.text(password, wide));
			System.arraycopy(sha1.digest(), 0, verifier, 0, 16);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
		return tripleDes(Cipher.DECRYPT_MODE, verifier, Hex.decode(serverKey));
	}

	/** 3DES-CBC with IV 0 and no padding: data must be a multiple of 8 bytes. */
	public byte[] encrypt(byte[] key, byte[] data)
	{
		return tripleDes(Cipher.ENCRYPT_MODE, key, data);
	}

	private static byte[] tripleDes(int mode, byte[] key, byte[] data)
	{
		byte[] full = new byte[24];
		System.arraycopy(key, 0, full, 0, 16);
		System.arraycopy(key, key.length >= 24 ? 16 : 0, full, 16, 8);
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(full, "DESede"), new IvParameterSpec(ZERO_IV));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
