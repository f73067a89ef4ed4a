/*
 * Runs each application, resource, entitlement, property and rights-lookup operation both by code
 * and by its ABatch class. The spreadsheets are written from comma-separated lines, and the tests
 * check report lines and stored rows. run builds the file and requires JOB_END, has checks report
 * lines, and one, rows and values read the Store. Entitlement tests first store App1 and user U1
 * through setUpAppAndOwner, since their rows name an application and an owner.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Applications, resources, entitlements, properties and rights lookups: each code and its ABatch twin. */
class FamilyCTest extends JobTestSupport {

	/**
	 * Package prefix of the ABatch classes run by name.
	 */
	private static final String PM = "com.jaldefen.pm.scheduler.job.pm.";
	/**
	 * Headers are split by cells just like the data lines, and each line given with a header must
	 * have the same number of cells.
	 */
	private static final String APP = "APPLICATION,DESCRIPTION,CONFIGURATION,DISABLE_SYNC,TARGET";
	private static final String RES = "RESOURCE_NAME,RESOURCE_TYPE,RESOURCE_FAMILY,ATTR1,ATTR2";
	private static final String ENT = "NAME,CODE,DESCRIPTION,TYPE,PERMISSION_TYPE,APPLICATION,ADMINISTRATIVE,LANGUAGE,"
			+ "PARENT_NAME,PARENT_CODE,PARENT_TYPE,PARENT_APPLICATION,OWNER_CODE,SCOPE_TYPE,ENTITLEMENT_FAMILY,BUSINESS_NAME,BUSINESS_POLICY";
	private static final String REM_ENT = "NAME,CODE,DESCRIPTION,TYPE,PERMISSION_TYPE,APPLICATION,PARENT_NAME,PARENT_CODE,PARENT_TYPE,PARENT_APPLICATION";
	private static final String PROP = "ENTITY_TYPE,K1,K2,K3,NAME,VALUE,MULTIVALUE,INHERITABLE,ACTION,ENTITLEMENT_CODE,EXTERNAL_ROLE";

	@ParameterizedTest
	@ValueSource(strings = {"2", PM + "InsertApplication"})
	void applicationGetsItsConfigurationAndTarget(String job) throws Exception {
		String out = run(job, APP, "App1,first,,,", "App2,second,Cfg2,true,", "App3,third,Ideas,,T3", ",no name,,,", "App1,again,,,");
		has(out, "LINE: 4 - Application name missing.", "LINE: 5 - Error inserting application: App1. Already exists.");
		Map<String, Object> a1 = one("application", "name", "App1"), a2 = one("application", "name", "App2");
		assertEquals(List.of(1L, 1L, 0L, "first"), List.of(a1.get("pwdcfgid"), a1.get("targetid"), a1.get("syncdisable"), a1.get("description")));
		// Cfg2 is created as a password configuration, and App2's target is created under App2's
		// own name with Cfg2.
		Object cfg2 = one("pwdcfg", "name", "Cfg2").get("id");
		Map<String, Object> t2 = one("target", "name", "App2");
		assertEquals(List.of(cfg2, t2.get("id"), 1L), List.of(a2.get("pwdcfgid"), a2.get("targetid"), a2.get("syncdisable")));
		assertEquals(cfg2, t2.get("pwdcfgid"));
		assertEquals(one("target", "name", "T3").get("id"), one("application", "name", "App3").get("targetid"));
		assertEquals(3, rows("application").size());
	}

	@ParameterizedTest
	@ValueSource(strings = {"3", PM + "InsertResource"})
	void resourceIsMatchedWithinItsFamilyAndType(String job) throws Exception {
		String out = run(job, RES, "R1,T1,F1,a1,a2", "R1,T2,F1,x,", "R1,T1,F1,new,", "R2,,F1,,", "R3,T1,,,");
		has(out, "LINE: 4 - Resource type missing.", "LINE: 5 - Resource family missing.");
		// Family F1 gets two types. R1 of T1 still has attr1 a1, so the third row did not replace
		// it, and R1 of T2 is a separate row.
		assertEquals(1, rows("resourcefamily").size());
		assertEquals(2, rows("resourcetype", "resourcefamilyid", one("resourcefamily", "name", "F1").get("id")).size());
		assertEquals("a1", one("resource", "resourcetypename", "T1").get("attr1"));
		assertEquals("x", one("resource", "resourcetypename", "T2").get("attr1"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"4", PM + "InsertEntitlement"})
	void entitlementsAreInsertedLinkedAndLocalized(String job) throws Exception {
		setUpAppAndOwner();
		String out = run(job, ENT,
				"Perm1,P1,perm,PERMISSION,Trans,App1,,,Role1,R1,ITROLE,App1,U1,1,,bn,",
				"Role1,R1,role,ITROLE,,App1,,,BR1,B1,BUSINESS_ROLE,,NOBODY,7,Default,,",
				"BR1,B1,biz,3,,,,,,,,,,,Nofam,,",
				"Perm1 it,P1,descr it,1,Trans,App1,,it,,,,,,,,,",
				"Role2,P1,,ITROLE,,App1,,,,,,,,,,,",
				"Role3,R3,,ITROLE,,App1,,pt,,,,,,,,,",
				"Role4,R4,,ITROLE,,App1,,xx,,,,,,,,,",
				"Perm5,P5,,PERMISSION,,App1,,,,,,,,,,,",
				"BR6,B6,,BUSINESS_ROLE,,App1,,,,,,,,,,,",
				"Role7,R7,,ITROLE,,NoApp,,,,,,,,,,,",
				"Role8,R8,,ITROLE,,App1,,,Perm1,P1,PERMISSION,App1,,,,,",
				"BR9,B9,,BUSINESS_ROLE,,,,,Role1,R1,ITROLE,App1,,,,,");
		has(out, "LINE: 2 - Warning. Owner with code NOBODY does not exist.", "LINE: 2 - Warning. Invalid scope type.",
				"LINE: 3 - Warning. Entitlement family Nofam does not exist.", "LINE: 5 - Another Entitlement with code P1 already in use.",
				"LINE: 6 - Error. Language code is not active.", "LINE: 7 - Error. Language code does not exists.",
				"LINE: 8 - Error. Permission_Type field empty. Entitlement [Perm5] P5 needs the Permission_Type.",
				"LINE: 9 - Error. Business Role is not assignable to an Application.",
				"LINE: 10 - Error. Application [NoApp] not found.",
				"LINE: 11 - Entitlement [Perm1] P1 is a Permission and cannot have heirs.",
				"LINE: 12 - Error. [BR9] Entitlement Type is higher than its Parent Entitlement Type.");
		Map<String, Object> p1 = one("entitlement", "code", "P1"), r1 = one("entitlement", "code", "R1");
		Object b1 = one("entitlement", "code", "B1").get("id");
		// Owner warnings do not block a row. P1 takes U1 as owner, scope 1, its business name and
		// fulfilled. R1's invalid scope 7 gives 0, and family Default gives id 1.
		assertEquals(List.of("Perm1", "perm", one("person", "code", "U1").get("id"), 1L, "bn", true),
				List.of(p1.get("name"), p1.get("description"), p1.get("personid"), p1.get("scopevisibility"), p1.get("businessname"), p1.get("fulfilled")));
		assertEquals(one("functionalitytype", "name", "Trans").get("id"), p1.get("functionalitytypeid"));
		assertEquals(List.of(1L, 0L), List.of(r1.get("entitlementfamilyid"), r1.get("scopevisibility")));
		// Five entitlements are stored in all. Hierarchy rows put P1 under R1 and R1 under B1.
		assertEquals(5, rows("entitlement").size());
		assertEquals(r1.get("id"), one("entitlementhier", "childid", p1.get("id")).get("parentid"));
		assertEquals(b1, one("entitlementhier", "childid", r1.get("id")).get("parentid"));
		Map<String, Object> it = one("entitlementi18n", "entitlementid", p1.get("id"));
		assertEquals(List.of("it", "Perm1 it", "descr it"), List.of(it.get("language"), it.get("name"), it.get("description")));
	}

	@Test
	void externalRoleParentOfAPermissionOnlyInTheDispatcher() throws Exception {
		setUpAppAndOwner();
		String[] rows = {"Ext1,X1,,EXTERNAL_ROLE,Grp,App1,,,,,,,,,,,", "Perm1,P1,,PERMISSION,Trans,App1,,,,X1,-4,App1,,,,,",
				"Grp1,G1,,GROUP,Grp,App1,TRUE,,,,,,,,,,"};
		String out = run("4", ENT, rows);
		// Code 4 refuses the administrative GROUP but links P1 under X1, stored with type -4. The
		// class, run on the same rows, reports X1 as a permission that cannot have heirs.
		has(out, "LINE: 3 - Error. Administrative column value for External Role  [Grp1] cannot be true.");
		assertEquals(one("entitlement", "code", "X1").get("id"), one("entitlementhier", "childid", one("entitlement", "code", "P1").get("id")).get("parentid"));
		assertEquals(-4L, one("entitlement", "code", "X1").get("type"));
		has(run(PM + "InsertEntitlement", ENT, rows), "LINE: 2 - Entitlement [null] X1 is a Permission and cannot have heirs.");
	}

	@ParameterizedTest
	@ValueSource(strings = {"4", PM + "InsertEntitlement"})
	void updateFulfillsAPermissionAndRenamesWithoutLanguage(String job) throws Exception {
		setUpAppAndOwner();
		// First stored by code 4 with owner U1, then marked unfulfilled directly in the store.
		run("4", ENT, "Perm1,P1,old,PERMISSION,Trans,App1,,,,,,,U1,,,,");
		Store.get().update(null, "entitlement", (Long) one("entitlement", "code", "P1").get("id"), Map.of("fulfilled", false));
		String out = run(job, ENT, "Renamed,P1,NULL,PERMISSION,Trans,App1,,,,,,,NULL,,,,", "Nocode,,,ITROLE,,App1,,en,,,,,,,,,");
		has(out, "LINE: 2 - Error. Entitlement code is mandatory to update language");
		Map<String, Object> p1 = one("entitlement", "code", "P1");
		// The update sets fulfilled back to true, renames the entitlement, blanks the description
		// to an empty string, sets modified to 1 and clears the owner.
		assertEquals(List.of(true, "Renamed", "", 1L), List.of(p1.get("fulfilled"), p1.get("name"), p1.get("description"), p1.get("modified")));
		assertEquals(null, p1.get("personid"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"27", PM + "RemoveEntitlement"})
	void removedEntitlementTakesItsLinksAndNames(String job) throws Exception {
		setUpAppAndOwner();
		// Setup gives P1 a parent R1 and an it translation, and adds a separate R2.
		run("4", ENT, "Perm1,P1,,PERMISSION,Trans,App1,,,Role1,R1,ITROLE,App1,,,,,", "Role1,R1,,ITROLE,,App1,,,,,,,,,,,",
				"Perm1 it,P1,,PERMISSION,Trans,App1,,it,,,,,,,,,", "Role2,R2,,ITROLE,,App1,,,,,,,,,,,");
		// R1 is removed by code alone, and Perm1 by name, type and application. The other lines
		// fail on an unknown code, a missing application, an application on a business role, and
		// the wrong application.
		String out = run(job, REM_ENT, ",R1,,,,,,,,", "Perm1,,,PERMISSION,Trans,App1,,,,", ",ZZ,,,,,,,,", "Role2,,,ITROLE,,,,,,",
				"Role2,,,BUSINESS_ROLE,,App1,,,,", "Role2,,,ITROLE,Other,App2,,,,");
		has(out, "LINE: 3 - Entitlement [null] ZZ Type [null] not found.", "LINE: 4 - Error. Application missing. Please insert application.",
				"LINE: 5 - Error. Business Role is not assignable to an Application. Leave the Application field blank.",
				"LINE: 6 - Entitlement [Role2] null Type [ITROLE] not found.");
		// Only R2 is left, and removing R1 and P1 also removed their hierarchy and translation
		// rows.
		assertEquals(List.of("R2"), rows("entitlement").stream().map(r -> r.get("code")).toList());
		assertEquals(0, rows("entitlementhier").size() + rows("entitlementi18n").size());
	}

	@ParameterizedTest
	@ValueSource(strings = {"28", PM + "RemoveApplication"})
	void removedApplicationTakesItsEntitlementsAndPermissionTypes(String job) throws Exception {
		setUpAppAndOwner();
		run("2", APP, "App2,,,,");
		run("4", ENT, "Perm1,P1,,PERMISSION,Trans,App1,,,,,,,,,,,", "Perm2,P2,,PERMISSION,Trans,App2,,,,,,,,,,,");
		// Removing App1 takes its P1 and its Trans permission type with it; App2's own Trans and
		// P2 stay.
		String out = run(job, APP, "App1,,,,", "NoApp,,,,", ",x,,,");
		has(out, "LINE: 2 - Application [NoApp] not found.", "LINE: 3 - Application name missing.");
		assertEquals(List.of("App2"), rows("application").stream().map(r -> r.get("name")).toList());
		assertEquals(List.of("P2"), rows("entitlement").stream().map(r -> r.get("code")).toList());
		assertEquals(List.of("App2"), rows("functionalitytype").stream().map(r -> r.get("applicationname")).toList());
	}

	@ParameterizedTest
	@ValueSource(strings = {"31", PM + "RemoveResource"})
	void removeResourceOfThatTypeOnly(String job) throws Exception {
		run("3", RES, "R1,T1,F1,,", "R1,T2,F1,,");
		String out = run(job, RES, "R1,T2,F1,,", "R1,T3,F1,,", "R1,T1,,,");
		has(out, "LINE: 2 - Resource [R1] not found.", "LINE: 3 - Resource family missing.");
		assertEquals(List.of("T1"), rows("resource").stream().map(r -> r.get("resourcetypename")).toList());
	}

	@ParameterizedTest
	@ValueSource(strings = {"40", PM + "InsertProperty"})
	void propertiesMergeReplaceAndLoseValues(String job) throws Exception {
		setUpAppAndOwner();
		run("4", ENT, "Perm1,P1,,PERMISSION,Trans,App1,,,,,,,,,,,", "Role1,R1,,ITROLE,,App1,,,,,,,,,,,");
		String out = run(job, PROP, "E,Perm1,App1,Trans,color,red,TRUE,TRUE,,,", "E,,,,color,blue,,,,P1,", "E,Role1,App1,,size,L,,,,,",
				"E,Role1,App1,,size,XL,,,,,", "A,App1,,,owner,team1,,,,,", "E,,,,color,red,,,delete,P1,", "E,Perm1,,Trans,size,S,,,,,",
				"A,,,,owner,x,,,,,", "E,,,,nokey,v,,,delete,P1,", "E,Nope,App1,,size,L,,,,,", "A,App1,,,owner,,,,,,");
		has(out, "LINE: 7 - Error. Permission Application missing in column K2", "LINE: 7 - SKIP record",
				"LINE: 8 - Error. Application Name missing in column K1", "LINE: 9 - Error: Property Key nokey does not exist.",
				"LINE: 10 - Entitlement [Nope] [null] not found.", "LINE: 11 - Error Property VALUE missing.");
		// A multivalue key adds values and delete takes one out, so P1 keeps only blue. A
		// single-value key replaces, so Role1 keeps only XL.
		assertEquals(List.of("blue"), values("entitlementid", one("entitlement", "code", "P1").get("id"), "color"));
		assertEquals(List.of("XL"), values("entitlementid", one("entitlement", "code", "R1").get("id"), "size"));
		assertEquals(List.of("team1"), values("applicationid", one("application", "name", "App1").get("id"), "owner"));
		assertEquals(List.of(1L, 0L), List.of(one("propertykey", "name", "color").get("multiple"), one("propertykey", "name", "size").get("multiple")));
	}

	@ParameterizedTest
	@CsvSource({"41, 3", PM + "InsertServiceAttributeLookup, 2"})
	void rightsLookupWarnsOfTheSameValue(String job, int stored) throws Exception {
		String out = run(job, "NAME,VALUE,TECHNICAL_VALUE,DESCRIPTION", "COLOR,Red,R,red", "COLOR,Blue,B,", "COLOR,Red,X,", ",G,G,", "COLOR,G,,");
		has(out, "LINE: 3 - Warning. Service Attribute Lookup with same value or technical value already exists.",
				"LINE: 4 - Warning. Service Attribute Lookup Name missing.", "LINE: 5 - Warning. Service Attribute Lookup Technical Value missing.");
		// The same warnings leave three rows with the code and two with the class. The first row
		// keeps its description red.
		assertEquals(stored, rows("rightslookup", "content", "COLOR").size());
		assertEquals("red", one("rightslookup", "internalvalue", "R").get("description"));
	}

	private void setUpAppAndOwner() throws Exception {
		// App1 first, then U1 under ROOT to serve as entitlement owner.
		run("2", APP, "App1,,,,");
		run("6", "CODE,NAME,SURNAME,SEX,OU,USER_TYPE,EMAIL,PHONE_NUMBER,DN,FISCAL_CODE,DATE_OF_BIRTH,PLACE_OF_BIRTH,ADDRESS,CITY,STATE,COUNTRY,POSTAL_CODE",
				"U1,Ann,Smith,F,ROOT,,,,,,,,,,,,");
	}

	/** Runs the code (digits) or job class on a one-sheet file of comma-separated lines; gives its output. */
	private String run(String job, String header, String... lines) throws Exception {
		// Each line becomes a row of cells, and System.nanoTime gives each call its own file name.
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			rows[i] = cells(lines[i]);
		}
		File file = xls("f" + System.nanoTime() + ".xls", cells(header), rows);
		// All digits means an operation code; anything else is a class name.
		JobBean done = job.matches("\\d+") ? Host.run(Integer.parseInt(job), file) : Host.run(job, file);
		assertEquals(JobStatus.JOB_END.getValue(), done.getState());
		return output(done);
	}

	private static String[] cells(String line) {
		// The limit -1 keeps trailing empty cells, so "App1,,,," yields five cells; every empty
		// cell then becomes null.
		String[] c = line.split(",", -1);
		for (int i = 0; i < c.length; i++) {
			c[i] = c[i].isEmpty() ? null : c[i];
		}
		return c;
	}

	private static void has(String out, String... lines) {
		for (String l : lines) {
			// Each expected text must follow "[ERROR] ", and the failure message shows the whole
			// output.
			assertTrue(out.contains("[ERROR] " + l), l + " not in:\n" + out);
		}
	}


	/** The values of the owner's property under the key of that name. */
	private static List<Object> values(String owner, Object ownerId, String key) {
		Object keyId = one("propertykey", "name", key).get("id");
		// Takes the first property of that owner under the key's id. The get() throws when the
		// owner has none.
		Object prop = rows("property", owner, ownerId).stream().filter(p -> keyId.equals(p.get("propertykeyid"))).findFirst().get().get("id");
		return rows("propertyvalue", "propertyid", prop).stream().map(v -> v.get("value")).toList();
	}
}
