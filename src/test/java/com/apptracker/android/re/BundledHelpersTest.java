/*
 * Runs bundled helper classes against the host's local server: an HTTP request task, a
 * re-engagement receiver with the service it starts, and a config task that hands its result to a
 * controller.
 */
package com.apptracker.android.re;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.apptracker.android.request.AppRequest;
import com.ironsource.sdk.utils.IronSourceAsyncHttpRequestTask;

import host.Host;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundledHelpersTest
{
	@Test
	public void theRequestTaskSendsItsGet() throws Exception
	{
		final Host host = new Host();
		new IronSourceAsyncHttpRequestTask().execute(host.server.base() + "/track/ironsource?x=1");
		// The exact path and query must be hit, which shows the task sends the URL unchanged.
		host.await("the GET", () -> !host.hits("/track/ironsource?x=1").isEmpty());
	}

	@Test
	public void theReEngagementAlarmStartsItsServiceWhichRunsAsFarAsItsHiddenStringsAllow() throws Exception
	{
		Host host = new Host();
		new AppReEngagement().onReceive(host.app, new Intent());
		// step lets the work queued by onReceive run before the checks.
		host.step();

		assertNotNull(host.service(AppReEngagementService.class));
		// The read falls back to false, so the check passes only if true was stored under that
		// preference.
		assertTrue(host.app.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("", false));
	}

	@Test
	public void theConfigTaskHandsTheFetchedConfigToTheController() throws Exception
	{
		final Host host = new Host();
		AppReController controller = new AppReController(host.app);
		final AppRequest.AppReTask task = new AppRequest.AppReTask(controller, host.app, host.server.base() + "/reengagement.json");
		task.execute("");
		// AsyncTask becomes FINISHED only after onPostExecute has run, so the controller has
		// already been handed the config when this wait ends.
		host.await("the config", () -> task.getStatus() == AsyncTask.Status.FINISHED);

		// The field is reached by reflection with setAccessible, whatever its access modifier.
		Field results = AppReController.class.getDeclaredField("results");
		results.setAccessible(true);
		assertNotNull(results.get(controller));
		assertTrue(!host.hits("/reengagement.json").isEmpty());
	}
}
