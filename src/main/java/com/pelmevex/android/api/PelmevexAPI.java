/*
 * Wraps the PelmeVex facade in one process-wide instance that both sends requests and receives
 * engine callbacks, turning them into zone-based IAdEventsListener events. initialize posts device
 * init and keeps its context. onDeviceInitialized then starts the engine with that context, and
 * onServiceStarted reports "started". load and show are posted to the main-thread handler. show
 * sets adShowing, which onResume and onPause pass to setServiceListener so that resume and pause
 * actions are skipped around an ad. Engine events reach the user listener through posted
 * runnables, whose exceptions are logged rather than rethrown.
 */
package com.pelmevex.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * An api implementation which simplify the details of the PelmeVexService
 * 
 */
public class PelmevexAPI implements IPelmevexAPI,PelmeVexServiceListener  {
	/**
	 * Static so that onDestroy can clear it; getInstance then builds a fresh instance on its next
	 * call.
	 */
	private static IPelmevexAPI singleton;
	private IAdEventsListener listener; 
	/**
	 * Bound to the main looper, so every posted load, show and listener dispatch runs on the UI
	 * thread in the order it was posted.
	 */
	private Handler dispatcher = new Handler(Looper.getMainLooper());
	/**
	 * Set once show hands an ad to its AdState; onResume consumes it once, and onAdDidFail clears
	 * it.
	 */
	private boolean adShowing=false;
	/**
	 * Read only by onDeviceInitialized, which passes it to engineStart.
	 */
	private Context _contextForEngineStartOnly;
	

	/**get instance of PelmevexAPI*/
	public synchronized static IPelmevexAPI getInstance() {
		// The method is synchronized, so concurrent first calls still create a single instance.
		if(singleton != null) {
			return singleton;
		}
		else {
			singleton = new PelmevexAPI(); 
			return singleton;
		}
	}


	/**Sets or show logs on log cat*/
	public static void setDebug(boolean enable) {
		Loggy.Enabled = enable;
	}
	/**Rest the ad and Device information*/
	public static void reset(){
		// Does nothing when the manifest manager has not been created.
		if(ManifestManagerImpl.getInstance()!=null){
			ManifestManagerImpl.getInstance().reset();
		}
	}
	@Override
	public void load(final Context context, String _zone) {
		String zone = _zone; 
		// A null zone is logged, then still sent as a load request with an empty string.
		if(_zone==null) {
			zone="";
			Loggy.API("error : load request parameters invalid, check zone was null");
		}
		final String finalZone = zone;
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				AdLoadRequestEvent event =new AdLoadRequestEvent(finalZone, 
						new HashMap<String,String>());
				// Only a null context can fail this check, because event was just constructed.
				if(context !=null && event !=null) {
					PelmeVex.initAdController(context, event);
				}
				else {
					Loggy.API("error : load request parameters invalid, check context");	
				}
			}
		});
	}

	@Override
	public void show(Context context, String target) {
		// A null context or target is ignored without notice; otherwise newTask defaults to false.
		if(context!=null && target!=null) {
			this.show(context, target, false);
		}
	}

	@Override
	public void show(final Context context, final String zone, final boolean newTask) {
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				// A missing controller yields onAdUnavailable; otherwise onAdShown fires before
				// the ad is actually shown.
				AdState adController =	PelmeVex.getAdController(zone);
				if (adController==null) {
					if(listener!=null) {
						listener.onAdUnavailable(zone);
					}
				} else {
					if(listener!=null) {
						listener.onAdShown(zone);
					}
					adController.show(context, newTask);
					adShowing = true;
				}
			}
		});
	}

	@Override
	public void initialize(final Context context, String baseURL, String appID, IAdEventsListener listener, final boolean loggy) {
		// Stored before validation, so even a null listener replaces the previous one.
		this.listener= listener;
		// Each failed check throws into the catch below, which logs it. Only a null context or
		// listener aborts; a null URL or appID carries on.
		try {
			if(context==null) {
				throw new RuntimeException("Context context cannot be null");
			}

			if(baseURL==null) {
				baseURL="";
				throw new RuntimeException("String baseURL cannot be null");
			}

			if(appID==null) {
				appID="";
				throw new RuntimeException("String appID cannot be null");
			}

			if(listener==null) {
				throw new RuntimeException("IAdEventsListener listener cannot be null");
			}
		} catch (Exception e) {
			Loggy.manifest(" problem encountered in initialization, see following message",e);
			if (context == null || listener == null) {
				return;
			}
		}
		// A null appID that the checks above did not reach counts as empty.
		final String finalAppID = (appID==null)?"":appID;
		// An empty appID also blanks the URL: appID null with a non-empty baseURL gives two empty
		// strings.
		final String finalBaseURL = ((finalAppID.length()==0)?"":baseURL);
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				// Set on the main thread just before deviceInit, so the engine start can reuse it.
				_contextForEngineStartOnly = context;
				PelmeVex.deviceInit(context, finalBaseURL, finalAppID, loggy);
			}
		});
	}
	@Override
	public void initialize(Context context, String baseURL, String appID, IAdEventsListener listener) {
		// Logging defaults to on.
		initialize(context, baseURL, appID, listener, true);
	}

	@Override
	public void onDeviceInitialized() {
		Loggy.API("on device initialized");
		PelmeVexService.removeHasInit();	
		// Runs on the calling thread, unlike the posted callbacks, and uses the context saved by
		// initialize.
		PelmeVex.engineStart(this._contextForEngineStartOnly);
	}

	@Override
	public void onServiceStarted() {
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					PelmeVexService.removeHasStarted();
					if(listener!=null) {
						listener.onStarted("started");
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
	}

	@Override
	public void onServiceStopped() {
		Loggy.API("pelmevex service has stopped");
	}

	@Override
	public void onError(int code, String message) {
		Loggy.API("problem encountered with error code: "+code+" message: "+message);
	}

	@Override
	public void onControllerCreated(AdState controller) {
	}

	@Override
	public void onAdDidLoad(final AdState controller) {
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					PelmeVexService.removeAdStateForListener(controller);
					Loggy.API("API AD LOADED");
					if(listener!=null) {
						// The user receives only the zone string, not the AdState.
						listener.onAdReady(controller.getZone());
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		}); 
	}

	@Override
	public void onAdDidFail(final AdState controller) {
		// Cleared right away, not inside the runnable, so a following onResume sends app-resumed.
		adShowing=false;
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					PelmeVexService.removeAdStateForListener(controller);
					if(listener!=null) {
						listener.onAdUnavailable(controller.getZone());
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
	}

	@Override
	public void onAdClosed(final AdState controller, final boolean rewardReceived, HashMap<String, String> mbrixVars) {
		// The three posts below run in order on the main thread: click, then reward, then close.
		// Each has its own try, so a throwing callback does not block the next one.
		final String target =controller.getZone();
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					// clicked is read when the runnable runs, not at the time of this call.
					if(controller.clicked) {
						if(listener!=null) {
							listener.onAdClicked(target);
						}
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});

		dispatcher.post(new Runnable() {

			@Override
			public void run() {
				try
				{
					if(rewardReceived) {
						if(listener!=null) {
							listener.onAdRewardConfirmation(target);
						}
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});

		dispatcher.post(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					if(listener!=null) {
						listener.onAdClosed(target);
					}
				}
				catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
	}

	@Override
	public void onResume(Context context) {
		// A resume that returns from an ad passes true, so app-resumed is skipped; resetting
		// afterwards lets the next resume be reported.
		if(context!=null) {
			PelmeVex.setServiceListener(context,this, adShowing);
			if(adShowing) {
				adShowing=false;
			}
		}
	}

	@Override
	public void onPause(Context context) {
		if(context!=null) {
			// A null listener unregisters the receiver; app-paused is sent only when no ad is
			// showing.
			PelmeVex.setServiceListener(context,null, adShowing);
		}
	}

	@Override
	public void onDestroy(Context context) {

		// A null context is only logged; the calls below then throw into the catch, so the
		// singleton is not cleared.
		if(context==null) {
			Loggy.API("error : problem encountered in onDestory(), context cannot be null");
		}

		try {
			//Unregister broadcast receivers
			PelmeVex.setServiceListener(context,null, false);
			PelmeVex.engineStop(context);
			// Cleared only after both calls succeed; getInstance then creates a new instance with
			// no listener.
			singleton  = null;
		} catch (Exception e) {	
			Loggy.API("error : problem encountered in onDestory, see following message"	,e);
		}
	}
}
