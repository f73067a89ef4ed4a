/*
 * Tests jobs 42 to 47 and their TWIN job classes, which add and remove resources on OUs, and
 * resources or internal resources (applications, OUs, entitlements, risks) on users' entitlements.
 * Each test builds data with load, often adds OU resources with ouResources, runs a job through
 * run, and compares the rejected-row messages and the groupresource or personresource rows. ouRes
 * and userRes read those rows back as sorted strings. run fails unless the job ends in JOB_END, so
 * every expectation concerns single rows being rejected, never the whole job.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Resources of OUs and of users' entitlements: codes 42 to 47 and their twins. */
class FamilyETest extends JobTestSupport {

	private static final String TWIN = "com.jaldefen.pm.scheduler.job.pm.";
	private static final String[] OU_RES = {"OU_CODE", "RESOURCE_NAME", "RESOURCE_TYPE", "RESOURCE_FAMILY", "INHERITANCE", "HIERARCHY"};
	private static final String[] REM_OU_RES = {"OU_CODE", "RESOURCE_NAME", "RESOURCE_TYPE", "RESOURCE_FAMILY", "HIERARCHY"};
	private static final String[] UE_RES = {"USER_CODE", "ENTITLEMENT_NAME", "ENTITLEMENT_CODE", "ENTITLEMENT_TYPE",
			"ENTITLEMENT_APPLICATION", "PERMISSION_TYPE", "RESOURCE_NAME", "RESOURCE_TYPE", "RESOURCE_FAMILY"};
	private static final String[] UE_INT = {"USER_CODE", "ENTITLEMENT_NAME", "ENTITLEMENT_CODE", "ENTITLEMENT_TYPE",
			"ENTITLEMENT_APPLICATION", "PERMISSION_TYPE", "INT_RESOURCE_NAME", "INT_RESOURCE_TYPE", "INT_RESOURCE_CODE",
			"RESOURCE_SPEC_1", "RESOURCE_SPEC_2", "RESOURCE_SPEC_3"};

	/**
	 * Varargs gives a row literal; a row shorter than the header leaves its trailing cells out.
	 */
	private static String[] r(String... cells) {
		return cells;
	}

	/** Runs the code (Integer) or job class (String) on one sheet; the rejected rows' "LINE: n - message" lines. */
	private List<String> run(Object job, String[] header, String[]... rows) throws Exception {
		// The file name comes from the counts: 3 rows under a 6-column header give in36.xls.
		return run(job, xls("in" + rows.length + header.length + ".xls", header, rows));
	}

	private List<String> run(Object job, File file) throws Exception {
		// An Integer selects a numbered job, a String a job class.
		JobBean j = job instanceof Integer ? Host.run((Integer) job, file) : Host.run((String) job, file);
		String out = output(j);
		assertEquals(JobStatus.JOB_END.getValue(), j.getState(), out);
		List<String> lines = new ArrayList<>();
		for (String line : out.split("\\R")) {
			if (line.startsWith("[ERROR] LINE: ")) {
				// 14 is the length of "[ERROR] LINE: ", so "[ERROR] LINE: 5 - x" yields "5 - x".
				lines.add(line.substring(14));
			}
		}
		// Job classes must also report completion; numbered jobs are not checked for it.
		assertTrue(!(job instanceof String) || out.contains("Operation completed."), out);
		return lines;
	}

	/**
	 * OU1 (under ROOT) with user U1, its child OU2 with user U2; application APP1; entitlements R1 (IT
	 * role), B1 (business role), P1 (permission Read); resources RES1 and RES2 of TYPEA in FAM1; U1
	 * holds R1 and P1, U2 holds B1; with risk, risk RISK1 of environment Default.
	 */
	private void load(boolean risk) throws Exception {
		// Each loader must reject no row, since every later expectation rests on this data.
		assertEquals(List.of(), run(5, r("NAME", "DESCRIPTION", "CODE", "PARENT_CODE"), r("Sales", "s", "OU1", "ROOT"),
				r("North", "n", "OU2", "OU1")));
		String[] user = {"CODE", "NAME", "SURNAME", "SEX", "OU", "USER_TYPE", "EMAIL", "PHONE_NUMBER", "DN", "FISCAL_CODE",
				"DATE_OF_BIRTH", "PLACE_OF_BIRTH", "ADDRESS", "CITY", "STATE", "COUNTRY", "POSTAL_CODE"};
		assertEquals(List.of(), run(6, user, r("U1", "Ann", "Smith", "F", "OU1"), r("U2", "Bob", "Jones", "M", "OU2")));
		assertEquals(List.of(), run(2, r("APPLICATION", "DESCRIPTION", "CONFIGURATION", "DISABLE_SYNC", "TARGET"),
				r("APP1", "app", "Ideas")));
		String[] ent = {"NAME", "CODE", "DESCRIPTION", "TYPE", "PERMISSION_TYPE", "APPLICATION", "ADMINISTRATIVE", "LANGUAGE",
				"PARENT_NAME", "PARENT_CODE", "PARENT_TYPE", "PARENT_APPLICATION", "OWNER_CODE", "SCOPE_TYPE",
				"ENTITLEMENT_FAMILY", "BUSINESS_NAME", "BUSINESS_POLICY"};
		assertEquals(List.of(), run(4, ent, r("Role1", "R1", "d", "ITROLE", null, "APP1"), r("BR1", "B1", "d", "BUSINESS_ROLE"),
				r("Perm1", "P1", "d", "PERMISSION", "Read", "APP1")));
		assertEquals(List.of(), run(3, r("RESOURCE_NAME", "RESOURCE_TYPE", "RESOURCE_FAMILY", "ATTR1", "ATTR2"),
				r("RES1", "TYPEA", "FAM1"), r("RES2", "TYPEA", "FAM1")));
		String[] assign = {"MASTER_UID", "GROUP_CODE", "HIERARCHY_NAME", "IN_HIER", "DEFAULT", "ALIGN_USERS", "ENTITLEMENT_NAME",
				"ENTITLEMENT_CODE", "ENTITLEMENT_TYPE", "ENTITLEMENT_APPLICATION", "PERMISSION_TYPE", "ACCOUNT_ID",
				"ACCOUNT_CONFIGURATION_NAME", "ASSIGNMENT_REF"};
		// Eight cells reach ENTITLEMENT_CODE at index 7; the cells after it are left out.
		String[] u1 = {"U1", null, null, null, null, null, null, "R1"};
		String[] u2 = {"U2", null, null, null, null, null, null, "B1"};
		String[] u1p = {"U1", null, null, null, null, null, null, "P1"};
		// Code 7 rejects a file without the accounts sheet, so a second sheet holding only its
		// header is passed.
		assertEquals(List.of(), run(7, xls("assign.xls", join(assign, u1, u2, u1p),
				new String[][] {{"ASSIGNMENT_REF", "ACCOUNT_ID", "ACCOUNT_CONFIGURATION_NAME"}})));
		if (risk) {
			assertEquals(List.of(), run(106, r("RISK_NAME", "DESCRIPTION", "TYPE", "LEVEL", "ENVIRONMENT", "ACTIVITY_CODE", "HIERARCHY"),
					r("RISK1", "d", "SOD", "1", "Default", "ROOT")));
		}
	}

	/** RES1 given to OU1 alone, not inherited; RES2 to OU1 and OU2, inherited by their users. */
	private void ouResources() throws Exception {
		// Row 1's INHERITANCE false keeps RES1 on OU1 alone and not inheritable; row 2's
		// INHERITANCE TRUE and HIERARCHY true make RES2 inheritable and also give it to OU2, as
		// the ouRes results show.
		assertEquals(List.of(), run(42, OU_RES, r("OU1", "RES1", "TYPEA", "FAM1", "false"),
				r("OU1", "RES2", "TYPEA", "FAM1", "TRUE", "true")));
	}


	/** The OU resources as "OU code/resource name/isinheritable". */
	private static Set<String> ouRes() {
		Set<String> s = new TreeSet<>();
		for (Map<String, Object> g : rows("groupresource")) {
			// Ids are mapped back to group code and resource name so the set compares
			// independently of generated ids; a TreeSet equals a Set.of with the same contents.
			s.add(rows("group", "id", g.get("groupid")).get(0).get("code") + "/"
					+ rows("resource", "id", g.get("resourceid")).get(0).get("name") + "/" + g.get("isinheritable"));
		}
		return s;
	}

	/** The user-entitlement resources as "user/entitlement code/kind/resource id". */
	private static Set<String> userRes() {
		Set<String> s = new TreeSet<>();
		for (Map<String, Object> p : rows("personresource")) {
			// The resource column names the kind of target and resourceid is its id in that kind's
			// table, so the id alone does not say which table.
			s.add(rows("person", "id", p.get("personid")).get(0).get("code") + "/"
					+ rows("entitlement", "id", p.get("entitlementid")).get(0).get("code") + "/" + p.get("resource") + "/"
					+ p.get("resourceid"));
		}
		return s;
	}

	@Test
	void addResourceToOuInHierarchyWithInheritance() throws Exception {
		load(false);
		// Row 1 reads "no" as not inheritable, and its HIERARCHY TRUE also gives RES1 to OU2; rows
		// 2 and 3 make RES2 inheritable on OU2, then on OU1 and its subtree, with no message; row
		// 4 repeats OU2/RES1, and rows 5 to 8 each break one lookup or omit the name.
		List<String> out = run(42, OU_RES, r("OU1", "RES1", "TYPEA", "FAM1", "no", "TRUE"), r("OU2", "RES2", "TYPEA", "FAM1", "TRUE"),
				r("OU1", "RES2", "TYPEA", "FAM1", "true", "true"), r("OU2", "RES1", "TYPEA", "FAM1"),
				r("OUX", "RES1", "TYPEA", "FAM1"), r("OU1", "RESX", "TYPEA", "FAM1"), r("OU1", "RES1", "TYPEA", "FAMX"),
				r("OU1", null, "TYPEA", "FAM1"));
		assertEquals(List.of("4 - Skip. Resource RES1 already assigned to the OU OU2", "5 - Error. OrgUnit [OUX] not found.",
				"6 - Error. Resource [RESX] Type TYPEA Family FAM1 not found.", "7 - Error. Resource Family [FAMX] not found.",
				"8 - Error. Resource name missing."), out);
		assertEquals(Set.of("OU1/RES1/0", "OU2/RES1/0", "OU2/RES2/1", "OU1/RES2/1"), ouRes());
	}

	@Test
	void addResourceToOuTwin() throws Exception {
		load(false);
		// Row 2 has an unknown type; row 3 repeats row 1 and is only skipped.
		assertEquals(List.of("2 - Error. Resource Type [TYPEX] not found.", "3 - Skip. Resource RES1 already assigned to the OU OU1"),
				run(TWIN + "AddResource2OU", OU_RES, r("OU1", "RES1", "TYPEA", "FAM1"), r("OU1", "RES1", "TYPEX", "FAM1"),
						r("OU1", "RES1", "TYPEA", "FAM1")));
		assertEquals(Set.of("OU1/RES1/0"), ouRes());
	}

	@Test
	void addResourceToUserEntitlementOnlyWhenGivenToTheOuNotInherited() throws Exception {
		load(false);
		ouResources();
		// Rows 1 and 2 add RES1, which OU1 holds without inheritance, to U1's R1 and P1; RES2
		// reaches U1 by inheritance and is skipped; OU2 never got RES1; U1 does not hold B1; Perm1
		// needs a permission type, and none matches Write.
		assertEquals(List.of("3 - Skip. Resource RES2 already assigned to user U1 belonging to the OU OU1 by inheritance",
				"4 - Error. Resource RES1  for OrgUnit OU2 (Person U2) not found", "5 - Error. Entitlement null B1 for User U1 not found",
				"6 - The Permission Type is missing.", "6 - Error in Formal Checks for Entitlement!",
				"7 - Entitlement [Perm1] null with Type [PERMISSION] on Application [APP1] not found."),
				run(43, UE_RES, r("U1", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1"),
						r("U1", "Perm1", null, "PERMISSION", "APP1", "Read", "RES1", "TYPEA", "FAM1"),
						r("U1", null, "R1", null, null, null, "RES2", "TYPEA", "FAM1"),
						r("U2", null, "B1", null, null, null, "RES1", "TYPEA", "FAM1"),
						r("U1", null, "B1", null, null, null, "RES1", "TYPEA", "FAM1"),
						r("U1", "Perm1", null, "PERMISSION", "APP1", null, "RES1", "TYPEA", "FAM1"),
						r("U1", "Perm1", null, "PERMISSION", "APP1", "Write", "RES1", "TYPEA", "FAM1")));
		Long res1 = id("resource", "name", "RES1");
		assertEquals(Set.of("U1/R1/resource/" + res1, "U1/P1/resource/" + res1), userRes());
	}

	@Test
	void addResourceToUserEntitlementTwin() throws Exception {
		load(false);
		ouResources();
		// The first row gives type 2 and still resolves to Role1, whose code R1 appears in the
		// result; the last pairs a business role with an application.
		assertEquals(List.of("2 - Error. User [UX] not found.",
				"3 - Error. Business Role is not assignable to an Application. Leave the Application field blank.",
				"3 - Error in Formal Checks for Entitlement!"),
				run(TWIN + "AddResource2UserEntitlement", UE_RES, r("U1", "Role1", null, "2", "APP1", null, "RES1", "TYPEA", "FAM1"),
						r("UX", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1"),
						r("U1", "BR1", null, "BUSINESS_ROLE", "APP1", null, "RES1", "TYPEA", "FAM1")));
		assertEquals(Set.of("U1/R1/resource/" + id("resource", "name", "RES1")), userRes());
	}

	@Test
	void addInternalResourcesOfEachKind() throws Exception {
		load(true);
		// As these rows use them, spec 1 holds the entitlement type, spec 2 the application or
		// risk environment, spec 3 the permission type; rows 1 to 5 add one target of each kind
		// through types A, OU, E and lowercase r, row 5 finding P1 by code alone; row 6 has type Q
		// and row 8 an ITROLE without application.
		assertEquals(List.of("6 - Error. Internal Resource Type is not formed correctly.", "6 - Error in Formal Checks for Internal Resource!",
				"7 - Error. Internal Resource (Risk) RISKX on Environment Default not found.",
				"8 - Error. Internal Resource Application field for Entitlement missing. Please insert application.",
				"8 - Error in Formal Checks for Internal Resource!", "9 - Error. Entitlement null B1 for User U1 not found",
				"10 - Error. Internal Resource (OrgUnit) OUX not found."),
				run(44, UE_INT, r("U1", null, "R1", null, null, null, "APP1", "A"), r("U1", null, "R1", null, null, null, null, "OU", "OU2"),
						r("U1", null, "R1", null, null, null, "BR1", "E", null, "BUSINESS_ROLE"),
						r("U1", null, "R1", null, null, null, "RISK1", "r", null, null, "Default"),
						r("U1", null, "R1", null, null, null, null, "E", "P1"), r("U1", null, "R1", null, null, null, "X", "Q"),
						r("U1", null, "R1", null, null, null, "RISKX", "R", null, null, "Default"),
						r("U1", null, "R1", null, null, null, "Role1", "E", null, "ITROLE"),
						r("U1", null, "B1", null, null, null, "APP1", "A"), r("U2", null, "B1", null, null, null, null, "OU", "OUX")));
		// Each kind is stored with the id from its own table.
		assertEquals(Set.of("U1/R1/application/" + id("application", "name", "APP1"), "U1/R1/group/" + id("group", "code", "OU2"),
				"U1/R1/entitlement/" + id("entitlement", "code", "B1"), "U1/R1/risk/" + id("risk", "name", "RISK1"),
				"U1/R1/entitlement/" + id("entitlement", "code", "P1")), userRes());
	}

	@Test
	void addInternalResourceTwin() throws Exception {
		load(false);
		// Row 1 puts OU1 under U1's P1; APPX is unknown, and Perm1 has no Write permission.
		assertEquals(List.of("2 - Error. Internal Resource (Application) APPX not found.",
				"3 - Internal Resource Entitlement Perm1 null with Type [PERMISSION] on Application [APP1] not found."),
				run(TWIN + "AddIntResAuth2UserEntitlement", UE_INT, r("U1", null, "P1", null, null, null, null, "OU", "OU1"),
						r("U1", null, "R1", null, null, null, "APPX", "A"),
						r("U1", null, "R1", null, null, null, "Perm1", "E", null, "PERMISSION", "APP1", "Write")));
		assertEquals(Set.of("U1/P1/group/" + id("group", "code", "OU1")), userRes());
	}

	@Test
	void removeResourceFromOuAloneOrInHierarchy() throws Exception {
		load(false);
		ouResources();
		// Row 1 removes RES2 from OU2 only; row 2 removes RES1 from OU1 with HIERARCHY TRUE and
		// reports nothing, though OU2 never had RES1; row 3 then finds nothing to remove.
		assertEquals(List.of("3 - Error. Resource RES1 is not assigned to the OU OU1", "4 - Error. OrgUnit [OUX] not found.",
				"5 - Error. Resource family missing."),
				run(45, REM_OU_RES, r("OU2", "RES2", "TYPEA", "FAM1"), r("OU1", "RES1", "TYPEA", "FAM1", "TRUE"),
						r("OU1", "RES1", "TYPEA", "FAM1"), r("OUX", "RES1", "TYPEA", "FAM1"), r("OU1", "RES1", "TYPEA")));
		assertEquals(Set.of("OU1/RES2/1"), ouRes());
	}

	@Test
	void removeResourceFromOuTwin() throws Exception {
		load(false);
		ouResources();
		// HIERARCHY true in row 1 removes RES2 from OU1 and OU2, so row 2 finds it gone from OU2.
		assertEquals(List.of("2 - Error. Resource RES2 is not assigned to the OU OU2"), run(TWIN + "RemoveResourceFromOU", REM_OU_RES,
				r("OU1", "RES2", "TYPEA", "FAM1", "true"), r("OU2", "RES2", "TYPEA", "FAM1")));
		assertEquals(Set.of("OU1/RES1/0"), ouRes());
	}

	@Test
	void removeResourceFromOneUserEntitlement() throws Exception {
		load(false);
		ouResources();
		// Setup: RES1 under both U1's R1 and P1.
		assertEquals(List.of(), run(43, UE_RES, r("U1", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1"),
				r("U1", null, "P1", null, null, null, "RES1", "TYPEA", "FAM1")));
		// Row 1 removes R1's RES1, naming the entitlement by name, type and application; row 2
		// then finds it gone; RES2 reaches U1 only by inheritance and is skipped; BADTYPE fails
		// the formal checks, and P1 keeps its RES1.
		assertEquals(List.of("2 - Error. Resource RES1 is not assigned to User U1 with Entitlement null R1",
				"3 - Skip. Resource RES2 is assigned to user U1 belonging to the OU OU1 by inheritance",
				"4 - Entitlement type MALFORMED: BADTYPE is not a valid Type.", "4 - Error in Formal Checks for Entitlement!"),
				run(46, UE_RES, r("U1", "Role1", null, "ITROLE", "APP1", null, "RES1", "TYPEA", "FAM1"),
						r("U1", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1"),
						r("U1", null, "R1", null, null, null, "RES2", "TYPEA", "FAM1"),
						r("U1", "Role1", null, "BADTYPE", "APP1", null, "RES1", "TYPEA", "FAM1")));
		assertEquals(Set.of("U1/P1/resource/" + id("resource", "name", "RES1")), userRes());
	}

	@Test
	void removeInternalResourceOfItsKindOnly() throws Exception {
		load(false);
		ouResources();
		Long one = id("resource", "name", "RES1");
		// RES1 and APP1 share an id, so R1 can carry a resource and an application with the same
		// resourceid, and the removals below must tell them apart by kind.
		assertEquals(one, id("application", "name", "APP1"));
		assertEquals(List.of(), run(43, UE_RES, r("U1", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1")));
		assertEquals(List.of(), run(44, UE_INT, r("U1", null, "R1", null, null, null, "APP1", "A"),
				r("U1", null, "R1", null, null, null, null, "OU", "OU1"), r("U1", null, "P1", null, null, null, null, "OU", "OU1")));
		// Row 1 removes APP1 and row 2 OU1 from R1; row 3 finds APP1 gone although R1 still holds
		// RES1 with the same id; OU2 was never added; Q is no known type, and P1's OU1 is
		// untouched.
		assertEquals(List.of("3 - Error. Internal Resource APP1 null of type A is not assigned to User U1 with Entitlement null R1",
				"4 - Error. Internal Resource null OU2 of type OU is not assigned to User U1 with Entitlement null R1",
				"5 - Error. Internal Resource Type MALFORMED."),
				run(47, UE_INT, r("U1", null, "R1", null, null, null, "APP1", "A"), r("U1", null, "R1", null, null, null, null, "OU", "OU1"),
						r("U1", null, "R1", null, null, null, "APP1", "A"), r("U1", null, "R1", null, null, null, null, "OU", "OU2"),
						r("U1", null, "R1", null, null, null, "X", "Q")));
		assertEquals(Set.of("U1/R1/resource/" + one, "U1/P1/group/" + id("group", "code", "OU1")), userRes());
	}

	@Test
	void removeInternalResourceTwin() throws Exception {
		load(true);
		assertEquals(List.of(), run(44, UE_INT, r("U1", null, "R1", null, null, null, "RISK1", "R", null, null, "Default")));
		// Row 2 repeats the removal of row 1; row 3 leaves out the risk environment, which the
		// formal checks require for type R.
		assertEquals(List.of("2 - Error. Internal Resource RISK1 null of type R is not assigned to User U1 with Entitlement null R1",
				"3 - Error. Internal Resource (Risk Environment) missing.", "3 - Error in Formal Checks for Internal Resource!"),
				run(TWIN + "RemoveIntResAuthFromUserEntitlement", UE_INT, r("U1", null, "R1", null, null, null, "RISK1", "R", null, null, "Default"),
						r("U1", null, "R1", null, null, null, "RISK1", "R", null, null, "Default"), r("U1", null, "R1", null, null, null, "RISK1", "R")));
		assertEquals(Set.of(), userRes());
	}

	@Test
	void resourcesOfAUserEntitlementGoWithIt() throws Exception {
		load(false);
		ouResources();
		String[] one = {"U1", null, "R1", null, null, null, "RES1", "TYPEA", "FAM1"};
		assertEquals(List.of(), run(43, UE_RES, one));
		String[] ref = {"ASSIGNMENT_REF", "ACCOUNT_ID", "ACCOUNT_CONFIGURATION_NAME"};
		// Code 29 with only MASTER_UID and ENTITLEMENT_CODE set removes U1's R1; the second sheet
		// carries only the REF header.
		assertEquals(List.of(), run(29, xls("rem.xls", join(r("MASTER_UID", "GROUP_CODE", "HIERARCHY_NAME", "ENTITLEMENT_NAME",
				"ENTITLEMENT_CODE", "ENTITLEMENT_TYPE", "ENTITLEMENT_APPLICATION", "PERMISSION_TYPE", "ACCOUNT_ID",
				"ACCOUNT_CONFIGURATION_NAME", "ASSIGNMENT_REF"), r("U1", null, null, null, "R1")), new String[][] {ref})));
		// The resource went with the employment, and code 46 then cannot find the entitlement for
		// U1.
		assertEquals(Set.of(), userRes());
		assertEquals(List.of("1 - Error. Entitlement null R1 for User U1 not found"), run(46, UE_RES, one));
	}
}
