// Stand-in for the product's realm globals (see README).
package com.jaldefen.pm.dao.db;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.toolkit.common.enums.IdeasLanguage;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class Global {

	private static final Random RANDOM = new SecureRandom();

	/** The database user of an application in a realm. */
	public static String getDBUser(String application, String realm) {
		return realm == null ? application : application + "@" + realm;
	}

	public static Random generateRandom() {
		return RANDOM;
	}

	/** Loads the realm's settings: the stand-in database with the installation's data. */
	public static void initialize() {
		Store.get();
	}

	/**
	 * A setting of the realm: "ActiveLanguages" gives the languages of the entity activelanguage
	 * (column code); any other name gives null.
	 */
	public static Object getRealmElement(String name, String dbUser) {
		if (!"ActiveLanguages".equals(name)) {
			return null;
		}
		BeanList<IdeasLanguage> languages = new BeanList<>();
		for (Map<String, Object> row : Store.get().select("activelanguage", Map.of())) {
			languages.add(IdeasLanguage.get((String) row.get("code")));
		}
		return languages;
	}
}
