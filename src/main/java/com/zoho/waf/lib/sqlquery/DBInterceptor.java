/*
 * Contract for hooks around a SQL query: one runs before it executes, one after with its error
 * details.
 */
package com.zoho.waf.lib.sqlquery;

import com.zoho.waf.util.error.GeneralException;

public interface DBInterceptor {

	void interceptBeforeQueryExecution(String query) throws GeneralException;

	void interceptAfterQueryExecution(String query, String errorCode, String errorMessage) throws GeneralException;

}
