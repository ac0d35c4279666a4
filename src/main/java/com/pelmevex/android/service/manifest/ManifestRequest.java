/*
 * Builds the JSON body of the manifest request from several sources: the package name captured at
 * construction, the app and session ids set afterwards (empty until then), the service's device id
 * read at each call, and a fixed SDK version. If building the JSON throws, toString returns "{}"
 * instead.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;

import com.pelmevex.android.service.PelmeVexService;

import org.json.JSONObject;

/**
 * The body of the manifest POST: app, session, device and package.
 */
public class ManifestRequest
{
	private final String packageName;
	private String applicationId = "";
	private String sessionId = "";

	public ManifestRequest(Context context)
	{
		packageName = context.getPackageName();
	}

	public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }

	@Override
	public String toString()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("app_id", applicationId);
			json.put("session_id", sessionId);
			json.put("device_id", PelmeVexService.getDeviceId_2());
			json.put("package", packageName);
			json.put("sdk", "1.8.2");
			return json.toString();
		}
		catch (Exception e)
		{
			return "{}";
		}
	}
}
