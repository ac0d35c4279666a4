/*
 * Sends one tracking event as an HTTP GET built from a URL template and configured headers.
 * postEvent fills the header macros, then the URL placeholders, from the event, its value, a
 * random number and the ad state for the event's zone. When the device is offline and the manifest
 * enables offline metrics, the finished URL is queued in OfflineMetrics instead of being sent. For
 * OnTargeting the response is parsed as a JSON array of key/val pairs and handed over as extra
 * targeting keywords.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.workflow.AdState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tracker {
	
	/**
	 * Values are either literal or a %NAME% macro resolved per event in buildHeader.
	 */
	Map<String, String> header = null;
	final String type;
    final boolean noSendOnDoNotTrack;
	String templatedURL;

	public Tracker(String type, String url, Map<String, String> header, boolean noSendOnDoNotTrack) {
		this.type = type;
        this.noSendOnDoNotTrack = noSendOnDoNotTrack;
		// Only %TRACKER_TYPE% is filled at construction; every other placeholder is replaced per
		// event in buildUrl.
		this.templatedURL = url.replace("%TRACKER_TYPE%",type);
		this.header = header;
	}
	
	public String getType() {
		return type;
	}

    public void postEvent(String event, String value, Macros macros, AdState currentState) throws Exception {

        if (noSendOnDoNotTrack && PelmeVexService.getAdTrackingOptOutFlag()) {
            // abort if state is opt_out (do not track)
            return;
        }
		HttpParams httpParams = new BasicHttpParams();

		// Setting Connection Timeout to 2 min
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		// Setting timeout for data fetching.
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet httpGet = new HttpGet();
		
		// Headers are set before the URL is built; both write into the same HttpGet.
		buildHeader(event,macros,currentState,httpGet);
		
		buildUrl(event,value,currentState,httpGet);

		// A URL that can't be sent while the device is offline is kept for the offline metrics,
		// when the manifest enables them.
		if (PelmeVexService.instance != null && !PelmeVexService.instance.isOnline()
				&& ManifestManagerImpl.getInstance().getManifest().hasOfflineMetrics()) {
			OfflineMetrics.getInstance(PelmeVexService.instance.getApplicationContext()).addMetricURLToDB(httpGet.getURI().toString());
			return;
		}
		
		// Network errors propagate to the caller. The response body is read only for OnTargeting;
		// shutting the client down releases the connection.
		HttpResponse response = httpClient.execute(httpGet);
	   
		if ("OnTargeting".equals(event)) {
			Map<String,String> result = getResponseAsDictionary(response,event);
			// The map is null when the status is not 200 or the JSON does not parse, and is passed
			// on as it is.
			PelmeVexService.setAdditionalTargetingKeywords(result);
		}
		httpClient.getConnectionManager().shutdown();
	}


	/**
	 * Returns the full body only for status 200; a 304, any other status or an IOException is
	 * logged and yields null.
	 */
	private String getResponseAsText(HttpResponse response,String eventType) {
		String responseString = null;
		try {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
				StringWriter sw = new StringWriter();
				char[] buf = new char[4 * 1024];
				int bytesRead = r.read(buf);
				while(bytesRead >= 0) {
					sw.write(buf,0,bytesRead);
					bytesRead=r.read(buf);
				} 
				r.close();
				responseString = sw.toString();
			}
			else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				Loggy.log("TRACKERS","status 304 not modified received... doing nothing... ");
			}
			else {
				Loggy.log("TRACKERS","invalid status code " + response.getStatusLine().getStatusCode());
			}
		}
		catch (IOException ioe) {
			Loggy.log("TRACKERS","io exception occured processing response for "+eventType);
		}
		return responseString;
	}
	
	/**
	 * Expects input such as [{"key":"a","val":"1"}], which becomes {a=1}; a later duplicate key
	 * overwrites an earlier one, and any parse error yields null.
	 */
	private Map<String, String> getResponseAsDictionary(HttpResponse response,String eventType) {
        String jsonStr = getResponseAsText(response,eventType);
		if (jsonStr == null) {
            return null;
        }
		
		Hashtable<String, String> targeting = null;
		try {
			targeting = new Hashtable<String, String>();
			JSONArray array = new JSONArray(jsonStr);
			for (int i=0;i<array.length();i++) {
				JSONObject object = array.getJSONObject(i);
				targeting.put(object.getString("key"), object.getString("val"));
			}
		}
		catch(Exception e) {
        	Loggy.log("TRACKERS","could not parse targeting json properly for "+eventType);	
			targeting = null;
		}
		
        return targeting;
	}

	/**
	 * The event name and value are inserted without URL encoding, so characters illegal in a URI
	 * make new URI throw URISyntaxException to the caller.
	 */
	private void buildUrl(String event, String value, AdState currentState, HttpGet httpGet) throws URISyntaxException, UnsupportedEncodingException {

        Loggy.tracker("TRACKER event " + event);

        String url = templatedURL.replace("%EVENT_NAME%", event);

		url = url.replace("%VALUE%",value);

		//insert a random number into the url.
		url = url.replace("%RAND%",Macros.random());
		
		if (currentState == null) {
			url = stateIsNull(url);
		} else {
		    if(Macros.getInstance().macros.containsKey("%ADSTATE%")) {
                // Assumes the %ADSTATE% macro holds a HashMap from zone to AdState; any other type
                // throws ClassCastException to the caller.
                HashMap<String, AdState> adStates = (HashMap<String, AdState>) Macros.getInstance().macros.get("%ADSTATE%");
                AdState state = null;
                if (adStates.containsKey(currentState.getZone())) {
                    state = adStates.get(currentState.getZone());
                }

                if (state != null) {
                    url = url.replace("%ZONE%", URLEncoder.encode(state.getZone(), "UTF-8"));
                    url = url.replace("%LINE_ITEM_ID%", URLEncoder.encode(state.getLineItemId(), "UTF-8"));
                    url = url.replace("%ORDID%", URLEncoder.encode(state.getOrderId(), "UTF-8"));
                    url = url.replace("%ADVERTISER_ID%", URLEncoder.encode(state.getAdId(), "UTF-8"));
                    // %VIDEO_DURATION% is always blanked here because no duration is available.
                    url = url.replace("%CRID%", URLEncoder.encode(state.getCreativeId(), "UTF-8")).replace("%VIDEO_DURATION%", "");
                    url = url.replace("%DFP_URL%", URLEncoder.encode(state.getLocalUrl(), "UTF-8"));
                } else {
                    url = stateIsNull(url);
                }
            } else {
                url = stateIsNull(url);
            }
		}
		
		httpGet.setURI(new URI(url));
	}

    /**
     * Uses the %ZONE% macro or an empty zone, then blanks every APPTRAK field, so no placeholder
     * text is left in the URL.
     */
    private String stateIsNull(String url) throws UnsupportedEncodingException {
        String zone = "";
        if(Macros.getInstance().macros.containsKey("%ZONE%")) {
            zone = (String) Macros.getInstance().macros.get("%ZONE%");
        }
        url = url.replace("%ZONE%",URLEncoder.encode(zone,"UTF-8"));

        for(String APPTRAK_FIELD:Macros.APPTRAK_FIELDS) {
            url = url.replace(APPTRAK_FIELD, "");
        }
        return url;
    }
	

	/**
	 * Null and empty values are skipped, and a single character such as "%" is sent as a literal.
	 * A value wrapped in % is looked up in macros, then in the ad state, then matched against
	 * %EVENT_NAME% and %TRACKER_TYPE%; a macro still unresolved is logged and its header is
	 * omitted.
	 */
	private void buildHeader(String event, Macros macros, AdState currentState, HttpGet httpGet) {
		if (header != null){
			Iterator<Entry<String, String>> i = header.entrySet().iterator();
			while(i.hasNext())
			{
				Entry<String, String> entry = i.next();
				String v = entry.getValue();
				if(v == null) {
					continue;
				}
				int length = v.length();
				if(length == 0) {
					continue;
				}
				if (length < 2) {
					httpGet.setHeader(entry.getKey(), v);
					continue;
				}
				if (v.charAt(0) == '%' && v.charAt(length-1) == '%') {
					// macro
					String substitution = macros.get(v);
					if (substitution == null && currentState != null) {
						substitution = currentState.get(v);
					}
					if (substitution == null) {
						// event name and tracker type  still needs investigation
						// does it need to be replaced with event and tracker types
						// or is it just an environment variable ...
						if (v.equals("%EVENT_NAME%")) {
							substitution = event;
						}
						if (v.equals("%TRACKER_TYPE%")) {
							substitution = type;
						}
		
					}
					if (substitution == null) {
						Loggy.log("TRACKERS","unknown macro "+v+" can't replace");			
					} else {
						httpGet.setHeader(entry.getKey(),substitution);
					}
				} else {
					// just a plain old value.
					httpGet.setHeader(entry.getKey(),v);
				}
			}
		}

	}

	public String getTemplatedURL() {
		return templatedURL;
	}
	
}
