/*
 * Batch job that removes one entitlement from an organisational unit for each row of the first
 * spreadsheet sheet. processRow reads the columns named by getTemplate and validates them with
 * formalChecks. It then looks up the unit, optionally the application, and the entitlement through
 * the DAO's checkAB before calling removeEntitlement. Each row gets its own DAO and connection and
 * commits only after a successful removal, and the finally block always calls rollback, so a row
 * that returns early ends without a commit. Validation failures and lookup misses are written to
 * the error output and skip the row, while other BackendExceptions are reported and rethrown.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoveEntitlementFromOU extends ABatch {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18" + "\n(C)Copyright IBM Corp. 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	@Override
	protected String getErrorFileName() {
		return "REM_ENTITLEMENT_FROM_OU";
	}
	
	@Override
	protected String getOutputFileName() {
		return "REM_ENTITLEMENT_FROM_OU"; 
	} 

	private static String OU_CODE="OU_CODE";
	private static String ENTITLEMENT_NAME="ENTITLEMENT_NAME";
	private static String ENTITLEMENT_CODE="ENTITLEMENT_CODE";
	private static String ENTITLEMENT_TYPE="ENTITLEMENT_TYPE";
	private static String ENTITLEMENT_APPLICATION="ENTITLEMENT_APPLICATION";
	private static String PERMISSION_TYPE="PERMISSION_TYPE";
	
	/**
	 * Only sheet 1 has columns, so any other sheet number yields an empty list; these names are
	 * also the keys processRow reads from each row map.
	 */
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName=new ArrayList<String>();
		switch(sheetNumber) {
		case 1:
			columnName.add(OU_CODE); 
			columnName.add(ENTITLEMENT_NAME);
			columnName.add(ENTITLEMENT_CODE);
			columnName.add(ENTITLEMENT_TYPE);
			columnName.add(ENTITLEMENT_APPLICATION);
			columnName.add(PERMISSION_TYPE);
			break;
		}
		return columnName;
	}

	/**
	 * Resolves the type cell with the string overload of EntitlementType.get and, if that finds
	 * nothing, as a numeric code; it returns null when the text is not a number, when no type
	 * matches, or when the resolved code is 0.
	 */
	private Long getExternalType(String entType) {
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null) {
			try {
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		if (eType == null) {
			return null;
		}
		// Example: a cell "0" that parses and maps to a type is still rejected here, so code 0
		// never leaves this method.
		if (eType.getCode() == 0L) {
			return null;
		}
		return eType.getCode();
	}
	
	/**
	 * Writes an error and returns false on the first rule that fails. When an entitlement code is
	 * given only the OU code is required; the name, type, application and permission-type rules
	 * apply only when the entitlement must be found by name.
	 */
	private boolean formalChecks(String ouCode, String entitlementName, String entitlementCode, String application, String entType, String pType, int counterRow) {
		if ((ouCode == null) || (ouCode.equals(""))) {
			outWrite("Error.",counterRow);
			errorWrite("Error. OrgUnit Code missing.", counterRow);
			return false;
		}
		if ((entitlementCode == null) || (entitlementCode.equals(""))) {
			if ((entitlementName == null) || (entitlementName.equals(""))) {
				outWrite("Error.",counterRow);
				errorWrite("Error. Entitlement Name missing.", counterRow);
				return false;
			}
			if ((entType == null) || (entType.equals(""))) {
				outWrite("Error.",counterRow);
				errorWrite("Error. Entitlement Type missing.", counterRow);
				return false;
			}
			Long longType=getExternalType(entType);
			// From here on failures go only to the error output, unlike the first three checks
			// which also write "Error." to the output file.
			if (longType == null) {
				errorWrite("Entitlement type MALFORMED: " + entType + " is not a valid Type.", counterRow);
				return false;
			}
			// The application is required for every type except the business role type, and must
			// be blank for that type.
			if ((application == null) || (application.equals(""))) {
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
					errorWrite("Error. Application missing. Please insert application.", counterRow);
					return false;
				}
			}
			else if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()) {
				errorWrite("Error. Business Role is not assignable to an Application. Leave the Application field blank.", counterRow);
				return false;
			}
			// Codes below 2, negative ones included, need a permission type: e.g. code 1 needs
			// one, code 2 does not.
			if (longType < 2) {
				if (longType != 0L) {
					if ((pType == null) || (pType.equals(""))) {
							errorWrite("Error. Permission Type field missing.", counterRow);
							return false;
					}
				}
			}
		}
		return true;
	}
	
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
		
		String ou=row.get(OU_CODE);
		String entitlementName=row.get(ENTITLEMENT_NAME);
		String entitlementCode=row.get(ENTITLEMENT_CODE);
		String application=row.get(ENTITLEMENT_APPLICATION);
		String entType=row.get(ENTITLEMENT_TYPE);
		String pType=row.get(PERMISSION_TYPE);

		if (!formalChecks(ou, entitlementName, entitlementCode, application, entType, pType, counterRow)) {
			return;
		}
		
		// Each row builds its own DAO, and the finally block rolls it back whatever the outcome.
		GroupEntitlementDAO ouDAO = new GroupEntitlementDAO(logger);
		try {
			// Type is resolved again here; it can only be null when an entitlement code was given,
			// because formalChecks rejects an unresolved type otherwise.
			Long typeLong=getExternalType(entType);
			if (typeLong == null) {
				if ((entitlementCode != null) && (!entitlementCode.equals(""))) {
					// default type when the entitlement is identified by code only
					typeLong=9L;
				}
				else {
					return;
				}
			}
			
			// The connection must be open before any lookup, since every later checkAB, the
			// removal and the commit run on it.
			ouDAO.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			GroupBean groupBean = new GroupBean();
			// Units are matched by code within hierarchy 1 only.
			groupBean.setHierarchy_id(1L);
			groupBean.setCode(ou); 
			try {
				// checkAB returns the stored bean in place of the probe, and any BackendException
				// from it is reported as unit not found.
				groupBean=(GroupBean) ouDAO.checkAB(groupBean, true);
			} catch (BackendException ex) {
				errorWrite("OrgUnit [" + ou + "] not found.", counterRow);
				return;
			}
			
			EntitlementBean entitlementBean = new EntitlementBean();
			entitlementBean.setFulFilled(true);
			
			if ((entitlementCode != null) && (!entitlementCode.equals(""))) {
				entitlementBean.setCode(entitlementCode);
			}
			else {
				// For codes below 3 other than 0 the application must exist; the looked-up bean is
				// only an existence check, and the entitlement carries the application by name
				// instead.
				if ((typeLong <3) && (typeLong != 0L)) {
					ApplicationBean applBean = new ApplicationBean();
					applBean.setName(application);
					try {
						applBean = (ApplicationBean) ouDAO.checkAB(applBean, true);
					} catch (BackendException ex) {
						errorWrite("Error. Application [" + application + "] not found.", counterRow);
						return;
					}					
				}
				entitlementBean.setName(entitlementName);
				entitlementBean.setType(typeLong);
				if ((application != null) && (!application.equals(""))) {
					entitlementBean.setApplication_name(application);
				}

				// Permission type is set for the same code range that formalChecks required it
				// for.
				if ((typeLong <2) && (typeLong != 0L)) {
					entitlementBean.setFunctionalityType_name(pType);
				}
			}
			try { 
				// With a code the lookup uses only the code; otherwise it uses name, type,
				// application and permission type.
				entitlementBean = (EntitlementBean) ouDAO.checkAB(entitlementBean, true); 
			} catch (BackendException ex) {
				String opt = "";
				// The application is left out of the message only for type code 3.
				if (typeLong.longValue() != 3L) {
					opt = " on Application [" + application + "]";
				}
				errorWrite("Error. Entitlement [" + entitlementName + "] " + entitlementCode + " with Type ["+entType+"]" + opt + " not found.", counterRow);
				return;
			}
		
			BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
			bl.add(entitlementBean);
			try {
				// Any exception from the removal, checked or not, is reported for the row and
				// skips the commit.
				ouDAO.removeEntitlement(bl, groupBean, false, "1");
			}
			catch (Exception e) {
				errorWrite("Error removing Entitlement: " + entitlementName + " from OrgUnit [" + groupBean.getCode() + "]. " + e, counterRow);
				return;
			}
			ouDAO.commit();
		} catch (BackendException e) {
			errorWrite("Error removing Entitlement: " + e, counterRow);
			throw e;
		} finally {
			// This runs after a commit as well as after early returns and exceptions.
			ouDAO.rollback(true);
		}
	}
	@Override
	protected int getTotalIterationNumber() {
		return 1;
	}

}
