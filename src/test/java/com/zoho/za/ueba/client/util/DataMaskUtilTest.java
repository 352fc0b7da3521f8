package com.zoho.za.ueba.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.za.ueba.TestServer;

import org.junit.jupiter.api.Test;

/** The salted hash that stands for a masked value. */
class DataMaskUtilTest
{
	@Test
	void aValueHashesAlikeEachTime() throws Exception
	{
		// The server is started first; equal results for one input show the salt stays fixed
		// between calls.
		TestServer.start();
		assertEquals(DataMaskUtil.getHash("carol"), DataMaskUtil.getHash("carol"));
	}
}
