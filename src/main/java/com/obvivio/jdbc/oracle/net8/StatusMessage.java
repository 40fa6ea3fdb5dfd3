/*
 * Decodes the status reply that ends a call: rows affected, error code, cursor and fetch counters,
 * SQL opcode and type, the parts of a row id, the error position and, when the error code is
 * nonzero, the error text. The leading field depends on the connection's authVersion and
 * serverVersion, matching the layouts the request messages use. skipResults walks the same reply
 * on a buffered reader but keeps only lastFetchedRows and the error code it needs to skip the
 * trailing text. getRowId and getSqlState derive values from the fields read.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.RowIdValue;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class StatusMessage extends NetMessage
{
    private static String footprint = "$Revision: #2 $";
    public int rowsAffected = 0;
    public int errorCode = 0;
    public short cursorNumber = 0;
    public short retryCount = 0;
    public short lastFetchedRows = 0;
    public short flags1 = 0;
    public byte sqlOpcode = 0;
    public byte sqlFunction = 0;
    public short cursorFlags = 0;
    public short sqlFlags = 0;
    public byte warningFlag = 0;
    public byte sqlType = 0;
    /**
     * The row id parts are read as object number (four bytes), file number (unsigned two bytes),
     * block number (four bytes) and row number (unsigned two bytes), with locatorFlags read
     * between file and block; getRowId combines the four.
     */
    public long rowIdObjectNumber = 0;
    public long rowIdFileNumber = 0;
    public long locatorFlags = 0;
    public long rowIdBlockNumber = 0;
    public long rowIdRowNumber = 0;
    public int extraFlags = 0;
    public byte flags2 = 0;
    public byte flags3 = 0;
    public short extraCount = 0;
    public int errorPosition = 0;
    public String errorMessage;
    private OracleImplConnection connection;
    /**
     * The constructor sets it false; when true, read reuses the cached text for error code 1403
     * instead of decoding it again.
     */
    public boolean charConversion;
    public boolean needsCharConversion;

    /**
     * Holds the decoded text for error code 1403 across reads of this object.
     */
    String cachedMessage;

    public short getLastFetchedRows() {
        return lastFetchedRows;
    }

    public StatusMessage(OracleImplConnection connection) {
        cachedMessage = null;
        charConversion = false;
        super.messageType = 4;
        this.connection = connection;
    }

    @Override
    public void write(NetDataWriter writer) throws NetException
    {
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        // authVersion 0 with serverVersion at least 1000000000 starts with an extra four-byte
        // field, and authVersion 3 and up starts with a two-byte one. Other authVersion values and
        // older servers start with neither. Any leading field is discarded.
        if (connection.authVersion == 0) {
            if (connection.serverVersion >= 1000000000L) {
                reader.readB4();
            }
        }
        else if (connection.authVersion >= 3) {
            reader.readB2();
        }
        rowsAffected = reader.readB4();
        errorCode = reader.readB4();
        cursorNumber = reader.readB2();
        retryCount = reader.readB2();
        lastFetchedRows = reader.readB2();
        flags1 = reader.readB2();
        sqlOpcode = reader.readByte();
        sqlFunction = reader.readByte();
        cursorFlags = reader.readB2();
        sqlFlags = reader.readB2();
        warningFlag = reader.readByte();
        sqlType = reader.readByte();
        rowIdObjectNumber = reader.readB4Long();
        rowIdFileNumber = reader.readUB2();
        locatorFlags = reader.readByte();
        rowIdBlockNumber = reader.readB4Long();
        rowIdRowNumber = reader.readUB2();
        extraFlags = reader.readB4();
        flags2 = reader.readByte();
        flags3 = reader.readByte();
        extraCount = reader.readB2();
        errorPosition = reader.readB4();
        needsCharConversion = false;
        // needsCharConversion is reset on every read and set only when sqlType is 33 and sqlOpcode
        // is 24, 91, 94 or 97.
        if (sqlType == 33) {
            switch (sqlOpcode) {
                case 24:
                case 91:
                case 94:
                case 97:
                    needsCharConversion = true;
                    break;
            }
        }
        // Three variable sections follow and are discarded: a length-prefixed block present when
        // the four-byte indicator is nonzero, a counted list of two-byte values, and four signed
        // four-byte values present when the flag byte is nonzero. One more two-byte field precedes
        // the error text.
        if (reader.readB4() != 0) {
            reader.skipLengthBytes();
        }
        short count = reader.readB2();
        for (int j = 0; j < count; j++) {
            reader.skipB2();
        }
        if (reader.readByte() != 0) {
            for (int k = 0; k < 4; k++) {
                reader.skipSB4();
            }
        }
        reader.skipB2();
        // Error text follows only for a nonzero error code; with code 0, errorMessage keeps
        // whatever the previous read left.
        if (errorCode != 0) {
            // For code 1403 the incoming text is skipped only when charConversion is true and a
            // message is already cached. Otherwise it is decoded again and replaces the cache, and
            // either way errorMessage gets the cached text.
            if (errorCode == 1403) {
                if (cachedMessage == null || !charConversion) {
                    byte messageBytes[] = reader.readFixedBytes(1024);
                    cachedMessage = reader.getDefaultFormat().decode(messageBytes, 0, messageBytes.length);
                }
                else {
                    reader.skipLengthBytes();
                }
                errorMessage = cachedMessage;
            }
            else {
                // The reader's default converter decodes the bytes, so the text depends on the
                // character set the reader was set up with.
                byte messageBytes[] = reader.readFixedBytes(1024);
                errorMessage = reader.getDefaultFormat().decode(messageBytes, 0, messageBytes.length);
            }
        }
    }

    @Override
    public void skipResults(BufferedPacketReader reader)
            throws NetException, SQLException {
        // Uses the same leading-field rule as read; each skip call below must keep the width of
        // its field in step with read, or the rest of the reply is misparsed.
        if (connection.authVersion == 0) {
            if (connection.serverVersion >= 1000000000L) {
                reader.skipB4();
            }
        }
        else if (connection.authVersion >= 3) {
            reader.readB2();
        }
        reader.skipB4();
        // The error code is kept because it decides whether the trailing error text must be
        // skipped.
        int error = reader.readB4();
        reader.skipLenShort();
        reader.skipLenShort();
        // lastFetchedRows is the only field this method updates, so getLastFetchedRows still works
        // after a skip.
        lastFetchedRows = reader.readB2();
        reader.skipLenShort();
        reader.skipByte();
        reader.skipByte();
        reader.skipLenShort();
        reader.skipLenShort();
        reader.skipByte();
        reader.skipByte();
        reader.skipSB4();
        reader.skipUB2();
        reader.skipByte();
        reader.skipSB4();
        reader.skipUB2();
        reader.skipB4();
        reader.skipByte();
        reader.skipByte();
        reader.skipLenShort();
        reader.skipB4();
        if (reader.readB4() != 0) {
            reader.skipLengthBytes();
        }
        short count = reader.readB2();
        for (int k = 0; k < count; k++) {
            reader.skipB2();
        }
        if (reader.readByte() != 0) {
            for (int l = 0; l < 4; l++) {
                reader.skipSB4();
            }
        }
        reader.skipB2();
        if (error != 0) {
            reader.skipLengthBytes();
        }
    }

    public String getRowId() {
        // encodeRowId writes the four parts into an 18-byte array starting at offset 0; the String
        // is then built with the platform default charset.
        byte[] pieces = new byte[18];
        RowIdValue.encodeRowId(rowIdObjectNumber, rowIdFileNumber, rowIdBlockNumber, rowIdRowNumber, pieces, 0);
        return new String(pieces, 0, pieces.length);
    }

    public boolean isShiftJis() {
        // True only for error codes 932 and 942.
        if (errorCode == 932 || errorCode == 942) {
            return true;
        }
        return false;
    }

    /**
     * Maps errorCode to a five-character SQLSTATE, with several codes sharing a state. For
     * example, 1, 1400 and 2291 all give 23000 and 942 gives 42S02, while 0 and every unlisted
     * code give HY000.
     */
    public String getSqlState() {
        String defaultState = "HY000";
        String str;
        switch (errorCode) {
            case 1:
            case 1400:
            case 2291:
                str = "23000";
                break;

            case 256:
                str = "HYC00";
                break;

            case 604:
            case 1013:
                str = "HY008";
                break;

            case 900:
            case 903:
            case 911:
                str = "42000";
                break;

            case 904:
                str = "42S22";
                break;

            case 913:
            case 947:
                str = "21S01";
                break;

            case 942:
                str = "42S02";
                break;

            case 955:
                str = "42S01";
                break;

            case 1002:
                str = "HY010";
                break;

            case 1008:
                str = "07S01";
                break;

            case 1017:
                str = "28000";
                break;

            case 1033:
            case 1034:
            case 1035:
            case 1089:
            case 1090:
            case 2048:
                str = "08001";
                break;

            case 1418:
                str = "42S12";
                break;

            case 1426:
            case 1438:
                str = "22003";
                break;

            case 1430:
                str = "42S21";
                break;

            case 1465:
            case 1722:
                str = "22018";
                break;

            case 1476:
                str = "22012";
                break;

            case 1730:
                str = "21S02";
                break;

            default:
                str = "HY000";
                break;
        }
        return str;
    }
}
