package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.RawColumnData;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * The <code>RawAccessor</code> class reads and stores
 * raw byte values.
 *
 */

public class RawAccessor 
extends RawColumnData 
implements FetchTarget
{
	/**
	 * The revision string.
	 */
	private static String footprint = "$Revision: #1 $";
	
	NetOperation handler;
	byte[][] chunks = new byte[1][];
	
	/**
	 * Initializes a new instance of the RawAccessor class.
	 *
	 * @param	session the session the accessor is tied to.
	 * @param	descriptor descriptor for the column this 
	 * accessor represents.
	 * @param	length the size of the value buffer.
	 */
	
	public RawAccessor(OracleImplConnection session, ColumnDescriptor descriptor, int length) {
		
		super(session.connection, 162, length);
		
	}	
	
	public RawAccessor(RawAccessor accessor){
		super(accessor.connection, accessor.typeCode, accessor.data.length);
		this.length= accessor.length;
		if(this.length > 0)
			System.arraycopy(accessor.data, 0, this.data,0, accessor.length);
		this.isNull = accessor.isNull;
	}
	
	/**
	 * Initializes a new instance of the RawAccessor class.
	 *
	 * @param	session the session the accessor is tied to.
	 * @param	descriptor descriptor for the column this 
	 * accessor represents.
	 */
	
	public RawAccessor(OracleImplConnection session, ColumnDescriptor descriptor) {
		
		super(session.connection, 162, descriptor.getMaxLength());
				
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
		
		this.length = reader.readChunkedBytesAt(data, 0, data.length);
		
		handler.execute(reader);
		
		isNull = this.length < 0;
		
	}
	
	/**
	 * Reads next row from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readNext(PacketReader reader)
	throws NetException, SQLException {

		chunks[0] = data;
		
		this.length = reader.readChunkedBytes(chunks);
		
		data = chunks[0];
		handler.execute(reader);
		
		isNull = this.length < 0;
		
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

	
	@Override
	public DataValue duplicate() throws SQLException {
		return new RawAccessor(this);
	}

}
