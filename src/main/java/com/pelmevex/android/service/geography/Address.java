/*
 * Stores the X-Client-IP header value from a response, or an empty string when that header is
 * absent.
 */
package com.pelmevex.android.service.geography;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The device's public address as the server saw it, read from the manifest response.
 */
public class Address
{
	public String ipAddress;

	public void parseHeaders(HttpResponse response)
	{
		Header header = response.getFirstHeader("X-Client-IP");
		ipAddress = header != null ? header.getValue() : "";
	}
}
