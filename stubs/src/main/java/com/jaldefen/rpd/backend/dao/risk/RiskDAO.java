// Stand-in for the product's RiskDAO (see README): the risks (entity risk) of an environment,
// their activities (entity risktask: riskid, taskid, hierarchy 1 when the risk covers the
// activities below too) and their remediations (entity riskremediation: riskid, remediationid).
package com.jaldefen.rpd.backend.dao.risk;

import com.jaldefen.logger.ILogger;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.dao.db.Rows;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RemediationBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.toolkit.common.DBMSException;

import java.util.HashMap;
import java.util.Map;

public class RiskDAO extends DAO {

	public static final String RISK_TASK = "risktask";
	public static final String RISK_REM = "riskremediation";

	public RiskDAO(ILogger logger) {
		super(logger);
	}

	/** Stores a new risk in the environment. */
	public RiskBean insertRisk(RiskBean r, EnvironmentBean env) throws DBMSException {
		r.setEnvironment_id(env.getId());
		r.setEnvironment_name(env.getName());
		return insert(r);
	}

	/** Links the activities to the risk, each once, with the hierarchy flag of this call. */
	public void addTask(BeanList<TaskBean> tasks, RiskBean r, boolean hierarchy, EnvironmentBean env) throws DBMSException {
		for (TaskBean t : tasks) {
			Map<String, Object> v = new HashMap<>(Map.of("riskid", r.getId(), "taskid", t.getId()));
			unlink(RISK_TASK, v);
			v.put("hierarchy", hierarchy ? 1L : 0L);
			db().insert(cnt(), RISK_TASK, v);
		}
	}

	/** Links the remediations to the risk, each once. */
	public void addRemediation(BeanList<RemediationBean> remediations, RiskBean r, EnvironmentBean env) throws DBMSException {
		for (RemediationBean m : remediations) {
			Map<String, Object> v = Map.of("riskid", r.getId(), "remediationid", m.getId());
			if (db().select(RISK_REM, v).isEmpty()) {
				db().insert(cnt(), RISK_REM, v);
			}
		}
	}

	/** Removes the risk with its links to activities and remediations. */
	public void deleteRisk(RiskBean r, EnvironmentBean env) throws DBMSException {
		unlink(RISK_TASK, Map.of("riskid", r.getId()));
		unlink(RISK_REM, Map.of("riskid", r.getId()));
		delete(r);
	}

	private void unlink(String entity, Map<String, Object> probe) throws DBMSException {
		for (Map<String, Object> row : db().select(entity, probe)) {
			db().delete(cnt(), entity, Rows.toLong(row.get("id")));
		}
	}
}
