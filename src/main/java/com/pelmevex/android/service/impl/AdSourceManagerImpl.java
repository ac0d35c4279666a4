/*
 * Keeps a single provider, built from the most recent recognised ad source, and answers every
 * lookup with it. A lookup by source type matches only that source's type, and a lookup by
 * creative checks only that the creative is in the manifest. getAd ignores its third argument.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.MappedAdSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;

/**
 * Holds the provider for the manifest's ad source, which is the default provider.
 */
public class AdSourceManagerImpl implements AdSourceManager
{
	private volatile AdSource adSource;
	private volatile AdSourceProvider<?> defaultProvider;

	/**
	 * A mapped source gets a MappedAdProvider, a VAST source a VastAdProvider. Any other source
	 * leaves the current provider in place.
	 */
	@Override
	public void setAdSourceProperties(AdSource adSource)
	{
		if (adSource instanceof MappedAdSource)
		{
			MappedAdProvider provider = new MappedAdProvider();
			provider.setAdSourceProperties((MappedAdSource) adSource);
			// The provider is fully configured before it is published to the field.
			this.defaultProvider = provider;
			this.adSource = adSource;
		}
		else if (adSource instanceof VastAdSource)
		{
			VastAdProvider provider = new VastAdProvider();
			provider.setAdSourceProperties((VastAdSource) adSource);
			this.defaultProvider = provider;
			this.adSource = adSource;
		}
		else
		{
			Loggy.adprovider("no provider for ad source " + adSource);
		}
	}

	/**
	 * Null until setAdSourceProperties has been given a known ad source.
	 */
	@Override
	public AdSourceProvider getDefaultProvider()
	{
		return defaultProvider;
	}

	@Override
	public AdSourceProvider getAdProviderBySourceType(String sourceType)
	{
		// Read once into a local so the null check and getType use the same source; a sourceType
		// equal to that source's type returns the provider, and any other string or null returns
		// null.
		AdSource source = adSource;
		return source != null && sourceType != null && sourceType.equals(source.getType()) ? defaultProvider : null;
	}

	@Override
	public AdSourceProvider getAdProviderByCreativeId(Long id, Manifest manifest)
	{
		// The creative only needs to exist in the manifest; which source it belongs to is not
		// checked.
		return manifest != null && manifest.getCreative(id) != null ? defaultProvider : null;
	}

	@Override
	public String getAd(String adSourceName, String segmentName, String adSource)
	{
		AdSourceProvider<?> provider = defaultProvider;
		// adSourceName and segmentName pass through, and the adSource string is not used.
		return provider == null ? null : provider.getAd(adSourceName, segmentName);
	}

	@Override
	public String getUrlForAdSource(String sourceType, String adSourcePath, final String deviceId)
	{
		AdSourceProvider<?> provider = getAdProviderBySourceType(sourceType);
		// Null when the type does not match, so callers can tell an unknown type from a built URL.
		return provider == null ? null : provider.getUrl(adSourcePath, deviceId);
	}
}
