/*
 * Stand-in for the PLM host's person look-ups: people and their security contexts come from
 * stubs/persons.properties, one line a person: name = password|default security context|assigned contexts.
 */
package com.matrixone.apps.domain.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import matrix.db.Context;

public class PersonUtil {

	private static final Properties PERSONS = new Properties();

	static {
		try (InputStream in = PersonUtil.class.getResourceAsStream("/persons.properties")) {
			PERSONS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The password, default security context and assigned contexts of a person, or null for none. */
	public static String[] person(String name) {
		String line = name == null ? null : PERSONS.getProperty(name);
		return line == null ? null : line.split("\\|", 3);
	}

	public static String getDefaultSecurityContext(Context context) {
		String[] person = person(context.getUser());
		return person == null ? "" : person[1].trim();
	}

	public static List<String> getSecurityContextAssignments(Context context) {
		String[] person = person(context.getUser());
		return person == null ? List.of()
				: Arrays.stream(person[2].split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}
}
