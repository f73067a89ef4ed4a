/*
 * Loads org units from a spreadsheet in two passes over the same rows. processRow sends pass 1
 * rows to firstCicle and every later pass to secondCicle. The first pass creates or renames groups
 * by code under hierarchy 1. The second pass attaches each group to its parent code. The two
 * passes share the dao connection opened in beforeBatch, plus two collections that firstCicle
 * fills so that secondCicle can skip rows whose parent is already set.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.profilemanager.backend.dao.group.GroupDAO;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.HierarchyBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InsertOU extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n" + "5725-T18\n"
					+ "(C)Copyright Example Corp. 2014-2016.\n"
					+ "US Government Users Restricted Rights - Use, duplication or\n"
					+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * Column keys used both to build the sheet template and to read values from each row map.
	 */
	private static String NAME = "NAME";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String CODE = "CODE";
	private static String PARENT_OU_CODE = "PARENT_CODE";

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getErrorFileName()
	 */
	@Override
	protected String getErrorFileName() {
		return "OU";
	}

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getOutputFileName()
	 */
	@Override
	protected String getOutputFileName() {
		return "OU";
	}

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#getTemplate(int)
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		// Only sheet 1 has columns, in this order; any other sheet number gets an empty list.
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:
			columnName.add(NAME);
			columnName.add(DESCRIPTION);
			columnName.add(CODE);
			columnName.add(PARENT_OU_CODE);
			break;

		}
		return columnName;
	}

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#processRow(int, java.util.HashMap, com.jaldefen.security.xlswrapper.reader.XlsUtil,
	 *      int)
	 */
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		if (iterationNumber == 1) {
			firstCicle(counterRow, row, xlsUtil);
		} else {
			secondCicle(counterRow, row, xlsUtil);
		}

	}

	/**
	 * One DAO serves every row of both passes; beforeBatch must set its connection before the
	 * first processRow call.
	 */
	GroupDAO dao = new GroupDAO(logger);

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#beforeBatch(java.lang.Long, java.lang.String,
	 *      com.jaldefen.security.xlswrapper.reader.XlsUtil)
	 */
	@Override
	protected void beforeBatch(Long operation, String file, XlsUtil xlsUtil) throws Exception {
		dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

	}

	/**
	 * 
	 * @see com.jaldefen.pm.scheduler.job.pm.ABatch#afterBatch()
	 */
	@Override
	protected void afterBatch() throws BackendException {

		// Rolls back anything left uncommitted; the row methods also call this before rethrowing
		// an unhandled BackendException.
		dao.rollback(true);
	}

	/**
	 * Code to new id, for groups inserted earlier in the first pass, so later rows can name them
	 * as parent without a lookup.
	 */
	private HashMap<String, Long> insertedOU = new HashMap<String, Long>();
	/**
	 * Codes whose parent was resolved during insertion; secondCicle skips them.
	 */
	private List<String> ouWithParent = new ArrayList<String>();

	private void firstCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {

		String name = row.get(NAME);
		String description = row.get(DESCRIPTION);
		String code = row.get(CODE);
		String parent_code = row.get(PARENT_OU_CODE);

		// Both passes read the same rows, so a missing name is reported here and only here.
		if (name == null || name.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("OrgUnit name missing.", counterRow);
			return;
		}

		// A missing code is skipped silently in this pass; secondCicle reports it.
		if (code == null || code.equals("")) {
			return;
		}

		try {
			GroupBean groupBean = new GroupBean();
			groupBean.setHierarchy_id(Long.valueOf(1));
			groupBean.setCode(code);

			try {
				// A BackendException from this lookup is reported as a duplicate code. A returned
				// bean with a positive id is treated as an existing group.
				groupBean = (GroupBean) dao.checkAB(groupBean, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit code [ " + code + " ] not unique.", counterRow);
				return;
			}

			groupBean.setName(name);
			groupBean.setDescription(description);

			if (groupBean.getId() != null && groupBean.getId() > 0) {
				try {
					// Existing groups get only a new name and description here, with no parent.
					// They never enter ouWithParent, so secondCicle sets their parent.
					dao.update(groupBean, null, "1");
				} catch (BackendException e) {
					outWrite("Error.", counterRow);
					errorWrite("Error updating OrgUnit [ " + code + " ].", counterRow);
					return;
				}
			} else {
				// Example: if row A is inserted and a later row B has PARENT_CODE A, B goes
				// straight under A's new id. If B comes before A, B goes under id 1, and the
				// second pass moves it.
				GroupBean parentGroup = searchParent(parent_code, code, counterRow);

				try {
					groupBean = dao.insert(groupBean, parentGroup, new HierarchyBean(Long.valueOf(1)), false, false, "1");
					insertedOU.put(code, groupBean.getId());
				} catch (BackendException e) {
					outWrite("Error.", counterRow);
					errorWrite("Error inserting OrgUnit [ " + code + " ].", counterRow);
					return;
				}
			}
			// A commit per row means one failing row does not undo earlier ones. On success this
			// pass writes no output line.
			dao.commit();

			// Clear session
			dao.getCntSQL().cmdHome.getSession().clear();

		} catch (BackendException be) {
			try {
				// Errors thrown outside the per-call catches, such as a failed commit, roll back
				// and abort the batch.
				afterBatch();
			} catch (Exception ignore) {
				// nothing to do
			}
			throw be;
		}

	}

	private GroupBean searchParent(String parent_code, String code, int counterRow) {
		Long idParent = insertedOU.get(parent_code);

		// An unknown or empty parent code falls back to id 1. Such a code is not added to
		// ouWithParent, so the second pass resolves its real parent.
		if (idParent == null) {
			idParent = Long.valueOf(1);
		} else {
			ouWithParent.add(code);
		}

		GroupBean groupParent = new GroupBean();
		groupParent.setHierarchy_id(Long.valueOf(1));
		groupParent.setId(idParent);
		return groupParent;
	}

	private void secondCicle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {

		String code = row.get(CODE);
		String parent_code = row.get(PARENT_OU_CODE);

		if (code == null || code.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("OrgUnit code missing.", counterRow);
			return;
		}

		// The parent was set at insert time, so this row needs no further output or update.
		if (ouWithParent.contains(code)) {// parent already assigned in the first cycle
			return;
		}

		try {
			/*
			 * At this point we must have the OU code and the parent OU code (optional)
			 * 
			 * NB all the OUs have been inserted
			 */
			GroupBean groupChild = new GroupBean();
			groupChild.setHierarchy_id(Long.valueOf(1));
			groupChild.setCode(code);

			try {
				groupChild = (GroupBean) dao.checkAB(groupChild, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit code [" + code + "] not unique.", counterRow);
				return;
			}

			// The first pass inserted every row that had a name and a code. A miss here means that
			// row was rejected earlier.
			if (groupChild.getId() == null || groupChild.getId() < 1) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit [" + code + "] not found.", counterRow);
				return;
			}

			// An empty parent code leaves the group where the first pass placed it.
			if (parent_code == null || parent_code.equals("")) {
				outWrite("Processed.", counterRow); // no parent to assign
				return;
			}

			// ---------------------------------------------
			// now search the parent OU with the parent_code

			GroupBean groupParent = new GroupBean();
			groupParent.setHierarchy_id(Long.valueOf(1));
			groupParent.setCode(parent_code);

			try {
				groupParent = (GroupBean) dao.checkAB(groupParent, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit Parent's code [" + parent_code + "] not unique.", counterRow);
				return;
			}

			// Same positive-id test as for the child: a parent code with no matching group falls
			// through to the orphan branch.
			if (groupParent.getId() != null && groupParent.getId() >= 1) {

				// ---------------------------------------------
				// Try to assing correctly the OU to the parent
				// ---------------------------------------------
				try {
					dao.update(groupChild, groupParent, "1");
					outWrite("Processed.", counterRow);
				} catch (BackendException e) {
					outWrite("Error.", counterRow);
					errorWrite("Error assigning OrgUnit " + groupChild.getName() + "[" + groupChild.getCode() + "] to Parent OrgUnit ["
									+ groupParent.getCode() + "].", counterRow);
					return;
				}

			} else {
				// ---------------------------------------
				// the parent was not found -> reassign to the undefined
				// ----------------------------------

				GroupBean undefGroup = new GroupBean();
				undefGroup.setHierarchy_id(Long.valueOf(1));
				// Orphans gather under a fixed technical code, which is looked up and, if absent,
				// created once under id 1, then reused by later rows.
				undefGroup.setCode("-undefined-");

				try {
					undefGroup = (GroupBean) dao.checkAB(undefGroup, false);
				} catch (BackendException e) {
					outWrite("Error.", counterRow);
					errorWrite("OrgUnit's code [" + undefGroup.getCode() + "] not unique.", counterRow);
					return;
				}

				if (undefGroup.getId() == null || undefGroup.getId() < 1) {

					undefGroup.setName("-undefined-");
					undefGroup.setDescription("Technical OrgUnit. Contains orphan OrgUnits");

					GroupBean rootGroup = new GroupBean();
					rootGroup.setId(Long.valueOf(1));

					try {
						dao.insert(undefGroup, rootGroup, new HierarchyBean(Long.valueOf(1)), false, false, "1");
					} catch (BackendException e) {
						outWrite("Error.", counterRow);
						errorWrite("Error creating OrgUnit [" + undefGroup.getCode() + "].", counterRow);
						return;
					}

				}

				// ---------------------------------------------
				// Try to assing groupChild to the undefined group
				// ---------------------------------------------

				try {
					// The child is moved under the technical group instead of keeping its
					// first-pass placement.
					dao.update(groupChild, undefGroup, "1");
					outWrite("Processed.", counterRow);
				} catch (BackendException e) {
					outWrite("Error.", counterRow);
					errorWrite("Error assigning OrgUnit " + groupChild.getName() + "[" + groupChild.getCode() + "] to OrgUnit ["
									+ undefGroup.getCode() + "].", counterRow);
					return;
				}

			}
			// This commit is reached only when the update succeeded; every error branch returns
			// before it.
			dao.commit();

			// Clear session
			dao.getCntSQL().cmdHome.getSession().clear();

		} catch (BackendException be) {
			try {
				afterBatch();
			} catch (Exception ignore) {
				// nothing to do
			}
			throw be;
		}

	}

	@Override
	protected int getTotalIterationNumber() {
		// Drives processRow: pass 1 goes to firstCicle, pass 2 to secondCicle.
		return 2;
	}

}
