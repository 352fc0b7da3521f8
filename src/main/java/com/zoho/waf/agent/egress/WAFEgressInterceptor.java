/*
 * Narrows the access-interceptor contract to outbound checks by making ingress interception a
 * do-nothing default, so implementers supply only egress handling.
 */
package com.zoho.waf.agent.egress;

import com.zoho.waf.agent.WAFAccessInterceptor;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.error.GeneralException;

public interface WAFEgressInterceptor<I extends TypeDefinition, E extends TypeDefinition>
		extends WAFAccessInterceptor<I, E> {

	@Override
	default void interceptIngressTraffic(I definition) throws GeneralException {
	}
}
