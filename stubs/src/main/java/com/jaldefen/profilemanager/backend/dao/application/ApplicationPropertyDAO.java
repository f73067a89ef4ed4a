// Stand-in for the product's ApplicationPropertyDAO, which is not to be had (see README): the
// properties of an application (rows of entity property with column applicationid).
package com.jaldefen.profilemanager.backend.dao.application;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.PropertyKeyDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PropertyBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.List;

public class ApplicationPropertyDAO extends PropertyKeyDAO {

	public ApplicationPropertyDAO(ILogger logger) {
		super(logger);
	}

	/** The application's properties that match the probe. */
	public BeanList<PropertyBean> findProperties(PropertyBean probe, ApplicationBean application, Paging paging)
			throws DBMSException {
		return findProperties(probe, "applicationid", application.getId(), paging);
	}

	/** Stores the properties of the application, each with exactly its values. */
	public void addProperties(List<PropertyBean> properties, ApplicationBean application) throws DBMSException {
		addProperties(properties, "applicationid", application.getId());
	}
}
