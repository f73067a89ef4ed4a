// Stand-in for the product's RiskProfileBean, which is not to be had (see README): a risk
// entitlement (SAP authorization), that is a permission of functionality type RISK_ENTITLEMENT,
// on the rows of EntitlementBean; its transaction's name is the entitlement's value, and
// riskCondition (0 OR, 1 AND) joins its authorization objects.
package com.jaldefen.ccs.common.bean.profilerisk;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;

@Table("entitlement")
public class RiskProfileBean extends EntitlementBean {

	private static final long serialVersionUID = 1L;

	private Long transaction_id;
	private Long riskCondition;

	public String getTransaction_name() {
		return getValue();
	}

	public void setTransaction_name(String transaction_name) {
		setValue(transaction_name);
	}

	public Long getTransaction_id() {
		return transaction_id;
	}

	public void setTransaction_id(Long transaction_id) {
		this.transaction_id = transaction_id;
	}

	public Long getRiskCondition() {
		return riskCondition;
	}

	public void setRiskCondition(Long riskCondition) {
		this.riskCondition = riskCondition;
	}
}
