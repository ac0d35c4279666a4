/*
 * Collects key/value pairs in insertion order. On toURI it joins them onto a base url with the
 * configured start, separator and assign strings, mapping and then URL-encoding each key and
 * value. setUrl must be called before toURI, since the builder starts from the url.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.workflow.CharacterMapper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a URI from a base url and key/value items. Each key and value is passed through the
 * mapper and then URL-encoded; items keep the order they were first set in.
 */
public class EncodedKeyValues
{
	private final String start;
	private final String separator;
	private final String assign;
	protected final CharacterMapper mapper;
	private final Map<String, String> items = new LinkedHashMap<String, String>();
	private String url;

	/**
	 * @param start
	 *            put between the url and the first item
	 * @param separator
	 *            put between two items
	 * @param assign
	 *            put between a key and its value
	 * @param mapper
	 *            applied to each key and value before encoding
	 */
	public EncodedKeyValues(String start, String separator, String assign, CharacterMapper mapper)
	{
		this.start = start;
		this.separator = separator;
		this.assign = assign;
		this.mapper = mapper;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Setting a key again replaces its value and keeps its place.
	 */
	public void setItem(String key, String value)
	{
		items.put(key, value);
	}

	public URI toURI() throws URISyntaxException
	{
		StringBuilder sb = new StringBuilder(url);
		if (!items.isEmpty())
		{
			sb.append(start);
			boolean first = true;
			for (Map.Entry<String, String> item : items.entrySet())
			{
				if (!first)
				{
					sb.append(separator);
				}
				first = false;
				sb.append(encode(mapper.replace(item.getKey())));
				sb.append(assign);
				sb.append(encode(mapper.replace(item.getValue())));
			}
		}
		return new URI(sb.toString());
	}

	private static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// every Java platform supports UTF-8
			throw new IllegalStateException(e);
		}
	}
}
