/*
 * Removes entitlements from organizational units, one spreadsheet row per packet element. doWork
 * reads each row's cells by the dispatcher's column keys and validates them with formalChecks. It
 * then works through a fresh GroupEntitlementDAO: it finds the unit by code, finds the entitlement
 * by code or by name, type, application and permission type, detaches it from the unit and
 * commits. Every problem is added, with its row number, to the packet's ErrorMessages, which
 * doWork returns, and a failing row never stops the loop. getExternalType turns the type cell into
 * a numeric code, or null when it is unusable.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveEntitlementFromOUDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.group.GroupEntitlementDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.GroupBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveEntitlementFromOUMicroEngine extends BulkLoadMicroEngine {

	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {

		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		// The database user from the job properties is passed to the connection that each row
		// opens.
		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packet.getSize(); i++) {
			BulkRow row = (BulkRow) packet.getElement(i);

			String ou = (String) row.get(RemoveEntitlementFromOUDispatcher.OU_CODE);
			String entitlementName = (String) row.get(RemoveEntitlementFromOUDispatcher.ENTITLEMENT_NAME);
			String entitlementCode = (String) row.get(RemoveEntitlementFromOUDispatcher.ENTITLEMENT_CODE);
			String application = (String) row.get(RemoveEntitlementFromOUDispatcher.ENTITLEMENT_APPLICATION);
			String entType = (String) row.get(RemoveEntitlementFromOUDispatcher.ENTITLEMENT_TYPE);
			String pType = (String) row.get(RemoveEntitlementFromOUDispatcher.PERMISSION_TYPE);

			//Direct Assignments checks
			boolean check = formalChecks(ou, entitlementName, entitlementCode, application, entType, pType, errorMessages, row);
			// Rows that fail the checks already have their message recorded, so nothing else
			// happens for them.
			if (check) {

				// Each row gets its own DAO and connection, so one row's commit or failure does
				// not carry into the next.
				GroupEntitlementDAO ouDAO = new GroupEntitlementDAO(logger);
				EntitlementBean entitlementBean = null;
				GroupBean groupBean = null;
				try {
					Long typeLong = getExternalType(entType);						
					if (typeLong == null) {
						// Returning to the loop with continue still runs the finally block below,
						// so the connection is rolled back on this path too.
						if (entitlementCode == null || entitlementCode.equals("")) {
							//skip the record: the entitlement type is not valid and the entitlement code is absent
							continue;
						} else
							//if Entitlement Type is not valid AND Entitlement Code IS filled in, treat it as type 9
							typeLong = 9L;
					}
					ouDAO.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
					groupBean = new GroupBean();
					// The unit is searched by its code in hierarchy 1; checkAB returns the stored
					// bean and signals absence with a BackendException.
					groupBean.setHierarchy_id(1L);
					groupBean.setCode(ou);
					try {
						groupBean = (GroupBean) ouDAO.checkAB(groupBean, true);
					} catch (BackendException e1) {
						errorMessages.addMessage("Organizational Unit [" + ou + "] not found.", row.getRowNumber());
						continue;
					}

					entitlementBean = new EntitlementBean();
					entitlementBean.setFulFilled(true);

					if (entitlementCode != null && !entitlementCode.equals("")) {
						//try to find Entitlement by Code
						entitlementBean.setCode(entitlementCode);							
					} else {

						// For types 1 and 2 the application must exist before the search. The
						// returned bean is not used, so only the existence check matters here.
						if (typeLong < 3 && typeLong != 0L) {
							//check if application exists (for entitlements with type 1,2)
							ApplicationBean applBean = new ApplicationBean();
							applBean.setName(application);
							try {
								applBean = (ApplicationBean) ouDAO.checkAB(applBean, true);
							} catch (BackendException e) {
								errorMessages.addMessage("Application [" + application + "] not found.", row.getRowNumber());
								continue;
							}
						}

						//try to find Entitlement by Name, Type and Application Name if Code is not filled in
						//set Name and Type for Entitlement search
						entitlementBean.setName(entitlementName);
						entitlementBean.setType(typeLong);
						//set Application name for Entitlement search if present 
						if (application != null && !application.equals("")){
							entitlementBean.setApplication_name(application);												
						}
						//set Permission Type for Entitlement search only for type 1
						if (typeLong < 2 && typeLong != 0L) {
							entitlementBean.setFunctionalityType_name(pType);
						}
					}

					try {
						entitlementBean = (EntitlementBean) ouDAO.checkAB(entitlementBean, true);
					} catch (BackendException e) {
						String opt = "";
						// For type 3 the message omits the application clause, while other types
						// print it, e.g. " on Application [HR]".
						if (typeLong == 3)
							opt = "";
						else
							opt = " on Application [" + application + "]";
						errorMessages.addMessage("Entitlement [" + entitlementName + "] " + entitlementCode + " with Type [" + entType + "]" + opt + " not found.", row.getRowNumber());
						continue;
					}

					//add entitlement to the list of entitlements to remove from OU
					BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
					bl.add(entitlementBean);
					try {
						ouDAO.removeEntitlement(bl, groupBean, false, "1");
					} catch (Exception e) {
						errorMessages.addMessage("Error removing Entitlement: " + entitlementName + " from " + "Organizational Unit [" + groupBean.getCode() + "]. " + e, row.getRowNumber());
						continue;
					}
					// Reached only when the removal succeeded. The rollback in the finally block
					// runs after it as well, once the changes are already committed.
					ouDAO.commit();

				} catch (Exception e) {
					// Catches failures outside the inner handlers, such as opening the connection.
					// It logs the error and records a generic message for the row.
					logger.error(e);
					errorMessages.addMessage("Error removing Entitlement: " + e, row.getRowNumber());
				} finally {
					ouDAO.rollback(true);
				}

			} //end if formal checks --- direct entitlements	


		}
		return errorMessages;
	}


	/**
	 * Converts a type cell to its code. It first looks the text up directly. If that fails, it
	 * parses the text as a number and looks up that code, e.g. "2" → 2L → the matching type's
	 * code. Text that is neither, such as "abc", gives a NumberFormatException and null. A type
	 * whose code is 0 also yields null, so 0 is never treated as valid.
	 */
	private Long getExternalType(String entType) {
		Long longType = null;
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null){
			try{
				longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}catch (NumberFormatException ex){
				return null;
			}
		}
		if (eType == null){
			return null;
		}else{
			if (eType.getCode() == 0L){
				return null;
			}
			else{
				return eType.getCode();
			}
		}
	}	

	/**
	 * Only the unit code is required on every row. The other fields are checked only when the
	 * entitlement code is empty, because a lookup by code needs nothing else. The method stops at
	 * the first problem, so a row gets at most one message here.
	 */
	private boolean formalChecks(String ouCode, String entitlementName, String entitlementCode, String application, String entType, String pType, ErrorMessages errorMessages, BulkRow row){

		//check Organizational Unit Code
		if (ouCode == null || ouCode.equals("")){
			errorMessages.addMessage("The Organizational Unit Code is missing.", row.getRowNumber());
			return false;
		}				

		//if Entitlement Code is missing
		if ((entitlementCode == null || entitlementCode.equals(""))){

			//check Entitlement Name
			if (entitlementName == null || entitlementName.equals("")){
				errorMessages.addMessage("The Entitlement Name is missing.", row.getRowNumber());
				return false;
			}

			//check Entitlement Type
			if (entType == null || entType.equals("")){
				errorMessages.addMessage("The Entitlement Type is missing.", row.getRowNumber());
				return false;
			}

			Long longType = getExternalType(entType);
			if (longType == null){
				errorMessages.addMessage("The Entitlement type is not formed correctly: " + entType + " is not a valid Type.", row.getRowNumber());
				return false;
			}

			//a Business Role must have no Application, every other type needs one
			if (application == null || application.equals("")){
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorMessages.addMessage("The application is missing.", row.getRowNumber());
					return false;
				}
			}else{
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorMessages.addMessage("The Business Role is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
			}

			//check if Permission Type is present when Entitlement Type is 1
			if (longType < 2 && longType != 0L) {
				if (pType == null || pType.equals("")){
					errorMessages.addMessage("The Permission Type is missing.", row.getRowNumber());
					return false;
				}
			}
		}
		return true;
	}


}
