/*
 * Imports a spreadsheet that describes profile group trees, entitlements with their tasks, and
 * service attributes, and rebuilds them in the target database. processRow handles one row of the
 * single sheet (columns from getTemplate) and files it into the shared PgTreeContainer. afterBatch
 * then resolves each data entitlement, task and service attribute to a target record through
 * checkAB and keeps the results in the target maps. Only after that does it copy each group
 * entitlement's tree under a new root per task, and attach direct entitlements to their tasks,
 * because insertProfileGroupBean matches against those maps. Work is committed per entitlement,
 * and the finally block always calls rollback on the DAO.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.backend.dao.risk.ProfileGroupTreeDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.ProfileGroupBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ImportProfileGroup extends ABatch {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" +
			   "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" +
			   "US Government Users Restricted Rights - Use, duplication or\n" +
			   "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
		
	/**
	 * Holds every row read by processRow. afterBatch reads it back after all rows are in.
	 */
	private PgTreeContainer dataCnt = new PgTreeContainer();
	/**
	 * Target entitlements returned by checkAB for non-direct data entitlements, keyed by target
	 * id. Callers search it by content with checkEntitlements, never by a data id.
	 */
	private HashMap<Long, EntitlementBean> targetEnt = new HashMap<Long, EntitlementBean>();
	/**
	 * Same as targetEnt but for entitlements whose row was marked DIR; only the direct-link step
	 * reads it.
	 */
	private HashMap<Long, EntitlementBean> targetEntDirect = new HashMap<Long, EntitlementBean>();
	/**
	 * Target tasks keyed by task code, so a code listed under several entitlements is resolved
	 * only once across both resolution loops.
	 */
	private HashMap<String, TaskBean> targetTaskHM = new HashMap<String, TaskBean>();
	/**
	 * Target service attributes keyed by target id. Each keeps the target entitlement id set
	 * before checkAB, which insertProfileGroupBean uses to look it up in targetEnt.
	 */
	private HashMap<Long, ServiceAttributeBean> targetSrv = new HashMap<Long, ServiceAttributeBean>();
	
	/**
	 * Column headers of sheet 1; getTemplate lists them in this order and processRow reads each
	 * row by these keys.
	 */
	protected static String PG_ID = "PG_ID";
	protected static String PG_NAME = "PG_NAME";
	protected static String PG_ROOT = "PG_ROOT";
	protected static String PG_PARENT = "PG_PARENT";
	protected static String PG_TYPE = "PG_TYPE";
	protected static String PG_COND = "PG_COND";
	protected static String PG_PROF = "PG_PROF";
	protected static String PG_ATTR = "PG_ATTR";

	
	protected static String PG_VALUE = "PG_VALUE";
	
	protected static String ENT_ID = "ENT_ID";
	protected static String ENT_NAME = "ENT_NAME";
	protected static String ENT_INT_TYPE = "ENT_INT_TYPE";
	protected static String ENT_APP_NAME = "ENT_APP_NAME";
	protected static String ENT_PROF_TYPE_NAME = "ENT_PROF_TYPE_NAME";
	
	protected static String ENT_TP_LINK = "ENT_TP_LINK";
	
	protected static String ENT_TASK_CODE = "ENT_TASK_CODE";
	protected static String ENT_TASK_ENV_NAME = "ENT_TASK_ENV_NAME";

	
	protected static String SERV_PROF_ID = "SERV_PROF_ID";
	protected static String SERV_ID = "SERV_ID";
	protected static String SERV_NAME = "SERV_NAME";
	
	@Override
	protected String getErrorFileName() {
		return "IMPORT_PROFILE_GROUP_ERR";
	}
	@Override
	protected String getOutputFileName() {
		return "IMPORT_PROFILE_GROUP";
	}
	@Override
	protected List<String> getTemplate(int sheetNumber) {
		List<String> columnName = new ArrayList<String>();
		// Only sheet 1 has columns; any other sheet number yields an empty list.
		switch (sheetNumber) {
		case 1:
			columnName.add(PG_ID);
			columnName.add(PG_NAME);

			columnName.add(PG_ROOT);
			columnName.add(PG_PARENT);
			columnName.add(PG_TYPE);
			columnName.add(PG_COND);

			columnName.add(PG_PROF);
			columnName.add(PG_ATTR);
			columnName.add(PG_VALUE);

			columnName.add(ENT_ID);
			columnName.add(ENT_NAME);
			columnName.add(ENT_INT_TYPE);
			columnName.add(ENT_APP_NAME);
			columnName.add(ENT_PROF_TYPE_NAME);
			
			columnName.add(ENT_TP_LINK);
			
			columnName.add(ENT_TASK_CODE);
			columnName.add(ENT_TASK_ENV_NAME);

			columnName.add(SERV_PROF_ID);			
			columnName.add(SERV_ID);
			columnName.add(SERV_NAME);
			
			break;
		default:
			break;
		}
		return columnName;
	}
	
	/**
	 * Runs the job by hand: it sets the home property, initializes Global, fixes realm and DB
	 * user, and passes JOB_OPERATION and BATCH_FILE as job properties to execute.
	 */
	public void testProcessRow() {
		System.setProperty("JALDEFEN_HOME", "R:\\devel\\JBoss\\jboss-6.1.0.final@Ideas4.3\\IDEASPlatformEnv\\properties\\");
		
		Global.initialize();
		
		dbUser = "realm_demo";
		realm = "demo";
		Properties schedulerProperties = new Properties();
		schedulerProperties.put("REALM", realm);
		schedulerProperties.put("dbUser", dbUser);

		List<JobProperty> jobProperties = new ArrayList<JobProperty>();
		JobProperty oper = new JobProperty();
		oper.setName("JOB_OPERATION");
		oper.setValue("120");
		JobProperty file = new JobProperty();
		file.setName("BATCH_FILE");
		file.setValue("demoExportUseCaseSample.xls");

		jobProperties.add(oper);
		jobProperties.add(file);

		try {
			setJobProperties(jobProperties);
			execute(schedulerProperties, new StopProcess());
		} catch (Exception e) {
			logger.error(e);
		}
	}	
	
	
	/**
	 * Reads a row and stores its profile group, entitlement/task or service attribute in the data container
	 */
	@Override
	protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
			throws BackendException {

		String pgID = row.get(PG_ID);
		String pgName = row.get(PG_NAME);
		
		String pgRoot = row.get(PG_ROOT);
		String pgParent = row.get(PG_PARENT);
		String pgType = row.get(PG_TYPE);
		String pgCond = row.get(PG_COND);
		
		String pgProf = row.get(PG_PROF);
		String pgAttr = row.get(PG_ATTR);
		
		String pgValue = row.get(PG_VALUE);
		
		String entId = row.get(ENT_ID);
		String entName = row.get(ENT_NAME);
		String entIntType = row.get(ENT_INT_TYPE);
		String entAppName = row.get(ENT_APP_NAME);
		String entProfTypeName = row.get(ENT_PROF_TYPE_NAME);
		
		String entTpLink = row.get(ENT_TP_LINK);
		
		String entTaskCode = row.get(ENT_TASK_CODE);
		String entTaskEnvName = row.get(ENT_TASK_ENV_NAME);
		
		String serviceProfileId = row.get(SERV_PROF_ID);
		String servId = row.get(SERV_ID);
		String servName = row.get(SERV_NAME);

		ProfileGroupBean pgb = null;
		EntitlementBean entBean = null;
		TaskBean taskBean = null;
		ServiceAttributeBean sab = null;

		// The first non-empty id column decides the row kind: PG_ID before ENT_ID before SERV_ID,
		// and a row with none of them is ignored. A profile group row needs numbers in PG_ROOT,
		// PG_TYPE and PG_COND, and an empty PG_PARENT becomes null. For example, "" gives parent
		// null, so treeExploration treats that node as a data root.
		if (pgID != null && !pgID.equals("")) {
			pgb = new ProfileGroupBean(
					Long.parseLong(pgID), 
					pgName, 
					Long.parseLong(pgRoot), 
					pgParent.equals("") ? null : Long.parseLong(pgParent),
					Long.parseLong(pgType),
					Long.parseLong(pgCond), 
					pgProf.equals("") ? null : Long.parseLong(pgProf),
					pgAttr.equals("") ? null : Long.parseLong(pgAttr),
					servName.equals("") ? null : servName,
					pgValue.equals("") ? null : pgValue	);
			
			dataCnt.addPgb(pgb);
		} else if (entId != null && !entId.equals("")) {
			entBean = new EntitlementBean();
			entBean.setId(Long.parseLong(entId));
			entBean.setName(entName);
			entBean.setType(Long.parseLong(entIntType));			 
			entBean.setApplication_name(entAppName);
			entBean.setFunctionalityType_name(entProfTypeName);
			
			taskBean = new TaskBean();
			taskBean.setCode(entTaskCode);
			taskBean.setEnvironment_name(entTaskEnvName);
			
			// ENT_TP_LINK equal to DIR in any letter case files the entitlement as direct; any
			// other text sends it down the group-tree path.
			dataCnt.addEntTaks(entBean,taskBean,entTpLink.equalsIgnoreCase("DIR") ? true : false);
		} else if (servId != null && !servId.equals("")) {
			sab = new ServiceAttributeBean();
			sab.setId(Long.parseLong(servId));
			sab.setName(servName);
			// SERV_PROF_ID is stored in attr1 and later parsed as the id of a data entitlement.
			sab.setAttr1(serviceProfileId);
			
			// Keyed by SERV_ID, which is the id that profile group rows give in PG_ATTR.
			dataCnt.addServAttr(Long.parseLong(servId), sab);
		}		
	}

	@Override
	protected void beforeBatch(Long operation, String file, XlsUtil xlsUtil) throws Exception {
		
	}
	@Override
	protected int getTotalIterationNumber() {
		// One pass over the sheet is enough, since afterBatch does all database work.
		return 1;
	}
	
	/**
	 * The old root row itself is never inserted because it has no parent; its children are placed
	 * under newRoot.
	 */
	private void populateGroupHierarchy(ProfileGroupBean oldRoot, ProfileGroupBean newRoot, ProfileGroupTreeDAO dao) throws BackendException{		
		treeExploration(oldRoot, newRoot, dao);
	}

	/**
	 * Recursively copies the data subtree below the given target node; the root itself is not inserted.
	 */
	private void treeExploration(ProfileGroupBean dataNode,ProfileGroupBean targetParent, ProfileGroupTreeDAO dao) throws BackendException{
		// Only nodes with a positive parent are inserted, and each inserted node becomes the
		// target parent of its own children. Example: data root R, child A, grandchild B gives A'
		// under newRoot and B' under A'. A skipped node passes its target parent on unchanged.
		if(dataNode.getParent() != null && dataNode.getParent() > 0){			
			targetParent = insertProfileGroupBean(dataNode,targetParent, dao);
		}
		BeanList<ProfileGroupBean> childList = dataCnt.getChild(dataNode);
		for(ProfileGroupBean childNode : childList){
			treeExploration(childNode, targetParent, dao);
		}		
	}
	
	private ProfileGroupBean insertProfileGroupBean(ProfileGroupBean dataNode,ProfileGroupBean targetParent, ProfileGroupTreeDAO dao) throws BackendException{
		//Create 
		ProfileGroupBean pgb = new ProfileGroupBean();
		// Root and parent come from the target tree, so data ids are not reused; only type and
		// condition are copied from the data node.
		pgb.setRoot(targetParent.getRoot());
		pgb.setParent(targetParent.getId());
		pgb.setType(dataNode.getType());
		pgb.setCondition(dataNode.getCondition());

		//Checks
		if(dataNode.getEntitlement_id() != null && dataNode.getEntitlement_id() > 0l){			
			EntitlementBean dataEnt = dataCnt.getEntById(dataNode.getEntitlement_id());
			for(Long id : targetEnt.keySet()){
				EntitlementBean tgEnt = targetEnt.get(id);
				if(checkEntitlements(tgEnt, dataEnt)){
					pgb.setEntitlement_id(tgEnt.getId());					
					break;
				}
			}
			if(pgb.getEntitlement_id() == null){
				throw new DBMSException(721, "Entitlement not found: " + dataEnt.getFunctionalityType_name() + "/" + dataEnt.getName() +  " [" + dataEnt.getApplication_name() + "]");
			}
		}
		
		// A target attribute matches when its name is equal and its entitlement matches the data
		// attribute's entitlement (found through attr1). Only nodes of type 1 take the target
		// attribute's value. The new bean gets no value otherwise.
		if (dataNode.getServiceAttribute_id() != null) {
			ServiceAttributeBean dataSab = dataCnt.getsAttrList().get(dataNode.getServiceAttribute_id());
			boolean atLeastOne = false;
			for (Long targetAttrID : targetSrv.keySet()) {
				ServiceAttributeBean targetSaB = targetSrv.get(targetAttrID);
				if (targetSaB.getName().equals(dataSab.getName())) {
					if (checkEntitlements(dataCnt.getEntById(Long.parseLong(dataSab.getAttr1())), targetEnt.get(targetSaB.getEntitlement_id()))) {
						pgb.setServiceAttribute_id(targetAttrID);
						if (dataNode.getType().intValue() == 1) {
							pgb.setValue(targetSaB.getValue());
						}
						atLeastOne = true;
						break;
					}
				}
			}
			if (!atLeastOne) {
				throw new DBMSException(721, "ServiceAttributeBean not found: " +
						dataSab.getName() + " Data Ent ID:" + dataSab.getAttr1());
			}
		}
		// The bean returned by createEntity is the one whose id treeExploration uses as parent for
		// this node's children.
		pgb = dao.createEntity(pgb);
			
		return pgb;
	}
	
	/**
	 * Compares entitlements by content: name, type, application name and functionality type name.
	 * For each of the two names, both must be null or both equal. A null on either side gives
	 * false. Example: ("X", 2, null, "T") against ("X", 2, "App", "T") fails at the application
	 * check.
	 */
	private static boolean checkEntitlements(EntitlementBean ent1, EntitlementBean ent2){
		if(ent1 != null && ent2 != null){
			if(!ent1.getName().equals(ent2.getName())){
				return false;
			}
			if(ent1.getType() != ent2.getType()){
				return false;
			}
			if(ent1.getApplication_name() == null && ent2.getApplication_name() != null){
				return false;
			} 
			if(ent2.getApplication_name() == null && ent1.getApplication_name() != null){
				return false;
			} 
			if(ent1.getApplication_name() != null && !ent1.getApplication_name().equals(ent2.getApplication_name())){
				return false;
			} 
			if(ent1.getFunctionalityType_name() != null && ent2.getFunctionalityType_name() == null){
				return false;
			} 
			if(ent2.getFunctionalityType_name() != null && ent1.getFunctionalityType_name() == null){
				return false;
			} 
			if(ent1.getFunctionalityType_name() != null && !ent1.getFunctionalityType_name().equals(ent2.getFunctionalityType_name())){
				return false;
			}
			return true;
		} else{
			return false;
		}
	}


	/**
	 * After batch actions
	 * 
	 * @throws BackendException
	 */
	@Override
	protected void afterBatch() throws BackendException {
		logger.debug("");
		logger.debug("COUNT:");
		// Counts of what processRow collected, logged before any database work.
		logger.debug("PG: " + dataCnt.size());
		logger.debug("ENT: " + dataCnt.getAllEntitlementsId().size());
		logger.debug("ENT-TASK: " + dataCnt.getEntTaskMapping().size());
		logger.debug("SATTR: " + dataCnt.getsAttrList().size());
		
		ProfileGroupTreeDAO dao = null;
		// This local shadows the field of the same name, so the map is reached through
		// this.targetEnt. The local keeps the last entitlement handled for the error log below.
		EntitlementBean targetEnt = null;
		
		try {
			dao = new ProfileGroupTreeDAO(logger);
			dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
			
			for(Long entBeanId : dataCnt.getAllEntitlementsId()) {
				EntitlementBean dataEnt = dataCnt.getEntById(entBeanId);
				
				// Type 0 entitlements get no target lookup, so they never enter this.targetEnt and
				// cannot be matched later.
				if(dataEnt.getType() != null && dataEnt.getType() == 0){
					continue;
				}

				targetEnt = new EntitlementBean();
				targetEnt.setName(dataEnt.getName());								 
				targetEnt.setType(dataEnt.getType().equals("") ? null : dataEnt.getType());			 
				// Empty application and functionality names become null before the lookup.
				targetEnt.setApplication_name(dataEnt.getApplication_name().equals("") ? null : dataEnt.getApplication_name());
				targetEnt.setFunctionalityType_name(dataEnt.getFunctionalityType_name().equals("") ? null : dataEnt.getFunctionalityType_name());
				// The bean returned by checkAB replaces the probe and supplies the id used as map
				// key.
				targetEnt = (EntitlementBean)dao.checkAB(targetEnt, true);
				//create hash <id,ab>
				this.targetEnt.put(targetEnt.getId(), targetEnt);

				ArrayList<TaskBean> taskList = dataCnt.getTaskByEntId(entBeanId);

				for (TaskBean tB : taskList) {
					// Null tasks and codes already in targetTaskHM skip checkAB.
					if (tB == null || targetTaskHM.containsKey(tB.getCode())) {
						continue;
					}
					TaskBean targetTaskBean = new TaskBean();
					targetTaskBean.setCode(tB.getCode());
					targetTaskBean.setEnvironment_name(tB.getEnvironment_name());					
					targetTaskBean = (TaskBean)dao.checkAB(targetTaskBean, true);
					
					targetTaskHM.put(targetTaskBean.getCode(), targetTaskBean);
				}
			}
			
			// Direct entitlements are resolved the same way, without the type 0 skip, into
			// targetEntDirect. Their tasks share targetTaskHM with the loop above.
			for(Long entBeanId : dataCnt.getAllEntitlementsDirectId()) {
				EntitlementBean dataEnt = dataCnt.getEntDirectById(entBeanId);

				targetEnt = new EntitlementBean();
				targetEnt.setName(dataEnt.getName());								 
				targetEnt.setType(dataEnt.getType().equals("") ? null : dataEnt.getType());			 
				targetEnt.setApplication_name(dataEnt.getApplication_name().equals("") ? null : dataEnt.getApplication_name());
				targetEnt.setFunctionalityType_name(dataEnt.getFunctionalityType_name().equals("") ? null : dataEnt.getFunctionalityType_name());
				targetEnt = (EntitlementBean)dao.checkAB(targetEnt, true);
				targetEntDirect.put(targetEnt.getId(), targetEnt);

				ArrayList<TaskBean> taskList = dataCnt.getTaskByEntDirectId(entBeanId);

				for (TaskBean tB : taskList) {
					if (tB == null || targetTaskHM.containsKey(tB.getCode())) {
						continue;
					}
					TaskBean targetTaskBean = new TaskBean();
					targetTaskBean.setCode(tB.getCode());
					targetTaskBean.setEnvironment_name(tB.getEnvironment_name());					
					targetTaskBean = (TaskBean)dao.checkAB(targetTaskBean, true);
					
					targetTaskHM.put(targetTaskBean.getCode(), targetTaskBean);
				}
			}

			for (ServiceAttributeBean sab: dataCnt.getsAttrList().values()) {
				ServiceAttributeBean targetServAttrBean;

				targetServAttrBean = new ServiceAttributeBean();
				targetServAttrBean.setName(sab.getName());
				
				// attr1 holds the data entitlement id given in SERV_PROF_ID.
				EntitlementBean dataEntSrv = dataCnt.getEntById(Long.parseLong(sab.getAttr1()));
				
				boolean found = false;
				// The loop does not break, so when several target entitlements match, the last one
				// in iteration order wins. With no match, code 721 is thrown.
				for (Long eID : this.targetEnt.keySet()) {
					targetEnt = this.targetEnt.get(eID);
					if (checkEntitlements(targetEnt, dataEntSrv)) {
						targetServAttrBean.setEntitlement_id(targetEnt.getId());
						found = true;
					}
				}
				if (!found) {
					throw new DBMSException(721, "ServiceAttributeBean not found: " +
							sab.getName() + " Data Ent ID:" + sab.getAttr1());					
				}
				// The entitlement id is saved before checkAB and set again on the returned bean,
				// since insertProfileGroupBean relies on it.
				Long tmp = targetServAttrBean.getEntitlement_id();
				targetServAttrBean = (ServiceAttributeBean)dao.checkAB(targetServAttrBean, true);
				targetServAttrBean.setEntitlement_id(tmp);
				
				targetSrv.put(targetServAttrBean.getId(), targetServAttrBean);
			}
			
			// Runs only after every target map is filled. For a GROUP entitlement with a data
			// root, each of its tasks gets its own new root profile group, carrying the data
			// root's condition and value, and its own copy of the tree. For example, two tasks
			// give two copies.
			for (Long entitlementDataId : dataCnt.getAllEntitlementsId()) {
				for (TaskBean taskData : dataCnt.getTaskByEntId(entitlementDataId)) {
					EntitlementBean entitlementData = dataCnt.getEntById(entitlementDataId);
					if (entitlementData.getType() == EntitlementType.GROUP.getCode()) {
						ProfileGroupBean rootData = dataCnt.getProfileGroupRoot(entitlementData);
						if(rootData !=null){
							EnvironmentBean envBean = new EnvironmentBean();
							envBean.setName(taskData.getEnvironment_name());
							ProfileGroupBean newRootPgBean = dao.createProfileGroup(taskData, envBean, rootData.getCondition(),rootData.getValue());
							populateGroupHierarchy(rootData, newRootPgBean, dao);
						}
					}
				}				
				// commit and clear the session after each entitlement
				dao.commit();
				dao.getCntSQL().cmdHome.getSession().clear();
			}
			
			for (Long entitlementDataId : dataCnt.getAllEntitlementsDirectId()) {

				EntitlementBean entitlementData = dataCnt.getEntDirectById(entitlementDataId);
				// Reset so that an entitlement with no match does not reuse the previous one. When
				// several match, the last one in targetEntDirect wins.
				targetEnt = null;

				for (EntitlementBean dirEnt : targetEntDirect.values()) {
					if (checkEntitlements(dirEnt, entitlementData)) {
						targetEnt = dirEnt;
					}
				}
				
				for (TaskBean taskData : dataCnt.getTaskByEntDirectId(entitlementDataId)) {

					// A TaskDAO is built for each task and handed the batch dao. The one-entry
					// list attaches just the matched target entitlement to that task and
					// environment.
					TaskDAO taskDAO = new TaskDAO(logger);
					taskDAO.setDAO(dao);
					EnvironmentBean envBean = new EnvironmentBean();
					envBean.setName(taskData.getEnvironment_name());
					BeanList<EntitlementBean> permList = new BeanList<EntitlementBean>();
					permList.add(targetEnt);
					taskDAO.addProfile(permList, taskData, envBean, false);
				}		
				// commit and clear the session after each entitlement
				dao.commit();
				dao.getCntSQL().cmdHome.getSession().clear();
			}
				
			// Final commit and session clear after both loops.
			dao.commit();
			
			dao.getCntSQL().cmdHome.getSession().clear();

		} catch (BackendException e) {
			// Logs the last entitlement handled to help locate the failing row, then rethrows.
			if (targetEnt != null) {
				logger.debug(targetEnt.getName() + " - " + targetEnt.getApplication_name() + " - " + targetEnt.getFunctionalityType_name());
			}
			throw e;
		} finally {
			if (dao != null) {
				// Runs on success and on failure. Work already committed above stays; only work
				// after the last commit is undone.
				dao.rollback(true);
			}
		}
		
		
		// Reached only when no exception escaped the block above.
		super.afterBatch();		
	}
}
