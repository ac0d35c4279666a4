/*
 * Receives the commands Player forwards; currentPlaybackTime must return milliseconds, since
 * Player divides it by 1000.
 */
package com.pelmevex.android.service.mdos.local;

public interface PlayerListener {
    abstract void play();

    abstract void pause();

    abstract void stop();

    abstract void setFullscreen();

    abstract void setControlStyle(int controlStyle);

    abstract int currentPlaybackTime();

    abstract void setFrame(int x, int y, int width, int height);

}
