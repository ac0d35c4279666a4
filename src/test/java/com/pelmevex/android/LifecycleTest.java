/*
 * Checks the SDK's lifecycle calls against a started "demo" app. Pausing and resuming send
 * trackers, and listener events are held back until resume. Destroying stops the service and its
 * managers. Social vars pass through as strings only. Each test gets a fresh Host that records
 * broadcasts from before the start.
 */
package com.pelmevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import host.Host;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// Recording begins before start, so events sent while starting are kept too.
		host.recordBroadcasts();
		host.start("demo");
	}

	@Test
	public void pauseAndResumeReachTheTrackersAndALateListenerHearsWhatItMissed() throws Exception
	{
		PelmevexAPI.getInstance().onPause(host.app);
		host.awaitTracker("OnPause");
		PelmevexAPI.getInstance().load(host.app, "rewarded");
		PelmevexAPI.getInstance().load(host.app, "banner");
		// Both loads finish while the app is paused: rewarded succeeds and banner fails.
		host.await("both loads", () -> PelmeVex.getAdController("rewarded") != null && PelmeVex.getAdController("rewarded").isLoaded()
				&& PelmeVex.getAdController("banner") != null && PelmeVex.getAdController("banner").isFailed());
		// While paused the listener is not told about the ready ad, even though it is loaded.
		assertFalse(host.events().contains("onAdReady rewarded"));

		PelmevexAPI.getInstance().onResume(host.app);
		// Resume delivers the events that were missed during the pause.
		host.awaitEvent("onAdReady rewarded");
		host.awaitEvent("onAdUnavailable banner");
		host.awaitTracker("OnResume");

		// Clearing the server's hits means the next OnPause and OnResume waits can be met only by
		// trackers from the second pair of calls.
		host.server.clear();
		PelmeVex.appWillEnterBackground(host.app, false);
		host.awaitTracker("OnPause");
		PelmeVex.appWillEnterForeground(host.app);
		host.awaitTracker("OnResume");
	}

	@Test
	public void destroyStopsTheEngineTheServiceAndItsManagers() throws Exception
	{
		PelmevexAPI.getInstance().load(host.app, "rewarded");
		host.awaitEvent("onAdReady rewarded");
		AdState state = PelmeVex.getAdController("rewarded");
		// Taken before destroy, because host.service gives null afterwards; it is used below to
		// reach the device manager that outlives the service.
		PelmeVexService service = host.service(PelmeVexService.class);

		PelmevexAPI.getInstance().onDestroy(host.app);
		host.await("the service stopped", () -> host.service(PelmeVexService.class) == null);

		assertTrue(state.isClosed());
		assertNull(PelmeVex.getAdController("rewarded"));
		assertTrue(host.events().contains("engine-stopped"));
		assertNull(ManifestManagerImpl.getInstance());
		final AtomicBoolean failed = new AtomicBoolean();
		// The first runnable is the success callback and the second the failure one, as in
		// LoadTest's DownloadSet check.
		DownloadSet set = new DownloadSet(() -> {}, () -> failed.set(true));
		set.add(new DownloadItem(host.server.base() + "/assets/style.css", host.app.getCacheDir() + "/style.css", 0));
		// A fetch after destroy must end in the failure callback.
		DeviceManagerImpl.getInstance(service).getStorageManager().fetch(set);
		host.await("the download refused", failed::get);
		host.awaitTracker("OnDestroyed");
	}

	@Test
	public void socialVarsAreKeptAsStrings() throws Exception
	{
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("top1", "ana");
		PelmeVex.setMbrixVars(host.app, vars);
		host.step();
		// A String map goes in and comes back equal.
		assertEquals(vars, PelmeVex.getSocialVars(host.app));

		Bundle mixed = new Bundle();
		mixed.putString("friend", "bia");
		mixed.putInt("score", 3);
		PelmeVexService.action(host.app, "set-social-vars", mixed);
		host.step();
		// The int entry is dropped and the earlier top1 entry is gone, so this action replaces the
		// vars rather than merging into them.
		assertEquals("{friend=bia}", PelmeVex.getSocialVars(host.app).toString());
	}
}
