/*
 * Gathers the entitlements of consecutive rows that share one user code and OrgUnit code. A caller
 * adds each row's entitlement while checkKey matches the next row, and the user and group beans
 * set on the buffer serve the whole bulk.
 */
package com.jaldefen.pm.scheduler.job.pm.internal;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.UserBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;

/**
 * The entitlements of consecutive rows for one user in one OrgUnit, assigned in one bulk. The key
 * is the user's code and the OrgUnit's code; the bulk is reported on the row that opened it.
 */
public class UserRoleBuffer {

	private final String userCode;
	private final String groupCode;
	/**
	 * The row that opened the buffer, on which the bulk's result is reported.
	 */
	private final int initialCurrentRow;
	/**
	 * Kept in insertion order; addEntitlement does not check for duplicates.
	 */
	private final BeanList<EntitlementBean> entitlements = new BeanList<EntitlementBean>();
	private UserBean userBean;
	private GroupBean groupBean;

	public UserRoleBuffer(String userCode, String groupCode, int initialCurrentRow) {
		this.userCode = userCode;
		this.groupCode = groupCode;
		this.initialCurrentRow = initialCurrentRow;
	}

	public boolean checkKey(String userCode, String groupCode) {
		// Exact, case-sensitive match: a buffer for "U1" and "OU1" gives false for "U1" and "ou1".
		// The codes given to the constructor must be non-null, but null arguments simply give
		// false.
		return this.userCode.equals(userCode) && this.groupCode.equals(groupCode);
	}

	public void addEntitlement(EntitlementBean entitlement) {
		entitlements.add(entitlement);
	}

	public int size() {
		return entitlements.size();
	}

	public BeanList<EntitlementBean> getBufferedEntitlements() {
		// Returns the live list, so changes by the caller reach the buffer.
		return entitlements;
	}

	public UserBean getUserBean() {
		return userBean;
	}

	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}

	public GroupBean getGroupBean() {
		return groupBean;
	}

	public void setGroupBean(GroupBean groupBean) {
		this.groupBean = groupBean;
	}

	public int getInitialCurrentRow() {
		return initialCurrentRow;
	}
}
