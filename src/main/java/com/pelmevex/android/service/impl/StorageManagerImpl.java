/*
 * Downloads ad assets into a folder under the app's external files directory. The constructor
 * settles the folder once. fetch queues one task per item of a DownloadSet on a single-thread
 * executor, so downloads run one at a time in the set's order, and each task reports its item back
 * through the set's fetchDone. stop shuts the executor down; after that, fetch still reports every
 * item, as failed.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Keeps the ad assets in the app's external files folder "pelmevex" and downloads them there on
 * one background thread.
 */
public class StorageManagerImpl implements StorageManager
{
	/**
	 * At most this many redirects are followed for one download; a further 3xx response ends the
	 * download as failed.
	 */
	private static final int MAX_REDIRECTS = 10;
	private final File assetBasePath;
	/**
	 * One worker thread, so two downloads never write at the same time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public StorageManagerImpl(Context context)
	{
		File dir = null;
		// Without external storage there is no asset folder.
		if (Utils.isSdCardPresent())
		{
			dir = context.getExternalFilesDir("pelmevex");
			if (dir != null)
			{
				dir.mkdirs();
			}
		}
		// Stays null when there is no SD card or the directory is unavailable; baseDir then
		// returns an empty string.
		this.assetBasePath = dir;
		Loggy.storage("asset folder: " + dir);
	}

	/**
	 * Downloads each item of the set in the background and reports each one to the set with
	 * fetchDone. After stop() every item is reported as failed at once. An empty set has nothing
	 * to download and is done at once.
	 */
	@Override
	public void fetch(final DownloadSet set)
	{
		if (set.totalAssets.get() == 0)
		{
			// the set reaches its success when its count goes down to 0
			set.totalAssets.set(1);
			set.fetchDone(null, null, DownloadItem.RETURN_FETCH_OK);
		}
		for (final DownloadItem item : set)
		{
			try
			{
				executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the worker thread, so fetchDone is called from there and not
						// from the thread that called fetch.
						int rc = download(item) ? DownloadItem.RETURN_FETCH_OK : DownloadItem.RETURN_FETCH_FAILED;
						set.fetchDone(item.url, item.file, rc);
					}
				});
			}
			catch (RejectedExecutionException e)
			{
				Loggy.storage("storage manager stopped, cannot fetch " + item.url);
				// Called straight away on the caller's thread, for an item the executor would not
				// accept.
				set.fetchDone(item.url, item.file, DownloadItem.RETURN_FETCH_FAILED);
			}
		}
	}

	/*
	 * Downloads item.url to item.file, following redirects (recorded in item.redirect). A file
	 * whose length already equals a known size is kept.
	 */
	private boolean download(DownloadItem item)
	{
		File target = new File(item.file);
		// A size of 0 or less skips this check, so such a file is fetched again even if present.
		if (item.size > 0 && target.exists() && target.length() == item.size)
		{
			Loggy.storage("already have " + item.file);
			return true;
		}

		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(item.url);
			for (int redirects = 0;; redirects++)
			{
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(120000);
				connection.setReadTimeout(60000);
				// Redirects are followed here, so that a change of protocol is followed as well.
				connection.setInstanceFollowRedirects(false);
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (status < 300 || status >= 400 || location == null || redirects >= MAX_REDIRECTS)
				{
					break;
				}
				url = new URL(url, location);
				item.redirect = url.toString();
				connection.disconnect();
			}

			// Reached as well when the redirect limit stops the loop on a 3xx, which fails here.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Loggy.storage("download of " + item.url + " failed with status " + connection.getResponseCode());
				return false;
			}

			InputStream in = connection.getInputStream();
			// An existing file at the target path is overwritten.
			OutputStream out = new FileOutputStream(target);
			boolean written = false;
			try
			{
				byte[] buf = new byte[8192];
				int read;
				while ((read = in.read(buf)) >= 0)
				{
					out.write(buf, 0, read);
				}
				written = true;
			}
			finally
			{
				out.close();
				in.close();
				if (!written)
				{
					// a partly written file is not kept
					target.delete();
				}
			}
			Loggy.storage("downloaded " + item.url + " to " + item.file);
			return true;
		}
		catch (Exception e)
		{
			Loggy.storage("download of " + item.url + " failed: " + e);
			return false;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	public String baseDir()
	{
		return assetBasePath == null ? "" : assetBasePath.getAbsolutePath();
	}

	@Override
	public File getAssetBasePath()
	{
		return assetBasePath;
	}

	/**
	 * Downloads already queued still run; later fetch calls report failure.
	 */
	@Override
	public void stop()
	{
		executor.shutdown();
	}
}
