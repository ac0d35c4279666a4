/*
 * Wraps a StackifyLoggerThread behind static methods. getInstance creates the single SMBlog, which
 * turns logging on and starts that thread. After that, writeLog and writeLogWithException pass
 * messages to the thread while logging is on. sendToStackify works on its own: it posts a
 * key/value pair straight over HTTP, or writes it to the Android log in test mode. The thread and
 * the flags are static and shared by all callers, so getInstance must run before logging is
 * enabled or used.
 */
package com.pelmevex.android.workflow;

import android.util.Log;

import com.pelmevex.android.trackers.StackifyLoggerThread;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SMBlog {

	//meant as a singleton wrapper to  Stackify 
	private static boolean loggingOn;
	private  static SMBlog instance = null;
	private static final String HostUrl = "http://logger.example/logger";
	private static boolean testMode;
	static StackifyLoggerThread stackifyLoggerThread;
	public static boolean isLoggingOn() {
		return loggingOn;
	}

	public static void setLoggingOn(boolean loggingOn) {
		SMBlog.loggingOn = loggingOn;
	}

	/**
	 * Creates the instance lazily on the first call. Until then stackifyLoggerThread is null and
	 * loggingOn keeps its default of false.
	 */
	public static SMBlog getInstance(){
		if (instance ==null){
			instance = new SMBlog();
		}
		
		return instance;
	}
	
	/**
	 * Runs once, from getInstance. It forces loggingOn to true, overriding any earlier
	 * setLoggingOn(false), and starts the logger thread.
	 */
	private SMBlog()
	{
		loggingOn = true;
		testMode = false;
		stackifyLoggerThread = StackifyLoggerThread.getLogger();
		stackifyLoggerThread.start();
	}
	

	public static void writeLog(String msg) {
		if (loggingOn) {
			stackifyLoggerThread.log(msg);
		}
		
	}
	
	public static  void writeLogWithException(String msg, Exception e)
	{
		if (loggingOn) {
			try {
				// If building the stack trace throws, the message is still sent, just without the
				// trace.
				String stackTrace = Log.getStackTraceString(e);
				msg += (" : " + stackTrace );
			
			} catch (Exception ex) {
				
			}
			stackifyLoggerThread.log(msg);
		}
		
	}
	
	public static void sendToStackify(String value)   {
		   sendToStackify("AndroidSDK",value);
	}


	/**
	 * Builds a new client on each call, with a 20 s connect timeout and a 10 s read timeout. It
	 * posts value as one URL-encoded form field named key, ignores the response and shuts the
	 * client down. Any failure is printed and swallowed.
	 */
	public static void sendToStackify(String key, String value) {
			if (testMode) {
				Log.d("SMBlog", key + ":" + value);
			} else {
				try {

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							20000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpClient client = new DefaultHttpClient(httpParameters);

					HttpPost request = new HttpPost();
					request.setHeader("Accept", "application/json; charset=UTF-8");
					request.setHeader("Accept-Language", "en-US,en;q=0.8");
					request.setURI(new URI(HostUrl));

					StringEntity stringEntityMessage = new StringEntity(value);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							1);
					nameValuePairs.add(new BasicNameValuePair(key, value));
					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					client.execute(request);
					client.getConnectionManager().shutdown();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
	}



}
