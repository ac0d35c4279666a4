/*
 * Drives the offline queue of tracker URLs. With no active network a tracker URL goes into the
 * metrics table instead of being sent; once back online, a new queue pass sends it and drops
 * expired rows. A manifest with offline metrics turned off means nothing is queued.
 */
package com.pelmevex.android.trackers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelmevex.android.api.PelmevexAPI;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMetricsTest
{
	@Test
	public void aTrackerUrlThatCannotBeSentOfflineIsSentLaterAndExpiredOnesAreDropped() throws Exception
	{
		final Host host = new Host();
		host.start("demo");
		final OfflineMetrics metrics = OfflineMetrics.getInstance(host.app);
		// Waiting out the pass started at start-up keeps it from racing with the offline steps
		// below.
		host.await("the queue's first pass", () -> !metrics.isRunning());

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network is what marks the device offline; the online value is kept so it
		// can be restored later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.server.clear();
		PelmevexAPI.getInstance().onPause(host.app);
		host.await("the queued URL", () -> metrics.getMetricsList().size() == 1);
		assertTrue(metrics.getMetricsList().get(0).getURL().contains("/track/apptrak?e=OnPause&"));
		assertTrue(host.hits("/track/").isEmpty());

		ContentValues expired = new ContentValues();
		expired.put("url", host.server.base() + "/track/expired");
		expired.put("timestamp", 1L);
		expired.put("timestamp_expiration", 2L);
		// A row written straight into the table with epoch times of 1 and 2 ms, so it is long
		// expired.
		new MetricsSQLite(host.app).getWritableDatabase().insert("metrics", null, expired);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// The current looper thread is read by reflection so the check can confirm that starting a
		// new pass ends it within five seconds.
		Thread first = (Thread) Host.field(OfflineMetrics.class, "looperThread").get(metrics);
		metrics.runMetricsQueueThread();
		first.join(5000);
		assertFalse(first.isAlive());
		host.await("the queue sent", () -> metrics.getMetricsList().isEmpty() && !host.hits("/track/apptrak?e=OnPause&").isEmpty());
		// The expired row was dropped without ever being requested.
		assertTrue(host.hits("/track/expired").isEmpty());
	}

	@Test
	public void nothingIsQueuedOfflineWhenTheManifestDisablesOfflineMetrics() throws Exception
	{
		final Host host = new Host();
		host.start("online-only");

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PelmevexAPI.getInstance().onPause(host.app);
		// the stand-in is still reachable, so a URL that is not queued is sent at once
		host.awaitTracker("OnPause");
		// Nothing went into the queue, even though the device was offline.
		assertTrue(OfflineMetrics.getInstance(host.app).getMetricsList().isEmpty());
	}
}
