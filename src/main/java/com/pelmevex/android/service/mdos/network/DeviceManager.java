/*
 * Adds access to the device id and to the storage, manifest and ad source managers on top of
 * DeviceManagerLocal.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.DeviceManagerLocal;

public interface DeviceManager extends DeviceManagerLocal {
    abstract String getDeviceId();
    abstract StorageManager getStorageManager();
    abstract ManifestManager getManifestManager();
    abstract AdSourceManager getAdSourceManager();
}
