/*
 * Runs before a query executes, passing the "Query" parameter to the shared pre-query check; a
 * block is rethrown as WAFInstrumentClassException.
 */
package com.zoho.waf.lib.sqlquery;

import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;

import java.util.Map;

public class JavaMySQLQueryBeforeInterceptor extends SQLQueryInterceptor implements WAFExecutor {

	public static final String QUERY_PARAM_NAME = "Query";

	@Override
	public void call(Map<String,Object> params) {
		// A non-String value fails this cast; a missing one passes null on.
		String query = (String)params.get(QUERY_PARAM_NAME);
		try {
			interceptBeforeQueryExecution(query);
		}
		catch (AttackProtectionException e) {
			throw new WAFInstrumentClassException(e);
		}    
	}

}
