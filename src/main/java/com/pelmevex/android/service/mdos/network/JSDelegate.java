/*
 * Joins ProxyInterface and AndroidDelegate and adds callbacks for startup, closing, orientation
 * requests and changes, and player state, finish and duration events. It also covers app
 * background and foreground moves, and returns assets as a string map.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.AndroidDelegate;

import java.util.Map;

import mdos.ProxyInterface;

public interface JSDelegate extends ProxyInterface, AndroidDelegate {
    abstract void start();
    abstract void onWillClose();
    abstract void shouldRotateToOrientation(String orientation);
    abstract void orientationDidChange(int orientation, int width, int height);
    abstract void orientationWillChange();
    abstract void playerPlaybackStateDidChange();
    abstract void playerPlaybackDidFinish();
    abstract void playerDurationAvailable();
    abstract void applicationDidEnterBackground();
    abstract void applicationWillEnterForeground();

    abstract Map<String, String> getAssets();

}
