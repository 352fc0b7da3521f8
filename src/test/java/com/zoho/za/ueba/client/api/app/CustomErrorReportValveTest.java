/*
 * Requests a path that no page serves and checks that the 404 answer is the error page built from
 * the HTML template, with every $key$ placeholder replaced by translated text.
 */
package com.zoho.za.ueba.client.api.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The error page the valve writes from html/customerror.html. */
class CustomErrorReportValveTest
{
	@Test
	void unknownPageAnswersTheTranslatedErrorPage() throws Exception
	{
		HttpResponse<String> response = TestServer.signIn("admin", "admin").get("/no/such/page.html");
		assertEquals(404, response.statusCode());
		assertTrue(response.body().contains("<title>Something went wrong</title>"), response.body());
		assertTrue(response.body().contains("Go to the home page"));
		// A leftover dollar sign means a placeholder was not substituted.
		assertFalse(response.body().contains("$"), "a $key$ is left");
	}
}
