package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VastAdState extends AdState {
	/**
	 * Filled by the workflow: the base URL comes from the source's ad-call URI, then request
	 * arguments are added as items.
	 */
	private final EncodedKeyValues adCallQuery = new UrlEncodeQuery();
	public final AtomicInteger totalAssets = new AtomicInteger(0);
	private String xml = null;
	private String mediaFile = null;
	private String duration = null;
	private File videoFile = null;
	private Map<String, String> staticAssetSubstitution = new HashMap<String, String>();
	private MediationSource mediation = null;
	
	private List<ImpressionNode> impressionNodes = new ArrayList<ImpressionNode>();
	
	private List<TrackingEventNode> trackingEventNodes = new ArrayList<TrackingEventNode>();
	
	private List<ClickTrackingNode> clickTrackingNodes = new ArrayList<ClickTrackingNode>();

	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public VastAdState(AdLoadRequestEvent request) {
			super(request , "vast");
	}

	/**
	 * Returns replacedHtml inherited from AdState, which is the HTML after placeholder
	 * substitution.
	 */
	public String getReplacedHtml() {
		return replacedHtml;
	}

	public String getXML() {
		return xml;
	}

	public String getMediaFile() {
		return mediaFile;
	}



	public void setXML(String xml) {
		this.xml = xml;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public EncodedKeyValues getAdCallQuery() {
		return adCallQuery;
	}

	/**
	 * Casts the inherited ad source; a source of any other type raises ClassCastException.
	 */
	public VastAdSource getVastAdSource() {
		return (VastAdSource) super.getAdSource();
	}

	public void addStaticAssetSubstitution(String name, String value) {
		staticAssetSubstitution.put(name, value);
	}

	public Map<String, String> getStaticAssetSubstitution() {
		return staticAssetSubstitution;
	}

	public void setVideoFile(File video) {
		videoFile = video;
	}

	public File getVideoFile() {
		return videoFile;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Holds a whole number of seconds as text, e.g. "90" for a VAST duration of 00:01:30.
	 */
	public String getDuration() {
		return duration;
	}

	public void mediation(MediationSource mediation) {
		this.mediation = mediation;
	}

	public MediationSource getMediation() {
		return mediation;
	}
	
	/**
	 * The node classes are inner, not static, so each node keeps a reference to its VastAdState.
	 */
	public class ClickThroughNode{

		private String clickUrl;
		
		public ClickThroughNode(String clickUrl){
			this.clickUrl = clickUrl;
		}
		
		public String getUrl() {
			return clickUrl;
		}

		public void setUrl(String clickUrl) {
			this.clickUrl = clickUrl;
		}
		
		
	}
	
	public class ImpressionNode{

		private String impressionUrl ;
		
		public ImpressionNode(String url){
			impressionUrl = url;
		}
		
		public String getUrl() {
			return impressionUrl;
		}

		public void setUrl(String url) {
			impressionUrl = url;
		}
		
	}
	
	
	/**
	 * Appends without checking for duplicates, so the same URL seen in two wrappers yields two
	 * nodes.
	 */
	public void addImpression(String impression){
		
		impressionNodes.add(new ImpressionNode(impression));
	}
	
	public List<ImpressionNode> getImpressions(){
		
		return impressionNodes;
	}
	
	public class TrackingEventNode{
		
		public String getEventType() {
			return eventType;
		}

		public void setEventType(String eventType) {
			this.eventType = eventType;
		}

		public String getEventUrl() {
			return eventUrl;
		}

		public void setEventUrl(String eventUrl) {
			this.eventUrl = eventUrl;
		}

		private String eventType;
		private String eventUrl;
		
		public TrackingEventNode(String eventType, String eventUrl){
			this.eventType = eventType;
			this.eventUrl = eventUrl;
		}
	}

	public void addTrackingEvent(String eventType, String eventUrl){
		
		trackingEventNodes.add(new TrackingEventNode(eventType , eventUrl));
	}
	
	public List<TrackingEventNode> getTrackingEvents(){
		
		return trackingEventNodes;
	}
	
	public class ClickTrackingNode{
		
		private String clickUrl;
		
		
		public ClickTrackingNode(String clickUrl){
				this.clickUrl = clickUrl;
		}
		
		public String getUrl(){
			return this.clickUrl;
		}
		
		public void setUrl(String url){
			this.clickUrl = url;
		}
	}
	
	
	public void addClickTracking(String clickUrl){
		
		clickTrackingNodes.add(new ClickTrackingNode(clickUrl));
	}

	
	public List<ClickTrackingNode> getClickTracking() {
		return clickTrackingNodes;
	}
	
	
	
}
