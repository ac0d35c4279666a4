/*
 * Holds the developer code from the manifest; the no-argument form gives an empty code, which a
 * Manifest holds until its JSON names one.
 */
package com.pelmevex.android.service.manifest;

import java.io.Serializable;

public class Developer implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String code;

	public Developer()
	{
		this("");
	}

	public Developer(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
