/*
 * Declares how ad source providers are found: by creative id within a manifest, by source type, or
 * as a default. It also covers fetching ad text, building source URLs and applying source
 * properties.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;

public interface AdSourceManager {
	
	
	String getAd(String adSourceName, String segmentName, String adSource);
	AdSourceProvider getAdProviderByCreativeId(Long id, Manifest manifest);
	AdSourceProvider getAdProviderBySourceType(String sourceType);
	AdSourceProvider getDefaultProvider();
	String getUrlForAdSource(String sourceType, String adSourcePath,
			final String deviceId);
	void setAdSourceProperties(AdSource adSource);
	
}
