/*
 * Signals a failed agent call to the WAF server, carrying an ErrorCode such as CALL_FAILED. Each
 * constructor passes straight to GeneralException, optionally with a message and a cause.
 */
package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class WAFAgentServerCallException extends GeneralException {

    public WAFAgentServerCallException(ErrorCode errorCode) {
        super(errorCode);
    }

    public WAFAgentServerCallException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable);
    }

    public WAFAgentServerCallException(ErrorCode errorCode, String message, Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
