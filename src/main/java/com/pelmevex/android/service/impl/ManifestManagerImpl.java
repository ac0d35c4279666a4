/*
 * Keeps an ad-serving manifest current by POSTing a request to a configured server on a dedicated
 * low-priority looper thread, storing each new manifest in the app-private "pelmevex" directory
 * with Java serialization. start() loads any stored manifest, then posts a fetch task, and each
 * task posts the next one: after a usable response it waits the manifest TTL, and after failures
 * it backs off 20 seconds more per attempt. fetchNewManifest sends the stored ETag as
 * If-None-Match and returns currentManifest itself for 304 and for recent 404/5xx, so the task
 * tells reused from new manifests by identity. The server URI, app id and ad source manager are
 * set before start().
 */
package com.pelmevex.android.service.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.ManifestRequest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.trackers.TrackerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestManagerImpl implements ManifestManager
{
	/**
	 * Retry delays grow linearly from this value: the third consecutive failure waits 3 * 20000 =
	 * 60000 ms.
	 */
	private static final int QUICK_RETRY_INTERVAL = 1000 * 20;
	/**
	 * attempts is incremented before this check, so at most 999 retries are posted before fetching
	 * gives up.
	 */
	private static final int MAX_RETRY_ATTEMPTS = 1000;
	/**
	 * Shared by both getInstance methods; reset() and stop() clear it so the next
	 * getInstance(context) builds a fresh instance.
	 */
	private static ManifestManagerImpl singleton = null;
	private static String MBX_SESSION_ID = "MBX-Session";
	private static String IF_NONE_MATCH = "If-None-Match";
	private static String ETAG = "ETag";
	static boolean DFPTEST = false;
	private final ManifestRequest request;
	private final Context context;
	private String serverURI;
	/**
	 * Starts as an empty Manifest and is only ever replaced by non-null manifests, so getETag and
	 * getTTL can be called on it without a null check.
	 */
	private Manifest currentManifest = new Manifest();
	/**
	 * started stops start() from creating a second looper thread; deviceInitialized makes
	 * "device-initialized" fire once per start/stop cycle.
	 */
	final AtomicBoolean started = new AtomicBoolean(false);
	final AtomicBoolean deviceInitialized = new AtomicBoolean(false);
	/**
	 * Assigned inside looperThread once it runs, so tasks posted through it run on that thread.
	 */
	private Handler handler;
	private Thread looperThread;
	private File assetBasePath;
	private AdSourceManager adSourceManager;
	/**
	 * Set by fetchNewManifest; when true, a null result from it means a 404/5xx response that
	 * should be retried quickly.
	 */
	private boolean is404 = false;
	/**
	 * attempts counts offline and exception failures, attempts404 counts 404/5xx retries; both go
	 * back to zero after a usable response.
	 */
	private int attempts = 0;
	private int attempts404 = 0;
	private final int MAX_ATTEMPTS_404 = 5;

	public ManifestManagerImpl(Context context)
	{
		super();
		this.request = new ManifestRequest(context);
		this.context = context;
		this.attempts = 0;
	}

	@Override
	public void reset()
	{
		// With the stored file gone and the singleton dropped, the next instance starts from an
		// empty manifest and sends no If-None-Match; this instance's looper keeps running.
		File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File f = new File(base, "pelmevex.manifest.current");
		if (f.exists())
		{
			f.delete();
			Loggy.manifest("manifest deleted");
		}
		singleton = null;
	}

	@Override
	public void setServerURI(String uri)
	{
		this.serverURI = uri;
		Loggy.manifest("server uri set to: " + uri);
	}

	/**
	 * Gets the singleton instance of the manifest manager
	 * 
	 * @param context
	 *            the context for the manifest manager
	 * @return the manifest manager singleton
	 */
	public synchronized static ManifestManager getInstance(Context context)
	{
		// Only the context passed on the first call is kept; later contexts are ignored until the
		// singleton is cleared.
		if (ManifestManagerImpl.singleton == null)
		{
			ManifestManagerImpl.singleton = new ManifestManagerImpl(context);
		}
		return ManifestManagerImpl.singleton;
	}

	/**
	 * Gets the singleton instance of the manifest manager
	 * 
	 * @return the manifest manager singleton, or null if none was created
	 */
	public synchronized static ManifestManager getInstance()
	{
		return ManifestManagerImpl.singleton;
	}

	/*
	 * Writes the manifest to a new manifest file, which will be renamed to
	 * be the current manifest file after successful completion
	 */
	private void saveNewManifestFile(Manifest manifest) throws FileNotFoundException, IOException
	{
		// Written under a separate name so a failed write leaves the current file intact until
		// changeNewManifestFileToCurrent renames it.
		File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File f = new File(base, "pelmevex.manifest.new");

		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		out.writeObject(manifest);
		out.close();
	}

	/*
	 * determines whether we have a current manifest file to load
	 */
	private boolean haveCurrentManifestFile()
	{
		File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File f = new File(base, "pelmevex.manifest.current");
		return f.exists();
	}

	/*
	 * loads the current manifest file if it exists
	 */
	private Manifest loadManifestFile() throws Throwable
	{
		File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File f = new File(base, "pelmevex.manifest.current");

		ObjectInputStream in = null;
		try
		{
			// When the file is missing or the stream fails to open, in is still null and the close
			// in finally throws, which is swallowed there.
			if (!f.exists())
			{
				return null;
			}

			in = new ObjectInputStream(new FileInputStream(f));
			return (Manifest) in.readObject();
		}
		catch (Throwable t)
		{
			// if we fail, remove the file so that it is downloaded again
			f.delete();
			// Rethrown so start() logs it and carries on with the empty manifest.
			throw t;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Throwable t)
			{
				// ignore
			}
		}
	}

	/*
	 * performs reconciliation between set of local files and new specification
	 * file.
	 */
	private void reconcileAssetDifferences()
	{
		// Deletes every file in the asset directory whose name is not an asset id defined by
		// currentManifest, so it must run after currentManifest is replaced; a file named "42"
		// survives only if isAssetDefined("42").
		if (assetBasePath != null && assetBasePath.exists())
		{
			Loggy.manifest("reconciling assets in base path: " + assetBasePath);

			File[] files = assetBasePath.listFiles();
			if (files != null && files.length > 0)
			{
				for (File f : files)
				{
					String assetId = extractIdFromName(f);
					if (assetId == null || "pelmevex.manifest.current".equals(assetId)
							|| "pelmevex.manifest.new".equals(assetId))
					{
						continue;
					}

					if (!currentManifest.isAssetDefined(assetId))
					{
						f.delete();
					}
				}
			}
		}
	}

	/*
	 * extracts the asset id from the name of the file
	 */
	private String extractIdFromName(File f)
	{
		return f.getName();
	}

	/*
	 * marks the new manifest file as current
	 */
	private void changeNewManifestFileToCurrent()
	{
		File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File newF = new File(base, "pelmevex.manifest.new");
		File currentF = new File(base, "pelmevex.manifest.current");

		// On failure the old current file stays on disk while the caller still adopts the new
		// manifest in memory.
		if (!newF.renameTo(currentF))
		{
			Loggy.manifest("problem encountered attempting to rename new manifest to current");
		}
	}

	/*
	 * creates the fetch task that will be processed on the looper thread
	 */
	private Runnable createFetchTask()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Offline: the retry waits attempts * 20 s; once attempts reaches 1000 no task is
				// posted and fetching stops, reporting an error only if the device never
				// initialized.
				if (isNetworkConnected() == false)
				{
					attempts++;
					Loggy.manifest("internet unavailable. will retry in "
							+ attempts * QUICK_RETRY_INTERVAL / (float) 1000 + " seconds");
					if (attempts < MAX_RETRY_ATTEMPTS)
					{
						handler.postDelayed(createFetchTask(), attempts * QUICK_RETRY_INTERVAL);
					}
					else
					{
						if (deviceInitialized.get() == false)
						{
							PelmeVexService.instance.notifyError(100,
									"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						}
					}
				}
				else
				{
					Manifest manifest = null;
					long servicefetch = System.currentTimeMillis();
					try
					{
						// serverURI may hold the string "null" when no server was configured
						if (!serverURI.contentEquals("null")) {
							manifest = fetchNewManifest();
							servicefetch = System.currentTimeMillis() - servicefetch;
							Loggy.manifest("retrieved new manifest in " + servicefetch / (float) 1000 + "  seconds");
							// Null here comes from a 404/5xx: up to five quick retries wait 20,
							// 40, 60, 80 and 100 s, returning early so counters stay and no
							// TTL-based task is posted.
							if (manifest == null)
							{
								if (is404 == true && attempts404 < MAX_ATTEMPTS_404)
								{
									attempts404++;
									Loggy.manifest("Request Failed."
											+ "Please ensure that you have entered correct base url and app id, if correct ignore. "
											+ "the service will make another request. " + "The request will retry in "
											+ attempts404 * QUICK_RETRY_INTERVAL / (float) 1000 + " seconds");
									handler.postDelayed(createFetchTask(), attempts404 * QUICK_RETRY_INTERVAL);
									return;
								}
								else
								{
									// Falls through to the TTL reschedule with currentManifest
									// unchanged.
									Loggy.manifest("fetch new manifest returned null... keeping current version...");
								}
							}
							else if (manifest.getAdSource() == null)
							{
								// A manifest without an ad source still initializes the device and
								// sets the next poll, and the finally block makes it
								// currentManifest although it is never saved.
								Loggy.manifest("invalid manifest received... ad_source null");
								// TODO: Test cases for this scenario.
								PelmeVexService.instance.notifyError(100,
										"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
								PelmeVexService.instance.notify("engine-started", new Bundle());
								if (false == deviceInitialized.getAndSet(true))
								{
									PelmeVexService.setHasInit();
									PelmeVexService.instance.notify("device-initialized", new Bundle());
								}
								attempts = 0;
								attempts404 = 0;
								// backing off after success
								handler.postDelayed(createFetchTask(), manifest.getTTL() * 1000L);
								return;
							}
							else
							{
								adSourceManager.setAdSourceProperties(manifest.getAdSource());

								// Identity test: for 304 or a recent 404/5xx fetchNewManifest
								// returns this same object, so only freshly parsed manifests are
								// saved, tracked as "ext" and reconciled.
								if (manifest != currentManifest)
								{
									/*
									 * The manifest is written to a new file
									 * first and then renamed to the current
									 * file.
									 */
									saveNewManifestFile(manifest);
									changeNewManifestFileToCurrent();

									Loggy.manifest("successfully committed creative manifest file");

									// Assigned before reconcileAssetDifferences, which checks
									// files against currentManifest.
									currentManifest = manifest;
									TrackerManager.getInstance().postEvent("OnInit", "", null);
									TrackerManager.getInstance().postEvent("OnManifestLoaded", "ext", null);
									TrackerManager.getInstance().postEvent("OnTargeting", "", null);
									reconcileAssetDifferences();
								}
								else
								{
									TrackerManager.getInstance().postEvent("OnInit", "", null);
									TrackerManager.getInstance().postEvent("OnManifestLoaded", "304", null);
									TrackerManager.getInstance().postEvent("OnTargeting", "", null);
								}

								// TODO Should this only first time in, or every
								// time?
								if (false == deviceInitialized.getAndSet(true))
								{
									PelmeVexService.setHasInit();
									PelmeVexService.instance.notify("device-initialized", new Bundle());
								}

							}
						} else {
							// A "null" server URI ends fetching: no task is posted, and the device
							// is marked initialized so waiting callers proceed.
							PelmeVexService.instance.notifyError(100,
									"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
							PelmeVexService.instance.notify("engine-started", new Bundle());
							if (false == deviceInitialized.getAndSet(true))
							{
								PelmeVexService.setHasInit();
								PelmeVexService.instance.notify("device-initialized", new Bundle());
							}
							return;
						}
						// Reached after a usable or kept manifest; the next poll waits the TTL of
						// whichever manifest is current.
						attempts = 0;
						attempts404 = 0;
						// backing off after success
						handler.postDelayed(createFetchTask(), currentManifest.getTTL() * 1000L);
					}
					catch (IllegalStateException ils)
					{
						// This branch and the URISyntaxException branch post no further task, so
						// fetching stops until stop() and start().
						Loggy.manifest("Malformed url", ils);
						PelmeVexService.instance.notifyError(100,
								"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						PelmeVexService.instance.notify("engine-started", new Bundle());
						if (false == deviceInitialized.getAndSet(true))
						{
							PelmeVexService.setHasInit();
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						}
					}
					catch (URISyntaxException e)
					{
						Loggy.manifest("URI Syntax", e);
						PelmeVexService.instance.notifyError(100,
								"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						PelmeVexService.instance.notify("engine-started", new Bundle());
						if (false == deviceInitialized.getAndSet(true))
						{
							PelmeVexService.setHasInit();
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						}
					}
					catch (Throwable t)
					{
						// Same linear backoff as the offline path, but giving up here also calls
						// setHasInit.
						attempts++;
						Loggy.manifest(
								"problem encountered attempting fetch.  we will retry in " + attempts
										* QUICK_RETRY_INTERVAL / (float) 1000 + " seconds", t);
						if (attempts < MAX_RETRY_ATTEMPTS)
						{
							handler.postDelayed(createFetchTask(), attempts * QUICK_RETRY_INTERVAL);
						}
						else
						{
							if (deviceInitialized.get() == false)
							{
								PelmeVexService.setHasInit();
								PelmeVexService.instance.notifyError(100,
										"Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
							}
						}
					}
					finally
					{
						// Runs on every exit, including early returns and exceptions after the
						// fetch, so a parsed manifest becomes current even when saving it failed.
						currentManifest = manifest != null ? manifest : currentManifest;
					}
				}
			}
		};
	}

	private boolean isGzipped(HttpResponse response)
	{
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// Only the first Content-Encoding header is compared, case-insensitively and whole; a
		// value such as "gzip, deflate" matches neither check and the body is read raw.
		return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");
	}

	private boolean isDeflated(HttpResponse response)
	{
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		return contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate");
	}

	public void configureTrackerManager(JSONObject json)
	{
		try
		{
			// If "trackers" is missing or configure throws, setConfiguredInstance is not reached
			// and the earlier configured instance stays.
			JSONArray trackers = json.getJSONArray("trackers");
			TrackerManager tm = TrackerManager.newInstance();
			tm.configure(trackers);
			TrackerManager.setConfiguredInstance(tm);
		}
		catch (Exception e)
		{
			Loggy.log("TRACKERS", "problem encountered configuring tracker manager", e);
		}

	}

	/**
	 * Initiates the manifest fetch process and returns the manifest if fetching
	 * was a success or 304 response
	 * 
	 * @return the created manifest, the current manifest if it was not
	 *         modified according to etag in request, or null on a failed
	 *         request that should be retried
	 * @throws Throwable
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public Manifest fetchNewManifest() throws Throwable
	{

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 120000;
		// 120 s to connect, then 60 s of allowed silence while reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost();

		post.setHeader("Accept", "application/json; charset=UTF-8");
		post.setHeader("Accept-Encoding", "gzip, deflate");
		post.setHeader("Accept-Language", "en-US,en;q=0.8");
		post.setHeader("User-Agent", PelmeVexService.getUserAgent());

		String etag = currentManifest.getETag();

		if (etag != null)
		{
			// Lets the server answer 304 when the manifest is unchanged.
			post.setHeader(IF_NONE_MATCH, etag);
		}

		post.setURI(new URI(serverURI));
		StringEntity se = new StringEntity(getPostData());
		post.setEntity(se);

		HttpResponse response = httpclient.execute(post);
		// Read before the status checks; with several ETag headers the last one wins.
		Header etagHeader = response.getLastHeader(ETAG);
		
		// Runs for every response, including 304 and error statuses, replacing the service's
		// address each time.
		setGeoLocation(response);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
		{
			Loggy.manifest("manifest not modified - returning current...");
			is404 = false;
			return currentManifest;
		}
		else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND
				|| response.getStatusLine().getStatusCode() >= 500)
		{
			// 404 or any 5xx: a stored file modified less than 1800000 ms (30 min) ago keeps
			// currentManifest; otherwise null asks for a quick retry while attempts404 < 5.
			File base = context.getDir("pelmevex", Context.MODE_PRIVATE);
			File f = new File(base, "pelmevex.manifest.current");
			if (f.exists())
			{
				// a stored manifest younger than thirty minutes is kept
				if (System.currentTimeMillis() - f.lastModified() < 1800000)
				{
					is404 = false;
					return currentManifest;
				}
				else if (attempts404 < MAX_ATTEMPTS_404)
				{
					is404 = true;
					return null;
				}
			}
			else if (attempts404 < MAX_ATTEMPTS_404)
			{
				is404 = true;
				return null;
			}
		}
		// Reached for other statuses and for 404/5xx once quick retries are used up; a body that
		// is not valid JSON throws and goes to the generic retry path.
		is404 = false;
		HttpEntity entity = response.getEntity();
		InputStream in = null;

		if (isGzipped(response))
		{
			in = new GZIPInputStream(entity.getContent());
		}
		else if (isDeflated(response))
		{
			in = new InflaterInputStream(entity.getContent());
		}
		else
		{
			in = entity.getContent();
		}
		Loggy.manifest("using server manifest");
		// InputStreamReader uses the platform default charset; the loop copies 4096-char chunks
		// until read returns -1.
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		StringWriter sw = new StringWriter();
		char[] buf = new char[4096];
		int read = rd.read(buf);

		while (read >= 0)
		{
			sw.write(buf, 0, read);
			read = rd.read(buf);
		}
		rd.close();

		String manifest = sw.toString();
		Loggy.manifest("retrieved manifest - " + manifest);
		Manifest newManifest = new Manifest();
		JSONObject jo = new JSONObject(manifest);
		newManifest.read(jo);
		if (null != etagHeader)
		{
			// Stored on the new manifest so the next request can send it back as If-None-Match.
			newManifest.setETag(etagHeader.getValue());
		}
		configureTrackerManager(jo);
		return newManifest;
	}

	private String getPostData()
	{
		if (currentManifest != null)
		{
			// currentManifest is never null here, so the session id is refreshed before every
			// request.
			request.setSessionId(PelmeVexService.getSessionId());
		}
		Loggy.manifest("getPostData - data =" + request.toString());

		return request.toString();
	}

	public Manifest getCurrentManifest()
	{
		return currentManifest;
	}

	@Override
	public void stop()
	{

		started.set(false);
		deviceInitialized.set(false);
		// Drops pending fetch tasks; quitting the looper then lets the thread's loop() return.
		handler.removeCallbacksAndMessages(null);
		// ends the looper thread; a later start() makes a new one
		handler.getLooper().quit();
		// getInstance() returns null after this until getInstance(context) creates a new instance.
		singleton = null;
		attempts = 0;
		attempts404 = 0;

	}

	@Override
	public void start()
	{
		// compareAndSet lets only one of several concurrent start calls create the thread.
		if (started.compareAndSet(false, true))
		{
			this.looperThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Must precede new Handler() so the handler binds to this thread's looper.
					Looper.prepare();
					handler = new Handler();
					Manifest manifest = null;
					if (haveCurrentManifestFile())
					{
						try
						{
							manifest = loadManifestFile();
							// If loading succeeds but this call throws, manifest is already set
							// and still becomes current below.
							adSourceManager.setAdSourceProperties(manifest.getAdSource());
						}
						catch (Throwable t)
						{
							Loggy.manifest("problem encountered loading stored manifest file", t);
						}
					}
					if (manifest != null)
					{
						currentManifest = manifest;
						Loggy.manifest("persisted current manifest file read...");

					}
					else
					{
						Loggy.manifest("no former manifest to load or could not be read");
					}

					/*
					 * manifest fetching runs as tasks posted to this thread's
					 * looper; each task schedules the next one
					 */
					handler.post(createFetchTask());
					Looper.loop();
				}
			});
			// Daemon so it does not keep the process alive; minimum priority as background work.
			this.looperThread.setDaemon(true);
			this.looperThread.setPriority(Thread.MIN_PRIORITY);
			this.looperThread.start();
		}
	}

	private void setGeoLocation(HttpResponse response)
	{
		Address address = new Address();
		address.parseHeaders(response);
		PelmeVexService.setAddress(address);
	}

	@Override
	public void setAppId(String appId)
	{
		request.setApplicationId(appId);
		Loggy.manifest("app id set to: " + appId);
	}

	@Override
	public void setAssetBasePath(File path)
	{
		this.assetBasePath = path;
	}

	@Override
	public void setAdSourceManager(AdSourceManager manager)
	{
		this.adSourceManager = manager;
	}

	@Override
	public Map<String, Asset> getAssetsForCreativeId(String adId)
	{
		try
		{
			// Long.decode also accepts hex and octal forms, so "0x10" looks up creative 16;
			// malformed ids and unknown creatives both return null.
			Long creativeId = Long.decode(adId);
			Creative c = currentManifest.getCreative(creativeId);
			if (c == null)
			{
				Loggy.manifest("could not find creative with id " + creativeId + " in manifest");
			}
			else
			{
				return c.getAssets(currentManifest);
			}
		}
		catch (NumberFormatException nfe)
		{
			Loggy.manifest("invalid id format", nfe);
		}
		return null;
	}

	public boolean isNetworkConnected()
	{
		// Only reports whether the active network claims a connection, not whether the server is
		// reachable.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	@Override
	public Manifest getManifest()
	{
		return this.currentManifest;
	}
}
