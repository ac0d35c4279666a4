/*
 * Drives the SDK under Robolectric for tests: the constructor resets the SDK's statics and
 * attaches the shared AdServer, start() initializes the SDK with a recording listener, and tests
 * then wait on recorded events or server requests. Every wait loops through step(), which plays
 * the system's part by delivering started services, launching started activities, destroying
 * self-stopped services and idling the main looper. Listener calls and broadcasts end up as
 * strings in one shared events list.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import adserver.AdServer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import br.com.draderex.love.R;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part under Robolectric: started services go to one controller per class,
 * started activities are set up, a service that stopped itself is destroyed, and the main looper
 * runs what was posted. The device has external storage.
 */
public class Host
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * One controller per service class, so a second start of a running service reaches the same
	 * instance, as on a device; start ids count across all of them from 1.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	public final AdServer server;
	/**
	 * Copy-on-write list, so proxy callbacks and broadcasts can add from other threads while await
	 * polls it, without a lock.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * A device with external storage, the SDK's statics as on a fresh start, and the stand-in ad
	 * server on the port of the app's server_url setting.
	 */
	public Host() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Done before the server or SDK is touched, so nothing an earlier test left in the shared
		// class loader is seen.
		resetStatics();
		// AdServer.start keeps one server for the whole JVM and ignores the port after the first
		// call; clear() drops the previous test's requests and turns deflateManifest off.
		server = AdServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
		server.clear();
	}

	/** The server URL the app's setting gives. */
	public String serverUrl()
	{
		return app.getString(R.string.server_url);
	}

	/** Initializes the SDK for the app and resumes, as an app does, then waits until it has started. */
	public void start(String appId) throws Exception
	{
		PelmevexAPI.getInstance().initialize(app, serverUrl(), appId, listener());
		PelmevexAPI.getInstance().onResume(app);
		// Matches a call onStarted(x) whose x prints as started, which the recorder stores as
		// "onStarted started".
		awaitEvent("onStarted started");
	}

	/** The app's listener, recording each callback as "name zone". */
	public IAdEventsListener listener()
	{
		return recorder(IAdEventsListener.class);
	}

	/** An implementation of the listener interface that records each call as "name firstArgument". */
	public <T> T recorder(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// These three are answered here and never recorded; identity equality lets the
				// proxy work as a map key.
				if (method.getName().equals("equals"))
					return proxy == args[0];
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("toString"))
					return type.getSimpleName();
				// Example: m(state) whose zone is top is stored as "m top", m("abc") as "m abc",
				// and a call with no arguments as just "m".
				Object first = args == null ? null : args[0] instanceof AdState ? ((AdState) args[0]).getZone() : args[0];
				events.add(method.getName() + (first == null ? "" : " " + first));
				return null;
			}
		}));
	}

	/** Records the SDK's broadcasts as "action" ("error CODE" for errors). */
	public void recordBroadcasts()
	{
		PelmeVexService.registerBroadcastReceiver(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				events.add(intent.getAction() + ("error".equals(intent.getAction()) ? " " + intent.getIntExtra("error-code", 0) : ""));
			}
		});
	}

	public List<String> events()
	{
		return events;
	}

	/** Waits for the listener callback. */
	public void awaitEvent(final String event) throws Exception
	{
		await(event, new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return events.contains(event);
			}
		});
	}

	/** The first recorded request whose URI starts with this. */
	public AdServer.Request request(String prefix)
	{
		// Server order is arrival order, so this is the earliest match; null when none matches.
		for (AdServer.Request request : server.requests())
			if (request.uri.startsWith(prefix))
				return request;
		return null;
	}

	/** The recorded requests whose URI starts with this. */
	public List<String> hits(String prefix)
	{
		List<String> hits = new ArrayList<String>();
		for (AdServer.Request request : server.requests())
			if (request.uri.startsWith(prefix))
				hits.add(request.uri);
		return hits;
	}

	/** Waits for a tracker GET of the event and gives its URI. */
	public String awaitTracker(final String event) throws Exception
	{
		// The trailing & keeps event load from matching e=loaded, since the event must end the
		// parameter.
		final String prefix = "/track/apptrak?e=" + event + "&";
		await("tracker " + event, new Callable<Boolean>() {
			@Override
			public Boolean call()
			{
				return !hits(prefix).isEmpty();
			}
		});
		return hits(prefix).get(0);
	}

	/**
	 * The SDK keeps its state in statics, which outlive a test in Robolectric's class loader: a
	 * new test starts them as a new process would.
	 */
	private static void resetStatics() throws Exception
	{
		// Stopped before its singleton field is nulled below, while getInstance() can still reach
		// it.
		if (ManifestManagerImpl.getInstance() != null)
			ManifestManagerImpl.getInstance().stop();
		PelmeVexService.removeAll();
		// Private fields found by name through reflection: renaming one in the SDK makes field()
		// throw NoSuchFieldException in every test's constructor.
		for (String name : new String[] { "adStateListenerMap", "initListenerMap", "startedListenerMap" })
			((Map<?, ?>) field(PelmeVexService.class, name).get(null)).clear();
		field(PelmeVexService.class, "instance").set(null, null);
		field(PelmevexAPI.class, "singleton").set(null, null);
		field(PelmeVex.class, "serviceListener").set(null, null);
		field(ManifestManagerImpl.class, "singleton").set(null, null);
		field(TrackerManager.class, "singleton").set(null, null);
		field(OfflineMetrics.class, "instance").set(null, null);
		// A fresh LocalBroadcastManager drops receivers that earlier tests registered, so they get
		// nothing from this test.
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		Macros.getInstance().macros.clear();
		Loggy.Enabled = false;
	}

	public static Field field(Class<?> cls, String name) throws Exception
	{
		// getDeclaredField looks only at cls itself, not its superclasses; null as target works in
		// resetStatics because those fields are static.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Runs what is pending until nothing is. */
	public void step() throws Exception
	{
		ShadowApplication shadow = shadowOf(app);
		// The loop ends after a pass that found no started service, no started activity and no
		// self-stopped service, since handling any of them may queue more.
		boolean busy = true;
		while (busy)
		{
			busy = false;
			Intent intent;
			while ((intent = shadow.getNextStartedService()) != null)
			{
				deliver(intent);
				busy = true;
			}
			while ((intent = shadow.getNextStartedActivity()) != null)
			{
				if (intent.getComponent() != null)
				{
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					activities.add(Robolectric.buildActivity(cls, intent).setup().get());
				}
				busy = true;
			}
			// Iterates a copy because services.remove during iteration of the key set would throw
			// ConcurrentModificationException.
			for (Class<?> cls : new ArrayList<Class<?>>(services.keySet()))
			{
				if (shadowOf(services.get(cls).get()).isStoppedBySelf())
				{
					services.remove(cls).destroy();
					busy = true;
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Steps until the condition holds; fails after the timeout. */
	public void await(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			// A step always runs before the first check, so pending work is done even when the
			// condition already holds.
			step();
			if (condition.call())
				return;
			// The deadline is checked after the condition, so work that completes in the last step
			// still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	public void await(String what, Callable<Boolean> condition) throws Exception
	{
		await(what, condition, 10000);
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> controller = services.get(cls);
		return controller == null ? null : (T) controller.get();
	}

	private void deliver(Intent intent) throws Exception
	{
		// The intent must name a component; an implicit service intent fails here with
		// NullPointerException.
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null)
		{
			// Created once, on first start; later starts only run onStartCommand with the new
			// intent.
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		// Flags 0 and a fresh start id, e.g. the third start in this Host gets 3.
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
