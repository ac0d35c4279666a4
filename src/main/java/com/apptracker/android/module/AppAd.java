/*
 * Holds one ad's parsed settings as a Serializable value object: layout, HTML fragments, video
 * playback options and many lists of tracking URLs. The static factory reads a JSONObject in a
 * fixed order. It first takes the top-level layout and behaviour keys, then the optional nested
 * video object, then copies every value onto a new instance through its setters. A missing
 * required key or any other JSONException makes it log and return null instead of a partial ad.
 * Optional URL arrays pass through jsonArrayToArrayList, so most list getters return empty lists
 * rather than null. A standalone XOR helper sits at the end.
 */
package com.apptracker.android.module;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class declares no constructor, so the implicit no-arg one leaves fields at Java defaults,
 * apart from the initialisers on cacheExpiry, openNative and displayOnComplete. Every other value
 * arrives through setters, which is how createWithJsonData builds it.
 */
public class AppAd implements Serializable {
    /**
     * Pinned so previously serialized instances can still be read after unrelated edits; changing
     * it makes Java serialization reject older streams with InvalidClassException.
     */
    private static final long serialVersionUID = 6143504164927898177L;

	/**
	 * Values for the cache field. In this file only CACHE_DISPLAY_OR_CACHE is used, as the factory
	 * default when the video object gives no cache value; any other int from the JSON is stored
	 * unchecked.
	 */
	public final static int CACHE_DISPLAY_ONLY = 0;
	public final static int CACHE_CACHE_ONLY = 1;
	public final static int CACHE_DISPLAY_OR_CACHE = 2;
	
    /**
     * Top-level JSON keys read by createWithJsonData before the layout keys below.
     */
    private static final String keyExpiry = "expiry";
    private static final String keyHtml = "html";
    private int width;
    private int height;
    private int positionX;
    private int positionY;
    private int cache;
    /**
     * 259200 is 3 × 24 × 60 × 60, so the value counts seconds; the factory repeats this default
     * and overrides it only when the expiry key parses as a long.
     */
    private long cacheExpiry = 259200L; // 3 days
	private boolean fullScreen;
    /**
     * The factory defaults this to 0.5f, but an instance built without the factory starts at 0f.
     */
    private float maskAlpha;
    /**
     * Both lists are required in the JSON, so a parsed ad always has them, possibly empty, never
     * null.
     */
    private ArrayList<String> closeTrackingUrls;
    private ArrayList<String> clickTrackingUrls;
    private String html;
    /**
     * The factory always sets this to 0; nothing in this class changes it afterwards.
     */
    private long timeStamp;
    
    private String mediaUrl;
    /**
     * Starts null from the factory; only setMediaLocalPath fills it.
     */
    private String mediaLocalPath;
	private String backgroundHtml;
	private String endingHtml;
	private String startingHtml;
	private String invitationHtml;
	private String overlayHtml;
    /**
     * Set by the factory to true only when a media URL was parsed, not merely when a video object
     * exists.
     */
    private boolean video;
    /**
     * Kept as the raw int from JSON, unlike autoPlay and keepAspectRatio, which are reduced to
     * booleans.
     */
    private int allowSkip;
    private int allowMediaNotifier;
    private int mediaNotifierPercent;
    /**
     * Read with getInt and widened to long; 0 when the video object lacks the key.
     */
    private long mediaExpiry;
    /**
     * Either given explicitly in the video object or derived from the media URL; null when neither
     * exists.
     */
    private String mediaId;
    
    private boolean autoPlay;
    private int orientation;
    private boolean keepAspectRatio;
    
    /**
     * After the factory runs, each of these lists is a fresh ArrayList, empty when its key was
     * absent, because jsonArrayToArrayList turns a null array into an empty list.
     */
    private ArrayList<String> mediaStartUrls;
    private ArrayList<String> mediaEndUrls;
    private ArrayList<String> mediaSkipUrls;
    private ArrayList<String> mediaReplayUrls;
    private ArrayList<String> mediaMuteUrls;
    private ArrayList<String> mediaUnmuteUrls;
    private ArrayList<String> mediaPauseUrls;
    private ArrayList<String> mediaResumeUrls;
    private ArrayList<String> mediaFullscreenUrls;
    private ArrayList<String> mediaExitFullscreenUrls;
    private ArrayList<String> mediaAcceptInvitationUrls;
    private ArrayList<String> mediaProgress25Urls;
    private ArrayList<String> mediaProgress50Urls;
    private ArrayList<String> mediaProgress75Urls;

    private String marketplaceAppId;
    /**
     * The explicit false equals the Java default; the factory replaces it with true only for the
     * JSON value 1.
     */
    private boolean openNative = false;
    private String resourceUrl;
    private int closeDelay;
    private int closeSize;
    private boolean appDetectedAutoOpen;
    /**
     * The factory default is 2592000, which is 30 days when counted in seconds, the same unit as
     * cacheExpiry.
     */
    private int appDetectedTimeWindow;
    private String appDetectedTrackingUrl;
    private boolean displayOnComplete = false;
    /**
     * Unlike the media lists, this stays null when the JSON has no impression array.
     */
    private List<String> impressionUrls;
    /**
     * Stamped by the factory with the SDK version current at parse time, not the version at
     * display time.
     */
    private String sdkVersion;
    /**
     * Transient, so Java serialization skips it and a deserialized ad has null here even if the
     * original held a list.
     */
    private transient List<Triple<URL, String, String>> htmlResourceUrls;
    
    private static final String keyWidth = "";
    private static final String keyHeight = "";
    /**
     * Required top-level keys: getInt or getJSONArray on them throws when they are missing, which
     * ends the parse with null.
     */
    private static final String keyPositionX = "positionX";
    private static final String keyPositionY = "positionY";
    private static final String keyFullScreen = "fullScreen";
    private static final String keyMaskAlpha = "maskAlpha";
    private static final String keyCloseTrackingUrls = "closeTrackingUrls";
    private static final String keyClickTrackingUrls = "clickTrackingUrls";
    
    /**
     * Optional top-level keys, each guarded by has() with a fallback default in the factory.
     */
    private static final String keyResourceUrl = "resourceUrl";
    private static final String keyOrientation = "orientation";
    private static final String keyCloseDelay = "closeDelay";
    private static final String keyCloseSize = "closeSize";
    private static final String keyDisplayOnComplete = "displayOnComplete";
    private static final String keyImpressionUrls = "impressionUrls";
    private static final String keyHtmlResourceUrls = "htmlResourceUrls";
    
    /**
     * keyVideo names the nested object; every other key in this group is looked up inside that
     * object, not at the top level.
     */
    private static final String keyVideo = "video";
    private static final String keyCache = "cache";
    private static final String keyAutoPlay = "autoPlay";
    private static final String keyAllowSkip = "allowSkip";
    private static final String keyKeepAspectRatio = "keepAspectRatio"; 
    private static final String keyMediaStartUrls = "mediaStartUrls";
    private static final String keyMediaEndUrls = "mediaEndUrls";
    private static final String keyMediaSkipUrls = "mediaSkipUrls";
    private static final String keyMediaReplayUrls = "mediaReplayUrls";
    private static final String keyBackgroundHtml = "backgroundHtml";
    private static final String keyMediaUrl = "mediaUrl";
    private static final String keyOverlayHtml = "overlayHtml";
    private static final String keyStartingHtml = "startingHtml";
    private static final String keyInvitationHtml = "invitationHtml";
    private static final String keyEndingHtml = "endingHtml";
    
    private static final String keyMediaProgress25Urls = "mediaProgress25Urls";
    private static final String keyMediaProgress50Urls = "mediaProgress50Urls";
    private static final String keyMediaProgress75Urls = "mediaProgress75Urls";
    private static final String keyAllowMediaNotifier = "allowMediaNotifier";
    private static final String keyMediaNotifierPercent = "mediaNotifierPercent";
    private static final String keyMediaMuteUrls = "mediaMuteUrls";
    private static final String keyMediaUnmuteUrls = "mediaUnmuteUrls";
    private static final String keyMediaPauseUrls = "mediaPauseUrls";
    private static final String keyMediaResumeUrls = "mediaResumeUrls";
    private static final String keyMediaFullscreenUrls = "mediaFullscreenUrls";
    private static final String keyMediaExitFullscreenUrls = "mediaExitFullscreenUrls";
    private static final String keyMediaAcceptInvitationUrls = "mediaAcceptInvitationUrls";
    private static final String keyMediaId = "mediaId";
    private static final String keyMediaExpiry = "mediaExpiry";
    
    /**
     * Optional top-level keys for marketplace and app-detection behaviour.
     */
    private static final String keyMarketplaceAppId = "marketplaceAppId";
    private static final String keyClickOpenNative = "clickOpenNative";
    private static final String keyAppDetectedOpen = "appDetectedOpen";
    private static final String keyAppDetectedTime = "appDetectedTime";
    private static final String keyAppDetectedTrackingUrl = "appDetectedTrackingUrl";
    
    // Builds an ad from its JSON description; returns null when the data is missing or malformed
    public static AppAd createWithJsonData(JSONObject jsonData) {
        // The method checks for null first so that no JSON access runs on a null argument; it logs
        // an error and returns null.
        if (jsonData == null) {
            AppLog.e("", ATNativeAdOptions.decodeString(""));
            return null;
        }
        
        // Parsed in its own try block so that a missing or non-numeric expiry keeps the 3-day
        // default instead of discarding the whole ad.
        long cacheExpiry = 259200L;  // 3 days
        try {
        	cacheExpiry = jsonData.getLong(keyExpiry);
        } catch (Exception e) {
        	// keep the default expiry
        }
        
        // Only JSONException is caught at the end of this block, so any required lookup that fails
        // below turns the result into null.
        try {
        	int width;
        	int height;
        	boolean fullScreen;
        	int positionX;
        	int positionY;
        	JSONArray jsonCloseTrackingUrls;
        	JSONArray jsonClickTrackingUrls;
        	String html;
        	
            // position informations
            html = jsonData.has(keyHtml) ? (String) jsonData.get(keyHtml) : "";
            // Optional; a missing height or width becomes 0.
            height = jsonData.has(keyHeight) ? jsonData.getInt(keyHeight) : 0;
            width = jsonData.has(keyWidth) ? jsonData.getInt(keyWidth) : 0;
            // Only the exact value 1 counts as true; 0, 2 or any other int gives false, and so
            // does a missing key.
            boolean displayOnComplete = jsonData.has(keyDisplayOnComplete) ? jsonData.getInt(keyDisplayOnComplete) == 1 : false;
            int orientation = jsonData.has(keyOrientation) ? jsonData.getInt(keyOrientation) : 0;
            // These five lookups have no has() guard, so a missing key throws JSONException and
            // the method returns null.
            positionX = jsonData.getInt(keyPositionX);
            positionY = jsonData.getInt(keyPositionY);
            fullScreen = jsonData.getInt(keyFullScreen) == 1;
            jsonCloseTrackingUrls = jsonData.getJSONArray(keyCloseTrackingUrls);
            jsonClickTrackingUrls = jsonData.getJSONArray(keyClickTrackingUrls);
        	
            // The value must be a JSON string; "0.8" gives 0.8f, while a numeric value (failed
            // cast), a missing key or unparsable text all keep 0.5f.
            float maskAlpha = 0.5f;
			try {
				maskAlpha = Float.parseFloat((String) jsonData.get(keyMaskAlpha));
			} catch (Exception e) {
				// keep the default alpha
			}

            // Null when absent, so callers must allow a missing resource URL.
            String resourceUrl = jsonData.has(keyResourceUrl) ? jsonData.getString(keyResourceUrl) : null;

            boolean openNative = jsonData.has(keyClickOpenNative) ? jsonData.getInt(keyClickOpenNative) == 1 : false;
			
            int closeDelay = jsonData.has(keyCloseDelay) ? jsonData.getInt(keyCloseDelay) : 0;
			
			// Defaults to 30 when the JSON gives no close size.
			int closeSize = jsonData.has(keyCloseSize) ? jsonData.getInt(keyCloseSize) : 30;
            
            String marketplaceAppId = jsonData.has(keyMarketplaceAppId) ? jsonData.getString(keyMarketplaceAppId) : null;
            
            // Defaults to an empty string when absent, whereas marketplaceAppId above defaults to
            // null.
            String appDetectedTrackingUrl = jsonData.has(keyAppDetectedTrackingUrl) ? jsonData.getString(keyAppDetectedTrackingUrl) : "";
            boolean appDetectedAutoOpen = jsonData.has(keyAppDetectedOpen) ? jsonData.getInt(keyAppDetectedOpen) == 1 : false;
            // 30 × 24 × 60 × 60 = 2592000.
            int appDetectedTimeWindow = jsonData.has(keyAppDetectedTime) ? jsonData.getInt(keyAppDetectedTime) : 30 * 24 * 60 * 60;  // default 30 days
            
            // Stays null when the key is absent; a present but empty array gives an empty list.
            List<Triple<URL, String, String>> htmlResourceUrls = null;
            if (jsonData.has(keyHtmlResourceUrls)) {
				JSONArray jsonHtmlResourceUrls = jsonData.getJSONArray(keyHtmlResourceUrls);
				htmlResourceUrls = new ArrayList<Triple<URL, String, String>>();
				for (int i = 0; i < jsonHtmlResourceUrls.length(); i++) {
					// Fetched outside the inner try, so an element that is not an object throws
					// JSONException to the outer catch and the whole ad becomes null.
					JSONObject jsonUrl = jsonHtmlResourceUrls.getJSONObject(i);
					// A missing field or a MalformedURLException from new URL drops only this
					// entry; the loop continues with the next one.
					try {
						// The entry's type field decides which of its fields supply the URL and
						// the two strings of the Triple.
						if (ATNativeAdCollection.decodeString("").equals(jsonUrl.getString(ATNativeAdOptions.decodeString(""))))
							htmlResourceUrls.add(new Triple<URL, String, String>(new URL(
									jsonUrl.getString(ATNativeAdCollection.decodeString(""))),
									jsonUrl.getString(ATNativeAdOptions.decodeString("")),
									jsonUrl.getString(ATNativeAdCollection.decodeString(""))));
						else if (ATNativeAdOptions.decodeString("").equals(jsonUrl
							.getString(ATNativeAdCollection.decodeString(""))))
							htmlResourceUrls.add(new Triple<URL, String, String>(new URL(
									jsonUrl.getString(ATNativeAdOptions.decodeString(""))),
									jsonUrl.getString(ATNativeAdCollection.decodeString("")),
									jsonUrl.getString(ATNativeAdOptions.decodeString(""))));
					} catch (Exception e) {
						// skip malformed entries
					}
				}
			}
            // Null rather than empty when absent, because jsonArrayToArrayList is only called on a
            // present array.
            JSONArray jsonImpressionUrls = jsonData.has(keyImpressionUrls) ? jsonData.getJSONArray(keyImpressionUrls) : null;
            List<String> impressionUrls = jsonImpressionUrls != null ? jsonArrayToArrayList(jsonImpressionUrls) : null;
            
            // Defaults used whether or not a video object exists; the video object below can only
            // override them.
            int cache = CACHE_DISPLAY_OR_CACHE;  // default to CACHE_DISPLAY_OR_CACHE
            int allowSkip = 0;
            // Both default to true, so leaving these keys out of the JSON turns the features on.
            boolean autoPlay = true;
            boolean keepAspectRatio = true;
        	JSONArray mediaStartUrls = null;
        	JSONArray mediaEndUrls = null;
        	JSONArray mediaSkipUrls = null;
        	JSONArray mediaReplayUrls = null;
            String backgroundHtml = null;
        	String mediaUrl = null;
        	String overlayHtml = null;
        	String startingHtml = null;
        	String invitationHtml = null;
        	String endingHtml = null;

			JSONArray mediaProgress25Urls = null;
			JSONArray mediaProgress50Urls = null;
			JSONArray mediaProgress75Urls = null;
			int allowMediaNotifier = 0;
			// 100 is the default notifier percent when the video object does not set one.
			int mediaNotifierPercent = 100;
			JSONArray mediaMuteUrls = null;
			JSONArray mediaUnmuteUrls = null;
			JSONArray mediaPauseUrls = null;
			JSONArray mediaResumeUrls = null;
			JSONArray mediaFullscreenUrls = null;
			JSONArray mediaExitFullscreenUrls = null;
			JSONArray mediaAcceptInvitationUrls = null;
			long mediaExpiry = 0L;
			String mediaId = null;
			
			// getJSONObject throws if the value is not an object, which also returns null for the
			// whole ad.
			if (jsonData.has(keyVideo)) {
				JSONObject json = jsonData.getJSONObject(keyVideo);
				if (json.has(keyCache)) {
					// Stored as given, with no check against the CACHE_ constants.
					cache = json.getInt(keyCache);
				}
				if (json.has(keyAllowSkip)) {
					allowSkip = json.getInt(keyAllowSkip);
				}
				if (json.has(keyAutoPlay)) {
					// Only 1 enables autoplay; a present key with 0 or any other int turns it off.
					autoPlay = json.getInt(keyAutoPlay) == 1;  // auto play is true
				}
				if (json.has(keyKeepAspectRatio)) {
					keepAspectRatio = json.getInt(keyKeepAspectRatio) == 1;
				}
				if (json.has(keyMediaStartUrls)) {
					mediaStartUrls = json.getJSONArray(keyMediaStartUrls);
				}
				if (json.has(keyMediaEndUrls)) {
					mediaEndUrls = json.getJSONArray(keyMediaEndUrls);
				}
				if (json.has(keyMediaSkipUrls)) {
					mediaSkipUrls = json.getJSONArray(keyMediaSkipUrls);
				}
				if (json.has(keyMediaReplayUrls)) {
					mediaReplayUrls = json.getJSONArray(keyMediaReplayUrls);
				}
				if (json.has(keyMediaUrl)) {
					mediaUrl = json.getString(keyMediaUrl);
				}
				if (json.has(keyBackgroundHtml)) {
					backgroundHtml = json.getString(keyBackgroundHtml);
				}
				if (json.has(keyOverlayHtml)) {
					overlayHtml = json.getString(keyOverlayHtml);
				}
				if (json.has(keyStartingHtml)) {
					startingHtml = json.getString(keyStartingHtml);
				}
				if (json.has(keyEndingHtml)) {
					endingHtml = json.getString(keyEndingHtml);
				}
				if (json.has(keyInvitationHtml)) {
					invitationHtml = json.getString(keyInvitationHtml);
				}

				if (json.has(keyMediaProgress25Urls)) {
					mediaProgress25Urls = json.getJSONArray(keyMediaProgress25Urls);
				}
				if (json.has(keyMediaProgress50Urls)) {
					mediaProgress50Urls = json.getJSONArray(keyMediaProgress50Urls);
				}
				if (json.has(keyMediaProgress75Urls)) {
					mediaProgress75Urls = json.getJSONArray(keyMediaProgress75Urls);
				}
				if (json.has(keyAllowMediaNotifier)) {
					allowMediaNotifier = json.getInt(keyAllowMediaNotifier);
				}
				if (json.has(keyMediaNotifierPercent)) {
					mediaNotifierPercent = json.getInt(keyMediaNotifierPercent);
				}

				if (json.has(keyMediaMuteUrls)) {
					mediaMuteUrls = json.getJSONArray(keyMediaMuteUrls);
				}
				if (json.has(keyMediaUnmuteUrls)) {
					mediaUnmuteUrls = json.getJSONArray(keyMediaUnmuteUrls);
				}
				if (json.has(keyMediaPauseUrls)) {
					mediaPauseUrls = json.getJSONArray(keyMediaPauseUrls);
				}
				if (json.has(keyMediaResumeUrls)) {
					mediaResumeUrls = json.getJSONArray(keyMediaResumeUrls);
				}
				
				if (json.has(keyMediaFullscreenUrls)) {
					mediaFullscreenUrls = json.getJSONArray(keyMediaFullscreenUrls);
				}
				if (json.has(keyMediaExitFullscreenUrls)) {
					mediaExitFullscreenUrls = json.getJSONArray(keyMediaExitFullscreenUrls);
				}
				
				if (json.has(keyMediaAcceptInvitationUrls)) {
					mediaAcceptInvitationUrls = json.getJSONArray(keyMediaAcceptInvitationUrls);
				}
				
				// An explicit id wins; otherwise the id is computed from the URL's bytes in the
				// platform default charset, and it stays null when there is neither.
				if (json.has(keyMediaId)) {
					mediaId = json.getString(keyMediaId);
				} else if (mediaUrl != null) {
					mediaId = AppEncryption.sha1(mediaUrl.getBytes());  // derive the id from the media url
				}
				if (json.has(keyMediaExpiry)) {
					// Read as int and widened to the long local.
					mediaExpiry = json.getInt(keyMediaExpiry);   // expiry dates
				}
				
				// Debug output of the three progress lists; a list that was never set prints as
				// "null".
				AppLog.d("", ATNativeAdOptions.decodeString("")+mediaProgress25Urls+ATNativeAdCollection.decodeString("")+
						mediaProgress50Urls+ATNativeAdOptions.decodeString("")+mediaProgress75Urls);
			}
			
            
            // Decided by the media URL alone, so a video object without a media URL yields a
            // non-video ad.
            boolean video = mediaUrl != null;
            
            // Every parsed value is applied here, after all parsing succeeded, so a failure
            // earlier never leaves a half-filled instance visible.
            AppAd entry = new AppAd();
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setFullScreen(fullScreen);
            entry.setPositionX(positionX);
            entry.setPositionY(positionY);
            entry.setMaskAlpha(maskAlpha);
            // Required arrays, already known to be non-null because getJSONArray would have
            // thrown.
            entry.setCloseTrackingUrls(jsonArrayToArrayList(jsonCloseTrackingUrls));
            entry.setClickTrackingUrls(jsonArrayToArrayList(jsonClickTrackingUrls));
            entry.setHtml(html);
            entry.setVideo(video);
            entry.setCache(cache);
            // Uses the value from the separate expiry parse at the top, which may still be the
            // 3-day default.
            entry.setCacheExpiry(cacheExpiry);
            entry.setAllowSkip(allowSkip);
            entry.setAutoPlay(autoPlay);
            entry.setKeepAspectRatio(keepAspectRatio);
            entry.setOrientation(orientation);
            entry.setMediaUrl(mediaUrl);
            // A freshly parsed ad has no local media file and a zero timestamp.
            entry.setMediaLocalPath(null);
            entry.setBackgroundHtml(backgroundHtml);
            entry.setStartingHtml(startingHtml);
            entry.setOverlayHtml(overlayHtml);
            entry.setEndingHtml(endingHtml);
            entry.setInvitationHtml(invitationHtml);
            entry.setTimeStamp(0L);
            
            // These locals are null when their keys were absent; conversion turns each into an
            // empty list, so the getters never return null for them.
            entry.setMediaStartUrls(jsonArrayToArrayList(mediaStartUrls));
            entry.setMediaEndUrls(jsonArrayToArrayList(mediaEndUrls));
            entry.setMediaSkipUrls(jsonArrayToArrayList(mediaSkipUrls));
            entry.setMediaReplayUrls(jsonArrayToArrayList(mediaReplayUrls));
            
            entry.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrls));
            entry.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrls));
            entry.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrls));
            entry.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrls));

            entry.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullscreenUrls));
            entry.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullscreenUrls));
            
            entry.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrls));
            
            entry.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25Urls));
            entry.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50Urls));
            entry.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75Urls));
            entry.setAllowMediaNotifier(allowMediaNotifier);
            entry.setMediaNotifierPercent(mediaNotifierPercent);
            
            entry.setMediaId(mediaId);
            entry.setMediaExpiry(mediaExpiry);
            entry.setDisplayOnComplete(displayOnComplete);
            entry.setMarketplaceAppId(marketplaceAppId);
            entry.setOpenNative(openNative);
            entry.setResourceUrl(resourceUrl);
            entry.setCloseDelay(closeDelay);
            entry.setCloseSize(closeSize);
            entry.setAppDetectedAutoOpen(appDetectedAutoOpen);
            entry.setAppDetectedTimeWindow(appDetectedTimeWindow);
            entry.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
            // May be null, as may impressionUrls on the next line.
            entry.setHtmlResourceUrls(htmlResourceUrls);
            entry.setImpressionUrls(impressionUrls);
            // Taken from AppConstants when the ad is parsed.
            entry.setSdkVersion(AppConstants.getSdkVersion());
            return entry;
		} catch (JSONException e) {
			AppLog.e("", ATNativeAdCollection.decodeString("") + e);
			return null;
		}
    }

    
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    /**
     * No range check: any int is stored, including values outside the CACHE_ constants.
     */
    public void setCache(int cache) {
		this.cache = cache;
	}

    public void setHtml(String html) {
        this.html = html;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
    
    public ArrayList<String> getMediaEndUrls() {
		return mediaEndUrls;
	}
	
	public ArrayList<String> getMediaSkipUrls() {
		return mediaSkipUrls;
	}
	
    /**
     * 0, 1 or 2 for the CACHE_ constants, or whatever other int the video object supplied; 2 when
     * the factory found none.
     */
    public int getCache() {
		return cache;
	}

    public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
        this.closeTrackingUrls = closeTrackingUrls;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
		this.mediaEndUrls = mediaEndUrls;
	}

    public void setVideo(boolean video) {
        this.video = video;
    }

	/**
	 * True after parsing only if a media URL was present.
	 */
	public boolean isVideo() {
		return video;
	}

    public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
		this.mediaStartUrls = mediaStartUrls;
	}

    /**
     * In seconds, per the 3-day default of 259200.
     */
    public long getCacheExpiry() {
        return cacheExpiry;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public ArrayList<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
		this.mediaSkipUrls = mediaSkipUrls;
	}

	/**
	 * 0.5f after parsing unless the JSON supplied a parsable string.
	 */
	public float getMaskAlpha() {
        return maskAlpha;
    }

    public void setMaskAlpha(float maskAlpha) {
        this.maskAlpha = maskAlpha;
    }

    public ArrayList<String> getMediaStartUrls() {
        return mediaStartUrls;
    }

    public ArrayList<String> getCloseTrackingUrls() {
        return closeTrackingUrls;
    }

    public int getHeight() {
        return height;
    }

    public int getPositionY() {
        return positionY;
    }

    public int getWidth() {
        return width;
    }

    public void setCacheExpiry(long cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
    }

    public int getPositionX() {
        return positionX;
    }

    public String getHtml() {
        return html;
    }

    public void setInvitationHtml(String invitationHtml) {
        this.invitationHtml = invitationHtml;
    }

    /**
     * Builds a single-line dump by alternating a label with each field value; ArrayList.toString
     * renders the lists and a null field appears as "null". Only some media lists are included.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(ATNativeAdOptions.decodeString("")).append(width);
        result.append(ATNativeAdCollection.decodeString("")).append(height);
        result.append(ATNativeAdOptions.decodeString("")).append(positionX);
        result.append(ATNativeAdCollection.decodeString("")).append(positionY);
        result.append(ATNativeAdOptions.decodeString("")).append(fullScreen);
        result.append(ATNativeAdCollection.decodeString("")).append(maskAlpha);
        result.append(ATNativeAdOptions.decodeString("")).append(cacheExpiry);
        result.append(ATNativeAdCollection.decodeString("")).append(closeTrackingUrls);
        result.append(ATNativeAdOptions.decodeString("")).append(clickTrackingUrls);
        result.append(ATNativeAdCollection.decodeString("")).append(cacheExpiry);
        result.append(ATNativeAdOptions.decodeString("")).append(timeStamp);
        result.append(ATNativeAdCollection.decodeString("")).append(html);
        result.append(ATNativeAdOptions.decodeString("")).append(mediaProgress25Urls);
        result.append(ATNativeAdCollection.decodeString("")).append(mediaProgress50Urls);
        result.append(ATNativeAdOptions.decodeString("")).append(mediaProgress75Urls);
        result.append(ATNativeAdCollection.decodeString("")).append(mediaMuteUrls);
        result.append(ATNativeAdOptions.decodeString("")).append(mediaUnmuteUrls);
        result.append(ATNativeAdCollection.decodeString("")).append(mediaFullscreenUrls);
        result.append(ATNativeAdOptions.decodeString("")).append(mediaExitFullscreenUrls);
        result.append(ATNativeAdCollection.decodeString("")).append(mediaAcceptInvitationUrls);
        result.append(ATNativeAdOptions.decodeString("")).append(mediaPauseUrls);
        result.append(ATNativeAdCollection.decodeString("")).append(mediaResumeUrls);
        return result.toString();
    }

    public void setMediaUrl(String url) {
		this.mediaUrl = url;
	}

    public String getOverlayHtml() {
		return overlayHtml;
	}

    /**
     * Converts a JSONArray of values into a new ArrayList of strings and always returns a list,
     * never null.
     */
    public static ArrayList<String> jsonArrayToArrayList(JSONArray jsonArr) {
        ArrayList<String> list = new ArrayList<String>();
        // A null or zero-length array skips the loop and yields an empty list, which is how absent
        // optional arrays become empty lists.
        if (jsonArr != null && jsonArr.length() != 0) {
            for (int i=0; i<jsonArr.length(); i++) {
                // Each element gets its own try, so one element that getString rejects is dropped
                // while the rest keep their order: [a, bad, b] gives [a, b].
                try {
                    list.add(jsonArr.getString(i));
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return list;
    }

    public void setOverlayHtml(String overlayHtml) {
		this.overlayHtml = overlayHtml;
	}

    public ArrayList<String> getMediaProgress50Urls() {
		return mediaProgress50Urls;
	}

    public void setEndingHtml(String endingHtml) {
        this.endingHtml = endingHtml;
    }

    public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
		this.mediaFullscreenUrls = mediaFullscreenUrls;
	}

	public void setStartingHtml(String startingHtml) {
        this.startingHtml = startingHtml;
    }

	public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
		this.mediaMuteUrls = mediaMuteUrls;
	}

	public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
		this.mediaUnmuteUrls = mediaUnmuteUrls;
	}

	/**
	 * The factory sets 0; any other value must come from a later caller.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

    public String getInvitationHtml() {
		return invitationHtml;
	}

    public ArrayList<String> getMediaReplayUrls() {
		return mediaReplayUrls;
	}

	public long getMediaExpiry() {
		return mediaExpiry;
	}

	public void setAllowSkip(int allowSkip) {
		this.allowSkip = allowSkip;
	}

    public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setDisplayOnComplete(boolean displayOnComplete) {
		this.displayOnComplete = displayOnComplete;
	}

	public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
		this.mediaProgress75Urls = mediaProgress75Urls;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	public void setMediaExpiry(long mediaExpiry) {
		this.mediaExpiry = mediaExpiry;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * Null when the video object had neither a media id nor a media URL.
	 */
	public String getMediaId() {
		return mediaId;
	}

	public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
		this.mediaReplayUrls = mediaReplayUrls;
	}

	public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls) {
		this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
	}

	public ArrayList<String> getMediaPauseUrls() {
		return mediaPauseUrls;
	}

	public ArrayList<String> getMediaUnmuteUrls() {
		return mediaUnmuteUrls;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setMediaNotifierPercent(int mediaNotifierPercent) {
		this.mediaNotifierPercent = mediaNotifierPercent;
	}

	public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
		this.mediaResumeUrls = mediaResumeUrls;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public ArrayList<String> getMediaExitFullscreenUrls() {
		return mediaExitFullscreenUrls;
	}

	public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
		this.mediaPauseUrls = mediaPauseUrls;
	}

	public void setBackgroundHtml(String backgroundHtml) {
		this.backgroundHtml = backgroundHtml;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public ArrayList<String> getMediaProgress75Urls() {
		return mediaProgress75Urls;
	}

	/**
	 * The factory passes null; a caller that stores the media file records its path here.
	 */
	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public int getAllowMediaNotifier() {
		return allowMediaNotifier;
	}

	public ArrayList<String> getMediaMuteUrls() {
		return mediaMuteUrls;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
		this.mediaProgress25Urls = mediaProgress25Urls;
	}

	/**
	 * 100 unless the video object set another value.
	 */
	public int getMediaNotifierPercent() {
		return mediaNotifierPercent;
	}

	public ArrayList<String> getMediaAcceptInvitationUrls() {
		return mediaAcceptInvitationUrls;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public void setAllowMediaNotifier(int allowMediaNotifier) {
		this.allowMediaNotifier = allowMediaNotifier;
	}

	public ArrayList<String> getMediaFullscreenUrls() {
		return mediaFullscreenUrls;
	}

	public ArrayList<String> getMediaProgress25Urls() {
		return mediaProgress25Urls;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Null until setMediaLocalPath is called with a path.
	 */
	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
		this.mediaProgress50Urls = mediaProgress50Urls;
	}

	public ArrayList<String> getMediaResumeUrls() {
		return mediaResumeUrls;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setCloseDelay(int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getAppDetectedTrackingUrl() {
		return appDetectedTrackingUrl;
	}

	public void setCloseSize(int closeSize) {
		this.closeSize = closeSize;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * Null when the JSON had no resource list and after deserialization, because the field is
	 * transient.
	 */
	public List<Triple<URL, String, String>> getHtmlResourceUrls() {
		return htmlResourceUrls;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setHtmlResourceUrls(List<Triple<URL, String, String>> htmlResourceUrls) {
		this.htmlResourceUrls = htmlResourceUrls;
	}

	/**
	 * May be null, unlike the media URL list getters.
	 */
	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void setAppDetectedAutoOpen(boolean appDetectedAutoOpen) {
		this.appDetectedAutoOpen = appDetectedAutoOpen;
	}

	/**
	 * 30 after parsing when the JSON gave no close size.
	 */
	public int getCloseSize() {
		return closeSize;
	}

	public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl) {
		this.appDetectedTrackingUrl = appDetectedTrackingUrl;
	}

	public void setMarketplaceAppId(String marketplaceAppId) {
		this.marketplaceAppId = marketplaceAppId;
	}

	public boolean isOpenNative() {
		return openNative;
	}

	public boolean isAppDetectedAutoOpen() {
		return appDetectedAutoOpen;
	}

	public void setAppDetectedTimeWindow(int appDetectedTimeWindow) {
		this.appDetectedTimeWindow = appDetectedTimeWindow;
	}

	public String getMarketplaceAppId() {
		return marketplaceAppId;
	}

	/**
	 * 2592000 by default after parsing.
	 */
	public int getAppDetectedTimeWindow() {
		return appDetectedTimeWindow;
	}
	
    // XORs characters from the end, alternating the keys 'k' and 'C'
    public static String decodeString(String s)
    {
        // The output has the same length as the input; a null argument throws NullPointerException
        // at s.length().
        char ac[] = new char[s.length()];
        // Each pass handles two characters from the end: index i with 'k', then i - 1 with 'C'.
        // For length 4 the keys are 'C','k','C','k' left to right, and for length 3 they are
        // 'k','C','k', so the first character's key depends on parity.
        for(int i = ac.length - 1; i >= 0; i--)
        {
            ac[i] = (char)(s.charAt(i) ^ 'k');
            i--;
            // Needed for odd lengths; without the break the second step would read charAt(-1) and
            // throw.
            if (i < 0)
            {
                break;
            }
            ac[i] = (char)(s.charAt(i) ^ 'C');
        }

        // XOR with the same key twice restores a character, so applying the method to its own
        // output returns the original string.
        return new String(ac);
    }

}
