/*
 * Turns a JSON call message from a page into a JInterfaceInvoke for JavaInterface.call, and builds
 * the JSON replies sent back. A message must be an object with a fixed app tag, string object and
 * func fields, and an args array; anything else gives null. Replies carry a success flag and a
 * result, plus an error text on failure.
 */
package com.obnotix.js_interface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JavaInterfaceParser {
	public static class JInterfaceInvoke {
		/**
		 * isArray selects which of params or param holds the value; a JSON null leaves both unset,
		 * so it reaches the target as a null String.
		 */
		public static class InvokeParams{
			boolean isArray;
			String[] params;
			String param;
		}
		public String className;
		public String functionName;
		public ArrayList<InvokeParams> args;
		public JInterfaceInvoke() {
			args = new ArrayList<InvokeParams>();
		}
	}
	/**
	 * Example: args [["a","b"],5] gives one array entry {a,b} and one string entry "5". A
	 * top-level value that is not a JSON object fails the cast, which is caught and returns null.
	 */
	public static JInterfaceInvoke parser(String callMessage) {
		try {
			JSONTokener jsonParser = new JSONTokener(callMessage);
			JSONObject jObj = (JSONObject) jsonParser.nextValue();
			String app = jObj.getString("app");
			if(!app.equals("PHPWIND")) return null;
			JInterfaceInvoke invoke = new JInterfaceInvoke();
			String object = jObj.getString("object");
			invoke.className = object;
			String func = jObj.getString("func");
			invoke.functionName = func;
			JSONArray args = jObj.getJSONArray("args");
			for(int i = 0; i < args.length(); i++) {
				Object paramObj = args.get(i);
				JInterfaceInvoke.InvokeParams ip = new JInterfaceInvoke.InvokeParams();
				if(paramObj.getClass().equals(JSONArray.class)) { // array
					ip.isArray = true;
					JSONArray array = (JSONArray)paramObj;
					ip.params = new String[array.length()];
					for(int j = 0; j < array.length(); j++) {
						ip.params[j] = array.getString(j);
					}
				} else if(paramObj != JSONObject.NULL) { // string, number, boolean, object
					ip.isArray = false;
					ip.param = paramObj.toString();
				}
				invoke.args.add(ip);
			}
			return invoke;
		} catch(JSONException | ClassCastException e) {
		}
		return null;
	}
	/**
	 * Each overload sets success to true; the list form copies the items into a JSON array, so
	 * ["a","b"] becomes a result of ["a","b"].
	 */
	public static String buildResult(boolean result) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("success", true);
			jObj.put("result", result);
			ret = jObj.toString();
		} catch(JSONException e2) {
		}
		return ret;		
	}
	public static String buildResult(String result) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("success", true);
			jObj.put("result", result);
			ret = jObj.toString();
		} catch(JSONException e2) {
		}
		return ret;		
	}
	public static String buildResult(ArrayList<String> result) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("success", true);
			JSONArray jArray = new JSONArray();
			for(int i = 0; i < result.size(); i++) {
				jArray.put(result.get(i));
			}
			jObj.put("result", jArray);
			ret = jObj.toString();
		} catch(JSONException e2) {
		}
		return ret;		
	}
	public static String buildResultError(String error) {
		String ret = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("success", false);
			// result is set to "" so error replies carry the same result key as success replies.
			jObj.put("result", "");
			jObj.put("error", error);
			ret = jObj.toString();
		} catch(JSONException e2) {
		}
		return ret;
	}
}
