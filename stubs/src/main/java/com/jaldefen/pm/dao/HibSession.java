// Stand-in for the product's persistence session (see README): the hbeans that a connection
// loaded, one object a row; flush stores what was changed in them, clear forgets them.
package com.jaldefen.pm.dao;

import com.jaldefen.pm.dao.db.CntSQL;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HibSession {

	private static final class Managed {
		Object object;
		Map<String, Object> snapshot;
	}

	private final CntSQL cnt;
	private final Map<String, Managed> managed = new LinkedHashMap<>();

	HibSession(CntSQL cnt) {
		this.cnt = cnt;
	}

	/** The session's object for the row, loaded with the objects it refers to; null without a row. */
	public Object load(Class<?> type, Long id) {
		String entity = Rows.entity(type);
		Managed m = managed.get(entity + "#" + id);
		if (m != null) {
			return m.object;
		}
		Map<String, Object> row = Store.get().row(entity, id);
		if (row == null) {
			return null;
		}
		m = new Managed();
		m.object = Rows.create(type);
		managed.put(entity + "#" + id, m);
		Rows.fill(m.object, row, this::load);
		m.snapshot = Rows.columns(m.object, false);
		return m.object;
	}

	/** Stores the columns that changed in the session's objects since they were loaded. */
	public void flush() {
		for (Managed m : managed.values()) {
			Map<String, Object> now = Rows.columns(m.object, false);
			Map<String, Object> changed = new HashMap<>();
			for (Map.Entry<String, Object> e : now.entrySet()) {
				if (!Store.same(e.getValue(), m.snapshot.get(e.getKey()))) {
					changed.put(e.getKey(), e.getValue());
				}
			}
			if (!changed.isEmpty()) {
				Store.get().update(cnt, Rows.entity(m.object.getClass()), Rows.idOf(m.object), changed);
				m.snapshot = now;
			}
		}
	}

	public void clear() {
		managed.clear();
	}
}
