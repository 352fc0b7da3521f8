/*
 * Guards disk file access made by the application. Callers invoke interceptBeforeFileAccess before
 * touching a file, and interceptAfterFileAccess afterwards with any error message. Before access,
 * the raw path goes to the path-traversal protector when it is enabled. The canonical file is then
 * recorded for API resource discovery and checked against every egress policy rule set. The
 * protector is rebuilt from the app's current protection settings on each call.
 */
package com.zoho.waf.agent.file;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.egress.WAFEgressInterceptor;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.resource.DiskFileResource;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.pathtraversal.PathTraversalProtector;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.DiskFileItem;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.lib.fileaccess.error.FileErrorCode;
import com.zoho.waf.lib.fileaccess.error.FileException;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFFileInterceptor implements WAFEgressInterceptor<TypeDefinition, FileDefinition> {

	private static final Logger LOGGER = Logger.getLogger(WAFFileInterceptor.class.getName());

	/**
	 * This overload only wraps the string in a File, and all resolution happens in the File
	 * overload.
	 */
	public void interceptBeforeFileAccess(String filePath, DiskFileDefinition.ACCESS_TYPE accessType) throws GeneralException {
		interceptBeforeFileAccess(new File(filePath), accessType);
	}

	public void interceptBeforeFileAccess(File file, DiskFileDefinition.ACCESS_TYPE accessType)
			throws GeneralException {
		try {
			PathTraversalProtector pathTraversalProtector = getPathTraversalProtector();
			if (pathTraversalProtector != null) {
				// The traversal check sees the path as the caller gave it, before
				// canonicalisation, so relative segments such as ../ are still present.
				pathTraversalProtector.beforeCall(file.getPath());
			}
			// getCanonicalFile resolves relative segments against the filesystem and can throw
			// IOException, which is logged and rethrown as FileException.
			File canonicalFile = file.getCanonicalFile();
			resourceAccess(canonicalFile, accessType);

			DiskFileItem diskFileItem = new DiskFileItem(canonicalFile, accessType);
			// Egress rules validate the resolved path together with its access type, not the
			// string the caller passed.
			interceptEgressTraffic(diskFileItem);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Validating file \"{0}\" failed with exception: {1}",
					new Object[] { file.getPath(), e.getMessage() });
			throw new FileException(FileErrorCode.IO_EXCEPTION, e);
		}
	}

	/**
	 * Access is recorded only when discovery is enabled both agent-wide and for the API of the
	 * current transaction. If there is no current API, nothing is recorded.
	 */
	private void resourceAccess(File canonicalFile, DiskFileDefinition.ACCESS_TYPE accessType) throws WAFAgentException {
		if(WAFAgentProxy.getInstance().isAPIResourceAccessDiscoveryEnabled()){
			WAFAPITransaction wapiTransaction = WAFAPITransaction.getInstance();
			WAFAppAPI wafAppAPI = wapiTransaction.getCurrentAppAPI();
			if(wafAppAPI != null && wafAppAPI.isResourceAccessDiscoveryEnabled()) {
				DiskFileResource resource = new DiskFileResource(canonicalFile);
				// The three flags are create, read and update, in that order, so CREATE, READ or
				// UPDATE each set exactly one flag, and any other access type sets none. The
				// fourth flag is always false here.
				DiskFileResourceAccess diskFileResourceAccess = new DiskFileResourceAccess(resource, accessType==DiskFileDefinition.ACCESS_TYPE.CREATE, accessType==DiskFileDefinition.ACCESS_TYPE.READ, accessType==DiskFileDefinition.ACCESS_TYPE.UPDATE, false);
				wafAppAPI.addDiskFileResourceAccess(diskFileResourceAccess);
			}
		}
	}

	/**
	 * Only the protector's after-call hook runs here. Egress policies are not rechecked, and
	 * accessType is not used.
	 */
	public void interceptAfterFileAccess(String path, DiskFileDefinition.ACCESS_TYPE accessType, String errorMessage) throws GeneralException {
		PathTraversalProtector pathTraversalProtector = getPathTraversalProtector();
		if (pathTraversalProtector != null) {
			pathTraversalProtector.afterCall(path, errorMessage);
		}
	}

	protected PathTraversalProtector getPathTraversalProtector() throws AttackProtectionException {
		// Returning null when no proxy instance has been initialised lets file checks proceed
		// without traversal protection instead of failing.
		if (!WAFAgentProxy.isInstanceInitialised()) {
			return null;
		}

		WAFAgentProxy agentProxy;
		try {
			agentProxy = WAFAgentProxy.getInstance();
		} catch (WAFAgentException e) {
			throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED, e);
		}
		WAFApp app = agentProxy.getWAFApp();
		if (app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection pathTraversalProtectionRule = appProtection.getPathTraversalProtection();

			if (pathTraversalProtectionRule != null && pathTraversalProtectionRule.isEnabled()) {
				// A new protector is built on every call, so a change to the app's protection
				// settings applies from the next file access.
				PathTraversalProtector pathTraversalProtector = new PathTraversalProtector(agentProxy,
						(ResourceAttackProtection) pathTraversalProtectionRule.getAttackProtection());
				return pathTraversalProtector;
			}
		}
		return null;
	}

	@Override
	public void interceptEgressTraffic(FileDefinition definition) throws GeneralException {
		// Unlike getPathTraversalProtector, this calls getInstance without checking
		// initialisation. Policies are validated in order, and the first validator that throws
		// stops the loop, skipping the remaining policies.
		Collection<WAFProtectionPolicy> policies = WAFAgentProxy.getInstance().getWAFApp().getEgressPolicies();
		if (policies != null) {
			for (WAFProtectionPolicy policy : policies) {
				RuleSet ruleSet = policy.getRuleSet();
				if (ruleSet != null) {
					Validator validator = WAFAgentRuleEngineManager.getInstance().getValidatorInstance(ruleSet,
							definition);
					validator.validate();
				}
			}
		}
	}
}
