/*
 * Carries one ad load request: the zone read from the bundle's "adunit" key, the mbrix variable
 * map, an optional code, and the times of creation and show. AdState reads and changes the map
 * through getMbrixVars, so the map is shared, not copied.
 */
package com.pelmevex.android.workflow;

import android.os.Bundle;

import com.pelmevex.android.service.mdos.local.Utils;

import java.util.HashMap;

public class AdLoadRequestEvent
{
	private final String zone;
	private String _code;
	private final HashMap<String, String> mbrixVars;
	private final long creationTime; 
	private long showTime;

	public AdLoadRequestEvent(Bundle bundle)
	{
		this(bundle.getString("adunit"), Utils.bundleToHashMap(bundle));
	}
	
	public AdLoadRequestEvent(final String zone, final HashMap<String, String> mbrixVars)
	{
		this.zone = zone;
		this.mbrixVars	 = mbrixVars;
		this.creationTime = System.currentTimeMillis();
	}
	
	public String getZone()
	{
		return zone;
	}
	
	public String getCode()
	{ 
		return _code; 
	}

	public void setCode(String code)
	{ 
		_code = code;
	}	
	
	public HashMap<String, String> getMbrixVars()
	{
		return mbrixVars;
	}

	public static final String getZone(Bundle bundle)
	{
		return bundle.getString("adunit");
	}

	public final long getCreationTime()
	{
		return creationTime;
	}
	
	public final void show()
	{
		showTime = System.currentTimeMillis();
	}
	
	/**
	 * Stays zero until show() is first called; each later call overwrites it.
	 */
	public final long getShowTime()
	{
		return showTime;
	}
}
