/*
 * One asset to fetch, with a url, a target file and a fixed expected size; redirect starts null.
 * DownloadSet.fetchDone treats only RETURN_FETCH_FAILED as failure and any other code as success.
 */
package com.pelmevex.android.workflow;

public class DownloadItem
{
	public final static int RETURN_FETCH_OK = 0;
	public final static int RETURN_FETCH_FAILED = -1;
	
	public String url;
	public String file;
	public final long size;
	public String redirect;
	
	public DownloadItem(String url, String file, long size)
	{
		this.url = url;
		this.file = file;
		this.size = size;
		redirect = null;
	}
}
