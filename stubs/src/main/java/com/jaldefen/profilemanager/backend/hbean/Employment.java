// Stand-in for the product's Employment hbean (see README): an entitlement given to a user
// (entity employment: personid, entitlementid, and groupid, the OrgUnit it was given in).
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;
import com.jaldefen.profilemanager.backend.hbean.entitlement.Entitlement;

public class Employment extends BackendBean {

	private static final long serialVersionUID = 1L;

	private Person person;
	private Entitlement entitlement;

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Entitlement getEntitlement() {
		return entitlement;
	}

	public void setEntitlement(Entitlement entitlement) {
		this.entitlement = entitlement;
	}
}
