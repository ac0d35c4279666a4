/*
 * Holds a media player's state and relays commands to a PlayerListener when one is attached. That
 * state is playback state, duration and position in milliseconds, control style and frame. Without
 * a listener, play, pause and stop change the stored state directly. With a listener they only
 * forward, so the stored state changes only through setPlaybackState. Control style and frame are
 * stored whether or not a listener exists, and the position is refreshed from the listener each
 * time currentPlaybackTime is read.
 */
package com.pelmevex.android.service.mdos.local;

import com.pelmevex.android.ControlStyle;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PlaybackState;

// The local Android player. Keeps the player state and forwards calls to the listener when one is set
public class Player {
    private final PelmeVexService context;

    /**
     * Fields are volatile so a write made on one thread is seen by reads on another.
     */
    private volatile int playbackState;
    private volatile int duration;
    private volatile int currentPlaybackTime;
    private volatile int controlStyle;
    private volatile int x;
    private volatile int y;
    private volatile int width;
    private volatile int height;

    /**
     * Milliseconds per second; stored times are milliseconds and the float getters return seconds.
     */
    private static final int TIME_FACTOR = 1000;

    private final String url;
    private volatile PlayerListener listener;

    /**
     * Starts stopped and embedded, with a zero frame and zero times until the listener or the
     * setters change them.
     */
    public Player(final PelmeVexService context, final String url) {
        this.context = context;
        this.url = url;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.duration = 0;
        this.currentPlaybackTime = 0;
        this.playbackState = PlaybackState.STOPPED;
        this.controlStyle = ControlStyle.EMBEDDED;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Passing null detaches the listener, so play, pause and stop go back to updating the stored
     * state.
     */
    public void setlistener(final PlayerListener listener) {
        this.listener = listener;
    }



    public void play() {
        Loggy.player("play()");
        if (listener != null) {
            listener.play();
        } else {
            playbackState = PlaybackState.PLAYING;
        }
    }

    public void pause() {
        Loggy.player("pause()");
        if (listener != null) {
            listener.pause();
        } else {
            playbackState = PlaybackState.PAUSED;
        }
    }

    public void stop() {
        Loggy.player("stop()");
        if (listener != null) {
            listener.stop();
        } else {
            playbackState = PlaybackState.STOPPED;
        }
    }

    public void setFullscreen() {
        Loggy.player("setFullscreen()");
        if (listener != null) {
            listener.setFullscreen();
        }
        // Stored even when forwarded, unlike play, pause and stop, so getControlStyle reflects it
        // either way.
        controlStyle = ControlStyle.FULSCREEN;
    }

    public void controlStyle(final int controlStyle) {
        if (listener != null) {
            listener.setControlStyle(controlStyle);
        }
        this.controlStyle = controlStyle;
    }

    public int getControlStyle() {
        return controlStyle;
    }

    public void setPlaybackState(final int playbackState) {
        this.playbackState = playbackState;
    }

    private String playbackStateToString(final int playbackState) {
        String s;

        switch (playbackState) {
            case PlaybackState.STOPPED:
                s = "Stopped";
                break;
            case PlaybackState.PLAYING:
                s = "Playing";
                break;
            case PlaybackState.PAUSED:
                s = "Paused";
                break;
            case PlaybackState.INTERRUPTED:
                s = "Interrupted";
                break;
            case PlaybackState.SEEKING_FORWARD:
                s = "Seeking forward";
                break;
            case PlaybackState.SEEKING_BACKWARD:
                s = "Seeking backward";
                break;
            default:
                // Unknown values print as the number, e.g. 7 gives "7".
                s = "" + playbackState;
                break;
        }
        return s;
    }

    public int playbackState() {

        Loggy.player("playbackState(): " + playbackStateToString(playbackState));
        return playbackState;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public float duration() {
        Loggy.player("duration():" + (duration / TIME_FACTOR));
        // Casting before dividing keeps the fraction: a duration of 2500 ms returns 2.5.
        return (float) duration / TIME_FACTOR;
    }

    public float currentPlaybackTime() {
        float playbackTime;

        if (listener != null) {
            // Caches the listener's value so getCurrentPlaybackTime and the no-listener branch
            // return the last known position.
            currentPlaybackTime = listener.currentPlaybackTime();
            Loggy.player("currentPlaybackTime(" + (float) currentPlaybackTime / TIME_FACTOR + ")");
            playbackTime = (float) currentPlaybackTime / TIME_FACTOR;
        } else {
            Loggy.player("currentPlaybackTime((" + (float) currentPlaybackTime / TIME_FACTOR + "))");
            playbackTime = (float) currentPlaybackTime / TIME_FACTOR;
        }

        return playbackTime;

    }

    public void setEndPlaybackTime() {
        // Marks the position as the end, e.g. a duration of 30000 makes currentPlaybackTime return
        // 30.0 while no listener replaces it.
        currentPlaybackTime = duration;
    }

    public int getCurrentPlaybackTime() {
        return currentPlaybackTime;
    }

    /**
     * Stores the frame before forwarding, so the getters below return it even with no listener
     * attached.
     */
    public void _setFrame(final int x, final int y, final int width, final int height) {
        Loggy.player("setFrame(" + x + ", " + y + ", " + width + ", " + height + ")");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.setFrame(x, y, width, height);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
