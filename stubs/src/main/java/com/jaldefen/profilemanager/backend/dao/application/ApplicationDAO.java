// Stand-in for the product's ApplicationDAO, which is not to be had (see README): applications
// (entity application), their permission types (entity functionalitytype), the fulfilment of
// their entitlements and the risk profiles (entitlements) of their systems.
package com.jaldefen.profilemanager.backend.dao.application;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.Collections;

public class ApplicationDAO extends DAO {

	public ApplicationDAO(ILogger logger) {
		super(logger);
	}

	public ApplicationBean insertApplication(ApplicationBean application) throws DBMSException {
		return insert(application);
	}

	/** Removes the application with its entitlements and its permission types. */
	public void deleteApplication(ApplicationBean application) throws DBMSException {
		EntitlementBean e = new EntitlementBean();
		e.setApplication_id(application.getId());
		for (EntitlementBean found : find(e, null)) {
			entitlements().deleteEntitlement(found);
		}
		FunctionalityTypeBean f = new FunctionalityTypeBean();
		f.setApplication_id(application.getId());
		for (FunctionalityTypeBean found : find(f, null)) {
			delete(found);
		}
		delete(application);
	}

	/** Stores a permission type of the application it names. */
	public FunctionalityTypeBean insertFunctionalityType(FunctionalityTypeBean type) throws DBMSException {
		if (type.getApplication_id() == null && type.getApplication_name() != null) {
			ApplicationBean a = new ApplicationBean();
			a.setName(type.getApplication_name());
			type.setApplication_id(((ApplicationBean) checkAB(a, true)).getId());
		}
		return insert(type);
	}

	/** Marks each entitlement of the list fulfilled. */
	public void fulfillEntitlement(BeanList<EntitlementBean> list) throws DBMSException {
		for (EntitlementBean e : list) {
			if (!db().update(cnt(), EntitlementDAO.ENTITLEMENT, e.getId(), Collections.singletonMap("fulfilled", true))) {
				throw new DBMSException(NOT_FOUND, EntitlementDAO.ENTITLEMENT + " " + e.getId() + " not found");
			}
			e.setFulFilled(true);
		}
	}

	private EntitlementDAO entitlements() {
		EntitlementDAO dao = new EntitlementDAO(logger);
		dao.setDAO(this);
		return dao;
	}
}
