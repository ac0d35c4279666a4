package com.pelmevex.android.service.player;

/**
 * PelmeVexVideoView calls these after start, pause and stopPlayback, and before seeking.
 */
public interface PlaybackListener {
	void onPlaybackStarted();
	void onSeekForwardStarted();
	void onSeekBackwardStarted();
	void onSeekStopped();
	void onPlaybackPaused();
	void onPlaybackStopped();
}
