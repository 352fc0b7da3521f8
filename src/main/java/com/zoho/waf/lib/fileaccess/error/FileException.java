/*
 * Carries an error code, and optionally an underlying cause, for failures in the file access
 * library.
 */
package com.zoho.waf.lib.fileaccess.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class FileException extends GeneralException {

	public FileException(ErrorCode code) {
		super(code);
	}
	
	public FileException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
