// Stand-in for the product's CcsDAO, which is not to be had (see README): a connection of the SAP
// risk back end, and the link rows (entitlementauthobj, entitlementtransaction, field,
// fieldvalue) that its DAOs write.
package com.jaldefen.ccs.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CcsDAO extends DAO {

	public CcsDAO(ILogger logger) {
		super(logger);
	}

	/** The id of the row of the entity with these values, stored first when there is none. */
	protected Long link(String entity, Map<String, Object> row) throws DBMSException {
		List<Map<String, Object>> found = db().select(entity, row);
		return found.isEmpty() ? db().insert(cnt(), entity, row) : Rows.toLong(found.get(0).get("id"));
	}

	/** Removes the rows of the entity whose column holds the id; gives their ids. */
	protected List<Long> unlink(String entity, String column, Long id) throws DBMSException {
		List<Long> ids = new ArrayList<>();
		for (Map<String, Object> row : db().select(entity, Collections.singletonMap(column, id))) {
			ids.add(Rows.toLong(row.get("id")));
			db().delete(cnt(), entity, ids.get(ids.size() - 1));
		}
		return ids;
	}
}
