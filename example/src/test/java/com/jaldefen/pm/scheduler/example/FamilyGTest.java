/*
 * Tests codes 48, 49, 50, 55, 56 and their class-name twins, covering application accesses with
 * rights and parents and attribute-permission mappings with their values. Rows are written as
 * comma-separated text, where an empty field becomes a null cell, and file() turns them into a
 * spreadsheet. out() checks that the job ended and returns its raw output. has() looks for each
 * expected message after the error prefix, so extra lines are allowed and order is not checked.
 * base() loads an OU, two users and two applications. The shared sheets from accesses(),
 * removals() and mappings() are checked by assertAccesses and assertRemoved for both numeric-code
 * and twin runs.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Application accesses and attribute-permission mappings: codes 48, 49, 50, 55, 56 and their twins. */
class FamilyGTest extends JobTestSupport {

	/**
	 * Headers go through the same r, so one comma-separated string becomes the column array.
	 */
	private static final String[] ER = r("NAME,CODE,DESCRIPTION,TYPE,PERMISSION_TYPE,APPLICATION,EXTERNAL_REF,FULFILLMENT,PUBLISH,"
			+ "PARENT_NAME,PARENT_CODE,PARENT_TYPE,PARENT_PERMISSION_TYPE,PARENT_APPLICATION,OWNER_CODE,"
			+ "RIGHT_NAME,RIGHT_CONTENT,RIGHT_MV,RIGHT_REQUIRED,RIGHT_DEFAULT_VALUE");
	private static final String[] REM = r("NAME,CODE,TYPE,PERMISSION_TYPE,APPLICATION,EXTERNAL_REF");
	private static final String[] MAP = r("ATTRIBUTE_NAME,TYPE,REQUIRED,MULTI_VALUE,ATTRIBUTE_VALUE,INACTIVE,DEFAULT,TARGET,"
			+ "APPLICATION_NAME,PERMISSION_NAME,RIGHTS_VALUE,USE_RIGHTS_VALUE_AS_PERMISSION");
	private static final String[] KEY = r("ATTRIBUTE_NAME,TARGET");
	private static final String PM = "com.jaldefen.pm.scheduler.job.pm.";

	/** A row from comma-separated text; an empty field is an empty cell. */
	private static String[] r(String csv) {
		// Limit -1 keeps trailing empty fields, so "a,," gives three cells rather than one.
		String[] s = csv.split(",", -1);
		for (int i = 0; i < s.length; i++) {
			s[i] = s[i].isEmpty() ? null : s[i];
		}
		return s;
	}

	private File file(String name, String[] header, String... rows) throws Exception {
		String[][] lines = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			lines[i] = r(rows[i]);
		}
		return xls(name, header, lines);
	}

	private static String out(JobBean job) throws Exception {
		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		return output(job);
	}

	private static void has(String out, String... lines) {
		for (String l : lines) {
			// Each expected text includes its "n - " row prefix; a missing line fails with the
			// whole output in the message.
			assertTrue(out.contains("[ERROR] LINE: " + l), l + " in\n" + out);
		}
	}


	private static Object id(String name) {
		return one("entitlement", "name", name).get("id");
	}

	/** The parents of an access, by name. */
	private static List<Object> parents(String name) {
		// Follows entitlementhier rows from the child to each parent id and maps every parent back
		// to its entitlement name.
		return rows("entitlementhier", "childid", id(name)).stream().map(h -> Store.get().row("entitlement", (Long) h.get("parentid")).get("name")).toList();
	}

	/** An OU, two users, two applications. */
	private void base() throws Exception {
		out(Host.run(5, file("ou.xls", r("NAME,DESCRIPTION,CODE,PARENT_CODE"), "Sales,d,OU1,ROOT")));
		out(Host.run(6, file("users.xls", r("CODE,NAME,SURNAME,SEX,OU,USER_TYPE,EMAIL,PHONE_NUMBER,DN,FISCAL_CODE,DATE_OF_BIRTH,"
				+ "PLACE_OF_BIRTH,ADDRESS,CITY,STATE,COUNTRY,POSTAL_CODE"), "U1,Anna,Rossi,F,OU1", "U2,Bruno,Verdi,M,OU1")));
		out(Host.run(2, file("apps.xls", r("APPLICATION,DESCRIPTION,CONFIGURATION,DISABLE_SYNC,TARGET"), "APP1,a,Ideas,,Ideas",
				"APP2,b,Ideas,,Ideas")));
	}

	private File accesses() throws Exception {
		// GRP1 is published and owned by U1. PERM1 sits under GRP1, has an unknown owner U9 and a
		// lookup right AMOUNT. PERM2 uses numeric type 1, finds its parent by code G1 and type -1,
		// and has a required right LEVEL without a default. The last four rows are refused.
		return file("er.xls", ER, "GRP1,G1,Group one,GROUP,Groups,APP1,,TRUE,TRUE,,,,,,U1",
				"PERM1,P1,,PERMISSION,Transactions,APP1,EXT1,TRUE,,GRP1,,GROUP,Groups,APP1,U9,AMOUNT,Currencies,TRUE,TRUE,EUR",
				"PERM2,P2,,1,Transactions,APP1,,,TRUE,,G1,-1,Groups,APP1,,LEVEL,,,TRUE",
				"BAD1,,,ITROLE,Transactions,APP1", "BAD2,,,PERMISSION,,APP1", "BAD3,,,PERMISSION,Transactions,NOAPP",
				"ADMACC,,,GROUP,Groups,ADM");
	}

	/** What code 48 and its twin store from accesses(), and the rows they refuse. */
	private void assertAccesses(String out) {
		Map<String, Object> grp = one("entitlement", "name", "GRP1");
		assertEquals(one("person", "code", "U1").get("id"), grp.get("personid"));
		assertEquals(1L, ((Number) grp.get("published")).longValue());
		// GROUP is stored as -1, which is why PERM2's parent type -1 with code G1 resolves to
		// GRP1.
		assertEquals(-1L, grp.get("type"));
		Map<String, Object> right = one("serviceattribute", "entitlementid", id("PERM1"));
		// A RIGHT_CONTENT sets lookup to 1, RIGHT_MV and RIGHT_REQUIRED give 1, and the default
		// EUR becomes the value.
		assertEquals(List.of("AMOUNT", "Currencies", "EUR", 1L, 1L, 1L), List.of(right.get("name"), right.get("content"),
				right.get("value"), right.get("lookup"), right.get("multiple"), right.get("required")));
		assertEquals("EXT1", one("entitlement", "name", "PERM1").get("externalref"));
		// PERM2's LEVEL right is required without a default, so no right row is created and a
		// warning is printed.
		assertTrue(rows("serviceattribute", "entitlementid", id("PERM2")).isEmpty());
		assertEquals(List.of("GRP1"), parents("PERM1"));
		assertEquals(List.of("GRP1"), parents("PERM2"));
		// One row for each PERMISSION_TYPE used on APP1: Groups and Transactions.
		assertEquals(2, rows("functionalitytype", "applicationname", "APP1").size());
		// Only GRP1, PERM1 and PERM2 are stored; the four refused rows add nothing.
		assertEquals(3, rows("entitlement").size());
		has(out, "2 - Warning. Owner with code U9 does not exist.",
				"3 - [WARNING] Permission inserted but the rightLEVEL is not created because is required and the default value is missing",
				"3 - Warning: Cannot publish application access. Publish field cannot be true if application access is not fulfilled.",
				"4 - Child Application Access type MALFORMED: ITROLE is not a valid Type.",
				"5 - Error. Permission_Type field empty. Application Access [BAD2] needs the Permission_Type.",
				"6 - Application [NOAPP] not found. Application Access [BAD3] needs a valid application.",
				"7 - Application [ADM] is administrative. Application Access [ADMACC] needs a valid application.");
	}

	private void admin() throws Exception {
		// Marks ADM as administrative, so the ADMACC row is refused.
		Store.get().load(new StringReader("[application]\nname\tadministrative\nADM\t1\n"));
	}

	@Test
	void code48InsertsAccessesWithOwnerRightsPublishingAndParents() throws Exception {
		base();
		admin();
		assertAccesses(out(Host.run(48, accesses())));
	}

	@Test
	void twinInsertExternalRole() throws Exception {
		base();
		admin();
		String out = out(Host.run(PM + "InsertExternalRole", accesses()));
		assertAccesses(out);
		// Only the twin is checked for the closing line; code 48's output is not.
		assertTrue(out.endsWith("Operation completed."), out);
	}

	@Test
	void reloadKeepsNamedAccessesDropsTheRestAndTheirLinks() throws Exception {
		base();
		out(Host.run(48, accesses()));
		out(Host.run(48, file("app2.xls", ER, "ER1,,,EXTERNAL_ROLE,Roles,APP2")));
		Object grp = id("GRP1");
		// PERM2 no longer under a parent but with its right now; PERM3 under GRP1, named again
		String out = out(Host.run(48, file("er2.xls", ER, "GRP1,,,GROUP,Groups,APP1", "PERM2,,,1,Transactions,APP1,,,,,,,,,,LEVEL,,,TRUE,5",
				"PERM3,,,1,Transactions,APP1,,,,GRP1,,GROUP,Groups,APP1", "PERM4,P2,,1,Transactions,APP1,,,,,P1,1,Transactions,APP1",
				"ER2,,,EXTERNAL_ROLE,Roles,APP2,,,,ER1,,EXTERNAL_ROLE,Roles,APP2")));
		// GRP1 is named again, so it keeps its id instead of being recreated.
		assertEquals(grp, id("GRP1"));
		// PERM1 is not named in the reload, so it is dropped.
		assertTrue(rows("entitlement", "name", "PERM1").isEmpty());
		assertTrue(rows("entitlementhier", "childid", id("PERM2")).isEmpty());
		assertEquals("5", one("serviceattribute", "entitlementid", id("PERM2")).get("value"));
		assertEquals(List.of("GRP1"), parents("PERM3"));
		assertTrue(rows("entitlement", "name", "PERM4").isEmpty());
		has(out, "4 - Another Role with code P2 already in use.");
		// ER1 exists but this load does not name it: ER2 is not linked to it, and it goes
		assertTrue(rows("entitlement", "name", "ER1").isEmpty());
		assertTrue(parents("ER2").isEmpty());
	}

	@Test
	void reloadKeepsAnAccessFoundByItsExternalRef() throws Exception {
		// null means code 48; clearing the Store gives both passes the same empty start.
		for (String twin : new String[] {null, PM + "InsertExternalRole"}) {
			Store.get().clear();
			base();
			File again = file("ext.xls", ER, "GRP1,,,GROUP,Groups,APP1", "PERM1,,,PERMISSION,Transactions,APP1,EXT1");
			out(twin == null ? Host.run(48, accesses()) : Host.run(twin, accesses()));
			Object perm = id("PERM1");
			out(twin == null ? Host.run(48, again) : Host.run(twin, again));
			// Reloading PERM1 with EXT1 keeps its original id; the twin name labels which pass
			// failed.
			assertEquals(List.of(perm), rows("entitlement", "name", "PERM1").stream().map(e -> e.get("id")).toList(), twin);
		}
	}

	@Test
	void parentRulesOfTheSecondPass() throws Exception {
		base();
		// ER1 has code E1 and a right R, which only gets a warning. PERM5 goes under ER1. GRP5
		// under PERM5 and GRP6 under GRP5 break the type hierarchy. ER2 finds ER1 by code E1 and
		// type -4. ER3 names itself, ERX is unknown, ER5 lacks a parent permission type, ER6 has
		// an unknown application and GRP7 has a malformed parent type.
		String out = out(Host.run(48, file("hier.xls", ER, "ER1,E1,,EXTERNAL_ROLE,Roles,APP2,,,,,,,,,,R",
				"PERM5,,,PERMISSION,Tx,APP2,,,,ER1,,EXTERNAL_ROLE,Roles,APP2",
				"GRP5,,,GROUP,Gr,APP2,,,,PERM5,,PERMISSION,Tx,APP2", "GRP6,,,GROUP,Gr,APP2,,,,GRP5,,GROUP,Gr,APP2",
				"ER2,,,EXTERNAL_ROLE,Roles,APP2,,,,,E1,-4,Roles,APP2", "ER3,,,EXTERNAL_ROLE,Roles,APP2,,,,ER3,,-4,Roles,APP2",
				"ER4,,,EXTERNAL_ROLE,Roles,APP2,,,,ERX,,-4,Roles,APP2", "ER5,,,EXTERNAL_ROLE,Roles,APP2,,,,ER1,,-4,,APP2",
				"ER6,,,EXTERNAL_ROLE,Roles,APP2,,,,ER1,,-4,Roles,NOAPP", "GRP7,,,GROUP,Gr,APP2,,,,GRP5,,ITROLE,Gr,APP2")));
		assertEquals(List.of("ER1"), parents("PERM5"));
		assertEquals(List.of("ER1"), parents("ER2"));
		// Only PERM5 to ER1 and ER2 to ER1 become links.
		assertEquals(2, rows("entitlementhier").size());
		// All 10 accesses are stored even where the parent is refused, because parents are handled
		// in a later pass.
		assertEquals(10, rows("entitlement").size());
		has(out, "1 - [WARNING] At the moment we only support rights on PERMISSION type. Rights assignment Skipped for EXTERNAL_ROLE",
				"3 - Error: invalid child type and parent type hierarchy.", "4 - Error: invalid child type and parent type hierarchy.",
				"6 - An Application Access cannot be added as child of itself.", "7 - Parent Application Access [ERX] null Type [-4] not found.",
				"8 - Error. Permission_Type field empty. Application Access [ER1] null needs the Permission_Type.",
				"9 - Application [NOAPP] not found. Parent Application Access [ER1] null needs a valid application.",
				"10 - Parent Application Access type MALFORMED: ITROLE is not a valid Type.");
	}

	private File removals() throws Exception {
		// P2 removes PERM2 by code and EXT1 removes PERM1 by external ref. The rest are refused:
		// no permission type, GRP1 not in APP2, type ITROLE, no name or ref, no application.
		return file("rem.xls", REM, ",P2", ",,PERMISSION,Transactions,APP1,EXT1", "GRP1,,GROUP,,APP1", "GRP1,,GROUP,Groups,APP2",
				"GRP1,,ITROLE,Groups,APP1", ",,GROUP,Groups,APP1", "GRP1,,GROUP,Groups");
	}

	/** What code 49 and its twin leave of accesses() after removals(). */
	private String assertRemoved(JobBean job) throws Exception {
		String out = out(job);
		// Only GRP1 remains, and removing its children also removed their hierarchy links.
		assertEquals(List.of("GRP1"), rows("entitlement").stream().map(e -> e.get("name")).toList());
		assertTrue(rows("entitlementhier").isEmpty());
		has(out, "3 - Error. Permission_Type field empty. External Role [GRP1] needs the Permission_Type.",
				"4 - External role [GRP1] null Type [GROUP] not found.", "6 - Error. External role Name or External Ref missing.",
				"7 - Error. Application missing.");
		return out;
	}

	@Test
	void code49RemovesByCodeAndByExternalRef() throws Exception {
		base();
		out(Host.run(48, accesses()));
		// Code 49 words the row-5 type error differently from its twin.
		has(assertRemoved(Host.run(49, removals())), "5 - External role type is not formed correctly: ITROLE is not a valid Type.");
	}

	@Test
	void twinRemoveExternalRole() throws Exception {
		base();
		out(Host.run(48, accesses()));
		has(assertRemoved(Host.run(PM + "RemoveExternalRole", removals())), "5 - External role type MALFORMED: ITROLE is not a valid Type.");
	}

	private File mappings() throws Exception {
		// APP1 is padded with spaces yet is stored as "APP1". "multi" asks to use the right value
		// as a permission. The two "dup" rows repeat each other. noval has no value, and col is
		// multi-valued with red.
		return file("map.xls", MAP, "dept,string,TRUE,,Sales,,TRUE,Ideas, APP1 ,DeptPerm,S", "dept,string,,,HR,,,Ideas,APP1,,H",
				"flag,boolean,,,TRUE/yes,,,Ideas", "flag,boolean,,,FALSE/no,,,Ideas", ",string,,,x,,,Ideas", "loc,string,,,Rome,,,NOTARGET",
				"kind,number,,,a,,,Ideas", "multi,string,TRUE,TRUE,a,,,Ideas,,,,TRUE", "dup,string,,,a,,,Ideas", "dup,string,,,a,,,Ideas",
				"noval,string,,,,,,Ideas", "col,string,,TRUE,red,,,Ideas");
	}

	private static List<String> values(String mapping) {
		return rows("attributepermvalue", "attributemappingid", one("attributepermmapping", "name", mapping).get("id")).stream()
				.map(v -> v.get("attributevalue") + "/" + v.get("rightvalue") + "/" + v.get("asdefault")).toList();
	}

	@Test
	void code50StoresMappingsWithTheirValues() throws Exception {
		String out = out(Host.run(50, mappings()));
		Map<String, Object> dept = one("attributepermmapping", "name", "dept");
		// Empty MULTI_VALUE gives singlevalue 1, and a new mapping starts with enabled 0.
		assertEquals(List.of("string", 1L, 1L, 0L, "DeptPerm", "APP1", "Ideas", 0L), List.of(dept.get("type"), dept.get("required"),
				dept.get("singlevalue"), dept.get("usevalue"), dept.get("permissionname"), dept.get("application"), dept.get("target"),
				dept.get("enabled")));
		assertEquals(List.of("Sales/S/1", "HR/H/0"), values("dept"));
		// The whole "TRUE/yes" is kept as the attribute value with a null right value. The final
		// field is asdefault: 1 for the first value, 0 for the second.
		assertEquals(List.of("TRUE/yes/null/1", "FALSE/no/null/0"), values("flag"));
		assertEquals(List.of(), values("noval"));
		// An empty PERMISSION_NAME is filled with the mapping's own name.
		assertEquals(List.of("noval"), List.of(one("attributepermmapping", "name", "noval").get("permissionname")));
		// Only dept, flag, noval and col are stored; rows 5 to 10 are refused.
		assertEquals(4, rows("attributepermmapping").size());
		has(out, "5 - The attribute name is missing.", "6 - The target identifier is invalid.", "7 - The attribute type is an invalid value.",
				"8 - To use right value as a permission,", "9,10 - Duplicate attribute values.");
	}

	@Test
	void code55EnablesEachMappingOnce() throws Exception {
		out(Host.run(50, mappings()));
		// The repeated dept row reports nothing; only unknown mapping, bad target and blank name
		// get messages.
		String out = out(Host.run(55, file("en.xls", KEY, "dept,Ideas", "dept,Ideas", "nomap,Ideas", "dept,NOTARGET", ",Ideas")));
		assertEquals(1L, one("attributepermmapping", "name", "dept").get("enabled"));
		assertEquals(0L, one("attributepermmapping", "name", "flag").get("enabled"));
		// Enabling dept keeps both of its values.
		assertEquals(2, values("dept").size());
		has(out, "3 - Attribute Permission Mapping does not exist.", "4 - The target identifier is invalid.",
				"5 - The attribute name or target is missing.");
	}

	@Test
	void code56RemovesMappingsWithTheirValues() throws Exception {
		out(Host.run(50, mappings()));
		String out = out(Host.run(56, file("rm.xls", KEY, "dept,Ideas", "dept,Ideas", "flag,Ideas", "nomap,Ideas", ",Ideas")));
		assertEquals(List.of("noval", "col"), rows("attributepermmapping").stream().map(m -> m.get("name")).toList());
		// With RIGHTS_VALUE empty, the right value equals the attribute value red.
		assertEquals(List.of("red/red/0"), values("col"));
		assertEquals(1, rows("attributepermvalue").size());
		has(out, "4 - Attribute Permission Mapping does not exist.", "5 - The attribute name or target is missing.");
		// Removing dept a second time reports nothing.
		assertTrue(!out.contains("LINE: 2 "), out);
	}

	@Test
	void reloadOfExistingMappings() throws Exception {
		out(Host.run(50, mappings()));
		// Enabling dept makes it read-only for the reload that follows.
		out(Host.run(55, file("en.xls", KEY, "dept,Ideas")));
		Object noval = one("attributepermmapping", "name", "noval").get("id");
		// Rows 1 and 7 change the enabled dept and are refused. flag tries another type. noval
		// turns multi-valued and gains v1. Re-adding red fails. blue would reuse right value red
		// and fails. green is added.
		String out = out(Host.run(50, file("map2.xls", MAP, "dept,string,TRUE,TRUE,IT,,,Ideas,APP1,DeptPerm,I", "flag,string,,,x,,,Ideas",
				"noval,string,,TRUE,v1,,,Ideas", "col,string,,TRUE,red,,,Ideas", "col,string,,TRUE,blue,,,Ideas,,,red",
				"col,string,,TRUE,green,,,Ideas", "dept,string,TRUE,,Sales,,,Ideas")));
		has(out, "1,7 - This attribute mapping bean is enabled. You can't modify it.",
				"2 - The type of attribute mapping bean can't be changed.", "4 - The attribute value already exists.",
				"5 - The right value already exists.");
		assertEquals(1L, one("attributepermmapping", "name", "dept").get("singlevalue"));
		assertEquals(List.of("Sales/S/1", "HR/H/0"), values("dept"));
		assertEquals("boolean", one("attributepermmapping", "name", "flag").get("type"));
		Map<String, Object> m = one("attributepermmapping", "name", "noval");
		// noval keeps its id but is now multi-valued, so it was updated in place.
		assertEquals(List.of(noval, 0L, 0L), List.of(m.get("id"), m.get("singlevalue"), m.get("enabled")));
		assertEquals(List.of("v1/v1/0"), values("noval"));
		// red was not duplicated, blue was refused, and green was appended with its own value as
		// right value.
		assertEquals(List.of("red/red/0", "green/green/0"), values("col"));
	}
}
