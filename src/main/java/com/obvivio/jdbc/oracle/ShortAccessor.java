package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * The <code>ShortAccessor</code> reads and stores a 16-bit integer.
 *
 */

public class ShortAccessor 
extends RawColumnData 
implements FetchTarget
{
	/**
	 * The revision string.
	 */
	private static String footprint = "$Revision: #1 $";

	NetOperation handler;
	
	/**
	 * Initializes a new instance of the ShortAccessor class.
	 *
	 * @param	session the session the column belongs to.
	 * @param	column a full column descriptor.
	 */
	
	public ShortAccessor(OracleImplConnection session, ColumnDescriptor column) {
		
		super(session.connection, 168, 2);
		
	}	
	
	/**
	 * Sets the target of a reader.
	 *
	 * @param	handler the next reader on the stack.
	 */
	
	public void setTarget(NetOperation handler) {
		this.handler = handler;
	}
	
	/**
	 * Reads a value from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readValue(PacketReader reader)
	throws NetException, SQLException {

		length = reader.readChunkedBytesAt(data, 0, data.length);
		
		handler.execute(reader);
		
		isNull = length < 0;
		
	}
	
	/**
	 * Reads next row from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readNext(PacketReader reader)
	throws NetException, SQLException {
		this.readValue(reader);
	}
	
	public void readFrom(NetStream data, int length) 
	throws NetException, SQLException {
		
		data.readBytes(this.data, 0, length);
		
		this.length = length;
		isNull = this.length < 0;
	}
	
	/**
	 * Writes the value.
	 *
	 * @param	reader the packet reader.
	 */
	
	public void skipValue(BufferedPacketReader reader)
	throws NetException, SQLException {
		
		reader.skipLengthBytes();
		
		handler.execute(reader);
		
	}	
	
	/**
	 * Resets the column accessor.
	 */
	
	public void reset()
	{
	}

	
	/**
	 * Retrieves the value as a short integer.
	 *
	 * @param	context the conversion context.
	 * @return	value as a short integer.
	 * @throws	SQLException if the value cannot be converted.
	 */
	
	@Override
	public short getShort(ConversionContext context)
	throws SQLException {
		
		return (isNull ? (short)0
			: (length == 1 ? (short)(data[0] >= 0 ? data[0] : 256 + data[0])
				: (short)((short)((short)(data[0] >= 0 ? data[0] : 256 + data[0]) << 8) +
					(short)(data[1] >= 0 ? data[1] : 256 + data[1]))));
		
	}

}
