package com.obvivio.jdbc.oracle.sec;

import com.obvivio.oracleutil.NetException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logon encryption for TTC versions 3 to 7 (AES), the client half of a key exchange a server checks
 * by running the same steps. All AES is CBC with a zero IV and no padding; hex is upper-case ASCII.
 * <ol>
 * <li>Key K from the password and the verifier the server names in the AUTH_VFR_DATA pair (its flag
 * is vfrType, its value vfrData = hex of the salt):
 * <ul>
 * <li>{@link #VERIFIER_SHA1} (11): SHA-1(password bytes || salt), then 4 zero bytes: AES-192;</li>
 * <li>{@link #VERIFIER_PBKDF2} (12): PBKDF2-HMAC-SHA512(password as UTF-8, salt,
 * {@link #PBKDF2_ITERATIONS} iterations, 256 bits): AES-256;</li>
 * <li>any other type (no AUTH_VFR_DATA): MD5(upper-case user name as UTF-8 || password bytes):
 * AES-128.</li>
 * </ul>
 * Password bytes are the password in the connection's character set.</li>
 * <li>The server's AUTH_SESSKEY is the hex of AES(K, server key S); S is 32 or 48 bytes (a multiple
 * of 16). The client decrypts it.</li>
 * <li>The client makes a random key C as long as S and sends AUTH_SESSKEY = hex of AES(K, C)
 * (encryptedClientKey, as long as the server's value).</li>
 * <li>The combined key is the first |K| bytes of SHA-256(S || C).</li>
 * <li>AUTH_PASSWORD (encryptedPassword, 96 hex digits) = hex of AES(combined key, 16 random bytes
 * || password bytes || p bytes of value p), p = 32 - password length, so the password may have at
 * most 31 bytes.</li>
 * </ol>
 * The server decrypts C with K, builds the combined key, decrypts the password, drops the first 16
 * bytes and the padding, and compares.
 */
public class AESCredentialEncryptor
{
	public static final int VERIFIER_SHA1 = 11;
	public static final int VERIFIER_PBKDF2 = 12;
	public static final int PBKDF2_ITERATIONS = 4096;

	private static final int PREFIX_LENGTH = 16;

	/**
	 * Fills encryptedClientKey (hex of the encrypted client key, as long as serverSessionKey) and
	 * encryptedPassword (hex of the encrypted password). serverSessionKey is the server's AUTH_SESSKEY
	 * value (hex text). capsFlag (the server's compile-time capability byte 4) is accepted for the
	 * caller; the scheme does not use it.
	 */
	public void generateResponse(int vfrType, byte[] vfrData, char[] userUpper, char[] password,
		byte[] passwordBytes, byte[] serverSessionKey, byte[] encryptedClientKey, byte[] encryptedPassword,
		Random random, byte capsFlag)
		throws GeneralSecurityException, NetException
	{
		byte[] key = deriveKey(vfrType, vfrData, userUpper, password, passwordBytes);

		byte[] serverKey = aes(Cipher.DECRYPT_MODE, key, Hex.decode(serverSessionKey));
		byte[] clientKey = new byte[serverKey.length];
		random.nextBytes(clientKey);
		if (encryptedClientKey.length < 2 * clientKey.length)
			throw new IllegalArgumentException("encryptedClientKey too short");
		Hex.encode(aes(Cipher.ENCRYPT_MODE, key, clientKey), encryptedClientKey);

		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(serverKey);
		sha256.update(clientKey);
		byte[] combined = new byte[key.length];
		System.arraycopy(sha256.digest(), 0, combined, 0, key.length);

		int plainLength = encryptedPassword.length / 2;
		int maxPassword = plainLength - PREFIX_LENGTH - 1;
		if (passwordBytes.length > maxPassword)
			throw new NetException(7145, new String[] {
				String.valueOf(passwordBytes.length), String.valueOf(maxPassword) });
		byte[] plain = new byte[plainLength];
		byte[] prefix = new byte[PREFIX_LENGTH];
		random.nextBytes(prefix);
		System.arraycopy(prefix, 0, plain, 0, PREFIX_LENGTH);
		System.arraycopy(passwordBytes, 0, plain, PREFIX_LENGTH, passwordBytes.length);
		int pad = plainLength - PREFIX_LENGTH - passwordBytes.length;
		for (int i = PREFIX_LENGTH + passwordBytes.length; i < plainLength; i++)
			plain[i] = (byte)pad;
		Hex.encode(aes(Cipher.ENCRYPT_MODE, combined, plain), encryptedPassword);
	}

	/** The key K of step 1. */
	static byte[] deriveKey(int vfrType, byte[] vfrData, char[] userUpper, char[] password,
		byte[] passwordBytes)
		throws GeneralSecurityException
	{
		byte[] salt = Hex.decode(vfrData);
		if (vfrType == VERIFIER_SHA1)
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(passwordBytes);
			sha1.update(salt);
			byte[] key = new byte[24];
			System.arraycopy(sha1.digest(), 0, key, 0, 20);
			return key;
		}
		if (vfrType == VERIFIER_PBKDF2)
		{
			PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password, salt,
				PBKDF2_ITERATIONS, 256);
			try
			{
				return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
			}
			finally
			{
				spec.clearPassword();
			}
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(new String(userUpper == null ? new char[0] : userUpper).getBytes(StandardCharsets.UTF_8));
		md5.update(passwordBytes);
		return md5.digest();
	}

	private static byte[] aes(int mode, byte[] key, byte[] data)
		throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}
}
