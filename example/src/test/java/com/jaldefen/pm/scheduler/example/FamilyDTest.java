/*
 * Drives assignment jobs 7, 29 and 30, and the job classes named from TWIN, through Host.run on
 * generated spreadsheets, then checks the employment, groupentitlement and account-link rows they
 * leave and the rejected-row messages in the output. load runs before every test and loads OUs,
 * users, one application and three entitlements, each step required to end in JOB_END. The
 * messages number data rows from 1 without counting the header, so "LINE: 4" is the fourth row
 * passed after the header.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Assignments: codes 7, 29, 30 and their twins, on OUs, users, an application and entitlements loaded by codes 5, 6, 2, 4. */
class FamilyDTest extends JobTestSupport {

	/**
	 * Package prefix; appending a simple class name gives the job class that Host.run takes as a
	 * String instead of a numeric code.
	 */
	private static final String TWIN = "com.jaldefen.pm.scheduler.job.pm.";
	/**
	 * The column order fixes cell positions, so in the rows below the entitlement code is the
	 * eighth cell and ASSIGNMENT_REF the fourteenth: "U1,,,,,,,CRMR,,,,,," is user U1 with code
	 * CRMR.
	 */
	private static final String ASSIGN = "MASTER_UID,GROUP_CODE,HIERARCHY_NAME,IN_HIER,DEFAULT,ALIGN_USERS,ENTITLEMENT_NAME,"
			+ "ENTITLEMENT_CODE,ENTITLEMENT_TYPE,ENTITLEMENT_APPLICATION,PERMISSION_TYPE,ACCOUNT_ID,ACCOUNT_CONFIGURATION_NAME,ASSIGNMENT_REF";
	private static final String REMOVE = "MASTER_UID,GROUP_CODE,HIERARCHY_NAME,ENTITLEMENT_NAME,ENTITLEMENT_CODE,ENTITLEMENT_TYPE,"
			+ "ENTITLEMENT_APPLICATION,PERMISSION_TYPE,ACCOUNT_ID,ACCOUNT_CONFIGURATION_NAME,ASSIGNMENT_REF";
	/**
	 * Header of the second sheet, which maps an ASSIGNMENT_REF named in a row to an account id and
	 * an account configuration.
	 */
	private static final String REF = "ASSIGNMENT_REF,ACCOUNT_ID,ACCOUNT_CONFIGURATION_NAME";
	private static final String USER = "CODE,NAME,SURNAME,SEX,OU,USER_TYPE,EMAIL,PHONE_NUMBER,DN,FISCAL_CODE,DATE_OF_BIRTH,"
			+ "PLACE_OF_BIRTH,ADDRESS,CITY,STATE,COUNTRY,POSTAL_CODE";

	/** OUs SALES > NORTH and IT; users U1 (SALES), U2 (NORTH), U3 (IT); application CRM; roles CRMR, CRMW and business role MGR. */
	@BeforeEach
	void load() throws Exception {
		// SALES and IT hang from ROOT and NORTH from SALES; every later assertion rests on these
		// rows, hence ok on each loader.
		ok(Host.run(5, sheet("ou.xls", "NAME,DESCRIPTION,CODE,PARENT_CODE", "Sales,d,SALES,ROOT", "North,d,NORTH,SALES", "IT,d,IT,ROOT")));
		ok(Host.run(6, sheet("users.xls", USER, "U1,Anna,Rossi,,SALES", "U2,Bruno,Verdi,,NORTH", "U3,Carla,Bianchi,,IT")));
		ok(Host.run(2, sheet("apps.xls", "APPLICATION,DESCRIPTION,CONFIGURATION,DISABLE_SYNC,TARGET", "CRM,d,Ideas")));
		ok(Host.run(4, sheet("ents.xls", "NAME,CODE,DESCRIPTION,TYPE,PERMISSION_TYPE,APPLICATION,ADMINISTRATIVE,LANGUAGE,PARENT_NAME,"
				+ "PARENT_CODE,PARENT_TYPE,PARENT_APPLICATION,OWNER_CODE,SCOPE_TYPE,ENTITLEMENT_FAMILY,BUSINESS_NAME,BUSINESS_POLICY",
				"CRM Reader,CRMR,d,ITROLE,,CRM", "CRM Writer,CRMW,d,ITROLE,,CRM", "Manager,MGR,d,BUSINESS_ROLE")));
	}

	private static String[] cells(String line) {
		// Limit -1 keeps trailing empty cells, so "U1,,," gives four cells rather than one; each
		// empty cell then becomes null, while a cell holding a space stays as it is.
		String[] c = line.split(",", -1);
		for (int i = 0; i < c.length; i++) {
			c[i] = c[i].isEmpty() ? null : c[i];
		}
		return c;
	}

	private static String[][] lines(String... lines) {
		String[][] s = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			s[i] = cells(lines[i]);
		}
		return s;
	}

	private File sheet(String name, String... lines) throws Exception {
		return xls(name, lines(lines));
	}

	/** Sheet 1 under header, sheet 2 (accounts by reference) under REF. */
	private File two(String name, String header, String[] sheet2, String... rows) throws Exception {
		// The header becomes row 0 and the data rows follow shifted by one; the second sheet
		// always gets the REF header, even when sheet2 is empty.
		String[] s1 = new String[rows.length + 1];
		s1[0] = header;
		System.arraycopy(rows, 0, s1, 1, rows.length);
		String[] s2 = new String[sheet2.length + 1];
		s2[0] = REF;
		System.arraycopy(sheet2, 0, s2, 1, sheet2.length);
		return xls(name, lines(s1), lines(s2));
	}

	private static JobBean ok(JobBean job) {
		// The job's error text is the failure message, so a rejected setup shows why.
		assertEquals(JobStatus.JOB_END.getValue(), job.getState(), job.getError());
		return job;
	}

	private static void has(String out, String... lines) {
		for (String l : lines) {
			assertTrue(out.contains(l), out);
		}
	}

	private static Long id(String entity, String code) {
		// Takes the first match; an unknown code gives an empty result and get(0) fails the test.
		return (Long) rows(entity, "code", code).get(0).get("id");
	}

	/** The OUs (by code) where the user holds the entitlement. */
	private static List<String> held(String user, String entitlement) {
		// Keeps the user's employment rows whose entitlementid is that entitlement's id, then maps
		// each groupid to its group code; an empty list means the user holds it nowhere.
		return rows("employment", "personid", id("person", user)).stream()
				.filter(e -> id("entitlement", entitlement).equals(e.get("entitlementid")))
				.map(e -> (String) rows("group", "id", e.get("groupid")).get(0).get("code")).toList();
	}

	/** defaultoption of the entitlement in the OU; -1 when the OU does not have it. */
	private static long given(String ou, String entitlement) {
		for (Map<String, Object> r : rows("groupentitlement", "groupid", id("group", ou))) {
			if (id("entitlement", entitlement).equals(r.get("entitlementid"))) {
				return (Long) r.get("defaultoption");
			}
		}
		// -1 marks absence, apart from the 0 and 1 a stored defaultoption takes in these tests.
		return -1;
	}

	private File assignAll() throws Exception {
		// Rows 1 to 3 are valid: a user row, an OU row with IN_HIER, DEFAULT and ALIGN_USERS set,
		// and a business-role row; rows 4 to 8 each break one check: no OU and no user, unknown
		// U9, DEFAULT MAYBE, neither entitlement name nor code, and an OU without HIERARCHY_NAME.
		return two("assign.xls", ASSIGN, new String[0], "U1,,,,,,,CRMR,,,,,,", ",SALES,Organization,TRUE,TRUE,TRUE,CRM Writer,,ITROLE,CRM,,,,",
				"U3,IT,Organization,,,,Manager,,BUSINESS_ROLE,,,,,", ",,,,,,,CRMR,,,,,,", "U9,,,,,,,CRMR,,,,,,",
				",IT,Organization,,MAYBE,,,CRMR,,,,,,", "U1,,,,,,,,ITROLE,,,,,", "U2,IT,,,,,,CRMR,,,,,,");
	}

	@Test
	void assignmentGivesToUsersAndOUs() throws Exception {
		String out = output(ok(Host.run(7, assignAll())));
		assertEquals(List.of("SALES"), held("U1", "CRMR"));
		// The user row also puts CRMR on U1's OU, with defaultoption 0.
		assertEquals(0L, given("SALES", "CRMR"));
		// Row 2 reaches NORTH through the hierarchy with DEFAULT TRUE stored as 1, and ALIGN_USERS
		// gives CRMW to U1 in SALES and U2 in NORTH.
		assertEquals(1L, given("NORTH", "CRMW"));
		assertEquals(List.of("SALES"), held("U1", "CRMW"));
		assertEquals(List.of("NORTH"), held("U2", "CRMW"));
		assertEquals(List.of("IT"), held("U3", "MGR"));
		// Row 6 was rejected, so IT never got CRMR.
		assertEquals(-1L, given("IT", "CRMR"));
		// the user's account in the application's configuration, made for the assignment
		Long account = id("pwdmanagement", "U1");
		// Two links on U1's account: one for CRMR and one for CRMW, both on CRM.
		assertEquals(2, rows("employmentpwdmanagement", "pwdmanagementid", account).size());
		// Only three entitlements are loaded, so this count requires all of them, MGR included, to
		// be published after the run.
		assertEquals(3, rows("entitlement", "published", 1L).size());
		has(out, "LINE: 4 - Neither OU nor User provided. Skip.", "LINE: 5 - User [U9] not found.",
				"LINE: 6 - The Default attribute is not formed correctly: MAYBE is not a valid value.", "LINE: 7 - Entitlement Name missing.",
				"LINE: 7 - Error in Formal Checks.", "LINE: 8 - Hierarchy not defined for the given group : [IT].");
		// a blank DEFAULT cell (a space, read trimmed) means false
		ok(Host.run(7, two("blank.xls", ASSIGN, new String[0], ",IT,Organization,, ,,,CRMW,,,,,,")));
		assertEquals(0L, given("IT", "CRMW"));
	}

	@Test
	void assignmentTwinBuffersUserRowsAndChecksTheirOU() throws Exception {
		// Row 3 names IT for U1, whose OU is SALES, and is rejected; row 4 is an OU row with no
		// HIERARCHY_NAME, which the twin accepts while code 7 reports it (row 8 of assignAll); row
		// 5 gives U2 CRMR in NORTH, its own OU.
		String out = output(ok(Host.run(TWIN + "Assignment", two("assign.xls", ASSIGN, new String[0], "U1,,,,,,,CRMR,,,,,,",
				"U1,SALES,,,,,,CRMW,,,,,,", "U1,IT,,,,,,CRMR,,,,,,", ",IT,,TRUE,TRUE,,,MGR,,,,,,", "U2,,,,,,,CRMR,,,,,,",
				",IT,,, ,,,CRMW,,,,,,"))));
		assertEquals(List.of("SALES"), held("U1", "CRMR"));
		assertEquals(List.of("SALES"), held("U1", "CRMW"));
		assertEquals(List.of("NORTH"), held("U2", "CRMR"));
		// DEFAULT TRUE on the OU row is stored as 1, while the space in row 6 gives 0.
		assertEquals(1L, given("IT", "MGR"));
		assertEquals(0L, given("IT", "CRMW"));
		has(out, "LINE: 3 - User OU and given OU are different. USER_OU: SALES - GIVEN_OU: IT", "Operation completed.");
	}

	/** Both removals after assignAll: U1 loses CRMR, U2 CRMW (by its account), U3 MGR; the rest are rejected. */
	private File removals() throws Exception {
		// Rows 1 to 3 and 7 remove all four employments left by assignAll: U1's CRMR, U2's CRMW
		// through account U2 on Ideas, U3's MGR, and U1's CRMW through ref R1; row 4 lacks a user,
		// row 5 repeats a done removal, row 6 names IT for U2.
		return two("rem.xls", REMOVE, new String[] {"R1,U1,Ideas"}, "U1,,,,CRMR,,,,,,", "U2,NORTH,Organization,CRM Writer,,ITROLE,CRM,,U2,Ideas,",
				"U3,,,Manager,,BUSINESS_ROLE,,,,,", ",,,,CRMR,,,,,,", "U1,,,,CRMR,,,,,,", "U2,IT,Organization,,CRMW,,,,,,", "U1,,,,CRMW,,,,,,R1");
	}

	@Test
	void removeAssignmentTakesTheEmploymentWithItsAccounts() throws Exception {
		ok(Host.run(7, assignAll()));
		String out = output(ok(Host.run(29, removals())));
		assertEquals(List.of(), rows("employment"));
		// Removing each employment also removed its account links.
		assertEquals(List.of(), rows("employmentpwdmanagement"));
		has(out, "LINE: 4 - User Code missing.", "LINE: 5 - Error removing Entitlement: null from User [U1].",
				"LINE: 6 - Given User is not associated to the given Group.");
	}

	@Test
	void removeAssignmentTwinChecksTheUsersOU() throws Exception {
		ok(Host.run(7, assignAll()));
		String out = output(ok(Host.run(TWIN + "RemoveAssignment", removals())));
		assertEquals(List.of(), rows("employment"));
		// Only row 6 differs from code 29: the twin compares the given OU with the user's own OU.
		has(out, "LINE: 4 - User Code missing.", "LINE: 5 - Error removing Entitlement: null from User [U1].",
				"LINE: 6 - User OU and given OU are different. USER_OU: NORTH - GIVEN_OU: IT");
	}

	@Test
	void removeEntitlementFromOUAndTwin() throws Exception {
		ok(Host.run(7, assignAll()));
		String h = "OU_CODE,ENTITLEMENT_NAME,ENTITLEMENT_CODE,ENTITLEMENT_TYPE,ENTITLEMENT_APPLICATION,PERMISSION_TYPE";
		// Rows 1 and 2 drop SALES/CRMR and NORTH/CRMW; row 3 has no OU, row 4 asks for CRMR on IT,
		// which never got it, and row 5 names an unknown entitlement.
		String out = output(ok(Host.run(30, sheet("remou.xls", h, "SALES,,CRMR,,,", "NORTH,CRM Writer,,ITROLE,CRM,", ",,CRMR,,,",
				"IT,,CRMR,,,", "SALES,Ghost,,ITROLE,CRM,"))));
		assertEquals(-1L, given("SALES", "CRMR"));
		assertEquals(-1L, given("NORTH", "CRMW"));
		// Only the named entitlement leaves the OU; SALES keeps CRMW from assignAll.
		assertEquals(1L, given("SALES", "CRMW"));
		// the users keep what they were given
		assertEquals(List.of("SALES"), held("U1", "CRMR"));
		has(out, "LINE: 3 - The Organizational Unit Code is missing.",
				"LINE: 4 - Error removing Entitlement: null from Organizational Unit [IT].",
				"LINE: 5 - Entitlement [Ghost] null with Type [ITROLE] on Application [CRM] not found.");
		// The twin removes the remaining SALES/CRMW and IT/MGR, leaving groupentitlement empty; XX
		// is unknown, and the last row pairs a business role with an application.
		out = output(ok(Host.run(TWIN + "RemoveEntitlementFromOU", sheet("remou2.xls", h, "SALES,CRM Writer,,ITROLE,CRM,", "IT,,MGR,,,",
				"XX,,MGR,,,", "IT,Manager,,BUSINESS_ROLE,CRM,"))));
		assertEquals(List.of(), rows("groupentitlement"));
		has(out, "LINE: 3 - OrgUnit [XX] not found.",
				"LINE: 4 - Error. Business Role is not assignable to an Application. Leave the Application field blank.");
	}

	@Test
	void userRowKeepsTheDefaultOfItsOUForUsersInsertedLater() throws Exception {
		// The OU row stores defaultoption 1, and the later user row for the same OU and
		// entitlement leaves it at 1.
		ok(Host.run(7, two("a.xls", ASSIGN, new String[0], ",SALES,Organization,,TRUE,,,CRMR,,,,,,", "U1,,,,,,,CRMR,,,,,,")));
		assertEquals(1L, given("SALES", "CRMR"));
		// A user inserted afterwards into SALES gets CRMR from that default.
		ok(Host.run(6, sheet("u4.xls", USER, "U4,Dario,Neri,,SALES")));
		assertEquals(List.of("SALES"), held("U4", "CRMR"));
	}

	@Test
	void accountsFromTheRowOrTheSecondSheet() throws Exception {
		ok(Host.run(7, two("a.xls", ASSIGN, new String[0], "U1,,,,,,,CRMR,,,,,,")));
		// Row 1 finds its account through ref R1; rows 2 and 4 name configuration Nope, directly
		// or through ref R2, and row 3 names account U2, which U1 lacks on Ideas.
		String out = output(ok(Host.run(7, two("b.xls", ASSIGN, new String[] {"R1,U1,Ideas", "R2,U1,Nope"}, "U1,,,,,,,CRMW,,,,,,R1",
				"U1,,,,,,,CRMW,,,,U1,Nope,", "U1,,,,,,,CRMW,,,,U2,Ideas,", "U1,,,,,,,CRMW,,,,,,R2"))));
		assertEquals(List.of("SALES"), held("U1", "CRMW"));
		// Two links on U1's account: CRMR from the first run and CRMW from row 1.
		assertEquals(2, rows("employmentpwdmanagement", "pwdmanagementid", id("pwdmanagement", "U1")).size());
		has(out, "LINE: 2 - Error account configuration [Nope] not defined.",
				"LINE: 3 - Error account [U2] not defined for user [U1] for account configuration [Ideas].",
				"LINE: 4 - Error account configuration [Nope] not defined.");
	}

	@Test
	void assignmentFileWithoutTheAccountsSheetIsRejected() throws Exception {
		// A single-sheet file fails the whole job before any row is applied.
		JobBean job = Host.run(7, sheet("one.xls", ASSIGN, "U1,,,,,,,CRMR,,,,,,"));
		assertEquals(JobStatus.JOB_ERROR.getValue(), job.getState());
		assertEquals("one.xls is not correctly formed.", job.getError());
		assertEquals(List.of(), rows("employment"));
	}
}
