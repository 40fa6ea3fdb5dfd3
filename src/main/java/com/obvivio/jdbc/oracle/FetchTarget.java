/*
 * Contract for per-column readers in the fetch path. The owner first picks a NetOperation through
 * setTarget, then calls readValue or readNext to decode a value from a PacketReader, skipValue to
 * pass over one, or readFrom to fill from a NetStream with a known byte length.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public abstract interface FetchTarget
{
  public abstract void setTarget(NetOperation operation);

  public abstract void readValue(PacketReader reader)
    throws NetException, SQLException;

  public abstract void skipValue(BufferedPacketReader reader)
    throws NetException, SQLException;

  public abstract void readNext(PacketReader reader)
    throws NetException, SQLException;

  public abstract void readFrom(NetStream stream, int length)
    throws NetException, SQLException;

  public abstract void reset();
}
