package com.pelmevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.Notifier;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Facade interface which is used to interact with the Pelmevex engine. 
 *
 */
public class PelmeVex {
  /**
   * Shared by the single static receiver. Null means no listener is attached, and incoming
   * broadcasts are then ignored.
   */
  private static PelmeVexServiceListener serviceListener;
  /**
   * One static instance is used for every register and unregister call, so each unregister matches
   * the receiver that was registered.
   */
  private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    private AdState adControllerFromIntent(Intent intent) {
      String zone = AdLoadRequestEvent.getZone(intent.getExtras());
      return PelmeVexService.getByZone(zone);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      Loggy.service("onReceive:ServiceListner:" + serviceListener);
      Loggy.service("onRecieve:Intent:" + intent);
      // Broadcasts that arrive while no listener is set are not queued here. setServiceListener
      // later replays the state that PelmeVexService keeps instead.
      if (intent != null && serviceListener != null) {
        String action = intent.getAction();

        if (action.equals("device-initialized")) {
          serviceListener.onDeviceInitialized();
        }

        else if (action.equals("engine-started")) {
          serviceListener.onServiceStarted();
        }

        else if (action.equals("engine-stopped")) {
          serviceListener.onServiceStopped();
        }

        else if (action.equals("ad-did-load")) {
          // A zone with no stored AdState is reported through onError with code 11 instead of the
          // load callback.
          AdState adController = adControllerFromIntent(intent);
          if (adController != null) {
            serviceListener.onAdDidLoad(adController);
          } else {
            serviceListener.onError(11, "Could not find AdController");
          }
        }

        else if (action.equals("ad-closed")) {
          AdState adController = adControllerFromIntent(intent);
          if (adController != null) {
            serviceListener.onAdClosed(adController, adController.hasRewardedConfirmation(), adController.getMbrixVars());
          } else {
            serviceListener.onError(11, "Could not find AdController");
          }
        }

        else if (action.equals("ad-did-fail")) {
          AdState adController = adControllerFromIntent(intent);
          if (adController != null) {
            serviceListener.onAdDidFail(adController);
          } else {
            serviceListener.onError(11, "Could not find AdController");
          }
        }

        else if (action.equals("error")) {
          String errorMessage = intent.getExtras().getString("error-message");
          // Bundle.getInt yields 0 when "error-code" is absent.
          int errorCode = intent.getExtras().getInt("error-code");
          serviceListener.onError(errorCode, errorMessage);
        }
      }
    }
  };

  /**
   * A listener which allows the engine to pass events back to your application code.
   * @param context A context used to register and unregister the pelmevex service
   * @param listener PelmeVexService listener
   * @param adshowing true if ad is playing otherwise false
   */
  public static void setServiceListener(Context context, PelmeVexServiceListener listener, boolean adshowing) {
    // Stored before any replay below, so every replayed callback reaches this listener. Passing
    // null detaches it through the else branch.
    serviceListener = listener;
    Loggy.service("setServiceListener:listener:" + listener);
    if (listener != null) {
      // Registered on the application context, matching the context used for unregister.
      PelmeVexService.registerBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);

      // Only one of the two markers is replayed per call, and init takes precedence. The markers
      // stay set until the listener clears them through removeHasInit or removeHasStarted, so they
      // repeat on every attach until then.
      if (!PelmeVexService.hasInit().isEmpty()) {
		   Loggy.service("Device init onResume");
		   serviceListener.onDeviceInitialized();
      }
      else if(!PelmeVexService.hasStarted().isEmpty()) {
      Loggy.service("onServiceStarted onResume"); 
      serviceListener.onServiceStarted();
      }
      // Replays ad states that finished while detached. Failure is checked first, so a state that
      // is both failed and loaded reports onAdDidFail. Entries are removed only when the listener
      // calls removeAdStateForListener.
      ArrayList<AdState> adFailORadReady = PelmeVexService.getAdStateListners();
		for (int i = 0; i < adFailORadReady.size(); i++) {
			Loggy.service("setListeners for adReady or adFailed");
			if (adFailORadReady.get(i).isFailed()) {
				serviceListener.onAdDidFail(adFailORadReady.get(i));
			} else if (adFailORadReady.get(i).isLoaded()) {
				serviceListener.onAdDidLoad(adFailORadReady.get(i));
			}
		}
      
      // Each closed controller is replayed once and then purged below. Every replay also records
      // one delayed offline metric when metrics can run.
      ArrayList<AdState> adControllers = PelmeVexService.getClosedControllers(); 
      Loggy.activity("AdClosedControllers size "+adControllers.size()); 
      for (int i=0; i<adControllers.size(); i++) { 
    	  Loggy.service("setServiceListener:adController:"+adControllers.get(i)); 
    	  serviceListener.onAdClosed(adControllers.get(i), adControllers.get(i).hasRewardedConfirmation(), adControllers.get(i).getMbrixVars()); 
    	  if (OfflineMetrics.getInstance(context).canRunMetrics()) { 
    		  OfflineMetrics.getInstance(context).addDelayed(); 
    	  } 
      }
      PelmeVexService.purgeClosedControllers();
      // Skipped while adshowing is true, so moving between the app and a showing ad sends no
      // app-resumed or app-paused.
      if(!adshowing){
      PelmeVexService.action(context.getApplicationContext(), "app-resumed");
      }
    } else {
      if(!adshowing){
      PelmeVexService.action(context.getApplicationContext(), "app-paused");
      }
      // app-paused is sent before unregistering, while the receiver is still attached.
      PelmeVexService.unregisterBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
    }
  }

  /**
   * The first method that has to be called after setting a listener. Initializes the PelmeVex engine.
   * @param context The Android context (YourActivity.this).
   * @param serverUrl The url assigned to you for your application by PelmeVex.
   * @param appId The application id assigned to you by PelmeVex.
   * @param loggy set true to print logs on logcat else false
   */
  public static void deviceInit(Context context, String serverUrl, String appId, boolean loggy) {
    deviceInit(context, serverUrl, appId, loggy, new HashMap<String, String>());
  }

  /**
   * The first method that has to be called after setting a listener. Initializes the PelmeVex engine.
   * @param context The Android context (YourActivity.this).
   * @param serverUrl The url assigned to you for your application by PelmeVex.
   * @param appId The application id assigned to you by PelmeVex.
   * @param loggy set true to print logs on logcat else false
   * @param targets (Optional) Targets to an activity. Different Targets Available 
   *        Targets.ENTICE_TEXT - The OptIn ad entice text of notification.
		Targets.CONFIRM_TEXT - The OptIn ad ask for confirmation text of notification.
		Targets.REWARD_TEXT - The OptIn ad media confirmation text of notification.
		Targets.ACHIEVEMENT_TEXT - The OptIn ad achievement text of notification.(optional for showing string for achievement)
		Targets.OPTIN_BUTTON_TEXT - The OptIn ad for button base creation.(optional for showing button for optin ad button name)
		Targets.RESCUE_TITLE - The OptIn ad rescue title of notification on rescue overlay.(optional for showing rescue title)
		Targets.RESCUE_TEXT - The OptIn ad rescue text of notification on rescue overlay.(optional for showing rescue message)
		Targets.FACEBOOK_APP_ID - Facebook app id for sharing link on facebook wall.(Mandatory)
		Targets.GAME_NAME - (optional) gameName alias for game title.(optional for showing game name)
		Targets.LOADING_TEXT - The OptIn ad Resource Cation text.
		Targets.REWARD_ITEM - The OptIn ad reward working on both circular text and box text.
   */
  public static void deviceInit(Context context, String serverUrl, String appId, boolean loggy, HashMap<String, String> targets) {
	// Copies targets first, so the server-url, app-id and loggy values put afterwards replace any
	// same-named keys in targets. targets must not be null; the 4-argument overload passes an
	// empty map.
	Bundle bundle = new Bundle();
	PelmeVexService.setLoadedContext(context);
    for (String key : targets.keySet()) {
      bundle.putString(key, targets.get(key));
    }
    bundle.putString("server-url", serverUrl);
    bundle.putString("app-id", appId);
    bundle.putBoolean("loggy", loggy);
    PelmeVexService.action(context, "device-init", bundle);
  }

  /**
   * Starts the PelmeVex engine. Should be called onStart of your activity.
   * @param context A context
   */
  public static void engineStart(Context context) {
    PelmeVexService.action(context, "engine-start");
  }

  /**
   * Stops the PelmeVex engine. Should be called onDestroy of your activity. 
   * @param context A context
   */
  public static void engineStop(Context context) {
    PelmeVexService.action(context, "engine-stop");
  }

  /**
   * Sends a notification to the PelmeVex engine that your app is in the foreground. Should be called onResume of your activity.
   * @param context A context to be used to start the engine
   */
  public static void appWillEnterForeground(Context context) {
    // Registers before sending app-resumed so the receiver is attached for any broadcasts that
    // follow.
    PelmeVexService.registerBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
    PelmeVexService.action(context, "app-resumed");
  }

  /**
   * Sends a notification to the PelmeVex engine that your app is in the background. Should be called onPause of your activity.
   * @param context A context
   * @param closeAd pass true when ad is showing otherwise false
   */
  public static void appWillEnterBackground(Context context, boolean closeAd) {
    Bundle extras = new Bundle();
    // "Closed" when closeAd is true, otherwise "Pause".
    extras.putString("closed", (closeAd?"Closed":"Pause"));
    // Unregisters before sending app-paused, so broadcasts produced by the pause are not delivered
    // to this receiver.
    PelmeVexService.unregisterBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
    PelmeVexService.action(context, "app-paused", extras);
  }

  /**
   * Sets social vars like top3 players and top 3 friends used by OptIn Ads
   * @param context A context
   * @param mbrixVars social vars to be set
   */
  public static void setMbrixVars(Context context, HashMap<String, String> mbrixVars) {
    Bundle extras = new Bundle();
    // The empty Bundle above is replaced by the converted map.
    extras = Utils.hashMapToBundle(mbrixVars);
    PelmeVexService.action(context, "set-social-vars", extras);
  }

  public static HashMap<String, String> getSocialVars(Context context) {
    return PelmeVexService.getSocialVars();
  }

  /**
   * Initializes ad for the given zone. init_ad command is sent to the service by passing adunit or zone. It must be called in your AdLoadRequest method.
   *@param context A context to be used to start the engine
   * @param adLoadRequestEvent {@link AdLoadRequestEvent} containing the details for the ad which are to be used.
   */
  public static void initAdController(Context context, AdLoadRequestEvent adLoadRequestEvent) {
    Loggy.service("adLoadReqeust()");
    AdState adState = getAdController(adLoadRequestEvent.getZone());
    if (adState != null) {

      // 1000 * 60 * 30L = 1,800,000 ms. The long literal keeps the product in long arithmetic.
      Long timeToRecreate = 1000 * 60 *30l;//30 minutes in milliseconds
      Long now = System.currentTimeMillis();
      // Wall-clock age. A clock moved backwards gives a negative age, which never triggers
      // recreation.
      Long timeSinceCreated = now -adState.getTimeCreated();
      // A closed, failed or older-than-30-minutes state is dropped and a fresh init-ad is sent.
      // Otherwise the state is reused: a loaded one re-announces readiness, and one still loading
      // gets no new request.
      if (adState.isClosed() || adState.isFailed() || timeSinceCreated > timeToRecreate) {
    	  PelmeVexService.removeByZone(adLoadRequestEvent.getZone());
    	  Bundle bundle = new Bundle();
    	  bundle.putString("adunit", adLoadRequestEvent.getZone());
    	  bundle = Utils.hashMapToBundle(adLoadRequestEvent.getMbrixVars(), bundle);
    	  PelmeVexService.action(context, "init-ad", bundle);
      } else {
    	  if (adState.isLoaded()) {
    		  adState.notifyReady();
    		  Notifier.getInstance().notifyLoaded(adState, false);
    	  }
      }
    } 
    else {
      Bundle bundle = new Bundle();
      bundle.putString("adunit", adLoadRequestEvent.getZone());
      bundle = Utils.hashMapToBundle(adLoadRequestEvent.getMbrixVars(), bundle);
      PelmeVexService.action(context, "init-ad", bundle);
    }
  }

  /**
   * Returns AdState instance which is identified by zone 
   * @param zone A String which is used to locate specific ad for the given zone.
   * @return The {@link AdState} if found else null.
   */
  public static AdState getAdController(String zone) {
    return PelmeVexService.getByZone(zone);
  }

}
