/*
 * AdState of type "default" that adds nothing: getReplacedHtml returns null and clone is AdState's
 * shallow copy.
 */
package com.pelmevex.android.workflow;

public class DefaultAdState extends AdState
{
	public static final String TYPE = "default";

	public DefaultAdState(final AdLoadRequestEvent adLoadRequest)
	{
		super(adLoadRequest, TYPE);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public String getReplacedHtml()	{
		return null;
	}

}
