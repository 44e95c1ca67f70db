/*
 * Stand-in for the PLM host's MQL command runner. The host's database can't be had here, so this class
 * keeps one in-memory store for the whole JVM and runs just the command forms that the quality-rules
 * servlet builds, computing every answer from what was stored. It is not the host's command language:
 * any other form, an unknown object, a null argument or a context that is not connected throws FrameworkException.
 */
package com.matrixone.apps.domain.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import matrix.db.Context;

public class MqlUtil {

	/** The fields of a business object in print order; from name on, a key sets them. */
	private static final List<String> FIELDS = List.of("id", "physicalid", "type", "name", "revision", "policy",
			"vault", "owner", "project", "organization", "description");
	private static final List<String> SETTABLE = FIELDS.subList(FIELDS.indexOf("name"), FIELDS.size());
	private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");
	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");
	private static final Pattern END = Pattern.compile("(from|to)\\[(.+?)\\]\\.(.+)");
	private static final Pattern TERM = Pattern.compile("\\s*(.+?)\\s*(==|!=)\\s*(['\"]?)(.*)\\3\\s*");

	/** A business object: its fields, and its attributes in the order set. */
	private static final class Bus {
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, String> attributes = new LinkedHashMap<>();
	}

	/** A connection of a relationship; each end is a business object or another connection. */
	private static final class Connection {
		final String id = String.valueOf(++lastId);
		final String relationship;
		Object from;
		Object to;

		Connection(String relationship, Object from, Object to) {
			this.relationship = relationship;
			this.from = from;
			this.to = to;
			connections.add(this);
		}
	}

	/** The select, where and dump clauses that close a print, query or expand command. */
	private static final class Clauses {
		final List<String> select = new ArrayList<>();
		String where;
		String dump;

		Clauses(Deque<String> words) throws FrameworkException {
			boolean selecting = false;
			while (!words.isEmpty()) {
				String word = words.poll();
				switch (word) {
				case "select":
					selecting = true;
					break;
				case "where":
					selecting = false;
					where = next(words);
					break;
				case "dump":
					selecting = false;
					dump = next(words);
					expect(words, "tcl");
					break;
				default:
					if (!selecting) {
						throw new FrameworkException("Unexpected word: " + word);
					}
					select.add(word);
				}
			}
		}
	}

	private static final List<Bus> objects = new ArrayList<>();
	private static final List<Connection> connections = new ArrayList<>();
	private static long lastId;

	public static synchronized String mqlCommand(Context context, String command, List<String> args) throws FrameworkException {
		if (context == null || !context.isInitialized() || command == null || args == null) {
			throw new FrameworkException("mqlCommand takes a connected context, a command and its arguments");
		}
		Deque<String> words = words(command, args);
		String verb = words.poll() + " " + words.poll();
		switch (verb) {
		case "add bus":
			add(context, words);
			return "";
		case "modify bus":
			set(ref(words), words);
			return "";
		case "copy bus":
			Bus source = ref(words);
			expect(words, "to");
			Bus copy = new Bus();
			copy.fields.putAll(source.fields);
			copy.attributes.putAll(source.attributes);
			Deque<String> nameAndRevision = new ArrayDeque<>(List.of("name", next(words), "revision", next(words)));
			end(words);
			store(copy, nameAndRevision);
			return "";
		case "delete bus":
			Bus deleted = ref(words);
			end(words);
			objects.remove(deleted);
			connections.removeIf(connection -> connection.from == deleted || connection.to == deleted);
			return "";
		case "print bus":
			return print(ref(words), new Clauses(words));
		case "connect bus":
		case "disconnect bus":
			Bus from = ref(words);
			expect(words, "relationship");
			String relationship = next(words);
			expect(words, "to");
			Bus to = ref(words);
			end(words);
			if (verb.equals("connect bus")) {
				new Connection(relationship, from, to);
			} else if (!connections.removeIf(connection -> connection.from == from && connection.to == to
					&& connection.relationship.equals(relationship))) {
				throw new FrameworkException("No connection " + relationship + " to disconnect");
			}
			return "";
		case "add connection":
			String added = next(words);
			expect(words, "from");
			Bus start = ref(words);
			expect(words, "torel");
			Connection target = connection(next(words));
			end(words);
			new Connection(added, start, target);
			return "";
		case "modify connection":
			Connection modified = connection(next(words));
			while (!words.isEmpty()) {
				String end = words.poll();
				switch (end) {
				case "from":
					modified.from = ref(words);
					break;
				case "to":
					modified.to = ref(words);
					break;
				case "fromRel":
					modified.from = connection(next(words));
					break;
				case "toRel":
					modified.to = connection(next(words));
					break;
				default:
					throw new FrameworkException("Unknown connection end: " + end);
				}
			}
			return "";
		case "expand bus":
			return expand(ref(words), words);
		case "temp query":
			expect(words, "bus");
			return query(words);
		// Any command form not handled above throws in this stub, unlike the host, which runs its
		// whole MQL command language.
		default:
			throw new FrameworkException("Unknown command: " + command);
		}
	}

	/** For the host's other stand-ins: the fields of the business object with this id or physicalid. */
	public static synchronized Map<String, String> fields(String id) throws FrameworkException {
		return Map.copyOf(objects.stream().filter(bus -> bus.fields.get("id").equals(id) || bus.fields.get("physicalid").equals(id))
				.findFirst().orElseThrow(() -> new FrameworkException("No business object " + id)).fields);
	}

	/** The command's words, each $N replaced by the N-th argument; a value never splits again. */
	private static Deque<String> words(String command, List<String> args) throws FrameworkException {
		Deque<String> words = new ArrayDeque<>();
		for (String word : command.trim().replaceAll("[\\s;]+$", "").split("\\s+")) {
			Matcher argument = ARGUMENT.matcher(word);
			StringBuilder value = new StringBuilder();
			while (argument.find()) {
				int index = Integer.parseInt(argument.group(1)) - 1;
				if (index < 0 || index >= args.size() || args.get(index) == null) {
					throw new FrameworkException("No value for " + argument.group());
				}
				argument.appendReplacement(value, Matcher.quoteReplacement(args.get(index)));
			}
			words.add(argument.appendTail(value).toString());
		}
		return words;
	}

	private static String next(Deque<String> words) throws FrameworkException {
		if (words.isEmpty()) {
			throw new FrameworkException("The command ends too early");
		}
		return words.poll();
	}

	private static void expect(Deque<String> words, String keyword) throws FrameworkException {
		if (!keyword.equals(words.poll())) {
			throw new FrameworkException("Expected " + keyword);
		}
	}

	private static void end(Deque<String> words) throws FrameworkException {
		if (!words.isEmpty()) {
			throw new FrameworkException("Unexpected words: " + words);
		}
	}

	private static Bus byId(String id) {
		return objects.stream().filter(bus -> bus.fields.get("id").equals(id)).findFirst().orElse(null);
	}

	/** An object's id when one exists, else the next three words are its type, name and revision. */
	private static Bus ref(Deque<String> words) throws FrameworkException {
		String word = next(words);
		Bus bus = byId(word);
		if (bus != null) {
			return bus;
		}
		List<String> tnr = List.of(word, next(words), next(words));
		return objects.stream().filter(other -> tnr(other).equals(tnr)).findFirst()
				.orElseThrow(() -> new FrameworkException("No business object " + String.join(" ", tnr)));
	}

	private static Connection connection(String id) throws FrameworkException {
		return connections.stream().filter(connection -> connection.id.equals(id)).findFirst()
				.orElseThrow(() -> new FrameworkException("No connection " + id));
	}

	private static List<String> tnr(Bus bus) {
		return List.of(bus.fields.get("type"), bus.fields.get("name"), bus.fields.get("revision"));
	}

	private static void add(Context context, Deque<String> words) throws FrameworkException {
		Bus bus = new Bus();
		FIELDS.forEach(field -> bus.fields.put(field, ""));
		bus.fields.put("type", next(words));
		bus.fields.put("name", next(words));
		bus.fields.put("revision", next(words));
		expect(words, "policy");
		bus.fields.put("policy", next(words));
		bus.fields.put("vault", "vplm");
		bus.fields.put("owner", context.getUser());
		store(bus, words);
	}

	/** Sets the keys and values that the words give, gives the object new ids and stores it. */
	private static void store(Bus bus, Deque<String> words) throws FrameworkException {
		set(bus, words);
		bus.fields.put("id", String.valueOf(++lastId));
		bus.fields.put("physicalid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
		objects.add(bus);
	}

	/** Sets fields and attributes from KEY VALUE pairs, unless another object would have the same type, name and revision. */
	private static void set(Bus bus, Deque<String> words) throws FrameworkException {
		Map<String, String> values = new LinkedHashMap<>();
		while (!words.isEmpty()) {
			values.put(words.poll(), next(words));
		}
		List<String> tnr = List.of(bus.fields.get("type"), values.getOrDefault("name", bus.fields.get("name")),
				values.getOrDefault("revision", bus.fields.get("revision")));
		if (objects.stream().anyMatch(other -> other != bus && tnr(other).equals(tnr))) {
			throw new FrameworkException("Business object " + String.join(" ", tnr) + " already exists");
		}
		values.forEach((key, value) -> (SETTABLE.contains(key) ? bus.fields : bus.attributes).put(key, value));
	}

	private static String print(Bus bus, Clauses clauses) throws FrameworkException {
		List<String> selects = new ArrayList<>(clauses.select);
		if (selects.isEmpty()) {
			selects.addAll(FIELDS);
			bus.attributes.keySet().forEach(attribute -> selects.add("attribute[" + attribute + "]"));
		}
		if (clauses.dump != null) {
			return dump(values(bus, selects), clauses.dump);
		}
		StringBuilder out = new StringBuilder("business object " + String.join(" ", tnr(bus)));
		for (String selectable : selects) {
			for (String value : select(bus, selectable)) {
				out.append("\n    ").append(selectable).append(" = ").append(value);
			}
		}
		return out.toString();
	}

	private static String query(Deque<String> words) throws FrameworkException {
		List<String> patterns = new ArrayList<>(List.of(next(words), next(words), next(words)));
		expect(words, "vault");
		patterns.add(next(words));
		expect(words, "owner");
		patterns.add(next(words));
		Clauses clauses = new Clauses(words);
		List<String> lines = new ArrayList<>();
		for (Bus bus : objects) {
			List<String> values = List.of(bus.fields.get("type"), bus.fields.get("name"), bus.fields.get("revision"),
					bus.fields.get("vault"), bus.fields.get("owner"));
			if (IntStream.range(0, values.size()).allMatch(i -> matches(patterns.get(i), values.get(i)))) {
				line(lines, List.of(), bus, clauses);
			}
		}
		return String.join("\n", lines);
	}

	/** A line for each connection of the relationship pattern between the object and another object. */
	private static String expand(Bus bus, Deque<String> words) throws FrameworkException {
		expect(words, "relationship");
		String relationship = next(words);
		Clauses clauses = new Clauses(words);
		List<String> lines = new ArrayList<>();
		for (Connection connection : connections) {
			Object other = connection.from == bus ? connection.to : connection.to == bus ? connection.from : null;
			if (other instanceof Bus && matches(relationship, connection.relationship)) {
				line(lines, List.of("1", connection.relationship, connection.from == bus ? "to" : "from"), (Bus) other, clauses);
			}
		}
		return String.join("\n", lines);
	}

	/** Adds the dump line of an object that passes the where clause: the head, its type, name, revision and selected values. */
	private static void line(List<String> lines, List<String> head, Bus bus, Clauses clauses) throws FrameworkException {
		if (clauses.dump == null) {
			throw new FrameworkException("Expected dump");
		}
		if (where(bus, clauses.where)) {
			List<String> values = new ArrayList<>(head);
			values.addAll(tnr(bus));
			values.addAll(values(bus, clauses.select));
			lines.add(dump(values, clauses.dump));
		}
	}

	/** A pattern where * matches anything. */
	private static boolean matches(String pattern, String value) {
		return value.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
	}

	/** Terms joined by &&, each S == value or S != value, the value quoted or bare. */
	private static boolean where(Bus bus, String where) throws FrameworkException {
		if (where == null) {
			return true;
		}
		// This stub reads only &&-joined == and != terms, while the host's where language is
		// wider, with || and other operators, so such clauses are not evaluated as the host would.
		for (String term : where.trim().replaceAll("^\\((.*)\\)$", "$1").split("&&")) {
			Matcher matcher = TERM.matcher(term);
			if (!matcher.matches()) {
				throw new FrameworkException("Unknown where term: " + term);
			}
			if (select(bus, matcher.group(1)).contains(matcher.group(4)) != matcher.group(2).equals("==")) {
				return false;
			}
		}
		return true;
	}

	private static String dump(List<String> values, String delimiter) {
		return values.stream().map(value -> "{" + value + "}").collect(Collectors.joining(delimiter));
	}

	private static List<String> values(Bus bus, List<String> selects) throws FrameworkException {
		List<String> values = new ArrayList<>();
		for (String selectable : selects) {
			values.addAll(select(bus, selectable));
		}
		return values;
	}

	private static List<String> select(Bus bus, String selectable) throws FrameworkException {
		if (FIELDS.contains(selectable)) {
			return List.of(bus.fields.get(selectable));
		}
		Matcher attribute = ATTRIBUTE.matcher(selectable);
		if (attribute.matches()) {
			return List.of(bus.attributes.getOrDefault(attribute.group(1), ""));
		}
		Matcher end = END.matcher(selectable);
		if (end.matches()) {
			boolean from = end.group(1).equals("from");
			String far = from ? "to." : "from.";
			String rest = end.group(3);
			if (rest.equals("id") || rest.startsWith(far)) {
				List<String> values = new ArrayList<>();
				for (Connection connection : connections) {
					Object other = from ? connection.to : connection.from;
					if ((from ? connection.from : connection.to) != bus || !matches(end.group(2), connection.relationship)) {
						continue;
					}
					if (rest.equals("id")) {
						values.add(connection.id);
					} else if (other instanceof Bus) {
						values.addAll(select((Bus) other, rest.substring(far.length())));
					}
				}
				return values;
			}
		}
		throw new FrameworkException("Unknown selectable: " + selectable);
	}
}
