package com.obvivio.jdbc.oracle.net8;

/**
 * Cancel of the session's open cursors: function 11 with an empty body; the server cancels every
 * fetch in progress on the session's cursors (they stay parsed) and answers with a status message
 * (code 4). Compare ResetMessage (function 10, closes them) and LogoffMessage (function 9).
 */
public class CancelMessage extends CommandRequest
{
    public CancelMessage() {
        messageType = 3;
        functionCode = 11;
    }
}
