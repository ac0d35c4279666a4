/*
 * Declares one ad source: fetching ad text, building real and logical URLs, and taking properties
 * of type T.
 */
package com.pelmevex.android.service.mdos.network;

public interface AdSourceProvider<T> {

	public abstract String getAd(final String replacementString,
			final String customkey);

	public abstract String getUrl(String adSourcePath, final String deviceId);

	public abstract String getLogicalUrl(String adSourcePath, String deviceId);
	
	public abstract void setAdSourceProperties(T adSourceProperties);

}
