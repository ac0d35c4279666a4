package com.pelmevex.android.api;

import android.content.Context;

/**
 *Represents API to load and show ad.
 *
 */
public interface IPelmevexAPI  {
	/**method which is to be invoked to load new Ad.
	 *@param context from which this ad should load 
	 *@param target for showing appropriate ad
	 */
	public void load(Context context,String target);
	/**method which is to be invoked to show target.
	 *@param context from which this ad should show 
	 *@param target for showing appropriate ad
	 */
	public void show(Context context,String target);
	/**method which is to be invoked to show target.
	 *@param context from which this ad should show 
	 *@param target for showing appropriate ad
	 *@param newTask true will create new	 
	 */
	public void show(Context context,String target, boolean newTask);
	/**method which is to be invoked for initialization.
	 * @param context to launch the applicaiton. 
	 * @param serverUrl for information flow back to server(backend). 
	 * @param appId application identification on server(publisher setup). 
	 * @param listener to implement call backs*/
	public void initialize(Context context, String serverUrl,String appId,IAdEventsListener listener);

	/**method which is to be invoked for initialization.
	 * @param context to launch the applicaiton. 
	 * @param serverUrl for information flow back to server(backend). 
	 * @param appId application identification on server(publisher setup). 
	 * @param listener to implement callbacks
	 * @param loggy to disable or enable system generic messages.*/
	public void initialize(Context context, String serverUrl,String appId,IAdEventsListener listener, boolean loggy);
	
	/**
	 * Call the onPause lifecycle method of the Activity.
	 * @param context from which current activity is generating.
	 */
	public void onPause(Context context);
	/**
	 * Call the onResume lifecycle method of the Activity.
	 * @param context from which current activity is generating.
	 */
	public void onResume(Context context);
	/**
	 * Call the onDestroy lifecycle method of the Activity.
	 * @param context from which current activity is generating.
	 */
	public void onDestroy(Context context);
	
}
