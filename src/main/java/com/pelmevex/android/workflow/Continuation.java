/*
 * Single-step callback; DownloadSet.fetchDone calls proceed on either its success or its failure
 * continuation.
 */
package com.pelmevex.android.workflow;

public interface Continuation
{
	public void proceed();
}
