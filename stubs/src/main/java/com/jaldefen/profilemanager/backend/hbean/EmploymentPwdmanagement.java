// Stand-in for the product's EmploymentPwdmanagement hbean (see README): the link of an
// employment to an account it uses (entity employmentpwdmanagement).
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class EmploymentPwdmanagement extends BackendBean {

	private static final long serialVersionUID = 1L;

	private Employment employment;
	private Pwdmanagement pwdmanagement;

	public Employment getEmployment() {
		return employment;
	}

	public void setEmployment(Employment employment) {
		this.employment = employment;
	}

	public Pwdmanagement getPwdmanagement() {
		return pwdmanagement;
	}

	public void setPwdmanagement(Pwdmanagement pwdmanagement) {
		this.pwdmanagement = pwdmanagement;
	}
}
