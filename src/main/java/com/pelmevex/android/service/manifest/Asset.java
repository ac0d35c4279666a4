/*
 * Holds one manifest asset read from JSON. id and url are required and throw JSONException when
 * missing, while a missing size reads as 0.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file a creative needs. The id is also the name of its local file.
 */
public class Asset implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String id;
	private final String url;
	private final long size;

	public Asset(JSONObject json) throws JSONException
	{
		id = json.getString("id");
		url = json.getString("url");
		size = json.optLong("size", 0);
	}

	public String getId() { return id; }
	public String getUrl() { return url; }
	public long getSize() { return size; }
}
