/*
 * Runs one full-screen ad session: it looks up the ad state by zone, loads its HTML into a WebView
 * and relays calls between the page and native code. Page calls arrive through the bridge objects
 * in AdDelegate, which reports close, click and reward to the ad state and Notifier. Lifecycle,
 * back, rotation and video events go back to the page as script calls. Each video Player the page
 * creates gets a VideoPlayerListener that owns one video view laid over the WebView, and only the
 * newest player's view stays in the layout.
 */
package com.pelmevex.android.service;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.pelmevex.android.ControlStyle;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Player;
import com.pelmevex.android.service.mdos.local.PlayerListener;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.JSDelegate;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.service.player.PlaybackListener;
import com.pelmevex.android.service.player.PlaybackState;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.Notifier;
import com.pelmevex.android.workflow.PelmeVexAdState;
import com.pelmevex.android.workflow.VastAdState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ad screen. AdState.show starts it with the extras url, adunit and socialrewards; it shows the
 * zone's replaced HTML in a WebView whose base URL is the asset folder, so local files load. The
 * page calls in through the bridge objects (Logger, DelegateFuncs, VideoFuncs), which usually run
 * on the bridge thread, so view work is moved to the UI thread. Events for the page are calls of
 * pelmevex.NAME through a javascript: URL. The JSDelegate is an inner object, not the activity
 * itself, because JSDelegate.getAssets() and Context.getAssets() differ only in return type.
 */
public class AdViewActivity extends Activity
{
	/**
	 * Set in onCreate from PelmeVexService by zone; when none exists, onCreate finishes before any
	 * view is made.
	 */
	private AdState state;
	private FrameLayout layout;
	private WebView webView;
	// the view of the most recent player, touched on the UI thread only
	private PelmeVexVideoView videoView;
	/**
	 * Written by _newPlayer on the bridge thread and read by the playback events on the UI thread.
	 */
	private volatile Player player;
	/**
	 * One instance shared by DelegateFuncs, VideoFuncs and the activity's lifecycle methods.
	 */
	private final AdDelegate delegate = new AdDelegate();

	/**
	 * The session values given to the page; missing values are "".
	 */
	public static Map<String, String> getMapSession()
	{
		// sessionId and appId are stored as returned, while the other three device values go
		// through orEmpty.
		Map<String, String> session = new HashMap<String, String>();
		session.put("sessionId", PelmeVexService.getSessionId());
		session.put("appId", PelmeVexService.getAppId());
		session.put("deviceId", orEmpty(PelmeVexService.getDeviceId_2()));
		session.put("appBundle", orEmpty(PelmeVexService.getAppBundle()));
		session.put("appVersion", orEmpty(PelmeVexService.getAppVersion()));
		session.put("sdk", "1.8.2");
		return session;
	}

	private static String orEmpty(String value)
	{
		return value != null ? value : "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String adunit = getIntent().getStringExtra("adunit");
		Loggy.activity("onCreate adunit=" + adunit + " url=" + getIntent().getStringExtra("url"));
		// The adunit extra selects the AdState the service has registered for that zone.
		state = PelmeVexService.getByZone(adunit);
		if (state == null) {
			Loggy.activity("no ad state for zone " + adunit);
			finish();
			return;
		}

		layout = new FrameLayout(this);
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		// JavaScript and file access let the page run and read the downloaded assets; the three
		// names below become globals the page calls into.
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		webView.addJavascriptInterface(new Logger(), "Logger");
		webView.addJavascriptInterface(new DelegateFuncs(delegate), "DelegateFuncs");
		webView.addJavascriptInterface(new VideoFuncs(delegate), "VideoFuncs");
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		// the same folder the storage manager downloads the assets to
		File assetDir = getApplicationContext().getExternalFilesDir("pelmevex");
		webView.loadDataWithBaseURL("file://" + assetDir + "/", state.getReplacedHtml(), "text/html", "utf-8", null);

		// The shown events are reported as soon as the load is queued, not when the page signals
		// ready.
		state.notifyShow();
		state.notifyAdShown(this);
		state.getRequestEvent().show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Sent on every resume, including the first right after onCreate, when the page may not
		// have loaded yet.
		delegate.applicationWillEnterForeground();
	}

	@Override
	protected void onPause()
	{
		// The page is told before the superclass pauses.
		delegate.applicationDidEnterBackground();
		super.onPause();
	}

	/**
	 * Back does not close the ad: the page is told and decides whether to close.
	 */
	@Override
	public void onBackPressed()
	{
		// The tracker hears every back press, but the activity stays open until the page itself
		// calls close.
		TrackerManager.getInstance().postEvent(TrackerManager.OnBackPressed, state.getType(), state);
		delegate.onWillClose();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The page hears orientationWillChange before the superclass applies the new
		// configuration, and afterwards the new orientation and the display size in pixels.
		delegate.orientationWillChange();
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		delegate.orientationDidChange(newConfig.orientation, metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * A javascript: URL is percent-decoded before it runs, so '%' is sent as "%25" to reach the
	 * page as it is.
	 */
	private void callScript(final String script)
	{
		// Posted to the UI thread, where WebView calls must run; the null check covers calls such
		// as onResume after onCreate returned early.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					Loggy.activity("calling " + script);
					// For example, a script containing "50%" is sent as "50%25", and the decode
					// turns it back into "50%".
					webView.loadUrl("javascript:" + script.replace("%", "%25"));
				}
			}
		});
	}

	/**
	 * What the bridge objects call (AndroidDelegate) and the events for the page (JSDelegate).
	 */
	private class AdDelegate implements JSDelegate
	{
		//////////////////// AndroidDelegate: calls from the page ////////////////////

		@Override
		public void ready()
		{
			// The page's ready call arrives on the bridge thread, and start is run from the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					start();
				}
			});
		}

		@Override
		public void openURL(String url)
		{
			Loggy.activity("openURL " + url);
			// The state is marked clicked before the URL opens in whichever app handles
			// ACTION_VIEW for it, in a new task.
			state.clicked = true;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@Override
		public void close()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Loggy.activity("close");
					// Order matters: the state learns of the close, then Notifier tells the app,
					// and only then does the screen finish.
					state.notifyClose();
					Notifier.getInstance().notifyClosed(AdViewActivity.this, state);
					finish();
				}
			});
		}

		@Override
		public Player _newPlayer(String url)
		{
			Loggy.activity("_newPlayer " + url);
			// The Player is built on the service instance rather than the activity, and its
			// listener is attached before the page receives it.
			final Player newPlayer = new Player(PelmeVexService.instance, url);
			final VideoPlayerListener listener = new VideoPlayerListener(newPlayer);
			newPlayer.setlistener(listener);
			player = newPlayer;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// View creation is queued, so the returned Player has no view until this
					// runnable runs.
					listener.createView();
				}
			});
			return newPlayer;
		}

		@Override
		public int getOrientation()
		{
			// Returns Configuration constants, e.g. 1 for portrait and 2 for landscape.
			return getResources().getConfiguration().orientation;
		}

		@Override
		public void rewardConfirmation()
		{
			state.notifyRewardConfirmation(AdViewActivity.this);
		}

		@Override
		public Map<String, String> getSocialVars()
		{
			return PelmeVexService.getSocialVars();
		}

		/**
		 * Attribution is allowed unless the user opted out of ad tracking.
		 */
		@Override
		public boolean attribution(HashMap<String, String> values)
		{
			Loggy.activity("attribution " + values);
			// The values are only logged; the answer depends on the opt-out flag alone.
			return !PelmeVexService.getAdTrackingOptOutFlag();
		}

		@Override
		public boolean twitterCanTweet()
		{
			try {
				// Only checks that the package is installed; getPackageInfo throws
				// NameNotFoundException when it is absent.
				getPackageManager().getPackageInfo("com.twitter.android", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public Map<String, String> getSystemInfo()
		{
			// Starts from a copy of the service keywords, so the two added keys can overwrite
			// same-named keywords without touching the service's map.
			Map<String, String> info = new HashMap<String, String>(PelmeVexService.getKeywords());
			info.put("orientation", Utils.getDeviceOrientation(AdViewActivity.this));
			info.put("screensize", Utils.getDeviceResolution(AdViewActivity.this));
			return info;
		}

		@Override
		public Map<String, String> getSession()
		{
			return getMapSession();
		}

		//////////////////// JSDelegate: events for the page ////////////////////

		/**
		 * An ad from a DFP JSON response gets that JSON as the argument.
		 */
		@Override
		public void start()
		{
			JSONObject dfpJSON = state.getDfpJSON();
			// Without DFP JSON, the call becomes pelmevex.start() with no argument.
			callScript("pelmevex.start(" + (dfpJSON != null ? dfpJSON.toString() : "") + ")");
		}

		@Override
		public void onWillClose()
		{
			callScript("pelmevex.onWillClose()");
		}

		@Override
		public void shouldRotateToOrientation(final String orientation)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any value other than landscape or portrait leaves the requested orientation
					// unchanged, but the page is still told.
					if ("landscape".equals(orientation))
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else if ("portrait".equals(orientation))
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});
			callScript("pelmevex.shouldRotateToOrientation('" + orientation + "')");
		}

		@Override
		public void orientationDidChange(int orientation, int width, int height)
		{
			// For example, a landscape 1920 by 1080 screen gives
			// pelmevex.orientationDidChange(2,1920,1080).
			callScript("pelmevex.orientationDidChange(" + orientation + "," + width + "," + height + ")");
		}

		@Override
		public void orientationWillChange()
		{
			callScript("pelmevex.orientationWillChange()");
		}

		@Override
		public void playerPlaybackStateDidChange()
		{
			// Reads the activity's current player, not necessarily the one whose view fired the
			// event.
			callScript("pelmevex.playerPlaybackStateDidChange(" + player.playbackState() + ")");
		}

		@Override
		public void playerPlaybackDidFinish()
		{
			callScript("pelmevex.playerPlaybackDidFinish()");
		}

		/**
		 * The duration goes to the page in seconds.
		 */
		@Override
		public void playerDurationAvailable()
		{
			callScript("pelmevex.playerDurationAvailable(" + player.duration() + ")");
		}

		@Override
		public void applicationDidEnterBackground()
		{
			callScript("pelmevex.applicationDidEnterBackground()");
		}

		@Override
		public void applicationWillEnterForeground()
		{
			callScript("pelmevex.applicationWillEnterForeground()");
		}

		/**
		 * The state's remote URL to local file substitutions, or an empty map for other states.
		 */
		@Override
		public Map<String, String> getAssets()
		{
			if (state instanceof PelmeVexAdState)
				return ((PelmeVexAdState) state).getSubstitutions();
			if (state instanceof VastAdState)
				return ((VastAdState) state).getStaticAssetSubstitution();
			return new HashMap<String, String>();
		}
	}

	//////////////////// the video view behind a Player ////////////////////

	private static FrameLayout.LayoutParams frame(int x, int y, int width, int height)
	{
		// Placement is absolute: the size goes in the params and the position in left and top
		// margins, so frame(10,20,300,200) puts a 300 by 200 view 10 pixels right and 20 down.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}

	/**
	 * Drives one PelmeVexVideoView for its Player. The view is made on the UI thread right after
	 * the player, and every call after that is queued behind it on the same thread. The view's
	 * events go back into the Player and on to the page.
	 */
	private class VideoPlayerListener implements PlayerListener
	{
		private final Player videoPlayer;
		/**
		 * Written on the UI thread in createView and read from the bridge thread by
		 * currentPlaybackTime.
		 */
		private volatile PelmeVexVideoView view;

		VideoPlayerListener(Player videoPlayer)
		{
			this.videoPlayer = videoPlayer;
		}

		// on the UI thread: replaces the previous player's view, at this player's frame
		void createView()
		{
			// Removing the previous view keeps a single video view in the layout; the old listener
			// still holds its removed view.
			if (videoView != null)
				layout.removeView(videoView);
			final PelmeVexVideoView newView = new PelmeVexVideoView(AdViewActivity.this);
			newView.setPlaybackListener(new PlaybackListener() {
				@Override
				public void onPlaybackStarted() {
					stateChanged(PlaybackState.PLAYING);
				}

				@Override
				public void onSeekForwardStarted() {
					stateChanged(PlaybackState.SEEKING_FORWARD);
				}

				@Override
				public void onSeekBackwardStarted() {
					stateChanged(PlaybackState.SEEKING_BACKWARD);
				}

				@Override
				public void onSeekStopped() {
					stateChanged(PlaybackState.PLAYING);
				}

				@Override
				public void onPlaybackPaused() {
					stateChanged(PlaybackState.PAUSED);
				}

				@Override
				public void onPlaybackStopped() {
					stateChanged(PlaybackState.STOPPED);
				}
			});
			// Passes the MediaPlayer length, in milliseconds, to the Player before the page is
			// told a duration is available.
			newView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					videoPlayer.setDuration(mp.getDuration());
					delegate.playerDurationAvailable();
				}
			});
			newView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion records the end time and STOPPED on the Player directly, so the
					// page hears playerPlaybackDidFinish rather than a state change.
					videoPlayer.setEndPlaybackTime();
					videoPlayer.setPlaybackState(PlaybackState.STOPPED);
					delegate.playerPlaybackDidFinish();
				}
			});
			newView.setVideoURI(Uri.parse(videoPlayer.getUrl()));
			// Uses the Player's frame as it stands when this runnable runs.
			layout.addView(newView, frame(videoPlayer.getX(), videoPlayer.getY(), videoPlayer.getWidth(), videoPlayer.getHeight()));
			// Both fields must be set before applyControlStyle, which reads view.
			view = newView;
			videoView = newView;
			applyControlStyle(videoPlayer.getControlStyle());
		}

		private void stateChanged(int playbackState)
		{
			videoPlayer.setPlaybackState(playbackState);
			delegate.playerPlaybackStateDidChange();
		}

		// on the UI thread
		private void applyControlStyle(int controlStyle)
		{
			// EMBEDDED and FULSCREEN show system controls; any other style removes them.
			if (controlStyle == ControlStyle.EMBEDDED || controlStyle == ControlStyle.FULSCREEN)
				view.setMediaController(new MediaController(AdViewActivity.this));
			else
				view.setMediaController(null);
		}

		@Override
		public void play()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.start();
				}
			});
		}

		@Override
		public void pause()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.pause();
				}
			});
		}

		@Override
		public void stop()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.stopPlayback();
				}
			});
		}

		@Override
		public void setFullscreen()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Fills the whole FrameLayout over the WebView, replacing any earlier frame
					// until the next setFrame.
					view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
		}

		@Override
		public void setControlStyle(final int controlStyle)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					applyControlStyle(controlStyle);
				}
			});
		}

		/**
		 * In milliseconds; 0 before the view is made.
		 */
		@Override
		public int currentPlaybackTime()
		{
			// Copied to a local so the null check and the call see the same view.
			PelmeVexVideoView current = view;
			return current != null ? current.getCurrentPosition() : 0;
		}

		@Override
		public void setFrame(final int x, final int y, final int width, final int height)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setLayoutParams(frame(x, y, width, height));
				}
			});
		}
	}
}
