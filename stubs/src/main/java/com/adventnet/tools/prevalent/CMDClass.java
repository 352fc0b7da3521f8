// Stand-in for the host framework's licence tool. It always refuses: no licence file is readable, so
// no licensed user is ever listed.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass
{
	/**
	 * The users a licence file is issued to: always none.
	 */
	public Vector<Object> getUserList(String licenseFile)
	{
		return new Vector<Object>();
	}
}
