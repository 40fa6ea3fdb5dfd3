package com.obvivio.oracleutil;

import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM authentication from a user name and password: the first token is an NTLM NEGOTIATE
 * message, the second answers the server's CHALLENGE with an NTLMv2 AUTHENTICATE message. The
 * tokens are wrapped as SPNEGO tokens (the opening one as NegTokenInit, the answer as
 * NegTokenResp); the server's challenge may come raw or wrapped. The credentials come from the
 * authentication context given to create, else from the default java.net.Authenticator
 * (scheme "NTLM"). A user name "DOMAIN\\user" or "DOMAIN/user" carries its domain.
 */
public final class NtlmAuthenticator extends AuthenticationExchange
{
	/** The credential use of create(String, int, ...) that a client can have: outbound. */
	public static final int OUTBOUND = 2;

	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	private static final byte[] SPNEGO_OID = { 0x06, 0x06, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x02 };
	private static final byte[] NTLM_OID = { 0x06, 0x0A, 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x02, 0x02, 0x0A };
	/** UNICODE, REQUEST_TARGET, NTLM, ALWAYS_SIGN, EXTENDED_SESSIONSECURITY, TARGET_INFO, 128, 56. */
	private static final int FLAGS = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000
		| 0x00800000 | 0x20000000 | 0x80000000;

	private String user;
	private String domain;
	private char[] password;
	private int step;

	private NtlmAuthenticator(String userName, String defaultDomain, char[] password)
	{
		int slash = Math.max(userName.indexOf('\\'), userName.indexOf('/'));
		this.user = slash >= 0 ? userName.substring(slash + 1) : userName;
		this.domain = slash >= 0 ? userName.substring(0, slash) : defaultDomain == null ? "" : defaultDomain;
		this.password = password.clone();
	}

	/**
	 * An NTLM exchange for the user principal with credentials (null: ask the
	 * default Authenticator). credentialUse must be OUTBOUND.
	 */
	public static AuthenticationExchange create(String principal, int credentialUse, PasswordAuthentication credentials) throws NetException
	{
		if (credentialUse != OUTBOUND)
			throw new NetException(7033, "NTLM credential use " + credentialUse);
		if (credentials == null)
			credentials = Authenticator.requestPasswordAuthentication(principal, null, 0, "NTLM", "Database logon", "NTLM");
		if (credentials == null)
			throw new NetException(7128, principal);
		String userName = credentials.getUserName() != null && credentials.getUserName().length() > 0 ? credentials.getUserName() : principal;
		return new NtlmAuthenticator(userName == null ? "" : userName, null, credentials.getPassword());
	}

	/**
	 * An NTLM exchange with the server target, for the user and password that the default
	 * Authenticator gives; domain is the user's domain unless the user name has one.
	 */
	public static AuthenticationExchange create(String target, String domain) throws NetException
	{
		PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication(target, null, 0, "NTLM", "Database logon", "NTLM");
		if (credentials == null)
			throw new NetException(7128, target);
		return new NtlmAuthenticator(credentials.getUserName(), domain, credentials.getPassword());
	}

	@Override
	public byte[] nextToken(byte[] input) throws NetException
	{
		if (password == null)
			throw new NetException(7091, "closed");
		if (step == 0 && input == null)
		{
			step = 1;
			byte[] negotiate = new byte[32];
			System.arraycopy(SIGNATURE, 0, negotiate, 0, 8);
			putInt(negotiate, 8, 1);
			putInt(negotiate, 12, FLAGS);
			putSecurityBuffer(negotiate, 16, 0, 32);
			putSecurityBuffer(negotiate, 24, 0, 32);
			return der(0x60, concat(SPNEGO_OID, der(0xA0, der(0x30, concat(
				der(0xA0, der(0x30, NTLM_OID)), der(0xA2, der(0x04, negotiate)))))));
		}
		if (step != 1 || input == null)
			throw new NetException(7091, "challenge");
		step = 2;
		return der(0xA1, der(0x30, der(0xA2, der(0x04, authenticate(findChallenge(input))))));
	}

	@Override
	public void close()
	{
		if (password != null)
			Arrays.fill(password, '\0');
		password = null;
	}

	/** The NTLM CHALLENGE message inside input (raw, or inside a SPNEGO token). */
	private static byte[] findChallenge(byte[] input) throws NetException
	{
		for (int i = 0; i + 32 <= input.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(input, i, i + 8), SIGNATURE) && getInt(input, i + 8) == 2)
				return Arrays.copyOfRange(input, i, input.length);
		}
		throw new NetException(7091, "challenge");
	}

	/** The NTLMv2 AUTHENTICATE message answering the CHALLENGE message challenge. */
	private byte[] authenticate(byte[] challenge) throws NetException
	{
		byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
		int flags = getInt(challenge, 20) & FLAGS | 0x00000001;
		byte[] targetInfo = new byte[0];
		if (challenge.length >= 48)
		{
			int length = getShort(challenge, 40);
			int offset = getInt(challenge, 44);
			if (offset < 0 || offset + length > challenge.length)
				throw new NetException(7091, "challenge");
			targetInfo = Arrays.copyOfRange(challenge, offset, offset + length);
		}
		byte[] serverTime = findTimestamp(targetInfo);
		byte[] clientChallenge = new byte[8];
		new SecureRandom().nextBytes(clientChallenge);

		byte[] ntHash = md4(new String(password).getBytes(StandardCharsets.UTF_16LE));
		byte[] ntowf = hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
		byte[] blob = new byte[28 + targetInfo.length + 4];
		blob[0] = 1;
		blob[1] = 1;
		if (serverTime != null)
			System.arraycopy(serverTime, 0, blob, 8, 8);
		else
		{
			long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
			for (int i = 0; i < 8; i++)
				blob[8 + i] = (byte) (time >>> (8 * i));
		}
		System.arraycopy(clientChallenge, 0, blob, 16, 8);
		System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
		byte[] ntResponse = concat(hmacMd5(ntowf, concat(serverChallenge, blob)), blob);
		// With a server timestamp the LMv2 response is left as 24 zero bytes.
		byte[] lmResponse = serverTime != null ? new byte[24]
			: concat(hmacMd5(ntowf, concat(serverChallenge, clientChallenge)), clientChallenge);
		Arrays.fill(ntHash, (byte) 0);

		byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] userBytes = user.getBytes(StandardCharsets.UTF_16LE);
		byte[] hostBytes = workstation().getBytes(StandardCharsets.UTF_16LE);
		byte[] message = new byte[64 + lmResponse.length + ntResponse.length + domainBytes.length + userBytes.length + hostBytes.length];
		System.arraycopy(SIGNATURE, 0, message, 0, 8);
		putInt(message, 8, 3);
		int offset = 64;
		byte[][] fields = { lmResponse, ntResponse, domainBytes, userBytes, hostBytes };
		for (int i = 0; i < fields.length; i++)
		{
			putSecurityBuffer(message, 12 + 8 * i, fields[i].length, offset);
			System.arraycopy(fields[i], 0, message, offset, fields[i].length);
			offset += fields[i].length;
		}
		putSecurityBuffer(message, 52, 0, offset);
		putInt(message, 60, flags);
		return message;
	}

	/** The value of the MsvAvTimestamp pair of the target information, or null. */
	private static byte[] findTimestamp(byte[] targetInfo)
	{
		for (int i = 0; i + 4 <= targetInfo.length; )
		{
			int id = getShort(targetInfo, i);
			int length = getShort(targetInfo, i + 2);
			if (id == 0)
				break;
			if (id == 7 && length == 8 && i + 12 <= targetInfo.length)
				return Arrays.copyOfRange(targetInfo, i + 4, i + 12);
			i += 4 + length;
		}
		return null;
	}

	private static String workstation()
	{
		try
		{
			String host = InetAddress.getLocalHost().getHostName();
			int dot = host.indexOf('.');
			return (dot > 0 ? host.substring(0, dot) : host).toUpperCase(Locale.ROOT);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) throws NetException
	{
		try
		{
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			return mac.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new NetException(7033, "HmacMD5");
		}
	}

	/** The MD4 digest (RFC 1320) of data. */
	static byte[] md4(byte[] data)
	{
		int[] state = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476 };
		int padded = (data.length + 8) / 64 * 64 + 64;
		byte[] message = Arrays.copyOf(data, padded);
		message[data.length] = (byte) 0x80;
		long bits = (long) data.length * 8;
		for (int i = 0; i < 8; i++)
			message[padded - 8 + i] = (byte) (bits >>> (8 * i));
		int[] x = new int[16];
		for (int block = 0; block < padded; block += 64)
		{
			for (int i = 0; i < 16; i++)
				x[i] = getInt(message, block + 4 * i);
			int a = state[0], b = state[1], c = state[2], d = state[3];
			int[] s1 = { 3, 7, 11, 19 };
			for (int i = 0; i < 16; i++)
			{
				int t = a + ((b & c) | (~b & d)) + x[i];
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, s1[i % 4]);
			}
			int[] s2 = { 3, 5, 9, 13 };
			for (int i = 0; i < 16; i++)
			{
				int t = a + ((b & c) | (b & d) | (c & d)) + x[(i % 4) * 4 + i / 4] + 0x5A827999;
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, s2[i % 4]);
			}
			int[] s3 = { 3, 9, 11, 15 };
			int[] order = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
			for (int i = 0; i < 16; i++)
			{
				int t = a + (b ^ c ^ d) + x[order[i]] + 0x6ED9EBA1;
				a = d; d = c; c = b;
				b = Integer.rotateLeft(t, s3[i % 4]);
			}
			state[0] += a;
			state[1] += b;
			state[2] += c;
			state[3] += d;
		}
		byte[] digest = new byte[16];
		for (int i = 0; i < 4; i++)
			putInt(digest, 4 * i, state[i]);
		return digest;
	}

	/** A DER element: tag, length (short form, or 0x81 / 0x82 long form), content. */
	private static byte[] der(int tag, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 4);
		out.write(tag);
		if (content.length < 0x80)
			out.write(content.length);
		else if (content.length <= 0xFF)
		{
			out.write(0x81);
			out.write(content.length);
		}
		else
		{
			out.write(0x82);
			out.write(content.length >> 8);
			out.write(content.length);
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] first, byte[] second)
	{
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	private static void putSecurityBuffer(byte[] message, int pos, int length, int offset)
	{
		message[pos] = (byte) length;
		message[pos + 1] = (byte) (length >> 8);
		message[pos + 2] = (byte) length;
		message[pos + 3] = (byte) (length >> 8);
		putInt(message, pos + 4, offset);
	}

	/** Puts value as four little-endian bytes. */
	private static void putInt(byte[] bytes, int pos, int value)
	{
		for (int i = 0; i < 4; i++)
			bytes[pos + i] = (byte) (value >>> (8 * i));
	}

	private static int getInt(byte[] bytes, int pos)
	{
		return (bytes[pos] & 0xFF) | (bytes[pos + 1] & 0xFF) << 8 | (bytes[pos + 2] & 0xFF) << 16 | (bytes[pos + 3] & 0xFF) << 24;
	}

	private static int getShort(byte[] bytes, int pos)
	{
		return (bytes[pos] & 0xFF) | (bytes[pos + 1] & 0xFF) << 8;
	}
}
