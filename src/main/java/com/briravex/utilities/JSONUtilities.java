/*
 * Static helpers that convert between JSONObject, strings and string maps, logging exceptions
 * through LogUtilities and returning a fallback instead of throwing.
 */
package com.briravex.utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JSONUtilities {
	public static JSONObject parse(String string, JSONObject defaultValue) {
		JSONObject parameters = defaultValue;
		// On a parse failure the given default is returned, so parse("oops", null) gives null.
		try { parameters = new JSONObject(string); } catch (Exception e) { LogUtilities.show(JSONUtilities.class, e); }
		return(parameters);
	}
	
	public static JSONObject parse(String string) { return(parse(string, null)); }
	
	public static Object get(JSONObject parameters, String name) {
		Object parameter = null;
		// Yields null for a missing name, and also for a null object, since the exception is
		// caught.
		try { parameter = parameters.opt(name); } catch (Exception e) { LogUtilities.show(JSONUtilities.class, e); }
		return(parameter);
	}
	
	public static JSONObject add(JSONObject parameters, String name, Object value) {
		// A null object is replaced by a new one, so callers must use the return value.
		if (parameters == null) parameters = new JSONObject();
		try { parameters.put(name, value); } catch (Exception e) { LogUtilities.show(JSONUtilities.class, e); }
		return(parameters);
	}
	
	public static JSONObject get(Map<String, String> values) { return(new JSONObject(values)); }
	
	public static Map<String, String> get(JSONObject parameters) {
		Map<String, String> values = new HashMap<String, String> ();
		if (parameters != null) {
			Iterator<String> iterator = parameters.keys();
			while (iterator.hasNext()) {
				String name = iterator.next();
				// Each value is turned into its string form by optString; a null object yields an
				// empty map.
				values.put(name, parameters.optString(name));
			}
		}
		return(values);
	}
	
	/**
	 * Null is written as an empty JSON object.
	 */
	public static String toString(JSONObject parameters) { return(parameters == null ? "{}" : parameters.toString()); }
}
