/*
 * Every method depends on props, a field of the base class, and returns null while it is unset.
 * getAd also returns null when the current manifest has no template for the id; otherwise it hands
 * the template URL to retrieve with no second argument.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.Template;
import com.pelmevex.android.service.manifest.VastAdSource;

/**
 * Gives the HTML template a VAST ad is shown in. The template is the one the manifest names for
 * the VAST source's template id; the URLs are the source's ad call URI.
 */
public class VastAdProvider extends AdProviderBase<VastAdSource>
{

	@Override
	public String getAd(String appId, String publisherType)
	{
		if (props == null)
		{
			Loggy.adprovider("unable to fetch vast template, ad source properties unset");
			return null;
		}

		Template template = ManifestManagerImpl.getInstance().getManifest().getTemplate(props.getTemplateId());
		if (template == null)
		{
			Loggy.adprovider("could not find template for id " + props.getTemplateId());
			return null;
		}
		return retrieve(template.getUrl(), null);
	}

	@Override
	public String getUrl(String appId, String publisherType)
	{
		return props == null ? null : props.getAdCallUri();
	}

	@Override
	public String getLogicalUrl(String appId, String publisherType)
	{
		return getUrl(appId, publisherType);
	}

}
