/*
 * Hands the connection back unwrapped; Firebase's instrument wraps HTTP(S) connections to record
 * network metrics.
 */
package com.google.firebase.perf.network;

/**
 * Stand-in for the performance-monitoring library's connection wrapper, which no registry
 * serves here. It measures nothing and hands the connection back as it is.
 */
public class FirebasePerfUrlConnection
{
	public static Object instrument(Object connection)
	{
		return connection;
	}
}
