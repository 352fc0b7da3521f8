/*
 * Runs after a query executes. It extracts the query and, on failure, the SQLException's vendor
 * code and message, then passes them to the shared after-query check.
 */
package com.zoho.waf.lib.sqlquery;

import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;

import java.sql.SQLException;
import java.util.Map;

public class JavaMySQLQueryAfterInterceptor extends SQLQueryInterceptor implements WAFExecutor {

	private enum PARAM_CONST {

		QUERY("Query"), 
		EXCEPTION("Exception");

		String value;

		PARAM_CONST(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	@Override
	public void call(Map<String,Object> params) {
		String query = (String)params.get(PARAM_CONST.QUERY.getValue());
		Object sqlExceptionObj = params.get(PARAM_CONST.EXCEPTION.getValue());
		// Both stay null when the query succeeded.
		String errorCode = null, errorMessage = null;
		if(sqlExceptionObj != null) {
			SQLException sqlException = (SQLException)sqlExceptionObj;
			// The numeric vendor code becomes text, so 1064 is passed on as "1064".
			errorCode = String.valueOf(sqlException.getErrorCode());
			errorMessage = sqlException.getMessage();
		}
		try {
			interceptAfterQueryExecution(query, errorCode, errorMessage);
		}
		catch (AttackProtectionException e) {
			throw new WAFInstrumentClassException(e);
		}      
	}

}
