/*
 * Specialises call protection for resource access events. The constructor hands the superclass a
 * taint tracker only when the agent has taint tracking on. Each event gets the current
 * transaction's HTTP API attached before the common fields are filled.
 */
package com.zoho.waf.agent.resource.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.protection.CallAttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

import java.util.logging.Logger;

public abstract class ResourceAttackProtector<R, E> extends CallAttackProtector<R, E, ResourceAccessEvent> {
	private static final Logger LOGGER = Logger.getLogger(ResourceAttackProtector.class.getName());

	public ResourceAttackProtector(WAFAgentProxy agentProxy, ResourceAttackProtection attackProtection)
			throws AttackProtectionException {
		// With taint tracking off, the superclass receives null for the tracker.
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection);
	}
	
	@Override
	protected void fillEvent(ResourceAccessEvent event, AbstractAttack attack, boolean isAttackBlocked) {
		WAFAPITransaction currentTransaction = WAFAPITransaction.getInstance();
		// The cast assumes the current app API is an HTTP API; any other kind throws
		// ClassCastException here.
		WAFAppHttpAPI currentAPI = (WAFAppHttpAPI)currentTransaction.getCurrentAppAPI();
		event.setHttpAPI(currentAPI);
		super.fillEvent(event, attack, isAttackBlocked);
	}

}
