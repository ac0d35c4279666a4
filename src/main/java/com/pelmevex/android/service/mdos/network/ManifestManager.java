/*
 * Declares a manifest source that takes a server URI, an asset base path, an app id and an ad
 * source manager. It has start, stop and reset, and looks up assets by creative id.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;

import java.io.File;
import java.util.Map;

public interface ManifestManager {

	public Manifest getManifest();
	public void setServerURI(String uri);
	public void setAssetBasePath(File path);
	public void setAppId(String appId);
	public void setAdSourceManager(AdSourceManager adSourceManager);
	public Map<String, Asset> getAssetsForCreativeId(String creativeId);
	public void start();
	public void stop();
	public void reset();
	
}
