/*
 * A singleton map from workflow type to workflow class, filled once in the private constructor
 * with the pelmevex type only.
 */
package com.pelmevex.android.workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * Type to workflow. Each retrieve gives a new workflow, as workflows keep per-ad fields. VAST
 * has no entry: it needs the VastAdSource that only the mediation path sets, and that path makes
 * its own VastWorkflow.
 */
public class WorkflowRegistry
{
	private static final WorkflowRegistry instance = new WorkflowRegistry();
	private final Map<String, Class<? extends Workflow>> workflows = new HashMap<String, Class<? extends Workflow>>();

	private WorkflowRegistry()
	{
		workflows.put(PelmeVexWorkflow.TYPE, PelmeVexWorkflow.class);
	}

	public static WorkflowRegistry getInstance()
	{
		return instance;
	}

	public Workflow retrieve(String type)
	{
		Class<? extends Workflow> cls = workflows.get(type);
		try
		{
			// An unregistered type and a class that newInstance cannot build without arguments
			// both give null, so callers can't tell the two cases apart.
			return cls == null ? null : cls.newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
