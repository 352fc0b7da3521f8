/*
 * Resolves the OS command injection protector from the running agent's app protection settings and
 * forwards the before and after hooks to it. When the agent is not initialised, or the rule is
 * absent or disabled, both hooks do nothing. A new protector is built on every hook call.
 */
package com.zoho.waf.lib.cmdexec;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.protection.OSCommandInjectionProtector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;

public class OSCommandExecutionInterceptor {
	
	public OSCommandExecutionInterceptor() {

	}

	public void interceptBeforeCommandExecution(String command) throws AttackProtectionException {
		OSCommandInjectionProtector commandInjectionProtector = getCommandInjectionProtector();
		if (commandInjectionProtector != null) {
			commandInjectionProtector.beforeCall(command);
		}
	}

	public void interceptAfterCommandExecution(String command, String error) throws AttackProtectionException {
		OSCommandInjectionProtector commandInjectionProtector = getCommandInjectionProtector();
		if (commandInjectionProtector != null) {
			commandInjectionProtector.afterCall(command, error);
		}		
	}
	
	/**
	 * Returns null rather than failing while the agent is uninitialised, so commands run then pass
	 * unchecked.
	 */
	protected OSCommandInjectionProtector getCommandInjectionProtector() throws AttackProtectionException {
		if (!WAFAgentProxy.isInstanceInitialised()) {
			return null;
		}
		WAFAgentProxy agentProxy;
		try {
			agentProxy = WAFAgentProxy.getInstance();
		} 
		catch (WAFAgentException e) {
			// A lookup failure after initialisation is reported as ATTACK_PROTECTION_FAILED with
			// the agent error as its cause. The interceptors then rethrow it as an instrumentation
			// exception.
			throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED, e);
		}
		
		WAFApp app = agentProxy.getWAFApp();
		if (app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection commandInjectionProtectionRule = appProtection.getOsCommandInjectionProtection();
			if (commandInjectionProtectionRule != null && commandInjectionProtectionRule.isEnabled()) {
				return new OSCommandInjectionProtector(agentProxy, commandInjectionProtectionRule.getAttackProtection());
			}
		}
		return null;
		
	}

}
