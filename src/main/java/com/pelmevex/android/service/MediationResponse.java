/*
 * An immutable pair built once by the POST code and read by its caller; nothing here closes the
 * payload stream.
 */
package com.pelmevex.android.service;

import java.io.InputStream;

/**
 * The outcome of the mediation POST: the response body, or null when the POST failed, and a
 * status text.
 */
public class MediationResponse
{
	private final InputStream payload;
	private final String status;

	public MediationResponse(InputStream payload, String status)
	{
		this.payload = payload;
		this.status = status;
	}

	public InputStream getPayload()
	{
		return payload;
	}

	public String getStatus()
	{
		return status;
	}
}
