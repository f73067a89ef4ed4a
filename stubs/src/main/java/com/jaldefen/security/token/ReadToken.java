// Stand-in for the product's sign-in token reader, a sign-in service (see README): the token is
// the name of the current application, for example ACCESSGOVERNANCECORE.
package com.jaldefen.security.token;

import com.jaldefen.logger.ILogger;

public class ReadToken {

	private final String token;

	public ReadToken(String token, boolean check, ILogger logger) {
		this.token = token;
	}

	public String getCurrentApplication() {
		return token;
	}
}
