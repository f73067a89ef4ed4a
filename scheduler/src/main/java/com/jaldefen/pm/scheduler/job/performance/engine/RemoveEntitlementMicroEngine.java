/*
 * Deletes entitlements outright, one spreadsheet row per packet element. doWork validates each row
 * with formalChecks, then uses a fresh EntitlementDAO to locate the entitlement by code or by
 * name, type, application and permission type. It deletes the entitlement and commits. Errors are
 * recorded by row number in the packet's ErrorMessages, which is returned once all rows are
 * processed. getExternalType converts the type cell to a code, returning null for unknown text or
 * code 0.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveEntitlementDispatcher;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class RemoveEntitlementMicroEngine extends BulkLoadMicroEngine {

	@Override
	public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {

		BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
		ErrorMessages errorMessages = iuPacket.getErrorMessages();
		String dbUser = (String) properties.get(JobKey.DBUSER.getValue());

		for (int i = 0; i < packet.getSize(); i++) {
			BulkRow row = (BulkRow) packet.getElement(i);

			String name = (String) row.get(RemoveEntitlementDispatcher.NAME);
			String code = (String) row.get(RemoveEntitlementDispatcher.CODE);
			String type = (String) row.get(RemoveEntitlementDispatcher.TYPE);
			String permission_type = (String) row.get(RemoveEntitlementDispatcher.PERMISSION_TYPE);
			String application = (String) row.get(RemoveEntitlementDispatcher.APPLICATION);

			
			boolean check = formalChecks(name, code, type, application, permission_type, errorMessages, row);
			if (check) {
				// A new DAO per row keeps each deletion in its own transaction.
				EntitlementDAO dao = new EntitlementDAO(logger);
				try {
					dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

					EntitlementBean eBean = new EntitlementBean();
					eBean.setFulFilled(true);
					// A code alone identifies the entitlement, so the other cells are ignored when
					// it is filled in.
					if (code != null && !code.equals("")){
						eBean.setCode(code);
					}else{
						Long typeLong = getExternalType(type);
						if (typeLong == null){
							//skip the record: the entitlement type is not valid
							continue;
						}
						eBean.setName(name);
						eBean.setType(typeLong);
						// Business roles are searched without an application, matching the
						// formalChecks rule that they carry none.
						if (typeLong.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()){
							eBean.setApplication_name(application);						
						} 
						// Permission type narrows the search only for permissions and external
						// roles. formalChecks does not require it, so it may be null here.
						if (typeLong.longValue() == EntitlementType.PERMISSION.getCode().longValue() || typeLong.longValue() == EntitlementType.EXTERNAL_ROLE.getCode().longValue()){
							eBean.setFunctionalityType_name(permission_type);												
						}
					}
					try{
						// Here checkAB is called with false. Any exception is reported as a
						// non-unique match, while a missing record is detected by the id check
						// below.
						eBean = (EntitlementBean) dao.checkAB(eBean, false);
					} catch (Exception e) {
						errorMessages.addMessage("Entitlement [" + name + "] " + code + " not unique.", row.getRowNumber());
						continue;
					}

					// A null or non-positive id means the search matched nothing.
					if (eBean.getId() == null || eBean.getId() <= 0) {
						errorMessages.addMessage("Entitlement [" + name + "] " + code + " Type [" + type + "] not found.", row.getRowNumber());
						continue;
					}

					try{
						dao.deleteEntitlement(eBean);
					} catch(Exception e){
						errorMessages.addMessage("Error removing Entitlement [" + name + "] " + code + " Type [" + type + "] . " + e, row.getRowNumber());
						continue;
					}

					// The commit is reached only after a successful delete. The finally rollback
					// runs on every path, including each continue above.
					dao.commit();
				} catch (Exception ex) {
					logger.error(ex);
					errorMessages.addMessage("Error removing entitlement: " + ex, row.getRowNumber());
				} finally {
					dao.rollback(true);
				}
			}
		}
		return errorMessages;
	}

	
	/**
	 * Tries the text as a type first, then as a number; for example "abc" fails both lookups and
	 * returns null, and a type with code 0 is also rejected.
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
	 * Name, type and application are validated only when the code is empty. Unlike the unit
	 * variant, there is no permission type check, and the first failure ends the checks with one
	 * message.
	 */
	private boolean formalChecks(String entName, String entCode, String entType, String application, String permission_type, ErrorMessages errorMessages, BulkRow row){
		//if Entitlement Code is missing
		if ((entCode == null || entCode.equals(""))){

			//check Entitlement Name
			if (entName == null || entName.equals("")){
				errorMessages.addMessage("Error. Entitlement Name missing.", row.getRowNumber());
				return false;
			}

			//check Entitlement Type
			if (entType == null || entType.equals("")){
				errorMessages.addMessage("Error. Entitlement Type missing.", row.getRowNumber());
				return false;
			}

			Long longType = getExternalType(entType);
			if (longType == null){
				errorMessages.addMessage("Entitlement type MALFORMED: " + entType + " is not a valid Type.", row.getRowNumber());
				return false;
			}

			//a Business Role must have no Application, every other type needs one
			if (application == null || application.equals("")){
				if (longType.longValue() != EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorMessages.addMessage("Error. Application missing. Please insert application.", row.getRowNumber());
					return false;
				}
			}else{
				if (longType.longValue() == EntitlementType.BUSINESS_ROLE.getCode().longValue()){
					errorMessages.addMessage("Error. Business Role is not assignable to an Application. Leave the Application field blank.", row.getRowNumber());
					return false;
				}
			}
		}
		return true;
	}




}
