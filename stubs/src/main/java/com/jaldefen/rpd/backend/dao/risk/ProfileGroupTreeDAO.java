// Stand-in for the product's ProfileGroupTreeDAO (see README): the profile-group trees (entity
// profilegroup, see ProfileGroupBean), each with its root on an activity.
package com.jaldefen.rpd.backend.dao.risk;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.ProfileGroupType;
import com.jaldefen.rpd.common.bean.AbstractBean;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.ProfileGroupBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.toolkit.common.DBMSException;

public class ProfileGroupTreeDAO extends DAO {

	public ProfileGroupTreeDAO(ILogger logger) {
		super(logger);
	}

	public ProfileGroupBean createProfileGroup(TaskBean task, EnvironmentBean env, Long condition, String value)
			throws DBMSException {
		return createProfileGroup(task, env, condition, value, null);
	}

	/** Stores a new tree on the activity (found by its set properties when it has no id): its root group. */
	public ProfileGroupBean createProfileGroup(TaskBean task, EnvironmentBean env, Long condition, String value, String name)
			throws DBMSException {
		if (task.getId() == null) {
			task = (TaskBean) checkAB(task, true);
		}
		ProfileGroupBean root = new ProfileGroupBean();
		root.setName(name);
		root.setType(ProfileGroupType.GROUP.getValue());
		root.setCondition(condition);
		root.setValue(value);
		root.setTask_id(task.getId());
		insert(root);
		root.setRoot(root.getId());
		return update(root);
	}

	/** Stores a new node; without a root it takes its parent's. */
	public ProfileGroupBean createEntity(ProfileGroupBean pg) throws DBMSException {
		if (pg.getRoot() == null) {
			ProfileGroupBean parent = pg.getParent() == null ? null : load(ProfileGroupBean.class, pg.getParent());
			if (parent == null) {
				throw new DBMSException(NOT_FOUND, "parent profile group not found");
			}
			pg.setRoot(parent.getRoot());
		}
		return insert(pg);
	}

	/** Stores a new node of that name. */
	public ProfileGroupBean createEntity(AbstractBean bean, String name) throws DBMSException {
		ProfileGroupBean pg = (ProfileGroupBean) bean;
		pg.setName(name);
		return createEntity(pg);
	}

	/** Stores under the parent one node of that name and condition for each permission. */
	public void addProfile(ProfileGroupBean parent, BeanList<EntitlementBean> profiles, Long condition, String name)
			throws DBMSException {
		for (EntitlementBean e : profiles) {
			ProfileGroupBean pg = new ProfileGroupBean();
			pg.setParent(parent.getId());
			pg.setRoot(parent.getRoot());
			pg.setType(ProfileGroupType.GROUP.getValue());
			pg.setCondition(condition);
			pg.setEntitlement_id(e.getId());
			createEntity(pg, name);
		}
	}
}
