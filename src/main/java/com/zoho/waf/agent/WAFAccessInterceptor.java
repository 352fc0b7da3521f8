/*
 * Defines the contract for checking inbound and outbound traffic, each described by a type
 * definition, where either check can fail with GeneralException.
 */
package com.zoho.waf.agent;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.error.GeneralException;

public interface WAFAccessInterceptor<I extends TypeDefinition, E extends TypeDefinition> {
	
	void interceptIngressTraffic(I definition) throws GeneralException;

	void interceptEgressTraffic(E definition) throws GeneralException;
}
