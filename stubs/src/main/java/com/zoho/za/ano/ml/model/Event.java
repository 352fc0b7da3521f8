// Stand-in for the anomaly-model library's event: one log event as field name -> value (all
// values are strings, as the fetchers store them).
package com.zoho.za.ano.ml.model;

import java.util.HashMap;
import java.util.Map;

public class Event extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	public Event()
	{
		super();
	}

	public Event(Map<String, String> values)
	{
		super(values);
	}
}
