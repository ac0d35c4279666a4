/*
 * Serves ads whose URLs are preset per publisher type in the ad source's URI mapping, retrieving
 * the ad from the mapped URL; appId is accepted but not used.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.MappedAdSource;

public class MappedAdProvider extends AdProviderBase<MappedAdSource>
{

	@Override
	public String getAd(String appId, String publisherType)
	{
		String ad = null;

		// props is inherited from AdProviderBase; when it is unset the method logs and returns
		// null.
		if (props == null)
		{
			Loggy.adprovider("unable to fetch ad for zone " + publisherType + " ad source properties unset");
		}
		else
		{
			String path = getUrl(appId, publisherType);
			ad = retrieve(path, null);
		}

		return ad;
	}

	@Override
	public String getUrl(String appId, String publisherType)
	{
		String path = null;

		if (props == null)
		{
			Loggy.adprovider("unable to fetch url for zone " + publisherType + " ad source properties unset");
		}
		else
		{
			// A publisher type with no mapping entry yields a null path.
			path = props.getUriMapping().get(publisherType);
		}
		return path;
	}

	@Override
	public String getLogicalUrl(String appId, String publisherType)
	{
		// Mapped URLs are already final, so the logical URL is the same lookup.
		return getUrl(appId, publisherType);
	}

}
