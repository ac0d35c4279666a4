/*
 * Shows loaded ads on the ad screen and drives the screen from the page side. It checks the web
 * view's HTML and base URL, the JavaScript interfaces the page calls, the DFP start data, the
 * reward, open and close callbacks, video control, and refusal to show what is not ready. setUp
 * starts the "demo" app; the show helper loads a zone, shows it and returns the shadow of the
 * screen's web view.
 */
package com.pelmevex.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.DelegateFuncs;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.VideoFuncs;
import com.pelmevex.android.service.player.PlaybackState;

import host.Host;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShowTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		host.start("demo");
	}

	/** Loads the zone, shows it as the app would (the app pauses behind the ad) and gives the ad screen's web view. */
	private ShadowWebView show(String zone) throws Exception
	{
		PelmevexAPI.getInstance().load(host.app, zone);
		host.awaitEvent("onAdReady " + zone);
		PelmevexAPI.getInstance().show(host.app, zone, true);
		host.await("the ad screen", () -> !host.activities.isEmpty());
		// The app pauses as it would when the ad screen covers it, which is why listener events
		// later wait for onResume.
		PelmevexAPI.getInstance().onPause(host.app);
		AdViewActivity screen = (AdViewActivity) host.activities.get(0);
		// The content view's first child is the ad layout, and the layout's first child is the
		// WebView.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf((WebView) layout.getChildAt(0));
	}

	@Test
	public void showingAReadyAdOpensTheAdScreen() throws Exception
	{
		ShadowWebView web = show("rewarded");
		AdState state = PelmeVex.getAdController("rewarded");

		assertTrue(host.events().contains("onAdShown rewarded"));
		assertEquals(state.getReplacedHtml(), web.getLastLoadDataWithBaseURL().data);
		// The base URL is the asset dir with a trailing slash, so relative paths in the HTML
		// resolve to the downloaded files.
		assertEquals("file://" + host.app.getExternalFilesDir("pelmevex") + "/", web.getLastLoadDataWithBaseURL().baseUrl);
		assertNotNull(web.getJavascriptInterface("Logger"));
		assertNotNull(web.getJavascriptInterface("VideoFuncs"));
		// Showing moves the state to SHOW and stamps the request's show time.
		assertEquals(AdState.State.SHOW, state.state);
		assertTrue(state.getRequestEvent().getShowTime() > 0);
		assertTrue(host.awaitTracker("OnAdShowing").contains("&zone=rewarded&crid=101&"));

		host.activities.get(0).onBackPressed();
		// The back press sends its tracker with both the app and the ad macros filled.
		assertTrue(host.awaitTracker("OnBackPressed").contains("&v=pelmevex&app=demo&"));
		assertTrue(host.awaitTracker("OnBackPressed").contains("&zone=rewarded&crid=101&"));
	}

	@Test
	public void aDfpAdIsHandedItsJsonWhenThePageIsReady() throws Exception
	{
		ShadowWebView web = show("rally");
		((DelegateFuncs) web.getJavascriptInterface("DelegateFuncs")).ready();
		// step runs the work that the ready call posted, before the web view is checked.
		host.step();
		// The page is started through a javascript: URL that carries the ad's JSON.
		assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:pelmevex.start({"));
		assertTrue(web.getLastLoadedUrl().contains("\"headline\":\"Rally on\""));
	}

	@Test
	public void thePageRewardsOpensAndClosesAndTheAppHearsItOnResume() throws Exception
	{
		PelmeVex.setMbrixVars(host.app, new HashMap<String, String>() {{ put("top1", "ana"); }});
		ShadowWebView web = show("rewarded");
		DelegateFuncs page = (DelegateFuncs) web.getJavascriptInterface("DelegateFuncs");
		AdState state = PelmeVex.getAdController("rewarded");

		// The page reads social vars, session and system info as JSON strings.
		assertEquals("ana", new JSONObject(page.getSocialVars()).getString("top1"));
		assertEquals(new JSONObject(page.getSession()).getString("sessionId"), PelmeVexService.getSessionId());
		assertEquals("1.8.2", new JSONObject(page.getSystemInfo()).getString("sdk"));
		page.rewardConfirmation();
		page.openURL("https://example.com/offer");
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/offer", opened.getDataString());
		page.close();
		host.step();

		// After the open and close calls the state is closed, clicked and reward-confirmed, and
		// the screen is finishing.
		assertTrue(state.isClosed() && state.clicked && state.hasRewardedConfirmation());
		assertTrue(host.activities.get(0).isFinishing());
		host.awaitTracker("OnAdRewarded");
		assertTrue(host.awaitTracker("OnAdClosed").contains("&zone=rewarded&crid=101&"));
		// The app is still paused, so onAdClosed is held back from the listener.
		assertFalse(host.events().contains("onAdClosed rewarded"));

		PelmevexAPI.getInstance().onResume(host.app);
		host.awaitEvent("onAdClosed rewarded");
		// On resume the held events arrive in the order click, reward, close.
		assertTrue(host.events().indexOf("onAdClicked rewarded") < host.events().indexOf("onAdRewardConfirmation rewarded"));
		assertTrue(host.events().indexOf("onAdRewardConfirmation rewarded") < host.events().indexOf("onAdClosed rewarded"));
	}

	@Test
	public void thePageDrivesTheVideoPlayer() throws Exception
	{
		ShadowWebView web = show("video");
		VideoFuncs video = (VideoFuncs) web.getJavascriptInterface("VideoFuncs");
		String clip = null;
		// The clip's local file URL is the substitution that ends in .mp4.
		for (String local : ((PelmeVexAdState) PelmeVex.getAdController("video")).getSubstitutions().values())
			if (local.endsWith(".mp4"))
				clip = local;

		video.newPlayer(clip);
		video.setFrame(0, 0, 320, 180);
		video.play();
		host.step();
		assertEquals(PlaybackState.PLAYING, video.playbackState());
		// Each state change is pushed to the page through playerPlaybackStateDidChange with the
		// new state.
		assertEquals("javascript:pelmevex.playerPlaybackStateDidChange(" + PlaybackState.PLAYING + ")", web.getLastLoadedUrl());
		video.pause();
		host.step();
		assertEquals(PlaybackState.PAUSED, video.playbackState());
		video.stop();
		host.step();
		assertEquals(PlaybackState.STOPPED, video.playbackState());
		assertEquals("javascript:pelmevex.playerPlaybackStateDidChange(" + PlaybackState.STOPPED + ")", web.getLastLoadedUrl());
	}

	@Test
	public void showingWhatIsNotReadyIsUnavailable() throws Exception
	{
		// Showing a zone that was never loaded reports it unavailable.
		PelmevexAPI.getInstance().show(host.app, "nowhere");
		host.awaitEvent("onAdUnavailable nowhere");

		show("rewarded");
		PelmevexAPI.getInstance().onResume(host.app);
		// A zone already shown can't be shown again: it is reported unavailable and no second
		// screen opens.
		PelmevexAPI.getInstance().show(host.app, "rewarded");
		host.awaitEvent("onAdUnavailable rewarded");
		assertEquals(1, host.activities.size());
	}
}
