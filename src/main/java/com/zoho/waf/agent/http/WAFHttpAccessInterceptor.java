/*
 * Screens HTTP traffic for the agent. An init method must run first, either building a proxy from
 * a configuration or taking the shared one, because every check reads the app from that proxy.
 * Inbound traffic passes app-protection validation and then the ingress policies. Outbound API
 * calls pass the SSRF protector, when it is enabled, and then the egress policies.
 * interceptAfterAPIAccess reports each call's outcome back to that protector.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAccessInterceptor;
import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.AppProtectionException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.AppProtectionValidator;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.ssrf.SSRFProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFHttpAccessInterceptor implements WAFAccessInterceptor<TypeDefinition, TypeDefinition> {
	
	public static final Logger LOGGER = Logger.getLogger(WAFHttpAccessInterceptor.class.getName());
	
	/**
	 * This field is null until init runs. Every interception method dereferences it, so calling
	 * them earlier throws NullPointerException.
	 */
	protected WAFAgentProxy agentProxy;
	
	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException{
		// Builds a separate proxy from the given configuration instead of reusing the shared
		// instance.
		agentProxy = new WAFAgentProxy(agentConfiguration);
	}
	
	public void init() throws WAFAgentException{
		agentProxy = WAFAgentProxy.getInstance();
	}
	
	public boolean isInitialized(){
		return agentProxy != null;
	}
	
	/**
	 * Returns false instead of failing when init has not run.
	 */
	public boolean isAgentEnabled() {
		if(isInitialized()) {
			return agentProxy.getWAFAgent().isAgentEnabled();
		}
		return false;
	}
	
	public void interceptBeforeAPIAccess(HttpRequestDefinition requestDefinition) throws ValidationException, ParseException, RuleException {
		// If the SSRF check throws, the egress policies are never evaluated.
		SSRFProtector ssrfProtector = getSSRFProtector();
		if(ssrfProtector != null) {
			ssrfProtector.beforeCall(requestDefinition);
		}
		interceptEgressTraffic(requestDefinition);
	}
	
	@Override
	public void interceptIngressTraffic(TypeDefinition definition) throws ValidationException, ParseException, RuleException {
		// A placeholder tracker is passed. App protection runs first, so if it throws, the ingress
		// policies are not evaluated.
		validateAppProtection(HttpAccessTracker.DEFAULT_DUMMY_TRACKER, definition);
	
		Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getIngressPolicies();
		if(policies != null) {
			validatePolicy(policies, definition);
		}
	}
	
	public void interceptAfterAPIAccess(HttpRequestDefinition requestDefinition, String errorMessage) throws GeneralException {
		SSRFProtector ssrfProtector = getSSRFProtector();
		if(ssrfProtector != null) {
			ssrfProtector.afterCall(requestDefinition, errorMessage);
		}
	}
	
	/**
	 * A new protector is built on each call, so the before and after hooks get separate objects.
	 * Null means SSRF protection is absent or disabled.
	 */
	protected SSRFProtector getSSRFProtector() throws AttackProtectionException {
		WAFApp app = agentProxy.getWAFApp();
		if(app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection ssrfProtectionRule = appProtection.getSSRFProtection();
			if(ssrfProtectionRule != null && ssrfProtectionRule.isEnabled()) {
				SSRFProtector ssrfProtector = new SSRFProtector(agentProxy, (ResourceAttackProtection) ssrfProtectionRule.getAttackProtection());
				return ssrfProtector;
			}
		}
		return null;
	}

	@Override
	public void interceptEgressTraffic(TypeDefinition definition) throws ValidationException, ParseException, RuleException {
		Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getEgressPolicies();
		if(policies != null) {
			validatePolicy(policies, definition);
		}
	}
	
	/**
	 * Policies are validated in collection order, and the loop stops at the first failure.
	 * Policies without a rule set are skipped.
	 */
	private void validatePolicy(Collection<WAFProtectionPolicy> policies, TypeDefinition typeDef) throws ValidationException, ParseException, RuleException
	{
			for (WAFProtectionPolicy policy : policies) {
				if(policy.getRuleSet() !=null) {
					RuleSet ruleSet = policy.getRuleSet();
					try {
						RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
						Validator validator = ruleEngineManager.getValidatorInstance(ruleSet, typeDef);
						validator.validate();
					} catch (RuleException e) {
						LOGGER.log(Level.SEVERE, "Rule Engine Manager Initialization failed for this ruleset:{0}", ruleSet);
						throw new RuleException(RuleErrorCode.VALIDATOR_INITIALIZATION_FAILED, e);
					}
				}
			}}
	
	
	/**
	 * A validator is created per call with the given tracker, and nothing is checked when the app
	 * has no protection settings.
	 */
	@SuppressWarnings("deprecation")
	protected void validateAppProtection(HttpAccessTracker tracker, TypeDefinition definition) throws AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {
		WAFApp app = agentProxy.getWAFApp();
		if (app.getAppProtection() != null) {
			AppProtectionValidator appProtectionValidator = new AppProtectionValidator(agentProxy, app.getAppProtection(), tracker);
			appProtectionValidator.validate(definition);
		}
	}
}
