// Stand-in for the product's database (see README): one in-memory store per JVM, with rows by
// entity. A row maps column names to values; the store gives each new row a positive id. Writes
// are journaled on the connection that made them, so that it can undo them.
package com.jaldefen.pm.dao.db;

import com.jaldefen.toolkit.common.enums.IdeasEnvironments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Store {

	/** The folder, under IDEAS_HOME, of the data files that the installation loads. */
	public static final String DATA_DIR = "database";

	private static Store db;

	private final Map<String, TreeMap<Long, Map<String, Object>>> tables = new TreeMap<>();
	private final Map<String, Long> lastIds = new HashMap<>();

	/**
	 * The store of this JVM; on first use it loads the installation's data files (every .txt file
	 * of IDEAS_HOME/database, in name order), if there are some.
	 */
	public static synchronized Store get() {
		if (db == null) {
			db = new Store();
			String home = IdeasEnvironments.IDEAS_HOME.getValue();
			File[] files = home == null ? null : new File(home, DATA_DIR).listFiles((d, n) -> n.endsWith(".txt"));
			if (files != null) {
				java.util.Arrays.sort(files);
				for (File data : files) {
					try (Reader r = new FileReader(data)) {
						db.load(r);
					} catch (IOException e) {
						throw new IllegalStateException("cannot load " + data, e);
					}
				}
			}
		}
		return db;
	}

	private TreeMap<Long, Map<String, Object>> table(String entity) {
		return tables.computeIfAbsent(entity, k -> new TreeMap<>());
	}

	/** A copy of the row, or null. */
	public synchronized Map<String, Object> row(String entity, Long id) {
		Map<String, Object> row = id == null ? null : table(entity).get(id);
		return row == null ? null : new HashMap<>(row);
	}

	/** Copies of the rows whose columns equal every value of the probe, in id order. */
	public synchronized List<Map<String, Object>> select(String entity, Map<String, Object> probe) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> row : table(entity).values()) {
			boolean match = true;
			for (Map.Entry<String, Object> e : probe.entrySet()) {
				if (!same(e.getValue(), row.get(e.getKey()))) {
					match = false;
					break;
				}
			}
			if (match) {
				found.add(new HashMap<>(row));
			}
		}
		return found;
	}

	/** Equality of two column values: numbers by value, enums by their value or name. */
	public static boolean same(Object a, Object b) {
		a = Rows.plain(a);
		b = Rows.plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a instanceof Number || b instanceof Number) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	/** Adds a row; its id is the one in the values, or a new one. */
	public synchronized Long insert(CntSQL cnt, String entity, Map<String, Object> values) {
		Map<String, Object> row = new HashMap<>(values);
		Long id = Rows.toLong(row.get("id"));
		if (id == null) {
			id = Math.max(lastIds.getOrDefault(entity, 0L), table(entity).isEmpty() ? 0L : table(entity).lastKey()) + 1;
		}
		lastIds.merge(entity, id, Math::max);
		row.put("id", id);
		Map<String, Object> old = table(entity).put(id, row);
		final Long key = id;
		journal(cnt, () -> restore(entity, key, old));
		return id;
	}

	/** Sets the given columns of a row; false when there is no such row. */
	public synchronized boolean update(CntSQL cnt, String entity, Long id, Map<String, Object> values) {
		Map<String, Object> row = id == null ? null : table(entity).get(id);
		if (row == null) {
			return false;
		}
		Map<String, Object> old = new HashMap<>(row);
		row.putAll(values);
		row.put("id", id);
		journal(cnt, () -> restore(entity, id, old));
		return true;
	}

	/** Removes a row; false when there is no such row. */
	public synchronized boolean delete(CntSQL cnt, String entity, Long id) {
		Map<String, Object> old = id == null ? null : table(entity).remove(id);
		if (old != null) {
			journal(cnt, () -> restore(entity, id, old));
		}
		return old != null;
	}

	private void journal(CntSQL cnt, Runnable undo) {
		if (cnt != null) {
			cnt.journal(undo);
		}
	}

	private synchronized void restore(String entity, Long id, Map<String, Object> old) {
		if (old == null) {
			table(entity).remove(id);
		} else {
			table(entity).put(id, old);
		}
	}

	/** Empties the store. */
	public synchronized void clear() {
		tables.clear();
		lastIds.clear();
	}

	/**
	 * Loads rows in the form that dump prints: a line "[entity]", a line of column names, then one
	 * line a row, values separated by tabs. An empty value is null; a value in a column named id
	 * or ending in id is a number when it is one; lines starting with # are comments.
	 */
	public synchronized void load(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader);
		String entity = null;
		String[] columns = null;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				entity = line.substring(1, line.length() - 1).trim();
				columns = null;
			} else if (columns == null) {
				columns = line.split("\t");
			} else {
				String[] values = line.split("\t", -1);
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < columns.length && i < values.length; i++) {
					String c = columns[i].trim();
					String v = values[i];
					if (!v.isEmpty()) {
						row.put(c, c.endsWith("id") && v.trim().matches("-?\\d+") ? (Object) Long.valueOf(v.trim()) : v);
					}
				}
				insert(null, entity, row);
			}
		}
	}

	/** Prints every row, entity by entity, in the form that load reads. */
	public synchronized void dump(PrintStream out) {
		for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> t : tables.entrySet()) {
			if (t.getValue().isEmpty()) {
				continue;
			}
			TreeSet<String> names = new TreeSet<>();
			t.getValue().values().forEach(r -> names.addAll(r.keySet()));
			names.remove("id");
			List<String> columns = new ArrayList<>();
			columns.add("id");
			columns.addAll(names);
			out.println("[" + t.getKey() + "]");
			out.println(String.join("\t", columns));
			for (Map<String, Object> row : t.getValue().values()) {
				List<String> values = new ArrayList<>();
				for (String c : columns) {
					values.add(text(row.get(c)));
				}
				out.println(String.join("\t", values));
			}
		}
	}

	private static String text(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof byte[]) {
			return "(" + ((byte[]) v).length + " bytes)";
		}
		if (v instanceof Date) {
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return String.valueOf(v).replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	/** The rows of an entity by id, for checks. */
	public synchronized Map<Long, Map<String, Object>> rows(String entity) {
		Map<Long, Map<String, Object>> copy = new LinkedHashMap<>();
		table(entity).forEach((k, v) -> copy.put(k, new HashMap<>(v)));
		return copy;
	}
}
