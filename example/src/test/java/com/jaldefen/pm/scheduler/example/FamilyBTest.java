/*
 * Runs the unit and user operations 5, 6, 25 and 26, and their ABatch twins, on small
 * spreadsheets. It then checks the stored rows and report lines. Spreadsheets come from
 * JobTestSupport's xls, stored rows are read straight from the Store, and extra settings are
 * loaded with data before a job runs. Units must exist before users are loaded into them, so most
 * tests first run code 5 on ous.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Organisation units and users: codes 5, 6, 25, 26 and their twins. */
class FamilyBTest extends JobTestSupport {

	/**
	 * Rows are positional, so every OU row follows this column order.
	 */
	private static final String[] OU = {"NAME", "DESCRIPTION", "CODE", "PARENT_CODE"};
	/**
	 * The user template's 17 columns plus BADGE, which the jobs store as an extended attribute.
	 */
	private static final String[] USER = {"CODE", "NAME", "SURNAME", "SEX", "OU", "USER_TYPE", "EMAIL", "PHONE_NUMBER", "DN",
			"FISCAL_CODE", "DATE_OF_BIRTH", "PLACE_OF_BIRTH", "ADDRESS", "CITY", "STATE", "COUNTRY", "POSTAL_CODE", "BADGE"};
	private static final String TWIN = "com.jaldefen.pm.scheduler.job.pm.";

	/** Child before its parent, a missing parent, a unit that names itself, a row without a name. */
	private File ous() throws Exception {
		return xls("ou.xls", OU, new String[] {"Sales", "d", "SALES", "HQ"}, new String[] {"Head", "d", "HQ", null},
				new String[] {"Lost", "d", "LOST", "NOPE"}, new String[] {"Self", "d", "SELF", "SELF"},
				new String[] {null, "d", "NONAME", "HQ"});
	}

	/** A user row: code, name, surname, OU, type, date of birth, badge (an extended attribute). */
	private static String[] u(String code, String name, String surname, String ou, String type, String birth, String badge) {
		// Fills indices 0, 1, 2, 4, 5, 10 and 17 (code, name, surname, OU, type, date of birth,
		// badge) and leaves the rest null, matching USER.
		return new String[] {code, name, surname, null, ou, type, null, null, null, null, birth, null, null, null, null, null, null, badge};
	}

	private static Map<String, Object> row(String entity, String code) {
		// The first stored row of that entity with that code.
		return rows(entity, "code", code).get(0);
	}

	private static String parentCode(String code) {
		// Follows the unit's parentid to the parent row and returns that row's code.
		return (String) Store.get().row("group", (Long) row("group", code).get("parentid")).get("code");
	}

	/**
	 * Row errors do not fail a job; this only checks that it reached JOB_END.
	 */
	private static JobBean ok(JobBean job) {
		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		return job;
	}

	private static void data(String text) throws Exception {
		// Loads rows in the text format the tests write: a [table] line, a tab-separated header,
		// then tab-separated rows, where a trailing tab leaves the last cell empty.
		Store.get().load(new StringReader(text));
	}

	@Test
	void ouCodeParentsInSecondPassOrphansUnderUndefined() throws Exception {
		String out = output(ok(Host.run(5, ous())));
		assertEquals("HQ", parentCode("SALES"));
		assertEquals("ROOT", parentCode("HQ"));
		assertEquals("-undefined-", parentCode("LOST"));
		assertEquals("-undefined-", parentCode("SELF"));
		assertEquals("ROOT", parentCode("-undefined-"));
		assertTrue(rows("group", "code", "NONAME").isEmpty());
		assertTrue(out.contains("[ERROR] LINE: 5 - OrgUnit name missing."), out);

		// a second load renames, moves an existing unit and keeps one technical unit
		out = output(ok(Host.run(5, xls("ou2.xls", OU, new String[] {"Sales 2", "d", "SALES", null},
				new String[] {"Head", "d", "HQ", "SALES"}, new String[] {"Lost", "d", "LOST", "HQ"}))));
		assertEquals(1, rows("group", "code", "-undefined-").size());
		assertEquals("Sales 2", row("group", "SALES").get("name"));
		assertEquals("HQ", parentCode("LOST"));
		assertEquals("ROOT", parentCode("HQ"));
		assertTrue(out.contains("[ERROR] LINE: 2 - Error assigning OrgUnit Head[HQ] to Parent OrgUnit [SALES]."), out);
	}

	@Test
	void insertOUTwinSetsParentsInItsSecondPass() throws Exception {
		// The twin differs from code 5 in two ways: SELF stays under ROOT with an assignment
		// error, and the nameless row is reported as a unit not found.
		String out = output(ok(Host.run(TWIN + "InsertOU", ous())));
		assertEquals("HQ", parentCode("SALES"));
		assertEquals("-undefined-", parentCode("LOST"));
		assertEquals("ROOT", parentCode("SELF"));
		assertTrue(out.contains("[ERROR] LINE: 4 - Error assigning OrgUnit Self[SELF] to Parent OrgUnit [SELF]."), out);
		assertTrue(out.contains("[ERROR] LINE: 5 - OrgUnit [NONAME] not found."), out);
	}

	@Test
	void userCodeInsertsInOUWithTypeAttributesPasswordAndUpdates() throws Exception {
		Host.run(5, ous());
		String out = output(ok(Host.run(6, xls("u.xls", USER, u("U1", "Ann", "Smith", "SALES", "Staff", "03/02/1980", "A1"),
				u("U2", "Bob", "Jones", "NOPE", null, null, null), u("U3", "Cid", "Low", null, null, null, null),
				u("U4", "Dan", null, "HQ", null, null, null), u("U1", "Ann", "Brown", "HQ", "Staff", "1980-02-03", "B2")))));
		// Only U1 is stored. The update took the new surname and badge. It did not take the new
		// OU, which gives a warning, or the ISO date, which is malformed. U1 therefore stays in
		// SALES with birth date 03/02/1980.
		Map<String, Object> ann = row("person", "U1");
		assertEquals("Brown", ann.get("surname"));
		assertEquals(row("group", "SALES").get("id"), ann.get("organizationalunitid"));
		// Passw0rd is the default password set at insert, and both Staff rows share one person
		// type.
		assertEquals("Passw0rd", ann.get("password"));
		assertEquals(rows("persontype").get(0).get("id"), ann.get("persontypeid"));
		assertEquals(1, rows("persontype").size());
		assertEquals("03/02/1980", new java.text.SimpleDateFormat("dd/MM/yyyy").format(ann.get("dateofbirth")));
		assertEquals("B2", rows("userextinfo", "personid", ann.get("id")).get(0).get("value"));
		assertEquals(1, rows("person").size());
		for (String line : new String[] {"2 - OrgUnit [NOPE] not found.",
				"2 - Error. Cannot insert User [U2] into OrgUnit [NOPE] because this OrgUnit does not exists.",
				"3 - Error. Cannot insert User [U3] mandatory to specify OrgUnit.", "4 - User surname missing.",
				"5 - Warning: date of birth malformed, cannot insert 1980-02-03. ", "5 - Warning. Cannot update OrgUnit for User [U1]."}) {
			// Every report line ends in CRLF, so each check also pins any trailing space before
			// it.
			assertTrue(out.contains("[ERROR] LINE: " + line + "\r\n"), out);
		}
	}

	@Test
	void insertUserTwinInsertsWithoutOUAndWithoutPassword() throws Exception {
		// The twin stores a user even when its OU is unknown, with no OU and no password, and
		// keeps the type name on the person row.
		String out = output(ok(Host.run(TWIN + "InsertUser", xls("u.xls", USER, u("U2", "Bob", "Jones", "NOPE", "Staff", null, "X"),
				u("U3", null, "Low", null, null, null, null)))));
		Map<String, Object> bob = row("person", "U2");
		assertNull(bob.get("organizationalunitid"));
		assertNull(bob.get("password"));
		assertEquals("Staff", bob.get("persontypename"));
		assertEquals(1, rows("userextinfo", "personid", bob.get("id")).size());
		assertTrue(out.contains("[ERROR] LINE: 1 - OrgUnit [NOPE] not found. If the User [U2] is new, will not be assigned to OrgUnit."), out);
		assertTrue(out.contains("[ERROR] LINE: 2 - User name missing."), out);
	}

	/** PWD_CHECK_BUILD other than 1 gives no password silently; a PWD_DEFAULT without value is reported once a packet. */
	@Test
	void defaultPasswordFollowsPasswordConfigurationOne() throws Exception {
		Host.run(5, ous());
		// A PWD_DEFAULT row with an empty value for configuration 1 makes code 6 report once and
		// store users without a password. That one line is the whole output.
		data("[pwdcfgcnt]\nid\tpwdcfgid\tname\tvalue\n2\t1\tPWD_DEFAULT\t\n");
		String out = output(ok(Host.run(6, xls("u.xls", USER, u("U1", "Ann", "Smith", "HQ", null, null, null)))));
		assertEquals("A default password could not be found. The users will be created without password.\r\n", out);
		assertNull(row("person", "U1").get("password"));

		// With PWD_CHECK_BUILD set to 0, no password is set and nothing about passwords is
		// reported.
		data("[pwdcfgcnt]\nid\tpwdcfgid\tname\tvalue\n1\t1\tPWD_CHECK_BUILD\t0\n");
		out = output(ok(Host.run(6, xls("u2.xls", USER, u("U2", "Bob", "Jones", "HQ", null, null, null)))));
		assertFalse(out.contains("password"), out);
		assertNull(row("person", "U2").get("password"));
	}

	/** A lookup that throws is retried, then reported once, by the engine and by the twin. */
	@Test
	void ambiguousOUCodeIsReportedAndNoUserStored() throws Exception {
		// Two units share the code DUP, so the OU lookup for U1 cannot pick one.
		data("[group]\nid\tcode\tname\thierarchyid\tparentid\n50\tDUP\tOne\t1\t1\n51\tDUP\tTwo\t1\t1\n");
		File file = xls("u.xls", USER, u("U1", "Ann", "Smith", "DUP", null, null, null));
		// Code 6 reports the ambiguity and nothing else, the twin's report starts with the same
		// line, and neither stores the user.
		assertEquals("[ERROR] LINE: 1 - OrgUnit code not unique.\r\n", output(ok(Host.run(6, file))));
		assertTrue(output(ok(Host.run(TWIN + "InsertUser", file))).startsWith("[ERROR] LINE: 1 - OrgUnit code not unique.\r\n"));
		assertTrue(rows("person").isEmpty());
	}

	@Test
	void removeUserCodeDeletesUserWithAttributes() throws Exception {
		Host.run(5, ous());
		Host.run(6, xls("u.xls", USER, u("U1", "Ann", "Smith", "HQ", null, null, "A1"), u("U2", "Bob", "Jones", "HQ", null, null, null)));
		// Code 25 matches a user on code, name and surname, so U2 with surname Other is not found.
		String[] header = {"CODE", "NAME", "SURNAME", "SEX", "OU"};
		String out = output(ok(Host.run(25, xls("r.xls", header, new String[] {"U1", "Ann", "Smith"},
				new String[] {"U2", "Bob", "Other"}, new String[] {"U3", null, "X"}))));
		// Deleting U1 also deletes its BADGE row, the only extended attribute stored.
		assertTrue(rows("person", "code", "U1").isEmpty());
		assertTrue(rows("userextinfo").isEmpty());
		assertTrue(out.contains("[ERROR] LINE: 2 - User [U2] not found.\r\n"), out);
		assertTrue(out.contains("[ERROR] LINE: 3 - User name missing."), out);

		out = output(ok(Host.run(TWIN + "RemoveUser", xls("r2.xls", header, new String[] {"U2", "Bob", "Jones"},
				new String[] {"U2", "Bob", "Jones"}))));
		assertTrue(rows("person").isEmpty());
		assertTrue(out.contains("[ERROR] LINE: 2 - User [U2] not found. \r\n"), out);
	}

	@Test
	void removeOUCodeKeepsRootAndUnitsThatHoldOthers() throws Exception {
		Host.run(5, ous());
		Host.run(6, xls("u.xls", USER, u("U1", "Ann", "Smith", "SALES", null, null, null)));
		String out = output(ok(Host.run(26, xls("r.xls", OU, new String[] {null, null, "ROOT"}, new String[] {null, null, "SALES"},
				new String[] {null, null, "HQ"}, new String[] {null, null, "NOPE"}, new String[] {null, null, "LOST"},
				new String[] {"x", null, null}))));
		assertEquals(1, rows("group", "code", "ROOT").size());
		assertEquals(1, rows("group", "code", "SALES").size());
		assertEquals(1, rows("group", "code", "HQ").size());
		assertTrue(rows("group", "code", "LOST").isEmpty());
		// The whole output is compared, down to "Operation completed." with no line break after
		// it.
		assertEquals("[ERROR] LINE: 2 - Error removing OrgUnit [ SALES ].\r\n[ERROR] LINE: 3 - Error removing OrgUnit [ HQ ].\r\n"
				+ "[ERROR] LINE: 4 - OrgUnit [ NOPE ] not found.\r\n[ERROR] LINE: 6 - OrgUnit code missing.\r\nOperation completed.", out);
	}
}
