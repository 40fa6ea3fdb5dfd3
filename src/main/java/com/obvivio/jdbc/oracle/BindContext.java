package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseBindContext;
import com.obvivio.oracleutil.CharacterConverter;

/**
 * Context of writing object and collection binds and of the temporary LOBs created for them
 * (the parent context given to OracleClob and OracleBinaryLob): the Oracle connection,
 * its error factory, the database character set and the charset ids of temporary CLOBs.
 */
public class BindContext extends BaseBindContext {
    private static String footprint = "$Revision: #1 $";
    /** Charset id of a temporary CLOB: the database one, and the national one for NCLOB. */
    public final short charsetId;
    public final short nationalCharsetId;
    /** Converter of the database character set. */
    public final CharacterConverter serverCharset;

    public BindContext(OracleImplConnection connection) {
        super(connection);
        this.charsetId = connection.charsetId;
        this.nationalCharsetId = connection.charsetId2;
        this.serverCharset = connection.charSet;
        this.response = connection.errorResponse;
    }

    /** Reply of the requests sent for this context: the connection's shared error reply. */
    public com.obvivio.jdbc.oracle.net8.StatusMessage response;
    /** Errors of the rows that failed while this context's rows were sent, chained in order. */
    public java.sql.SQLException rowErrors;

    /** Keeps the error of a row that failed; later errors are chained after the first. */
    public void handleError(java.sql.SQLException error) {
        if (this.rowErrors == null)
            this.rowErrors = error;
        else
            this.rowErrors.setNextException(error);
    }
}
