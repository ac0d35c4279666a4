/*
 * Covers start-up: fetching, storing and reusing the manifest with ETags, switching debug logging,
 * and how missing storage, an empty app id or null arguments are reported. Each test builds a
 * fresh Host, and host.start runs initialization for the given app id.
 */
package com.pelmevex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.manifest.Manifest;

import host.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	private File storedManifest()
	{
		// Where the manifest is kept on disk between service starts.
		return new File(host.app.getDir("pelmevex", Context.MODE_PRIVATE), "pelmevex.manifest.current");
	}

	@Test
	public void initializeFetchesTheManifestAndStarts() throws Exception
	{
		host.start("demo");

		// The first request is the manifest POST for the app id, and its JSON body names that id.
		assertEquals("POST /manifest/demo", host.server.requests().get(0).toString());
		assertTrue(host.server.requests().get(0).body.contains("\"app_id\":\"demo\""));
		assertTrue(storedManifest().exists());
		String onInit = host.awaitTracker("OnInit");
		// The tracker carries the app, device and session ids.
		assertTrue(onInit, onInit.contains("&app=demo&dev=a1b2c3d4e5f60718&sess=" + PelmeVexService.getSessionId()));
		// On a fresh fetch the manifest tracker carries v=ext; the restart test below expects
		// v=304 instead.
		assertTrue(host.awaitTracker("OnManifestLoaded").contains("&v=ext&"));
		host.awaitTracker("OnStarted");
		// Targeting may still be null right after OnStarted, hence the wait.
		host.await("targeting", () -> PelmeVexService.getAdditionalTargetingKeywords() != null);
		assertEquals("gold", PelmeVexService.getAdditionalTargetingKeywords().get("segment"));
	}

	@Test
	public void aSecondFetchSendsTheETagAndKeepsTheManifestOn304() throws Throwable
	{
		host.start("demo");
		ManifestManagerImpl manager = (ManifestManagerImpl) ManifestManagerImpl.getInstance();
		Manifest current = manager.getManifest();
		host.server.clear();

		// With the current ETag sent and a 304 answer, the very same Manifest object comes back,
		// not a newly parsed copy.
		assertSame(current, manager.fetchNewManifest());
		assertEquals(current.getETag(), host.request("/manifest/").ifNoneMatch);
	}

	@Test
	public void theStoredManifestIsReadBackWhenTheServiceStartsAgainAndResetDeletesIt() throws Exception
	{
		host.start("demo");
		String etag = ManifestManagerImpl.getInstance().getManifest().getETag();
		// Destroying the service and waiting for it to stop makes the next start read the stored
		// file again.
		PelmevexAPI.getInstance().onDestroy(host.app);
		host.await("the service stopped", () -> host.service(PelmeVexService.class) == null);
		host.server.clear();
		// Clearing hits and events keeps the first run's requests and trackers from satisfying the
		// checks below.
		host.events().clear();

		host.start("demo");
		assertEquals(etag, host.request("/manifest/").ifNoneMatch);
		assertTrue(host.awaitTracker("OnManifestLoaded").contains("&v=304&"));
		// A 304 carries no body, so the developer code can only have come from the stored
		// manifest.
		assertEquals("love-dev", ManifestManagerImpl.getInstance().getManifest().getDeveloper().getCode());

		PelmevexAPI.reset();
		assertFalse(storedManifest().exists());
	}

	@Test
	public void aDeflatedManifestIsInflated() throws Exception
	{
		// The server sends the manifest deflate-compressed, and the same developer code must come
		// out of it.
		host.server.deflateManifest = true;
		host.start("demo");
		assertEquals("love-dev", ManifestManagerImpl.getInstance().getManifest().getDeveloper().getCode());
	}

	@Test
	public void setDebugSwitchesTheLog()
	{
		PelmevexAPI.setDebug(true);
		Loggy.service("shown");
		PelmevexAPI.setDebug(false);
		Loggy.service("hidden");
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("service"))
			logged += item.msg + ";";
		assertTrue(logged, logged.contains("shown;") && !logged.contains("hidden;"));
	}

	@Test
	public void withoutExternalStorageInitReportsError10() throws Exception
	{
		// With external storage reported removed, init reports error 10 and never contacts the
		// server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PelmeVex.setServiceListener(host.app, host.recorder(PelmeVexServiceListener.class), true);
		PelmeVex.deviceInit(host.app, host.serverUrl(), "demo", false);
		host.awaitEvent("onError 10");
		assertTrue(host.server.requests().isEmpty());
	}

	@Test
	public void anEmptyAppIdReportsError100AndStillStarts() throws Exception
	{
		host.recordBroadcasts();
		host.start("");
		// An empty id still starts, but sends no request and leaves the manifest without an ad
		// source.
		assertTrue(host.events().toString(), host.events().contains("error 100"));
		assertTrue(host.server.requests().isEmpty());
		assertNull(ManifestManagerImpl.getInstance().getManifest().getAdSource());
	}

	@Test
	public void aNullServerUrlAndAppIdStartLikeAnEmptyAppId() throws Exception
	{
		host.recordBroadcasts();
		PelmevexAPI.getInstance().initialize(host.app, null, null, host.listener());
		// onResume is called, as the app would, before waiting for the started event.
		PelmevexAPI.getInstance().onResume(host.app);
		host.awaitEvent("onStarted started");
		assertTrue(host.events().contains("error 100"));
		assertTrue(host.server.requests().isEmpty());
	}
}
