package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vars for a zone, per product: {"product_vars": {"rewards": {"title": "..."}}}.
 */
public class AdVariable implements Serializable
{
	private static final long serialVersionUID = 1L;
	public HashMap<String, HashMap<String, String>> productVars = new HashMap<String, HashMap<String, String>>();

	public AdVariable(JSONObject json) throws JSONException
	{
		JSONObject products = json.getJSONObject("product_vars");
		Iterator<String> it = products.keys();
		while (it.hasNext())
		{
			String product = it.next();
			JSONObject vars = products.getJSONObject(product);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> names = vars.keys();
			while (names.hasNext())
			{
				String name = names.next();
				map.put(name, vars.getString(name));
			}
			productVars.put(product, map);
		}
	}
}
