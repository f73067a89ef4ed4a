// Stand-in for the product's ExternalRoleDAO, which is not to be had (see README): application
// accesses (entitlements of type 1 or below) loaded from a file, stamped in attr4 with the load
// that last named them, and their hierarchy.
package com.jaldefen.profilemanager.backend.dao.external;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.Collections;
import java.util.Map;

public class ExternalRoleDAO extends EntitlementDAO {

	public ExternalRoleDAO(ILogger logger) {
		super(logger);
	}

	public EntitlementBean insertExternalRole(EntitlementBean e) throws DBMSException {
		return insertEntitlement(e);
	}

	public void deleteExternalRole(EntitlementBean e) throws DBMSException {
		deleteEntitlement(e);
	}

	/** Stores the entitlement's stamp (attr4). */
	public void updateTouchAttr(EntitlementBean e) throws DBMSException {
		if (!db().update(cnt(), ENTITLEMENT, e.getId(), Collections.singletonMap("attr4", e.getAttr4()))) {
			throw new DBMSException(NOT_FOUND, ENTITLEMENT + " " + e.getId() + " not found");
		}
	}

	/** Makes each entitlement of the list a child of the parent, the link stamped as the child. */
	public void addExtRoleChild(BeanList<EntitlementBean> children, EntitlementBean parent) throws DBMSException {
		for (EntitlementBean child : children) {
			link(parent, child, child.getAttr4());
		}
	}

	/** Removes the application's accesses that the load with this stamp did not name. */
	public void removeUntouched(Long applicationId, String stamp) throws DBMSException {
		for (EntitlementBean e : accesses(applicationId)) {
			if (!stamp.equals(e.getAttr4())) {
				deleteEntitlement(e);
			}
		}
	}

	/** Removes the links to a parent of the application's accesses that this load did not make. */
	public void realignUntouchedHier(Long applicationId, String stamp) throws DBMSException {
		for (EntitlementBean e : accesses(applicationId)) {
			for (Map<String, Object> link : db().select(HIER, Map.of("childid", e.getId()))) {
				if (!stamp.equals(link.get("attr4"))) {
					db().delete(cnt(), HIER, Rows.toLong(link.get("id")));
				}
			}
		}
	}

	private BeanList<EntitlementBean> accesses(Long applicationId) throws DBMSException {
		EntitlementBean probe = new EntitlementBean();
		probe.setApplication_id(applicationId);
		BeanList<EntitlementBean> found = new BeanList<>();
		for (EntitlementBean e : find(probe, null)) {
			if (e.getType() != null && e.getType() <= EntitlementType.PERMISSION.getCode()) {
				found.add(e);
			}
		}
		return found;
	}
}
