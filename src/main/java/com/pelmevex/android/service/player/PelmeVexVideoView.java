/*
 * Extends VideoView to tell an optional PlaybackListener about playback: start, pause and
 * stopPlayback notify after the base call runs, while seekTo notifies before seeking.
 */
package com.pelmevex.android.service.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PelmeVexVideoView extends VideoView {
	
	/**
	 * Null until set; each notification is skipped while it is null.
	 */
	private PlaybackListener playbackListener;
	
	public PelmeVexVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PelmeVexVideoView(Context context) {
		super(context);
	}

	public PelmeVexVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlaybackListener(PlaybackListener listener){
		this.playbackListener = listener;
	}

	public void start(){
		super.start();
		if (playbackListener != null) playbackListener.onPlaybackStarted();
	}
	
	public void pause(){
		super.pause();
		if (playbackListener != null) playbackListener.onPlaybackPaused();
	}
	
	public void stopPlayback(){
		super.stopPlayback();
		if (playbackListener != null) playbackListener.onPlaybackStopped();
	}

	@Override
	public void seekTo(int msec) {
		// Direction is judged against the current position: from 2000, seeking to 5000 is forward,
		// to 1000 is backward, and to 2000 sends no event.
		if (playbackListener != null) {
			if (msec > getCurrentPosition()) {
				playbackListener.onSeekForwardStarted();
			} else if (msec < getCurrentPosition()) {
				playbackListener.onSeekBackwardStarted();
			}
		}
		super.seekTo(msec);
	}
}
