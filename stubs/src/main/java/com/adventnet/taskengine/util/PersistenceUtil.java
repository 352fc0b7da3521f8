// Stand-in for the host framework's task-engine helper that hands out the Persistence bean.
package com.adventnet.taskengine.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class PersistenceUtil
{
	private PersistenceUtil()
	{
	}

	public static Persistence getPersistence()
	{
		return (Persistence) BeanUtil.lookup("Persistence");
	}
}
