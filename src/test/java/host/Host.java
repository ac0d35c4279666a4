package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	public Host()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs what is pending until nothing is. */
	public void step() throws Exception
	{
		ShadowApplication shadow = shadowOf(app);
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
			step();
			if (condition.call())
				return;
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
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null)
		{
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
