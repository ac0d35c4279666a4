/*
 * Holds a workflow's type name and an optional fallback workflow. Subclasses finish by calling
 * workflowSucceeded, workflowFailed or workflowHardFailure, each of which logs the zone and moves
 * the AdState on.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

/**
 * Reports a workflow's outcome: success makes the ad ready and loads its HTML; failure fails
 * the ad and hands it to the failure workflow when one is set.
 */
public abstract class WorkflowBase implements Workflow
{
	private final String type;
	private Workflow failureWorkflow;

	protected WorkflowBase(String type)
	{
		this.type = type;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public void setFailureWorkflow(Workflow workflow)
	{
		this.failureWorkflow = workflow;
	}

	@Override
	public void workflowSucceeded(AdState ad, PelmeVexRuntime rt)
	{
		Loggy.workflow(type + " workflow succeeded for zone " + ad.getZone());
		// Ready is signalled before the HTML is loaded into the service.
		ad.notifyReady();
		ad.loadHTML(PelmeVexService.instance);
	}

	@Override
	public AdState workflowFailed(AdState ad, PelmeVexRuntime rt)
	{
		Loggy.workflow(type + " workflow failed for zone " + ad.getZone());
		if (failureWorkflow != null)
		{
			try
			{
				// When a fallback is set, its result is returned and the ad is not marked failed
				// here; control falls through to notifyFailed only if process throws.
				return failureWorkflow.process(ad, rt);
			}
			catch (Exception e)
			{
				Loggy.service("failure workflow failed", e);
			}
		}
		ad.notifyFailed(PelmeVexService.instance, ad);
		return ad;
	}

	@Override
	public void workflowHardFailure(AdState ad, PelmeVexRuntime rt, int status, String errorMessage)
	{
		// Failure handling runs first, through the fallback if there is one, and the service is
		// told the status and message only while it is running.
		workflowFailed(ad, rt);
		if (PelmeVexService.instance != null)
			PelmeVexService.instance.notifyError(status, errorMessage);
	}
}
