/*
 * The callback contract for whoever observes the service. Device setup, service start and stop,
 * and numbered errors are general events. The remaining methods receive the AdState concerned, and
 * the close event also reports whether a reward was given, along with a map of extra variables.
 */
package com.pelmevex.android.service;

import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Receives the service's events: device and engine lifecycle, errors and each ad's progress.
 */
public interface PelmeVexServiceListener
{
	public void onDeviceInitialized();

	public void onServiceStarted();

	public void onServiceStopped();

	public void onError(int code, String message);

	public void onControllerCreated(AdState controller);

	public void onAdDidLoad(AdState controller);

	public void onAdDidFail(AdState controller);

	public void onAdClosed(AdState controller, boolean rewardReceived, HashMap<String, String> mbrixVars);
}
