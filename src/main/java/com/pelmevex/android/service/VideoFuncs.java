/*
 * Page-facing video controls that keep their own reference to the Player returned by the
 * delegate's _newPlayer and forward every later call to it. A second newPlayer call replaces that
 * reference, so the controls then reach only the newest player.
 */
package com.pelmevex.android.service;

import android.webkit.JavascriptInterface;

import com.pelmevex.android.service.mdos.local.Player;
import com.pelmevex.android.service.mdos.network.JSDelegate;
import com.pelmevex.android.service.player.PlaybackState;

/**
 * Added to the ad's web view as "VideoFuncs": newPlayer makes the ad screen's current Player and
 * the other calls drive it. Before newPlayer they do nothing, and the getters give STOPPED and 0.
 */
public class VideoFuncs
{
	private final JSDelegate delegate;
	/**
	 * Written by newPlayer and read by every other bridge call, which may run on different
	 * threads.
	 */
	private volatile Player player;

	public VideoFuncs(JSDelegate delegate)
	{
		this.delegate = delegate;
	}

	@JavascriptInterface
	public void newPlayer(String url)
	{
		player = delegate._newPlayer(url);
	}

	@JavascriptInterface
	public void play()
	{
		if (player != null)
			player.play();
	}

	@JavascriptInterface
	public void pause()
	{
		if (player != null)
			player.pause();
	}

	@JavascriptInterface
	public void stop()
	{
		if (player != null)
			player.stop();
	}

	@JavascriptInterface
	public void setFullscreen()
	{
		if (player != null)
			player.setFullscreen();
	}

	@JavascriptInterface
	public void controlStyle(int controlStyle)
	{
		if (player != null)
			player.controlStyle(controlStyle);
	}

	@JavascriptInterface
	public void setFrame(int x, int y, int width, int height)
	{
		if (player != null)
			player._setFrame(x, y, width, height);
	}

	@JavascriptInterface
	public int playbackState()
	{
		return player != null ? player.playbackState() : PlaybackState.STOPPED;
	}

	/**
	 * In seconds.
	 */
	@JavascriptInterface
	public float duration()
	{
		return player != null ? player.duration() : 0;
	}

	/**
	 * In seconds.
	 */
	@JavascriptInterface
	public float currentPlaybackTime()
	{
		// Zero means there is no player yet, as well as a player at its start.
		return player != null ? player.currentPlaybackTime() : 0;
	}
}
