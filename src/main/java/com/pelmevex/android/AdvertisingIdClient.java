/*
 * Binds to the Google Play services advertising id service and waits on the calling thread for its
 * binder. It then reads the id and the limit-ad-tracking flag with two raw binder transactions.
 * The binding is always released in finally, whether the reads succeed or throw.
 */
package com.pelmevex.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Reads the advertising id and its limit-ad-tracking flag from Google Play services over its binder.
public class AdvertisingIdClient
{
	public static final class AdInfo
	{
		private final String id;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String id, boolean limitAdTrackingEnabled)
		{
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() { return id; }
		public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
	}

	// Waits up to ten seconds for the service, so it must not run on the main thread.
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception
	{
		// The check compares loopers, so a background thread without a looper, where myLooper is
		// null, passes.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");
		// throws NameNotFoundException when the Play Store is not installed
		context.getPackageManager().getPackageInfo("com.android.vending", 0);

		// With capacity one, the first binder is kept; offer never blocks the main thread that
		// delivers the callback and simply drops any later binder.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) { binders.offer(service); }
			@Override
			public void onServiceDisconnected(ComponentName name) { }
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// A false return throws before the try, so unbindService is not reached on this path.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Google Play services connection failed");
		try
		{
			// Null after ten seconds means the service never connected, which is reported as an
			// IOException.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null)
				throw new IOException("Google Play services did not answer");
			// Each reply parcel is recycled after its single read; call has already recycled the
			// request parcel.
			Parcel reply = call(binder, 1);
			String id = reply.readString();
			reply.recycle();
			reply = call(binder, 2);
			// Any non-zero int reads as true.
			boolean limited = reply.readInt() != 0;
			reply.recycle();
			return new AdInfo(id, limited);
		}
		finally
		{
			context.unbindService(connection);
		}
	}

	// Transaction 1 reads the id; transaction 2, with the argument true, reads the flag.
	private static Parcel call(IBinder binder, int code) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		if (code == 2)
			data.writeInt(1);
		binder.transact(code, data, reply, 0);
		// The request parcel is no longer needed once transact returns.
		data.recycle();
		// readException rethrows any exception the service wrote into the reply before a value is
		// read from it.
		reply.readException();
		return reply;
	}
}
