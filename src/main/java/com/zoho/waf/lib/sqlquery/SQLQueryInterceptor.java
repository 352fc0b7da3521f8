/*
 * Implements the query hooks by resolving the SQL injection protector from the running agent's app
 * protection settings and forwarding to its beforeCall and afterCall. Without an initialised agent
 * or an enabled rule, both hooks do nothing. Otherwise a fresh protector is built for each hook
 * call.
 */
package com.zoho.waf.lib.sqlquery;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.sqli.SQLError;
import com.zoho.waf.agent.resource.protection.sqli.SQLInjectionProtector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;

public class SQLQueryInterceptor implements DBInterceptor {

	public SQLQueryInterceptor() {

	}

	@Override
	public void interceptBeforeQueryExecution(String query) throws AttackProtectionException {
		SQLInjectionProtector sqlInjectionProtector = getSQLInjectionProtector();
		if (sqlInjectionProtector != null) {
			sqlInjectionProtector.beforeCall(query);
		}
	}

	@Override
	public void interceptAfterQueryExecution(String query, String errorCode, String errorMessage) throws AttackProtectionException {
		SQLInjectionProtector sqlInjectionProtector = getSQLInjectionProtector();
		if (sqlInjectionProtector != null) {
			// A SQLError is built even when code and message are both null, so successful and
			// failed queries reach afterCall as the same type and differ only in these fields.
			sqlInjectionProtector.afterCall(query, new SQLError(errorCode, errorMessage));
		}		
	}

	protected SQLInjectionProtector getSQLInjectionProtector() throws AttackProtectionException {
		if (!WAFAgentProxy.isInstanceInitialised()) {
			return null;
		}
		WAFAgentProxy agentProxy;
		try {
			agentProxy = WAFAgentProxy.getInstance();
		} 
		catch (WAFAgentException e) {
			// A failed agent lookup becomes ATTACK_PROTECTION_FAILED, with the original exception
			// as its cause.
			throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED, e);
		}		
		WAFApp app = agentProxy.getWAFApp();
		if (app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection sqlInjectionProtectionRule = appProtection.getSQLInjectionProtection();
			if (sqlInjectionProtectionRule != null && sqlInjectionProtectionRule.isEnabled()) {
				// The rule's protection settings must be a ResourceAttackProtection; any other
				// type fails this cast.
				return new SQLInjectionProtector(agentProxy,(ResourceAttackProtection)sqlInjectionProtectionRule.getAttackProtection());
			}
		}
		return null;
	}
	
}
