package com.pelmevex.android.service.manifest;

import java.io.Serializable;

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
}
