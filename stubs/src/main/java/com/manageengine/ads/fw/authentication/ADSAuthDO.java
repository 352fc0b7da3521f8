// Stand-in for the host framework's description of one sign-in factor (authentication module): its id
// (the PAM module id), name and implementing class.
package com.manageengine.ads.fw.authentication;

public class ADSAuthDO
{
	private final Long id;
	private final String name;
	private final String className;

	public ADSAuthDO(Long id, String name, String className)
	{
		this.id = id;
		this.name = name;
		this.className = className;
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	@Override
	public String toString()
	{
		return "ADSAuthDO[" + id + ", " + name + "]";
	}
}
