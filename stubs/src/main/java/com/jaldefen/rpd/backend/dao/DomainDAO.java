// Stand-in for the product's DomainDAO (see README): the domains (entity domain) of an
// environment and their permissions (entity domainentitlement: domainid, entitlementid).
package com.jaldefen.rpd.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.common.bean.DomainBean;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.Map;

public class DomainDAO extends DAO {

	public static final String DOMAIN_ENT = "domainentitlement";

	public DomainDAO(ILogger logger) {
		super(logger);
	}

	/** Stores a new domain in the environment. */
	public DomainBean insertDomain(DomainBean d, EnvironmentBean env) throws DBMSException {
		d.setEnvironment_id(env.getId());
		d.setEnvironment_name(env.getName());
		return insert(d);
	}

	/** Adds the permissions to the domain (each once), then recalculates the environment's domain activities. */
	public void addProfile(BeanList<EntitlementBean> profiles, DomainBean d, EnvironmentBean env) throws DBMSException {
		for (EntitlementBean e : profiles) {
			Map<String, Object> v = Map.of("domainid", d.getId(), "entitlementid", e.getId());
			if (db().select(DOMAIN_ENT, v).isEmpty()) {
				db().insert(cnt(), DOMAIN_ENT, v);
			}
		}
		TaskDAO t = new TaskDAO(logger);
		t.setDAO(this);
		t.calculateDomainTask(env.getId());
	}
}
