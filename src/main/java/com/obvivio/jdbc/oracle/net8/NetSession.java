/*
 * Holds the per-connection network state: the socket, one SocketPacketReader and one NetDataWriter
 * built in the constructor, the negotiated sdu, the error factory and the cipher and checksum
 * objects. Readers, writers and handlers keep a reference to the session and read its public
 * fields directly, so those fields are shared state. For example, the packet readers pick a plain
 * or verified read by checking encryptionAlgorithm and checksumAlgorithm here. getReader and
 * getWriter hand out the same two objects every time, while newReader builds an independent reader
 * on the same socket. initCiphers only initializes cipher objects, so those objects,
 * encryptionAlgorithm and desKey must be assigned before it runs.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oracle.SessionHandle;
import com.obvivio.jdbc.oraclebase.ConnectionOptions;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.oracleutil.CharacterConverter;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
* Holds the socket, the packet reader and writer and the
* cipher state of a network session.
*/
public class NetSession
{
	private static String footprint = "$Revision: #7 $";

	public Socket socket;
	public OracleImplConnection connection;
	public SessionHandle socketHandle;

	private SocketPacketReader reader;
	private NetDataWriter writer;
	/**
	 * Size used for reader and writer buffers; setSdu keeps this field, the writer and the reader
	 * in step.
	 */
	public int sdu;
	public ConversionContext errors;
	public CharacterConverter charConverter;
	public CharacterConverter nationalCharConverter;
	ConnectionOptions options;

	public boolean encrypted = false;
	public byte[] keyBuffer = new byte[32];
	public int sessionKeyLength;
	public byte checksumAlgorithm;
	public byte encryptionAlgorithm;

	public Cipher encryptCipher = null;
	public Cipher decryptCipher = null;
	/**
	 * Reset to DEFAULT_IV by initCiphers whenever one of the block-cipher algorithms is selected.
	 */
	public byte[] chainingVector = new byte[8];
	public byte[] cipherBlock = new byte[8];
	public javax.crypto.Cipher encryptionKeyCipher, checksumKeyCipher;
	public javax.crypto.Cipher sendChecksumCipher, receiveChecksumCipher;
	public SecretKeySpec desKey;
	public MessageDigest sendDigest, receiveDigest;
	public int checksumLength;
	public byte[] receivedChecksum = new byte[20];
	public byte[] computedChecksum = new byte[20];

	public static final byte[] ZERO_KEY =
	{
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
	};

	/**
	 * initCiphers feeds a prefix of this table through the key-derivation ciphers: keylen bytes
	 * for the encryption key (at most 32) and 5 bytes for the checksum keys.
	 */
	public static final byte[] PADDING =
	{
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
		(byte)0x00,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,
		(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,
		(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,
		(byte)0x20
	};

	/**
	 * Copied byte for byte into chainingVector; the Cipher objects are given a separate 8-byte IV.
	 */
	public static final byte[] DEFAULT_IV =
	{ 0x01, 0x23, 0x45, 0x67, (byte)0x89, (byte)0xab, (byte)0xcd, (byte)0xef };

	FileOutputStream traceFile = null;
	PrintWriter traceWriter = null;

	/*
	 * Constructor which takes the socket to the server
	 */
	public NetSession(Socket socket, OracleImplConnection connection, int sdu
		, ConversionContext errors, ConnectionOptions options)
		throws SQLException
	{
		this.errors = errors;
		this.options = options;

		this.connection = connection;
		this.socket = socket;
		this.sdu = sdu;

		// Both are built from this session, so socket and sdu must already be assigned; the reader
		// sizes its buffer from sdu and takes the socket's input stream.
		writer = new NetDataWriter(this);
		reader = new SocketPacketReader(this,connection.useChunked);
	}


	public void closeSession() throws SQLException
	{
		if (this.socketHandle != null)
		{
			socketHandle.openCursor();
		}
	}

	/**
	 * Resizes the writer and the shared reader but not readers made by newReader.
	 */
	public void setSdu(int sdu)
	{
		writer.setBufferSize(sdu);
		reader.setBufferSize(sdu);
		this.sdu = sdu;
	}


	public SocketPacketReader getReader()
	{
		return (reader);
	}

	/**
	 * The new reader has its own buffer and position but reads the same socket stream, so bytes it
	 * consumes are gone for the shared reader.
	 */
	public SocketPacketReader newReader()
	{
		return (new SocketPacketReader(this,connection.useChunked));
	}

	public NetDataWriter getWriter()
	{
		return (writer);
	}

	public void setWriterPacketType(int packetType)
	{
		writer.setPacketType(packetType);
	}

	public void close()
		throws SQLException
	{
		try
		{
			socket.close();
		}
		catch (Exception ex)
		{
			// Any failure while closing is reported as error 7001 with SQLState 08001.
			throw errors.createException(7001,"08001");
		}
	}


	/**
	 * Example for encryptionAlgorithm 8: keylen is 7, seven PADDING bytes pass through
	 * encryptionKeyCipher into keyMaterial, and those seven bytes key encryptCipher. Byte 6 is
	 * then XORed with 0xAA to key decryptCipher. Both RC4 ciphers are put in ENCRYPT_MODE, since
	 * RC4 applies the same keystream in either direction.
	 */
	final void initCiphers()
		throws SQLException
	{
		byte[] keyMaterial = new byte[32];
		int keylen;
		switch(encryptionAlgorithm)
		{
			case 1:
			case 6:
			case 8:
			case 10:
			{
				keylen = (encryptionAlgorithm == 1) ? 5 :
					(encryptionAlgorithm == 8) ? 7 :
					(encryptionAlgorithm == 10) ? 16 :
					(encryptionAlgorithm == 6) ? 32 : -1;
				if (keylen != -1)
				{
					try
					{
						// derive the RC4 key from the session digest
						this.encryptionKeyCipher.update(PADDING,0,keylen,keyMaterial,0);
						SecretKeySpec rc4key = new SecretKeySpec(keyMaterial,0,keylen, "RC4");
						this.encryptCipher.init(Cipher.ENCRYPT_MODE,rc4key);
						// the second key differs in its last byte
						keyMaterial[keylen-1] ^= 0xAA;
						SecretKeySpec rc4key2 = new SecretKeySpec(keyMaterial,0,keylen, "RC4");
						this.decryptCipher.init(Cipher.ENCRYPT_MODE,rc4key2);
					}
					catch(Exception ex)
					{
						String[] args =
						{
							ex.getMessage()
						};
						throw errors.createException(6001,args);
					}
				}
				break;
			}
			case 2:
			case 11:
			case 12:
			{
				try
				{
					IvParameterSpec iv;
					// reset chainingVector to the default IV
					for(int i=0;i<chainingVector.length;i++)
					{
						chainingVector[i] = DEFAULT_IV[i];
					}
					// The Cipher instances get their own fresh IV, separate from chainingVector.
					byte[] zeroIv = new byte[8];
					iv = new IvParameterSpec(zeroIv);
					// init CBC instances.
					this.decryptCipher.init(Cipher.DECRYPT_MODE, this.desKey, iv);
					this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.desKey, iv);
				}
				catch(Exception ex)
				{
					String[] args =
					{
						ex.getMessage()
					};
					throw errors.createException(6001,args);
				}
			}
			default:
				break;
		} // end switch
		// Checksum keys are derived whatever encryption branch ran; they are skipped only when
		// checksumKeyCipher is null.
		if (this.checksumKeyCipher == null)
		{
			// no checksum keys to derive
			return;
		}
		try // derive the two checksum keys
		{
			// Five PADDING bytes through checksumKeyCipher fill keyMaterial[0..4], overwriting
			// anything the encryption branch left there. Byte 5 is then set to 0x5A for the send
			// key and to 0xB4 for the receive key, so the two 6-byte RC4 keys differ only in their
			// last byte.
			this.checksumKeyCipher.update(PADDING, 0, 5, keyMaterial);
			keyMaterial[5] = (byte)0x5A;
			SecretKeySpec mac_key = new SecretKeySpec(keyMaterial,0,6, "RC4");
			this.sendChecksumCipher.init(Cipher.ENCRYPT_MODE, mac_key);
			keyMaterial[5] = (byte)0xB4;
			mac_key = new SecretKeySpec(keyMaterial,0,6, "RC4");
			this.receiveChecksumCipher.init(Cipher.ENCRYPT_MODE,mac_key);
		}
		catch(Exception ex)
		{
			String[] args =
			{
				ex.getMessage()
			};
			throw errors.createException(6001,args);
		}
	}
}
