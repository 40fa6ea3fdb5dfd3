/*
 * Decodes the driver's network wire formats from a byte buffer that holds one packet at a time:
 * variable-length integers whose first byte gives the byte count and, for signed forms, the sign;
 * fixed-order shorts and ints; and length-prefixed byte strings that may be split into chunks.
 * Subclasses fill buffer, position and remaining through loadPacket, and readAndVerifyPacket
 * checks the length of a raw packet, decrypts it and verifies its checksum using ciphers and
 * digests held by the NetSession. The cross-packet readers call readNextChunk whenever remaining
 * reaches zero. readFromStream pulls raw bytes from input and, on a socket timeout that matches
 * the configured one, sends a break and retries.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oraclebase.ChunkDecoder;
import com.obvivio.oracleutil.ConversionBuffer;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.LobSink;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.DiagnosticLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Reads the wire encodings out of packets. position indexes buffer and remaining counts unread
 * data bytes in the current packet, and subclasses load each packet through loadPacket. Methods that
 * may cross packets call readNextChunk when remaining reaches zero; those reading buffer directly
 * need the bytes to be in the current packet.
 */
public abstract class PacketReader {
    /**
     * Supplies the character converters, encryption and checksum state, socket, options and error
     * factory used below; every reader that touches it dereferences it, so it must be set before
     * reading.
     */
    protected NetSession session;
    private static String footprint = "$Revision: #15 $";
    /**
     * Index of the next unread byte of buffer; most reads advance it together with a matching
     * decrement of remaining.
     */
    protected int position;
    /**
     * End of readable data in buffer as used by readBytes and discardPending; readBytes measures
     * what is available as limit - position rather than from remaining.
     */
    protected int limit;
    /**
     * Unread data bytes of the current packet; the cross-packet readers treat zero as the signal
     * to load the next packet. It is public, so code outside this class can read or change it.
     */
    public int remaining;
    protected byte[] buffer;
    protected int bufferSize;
    /**
     * Type byte of the last packet read, taken from byte 4 of the packet by readAndVerifyPacket
     * and tested by readNextChunk.
     */
    protected int packetType;
    /**
     * When true, the chunked-length readers treat a later length of 254 as a marker and use the
     * length that follows it.
     */
    protected boolean chunked;
    /**
     * Shared zero-length array returned by readLengthBytes for a zero length, filled in by the
     * static initializer.
     */
    protected static byte[] EMPTY_BYTES;
    protected final int DEFAULT_SIZE = 8;
    
    /**
     * Counter cleared by reset and returned by getReadCount; nothing in this class increases it.
     */
    protected int readCount;
    /**
     * Raw stream that readFromStream reads from directly, without going through buffer.
     */
    protected InputStream input;
    
    /**
     * Callers here rely on it to make the next packet readable through buffer, position and
     * remaining, and readNextChunk tests packetType right after it returns.
     */
    protected abstract void loadPacket() throws NetException, SQLException;
    /**
     * A new array is allocated only when the size changes, and the old contents are not copied, so
     * a call in the middle of a packet loses its unread bytes; passing the current size keeps the
     * existing array.
     */
    public void setBufferSize(final int bufferSize) {
        if (bufferSize != this.bufferSize) {
            this.buffer = new byte[this.bufferSize = bufferSize];
        }
    }
    
    public void reset() {
        this.readCount = 0;
    }
    
    public int getReadCount() {
        return this.readCount;
    }
    
    public CharacterConverter getDefaultFormat() {
        return this.session.charConverter;
    }
    
    public CharacterConverter getAltFormat() {
        return this.session.nationalCharConverter;
    }
    
    public int getPacketType() {
        return this.packetType;
    }
    
    /**
     * Loads the next data packet first when the current one is used up, so the byte read always
     * lies within remaining; every variable-length reader falls back on this near a packet edge.
     */
    public byte readByte() throws NetException, SQLException {
        if (this.remaining == 0) {
            this.readNextChunk();
        }
        final byte b = this.buffer[this.position];
        ++this.position;
        --this.remaining;
        return b;
    }
    
    /**
     * Follows the same refill rule as readByte but drops the byte.
     */
    public void skipByte() throws NetException, SQLException {
        if (this.remaining == 0) {
            this.readNextChunk();
        }
        ++this.position;
        --this.remaining;
    }
    
    /**
     * Signed two-byte value. The first byte is the count of magnitude bytes (0, 1 or 2), and 0x81
     * and 0x82 (-127 and -126 as signed bytes) give the same counts for a negative value. For
     * example, 02 01 2C reads 0x012C = 300 and 82 01 00 reads -256.
     */
    public final short readB2() throws NetException, SQLException {
        // With at least three bytes left the longest form fits in this packet, so buffer is read
        // directly and remaining is reduced by the bytes used; otherwise each byte goes through
        // readByte, which can cross into the next packet.
        if (this.remaining >= 3) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return 0;
                case 1:
                    this.remaining -= 2;
                    return (short)(this.buffer[this.position++] & 0xFF);
                case 2:
                    this.remaining -= 3;
                    return (short)((this.buffer[this.position++] << 8) + (this.buffer[this.position++] & 0xFF));
                case -127:
                    this.remaining -= 2;
                    return (short)(-(this.buffer[this.position++] & 0xFF));
                case -126:
                    this.remaining -= 3;
                    return (short)(-((this.buffer[this.position++] << 8) + (this.buffer[this.position++] & 0xFF)));
                // Any other indicator is reported through DiagnosticLog.check with a false
                // condition. If that call returns, the value is read as 0 and only the indicator
                // byte is consumed.
                default:
                    DiagnosticLog.check("Unexpected length indicator for readB2", false);
                    return 0;
            }
        }
        // Near the end of a packet each byte is fetched through readByte, so an indicator and its
        // value bytes may be split between two packets.
        switch (this.readByte()) {
            case 0:
                return 0;
            case 1:
                return (short)(this.readByte() & 0xFF);
            case 2:
                return (short)((this.readByte() << 8) + (this.readByte() & 0xFF));
            case -127:
                return (short)(-(this.readByte() & 0xFF));
            case -126:
                return (short)(-((this.readByte() << 8) + (this.readByte() & 0xFF)));
            default:
                DiagnosticLog.check("Unexpected length indicator for readB2", false);
                return 0;
        }
    }
    
    /**
     * Skips a value in the readB2 format without building it, using the same fast path when three
     * bytes remain; the one- and two-byte forms advance position by the byte count.
     */
    public final void skipLenShort() throws NetException, SQLException {
        if (this.remaining >= 3) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return;
                case 1:
                    this.remaining -= 2;
                    ++this.position;
                    return;
                case 2:
                    this.remaining -= 3;
                    this.position += 2;
                    return;
                case -127:
                    this.remaining -= 2;
                    ++this.position;
                    return;
                case -126:
                    this.remaining -= 3;
                    this.position += 2;
                    return;
                default:
                    DiagnosticLog.check("Unexpected length indicator for readB2", false);
                    return;
            }
        }
        switch (this.readByte()) {
            case 0:
                return;
            case 1:
            case -127:
                this.skipByte();
                return;
            case 2:
            case -126:
                this.skipByte();
                this.skipByte();
                return;
            default:
                DiagnosticLog.check("Unexpected length indicator for readB2", false);
                return;
        }
    }
    
    /**
     * Reads the readB2 encoding byte by byte and masks the result to 16 bits, so a negative form
     * wraps. For example, 81 05 gives -5, which is returned as 65531, and 02 FF FF gives 65535.
     */
    public final int readUB2() throws NetException, SQLException {
        int n = 0;
        switch (this.readByte()) {
            case 0:
                n = 0;
                break;
            case 1:
                n = (this.readByte() & 0xFF);
                break;
            case 2:
                n = ((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF);
                break;
            case -127:
                n = -(this.readByte() & 0xFF);
                break;
            case -126:
                n = -(((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF));
                break;
            default:
                DiagnosticLog.check("Unexpected length indicator for readUB2", false);
                break;
        }
        return n & 0xFFFF;
    }
    
    /**
     * Unlike skipLenShort it has no in-buffer fast path: the indicator comes from readByte and the
     * two-byte forms go through skipBytes, so any of the bytes may lie in the next packet.
     */
    public final void skipUB2() throws NetException, SQLException {
        switch (this.readByte()) {
            case 0:
                break;
            case 1:
            case -127:
                this.skipByte();
                break;
            case 2:
            case -126:
                this.skipBytes(2);
                break;
            default:
                DiagnosticLog.check("Unexpected length indicator for readUB2", false);
                break;
        }
    }
    
    /**
     * Has the same effect as skipLenShort; the slow path reads and drops bytes with readByte
     * instead of skipByte.
     */
    public void skipB2() throws NetException, SQLException {
        if (this.remaining >= 3) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return;
                case 1:
                case -127:
                    this.remaining -= 2;
                    ++this.position;
                    return;
                case 2:
                case -126:
                    this.remaining -= 3;
                    this.position += 2;
                    return;
                default:
                    DiagnosticLog.check("Unexpected length indicator for skipB2", false);
                    return;
            }
        }
        switch (this.readByte()) {
            case 0:
                return;
            case 1:
                this.readByte();
                return;
            case 2:
                this.readByte();
                this.readByte();
                return;
            case -127:
                this.readByte();
                return;
            case -126:
                this.readByte();
                this.readByte();
                return;
            default:
                DiagnosticLog.check("Unexpected length indicator for readB4", false);
                return;
        }
    }
    
    /**
     * Unsigned form of up to four big-endian bytes after a count byte of 0 to 4. There are no
     * negative indicators, so 0x81 to 0x84 fall to the default. With count 4 the int can come out
     * negative: 04 FF FF FF FF gives -1, whereas readB4Long returns 4294967295 for the same bytes.
     */
    public final int readB4() throws NetException, SQLException {
        // Five bytes cover the count plus four value bytes, so the whole value is in this packet.
        if (this.remaining >= 5) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return 0;
                case 1:
                    this.remaining -= 2;
                    return this.buffer[this.position++] & 0xFF;
                case 2:
                    this.remaining -= 3;
                    return ((this.buffer[this.position++] & 0xFF) << 8) + (this.buffer[this.position++] & 0xFF);
                case 3:
                    this.remaining -= 4;
                    return (this.buffer[this.position++] & 0xFF) << 16 | (this.buffer[this.position++] & 0xFF) << 8 | (this.buffer[this.position++] & 0xFF);
                case 4:
                    this.remaining -= 5;
                    return (this.buffer[this.position++] & 0xFF) << 24 | (this.buffer[this.position++] & 0xFF) << 16 | (this.buffer[this.position++] & 0xFF) << 8 | (this.buffer[this.position++] & 0xFF);
                default:
                    DiagnosticLog.check("Unexpected length indicator for readB4", false);
                    return 0;
            }
        }
        // Slow path for fewer than five bytes left; each byte may come from the next packet.
        switch (this.readByte()) {
            case 0:
                return 0;
            case 1:
                return this.readByte() & 0xFF;
            case 2:
                return ((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF);
            case 3:
                return (this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF);
            case 4:
                return (this.readByte() & 0xFF) << 24 | (this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF);
            default:
                DiagnosticLog.check("Unexpected length indicator for readB4", false);
                return 0;
        }
    }
    
    /**
     * Skips a readB4 value. Every known indicator returns inside the switch, so only an unknown
     * one reaches the DiagnosticLog.check call after it.
     */
    public final void skipB4() throws NetException, SQLException {
        if (this.remaining >= 5) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return;
                case 1:
                    this.remaining -= 2;
                    ++this.position;
                    return;
                case 2:
                    this.remaining -= 3;
                    this.position += 2;
                    return;
                case 3:
                    this.remaining -= 4;
                    this.position += 3;
                    return;
                case 4:
                    this.remaining -= 5;
                    this.position += 4;
                    return;
                default:
                    break;
            }
            DiagnosticLog.check("Unexpected length indicator for skipB4", false);
            return;
        }
        switch (this.readByte()) {
            case 0:
                return;
            case 1:
                this.readByte();
                return;
            case 2:
                this.readByte();
                this.readByte();
                return;
            case 3:
                this.readByte();
                this.readByte();
                this.readByte();
                return;
            case 4:
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                return;
            default:
                DiagnosticLog.check("Unexpected length indicator for readB4", false);
                return;
        }
    }
    
    /**
     * Like readB4 but returns a long and also accepts 0x81 to 0x84 as negative counts. The
     * four-byte cases cast each byte to long before shifting, so a top byte of 0x80 or more stays
     * positive; the shorter cases fit in an int without losing the sign.
     */
    public final long readB4Long() throws NetException, SQLException {
        switch (this.readByte()) {
            case 0:
                return 0L;
            case 1:
                return this.readByte() & 0xFF;
            case 2:
                return ((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF);
            case 3:
                return (this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF);
            case 4:
                return (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case -127:
                return -(this.readByte() & 0xFF);
            case -126:
                return -(((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF));
            case -125:
                return -((this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF));
            case -124:
                return -((long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            default:
                DiagnosticLog.check("Unexpected length indicator for readB4", false);
                return 0L;
        }
    }
    
    /**
     * Skips either sign of a readB4Long value; each negative indicator pairs with the positive
     * count of the same size.
     */
    public final void skipSB4() throws NetException, SQLException {
        if (this.remaining >= 5) {
            switch (this.buffer[this.position++]) {
                case 0:
                    --this.remaining;
                    return;
                case 1:
                case -127:
                    this.remaining -= 2;
                    ++this.position;
                    return;
                case 2:
                case -126:
                    this.remaining -= 3;
                    this.position += 2;
                    return;
                case 3:
                case -125:
                    this.remaining -= 4;
                    this.position += 3;
                    return;
                case 4:
                case -124:
                    this.remaining -= 5;
                    this.position += 4;
                    return;
                default:
                    break;
            }
            DiagnosticLog.check("Unexpected length indicator for skipSB4", false);
            return;
        }
        switch (this.readByte()) {
            case 0:
                return;
            case 1:
            case -127:
                this.readByte();
                return;
            case 2:
            case -126:
                this.readByte();
                this.readByte();
                return;
            case 3:
            case -125:
                this.readByte();
                this.readByte();
                this.readByte();
                return;
            case 4:
            case -124:
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                return;
            default:
                DiagnosticLog.check("Unexpected length indicator for readB4", false);
                return;
        }
    }
    
    /**
     * Signed eight-byte form: counts 1 to 8 read that many big-endian bytes, and 0x81 to 0x88
     * (-127 to -120) read the same counts and negate the result. From count 4 up each byte is
     * widened to long before shifting, because int shifts of 32 or more would be taken modulo 32.
     * For example, 03 01 00 00 gives 65536 and 85 01 00 00 00 00 gives -4294967296.
     */
    public final long readS8() throws NetException, SQLException {
        switch (this.readByte()) {
            case 0:
                return 0L;
            case 1:
                return this.readByte() & 0xFF;
            case 2:
                return ((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF);
            case 3:
                return (this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF);
            case 4:
                return (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case 5:
                return (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case 6:
                return (long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case 7:
                return (long)(this.readByte() & 0xFF) << 48 | (long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case 8:
                return (long)(this.readByte() & 0xFF) << 56 | (long)(this.readByte() & 0xFF) << 48 | (long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF);
            case -127:
                return -(this.readByte() & 0xFF);
            case -126:
                return -(((this.readByte() & 0xFF) << 8) + (this.readByte() & 0xFF));
            case -125:
                return -((this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8 | (this.readByte() & 0xFF));
            case -124:
                return -((long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            case -123:
                return -((long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            case -122:
                return -((long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            case -121:
                return -((long)(this.readByte() & 0xFF) << 48 | (long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            case -120:
                return -((long)(this.readByte() & 0xFF) << 56 | (long)(this.readByte() & 0xFF) << 48 | (long)(this.readByte() & 0xFF) << 40 | (long)(this.readByte() & 0xFF) << 32 | (long)(this.readByte() & 0xFF) << 24 | (long)(this.readByte() & 0xFF) << 16 | (long)(this.readByte() & 0xFF) << 8 | (long)(this.readByte() & 0xFF));
            default:
                DiagnosticLog.check("Unexpected length indicator for readS8", false);
                return 0L;
        }
    }
    
    // Copies from the buffered packet and reads any shortfall straight from the stream.
    public void readBytes(final byte[] dest, int offset, int length) throws NetException, SQLException {
        // Bytes held in buffer are measured by limit, not by remaining, and remaining is not
        // updated by this method.
        final int available = this.limit - this.position;
        // Copies shorter than 15 bytes use a byte loop and longer ones use System.arraycopy; both
        // give the same result.
        if (length <= available) {
            if (length < 15) {
                while (length > 0) {
                    dest[offset++] = this.buffer[this.position++];
                    --length;
                }
            }
            else {
                System.arraycopy(this.buffer, this.position, dest, offset, length);
                this.position += length;
            }
        }
        else {
            if (available < 15) {
                for (int i = available; i > 0; --i) {
                    dest[offset++] = this.buffer[this.position++];
                }
            }
            else {
                System.arraycopy(this.buffer, this.position, dest, offset, available);
                this.position += available;
                offset += available;
            }
            // The shortfall bypasses buffer and loadPacket, so these bytes come raw from input
            // with no packet header handling. For example, with limit - position at 10 and length
            // 25, 10 bytes are copied from buffer and 15 are read from the stream.
            this.readFromStream(dest, offset, length - available);
        }
    }
    
    /**
     * Copies length bytes and loads further packets as needed: each call copies what the current
     * packet holds and recurses for the rest. For example, with remaining 30 and length 100, 30
     * bytes are copied, readNextChunk loads the next packet and the call repeats for 70.
     */
    public void readBytesAcrossPackets(final byte[] dest, int offset, int length) throws NetException, SQLException {
        if (length <= this.remaining) {
            if (length < 15) {
                while (length > 0) {
                    dest[offset++] = this.buffer[this.position++];
                    --length;
                    --this.remaining;
                }
            }
            else {
                System.arraycopy(this.buffer, this.position, dest, offset, length);
                this.position += length;
                this.remaining -= length;
            }
        }
        else {
            if (this.remaining < 15) {
                for (int i = this.remaining; i > 0; --i) {
                    dest[offset++] = this.buffer[this.position++];
                }
            }
            else {
                System.arraycopy(this.buffer, this.position, dest, offset, this.remaining);
                this.position += this.remaining;
                offset += this.remaining;
            }
            // The byte loop above does not decrement remaining, so rest is taken from it here
            // before it is cleared.
            final int rest = length - this.remaining;
            this.remaining = 0;
            this.readNextChunk();
            this.readBytesAcrossPackets(dest, offset, rest);
        }
    }
    
    /**
     * Skips n bytes across any number of packets; an n of zero or less does nothing. For n 50 with
     * remaining 20, the 20 bytes are passed, the next packet is loaded and the loop skips the
     * other 30.
     */
    public void skipBytes(int n) throws NetException, SQLException {
        while (n > 0) {
            if (n <= this.remaining) {
                this.position += n;
                this.remaining -= n;
                n = 0;
            }
            else {
                this.position += this.remaining;
                n -= this.remaining;
                this.remaining = 0;
                this.readNextChunk();
            }
        }
    }
    
    /**
     * Reads from buffer with no refill, so both bytes must be in the current packet. Bytes 12 34
     * give 0x1234 = 4660, while readLittleEndianShort gives 0x3412 = 13364 for the same bytes.
     */
    public short readBigEndianShort() {
        this.remaining -= 2;
        return (short)(((this.buffer[this.position++] & 0xFF) << 8) + (this.buffer[this.position++] & 0xFF));
    }
    
    public short readLittleEndianShort() {
        this.remaining -= 2;
        return (short)((this.buffer[this.position++] & 0xFF) + ((this.buffer[this.position++] & 0xFF) << 8));
    }
    
    /**
     * Has the same precondition with four bytes. Bytes 01 00 00 00 give 1 here and 16777216 from
     * readBigEndianInt.
     */
    public int readLittleEndianInt() {
        this.remaining -= 4;
        return (this.buffer[this.position++] & 0xFF) + ((this.buffer[this.position++] & 0xFF) << 8) + ((this.buffer[this.position++] & 0xFF) << 16) + ((this.buffer[this.position++] & 0xFF) << 24);
    }
    
    public int readBigEndianInt() {
        this.remaining -= 4;
        return ((this.buffer[this.position++] & 0xFF) << 24) + ((this.buffer[this.position++] & 0xFF) << 16) + ((this.buffer[this.position++] & 0xFF) << 8) + (this.buffer[this.position++] & 0xFF);
    }
    
    /**
     * Reads n bytes, crossing packets if needed, and decodes them as Cp1252; if that charset is
     * unsupported the platform default is used instead. An n of zero gives an empty string.
     */
    public String readString(final int n) throws NetException, SQLException {
        final byte[] array = new byte[n];
        this.readBytesAcrossPackets(array, 0, n);
        String s;
        try {
            s = new String(array, 0, n, "Cp1252");
        }
        catch (UnsupportedEncodingException ex) {
            s = new String(array, 0, n);
        }
        return s;
    }
    
    // A length byte of 254 introduces a series of length-prefixed chunks ended by a zero length.
    public int readChunkedBytes(final byte[][] array) throws NetException, SQLException {
        int total = 0;
        int length;
        // The first length byte is read from buffer directly when one is present, otherwise
        // through readByte.
        if (this.remaining >= 1) {
            length = (this.buffer[this.position++] & 0xFF);
            --this.remaining;
        }
        else {
            length = (this.readByte() & 0xFF);
        }
        if (length == 254) {
            boolean firstChunk = true;
            // In an encrypted session each chunk length is a readB4 value instead of a single
            // byte, so a chunk can exceed 254 bytes.
            if (this.session.encrypted) {
                length = this.readB4();
            }
            else {
                length = (this.readByte() & 0xFF);
            }
            while (length > 0) {
                // In chunked mode the first length is used as is, even when it is 254. Once a
                // length below 254 has been seen, a length of 254 is a marker and the length after
                // it is used instead. For example, FE 05, five bytes, FE 03, three bytes, 00 reads
                // 5 bytes, passes over the marker, reads 3 and returns 8.
                if (this.chunked) {
                    if (length == 254 && !firstChunk) {
                        if (this.session.encrypted) {
                            length = this.readB4();
                        }
                        else {
                            length = (this.readByte() & 0xFF);
                        }
                    }
                    if (length < 254) {
                        firstChunk = false;
                    }
                }
                // The buffer grows when the next chunk would reach or pass its end: arrays shorter
                // than 255 grow to exactly total + length, and larger ones to eight times their
                // size, keeping the existing bytes. For example, size 100 with total 0 and length
                // 120 gives 120, and size 300 with total 250 and length 100 gives 2400.
                if (total + length >= array[0].length) {
                    final byte[] grown = new byte[(array[0].length < 255) ? (total + length) : (array[0].length << 3)];
                    System.arraycopy(array[0], 0, grown, 0, array[0].length);
                    array[0] = grown;
                }
                int left = length;
                boolean done = false;
                // Copies as much of the chunk as this packet holds and loads the next packet until
                // the chunk is complete, so one chunk may span several packets.
                while (!done) {
                    final int count = (left < this.remaining) ? left : this.remaining;
                    System.arraycopy(this.buffer, this.position, array[0], total, count);
                    this.position += count;
                    total += count;
                    this.remaining -= count;
                    left -= count;
                    if (left == 0) {
                        done = true;
                    }
                    else {
                        this.readNextChunk();
                    }
                }
                // A zero length ends both the chunk list and the loop.
                if (this.session.encrypted) {
                    length = this.readB4();
                }
                else {
                    length = (this.readByte() & 0xFF);
                }
            }
            return total;
        }
        // These length bytes carry no data and yield -1 without touching array.
        if (length == 0 || length == 253 || length == 255) {
            return -1;
        }
        // The array is replaced without copying because the value has not been started yet; an
        // array that is already large enough is reused as it is.
        if (length > array[0].length) {
            array[0] = new byte[length];
        }
        if (length <= this.remaining) {
            System.arraycopy(this.buffer, this.position, array[0], total, length);
            this.position += length;
            this.remaining -= length;
            total += length;
        }
        else {
            System.arraycopy(this.buffer, this.position, array[0], total, this.remaining);
            this.position += this.remaining;
            total += this.remaining;
            // A single value is split at most once: the tail is copied from the next packet alone,
            // so it must fit there.
            final int rest = length - this.remaining;
            this.remaining = 0;
            this.readNextChunk();
            System.arraycopy(this.buffer, this.position, array[0], total, rest);
            this.position += rest;
            this.remaining -= rest;
            total += rest;
        }
        return length;
    }
    
    /**
     * Handles the same formats as readChunkedBytes but writes into dest starting at offset, with
     * no growth, so dest must have room for every chunk. Returns the number of bytes written, or
     * -1 for a length byte of 0, 253 or 255.
     */
    public int readChunkedBytesAt(final byte[] dest, final int offset, final int length) throws NetException, SQLException {
        int total = 0;
        int i;
        if (this.remaining >= 1) {
            i = (this.buffer[this.position++] & 0xFF);
            --this.remaining;
        }
        else {
            i = (this.readByte() & 0xFF);
        }
        if (i == 254) {
            boolean firstChunk = true;
            if (this.session.encrypted) {
                i = this.readB4();
            }
            else {
                i = (this.readByte() & 0xFF);
            }
            while (i > 0) {
                if (this.chunked) {
                    if (i == 254 && !firstChunk) {
                        if (this.session.encrypted) {
                            i = this.readB4();
                        }
                        else {
                            i = (this.readByte() & 0xFF);
                        }
                    }
                    if (i < 254) {
                        firstChunk = false;
                    }
                }
                int left = i;
                boolean done = false;
                while (!done) {
                    final int count = (left < this.remaining) ? left : this.remaining;
                    System.arraycopy(this.buffer, this.position, dest, total + offset, count);
                    this.position += count;
                    total += count;
                    this.remaining -= count;
                    left -= count;
                    if (left == 0) {
                        done = true;
                    }
                    else {
                        this.readNextChunk();
                    }
                }
                if (this.session.encrypted) {
                    i = this.readB4();
                }
                else {
                    i = (this.readByte() & 0xFF);
                }
            }
            return total;
        }
        // No data follows these length bytes, and nothing is written to dest.
        if (i == 0 || i == 253 || i == 255) {
            return -1;
        }
        // The single-value path counts into copied; total is still 0 here, so total + offset
        // equals offset.
        int copied = 0;
        if (i <= this.remaining) {
            System.arraycopy(this.buffer, this.position, dest, total + offset, i);
            this.position += i;
            this.remaining -= i;
            copied += i;
        }
        else {
            System.arraycopy(this.buffer, this.position, dest, total + offset, this.remaining);
            this.position += this.remaining;
            copied += this.remaining;
            final int rest = i - this.remaining;
            this.remaining = 0;
            this.readNextChunk();
            System.arraycopy(this.buffer, this.position, dest, copied + offset, rest);
            this.position += rest;
            this.remaining -= rest;
            copied += rest;
        }
        return copied;
    }
    
    /**
     * Returns a new array that holds the value exactly. capacity only sizes the first buffer for
     * the chunked form; that buffer grows eightfold when a chunk would pass its end and is trimmed
     * to the total at the end. A length byte of 0, 253 or 255 gives an empty array, and any other
     * single length gives an array of that size.
     */
    public byte[] readFixedBytes(int capacity) throws NetException, SQLException {
        byte[] array = null;
        int total = 0;
        int i;
        if (this.remaining >= 1) {
            i = (this.buffer[this.position++] & 0xFF);
            --this.remaining;
        }
        else {
            i = (this.readByte() & 0xFF);
        }
        // Only the chunked form uses capacity; the single form sizes its array from the length
        // byte.
        if (i == 254) {
            array = new byte[capacity];
            boolean firstChunk = true;
            if (this.session.encrypted) {
                i = this.readB4();
            }
            else {
                i = (this.readByte() & 0xFF);
            }
            while (i > 0) {
                if (this.chunked) {
                    if (i == 254 && !firstChunk) {
                        if (this.session.encrypted) {
                            i = this.readB4();
                        }
                        else {
                            i = (this.readByte() & 0xFF);
                        }
                    }
                    if (i < 254) {
                        firstChunk = false;
                    }
                }
                // Growth happens at most once per chunk. For example, capacity 100 with total 90
                // and a chunk of 20 becomes 800.
                if (total + i > capacity) {
                    final byte[] grown = new byte[capacity << 3];
                    System.arraycopy(array, 0, grown, 0, capacity);
                    capacity <<= 3;
                    array = grown;
                }
                int left = i;
                boolean done = false;
                while (!done) {
                    final int count = (left < this.remaining) ? left : this.remaining;
                    System.arraycopy(this.buffer, this.position, array, total, count);
                    this.position += count;
                    total += count;
                    this.remaining -= count;
                    left -= count;
                    if (left == 0) {
                        done = true;
                    }
                    else {
                        this.readNextChunk();
                    }
                }
                if (this.session.encrypted) {
                    i = this.readB4();
                }
                else {
                    i = (this.readByte() & 0xFF);
                }
            }
            // The trim copies only when the buffer was not filled exactly.
            if (array.length != total) {
                final byte[] trimmed = new byte[total];
                System.arraycopy(array, 0, trimmed, 0, total);
                array = trimmed;
            }
        }
        else if (i == 0 || i == 253 || i == 255) {
            array = new byte[0];
        }
        else {
            array = new byte[i];
            if (i <= this.remaining) {
                System.arraycopy(this.buffer, this.position, array, total, i);
                this.position += i;
                this.remaining -= i;
                total += i;
            }
            else {
                System.arraycopy(this.buffer, this.position, array, total, this.remaining);
                this.position += this.remaining;
                total += this.remaining;
                final int rest = i - this.remaining;
                this.remaining = 0;
                this.readNextChunk();
                System.arraycopy(this.buffer, this.position, array, total, rest);
                this.position += rest;
                this.remaining -= rest;
                total += rest;
            }
        }
        return array;
    }
    
    /**
     * Skips a value in the readChunkedBytes format: a single length skips that many bytes, 254
     * skips each chunk until a zero length, and 0, 253 and 255 skip nothing beyond the length
     * byte.
     */
    public void skipLengthBytes() throws NetException, SQLException {
        int length = this.readByte() & 0xFF;
        if (length != 0 && length != 253 && length != 255) {
            if (length == 254) {
                if (this.session.encrypted) {
                    length = this.readB4();
                }
                else {
                    length = (this.readByte() & 0xFF);
                }
                while (length > 0) {
                    // skipBytes crosses packets, so a chunk longer than what is left in the packet
                    // is handled.
                    this.skipBytes(length);
                    if (this.session.encrypted) {
                        length = this.readB4();
                    }
                    else {
                        length = (this.readByte() & 0xFF);
                    }
                }
            }
            else {
                this.skipBytes(length);
            }
        }
    }
    
    /**
     * Reads a readB4 length first. Zero returns the shared EMPTY_BYTES; any other length is passed
     * to readFixedBytes as its starting capacity, and the value itself follows with its own length
     * byte.
     */
    public byte[] readLengthBytes() throws NetException, SQLException {
        final int length = this.readB4();
        if (length == 0) {
            return PacketReader.EMPTY_BYTES;
        }
        return this.readFixedBytes(length);
    }
    
    /**
     * A readB4 of zero means nothing follows; any other value is followed by a value in the
     * skipLengthBytes format.
     */
    public void skipOptional() throws NetException, SQLException {
        if (this.readB4() != 0) {
            this.skipLengthBytes();
        }
    }
    
    /**
     * Cursors are cleared before loadPacket, so nothing from the old packet can be read. fetchNext
     * calls loadPacket without clearing them.
     */
    public void resetBuffer() throws NetException, SQLException {
        this.limit = 0;
        this.position = 0;
        this.remaining = 0;
        this.loadPacket();
    }
    
    public void fetchNext() throws NetException, SQLException {
        this.loadPacket();
    }
    
    /**
     * Drops the packets read ahead past the current one (the end-of-call flag 0x08 says replies
     * queued before it are void); the rest of the current packet stays readable.
     */
    public void discardPending() {
        // With limit set to position + remaining, readBytes sees only the unread part of the
        // current packet as available.
        this.limit = this.position + this.remaining;
    }
    
    // Reads packets until one carries data; packet type 12 aborts the current operation.
    protected void readNextChunk() throws NetException, SQLException {
        // loadPacket loads the next packet, and the first two bytes after it are skipped. A packet
        // with nothing beyond those two bytes is passed over and the following one is read.
        do {
            this.loadPacket();
            if (this.packetType == 12) {
                // The session's ciphers are reinitialised before the error is thrown.
                this.session.initCiphers();
                throw this.session.errors.createException(6078, "HY008");
            }
            this.position += 2;
            this.remaining -= 2;
        } while (this.remaining == 0);
    }
    
    /**
     * Writes a fixed 10-byte message straight to the socket, outside any encryption or checksum,
     * and flushes it. Any exception is swallowed and reported as false, which readFromStream
     * treats as a reason to stop retrying.
     */
    public boolean sendBreak() {
        final byte[] array = { 0, 10, 0, 0, 6, 0, 0, 0, 0, 0 };
        try {
            this.session.socket.getOutputStream().write(array);
            this.session.socket.getOutputStream().flush();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Streams a value in the readChunkedBytes format into lobSink instead of an array, passing the
     * running offset with each write so the sink receives consecutive positions. Nothing is
     * written for a length byte of 0, 253 or 255.
     */
    public void readIntoStream(long offset, final LobSink lobSink) throws NetException, SQLException {
        short length;
        if (this.remaining >= 1) {
            length = (short)(this.buffer[this.position++] & 0xFF);
            --this.remaining;
        }
        else {
            length = (short)(this.readByte() & 0xFF);
        }
        if (length == 0 || length == 253 || length == 255) {
            return;
        }
        if (length == 254) {
            boolean firstChunk = true;
            int chunk;
            if (this.session.encrypted) {
                chunk = this.readB4();
            }
            else {
                chunk = (this.readByte() & 0xFF);
            }
            while (chunk != 0) {
                if (this.chunked) {
                    if (chunk == 254 && !firstChunk) {
                        if (this.session.encrypted) {
                            chunk = this.readB4();
                        }
                        else {
                            chunk = (this.readByte() & 0xFF);
                        }
                    }
                    if (chunk < 254) {
                        firstChunk = false;
                    }
                }
                int left = chunk;
                // Each write covers the part of the chunk that is in the current packet. With a
                // chunk of 100 and remaining 40, the sink gets 40 bytes at offset, then 60 bytes
                // at offset + 40 from the next packet.
                while (left > 0) {
                    if (left <= this.remaining) {
                        lobSink.write(offset, this.buffer, this.position, left);
                        offset += left;
                        this.position += left;
                        this.remaining -= left;
                        left = 0;
                    }
                    else {
                        lobSink.write(offset, this.buffer, this.position, this.remaining);
                        offset += this.remaining;
                        left -= this.remaining;
                        this.position += this.remaining;
                        this.remaining = 0;
                        this.readNextChunk();
                    }
                }
                if (this.session.encrypted) {
                    chunk = this.readB4();
                    continue;
                }
                chunk = (this.readByte() & 0xFF);
            }
            return;
        }
        // A single value is split at most once, with the tail taken from the next packet alone.
        if (length <= this.remaining) {
            lobSink.write(offset, this.buffer, this.position, length);
            this.position += length;
            this.remaining -= length;
        }
        else {
            lobSink.write(offset, this.buffer, this.position, this.remaining);
            offset += this.remaining;
            this.position += this.remaining;
            final int rest = length - this.remaining;
            this.remaining = 0;
            this.readNextChunk();
            lobSink.write(offset, this.buffer, this.position, rest);
            this.position += rest;
            this.remaining -= rest;
        }
    }
    
    /**
     * Feeds a value in the readChunkedBytes format to chunkDecoder, which writes through the
     * converter's ConversionBuffer. decode returns the amount to advance offset by and reports in
     * consumed[0] how many buffer bytes it used; position and remaining then advance by that
     * count.
     */
    public void readDecodedChunks(final ChunkDecoder chunkDecoder, final CharacterConverter conversionState) throws Exception {
        final ConversionBuffer conversionBuffer = conversionState.getBuffer();
        // One-element array, so decode can hand back the consumed count alongside its return
        // value.
        final int[] consumed = new int[1];
        long offset = 0L;
        short length;
        if (this.remaining >= 1) {
            length = (short)(this.buffer[this.position++] & 0xFF);
            --this.remaining;
        }
        else {
            length = (short)(this.readByte() & 0xFF);
        }
        if (length == 0 || length == 253 || length == 255) {
            return;
        }
        if (length == 254) {
            boolean firstChunk = true;
            int chunk;
            if (this.session.encrypted) {
                chunk = this.readB4();
            }
            else {
                chunk = (this.readByte() & 0xFF);
            }
            while (chunk != 0) {
                if (this.chunked) {
                    if (chunk == 254 && !firstChunk) {
                        if (this.session.encrypted) {
                            chunk = this.readB4();
                        }
                        else {
                            chunk = (this.readByte() & 0xFF);
                        }
                    }
                    if (chunk < 254) {
                        firstChunk = false;
                    }
                }
                int left = chunk;
                while (left > 0) {
                    if (left <= this.remaining) {
                        offset += chunkDecoder.decode(offset, this.buffer, this.position, left, conversionBuffer, consumed);
                        this.position += consumed[0];
                        this.remaining -= consumed[0];
                        left = 0;
                    }
                    else {
                        // When the chunk runs past this packet, the packet's bytes go to decode,
                        // remaining is cleared and the next packet is loaded; left shrinks by what
                        // decode consumed.
                        offset += chunkDecoder.decode(offset, this.buffer, this.position, this.remaining, conversionBuffer, consumed);
                        left -= consumed[0];
                        this.position += consumed[0];
                        this.remaining = 0;
                        this.readNextChunk();
                    }
                }
                if (this.session.encrypted) {
                    chunk = this.readB4();
                    continue;
                }
                chunk = (this.readByte() & 0xFF);
            }
        }
        else if (length <= this.remaining) {
            offset += chunkDecoder.decode(offset, this.buffer, this.position, length, conversionBuffer, consumed);
            this.position += consumed[0];
            this.remaining -= consumed[0];
        }
        else {
            // A single value split over two packets is decoded in two calls; rest is the part
            // decode did not take from the first packet, and it is taken from the next packet
            // alone.
            offset += chunkDecoder.decode(offset, this.buffer, this.position, this.remaining, conversionBuffer, consumed);
            this.position += consumed[0];
            final int rest = length - consumed[0];
            this.remaining = 0;
            this.readNextChunk();
            offset += chunkDecoder.decode(offset, this.buffer, this.position, rest, conversionBuffer, consumed);
            this.position += consumed[0];
            this.remaining -= consumed[0];
        }
        // Ends the conversion with a flush whose last argument marks it as final, then hands the
        // buffer back to conversionState.
        conversionBuffer.flush(null, 0, 0, null, 0, 0, true);
        conversionState.release(conversionBuffer);
    }
    
    /**
     * Blocks until exactly length bytes are in dest from offset, looping over short reads, and
     * returns length. A read of 0 raises error 7004, while end of stream and any other IOException
     * raise NetException 1001.
     */
    public int readFromStream(final byte[] dest, int offset, final int length) throws NetException, SQLException {
        int read = 0;
        int total = 0;
        while (total < length) {
            try {
                read = this.input.read(dest, offset + total, length - total);
            }
            catch (InterruptedIOException ex) {
                // soTimeout stays -1 when the socket cannot report it, so the comparison below
                // then fails unless the configured timeout is also -1.
                int soTimeout = -1;
                try {
                    soTimeout = this.session.socket.getSoTimeout();
                }
                catch (Exception ex2) {}
                // A timeout that does not match the configured socketTimeout is raised as
                // SOCKETTIMEOUT instead of being retried.
                if (soTimeout != this.session.options.socketTimeout) {
                    throw new SQLException("SOCKETTIMEOUT");
                }
                // On the expected timeout, send a break and retry the read a limited number of times.
                boolean done = false;
                int attempts = 5;
                // Each pass sends a break and retries the read, and a further timeout repeats the
                // loop. attempts starts at 5, so at most five retries run; the pass after that, or
                // any failed sendBreak, throws NetException 1001.
                while (!done) {
                    if (this.sendBreak() && attempts > 0) {
                        try {
                            read = this.input.read(dest, offset + total, length - total);
                            done = true;
                        }
                        catch (InterruptedIOException ex3) {}
                        catch (IOException ex4) {
                            throw new NetException(1001);
                        }
                        --attempts;
                    }
                    else {
                        throw new NetException(1001);
                    }
                }
            }
            catch (IOException ex5) {
                throw new NetException(1001);
            }
            // A successful retry falls through to these checks with its own read count.
            if (read == 0) {
                throw this.session.errors.createException(7004);
            }
            if (read == -1) {
                throw new NetException(1001);
            }
            total += read;
        }
        return total;
    }
    
    // Reads one packet, decrypts it and verifies its checksum when those are enabled, and returns its length.
    final int readAndVerifyPacket(final byte[] packet, final int offset, final int bufferLength) throws NetException, SQLException {
        // The first two bytes give the packet length big-endian, header included; for example, 00
        // 2C is 44.
        this.readFromStream(packet, offset, 2);
        int packetLength = ((packet[offset] & 0xFF) << 8) + (packet[offset + 1] & 0xFF);
        // Lengths under 8, above bufferLength or running past the end of packet are rejected
        // before the body is read, so the second read stays within the array.
        if (packetLength < 8 || packetLength > bufferLength || offset + packetLength > packet.length) {
            throw new NetException(1001);
        }
        this.readFromStream(packet, offset + 2, packetLength - 2);
        // Byte 4 holds the packet type; decryption and the checksum cover the body from byte 10
        // on.
        this.packetType = packet[offset + 4];
        // Packets of 10 bytes or less, and an 11-byte packet of type 12, are returned as read,
        // with no decryption, checksum or header rewrite.
        if (packetLength <= 10 || (packetLength == 11 && this.packetType == 12)) {
            return packetLength;
        }
        // Decryption strips trailing bytes, so length ends up as the size of the header plus the
        // plaintext.
        if (this.session.encryptionAlgorithm != 0) {
            int length = packetLength;
            --length;
            // The last byte must be zero; any other value fails with error 7082.
            if (packet[offset + length] != 0) {
                throw this.session.errors.createException(7082, "HY008");
            }
            final int blockSize = this.session.encryptCipher.getBlockSize();
            if (blockSize > 0) {
                --length;
                // The byte before it holds the padding count plus one, so a value of 3 removes two
                // bytes after decryption. The count must be below the block size.
                byte padding = (byte)(packet[offset + length] - 1);
                if (padding >= blockSize) {
                    throw this.session.errors.createException(7082, "HY008");
                }
                // payloadLength covers bytes 10 up to, but not including, the padding byte. For
                // example, packetLength 44 leaves length 42 and a payload of 32.
                final int payloadLength = length - 10;
                // For a block size of 8 the payload must be a multiple of 8. For other sizes the
                // test likewise fails only when the payload is not a multiple of 8, since any
                // value with a low three bits set also has a low four bits set, so 24 passes and
                // 20 fails either way.
                if (blockSize == 8) {
                    if ((payloadLength & 0x7) > 0) {
                        throw this.session.errors.createException(7082, "HY008");
                    }
                }
                else if ((payloadLength & 0xF) > 0 && (payloadLength & 0x7) > 0) {
                    throw this.session.errors.createException(7082, "HY008");
                }
                try {
                    // Algorithms 12, 11 and 2 are decrypted one 8-byte block at a time with the
                    // chaining done here; any other algorithm with a block size decrypts the whole
                    // payload in a single doFinal call.
                    if (this.session.encryptionAlgorithm == 12 || this.session.encryptionAlgorithm == 11 || this.session.encryptionAlgorithm == 2) {
                        // Decrypts in place in 8-byte steps. Each ciphertext block is saved in
                        // cipherBlock before decryption, and the result is XORed with chainingVector.
                        // chainingVector then takes the saved ciphertext, so the chain carries into the
                        // next block and, as a session field, into the next packet.
                        for (int i = offset + 10; i < offset + length; i += 8) {
                            for (int j = 0; j < 8; ++j) {
                                this.session.cipherBlock[j] = packet[i + j];
                            }
                            this.session.decryptCipher.doFinal(packet, i, 8, packet, i);
                            for (int k = 0; k < 8; ++k) {
                                packet[i + k] ^= this.session.chainingVector[k];
                                this.session.chainingVector[k] = this.session.cipherBlock[k];
                            }
                        }
                    }
                    else {
                        this.session.decryptCipher.doFinal(packet, offset + 10, payloadLength, packet, offset + 10);
                    }
                }
                catch (Exception ex) {
                    // Any cipher failure becomes error 7088 carrying the cipher's message.
                    final String[] args = { ex.getMessage() };
                    throw this.session.errors.createException(7088, args);
                }
                // Drops the padding so that length marks the end of the plaintext; with a padding
                // byte of 3 and length 42 this gives 40.
                length -= padding;
            }
            else {
                // With no block size, a second trailing byte must also be zero; it is dropped and
                // the rest of the body is decrypted in place with update.
                --length;
                if (packet[offset + length] != 0) {
                    throw this.session.errors.createException(7082, "HY008");
                }
                try {
                    this.session.decryptCipher.update(packet, offset + 10, length - 10, packet, offset + 10);
                }
                catch (Exception ex2) {
                    final String[] args = { ex2.getMessage() };
                    throw this.session.errors.createException(7088, args);
                }
            }
            // From here on, packetLength and length mean the size without the stripped bytes.
            packetLength = length;
        }
        int length = packetLength;
        if (this.session.checksumAlgorithm != 0) {
            // In an unencrypted session, a type 6 packet of at least 11 bytes whose first body
            // byte is 222 is returned without a checksum check and without the header rewrite.
            if (this.session.encryptionAlgorithm == 0 && (packet[10 + offset] & 0xFF) == 222 && this.packetType == 6 && length >= 11) {
                return length;
            }
            // With encryptionAlgorithm 0 the trailing zero byte was not stripped above, so it is checked and
            // removed here.
            if (this.session.encryptionAlgorithm == 0) {
                --length;
                if (packet[offset + length] != 0) {
                    throw this.session.errors.createException(7082, "HY008");
                }
            }
            // The last checksumLength bytes hold the checksum, so the packet must hold the 10-byte
            // header plus at least that many bytes.
            if (length < 10 + this.session.checksumLength) {
                throw this.session.errors.createException(7082, "HY008");
            }
            length -= this.session.checksumLength;
            // The received checksum is saved before the next step overwrites those bytes in
            // packet.
            System.arraycopy(packet, offset + length, this.session.receivedChecksum, 0, this.session.checksumLength);
            try {
                // The checksum cipher's output for checksumLength bytes of ZERO_KEY is written
                // over the checksum slot. The digest then runs over the body plus that slot, and
                // its result must equal the saved checksum.
                this.session.receiveChecksumCipher.update(NetSession.ZERO_KEY, 0, this.session.checksumLength, packet, offset + length);
                this.session.receiveDigest.update(packet, offset + 10, length - 10 + this.session.checksumLength);
                this.session.receiveDigest.digest(this.session.computedChecksum, 0, this.session.computedChecksum.length);
            }
            catch (Exception ex3) {
                final String[] args = { ex3.getMessage() };
                throw this.session.errors.createException(7087, args);
            }
            // A mismatch is error 7082; cipher or digest failures above are error 7087.
            if (!Arrays.equals(this.session.receivedChecksum, this.session.computedChecksum)) {
                throw this.session.errors.createException(7082, "HY008");
            }
        }
        // Writes the trimmed length back into the two length bytes, so the header reports the size
        // of the header plus the verified plaintext; 44 trimmed to 40 stores 00 28.
        packet[offset] = (byte)(length >> 8);
        packet[offset + 1] = (byte)length;
        return length;
    }
    
    static {
        // Created once and shared by every instance and every caller of readLengthBytes.
        PacketReader.EMPTY_BYTES = new byte[0];
    }
}
