package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BitVectorMessage;
import com.obvivio.jdbc.oracle.net8.ColumnsRequest;
import com.obvivio.jdbc.oracle.net8.CommandRequest;
import com.obvivio.jdbc.oracle.net8.CountRequest;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.ParameterMessage;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.RowDataMessage;
import com.obvivio.jdbc.oracle.net8.StatusMessage;
import com.obvivio.jdbc.oraclebase.BaseColumn;
import com.obvivio.jdbc.oraclebase.BaseImplStatement;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.RowSource;

import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Runs one SQL text on the Oracle connection through an execute call (function 0x5E: parse and
 * execute) on a server cursor that it keeps until close. Used for the connection's own session
 * statements (ALTER SESSION, PL/SQL calls), which return no rows, and for the statements of the
 * application: a query (SELECT or WITH) is also described and its first rows fetched in the same
 * call; further rows come with fetch calls (function 5) as the result set reads them.
 */
public class OracleImplStatement extends BaseImplStatement
{
	private static String footprint = "$Revision: #1 $";

	private final NetSession session;

	private final OracleImplConnection oracleConnection;

	/** The server cursor of this statement; 0 until the first execute opens one. */
	private short cursorId;

	/** Rows a query asks for at a time when no fetch size is set. */
	private static final int DEFAULT_FETCH_SIZE = 10;

	/** The rows of the last execute when it was a query, else null. */
	private QueryRows rows;

	public OracleImplStatement(NetSession session, OracleImplConnection connection)
	{
		this.session = session;
		this.oracleConnection = connection;
	}

	/**
	 * Sends the statement text with the default execute options (parse and execute), reads the
	 * reply until the end of the call and keeps the server cursor for the next execute. A server
	 * error becomes message 6001 with the server's text, SQLState and code. A reply that carries
	 * rows or a describe is not expected from these statements and fails with 7002.
	 */
	@Override
	public void execute() throws SQLException
	{
		if (closed)
			throw session.errors.createException(6030, "HY010");
		String sql = statement.getServerSql();
		// Rows of an earlier execute are dropped; the cursor is used again below.
		if (rows != null)
			rows.closed = true;
		rows = null;
		updateCount = -1;
		if (cursorId == 0)
			cursorId = oracleConnection.takeCursorId();

		ExecuteMessage message = new ExecuteMessage(oracleConnection);
		message.setCallCode(cursorId);
		message.setText(sql);
		message.setColumns(null);
		boolean query = isQuery(sql);
		if (query)
		{
			// parse, execute and fetch the first rows in one call
			message.setFlags(0x8061);
			message.setPrefetchRows(getFetchCount(0));
		}
		else
			message.setFlags(0x8021);

		RequestHandler transport = oracleConnection.transport;
		transport.sendRequest(message);
		oracleConnection.currentStatement = message;
		transport.flushIfPending();
		transport.readResponseHeader();

		StatusMessage status = oracleConnection.errorResponse;
		readReply(message);

		// The server names the cursor it opened (or reused) in its reply.
		cursorId = message.getCallCode();
		if (cursorId == 0)
			cursorId = status.cursorNumber;

		if (status.errorCode != 0 && !(status.errorCode == 1403 && rows != null))
		{
			rows = null;
			String[] args = { status.errorMessage };
			throw session.errors.createException(6001, args, status.getSqlState(), status.errorCode);
		}
		if (rows != null)
			rows.endOfRows = status.errorCode == 1403;
		else
			updateCount = status.rowsAffected;
	}

	/**
	 * Whether the text gives rows: its first word, after blanks, comments and opening parentheses,
	 * is SELECT or WITH.
	 */
	static boolean isQuery(String sql)
	{
		int i = 0;
		int n = sql.length();
		while (i < n)
		{
			char c = sql.charAt(i);
			if (Character.isWhitespace(c) || c == '(')
				i++;
			else if (sql.startsWith("--", i))
			{
				int end = sql.indexOf('\n', i);
				i = end < 0 ? n : end + 1;
			}
			else if (sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			}
			else
				break;
		}
		return sql.regionMatches(true, i, "SELECT", 0, 6) || sql.regionMatches(true, i, "WITH", 0, 4);
	}

	/**
	 * The rows to ask for: the fetch size (10 when not set), at most the rows maxRows still allows
	 * after handed rows.
	 */
	private int getFetchCount(int handed)
	{
		int count = fetchSize > 0 ? fetchSize : DEFAULT_FETCH_SIZE;
		if (maxRows > 0 && maxRows - handed < count)
			count = maxRows - handed;
		return count;
	}

	/**
	 * Reads the reply of an execute or fetch call up to its end-of-call status: the columns'
	 * description (16) starts the rows of a query; each row (7) is read over the described columns,
	 * after a bit vector (21) when it repeats values of the row before, and its values are copied
	 * out.
	 */
	private void readReply(CommandRequest request) throws SQLException
	{
		RequestHandler transport = oracleConnection.transport;
		RowDataMessage rowMessage = rows == null ? null : new RowDataMessage(oracleConnection, rows.columns);
		BitVectorMessage bitVector = null;
		for (;;)
		{
			int messageId = oracleConnection.processResponse(request);
			switch (messageId)
			{
			case 0:
				return;
			case 16:
				ColumnsRequest describe = new ColumnsRequest("", oracleConnection);
				transport.processResponse(describe);
				ColumnDescriptor[] columns = describe.getColumns();
				for (int i = 0; i < columns.length; i++)
					columns[i].setFetchMode(false, oracleConnection.serverVersion);
				rows = new QueryRows(columns);
				rowMessage = new RowDataMessage(oracleConnection, columns);
				break;
			case 6:
				transport.processResponse(new ParameterMessage());
				break;
			case 21:
				if (rows == null)
					throw session.errors.createException(7002, "08001");
				if (bitVector == null)
				{
					bitVector = new BitVectorMessage();
					bitVector.setBitCount(rows.columns.length);
				}
				transport.processResponse(bitVector);
				rowMessage.nullBitmap = bitVector.getBits();
				break;
			case 7:
				if (rows == null)
					throw session.errors.createException(7002, "08001");
				transport.processResponse(rowMessage);
				rows.addRow(rowMessage.nullBitmap);
				rowMessage.nullBitmap = null;
				break;
			default:
				throw session.errors.createException(7002, "08001");
			}
		}
	}

	/**
	 * Asks the server cursor for its next rows (function 5) and reads them into rows. A server
	 * error becomes message 6001.
	 */
	private void fetch(QueryRows rows) throws SQLException
	{
		CountRequest request = new CountRequest();
		request.setCode(cursorId);
		request.setCount(getFetchCount(rows.handed));

		RequestHandler transport = oracleConnection.transport;
		transport.sendRequest(request);
		oracleConnection.currentStatement = request;
		transport.flushIfPending();
		transport.readResponseHeader();

		StatusMessage status = oracleConnection.errorResponse;
		readReply(request);
		rows.endOfRows = status.errorCode != 0;
		if (status.errorCode != 0 && status.errorCode != 1403)
		{
			String[] args = { status.errorMessage };
			throw session.errors.createException(6001, args, status.getSqlState(), status.errorCode);
		}
	}

	@Override
	public RowSource getRows()
	{
		return rows;
	}

	/**
	 * Gives the server cursor back to the connection's cursor cache (CursorCloser), which closes
	 * it on the server when the cache is full.
	 */
	private void releaseCursor() throws SQLException
	{
		short id = cursorId;
		cursorId = 0;
		CursorCloser.close(id, oracleConnection);
	}

	/**
	 * Gives the server cursor, if one was opened, back to the connection (CursorCloser); the
	 * statement can not run again until init.
	 */
	@Override
	public void close() throws SQLException
	{
		if (closed)
			return;
		closed = true;
		if (rows != null)
			rows.closed = true;
		rows = null;
		releaseCursor();
	}

	/** The server cursor of this statement, 0 when none is open. */
	public short getCursorId()
	{
		return cursorId;
	}

	/**
	 * The rows of a query, as the server cursor gives them: the rows read and not yet handed out,
	 * each a copy of the column values (the accessors are read into again for the next row).
	 */
	private final class QueryRows implements RowSource
	{
		final ColumnDescriptor[] columns;

		final LinkedList<DataValue[]> buffered = new LinkedList<DataValue[]>();

		/** The last row read, whose values a bit vector may repeat. */
		private DataValue[] previous;

		private DataValue[] current;

		/** Rows handed out through nextRow. */
		int handed;

		/** The server said there are no more rows (1403). */
		boolean endOfRows;

		boolean closed;

		QueryRows(ColumnDescriptor[] columns)
		{
			this.columns = columns;
		}

		/**
		 * Copies the values just read into the accessors; a column the bit vector marks as not sent
		 * keeps the value of the row before.
		 */
		void addRow(byte[] bitmap) throws SQLException
		{
			DataValue[] row = new DataValue[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				boolean repeated = bitmap != null && (bitmap[i / 8] & (1 << i % 8)) == 0;
				if (repeated && previous != null)
					row[i] = previous[i];
				else
					row[i] = columns[i].valueAccessor.duplicate();
			}
			buffered.add(row);
			previous = row;
		}

		public int getColumnCount()
		{
			return columns.length;
		}

		public DataValue getColumn(int index)
		{
			return current[index];
		}

		public int getRowCount()
		{
			return -1;
		}

		public boolean nextRow() throws SQLException
		{
			current = null;
			if (closed || (maxRows > 0 && handed >= maxRows))
				return false;
			if (buffered.isEmpty() && !endOfRows)
				fetch(this);
			if (buffered.isEmpty())
				return false;
			current = buffered.removeFirst();
			handed++;
			return true;
		}

		public BaseColumn getColumnInfo(int index)
		{
			return columns[index];
		}

		/** Drops the rows and gives the cursor back, unless the statement ran again since. */
		public void close() throws SQLException
		{
			if (closed)
				return;
			closed = true;
			buffered.clear();
			if (rows == this)
			{
				rows = null;
				releaseCursor();
			}
		}
	}
}
