/*
 * Character LOB backed by a server locator. Short values travel inline in the locator and are
 * decoded once into charBuffer; otherwise length, read, write, truncate and search are sent as LOB
 * requests on the connection's shared transport. decodeChars and writeChunk translate between
 * chars and bytes according to the locator's format type: 1 and 2 as UTF-16, 3 as tagged units,
 * and 4 by charset id or converter. Cached lengths are dropped after every write or truncate, so
 * the next length() or read() consults the locator or server again. The BindContext constructor
 * creates a temporary LOB on the server and fills it from a string or LobSource.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.AbstractLob;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.LobSource;
import com.obvivio.jdbc.oracle.net8.ExecuteRequest;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oracle.net8.RowDataMessage;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.StringAccess;
import com.obvivio.oracleutil.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.SQLException;

public class OracleClob extends AbstractLob
{
    private static String footprint = "$Revision: #7 $";
    
    private OracleImplConnection connection;
    public LobLocator locator;
    private BindValuePool bindPool = null;
    boolean open = false;
    /**
     * lengthKnown guards totalLength, which caches a length written by the constructor or fetched
     * from the server.
     */
    private boolean lengthKnown = false;
    private long totalLength = 0;
    /**
     * charBuffer holds the decoded inline value; inlineLength is -1 before decoding, 0 when the
     * locator has no inline data, and otherwise the inline char count.
     */
    private char [] charBuffer;
    private int inlineLength;
    
    /**
     * Wraps a locator the caller already has; inline data is decoded lazily on the first length()
     * or read().
     */
    public OracleClob(LobLocator locator, OracleImplConnection connection) throws SQLException
    {
        super (connection.exceptions);
        open = true;
        this.connection = connection;
        lengthKnown = false;
        this.locator = locator;
        inlineLength = -1;
    }
    
    
    /**
     * Reuses this object for another locator. Setting inlineLength back to -1 makes the next length() or
     * read() decode the new locator's inline data.
     */
    final void reset(LobLocator locator) throws SQLException
    {
        open = true;
        lengthKnown = false;
        this.locator.copyFrom(locator);
        inlineLength = -1;
    }
    
    /**
     * Decodes the locator's inline bytes, starting one past getDataOffset(), into a fresh
     * charBuffer sized to the byte count. A locator without inline data leaves inlineLength 0, so
     * later calls go to the server.
     */
    protected void fillBuffer() throws SQLException
    {
        inlineLength = 0;
        charBuffer = null;
        if (locator.getDataLength() > 0)
        {
            charBuffer = new char [locator.getDataLength()];
            inlineLength = decodeChars (charBuffer, 0,
                    locator.getData(), locator.getDataOffset() + 1,
                    locator.getDataLength());
        }
    }
    
    
    /**
     * Returns the number of chars written at chars[charOffset]. A byteCount of 0, or a format type
     * outside 1 to 4, returns 0.
     */
    private final int decodeChars (char [] chars, int charOffset, byte [] bytes, int byteOffset, int byteCount) throws SQLException
    {
        int count = 0;
        
        if (byteCount > 0)
        {
            switch (locator.getFormatType())
            {
                case 1:
                    // UTF-16 formats yield one char per two bytes, so count is byteCount / 2; for
                    // example, 10 bytes give 5 chars.
                    StringUtil.decodeUtf16LE (bytes, byteOffset, chars, charOffset, byteCount);
                    count = byteCount / 2;
                    break;
                case 2:
                    StringUtil.decodeUtf16BE (bytes, byteOffset, chars, charOffset, byteCount);
                    count = byteCount / 2;
                    break;
                case 3:
                    // Each unit starts with a tag: 0 gives a NUL char, 1 one zero-extended byte,
                    // and 2 a big-endian char from the next two bytes, while other tags are
                    // skipped alone. For example, bytes 1, 0x41, 2, 0x00, 0x42 decode to "AB" with
                    // count 2.
                    int point = 0, endindex = byteOffset + byteCount;
                    while (byteOffset < endindex)
                        switch (bytes [byteOffset++])
                        {
                            case 0:
                                chars [charOffset + point++] = 0;
                                break;
                            case 1:
                                chars [charOffset + point++] = (char)(bytes [byteOffset++] & 0xff);
                                break;
                            case 2:
                                try
                                {
                                    chars [charOffset + point++] = (char)((bytes [byteOffset++] & 0xff) << 8 | (bytes [byteOffset++] & 0xff));
                                }
                                catch (ArrayIndexOutOfBoundsException ex)
                                {
                                    System.out.println("Hello");
                                }
                                break;
                            default:
                        }
                    count = point;
                    break;
                case 4:
                    // Charset id 2000 decodes as UTF-16BE and id 31 as Latin-1 (one char per
                    // byte). Any other id goes to the locator's converter, and its failures become
                    // SQLExceptions.
                    if (locator.getCharsetId() == 2000)
                    {
                        StringUtil.decodeUtf16BE (bytes, byteOffset, chars, charOffset, byteCount);
                        count = byteCount / 2;
                    }
                    else if (locator.getCharsetId() == 31)
                    {
                        StringUtil.decodeLatin1 (bytes, byteOffset, chars, charOffset, byteCount);
                        count = byteCount;
                    }
                    else
                        try
                        {
                            count = locator.getConverter().decode (bytes, byteOffset, byteCount, chars, charOffset);                         
                        }
                        catch (Exception ex)
                        {
                            throw connection.exceptions.createException (ex);
                        }
                    break;
            }
            // Round-trip the decoded text through the connection's charset converter
            // unless the locator uses format 4.
            if (locator.getFormatType() != 4 && connection.reconvertUcs2ClobData)
            {
                CharacterConverter converter = connection.charSet;
                try
                {
                    byte [] encoded = converter.encode (chars, charOffset, count);
                    converter.decode (encoded, 0, encoded.length, chars, charOffset);
                }
                catch (Exception e) {}
            }
        }
        return count;
    }
    
    /**
     * Creates a temporary LOB with operation 272, then writes the initial value from offset 1. A
     * non-null string is sent as one chunk, with colData as its pre-encoded bytes for format 4;
     * otherwise the LobSource is read through a Reader chunk by chunk.
     */
    public OracleClob (BindContext parent, LobSource source, int language, boolean narrow, String string, byte [] colData) throws SQLException
    {
        super (parent.errors);
        this.connection = parent.connection;
        RequestHandler requestHandler = connection.transport;
        byte [] locatorBytes = new byte [86];
        locatorBytes [1] = 84;
        ExecuteRequest lobRequest = connection.getLobRequest();
        lobRequest.init (272, connection, null, 0);
        lobRequest.data = locatorBytes;
        lobRequest.dataLength = locatorBytes.length;
        if (narrow) lobRequest.offset = 2;
        else lobRequest.offset = 1;
        lobRequest.count = 112;
        lobRequest.rowCount = 10;
        lobRequest.describe = true;
        lobRequest.lastValue = 10;
        lobRequest.returnFlag = true;
        // language is sent as the request options and also stored as the locator's charset id,
        // which steers encoding in writeChunk and indexOf.
        lobRequest.options = (short)language;
        lobRequest.indexes = new int[1];
        lobRequest.indexes[0] = 0;
        requestHandler.sendRequest (lobRequest);
        requestHandler.flushIfPending();
        requestHandler.readResponseHeader();
        StatusMessage response = connection.getLobResponse();
        connection.processResponseInto (lobRequest, response);
        // A creation error is thrown before any locator is built, so nothing is written.
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        // The server returns the new locator in lobRequest.data.
        locator = new LobLocator (lobRequest.data, false, true, false, connection);
        locator.setCharsetId (language);
        // written is the next one-based write offset, so totalLength is written - 1; a 5-char
        // string leaves written 6 and totalLength 5.
        long written = 1;
        // An empty string writes nothing and leaves lengthKnown false, so length() will ask the
        // server.
        if (string != null)
        if (string.length() == 0) ; // nothing to write for an empty string
        else
        {
            writeChunk (written, StringAccess.getChars (string), StringAccess.getOffset (string), string.length(), colData);
            written += string.length();
            totalLength = written - 1;
            lengthKnown = true;
        }
        else
        {
            int type = source.getType();
            Reader reader;
            // Clob, string, character and ASCII stream, byte, blob and array sources are streamed
            // through getReader; any other type is turned into one String first and read back
            // through a StringReader.
            if (type == DataValue.TYPE_CLOB || type == DataValue.TYPE_STRING || type == DataValue.TYPE_CHARACTER_STREAM ||
                type == DataValue.TYPE_BYTE || type == DataValue.TYPE_ASCII_STREAM || type == DataValue.TYPE_BLOB || type == DataValue.TYPE_ARRAY)
                reader = source.getReader (-1, connection.connection, connection.exceptions);
            else
                reader = new StringReader (source.getString (-1, connection.exceptions));
            
            int count;
            char [] chars = connection.getCharWorkBuffer();
            // Each chunk read into the connection's shared char buffer is written at the current
            // offset; the loop ends when read returns 0 or -1.
            try { while ((count = reader.read (chars)) > 0) { writeChunk (written, chars, 0, count, null); written += count; } }
            catch (IOException ex) { throw connection.exceptions.createException (ex); }
        
            lengthKnown = true;
            totalLength = written - 1;
        }
    }
    
    @Override
    public long getChunkSize() { return connection.maxBufferSize; }
    
    @Override
    public boolean isValid() { return true; }
    
    /**
     * Calls dbms_lob.instr on the server with the locator, the pattern, the start offset and
     * occurrence 1. The pattern is encoded as UTF-16BE for charset id 2000 and in the connection
     * charset otherwise. A server result of 0 is returned as -1, and any failure is wrapped by the
     * exception factory.
     */
    @Override
    public long indexOf(String substring, long offset) throws SQLException
    {
        long result=-1;
        try (CallableStatement call = connection.connection.prepareCall ("{?=call dbms_lob.instr(?, ?, ?, ?)}"))
        {
            call.registerOutParameter (1, java.sql.Types.INTEGER);
            call.setObject (2, locator.getData(), 12345);
            
            byte [] buffer;
            if (locator.getCharsetId() == 2000)
                buffer = substring.getBytes("UTF-16BE");
            else
                buffer = connection.charSet.encode(substring);
            // Only the first 4096 encoded bytes are searched; a 3000-char pattern in UTF-16BE is
            // 6000 bytes and is cut to 4096.
            if (buffer.length > 4096)
            {
                byte [] limited = new byte [4096];
                System.arraycopy (buffer, 0, limited, 0, 4096);
                buffer = limited;
            }
            
            call.setObject (3, buffer, 998);
            call.setInt (4, (int)offset);
            call.setInt (5, 1);
            call.execute();
            result = call.getLong (1);
        }
        catch (Exception ex) { throw connection.exceptions.createException (ex); }
        
        return result == 0 ? -1 : result;
    }
    
    /**
     * Checks in order: inline data (decoded on first use), the cached length, and then operation 1
     * on the server, whose lastValue stays cached until the next write or truncate.
     */
    @Override
    public long length() throws SQLException
    {
        if (inlineLength == -1)
            fillBuffer();
        
        if (inlineLength > 0)
            return inlineLength;
        
        if (lengthKnown) return totalLength;
        
        RequestHandler requestHandler = connection.transport;
        ExecuteRequest lobRequest = connection.getLobRequest();
        lobRequest.init (1, connection,
                        locator.getData(), locator.getLength());
        requestHandler.sendRequest (lobRequest);
        requestHandler.flushIfPending();
        requestHandler.readResponseHeader();
        StatusMessage response = connection.getLobResponse();
        connection.processResponseInto (lobRequest, response);
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        totalLength = lobRequest.lastValue;
        lengthKnown = true;
        return totalLength;
    }
    
    /**
     * Releases the locator's temporary decoder under the connection's lock, only while open is
     * still set; open is then cleared, so later calls do nothing.
     */
    @Override
    public void close() throws SQLException
    {
        if (open)
        {
            if (null != locator.decoder)
                synchronized (connection.connection)
                {
                    connection.releaseTemporary (locator.decoder);
                }
            open = false;
        }
    }
    
    /**
     * Inline values are copied straight from charBuffer, and length is returned as given.
     * Otherwise operation 2 requests length chars from offset, the reply bytes are collected in
     * the connection's shared byte buffer, and decodeChars converts them and returns the decoded
     * count.
     */
    @Override
    public int read(char [] b, int index, long offset, int length) throws SQLException
    {
        // LOB offsets are one-based.
        if (inlineLength == -1)
            fillBuffer();
        
        if (inlineLength > 0)
        {
            // Offset 1 maps to charBuffer[0]; offset 3 with length 2 copies charBuffer[2] and
            // charBuffer[3].
            System.arraycopy (charBuffer, (int) offset-1, b, index, length);
            return length;
        }
        
        
        RequestHandler requestHandler = connection.transport;
        ExecuteRequest lobRequest = connection.getLobRequest();
        // init (operation, connection, data, size)
        lobRequest.init (2, connection,
                locator.getData(),
                locator.getLength());
        lobRequest.describe = true;
        lobRequest.lastValue = length;
        lobRequest.offset = offset;
        requestHandler.sendRequest (lobRequest);
        requestHandler.flushIfPending();
        requestHandler.readResponseHeader();
        StatusMessage response = connection.getLobResponse();
        
        // The message type byte is read before response processing; data bytes are read into temp
        // only when it is 14, and otherwise read stays 0.
        int comType = requestHandler.readByte();
        int read = 0;
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        
        byte [] temp = connection.buffer;
        // The shared buffer grows to length times the element size, rounded up to a multiple of
        // 1024, and is kept on the connection; 1000 chars of 2-byte elements need 2000 bytes and
        // get 2048.
        if (temp.length < length * locator.getElementSize())
        {
            temp = new byte [(length * locator.getElementSize() + 1023) & ~1023];
            connection.buffer = temp;
        }
        if (comType == 14)
        {
            try
            {
                // With nothing left in the current packet, the data comes as segments whose
                // headers carry a type byte and a big-endian length; each segment is appended at
                // temp[read] until one of type 3 ends the loop. Otherwise chunked bytes are read
                // from the current position.
                if (requestHandler.reader.remaining == 0)
                {
                    // read data segments until the last one (type 3)
                    boolean finished = false;
                    int seglen;
                    while (!finished)
                    {
                        requestHandler.reader.skipByte();
                        int segtype = requestHandler.reader.readByte();
                        if (segtype == 3) finished = true;
                        requestHandler.reader.skipBytes (2);
                        seglen = requestHandler.reader.readBigEndianShort();
                        
                        requestHandler.reader.skipBytes (requestHandler.reader.remaining);
                        requestHandler.reader.readBytes (temp, read, seglen);
                        read += seglen;
                    }
                    requestHandler.reader.remaining = 0;
                }
                else read = requestHandler.reader.readChunkedBytesAt (temp, 0, length);
            }
            catch (NetException ne) { throw super.errors.createException (ne); }
        }
        // The status after the data is processed only once the bytes are consumed; a nonzero
        // errorCode there discards them and raises 6001.
        connection.processResponseInto (lobRequest, response);
        
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        
        return decodeChars (b, index, temp, 0, read);
    }
    
    /**
     * Sends operation 32 with the new length; the server's updated locator replaces the old data,
     * and both cached lengths are cleared so they are fetched again.
     */
    @Override
    public void truncate(long length) throws SQLException
    {
        RequestHandler requestHandler = connection.transport;
        ExecuteRequest lobRequest = connection.getLobRequest();
        lobRequest.init (32, connection,
                locator.getData(),
                locator.getLength());
        lobRequest.describe = true;
        lobRequest.lastValue = length;
        requestHandler.sendRequest (lobRequest);
        requestHandler.flushIfPending();
        requestHandler.readResponseHeader();
        StatusMessage response = connection.getLobResponse();
        connection.processResponseInto (lobRequest, response);
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        locator.setData (lobRequest.data);
        lengthKnown = false;
        inlineLength = -1;
    }
    
    
    /**
     * Encodes size chars by the locator's format and sends operation 64 at the one-based offset
     * written. The bytes then go either as raw chunked packets or as one bind value in a row-data
     * message. The locator is updated from the reply, cached lengths are dropped, and the server's
     * lastValue is returned cast to int.
     */
    public int writeChunk (long written, char [] buffer, int offset, int size, byte [] colData) throws SQLException
    {
        byte [] converted = null;
        switch (locator.getFormatType())
        {
            case 1:
                converted = StringUtil.encodeUtf16LE (buffer, offset, size);
                break;
            case 2:
                converted = StringUtil.encodeUtf16BE (buffer, offset, size);
                break;
            case 3:
                // Every char becomes tag 2 followed by its high and low byte, matching the tag-2
                // case in decodeChars; "A" becomes 2, 0x00, 0x41, so size chars take size * 3
                // bytes.
                converted = new byte [size * 3];
                int index = 0;
                for (int loop = 0; loop < size; loop++)
                {
                    converted [index++] = 2;
                    converted [index++] = (byte)((buffer [offset] >> 8) & 0xff);
                    converted [index++] = (byte)(buffer [offset] & 0xff);
                    offset++;
                }
                break;
            case 4:
                // Format 4 uses UTF-16BE for charset id 2000; for other ids it uses the connection
                // charset unless colData already holds the encoded bytes.
                if (locator.getCharsetId() == 2000)
                    converted = StringUtil.encodeUtf16BE (buffer, offset, size);
                else if (colData == null)
                {
                    CharacterConverter converter = connection.charSet;
                    try { converted = converter.encode (buffer, offset, size); }
                    catch (NetException ne) { throw connection.exceptions.createException (ne); }
                }
                else // caller supplied the encoded bytes
                {
                    converted = colData;
                }
                break;
        }
        
        RequestHandler requestHandler = connection.transport;
        ExecuteRequest lobRequest = connection.getLobRequest();
        lobRequest.init (64, connection,
                locator.getData(),
                locator.getLength());
        lobRequest.describe = true;
        lobRequest.lastValue = size;
        lobRequest.offset = written;
        requestHandler.sendRequest (lobRequest);
        
        // One pool serves this LOB for its lifetime and is reset before each chunk, so the
        // acquired BindValue carries only this chunk's bytes.
        if (this.bindPool == null)
            this.bindPool = new BindValuePool();
        else
            this.bindPool.reset();
        
        // Packet mode with a chunked locator writes marker byte 0x0E, then pieces of at most 8060
        // bytes, each behind the 72-byte header cached on the connection.
        if (connection.packetMode && locator.isChunked())
        {
            try
            {
                requestHandler.writer.writeByte((byte)0x0E);
                requestHandler.flushIfPending();
                if (connection.extraPacket == null)
                {
                    connection.extraPacket = new byte [72];
                    connection.extraPacket[1] = 72;
                    connection.extraPacket[4] = 15;
                }
                int pos, len, max = 8060;
                for (pos = 0; pos < converted.length;)
                {
                    // Header byte 11 is 2 when more pieces follow and 3 for the last, and bytes
                    // 14-15 and 20-21 hold the piece length big-endian; 10000 bytes go as 8060
                    // with flag 2, then 1940 with flag 3.
                    if (converted.length - pos > max)
                    {
                        len = max;
                        connection.extraPacket[11] = 2;
                    }
                    else
                    {
                        len = converted.length - pos;
                        connection.extraPacket[11] = 3;
                    }
                    connection.extraPacket[14] =
                    connection.extraPacket[20] = (byte)(len >> 8);
                    connection.extraPacket[15] =
                    connection.extraPacket[21] = (byte)len;
                    
                    requestHandler.writer.out.write (connection.extraPacket, 0, connection.extraPacket.length);
                    requestHandler.writer.out.write (converted, pos, len);
                    pos += len;
                }
            }
            catch (Exception ex)
            {
                throw connection.exceptions.createException (ex);
            }
        }
        else
        {
            // In the other path, the bytes travel as a single bind value of type 23 in the
            // row-data message from cursor state 14.
            BindValue bindValue = bindPool.acquire(); 
            bindValue.configure (23, 0, 0, 0, 0, 0, null, connection.charSet);
            bindValue.buffer = converted;
            bindValue.length = converted.length;
            bindValue.flags = 32;
            
            RowDataMessage rowData = connection.getCursorState (14);
            rowData.setRowData (bindPool);
            requestHandler.sendRequest (rowData);
            requestHandler.flushIfPending();
        }
        
        // Both paths end by reading the one reply to the write request sent above.
        requestHandler.readResponseHeader();
        StatusMessage response = connection.getLobResponse();
        connection.processResponseInto (lobRequest, response);
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw connection.exceptions.createException (6001, args, response.getSqlState(), response.errorCode);
        }
        locator.setData (lobRequest.data);
        lengthKnown = false;
        inlineLength = -1;
        return (int)lobRequest.lastValue;
    }

    /**
     * Public write path; it never passes pre-encoded bytes, so format 4 always encodes here.
     */
    @Override
    public int write(long written, char [] buffer, int offset, int size) throws SQLException
    {
        return writeChunk (written, buffer, offset, size, null);
    }
}
