/*
 * Starts the ad SDK when the activity is created and then chains its callbacks. Once the SDK
 * reports that it has started, the configured zone is loaded, and once that zone is ready it is
 * shown at once. The activity's lifecycle calls are forwarded to the SDK so it can follow the
 * screen, and every other ad event is only logged.
 */
package br.com.draderex.love;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.IPelmevexAPI;
import com.pelmevex.android.api.PelmevexAPI;

/**
 * The app's start: initializes the SDK with the settings, loads the zone once it has started and
 * shows it once it is ready.
 */
public class MainActivity extends Activity implements IAdEventsListener
{
	private static final String TAG = "MainActivity";
	private IPelmevexAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		api = PelmevexAPI.getInstance();
		// The activity passes itself both as the context and as the listener, so onStarted and the
		// ad callbacks below arrive here.
		api.initialize(this, getString(R.string.server_url), getString(R.string.app_id), this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		api.onResume(this);
	}

	@Override
	protected void onPause()
	{
		// The SDK is told before the superclass pauses, the reverse of onResume, where it is told
		// after.
		api.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		api.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onStarted(String status)
	{
		Log.i(TAG, "onStarted " + status);
		api.load(this, getString(R.string.zone));
	}

	@Override
	public void onAdReady(String zone)
	{
		Log.i(TAG, "onAdReady " + zone);
		// The zone reported ready is shown immediately, with no check of app state.
		api.show(this, zone);
	}

	@Override
	public void onAdUnavailable(String zone) { Log.i(TAG, "onAdUnavailable " + zone); }

	@Override
	public void onAdShown(String zone) { Log.i(TAG, "onAdShown " + zone); }

	@Override
	public void onAdClosed(String zone) { Log.i(TAG, "onAdClosed " + zone); }

	@Override
	public void onAdClicked(String zone) { Log.i(TAG, "onAdClicked " + zone); }

	@Override
	public void onAdRewardConfirmation(String zone) { Log.i(TAG, "onAdRewardConfirmation " + zone); }
}
