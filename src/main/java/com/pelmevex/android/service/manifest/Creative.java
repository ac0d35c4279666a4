/*
 * Reads a creative's numeric id and the ids of the assets it uses, and resolves them against a
 * Manifest on request. A missing "assets" array leaves the list empty. getAssets builds a new map
 * on each call, and an id listed twice yields a single entry.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Long id;
	private final List<String> assetIds = new ArrayList<String>();

	public Creative(JSONObject json) throws JSONException
	{
		id = json.getLong("id");
		JSONArray ids = json.optJSONArray("assets");
		for (int i = 0; ids != null && i < ids.length(); i++)
			assetIds.add(ids.getString(i));
	}

	public Long getId() { return id; }

	/**
	 * File name to asset. An id the manifest does not define maps to null.
	 */
	public Map<String, Asset> getAssets(Manifest manifest)
	{
		Map<String, Asset> mapping = new HashMap<String, Asset>();
		for (String assetId : assetIds)
			mapping.put(assetId, manifest.getAsset(assetId));
		return mapping;
	}
}
