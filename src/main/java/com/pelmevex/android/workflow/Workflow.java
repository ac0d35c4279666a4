/*
 * Contract for an ad workflow: process runs it on an AdState with a PelmeVexRuntime, and the
 * succeeded, failed and hard-failure methods report the outcome, the last with a status and a
 * message.
 */
package com.pelmevex.android.workflow;

public interface Workflow {

	public abstract AdState process(AdState ad, PelmeVexRuntime rt) throws Exception;
	public abstract void workflowSucceeded(AdState ad, PelmeVexRuntime rt);
	public abstract void workflowHardFailure(AdState ad, PelmeVexRuntime rt, int status, String errorMessage);
    public abstract AdState workflowFailed(AdState ad, PelmeVexRuntime rt);
    public abstract String getType();
    public void setFailureWorkflow(Workflow workflow);

}
