/*
 * Tests job codes 51 to 54, 61, 62 and their class-name twins. Each test loads spreadsheet rows
 * through Host.run, then checks the job's "n - message" lines and the rows left in the Store.
 * Every test first builds the same baseline with load(): an OU, two users, an LDAP-configured
 * application, a Group permission assigned to U1 and a COST_CENTER attribute. The right-value
 * tests add rights() on top of that. The run helpers reduce the output to non-empty lines with the
 * error prefix stripped, so an empty list means every row was accepted. values(), rightValues()
 * and accounts() flatten stored rows into sorted string sets so assertions do not depend on row
 * order.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;
import com.jaldefen.profilemanager.common.enumerations.DataType;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Account attributes, users' accounts and right values: codes 51 to 54, 61, 62 and their twins. */
class FamilyFTest extends JobTestSupport {

	/**
	 * Joined with a simple class name to run a job by class instead of by numeric code; run then
	 * also demands the "Operation completed." line.
	 */
	private static final String TWIN = "com.jaldefen.pm.scheduler.job.pm.";
	/**
	 * Configuration, attribute name, visibility, rendering type, then one label column per
	 * language (19 of them); test rows fill only the leading cells they need.
	 */
	private static final String[] ATTR = {"ACCOUNT_CONFIGURATION_NAME", "ACCOUNT_ATTRIBUTE_NAME", "VISIBLE", "UI_RENDERING",
			"ENGLISH", "ITALIAN", "GERMAN", "FRENCH", "SPANISH", "PORTUGUESE", "CHINESE", "JAPANESE", "CHINESE_TAIWAN", "ARABIC",
			"CZECH", "DUTCH", "HEBREW", "HUNGARIAN", "KOREAN", "POLISH", "RUSSIAN", "TURKISH", "NORWEGIAN"};
	/**
	 * Key columns that code 52 and its twin use to find the attribute to remove.
	 */
	private static final String[] REM_ATTR = {"ACCOUNT_CONFIGURATION_NAME", "ACCOUNT_ATTRIBUTE_NAME"};
	/**
	 * COST_CENTER is the last column; tests append further attribute names with row(ACC, ...) so
	 * extra trailing cells carry those attributes' values.
	 */
	private static final String[] ACC = {"ACCOUNT_CONFIGURATION_NAME", "MASTER_UID", "ACCOUNT_ID", "FIRST_NAME", "LAST_NAME",
			"PASSWORD", "IS_DEFAULT", "ACCOUNT_TYPE_NAME", "ACCOUNT_TYPE_DESCRIPTION", "EMAIL", "EXPIRATION_DATE", "DISPLAY_NAME",
			"DN", "LAST_LOGIN", "LAST_LOGIN_ERROR", "NUMBER_LOGIN_ERRORS", "LAST_PASSWORD_CHANGE", "COST_CENTER"};
	/**
	 * Key columns that code 54 and its twin use to find the account to remove.
	 */
	private static final String[] REM_ACC = {"ACCOUNT_CONFIGURATION_NAME", "ACCOUNT_ID"};
	/**
	 * The permission is given either by PERMISSION_CODE or by PERMISSION_NAME plus
	 * PERMISSION_TYPE; the insertRightValues case shows what happens when neither is complete.
	 */
	private static final String[] RV = {"MASTER_UID", "ACCOUNT_CODE", "APPLICATION_NAME", "PERMISSION_CODE", "PERMISSION_NAME",
			"PERMISSION_TYPE", "RIGHT_NAME", "RIGHT_VALUE"};

	/**
	 * Varargs lets a row be written inline; the array is returned as is, so a null argument stays
	 * an empty cell.
	 */
	private static String[] r(String... cells) {
		return cells;
	}

	/** Runs the code (Integer) or job class (String) on one sheet; the output's "n - message" lines. */
	private List<String> run(Object job, String[] header, String[]... rows) throws Exception {
		// nanoTime gives each call its own file name, so several runs inside one test never share
		// a file.
		return run(job, xls("in" + System.nanoTime() + ".xls", header, rows));
	}

	private List<String> run(Object job, File file) throws Exception {
		// An Integer selects the numeric-code overload and anything else is cast to String, so
		// passing another type throws ClassCastException.
		JobBean j = job instanceof Integer ? Host.run((Integer) job, file) : Host.run((String) job, file);
		String out = output(j);
		// The job must reach JOB_END even when rows are refused; the output is the assertion
		// message, so a failed run shows what the job printed.
		assertEquals(JobStatus.JOB_END.getValue(), j.getState(), out);
		// Only class-name twins must print the completion line; numeric codes are not checked for
		// it.
		assertTrue(!(job instanceof String) || out.contains("Operation completed."), out);
		List<String> lines = new ArrayList<>();
		// \R matches any line break, so output is split the same way whatever line ending the job
		// writes.
		for (String line : out.split("\\R")) {
			if (!line.isEmpty() && !line.equals("Operation completed.")) {
				// Only a leading prefix of 14 characters is removed, so "[ERROR] LINE: 3 - x"
				// becomes "3 - x"; continuation lines and a prefix repeated later in the line stay
				// as they are, which userAccountDefaultsTypesWarningsAndAccountsWithoutUser relies
				// on.
				lines.add(line.startsWith("[ERROR] LINE: ") ? line.substring(14) : line);
			}
		}
		// The completion line is dropped, so a fully accepted twin run also yields an empty list.
		return lines;
	}

	/**
	 * OU SALES with users U1 and U2; application LdapApp of configuration LDAP; permission Reader
	 * (P_READ, type Group) given to U1, which makes U1's account U1 in LDAP.
	 */
	private void load() throws Exception {
		// Every setup step asserts empty output, so a refused baseline row fails here rather than
		// later inside the test body.
		assertEquals(List.of(), run(5, r("NAME", "DESCRIPTION", "CODE", "PARENT_CODE"), r("Sales", "s", "SALES", "ROOT")));
		assertEquals(List.of(), run(6, r("CODE", "NAME", "SURNAME", "SEX", "OU", "USER_TYPE",
				"EMAIL", "PHONE_NUMBER", "DN", "FISCAL_CODE", "DATE_OF_BIRTH", "PLACE_OF_BIRTH", "ADDRESS", "CITY", "STATE", "COUNTRY",
				"POSTAL_CODE"), r("U1", "Ann", "Rossi", "F", "SALES"),
				r("U2", "Bob", "Verdi", "M", "SALES")));
		assertEquals(List.of(), run(2, r("APPLICATION", "DESCRIPTION", "CONFIGURATION", "DISABLE_SYNC", "TARGET"),
				r("LdapApp", "d", "LDAP")));
		assertEquals(List.of(), run(4, r("NAME", "CODE", "DESCRIPTION", "TYPE", "PERMISSION_TYPE", "APPLICATION", "ADMINISTRATIVE",
				"LANGUAGE", "PARENT_NAME", "PARENT_CODE", "PARENT_TYPE", "PARENT_APPLICATION", "OWNER_CODE", "SCOPE_TYPE",
				"ENTITLEMENT_FAMILY", "BUSINESS_NAME", "BUSINESS_POLICY"),
				r("Reader", "P_READ", "d", "PERMISSION", "Group", "LdapApp")));
		// The row below puts P_READ at index 7, ENTITLEMENT_CODE, and leaves the group and
		// hierarchy columns empty.
		String[] assign = {"MASTER_UID", "GROUP_CODE", "HIERARCHY_NAME", "IN_HIER", "DEFAULT", "ALIGN_USERS", "ENTITLEMENT_NAME",
				"ENTITLEMENT_CODE", "ENTITLEMENT_TYPE", "ENTITLEMENT_APPLICATION", "PERMISSION_TYPE", "ACCOUNT_ID",
				"ACCOUNT_CONFIGURATION_NAME", "ASSIGNMENT_REF"};
		// The extra array holds only the ASSIGNMENT_REF, ACCOUNT_ID and ACCOUNT_CONFIGURATION_NAME
		// header and no data rows.
		assertEquals(List.of(), run(7, xls("assign.xls", join(assign, r("U1", null, null, null, null, null, null, "P_READ")),
				new String[][] {{"ASSIGNMENT_REF", "ACCOUNT_ID", "ACCOUNT_CONFIGURATION_NAME"}})));
		// COST_CENTER on LDAP is the attribute that the last ACC column fills in later tests.
		assertEquals(List.of(), run(51, ATTR, r("LDAP", "COST_CENTER")));
	}

	/** Rights of Reader: LEVEL (lookup LEVELS: low, high), NOTE (multi-valued), REQ (required). */
	private void rights() throws Exception {
		String[] h = {"NAME", "CODE", "DESCRIPTION", "TYPE", "PERMISSION_TYPE", "APPLICATION", "EXTERNAL_REF", "FULFILLMENT",
				"PUBLISH", "PARENT_NAME", "PARENT_CODE", "PARENT_TYPE", "PARENT_PERMISSION_TYPE", "PARENT_APPLICATION", "OWNER_CODE",
				"RIGHT_NAME", "RIGHT_CONTENT", "RIGHT_MV", "RIGHT_REQUIRED", "RIGHT_DEFAULT_VALUE"};
		// Fifteen cells cover NAME through OWNER_CODE, so row(p, ...) starts its tail at
		// RIGHT_NAME.
		String[] p = {"Reader", "P_READ", "d", "PERMISSION", "Group", "LdapApp", null, null, null, null, null, null, null, null, null};
		// LEVEL takes its values from lookup LEVELS, NOTE sets RIGHT_MV, and REQ sets RIGHT_MV and
		// RIGHT_REQUIRED with default value "d".
		assertEquals(List.of(), run(48, h, row(p, "LEVEL", "LEVELS"), row(p, "NOTE", null, "TRUE"),
				row(p, "REQ", null, "TRUE", "TRUE", "d")));
		// Code 41 fills the LEVELS lookup with low and high, which code 61 later checks values
		// against.
		assertEquals(List.of(), run(41, r("NAME", "VALUE", "TECHNICAL_VALUE", "DESCRIPTION"), r("LEVELS", "low", "L", "Low"),
				r("LEVELS", "high", "H", "High")));
	}

	private static String[] row(String[] head, String... tail) {
		// Copies head into a new list, so the shared prefix array p is never changed by appending
		// a tail.
		List<String> all = new ArrayList<>(java.util.Arrays.asList(head));
		all.addAll(java.util.Arrays.asList(tail));
		return all.toArray(new String[0]);
	}



	/** The attribute values as "account code/attribute name=value". */
	private static Set<String> values() {
		// A TreeSet sorts the entries and merges identical strings; tests that must see duplicates
		// count rows() directly instead.
		Set<String> s = new TreeSet<>();
		for (Map<String, Object> v : rows("pwdmanagementattrval")) {
			// Resolves both foreign keys: the account id becomes the account code and the key id
			// becomes the attribute name.
			s.add(one("pwdmanagement", "id", v.get("pwdmanagementid")).get("code") + "/"
					+ one("pwdcfgattrkey", "id", v.get("pwdcfgattrkeyid")).get("name") + "=" + v.get("value"));
		}
		return s;
	}

	/** The users' right values as "right=value". */
	private static Set<String> rightValues() {
		Set<String> s = new TreeSet<>();
		for (Map<String, Object> v : rows("rightvalue")) {
			// The right name comes from the serviceattribute row that the value points to.
			s.add(one("serviceattribute", "id", v.get("serviceattributeid")).get("name") + "=" + v.get("value"));
		}
		return s;
	}

	private static Set<String> accounts() {
		Set<String> s = new TreeSet<>();
		// Each account becomes person code/account code/isdefault; an account without a user shows
		// "null" as its person code.
		rows("pwdmanagement").forEach(a -> s.add(a.get("personcode") + "/" + a.get("code") + "/" + a.get("isdefault")));
		return s;
	}

	@Test
	void insertAccountAttribute() throws Exception {
		load();
		// Row 1 stores BADGE. "ideas" is refused as a closed configuration, row 3 has no attribute
		// name, NOPE is unknown and row 5 has no configuration. Row numbers count data rows from
		// 1.
		assertEquals(List.of("2 - Cannot add account attributes to account configuration ideas", "3 - Account attribute name missing.",
				"4 - Error. Account configuration [NOPE] not found.", "5 - Account configuration name missing."),
				run(51, ATTR, r("LDAP", "BADGE", "TRUE", "string", "Badge", "Tesserino"), r("ideas", "X"), r("LDAP"),
						r("NOPE", "X"), r(null, "X")));
		Map<String, Object> key = one("pwdcfgattrkey", "name", "BADGE");
		assertTrue(Store.same(id("pwdcfg", "name", "LDAP"), key.get("pwdcfgid")));
		// The VISIBLE cell "TRUE" is stored as 1.
		assertTrue(Store.same(1L, key.get("visible")));
		// UI_RENDERING "string" is stored as the numeric value of DataType.STRING.
		assertTrue(Store.same(DataType.STRING.getValue(), key.get("uirendering")));
		Set<String> texts = new TreeSet<>();
		rows("i18nmessage", "localizationid", key.get("localization")).forEach(m -> texts.add(m.get("languagecode") + "/"
				+ m.get("languagecountry") + "=" + m.get("message")));
		// One message per language column gives 19; empty label cells are still stored, with a
		// null message, as zh/tw=null shows.
		assertEquals(19, texts.size());
		assertTrue(texts.containsAll(Set.of("en/=Badge", "it/=Tesserino", "zh/tw=null")), texts.toString());
		// The localization row is keyed by the attribute name itself.
		assertTrue(Store.same(key.get("localization"), one("localization", "code", "BADGE").get("id")));
	}

	@Test
	void insertAccountAttributeTwinUpdatesTheAttribute() throws Exception {
		load();
		// The twin accepts lower-case "true" and upper-case "NUMBER" without a message.
		assertEquals(List.of(), run(TWIN + "InsertAccountAttributes", ATTR, r("LDAP", "BADGE", "true", "NUMBER", "Badge")));
		// Re-inserting BADGE updates it: "yes" gives visible 0, the unknown "bogus" leaves
		// uirendering null, and the English label Badge is replaced by Card.
		assertEquals(List.of("2 - Cannot add account attributes to account configuration Ideas"),
				run(TWIN + "InsertAccountAttributes", ATTR, r("LDAP", "BADGE", "yes", "bogus", "Card"), r("Ideas", "X")));
		Map<String, Object> key = one("pwdcfgattrkey", "name", "BADGE");
		assertTrue(Store.same(0L, key.get("visible")));
		assertNull(key.get("uirendering"));
		one("localization", "code", "BADGE");
		assertEquals(1, rows("i18nmessage", "message", "Card").size());
		assertEquals(List.of(), rows("i18nmessage", "message", "Badge"));
	}

	@Test
	void removeAccountAttributeWithItsValues() throws Exception {
		load();
		assertEquals(List.of(), run(51, ATTR, r("LDAP", "BADGE")));
		// row(ACC, "BADGE") adds a column, so the last two cells are COST_CENTER=CC1 and BADGE=B1.
		assertEquals(List.of(), run(53, row(ACC, "BADGE"), r("LDAP", "U1", "U1", "Ann", "Rossi", null, "1", null, null, null,
				null, null, null, null, null, null, null, "CC1", "B1")));
		// Removing BADGE also deletes U1's B1 value, leaving only CC1. The refusal message repeats
		// the configuration name as written in the row.
		assertEquals(List.of("2 - Error. Account attribute NOPE for account configuration LDAP not found.",
				"3 - Cannot remove account attributes for account configuration IDEAS", "4 - Account attribute name missing."),
				run(52, REM_ATTR, r("LDAP", "BADGE"), r("LDAP", "NOPE"), r("IDEAS", "X"), r("LDAP")));
		assertEquals(List.of(), rows("pwdcfgattrkey", "name", "BADGE"));
		assertEquals(Set.of("U1/COST_CENTER=CC1"), values());
	}

	@Test
	void removeAccountAttributeTwin() throws Exception {
		load();
		// Row 1 removes the only attribute key; row 2 fails on the unknown configuration.
		assertEquals(List.of("2 - Error. Account configuration [NOPE] not found."),
				run(TWIN + "RemoveAccountAttributes", REM_ATTR, r("LDAP", "COST_CENTER"), r("NOPE", "COST_CENTER")));
		assertEquals(List.of(), rows("pwdcfgattrkey"));
	}

	@Test
	void insertUserAccountWithAttributeValues() throws Exception {
		load();
		// Row 1 is a full new account for U2. Row 2 matches U1's existing LDAP account and gives
		// no message. Rows 3 to 5 are refused for a closed configuration, a missing account code
		// and an unknown user.
		assertEquals(List.of("3 - Cannot valorize account attributes for account configuration ideas", "4 - Account code missing.",
				"5 - Error. User [NOUSER] not found."),
				run(53, ACC, r("LDAP", "U2", "u2a", "Bob", "Verdi", "pw", "1", "Admin", "Admins", "b@x.org", "31/12/2030", "Bob V",
						"cn=u2", null, null, "3", null, "CC2"), r("LDAP", "U1", "U1", "Ann", "Rossi", null, "1", "Admin", null, null,
						null, null, null, null, null, null, null, "CC1"), r("ideas", "U1", "U1"), r("LDAP", "U1"),
						r("LDAP", "NOUSER", "nx")));
		Map<String, Object> a = one("pwdmanagement", "code", "u2a");
		assertTrue(Store.same(id("person", "code", "U2"), a.get("personid")));
		assertTrue(Store.same(id("pwdcfg", "name", "LDAP"), a.get("pwdcfgid")));
		assertTrue(Store.same(id("accounttype", "name", "Admin"), a.get("accounttypeid")));
		// "31/12/2030" is read as day/month/year; GregorianCalendar months count from 0, so 11 is
		// December.
		assertEquals(new java.util.GregorianCalendar(2030, 11, 31).getTime(), a.get("expire"));
		assertTrue(Store.same(3L, a.get("numberloginerror")));
		assertEquals(Set.of("U1/U1/1", "U2/u2a/1"), accounts());
		assertEquals(Set.of("U1/COST_CENTER=CC1", "u2a/COST_CENTER=CC2"), values());
	}

	@Test
	void insertUserAccountTwinMatchesTheUsersAccountAndRenamesIt() throws Exception {
		load();
		// Row 1 renames U1's account to U1new and row 2 adds u2a with isdefault left null. Row 3
		// would rename u2a to U1new, a code already taken, so it is refused.
		assertEquals(List.of("3 - Account associated to account configuration LDAP with code U1new already exists. "
				+ "Cannot update code for matched account u2a."),
				run(TWIN + "InsertUserAccountAttributes", ACC, r("LDAP", "U1", "U1new"), r("LDAP", "U2", "u2a"),
						r("LDAP", "U2", "U1new")));
		assertEquals(Set.of("U1/U1new/1", "U2/u2a/null"), accounts());
		Long employment = id("employment", "personid", id("person", "code", "U1"));
		// The employment link follows the renamed account instead of being recreated.
		assertTrue(Store.same(id("pwdmanagement", "code", "U1new"), one("employmentpwdmanagement", "employmentid", employment)
				.get("pwdmanagementid")));
	}

	@Test
	void userAccountDefaultsTypesWarningsAndAccountsWithoutUser() throws Exception {
		load();
		// SHOE_SIZE is unknown, so every stored row also reports it. U1b stays non-default because
		// U1 already has a default. u2a is forced to default with warnings for the impossible date
		// 31/02/2030 and the count x7. The first orphan is stored without a user, and the second
		// orphan row is refused.
		List<String> out = run(53, row(ACC, "SHOE_SIZE"), r("LDAP", "U1", "U1b", null, null, null, "0", "Admin"),
				r("LDAP", "U2", "u2a", null, null, null, "0", "Admin", null, null, "31/02/2030", null, null, null, null, "x7"),
				r("LDAP", null, "orphan", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
						"44"),
				r("LDAP", null, "orphan"));
		assertEquals("1 - [ERROR] LINE: 1Error. Account attribute SHOE_SIZE for account configuration LDAP not found. ", out.get(0));
		// Row 2's warnings arrive as separate lines, and its attribute error keeps the raw
		// "2Error" text because only a leading prefix is stripped.
		assertEquals(List.of("2 - Warning: the user U2 has not a default account for the configuration LDAP. The account u2a "
				+ "has been set as default.", "Warning: account expiration date malformed, cannot insert 31/02/2030. ",
				"Warning: number login error malformed, cannot insert x7. ",
				"2Error. Account attribute SHOE_SIZE for account configuration LDAP not found. "), out.subList(1, 5));
		assertEquals("4 - Error. Cannot update account associated to account configuration LDAP with no associated user.",
				out.get(out.size() - 1));
		assertEquals(Set.of("U1/U1/1", "U1/U1b/0", "U2/u2a/1", "null/orphan/0"), accounts());
		// The malformed date leaves expire null instead of failing the row.
		assertNull(one("pwdmanagement", "code", "u2a").get("expire"));
		// Admin is created once and reused for both U1b and u2a.
		assertEquals(1, rows("accounttype").size());
		assertTrue(Store.same(rows("accounttype").get(0).get("id"), one("pwdmanagement", "code", "U1b").get("accounttypeid")));
	}

	@Test
	void configurationClosedByAttr1IsRefused() throws Exception {
		load();
		// The tab-separated section adds a pwdcfg row Locked with attr1 "system"; all four account
		// jobs refuse it with the same line-1 message.
		Store.get().load(new StringReader("[pwdcfg]\nname\tattr1\nLocked\tsystem\n"));
		String closed = "1 - Cannot valorize account attributes for account configuration Locked";
		assertEquals(List.of(closed), run(53, ACC, r("Locked", "U1", "a1")));
		assertEquals(List.of(closed), run(TWIN + "InsertUserAccountAttributes", ACC, r("Locked", "U1", "a1")));
		assertEquals(List.of(closed), run(54, REM_ACC, r("Locked", "a1")));
		assertEquals(List.of(closed), run(TWIN + "RemoveUserAccountAttributes", REM_ACC, r("Locked", "a1")));
		assertEquals(Set.of("U1/U1/1"), accounts());
	}

	@Test
	void removeUserAccountWithItsValuesAndEntitlements() throws Exception {
		load();
		assertEquals(List.of(), run(53, ACC, r("LDAP", "U1", "U1", null, null, null, "1", null, null, null, null, null, null, null,
				null, null, null, "CC1")));
		// Row 1 removes U1's account, its CC1 value and its employment. Removal in IDEAS reuses
		// the "valorize" message.
		assertEquals(List.of("2 - Error. Account nx associated to account configuration LDAP not found.",
				"3 - Cannot valorize account attributes for account configuration IDEAS", "4 - Account code missing."),
				run(54, REM_ACC, r("LDAP", "U1"), r("LDAP", "nx"), r("IDEAS", "U1"), r("LDAP")));
		assertEquals(Set.of(), accounts());
		assertEquals(List.of(), rows("pwdmanagementattrval"));
		assertEquals(List.of(), rows("employment"));
	}

	@Test
	void removeUserAccountTwinKeepsAnAccountSharedByAnEntitlement() throws Exception {
		load();
		// Both accounts have IS_DEFAULT 0, so U1's original default account U1 stays.
		assertEquals(List.of(), run(53, ACC, r("LDAP", "U1", "U1b", null, null, null, "0"), r("LDAP", "U1", "U1c", null, null, null,
				"0")));
		Long employment = id("employment", "personid", id("person", "code", "U1"));
		// Links U1b to U1's employment as well, so removing U1b would touch an application still
		// tied to another account.
		Store.get().load(new StringReader("[employmentpwdmanagement]\nemploymentid\tpwdmanagementid\n" + employment + "\t"
				+ id("pwdmanagement", "code", "U1b") + "\n"));
		// U1b is refused and U1c is removed; the employment keeps its original link plus the added
		// U1b link, hence 2 rows.
		assertEquals(List.of("1 - Cannot remove account U1b because for the roles involved in the removal there is at least one "
				+ "application associated to another account."),
				run(TWIN + "RemoveUserAccountAttributes", REM_ACC, r("LDAP", "U1b"), r("LDAP", "U1c")));
		assertEquals(Set.of("U1/U1/1", "U1/U1b/0"), accounts());
		assertEquals(2, rows("employmentpwdmanagement").size());
	}

	@Test
	void insertRightValues() throws Exception {
		load();
		rights();
		// Rows 1 and 2 store values, by code and by name plus type. The rest are refused: medium
		// is not in LEVELS, U2 has no account U2, NOPE is not a right of P_READ, a name without a
		// type counts as both missing, NoApp is unknown and the value is empty.
		assertEquals(List.of("3 - Error. Right Value [medium] is not present in the Right Lookup [LEVELS].",
				"4 - Error. Account [U2] not found.", "5 - Error. Permission with code [P_READ] is not associated to Right [NOPE] .",
				"6 - Error. Both permission code and permission type are missing. Fill one of them.",
				"7 - Error. Application [NoApp] not found.", "8 - Error. Right value is missing."),
				run(61, RV, r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", "U1", "LdapApp", null, "Reader", "Group", "NOTE", "n1"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "medium"),
						r("U2", "U2", "LdapApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "NOPE", "x"),
						r("U1", "U1", "LdapApp", null, "Reader", null, "LEVEL", "low"),
						r("U1", "U1", "NoApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL")));
		assertEquals(Set.of("LEVEL=low", "NOTE=n1"), rightValues());
		Map<String, Object> v = one("rightvalue", "value", "low");
		// The stored value points to both U1's account and U1's person row.
		assertTrue(Store.same(id("pwdmanagement", "code", "U1"), v.get("accountid")));
		assertTrue(Store.same(id("person", "code", "U1"), v.get("personid")));
	}

	@Test
	void rightValuesSingleReplacedMultipleAddedAndOnlyOnTheAccountsPermissions() throws Exception {
		load();
		rights();
		assertEquals(List.of(), run(53, ACC, r("LDAP", "U2", "u2a")));
		// LEVEL is single-valued, so high replaces low. NOTE is multi-valued, so n1 and n2 both
		// stay and repeating n1 adds nothing. u2a is not linked to P_READ, so row 5 is refused.
		assertEquals(List.of("5 - Error. Permission with code [P_READ] is not associated to Account [u2a]."),
				run(61, RV, r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "high"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "n1"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "n2"),
						r("U2", "u2a", "LdapApp", "P_READ", null, null, "NOTE", "n3"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "n1")));
		assertEquals(Set.of("LEVEL=high", "NOTE=n1", "NOTE=n2"), rightValues());
		// Counting rows proves the repeated n1 was not stored twice, which the set alone would
		// hide.
		assertEquals(3, rows("rightvalue").size());
	}

	@Test
	void removeRightValuesKeepsTheLastValueOfARequiredRight() throws Exception {
		load();
		rights();
		assertEquals(List.of(), run(61, RV, r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "n1"),
				r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "n2"), r("U1", "U1", "LdapApp", "P_READ", null, null, "REQ", "r1"),
				r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "low")));
		// Row 1 removes n1, found by name and type, and row 4 removes low. Row 5 then finds low
		// gone, row 2 asks for a missing value, REQ keeps its last value r1, and row 6 lacks the
		// account code.
		assertEquals(List.of("2 - Error. User  [U1 ] has no value [zz] for Right [NOTE] associated to Permission with code [P_READ].",
				"3 - Error. Right [REQ] associated to Permission with code [P_READ] is marked as Required hence it is not possible "
						+ "to remove its last value.", "5 - Error removing Right Value [low] to User [U1].",
				"6 - Error. User account code is missing."),
				run(62, RV, r("U1", "U1", "LdapApp", null, "Reader", "Group", "NOTE", "n1"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "NOTE", "zz"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "REQ", "r1"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", "U1", "LdapApp", "P_READ", null, null, "LEVEL", "low"),
						r("U1", null, "LdapApp", "P_READ", null, null, "NOTE", "n2")));
		assertEquals(Set.of("NOTE=n2", "REQ=r1"), rightValues());
	}
}
