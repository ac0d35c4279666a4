/*
 * Registers tracking endpoints per lifecycle event name and fires them on a thread pool. configure
 * turns JSON tracker definitions into Tracker objects with static macros filled in, then files
 * each one under the events named in its triggers. It adds a built-in apptrak tracker when no
 * apptrak entry loaded in full. postEvent clones the AdState once and queues one task per Tracker
 * of that event. Posting code such as AdState.show reaches the instance getInstance returns, so
 * configuration must happen on that instance.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerManager implements Cloneable {

	public  static final String TRACKERS_TAG 	= "TRACKERS";
	public 	static final String OnStarted = "OnStarted";
	public 	static final String OnAdRequested = "OnAdRequested";
	public 	static final String OnMediationRequested = "OnMediationRequested";
	public 	static final String OnAdReturned = "AdReturned";
	public 	static final String OnMediationReturned = "OnMediationReturned";
	public 	static final String OnMediationFailed = "OnMediationFailed";
	public 	static final String OnAdReady = "OnAdReady";
	public 	static final String OnAdShowing = "OnAdShowing";
	public 	static final String OnAdClosed = "OnAdClosed";
	public 	static final String OnAdRewarded = "OnAdRewarded";
	public 	static final String OnInit = "OnInit";
	public 	static final String OnPause = "OnPause";
	public 	static final String OnResume = "OnResume";
	public 	static final String OnBackPressed = "OnBackPressed";
	public 	static final String OnDestroyed = "OnDestroyed";
	public 	static final String OnManifestLoaded = "OnManifestLoaded";
	public 	static final String OnTargeting = "OnTargeting";
	public 	static final String OnAdUnavailable = "OnAdUnavailable";
	public 	static final String OnAdProviderChange = "OnAdProviderChange";
	
	/**
	 * The only event names add accepts. addAppTrak also iterates this set, so a name added here
	 * gets the default tracker too.
	 */
	public static final HashSet<String> EventNames = new HashSet<String>();
	static
	{
		EventNames.add(OnInit);
		EventNames.add(OnStarted);
		EventNames.add(OnResume);
		EventNames.add(OnPause);
		EventNames.add(OnAdRequested);
		EventNames.add(OnAdReturned);
		EventNames.add(OnMediationRequested);
		EventNames.add(OnMediationReturned);
		EventNames.add(OnMediationFailed);
		EventNames.add(OnAdReady);
		EventNames.add(OnAdShowing);
		EventNames.add(OnAdClosed);
		EventNames.add(OnAdRewarded);
		EventNames.add(OnDestroyed);
		EventNames.add(OnManifestLoaded);
		EventNames.add(OnAdProviderChange);
		EventNames.add(OnAdUnavailable);
		EventNames.add(OnBackPressed);
		EventNames.add(OnTargeting);
	}
	
	private static  final int EXECUTOR_MAX_POOL_SIZE = 8;  
	/** Sets the amount of time an idle thread will wait for a task before terminating */  
	private static final int KEEP_ALIVE_TIME = 1;  
	/** Sets the Time Unit to seconds */  
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;  
  
	/** Gets the number of available cores (not always the same as the maximum number of cores) */  
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();  
	 
	private static TrackerManager singleton;

	private LinkedBlockingQueue linkedBlockingQueue;
	
	/**
	 * Maps an event name to its trackers in registration order; a key exists only once a tracker
	 * has been added for that event.
	 */
	public Hashtable<String, ArrayList<Tracker>> events = new Hashtable<String, ArrayList<Tracker>>();
	
	private String URL;

	/**
	 * While false, configure overwrites URL with each apptrak entry it meets. It turns true only
	 * after an apptrak entry registers all its triggers, or after addAppTrak completes.
	 */
	private boolean hasAppTrak;
	
	private boolean onInitCalled = false;
	
	private ThreadPoolExecutor threadPoolExecutor;

	/**
	 * Core threads are the processor count capped at 8, so 4 cores give 4 and 16 give 8. With the
	 * unbounded queue, extra tasks wait in the queue instead of starting threads up to the
	 * maximum. The keep-alive applies only to threads above the core size.
	 */
	public TrackerManager() {
		onInitCalled = false;
		linkedBlockingQueue = new LinkedBlockingQueue(); 
		// core pool size may not exceed the maximum pool size
		threadPoolExecutor = new ThreadPoolExecutor(Math.min(NUMBER_OF_CORES, EXECUTOR_MAX_POOL_SIZE), EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, linkedBlockingQueue);  
	}
	
	/**
	 * There is no duplicate check, so a tracker added twice for one event is posted twice for it;
	 * the list is created on first use.
	 */
	public void add(String event, Tracker tracker) {
		if (!EventNames.contains(event))
		{
			Loggy.log(TRACKERS_TAG, "undefined event name " + event + ". Not registering tracker " + tracker.getType());
		
		}
		else
		{
			ArrayList <Tracker> trackerList = events.get(event);
			if (trackerList == null) {
				 trackerList = new ArrayList<Tracker>();
				 events.put(event, trackerList);
			}
			Loggy.log(TRACKERS_TAG, "adding tracker with url " + tracker.getTemplatedURL() + " at event " + event);
			trackerList.add(tracker);	
		}
	}
	
	
	/**
	 * Returns at once; each tracker gets its own pool task, with no ordering between them. An
	 * event with no trackers is only logged, and a null ad reaches every tracker as null.
	 */
	public void postEvent(final String event, final String value, AdState ad) {
		ArrayList <Tracker> trackerList = events.get(event);
		if (trackerList == null) {
			Loggy.log(TRACKERS_TAG, "no trackers set for event "+event);
		} else {
			
			try  {
				// One clone is shared by all tasks, so later changes to the live AdState's own
				// fields do not reach queued tasks. The clone is shallow, so the macros map and
				// request stay shared. If cloning fails, nothing is posted for this event.
				final AdState state = ad != null ? (AdState) ad.clone() : null;
				for (final Tracker tracker : trackerList) {
					threadPoolExecutor.execute(new Runnable() {
						  @Override
						  public void run() {
							  
								try {
									  Loggy.tracker("TRACKER "+ tracker.getType());
									  tracker.postEvent(event, value, Macros.getInstance(), state);
								} catch (Throwable e) {
									Loggy.log(TRACKERS_TAG, "problem encountered dispatching tracking event ", e);
								}
							}
						}
					);
				}
			}
			catch(CloneNotSupportedException ex)
			{
				Loggy.log(TRACKERS_TAG, "unable to duplicate ad state object for trackers. not posting events", ex);
			}
		}
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	/**
	 * Each element has its own try, so a malformed entry is logged and skipped while later ones
	 * still load; a missing tracker_type, url, method or triggers throws. addAppTrak runs
	 * afterwards whenever hasAppTrak is still false, including for an empty array.
	 */
	public void configure(JSONArray trackers) {

		for (int i = 0; i < trackers.length(); i++) {
			try {

				JSONObject tracker = trackers.getJSONObject(i);
				String type = tracker.getString("tracker_type");
			
				// find apptrak url
				if (!hasAppTrak && type.equals("apptrak")){
					// URL is set before the method check, so an apptrak entry rejected later still
					// sets it, until addAppTrak replaces it.
					URL = tracker.getString("url");
				}
				String urlTemplate = tracker.getString("url");
				String method = tracker.getString("method");
				
				boolean noSendOnDNT = tracker.has("no_send_on_do_not_track") ? tracker.getBoolean("no_send_on_do_not_track") : false;
				
				// The method is compared ignoring case: "get" passes, while "POST" is skipped
				// before any event is registered.
				if (!"GET".equalsIgnoreCase(method))
				{
					Loggy.log(TRACKERS_TAG, "unsupported method "+method+" received for tracker "+ type);
					continue;
				}
				
				Map<String, String> headers = null;
				if (tracker.has("header")) {
					
					headers = new Hashtable<String, String>();		// have headers - populate map with keys and 
																	// values of the header JSONObject
					JSONObject JSONheaders = tracker.getJSONObject("header");
					Iterator it = JSONheaders.keys();
					while (it.hasNext()) {
						String key = (String) it.next();
						String value = JSONheaders.getString(key);
						headers.put(key, value);
					}
				}//end if tracker has header		
				
				// Each static placeholder is replaced by its URL-encoded value from Macros, or
				// removed when Macros has none. Placeholders outside Macros.STATIC_FIELDS stay in
				// the URL. An encoding exception drops the entry via the catch below.
				Macros macros = Macros.getInstance();		
				for (String replaceThis: Macros.STATIC_FIELDS) {
					String replaceWith = macros.get(replaceThis);
					if (replaceWith == null) urlTemplate = urlTemplate.replace(replaceThis, "");
					else urlTemplate = urlTemplate.replace(replaceThis, 
														   URLEncoder.encode(replaceWith, "UTF-8"));
				
										
				}//end for replaceThis
				
				Loggy.tracker("Tracker URL " + urlTemplate);
				Tracker trackerObj = new Tracker(type, urlTemplate, headers, noSendOnDNT);
				
			
				// If a later trigger is malformed, the earlier ones stay registered but hasAppTrak
				// is not set.
				JSONArray triggers = tracker.getJSONArray("triggers");
				for(int j = 0; j < triggers.length(); j++){
					JSONObject trigger = triggers.getJSONObject(j);
					String event = trigger.getString("event");
					add(event, trackerObj); 

				}
				// only an apptrak entry that loaded in full replaces the default one
				if (type.equals("apptrak")) hasAppTrak = true;
				
			} catch (Exception e) {
				Loggy.log(TRACKERS_TAG, "problem encountered processing tracker",e);
			}

		}//end for
		
		// if no apptrak url found in the tracker json, a default one is created.
		if (!hasAppTrak) addAppTrak();

	}
	

	
	/**
	 * Builds the default apptrak tracker from a built-in template, with a User-Agent header
	 * holding the %USER_AGENT% placeholder. It substitutes static macros as configure does and
	 * registers the tracker for 18 of the 19 event names, skipping only OnTargeting.
	 */
	private void addAppTrak() {
		try{
			
	
			String type = "apptrak";
			String urlTemplate = "https://metrics.example/v2/metrics/?adsvrLineItemID=%LINE_ITEM_ID%&adsvrAdvertiserID=%ADVERTISER_ID%&adsvrOrderID=%ORDID%&adsvrCreativeID=%CRID%&adsvrPropertyAdUnit=%PROPERTY%&adsvrZoneAdUnit=%ZONE%&mbrixAppKey=%APP_ID%&mbrixDeviceID=%DEVICE_ID%&mbrixVideoDuration=%VIDEO_DURATION%&mbrixHost=%DFP_URL%&mbrixSDKVersion=%SDK_VERSION%&mbrixSDKBuild=%SDK_BUILD_VERSION%&mbrixOS=%OS%&mbrixPlatform=%PLATFORM%&mbrixAction=%EVENT_NAME%&mbrixClientTimeStamp=%TIME_STAMP%&mbrixClientWidth=%SCREEN_WIDTH%&mbrixClientHeight=%SCREEN_HEIGHT%&mbrixAppSession=%SESSION_ID%&mbrixValue=%VALUE%";
			
			// URL keeps the unsubstituted template; only the registered tracker gets the filled-in
			// copy.
			URL = urlTemplate;
						
			boolean noSendOnDNT = false ;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("User-Agent", "%USER_AGENT%");
		
			Macros macros = Macros.getInstance();		
			for (String replaceThis: Macros.STATIC_FIELDS) {
				String replaceWith = macros.get(replaceThis);
				if (replaceWith == null) urlTemplate = urlTemplate.replace(replaceThis, "");
				else urlTemplate = urlTemplate.replace(replaceThis, 
													   URLEncoder.encode(replaceWith, "UTF-8"));
			
									
			}//end for replaceThis
			
			Tracker trackerObj = new Tracker(type, urlTemplate, headers, noSendOnDNT);
			
			for (String event : EventNames)
			{
				if (event.equals(OnTargeting)==false)
					add(event, trackerObj);
							
			}//end for		
			hasAppTrak = true;
					
		}//end try
		catch (Exception e) {
			Loggy.log(TRACKERS_TAG, "problem encountered processing tracker",e);
		}
		
}//end addAppTrak()
	
	/**
	 * After this call, getInstance returns this manager, including the call in AdState.show.
	 */
	public static synchronized void setConfiguredInstance(TrackerManager trackerManager) {
		singleton = trackerManager;
	}

	
	public static synchronized TrackerManager newInstance() {
		if (singleton == null) {
			singleton = new TrackerManager();
		}
		return singleton;
	}

	public static synchronized TrackerManager getInstance() {
		if (singleton == null) {
			singleton = new TrackerManager();
		}
		return singleton;
	}
	
}//end TrackerManager
