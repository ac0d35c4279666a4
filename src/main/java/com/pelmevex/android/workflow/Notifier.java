/*
 * A single shared instance that turns ad lifecycle events into local broadcasts. Each method packs
 * the ad's zone as "adunit" into a Bundle and passes it to notify, which sends an Intent whose
 * action names the event. Most methods also post a tracker event first; notifyAdShown never does,
 * and notifyLoaded does so only when asked. Load notifications also carry the local URL, register
 * the state with PelmeVexService, and broadcast through the service's static instance instead of a
 * caller's context.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

public class Notifier {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final Notifier instance = new Notifier();

    private Notifier() {
    }

    public static final Notifier getInstance() {
        return instance;
    }

    /**
     * The context argument is not used; with no SD card present nothing is broadcast and no
     * tracker event is posted.
     */
    public void loadHtml(Context context, AdState state) {
        if (Utils.isSdCardPresent()){
            notifyLoaded(state,true);
        }
    }


    /**
     * Callers pass track=false to re-announce an ad without posting a second OnAdReady event.
     */
    public void notifyLoaded(AdState state, boolean track) {
        if(track) {
            TrackerManager.getInstance().postEvent("OnAdReady", state.getType(), state);
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", state.getLocalUrl());
        bundle.putString("adunit", state.getZone());
        // Registers the state before the broadcast goes out, so a receiver that reacts at once can
        // look it up.
        PelmeVexService.addAdStateForListener(state);
        notify(PelmeVexService.instance, "ad-did-load", bundle);
    }

    public synchronized void notifyFailed(Context context, AdState state) {
        TrackerManager.getInstance().postEvent("OnAdUnavailable", state.getType(), state);
        Bundle bundle = new Bundle();
        bundle.putString("adunit", state.getZone());
        notify(context, "ad-did-fail", bundle);
    }

    public void notifyRewardConfirmation(Context context, AdState state) {
        TrackerManager.getInstance().postEvent("OnAdRewarded", state.getType(), state);
        Bundle bundle = new Bundle();
        bundle.putString("adunit", state.getZone());
        notify(context, "reward-confirmation", bundle);
    }

    public void notifyClosed(Context context, AdState state) {
        TrackerManager.getInstance().postEvent("OnAdClosed", state.getType(), state);
        Bundle bundle = new Bundle();
        bundle.putString("adunit", state.getZone());
        notify(context, "ad-closed", bundle);
    }

    public void notifyAdShown(Context context, AdState state) {
        Bundle bundle = new Bundle();
        bundle.putString("adunit", state.getZone());
        // This action is spelled with a space, unlike the hyphenated ones, so receivers must
        // register for exactly "ad shown".
        notify(context, "ad shown", bundle);
    }

    /**
     * Every extra in data is copied onto a new Intent whose action is the given string, and only
     * receivers inside this app's process get it.
     */
    public void notify(Context context, String action, Bundle data) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(action);
        intent.putExtras(data);
        broadcastManager.sendBroadcast(intent);
    }

}
