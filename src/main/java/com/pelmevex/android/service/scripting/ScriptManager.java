/*
 * Collects bridge classes per JavaScript namespace. emit writes a script tag that defines each
 * namespace object and fills it with wrapper functions forwarding to the matching bridge object on
 * window. Classes must be registered before emit for their functions to appear. Both methods lock
 * the same instance, so a registration never interleaves with an emit.
 */
package com.pelmevex.android.service.scripting;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the bridge classes by namespace and writes the script that puts their functions on the
 * namespace object. Each bridge object is added to the web view under its class's simple name, so
 * pelmevex.close calls window.DelegateFuncs.close.
 */
public class ScriptManager
{
	private static final ScriptManager instance = new ScriptManager();

	// namespace -> registered classes, in the order they were first registered
	private final Map<String, Set<Class<?>>> classesByNamespace = new LinkedHashMap<String, Set<Class<?>>>();

	private ScriptManager()
	{
	}

	public static ScriptManager getInstance()
	{
		return instance;
	}

	/**
	 * A class registered again under the same namespace is kept once.
	 */
	public synchronized void register(String namespace, Class<?> cls)
	{
		Set<Class<?>> classes = classesByNamespace.get(namespace);
		if (classes == null) {
			classes = new LinkedHashSet<Class<?>>();
			classesByNamespace.put(namespace, classes);
		}
		classes.add(cls);
	}

	/**
	 * One function per @JavascriptInterface method name; overloads share it, since the bridge
	 * picks the method by the number of arguments. pretty only adds newlines.
	 */
	public synchronized String emit(boolean pretty)
	{
		String nl = pretty ? "\n" : "";
		StringBuilder script = new StringBuilder();
		script.append("<script type=\"text/javascript\">").append(nl);
		for (Map.Entry<String, Set<Class<?>>> entry : classesByNamespace.entrySet()) {
			String namespace = "window." + entry.getKey();
			// Uses "x = x || {}" so an object already on the page keeps its members and only gains
			// new ones.
			script.append(namespace).append(" = ").append(namespace).append(" || {};").append(nl);
			// Names are shared across all classes of one namespace: when two classes have a method
			// of the same name, the class registered first supplies it. Within a class, names are
			// sorted.
			Set<String> emitted = new TreeSet<String>();
			for (Class<?> cls : entry.getValue()) {
				String bridge = "window." + cls.getSimpleName();
				Set<String> names = new TreeSet<String>();
				// getMethods lists public methods only, inherited ones included, so a non-public
				// annotated method gets no wrapper.
				for (Method method : cls.getMethods()) {
					if (method.isAnnotationPresent(JavascriptInterface.class))
						names.add(method.getName());
				}
				for (String name : names) {
					if (!emitted.add(name))
						continue;
					script.append(namespace).append(".").append(name).append(" = function(){ return ")
						.append(bridge).append(".").append(name).append(".apply(").append(bridge)
						.append(", arguments); };").append(nl);
				}
			}
		}
		script.append("</script>").append(nl);
		return script.toString();
	}
}
