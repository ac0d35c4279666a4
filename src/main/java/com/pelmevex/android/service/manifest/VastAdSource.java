/*
 * Holds one VAST ad call read from a JSON object. In read, a missing ad_call_uri or template_id
 * sets that field to null and a missing type leaves the current one. Headers stay as they were
 * without "ad_call_headers", which is null on a new object. The request args and extra params maps
 * always exist, and read adds to them.
 */
package com.pelmevex.android.service.manifest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VAST ad call: its URI, headers, request args and extra params (values may be %MACROS%), the
 * template that shows it, and, for mediation, the VAST already delivered as payload.
 */
public class VastAdSource extends AdSource
{
	private static final long serialVersionUID = 1L;
	private String adCallUri;
	private HashMap<String, String> adCallHeaders;
	private final HashMap<String, String> adCallRequestArgs = new HashMap<String, String>();
	private final HashMap<String, AdCallParams> extraAdCallParams = new HashMap<String, AdCallParams>();
	private Long templateId;
	/**
	 * Not part of the serialized form; after deserialization it is null until setPayload is
	 * called.
	 */
	private transient InputStream payload;

	public VastAdSource()
	{
		type = "vast";
	}

	public void read(JSONObject json) throws JSONException
	{
		type = json.optString("type", type);
		adCallUri = json.optString("ad_call_uri", null);
		templateId = json.has("template_id") ? json.getLong("template_id") : null;
		if (json.has("ad_call_headers"))
			adCallHeaders = toMap(json.getJSONObject("ad_call_headers"));
		if (json.has("ad_call_request_args"))
			adCallRequestArgs.putAll(toMap(json.getJSONObject("ad_call_request_args")));
		JSONObject extra = json.optJSONObject("extra_ad_call_params");
		if (extra != null)
		{
			Iterator<String> it = extra.keys();
			while (it.hasNext())
			{
				String name = it.next();
				// Each named group becomes its own AdCallParams; a group value that is not an
				// object throws JSONException.
				extraAdCallParams.put(name, new AdCallParams(extra.getJSONObject(name)));
			}
		}
	}

	public String getAdCallUri() { return adCallUri; }
	public void setAdCallUri(String adCallUri) { this.adCallUri = adCallUri; }
	public Map<String, String> getAdCallHeaders() { return adCallHeaders; }
	public Map<String, String> getAdCallRequestArgs() { return adCallRequestArgs; }
	public Map<String, AdCallParams> getExtraAdCallParams() { return extraAdCallParams; }
	/** "vast", or "mediation" when read from the manifest's mediation source */
	public String getSourceType() { return type; }
	public Long getTemplateId() { return templateId; }
	public InputStream getPayload() { return payload; }
	public void setPayload(InputStream payload) { this.payload = payload; }
}
