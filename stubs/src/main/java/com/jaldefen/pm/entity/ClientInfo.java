// Stand-in for the product's client information of a connection (see README).
package com.jaldefen.pm.entity;

import com.jaldefen.toolkit.common.enums.IdeasApplications;

public class ClientInfo {

	private final String realm;
	private IdeasApplications clientApplication;

	public ClientInfo(String realm) {
		this.realm = realm;
	}

	public String getRealm() {
		return realm;
	}

	public IdeasApplications getClientApplication() {
		return clientApplication;
	}

	public void setClientApplication(IdeasApplications clientApplication) {
		this.clientApplication = clientApplication;
	}
}
