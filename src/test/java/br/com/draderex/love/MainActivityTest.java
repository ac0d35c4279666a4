/*
 * Starts MainActivity through Robolectric's full setup and waits until host has seen an activity
 * open. It then prints every log line under the "MainActivity" tag and checks that they are
 * exactly the listener's started, ready and shown callbacks for the rewarded zone, in that order.
 */
package br.com.draderex.love;

import static org.junit.Assert.assertEquals;

import com.pelmevex.android.service.AdViewActivity;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, run as a user would: it also serves as the start command, printing what the
 * app's listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startInitializesLoadsAndShowsTheZone() throws Exception
	{
		final Host host = new Host();
		Robolectric.buildActivity(MainActivity.class).setup();
		host.await("the ad screen", () -> !host.activities.isEmpty());

		List<String> received = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
		{
			System.out.println("listener: " + item.msg);
			received.add(item.msg);
		}
		// Comparing the whole list's text makes any extra, missing or reordered callback fail the
		// check.
		assertEquals("[onStarted started, onAdReady rewarded, onAdShown rewarded]", received.toString());
		assertEquals(AdViewActivity.class, host.activities.get(0).getClass());
	}
}
