// Stand-in for the host framework's module service contract: the launcher creates each service named
// in the module's service list, then starts it, and stops and destroys it on shutdown.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service
{
	/**
	 * Called once before start(); the data object holds the service's configuration rows (may be
	 * empty).
	 */
	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
