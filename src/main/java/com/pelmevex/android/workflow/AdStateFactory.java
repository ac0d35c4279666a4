/*
 * Eager singleton that builds an AdState subclass from a type string and registers each state it
 * builds with PelmeVexService.setAdState.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.MediationSource;

public class AdStateFactory
{
	private final static AdStateFactory instance = new AdStateFactory();
	
	public static AdStateFactory getInstance()
	{
		return instance; 
	}
	
	private AdStateFactory(){}
	
	public AdState createNull(AdLoadRequestEvent request)
	{
		return create("null", request);
	}
	
	public AdState createDefault(AdLoadRequestEvent request)
	{
		return create(DefaultAdState.TYPE, request);
	}

	
	public AdState create(String type, AdLoadRequestEvent request)
	{
		AdState result = null;
		
		// "pelmevex", "vast" or MediationSource.TYPE, "null", and DefaultAdState.TYPE each map to
		// one subclass. Any other type, including null, yields null and registers nothing.
		// createNull passes the string "null", not a null type.
		if("pelmevex".equals(type))
		{
			result = new PelmeVexAdState(request); 
		} else if ("vast".equals(type) || MediationSource.TYPE.equals(type)) {
		
			result = new VastAdState(request);
		
		} else if ("null".equals(type)) {
		
			result = new NullAdState(request);
		
		} else if (DefaultAdState.TYPE.equals(type)) {
		
			result = new DefaultAdState(request);
		}
		
		if (result!=null)
			PelmeVexService.setAdState(result);
		
		return result;
	}
	
	/**
	 * Unlike create(), this does not register the state with PelmeVexService.
	 */
	public AdState createVastAdState(AdLoadRequestEvent requestEvent) {
		return new VastAdState(requestEvent);
	}

}
