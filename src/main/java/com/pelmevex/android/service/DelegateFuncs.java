/*
 * Bridge methods the page calls under the name DelegateFuncs. Each one passes straight to the
 * JSDelegate, and WebView runs them on its bridge thread, not the UI thread. Map results are
 * turned into JSON text, because the bridge carries only simple values such as strings, numbers
 * and booleans.
 */
package com.pelmevex.android.service;

import android.webkit.JavascriptInterface;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.network.JSDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Added to the ad's web view as "DelegateFuncs": forwards each AndroidDelegate call of the page
 * to the ad screen. Maps go to the page as JSON text.
 */
public class DelegateFuncs
{
	private final JSDelegate delegate;

	public DelegateFuncs(JSDelegate delegate)
	{
		this.delegate = delegate;
	}

	@JavascriptInterface
	public void ready()
	{
		delegate.ready();
	}

	@JavascriptInterface
	public void openURL(String url)
	{
		delegate.openURL(url);
	}

	@JavascriptInterface
	public void close()
	{
		delegate.close();
	}

	@JavascriptInterface
	public int getOrientation()
	{
		return delegate.getOrientation();
	}

	@JavascriptInterface
	public void rewardConfirmation()
	{
		delegate.rewardConfirmation();
	}

	@JavascriptInterface
	public String getSocialVars()
	{
		return toJSON(delegate.getSocialVars());
	}

	/**
	 * The page passes a JSON object; its values are read as strings.
	 */
	@JavascriptInterface
	public boolean attribution(String json)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns other values into text, e.g. {"a":1} gives a=1, and a nested
				// object gives its JSON text.
				map.put(key, object.getString(key));
			}
		} catch (JSONException e) {
			// Bad JSON is logged, and the keys read so far still go to the delegate, so unparsable
			// text yields an empty map.
			Loggy.activity("attribution: not a JSON object: " + json);
		}
		return delegate.attribution(map);
	}

	@JavascriptInterface
	public boolean twitterCanTweet()
	{
		return delegate.twitterCanTweet();
	}

	@JavascriptInterface
	public String getSystemInfo()
	{
		return toJSON(delegate.getSystemInfo());
	}

	@JavascriptInterface
	public String getSession()
	{
		return toJSON(delegate.getSession());
	}

	private static String toJSON(Map<String, String> map)
	{
		// A null map becomes an empty object, so the page always receives parseable text.
		if (map == null)
			return "{}";
		// String values are quoted, e.g. a map {a=b} becomes {"a":"b"}.
		return new JSONObject(map).toString();
	}
}
