/*
 * Loads spreadsheet rows that attach profiling to activities. Each row is resolved to an existing
 * task by environment and activity code. Then, depending on its type, parent and root columns, the
 * row either profiles the task directly with a permission or adds a node to the profile-group
 * tree: a group, sub-group, permission link, right or right value. doWork walks the packet and
 * calls attemptInsert up to three times per row. Each attempt opens its own ProfileGroupTreeDAO
 * connection, commits once at the end and closes the connection in finally. The
 * exceptionErrorString field carries the row's failure text from attemptInsert back to doWork,
 * which records it only after the third failure.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.BusinessActivityMappingBLDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.profilemanager.common.bean.ServiceAttributeBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.profilemanager.common.enumerations.ProfileGroupType;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.backend.dao.risk.ProfileGroupTreeDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.ProfileGroupBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

public class BusinessActivityMappingBLMicroEngine extends BulkLoadMicroEngine {

    /**
     * Failure text for the current row. doWork clears it before the first attempt, and
     * attemptInsert sets it only while it is still null, so the text from the first failed attempt
     * is the one reported.
     */
    private String exceptionErrorString;
    
    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {
        
        BulkLoadPacket iuPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = iuPacket.getErrorMessages();

        // Database user under which each attempt opens its connection.
        String dbUser = (String) properties.get(JobKey.DBUSER.getValue());
        
        for (int i = 0; i < packet.getSize(); i++) {
            
            BulkRow row = (BulkRow)packet.getElement(i);
            
            // Reset once per row, not once per attempt, so later retries keep the message set by
            // the earliest failure.
            this.exceptionErrorString = null;

            // Each row is attempted up to three times before reporting the error
            try{
                BusinessActivityMappingBLMicroEngine.this.attemptInsert(row, errorMessages, dbUser);
            } catch (Exception e){
                try {
                    BusinessActivityMappingBLMicroEngine.this.attemptInsert(row, errorMessages, dbUser);
                } catch (Exception ex){
                    try {
                        BusinessActivityMappingBLMicroEngine.this.attemptInsert(row, errorMessages, dbUser);
                    } catch (Exception exx) {
                        logger.error(exx);
                        // doWork itself adds a message for the row only here, after all three
                        // attempts have thrown.
                        errorMessages.addMessage(this.exceptionErrorString, row.getRowNumber());
                    } 
                } 
            }
        }

        return errorMessages;
    }

    /**
     * One attempt for one row inside a single connection. The first matching branch wins. No type
     * and no root means direct task profiling. Group without a parent makes a top-level profile
     * group, and Group with a parent makes a sub-group. Permission links an entitlement to a named
     * group. Right adds a right node under a group, and Right value adds a value under a right
     * node. Any Throwable is wrapped in an Exception so the retry loop in doWork sees it.
     */
    private void attemptInsert(BulkRow row, ErrorMessages errorMessages, String dbUser) throws Exception {
        
        String activityName = null;

        String environment = null;
        String activityCode = null;

        environment = (String) row.get(BusinessActivityMappingBLDispatcher.ENVIRONMENT);
        activityCode = (String) row.get(BusinessActivityMappingBLDispatcher.ACTIVITY_CODE);
        String root = (String) row.get(BusinessActivityMappingBLDispatcher.ROOT);
        // COND maps to 1 only for the exact, case-sensitive text AND; null or any other text gives
        // 0. Example: AND gives 1L, And gives 0L.
        Long cond = row.get(BusinessActivityMappingBLDispatcher.COND) != null && ((String) row.get(BusinessActivityMappingBLDispatcher.COND)).equals("AND") ? 1L : 0;
        String name = (String) row.get(BusinessActivityMappingBLDispatcher.ENT_REF);
        String parent = (String) row.get(BusinessActivityMappingBLDispatcher.ENT_PARENT_REF);
        String type = (String) row.get(BusinessActivityMappingBLDispatcher.TYPE);
        String entPerm = (String) row.get(BusinessActivityMappingBLDispatcher.PERMISSION);
        String entPermApp = (String) row.get(BusinessActivityMappingBLDispatcher.PERMISSION_APP);
        String entPermType = (String) row.get(BusinessActivityMappingBLDispatcher.PERMISSION_TYPE);
        String entRight = (String) row.get(BusinessActivityMappingBLDispatcher.RIGHT);
        String entRightValue = (String) row.get(BusinessActivityMappingBLDispatcher.RIGHT_VALUE);
        
        ProfileGroupTreeDAO dao = new ProfileGroupTreeDAO(logger);
        try {
            dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName()); 
            
            // The task is resolved before branching, so this lookup runs for every row type,
            // including rows that only touch the tree.
            TaskBean taskBean = checkActivity(environment, activityCode, dao);
            
            // Environment built from the task's own id and name; only the top-level group branch
            // passes it on.
            EnvironmentBean envBean = new EnvironmentBean();
            envBean.setId(taskBean.getEnvironment_id());
            envBean.setName(taskBean.getEnvironment_name());
            
            // Direct profiling needs both type and root to be empty, where null and the empty
            // string count the same.
            if ((type == null || type.equalsIgnoreCase("")) && (root == null || root.equals(""))) {
                //Caso "Profiling diretto dell'Activity"
                directTaskProfile(taskBean, entPerm, entPermApp, entPermType, dao);
            } else if (type.equalsIgnoreCase("Group") && (parent == null || parent.equals(""))) {
                //Caso "Create a Profile Group"
                if (isAlreadyPResent(name, dao)) {
                    // Returning inside try skips the commit, but finally still closes the
                    // connection. An existing group name is left as it is, so reloading the same
                    // sheet does not create it twice.
                    return;
                }

                dao.createProfileGroup(taskBean, envBean, cond, null, name);
            } else if (type.equalsIgnoreCase("Group") && parent != null && !parent.equals("")) {
                //Caso "Create a sub-group within a profile group or tree"
                if (isAlreadyPResent(name, dao)) {
                    return;
                }
                
                ProfileGroupBean pgb = new ProfileGroupBean();
                pgb.setCondition(cond);
                // The parent lookup carries both the parent name and the id of the root named in
                // the row.
                pgb.setParent(checkParent(parent, root, dao).getId());
                pgb.setType(ProfileGroupType.GROUP.getValue());

                dao.createEntity((com.jaldefen.rpd.common.bean.AbstractBean)pgb, name);
            } else if (type.equalsIgnoreCase("Permission") && parent != null && !parent.equals("")) {
                //Caso "Associate a new permission to a group or tree"
                ProfileGroupBean parentBean = new ProfileGroupBean();
                parentBean.setName(parent);
                // Unlike the sub-group, right and right value branches, the parent here is looked
                // up by name alone, with no root.
                parentBean = (ProfileGroupBean) dao.checkAB(parentBean, true);

                EntitlementBean permissionBean = checkPermission(entPerm, entPermApp, entPermType, dao);

                BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
                bl.add(permissionBean);
                
                dao.addProfile(parentBean, bl, cond, name);
            } else if (type.equalsIgnoreCase("Right") && parent != null && !parent.equals("")) {
                //Caso "Create a Right related to a Permission under a Group or a Right considering that the parenting has to respect a (reachable) branching of the profiling tree"
                AbstractBean[] l = checkRight(entRight, parent, root, dao);

                ServiceAttributeBean sab = (ServiceAttributeBean) l[0];
                ProfileGroupBean parentBean = (ProfileGroupBean) l[1];

                ProfileGroupBean servicePGBean = new ProfileGroupBean();
                servicePGBean.setParent(parentBean.getId());
                servicePGBean.setType(ProfileGroupType.RIGHT.getValue());
                servicePGBean.setServiceAttribute_id(sab.getId());
                servicePGBean.setCondition(cond);

                dao.createEntity((com.jaldefen.rpd.common.bean.AbstractBean)servicePGBean, name);
            } else if (type.equalsIgnoreCase("Right value") && parent != null && !parent.equals("")) {
                //Caso "Create a RightValue related to a Right under a Group or a Right considering that the parenting has to respect a (reachable) broancing of the profiling tree"
                ProfileGroupBean parentBean = checkParent(parent, root, dao);
                // A right value may only sit under a RIGHT node. It reuses that node's service
                // attribute id, so the value and its right refer to the same attribute.
                if (parentBean.getType().longValue() != ProfileGroupType.RIGHT.getValue()) {
                    //Parent invalido
                    errorMessages.addMessage("ProfileGroupType RIGHT expected as Parent", row.getRowNumber());
                    // Throwing after adding the message fails this attempt, so doWork runs the row
                    // again.
                    throw new DBMSException(325);
                }
                
                ProfileGroupBean valPGBean = new ProfileGroupBean();
                valPGBean.setParent(parentBean.getId());
                valPGBean.setType(ProfileGroupType.RIGHT_VALUE.getValue());
                valPGBean.setServiceAttribute_id(parentBean.getServiceAttribute_id());
                valPGBean.setValue(entRightValue);

                dao.createEntity((com.jaldefen.rpd.common.bean.AbstractBean) valPGBean, name);
            } else {
                //Caso Invalido o di default
                errorMessages.addMessage("Invalid XLS input data at line: " + row.getRowNumber(), row.getRowNumber() );
            }
            
            // Single commit for the whole attempt; whatever the chosen branch wrote becomes
            // durable only here.
            dao.commit();
        
        } catch (Throwable e){
            
            // Keeps a message already set earlier and otherwise names the activity code of the
            // row.
            if (this.exceptionErrorString == null){
                this.exceptionErrorString = "Error processing Activity ["+activityCode+"].";
            }
            
            throw new Exception(e);
            
        } finally {
            // Runs on every outcome, so each retry starts with a fresh connection.
            dao.closeConnection();
        }
    }

    /**
     * Counts as absent when the looked-up bean has a null, zero or negative id.
     */
    private boolean isAlreadyPResent(String groupName, ProfileGroupTreeDAO dao) throws BackendException {
        ProfileGroupBean checkPG = new ProfileGroupBean();
        checkPG.setName(groupName);
        
        checkPG = (ProfileGroupBean) dao.checkAB(checkPG, false);

        if (checkPG.getId() != null && checkPG.getId() > 0L) {
            return true;
        }
        return false;
    }

    /**
     * The right is searched by name under the entitlement id of the resolved parent group. Both
     * beans are returned so the caller can build the right node from them.
     */
    private AbstractBean[] checkRight(String entRight, String parent, String root, ProfileGroupTreeDAO dao) throws BackendException {
        ProfileGroupBean pgb = checkParent(parent, root, dao);
        ServiceAttributeBean sab = new ServiceAttributeBean();
        sab.setEntitlement_id(pgb.getEntitlement_id());
        sab.setName(entRight);
        sab = (ServiceAttributeBean) dao.checkAB(sab,true);
        AbstractBean[] res = new AbstractBean[2];
        res[0] = sab;
        res[1] = pgb;
        return res;
    }

    /**
     * Resolves the root group by name first, then searches for the parent by name together with
     * that root's id.
     */
    private ProfileGroupBean checkParent(String parentName, String root, ProfileGroupTreeDAO dao) throws BackendException {
        ProfileGroupBean rootBean = new ProfileGroupBean();
        rootBean.setName(root);
        rootBean = (ProfileGroupBean) dao.checkAB(rootBean,true);

        ProfileGroupBean parentBean = new ProfileGroupBean();
        parentBean.setName(parentName);
        parentBean.setRoot(rootBean.getId());
        parentBean = (ProfileGroupBean) dao.checkAB(parentBean, true);
        return parentBean;
    }

    /**
     * TaskDAO is handed the already connected dao through setDAO instead of calling setConnection
     * itself. The environment passed carries only the task's environment name, and the permission
     * list holds a single entitlement.
     */
    private void directTaskProfile(TaskBean taskBean, String entPerm, String entPermApp, String entPermType, ProfileGroupTreeDAO dao) throws BackendException {
        EntitlementBean entBean = checkPermission(entPerm, entPermApp, entPermType, dao);

        TaskDAO taskDAO = new TaskDAO(logger);
        taskDAO.setDAO(dao);
        EnvironmentBean envBean = new EnvironmentBean();
        envBean.setName(taskBean.getEnvironment_name());

        BeanList<EntitlementBean> permList = new BeanList<EntitlementBean>();
        permList.add(entBean);

        taskDAO.addProfile(permList, taskBean, envBean, false);
    }

    /**
     * The environment is checked by name, then the task is matched by activity code together with
     * the environment name.
     */
    private TaskBean checkActivity(String environment, String activityCode, ProfileGroupTreeDAO dao) throws BackendException {
        EnvironmentBean envBean = new EnvironmentBean();
        envBean.setName(environment);
        envBean = (EnvironmentBean) dao.checkAB(envBean, true);
        
        TaskBean taskBean = new TaskBean();

        taskBean.setCode(activityCode);
        taskBean.setEnvironment_name(environment);

        taskBean = (TaskBean) dao.checkAB(taskBean, true);
        return taskBean;
    }

    /**
     * The entitlement is matched by name, application name and functionality type, with its type
     * fixed to PERMISSION.
     */
    private EntitlementBean checkPermission(String entPerm, String entPermApp, String entPermType, ProfileGroupTreeDAO dao)
            throws BackendException {
        EntitlementBean entBean = new EntitlementBean();
        entBean.setName(entPerm);
        entBean.setApplication_name(entPermApp);
        entBean.setType(EntitlementType.PERMISSION.getCode());
        entBean.setFunctionalityType_name(entPermType);
        
        entBean = (EntitlementBean) dao.checkAB(entBean, true);
        return entBean;
    }

}
