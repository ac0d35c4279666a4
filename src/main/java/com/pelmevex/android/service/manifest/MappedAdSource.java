/*
 * Reads the required "uri_mapping" object into a zone-to-URL map, with values taken as strings. A
 * missing object throws JSONException, and getUriMapping returns the map itself rather than a
 * copy.
 */
package com.pelmevex.android.service.manifest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each zone to the URL of its ad.
 */
public class MappedAdSource extends AdSource
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "mapped";
	private final HashMap<String, String> uriMapping = new HashMap<String, String>();

	public MappedAdSource(JSONObject json) throws JSONException
	{
		type = TYPE;
		uriMapping.putAll(toMap(json.getJSONObject("uri_mapping")));
	}

	public Map<String, String> getUriMapping()
	{
		return uriMapping;
	}
}
