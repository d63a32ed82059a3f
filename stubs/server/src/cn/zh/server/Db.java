// Backend stand-in (stands in for the app's server): the state it holds, tables of rows seeded from stubs/server/seed.
package cn.zh.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: all server state as named tables of rows; a row maps packet attribute names to values.
 * Packet and HTTP handlers run while holding this object's lock.
 */
public class Db {
	private final Map<String, List<Map<String, String>>> m_tables = new LinkedHashMap<>();

	/** The live list of a table, created empty if absent. */
	public synchronized List<Map<String, String>> table(String name) {
		return m_tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** Adds a row; gives it "id" = highest numeric id of the table + 1 if it has none. */
	public synchronized Map<String, String> insert(String table, Map<String, String> row) {
		List<Map<String, String>> rows = table(table);
		if (!row.containsKey("id")) {
			row.put("id", String.valueOf(nextId(table, "id")));
		}
		rows.add(row);
		return row;
	}

	/** Highest numeric value of key in the table + 1 (1 for an empty table). */
	public synchronized long nextId(String table, String key) {
		long max = 0;
		for (Map<String, String> r : table(table)) {
			try {
				max = Math.max(max, Long.parseLong(r.getOrDefault(key, "0")));
			} catch (NumberFormatException e) {
				// not a number: ignored
			}
		}
		return max + 1;
	}

	public synchronized List<Map<String, String>> find(String table, String key, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : table(table)) {
			if (value.equals(r.get(key))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The first row whose key has that value, or null. */
	public synchronized Map<String, String> first(String table, String key, String value) {
		for (Map<String, String> r : table(table)) {
			if (value.equals(r.get(key))) {
				return r;
			}
		}
		return null;
	}

	/** row("userid","1","username","a") */
	public static Map<String, String> row(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1]);
		}
		return r;
	}
}
