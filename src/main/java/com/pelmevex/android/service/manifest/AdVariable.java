/*
 * Parses one zone entry of the manifest's ad_variables. Each key of product_vars names a product,
 * and its object becomes that product's name-to-value map. A missing product_vars, or a product
 * whose value is not an object, throws JSONException.
 */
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
			productVars.put(product, AdSource.toMap(products.getJSONObject(product)));
		}
	}
}
