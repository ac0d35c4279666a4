/*
 * Fetches a DownloadSet, reports its base directory and asset base path, and can be stopped.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;

public interface StorageManager {


    abstract void fetch(DownloadSet set);
    abstract String baseDir();
    abstract File getAssetBasePath();
    abstract void stop();

}
