// Stand-in for the patch agent's utilities: the agent's logger.
package com.zoho.delta.agent;

import java.util.logging.Logger;

public class DeltaAgentUtil
{
	private static final Logger LOGGER = Logger.getLogger("DeltaAgentLogger");

	private DeltaAgentUtil()
	{
	}

	public static Logger getLogger()
	{
		return LOGGER;
	}
}
