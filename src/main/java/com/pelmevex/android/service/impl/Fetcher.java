/*
 * Makes one-off HTTP requests with the Apache client. Each call builds its own DefaultHttpClient
 * with the same timeouts and shuts its connection manager down when done, so no connection
 * outlives a call. get returns a 200 body as text and throws otherwise. mediationPost sends JSON
 * and turns every outcome, failures included, into a MediationResponse.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.MediationResponse;
import com.pelmevex.android.service.PelmeVexService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls: a GET that returns the body, and the mediation POST.
 */
public class Fetcher
{
	private static DefaultHttpClient createClient()
	{
		HttpParams httpParams = new BasicHttpParams();
		// two minutes to connect, one minute to wait for data, as the other requests do
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * A response with no entity reads as zero bytes, so a 200 without a body gives an empty string
	 * from get and an empty payload from mediationPost.
	 */
	private static byte[] readBody(HttpResponse response) throws IOException
	{
		HttpEntity entity = response.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	/**
	 * GETs the url with the given headers (may be null).
	 * 
	 * @return the body of a 200 response, read as UTF-8
	 * @throws Exception
	 *             on a network error or any other status
	 */
	public static String get(String url, Map<String, String> headers) throws Exception
	{
		DefaultHttpClient httpClient = createClient();
		try
		{
			HttpGet httpGet = new HttpGet(url);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					httpGet.setHeader(header.getKey(), header.getValue());
				}
			}

			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			// Any status but 200, including 204 and other 2xx codes, counts as failure.
			if (status != HttpStatus.SC_OK)
			{
				throw new IOException("GET " + url + " failed with status " + status);
			}
			return new String(readBody(response), "UTF-8");
		}
		finally
		{
			// Runs on success and on every exception, releasing the connections of this call's
			// client.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * POSTs the JSON text to the mediation URI. Never returns null: the payload is the body of a
	 * 200 response and null otherwise; the status is the reason phrase, or the exception's message
	 * ("" without one) when the request could not be made.
	 */
	public static MediationResponse mediationPost(String uri, String json, Context context)
	{
		DefaultHttpClient httpClient = createClient();
		try
		{
			HttpPost post = new HttpPost(uri);
			post.setHeader("Content-Type", "application/json");
			String userAgent = PelmeVexService.getUserAgent();
			// The header is left out when no user agent is known.
			if (userAgent != null)
			{
				post.setHeader("User-Agent", userAgent);
			}
			post.setEntity(new StringEntity(json, "UTF-8"));

			HttpResponse response = httpClient.execute(post);
			String reason = response.getStatusLine().getReasonPhrase();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// The body is read fully into memory before the finally block shuts the client
				// down, so the payload stream stays readable after return.
				return new MediationResponse(new ByteArrayInputStream(readBody(response)), reason);
			}
			Loggy.service("mediation post returned status " + response.getStatusLine().getStatusCode());
			return new MediationResponse(null, reason);
		}
		catch (Exception e)
		{
			Loggy.service("mediation post failed", e);
			// Failures return a response rather than throw, so the caller tells them apart only by
			// the null payload and the status text.
			return new MediationResponse(null, e.getMessage() != null ? e.getMessage() : "");
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
