// Stand-in for the product's TaskDAO (see README): the activities (entity task) of an
// environment in their hierarchy (parent and path, see TaskBean), their permissions (entity
// taskentitlement: taskid, entitlementid, environmentid) and the activities of each domain (entity
// domaintask: domainid, taskid), which come from the permissions that domain and activity share.
package com.jaldefen.rpd.backend.dao;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.rpd.backend.hbean.Environment;
import com.jaldefen.rpd.common.bean.DomainBean;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDAO extends DAO {

	public static final String TASK_ENT = "taskentitlement";
	public static final String DOMAIN_TASK = "domaintask";

	public TaskDAO(ILogger logger) {
		super(logger);
	}

	/** Stores a new activity under the parent, with the permissions given (if any). */
	public TaskBean insertTask(TaskBean t, TaskBean parent, EnvironmentBean env, BeanList<EntitlementBean> profiles)
			throws DBMSException {
		place(t, parent, env);
		insert(t);
		if (profiles != null) {
			addProfile(profiles, t, env, false);
		}
		return t;
	}

	/** Stores the activity's properties and moves it, with the activities below it, under the parent. */
	public TaskBean updateTask(TaskBean t, TaskBean parent, EnvironmentBean env) throws DBMSException {
		BeanList<TaskBean> below = subtree(t, null);
		String old = t.getPath();
		place(t, parent, env);
		update(t);
		for (TaskBean c : below) {
			if (!c.getId().equals(t.getId())) {
				c.setPath(t.getPath() + c.getPath().substring(old.length()));
				update(c);
			}
		}
		return t;
	}

	/** Sets environment, parent and path; the parent must be an activity of the environment and not below t. */
	private void place(TaskBean t, TaskBean parent, EnvironmentBean env) throws DBMSException {
		TaskBean p = parent.getId() == null ? null : load(TaskBean.class, parent.getId());
		if (p == null || !env.getId().equals(p.getEnvironment_id())) {
			throw new DBMSException(NOT_FOUND, "parent activity not found");
		}
		if (t.getPath() != null && (p.getPath() + "/").startsWith(t.getPath() + "/")) {
			throw new DBMSException(0, "activity " + t.getCode() + " cannot be placed under itself");
		}
		t.setEnvironment_id(env.getId());
		t.setEnvironment_name(env.getName());
		t.setParent(p.getId());
		t.setPath(p.getPath() + "/" + t.getCode());
	}

	/** The activity and the activities below it (of that code, when given). */
	public BeanList<TaskBean> findTaskChildren(TaskBean t, EnvironmentBean env, Paging paging, String code) throws DBMSException {
		BeanList<TaskBean> found = subtree(t, code);
		return paging == null ? found : paging.apply(found);
	}

	private BeanList<TaskBean> subtree(TaskBean t, String code) throws DBMSException {
		TaskBean probe = new TaskBean();
		probe.setEnvironment_id(t.getEnvironment_id());
		probe.setCode(code);
		BeanList<TaskBean> found = new BeanList<>();
		for (TaskBean c : find(probe, null)) {
			if (c.getPath() != null && (c.getPath() + "/").startsWith(t.getPath() + "/")) {
				found.add(c);
			}
		}
		return found;
	}

	/**
	 * Removes the activity with its links to permissions, risks, domains and profile groups; one with
	 * activities below it only when withChildren, and those with it.
	 */
	public void deleteTask(TaskBean t, EnvironmentBean env, boolean withChildren) throws DBMSException {
		BeanList<TaskBean> all = subtree(t, null);
		if (all.size() > 1 && !withChildren) {
			throw new DBMSException(0, "activity " + t.getCode() + " has activities below it");
		}
		for (TaskBean c : all) {
			unlink(TASK_ENT, Map.of("taskid", c.getId()));
			unlink("risktask", Map.of("taskid", c.getId()));
			unlink(DOMAIN_TASK, Map.of("taskid", c.getId()));
			for (Map<String, Object> pg : db().select("profilegroup", Map.of("taskid", c.getId()))) {
				unlink("profilegroup", Map.of("root", pg.get("id")));
			}
			delete(c);
		}
	}

	/** As the five-argument form, recalculating the domains' activities. */
	public void addProfile(BeanList<EntitlementBean> profiles, TaskBean t, EnvironmentBean env, boolean hierarchy)
			throws DBMSException {
		addProfile(profiles, t, env, hierarchy, true);
	}

	/**
	 * Links the permissions to the activity (and to those below it when hierarchy), each once; with
	 * domains, recalculates the activities of the environment's domains.
	 */
	public void addProfile(BeanList<EntitlementBean> profiles, TaskBean t, EnvironmentBean env, boolean hierarchy,
			boolean domains) throws DBMSException {
		t = stored(t);
		for (TaskBean c : hierarchy ? subtree(t, null) : List.of(t)) {
			for (EntitlementBean e : profiles) {
				Map<String, Object> v = new HashMap<>(Map.of("taskid", c.getId(), "entitlementid", e.getId()));
				if (db().select(TASK_ENT, v).isEmpty()) {
					v.put("environmentid", c.getEnvironment_id());
					db().insert(cnt(), TASK_ENT, v);
				}
			}
		}
		if (domains) {
			calculateDomainTask(t.getEnvironment_id());
		}
	}

	/** Unlinks the permissions from the activity (and those below it when hierarchy); none linked is an error. */
	public void removeProfile(BeanList<EntitlementBean> profiles, TaskBean t, EnvironmentBean env, boolean hierarchy)
			throws DBMSException {
		t = stored(t);
		int removed = 0;
		for (TaskBean c : hierarchy ? subtree(t, null) : List.of(t)) {
			for (EntitlementBean e : profiles) {
				removed += unlink(TASK_ENT, Map.of("taskid", c.getId(), "entitlementid", e.getId()));
			}
		}
		if (removed == 0) {
			throw new DBMSException(NOT_FOUND, "permission not linked to activity " + t.getCode());
		}
		calculateDomainTask(t.getEnvironment_id());
	}

	/** The stored activity: t itself when it has an id, else the one its set properties find. */
	private TaskBean stored(TaskBean t) throws DBMSException {
		return t.getId() != null ? t : (TaskBean) checkAB(t, true);
	}

	/** The environment of that name, or the working one when name is null. */
	public Environment checkEnvironment(String name, String dbUser) throws DBMSException {
		Environment probe = new Environment();
		probe.setName(name);
		if (name == null) {
			probe.setWorking(1L);
		}
		return (Environment) cnt().cmdHome.checkID(probe, true);
	}

	/** Sets the activities of each domain of the environment: those holding one of the domain's permissions. */
	public void calculateDomainTask(Long envId) throws DBMSException {
		DomainBean probe = new DomainBean();
		probe.setEnvironment_id(envId);
		for (DomainBean d : find(probe, null)) {
			unlink(DOMAIN_TASK, Map.of("domainid", d.getId()));
			for (Map<String, Object> de : db().select(DomainDAO.DOMAIN_ENT, Map.of("domainid", d.getId()))) {
				for (Map<String, Object> te : db().select(TASK_ENT, Map.of("entitlementid", de.get("entitlementid"), "environmentid", envId))) {
					Map<String, Object> v = Map.of("domainid", d.getId(), "taskid", te.get("taskid"));
					if (db().select(DOMAIN_TASK, v).isEmpty()) {
						db().insert(cnt(), DOMAIN_TASK, v);
					}
				}
			}
		}
	}

	private int unlink(String entity, Map<String, Object> probe) throws DBMSException {
		List<Map<String, Object>> rows = db().select(entity, probe);
		for (Map<String, Object> r : rows) {
			db().delete(cnt(), entity, Rows.toLong(r.get("id")));
		}
		return rows.size();
	}
}
