/*
 * Runs an Android service that gathers device, app and network details into static fields and
 * loads ads for zones. Commands arrive as intents whose action strings are sent by the static
 * action helpers; onStartCommand passes them to handleAction, which runs device init, engine start
 * or stop, social vars, or queues an ad download on a thread pool. Device init collects carrier,
 * screen, location, permissions and user agent, then an AsyncTask resolves a device id before the
 * manifest manager starts, and ad loading depends on both managers being set. Each download
 * fetches a response, records id macros, and tries a POST mediation source when the manifest has
 * one; otherwise, or when mediation fails, it runs the workflow registered for the response type,
 * while AdState objects are kept in static per-zone maps. Results go out as local broadcasts named
 * like the actions registerBroadcastReceiver listens for.
 */
package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.AdvertisingIdClient;
import com.pelmevex.android.GPSHelper;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.AdStateFactory;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.MediationFailed;
import com.pelmevex.android.workflow.VastWorkflow;
import com.pelmevex.android.workflow.Workflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

/**
 * Most state is static, so the getters work without a bound instance but return null, zero or
 * defaults until deviceInit and the id lookup have filled them; instance always points at the most
 * recently constructed service.
 */
public class PelmeVexService extends Service
{
	// service binder to allow binding
	private final IBinder binder = new PelmeVexServiceBinder();
	/**
	 * Cached pool that runs downloadAd for each init-ad action off the main thread, creating
	 * threads as needed and reusing idle ones.
	 */
	private ExecutorService executorService;
	
	// the most recently created service instance
	public static PelmeVexService instance;
	/**
	 * Read by isTablet and getScreenOrientation and passed to the mediation POST; nothing in this
	 * class assigns it except setLoadedContext, so that must be called before those paths run.
	 */
	private static Context loadedContext;
	
	public static Context getLoadedContext() {
		return loadedContext;
	}

	public static void setLoadedContext(Context context) {
		PelmeVexService.loadedContext = context;
	}

    /**
     * Static, so the version line is logged once per process even when the service is destroyed
     * and started again.
     */
    private static boolean versionLogged = false;
	
	public class PelmeVexServiceBinder extends Binder
	{
		/**
		 * Hands the running service to same-process code that bound it; the getter is
		 * package-private, so only callers in this package can reach it.
		 */
		PelmeVexService getService() { return PelmeVexService.this; }
	}

	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
    // random hex session id
    private static String sessionId;
    /**
     * Response type that means no ad to show; useDFPworkflow compares it with equals, so the match
     * is case-sensitive.
     */
    private static final String DEFAULT_TYPE = "default";

    /**
     * Matches an html comment such as <!-- type = "video" --> and captures the text between the
     * quotes, here video; whitespace around the word and the equals sign is optional.
     */
    private static final String AD_TYPE_REGEX = "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->";
    /**
     * Each id pattern matches a quoted key, a colon and a quoted value, e.g. crid":"123" captures
     * 123. The creative id group is greedy and runs to the last quote on the line, while the
     * order, line item and advertiser groups stop at the first closing quote.
     */
    private static final String CREATIVE_ID_MATCHER_PATTERN = "crid\"\\s*:\\s*\"(.*)\"";
    private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";
    private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
    private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";
	
	// notifies every ad state of cleanup and destroy, then drops them all
	public static void removeAll()
	{
		Loggy.service( "removeAll" );
		// Holding the map's lock keeps setAdState, purge and remove calls, which all lock the same
		// map, from changing it while the states are notified; each state is told to clean up
		// before it is told to destroy, and only then is the map cleared.
		synchronized( adStateByZone ) {
			for( AdState ac : adStateByZone.values() )
			{
				ac.notifyWillCleanup();
				ac.notifyDestroy();
			}
			adStateByZone.clear();
		}
	}

    /**
     * Set by deviceInit and cleared in onDestroy; volatile because the AsyncTask and the download
     * threads read it while the main thread writes it.
     */
    private volatile DeviceManager deviceManager;
    /**
     * Assigned only in initManifestManager after the device id lookup, so it is null before that
     * and after onDestroy; getManifestManager also returns null when no service has been
     * constructed.
     */
    private volatile ManifestManager manager;
	public static ManifestManager getManifestManager() { return instance == null ? null : instance.manager; }
    
	/**
	 * Filled by the device id lookup from the Play services helper flag or the advertising id
	 * client's limit-ad-tracking flag, and set to false on the ANDROID_ID fallback.
	 */
	private static boolean advertisingOptOutEnabled;
    private static String carrier;
	private static String userAgent;
    private static String connection;
    private static String screenSize;
    private static String externalIp;
    private static int width;
    private static int height;
    private static String appBundle; 
    private static String appDisplayName; 
    private static String appVersion; 
    private static String appId;
    private static String serverUrl;
    private static double longitude;
    private static double latitude;
    private static boolean geolocation;
    private static boolean vibrate;
    private static boolean calendar;
    private static boolean camera;
    /**
     * Records where deviceId came from: 1 for the Play services helper, 2 for the advertising id
     * client, 3 for the ANDROID_ID fallback; it stays 0 until the lookup ends.
     */
    private static int idMethod;
    /**
     * Written only through setDeviceId, which may store a fixed value instead of the one passed
     * in.
     */
    private static String deviceId;
    private static Address address;
	
	// this stuff is for setting extra keywords and features on the ad request
	private static Map<String, String> additionalTargetingKeywords = null;
	/**
	 * checkDevicePermissions replaces this map wholesale during deviceInit, so features set
	 * earlier through setAdditionalTargetingFeatures do not survive a later device init.
	 */
	private static Map<String, String> additionalTargetingFeatures = null;
	
    // the ad state objects by zone, and those watched by the ad listener
    private volatile static ConcurrentHashMap<String,AdState> adStateByZone = new ConcurrentHashMap<String,AdState>();
    /**
     * Holds states added through addAdStateForListener, one per zone; getAdStateListners reports
     * only the loaded or failed ones, and entries stay until removeAdStateForListener is called
     * for that zone.
     */
    private volatile static ConcurrentHashMap<String,AdState> adStateListenerMap = new ConcurrentHashMap<String,AdState>();

    /**
     * Used purely as flags: each map holds at most its single key, and hasInit and hasStarted turn
     * the key's presence into a one-element list.
     */
    private volatile static ConcurrentHashMap<String,Boolean> initListenerMap = new ConcurrentHashMap<String,Boolean>();
    private volatile static ConcurrentHashMap<String,Boolean> startedListenerMap = new ConcurrentHashMap<String,Boolean>();
    
    /**
     * Replaced by every constructed service; setSocialVars clears and refills it, and
     * getSocialVars returns this same map object.
     */
    private volatile static HashMap<String, String> socialVars;
   
	/**
	 * When true, setDeviceId, setLatitude and setLongitude store fixed zero values instead of
	 * their arguments; values stored before it was turned on are left as they were.
	 */
	private static boolean mbcdBool = false;

    // constructor
    public PelmeVexService()
    {
    	super();
    	// Each constructed service replaces instance and the static sessionId, so a service
    	// created after onDestroy starts a new session id.
    	instance = this;
    	socialVars = new HashMap<String, String>();
    	this.executorService = Executors.newCachedThreadPool();
    	// Two parts of at least 8 hex digits each, and a negative part prints as 16 digits in
    	// two's complement; with 32 digits in all, the next line cuts groups of 8, 4, 4, 4 and the
    	// remaining 12, joined by hyphens.
    	String randomHex = createRandomLongHexString() + createRandomLongHexString();
    	sessionId = randomHex.substring(0,8) + "-" + randomHex.substring(8,12) + "-"+ randomHex.substring(12,16) + "-" + randomHex.substring(16,20) + "-" + randomHex.substring(20);
    	Loggy.service("generated session id: " + randomHex + " mapped to: " + sessionId);
    }
    
    /**
     * Scales Math.random() minus 0.5, which lies in [-0.5, 0.5), by the span of long (about 1.8e19
     * as a double), so the product falls roughly between Long.MIN_VALUE and Long.MAX_VALUE before
     * the cast. E.g. a random 0.75 gives 0.25 times 1.8e19, about 4.6e18, which prints as 16
     * digits; values near zero are padded to 8 digits by %08X.
     */
    private String createRandomLongHexString(){
    	String tempString = "";
    	double min = Long.MIN_VALUE;
    	double max = Long.MAX_VALUE;
    	double randomNumber = Math.random() - 0.5;
    	min = max - min;
    	randomNumber = min * randomNumber;
    	long integer = (long)randomNumber;
    	tempString = String.format("%08X", integer);
    	Loggy.service("partial session id created: " + tempString);
    	return tempString;
    }
    
    public static String getDeviceId_2(){
    	return deviceId;
    }
    
    public static boolean getAdTrackingOptOutFlag(){
    	return advertisingOptOutEnabled;
    }
    
    /**
     * Returns an empty string rather than null before deviceInit stores the app id.
     */
    public static String getAppId(){
    	return appId != null ? appId : "";
    }
    
    public static String getSessionId(){
    	return sessionId != null ? sessionId : "";
    }
    
    public static String getCarrier(){
    	return carrier;
    }
    
    public static String getConnectionType(){
    	return connection;
    }
    
    public static String getScreenSize(){
    	return screenSize;
    }
    
    public static int getHeight(){
    	return height;
    }
    
    public static int getWidth(){
    	return width;
    }
    
    public static String getAppBundle(){
    	return appBundle;
    }
    
    public static String getUserAgent(){
    	return userAgent;
    }
    
    public static String getExternalIp(){
    	return externalIp;
    }
    
    public static void setExternalIp(String toSet) {
    	externalIp = toSet;
    }
    
    public static void setAddress( Address toSet ) {
    	address = toSet;
    }
    
    public static Address getAddress() {
    	return address;
    }
    
    @SuppressLint("NewApi")
	public void setUserAgent(){
      // API 17 and above read the default user agent without building a view; older versions
      // create a throwaway WebView only to read its settings string and destroy it right away.
      if( Build.VERSION.SDK_INT >= 17 ) {
    	  userAgent = WebSettings.getDefaultUserAgent( getApplicationContext() );  
    	  
      } else {
    	  WebView temp = new WebView( getApplicationContext() );
    	  userAgent = temp.getSettings().getUserAgentString();
    	  temp.destroy();
      }
    
    }
    
    public static int getIdMethod(){
    	return idMethod;
    }
    
    
    public void setAppInfo(){
    	appBundle = getApplicationContext().getPackageName();
    	PackageInfo pi;
    	try {
    		// labelRes is 0 when the label is a plain string rather than a resource, so getString
    		// throws and the package manager label is used; if that also throws, a fixed
    		// placeholder name is stored.
    		int labelRes = getApplicationContext().getApplicationInfo().labelRes;
    		appDisplayName = getApplicationContext().getResources().getString( labelRes );
    		Loggy.service( "@string " + appDisplayName );
    	} catch( Exception e ) {
    		try {
    			appDisplayName = getPackageManager().getApplicationLabel( getPackageManager().getApplicationInfo( getPackageName(), 0 ) ).toString();
    			Loggy.service( "Raw string" + appDisplayName );
    		} catch( Exception nofind ) {
    			appDisplayName = "No_Display_Name";
    			Loggy.service( "label not found" );
    		}
    	}
    	try {
    		pi = getPackageManager().getPackageInfo( getPackageName(), 0 );
    		appVersion = pi.versionName;
    	}
    	catch( PackageManager.NameNotFoundException ex ) {
    		Loggy.log( TAG, "could not find application version for package name "
    				+ getPackageName(), ex );
    		appVersion = "0.0.0.0";
    	}
    }

    public static String getAppVersion() {
    	return appVersion;
    }
    
    public static String getAppDisplayName() {
    	return appDisplayName;
    }
    
    /**
     * Screens in the large and xlarge size classes count as tablets; reads the configuration of
     * the context set through setLoadedContext.
     */
    public static boolean isTablet() {
        boolean xlarge = ((getLoadedContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getLoadedContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static String deviceTypeName() {
        return isTablet() ? "AndroidTablet" : "AndroidPhone";
    }

    public void setScreenSize(){
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		width = display.getWidth();
		height = display.getHeight();
		// Height comes first, e.g. a portrait display 1080 wide and 1920 high gives 1920x1080; the
		// values reflect the orientation at the moment deviceInit runs.
		screenSize = height + "x" + width; 
    }
    
    public void setConnectionType(){
    	ConnectivityManager conMgr = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
    	NetworkInfo nInfo = conMgr.getActiveNetworkInfo();

    	// No active network gives None; any active network other than WiFi, mobile data included,
    	// is reported as Carrier.
    	if( nInfo == null ) {
    		connection = "None";
    	} else if( nInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
    		connection = "WiFi";
    	} else {
    		connection = "Carrier";
    	}
    }
    
    public void setLocation(){
		// use the last network location when a location permission is granted
    	try{
    		PackageManager pm = getPackageManager();
    		if( pm.checkPermission( "android.permission.ACCESS_COARSE_LOCATION", getPackageName() ) == PackageManager.PERMISSION_GRANTED || 
    			pm.checkPermission( "android.permission.ACCESS_FINE_LOCATION", getPackageName() ) == PackageManager.PERMISSION_GRANTED ) {

    			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    			// When there is no last known network fix this returns null, the next call throws,
    			// and the catch stores zero coordinates with geolocation off, the same outcome as
    			// having neither permission.
    			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    			setLongitude(location.getLongitude());
    			setLatitude(location.getLatitude());
    			geolocation = true;
   		 
    		} else {
    			setLongitude(0.0);
    			setLatitude(0.0);
    			geolocation = false;
    		}
    	} catch( Exception e ) {
    		setLongitude(0.0);
    		setLatitude(0.0);
    		geolocation = false;
    	}
    }
    
    public static double getLongitude(){
    	return longitude;
    }
    
    public static double getLatitude(){
    	return latitude;
    }
    
    public void checkDevicePermissions(){
    	PackageManager pm = getPackageManager();
    	
    	// Check for vibrate
    	vibrate = pm.checkPermission( "android.permission.VIBRATE", getPackageName() ) == PackageManager.PERMISSION_GRANTED;
    	// Check for calendar 
    	calendar = pm.checkPermission( "android.permission.WRITE_CALENDAR", getPackageName() ) == PackageManager.PERMISSION_GRANTED;
    	// Check for camera
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// Camera support is judged by whether any activity can handle an image capture intent, not
    	// by a permission check.
    	if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    		camera = true;
    	}
    	else{
    		camera = false;
    	}
    	
    	// First check for an ArrayList of all the permissions
    	ArrayList<String> feat = new ArrayList<String>();
    	// Depends on setLocation having already run, since geo is added only when geolocation is
    	// set; deviceInit calls them in that order.
    	if( geolocation )
    		feat.add("geo");
    	if( calendar )
    		feat.add("cal");
    	if( camera )
    		feat.add("cam");
    	if( vibrate )
    		feat.add("vib");
        
        //Now parse through the array and build the map
        if( feat.size() == 0 ) {
        	
        	additionalTargetingFeatures = null; // set the static object to null if we have nothing
        	
        } else {
        	
        	additionalTargetingFeatures = new HashMap<String,String>();
	        	
	        // A single flag is stored as is; several are joined with commas in this order, e.g.
	        // geo, cam and vib give feat=geo,cam,vib.
	        if( feat.size() == 1 )
	        	additionalTargetingFeatures.put("feat",feat.get(0));
		    else {
		    	StringBuffer out = new StringBuffer();
		    	for(int i = 0; i<feat.size()-1; i++) {
		    		out.append(feat.get(i));
		    		out.append(",");
		    	}
		    	out.append(feat.get(feat.size()-1));
		    	additionalTargetingFeatures.put("feat",out.toString());
		    }

        }
    }
    
    public static boolean canVibrate() {
    	return vibrate;
    }
    
    public static boolean canWriteCalendar() {
    	return calendar;
    }
    
    /**
     * Needs setAddress to have stored an address first, because it reads a field of the result.
     */
    public static String getPublicIpAddress() {
    	return getAddress().ipAddress;
    }
    
    public static boolean canTakePhoto() {
    	return camera;
    }
    
    public static String getIPAddress2() {
      try {
          List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
          for (NetworkInterface intf : interfaces) {
              List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
              for (InetAddress addr : addrs) {
                  // Returns the first non-loopback address of either family instead of preferring
                  // IPv4 as getIPAddress does; e.g. an interface listing fe80::1%wlan0 first
                  // yields FE80::1 after uppercasing and cutting at the percent sign. Any
                  // exception is logged and gives an empty string.
                  if (!addr.isLoopbackAddress()) {
                      String sAddr = addr.getHostAddress().toUpperCase();
                      boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                      if (isIPv4)
                          return sAddr;
                      int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                      return delim<0 ? sAddr : sAddr.substring(0, delim);
                  }
              }
          }
      } catch (Exception ex) { Loggy.tracker("unable to read ip address", ex); } // for now eat exceptions
      return "";
    }
    
	/**
	 * Get the first non-loopback IPv4 address, or else the last non-loopback IPv6 address
	 * @return  address or empty string
	 */
	public static String getIPAddress() {
	  String ip = "";
	  try {
	      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	      for (NetworkInterface intf : interfaces) {
	          List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	          for (InetAddress addr : addrs) {
	              if (!addr.isLoopbackAddress()) {
	                  String sAddr = addr.getHostAddress().toUpperCase();
	                  boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
	                  if (isIPv4) {
	                      ip = sAddr;
	                      return ip;
	                  } else {
	                	  int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
	                	  // An IPv6 result is only held while the loop keeps looking for IPv4, and
	                	  // each later IPv6 address overwrites it.
	                	  ip = delim<0 ? sAddr : sAddr.substring(0, delim);
	                  }
	              }
	          }
	      }
	  } catch (Exception ex) { Loggy.tracker("unable to read ip address", ex); } // for now eat exceptions
	  return ip;
	}
    
    public static Map<String, String> getKeywords(){
        // Builds a new map on each call, so callers may change it; carrier, connection and device
        // id are null until deviceInit and the id lookup have set them, and the sdk entry is a
        // fixed version string.
        Map<String, String> toReturn = new HashMap<String, String>();
        toReturn.put("carrier", getCarrier() );
        toReturn.put("device", android.os.Build.MODEL);
        String osName = "android" + android.os.Build.VERSION.RELEASE;
        toReturn.put("os", osName );
        toReturn.put("connect", getConnectionType() );
        toReturn.put("manu", android.os.Build.MANUFACTURER);
        toReturn.put("lang", Locale.getDefault().getLanguage() );
        toReturn.put("sdk", "1.8.2" );
        toReturn.put("deviceid", getDeviceId_2() );
        return toReturn;
    }
					
	/************ Controller and Controller Tracking Methods *************/

	// returns the controller instance associated with the zone
	public static AdState getByZone(final String zone)
	{
		synchronized ( adStateByZone ) {
			   return adStateByZone.get(zone);
		}
	}
	
	// returns the controllers that have a rewarded confirmation
	public static ArrayList<AdState> getRewardedControllers()
	{
		ArrayList<AdState> A = new ArrayList<AdState>();
		synchronized (adStateByZone) {
			for (AdState ac : adStateByZone.values())
				if (ac != null)
					if (ac.hasRewardedConfirmation())
						A.add(ac);

			return A;
		}
	}
	
	// returns a single true entry if init has been flagged, else an empty list
		public static ArrayList<Boolean> hasInit()
		{
			ArrayList<Boolean> A = new ArrayList<Boolean>();
			synchronized (initListenerMap) {
				if (!initListenerMap.isEmpty()){
							A.add(true);
					
				}
				return A;
			}
		}     
		
		public static void setHasInit()
		{
			
			synchronized (initListenerMap) {
				
				// The stored value is never read; hasInit only checks whether the map is empty.
				initListenerMap.put("init", true);
			}
		}   
		
		public static void setHasStarted()
		{
			
			synchronized (startedListenerMap) {
				
				startedListenerMap.put("started", true);
			}
		}  
		
		public static void removeHasStarted()
		{
			
			synchronized (startedListenerMap) {
				if (!startedListenerMap.isEmpty() && startedListenerMap.containsKey("started"))
					startedListenerMap.remove("started");
			}
		}
			
		
	

		public static void removeHasInit()
		{
			
			synchronized (initListenerMap) {
				if (!initListenerMap.isEmpty() && initListenerMap.containsKey("init"))
					initListenerMap.remove("init");
			}
		}     
  
	// returns a single true entry if the engine has started, else an empty list
		public static ArrayList<Boolean> hasStarted()
		{
			ArrayList<Boolean> A = new ArrayList<Boolean>();
			synchronized (startedListenerMap) {
				if (!startedListenerMap.isEmpty()){
							A.add(true);
					
				}
				
			
				return A;
			}
		}   

	
	// returns any controller instances that are closed
	public static ArrayList<AdState> getClosedControllers()
	{
		Loggy.service( "getClosedControllers" );
		ArrayList<AdState> A = new ArrayList<AdState>();
		synchronized( adStateByZone ) {
			for( AdState ac : adStateByZone.values() )
				if( ac != null )
					if( ac.isClosed() )
						A.add( ac );

			return A;
		}
	}

	// This function will add the AdState to the list which will be accessed by the custom AdListner
	public static void addAdStateForListener( AdState toAdd ){
		
		synchronized( adStateListenerMap ) {
			// Keyed by zone, so adding a second state for the same zone replaces the first.
			adStateListenerMap.put(toAdd.getZone(), toAdd );
		}
	}

		// This function will remove the AdState from the list which is accessed by the custom AdListner
		public static void removeAdStateForListener( AdState toRemove ){
				

		synchronized( adStateListenerMap ) {
			
			if(adStateListenerMap.containsKey(toRemove.getZone()))
				adStateListenerMap.remove(toRemove.getZone());
		}
	}
		
	// returns the listener controller instances that are loaded or failed
		public static ArrayList<AdState> getAdStateListners()
		{
			Loggy.service( "getClosedControllers" );
			ArrayList<AdState> A = new ArrayList<AdState>();
			synchronized( adStateListenerMap ) {
				for( AdState ac : adStateListenerMap.values() )
					if( ac != null )
						if( ac.isLoaded() || ac.isFailed() )
							A.add( ac );

				return A;
			}
		}
	

	// removes the controllers that are closed or missing
	public static void purgeClosedControllers()
	{
		Loggy.service( "purgeClosedControllers" );
		synchronized( adStateByZone ) {

			// build list of zones so we can remove from the map while iterating
			ArrayList<String> A = new ArrayList<String>( adStateByZone.keySet() );

			// remove closed controllers
			for( String zone : A )
			{
				AdState ac = adStateByZone.get( zone );
				if( ac == null )
					adStateByZone.remove( zone );

				else if( ac.isClosed() ) {
					adStateByZone.remove( zone );
				}
			}
		}
	}

	// removes the controller by zone
	public static void removeByZone(final String zone)
	{
		Loggy.service( "removeByZone " + zone );
		synchronized ( adStateByZone ) {
			adStateByZone.remove(zone);
		}
	}
	
	/////////////////////BroadcastManager Stuff//////////////////////////
	
	public static final void registerBroadcastReceiver( Context ctx, BroadcastReceiver handler ) {
        // LocalBroadcastManager delivers only within the app's process; notify in this class sends
        // engine-started, engine-stopped and error under these same action names.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("device-initialized");
        intentFilter.addAction("engine-started");
        intentFilter.addAction("engine-stopped");
        intentFilter.addAction("ad-initialized");
        intentFilter.addAction("ad-did-load");
        intentFilter.addAction("ad-did-fail");
        intentFilter.addAction("ad-ready");
        intentFilter.addAction("ad-enter-background");
        intentFilter.addAction("ad-enter-foreground");
        intentFilter.addAction("app-paused");
        intentFilter.addAction("app-resumed");
        intentFilter.addAction("error");
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( ctx );
        mgr.registerReceiver( handler, intentFilter );
	}
    
    /**
     * Removes the receiver from every action it was registered for; it must be the same object
     * passed to registerBroadcastReceiver.
     */
    public static final void unregisterBroadcastReceiver( Context ctx, BroadcastReceiver handler ) {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( ctx );
        mgr.unregisterReceiver( handler );
    }
    
	///////////////////Start Standard Service Stuff///////////////////

    private static final String TAG = "pelmevex";
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Loggy.service( "onStartCommend: " + intent );
        if (!versionLogged) {
            String stringVer = "1.8.2";
            String stringVerRelease = "002";
            Loggy.service( "PelmeVex - Starting Version : " + stringVer + " , Release : " + stringVerRelease );
            versionLogged = true;
        }
		// A null intent is handled as engine-start without device init; exceptions from either
		// path are logged and printed so the service itself keeps running.
		if( intent != null ) {
			try {
				handleAction( intent.getAction(), intent.getExtras() );
			} catch ( Exception e ) {
				Loggy.service( "handleAction failed", e );
				e.printStackTrace();
			}
		} else  {
			try {
				handleAction( "engine-start", null );
			} catch ( Exception e ) {
				Loggy.service( "handleAction (re)start failed", e );
				e.printStackTrace();
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed until another startService call arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Loggy.service( "onDestroy()" );

		// Posts the event first, then stops the manifest manager and the storage manager; the
		// manager reference is cleared even when stop throws, so getManifestManager returns null
		// afterward.
		TrackerManager.getInstance().postEvent( "OnDestroyed", "", null);
		
		if( manager != null ) {
			try {
				manager.stop();
			} catch( Exception e ) {
				Loggy.service( "error on onDestroy()", e );
			}
			manager = null;
		}

		// tell storage manager to stop
		if( deviceManager != null ) {
			StorageManager sm = deviceManager.getStorageManager();
			if( sm != null )
				sm.stop();
		}
		deviceManager = null;
	}

	// static helper to send INTENTS
	public static final void action(Context ctx, String action)
	{
		// A null context does nothing; each call goes through startService, so onStartCommand
		// receives the action on the main thread.
		if( ctx != null ) {
			Intent i = new Intent( ctx, PelmeVexService.class );
			i.setAction( action );
			ctx.startService( i );
		}
	}
	public static final void action(Context ctx, String action, Bundle extras)
	{
		if( ctx != null ) {
			Intent i = new Intent( ctx, PelmeVexService.class );
			i.setAction( action );
			i.putExtras( extras );
			ctx.startService( i );
		}
	}
	private void handleAction( String action, final Bundle data )
	{
		Loggy.service( "handleAction:" + action );
		// device-init needs extras with server-url, app-id and an optional loggy flag that
		// defaults to false; the three keys are removed from the bundle once read.
		if( action.equals( "device-init" ) ) {
			Loggy.service( "ACTION_DEVICE_INIT" );
			
			deviceInit( data.getString( "server-url" ), data.getString( "app-id" ), data.getBoolean( "loggy", false ) );
			data.remove( "server-url" );
			data.remove( "app-id" );
			data.remove( "loggy" );

		} else if( action.equals( "engine-start" ) ) {
			Loggy.service( "ACTION_ENGINE_START" );
			engineStart();

		} else if( action.equals( "engine-stop" ) ) {
			engineStop();

		} else if( action.equals( "set-social-vars" ) )  {
			// Needs a non-null bundle, as setSocialVars iterates its keys.
			setSocialVars(data);
		} else if( action.equals( "init-ad" ) ) {
			
			// Downloads run on the pool because downloadAd makes network calls; data is final so
			// the Runnable can capture it. Actions not matched here are ignored.
			executorService.execute( new Runnable( ) {
				@Override
				public void run() {
					downloadAd( data );
				}
			} );
			

		} else if( "app-paused".equals( action ) ) {
			TrackerManager.getInstance().postEvent( "OnPause", "", null );
		} else if( "app-resumed".equals( action ) ) {
			TrackerManager.getInstance().postEvent( "OnResume", "", null );
		}
	}
	public void notifyError( int code, String msg )
	{
        // Sends an error broadcast carrying error-message and error-code; deviceInit, for example,
        // uses code 10 when no SD card is mounted.
        Bundle bundle = new Bundle();
        bundle.putString( "error-message", msg );
        bundle.putInt( "error-code", code );
		notify( "error", bundle );
	}
	public boolean isOnline()
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService( CONNECTIVITY_SERVICE );
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting already counts as online.
	    return ( netInfo != null && netInfo.isConnectedOrConnecting() ); 
	}

    
    public void notify( String event, Bundle data )
    {
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance( this );
        // The intent's action is the event name, so only receivers registered for that action get
        // it, with data attached as extras.
        Intent intent = new Intent( event );
        intent.putExtras( data );
        mgr.sendBroadcast( intent );
    }

	private void deviceInit( String serverUrl, String appId, boolean logging )
	{
		// Logging visibility is chosen before any other step, so everything after it follows the
		// loggy setting.
		if( logging )
			Loggy.showAll();
		else
			Loggy.hideAll();

		// Without an SD card the engine is stopped and an error is broadcast; no device details
		// are gathered and neither the id lookup nor the manifest manager starts.
		if( !com.pelmevex.android.service.mdos.local.Utils.isSdCardPresent() ) {
			engineStop();
			notifyError( 10, "SD card is not mounted" );
		} else {

			PelmeVexService.appId = appId;
			PelmeVexService.serverUrl = serverUrl;

			//Get the carrier
			TelephonyManager carrierTelephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
			carrier = carrierTelephonyManager.getNetworkOperatorName();
			// An empty operator name, e.g. on a device with no SIM, is stored as no-carrier.
			if( carrier.equals("") ) {
				carrier = "no-carrier";
			}
			// Order matters: setLocation sets geolocation, which checkDevicePermissions reads when
			// it builds the feature list.
			setConnectionType();
			setScreenSize();
			setAppInfo();
			setLocation();
			checkDevicePermissions();
			setUserAgent();

			// resolve the device id in the background, then start the manifest manager
			deviceManager = DeviceManagerImpl.getInstance(this);
			// deviceManager is assigned just above because initManifestManager reads it when this
			// task finishes.
			new GetDeviceIdThenManifest().execute();
		}
	}

	/**
	 * doInBackground resolves the id off the main thread, and onPostExecute runs afterward on the
	 * main thread, so the manifest manager never starts before the id fields are set.
	 */
	private class GetDeviceIdThenManifest extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// get the AdId
			
	    	boolean success = false;
	    	try {			
	    		GPSHelper gpsAdId = new GPSHelper();
	    		// The Play services helper is tried first; on success its id and flag are used
	    		// with idMethod 1.
	    		success = gpsAdId.getIdThread(getApplicationContext());
	    	    if(!success) {
	    	    	
	    	    	// Up to three attempts with the advertising id client; the first one giving an
	    	    	// id other than null or the text null sets idMethod 2 and ends the task. After
	    	    	// three misses, or if any call throws, ANDROID_ID is stored with opt-out false
	    	    	// and idMethod 3.
	    	    	for(int i = 0; i < 3; i++) {
			    	    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo( getApplicationContext() );
				    	setDeviceId(adInfo.getId());
				    	advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();
		    	        
		    	        if (getDeviceId_2() != null && !getDeviceId_2().equals("null")){
		    	        	idMethod = 2;
		    	        	return null;
		    	        }
	    	    	}
		    	        
	    	        //fallback to the android id
	    	        setDeviceId(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
	    	        advertisingOptOutEnabled = false;	
	    	        idMethod = 3;
		    	    return null;
	    	        
	    	    } else {
	    	        //Get ADID On Success From Google Play API
	    	    	setDeviceId(gpsAdId.getId());
	    	    	advertisingOptOutEnabled = gpsAdId.getFlag();
	    	    	idMethod = 1;
	    	    }
	    	}catch(Exception e){
	    		setDeviceId(Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
		        advertisingOptOutEnabled = false;	
		        idMethod = 3;
	    	}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			try {
				initManifestManager(serverUrl, appId);
			} catch ( Exception e ) {
				// One retry is posted for 3000 ms later, so the main thread is not held. If that
				// also throws, the manager stays unstarted and its failure is logged.
				new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
					@Override
					public void run() {
						try {
							initManifestManager(serverUrl, appId);
						} catch ( Exception e2 ) {
							Loggy.service( "initManifestManager failed", e2 );
						}
					}
				}, 3000 );
			}
		
			
		} 
	}

	private void initManifestManager( String serverURI, String appId )
	{
		// see if we need to add the / or not
		if( serverURI.length() > 0 ) {
			if( !serverURI.substring( serverURI.length() - 1 ).equals( "/" ) ) serverURI += "/";
		}
		
		// Nothing starts if either manager is absent; the asset path, ad source manager, URI and
		// app id are all set before start.
		if( deviceManager != null ) {
			manager = deviceManager.getManifestManager();
			if( manager != null ) {
				manager.setAssetBasePath( deviceManager.getStorageManager().getAssetBasePath() );
				manager.setAdSourceManager( deviceManager.getAdSourceManager() );
				manager.setServerURI( serverURI + appId );
				manager.setAppId( appId );
				manager.start();
			}
		}
	}
	
	private static void setSocialVars(Bundle data)
	{
		// Clears first, so each call replaces the previous set; only String values are copied and
		// other extras are skipped.
		socialVars.clear();
		for (String var : data.keySet()) {
			if (data.get(var) instanceof String)
				socialVars.put(var, (String)data.get(var));
		}
	}
	
	public static HashMap<String, String> getSocialVars()
	{
		return socialVars;
	}
	
	private AdState notifyAdFailed( AdState ad ) {
		// Reports the failure with the current service instance and returns the same state, so
		// callers can notify and return in one step.
		ad.notifyFailed( instance, ad );
		return ad;
	}
    
	private AdState downloadAd( final Bundle data )
	{
		AdLoadRequestEvent  adLoadInfo = new AdLoadRequestEvent ( data );
		PelmeVexRuntime rt =new PelmeVexRuntime(deviceManager);

		AdSourceManager sourceManager;
		try {
			// Any exception while getting the source manager, like a null default provider below,
			// ends the request with a failed null state.
			sourceManager = rt.getAdSourceManager();
		} catch (Exception e) {
			Loggy.service("primary workflow failed", e);
			return notifyAdFailed(AdStateFactory.getInstance().createNull(
					adLoadInfo));
		}

		AdSourceProvider provider = sourceManager.getDefaultProvider();

		if (provider == null)
			return notifyAdFailed(AdStateFactory.getInstance().createNull(
					adLoadInfo));

		String devCode;
		String urlForRequest;
		long startTime;
		String html;
		JSONObject dfpJSON;
		String type;
		String creativeId;
		String orderId;
		String lineItemId;
		String advertiserId;

		try {
			devCode = rt.getManifestManager().getManifest().getDeveloper().getCode();
			// The macro map comes from one shared instance, so each download overwrites the zone,
			// property and id entries left by the one before.
			Map<String, Object> macros = Macros.getInstance().macros;
			macros.put("%ZONE%", adLoadInfo.getZone());
			macros.put("%PROPERTY%", devCode);

			urlForRequest = provider.getUrl( devCode, adLoadInfo.getZone() );
			Loggy.service("ad call url: " + urlForRequest);

			TrackerManager.getInstance().postEvent( "OnAdRequested", "", null);

			adLoadInfo.setCode(devCode);
			// The start is stored negated so that adding nanoTime later gives the elapsed time;
			// e.g. a start of 5,000,000,000 and an end of 6,500,000,000 give 1,500,000,000 ns,
			// logged as 1.5 seconds.
			startTime = -System.nanoTime();

			// call the getAd to download the ad template
			String adResponse = sourceManager.getDefaultProvider().getAd( devCode, adLoadInfo.getZone() );
			// A JSON response carrying url_route acts as a redirect: the content fetched from that
			// URL replaces the response before it is sorted into html or JSON.
			JSONObject routeJSON = Utils.isDFPReponseJSON(adResponse);

			if (routeJSON != null) {
				String url = null;
				if(routeJSON.has("url_route")) {
					url = routeJSON.getString("url_route");
				}
				// get the url_route content
				if(url != null) {
					adResponse = Fetcher.get(url, null);
				}
			}

			// a JSON response is kept as JSON only, anything else as html
			if (Utils.isDFPReponseJSON(adResponse) == null) {
				html = adResponse;
				dfpJSON = null;
			} else {
				html = null;
				dfpJSON = Utils.isDFPReponseJSON(adResponse);
			}

			// The type is looked up in the whole JSON, while the four ids are looked up in its
			// payload object.
			JSONObject payload = null;
			if(dfpJSON != null) {
				if(dfpJSON.has("payload")) {
					payload = dfpJSON.getJSONObject("payload");
				}
			}

			type = PelmeVexRuntime.getStringFromDFPResponse(html, dfpJSON, AD_TYPE_REGEX, "sdkType");
			creativeId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, CREATIVE_ID_MATCHER_PATTERN, "adsvrCreativeID");
			orderId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
			lineItemId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
			advertiserId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");

			// Ids not found are stored as 0 in the macros so each id macro has a value, while the
			// id variables themselves stay null.
			if( creativeId == null )
				macros.put("%CRID%", "0");
			else
				macros.put("%CRID%", creativeId);

			if( lineItemId == null )
				macros.put("%LINE_ITEM_ID%", "0");
			else
				macros.put("%LINE_ITEM_ID%", lineItemId);

			if( orderId == null )
				macros.put("%ORDID%", "0");
			else
				macros.put("%ORDID%", orderId);

			if( advertiserId == null )
				macros.put("%ADVERTISER_ID%", "0");
			else
				macros.put("%ADVERTISER_ID%", advertiserId);

		} catch (Exception e) {
			Loggy.service("primary workflow failed", e);
			return notifyAdFailed(AdStateFactory.getInstance().createNull(
					adLoadInfo));
		}

		// A mediation source in the manifest decides whether the POST path is tried before the
		// type workflow.
		MediationSource mediationSource = rt.getManifestManager().getManifest().getMediationSource();
		AdState state;

		if(mediationSource != null){

			// Only POST mediation makes an ad call; any other method just fills the source's URL
			// macros, logs the URL and goes on to the type workflow.
			if( mediationSource.getCall_method().equals("POST") ) {

				try {
					// The mediation state carries the ids, html and request URL found above, and
					// is registered with the macros before the tracking event is posted.
					state = AdStateFactory.getInstance().create(MediationSource.TYPE, adLoadInfo);
					state.adId = advertiserId;
					state.lineItemId = lineItemId;
					state.orderId = orderId;
					state.creativeId = creativeId;
					state.localUrl = urlForRequest;
					state.setHtml(html);

					Macros.getInstance().addStateforZone(state);

					TrackerManager.getInstance().postEvent("OnMediationRequested", "", state);

					MediationResponse response = Fetcher.mediationPost( mediationSource.getAdCallUri(), mediationSource.getJson(), getLoadedContext() );
					// A null response or a null payload counts as failure: OnMediationFailed is
					// posted with the status and the type workflow takes over.
					InputStream is = response == null ? null : response.getPayload();

					String responseStatus = "";
					if (response != null) {
						// The status is URL-encoded with spaces as %20, e.g. Not Found becomes
						// Not%20Found, before it goes into the tracking event.
						responseStatus = URLEncoder.encode(response.getStatus(), "UTF-8").replaceAll("\\+", "%20");
					}

					if (is == null) {
						TrackerManager.getInstance().postEvent("OnMediationFailed", responseStatus, state);
						state = useDFPworkflow(type, html, dfpJSON, devCode, rt, adLoadInfo, sourceManager);
						return state;
					}

					TrackerManager.getInstance().postEvent("OnMediationReturned", responseStatus, state);

					// The VAST source is configured from the mediation source's JSON; if that
					// throws, the type workflow is used instead.
					VastAdSource vastAdSource = new VastAdSource();
					try {
						JSONObject manifestJSON = new JSONObject( mediationSource.getJSONObject() );
						vastAdSource.read( manifestJSON );

					} catch ( Exception e) {
						state = useDFPworkflow(type, html, dfpJSON, devCode, rt, adLoadInfo, sourceManager);
						return state;
					}

					vastAdSource.setPayload( is );
					state.setAdSource( vastAdSource );
					state.setLocalUrl( urlForRequest );

					VastWorkflow vastWf = new VastWorkflow();
					// Copied into finals so the callback can later run useDFPworkflow with the
					// same inputs; the state that call returns is not used.
					final String fallBackType = type;
					final String fallBackHtml = html;
					final JSONObject fallBackDfpJSON = dfpJSON;
					final String fallBackDevCode = devCode;
					final PelmeVexRuntime runtime = rt;
					final AdLoadRequestEvent adRequest = adLoadInfo;
					final AdSourceManager fallBackSourceManager = sourceManager;

					// fall back to the DFP workflow when the mediated ad fails later on
					vastWf.setMediationFailed(new MediationFailed() {
						@Override
						public void MediationHasFailed() {

							useDFPworkflow(fallBackType, fallBackHtml, fallBackDfpJSON, fallBackDevCode, runtime, adRequest, fallBackSourceManager);
						}
					});

					// If process throws, the type workflow runs right away; if it returns
					// normally, the mediated state is returned and the type workflow runs only
					// when the callback fires.
					try {
						vastWf.process( state, rt );
					} catch (Exception e) {
						state = useDFPworkflow(type, html, dfpJSON, devCode, rt, adLoadInfo, sourceManager);
						return state;
					}

				} catch (Exception e) {
					state = useDFPworkflow(type, html, dfpJSON, devCode, rt, adLoadInfo, sourceManager);
					return state;
				}

				return state;

			}

			else { //Else method of mediation is get

				mediationSource.replaceMapMacros();
				Loggy.service("URL MEDIA Test equals:"+ mediationSource.getURL());

			}

		}

		// Timing is logged only on this path; a POST mediation request has already returned before
		// reaching it.
		long total = startTime + System.nanoTime();
		float seconds = ((float)total)/1000000000;

		Loggy.service("Ad Provider Response Time " + seconds + " seconds. type=" + type);

		state = useDFPworkflow(type, html, dfpJSON, devCode, rt, adLoadInfo, sourceManager);

		return state;
	}

	/**
	 * Picks a state and workflow from the type and reports failure through notifyAdFailed at each
	 * dead end in turn: no type, the default type, a type the factory cannot create, no registered
	 * workflow, or a workflow that throws. Otherwise it returns the state after its workflow has
	 * run.
	 */
	private AdState useDFPworkflow(String type, String html, JSONObject dfpJSON, String devCode, PelmeVexRuntime rt, AdLoadRequestEvent adRequest, AdSourceManager sourceManager) {

		AdState controller;
		// Without a type, an html root of the form <html id="x"> is taken as a "pelmevex" ad.
		if (type == null) {
			Loggy.service("warning... type field is null... will check for id field assuming old style pelmevex ad...");
			
			String matcherId = "<html\\s*id=\"(.*)\"\\s*>";
	
			// E.g. <html id="abc"> captures abc, which is only logged; any match at all sets the
			// type to pelmevex.
			String id = PelmeVexRuntime.getRegEx(html, matcherId, 1);
			if(id != null) {
				type = "pelmevex";
				
				Loggy.service("id found invoking pelmevex workflow for creative: " + id);
		    }
		}
			
		if (type == null) {
			controller = AdStateFactory.getInstance().createNull(adRequest);
			controller.setHtml(html);
			controller = notifyAdFailed(controller);
			return controller;
		}
	
		// a "default" type means there is no ad to show, so the backfill path is taken
		if (DEFAULT_TYPE.equals(type)) {
			Loggy.service("default ad detected using type field. invoking backfill workflow.");

			controller = AdStateFactory.getInstance().createDefault( adRequest );
			controller.setHtml(html);
			controller = notifyAdFailed(controller);
			return controller;
		}

		controller = AdStateFactory.getInstance().create( type, adRequest );
		if( controller == null ) {
			Loggy.service( "this api does not understand template type=" + type );
			controller = AdStateFactory.getInstance().createNull( adRequest );
			controller.setHtml(html);
			controller = notifyAdFailed(controller);
			return controller;
		}

		// save off the URL for when we try to send clicks / tracking
		String urlForRequest = sourceManager.getDefaultProvider().getLogicalUrl( devCode, adRequest.getZone());
		controller.setLocalUrl(urlForRequest);
		
		// now assign the JSON or html payload and the workflow
        if (dfpJSON == null) {
            // A JSON response sets only the JSON and an html response only the html, following the
            // split made in downloadAd.
            controller.setHtml(html);
        } else {
            controller.setDfpJSON( dfpJSON );
        }
		Workflow workflow = WorkflowRegistry.getInstance().retrieve( type );
		if( workflow == null ) {
			Loggy.service( "could not find workflow for type=" + type );
			controller = notifyAdFailed( controller );
			return controller;
		}

		workflow.setFailureWorkflow( null );
		try {
			workflow.process( controller, rt );
		} catch (Exception e) {
			Loggy.service("primary workflow failed", e);
			controller = notifyAdFailed( controller );
			return controller;
		}
		return controller;
	}
	
	private boolean engineStart()
	{
		//Register the JS objects
		ScriptManager.getInstance().register( "pelmevex", Logger.class     );
		ScriptManager.getInstance().register( "pelmevex", DelegateFuncs.class );
		ScriptManager.getInstance().register( "pelmevex", VideoFuncs.class     );

		TrackerManager.getInstance().postEvent( "OnStarted", "", null  );
		// the offline metrics queue runs when the manifest enables it
		if( manager != null && manager.getManifest().hasOfflineMetrics() )
			OfflineMetrics.getInstance( getApplicationContext() ).runMetricsQueueThread();
		// The started flag is set before engine-started is broadcast, so a receiver that calls
		// hasStarted sees one entry.
		setHasStarted();
		notify( "engine-started", new Bundle() );
		
		return true;
	}

	public void engineStop() {
		Loggy.service( "engineStop()" );
		
		// Runs on a new thread: destroys and clears every ad state, broadcasts engine-stopped,
		// then stops the service, which leads to onDestroy.
		new Thread(
			new Runnable() {
	    		public void run() {
	    	    	removeAll();
	    			PelmeVexService.this.notify( "engine-stopped", new Bundle() );
	    			PelmeVexService.this.stopSelf();
	    		}
	    	}).start();
	
	}

    public static void setAdState(AdState adState){
        // Ignored when no service has been constructed; otherwise replaces any state already
        // stored for the same zone.
        if (instance != null) {
            synchronized (adStateByZone) {
                adStateByZone.put(adState.getZone(), adState);
            }

        }
    }
    
    public static synchronized void setAdditionalTargetingKeywords( Map<String,String> keywords )
    {
        // A null argument leaves the current map in place; a non-null map is stored as given, not
        // copied.
        if ( keywords != null )
        {
            Loggy.log( "TARGETING", "keywords set to " + keywords );
            additionalTargetingKeywords = keywords;
        }
    }
    
    public static synchronized void setAdditionalTargetingFeatures( Map<String,String> features )
    {
        if(features != null)
        {
            Loggy.log( "TARGETING", "features set to " + features );
            additionalTargetingFeatures = features;
        }
    }
    
    
    public static synchronized Map<String,String>  getAdditionalTargetingKeywords()
    {
        return additionalTargetingKeywords;
    }
    
    public static synchronized Map<String,String>  getAdditionalTargetingFeatures()
    {
        return additionalTargetingFeatures;
    }

	public static void setDeviceId(String deviceId) {
		// The id lookup calls this for every result, so turning mbcdBool on before deviceInit
		// makes the stored id the fixed value whatever source supplied it.
		if(isMbcdBool()){
			PelmeVexService.deviceId = "00000000-0000-0000-0000-000000000000";
		} else {
			PelmeVexService.deviceId = deviceId;
		}
	}

	public static void setLatitude(double latitude) {
		if(isMbcdBool()){
			PelmeVexService.latitude = 0;
		} else {
			PelmeVexService.latitude = latitude;
		}
	}

	public static boolean isMbcdBool() {
		return mbcdBool;
	}

	public static void setMbcdBool(boolean mbcdBool) {
		PelmeVexService.mbcdBool = mbcdBool;
	}

	public static void setLongitude(double longitude) {
		if(isMbcdBool()){
			PelmeVexService.longitude = 0;
		} else {
			PelmeVexService.longitude = longitude;
		}
	}

    public static String getScreenOrientation() {
        // Any orientation other than portrait, including square or undefined, is reported as
        // landscape; reads the context set through setLoadedContext.
        int orientation = PelmeVexService.getLoadedContext().getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";
    }
}
