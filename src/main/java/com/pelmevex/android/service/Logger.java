/*
 * Page log messages arrive on the bridge thread and are passed to Loggy under the fixed tag
 * javascript.
 */
package com.pelmevex.android.service;

import android.webkit.JavascriptInterface;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Added to the ad's web view as "Logger": the page's log lines go to Loggy.
 */
public class Logger
{
	public Logger()
	{
	}

	@JavascriptInterface
	public void log(String msg)
	{
		Loggy.log("javascript", msg);
	}
}
