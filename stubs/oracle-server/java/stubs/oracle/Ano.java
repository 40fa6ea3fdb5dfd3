/*
 * Stand-in for an Oracle database server (test support, not part of the driver): the server side
 * of native network encryption and data integrity (ANO), as the driver's
 * OracleImplConnection.performAuthentication, NetDataWriter and PacketReader do the client side.
 */
package stubs.oracle;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chooses a cipher and a checksum by the server's settings encryptionLevel / dataIntegrityLevel
 * (rejected, accepted (default), requested, required), runs the Diffie-Hellman exchange, then opens
 * and seals every DATA packet (Tns).
 */
final class Ano
{
	static final Map<Integer, String> CIPHERS = Map.of(17, "AES256", 6, "RC4_256", 16, "AES192", 12, "3DES168", 15, "AES128",
	    10, "RC4_128", 11, "3DES112", 8, "RC4_56", 2, "DES", 1, "RC4_40");
	static final Map<Integer, String> DIGESTS = Map.of(3, "SHA1", 1, "MD5");
	private static final String[] LEVELS = { "REJECTED", "ACCEPTED", "REQUESTED", "REQUIRED" };
	/** Bytes a sealed packet may grow by: checksum, block padding, two trailer bytes. */
	static final int OVERHEAD = 20 + 15 + 2;
	/** The driver's key-derivation input (NetSession.PADDING): 15 zero bytes, then blanks. */
	private static final byte[] PADDING = new byte[36];
	/** The first chaining value of DES / 3DES (NetSession.DEFAULT_IV). */
	private static final byte[] DES_IV = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
	static {
		Arrays.fill(PADDING, 15, PADDING.length, (byte) 0x20);
	}

	private final SecureRandom random = new SecureRandom();
	/** True once the client's key has come: from then on every DATA packet is sealed. */
	boolean on;
	private final int cipherId, digestId;
	private BigInteger prime, privateKey;
	private byte[] sessionKey;
	/** Incoming / outgoing cipher; block size 0 for RC4; chain: the shared DES / 3DES chaining value. */
	private Cipher decrypt, encrypt;
	private int blockSize;
	private byte[] chain;
	/** RC4 key streams checking the client's checksums and signing ours; the digest. */
	private Cipher check, sign;
	private MessageDigest digest;

	private Ano(int cipherId, int digestId)
	{
		this.cipherId = cipherId;
		this.digestId = digestId;
	}

	/**
	 * A DE AD BE EF packet (its first byte read): the client's offer, answered with the choice and
	 * the key exchange values; or, after a choice, the client's public key, which switches the
	 * session's packets to the chosen algorithms (no reply).
	 */
	static void negotiate(OracleServer server, Tns tns, TtcIn in, TtcOut out, Logins logins)
	{
		in.skip(3); // rest of the magic
		in.u16(); // length
		in.u32(); // version
		int services = in.u16();
		in.u8();
		try {
			if (tns.ano != null) {
				in.skip(8); // integrity service header: type 3, 1 sub-packet, error 0
				int length = in.u16();
				in.u16();
				tns.ano.start(new BigInteger(1, in.raw(length)));
				return;
			}
			int[] types = new int[services];
			byte[][] offers = new byte[services][];
			String adapter = null; // the authentication adapter offered (Kerberos, NTS)
			for (int s = 0; s < services; s++) {
				types[s] = in.u16();
				int subPackets = in.u16();
				in.u32();
				for (int k = 0; k < subPackets; k++) {
					byte[] value = in.raw(in.u16() + 2);
					if (k == 1)
						offers[s] = Arrays.copyOfRange(value, 2, value.length);
					if (k == 4 && types[s] == 1)
						adapter = new String(value, 2, value.length - 2, java.nio.charset.StandardCharsets.US_ASCII);
				}
			}
			// a service the negotiation leaves out is chosen as one offering nothing (required: ORA-12660)
			int cipher = choose(server.settings, "encryption", null, CIPHERS), checksum = choose(server.settings, "dataIntegrity", null, DIGESTS);
			for (int s = 0; s < services; s++) {
				if (types[s] == 2)
					cipher = choose(server.settings, "encryption", offers[s], CIPHERS);
				if (types[s] == 3)
					checksum = choose(server.settings, "dataIntegrity", offers[s], DIGESTS);
			}
			Ano ano = new Ano(Math.max(cipher, 0), Math.max(checksum, 0));
			server.algorithms = new String[] { CIPHERS.get(ano.cipherId), DIGESTS.get(ano.digestId) };
			TtcOut dh = ano.cipherId != 0 || ano.digestId != 0 ? ano.keyExchange() : null;
			if (dh != null)
				tns.ano = ano;
			TtcOut body = new TtcOut();
			for (int s = 0; s < services; s++) {
				body.u16(types[s]);
				int choice = types[s] == 2 ? cipher : types[s] == 3 ? checksum : s == 0 ? Math.min(cipher < 0 ? cipher : checksum, 0) : 0;
				if (choice < 0) { // the driver raises 7081 - 7084 for these
					body.u16(0).u32(-choice);
					continue;
				}
				switch (types[s]) {
				case 4: // supervisor: 32 bytes
					body.u16(3).u32(0);
					body.u16(4).u16(5).u32(0x0A200000); // version
					body.u16(2).u16(6).u16(0x1F); // status
					body.u16(14).u16(1).u32(0xDEADBEEF).u16(3).u32(0).u32(0); // service array
					break;
				case 1: // authentication: 2 sub-packets, 14 bytes; 7 when Logins runs the adapter
					if (adapter != null && logins.choose(adapter, body))
						break;
					body.u16(2).u32(0);
					body.u16(4).u16(5).u32(0x0A200000);
					body.u16(2).u16(6).u16(0xFBFF);
					break;
				default: // encryption, data integrity: the version, the chosen id if any (the driver
					// reads the id unless the count is 1, and the key exchange values in any case)
					int count = choice == 0 ? 1 : types[s] == 3 && dh != null ? 8 : 2;
					body.u16(count).u32(0);
					body.u16(4).u16(5).u32(0x0A200000);
					if (choice != 0)
						body.u16(1).u16(2).u8(choice);
					if (types[s] == 3 && dh != null) // the key exchange values close the last service
						body.raw(dh.bytes());
				}
			}
			byte[] b = body.bytes();
			out.u32(0xDEADBEEF).u16(4 + 2 + 4 + 2 + 1 + b.length).u32(0x0A200000).u16(services).u8(0).raw(b);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the server's settings require encryption or data integrity. */
	static boolean required(Properties settings)
	{
		return (settings.getProperty("encryptionLevel", "") + settings.getProperty("dataIntegrityLevel", "")).toUpperCase(Locale.ROOT).contains("REQUIRED");
	}

	/**
	 * The server's choice from the client's list (whose level shows in where the 0 entry stands:
	 * first = accepted, last = requested, none = required, alone = rejected): the first id the
	 * server knows when either side asks for the service and the other does not reject it; 0 for
	 * none; minus an Oracle error number when a required service cannot be had.
	 */
	private static int choose(Properties settings, String service, byte[] offer, Map<Integer, String> names)
	{
		int n = offer == null ? 0 : offer.length;
		int client = n == 0 || (n == 1 && offer[0] == 0) ? 0 : offer[0] == 0 ? 1 : offer[n - 1] == 0 ? 2 : 3;
		int mine = Arrays.asList(LEVELS).indexOf(settings.getProperty(service + "Level", "accepted").trim().toUpperCase(Locale.ROOT));
		boolean wanted = mine >= 2 ? client > 0 : mine == 1 && client >= 2;
		if (!wanted)
			return mine == 3 ? -12660 : 0;
		for (int i = 0; i < n; i++)
			if (offer[i] != 0 && names.containsKey((int) offer[i]))
				return offer[i];
		return mine == 3 || client == 3 ? -12650 : 0;
	}

	/**
	 * Diffie-Hellman values after the choice, as the driver reads them: two UB2 sub-packets (key
	 * sizes in bits), then raw sub-packets generator, prime, server public key (64 bytes each) and
	 * the session key (16 bytes).
	 */
	private TtcOut keyExchange()
	{
		prime = BigInteger.probablePrime(512, random);
		privateKey = new BigInteger(511, random);
		BigInteger generator = BigInteger.TWO;
		sessionKey = new byte[16];
		random.nextBytes(sessionKey);
		TtcOut o = new TtcOut().u16(2).u16(3).u16(512).u16(2).u16(3).u16(512);
		for (byte[] v : new byte[][] { fixed(generator), fixed(prime), fixed(generator.modPow(privateKey, prime)), sessionKey })
			o.u16(v.length).u16(1).raw(v);
		return o;
	}

	/** A value as 64 big-endian bytes. */
	private static byte[] fixed(BigInteger v)
	{
		byte[] b = v.toByteArray(), r = new byte[64];
		int n = Math.min(b.length, 64);
		System.arraycopy(b, b.length - n, r, 64 - n, n);
		return r;
	}

	/**
	 * The client's public key gives the shared secret; the keys are derived from it and the
	 * session key as the driver derives them.
	 */
	private void start(BigInteger clientKey) throws GeneralSecurityException
	{
		byte[] secret = fixed(clientKey.modPow(privateKey, prime));
		byte[] km = new byte[33 + 32];
		switch (cipherId) {
		case 1:
		case 6:
		case 8:
		case 10: {
			int size = cipherId == 1 ? 5 : cipherId == 8 ? 7 : cipherId == 10 ? 16 : 32;
			Arrays.fill(km, (byte) 0xCC);
			System.arraycopy(secret, secret.length - size, km, 0, size);
			km[size] = 0x7B;
			System.arraycopy(sessionKey, 0, km, size + 1, sessionKey.length);
			rc4(km, size + 1 + sessionKey.length).update(PADDING, 0, size, km, 0);
			decrypt = rc4(km, size); // the client's sending key
			km[size - 1] ^= (byte) 0xAA;
			encrypt = rc4(km, size);
			break;
		}
		case 2:
		case 11:
		case 12: {
			if (cipherId == 11) // two keys: the first one again as the third
				System.arraycopy(secret, 0, secret, 16, 8);
			String algorithm = cipherId == 2 ? "DES" : "DESede";
			SecretKeySpec key = new SecretKeySpec(secret, 0, cipherId == 2 ? 8 : 24, algorithm);
			decrypt = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			decrypt.init(Cipher.DECRYPT_MODE, key);
			encrypt = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			encrypt.init(Cipher.ENCRYPT_MODE, key);
			blockSize = 8;
			chain = DES_IV.clone();
			break;
		}
		case 15:
		case 16:
		case 17: {
			SecretKeySpec key = new SecretKeySpec(secret, 0, cipherId == 17 ? 32 : cipherId == 16 ? 24 : 16, "AES");
			decrypt = Cipher.getInstance("AES/CBC/NoPadding");
			decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
			encrypt = Cipher.getInstance("AES/CBC/NoPadding");
			encrypt.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
			blockSize = 16;
			break;
		}
		default:
		}
		if (digestId != 0) {
			System.arraycopy(secret, secret.length - 5, km, 0, 5);
			km[5] = (byte) 0xFF;
			System.arraycopy(sessionKey, 0, km, 6, sessionKey.length);
			rc4(km, 6 + sessionKey.length).update(PADDING, 0, 5, km, 0);
			km[5] = 0x5A;
			check = rc4(km, 6);
			km[5] = (byte) 0xB4;
			sign = rc4(km, 6);
			digest = MessageDigest.getInstance(digestId == 1 ? "MD5" : "SHA-1");
		}
		on = true;
	}

	private static Cipher rc4(byte[] key, int length) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance("RC4");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, length, "RC4"));
		return c;
	}

	/** A received DATA packet's body (data flags, payload, trailer): decrypted and checked, trailer dropped. */
	byte[] open(byte[] body) throws IOException
	{
		int end = body.length;
		try {
			if (decrypt != null) {
				if (body[--end] != 0)
					throw new IOException("bad trailer");
				if (blockSize > 0) {
					int padding = body[--end] - 1;
					crypt(decrypt, body, end);
					end -= padding;
				} else {
					if (body[--end] != 0)
						throw new IOException("bad trailer");
					decrypt.update(body, 2, end - 2, body, 2);
				}
			} else if (body[--end] != 0)
				throw new IOException("bad trailer");
			if (digest != null) {
				end -= digest.getDigestLength();
				if (!Arrays.equals(Arrays.copyOfRange(body, end, end + digest.getDigestLength()), checksum(check, body, end)))
					throw new IOException("checksum mismatch");
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return Arrays.copyOf(body, end);
	}

	/** A DATA packet's body to send (data flags and payload), checksummed, encrypted and with its trailer. */
	byte[] seal(byte[] data, int off, int len) throws IOException
	{
		// the driver reads a checksum-only packet that starts DE (ANO) unchecked
		if (encrypt == null && len > 2 && (data[off + 2] & 0xFF) == 0xDE)
			return Arrays.copyOfRange(data, off, off + len);
		byte[] b = Arrays.copyOf(Arrays.copyOfRange(data, off, off + len), len + OVERHEAD);
		int end = len;
		try {
			if (digest != null) {
				byte[] sum = checksum(sign, b, end);
				System.arraycopy(sum, 0, b, end, sum.length);
				end += sum.length;
			}
			if (encrypt != null && blockSize > 0) {
				int padding = (blockSize - (end - 2) % blockSize) % blockSize;
				end += padding;
				crypt(encrypt, b, end);
				b[end++] = (byte) (padding + 1);
			} else if (encrypt != null)
				encrypt.update(b, 2, end - 2, b, 2);
			b[end++] = 0;
			if (encrypt != null && blockSize == 0)
				b[end++] = 0;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return Arrays.copyOf(b, end);
	}

	/** The digest of b[2, end) and the next bytes of the key stream. */
	private byte[] checksum(Cipher keyStream, byte[] b, int end)
	{
		digest.update(b, 2, end - 2);
		digest.update(keyStream.update(new byte[digest.getDigestLength()]));
		return digest.digest();
	}

	/**
	 * Block cipher over b[2, end): AES in CBC from a zero IV per packet; DES / 3DES block by block,
	 * chained by hand with one chaining value the driver shares between both directions.
	 */
	private void crypt(Cipher c, byte[] b, int end) throws GeneralSecurityException
	{
		if (chain == null) {
			c.doFinal(b, 2, end - 2, b, 2);
			return;
		}
		for (int i = 2; i < end; i += 8) {
			byte[] block = Arrays.copyOfRange(b, i, i + 8);
			if (c == encrypt) {
				for (int k = 0; k < 8; k++)
					block[k] ^= chain[k];
				c.doFinal(block, 0, 8, b, i);
				chain = Arrays.copyOfRange(b, i, i + 8);
			} else {
				c.doFinal(block, 0, 8, b, i);
				for (int k = 0; k < 8; k++)
					b[i + k] ^= chain[k];
				chain = block;
			}
		}
	}
}
