// Stand-in for the product's persistence session home (see README): queries by example on
// hbeans, whose results are the session's own objects, so that a change to one, then a commit,
// is stored.
package com.jaldefen.pm.dao;

import com.jaldefen.pm.dao.db.CntSQL;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CmdHome {

	private final CntSQL cnt;
	private final HibSession session;

	public CmdHome(CntSQL cnt) {
		this.cnt = cnt;
		this.session = new HibSession(cnt);
	}

	/** Names the configuration of the session factory; the stand-in has none to read. */
	public static void setCmdHome(String configFile, String name) {
	}

	public HibSession getSession() {
		return session;
	}

	/**
	 * The stored object that matches the probe's set properties; the probe itself when none does
	 * and mustExist is false.
	 */
	public Object checkID(Object probe, boolean mustExist) throws DBMSException {
		List<Map<String, Object>> rows = select(probe);
		if (rows.size() > 1) {
			throw new DBMSException(DAO.NOT_UNIQUE, Rows.entity(probe.getClass()) + " not unique");
		}
		if (rows.isEmpty()) {
			if (mustExist) {
				throw new DBMSException(DAO.NOT_FOUND, Rows.entity(probe.getClass()) + " not found");
			}
			return probe;
		}
		return session.load(probe.getClass(), Rows.toLong(rows.get(0).get("id")));
	}

	/** Every stored object that matches the probe's set properties. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findByCriteria(T probe) {
		List<T> found = new ArrayList<>();
		for (Map<String, Object> row : select(probe)) {
			found.add((T) session.load(probe.getClass(), Rows.toLong(row.get("id"))));
		}
		return found;
	}

	private List<Map<String, Object>> select(Object probe) {
		session.flush();
		return Store.get().select(Rows.entity(probe.getClass()), Rows.columns(probe, true));
	}

	public void commit() {
		cnt.commit();
	}
}
