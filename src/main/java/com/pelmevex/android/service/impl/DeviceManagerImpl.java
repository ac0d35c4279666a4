/*
 * Hands out the managers the service uses. getInstance keeps one object per service, compared by
 * reference. That object creates its storage manager and ad source manager on first request and
 * keeps them, while the manifest manager is fetched from ManifestManagerImpl on each call. The
 * lazy getters are synchronized on the instance, so two threads asking at once still share one
 * manager.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

/**
 * The service's managers: one storage manager and one ad source manager per instance, and the
 * shared manifest manager.
 */
public class DeviceManagerImpl implements DeviceManager
{
	/**
	 * Replaced whenever getInstance is called with a different service object, which drops the
	 * managers the old instance had made.
	 */
	private static DeviceManagerImpl instance = null;
	private final PelmeVexService service;
	private StorageManager storageManager;
	private AdSourceManager adSourceManager;

	private DeviceManagerImpl(PelmeVexService service)
	{
		this.service = service;
	}

	/**
	 * Returns the instance for this service, replacing one made for another service.
	 */
	public synchronized static DeviceManager getInstance(PelmeVexService service)
	{
		if (instance == null || instance.service != service)
		{
			instance = new DeviceManagerImpl(service);
		}
		return instance;
	}

	@Override
	public String getDeviceId()
	{
		return PelmeVexService.getDeviceId_2();
	}

	@Override
	public synchronized StorageManager getStorageManager()
	{
		if (storageManager == null)
		{
			storageManager = new StorageManagerImpl(service);
		}
		return storageManager;
	}

	@Override
	public ManifestManager getManifestManager()
	{
		return ManifestManagerImpl.getInstance(service);
	}

	@Override
	public synchronized AdSourceManager getAdSourceManager()
	{
		if (adSourceManager == null)
		{
			adSourceManager = new AdSourceManagerImpl();
		}
		return adSourceManager;
	}
}
