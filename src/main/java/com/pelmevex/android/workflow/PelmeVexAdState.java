/*
 * Ad state for the pelmevex workflow type. It adds a map from remote URL to local file URL, which
 * addSubstitution fills and getSubstitutions hands out live rather than as a copy.
 */
package com.pelmevex.android.workflow;

import java.util.Hashtable;
import java.util.Map;

/**
 * State for "pelmevex" ads: the HTML or DFP JSON, and the remote URL to local file
 * substitutions for the downloaded files.
 */
public class PelmeVexAdState extends AdState {
    private final Map<String, String> substitutions = new Hashtable<String, String>();

    public PelmeVexAdState(AdLoadRequestEvent request) {
        super(request, PelmeVexWorkflow.TYPE);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String getReplacedHtml() {
        return replacedHtml;
    }

    public Map<String, String> getSubstitutions() {
        return substitutions;
    }

    public void addSubstitution(String url, String fileName) {
        substitutions.put(url, "file://" + fileName);
    }
}
