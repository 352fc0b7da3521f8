// Stand-in for the host framework's bean registry: named beans the application looks up
// ("Persistence", "Scheduler", "TableViewManager"). The host launcher may register its own instances;
// a name not registered gets its default instance on first lookup.
package com.adventnet.mfw.bean;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.taskengine.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class BeanUtil
{
	private static final Map<String, Object> BEANS = new ConcurrentHashMap<String, Object>();

	private static final Map<String, Supplier<Object>> DEFAULTS = new HashMap<String, Supplier<Object>>();

	static
	{
		DEFAULTS.put("Persistence", PersistenceImpl::new);
		DEFAULTS.put("Scheduler", Scheduler::new);
		DEFAULTS.put("TableViewManager", CustomViewManager::new);
	}

	private BeanUtil()
	{
	}

	/**
	 * Registers (or replaces) the bean served under the name.
	 */
	public static void register(String name, Object bean)
	{
		if (bean == null)
		{
			BEANS.remove(name);
		}
		else
		{
			BEANS.put(name, bean);
		}
	}

	/**
	 * Returns the bean registered under the name, creating the default one on first use.
	 * @throws IllegalArgumentException when no bean of that name exists
	 */
	public static Object lookup(String name)
	{
		Object bean = BEANS.get(name);
		if (bean != null)
		{
			return bean;
		}
		synchronized (BEANS)
		{
			bean = BEANS.get(name);
			if (bean == null)
			{
				Supplier<Object> factory = DEFAULTS.get(name);
				if (factory == null)
				{
					throw new IllegalArgumentException("No bean registered with the name " + name);
				}
				bean = factory.get();
				BEANS.put(name, bean);
			}
			return bean;
		}
	}
}
