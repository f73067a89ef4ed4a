/*
 * Drives the activity, domain, risk and remediation import jobs end to end. Each test loads
 * spreadsheets through Host.run, either by numeric code or by a class name under the RPD prefix.
 * It then checks the job output for per-row messages and reads tables back through rows, id and
 * task. Most checks sit in report helpers that both the numeric job and its twin call, so the two
 * must produce the same rows and messages. Link, risk and remediation jobs need activities A and B
 * first, which is why code 105 always runs before them.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Activities, domains and risks: codes 101, 102, 103, 105, 106, 107, 108, 109 and their twins. */
class FamilyHTest extends JobTestSupport {

	/**
	 * Joined with a class's simple name, this gives the twin job that Host.run takes in place of a
	 * numeric code.
	 */
	private static final String RPD = "com.jaldefen.pm.scheduler.job.rpd.";
	/**
	 * Sheet headers; the cells built with r line up with these by position, so a row's order must
	 * follow its header.
	 */
	private static final String[] ACT = {"CODE", "ACTIVITY", "ENVIRONMENT", "DESCRIPTION", "PARENT_CODE"};
	private static final String[] RISK = {"RISK_NAME", "DESCRIPTION", "TYPE", "LEVEL", "ENVIRONMENT", "ACTIVITY_CODE", "HIERARCHY"};
	private static final String[] REM = {"REMEDIATION", "CODE", "DESCRIPTION", "EXT_DESCR", "RISK_NAME", "ENVIRONMENT"};
	/**
	 * Used with REF as two sheets of one workbook: each ACTIVITY_REF here must match the first
	 * column of a REF row.
	 */
	private static final String[] E2A = {"APPLICATION", "PERMISSION_TYPE", "PERMISSION", "PERMISSION_CODE", "ACTIVITY_REF"};
	private static final String[] REF = {"ACTIVITY_REF", "CODE", "ACTIVITY", "ENVIRONMENT"};
	private static final String[] DOM = {"PERMISSION", "PERMISSION_TYPE", "PERMISSION_CODE", "APPLICATION", "DOMAIN", "ENVIRONMENT"};

	/**
	 * Lets a row be written inline with nulls kept as empty cells.
	 */
	private static String[] r(String... cells) {
		return cells;
	}

	/**
	 * Fails the test, showing the job's error, unless the job reached JOB_END; only then is its
	 * output returned for message checks.
	 */
	private static String out(JobBean job) throws Exception {
		assertEquals(JobStatus.JOB_END.getValue(), job.getState(), job.getError());
		return output(job);
	}

	/**
	 * Row numbers count data rows from 1, so the third row after the header is reported as LINE:
	 * 3; the whole output is the failure message.
	 */
	private static void has(String out, int line, String message) {
		assertTrue(out.contains("LINE: " + line + " - " + message), out);
	}

	/**
	 * Takes the first match, so it throws rather than returning null when no activity has the
	 * code.
	 */
	private static Map<String, Object> task(String code) {
		return rows("task", "code", code).get(0);
	}


	/** A (under the root), B (under A, given before it, with a blank environment cell). */
	private File activities() throws Exception {
		// B comes before its parent A, so the job must resolve a parent given later in the sheet;
		// the empty and null environment cells both have to reach the default environment.
		return xls("act.xls", ACT, r("B", "Child B", "", "b", "A"), r("A", "Top A", null, "a", null));
	}

	/** Application SAP, permissions P1 (Pay) and P2 (Buy) of type TX, IT role R1; activities A and B. */
	private void catalog() throws Exception {
		// The order matters: the application must exist before entitlements name it, and the
		// assertions later expect P1 and P2 to receive entitlement ids 1 and 2.
		out(Host.run(2, xls("app.xls", new String[] {"APPLICATION", "DESCRIPTION", "CONFIGURATION", "DISABLE_SYNC", "TARGET"},
				r("SAP", "sap", null, null, null))));
		String[] h = {"NAME", "CODE", "DESCRIPTION", "TYPE", "PERMISSION_TYPE", "APPLICATION", "ADMINISTRATIVE", "LANGUAGE", "PARENT_NAME",
				"PARENT_CODE", "PARENT_TYPE", "PARENT_APPLICATION", "OWNER_CODE", "SCOPE_TYPE", "ENTITLEMENT_FAMILY", "BUSINESS_NAME", "BUSINESS_POLICY"};
		out(Host.run(4, xls("ent.xls", h, r("Pay", "P1", "p", "PERMISSION", "TX", "SAP"), r("Buy", "P2", "b", "PERMISSION", "TX", "SAP"),
				r("Role1", "R1", "r", "ITROLE", null, "SAP"))));
		out(Host.run(105, activities()));
	}

	private File links() throws Exception {
		return xls("e2a.xls", join(E2A, r("SAP", "TX", "Pay", null, "1"), r(null, null, null, "P2", "2"), r(null, null, null, "R1", "1"),
				r(null, null, null, "P2", "9"), r("SAP", null, "Pay", null, "1"), r(null, null, null, "NOPE", "1")),
				join(REF, r("1", "A", "Top A", null), r("2", "B", "Child B", null)));
	}

	private static void linkReport(String out) {
		has(out, 3, "Error. Entitlement R1 is not Permission.");
		has(out, 4, "ACTIVITY_REF not found. '9'");
		has(out, 5, "Error. Permission type element missing.");
		has(out, 6, "Permission [null] NOPE not found. Record skipped.");
		// Only rows 1 and 2 survive, in sheet order: P1 through A and P2 through B.
		assertEquals(List.of(1L, 2L), rows("taskentitlement").stream().map(m -> m.get("entitlementid")).toList());
		// Linking sets P2's state to 1, while R1, which was rejected, keeps a null state.
		assertEquals(1L, rows("entitlement", "code", "P2").get(0).get("state"));
		assertEquals(null, rows("entitlement", "code", "R1").get(0).get("state"));
	}

	@Test
	void insertActivityParksOrphansAndReportsRejectedRows() throws Exception {
		// Beyond the A/B pair: C names an unknown environment, the fourth row has no code, and D's
		// parent ZZZ is missing. D is still stored, parked under the -undefined- placeholder.
		String out = out(Host.run(105, xls("act.xls", ACT, r("B", "Child B", "", "b", "A"), r("A", "Top A", null, "a", null),
				r("C", "C", "Nowhere", null, null), r(null, "No code", null, null, null), r("D", "Orphan", null, null, "ZZZ"))));
		assertEquals("/ROOT/A/B", task("B").get("path"));
		assertEquals(task("A").get("id"), task("B").get("parent"));
		assertEquals("/ROOT/-undefined-/D", task("D").get("path"));
		has(out, 3, "Environment [Nowhere] not found.");
		has(out, 4, "Activity code missing.");
		has(out, 5, "Parent Activity [ZZZ] not found.");
		// A row with an unknown environment creates nothing.
		assertEquals(List.of(), rows("task", "code", "C"));
		// Reloading D with a real parent prints nothing and moves it under A. The now-empty
		// placeholder is deleted, as the last check shows.
		assertEquals("", out(Host.run(105, xls("d.xls", ACT, r("D", "Orphan", "", null, "A")))));
		assertEquals("/ROOT/A/D", task("D").get("path"));
		assertEquals(List.of(), rows("task", "code", "-undefined-"));
	}

	@Test
	void insertActivityTwinDropsEmptyPlaceholderAndKeepsStoredNames() throws Exception {
		// No row here is an orphan, so the twin must not leave a -undefined- activity behind.
		String out = out(Host.run(RPD + "InsertActivity", activities()));
		assertEquals("/ROOT/A/B", task("B").get("path"));
		assertEquals(List.of(), rows("task", "code", "-undefined-"));
		File renamed = xls("ren.xls", ACT, r("A", "New A", null, "n", null));
		// Here the twin and code 105 differ: the twin refuses a new name for a stored code and
		// keeps Top A, while 105 renames it.
		has(out(Host.run(RPD + "InsertActivity", renamed)), 1, "An Activity with the code [A] is already present with a different name. Row skipped.");
		assertEquals("Top A", task("A").get("name"));
		assertEquals("", out(Host.run(105, renamed)));
		assertEquals("New A", task("A").get("name"));
	}

	@Test
	void movingAnActivityMovesItsSubtreeButNotUnderItself() throws Exception {
		// Setup: A at the root with child B, plus C at the root.
		out(Host.run(105, xls("a.xls", ACT, r("B", "Child B", null, null, "A"), r("A", "Top A", null, null, null), r("C", "C", null, null, null))));
		String out = out(Host.run(105, xls("m.xls", ACT, r("A", "Top A", "Default", null, "C"), r("S", "Self", null, null, "S"))));
		assertEquals("/ROOT/C/A/B", task("B").get("path"));
		assertEquals(task("C").get("id"), task("A").get("parent"));
		has(out, 2, "Error in Activity[S] hierarchy positioning.");
	}

	private File risks() throws Exception {
		// R-Pay appears twice, once for A and once for B. Type words differ in case (SOD, RISK,
		// risk). R-Bad has an unknown type, R-NoAct an unknown activity, and the last row has no
		// name.
		return xls("risk.xls", RISK, r("R-Pay", "pay", "SOD", "HIGH", null, "A", "YES"), r("R-Pay", "again", "RISK", "LOW", null, "B", "yes"),
				r("R-Misc", "misc", "risk", "medium", null, "B", null), r("R-Bad", null, "FOO", null, null, "A", null),
				r("R-NoAct", null, "SOD", null, null, "QQ", null), r(null, null, "SOD", null, null, "A", null));
	}

	private void riskReport(String out) {
		Map<String, Object> pay = rows("risk", "name", "R-Pay").get(0);
		// The first R-Pay row wins: SOD gives type 1, HIGH gives level 2, and the description
		// stays pay.
		assertEquals(List.of(1L, 2L, "pay"), List.of(pay.get("risktypeid"), pay.get("risklevel"), pay.get("description")));
		Map<String, Object> misc = rows("risk", "name", "R-Misc").get(0);
		// Lowercase risk and medium still resolve, to type 2 and level 1, so these lookups ignore
		// case.
		assertEquals(List.of(2L, 1L), List.of(misc.get("risktypeid"), misc.get("risklevel")));
		List<Map<String, Object>> links = rows("risktask", "riskid", pay.get("id"));
		assertEquals(List.of(task("A").get("id"), task("B").get("id")), links.stream().map(m -> m.get("taskid")).toList());
		// YES on A gives hierarchy 1, but the lowercase yes on B gives 0.
		assertEquals(List.of(1L, 0L), links.stream().map(m -> m.get("hierarchy")).toList());
		has(out, 4, "Risk Type [FOO] not found. Risk [R-Bad] not inserted.");
		has(out, 5, "Risk inserted, aggregation skipped: Activity [QQ] not found.");
		has(out, 6, "Risk name field missing.");
		// R-NoAct is stored without a link. The three risks are R-Pay, R-Misc and R-NoAct.
		assertEquals(1, rows("risk", "name", "R-NoAct").size());
		assertEquals(3, rows("risk").size());
	}

	@Test
	void riskDefinitionCreatesOnceAndLinksActivities() throws Exception {
		out(Host.run(105, activities()));
		riskReport(out(Host.run(106, risks())));
	}

	@Test
	void riskDefinitionTwin() throws Exception {
		out(Host.run(105, activities()));
		riskReport(out(Host.run(RPD + "RiskDefinition", risks())));
	}

	private File remediations() throws Exception {
		// REM1 appears twice with different text; R-None does not exist, and the last row lacks a
		// code.
		return xls("rem.xls", REM, r("Review", "REM1", "review", "ext", "R-Pay", null), r("Review", "REM1", "other", "other", "R-Misc", null),
				r("Monitor", "REM2", "m", null, "R-None", null), r("Monitor", null, "m", null, "R-Pay", null));
	}

	private void remediationReport(String out) {
		assertEquals(1, rows("remediation").size());
		Map<String, Object> rem = rows("remediation").get(0);
		// Only the first REM1 row sets the texts, but it is linked to both R-Pay and R-Misc.
		assertEquals(List.of("review", "ext"), List.of(rem.get("description"), rem.get("description1")));
		assertEquals(2, rows("riskremediation", "remediationid", rem.get("id")).size());
		has(out, 3, "Risk [R-None] not found.");
		has(out, 4, "Remediation code missing.");
	}

	@Test
	void remediationsAreLinkedOnceAndRolledBackWithTheirRow() throws Exception {
		out(Host.run(105, activities()));
		out(Host.run(106, risks()));
		remediationReport(out(Host.run(107, remediations())));
		// Running the same sheet again must not add links or remediations.
		out(Host.run(107, remediations()));
		assertEquals(2, rows("riskremediation").size());
		assertEquals(1, rows("remediation").size());
	}

	@Test
	void remediationsTwin() throws Exception {
		out(Host.run(105, activities()));
		out(Host.run(106, risks()));
		remediationReport(out(Host.run(RPD + "RemediationsRisk", remediations())));
	}

	/**
	 * A null job selects code 108; otherwise the named twin runs on the same file.
	 */
	private void removeRisks(String job) throws Exception {
		out(Host.run(105, activities()));
		out(Host.run(106, risks()));
		out(Host.run(107, remediations()));
		Long misc = id("risk", "name", "R-Misc");
		File file = xls("rr.xls", RISK, r("R-Misc", null, null, null, null, null, null), r("R-None", null, null, null, null, null, null),
				r("R-Pay", null, null, null, "Nowhere", null, null));
		String out = out(job == null ? Host.run(108, file) : Host.run(job, file));
		assertEquals(List.of(), rows("risk", "id", misc));
		assertEquals(List.of(), rows("risktask", "riskid", misc));
		assertEquals(List.of(), rows("riskremediation", "riskid", misc));
		// The two left are R-Pay's links to A and B; R-Misc's link to B is gone.
		assertEquals(2, rows("risktask").size());
		has(out, 2, "Risk [R-None] with Environment Default not found.");
		has(out, 3, "Environment [Nowhere] not found.");
	}

	@Test
	void removeRiskDropsItsLinks() throws Exception {
		removeRisks(null);
	}

	@Test
	void removeRiskTwin() throws Exception {
		removeRisks(RPD + "RemoveRisk");
	}

	@Test
	void addEntitlementToActivityLinksPermissionsAndRecalculatesDomains() throws Exception {
		catalog();
		// At this point no activity holds P2, so the Finance domain gives no activity link until
		// the links job runs.
		out(Host.run(102, xls("d.xls", DOM, r(null, null, "P2", null, "Finance", null))));
		assertEquals(List.of(), rows("domaintask"));
		linkReport(out(Host.run(101, links())));
		// Once B holds P2, recalculation links Finance to B.
		assertEquals(List.of(task("B").get("id")), rows("domaintask").stream().map(m -> m.get("taskid")).toList());
	}

	@Test
	void addEntitlementToActivityTwin() throws Exception {
		catalog();
		linkReport(out(Host.run(RPD + "AddEntitlement2Activity", links())));
	}

	@Test
	void secondSheetOfAnotherTemplateAbortsTheJob() throws Exception {
		catalog();
		// The second sheet's header has WRONG where ACTIVITY belongs. Both jobs must end in
		// JOB_ERROR at LINE -1, which is tied to no row, and leave nothing linked.
		File bad = xls("bad.xls", join(E2A, r(null, null, null, "P1", "1")), join(new String[] {"ACTIVITY_REF", "CODE", "WRONG", "ENVIRONMENT"}, r("1", "A", "Top A", null)));
		assertEquals(JobStatus.JOB_ERROR.getValue(), Host.run(101, bad).getState());
		JobBean twin = Host.run(RPD + "AddEntitlement2Activity", bad);
		assertEquals(JobStatus.JOB_ERROR.getValue(), twin.getState());
		has(output(twin), -1, "Error during check second sheet: column name is not valid for sheet 2");
		assertEquals(List.of(), rows("taskentitlement"));
	}

	private void domains(String job) throws Exception {
		catalog();
		out(Host.run(101, links()));
		// Rows: Pay by name; P2 with an unknown environment, which falls back to Default with a
		// warning; R1, a role; P1 with no domain.
		File file = xls("dom.xls", DOM, r("Pay", "TX", null, "SAP", "Finance", null), r(null, null, "P2", null, "Finance", "Nowhere"),
				r(null, null, "R1", null, "Finance", null), r(null, null, "P1", null, null, null));
		String out = out(job == null ? Host.run(102, file) : Host.run(job, file));
		assertEquals(1, rows("domain").size());
		assertEquals("Default", rows("domain").get(0).get("environmentname"));
		assertEquals(List.of(1L, 2L), rows("domainentitlement").stream().map(m -> m.get("entitlementid")).toList());
		// Sorted because row order is not fixed. B was inserted before A, so B's id is smaller and
		// comes first.
		assertEquals(List.of(task("B").get("id"), task("A").get("id")), rows("domaintask").stream().map(m -> m.get("taskid")).sorted().toList());
		has(out, 2, "Warning. Environment [Nowhere] not found. Using default Environment.");
		has(out, 3, "Error. Entitlement R1 is not Permission.");
		has(out, 4, "Error. Domain element missing.");
	}

	@Test
	void addProfileToDomainCreatesTheDomainAndFallsBackToTheDefaultEnvironment() throws Exception {
		domains(null);
	}

	@Test
	void addProfileToDomainTwin() throws Exception {
		domains(RPD + "AddProfile2Domain");
	}

	private void removeLinks(String job) throws Exception {
		catalog();
		out(Host.run(101, links()));
		out(Host.run(102, xls("d.xls", DOM, r(null, null, "P2", null, "Finance", null))));
		File file = xls("rem.xls", join(E2A, r(null, null, null, "P2", "2"), r(null, null, null, "P2", "2")), join(REF, r("2", "B", "Child B", null)));
		String out = out(job == null ? Host.run(103, file) : Host.run(job, file));
		assertEquals(List.of(1L), rows("taskentitlement").stream().map(m -> m.get("entitlementid")).toList());
		// With no activity holding P2, Finance loses its activity link.
		assertEquals(List.of(), rows("domaintask"));
		has(out, 2, "Error removing Permission [Buy] of Application [SAP]");
	}

	@Test
	void removeEntitlementFromActivityUnlinksOnceAndRecalculatesDomains() throws Exception {
		removeLinks(null);
	}

	@Test
	void removeEntitlementFromActivityTwin() throws Exception {
		removeLinks(RPD + "RemoveEntitlement2Activity");
	}

	@Test
	void removeActivityRefusesParentsAndDropsLinksAndEmptyPlaceholder() throws Exception {
		catalog();
		// D is parked under -undefined- so that removing it later also drops the placeholder.
		out(Host.run(105, xls("d.xls", ACT, r("D", "Orphan", null, null, "ZZZ"))));
		out(Host.run(101, links()));
		out(Host.run(102, xls("dm.xls", DOM, r(null, null, "P2", null, "Finance", null))));
		out(Host.run(106, risks()));
		Long b = (Long) task("B").get("id");
		// A is refused because row 1 runs while B is still its child. QQ is unknown, row 3 has no
		// code, and the first B row names an unknown environment. Only the second B row and D are
		// removed.
		String out = out(Host.run(109, xls("ra.xls", ACT, r("A", null, null, null, null), r("QQ", null, null, null, null), r(null, "x", null, null, null),
				r("B", null, "Nowhere", null, null), r("B", null, null, null, null), r("D", null, null, null, null))));
		has(out, 1, "Error removing Activity [A].");
		has(out, 2, "Activity [QQ] not found.");
		has(out, 3, "Activity code field missing.");
		has(out, 4, "Environment [Nowhere] not found.");
		assertEquals(List.of(), rows("task", "id", b));
		assertEquals(List.of(), rows("taskentitlement", "taskid", b));
		assertEquals(List.of(), rows("risktask", "taskid", b));
		assertEquals(List.of(), rows("domaintask"));
		assertEquals(List.of("ROOT", "A"), rows("task").stream().map(m -> m.get("code")).toList());
	}
}
