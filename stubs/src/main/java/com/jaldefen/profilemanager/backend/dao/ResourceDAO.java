// Stand-in for the product's ResourceDAO, which is not to be had (see README): resources, their
// families and types on the stand-in database.
package com.jaldefen.profilemanager.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.profilemanager.common.bean.ResourceBean;
import com.jaldefen.profilemanager.common.bean.ResourceFamilyBean;
import com.jaldefen.profilemanager.common.bean.ResourceTypeBean;
import com.jaldefen.toolkit.common.DBMSException;

public class ResourceDAO extends DAO {

	public ResourceDAO(ILogger logger) {
		super(logger);
	}

	/** Stores the bean as a new row of its entity. */
	public AbstractBean insertAB(AbstractBean bean) throws DBMSException {
		return insert(bean);
	}

	public ResourceFamilyBean insertResourceFamily(ResourceFamilyBean family) throws DBMSException {
		return insert(family);
	}

	public ResourceTypeBean insertResourceType(ResourceTypeBean type) throws DBMSException {
		return insert(type);
	}

	public ResourceBean insertResource(ResourceBean resource) throws DBMSException {
		return insert(resource);
	}

	public ResourceBean updateResource(ResourceBean resource) throws DBMSException {
		return update(resource);
	}

	public void deleteResource(ResourceBean resource) throws DBMSException {
		delete(resource);
	}
}
