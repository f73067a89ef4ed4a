/*
 * Loads rows of a bulk sheet as application-access entitlements in two passes chosen by the job
 * properties. The first pass checks each row and then touches, updates or inserts the entitlement,
 * together with its optional right. It stamps each one with the run's start time. The second pass
 * finds the same entitlements again and may publish them or link them under a parent that the
 * first pass stamped in this same run. After the second pass, entitlements of the packet's
 * application that were not stamped are handed to the DAO's untouched clean-up. The per-run values
 * live in instance fields that doWork sets before any row is handled.
 */
package com.jaldefen.pm.scheduler.job.performance.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertApplicationAccessDispatcher;
import com.jaldefen.pm.scheduler.job.performance.packet.InsertApplicationAccessPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.external.ExternalRoleDAO;
import com.jaldefen.profilemanager.backend.dao.rights.RightsDAO;
import com.jaldefen.profilemanager.backend.hbean.Person;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.FunctionalityTypeBean;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

/**
 * micro-engine to insert or update entitlements
 *
 */
public class InsertApplicationAccessMicroEngine extends BulkLoadMicroEngine{

	/**
	 * Start time of this run, written into attr4 of every matched or inserted entitlement and
	 * later compared against it; reset on each doWork call.
	 */
	private String startTime;
	/**
	 * Database user read from the job properties and used by every connection this engine opens.
	 */
	private String dbUser;
	/**
	 * Application named by the packet; only the clean-up after the second pass uses it.
	 */
	private String applicationName;
	
	/**
	 * Casts the packet to the application-access kind and copies its start time and application
	 * into fields before the loop, because the row helpers and the clean-up read them from there.
	 * Messages go into the packet's own ErrorMessages, which are also returned. The mere presence
	 * of the dependency key selects the second pass for every row, whatever its value.
	 */
	@Override
	public ErrorMessages doWork(Properties prop, Packet packet)throws Exception {

		InsertApplicationAccessPacket aPacket = (InsertApplicationAccessPacket) packet;

		ErrorMessages errorMessages = aPacket.getErrorMessages();
		dbUser = (String) prop.get(JobKey.DBUSER.getValue());
		startTime = aPacket.getStartTime();
		applicationName = aPacket.getApplication();

		boolean dependencyPacket = prop.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());

		for (int i = 0; i < packet.getSize(); i++) {

			BulkRow row = (BulkRow) packet.getElement(i);

			if (!dependencyPacket) {
				firstLoop(row, errorMessages);
			} else {
				secondLoop(row, errorMessages);
			}
		}

		// Clean-up runs only after the second pass, once every first-pass row has had the chance
		// to stamp its entitlement.
		if (dependencyPacket) cleanUntouched();
		return errorMessages;
	}

	/**
	 * Looks up the packet's application and passes its id and the run start time to the DAO's
	 * untouched removal and hierarchy realignment, then commits both together. A non-unique or
	 * missing application ends it silently. A DBMSException is only logged.
	 */
	private void cleanUntouched() throws BackendException{

		ExternalRoleDAO dao = new ExternalRoleDAO(logger);

		try {

			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean appBean = new ApplicationBean();
			appBean.setName(applicationName);
			try{
				appBean = (ApplicationBean) dao.checkAB(appBean, false);
			}catch (BackendException be){
				return;
			}
			if (appBean.getId() == null || appBean.getId() < 1) {
				return;   //not found
			}

			dao.removeUntouched(appBean.getId(), startTime);
			dao.realignUntouchedHier(appBean.getId(), startTime);
			dao.commit();

		}catch(DBMSException e){
			logger.error(e);
		}
		finally {
			// Runs on every exit, after the commit as well as after the early returns.
			dao.rollback(true);
		}

	}

	/**
	 * First pass for one row. It validates the fields, resolves the application and the permission
	 * type, then looks for an existing entitlement. It tries the External Ref first, then the
	 * name. A match only gets its touch stamp, and on a name match the right is refreshed too.
	 * With no match, the code is checked for reuse and a new entitlement is inserted with its
	 * right. Each outcome commits its own work or leaves a message for the row.
	 */
	private void firstLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {

		String name = (String) row.get(InsertApplicationAccessDispatcher.NAME);
		String code =(String)  row.get(InsertApplicationAccessDispatcher.CODE);
		String description = (String)  row.get(InsertApplicationAccessDispatcher.DESCRIPTION);
		String type = (String) row.get(InsertApplicationAccessDispatcher.TYPE);
		String permission_type = (String)  row.get(InsertApplicationAccessDispatcher.PERMISSION_TYPE);
		String application = (String) row.get(InsertApplicationAccessDispatcher.APPLICATION);
		String external_ref = (String)  row.get(InsertApplicationAccessDispatcher.EXTERNAL_REF);
		String fulfillment = (String)  row.get(InsertApplicationAccessDispatcher.FULFILLMENT);
		String rightName = (String)  row.get(InsertApplicationAccessDispatcher.RIGHT_NAME);
		String rightContent = (String)  row.get(InsertApplicationAccessDispatcher.RIGHT_CONTENT);

		// An empty right content becomes null, so addRight marks the right as having no lookup.
		if (rightContent!=null && rightContent.equals("")) rightContent = null;

		// Both flags accept "TRUE" in any letter case; a missing cell counts as false.
		boolean isRightMultiValue = row.get(InsertApplicationAccessDispatcher.RIGHT_MV) != null
				&& ((String) row.get(InsertApplicationAccessDispatcher.RIGHT_MV)).equalsIgnoreCase("TRUE");

		boolean isRightRequired = row.get(InsertApplicationAccessDispatcher.RIGHT_REQUIRED) != null
				&& ((String) row.get(InsertApplicationAccessDispatcher.RIGHT_REQUIRED)).equalsIgnoreCase("TRUE");

		String owner_code = (String)  row.get(InsertApplicationAccessDispatcher.OWNER_CODE);
		String rightDefaultVal = (String)  row.get(InsertApplicationAccessDispatcher.RIGHT_DEFAULT_VALUE);

		Boolean isFulfilled = false;
		// Unlike the right flags, fulfillment must be exactly "TRUE": "true" or "True" leaves the
		// entitlement unfulfilled.
		if (fulfillment != null && fulfillment.equals("TRUE")) isFulfilled = true;

		// Iteration 1 makes formalChecks report its findings; the second pass repeats the same
		// checks silently.
		if (!formalChecks("Child", name, code, type, application, errorMessages, row, 1)) return;

		ExternalRoleDAO dao = new ExternalRoleDAO(logger);

		try {
			Long typeLong = getExternalType(type);
			if (typeLong == null) return;

			// getExternalType only returns 1 or a negative code, never 0, so this test is true for
			// every accepted type and Permission_Type is required on every row.
			if (typeLong < 2 && (typeLong != 0) && (permission_type == null || permission_type.equals(""))) {
				errorMessages.addMessage("Error. Permission_Type field empty. Application Access [" + name + "] needs the Permission_Type.", row.getRowNumber());
				return;
			}

			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean appBean = new ApplicationBean();
			appBean.setName(application);
			try {
				appBean = (ApplicationBean) dao.checkAB(appBean, false);
			} catch (BackendException be) {
				errorMessages.addMessage("Application ["+application+"] not unique.", row.getRowNumber());
				return;
			}
			if (appBean.getId() == null || appBean.getId() < 1) {
				errorMessages.addMessage("Application ["+application+"] not found. Application Access ["+name+"] needs a valid application.", row.getRowNumber());
				appBean = null;
				return;
			}

			// Administrative applications (flag 1) cannot receive application access; a null flag
			// is accepted.
			if (appBean.getAdministrative() != null && appBean.getAdministrative()==1) {
				errorMessages.addMessage("Application ["+application+"] is administrative. Application Access ["+name+"] needs a valid application.", row.getRowNumber());
				return;
			}

			EntitlementBean eBean = new EntitlementBean();
			eBean.setApplication_name(appBean.getName());

			// The permission type is looked up by name within the row's application and is created
			// there if absent. A failure inside checkProfileType has already logged its own
			// message, so this adds a second one and drops the row.
			if (permission_type != null && !permission_type.equals("")){
				FunctionalityTypeBean fTypeBean = null;
				try {
					fTypeBean = checkProfileType(permission_type, application, dao, errorMessages, row);
				} catch (BackendException be) {
					errorMessages.addMessage("Error checking Profile Type for Application Access ["+name+"] Type ["+ type +"] .", row.getRowNumber());
					return;
				}

				if (fTypeBean != null) eBean.setFunctionalityType_id(fTypeBean.getId());
			}

			eBean.setType(typeLong);

			if (external_ref != null && !external_ref.equals("")) {
				eBean.setExternalRef(external_ref);
				try {
					eBean = (EntitlementBean) dao.checkAB(eBean, false);
				} catch (Exception be) {
					logger.error(be);
					errorMessages.addMessage("Error: Application Access with External Ref ["+external_ref+"] not unique.", row.getRowNumber());
					return;
				}
				// A match by External Ref ends the row: with the same name it only gets its touch
				// stamp, which keeps it out of cleanUntouched; a differing name is only reported.
				if (eBean.getId() != null && eBean.getId() > 0) {
					if (!name.equals(eBean.getName())) errorMessages.addMessage("Application Access with External Ref ["+external_ref+"] already exists with name ["+eBean.getName()+"].", row.getRowNumber());
					else {
						eBean.setAttr4(startTime);
						dao.updateTouchAttr(eBean);
						dao.commit();
					}
					return;

				} else {
					eBean.setExternalRef(null);
				}
			}

			// Name lookup; the External Ref was cleared just before and is set again only for the
			// insert.
			eBean.setName(name);
			try {
				eBean = (EntitlementBean) dao.checkAB(eBean, false);
			} catch (Exception be) {
				logger.error(be);
				errorMessages.addMessage("Error: Application Access ["+name+"] not unique.", row.getRowNumber());
				return;
			}

			// Existing entitlement by name: it is stamped so clean-up keeps it, and its right is
			// inserted or updated. Other row fields such as description, owner or fulfillment are
			// not applied to it.
			if (eBean.getId() != null && eBean.getId() > 0) {

				eBean.setAttr4(startTime);
				dao.updateTouchAttr(eBean);

				// update rights if present
				addRight(eBean, rightName, rightContent, isRightMultiValue, isRightRequired, rightDefaultVal, dao, errorMessages, row);
				dao.commit();
				return;
			}

			// A code can only be given to a new entitlement if no other entitlement already has
			// it; a code that is in use rejects the row.
			if (code != null && !code.equals("")){
				EntitlementBean ent2Check = new EntitlementBean();
				ent2Check.setCode(code);
				try {
					ent2Check = (EntitlementBean) dao.checkAB(ent2Check, false);
				} catch (Exception be) {
					logger.error(be);
					errorMessages.addMessage("Application Access ["+code+"] not unique.", row.getRowNumber());
					return;
				}

				if (ent2Check.getId() != null && ent2Check.getId() > 0) {
					errorMessages.addMessage("Another Role with code " + code + " already in use.", row.getRowNumber());
					return;
				}else{
					eBean.setCode(code);
				}
			}

			if (external_ref != null && !external_ref.equals("")) eBean.setExternalRef(external_ref);
			if (description != null && !description.equals("")) eBean.setDescription(description);
			eBean.setFulFilled(isFulfilled);

			// Owner problems only add a warning; the insert goes ahead without an owner.
			setOwnerCode(dao, eBean, owner_code, errorMessages, row);

			// The entitlement's required flag mirrors the row's right-required flag, as 1 or 0.
			eBean.setRequired(isRightRequired?1L:0L);

			try {
				// The stamp is set before the insert, so a new entitlement counts as touched for
				// the second pass and for clean-up.
				eBean.setAttr4(startTime);
				dao.insertExternalRole(eBean);

				// insert right with entitlement
				addRight(eBean, rightName, rightContent, isRightMultiValue, isRightRequired, rightDefaultVal, dao, errorMessages, row);
			} catch (BackendException be) {
				errorMessages.addMessage("Error inserting Application Access ["+name+"] Type ["+ type +"] .", row.getRowNumber());
				return;
			}

			dao.commit();

		}catch(BackendException e){
			logger.error(e);
			errorMessages.addMessage("Error adding Application Access.", row.getRowNumber());
		}finally {
			dao.rollback(true);
		}
	}

	/**
	 * Inserts or updates a right on a PERMISSION entitlement.
	 */

	private void addRight(EntitlementBean entBean, String rightName, String content, boolean isMultiValue, boolean isRequired, String rightDefVal, DAO dao, ErrorMessages errorMessages, BulkRow row) throws BackendException{

		// With no right name the row carries no right. Otherwise the right applies only when the
		// entitlement's type equals the PERMISSION code; other types get a warning. A required
		// right with no default value is skipped with a warning, while the entitlement itself
		// stays.
		if(rightName==null)return;

		if(entBean.getType()!= EntitlementType.PERMISSION.getCode()){
			errorMessages.addMessage("[WARNING] At the moment we only support rights on PERMISSION type. Rights assignment Skipped for EXTERNAL_ROLE", row.getRowNumber());
			return;
		}

		if(isRequired && (rightDefVal==null || rightDefVal.isEmpty())){
			errorMessages.addMessage("[WARNING] Permission inserted but the right"+rightName+" is not created because is required and the default value is missing", row.getRowNumber());
			return;
		}

		// Reuses the caller's DAO, so the right is written within the caller's transaction and is
		// committed or rolled back with it.
		RightsDAO rDao = new RightsDAO(logger);
		rDao.setDAO(dao);
		BeanList<ServiceAttributeBean> bl = new BeanList();
		ServiceAttributeBean sab = new ServiceAttributeBean();
		sab.setName(rightName);
		sab.setContent(content);
		// Lookup is 1 only when content was given; for example, empty content from the row was
		// turned into null earlier and gives lookup 0.
		sab.setLookup(content!=null?1L:0L);
		sab.setMultiple(isMultiValue?1L:0L);
		sab.setRequired(isRequired?1L:0L);
		sab.setValue(rightDefVal);
		bl.add(sab);
		rDao.insertOrUpdateRight(bl,entBean);
	}


	/**
	 * Second pass for one row. It repeats the first pass's checks silently and finds the
	 * entitlement by name, type, application and permission type name. It publishes the
	 * entitlement when asked and when it is fulfilled. When a parent is named, it adds the
	 * entitlement as a child of that parent after checking the parent's type, application and
	 * touch stamp.
	 */
	private void secondLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {

		String name = (String) row.get(InsertApplicationAccessDispatcher.NAME);
		String code =(String)  row.get(InsertApplicationAccessDispatcher.CODE);
		String type = (String)  row.get(InsertApplicationAccessDispatcher.TYPE);
		String application = (String)  row.get(InsertApplicationAccessDispatcher.APPLICATION);
		String permission_type = (String)  row.get(InsertApplicationAccessDispatcher.PERMISSION_TYPE);

		String parent_name = (String)  row.get(InsertApplicationAccessDispatcher.PARENT_NAME);
		String parent_code =(String)  row.get(InsertApplicationAccessDispatcher.PARENT_CODE);
		String parent_type = (String)  row.get(InsertApplicationAccessDispatcher.PARENT_TYPE);
		String parent_permission_type = (String)  row.get(InsertApplicationAccessDispatcher.PARENT_PERMISSION_TYPE);
		String parent_application = (String)  row.get(InsertApplicationAccessDispatcher.PARENT_APPLICATION);

		String publish = (String)  row.get(InsertApplicationAccessDispatcher.PUBLISH);

		Integer published = 0;

		// Child checks run silently here, because the first pass already reported them for this
		// row.
		if (!formalChecks("Child", name, code, type, application, errorMessages, row, 2)) return;

		ExternalRoleDAO dao = new ExternalRoleDAO(logger);

		try {

			Long typeLong = getExternalType(type);
			if (typeLong == null) return;

			// Same Permission_Type rule as the first pass, but silent.
			if (typeLong < 2 && (typeLong != 0) && (permission_type == null || permission_type.equals(""))) {
				return;
			}

			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

			ApplicationBean appBean = new ApplicationBean();
			appBean.setName(application);
			try {
				appBean = (ApplicationBean) dao.checkAB(appBean, false);
			} catch (BackendException be) {
				return;
			}
			if (appBean.getId() == null || appBean.getId() < 1) {
				return;
			}

			if (appBean.getAdministrative() != null && appBean.getAdministrative()==1) {
				return;
			}

			EntitlementBean eBean = new EntitlementBean();
			eBean.setApplication_name(appBean.getName());

			// Here the permission type is matched by name only and never created, unlike the first
			// pass.
			if (permission_type != null && !permission_type.equals("")){
				eBean.setFunctionalityType_name(permission_type);
			}

			eBean.setName(name);
			eBean.setType(typeLong);
			try{
				eBean = (EntitlementBean) dao.checkAB(eBean, false);
			}catch (BackendException be){
				errorMessages.addMessage("Application Access ["+name+"] not unique.", row.getRowNumber());
				return;
			}
			if (eBean.getId() == null || eBean.getId() < 1) {
				errorMessages.addMessage("Application Access ["+name+"] Type ["+type+"]  not found.", row.getRowNumber());
				return;
			}

			// Publishing needs a publish cell of exactly "TRUE" and an entitlement already marked
			// fulfilled. A failed publish is only a warning, and the hierarchy step still runs.
			if (publish != null && publish.equals("TRUE")){

				if (eBean.isFulFilled() != null && eBean.isFulFilled() == true) {
					published = 1;
					eBean.setPublished(published);
					try {
						EntitlementDAO eDao = new EntitlementDAO(logger);
						eDao.setDAO(dao);
						eDao.publishEntitlement(eBean, "batch");
						dao.commit();

					} catch (BackendException be) {
						errorMessages.addMessage("Warning: Error publishing application access [" + name + "].", row.getRowNumber());
					}

				} else {
					errorMessages.addMessage("Warning: Cannot publish application access. Publish field cannot be true if application access is not fulfilled.", row.getRowNumber());
				}
			}

			boolean inHier = true;
			// The hierarchy step is skipped only when both the parent name and the parent code are
			// empty.
			if ((parent_name == null || parent_name.equals("")) && (parent_code == null || parent_code.equals(""))) inHier = false;

			if(inHier){

				// With "Parent" the name check is skipped, so a parent given only by code passes.
				// Iteration 1 makes parent problems get reported.
				if (!formalChecks("Parent", parent_name, parent_code, parent_type, parent_application, errorMessages, row, 1)) return;

				Long typeParentLong = getExternalType(parent_type);
				if (typeParentLong == null) return;

				if (typeParentLong < 2 && (typeParentLong != 0) && (parent_permission_type == null || parent_permission_type.equals(""))) {
					errorMessages.addMessage("Error. Permission_Type field empty. Application Access ["+parent_name+"] "+parent_code+" needs the Permission_Type.", row.getRowNumber());
					return;
				}

				// The child code must not be lower than the parent code. For example, child -1
				// under parent 1 is rejected, while child 1 under parent -1 passes this test.
				if (typeLong < typeParentLong){
					errorMessages.addMessage("Error: invalid child type and parent type hierarchy.", row.getRowNumber());
					return;
				}

				// Equal child and parent types are refused only when the parent code is above the
				// EXTERNAL_ROLE code.
				if (typeParentLong > EntitlementType.EXTERNAL_ROLE.getCode() && typeLong.longValue() == typeParentLong.longValue()){
					errorMessages.addMessage("Error: invalid child type and parent type hierarchy.", row.getRowNumber());
					return;
				}

				ApplicationBean appParentBean = new ApplicationBean();
				appParentBean.setName(parent_application);
				try {
					appParentBean = (ApplicationBean) dao.checkAB(appParentBean, false);
				} catch (BackendException be) {
					errorMessages.addMessage("Application ["+parent_application+"] not unique.", row.getRowNumber());
					return;
				}
				if (appParentBean.getId() == null || appParentBean.getId() < 1) {
					errorMessages.addMessage("Application ["+parent_application+"] not found. Parent Application Access ["+parent_name+"] "+parent_code +" needs a valid application.", row.getRowNumber());
					appParentBean = null;
					return;
				}


				EntitlementBean eParentBean = new EntitlementBean();
				eParentBean.setApplication_name(appParentBean.getName());

				if (parent_permission_type != null && !parent_permission_type.equals("")){
					eParentBean.setFunctionalityType_name(parent_permission_type);
				}

				// The parent is looked up by code when one is given, and otherwise by name.
				if (parent_code != null && !parent_code.equals("")) eParentBean.setCode(parent_code);
				else eParentBean.setName(parent_name);

				eParentBean.setType(typeParentLong);

				try{
					eParentBean = (EntitlementBean) dao.checkAB(eParentBean, false);
				}catch (BackendException be){
					errorMessages.addMessage("Parent Application Access ["+parent_name+"] "+parent_code+" not unique.", row.getRowNumber());
					return;
				}
				if (eParentBean.getId() == null || eParentBean.getId() < 1) {
					errorMessages.addMessage("Parent Application Access ["+parent_name+"] "+parent_code+" Type ["+parent_type+"] not found.", row.getRowNumber());
					return;
				}

				// A parent whose stamp differs from this run's start time was not matched or
				// inserted by any first-pass row of this run. The link is then skipped with only
				// an info log and no row message.
				String touchedAttr = eParentBean.getAttr4();
				if (touchedAttr == null || !touchedAttr.equals(startTime)) {
					logger.info("Parent application access "+eParentBean.getName()+" exists but it is not present in any row");
					return;   //not touched
				}

				BeanList<EntitlementBean> listChild = new BeanList<EntitlementBean>();
				listChild.add(eBean);

				// Compares boxed ids with equals, so the same numeric id is caught as a self-link.
				if(eBean.getId().equals(eParentBean.getId())) {
					errorMessages.addMessage("An Application Access cannot be added as child of itself." , row.getRowNumber());
					return;
				}

				try {
					dao.addExtRoleChild(listChild, eParentBean);
				} catch (BackendException be) {
					errorMessages.addMessage("Error adding [" + name + "] as child of [" + parent_name + "].", row.getRowNumber());
					return;
				}

				dao.commit();
			}

			// Commits the publish-only path as well; after a hierarchy link this second commit
			// follows the first.
			dao.commit();

		}catch(Exception e){
			logger.error(e);
			errorMessages.addMessage("Error adding [" + name + "] as child of [" + parent_name + "].", row.getRowNumber());
			return;
		}finally {
			dao.rollback(true);
		}

	}

	/**
	 * Resolves the entitlement type from its name or numeric code.
	 * Returns the type code if it is 1 or negative, otherwise null.
	 *
	 * @param entType
	 * @return
	 */

	private Long getExternalType(String entType){

		// Tries the text as a type name first, then as a numeric code. For example, text that is
		// neither a known name nor a number makes parseLong throw, and null is returned.
		EntitlementType eType = EntitlementType.get(entType);
		if (eType == null){
			try{
				Long longType = Long.parseLong(entType);
				eType = EntitlementType.get(longType);
			}catch(NumberFormatException ex){
				return null;
			}
		}

		if (eType == null) return null;
		// A code of 0 or 2 yields null, while 1 or any negative code is returned.
		if (eType.getCode() != 1 && (eType.getCode() > -1)) return null;
		else return eType.getCode();
	}


	/**
	 * Checks the required cells in order: the name (child only), the type, the type's validity and
	 * the application. It stops at the first failure. Messages are added only when iterationNumber
	 * is 1, so the same row is not reported twice across passes. The code cell is not checked
	 * here.
	 */
	private boolean formalChecks(String refer, String entName, String entCode, String entType, String application, ErrorMessages errorMessages, BulkRow row, int iterationNumber){

		if ((entName == null || entName.equals("")) && refer.equalsIgnoreCase("Child")) {
			if (iterationNumber == 1) errorMessages.addMessage( refer+" Application Access Name missing.", row.getRowNumber());
			return false;
		}

		if (entType == null || entType.equals("")) {
			if (iterationNumber == 1) errorMessages.addMessage( refer+" Application Access Type missing.", row.getRowNumber());
			return false;
		}

		Long longType = getExternalType(entType);
		if (longType == null) {
			if (iterationNumber == 1) errorMessages.addMessage(refer + " Application Access type MALFORMED: " + entType + " is not a valid Type.", row.getRowNumber());
			return false;
		}

		if (application == null || application.equals("")) {
			if (iterationNumber == 1) errorMessages.addMessage( "Error. Application missing.", row.getRowNumber());
			return false;
		}

		return true;

	}

	/**
	 * Finds the functionality type by name and application, inserting it through an ApplicationDAO
	 * that shares the caller's DAO when it is not found. Both failure paths add a message and
	 * rethrow, so the caller can drop the row. The returned bean supplies the id for the
	 * entitlement.
	 */
	private FunctionalityTypeBean checkProfileType(String permissionType, String application, ExternalRoleDAO dao, ErrorMessages errorMessages, BulkRow row) throws BackendException{

		FunctionalityTypeBean fType = new FunctionalityTypeBean();
		fType.setName(permissionType);
		fType.setApplication_name(application);
		try{
			fType = (FunctionalityTypeBean) dao.checkAB(fType, false);
		}catch(BackendException e){
			errorMessages.addMessage("Permission Type " + permissionType + " [" + application + "] not unique.", row.getRowNumber());
			throw e;
		}
		if (fType.getId() == null || fType.getId() < 1) {
			try{
				ApplicationDAO aDao = new ApplicationDAO(logger);
				aDao.setDAO(dao);
				fType = aDao.insertFunctionalityType(fType);
			}catch(BackendException e){
				errorMessages.addMessage("Error inserting Permission Type ["+permissionType+"].", row.getRowNumber());
				throw e;
			}

		}
		return fType;

	}

	/**
	 * Resolves the owner by person code and, when a key comes back, copies its code and id into
	 * the entitlement. A blank code does nothing. An unknown code or a lookup error only adds a
	 * warning, so the entitlement is still inserted without an owner.
	 */
	private void setOwnerCode(ExternalRoleDAO dao, EntitlementBean eBean, String owner_code, ErrorMessages errorMessages, BulkRow row) throws DBMSException{

		if (owner_code != null && !owner_code.equals("")) {
			Person p = new Person();
			p.setCode(owner_code);
			try {
				p = (com.jaldefen.profilemanager.backend.hbean.Person) dao.getCntSQL().cmdHome.checkID(p, false);
				if (p.getKey() != null) {
					eBean.setPerson_code(p.getCode());
					eBean.setPerson_id(p.getId());
				} else {
					errorMessages.addMessage("Warning. Owner with code " + owner_code + " does not exist.", row.getRowNumber());
				}
			} catch (DBMSException dbe) {
				errorMessages.addMessage("Warning. Error inserting owner code.", row.getRowNumber());
				logger.error(dbe);
			}

		}

	}

}
