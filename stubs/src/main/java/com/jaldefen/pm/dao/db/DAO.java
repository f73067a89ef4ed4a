// Stand-in for the product's DAO base (see README): a connection to the stand-in database (one
// transaction), query by example, and the generic insert, update, delete and find that the
// domain DAOs build on.
package com.jaldefen.pm.dao.db;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.ClientInfo;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.List;
import java.util.Map;

public class DAO {

	/** Error code of a lookup that finds no row where one must exist. */
	public static final int NOT_FOUND = 301;
	/** Error code of a lookup that finds more than one row. */
	public static final int NOT_UNIQUE = 302;
	/** Error code of a call on a DAO without a connection. */
	public static final int NO_CONNECTION = 303;

	protected ILogger logger;
	protected String dbUser;
	private CntSQL cntSQL;

	public DAO(ILogger logger) {
		this.logger = logger;
	}

	/** Opens a connection, that is a transaction, for this DAO. */
	public void setConnection(boolean transaction, String dbUser, String module, String operation, String application)
			throws DBMSException {
		this.dbUser = dbUser;
		this.cntSQL = new CntSQL();
	}

	public void setConnection(boolean transaction, ClientInfo clientInfo, String module, String operation, String application)
			throws DBMSException {
		setConnection(transaction, clientInfo == null ? null : Global.getDBUser(application, clientInfo.getRealm()), module,
				operation, application);
	}

	/** Shares the other DAO's connection. */
	public void setDAO(DAO other) {
		this.cntSQL = other.cntSQL;
		this.dbUser = other.dbUser;
	}

	public CntSQL getCntSQL() {
		return cntSQL;
	}

	protected CntSQL cnt() throws DBMSException {
		if (cntSQL == null || cntSQL.isClosed()) {
			throw new DBMSException(NO_CONNECTION, "no connection");
		}
		return cntSQL;
	}

	public void commit() throws DBMSException {
		cnt().commit();
	}

	public void rollback(boolean all) {
		if (cntSQL != null && !cntSQL.isClosed()) {
			cntSQL.rollback();
		}
	}

	public void closeConnection() {
		if (cntSQL != null && !cntSQL.isClosed()) {
			cntSQL.close();
		}
	}

	protected Store db() {
		return Store.get();
	}

	/** The rows that match the probe's set properties, after the session's changes are stored. */
	protected List<Map<String, Object>> select(Object probe) throws DBMSException {
		cnt().cmdHome.getSession().flush();
		return db().select(Rows.entity(probe.getClass()), Rows.columns(probe, true));
	}

	/**
	 * Query by example: the one stored bean that matches the probe's set properties; the probe
	 * itself when none does and mustExist is false.
	 */
	public AbstractBean checkAB(AbstractBean probe, boolean mustExist) throws DBMSException {
		List<Map<String, Object>> rows = select(probe);
		if (rows.size() > 1) {
			throw new DBMSException(NOT_UNIQUE, Rows.entity(probe.getClass()) + " not unique");
		}
		if (rows.isEmpty()) {
			if (mustExist) {
				throw new DBMSException(NOT_FOUND, Rows.entity(probe.getClass()) + " not found");
			}
			return probe;
		}
		return Rows.bean(probe.getClass(), rows.get(0));
	}

	/** Every stored bean that matches the probe's set properties, the page of them that paging asks. */
	@SuppressWarnings("unchecked")
	public <T extends AbstractBean> BeanList<T> find(T probe, Paging paging) throws DBMSException {
		BeanList<T> found = new BeanList<>();
		for (Map<String, Object> row : select(probe)) {
			found.add((T) Rows.bean(probe.getClass(), row));
		}
		return paging == null ? found : paging.apply(found);
	}

	/** The stored bean of that class and id, or null. */
	public <T> T load(Class<T> type, Long id) throws DBMSException {
		cnt().cmdHome.getSession().flush();
		Map<String, Object> row = db().row(Rows.entity(type), id);
		return row == null ? null : Rows.bean(type, row);
	}

	/** Stores the bean's set properties as a new row; the bean gets the new row's id. */
	public <T extends AbstractBean> T insert(T bean) throws DBMSException {
		Map<String, Object> values = Rows.columns(bean, true);
		values.remove("id");
		bean.setId(db().insert(cnt(), Rows.entity(bean.getClass()), values));
		return bean;
	}

	/** Stores every property of the bean in its row. */
	public <T extends AbstractBean> T update(T bean) throws DBMSException {
		Map<String, Object> values = Rows.columns(bean, false);
		values.remove("id");
		if (!db().update(cnt(), Rows.entity(bean.getClass()), bean.getId(), values)) {
			throw new DBMSException(NOT_FOUND, Rows.entity(bean.getClass()) + " " + bean.getId() + " not found");
		}
		return bean;
	}

	/** Removes the bean's row. */
	public void delete(AbstractBean bean) throws DBMSException {
		if (!db().delete(cnt(), Rows.entity(bean.getClass()), bean.getId())) {
			throw new DBMSException(NOT_FOUND, Rows.entity(bean.getClass()) + " " + bean.getId() + " not found");
		}
	}
}
