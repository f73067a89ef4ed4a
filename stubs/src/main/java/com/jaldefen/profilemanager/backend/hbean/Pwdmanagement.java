// Stand-in for the product's Pwdmanagement hbean (see README): an account, the same rows as
// AccountBean.
package com.jaldefen.profilemanager.backend.hbean;

import com.jaldefen.pm.entity.BackendBean;

public class Pwdmanagement extends BackendBean {

	private static final long serialVersionUID = 1L;
}
