/*
 * Runs after an OS command executes. It normalises the hook's parameters into a command string and
 * an optional error message, then hands them to the shared after-execution check, rethrowing
 * protection failures as WAFInstrumentClassException.
 */
package com.zoho.waf.lib.cmdexec;

import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.util.StringUtil;

import java.io.IOException;
import java.util.Map;

public class JavaRuntimeExecutionAfterInterceptor extends OSCommandExecutionInterceptor implements WAFExecutor {

	/**
	 * Keys under which the hook supplies the command and the exception raised by the call.
	 */
	private enum PARAM_CONST {

		COMMAND("Command"), 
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
		Object commandObj = params.get(PARAM_CONST.COMMAND.getValue());
		Object exceptionObj = params.get(PARAM_CONST.EXCEPTION.getValue());
		String command = null;
		String errorMessage = null;
		if(commandObj instanceof String) {
			command = (String)commandObj;
		}
		else if(commandObj instanceof String[]) {
			// An argument array is combined with a single-space separator; any other type leaves
			// the command null.
			command = StringUtil.combineStrings(" ", (Object[])commandObj);
		}

		if(exceptionObj != null) {
			// Any exception object other than an IOException fails this cast.
			IOException exception = (IOException)exceptionObj; 
			errorMessage = exception.getMessage();
		}
		try {
			interceptAfterCommandExecution(command, errorMessage);
		}
		catch (AttackProtectionException e) {
			throw new WAFInstrumentClassException(e);
		}      
	}
}
