/*
 * Deletes the org units listed in a spreadsheet, one row per processRow call, keyed on the CODE
 * column. Each row looks its code up in hierarchy 1, refuses the root unit with id 1, deletes the
 * unit through GroupDAO and commits. Failures write messages, and the row leaves through the
 * finally block's rollback.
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

public class RemoveOU extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static String NAME = "NAME";

	private static String DESCRIPTION = "DESCRIPTION";

	private static String CODE = "CODE";

	private static String PARENT_OU_CODE = "PARENT_CODE";

	@Override protected String getErrorFileName() {
		return "REM_OU";
	}

	@Override protected String getOutputFileName() {
		return "REM_OU";
	}

	/**
	 * Sheet 1 expects NAME, DESCRIPTION, CODE and PARENT_CODE in this order; any other sheet has
	 * no columns.
	 */
	@Override protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		switch (sheetNumber) {
		case 1:
			columnName.add(NAME);
			columnName.add(DESCRIPTION);
			columnName.add(CODE);
			columnName.add(PARENT_OU_CODE);

			return columnName;
		default:
			return columnName;
		}

	}

	@Override protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		String code = row.get(CODE);

		// code
		if (code == null || code.equals("")) {
			outWrite("Error.", counterRow);
			errorWrite("OrgUnit code missing.", counterRow);
			return;
		}
		GroupDAO dao = new GroupDAO(logger);

		try {
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			GroupBean ouBean = new GroupBean();
			ouBean.setHierarchy_id(1L);
			ouBean.setCode(code);
			try {
				// A BackendException from this lookup is reported as a non-unique code.
				ouBean = (GroupBean) dao.checkAB(ouBean, false);
			}
			catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit code [ " + code + " ] not unique.", counterRow);
				return;
			}

			// If root, return
			if (ouBean.getId() != null && ouBean.getId().equals(1L)) {
				outWrite("Root OU cannot be removed.", counterRow);
				return;
			}

			// If not found return
			if (ouBean.getId() == null || ouBean.getId() <= 1L) {
				outWrite("Error.", counterRow);
				errorWrite("OrgUnit [ " + code + " ] not found.", counterRow);
				return;
			}

			// REMOVE
			try {
				// "Processed." is written before commit, so a later commit failure propagates as a
				// BackendException.
				dao.delete(ouBean, new HierarchyBean(Long.valueOf(1L)), false, "1");
				outWrite("Processed.", counterRow);
			}
			catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Error removing OrgUnit [ " + code + " ].", counterRow);
				return;
			}

			dao.commit();
		}
		catch (BackendException e) {
			throw e;
		}
		finally {
			// Runs on every exit, so any early return above discards the row's changes.
			dao.rollback(true);
		}

	}

	@Override protected int getTotalIterationNumber() {
		return 1;
	}

}
