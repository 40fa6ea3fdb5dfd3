/*
 * Wraps the raw bytes of a LOB locator and derives facts from its header bytes on demand: format
 * type, charset id, element size, and the offset and length of data held inline. Each derived
 * field starts at -1 and is computed and cached on first use, and getDataLength and getDataOffset
 * share one computeOffsets pass. writeTo and readFrom use the same field order, so a locator
 * written by one is restored by the other. A TemporaryLobHandle is built only when isSupported
 * accepts the bytes, and sendPacket sends a byte array as a request over the connection's
 * transport.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oracle.net8.ExecuteRequest;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.TemporaryLobHandle;

import java.sql.SQLException;

public class LobLocator {
    private static String footprint = "$Revision: #6 $";
    /**
     * Null unless a byte-array constructor found the bytes supported; the copy constructor shares
     * the source's handle.
     */
    public TemporaryLobHandle decoder;
    private byte[] data;
    /**
     * Count of valid bytes in data; the length-taking constructor lets it be smaller than the
     * array.
     */
    private int length;
    /**
     * When set, computeOffsets never looks for inline data, which leaves dataLength at 0.
     */
    private boolean skipParse;
    private boolean hasExtension;
    /**
     * formatType, charsetId and elementSize use -1 to mean not yet derived.
     */
    private int formatType;
    private int charsetId;
    private int elementSize;
    CharacterConverter converter;
    /**
     * Stays -1 until computeOffsets runs, which then leaves it at 0 or at the inline length.
     */
    private int dataLength;
    private int dataOffset;
    OracleImplConnection connection;

    LobLocator(final OracleImplConnection connection) {
        this.decoder = null;
        this.connection = connection;
    }

    /**
     * A zero-length source leaves data null here. All derived fields and the handle carry over,
     * but converter does not.
     */
    LobLocator(final LobLocator source) {
        this.decoder = null;
        this.length = source.length;
        if (this.length > 0) {
            this.data = new byte[this.length];
            System.arraycopy(source.data, 0, this.data, 0, this.length);
        }
        this.connection = source.connection;
        this.skipParse = source.skipParse;
        this.hasExtension = source.hasExtension;
        this.formatType = source.formatType;
        this.charsetId = source.charsetId;
        this.elementSize = source.elementSize;
        this.dataLength = source.dataLength;
        this.dataOffset = source.dataOffset;
        this.decoder = source.decoder;
    }

    LobLocator(final byte[] data, final boolean copy, final boolean hasExtension, final boolean skipParse, final OracleImplConnection connection) {
        this.decoder = null;
        this.length = data.length;
        // Without copy, or with an empty array, the caller's array is kept and shared.
        if (copy && this.length > 0) {
            this.data = new byte[this.length];
            System.arraycopy(data, 0, this.data, 0, this.length);
        }
        else {
            this.data = data;
        }
        this.connection = connection;
        this.hasExtension = hasExtension;
        this.skipParse = skipParse;
        this.dataLength = -1;
        this.dataOffset = -1;
        this.formatType = -1;
        this.charsetId = -1;
        this.elementSize = -1;
        // isSupported reads bytes 4 and 5, so data must hold at least six bytes.
        if (isSupported(data, connection.serverVersion)) {
            this.decoder = new TemporaryLobHandle(this.data, this.length);
        }
    }

    /**
     * Keeps the caller's array without copying, and only the first length bytes count.
     */
    LobLocator(final byte[] data, final int length, final boolean hasExtension, final boolean skipParse, final OracleImplConnection connection) {
        this.decoder = null;
        this.data = data;
        this.length = length;
        this.connection = connection;
        this.hasExtension = hasExtension;
        this.skipParse = skipParse;
        this.dataLength = -1;
        this.dataOffset = -1;
        this.formatType = -1;
        this.charsetId = -1;
        this.elementSize = -1;
        if (isSupported(data, connection.serverVersion)) {
            this.decoder = new TemporaryLobHandle(this.data, this.length);
        }
    }

    public boolean isChunked() {
        // True only when byte 7 is exactly 0x80, which is -128 as a signed byte.
        return this.data[7] == -128;
    }

    /**
     * Writes the header bytes, then the inline length and offset (derived here if needed), then
     * the extension values when hasExtension is set. This order must match readFrom.
     */
    public void writeTo(final PacketWriter packetWriter) throws SQLException {
        packetWriter.writeInt(this.length);
        packetWriter.writeBytes(this.data, 0, this.length);
        packetWriter.writeInt(this.getDataLength());
        packetWriter.writeInt(this.getDataOffset());
        packetWriter.writeBoolean(this.hasExtension);
        if (this.hasExtension) {
            packetWriter.writeInt(this.getFormatType());
            packetWriter.writeInt(this.getCharsetId());
            packetWriter.writeInt(this.getElementSize());
        }
    }

    public void readFrom(final ColumnMeta columnMeta) throws SQLException {
        this.length = columnMeta.readInt();
        // The old array is reused only when its size matches exactly.
        if (this.data == null || this.data.length != this.length) {
            this.data = new byte[this.length];
        }
        columnMeta.readBytes(this.data, 0, this.length);
        this.dataLength = columnMeta.readInt();
        this.dataOffset = columnMeta.readInt();
        // Without the extension flag the three derived fields go back to -1, though their getters
        // return 0 in that case anyway.
        if (columnMeta.readBoolean()) {
            this.hasExtension = true;
            this.formatType = columnMeta.readInt();
            this.charsetId = columnMeta.readInt();
            this.elementSize = columnMeta.readInt();
        }
        else {
            this.hasExtension = false;
            this.formatType = -1;
            this.charsetId = -1;
            this.elementSize = -1;
        }
    }

    final LobLocator copy() {
        return new LobLocator(this);
    }

    /**
     * Unlike the copy constructor this leaves decoder and converter untouched, and a zero-length
     * source keeps the old data array.
     */
    final void copyFrom(final LobLocator source) {
        this.length = source.length;
        if (this.length > 0) {
            this.data = new byte[this.length];
            System.arraycopy(source.data, 0, this.data, 0, this.length);
        }
        this.connection = source.connection;
        this.skipParse = source.skipParse;
        this.hasExtension = source.hasExtension;
        this.formatType = source.formatType;
        this.charsetId = source.charsetId;
        this.elementSize = source.elementSize;
        this.dataLength = source.dataLength;
        this.dataOffset = source.dataOffset;
    }

    /**
     * length is left unchanged and only the offsets are marked for recomputation; the other
     * derived fields keep their values.
     */
    final void setData(final byte[] data) {
        this.data = data;
        this.dataLength = -1;
        this.dataOffset = -1;
    }

    final byte[] getData() {
        return this.data;
    }

    final int getLength() {
        return this.length;
    }

    final int getDataLength() {
        // computeOffsets sets dataLength to at least 0, so it runs once per data. dataOffset may
        // stay -1 when computeOffsets returns early.
        if (this.dataLength == -1) {
            this.computeOffsets();
        }
        return this.dataLength;
    }

    final int getDataOffset() {
        if (this.dataLength == -1) {
            this.computeOffsets();
        }
        return this.dataOffset;
    }

    public CharacterConverter getConverter() {
        // For format type 4 this reads the charsetId field without deriving it, so call
        // getCharsetId first. For other formats it returns null unless converter was set.
        if (this.converter == null && this.formatType == 4) {
            if (this.charsetId == this.connection.charsetId2) {
                this.converter = this.connection.charset;
            }
            else {
                this.converter = this.connection.charSet;
            }
        }
        return this.converter;
    }

    /**
     * The charset id is a big-endian two-byte field, and bit 0 of byte 7 decides where it sits.
     */
    public int getCharsetId() {
        if (!this.hasExtension) {
            return 0;
        }
        if (this.charsetId == -1) {
            // For example, bytes 0x01 and 0x02 at positions 20 and 21 give 258.
            if ((this.data[7] & 0x1) == 0x1) {
                this.charsetId = ((this.data[20] & 0xff) << 8) + (this.data[21] & 0xff);
            }
            else {
                this.charsetId = ((this.data[32] & 0xff) << 8) + (this.data[33] & 0xff);
            }
        }
        return this.charsetId;
    }

    public void setCharsetId(final int charsetId) {
        this.charsetId = charsetId;
    }

    public int getFormatType() {
        if (!this.hasExtension) {
            return 0;
        }
        if (this.formatType == -1) {
            // Because bytes are sign-extended, this mask test holds exactly when byte 6 is
            // negative, that is, when its top bit is set; otherwise the format is 4.
            if ((this.data[6] & 0xFFFFFF80) == 0xFFFFFF80) {
                // The two listed server versions choose by protocolFlags. Other versions below
                // 1000000000 get 3, and newer ones choose by bit 0x40 of byte 7.
                if (this.connection.serverVersion == 801070000L || this.connection.serverVersion == 801060000L) {
                    if (this.connection.protocolFlags == 256) {
                        this.formatType = 1;
                    }
                    else {
                        this.formatType = 2;
                    }
                }
                else if (this.connection.serverVersion < 1000000000L) {
                    this.formatType = 3;
                }
                else if ((this.data[7] & 0x40) == 0x40) {
                    this.formatType = 1;
                }
                else {
                    this.formatType = 2;
                }
            }
            else {
                this.formatType = 4;
            }
        }
        return this.formatType;
    }

    public int getElementSize() {
        if (!this.hasExtension) {
            return 0;
        }
        // The size is derived once and then returned from the cached field.
        if (this.elementSize == -1) {
            // Reads the formatType and charsetId fields without deriving them, so underived values
            // fall through to size 2. This also replaces converter.
            if (this.formatType == 4) {
                if (this.charsetId == this.connection.charsetId2) {
                    this.converter = this.connection.charset;
                }
                else {
                    this.converter = this.connection.charSet;
                }
                this.elementSize = this.converter.getMaxBytesPerChar();
            }
            else if (this.formatType == 3) {
                this.elementSize = 3;
            }
            else {
                this.elementSize = 2;
            }
        }
        return this.elementSize;
    }

    protected void computeOffsets() {
        // Starting from 0 means each early return leaves a computed length rather than -1.
        this.dataLength = 0;
        // For format 4, inline data is looked for only when the charset matches one of the
        // connection's two ids.
        if (this.getFormatType() == 4) {
            this.getCharsetId();
            if (this.charsetId != this.connection.charsetId && this.charsetId != this.connection.charsetId2) {
                return;
            }
        }
        if (this.skipParse) {
            return;
        }
        // Locators of 86 bytes or fewer carry no inline data.
        if (this.length <= 86) {
            return;
        }
        // position of the two-byte length field that precedes the inline data
        int lengthOffset;
        if (this.isChunked()) {
            // In the chunked form byte 92 decides the layout: 33 means no inline data, 0 puts the
            // length at 93, and anything else puts it at 94. Data starts two bytes after the
            // length field.
            final byte marker = this.data[92];
            if (marker == 33) {
                return;
            }
            if (marker == 0) {
                lengthOffset = 93;
            }
            else {
                lengthOffset = 94;
            }
            this.dataOffset = lengthOffset + 2;
        }
        else {
            // The unchunked form has fixed positions, with the length at 94 and the data marker at
            // 101.
            lengthOffset = 94;
            this.dataOffset = 101;
        }
        // The byte at dataOffset must be 1 for inline data to count as present.
        if (this.data[this.dataOffset] != 1) {
            return;
        }
        final int encodedLength = (this.data[lengthOffset] << 8) + (this.data[lengthOffset + 1] & 0xFF);
        // The encoded length is accepted only when it matches the bytes after the marker. For
        // example, unchunked with length 120 and dataOffset 101, the field must read 18 (120 - 101
        // - 1).
        if (encodedLength == this.length - this.dataOffset - 1) {
            this.dataLength = encodedLength;
        }
    }

    /**
     * Rejects bytes with bit 0x4 of byte 5 set. Servers below 1100000000 then accept, and newer
     * ones also need bit 0x80 of byte 4.
     */
    public static boolean isSupported(final byte[] array, final long serverVersion) {
        if ((array[5] & 0x4) == 0x4) {
            return false;
        }
        if (serverVersion < 1100000000L) {
            return true;
        }
        if ((array[4] & 0x80) != 0x80) {
            return false;
        }
        return true;
    }

    /**
     * Fills the connection's reusable LOB request with code 273 and the whole array. It then sends
     * the request, flushes, reads the response header and lets the connection parse the reply into
     * its LOB response object, in that order.
     */
    public static void sendPacket(final byte[] array, final OracleImplConnection oracleImplConnection) {
        final ExecuteRequest request = oracleImplConnection.getLobRequest();
        final StatusMessage response = oracleImplConnection.getLobResponse();
        request.init(273, oracleImplConnection, array, array.length);
        final RequestHandler requestHandler = oracleImplConnection.transport;
        try {
            requestHandler.sendRequest(request);
            requestHandler.flushIfPending();
            requestHandler.readResponseHeader();
            oracleImplConnection.processResponseInto(request, response);
        }
        catch (SQLException ex) {}
    }
}
