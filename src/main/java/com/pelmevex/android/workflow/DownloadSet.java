package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadSet implements Iterable<DownloadItem>
{
	/**
	 * Counts the assets still pending. add() resets it to the item count, so every item must be
	 * added before any fetch completes.
	 */
	final public AtomicInteger totalAssets = new AtomicInteger(0);
	final private AtomicBoolean failed = new AtomicBoolean(false);
	ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	final private Continuation success;
	final private Continuation failure;

	public DownloadSet(Continuation success, Continuation failure)
	{
		this.success = success;
		this.failure = failure;
	}
	
	public void add(DownloadItem item)
	{
		items.add(item);
		totalAssets.set(items.size()); 
	}
	
	/**
	 * Each successful fetch counts down. With 3 items, success runs on the third. A failed item
	 * never counts down, so after any failure success cannot run. failure runs once, on the first
	 * failed item, without waiting for the rest. An empty set never calls either continuation here.
	 */
	public void fetchDone(String url, String fileName, int rc)
	{
		if(rc == DownloadItem.RETURN_FETCH_FAILED) 
		{
			if(failed.getAndSet(true))
				return;

			Loggy.storage("fetch completed unsuccessfully.  proceeding failure.proceed() " + failure);

			failure.proceed();
		} else
		{
			int count = totalAssets.decrementAndGet();
			
			if(count == 0)
			{
				Loggy.storage("fetch completed successfully.  proceeding success.proceed() " + success);
				
				success.proceed();
			}
		}
	}
	
	@Override
	public Iterator<DownloadItem> iterator()
	{
		return items.iterator();
	}
	
	public boolean failed()
	{
		return failed.get();
	}
}
