/*
 * Parses the server's manifest JSON into lookup tables: assets by id, creatives and templates by
 * numeric id, and ad variable lists by zone, plus the single developer, ad source and mediation
 * source. read only adds and overwrites, so calling it twice on one object merges the second
 * manifest into the first. A missing ttl, developer or source keeps its current value, while
 * offline_metrics falls back to false. A malformed entry throws out of read, leaving whatever was
 * parsed before it in place.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manifest the server hands out: developer, ad source, creatives with their assets,
 * templates, the mediation source and the ad variables per zone. Stored with ObjectOutputStream.
 */
public class Manifest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String eTag;
	/**
	 * Default when the JSON gives no ttl: 3600 seconds, one hour.
	 */
	private long ttl = 3600;
	private boolean offlineMetrics;
	private Developer developer = new Developer();
	private AdSource adSource;
	private MediationSource mediationSource;
	private final Map<String, Asset> assets = new HashMap<String, Asset>();
	private final Map<Long, Creative> creatives = new HashMap<Long, Creative>();
	private final Map<Long, Template> templates = new HashMap<Long, Template>();
	/**
	 * The only concurrent table, and the one getAd_variables hands out directly rather than
	 * copying.
	 */
	private final ConcurrentHashMap<String, List<AdVariable>> adVariables = new ConcurrentHashMap<String, List<AdVariable>>();

	public void read(JSONObject json) throws Exception
	{
		ttl = json.optLong("ttl", ttl);
		offlineMetrics = json.optBoolean("offline_metrics", false);
		if (json.has("developer"))
			developer = new Developer(json.getJSONObject("developer").getString("code"));
		if (json.has("ad_source"))
			adSource = AdSource.create(json.getJSONObject("ad_source"));
		if (json.has("mediation_source"))
			mediationSource = new MediationSource(json.getJSONObject("mediation_source"));

		JSONArray list = json.optJSONArray("assets");
		// Assets with the same id keep the last one; the same holds for creatives and templates
		// below.
		for (int i = 0; list != null && i < list.length(); i++)
		{
			Asset asset = new Asset(list.getJSONObject(i));
			assets.put(asset.getId(), asset);
		}
		list = json.optJSONArray("creatives");
		for (int i = 0; list != null && i < list.length(); i++)
		{
			Creative creative = new Creative(list.getJSONObject(i));
			creatives.put(creative.getId(), creative);
		}
		list = json.optJSONArray("templates");
		for (int i = 0; list != null && i < list.length(); i++)
		{
			Template template = new Template(list.getJSONObject(i));
			templates.put(template.getId(), template);
		}
		JSONObject zones = json.optJSONObject("ad_variables");
		if (zones != null)
		{
			Iterator<String> it = zones.keys();
			while (it.hasNext())
			{
				String zone = it.next();
				JSONArray vars = zones.getJSONArray(zone);
				List<AdVariable> variables = new ArrayList<AdVariable>();
				// Each zone's list is replaced whole, not appended to, when a later read names the
				// zone again.
				for (int i = 0; i < vars.length(); i++)
					variables.add(new AdVariable(vars.getJSONObject(i)));
				adVariables.put(zone, variables);
			}
		}
	}

	/**
	 * A file name for the URL: every character other than a letter, digit, dot, dash or
	 * underscore becomes '_', so "http://h/a/b.png" gives "http___h_a_b.png".
	 */
	public static String createIdFromURL(String url)
	{
		// Different URLs can map to the same id, since "a/b" and "a:b" both give "a_b".
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public String getETag() { return eTag; }
	public void setETag(String eTag) { this.eTag = eTag; }
	/** seconds until the next fetch */
	public long getTTL() { return ttl; }
	public boolean hasOfflineMetrics() { return offlineMetrics; }
	public Developer getDeveloper() { return developer; }
	public AdSource getAdSource() { return adSource; }
	public MediationSource getMediationSource() { return mediationSource; }
	public Creative getCreative(Long id) { return creatives.get(id); }
	public Template getTemplate(Long id) { return templates.get(id); }
	public ConcurrentMap<String, List<AdVariable>> getAd_variables() { return adVariables; }

	public boolean isAssetDefined(String id)
	{
		return assets.containsKey(id);
	}

	Asset getAsset(String id)
	{
		// Package-private, so outside this package assets are reached through Creative.getAssets.
		return assets.get(id);
	}
}
