/*
 * Exercises profile-group jobs 121 and 120 and the class-named twin of 121. The load helper seeds
 * the application, permissions (including right R1 with default V1), group G1 and activities A1
 * and A2, and it ignores the seed jobs' states. Sheets are built from pipe-delimited lines: file
 * turns empty fields into null cells, while export writes them as empty text under the PG header.
 * Results are read back through rows, one, id and names, so assertions depend on table contents
 * rather than on job output alone.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Profile groups: INSERT_PROFILE_GROUP_HR (121) and IMPORT_PROFILE_GROUP (120). */
class FamilyITest extends JobTestSupport {

	/**
	 * Each HR line names an activity, tree root, condition, node ref, parent ref and node type. A
	 * line with no ROOT links its permission straight to the activity.
	 */
	private static final String HR = "ENVIRONMENT|ACTIVITY_CODE|ROOT|COND|ENT_REF|ENT_PARENT_REF|TYPE|PERMISSION|PERMISSION_APP|PERMISSION_TYPE|RIGHT|RIGHT_VALUE";
	/**
	 * The first nine columns describe tree nodes, the ENT_ columns describe entitlements by id,
	 * and the SERV_ columns tie a right to an entitlement id.
	 */
	private static final String PG = "PG_ID|PG_NAME|PG_ROOT|PG_PARENT|PG_TYPE|PG_COND|PG_PROF|PG_ATTR|PG_VALUE|ENT_ID|ENT_NAME|ENT_INT_TYPE|ENT_APP_NAME|ENT_PROF_TYPE_NAME|ENT_TP_LINK|ENT_TASK_CODE|ENT_TASK_ENV_NAME|SERV_PROF_ID|SERV_ID|SERV_NAME";
	private static final String TWIN_HR = "com.jaldefen.pm.scheduler.job.rpd.profilegroup.InsertProfileGroupHR";

	/** Application APP1, its permissions P1 (right R1, default V1) and P2 and group G1 of type PT1, activities A1 and A2. */
	private void load() throws Exception {
		Host.run(2, file("apps.xls", "APPLICATION|DESCRIPTION|CONFIGURATION|DISABLE_SYNC|TARGET", "APP1||Ideas"));
		// In the P1 row, R1 fills RIGHT_NAME and V1 fills RIGHT_DEFAULT_VALUE, the value that code
		// 120 copies into right-value nodes.
		Host.run(48, file("perms.xls", "NAME|CODE|DESCRIPTION|TYPE|PERMISSION_TYPE|APPLICATION|EXTERNAL_REF|FULFILLMENT|PUBLISH|PARENT_NAME|PARENT_CODE|PARENT_TYPE|PARENT_PERMISSION_TYPE|PARENT_APPLICATION|OWNER_CODE|RIGHT_NAME|RIGHT_CONTENT|RIGHT_MV|RIGHT_REQUIRED|RIGHT_DEFAULT_VALUE",
				"P1|P1||PERMISSION|PT1|APP1||||||||||R1||||V1", "P2|P2||PERMISSION|PT1|APP1"));
		Host.run(4, file("ents.xls", "NAME|CODE|DESCRIPTION|TYPE|PERMISSION_TYPE|APPLICATION|ADMINISTRATIVE|LANGUAGE|PARENT_NAME|PARENT_CODE|PARENT_TYPE|PARENT_APPLICATION|OWNER_CODE|SCOPE_TYPE|ENTITLEMENT_FAMILY|BUSINESS_NAME|BUSINESS_POLICY",
				"G1|G1||GROUP|PT1|APP1"));
		Host.run(105, file("acts.xls", "CODE|ACTIVITY|ENVIRONMENT|DESCRIPTION|PARENT_CODE", "A1|Activity one|Default||ROOT",
				"A2|Activity two|Default||ROOT"));
	}

	@Test
	void insertProfileGroupHRBuildsTheTreeOfAnActivity() throws Exception {
		load();
		JobBean job = Host.run(121, file("hr.xls", HR, "Default|A1||||||P2|APP1|PT1", "Default|A1|TREE1|AND|TREE1||Group",
				"Default|A1|TREE1|and|SUB1|TREE1|Group", "Default|A1|TREE1||PN1|SUB1|Permission|P1|APP1|PT1",
				"Default|A1|TREE1||RN1|PN1|Right||||R1", "Default|A1|TREE1||RV1|RN1|Right value|||||X", "Default|A1|TREE1||BAD|SUB1|Foo"));

		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		assertTrue(output(job).contains("[ERROR] LINE: 7 - Invalid XLS input data at line: 7"), output(job));
		Object a1 = id("task", "code", "A1");
		Map<String, Object> root = one("profilegroup", "name", "TREE1");
		assertEquals(a1, root.get("taskid"));
		assertEquals(root.get("id"), root.get("root"));
		// AND gives condition 1, while SUB1's lowercase and gives 0, as the next check expects.
		assertEquals(1L, root.get("condition"));
		Map<String, Object> sub = one("profilegroup", "name", "SUB1");
		assertEquals(List.of(root.get("id"), root.get("id"), 0L), List.of(sub.get("parent"), sub.get("root"), sub.get("condition")));
		Map<String, Object> perm = one("profilegroup", "name", "PN1");
		assertEquals(List.of(sub.get("id"), id("entitlement", "name", "P1")), List.of(perm.get("parent"), perm.get("entitlementid")));
		Map<String, Object> right = one("profilegroup", "name", "RN1");
		Object r1 = id("serviceattribute", "name", "R1");
		// A right node is type 2 and a right value type 1; both point at R1's service attribute.
		assertEquals(List.of(perm.get("id"), 2L, r1), List.of(right.get("parent"), right.get("type"), right.get("serviceattributeid")));
		Map<String, Object> value = one("profilegroup", "name", "RV1");
		assertEquals(List.of(right.get("id"), 1L, r1, "X"),
				List.of(value.get("parent"), value.get("type"), value.get("serviceattributeid"), value.get("value")));
		Map<String, Object> direct = one("taskentitlement", "taskid", a1);
		assertEquals(id("entitlement", "name", "P2"), direct.get("entitlementid"));
	}

	@Test
	void insertProfileGroupHRRefusesARowAloneAndSkipsAKnownGroup() throws Exception {
		load();
		JobBean job = Host.run(121, file("hr_bad.xls", HR, "Default|A1|TREE1|AND|TREE1||Group", "Default|A1|TREE1||SUB1|TREE1|Group",
				"Default|A1|TREE1||RV2|SUB1|Right value|||||Y", "Default|A1|TREE1|OR|TREE1||Group", "Default|NOPE||||||P2|APP1|PT1"));

		String out = output(job);
		assertEquals(3, out.split("LINE: 3 - ProfileGroupType RIGHT expected as Parent", -1).length - 1, out);
		assertTrue(out.contains("LINE: 3 - Error processing Activity [A1]."), out);
		assertTrue(out.contains("LINE: 5 - Error processing Activity [NOPE]."), out);
		assertEquals(1L, one("profilegroup", "name", "TREE1").get("condition"));
		// RV2 was never stored, and the repeated TREE1 kept condition 1 rather than taking OR.
		assertEquals(List.of("SUB1", "TREE1"), names());
	}

	@Test
	void insertProfileGroupHRTwinStopsAtAFailingRowKeepingTheRowsBefore() throws Exception {
		load();
		JobBean job = Host.run(TWIN_HR, file("hr_twin.xls", HR, "Default|A1|TREE1|AND|TREE1||Group", "Default|A1||||||P2|APP1|PT1",
				"Default|A1|TREE1||RV2|TREE1|Right value|||||Y", "Default|A1|TREE1||SUB1|TREE1|Group"));

		assertEquals(JobStatus.JOB_ERROR.getValue(), job.getState());
		String out = output(job);
		assertTrue(out.contains("[ERROR] LINE: 3 - ProfileGroupType RIGHT expected as Parent"), out);
		assertTrue(out.contains("[ERROR] LINE: 3 - Batch STOPPED."), out);
		assertEquals(List.of("TREE1"), names());
		assertEquals(1, rows("taskentitlement", "entitlementid", id("entitlement", "name", "P2")).size());
	}

	@Test
	void importProfileGroupCopiesATreeOntoItsActivity() throws Exception {
		load();
		// a node before its root; a GROUP's tree goes to its activity, a permission marked dir(ect) is linked to its own
		JobBean job = Host.run(120, export("tree.xls", "11|PN|10|10|0|0|101", "10|ROOT|10||0|1|100", "12|RN|10|11|2|0||500",
				"13|RV|10|12|1|0||500|X", "|||||||||100|G1|-1|APP1|PT1|REG|A2|Default", "|||||||||101|P1|1|APP1|PT1|REG|A2|Default",
				"|||||||||102|P2|1|APP1|PT1|dir|A1|Default", "|||||||||||||||||101|500|R1"));

		assertEquals("Operation completed.", output(job));
		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		Map<String, Object> root = one("profilegroup", "taskid", id("task", "code", "A2"));
		assertEquals(List.of(root.get("id"), 0L, 1L), List.of(root.get("root"), root.get("type"), root.get("condition")));
		Map<String, Object> perm = one("profilegroup", "parent", root.get("id"));
		assertEquals(List.of(root.get("id"), id("entitlement", "name", "P1")), List.of(perm.get("root"), perm.get("entitlementid")));
		Object r1 = id("serviceattribute", "name", "R1");
		Map<String, Object> right = one("profilegroup", "parent", perm.get("id"));
		assertEquals(List.of(2L, r1), List.of(right.get("type"), right.get("serviceattributeid")));
		// a right value takes the value of the target's right (R1's default V1), not PG_VALUE
		Map<String, Object> value = one("profilegroup", "parent", right.get("id"));
		assertEquals(List.of(1L, r1, "V1"), List.of(value.get("type"), value.get("serviceattributeid"), value.get("value")));
		// All four nodes are copied, and the only direct link is P2 on A1.
		assertEquals(4, rows("profilegroup").size());
		assertEquals(id("task", "code", "A1"), one("taskentitlement", "entitlementid", id("entitlement", "name", "P2")).get("taskid"));
		assertEquals(1, rows("taskentitlement").size());
	}

	@Test
	void importProfileGroupStopsOnWhatTheTargetLacksAndLinksNothing() throws Exception {
		load();
		// Traced: noRight names right R9, which the target lacks; noPermission names P9, which was
		// never loaded.
		JobBean noRight = Host.run(120, export("import_r.xls", "|||||||||101|P1|1|APP1|PT1|REG|A1|Default",
				"|||||||||102|P2|1|APP1|PT1|DIR|A2|Default", "|||||||||||||||||101|501|R9"));
		JobBean noPermission = Host.run(120, export("import_p.xls", "|||||||||102|P2|1|APP1|PT1|DIR|A2|Default",
				"|||||||||103|P9|1|APP1|PT1|DIR|A2|Default"));

		// a type 0 entitlement is never resolved, so a tree node holding it finds none: the tree begun is undone
		JobBean noNode = Host.run(120, export("import_t.xls", "11|PN|10|10|0|0|101", "10|ROOT|10||0|1|100",
				"|||||||||100|G1|-1|APP1|PT1|REG|A2|Default", "|||||||||101|P1|0|APP1|PT1|REG|A2|Default"));

		for (JobBean job : List.of(noRight, noPermission, noNode)) {
			assertEquals(JobStatus.JOB_ERROR.getValue(), job.getState());
			assertTrue(output(job).contains("FATAL ERROR"), output(job));
		}
		assertTrue(output(noNode).contains("LINE: 4 - FATAL ERROR: Entitlement not found: PT1/P1 [APP1]."), output(noNode));
		// None of the three failed imports leaves a link or a node behind.
		assertEquals(0, rows("taskentitlement").size());
		assertEquals(0, rows("profilegroup").size());
	}

	/** A sheet from lines of fields split by '|' (an empty field is no cell). */
	private File file(String name, String... lines) throws Exception {
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// Limit -1 keeps trailing empty fields, so "A||B" gives three cells with a null in the
			// middle.
			rows[i] = lines[i].split("\\|", -1);
			for (int c = 0; c < rows[i].length; c++) {
				rows[i][c] = rows[i][c].isEmpty() ? null : rows[i][c];
			}
		}
		// One sheet whose first line serves as the header.
		return xls(name, new String[][][] {rows});
	}

	/** An export for code 120: every cell of its columns written, as empty text where a line gives none. */
	private File export(String name, String... lines) throws Exception {
		String[][] rows = new String[lines.length + 1][];
		rows[0] = PG.split("\\|");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].split("\\|", -1);
			// copyOf pads the fields to the header's 20 columns with nulls, and fill turns the
			// padding into empty text. For example, "13|RV|10|12|1|0||500|X" has 9 fields, so
			// columns 9 to 19 become "". A line with more fields than the header makes fill throw.
			rows[i + 1] = Arrays.copyOf(fields, rows[0].length);
			Arrays.fill(rows[i + 1], fields.length, rows[0].length, "");
		}
		return xls(name, new String[][][] {rows});
	}



	/**
	 * Names are sorted in natural string order so that checks do not depend on table row order.
	 */
	private static List<Object> names() {
		List<Object> names = new ArrayList<>();
		rows("profilegroup").forEach(r -> names.add(r.get("name")));
		names.sort(null);
		return names;
	}
}
