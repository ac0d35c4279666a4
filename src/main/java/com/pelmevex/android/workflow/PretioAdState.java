/*
 * Ad state for the "pretio" kind. It holds the fetched JSON, the iframe markup and file, the
 * response code and URL, and a query object for the ad call, along with a table that maps URLs to
 * local files. getReplacedHtml returns the base class's replacedHtml field.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class PretioAdState extends AdState {
    private File iframeFile;
    private int pretioResponse;
    /**
     * Created once per state and never replaced; the getter returns this same object, so callers
     * build the query in place.
     */
    private final EncodedKeyValues adCallQuery = new UrlEncodeQuery();
    /**
     * Hashtable rejects null keys and values, so adding a substitution with a null URL throws
     * NullPointerException.
     */
    private final Map<String, String> substitutions = new Hashtable<String, String>();
    private String pretioJSON = null;
    /**
     * The iframe markup and URL start empty, while the JSON starts null until it is set.
     */
    private String pretioIFrame="";
    private String pretioURL ="";

    public PretioAdState(AdLoadRequestEvent request) {
        super(request, "pretio");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the live table, so changes made by callers change this state.
     */
    public Map<String, String> getSubstitutions() {
        return substitutions;
    }

    @Override
    public String getReplacedHtml() {
        return replacedHtml;
    }

    public void addSubstitution(String url, String fileName) {
        substitutions.put(url, "file://" + fileName);
    }

    public String getPretioURL() {
        return pretioURL;
    }

    public void setPretioURL(String pretioUrl) {
        this.pretioURL = pretioUrl;
    }

    public String getPretioJSON() {
        return pretioJSON;
    }

    public void setPretioJSON(String pretioJSON) {
        this.pretioJSON = pretioJSON;
    }

    public int getPretioResponse() {
        return pretioResponse;
    }

    public void setPretioResponse(int pretioResponse) {
        this.pretioResponse = pretioResponse;
    }

    public String getPretioIFrame() {
        return pretioIFrame;
    }

    public void setPretioIFrame(String pretioIFrame) {
        this.pretioIFrame = pretioIFrame;
    }

    public void setIFrameFile(File iframe){
        iframeFile = iframe;
    }

    public File getIFrameFile(){
        return iframeFile;
    }

    public EncodedKeyValues getAdCallQuery() {
        return adCallQuery;
    }


}
