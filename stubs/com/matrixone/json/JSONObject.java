/*
 * Stand-in for the PLM host's JSON object: hands on to org.json.
 */
package com.matrixone.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) {
		super(source);
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return new JSONArray(super.getJSONArray(key));
	}
}
