/*
 * Stand-in for the PLM host's schema properties: a symbolic name maps to the admin name after its first '_'.
 */
package com.matrixone.apps.domain.util;

public class PropertyUtil {

	public static String getSchemaProperty(String symbolicName) {
		return symbolicName.substring(symbolicName.indexOf('_') + 1);
	}
}
