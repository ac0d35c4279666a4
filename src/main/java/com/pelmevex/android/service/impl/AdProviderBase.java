/*
 * A shared base for ad source providers: a subclass receives its typed properties through
 * setAdSourceProperties and downloads ad text with retrieve.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.Map;

/**
 * Base of the ad providers: keeps the provider's ad source properties and fetches ad text with a
 * GET.
 */
public abstract class AdProviderBase<T> implements AdSourceProvider<T>
{
	/**
	 * Null until setAdSourceProperties is called.
	 */
	protected T props;

	@Override
	public void setAdSourceProperties(T adSourceProperties)
	{
		this.props = adSourceProperties;
	}

	/**
	 * GETs the url with the given headers (may be null) and returns the body of a 200 response.
	 * Any other status or a network error yields null.
	 */
	protected String retrieve(String url, Map<String, String> headers)
	{
		try
		{
			// Any exception from Fetcher.get is caught and logged with its message, so callers
			// must handle a null result.
			return Fetcher.get(url, headers);
		}
		catch (Exception e)
		{
			Loggy.adprovider("unable to retrieve " + url + ": " + e.getMessage());
			return null;
		}
	}
}
