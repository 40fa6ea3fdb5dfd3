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
import com.obvivio.jdbc.oraclebase.BlobStream;
import com.obvivio.jdbc.oraclebase.ClobWrapper;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.DateTimeValue;
import com.obvivio.jdbc.oraclebase.LobSource;
import com.obvivio.jdbc.oraclebase.ObjectValue;
import com.obvivio.jdbc.oraclebase.RowSource;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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
		message.setColumns(bindParameters());
		boolean query = isQuery(sql);
		if (query)
		{
			// parse, execute and fetch the first rows in one call
			message.setFlags(0x8061);
			message.setPrefetchRows(getFetchCount(0));
		}
		else
			message.setFlags(0x8021);
		if (bindRow != null)
			message.setFlag(0x08); // binds present: their values follow in the same request

		RequestHandler transport = oracleConnection.transport;
		transport.sendRequest(message);
		if (bindRow != null)
			transport.sendRequest(bindRow);
		oracleConnection.currentStatement = message;
		transport.flushIfPending();
		boolean timedOut;
		synchronized (this)
		{
			running = true;
		}
		try
		{
			timedOut = awaitReply(transport);
			readReply(message);
		}
		finally
		{
			synchronized (this)
			{
				running = false;
			}
		}
		StatusMessage status = oracleConnection.errorResponse;
		if (timedOut && status.errorCode == 1013)
			throw session.errors.createException(6161, "HYT00");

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

	/** True while an execute waits for its reply: a cancel then sends a break. */
	private boolean running;

	/**
	 * Sends a break marker straight to the socket while an execute waits for its reply; the server
	 * stops the call, and the execute reads the marker exchange and the server's error 1013.
	 */
	@Override
	public synchronized void cancel() throws SQLException
	{
		if (!running)
			return;
		try
		{
			oracleConnection.sendBreakMarker();
		}
		catch (NetException e)
		{
			throw session.errors.createException(e);
		}
	}

	/**
	 * Reads the reply's first packet; with a query timeout, a reply that does not come within it
	 * gets a break (sendOobMarker), and the marker exchange is read instead (true).
	 */
	private boolean awaitReply(RequestHandler transport) throws SQLException
	{
		if (queryTimeout <= 0)
		{
			transport.readResponseHeader();
			return false;
		}
		try
		{
			session.socket.setSoTimeout(queryTimeout * 1000);
			transport.readResponseHeader();
			return false;
		}
		catch (SQLException e)
		{
			if (!"SOCKETTIMEOUT".equals(e.getMessage()))
				throw e;
			try
			{
				transport.sendOobMarker(oracleConnection);
			}
			catch (NetException ex)
			{
				throw session.errors.createException(ex);
			}
		}
		catch (java.net.SocketException e)
		{
			throw session.errors.createException(e);
		}
		finally
		{
			try
			{
				session.socket.setSoTimeout(oracleConnection.connectionContext.socketTimeout);
			}
			catch (java.net.SocketException e)
			{
				// the next read reports the broken socket
			}
		}
		transport.readResponseHeader();
		return true;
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
				if (rows == null && bindRow != null)
				{
					// the OUT values of the call, read into the binds' elements
					transport.processResponse(bindRow);
					break;
				}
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
		request.setCount(getFetchCount(rows == null ? 0 : rows.handed));

		RequestHandler transport = oracleConnection.transport;
		transport.sendRequest(request);
		oracleConnection.currentStatement = request;
		transport.flushIfPending();
		transport.readResponseHeader();

		StatusMessage status = oracleConnection.errorResponse;
		readReply(request);
		// The first fetch of a REF CURSOR also describes its columns (readReply made the rows).
		if (rows == null)
			rows = this.rows;
		if (rows != null)
			rows.endOfRows = status.errorCode != 0;
		if (status.errorCode != 0 && status.errorCode != 1403)
		{
			String[] args = { status.errorMessage };
			throw session.errors.createException(6001, args, status.getSqlState(), status.errorCode);
		}
		if (rows == null)
			throw session.errors.createException(7002, "08001");
	}

	/** The binds of the last execute with parameters, else null. */
	private BindValuePool binds;

	/**
	 * The bind row of the last execute with parameters: the IN values it sends after the execute,
	 * and the OUT values of a call read back into the binds' elements; else null.
	 */
	private RowDataMessage bindRow;

	/**
	 * The binds of the parameters set by setParameters, in order, or null when there are none: an
	 * IN value is encoded for its Oracle type (flag 0x20), an OUT parameter (flag 0x10) is declared
	 * with the type its value comes back in; an IN OUT parameter has both flags and the IN type.
	 */
	private BindValuePool bindParameters() throws SQLException
	{
		binds = null;
		bindRow = null;
		if (parameters == null || statement.getPlaceholderCount() == 0)
			return null;
		BindValuePool pool = new BindValuePool();
		// one bind per placeholder of the server SQL, with the parameter it takes (an escape may move one)
		for (int n = 1; n <= statement.getPlaceholderCount(); n++)
		{
			int i = statement.getParameterIndex(n) - 1;
			BindValue bind = pool.acquire();
			int outType = outTypes == null ? 0 : outTypes[i];
			if (parameters[i] != null)
				bindValue(bind, parameters[i]);
			else
				bindOut(bind, outType);
			bind.flags = (parameters[i] != null ? 0x20 : 0) | (outType != 0 ? 0x10 : 0);
			// BindValue.getSqlType: the JDBC type that picks the accessor of a NUMBER OUT value
			bind.sqlType = outType;
		}
		binds = pool;
		// the connection's bind row: a RowDescriptorMessage (code 11) in the reply marks its OUT binds
		bindRow = oracleConnection.getCursorState(7);
		bindRow.setRowData(pool);
		return pool;
	}

	/**
	 * Encodes an IN value: numbers as NUMBER (6), float and double as BINARY_FLOAT / BINARY_DOUBLE
	 * (100 / 101; as text with sendFloatParametersAsString), bytes as RAW (23), dates and times as
	 * DATE (12), timestamps as TIMESTAMP (180), text (and any other object's text) as CHAR (96) with
	 * stringParamsMustMatchCharColumns, else VARCHAR2 (1); character and ASCII streams as LONG (8),
	 * binary streams as LONG RAW (24); a Struct or Array as its named type
	 * (109, bindNamed); a null value is sent as NULL of that type.
	 */
	private void bindValue(BindValue bind, DataValue value) throws SQLException
	{
		ConversionContext ctx = session.errors;
		int kind = value instanceof ObjectValue ? ((ObjectValue) value).kind
			: DataValue.getTypeCode(null, value.getSqlType());
		boolean isNull = value.isNull();
		byte[] buf = null;
		int length = 0;
		int type;
		switch (kind)
		{
		case DataValue.TYPE_BOOLEAN:
		case DataValue.TYPE_BYTE:
		case DataValue.TYPE_SHORT:
		case DataValue.TYPE_INT:
		case DataValue.TYPE_LONG:
		case DataValue.TYPE_BIGDECIMAL:
			type = 6;
			if (!isNull)
			{
				buf = new byte[22];
				length = kind == DataValue.TYPE_BOOLEAN ? NumberEncoder.encode(buf, 0, value.getBoolean(ctx))
					: NumberEncoder.encode(buf, 0, value.getNumber(ctx), oracleConnection, ctx);
			}
			break;
		case DataValue.TYPE_FLOAT:
		case DataValue.TYPE_DOUBLE:
			if (oracleConnection.sendsFloatParametersAsString())
			{
				bindString(bind, value.getString(-1, ctx));
				return;
			}
			type = kind == DataValue.TYPE_FLOAT ? 100 : 101;
			if (!isNull)
			{
				buf = new byte[8];
				length = kind == DataValue.TYPE_FLOAT ? DatumEncoder.encode(value.getFloat(ctx), buf, 0)
					: DatumEncoder.encode(value.getDouble(ctx), buf, 0);
			}
			break;
		case DataValue.TYPE_CLOB:
		case DataValue.TYPE_BLOB:
		case 12345: // a CLOB locator (OracleClob.indexOf)
		case 54321: // a BLOB locator (OracleBinaryLob.findPattern)
			bindLob(bind, kind, value);
			return;
		case 998: // a CLOB's search pattern, already in the LOB's character set (OracleClob.indexOf)
		case DataValue.TYPE_BYTES:
			type = 23;
			buf = isNull ? null : value.getBytes(-1, ctx);
			length = buf == null ? 0 : buf.length;
			break;
		case DataValue.TYPE_DATE:
		case DataValue.TYPE_TIME:
		case DataValue.TYPE_TIMESTAMP:
			type = kind == DataValue.TYPE_TIMESTAMP ? 180 : 12;
			if (!isNull)
			{
				DateTimeValue time = value.getDateTime(Types.TIMESTAMP, ctx);
				buf = new byte[11];
				length = DatumEncoder.encode(time, buf, 0);
				// TIMESTAMP: the nanoseconds only when there is a fraction
				if (type == 180 && time.getNanos() != 0)
					length += DatumEncoder.encode(time.getNanos(), buf, length);
			}
			break;
		case DataValue.TYPE_NULL:
		case DataValue.TYPE_STRING:
		case DataValue.TYPE_OBJECT:
			bindString(bind, value.getString(-1, ctx));
			return;
		case DataValue.TYPE_ASCII_STREAM:
		case DataValue.TYPE_CHARACTER_STREAM:
		case DataValue.TYPE_BINARY_STREAM:
			// a stream as LONG (8) or LONG RAW (24), read in full as it is written (BindValue.writeTo)
			boolean text = kind != DataValue.TYPE_BINARY_STREAM;
			bind.configure(text ? 8 : 24, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, text ? oracleConnection.charsetId : 0,
				text ? 1 : 0, null, oracleConnection.charSet);
			bind.buffer = null;
			bind.locator = isNull ? null : new LobSource(kind, value, null);
			return;
		case DataValue.TYPE_STRUCT:
		case DataValue.TYPE_ARRAY:
			if (isNull)
				bindString(bind, null);
			else
				bindNamed(bind, ((ObjectValue) value).value);
			return;
		default:
			throw ctx.createException(6023, new String[] { value.getClass().getSimpleName(), "a parameter" }, "HYC00");
		}
		// the largest value of the type: NUMBER 22 bytes, BINARY_FLOAT 4, BINARY_DOUBLE 8, DATE 7, TIMESTAMP 11
		int maxLength = type == 6 ? 22 : type == 100 ? 4 : type == 101 ? 8 : type == 12 ? 7 : type == 180 ? 11
			: Math.max(length, 1);
		bind.configure(type, 0, maxLength, maxLength, 0, 0, null, null);
		bind.buffer = buf;
		bind.offset = 0;
		bind.length = length;
	}

	/**
	 * A Struct or Array of the connection (createStruct / createArray) as its named type (109,
	 * with the type's id): the object or collection image BindValueWriter writes, sent as a stream.
	 */
	private void bindNamed(BindValue bind, Object value) throws SQLException
	{
		DataValue record = value instanceof java.sql.Struct ? ((com.obvivio.jdbc.oraclebase.StructImpl) value).toValue()
			: ((com.obvivio.jdbc.oraclebase.ArrayImpl) value).toValue();
		if (record.isNull()) // a NULL collection (createArrayOf with null elements): as setNull binds it
		{
			bindString(bind, null);
			return;
		}
		TypeDescriptor type = record instanceof RecordValue ? ((RecordValue) record).definition
			: ((ResultSetColumns) record).definition;
		com.obvivio.oracleutil.PacketBuffer image = new com.obvivio.oracleutil.PacketBuffer();
		int length;
		try
		{
			length = BindValueWriter.writeValue(record, image, new BindContext(oracleConnection));
		}
		catch (NetException e)
		{
			throw session.errors.createException(e);
		}
		bind.configure(109, 0, length, 0, 0, 0, type, null);
		bind.stream = new com.obvivio.oracleutil.LobStream(new java.io.ByteArrayInputStream(image.toBytes(length)));
		bind.length = length;
	}

	/** Text as CHAR (96, encoded here) or VARCHAR2 (1, encoded as it is written), see bindValue. */
	private void bindString(BindValue bind, String text) throws SQLException
	{
		CharacterConverter converter = oracleConnection.charSet;
		int maxLength = text == null ? 1 : Math.max(text.length() * converter.getMaxBytesPerChar(), 1);
		boolean fixed = oracleConnection.stringParamsMustMatchCharColumns;
		bind.configure(fixed ? 96 : 1, 0, maxLength, maxLength, oracleConnection.charsetId, 1, null, converter);
		bind.buffer = null;
		bind.offset = 0;
		bind.length = 0;
		try
		{
			if (fixed && text != null)
			{
				bind.buffer = converter.encode(text);
				bind.length = bind.buffer.length;
			}
		}
		catch (NetException e)
		{
			throw session.errors.createException(e);
		}
		if (!fixed)
			bind.stringValue = text;
	}

	/**
	 * A CLOB (112) or BLOB (113) bound by its locator, sent as the locator's length and bytes: a LOB
	 * of this driver (and the locator of a LOB search) binds its own; any other value is written into
	 * a new temporary LOB first, as BindValueWriter does, and that one's locator is bound.
	 */
	private void bindLob(BindValue bind, int kind, DataValue value) throws SQLException
	{
		ConversionContext ctx = session.errors;
		boolean clob = kind == DataValue.TYPE_CLOB || kind == 12345;
		Object object = value instanceof ObjectValue ? ((ObjectValue) value).value : null;
		if (object instanceof ClobWrapper)
			object = ((ClobWrapper) object).getLob();
		else if (object instanceof BlobStream)
			object = ((BlobStream) object).getLob();
		LobLocator locator;
		if (value.isNull())
			locator = null;
		else if (kind == 12345 || kind == 54321)
			locator = new LobLocator(value.getBytes(-1, ctx), false, true, false, oracleConnection);
		else if (object instanceof OracleClob)
			locator = ((OracleClob) object).locator;
		else if (object instanceof OracleBinaryLob)
			locator = ((OracleBinaryLob) object).locator;
		else if (clob)
			locator = new OracleClob(new BindContext(oracleConnection), null, oracleConnection.charsetId, false,
				value.getString(-1, ctx), null).locator;
		else
			locator = new OracleBinaryLob(new BindContext(oracleConnection), null, value.getBytes(-1, ctx)).locator;
		int length = locator == null ? 0 : locator.getLength();
		int charset = clob && locator != null ? locator.getCharsetId() : 0;
		// form of use: 2 for a CLOB in the national character set (NCLOB), 1 for other CLOBs
		bind.configure(clob ? 112 : 113, 0, Math.max(length, 1), length, charset,
			!clob ? 0 : charset == oracleConnection.charsetId2 ? 2 : 1, null, null);
		bind.buffer = locator == null ? null : locator.getData();
		bind.offset = 0;
		bind.length = length;
	}

	/**
	 * Declares an OUT-only parameter (no value sent) of the Oracle type for its JDBC type: text
	 * VARCHAR2 (1), bytes RAW (23), REAL BINARY_FLOAT (100), FLOAT and DOUBLE BINARY_DOUBLE (101),
	 * DATE and TIME DATE (12), TIMESTAMP (180), REF_CURSOR and OTHER REF CURSOR (102), else NUMBER (6).
	 */
	private void bindOut(BindValue bind, int sqlType)
	{
		int type;
		int maxLength;
		switch (sqlType)
		{
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			bind.configure(1, 0, 4000, 4000, oracleConnection.charsetId, 1, null, oracleConnection.charSet);
			bind.buffer = null;
			return;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			type = 23;
			maxLength = 4000;
			break;
		case Types.REAL:
			type = 100;
			maxLength = 4;
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			type = 101;
			maxLength = 8;
			break;
		case Types.DATE:
		case Types.TIME:
			type = 12;
			maxLength = 7;
			break;
		case Types.TIMESTAMP:
			type = 180;
			maxLength = 11;
			break;
		case Types.REF_CURSOR:
		case Types.OTHER:
			type = 102;
			maxLength = 2;
			break;
		default:
			type = 6;
			maxLength = 22;
		}
		bind.configure(type, 0, maxLength, maxLength, 0, 0, null, null);
		bind.buffer = null;
	}

	@Override
	public RowSource getOutValues()
	{
		if (binds == null || outTypes == null)
			return null;
		final BindValuePool values = binds;
		return new RowSource()
		{
			public int getColumnCount()
			{
				return parameters.length;
			}

			/** The value of parameter index + 1: that of the first placeholder it is bound to. */
			public DataValue getColumn(int index)
			{
				int n = 1;
				while (n <= values.size() && statement.getParameterIndex(n) != index + 1)
					n++;
				BindValue bind = n <= values.size() ? values.values[n - 1] : null;
				return bind != null && bind.isOutputBind() && bind.getElementCount() > 0 ? bind.getFirstElement() : null;
			}

			public int getRowCount()
			{
				return 1;
			}

			public boolean nextRow()
			{
				return false;
			}

			public BaseColumn getColumnInfo(int index)
			{
				return null;
			}

			public void close()
			{
			}
		};
	}

	/**
	 * The rows of the REF CURSOR (type 102) that OUT parameter index gave: the server cursor whose
	 * id is the value, fetched by a statement of its own; its first fetch describes the columns.
	 * Null when the value is NULL or refCursorSupport is false (autoFetch).
	 */
	@Override
	public RowSource openCursor(int index) throws SQLException
	{
		DataValue value = getOutValues() == null ? null : getOutValues().getColumn(index - 1);
		if (!oracleConnection.autoFetch || value == null || value.isNull())
			return null;
		OracleImplStatement cursor = (OracleImplStatement) oracleConnection.newCursor(ResultSet.TYPE_FORWARD_ONLY,
			ResultSet.CONCUR_READ_ONLY);
		cursor.init(connection, warnings);
		cursor.setFetchSize(fetchSize);
		cursor.cursorId = value.getShort(session.errors);
		cursor.fetch(null);
		return cursor.rows;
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
