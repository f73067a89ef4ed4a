/*
 * Creates applications from one spreadsheet sheet and refuses any whose name already exists. For
 * each row, processRow resolves the password configuration named in the row, creating it if
 * absent. It then resolves or creates the target the application points to, and finally inserts
 * the application. insertConfig and checkAndInsertTarget receive the row's ApplicationDAO and
 * attach their own DAOs to it through setDAO, so each row's inserts end with the one commit in
 * processRow.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.profilemanager.backend.dao.PwdCfgDAO;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.application.TargetDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PwdCfgBean;
import com.jaldefen.profilemanager.common.bean.TargetBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InsertApplication extends ABatch {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n"
			+ "5725-T18\n"
			+ "(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."
			+ "\n\n";

	/**
	 * The application name is read from the APPLICATION column.
	 */
	private static String NAME = "APPLICATION"; //$NON-NLS-1$
	private static String DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$
	private static String CONFIGURATION = "CONFIGURATION"; //$NON-NLS-1$
	private static String DISABLE_SYNC = "DISABLE_SYNC"; //$NON-NLS-1$
	private static String TARGET = "TARGET"; //$NON-NLS-1$
	
	@Override
	protected String getErrorFileName() {
		return "APPLICATION"; //$NON-NLS-1$
	}

	@Override
	protected String getOutputFileName() {
		return "APPLICATION"; //$NON-NLS-1$
	}

	@Override
	protected List<String> getTemplate(int sheetNumber) {

		List<String> columnName = new ArrayList<String>();

		// Sheet 1 expects five columns; other sheet numbers yield an empty template.
		switch (sheetNumber) {
			case 1:
				columnName.add(NAME);
				columnName.add(DESCRIPTION);
				columnName.add(CONFIGURATION);
				columnName.add(DISABLE_SYNC);
				columnName.add(TARGET);
				return columnName;
		}
		return columnName;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void processRow(int counterRow,HashMap<String, String> row ,XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		
		String name = row.get(NAME);
		String desc = row.get(DESCRIPTION);
		String conf = row.get(CONFIGURATION);
		String disable_sync = row.get(DISABLE_SYNC);
		String target = row.get(TARGET);

		// A missing name writes both an output line and an error line, as every later failure in
		// this method does.
		if (name == null || name.equals("")) { //$NON-NLS-1$
			outWrite("Error.", counterRow);
			errorWrite("Application name missing.", counterRow);
			return;
		}
		
		// A blank sync flag defaults to FALSE, so sync stays enabled unless the cell says TRUE.
		if (disable_sync == null || disable_sync.equals("")) { //$NON-NLS-1$
			disable_sync = "FALSE"; //$NON-NLS-1$
		}
		
		// **** Fine Controlli colonne
		
		// set connection
		ApplicationDAO dao = new ApplicationDAO(logger);
		

		try {
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean appBean = new ApplicationBean();
			appBean.setName(name);

			
			try {
				// A BackendException from this lookup is reported as the name not being unique.
				appBean = (ApplicationBean) dao.checkAB(appBean, false);
			} catch (BackendException e) {
				outWrite("Error.", counterRow);
				errorWrite("Application [" + name + "] not unique.", counterRow);
				return;
			}
			
			// An id above zero means the application already exists; this job only inserts and
			// never updates.
			if (appBean.getId() != null && appBean.getId() > 0) {
				outWrite("Error.", counterRow);
				errorWrite("Error inserting application: "+name+". Already exists.", counterRow);
				return;
			
			}
			
			appBean.setDescription(desc);
			// SOD and scope visibility are always stored as 0 for imported applications.
			appBean.setEnableSOD(0L);
			appBean.setScopeVisibility(0L);
			
			
			PwdCfgBean pwdCfgBean = null;
			
			if (conf != null && !conf.equals("")) { //$NON-NLS-1$
				pwdCfgBean = new PwdCfgBean();
				pwdCfgBean.setName(conf);
			
				try {
					pwdCfgBean = (PwdCfgBean) dao.checkAB(pwdCfgBean, false);
				} catch (BackendException e) {
					logger.error(e);
					outWrite("Error.", counterRow);
					errorWrite("Error inserting application [" + name
							+ "]. Configuration [" + conf + "] not unique.",
							counterRow);
					return;
				}
			
				// A configuration that is not found comes back without a positive id and is
				// created on the same connection.
				if (pwdCfgBean.getId() == null || pwdCfgBean.getId() < 1) {
					try {
						pwdCfgBean = insertConfig(counterRow, pwdCfgBean, dao);
					} catch (Exception e) {
						logger.error(e);
						outWrite("Error.", counterRow);
						errorWrite("Error inserting configuration [" + conf
								+ "].", counterRow);
						return;
					}
				}
				
				appBean.setPwdcfg_id(pwdCfgBean.getId());
				appBean.setPwdcfg_name(conf);
			
			} else {
				// if it's not  present, I set as default  the "IDEAS" Configuration
				appBean.setPwdcfg_id(1L);
				appBean.setPwdcfg_name("Ideas");
			}

			// The target starts as the fixed default with id 1, which is kept only when both
			// TARGET and CONFIGURATION are blank.
			TargetBean tB = new TargetBean();
			tB.setId(1L);
			tB.setName("Ideas");
			
			if (target != null && !target.equals("")) { //$NON-NLS-1$
				tB = new TargetBean();
				tB.setName(target);
			} else {
				// Example: with TARGET blank, CONFIGURATION CFG1 and APPLICATION APP1, the target
				// is named APP1 and bound to CFG1's id; pwdCfgBean is non-null here because the
				// same conf test filled it.
				if (conf != null && !conf.equals("")) { //$NON-NLS-1$
					tB = new TargetBean();
					tB.setValue(name);
					tB.setName(name);
					tB.setPwdcfg_id(pwdCfgBean.getId());
				}
			}

			try {
				// Whichever bean was chosen is looked up and, if new, inserted under the
				// application's configuration id.
				tB = checkAndInsertTarget(counterRow, tB,appBean.getPwdcfg_id(), dao);
			} catch (Exception e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error inserting target [" + target + "].",counterRow);
				return;
			}


			appBean.setTarget_id(tB.getId());
			appBean.setTarget_name(tB.getName());
			
			
			// Example: TRUE or true gives 1, while FALSE, the default or any other text such as
			// yes gives 0.
			if(!disable_sync.equalsIgnoreCase("TRUE")){ //$NON-NLS-1$
				appBean.setSyncDisable(0L);
			} else {
				appBean.setSyncDisable(1L);
			}
			
			try {
				appBean = dao.insertApplication(appBean);
			} catch (Exception e) {
				logger.error(e);
				outWrite("Error.", counterRow);
				errorWrite("Error creating Application [" + name + "].",counterRow);
				return;
			}
			
			
			dao.commit();
			
		} catch (BackendException e) {
			throw e;
		} finally {
			// rollback(true) runs on every exit, including early returns and after commit, so a
			// configuration or target inserted before a failed step is not committed.
			dao.rollback(true);
		}
		
	}

	
	private TargetBean checkAndInsertTarget(int counterRow, TargetBean tB, long pwdcfg_id,DAO conn) throws BackendException {

		// The value is overwritten with the name before lookup, so both the lookup and any insert
		// use the name as value.
		tB.setValue(tB.getName());
		TargetDAO dao = new TargetDAO(logger);
		dao.setDAO(conn);
		try {
			tB = (TargetBean) dao.checkAB(tB, false);
		} catch (BackendException e) {
			outWrite("Error.", counterRow);
			errorWrite("Error inserting target [" + tB.getName() + "]. Target name not unique.", counterRow);
			throw e;
		}

		// An existing target with id 1 or more is reused unchanged and keeps its own
		// configuration; only a new target gets pwdcfg_id.
		if (tB.getId() != null && tB.getId() >= 1) {
			outWrite("Target: " + tB.getName() + " already present.",counterRow);
		} else {
			outWrite("Insert New Target: " + tB.getName(), counterRow);
			tB.setPwdcfg_id(pwdcfg_id);
			tB = dao.insert(tB);
		}
		return tB;
	}
	
	
	/**
	 * Inserts the configuration bean, whose name processRow set, over the caller's connection. On
	 * failure it writes its own error line and rethrows, and processRow then adds another.
	 */
	private PwdCfgBean insertConfig(int counterRow,PwdCfgBean pwdCfgBean, DAO conn) throws  BackendException{
		
		PwdCfgDAO dao = new PwdCfgDAO(logger);
		
		try {
			dao.setDAO(conn);
			pwdCfgBean = dao.insertPwdCfg(pwdCfgBean);
		} catch (BackendException e) {
			errorWrite("Error inserting pwdCfg [" + pwdCfgBean.getName() + "]. Unknown Error.", counterRow);
			throw e;
		}
		
		return pwdCfgBean;
	}

	@Override
	protected int getTotalIterationNumber() {
		// Reports a single iteration; processRow here never reads iterationNumber.
		return 1;
	}
}
