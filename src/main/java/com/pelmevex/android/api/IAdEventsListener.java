package com.pelmevex.android.api;

/**
 * An interface which is to be implemented to receive events from the API.
 */
public interface IAdEventsListener {
	/**
	 * called once when all startup processing has been complete
	 * @param status status of the started API. 
	 */
	public void onStarted(String status);
	/**
	 * called once when Ad is available for show
	 * zone for identifying this control
	 * @param zone for identifying control.
	 */
	public void onAdReady(String zone);
	/**
	 * called once when domain is unable to provide an adcontroller
	 * Ad unavailable 
	 * zone for identifying this control
	 * @param zone for identifying control.
	 */
	public void onAdUnavailable(String zone);
	/**called once when Ad is shown to user
	 * @param zone for identifying control.*/
	public void onAdShown(String zone);
	/**called once when Ad is closed to user
	 * @param zone for identifying control.*/
	public void onAdClosed(String zone);
	/**called once when Ad is clicked
	 * @param zone for identifying control.*/
	public void onAdClicked(String zone);
	/**called once when Rewarded Ad is dismissed 
	 * @param zone for identifying control.*/
	public void onAdRewardConfirmation(String zone);
}
