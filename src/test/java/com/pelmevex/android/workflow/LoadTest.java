/*
 * Loads zones for the "demo" and mediation apps and checks the resulting AdState: assets
 * downloaded and their URLs rewritten to local files, the close script injected, zone vars and DFP
 * JSON, VAST following, fallbacks, unavailable zones, and reuse of a loaded zone. The load helper
 * starts the app, loads one zone and waits for the named listener event before returning that
 * zone's controller.
 */
package com.pelmevex.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.api.PelmevexAPI;

import host.Host;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	private AdState load(String appId, String zone, String outcome) throws Exception
	{
		host.start(appId);
		PelmevexAPI.getInstance().load(host.app, zone);
		host.awaitEvent(outcome + " " + zone);
		return PelmeVex.getAdController(zone);
	}

	private String assetDir()
	{
		return host.app.getExternalFilesDir("pelmevex").getAbsolutePath();
	}

	@Test
	public void loadingAnHtmlAdDownloadsItsAssetsAndReportsReady() throws Exception
	{
		PelmeVexAdState state = (PelmeVexAdState) load("demo", "rewarded", "onAdReady");

		assertTrue(state.isLoaded());
		String html = state.getReplacedHtml();
		assertTrue(html, html.contains("<img src=\"file://" + assetDir() + "/logo.png\">"));
		assertTrue(html.contains("href=\"file://" + assetDir() + "/style.css\">"));
		assertTrue(new File(assetDir(), "style.css").exists());
		assertTrue(html.contains("window.pelmevex.close = function()"));
		// The marker is replaced by the injected script rather than left beside it.
		assertFalse(html.contains("<!--INJECT_JAVASCRIPT-->"));
		assertEquals("5 coins", state.getMbrixVars().get("reward_text"));
		assertTrue(state.getMbrixVars().get("reward_icon").startsWith("file://" + assetDir()));
		// When the ad is requested there is no ad state yet, so crid, li, ord and adv are blank;
		// by the time it is ready they are filled from the ad.
		assertTrue(host.awaitTracker("OnAdRequested").contains("&zone=rewarded&crid=&li=&ord=&adv="));
		assertTrue(host.awaitTracker("OnAdReady").contains("&v=pelmevex&app=demo&"));
		assertTrue(host.awaitTracker("OnAdReady").contains("&zone=rewarded&crid=101&li=L-7&ord=O-3&adv=A-9"));
	}

	@Test
	public void aDfpJsonAdGetsItsTemplateAssetsAndVars() throws Exception
	{
		PelmeVexAdState state = (PelmeVexAdState) load("demo", "rally", "onAdReady");

		assertTrue(state.getReplacedHtml().contains("<script src=\"file://" + assetDir()));
		JSONObject json = state.getDfpJSON();
		assertEquals("Rally on", json.getJSONObject("zoneVars").getString("headline"));
		// The quote and the newline survive into the parsed JSON as real characters.
		assertEquals("Say \"hi\"\nnow", json.getJSONObject("copy").getString("tagline"));
		assertFalse(json.getJSONObject("zoneVars").has("reward_text"));
		// sdkVars uses macro names as keys, with %ZONE% set to the loaded zone.
		assertEquals("rally", json.getJSONObject("sdkVars").getString("%ZONE%"));
		assertTrue(json.getJSONObject("sessionInfo").has("sessionId"));
		assertTrue(json.getJSONObject("assets").getString("image").startsWith("file://"));
		assertTrue(host.hits("/assets/ios.js").isEmpty());
		assertTrue(host.awaitTracker("OnAdReady").contains("&crid=201&li=L-21&ord=O-21&adv=A-21"));
	}

	@Test
	public void aCreativeWithoutAssetsLoadsReady() throws Exception
	{
		AdState state = load("demo", "plain", "onAdReady");

		assertTrue(state.isLoaded());
		assertTrue(state.getReplacedHtml().contains("window.pelmevex.close = function()"));
	}

	@Test
	public void aVastVideoIsFollowedDownloadedAndWrittenIntoTheHtml() throws Exception
	{
		AdState state = load("demo", "video", "onAdReady");

		String html = state.getReplacedHtml();
		assertTrue(html, html.contains("Config.video.mp4 = \"file://" + assetDir()));
		assertTrue(html.contains("Config.video.duration = \"75\";"));
		// The wrapper, the inline VAST it points to and the media file are each fetched exactly
		// once.
		assertEquals(1, host.hits("/vast/wrapper.xml").size());
		assertEquals(1, host.hits("/vast/inline.xml").size());
		assertEquals(1, host.hits("/media/clip.mp4").size());
	}

	@Test
	public void aMediatedVastAdGoesThroughTheVastTemplate() throws Exception
	{
		VastAdState state = (VastAdState) load("mediated", "rewarded", "onAdReady");

		// The mediated source asks for its VAST by POST, with the app id as the JSON body.
		assertEquals("POST", host.request("/vast/wrapper.xml").method);
		assertEquals("{\"app\":\"mediated\"}", host.request("/vast/wrapper.xml").body);
		String html = state.getReplacedHtml();
		assertTrue(html, html.contains("<video src=\"file://" + state.getVideoFile().getAbsolutePath() + "\">"));
		assertTrue(html.contains("data-zone=\"rewarded\" data-site=\"love-dev\""));
		assertTrue(html.contains("<script src=\"file://" + assetDir()));
		// Impression URLs from the wrapper are carried into the page, and ${AUCTION_PRICE} stays
		// as written.
		assertTrue(html.contains("wrapper-impression"));
		assertTrue(html.contains("e=start&p=${AUCTION_PRICE}"));
		assertTrue(state.getVideoFile().exists());
		assertTrue(host.awaitTracker("OnMediationReturned").contains("&v=OK&"));
	}

	@Test
	public void aFailedMediationFallsBackToTheAdServer() throws Exception
	{
		AdState state = load("mediation-down", "rewarded", "onAdReady");

		// When mediation fails, the zone still becomes ready through the ad server's pelmevex
		// state.
		assertTrue(state instanceof PelmeVexAdState);
		// The failure's status text appears URL-encoded in the tracker.
		assertTrue(host.awaitTracker("OnMediationFailed").contains("&v=Not%20Found&"));
	}

	@Test
	public void zonesWithoutAnAdAreUnavailable() throws Exception
	{
		load("demo", "nowhere", "onAdUnavailable");
		for (String zone : new String[] { "house", "banner", "vasttyped", "noscript" })
		{
			PelmevexAPI.getInstance().load(host.app, zone);
			host.awaitEvent("onAdUnavailable " + zone);
			assertTrue(PelmeVex.getAdController(zone).isFailed());
		}
		// The house zone ends up as a DefaultAdState, and it is still failed.
		assertEquals(DefaultAdState.TYPE, PelmeVex.getAdController("house").getType());
		assertTrue(host.awaitTracker("OnAdUnavailable").contains("&zone="));
	}

	@Test
	public void aDownloadSetFailsOnceWhenSeveralItemsFail()
	{
		final int[] runs = new int[2];
		DownloadSet set = new DownloadSet(() -> runs[0]++, () -> runs[1]++);
		set.add(new DownloadItem("http://a/1", "/tmp/1", 0));
		set.add(new DownloadItem("http://a/2", "/tmp/2", 0));
		// Two failures fire the failure callback only once and the success callback never.
		set.fetchDone("http://a/1", "/tmp/1", DownloadItem.RETURN_FETCH_FAILED);
		set.fetchDone("http://a/2", "/tmp/2", DownloadItem.RETURN_FETCH_FAILED);
		assertEquals(0, runs[0]);
		assertEquals(1, runs[1]);
	}

	@Test
	public void aLoadedZoneIsReportedReadyAgainWithoutANewRequest() throws Exception
	{
		AdState first = load("demo", "rewarded", "onAdReady");
		// Events are cleared so the wait below needs a new onAdReady.
		host.events().clear();

		PelmevexAPI.getInstance().load(host.app, "rewarded");
		host.awaitEvent("onAdReady rewarded");
		// The ad's HTML was fetched once in all, so the second load reused the loaded state, which
		// is the same object.
		assertEquals(1, host.hits("/ads/rewarded.html").size());
		assertTrue(first == PelmeVex.getAdController("rewarded"));
	}
}
