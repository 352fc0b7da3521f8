// Stand-in for the patch agent's patch description: what a patch is, as the agent asks the product
// for consent.
package com.zoho.delta.agent;

public class PatchInfo
{
	private final String name;
	private final String version;

	public PatchInfo(String name, String version)
	{
		this.name = name;
		this.version = version;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}
}
