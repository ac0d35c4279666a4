/*
 * Base state of one ad request as it moves from CREATED through load, ready, show and close. The
 * request event supplies the zone, code and mbrix variables. Setters for order, ad, creative and
 * line-item ids also record tracker macro values, which get(key) returns. show checks for READY
 * and an SD card, posts OnAdShowing to TrackerManager and starts AdViewActivity; failure, reward
 * and shown notices go to Notifier. TrackerManager clones the state before posting, so cloned
 * copies share the macros map.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class AdState implements Cloneable
{
	/**
	 * getValue numbers the states from CREATED at -1, then DID_LOAD at 0, through DESTROYED at 6.
	 * isLoaded, isFailed and isClosed each test a subset; CREATED and SHOW fall in none of them.
	 */
	public enum State
	{
		CREATED(-1),
		
		// ready to load
		DID_LOAD(0), 
		DID_FAIL(1), 
		
		// ready to show
		READY(2),
		
		SHOW(3), 
		
		// closed
		CLOSE(4),
		
		// signal on ad close that we can cleanup
		WILL_CLEANUP(5), 
		
		// free up resources.  	
		DESTROYED(6);
		
		final int state;
		
		State(int state)
		{
			this.state = state;
		}
		
		public int getValue()
		{
			return state;
		}
	}
	protected Long created;
	protected volatile String html;

	/**
	 * Written without locking by every notify method except notifyFailed; volatile makes each
	 * write visible to other threads.
	 */
	protected volatile State state;
	protected boolean rewardedConfirmation;
	// macros used for AdState.
	private HashMap<String, String> macros = new HashMap<String, String>();
	private volatile JSONObject dfpJSON;
	public JSONObject getDfpJSON() {
		return dfpJSON;
	}

	
	public void setDfpJSON(JSONObject dfpJSON) {
		this.dfpJSON = dfpJSON;
	}

	private final String type;
	private final AdLoadRequestEvent request;
	
	public String adId;
	public String localUrl;
	public String orderId;
	public String creativeId;
	public String localAdId;
	public String lineItemId;
	public String brandName;
	private AdSource adSource;
	public boolean showing;
	public boolean clicked;
	public String productType;	
	protected String replacedHtml;
	
	/**
	 * request must not be null, since its zone is read here. The macros map starts with %WORKFLOW%
	 * set to the type and %ZONE% set to the raw zone, which may be null, unlike getZone, which
	 * returns "".
	 */
	public AdState(final AdLoadRequestEvent request, String type)
	{		
		this.type = type;
		this.request = request;
		this.state = State.CREATED;
		this.rewardedConfirmation = false;
		// A Map to contain class vars and their substitutions to be used when posting macros to tracker URLs and header values
		
		this.created = System.currentTimeMillis();
		macros.put("%WORKFLOW%", type);
		macros.put("%ZONE%", request.getZone());
	}

	public String getType() { 
		return type; 
	}
		
	abstract public String getReplacedHtml();
	
	public void loadHTML(Context context)
	{
		Notifier.getInstance().loadHtml(context, this);
	}
	
	/**
	 * Writes into the request's own map: null clears it, otherwise entries are merged, overwriting
	 * equal keys and keeping the rest.
	 */
	public void setMbrixVars(HashMap<String, String> mbrixVars) {
		if (mbrixVars == null) {
			request.getMbrixVars().clear();
		} else
		{
			for (String key : mbrixVars.keySet())
			{
				request.getMbrixVars().put(key, mbrixVars.get(key));	
			}
		}	
	}

	public HashMap<String, String> getMbrixVars(){
		return request.getMbrixVars();	
	}

	public String getZone()
	{
		if (request!=null && request.getZone()!=null)
			return request.getZone();
		else
			return "";
	}
	
	public String getCode()
	{ 
		return request.getCode(); 
	}
	
	public void setLocalUrl(String url) {
		localUrl = url;
	}
	
	
	public String getLocalUrl()
	{
		return localUrl != null ? localUrl: "";
	}
	
	public void setOrderId(String orderId){
		
		this.orderId = orderId;
		macros.put("%ORDID%", orderId);	
	}
	
	public String getOrderId()	{
		return orderId == null ? "" : orderId;
	}
	
	
	/**
	 * Shares %LINE_ITEM_ID% with setLineItemId, so whichever runs last decides that macro.
	 */
	public void setAdId(String adId){
		this.adId = adId;		
		macros.put("%LINE_ITEM_ID%", adId);	
	}
	
	public String getAdId()
	{
		return adId == null ? "" : adId;
	}
	
	/**
	 * Shares %CRID% with setLocalAdId and setAd, so the last call wins.
	 */
	public void setCreativeId(String creativeId){
		
		this.creativeId = creativeId;
		macros.put("%CRID%", creativeId);	
	}
	
	public String getCreativeId(){		
		return creativeId == null ? "" : creativeId;
	}
	
	public void setLineItemId(String lineItemId)
	{
		this.lineItemId = lineItemId;
		macros.put("%LINE_ITEM_ID%", lineItemId);	
	}
	
	
	public void setBrandName(String brandName){
		this.brandName = brandName;
	}
	
	public String getBrandName()
	{
		return brandName == null ? "" : brandName;
	}
	
	public boolean isClicked()
	{
		return clicked;
	}
	
	public String getLineItemId()
	{
		return lineItemId == null ? "" : lineItemId;
	}
	
	public void setProductType(String productType){
		this.productType = productType;
	}
	
	public String getProductType(){
		return productType;	
	}
	
	public boolean hasRewardedConfirmation()
	{
		return rewardedConfirmation;
	}
	
	
	public boolean isClosed()
	{
		Loggy.controller("url: " + getLocalUrl() + ", isClosed: " + (state == State.CLOSE || state == State.WILL_CLEANUP || state == State.DESTROYED));
		return (state == State.CLOSE || state == State.WILL_CLEANUP || state == State.DESTROYED);
	}
	
	public boolean isLoaded()
	{
		// don't include final states
		Loggy.controller("url: " + getLocalUrl() + ", isReady: " + (state == State.DID_LOAD || state == State.READY));
		return (state == State.DID_LOAD || state == State.READY);
	}
	
	public boolean isFailed()
	{
		Loggy.controller("url: " + getLocalUrl() + ", isFailed: " + (state == State.DID_FAIL));
		return (state == State.DID_FAIL);
	}
	
	/**
	 * Synchronized, so only the first of concurrent calls moves to DID_FAIL and notifies; repeats
	 * are logged and dropped. It hands currentState, not necessarily this, to PelmeVexService;
	 * show passes this.
	 */
	public synchronized void notifyFailed(Context context, AdState currentState)
	{
		if (state == State.DID_FAIL)
		{
			Loggy.controller("ad already failed. dropping additional - notifyFailed call");
		} else {
			state = State.DID_FAIL;
			Loggy.controller("notifyFailed");
			Notifier.getInstance().notifyFailed(context, this); 
			PelmeVexService.addAdStateForListener(currentState);
		}
	}
	
	public void notifyShow()
	{
		Loggy.controller("notifyShow");
		state = State.SHOW; 
	}
	
	public void notifyClose()
	{
		Loggy.controller("notifyClose");
		state = State.CLOSE; 
	}

	public void notifyWillCleanup()
	{
		Loggy.controller("notifyWillCleanup");
		state = State.WILL_CLEANUP; 
	}
	
	public void notifyDestroy()
	{
		Loggy.controller("notifyDestroy");
		state = State.DESTROYED;
	}
	
	public void notifyRewardConfirmation(Context context)
	{
		Loggy.controller("notifyRewardConfirmation");
		rewardedConfirmation = true;
		
		Notifier.getInstance().notifyRewardConfirmation(context, this);
	}
	
	public void notifyAdShown(Context context)
	{
		Loggy.controller("adShown");
		Notifier.getInstance().notifyAdShown(context, this);
	}

	public void setHtml(String html)
	{
		this.html = html;
	}
	
	public String getHtml()
	{
		return html;
	}

	public String getURL()
	{
		return getLocalUrl();
	}

	public void setAd(String adId)
	{
		setLocalAdId(adId);
	}

	public boolean loadDone()
	{
		return true;
	}

	public  void setReplacedHtml(String cachedReplacedHtml) {
		this.replacedHtml = cachedReplacedHtml;
	}

	public long getTimeCreated() {
		return created;
	}

	public void setLocalAdId(String localAdId) {
		macros.put("%CRID%", localAdId);	
		this.localAdId = localAdId;
	}

	public String getLocalAdId() {
		return localAdId;
	}

	
	
	public void show(Context context)
	{
		show(context, false);
	}
	
	
	/**
	 * Any state but READY, or no SD card, ends in notifyFailed instead of a show. A READY state
	 * posts OnAdShowing, with the type as value, on every call, but the activity starts only while
	 * showing is false.
	 */
	public void show (Context context, boolean newTask) {
		
		if (state != State.READY) // AdState.READY
		{
			notifyFailed(context, this);
		} else
		if (!Utils.isSdCardPresent())
		{
			notifyFailed(context, this);
		}
		else
		{
			TrackerManager.getInstance().postEvent(TrackerManager.OnAdShowing, getType(), this);
			Loggy.controller("show");
			if (!showing)
			{
				showing = true;
			
				Intent intent = new Intent(context, AdViewActivity.class);

				// Passes the raw localUrl, which may be null, not the "" fallback that getURL
				// gives.
				intent.putExtra("url", localUrl);
				// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
				// is not an Activity.
				if (newTask)				
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			

				intent.putExtra("adunit", getZone());
				intent.putExtra("socialrewards", true);

				context.startActivity(intent);
			}
		}
	}
	
	// ad is done and now ready to show
	public void notifyReady()
	{
		state = State.READY;
	}

	public final AdLoadRequestEvent getRequestEvent()
	{
		return request;
	}
	
	public void setAdSource(AdSource adSource)
	{
		this.adSource = adSource;
	}

	public AdSource getAdSource()
	{
		return adSource;
	}

    
    /**
     * Object.clone copies fields shallowly: the clone shares the macros map, the request and other
     * referenced objects, while state and the flags are copied as values.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }
    
    /**
     * Returns null for any key no setter has stored, for example %ORDID% before setOrderId is
     * called.
     */
    public String get(String key) {
    	return macros.get(key);
    }


}
