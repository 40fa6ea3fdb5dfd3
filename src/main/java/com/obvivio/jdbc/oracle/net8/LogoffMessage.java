package com.obvivio.jdbc.oracle.net8;

/**
 * Logoff: function 9 with an empty body; the server ends the session and answers with a status
 * message (code 4). Distinct from ResetMessage (function 10, closes the open cursors and keeps the
 * session) and CancelMessage (function 11).
 */
public class LogoffMessage extends CommandRequest
{
    public LogoffMessage() {
        messageType = 3;
        functionCode = 9;
    }
}
