// Stand-in for the product's TransactionDAO, which is not to be had (see README): the
// transactions of the SAP systems.
package com.jaldefen.ccs.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.common.DBMSException;

public class TransactionDAO extends CcsDAO {

	public TransactionDAO(ILogger logger) {
		super(logger);
	}

	/** Stores the bean as a new row. */
	public AbstractBean insertAB(AbstractBean bean) throws DBMSException {
		return insert(bean);
	}
}
