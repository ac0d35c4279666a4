/*
 * Gives a workflow the device's ad source, manifest and storage managers, looked up through the
 * DeviceManager on every call rather than cached. It also offers a GET that returns the response
 * body as a stream, and helpers that pull one field out of an ad server response, either from JSON
 * or from HTML by regex.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * What a workflow runs with: the device's managers and the ad server.
 */
public class PelmeVexRuntime
{
	private final DeviceManager deviceManager;

	public PelmeVexRuntime(DeviceManager deviceManager)
	{
		this.deviceManager = deviceManager;
	}

	public AdSourceManager getAdSourceManager()
	{
		return deviceManager.getAdSourceManager();
	}

	public ManifestManager getManifestManager()
	{
		return deviceManager.getManifestManager();
	}

	public StorageManager getStorageManager()
	{
		return deviceManager.getStorageManager();
	}

	public InputStream doStreamGet(URI url, Map<String, String> headers) throws Exception
	{
		// The whole body comes back as one String and is re-encoded as UTF-8, so it is fully in
		// memory before the stream is returned.
		return new ByteArrayInputStream(Fetcher.get(url.toString(), headers).getBytes("UTF-8"));
	}

	/**
	 * The value under key when there is JSON, else the regex's first group in the html; null when
	 * neither has it.
	 */
	public static String getStringFromDFPResponse(String html, JSONObject json, String regex, String key)
	{
		if (json != null)
			return json.has(key) ? json.optString(key) : null;
		return getRegEx(html, regex, 1);
	}

	public static String getRegEx(String html, String regex, int group)
	{
		if (html == null)
			return null;
		Matcher m = Pattern.compile(regex).matcher(html);
		// Only the first match is used, and asking for a group the pattern lacks makes
		// Matcher.group throw; for example "crid=(\\d+)" on "x crid=101 y" with group 1 gives
		// "101".
		return m.find() ? m.group(group) : null;
	}
}
