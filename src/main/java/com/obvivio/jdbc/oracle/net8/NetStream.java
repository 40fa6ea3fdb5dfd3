/*
 * Declares sequential reads of bytes, ints, booleans, lengths and byte ranges into a caller's
 * buffer, plus flush and skip. Every method may fail with NetException or SQLException.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public abstract interface NetStream {
    public abstract byte readByte() throws NetException, SQLException;
    public abstract int readInt() throws NetException, SQLException;
    public abstract void readBytes(byte buffer[], int offset, int length) throws NetException, SQLException;
    public abstract boolean readBoolean() throws NetException, SQLException;
    public abstract int readLength() throws NetException, SQLException;
    public abstract void flush() throws NetException, SQLException;
    public abstract void skip(int count) throws NetException, SQLException;
}
