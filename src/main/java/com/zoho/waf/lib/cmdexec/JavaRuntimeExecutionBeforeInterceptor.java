/*
 * Runs before an OS command executes. It turns the "Command" parameter, a String or a String array
 * combined with spaces, into one string and lets the shared check block it; a block surfaces as
 * WAFInstrumentClassException.
 */
package com.zoho.waf.lib.cmdexec;

import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.util.StringUtil;

import java.util.Map;

public class JavaRuntimeExecutionBeforeInterceptor extends OSCommandExecutionInterceptor implements WAFExecutor {

	public static final String COMMAND_PARAM_NAME = "Command";

	@Override
	public void call(Map<String,Object> params) {
		// A value that is neither a String nor a String[] leaves command null, which is still
		// passed on.
		Object commandObj = params.get(COMMAND_PARAM_NAME);
		String command = null;
		if(commandObj instanceof String) {
			command = (String)commandObj;
		}
		else if(commandObj instanceof String[]) {
			command = StringUtil.combineStrings(" ", (Object[])commandObj);
		}
		try {
			interceptBeforeCommandExecution(command);
		}
		catch (AttackProtectionException e) {
			throw new WAFInstrumentClassException(e);
		}
	}
}
