/*
 * Drives one pelmevex ad from its response to ready HTML in two stages. process extracts the ids
 * and the product type, may resolve a VAST video through fetchVAST, merges manifest vars through
 * updateSocialVars, then calls fetchAssets, which queues downloads and records URL-to-file
 * substitutions on the state. The download set's success continuation later calls enrichHtml, and
 * its failure continuation calls workflowFailed. The vastAdState field carries the VAST result
 * from fetchVAST to fetchAssets and is never reset, so both calls rely on the same workflow
 * instance.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.manifest.AdVariable;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workflow for "pelmevex" ads. It reads ids from a DFP JSON response when one is present, and
 * otherwise from the HTML with the regexes below. It then resolves an optional VAST video, queues
 * every asset for download, and finally rewrites remote URLs to local files in enrichHtml.
 */
public class PelmeVexWorkflow extends WorkflowBase {

    public  static final String TYPE               = "pelmevex";

    /**
     * The greedy group takes everything up to the last quote before the closing bracket, so <html
     * id="abc"> yields abc.
     */
    public  static final String AD_ID_MATCHER_PATTERN    = "<html\\s*id=\"(.*)\""+"\\s*>";
    /**
     * These lazy groups stop at the first closing quote, so "adid" : "42", "x":"y" yields 42 and
     * not the rest of the line.
     */
    private static final String LINE_ID_MATCHER_PATTERN  = "adid\"\\s*:\\s*\"(.*?)\"";
    private static final String BRAND_ID_PATTERN         = "brandName\\s*:\\s*'(.*?)'";
    private static final String ADVERTISER_ID_PATTERN    = "advertiserID\"\\s*:\\s*\"(.*?)\"";
    private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";
    private static final String PRODUCT_TYPE             = "product_type";
    /**
     * Unlike the video patterns below, this one needs exactly one whitespace character on each
     * side of '='.
     */
    private static final String VAST_ID_PATTERN          = "Config\\.video\\.vast\\s=\\s\""+"(.*)\";";

    /**
     * The mp4 and duration patterns match whole Config.video assignments, which fetchVAST rewrites
     * in place with replaceAll.
     */
    private static final String VIDEO_MP4                = "Config\\.video\\.mp4\\s*=\\s*\""+"(.*)\";";
    private static final String VIDEO_DURATION           = "Config\\.video\\.duration\\s*=\\s*\""+"(.*)\";";
    /**
     * Set by fetchVAST and read by fetchAssets to queue the video file; it stays null when no VAST
     * URL was found.
     */
    private VastAdState vastAdState = null;

    public PelmeVexWorkflow() {
        super(TYPE);
    }

    /**
     * Maps the DFP structure.type to a manifest product name. An unknown type maps to null, and
     * updateSocialVars then copies no vars, because equalsIgnoreCase(null) is false.
     */
    static private final Map<String,String> AD_PRODUCT_MAP = new HashMap<String,String>() {{
        put("rally", "flex");
        put("rescue", "views");
        put("reward", "rewards");
    }};

    @Override
    public AdState process(AdState ad, final PelmeVexRuntime rt) {
        // The cast runs before the try block, so a state of another class throws
        // ClassCastException to the caller instead of failing the workflow.
        final PelmeVexAdState state = (PelmeVexAdState) ad;

        try {
            String html = state.getHtml();
            final String adUrl = state.getURL();
            JSONObject asset = null;
            JSONObject payload = null;
            JSONObject copyNode = null;
            JSONObject dfpJSON = state.getDfpJSON();

            // Payload and assets are taken only when both exist; if either is missing, both stay
            // null for the id lookups below.
            if(dfpJSON != null && dfpJSON.has("payload") && dfpJSON.has("assets")) {
                payload = dfpJSON.getJSONObject("payload");
                asset = dfpJSON.getJSONObject("assets");
            }

            // The copy node is read on its own because only brandName depends on it.
            if(dfpJSON != null && dfpJSON.has("copy")){
                copyNode = dfpJSON.getJSONObject("copy");
            }
            String adId = PelmeVexRuntime.getStringFromDFPResponse(html, payload, AD_ID_MATCHER_PATTERN, "adsvrCreativeID");
            String advertiserID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");
            String orderID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
            String lineItemID = PelmeVexRuntime.getStringFromDFPResponse(html, payload, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
            String brandName = PelmeVexRuntime.getStringFromDFPResponse(html, copyNode, BRAND_ID_PATTERN, "brandName");
            String vast = PelmeVexRuntime.getStringFromDFPResponse(html, asset, VAST_ID_PATTERN, "vastSrc");

            // if we cannot extract a creative id, then a strict tolerance requires us to fail
            if (adId == null) {
                Loggy.service("could not extract creative id from url: " + adUrl);
                Loggy.service("html: "+html);
                workflowFailed(state, rt);
            }
            else if (vast != null && !vast.isEmpty() && !fetchVAST(vast, state, html, rt)) {
                workflowFailed(state, rt);
            }
            else {
                // The extracted creative id serves as both local and creative id, while the
                // advertiser id is stored through setAdId.
                state.setLocalAdId(adId);
                state.setCreativeId(adId);
                state.setOrderId(orderID);
                state.setLineItemId(lineItemID);
                state.setAdId(advertiserID);
                state.setBrandName(brandName);
                // Registered only after every id is set, so the zone's macros see the final
                // values.
                Macros.getInstance().addStateforZone(state);
                String productType = null;
                if(dfpJSON == null) {
                    // Example: in `"product_type": "reward", ...` the text is cut at ':', then
                    // substring(3, comma-1) skips ": \"" and drops the closing quote, giving
                    // reward. This needs exactly one space after the colon. A match at position 0
                    // is ignored, and a missing comma throws, which the outer catch turns into a
                    // failure.
                    int prodIdIndex = html.indexOf("product_type");
                    if (prodIdIndex > 0) {
                        String productHtml = html.substring(prodIdIndex);
                        prodIdIndex = productHtml.indexOf(":");
                        productHtml = productHtml.substring(prodIdIndex);
                        productType = productHtml.substring(3, productHtml.indexOf(",") - 1);
                    }
                    if (productType == null || productType.length() < 1) {
                        Loggy.service("could not extract product from html: " + html);
                        workflowFailed(state, rt);
                        return state;
                    }
                }
                else {
                    // A JSON response without a structure node has no product type, so the ad
                    // fails here.
                    if(!dfpJSON.has("structure") || dfpJSON.getJSONObject("structure") == null) {
                        Loggy.service("could not extract type from JSON");
                        workflowFailed(state, rt);
                        return state;
                    }
                    else {
                        // A missing type key throws JSONException into the outer catch; an
                        // unmapped value leaves productType null.
                        productType = AD_PRODUCT_MAP.get(dfpJSON.getJSONObject("structure").getString("type"));
                    }
                }
                updateSocialVars(productType, state.getZone());
                // Null assets are tolerated with DFP JSON, because fetchJSONCreativesToDownload
                // supplies the downloads then.
                final Map<String, Asset> assets = rt.getManifestManager().getAssetsForCreativeId(adId);
                if (assets == null && dfpJSON == null) {
                    workflowFailed(state, rt);
                } else {
                    // Read once, so the fetch and the check below agree: without an SD card
                    // nothing is queued and the check reports it once.
                    boolean sdCardPresent = Utils.isSdCardPresent();
                    try {
                        if (sdCardPresent)
                            fetchAssets(state, rt, assets);
                    }
                    catch(Exception e){
                        workflowFailed(state, rt);
                        return state;
                    }
                    if (!sdCardPresent) {
                        Loggy.workflow("No SD Present");
                        // With no SD card the ad is marked as a hard failure with code 10.
                        workflowHardFailure(state, rt, 10, "SD card is not available");
                    }
                }


            }
        }
        catch (Exception e) {
            // Catches every error in extraction or parsing, including a failed substring or
            // missing JSON keys, and fails the ad.
            Loggy.service("loadDone() failed", e);
            workflowFailed(state, rt);
        }

        return state;
    }

    /**
     * Returns true only when the VAST response gives both a media file and a duration and each
     * value was written into the HTML or the DFP JSON. vastAdState is assigned even when the
     * result is false.
     */
    private boolean fetchVAST(String vast, AdState state, String html, PelmeVexRuntime rt) throws Exception {
        boolean fetched = false;
        VastAdSource vastAdSource = new VastAdSource();
        vastAdSource.setAdCallUri(vast);
        AdState vastState = AdStateFactory.getInstance().createVastAdState(state.getRequestEvent());
        vastState.setHtml(html);
        vastState.setAdSource(vastAdSource);
        VastWorkflow vastWorkflow = new VastWorkflow();
        vastAdState = vastWorkflow.getVASTinfo(vast, vastState, rt);
        if(vastAdState.getMediaFile() != null) {
            JSONObject dfpJSON = state.getDfpJSON();
            if(dfpJSON == null) {
                // Without JSON, the mp4 assignment in the local html copy is rewritten; that copy
                // reaches the state only through setHtml in the duration branch.
                html = html.replaceAll(VIDEO_MP4, "Config.video.mp4 = \"" + vastAdState.getMediaFile() + "\";");
                Loggy.workflow("vast video = Config.video.mp4 = \"" + vastAdState.getMediaFile() + "\";");
            }
            else {
                JSONObject jsonObject = null;
                if(dfpJSON.has("assets")){
                    jsonObject = dfpJSON.getJSONObject("assets");
                }
                // With JSON but no assets node there is nowhere to put the video URL, so the call
                // reports false.
                if(jsonObject == null)
                    return fetched;
                // Adding videoSrc to assets means fetchJSONCreativesToDownload also queues it and
                // adds a substitution for it, besides the item fetchAssets adds from vastAdState.
                jsonObject.put("videoSrc", vastAdState.getMediaFile());
                dfpJSON.put("assets", jsonObject);
                state.setDfpJSON(dfpJSON);
            }
            if(vastAdState.getDuration() != null){
                String seconds = vastAdState.getDuration();
                dfpJSON = state.getDfpJSON();
                if(dfpJSON == null) {
                    html = html.replaceAll(VIDEO_DURATION, "Config.video.duration = \"" + seconds + "\";");
                    state.setHtml(html);
                    Loggy.workflow("vast duration = Config.video.duration = \"" + seconds + "\";");
                }
                else {
                    // The duration needs the structure node; without it the call reports false
                    // even though videoSrc was already written.
                    if(!dfpJSON.has("structure") || dfpJSON.getJSONObject("structure") == null)
                        return fetched;
                    JSONObject structure = dfpJSON.getJSONObject("structure");
                    structure.put("videoDuration", seconds);
                    dfpJSON.put("structure", structure);
                    state.setDfpJSON(dfpJSON);
                }
                // Reached only when a duration exists, which makes a duration a requirement for
                // success.
                fetched = true;
            }
        }
        return fetched;
    }

    /**
     * Walks every manifest zone, each AdVariable and each productVars entry. It copies a product's
     * vars into the zone controller's mbrixVars only when the product matches productType and the
     * manifest zone matches zone, both ignoring case. A later match overwrites an earlier var with
     * the same name. If the manager, the manifest or ad_variables is null, mbrixVars is left
     * unchanged.
     */
    private void updateSocialVars(String productType, String zone) {
        AdState adState = PelmeVex.getAdController(zone);
        HashMap<String, String> mbrixVars = adState.getMbrixVars();
        ManifestManager manager = ManifestManagerImpl.getInstance();
        if(manager != null){
            Manifest manifest = manager.getManifest();
            if(manifest != null){
                ConcurrentMap<String, List<AdVariable>> adVariables = manifest.getAd_variables();
                if(adVariables != null){
                    Iterator<Map.Entry<String, List<AdVariable>>> entryIterator = adVariables.entrySet().iterator();

                    Iterator<AdVariable> adVariableIterator;
                    while(entryIterator.hasNext()) {
                        Map.Entry<String, List<AdVariable>> zoneEntry = entryIterator.next();
                        String zoneFromManifest = zoneEntry.getKey();
                        List<AdVariable> zoneVariables = zoneEntry.getValue();
                        adVariableIterator = zoneVariables.iterator();
                        while(adVariableIterator.hasNext()) {
                            AdVariable adVariable = adVariableIterator.next();
                            if(adVariable.productVars != null){
                                Iterator<Map.Entry<String, HashMap<String, String>>> productIterator = adVariable.productVars.entrySet().iterator();
                                while(productIterator.hasNext()) {
                                    Map.Entry<String, HashMap<String, String>> productEntry = productIterator.next();
                                    String product = productEntry.getKey();
                                    if (product.equalsIgnoreCase(productType)) {
                                        HashMap<String, String> vars = productEntry.getValue();
                                        Iterator<Map.Entry<String, String>> varIterator = vars.entrySet().iterator();
                                        while(varIterator.hasNext()) {
                                            Map.Entry<String, String> varEntry = varIterator.next();
                                            String varName = varEntry.getKey();
                                            String varValue = varEntry.getValue();
                                            if (zone.equalsIgnoreCase(zoneFromManifest)) {
                                                mbrixVars.put(varName, varValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Written back even when nothing matched, once ad_variables exists.
                    adState.setMbrixVars(mbrixVars);
                }
            }
        }
    }

    /**
     * An empty base directory means no storage, so the ad fails hard and nothing is queued.
     * Otherwise every item is added to one DownloadSet together with its substitution.
     * storage.fetch is called last, and the set's continuations decide between enrichHtml and
     * workflowFailed.
     */
    private void fetchAssets(final PelmeVexAdState state, final PelmeVexRuntime rt, Map<String, Asset> assets) throws Exception {
        StorageManager storage = rt.getStorageManager();
        String baseDir = storage.baseDir();
        if("".equals(baseDir)) {
            workflowHardFailure(state, rt, 10, "SD card is not available");
        }
        else {
            Continuation success = new Continuation() {
                @Override
                public void proceed() {
                    enrichHtml(state, rt);
                }
            };
            Continuation failure = new Continuation() {
                @Override
                public void proceed() {
                    workflowFailed(state, rt);
                }
            };
            DownloadSet items = new DownloadSet(success, failure);
            if (assets != null) {
                for (String filename : assets.keySet()) {
                    Asset asset = assets.get(filename);
                    // A manifest key with no asset is logged and skipped instead of failing the
                    // whole set.
                    if (asset == null) {
                        Loggy.storage("unable to find asset with id " + filename);
                    } else {
                        String url = asset.getUrl();
                        File f = new File(baseDir, filename).getAbsoluteFile();
                        // Only manifest assets pass a known size; every other item below passes 0.
                        DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), asset.getSize());
                        state.addSubstitution(url, f.getAbsolutePath());
                        items.add(item);
                    }
                }
            }

            if (state.getDfpJSON() != null) {
                fetchJSONCreativesToDownload(items, state, baseDir);
            }

            fetchAssestsFromPubVarsHTML(items, state, baseDir);

            // Example: a 200-character id from the video URL exceeds 160, so it is cut to its
            // first 100 characters plus ".mp4", giving 104. setVideoFile records where the video
            // will be saved.
            if(vastAdState != null) {
                String url = vastAdState.getMediaFile();
                String fileName = Manifest.createIdFromURL(vastAdState.getMediaFile());
                if (fileName.length() > 160) {
                    fileName = fileName.substring(0, 100) + ".mp4";
                }
                File video = new File(baseDir, fileName);
                vastAdState.setVideoFile(video);
                DownloadItem item = new DownloadItem(url, video.getAbsolutePath(), 0);
                state.addSubstitution(url, video.getAbsolutePath());
                items.add(item);
            }
            storage.fetch(items);
            }
    }

    /**
     * Each mbrixVars value that is a valid URL is queued under a file name derived from that URL,
     * and a substitution is recorded for it. enrichHtml and checkVarsURLforLocalStorage later use
     * that substitution to point the var at the local copy.
     */
    private void fetchAssestsFromPubVarsHTML(DownloadSet items, PelmeVexAdState state, String baseDir) throws Exception{
        if(state.getMbrixVars() != null) {
            for (String key : state.getMbrixVars().keySet()) {
                if(Utils.isValidURL(state.getMbrixVars().get(key))) {
                    String url = state.getMbrixVars().get(key);
                    String fileName = Manifest.createIdFromURL(url);
                    File f = new File(baseDir, fileName);
                    DownloadItem item = new DownloadItem(url, f.getAbsolutePath(), 0);
                    state.addSubstitution(url, f.getAbsolutePath());
                    items.add(item);
                }
            }
        }
    }

    /**
     * The creative_tag file is queued without a substitution, because enrichHtml reads it back
     * from disk under the same createIdFromURL name. A missing creative_tag or assets node throws,
     * and process turns that into a failure.
     */
    private void fetchJSONCreativesToDownload(DownloadSet items,PelmeVexAdState state, String baseDir ) throws Exception{
        String creativeTag = state.getDfpJSON().getString("creative_tag");
        String creativeFileName = Manifest.createIdFromURL(creativeTag);
        File creativeFile = new File(baseDir, creativeFileName);
        DownloadItem  creativeItem = new DownloadItem(creativeTag, creativeFile.getAbsolutePath(),0);
        items.add(creativeItem);

        if(!state.getDfpJSON().has("assets")){
            throw new RuntimeException("No Assets Node");
        }

        JSONObject assets = state.getDfpJSON().getJSONObject("assets");
        Iterator<String> assetIterator = assets.keys();
        while(assetIterator.hasNext()){
            String assetKey = assetIterator.next();
            // vastSrc points to the VAST response itself, and its video is queued separately from
            // vastAdState.
            if(assetKey.equals("vastSrc"))
                continue;

            if(assetKey.equals("sdkIosSrc"))
                continue;
            String urlAsset = assets.getString(assetKey);
            // Empty values and non-URL values are skipped, so only downloadable assets are queued.
            if(urlAsset.isEmpty())
                continue;

            if(!Utils.isValidURL(urlAsset)) {
                continue;
            }
            String assetFileName = Manifest.createIdFromURL(urlAsset);
            File assetFile = new File(baseDir, assetFileName);
            DownloadItem  assetItem = new DownloadItem(urlAsset, assetFile.getAbsolutePath(),0);
            state.addSubstitution(urlAsset,assetFile.getAbsolutePath());
            items.add(assetItem);
        }

    }

    /**
     * The current local URL must be saved as dfpURL before it is overwritten with creative_tag, or
     * it would be lost.
     */
    private void setCreativeURLTemplate(PelmeVexAdState state) throws JSONException {
        state.getDfpJSON().put("dfpURL",state.getLocalUrl());
        String creativeURL = state.getDfpJSON().getString("creative_tag");
        state.setLocalUrl(creativeURL);
    }

    /**
     * Looks up the creative under the name fetchJSONCreativesToDownload used and returns null when
     * it was not saved. Each line is rejoined with '\n', so the text always ends in a newline.
     */
    private String getHTMLCreativeTemplate(PelmeVexAdState state, PelmeVexRuntime rt) throws Exception {
        String creativeFileName = Manifest.createIdFromURL(state.getLocalUrl());
        File creativeFile = new File(rt.getStorageManager().baseDir(), creativeFileName);
        if(creativeFile.exists()) {
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(creativeFile));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return  text.toString();
        }
        return null;
    }

    /**
     * Without DFP JSON, the substitutions and the script are applied to the HTML directly. With
     * DFP JSON, the downloaded creative template is loaded, and the Android bridge, the
     * substitutions and the collected vars are applied to both the template and the JSON. Each
     * substitution key and value is used as plain text.
     */
    public void enrichHtml(PelmeVexAdState  state,PelmeVexRuntime rt){
        if(state.getDfpJSON() == null ){
            String  replaced = state.getHtml();
            Set<String> substitutionKeys  = state.getSubstitutions().keySet();
            for(String key : substitutionKeys){
                String substitution = state.getSubstitutions().get(key);
                // Keys are replaced in the map's iteration order, so a key that contains another
                // key may already be altered by the time it is reached.
                replaced = replaced.replace(key,substitution);
            }
            String scriptTxt = ScriptManager.getInstance().emit(false);
            Loggy.service("SCRIPT"+scriptTxt);
            // The HTML must carry the injection marker; without it the script cannot be placed,
            // and the ad fails.
            if(replaced.contains("<!--INJECT_JAVASCRIPT-->")){
                replaced = replaced.replace("<!--INJECT_JAVASCRIPT-->",scriptTxt);
            }
            else {
                workflowFailed(state, rt);
                return;
            }
            state.setReplacedHtml(replaced);
            // Runs after substitution so that vars holding downloaded URLs now hold local paths.
            checkVarsURLforLocalStorage(state);
            workflowSucceeded(state, rt);
        }

        else {

            try {
                // Must run first, because getHTMLCreativeTemplate derives the file name from the
                // local URL that this call sets to creative_tag.
                setCreativeURLTemplate(state);
                String html = getHTMLCreativeTemplate(state, rt);
                if(html == null) {
                    workflowFailed(state, rt);
                }
                else {
                    // A missing assets node or sdkAndroidSrc key throws, and the catch below fails
                    // the ad.
                    String androidBridgeUrl = state.getDfpJSON().getJSONObject("assets").getString("sdkAndroidSrc");
                    if (state.getSubstitutions().containsKey(androidBridgeUrl)) {
                        // The regex removes every single backslash from the cached bridge path
                        // before it is put at the marker.
                        String cachedBridge = state.getSubstitutions().get(androidBridgeUrl).replaceAll("\\\\", "");
                        html = html.replaceAll("<!--BRIDGE_SRC-->", cachedBridge);
                        // Stored so that the substitution loop below starts from the HTML with the
                        // bridge in place.
                        state.setHtml(html);

                        // toString escapes each '/' as "\/"; only that escape is undone, so the
                        // URLs match their substitution keys and other escapes stay.
                        String replacedJSON = state.getDfpJSON().toString().replace("\\/", "/");
                        String replacedHTML = state.getHtml();
                        Set<String> substitutionKeys = state.getSubstitutions().keySet();
                        for (String key : substitutionKeys) {
                            String substitution = state.getSubstitutions().get(key);
                            replacedJSON = replacedJSON.replace(key, substitution);
                            replacedHTML = replacedHTML.replace(key, substitution);
                        }
                        checkVarsURLforLocalStorage(state);
                        // inject the collected vars into the json object
                        JSONObject dfpJSON = new JSONObject(replacedJSON);
                        dfpJSON.put("sdkVars", new JSONObject(Macros.getInstance().macros));
                        dfpJSON.put("zoneVars", new JSONObject(state.getMbrixVars()));
                        dfpJSON.put("sessionInfo", new JSONObject(AdViewActivity.getMapSession()));
                        state.setDfpJSON(dfpJSON);
                        state.setReplacedHtml(replacedHTML);
                        workflowSucceeded(state, rt);

                    } else {
                        workflowFailed(state, rt);
                    }
                }
            }catch(Exception e){
                Loggy.service("Exception ",e);
                workflowFailed(state,rt);
            }
        }
    }

    /**
     * Replaces each var whose value is a substitution key with its local path. Only existing keys
     * are overwritten, so putting values while iterating keySet does not change the map's
     * structure.
     */
    private void checkVarsURLforLocalStorage(PelmeVexAdState state){
        for(String varKey : state.getMbrixVars().keySet()){
            String varValue = state.getMbrixVars().get(varKey);
                if(state.getSubstitutions().containsKey(varValue)){
                    String substitution = state.getSubstitutions().get(varValue);
                    state.getMbrixVars().put(varKey,substitution);
            }
        }
    }
}
