/*
 * Runs the VAST video ad pipeline for one VastAdState. process builds the ad-call query and loads
 * the VAST document, following wrapper redirects and carrying each wrapper's impression, tracking
 * and click-tracking URLs into the final inline document. It then parses the duration and the mp4
 * media file and stores the serialized XML. Next it fetches the HTML template, sets placeholder
 * ids and queues the video and template assets for download. When the downloads succeed,
 * enrichHtml fills the template placeholders and reports success. Errors go to the MediationFailed
 * callback when one is set, otherwise to workflowFailed.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.VastAdProvider;
import com.pelmevex.android.service.manifest.AdCallParams;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.Template;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastWorkflow extends WorkflowBase {
	public static final String TYPE = "vast";
	/**
	 * When set, errors in process are reported here instead of through workflowFailed.
	 */
	private MediationFailed failed;
	/**
	 * Static, so it holds the last state parsed by any instance.
	 */
	public static VastAdState staticAd;

	
	public VastWorkflow() {
		super(TYPE);
	}

	/**
	 * Order matters. setVastKeywords sets the query's base URL before the overrides add items, and
	 * loadVAST must finish before fetchAssets, which reads the media file that parseVAST stores.
	 * Any exception from these steps is logged and sent down one failure path, and the same state
	 * is returned either way.
	 */
	@Override
	public AdState process(AdState ad, PelmeVexRuntime rt) {
		VastAdState state = (VastAdState) ad;

		try {

			EncodedKeyValues query = state.getAdCallQuery();
			
			setVastKeywords(state, rt);
			setVastKeywordOverrides(state, query);

			loadVAST(query.toURI(), state, rt,1);
			
			
			fetchTemplate(state, rt);
			setIdInformation(state,rt);
			fetchAssets(state, rt);
			
		} catch (Exception e) {
			Loggy.service("loadDone() failed", e);
			if (failed != null) {
				failed.MediationHasFailed();
			} else {
				workflowFailed(state, rt);
			}
		}

		return state;
	}

	/**
	 * Sets the ad, order, line item and creative ids all to "0", then passes the state to
	 * Macros.addStateforZone.
	 */
	private void setIdInformation(VastAdState state, PelmeVexRuntime rt) {
		
		state.adId ="0";
		state.setOrderId("0");
		state.setLineItemId("0");
		state.setCreativeId("0");
		Macros.getInstance().addStateforZone(state);
	}

	/**
	 * The provider is configured only from the VAST ad source, so getAd is called with null
	 * arguments. The HTML it returns is the template that enrichHtml fills later.
	 */
	private void fetchTemplate(VastAdState state, PelmeVexRuntime rt)
			throws Exception {
		VastAdProvider provider = new VastAdProvider();
		provider.setAdSourceProperties(state.getVastAdSource());

		String html = provider.getAd(null, null);
		state.setHtml(html);
	}

	/**
	 * Queues the video and every template asset into one DownloadSet. Its success continuation
	 * runs enrichHtml and its failure continuation runs workflowFailed. When baseDir is empty or
	 * the template is missing, storage.fetch is never called, so neither continuation runs.
	 */
	private void fetchAssets(final VastAdState state, final PelmeVexRuntime rt)
			throws Exception {
		final StorageManager storage = rt.getStorageManager();
		String baseDir = storage.baseDir();

		// An empty base directory is a hard failure with status 10, and nothing is downloaded.
		if ("".equals(baseDir)){
			workflowHardFailure(state, rt, 10, "SD card is not available");
			return;
		}
		
		Continuation success = new Continuation() {
			@Override
			public void proceed() {
				Loggy.log("workflow","proceeding with enrichhtml vastworkflow!");
				enrichHtml(state, rt);
			}
		};

		Continuation failure = new Continuation() {
			@Override
			public void proceed() {
				Loggy.log("workflow","workflowFailed, skip  enrichhtml!");
				workflowFailed(state, rt);
			}
		};
	    
		DownloadSet items = new DownloadSet(success, failure);

		String videoUrl = state.getMediaFile();
		String[] tokens = videoUrl.split("/");

		// split returns no tokens only when the URL is made up solely of slashes, e.g. "//". An
		// empty string still gives one token.
		if (tokens.length < 1) {
			Loggy.log("vast", "could not split media file url into parts");
			workflowFailed(state, rt);
		} else {

			String videoFileName = Manifest.createIdFromURL(videoUrl);
			// Ids over 160 characters are cut to their first 100 plus ".mp4". For example, a
			// 200-character id becomes a 104-character name.
			if (videoFileName.length() > 160) {
				// Take everything up until the first 100 chars.
				videoFileName = videoFileName.substring(0,100) + ".mp4";
			}
			File video = new File(baseDir, videoFileName);
			state.setVideoFile(video);
			Loggy.log("workflow","videofile name is: " + video.getAbsolutePath());
			items.add(new DownloadItem(videoUrl, video.getAbsolutePath(), 0L));
			Long templateId = state.getVastAdSource().getTemplateId();
			Template template = rt.getManifestManager().getManifest().getTemplate(templateId);
			if (template == null) {
				Loggy.log("vast",
						"could not find template for id " + templateId);
				workflowFailed(state, rt);
			} else {
			   List<String> assets = template.getAssets();
				if (assets != null) {
					for (String url : assets) {
						String fname = Manifest.createIdFromURL(url);
						File f = new File(baseDir, fname);
						// The mapping is recorded before the download runs, so enrichHtml can swap
						// each asset URL for its local path.
						state.addStaticAssetSubstitution(url, "file://"
								+ f.getAbsolutePath());
						items.add(new DownloadItem(url, f.getAbsolutePath(), 0L));
					}
				}
				storage.fetch(items);
			}
		}
	}

	/**
	 * Runs from the download success continuation. The VAST XML is placed into the HTML before the
	 * asset substitution runs, so any asset URL that also appears inside the XML is replaced with
	 * its local path too.
	 */
	public void enrichHtml(VastAdState state, PelmeVexRuntime rt) {
		Loggy.log("vast", "performing enrich html step of the vast ad call process");

		String replaced = state.getHtml();
		replaced = replaced.replaceAll("\\^#zone#\\^", state.getZone());
		replaced = replaced.replaceAll("\\^#site#\\^", rt.getManifestManager()
				.getManifest().getDeveloper().getCode());

		String videoFileReplacement = state.getVideoFile().getAbsolutePath();
		Loggy.log("vast","VideoFile Location: file://" + videoFileReplacement );
		
		
		replaced = replaced.replaceAll("\\^#video#\\^", "file://"
				+ videoFileReplacement) ;

		// Uses a literal replace, so the XML text is inserted as is.
		replaced = replaced.replace("^#xml_doc#^", state.getXML());
		
		
		Map<String, String> assets = state.getStaticAssetSubstitution();
		if (assets != null) {
			for (Map.Entry<String, String> entry : assets.entrySet()) {
				replaced = replaced.replace(entry.getKey(), entry.getValue());
			}
		}
		// The script text from ScriptManager replaces the <!--INJECT_JAVASCRIPT--> marker, then
		// the result is stored and success is reported.
		String scriptTxt = ScriptManager.getInstance().emit(false);
		replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->",scriptTxt);
		state.setReplacedHtml(replaced);
		workflowSucceeded(state, rt);
	}

	/**
	 * Resolves each header value in turn: first a Macros value named by it, then a state value of
	 * that name, then the literal itself, with %RAND% replaced by Macros.random(). Literals that
	 * are empty or still wrapped in percent signs are skipped. So an unmatched %FOO% sends no
	 * header, while abc is sent as abc.
	 */
	private void buildHeaders(Map<String, String> headers, Map<String, String> args,
			AdState state) {

		for (Map.Entry<String, String> entry : args.entrySet()) {

			String v = Macros.getInstance().get(entry.getValue());

			if (v != null) {
				headers.put(entry.getKey(), v);
			} else {
				v = state.get(entry.getValue());
				if (v != null) {
					headers.put(entry.getKey(), v);
				} else {
					v = entry.getValue(); // use the original value
					if ("%RAND%".equals(v)) {
						v = Macros.random();
					}
					int len = v.length();
					if (v.length() == 0 || (v.charAt(0) == '%' && v.charAt(len-1) == '%')) {
						// Empty or unresolved macro: skip it.
						Loggy.log("vast" ,"ignoring macro parameter value " + v + 
								" for key " + entry.getKey()  + " could not find match");
						continue;
					}
					headers.put( entry.getKey(), v );
				}
			}
		}
	}

	/**
	 * Set once a wrapper is followed, so nested loads fetch the wrapper URI instead of reusing the
	 * mediation payload. Nothing here resets it, so it stays true for later calls on this
	 * instance.
	 */
	public boolean redirectPost = false;
	/**
	 * Fetches and parses one VAST document, recursing once per wrapper with wrapperCounter one
	 * higher. Header building and the payload check run again at every level.
	 */
	public void loadVAST(URI url, VastAdState state, PelmeVexRuntime rt, int wrapperCounter )
			throws Exception {
		Loggy.log("vast", "ad call url: " + url);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities when the parser supports it;
			// otherwise parsing goes on with the parser's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// The parser does not support these features.
		}
		DocumentBuilder db = dbf.newDocumentBuilder();

		Map<String, String> headers = new HashMap<String, String>();

		if(state.getVastAdSource().getAdCallHeaders() != null) {
				buildHeaders(headers, state.getVastAdSource().getAdCallHeaders(), state);
		}

		InputStream stream;
		
		// In mediation mode the payload stream is used only for the first document. Once
		// redirectPost is set, wrapper URIs are fetched over the network.
		if(state.getVastAdSource().getSourceType().equals("mediation")) {
			// In mediation mode the XML may already be delivered as the payload
			if(!redirectPost && state.getVastAdSource().getPayload() != null) {
				stream = state.getVastAdSource().getPayload();
			} else {
				stream  = rt.doStreamGet(url, headers);
			}
		} else {
			stream  = rt.doStreamGet(url, headers);
		}
		
		Document xml_doc = db.parse(new InputSource(stream));
		xml_doc.getDocumentElement().normalize();

		// Checked after the document is fetched and parsed. With the count starting at 1,
		// documents 1 to 7 are processed, and fetching an eighth fails even if that document is
		// inline.
		if (wrapperCounter > 7) {
			// thrown, so the caller reports the failure once and goes no further
			throw new RuntimeException("too many VAST wrappers");
		}else{
			NodeList vastAdTagURLNodeList = xml_doc
					.getElementsByTagName("VASTAdTagURL");

			// Falls back to VASTAdTagURI when no VASTAdTagURL element exists. Only the first match
			// is followed.
			if (vastAdTagURLNodeList.getLength() == 0) {
				vastAdTagURLNodeList = xml_doc
						.getElementsByTagName("VASTAdTagURI");
			}
			if (vastAdTagURLNodeList.getLength() > 0) {

				String rurl = vastAdTagURLNodeList.item(0).getTextContent();
				if (rurl == null) {
					throw new RuntimeException("VAST wrapper without an ad tag URI");
	
				}
				
				// Wrapper tracking is collected before recursing, so it builds up across every
				// level. Empty values from getCharDataFromElement are skipped.
				NodeList impressionNodeList = xml_doc
						.getElementsByTagName("Impression");
				
				
				for(int i=0; i<impressionNodeList.getLength(); i++)
				{
					
					Element impressionElement = (Element) impressionNodeList.item(i);
					String impressionUrl = getCharDataFromElement(impressionElement);
					
					if (impressionUrl != "")
						state.addImpression(impressionUrl);
				}
				
				NodeList trackingEventsNodeList = xml_doc
						.getElementsByTagName("Tracking");

				for(int i=0; i<trackingEventsNodeList.getLength(); i++)
				{
					
					Element trackingEventElement = (Element) trackingEventsNodeList.item(i);
					String eventUrl = getCharDataFromElement(trackingEventElement);
					// A missing event attribute gives an empty event type.
					String eventType = trackingEventElement.getAttribute("event");
					
					if (eventUrl != "")
						state.addTrackingEvent(eventType , eventUrl );
				}
				
				NodeList clickTrackingNodeList = xml_doc
						.getElementsByTagName("ClickTracking");
				
				for(int i =0; i<clickTrackingNodeList.getLength();i++)
				{
					Element clickTrackingElement = (Element)clickTrackingNodeList.item(i);
					String clickUrl = getCharDataFromElement(clickTrackingElement);
				
					if (clickUrl != "")
						state.addClickTracking(clickUrl);
				}


				redirectPost = true;
				loadVAST(new URI(rurl.trim()), state ,rt,wrapperCounter+1);
			
			}else{
			// For an inline document, each collected node is inserted before the first existing
			// element of the same name, so impressions are dropped when the document has none.
			// Re-querying puts each new node ahead of the one before it, which reverses their
			// order: collected A then B, inserted before an existing X, gives B, A, X.
			for(VastAdState.ImpressionNode node : state.getImpressions())
			{
				
				Element impressionElement = xml_doc.createElement("Impression");
				
				CDATASection impressionUrl = xml_doc.createCDATASection(node.getUrl());
						
				impressionElement.appendChild(impressionUrl);
				
			    NodeList impressionNodeList = xml_doc
				.getElementsByTagName("Impression");

			    if(impressionNodeList.getLength() > 0){
				impressionNodeList.item(0).getParentNode().insertBefore(impressionElement,impressionNodeList.item(0));
			    }
			}
			
			for(VastAdState.TrackingEventNode node : state.getTrackingEvents())
			{
				
				Element trackingEventElement = xml_doc.createElement("Tracking");
				trackingEventElement.setAttribute("event", node.getEventType());
				
				
				
				CDATASection trackingEvent = xml_doc.createCDATASection(node.getEventUrl());

				trackingEventElement.appendChild(trackingEvent);
				
			    NodeList trackingEventList = xml_doc
				.getElementsByTagName("Tracking");
			    
			    if(trackingEventList.getLength() > 0) {
			    	trackingEventList.item(0).getParentNode().insertBefore(trackingEventElement,trackingEventList.item(0));
			    }
			    
			}
			
			// Click tracking is appended to the first VideoClicks element instead, which keeps the
			// collection order. Without a VideoClicks element it is dropped.
			for(VastAdState.ClickTrackingNode node : state.getClickTracking())
			{
					
				Element clickTrackingElement = xml_doc.createElement("ClickTracking");
				
				CDATASection clickTracking = xml_doc.createCDATASection(node.getUrl());
						
				clickTrackingElement.appendChild(clickTracking);
				
				NodeList videoClicksList = xml_doc.getElementsByTagName("VideoClicks");
					
				if(videoClicksList.getLength() > 0)
					videoClicksList.item(0).appendChild(clickTrackingElement);
			
			}
			

			parseVAST(xml_doc, state);
		
			
			}
			
	}

	}
	
		/**
		 * Reads the first Duration as HH:mm:ss in UTC, so the date's epoch milliseconds equal the
		 * length: 00:01:30 gives 90000 ms, or 90 seconds. The parse ignores trailing text such as
		 * .000. A missing Duration, or no mp4 MediaFile, throws.
		 */
		public void parseVAST(Document xml_doc, VastAdState state)
			throws Exception {

	    // Find duration and MediaFiles elements and parse them properly.
		NodeList mediaFileNodeList = xml_doc
				.getElementsByTagName("MediaFile");

		NodeList durationNodeList = xml_doc
				.getElementsByTagName("Duration");

		if (durationNodeList.item(0) == null) {
			throw new RuntimeException("no video duration!");
		}
		
		Element eElement = (Element) durationNodeList.item(0);
		
		String duration_string = eElement.getTextContent();
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date toConvert = formatter.parse(duration_string);
		
		int secondsDuration = (int)(toConvert.getTime()/1000);
		
		state.setDuration(Integer.toString(secondsDuration));
		Loggy.workflow("Duration = " + Integer.toString(secondsDuration));
		
		ArrayList<String> mediaFileList = new ArrayList<String>();

		String current_video_content;
		for (int i = 0; i < mediaFileNodeList.getLength(); ++i) {

			Element current_video = (Element) mediaFileNodeList.item(i);
			
			// getAttribute returns an empty string when type is absent, so such files are skipped;
			// a type such as video/mp4 matches.
			if (current_video.getAttribute("type").contains("mp4")) {
				// Removes control and non-printable characters, such as line breaks around a CDATA
				// URL, before trimming. With Java's default ASCII classes, non-ASCII characters
				// are removed as well.
				current_video_content = current_video.getTextContent()
						.replaceAll("\\p{Cntrl}","").replaceAll("[^\\p{Print}]", "").trim();
				
				mediaFileList.add(current_video_content);
			}

		}

		if (mediaFileList.size() == 0) {
			throw new RuntimeException("no video found!");
		} else if (mediaFileList.get(0) == null) {
			throw new RuntimeException("no video found!");
		} else {
			// Only the first mp4 file is used.
			state.setMediaFile(mediaFileList.get(0));
		}

		// Serializes the XML without a declaration or indentation. CR and LF are then stripped so
		// the XML sits on one line at ^#xml_doc#^.
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		StringWriter sw = new StringWriter();

		transformer.transform(new DOMSource(xml_doc), new StreamResult(sw));

		String result = sw.getBuffer().toString().replaceAll("\n|\r", "");

		state.setXML(result);

		staticAd =  state;

	}

	/**
	 * Applies the source's ad-call request args with the same resolution order and skipping rules
	 * as buildHeaders. It then runs each extra param value through Macros.findAndReplace and skips
	 * null results. With a null source only a warning is logged.
	 */
	public void setVastKeywordOverrides(VastAdState state, EncodedKeyValues query) {
		/*
		 * This part is for providers that need more than the defaults.
		 */
		VastAdSource vast_source = state.getVastAdSource();
		if(vast_source == null) {
			Loggy.log("vast", "warn... cannot map additional vast request args source is null" );			
		} else {
		   	for (Map.Entry<String, String> entry : vast_source.getAdCallRequestArgs().entrySet()) {

				String v = Macros.getInstance().get(entry.getValue());
				Loggy.workflow("VastWorkflow pair =" + entry.getKey() + "=" + entry.getValue());
				if (v != null) {
					query.setItem(entry.getKey(), v);
				} else {
					v = state.get(entry.getValue());
					if (v != null) {
						query.setItem(entry.getKey(), v);
					} else {
						v = entry.getValue(); // use the original value
						if ("%RAND%".equals(v)) {
							v = Macros.random();
						}
						int len = v.length();
						if (len == 0 || (v.charAt(0) == '%' && v.charAt(len-1) == '%')) {
							// Empty or unresolved macro: skip it.
							Loggy.log("vast" ,"ignoring macro parameter value " + v + 
									" for key " + entry.getKey()  + " could not find match");
							continue;
						}
						query.setItem(entry.getKey(), v);
					}
				}
			}
	
		   	// Extra params are applied after the request args, so they are set last.
		   	for (Map.Entry<String, AdCallParams> entry : vast_source.getExtraAdCallParams().entrySet()) {
	   			
	   			Map<String,String> params = entry.getValue().getParams();
	   			
	   			for (Map.Entry<String, String> keyval : params.entrySet()) {
	   				String key = keyval.getKey();
	   				String value = keyval.getValue();
	   			    value = Macros.getInstance().findAndReplace(value);
	   				if (value != null) {
	   					query.setItem(key, value);
	   				}
	   			}
	   		}   		
		   	Loggy.workflow("VastWorkflow VastWorkflow_setVastKeywordOverrides finishing setKeyVastOverrides");
		}
	}

	/**
	 * Sets only the base URL, taken from the source's ad-call URI. The source must be a
	 * VastAdSource or the cast throws.
	 */
	public void setVastKeywords(VastAdState state, PelmeVexRuntime rt) {
        EncodedKeyValues query = state.getAdCallQuery();
        VastAdSource source = (VastAdSource)state.getAdSource();
        query.setUrl(source.getAdCallUri());
	}

	/**
	 * Returns the first CharacterData child with non-blank text, untrimmed; in DOM this covers
	 * text, CDATA and comment nodes. Returns the empty string when there is none, e.g. for
	 * <Impression/>.
	 */
	public static String getCharDataFromElement(Element e)
	{
		CharacterData textChild = null;
		NodeList childNodes = e.getChildNodes();
		
		for (int i = 0; i < childNodes.getLength() ; i++)
		{
			if (childNodes.item(i) instanceof CharacterData)
			{
				textChild = (CharacterData)childNodes.item(i);
				String s = textChild.getData();
				if (s != null && s.trim().length() > 0)
					return textChild.getData();
			}
		}
		return "";       
	}
    
	/**
	 * Loads and parses the given URL into the passed state, with the wrapper count reset to 1.
	 * adState must be a VastAdState.
	 */
	public VastAdState getVASTinfo(String vastURL, AdState adState, PelmeVexRuntime rt) throws Exception
	{
		VastAdState state = (VastAdState)adState;
		URI uri = new URI(vastURL);
		this.loadVAST(uri,  state, rt,1);
		return state;
	}
	
	public void setMediationFailed(MediationFailed failed) {
		this.failed = failed;
	}
}
