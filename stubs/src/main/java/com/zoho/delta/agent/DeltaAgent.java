// Stand-in for the patch agent (the maker's update service), started once by the host launcher. Its
// configuration (<server.home>/conf/delta_agent.conf) names the product's plug-ins: the input
// provider (agent.input.provider), the patch installer (agent.patch.installer) and the component that
// describes the installed product (agent.component). It asks the provider whether to halt; if not, it
// asks for the consents and the schedule time for the installed build and the installer for its
// deferred date, and logs the answers. Patches come from the maker's patch server; there is none
// here, so it finds no patch and installs nothing.
package com.zoho.delta.agent;

import com.zoho.versioning.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeltaAgent
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	private DeltaAgent()
	{
	}

	/**
	 * Loads the plug-ins the configuration names and runs one check; a missing configuration or
	 * plug-in is logged and the agent does not run.
	 */
	public static void start(File confFile)
	{
		try
		{
			Properties conf = new Properties();
			try (InputStream in = new FileInputStream(confFile))
			{
				conf.load(in);
			}
			AgentInputProvider provider = (AgentInputProvider) newPlugIn(conf, "agent.input.provider");
			PatchInstallerTask installer = (PatchInstallerTask) newPlugIn(conf, "agent.patch.installer");
			Component component = (Component) newPlugIn(conf, "agent.component");
			LOGGER.info("Patch agent started for " + component.name() + " build " + component.version() + " (" + component.description() + ")");

			boolean halt = provider.haltAgent();
			LOGGER.info("Halt the agent: " + halt);
			if (halt)
			{
				LOGGER.info("Patch agent halted by the product");
				return;
			}
			PatchInfo installed = new PatchInfo(component.name(), component.version());
			LOGGER.info("Consent to import the patch server's certificate: " + provider.getConsentForImportCertificate(null));
			LOGGER.info("Consent to self-signed patches: " + provider.getSelfSignedPatchConsent(installed));
			LOGGER.info("Consent to hot swapping: " + provider.getHotswapConsent(Collections.singletonList(installed)));
			LOGGER.info("Consent to the patches' licence agreement: " + provider.getEULAConsentForPatch(installed));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			LocalDateTime now = LocalDateTime.now();
			LOGGER.info("Schedule time of a patch: " + provider.getScheduleTime(now, format));
			LOGGER.info("Deferred date of a patch: " + installer.getDeferredDate(now, format));
			LOGGER.info("No patch server here: no patch found for build " + component.version());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Patch agent not started (" + confFile + ")", e);
		}
	}

	private static Object newPlugIn(Properties conf, String key) throws Exception
	{
		String className = conf.getProperty(key);
		if (className == null || className.trim().isEmpty())
		{
			throw new IllegalArgumentException("No " + key + " configured");
		}
		return Class.forName(className.trim()).getConstructor().newInstance();
	}
}
