/*
 * Base of the manifest's ad source kinds, with the factory that builds one from JSON and a helper
 * that flattens a JSON object into a string map. create reads "type" and builds a MappedAdSource
 * for "mapped" or a VastAdSource for "vast". Any other type, or a missing one, throws.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where ads come from; the "type" field picks the kind.
 */
public abstract class AdSource implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected String type;

	public String getType()
	{
		return type;
	}

	static AdSource create(JSONObject json) throws Exception
	{
		String type = json.getString("type");
		AdSource source;
		if (MappedAdSource.TYPE.equals(type))
			source = new MappedAdSource(json);
		else if ("vast".equals(type))
		{
			VastAdSource vast = new VastAdSource();
			vast.read(json);
			source = vast;
		}
		else
			throw new IllegalArgumentException("unknown ad source type " + type);
		return source;
	}

	/**
	 * The object's values, read as strings, by key.
	 */
	static HashMap<String, String> toMap(JSONObject json) throws JSONException
	{
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> it = json.keys();
		while (it.hasNext())
		{
			String key = it.next();
			map.put(key, json.getString(key));
		}
		return map;
	}
}
