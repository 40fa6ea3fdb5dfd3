package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.oracleutil.CacheManager;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.NtlmAuthenticator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OracleImplConnection extends OracleBaseConnection
{
	public String userName;
    private int state = 0;
	com.obvivio.jdbc.oracle.net8.HandshakeMessage packetBuffer = new com.obvivio.jdbc.oracle.net8.HandshakeMessage();
    CacheManager cacheManager;
    /**
     * Values 3 and 4 select Kerberos; 0 selects the NTS path.
     */
    private int authMode;
    public com.obvivio.jdbc.oracle.net8.NetSession netSession;
    public short charsetId;
    public short checksumLevel;
    public short charsetId2 = 0;
    private String defaultEdition;
    private String authSalt;
    public boolean batching;
    /**
     * Holds the encryption id chosen by the server, or 0 for none.
     */
    byte cancelFlag;
    public byte[] clientData;
    public int clientDataLength;
    /**
     * Holds the checksum id chosen by the server, or 0 for none.
     */
    byte checksumAlgorithm;
    public byte[] clientData2;
    public int batchCount;
    public byte[] outputBuffer;
    public int charSetSize;
    public ColumnInfo authSession1;
    public ColumnInfo authSession2;
    static final byte[] magicBytes;
    static final byte[] protocolHeader;
    static final byte[] authHeaderA;
    static final byte[] authHeaderB;
    static final byte[] authPacketTail;
    static final byte[] authPacketTailNt;
    static final byte[] clientDataHeader;
    static final byte[] clientData2Header;
    static final byte[] authPacketTail2;
    static final byte[] keyPacketHeader;
    static final byte[] packetTemplateThirteen;
    static final byte[] closePacket;
    static final byte[] packetTemplateSixteen;
    int length;
    
    /**
     * Negotiates the login services: sends the offer, parses the server's per-service reply,
     * derives a Diffie-Hellman shared secret, installs ciphers and digests on netSession, and for
     * authMode 0 runs the NTS token exchange.
     */
    final void performAuthentication(final com.obvivio.jdbc.oracle.net8.RequestHandler handler) throws NetException, SQLException {
        boolean kerberos = false;
        if (this.authMode == 3 || this.authMode == 4) {
            kerberos = true;
        }
        final com.obvivio.jdbc.oracle.net8.NetDataWriter writer = handler.writer;
        final com.obvivio.jdbc.oracle.net8.PacketReader reader = handler.reader;
        writer.setMessageType(6);
        writer.writeBigEndianShort(0);
        writer.writeRaw(magicBytes, 0, magicBytes.length);
        // Counts every fixed field after the leading zero short: magic, this length short, header,
        // the service-count short plus one zero byte, header A, the 6-byte nonce and header B;
        // with the tables below that is 63 bytes, giving 91 with authPacketTail or 103 with
        // authPacketTailNt.
        final int baseLength = magicBytes.length + 2 + protocolHeader.length + 3 + authHeaderA.length + 6 + authHeaderB.length;
        int packetLength;
        if (kerberos) {
            packetLength = baseLength + packetTemplateFour.length;
        }
        else if (this.authMode == 0) {
            packetLength = baseLength + authPacketTailNt.length;
        }
        else {
            packetLength = baseLength + authPacketTail.length;
        }
        // Two services are always announced; each optional block adds one service and 4 bytes for
        // its length and count shorts.
        int serviceCount = 2;
        // clientDataLength bytes of clientData are sent, so it must not exceed clientData.length.
        if (this.clientDataLength > 0) {
            packetLength += clientDataHeader.length + 4 + this.clientDataLength;
            ++serviceCount;
        }
        if (this.batchCount > 0) {
            packetLength += clientData2Header.length + 4 + this.batchCount;
            ++serviceCount;
        }
        writer.writeBigEndianShort(packetLength);
        writer.writeRaw(protocolHeader, 0, protocolHeader.length);
        writer.writeBigEndianShort(serviceCount);
        writer.writeByte((byte)0);
        writer.writeRaw(authHeaderA, 0, authHeaderA.length);
        final byte[] nonce = new byte[6];
        this.getRandom().nextBytes(nonce);
        writer.writeRaw(nonce, 0, nonce.length);
        writer.writeRaw(authHeaderB, 0, authHeaderB.length);
        if (kerberos) {
            writer.writeRaw(packetTemplateFour, 0, packetTemplateFour.length);
        }
        else if (this.authMode == 0) {
            writer.writeRaw(authPacketTailNt, 0, authPacketTailNt.length);
        }
        else {
            writer.writeRaw(authPacketTail, 0, authPacketTail.length);
        }
        if (this.clientDataLength > 0) {
            writer.writeRaw(clientDataHeader, 0, clientDataHeader.length);
            writer.writeBigEndianShort(this.clientDataLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(this.clientData, 0, this.clientDataLength);
        }
        if (this.batchCount > 0) {
            writer.writeRaw(clientData2Header, 0, clientData2Header.length);
            writer.writeBigEndianShort(this.batchCount);
            writer.writeBigEndianShort(1);
            writer.writeRaw(this.clientData2, 0, this.batchCount);
        }
        handler.flushIfPending();
        handler.readResponseHeader();
        boolean ntsFound = false;
        this.cancelFlag = 0;
        this.checksumAlgorithm = 0;
        boolean encryptionRequired;
        // Required only when both the first and last listed ids are nonzero; an empty list is
        // never required.
        if (this.clientDataLength > 0) {
            encryptionRequired = this.clientData[0] != 0 && this.clientData[this.clientDataLength - 1] != 0;
        }
        else {
            encryptionRequired = false;
        }
        boolean checksumRequired;
        if (this.batchCount > 0) {
            checksumRequired = this.clientData2[0] != 0 && this.clientData2[this.batchCount - 1] != 0;
        }
        else {
            checksumRequired = false;
        }
        boolean kerberosFound = false;
        this.cancelFlag = 0;
        this.checksumAlgorithm = 0;
        // Skips the reply header fields before the service count and the single byte after it.
        reader.skipBytes(4);
        reader.readBigEndianShort();
        reader.readBigEndianInt();
        final short serviceTotal = reader.readBigEndianShort();
        reader.skipByte();
        for (int service = 0; service < serviceTotal; ++service) {
            final short serviceType = reader.readBigEndianShort();
            final short subPacketCount = reader.readBigEndianShort();
            final int errorCode = reader.readBigEndianInt();
            // Any positive per-service error aborts before that service's body is read; four codes
            // map to specific errors and the rest are reported as "ORA-" plus the number.
            if (errorCode > 0) {
                switch (errorCode) {
                    case 12645: {
                        throw super.errors.create(7084);
                    }
                    case 12650: {
                        throw super.errors.create(7081);
                    }
                    case 12656: {
                        throw super.errors.create(7082);
                    }
                    case 12660: {
                        throw super.errors.create(7083);
                    }
                    default: {
                        throw super.errors.create(6001, new String[] { "ORA-" + errorCode });
                    }
                }
            }
            // Each body must be consumed exactly, so an unknown type throws because its length is
            // not known.
            switch (serviceType) {
                case 1: {
                    // A 2-part reply is rejected under Kerberos; a 7-part reply is accepted only
                    // for Kerberos or authMode 0; any other count fails.
                    if (subPacketCount == 2) {
                        if (kerberos) {
                            throw super.errors.create(7050);
                        }
                    }
                    else {
                        if (subPacketCount != 7) {
                            throw super.errors.create(7002);
                        }
                        if (!kerberos && this.authMode != 0) {
                            throw super.errors.create(7002);
                        }
                    }
                    if (subPacketCount == 7) {
                        reader.skipBytes(20);
                        final byte nameLength = reader.readByte();
                        reader.skipBytes(2);
                        final String adapterName = reader.readString(nameLength);
                        if (kerberos) {
                            if (!adapterName.equalsIgnoreCase("KERBEROS5")) {
                                throw super.errors.create(7050);
                            }
                            kerberosFound = true;
                        }
                        else {
                            if (!adapterName.equalsIgnoreCase("NTS")) {
                                throw super.errors.create(7050);
                            }
                            ntsFound = true;
                        }
                        reader.skipBytes(24);
                        break;
                    }
                    reader.skipBytes(14);
                    break;
                }
                case 2:
                case 3: {
                    reader.readBigEndianInt();
                    reader.readBigEndianInt();
                    // A single sub-packet selects nothing and leaves the id at 0; otherwise type 2
                    // stores the encryption id and type 3 stores the checksum id.
                    if (subPacketCount == 1) {
                        break;
                    }
                    if (reader.readBigEndianShort() != 1) {
                        throw super.errors.create(7072);
                    }
                    reader.readBigEndianShort();
                    if (serviceType == 2) {
                        this.cancelFlag = reader.readByte();
                        break;
                    }
                    this.checksumAlgorithm = reader.readByte();
                    break;
                }
                case 4: {
                    reader.skipBytes(32);
                    break;
                }
                default: {
                    throw super.errors.create(7073);
                }
            }
        }
        if (kerberos && !kerberosFound) {
            throw super.errors.create(7050);
        }
        if (this.authMode == 0 && !ntsFound) {
            throw super.errors.create(7038);
        }
        // The requirement checks run after every service has been parsed, because either id may
        // arrive in any order.
        if (encryptionRequired && this.cancelFlag == 0) {
            throw super.errors.create(7074);
        }
        if (checksumRequired && this.checksumAlgorithm == 0) {
            throw super.errors.create(7075);
        }
        // With neither encryption nor a checksum, no key exchange follows, and only Kerberos sends
        // a closing packet.
        if (this.cancelFlag == 0 && this.checksumAlgorithm == 0) {
            if (kerberos) {
                writer.setMessageType(6);
                writer.writeBigEndianShort(0);
                writer.writeRaw(kerberosDonePacket, 0, kerberosDonePacket.length);
                handler.flushIfPending();
            }
        }
        else {
            // Diffie-Hellman parameters sent by the server
            reader.readBigEndianInt();
            reader.readBigEndianInt();
            reader.readBigEndianInt();
            final short generatorLength = reader.readBigEndianShort();
            // Each server length is limited to 1..64 before allocating, which also keeps
            // toByteArray results to at most 65 bytes for the sign-byte trim below.
            if (generatorLength <= 0 || generatorLength > 64) {
                throw super.errors.create(7076, String.valueOf(generatorLength));
            }
            reader.readBigEndianShort();
            final byte[] generator = new byte[generatorLength];
            reader.readBytesAcrossPackets(generator, 0, generatorLength);
            final short primeLength = reader.readBigEndianShort();
            if (primeLength <= 0 || primeLength > 64) {
                throw super.errors.create(7076, String.valueOf(primeLength));
            }
            reader.readBigEndianShort();
            final byte[] prime = new byte[primeLength];
            reader.readBytesAcrossPackets(prime, 0, primeLength);
            final short serverKeyLength = reader.readBigEndianShort();
            if (serverKeyLength <= 0 || serverKeyLength > 64) {
                throw super.errors.create(7076, String.valueOf(serverKeyLength));
            }
            reader.readBigEndianShort();
            final byte[] serverPublicKey = new byte[serverKeyLength];
            reader.readBytesAcrossPackets(serverPublicKey, 0, serverKeyLength);
            final short sessionKeyLength = reader.readBigEndianShort();
            // The session key is read straight into netSession.keyBuffer, so its length is checked
            // against that buffer; netSession.sequence keeps the byte count for the key
            // derivations below.
            if (sessionKeyLength <= 0 || sessionKeyLength > this.netSession.keyBuffer.length) {
                throw super.errors.create(7077, String.valueOf(sessionKeyLength));
            }
            reader.readBigEndianShort();
            this.netSession.sequence = sessionKeyLength;
            reader.readBytesAcrossPackets(this.netSession.keyBuffer, 0, this.netSession.sequence);
            final short keyLength = serverKeyLength;
            // The private exponent has as many bytes as the server public key, e.g. 64 bytes give
            // a 512-bit exponent.
            final byte[] privateBytes = new byte[keyLength];
            final BigInteger base = new BigInteger(1, generator);
            final BigInteger modulus = new BigInteger(1, prime);
            this.getRandom().nextBytes(privateBytes);
            final BigInteger privateKey = new BigInteger(1, privateBytes);
            final BigInteger publicKey = base.modPow(privateKey, modulus);
            final short publicKeyLength = keyLength;
            if (keyLength < (publicKey.bitCount() + 7) / 8) {
                throw super.errors.create(7078);
            }
            final byte[] clientPublicKey = new byte[publicKeyLength];
            final byte[] publicKeyBytes = publicKey.toByteArray();
            int sourceOffset = 0;
            int copyLength = publicKeyBytes.length;
            // drop the sign byte of a full-width value
            if (copyLength == 65) {
                sourceOffset = 1;
                --copyLength;
            }
            // Right-aligns the value and leaves leading zeros, e.g. a 62-byte value lands at
            // offset 2 of a 64-byte field; only a 65-byte array is trimmed, so copyLength must not
            // exceed publicKeyLength.
            System.arraycopy(publicKeyBytes, sourceOffset, clientPublicKey, publicKeyLength - copyLength, copyLength);
            final BigInteger sharedSecret = new BigInteger(1, serverPublicKey).modPow(privateKey, modulus);
            if (serverKeyLength < (sharedSecret.bitCount() + 7) / 8) {
                throw super.errors.create(7078);
            }
            final byte[] secretBytes = sharedSecret.toByteArray();
            int secretOffset = 0;
            int secretLength = secretBytes.length;
            if (secretLength == 65) {
                secretOffset = 1;
                --secretLength;
            }
            // charSetSize records the shared secret's length; the RC4 keys below take their bytes
            // from the end of outputBuffer using it.
            this.charSetSize = serverKeyLength;
            this.outputBuffer = new byte[serverKeyLength];
            System.arraycopy(secretBytes, secretOffset, this.outputBuffer, serverKeyLength - secretLength, secretLength);
            if (!kerberos && this.cancelFlag == 0 && this.checksumAlgorithm == 0) {
                return;
            }
            writer.setMessageType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(magicBytes, 0, magicBytes.length);
            // Counts magic, the length short, and the key's length and count shorts plus the key,
            // e.g. 74 for a 64-byte key, before each mode adds its own header length.
            final int keyPacketLength = magicBytes.length + 2 + 4 + publicKeyLength;
            if (kerberos) {
                writer.writeBigEndianShort(keyPacketLength + (packetTemplateSixteen.length + authPacketTail2.length));
                writer.writeRaw(keyPacketHeader, 0, keyPacketHeader.length);
            }
            else if (this.authMode == 0) {
                writer.writeBigEndianShort(keyPacketLength + ntsKeyPacketHeader.length);
                writer.writeRaw(ntsKeyPacketHeader, 0, ntsKeyPacketHeader.length);
            }
            else {
                writer.writeBigEndianShort(keyPacketLength + authPacketTail2.length);
                writer.writeRaw(authPacketTail2, 0, authPacketTail2.length);
            }
            writer.writeBigEndianShort(publicKeyLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(clientPublicKey, 0, publicKeyLength);
            if (kerberos) {
                writer.writeRaw(packetTemplateSixteen, 0, packetTemplateSixteen.length);
            }
            // 33 bytes leave room for a key of up to 32 bytes plus one separator byte, followed by
            // the whole session key.
            final byte[] keyMaterial = new byte[33 + this.netSession.keyBuffer.length];
            int maxKeyLength = 0;
            // RC4 and DES setups leave through this label and skip the AES block below; ids 15, 16
            // and 17 leave the switch by plain break and fall into that block.
            encryption: {
                if (this.cancelFlag != 0) {
                    switch (this.cancelFlag) {
                        case 1:
                        case 6:
                        case 8:
                        case 10:
                            try {
                                // Id 1 uses 5 bytes, 8 uses 7, 10 uses 16 and 6 uses 32, all taken
                                // from the end of the shared secret.
                                final int keySize = this.cancelFlag == 1 ? 5 : this.cancelFlag == 8 ? 7 : this.cancelFlag == 10 ? 16 : 32;
                                final Cipher cipher = Cipher.getInstance("RC4");
                                for (int index = 0; index < keyMaterial.length; ++index) {
                                    keyMaterial[index] = -52;
                                }
                                System.arraycopy(this.outputBuffer, this.charSetSize - keySize, keyMaterial, 0, keySize);
                                keyMaterial[keySize] = 123;
                                System.arraycopy(this.netSession.keyBuffer, 0, keyMaterial, keySize + 1, this.netSession.sequence);
                                // The key is secret bytes, separator, then session key, e.g.
                                // keySize 16 with an 8-byte session key gives a 25-byte key.
                                final SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, 0, keySize + this.netSession.sequence + 1, "RC4");
                                try {
                                    // If the policy lookup throws, maxKeyLength stays 0 and the
                                    // check below always rejects, so a failed lookup is reported
                                    // as 7085.
                                    maxKeyLength = Cipher.getMaxAllowedKeyLength("RC4");
                                }
                                catch (Exception ignored) {}
                                // The allowed length must be strictly above keySize * 8 bits, e.g.
                                // more than 128 for a 16-byte key.
                                if (maxKeyLength <= keySize << 3) {
                                    throw super.errors.create(7085);
                                }
                                cipher.init(1, keySpec);
                                // The keyed stream's output overwrites the first keySize bytes of
                                // keyMaterial, and those bytes key the two data ciphers created
                                // next.
                                cipher.update(com.obvivio.jdbc.oracle.net8.NetSession.PADDING, 0, keySize, keyMaterial, 0);
                                this.netSession.digestCipherIn = cipher;
                                final Cipher encryptCipher = Cipher.getInstance("RC4");
                                encryptCipher.init(1, new SecretKeySpec(keyMaterial, 0, keySize, "RC4"));
                                this.netSession.rc4In = encryptCipher;
                                final Cipher decryptCipher = Cipher.getInstance("RC4");
                                // The second direction differs from the first only in its last key
                                // byte, flipped with 0xaa.
                                keyMaterial[keySize - 1] ^= 0xaa;
                                decryptCipher.init(1, new SecretKeySpec(keyMaterial, 0, keySize, "RC4"));
                                this.netSession.rc4Out = decryptCipher;
                                break encryption;
                            }
                            catch (Exception e) {
                                throw super.errors.create(7086, new String[] { e.getMessage() });
                            }
                        // DES uses the first 8 bytes of outputBuffer; the triple variants use the
                        // first 24 and need a policy above 192 bits.
                        case 2:
                        case 11:
                        case 12: {
                            String transformation;
                            String algorithm;
                            int keySize;
                            if (this.cancelFlag == 2) {
                                transformation = "DES/CBC/NoPadding";
                                algorithm = "DES";
                                keySize = 8;
                            }
                            else {
                                transformation = "TripleDES/CBC/NoPadding";
                                algorithm = "TripleDES";
                                keySize = 24;
                                try {
                                    maxKeyLength = Cipher.getMaxAllowedKeyLength("TripleDES/CBC/NoPadding");
                                }
                                catch (Exception ignored) {}
                                if (maxKeyLength <= 192) {
                                    throw super.errors.create(7085);
                                }
                                // two-key variant reuses the first key as the third
                                if (this.cancelFlag == 11) {
                                    // Copies bytes 0 to 7 over bytes 16 to 23, so outputBuffer
                                    // must hold at least 24 bytes; this also changes outputBuffer
                                    // for the checksum keys derived later.
                                    System.arraycopy(this.outputBuffer, 0, this.outputBuffer, 16, 8);
                                }
                            }
                            try {
                                final Cipher cipher = Cipher.getInstance(transformation);
                                this.netSession.desKey = new SecretKeySpec(this.outputBuffer, 0, keySize, algorithm);
                                // Both DES ciphers use a zero IV and encrypt mode.
                                final byte[] iv = new byte[8];
                                final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                                cipher.init(1, this.netSession.desKey, ivSpec);
                                this.netSession.rc4In = cipher;
                                final Cipher secondCipher = Cipher.getInstance(transformation);
                                secondCipher.init(1, this.netSession.desKey, ivSpec);
                                this.netSession.rc4Out = secondCipher;
                                for (int index = 0; index < com.obvivio.jdbc.oracle.net8.NetSession.IV_TEMPLATE.length; ++index) {
                                    this.netSession.ivBuffer[index] = com.obvivio.jdbc.oracle.net8.NetSession.IV_TEMPLATE[index];
                                }
                                break encryption;
                            }
                            catch (Exception e) {
                                throw super.errors.create(7086, new String[] { e.getMessage() });
                            }
                        }
                        // Id 15 needs no policy check; 16 and 17 require an allowed AES length
                        // above 128 bits.
                        case 15:
                            break;
                        case 16:
                        case 17:
                            try {
                                maxKeyLength = Cipher.getMaxAllowedKeyLength("AES/CBC/NoPadding");
                            }
                            catch (Exception ignored) {}
                            if (maxKeyLength <= 128) {
                                throw super.errors.create(7085);
                            }
                            break;
                        default: {
                            throw super.errors.create(7079, new String[] { String.valueOf(this.cancelFlag) });
                        }
                    }
                    try {
                        // Id 17 gives a 32-byte key, 16 gives 24 and 15 gives 16, all taken from
                        // the start of outputBuffer with a 16-byte zero IV.
                        final int keySize = this.cancelFlag == 17 ? 32 : this.cancelFlag == 16 ? 24 : 16;
                        final SecretKeySpec keySpec = new SecretKeySpec(this.outputBuffer, 0, keySize, "AES");
                        final IvParameterSpec ivSpec = new IvParameterSpec(com.obvivio.jdbc.oracle.net8.NetSession.ZERO_KEY, 0, 16);
                        final Cipher encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                        encryptCipher.init(1, keySpec, ivSpec);
                        this.netSession.rc4In = encryptCipher;
                        final Cipher decryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
                        decryptCipher.init(2, keySpec, ivSpec);
                        this.netSession.rc4Out = decryptCipher;
                    }
                    catch (Exception e) {
                        throw super.errors.create(7086, new String[] { e.getMessage() });
                    }
                }
            }
            if (this.checksumAlgorithm != 0) {
                // Id 1 uses MD5 with sequenceNumber 16 and id 3 uses SHA1 with 20, matching each
                // digest's size in bytes; any other id fails.
                if (this.checksumAlgorithm == 1) {
                    try {
                        this.netSession.md5Digest = MessageDigest.getInstance("MD5");
                        this.netSession.sha1Digest = MessageDigest.getInstance("MD5");
                        this.netSession.sequenceNumber = 16;
                    }
                    catch (Exception e) {
                        throw super.errors.create(7087, new String[] { e.getMessage() });
                    }
                }
                else {
                    if (this.checksumAlgorithm != 3) {
                        throw super.errors.create(7080, new String[] { String.valueOf(this.checksumAlgorithm) });
                    }
                    try {
                        this.netSession.md5Digest = MessageDigest.getInstance("SHA1");
                        this.netSession.sha1Digest = MessageDigest.getInstance("SHA1");
                        this.netSession.sequenceNumber = 20;
                    }
                    catch (Exception e) {
                        throw super.errors.create(7087, new String[] { e.getMessage() });
                    }
                }
                try {
                    final Cipher cipher = Cipher.getInstance("RC4");
                    // Checksum keys use the last 5 bytes of the shared secret, separator -1, then
                    // the session key.
                    System.arraycopy(this.outputBuffer, this.charSetSize - 5, keyMaterial, 0, 5);
                    keyMaterial[5] = -1;
                    System.arraycopy(this.netSession.keyBuffer, 0, keyMaterial, 6, this.netSession.sequence);
                    final SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, 0, 6 + this.netSession.sequence, "RC4");
                    try {
                        maxKeyLength = Cipher.getMaxAllowedKeyLength("RC4");
                    }
                    catch (Exception ignored) {}
                    // Shift binds looser than addition, so this compares against (6 + sequence) *
                    // 8 bits; an 8-byte session key gives a 14-byte key, which needs an allowed
                    // length above 112 bits.
                    if (maxKeyLength <= 6 + this.netSession.sequence << 3) {
                        throw super.errors.create(7085);
                    }
                    cipher.init(1, keySpec);
                    // The stream output replaces the first 5 key bytes; byte 5 is then set to 90
                    // and -76 to form the two 6-byte keys.
                    cipher.update(com.obvivio.jdbc.oracle.net8.NetSession.PADDING, 0, 5, keyMaterial);
                    this.netSession.digestCipherOut = cipher;
                    keyMaterial[5] = 90;
                    final SecretKeySpec inKeySpec = new SecretKeySpec(keyMaterial, 0, 6, "RC4");
                    // Ciphers already on netSession are kept; new ones are created only when none
                    // exist.
                    if (this.netSession.checksumCipherIn == null) {
                        final Cipher inCipher = Cipher.getInstance("RC4");
                        inCipher.init(1, inKeySpec);
                        this.netSession.checksumCipherIn = inCipher;
                    }
                    keyMaterial[5] = -76;
                    final SecretKeySpec outKeySpec = new SecretKeySpec(keyMaterial, 0, 6, "RC4");
                    if (this.netSession.checksumCipherOut == null) {
                        final Cipher outCipher = Cipher.getInstance("RC4");
                        outCipher.init(1, outKeySpec);
                        this.netSession.checksumCipherOut = outCipher;
                    }
                }
                catch (Exception e) {
                    throw super.errors.create(7086, new String[] { e.getMessage() });
                }
            }
            // Sends the key packet written above.
            handler.flushIfPending();
        }
        if (this.authMode == 0) {
            // The NTS exchange needs a separate opening packet only when no key packet was just
            // sent.
            if (this.cancelFlag == 0 && this.checksumAlgorithm == 0) {
                writer.setMessageType(6);
                writer.writeBigEndianShort(0);
                writer.writeRaw(magicBytes, 0, magicBytes.length);
                writer.writeBigEndianShort(magicBytes.length + packetTemplateEleven.length + 2);
                writer.writeRaw(packetTemplateEleven, 0, packetTemplateEleven.length);
                handler.flushIfPending();
            }
            handler.readResponseHeader();
            reader.skipBytes(22);
            // Domain and name lengths are single signed bytes; a domain of at most 127 bytes plus
            // the slash always fits, and the name is checked against the 256-byte buffer.
            int domainLength = reader.readByte();
            if (domainLength < 0) {
                throw super.errors.create(7076, String.valueOf(domainLength));
            }
            reader.skipBytes(2);
            final byte[] nameBuffer = new byte[256];
            reader.readBytesAcrossPackets(nameBuffer, 0, domainLength);
            // "domain/name"
            nameBuffer[domainLength++] = 47;
            reader.skipBytes(1);
            final byte nameLength = reader.readByte();
            if (nameLength < 0 || domainLength + nameLength > nameBuffer.length) {
                throw super.errors.create(7076, String.valueOf(nameLength));
            }
            reader.skipBytes(2);
            final int nameOffset = domainLength;
            reader.readBytesAcrossPackets(nameBuffer, nameOffset, nameLength);
            // Decoded with the platform default charset.
            final String s = new String(nameBuffer, 0, nameOffset + nameLength);
            // The authenticator is created once per connection and reused on later calls.
            if (this.cacheManager == null) {
                this.cacheManager = NtlmAuthenticator.create(s, super.settings.getDomain());
            }
            final byte[] fetch = this.cacheManager.fetch(null);
            final int tokenLength = fetch.length;
            int position = 0;
            this.length = 0;
            // walk the token's nested elements to reach its payload
            int remaining = tokenLength;
            // Each helper result moves position forward and reduces remaining by the same amount;
            // a 0 result aborts with the step number, 1 to 8, in the error.
            final int dataOffset = this.dataOffset(fetch, position, remaining);
            if (dataOffset == 0) {
                throw super.errors.create(7091, new String[] { "1", s });
            }
            position += dataOffset;
            remaining -= dataOffset;
            final int totalLength = this.getTotalLength(fetch, position, remaining);
            if (totalLength == 0) {
                throw super.errors.create(7091, new String[] { "2", s });
            }
            position += totalLength;
            remaining -= totalLength;
            final int dataOffset2 = this.dataOffset(fetch, position, remaining);
            if (dataOffset2 == 0) {
                throw super.errors.create(7091, new String[] { "3", s });
            }
            position += dataOffset2;
            remaining -= dataOffset2;
            final int dataOffset3 = this.dataOffset(fetch, position, remaining);
            if (dataOffset3 == 0) {
                throw super.errors.create(7091, new String[] { "4", s });
            }
            position += dataOffset3;
            remaining -= dataOffset3;
            final int totalLength2 = this.getTotalLength(fetch, position, remaining);
            if (totalLength2 == 0) {
                throw super.errors.create(7091, new String[] { "5", s });
            }
            position += totalLength2;
            remaining -= totalLength2;
            final int dataOffset4 = this.dataOffset(fetch, position, remaining);
            if (dataOffset4 == 0) {
                throw super.errors.create(7091, new String[] { "6", s });
            }
            position += dataOffset4;
            remaining -= dataOffset4;
            final int dataOffset5 = this.dataOffset(fetch, position, remaining);
            if (dataOffset5 == 0) {
                throw super.errors.create(7091, new String[] { "7", s });
            }
            position += dataOffset5;
            remaining -= dataOffset5;
            // The length recorded during the walk must equal the bytes left, or the token is
            // rejected.
            if (this.length != remaining) {
                throw super.errors.create(7091, new String[] { "8", s });
            }
            final int payloadLength = remaining;
            // Fixed part is 4 + 2 + 19 + 8 = 33 bytes with this template, e.g. a 200-byte payload
            // gives 233.
            final int messageLength = magicBytes.length + 2 + packetTemplateThirteen.length + 1 + 4 + 1 + 2 + payloadLength;
            writer.setMessageType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(magicBytes, 0, magicBytes.length);
            writer.writeBigEndianShort(messageLength);
            writer.writeRaw(packetTemplateThirteen, 0, packetTemplateThirteen.length);
            // This copy of the length is written low byte first, unlike the big-endian shorts; the
            // payload must fit in 16 bits.
            writer.writeByte((byte)payloadLength);
            writer.writeByte((byte)(payloadLength >> 8));
            writer.writeBigEndianShort(0);
            writer.writeBigEndianShort(payloadLength);
            writer.writeBigEndianShort(1);
            writer.writeRaw(fetch, position, payloadLength);
            handler.flushIfPending();
            handler.readResponseHeader();
            reader.skipBytes(11);
            // A nonzero flag byte means a status short follows, and a nonzero status fails with
            // that number.
            if (reader.readByte() != 0) {
                reader.skipBytes(6);
                final short status = reader.readBigEndianShort();
                if (status != 0) {
                    throw super.errors.create(6001, new String[] { String.valueOf(status) });
                }
            }
            writer.setMessageType(6);
            writer.writeBigEndianShort(0);
            writer.writeRaw(magicBytes, 0, magicBytes.length);
            // This closing packet carries no separate length short; its length is inside
            // closePacket.
            writer.writeRaw(closePacket, 0, closePacket.length);
            handler.sendCancel();
        }
    }
    
    static {
        // Fixed wire templates; their lengths enter the packet-length sums above, so changing one
        // changes every length written.
        magicBytes = new byte[] { -34, -83, -66, -17 };
        protocolHeader = new byte[] { 10, 32, 0, 0 };
        authHeaderA = new byte[] { 0, 4, 0, 3, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 8, 0, 1, 0, 0 };
        authHeaderB = new byte[] { 0, 18, 0, 1, -34, -83, -66, -17, 0, 3, 0, 0, 0, 4, 0, 4, 0, 1, 0, 2, 0, 3 };
        authPacketTail = new byte[] { 0, 1, 0, 3, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 2, 0, 3, -32, -31, 0, 2, 0, 6, -4, -1 };
        authPacketTailNt = new byte[] { 0, 1, 0, 5, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 2, 0, 3, -32, -31, 0, 2, 0, 6, -4, -1, 0, 1, 0, 2, 1, 0, 3, 0, 0, 78, 84, 83 };
        clientDataHeader = new byte[] { 0, 2, 0, 2, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0 };
        clientData2Header = new byte[] { 0, 3, 0, 2, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0 };
        authPacketTail2 = new byte[] { 10, 32, 0, 0, 0, 1, 0, 0, 3, 0, 1, 0, 0, 0, 0 };
        keyPacketHeader = new byte[] { 10, 32, 0, 0, 0, 2, 0, 0, 3, 0, 1, 0, 0, 0, 0 };
        packetTemplateThirteen = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 4, 0, 1 };
        closePacket = new byte[] { 0, 33, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1 };
        packetTemplateSixteen = new byte[] { 0, 1, 0, 4, 0, 0, 0, 0, 0, 4, 0, 5, 10, 32, 0, 0, 0, 4, 0, 4, 0, 0, 0, 2, 0, 4, 0, 4, 0, 0, 0, 2, 0, 1, 0, 2, 0 };
    }
    
    class Counters
    {
        int sequence;
        int flags;
        int length;
        int fourth;
        int flags2;
        int offset;
        int scale;
        int nullable;
        int bufferSize;
    }
}
