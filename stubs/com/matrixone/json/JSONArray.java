/*
 * Stand-in for the PLM host's JSON array: hands on to org.json, and gives nested arrays as this type.
 */
package com.matrixone.json;

public class JSONArray extends org.json.JSONArray {

	public JSONArray(org.json.JSONArray array) {
		super(array);
	}

	@Override
	public Object get(int index) {
		Object value = super.get(index);
		return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
	}
}
