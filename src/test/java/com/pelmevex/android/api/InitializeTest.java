package com.pelmevex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.service.PelmeVexService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	@Test
	public void initializeFetchesTheManifestAndStarts() throws Exception
	{
		PelmevexAPI.getInstance().initialize(host.app, host.serverUrl(), "demo", host.listener());
		PelmevexAPI.getInstance().onResume(host.app);
		host.awaitEvent("onStarted started");

		assertEquals("POST", host.server.requests().get(0).method);
		assertTrue(host.server.requests().get(0).body.contains("\"app_id\":\"demo\""));
		String onInit = host.awaitTracker("OnInit");
		assertTrue(onInit, onInit.contains("&app=demo&dev=" + PelmeVexService.getDeviceId_2() + "&sess=" + PelmeVexService.getSessionId()));
		assertTrue(host.awaitTracker("OnManifestLoaded").contains("&v=ext&"));
		host.awaitTracker("OnStarted");
		host.await("targeting", () -> PelmeVexService.getAdditionalTargetingKeywords() != null);
		assertEquals("gold", PelmeVexService.getAdditionalTargetingKeywords().get("segment"));
	}
}
