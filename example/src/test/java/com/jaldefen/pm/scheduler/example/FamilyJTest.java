/*
 * Checks the SAP risk-entitlement jobs 201, 210, 211 and 212 and the non-SAP application load.
 * Most are run both by number and, in the twin tests, by class name, and both ways must store the
 * same result. Each test first creates application SAP1 and activity A1 with load. It then builds
 * its workbook from pipe-separated lines with sheet and xls, runs one job through Host, and checks
 * the output for refused rows and the Store for what was kept. Output lines count data rows from 1
 * after the header, so LINE: 4 is the fourth row below it.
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

import org.junit.jupiter.api.Test;

/** SAP risk entitlements (201, 210, 211, 212) and the non-SAP application load. */
class FamilyJTest extends JobTestSupport {

	/**
	 * Package of the job classes. Appended to a simple class name, it runs a job by class instead
	 * of by number, which is how the twin tests check that both entries store the same result.
	 */
	private static final String CCS = "com.jaldefen.pm.scheduler.job.ccs.";
	/**
	 * Header of the risk-entitlement sheet. Every AUTHS row gives its fields in this order, so a
	 * row's eighth field is AO_FIELD_CONDITION and its eleventh is the comma-separated
	 * AO_FIELD_VALUE.
	 */
	private static final String RE = "SAP_SYSTEM|SAP_AUTHORIZATION|SAP_AUTHORIZATION_DESCRIPTION|TRANSACTION|TRANSACTION_DESCRIPTION|AO_CONDITION|AUTH_OBJ|AO_FIELD_CONDITION|AO_FIELD|AO_FIELD_VALUE_CONDITION|AO_FIELD_VALUE";
	/**
	 * Six data rows: two for AUTH1 (object AO1 with field F1, then object AO2), one for AUTH2, and
	 * three the job must refuse. Row 4 has XOR in the AO_FIELD_CONDITION column (LINE: 4), row 5
	 * names NOSAP, which load never creates (LINE: 5), and row 6 has no system (LINE: 6). Both
	 * AUTH1 rows name TR1, so only TR1 and TR2 are expected in the transaction entity.
	 */
	private static final String[] AUTHS = {RE, "SAP1|AUTH1|first|TR1|trans one|AND|AO1|OR|F1|any_from|a, b,a", "SAP1|AUTH1|first|TR1|||AO2|AND",
			"SAP1|AUTH2|second|TR2||OR", "SAP1|AUTH3||TR3|||AO1|XOR", "NOSAP|AUTH4||TR4", "|AUTH5||TR5"};
	private static final String LINK = "SAP_SYSTEM|SAP_AUTHORIZATION|TRANSACTION|ACTIVITY_REF";
	/**
	 * Second sheet of the link workbooks, mapping each ACTIVITY_REF to an activity code, name and
	 * environment. R1 is A1 in Default. R2 gives no environment, and the test expects it to
	 * resolve through the working environment Default. R3 names an activity Other that code A1
	 * does not have.
	 */
	private static final String[] ACTIVITIES = {"ACTIVITY_REF|CODE|ACTIVITY|ENVIRONMENT", "R1|A1|Activity one|Default",
			"R2|A1|Activity one|", "R3|A1|Other|Default"};

	/** SAP system SAP1 and activity A1 of the working environment Default. */
	private void load() throws Exception {
		// Creates application SAP1, the system every accepted row names. Rows naming NOSAP or
		// NOAPP are refused because no application of those names is created.
		Host.run(2, xls("apps.xls", sheet("APPLICATION|DESCRIPTION|CONFIGURATION|DISABLE_SYNC|TARGET", "SAP1||Ideas")));
		// Creates activity A1. The ACTIVITIES sheet refers to it, and assertLinked looks up its
		// task by this code.
		Host.run(105, xls("acts.xls", sheet("CODE|ACTIVITY|ENVIRONMENT|DESCRIPTION|PARENT_CODE", "A1|Activity one|Default||ROOT")));
	}

	@Test
	void insertRiskEntitlementStoresAuthorizationsAndReplacesThemOnReload() throws Exception {
		load();
		File file = xls("auths.xls", sheet(AUTHS));
		JobBean job = Host.run(210, file);

		String out = output(job);
		assertTrue(out.contains("LINE: 4 - Invalid value for AO Condition."), out);
		assertTrue(out.contains("LINE: 5 - Sap System [NOSAP] not found. SAP Authorization [AUTH4] needs an existing Sap System."), out);
		assertTrue(out.contains("LINE: 6 - Sap System name missing."), out);
		Map<String, Object> auth1 = one("entitlement", "name", "AUTH1");
		// AO_CONDITION AND on AUTH1's first row is expected as riskcondition 1. The functionality
		// type comes from the job, since no sheet column carries it.
		assertEquals(List.of("RISK_ENTITLEMENT", "TR1", 1L, "SAP1"), List.of(auth1.get("functionalitytypename"), auth1.get("value"),
				auth1.get("riskcondition"), auth1.get("applicationname")));
		// AUTH2's AO_CONDITION is OR, which is expected as 0.
		assertEquals(0L, one("entitlement", "name", "AUTH2").get("riskcondition"));
		// One link per stored authorization object: AO1 with field condition OR gives 0, and AO2
		// with AND gives 1. The values are sorted, so the order of storing does not matter.
		assertEquals(List.of(0L, 1L), values("entitlementauthobj", "riskcondition"));
		// any_from in AO_FIELD_VALUE_CONDITION is expected as eqcondition 0.
		assertEquals(0L, one("field", "name", "F1").get("eqcondition"));
		// The cell "a, b,a" must yield just a and b, so the job is expected to split on commas,
		// trim the space and drop the repeated a.
		assertEquals(List.of("a", "b"), values("fieldvalue", "value"));

		// A second run of the same file must replace rather than add. Every count below equals the
		// first run's, so nothing is duplicated.
		Host.run(210, file);
		assertEquals(List.of("AUTH1", "AUTH2"), values("entitlement", "name"));
		assertEquals(List.of(0L, 1L), values("entitlementauthobj", "riskcondition"));
		assertEquals(List.of("a", "b"), values("fieldvalue", "value"));
		// TR1 is stored once although two AUTH1 rows name it, and TR3 of the refused row is not
		// stored at all.
		assertEquals(List.of("TR1", "TR2"), values("transaction", "name"));
	}

	@Test
	void insertRiskEntitlementTwinStoresTheSame() throws Exception {
		load();
		// Same sheet through the class-named entry. The stored rows must match the numbered run's.
		JobBean job = Host.run(CCS + "InsertRiskEntitlement", xls("auths.xls", sheet(AUTHS)));

		assertTrue(output(job).contains("LINE: 4 - Invalid value for AO Condition."), output(job));
		assertEquals(List.of("AUTH1", "AUTH2"), values("entitlement", "name"));
		assertEquals(List.of(0L, 1L), values("entitlementauthobj", "riskcondition"));
		assertEquals(List.of("a", "b"), values("fieldvalue", "value"));
	}

	@Test
	void removeRiskEntitlementAndItsTwin() throws Exception {
		load();
		Host.run(210, xls("auths.xls", sheet(AUTHS)));
		// Row 1 removes AUTH2. Row 2 names AUTHX, which was never stored, and no message is
		// checked for it. Row 3 pairs AUTH1 with NOSAP and is refused, so AUTH1 stays. Row 4 has
		// no name.
		JobBean job = Host.run(211, xls("rem.xls", sheet("NAME|DESCRIPTION|SAP_SYSTEM", "AUTH2||SAP1", "AUTHX||SAP1", "AUTH1||NOSAP", "||SAP1")));

		String out = output(job);
		assertTrue(out.contains("LINE: 3 - Sap System [NOSAP] not found. SAP Authorization [AUTH1] needs an existing Sap System."), out);
		assertTrue(out.contains("LINE: 4 - SAP Authorization Name missing."), out);
		assertEquals(List.of("AUTH1"), values("entitlement", "name"));

		// The twin removes the remaining AUTH1, and its second row again lacks a name.
		job = Host.run(CCS + "RemoveRiskEntitlement", xls("rem2.xls", sheet("NAME|DESCRIPTION|SAP_SYSTEM", "AUTH1||SAP1", "||SAP1")));
		assertTrue(output(job).contains("LINE: 2 - SAP Authorization Name missing."), output(job));
		assertEquals(List.of(), values("entitlement", "name"));
	}

	@Test
	void addRiskEntitlementToActivityLinksItAndMarksItLinked() throws Exception {
		load();
		Host.run(210, xls("auths.xls", sheet(AUTHS)));
		JobBean job = Host.run(201, links("add.xls"));

		String out = output(job);
		// AUTH2 exists on SAP1, but with TR2. Naming TR1 with it makes the lookup fail, so the
		// authorization is matched together with its transaction.
		assertTrue(out.contains("LINE: 3 - SAP Authorization [AUTH2] not found on Sap System [SAP1]. Record skipped."), out);
		assertTrue(out.contains("LINE: 4 - ACTIVITY_REF not found. 'R9'"), out);
		assertTrue(out.contains("LINE: 5 - Activity [Other] with Code [A1] not found on Environment [Default]."), out);
		// A row whose reference is 0 gets the not-present message, not the not-found one that R9
		// gets.
		assertTrue(out.contains("LINE: 6 - Activity reference not present."), out);
		// Only rows 1 and 2 link anything: AUTH1 through R1 and AUTH2 through R2.
		assertLinked("AUTH1", "AUTH2");
	}

	@Test
	void addRiskEntitlementToActivityTwin() throws Exception {
		load();
		Host.run(210, xls("auths.xls", sheet(AUTHS)));
		JobBean job = Host.run(CCS + "AddRiskEntitlement2Activity", links("add.xls"));

		assertTrue(output(job).contains("LINE: 4 - ACTIVITY_REF not found. 'R9'"), output(job));
		assertLinked("AUTH1", "AUTH2");
	}

	@Test
	void removeRiskEntitlementFromActivityAndItsTwin() throws Exception {
		load();
		Host.run(210, xls("auths.xls", sheet(AUTHS)));
		Host.run(201, links("add.xls"));
		File auth1 = xls("rem1.xls", sheet(LINK, "SAP1|AUTH1|TR1|R1"), sheet(ACTIVITIES));
		Host.run(212, auth1);
		// The link was removed by the first run, so the same row now finds nothing to remove and
		// is reported as an error on its line.
		JobBean again = Host.run(212, auth1);

		assertTrue(output(again).contains(
				"LINE: 1 - Error removing SAP Authorization [AUTH1] of SAP System [SAP1] from Activity [Activity one]."), output(again));
		assertLinked("AUTH2");
		// Two identical rows: the first removes AUTH2's link and the second finds none, which
		// gives LINE: 2. An empty TRANSACTION is accepted for removal.
		JobBean twin = Host.run(CCS + "RemoveRiskEntitlementFromActivity", xls("rem2.xls", sheet(LINK, "SAP1|AUTH2||R1", "SAP1|AUTH2||R1"),
				sheet(ACTIVITIES)));
		assertTrue(output(twin).contains("LINE: 2 - Error removing SAP Authorization [AUTH2]"), output(twin));
		// With no names, A1 must end with no linked authorization.
		assertLinked();
	}

	@Test
	void loadNonSapApplicationLinksRolesToTransactionsAndAuthObjects() throws Exception {
		load();
		// Row 1 is ROLE1 with transaction T1. Row 2 is ROLE1 with object AO9 and field F9 from 1
		// to 9, and its description "other" is expected not to replace "role one". Row 3 repeats
		// T1 for ROLE1. Row 4 is refused for naming both a transaction and an object, row 5 for
		// application NOAPP, and row 6 for having no role.
		JobBean job = Host.run(CCS + "LoadNonSapApplication", xls("nonsap.xls", sheet(
				"SAP_SYSTEM|SAP_ROLE|SAP_ROLE_DESC|TRANSACTION|TRANSACTION_DESC|AUTH_OBJ|AUTH_OBJ_DESC|AO_FIELD|MIN|MAX",
				"SAP1|ROLE1|role one|T1|trans one", "SAP1|ROLE1|other|||AO9|obj nine|F9|1|9", "SAP1|ROLE1|||T1",
				"SAP1|ROLE2||T2||AO9", "NOAPP|ROLE3||T3", "SAP1|||T3")));

		// Refused rows are only reported in the output; the job still ends normally.
		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		String out = output(job);
		assertTrue(out.contains("LINE: 4 - Transaction and Auth_Obj fields are mutually exclusive."), out);
		assertTrue(out.contains("LINE: 5 - Application [NOAPP] not found."), out);
		assertTrue(out.contains("LINE: 6 - SAP Role missing."), out);
		Map<String, Object> role = one("entitlement", "name", "ROLE1");
		assertEquals(List.of("role one", 2L, 1L), List.of(role.get("description"), role.get("type"), role.get("entitlementfamilyid")));
		// one() asserts exactly one row, so the repeated T1 on row 3 must not add a second
		// transaction link.
		Map<String, Object> trans = one("entitlementtransaction", "entitlementid", role.get("id"));
		assertEquals(id("transaction", "name", "T1"), trans.get("transactionid"));
		Map<String, Object> ao = one("entitlementauthobj", "entitlementid", role.get("id"));
		assertEquals(id("authobj", "name", "AO9"), ao.get("authobjid"));
		Map<String, Object> field = one("field", "name", "F9");
		// MIN and MAX are written as text cells, so they come back as the strings "1" and "9".
		assertEquals(List.of(ao.get("authobjid"), "1", "9"), List.of(field.get("authobjid"), field.get("minvalue"), field.get("maxvalue")));
		// Row 4 is refused whole, so ROLE2 is never created.
		assertEquals(List.of("ROLE1"), values("entitlement", "name"));
	}

	/** Sheet 1 links AUTH1 (by its transaction) and AUTH2 (by the working environment) to A1; rows 3 to 6 are refused. */
	private File links(String name) throws Exception {
		// The ACTIVITIES sheet goes second, and the link jobs resolve each row's ACTIVITY_REF
		// through it.
		return xls(name, sheet(LINK, "SAP1|AUTH1|TR1|R1", "SAP1|AUTH2||R2", "SAP1|AUTH2|TR1|R1", "SAP1|AUTH1||R9", "SAP1|AUTH1||R3",
				"SAP1|AUTH1||0"), sheet(ACTIVITIES));
	}

	/** Exactly these authorizations are linked to A1, and each is LINKED. */
	private static void assertLinked(String... names) {
		List<Object> linked = new ArrayList<>();
		// id() asserts a single task with code A1, so a missing or duplicate A1 fails here rather
		// than giving an empty list.
		for (Map<String, Object> link : rows("taskentitlement", "taskid", id("task", "code", "A1"))) {
			Map<String, Object> e = one("entitlement", "id", link.get("entitlementid"));
			assertEquals(1L, e.get("state"));
			linked.add(e.get("name"));
		}
		// The names are sorted, so callers must pass them in ascending order or the comparison
		// below fails.
		linked.sort(null);
		assertEquals(List.of(names), linked);
	}

	/** A sheet from lines of fields split by '|' (an empty field is no cell). */
	private static String[][] sheet(String... lines) {
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// The -1 limit keeps trailing empty fields, so "R2|A1|Activity one|" gives four
			// fields. The last one becomes null below, and xls then writes no cell for it.
			rows[i] = lines[i].split("\\|", -1);
			for (int c = 0; c < rows[i].length; c++) {
				rows[i][c] = rows[i][c].isEmpty() ? null : rows[i][c];
			}
		}
		return rows;
	}



	/** The sorted values of a column of an entity. */
	private static List<Object> values(String entity, String column) {
		List<Object> values = new ArrayList<>();
		rows(entity).forEach(row -> values.add(row.get(column)));
		// Natural ordering is used, so the column must hold non-null values of one comparable type
		// or the sort throws.
		values.sort(null);
		return values;
	}
}
