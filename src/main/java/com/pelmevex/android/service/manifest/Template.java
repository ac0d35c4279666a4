/*
 * Reads a template's required numeric id and page URL, and its optional list of asset URLs, kept
 * in array order. A missing "assets" array leaves the list empty. getAssets returns the list
 * itself, so callers see and can change the stored list.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTML page that shows a VAST ad, and the URLs of the files it loads.
 */
public class Template implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Long id;
	private final String url;
	private final List<String> assets = new ArrayList<String>();

	public Template(JSONObject json) throws JSONException
	{
		id = json.getLong("id");
		url = json.getString("url");
		JSONArray urls = json.optJSONArray("assets");
		for (int i = 0; urls != null && i < urls.length(); i++)
			assets.add(urls.getString(i));
	}

	public Long getId() { return id; }
	public String getUrl() { return url; }
	public List<String> getAssets() { return assets; }
}
