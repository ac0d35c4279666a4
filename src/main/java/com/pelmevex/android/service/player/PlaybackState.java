/*
 * Integer playback state codes 0 to 5; Player stores one and prints any other value as its number.
 */
package com.pelmevex.android.service.player;

public interface PlaybackState {
	static final public int STOPPED = 0;
	static final public int PLAYING = 1;
	static final public int PAUSED = 2;
	static final public int INTERRUPTED = 3;
	static final public int SEEKING_FORWARD = 4;
	static final public int SEEKING_BACKWARD = 5;

}
