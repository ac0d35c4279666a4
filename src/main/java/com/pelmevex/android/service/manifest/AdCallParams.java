/*
 * Wraps one JSON object as a string map, each value read with getString as AdSource.toMap does.
 * getParams returns that map itself, so changes made through it show in this object.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of extra ad call parameters; values may hold %MACROS%.
 */
public class AdCallParams implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Map<String, String> params;

	public AdCallParams(JSONObject json) throws JSONException
	{
		params = AdSource.toMap(json);
	}

	public Map<String, String> getParams()
	{
		return params;
	}
}
