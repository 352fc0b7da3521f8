// Stand-in for the host framework's persistence API (com.adventnet.persistence): opens the server's database from a tool run outside the server.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

public class StandAlonePersistence
{
	public StandAlonePersistence()
	{
	}

	/** Connects to the database of conf/database_params.conf (creating the schema if it has none). */
	public void startServer() throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			c.isValid(5);
		}
		PersistenceInitializer.initialize();
	}

	/** Closes the connections. */
	public void stopDB() throws Exception
	{
		RelationalAPI.getInstance().shutdown();
	}
}
