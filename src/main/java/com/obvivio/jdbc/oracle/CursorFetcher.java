/*
 * Sends the rows of the inherited rowState source to the server in batches through a load cursor
 * on the target named by getSql(). fetchRows resolves that target and describes its columns when
 * no descriptors were set. It then reorders the columns, opens the cursor with sendLoadStart,
 * fills a RowBuffer and ships it with sendRows until the source or maxRows runs out, and ends the
 * cursor through sendCursorOp. The request objects, cursorId, streamVersion and cursorOpen persist
 * across calls, so in the BindContext form a deferred call must build the RowBuffer before a
 * non-deferred call can refill it. Server errors reach the shared StatusMessage and are raised as
 * SQLExceptions.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BulkLoadImpl;
import com.obvivio.jdbc.oraclebase.BulkLoadRows;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oracle.net8.LoadEndRequest;
import com.obvivio.jdbc.oracle.net8.LoadRowsRequest;
import com.obvivio.jdbc.oracle.net8.LoadStartRequest;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.oracleutil.DiagnosticLog;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Fetches rows of the table or view named by getSql() through a server cursor: parse, fetch in
 * batches, then close. The BindContext form starts deferred. After setDeferred(false) it reuses the
 * RowBuffer built by an earlier deferred call, so one deferred call must run first.
 */
public class CursorFetcher extends BulkLoadImpl
{
    private static String footprint = "$Revision: #2 $";
    
    private OracleImplConnection connection;
    private ConversionContext errors;
    private RequestHandler network;
    /**
     * Status holder written by every processResponseInto call; each request zeroes errorCode
     * first, so a code left from an earlier request is not taken for a new failure.
     */
    private StatusMessage response;
    private BindContext bindContext;
    /**
     * bindDescriptors keep the caller's or described column order. orderedDescriptors holds the
     * same columns regrouped by orderDescriptors, and positions[i] is the original index of
     * orderedDescriptors[i].
     */
    private ColumnDescriptor [] bindDescriptors, orderedDescriptors;
    private int [] positions;
    private RowBuffer rowBuffer;
    /**
     * Starting value only: sendLoadStart replaces it with the stream version from the load-start
     * reply, which every rows request then carries.
     */
    private short streamVersion = 300;
    /**
     * Set only after a load-start without error and cleared by callers after ending the cursor;
     * while false, sendCursorOp does nothing and fetchRows opens a new cursor.
     */
    public boolean cursorOpen = false;
    private LoadStartRequest loadStartRequest;
    private LoadRowsRequest loadRowsRequest;
    private LoadEndRequest loadEndRequest;
    /**
     * Cursor id from the load-start reply, stamped onto every rows and end request.
     */
    private short cursorId;
    /**
     * lobBased marks the BindContext form, whose row errors go to the parent and whose cursor may
     * stay open; deferred picks full setup over reuse of the existing RowBuffer.
     */
    boolean lobBased, deferred;
    
    /**
     * Standalone form: uses the connection's status message and exception factory, and since
     * lobBased stays false, every fetchRows runs the full setup path.
     */
    public CursorFetcher(OracleImplConnection connection)
    {
        super (connection.connection);
        this.connection = connection;
        bindContext = null;
        network = new RequestHandler (this.connection.netSession);
        response = this.connection.errorResponse;
        errors = this.connection.exceptions;
        lobBased = false;
        deferred = false;
    }
    
    /**
     * BindContext form: reports through the parent's status message and starts deferred, so the
     * first fetchRows performs setup; after setDeferred(false), later calls just advance rowState
     * and refill the same buffer.
     */
    public CursorFetcher(BindContext parent)
    {
        super (parent.connection.connection);
        bindContext = parent;
        connection = bindContext.connection;
        network = new RequestHandler (this.connection.netSession);
        response = bindContext.response;
        errors = connection.exceptions;
        lobBased = true;
        deferred = true;
    }
    
    /**
     * Supplied descriptors skip the describeColumns lookup in fetchRows; close() clears them
     * again.
     */
    public void setBindDescriptors (ColumnDescriptor [] descriptors) { bindDescriptors = descriptors; }
    
    public void setDeferred (boolean value) { deferred = value; }
    
    
    // Orders the descriptors: plain columns first, then BLOB/CLOB columns, then a LONG/LONG RAW column
    private final void orderDescriptors()
    {
        // Holds the index of a column with type code 8 or 24, which is placed last; a later match
        // overwrites an earlier one.
        int indexLong = -1;
        positions = new int [bindDescriptors.length];
        orderedDescriptors = new ColumnDescriptor [bindDescriptors.length];
        
        int indexNormal = 0;
        int lobIndexes = -1;
        // Indexes with type code 112 or 113 are collected in input order, so they keep their
        // relative order behind the plain columns.
        int [] lobs = new int [bindDescriptors.length];
        ColumnDescriptor descriptor;
        
        // Example: type codes [2, 113, 8, 1] give plain columns at 0 and 3, then the 113 column,
        // then the 8 column, so positions becomes [0, 3, 1, 2].
        for (int loop=0; loop < bindDescriptors.length; loop++)
        {
            descriptor = bindDescriptors[loop];
            if (descriptor.typeCode == 8 || descriptor.typeCode == 24)
                indexLong = loop;
            else if (descriptor.typeCode == 112 || descriptor.typeCode == 113)
            {
                lobIndexes++;
                lobs [lobIndexes] = loop;
            }
            else
            {
                orderedDescriptors [indexNormal] = descriptor;
                positions [indexNormal++] = loop;
            }
        }
        
        if (lobIndexes != -1)
            for (int loop=0; loop<=lobIndexes; loop++)
            {
                orderedDescriptors [indexNormal] = bindDescriptors[lobs [loop]];
                positions [indexNormal++] = lobs [loop];
            }
        
        // The long column takes the last slot, and indexNormal is not advanced because nothing
        // follows it.
        if (indexLong != -1)
        {
            orderedDescriptors [indexNormal] = bindDescriptors[indexLong];
            positions [indexNormal] = indexLong;
        }
    }
    
    
    /**
     * Opens the load cursor for the target already set on loadStartRequest and records cursorId
     * and streamVersion from the reply; cursorOpen becomes true only when the server reports no
     * error.
     */
    private final void sendLoadStart() throws SQLException
    {
        loadStartRequest.setDescriptors (orderedDescriptors);
        
        network.sendRequest (loadStartRequest);
        connection.currentStatement = loadStartRequest;
        
        network.flushIfPending();
        network.readResponseHeader();
        
        // Cleared so that only an error from this reply can trigger the throw below.
        response.errorCode = 0;
        connection.processResponseInto (loadStartRequest, response);
        
        cursorId = loadStartRequest.getCursorId();
        
        DiagnosticLog.check ("cursor IDs don't match", cursorId == response.getLastFetchedRows());
        streamVersion = loadStartRequest.getStreamVersion();
        
        if (response.errorCode != 0)
        {
            // Server code 600 becomes driver error 7059, naming the getSql() target; any other
            // code becomes 6001 with the server message, SQL state and code.
            if (response.errorCode == 600)
            {
                String [] args = { getSql() };
                throw errors.createException (7059, args);
            }
            else
            {
                String [] args = { response.errorMessage };
                throw errors.createException (6001, args, response.getSqlState(), response.errorCode);
            }
        }
        cursorOpen = true;
    }
    
    
    /**
     * Ships the current RowBuffer contents under cursorId and streamVersion; on success
     * response.rowsAffected holds the server's count for this batch, which fetchRows adds to
     * fetched.
     */
    private final void sendRows() throws SQLException
    {
        loadRowsRequest.setCursorId (cursorId);
        loadRowsRequest.setRowBuffer (rowBuffer);
        loadRowsRequest.setStreamVersion (streamVersion);
        
        network.sendRequest (loadRowsRequest);
        connection.currentStatement = loadRowsRequest;
        
        network.flushIfPending();
        network.readResponseHeader();
        
        response.errorCode = 0;
        connection.processResponseInto (loadRowsRequest, response);
        
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw errors.createException (6001, args, response.getSqlState(), response.errorCode);
        }
    }
    
    
    /**
     * Sends an end request with the given operation code for the open cursor. fetchRows passes 2
     * after a normal run and 1 when cleaning up after an error, and it clears cursorOpen itself
     * afterwards.
     */
    public void sendCursorOp (byte operation) throws SQLException
    {
        // if there is no valid cursor then there is nothing to do
        if (!cursorOpen) return;
        
        loadEndRequest.setCursorId (cursorId);
        loadEndRequest.setOperation (operation);
        
        network.sendRequest (loadEndRequest);
        connection.currentStatement = loadEndRequest;
        
        network.flushIfPending();
        network.readResponseHeader();
        
        response.errorCode = 0;
        connection.processResponseInto (loadEndRequest, response);
        
        if (response.errorCode != 0)
        {
            String [] args = { response.errorMessage };
            throw this.errors.createException (6001, args, response.getSqlState(), response.errorCode);
        }
    }
    
    
    /**
     * Returns the inherited fetched counter after adding each batch sent in this call, or 0 when
     * the source has no first row. Row failures are recorded or passed to the BindContext rather
     * than stopping the run, until the error tolerance is passed.
     */
    @Override
    protected long fetchRows() throws SQLException
    {
        // Timeout is in seconds and becomes a socket read timeout for this call only; the finally
        // block sets it back to 0, which means no timeout.
        if (timeout > 0)
            try
            {
                connection.netSession.socket.setSoTimeout((int)timeout * 1000);
            }
            catch (Exception ex) {}
        
        try
        {
            // Reuse path, valid only after an earlier deferred call built rowBuffer: the buffer is
            // emptied and pointed at rowState, and no descriptor or request setup is done.
            if (lobBased && !deferred)
            {
                if (!rowState.nextRow())
                    return 0;
                rowBuffer.reset();
                rowBuffer.rowData = rowState;
            }
            else
            {
                String sql = getSql();
                // The target is split at the first dot, so " sales.orders " gives tableName
                // "sales" and identifier "orders", while a name without a dot leaves tableName
                // null.
                int dotIndex = sql.indexOf ('.', 0);
                String tableName = null, identifier;
                if (dotIndex != -1)
                {
                    tableName = sql.substring (0, dotIndex).trim();
                    identifier = sql.substring (dotIndex + 1).trim();
                }
                else
                    identifier = sql.trim();
                
                if (bindDescriptors == null)
                {
                    // Describes all columns ("*") of the target when the caller gave none; a null
                    // result raises 6167.
                    bindDescriptors = connection.describeColumns (tableName == null ? identifier : tableName + '.' + identifier, "*");
                    if (bindDescriptors == null)
                        throw super.errors.createException(6167);
                    // Against servers below 902000000 that have a column hasOversizedColumn flags,
                    // the inherited fetchRows handles the whole transfer instead.
                    if (connection.serverVersion < 902000000L && OracleImplConnection.hasOversizedColumn(bindDescriptors))
                        return super.fetchRows();
                }
                
                orderDescriptors();
                
                // An empty source returns 0 before any cursor is opened.
                if (!rowState.nextRow())
                    return 0;
                
                if (loadStartRequest == null)
                    loadStartRequest = new LoadStartRequest (connection);
                
                // Bit 0x80 of the inherited flags sets the retain-cursor option on the load-start
                // request.
                loadStartRequest.setRetainCursor ((flags & 0x80) != 0);
                loadStartRequest.setTarget (tableName, identifier);
                
                // A cursor left open by an earlier BindContext run is reused without a new
                // load-start.
                if (!cursorOpen) sendLoadStart();
            
                // The buffer maps the ordered server columns back to source columns through
                // positions and is sized from getRowCount().
                rowBuffer = RowBuffer.create (connection, loadStartRequest.getColumns(), errors, rowState, positions, (int)getRowCount(), loadStartRequest.getStreamVersion());
                if (loadRowsRequest == null) loadRowsRequest = new LoadRowsRequest();
                if (loadEndRequest == null) loadEndRequest = new LoadEndRequest();
            }
            
            // maxRows -1 means no limit and uses Integer.MAX_VALUE instead; with maxRows 3, the
            // loop stops after the third row that fills without error.
            long limit;
            if (maxRows == -1)
                limit = Integer.MAX_VALUE;
            else
                limit = maxRows;
            // rowCounter counts every attempted row, while read counts only rows that filled
            // without error; the limit is tested against read.
            rowCounter = 0;
            int read = 0;
            // On the reuse path, a cursor ended by the previous run is opened again here.
            if (!cursorOpen) sendLoadStart();
            boolean fetchTime, hasNext = true;
            while (hasNext)
            {
                rowCounter++;
                
                try
                {
                    rowBuffer.fill();
                    rowBuffer.endRow();
                    ++read;
                }
                catch (SQLException ex)
                {
                    // A failed row is not counted in read, and the loop goes on to the next row.
                    // Outside the BindContext form, its row number (in numbered mode) and
                    // exception are recorded; with errorTolerance 2, the third error adds a
                    // warning and aborts with 6175.
                    if (lobBased)
                    {
                        bindContext.handleError (ex);
                    }
                    else
                    {
                        if (rowState.getMode() == BulkLoadRows.MODE_NUMBERED)
                        {
                            errorRowIds.add (new Long (rowState.getRowNumber()));
                        }
                        recordError (ex);
                        errorCount++;
                        if (errorTolerance != -1 && errorCount > errorTolerance)
                        {
                            addWarning ("Error tolerance limit exceeded.\n", null);
                            throw errors.createException (6175, "HY000");
                        }
                    }
                }
                
                // A batch is fetched when the limit is reached, when the buffer is full, or when
                // rows run out while getBufferedRowCount() is positive. While there is space and more rows, the
                // loop continues without a round trip.
                fetchTime = false;
                // Reaching the limit sends a final batch and ends the loop; if the source still
                // has a row and maxRows is positive, error 6173 is recorded and added as a
                // warning.
                if (read >= limit)
                {
                    fetchTime = true;
                    hasNext = false;
                    if (rowState.nextRow() && maxRows > 0)
                        if (maxRows - rowCounter <= 0)
                        {
                            // 6173
                            SQLException ex = super.errors.createException(6173);
                            recordError (ex);
                            warnings.add (ex);
                            System.out.println (warnings.getWarnings().getMessage());
                            System.err.println (warnings.getWarnings().getMessage());
                        }
                }
                else
                {
                    hasNext = rowState.nextRow();
                    if (rowBuffer.hasSpace())
                    {
                        if (hasNext)
                            continue;
                        else
                            fetchTime = rowBuffer.getBufferedRowCount() > 0;
                    }
                    else
                        fetchTime = true;
                }
                
                // After each send, rowsAffected is added to fetched and the buffer is emptied for
                // the next batch.
                if (fetchTime)
                {
                    sendRows();
                    fetched += response.rowsAffected;
                    rowBuffer.reset();
                }
            }
            
            // The BindContext form keeps its cursor open and registers this fetcher as a
            // connection listener, unless cursorSharing is on; then it ends the cursor with
            // operation 2, as the standalone form always does.
            if (lobBased)
            {
                if (connection.connection.cursorSharing)
                {
                    sendCursorOp ((byte)2);
                    cursorOpen = false;
                }
                else
                    connection.addListener (this);
            }
            else
            {
                sendCursorOp ((byte)2);
                cursorOpen = false;
            }

            return fetched;
        }
        catch (Exception ex)
        {
            // A message containing "SOCKETTIMEOUT" sends an out-of-band marker, flags the
            // connection timedOut and throws 6161 with state HYT00, returning before the cursor
            // cleanup below.
            if (ex.getMessage() != null && ex.getMessage().indexOf ("SOCKETTIMEOUT") != -1)
            {
                try
                {
                    network.sendOobMarker (connection);
                } 
                catch (NetException e) {}
                connection.timedOut = true;
                throw super.errors.createException (6161, "HYT00");
            }
            
            // close the cursor if the error left it open
            if (cursorOpen)
            {
                try
                {
                    sendCursorOp ((byte)1);
                }
                catch (Exception e) {}
                cursorOpen = false;
            }

            // SQLExceptions pass through unchanged; any other exception is wrapped by the
            // exception factory.
            if (ex instanceof SQLException)
                throw (SQLException)ex;
            throw errors.createException(ex);
        }
        // ensure timeout is cleared on exceptions
        finally
        {
            if (timeout > 0)
                try
                {
                    connection.netSession.socket.setSoTimeout(0);
                }
                catch (Exception ex) {}
        }
    }
    
    /**
     * Dropping bindDescriptors makes the next fetchRows describe the target again.
     */
    @Override
    public void close()
    {
        super.close();
        bindDescriptors = null;
    }
}
