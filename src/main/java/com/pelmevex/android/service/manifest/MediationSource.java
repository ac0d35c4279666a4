/*
 * Keeps the mediation source JSON as parsed, plus its raw text. call_method defaults to "GET",
 * ad_call_uri is required, and json is stored as text, "{}" when absent. getURL returns the ad
 * call URI as given until replaceMapMacros stores a copy with the macros filled in. It never
 * changes adCallUri, so calling it again starts from the original template.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.trackers.Macros;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest's mediation source. A POST one sends its "json" to the ad call URI and gets VAST
 * back; a GET one puts the macros into its URI.
 */
public class MediationSource implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "mediation";
	private final String source;
	private final String call_method;
	private final String adCallUri;
	private final String json;
	private String url;

	public MediationSource(JSONObject json) throws JSONException
	{
		this.source = json.toString();
		this.call_method = json.optString("call_method", "GET");
		this.adCallUri = json.getString("ad_call_uri");
		this.json = json.has("json") ? json.get("json").toString() : "{}";
		this.url = adCallUri;
	}

	public String getCall_method() { return call_method; }
	public String getAdCallUri() { return adCallUri; }
	/** the POST body */
	public String getJson() { return json; }
	/** the whole source as JSON text */
	public String getJSONObject() { return source; }
	public String getURL() { return url; }

	public void replaceMapMacros()
	{
		url = Macros.getInstance().findAndReplace(adCallUri);
	}
}
