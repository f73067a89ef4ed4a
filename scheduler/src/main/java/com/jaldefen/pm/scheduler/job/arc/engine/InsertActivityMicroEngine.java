/*
 * doWork chooses the pass once per packet: if the job properties contain the dependency-packet
 * key, every row goes to secondLoop, otherwise to firstLoop. Each loop method checks the row's
 * code and name, calls its attempt method up to three times, and records exceptionErrorString only
 * when the third attempt also throws. Each attempt opens a TaskDAO connection under the user held
 * in dbUser, resolves the environment, works on the activity, commits, and closes the connection
 * in finally. Lookup failures in the first pass end the attempt with no message. The second pass
 * reports them as row messages, also without retrying.
 */
package com.jaldefen.pm.scheduler.job.arc.engine;

import com.jaldefen.job.client.JobKey;
import com.jaldefen.job.performance.Packet;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.arc.dispatcher.InsertActivityDispatcher;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadMicroEngine;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadPacket;
import com.jaldefen.pm.scheduler.job.performance.util.ErrorMessages;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.TaskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.internal.BulkRow;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.Properties;

/**
 * Bulk-load engine for activities, run in two passes. The first creates or updates each activity,
 * parking it under a "-undefined-" placeholder when its parent is not found yet. The dependency
 * pass then moves each activity under its real parent and removes the placeholder once it is empty.
 */
public class InsertActivityMicroEngine extends BulkLoadMicroEngine {

    /**
     * Set by doWork from the job properties and read by both passes, so doWork must run before
     * firstLoop or secondLoop.
     */
    private String dbUser;
    /**
     * Failure text for the current row, cleared once per row and set by the attempt methods only
     * while still null.
     */
    private String exceptionErrorString;

    @Override
    public ErrorMessages doWork(Properties properties, Packet packet) throws Exception {

        BulkLoadPacket blPacket = (BulkLoadPacket) packet;
        ErrorMessages errorMessages = blPacket.getErrorMessages();

        dbUser = (String) properties.get(JobKey.DBUSER.getValue());

        // Only the presence of the key matters; any value selects the dependency pass for the
        // whole packet.
        boolean dependencyPacket = properties.containsKey(JobKey.IS_DEPENDENCY_PACKET.getValue());

        for (int i = 0; i < packet.getSize(); i++){

            BulkRow row = (BulkRow)packet.getElement(i);

            if (!dependencyPacket){

                this.firstLoop(row, errorMessages);

            } else { 
                this.secondLoop(row, errorMessages);
            }

        }
        return errorMessages;    
    }

    private void firstLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {

        String activityName = null;

        String activityCode = null;

        String environment = null;
        String description = null;
        String parentCode = null;

        activityCode = (String) row.get(InsertActivityDispatcher.ACTIVITY_CODE);
        activityName = (String) row.get(InsertActivityDispatcher.ACTIVITY_NAME);

        // Rows without a name or code are skipped here with no message; the dependency pass
        // reports the same rows as errors.
        if (activityName == null || activityName.equals("")){
            return;
        }

        if (activityCode == null || activityCode.equals("")){
            return;
        }

        // Reset once per row, so retries keep the first failure's message.
        this.exceptionErrorString = null;

        // Each row is attempted up to three times before reporting the error
        try{
            this.attemptFirstLoop(row, errorMessages, dbUser);
        } catch (Exception e){
            try {
                this.attemptFirstLoop(row, errorMessages, dbUser);
            } catch (Exception ex){
                try {
                    this.attemptFirstLoop(row, errorMessages, dbUser);	
                } catch (Exception exx) {
                    // Reached only after three failed attempts; the message is whatever the
                    // attempts left in exceptionErrorString.
                    errorMessages.addMessage(this.exceptionErrorString, row.getRowNumber());
                } 
            } 
        }
    }

    @SuppressWarnings("deprecation")
    private void attemptFirstLoop(BulkRow row, ErrorMessages errorMessages, String dbUser) throws Exception {
        String activityName = null;

        String activityCode = null;

        String environment = null;
        String description = null;
        String parentCode = null;
        TaskDAO taskDao = null;

        activityCode = (String) row.get(InsertActivityDispatcher.ACTIVITY_CODE);
        activityName = (String) row.get(InsertActivityDispatcher.ACTIVITY_NAME);
        environment = (String) row.get(InsertActivityDispatcher.ENVIRONMENT);
        description = (String) row.get(InsertActivityDispatcher.DESCRIPTION);
        parentCode = (String) row.get(InsertActivityDispatcher.PARENT_CODE);

        try{
            taskDao = new TaskDAO(logger);
            taskDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

            //recupera l'environment se esiste
            EnvironmentDAO envDao = new EnvironmentDAO(logger);
            envDao.setDAO(taskDao);

            EnvironmentBean envBean = new EnvironmentBean();
            // An empty or missing environment column selects the environment flagged as working
            // instead of one matched by name.
            if (environment != null && !environment.equals("")){
                envBean.setName(environment);
            } else {
                envBean.setWorking(1L);
            }

            try{
                // A failing or empty lookup ends the attempt by returning normally, so the row is
                // neither retried nor reported.
                envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
            } catch (Exception e){
                return;
            }
            if (envBean.getId() == null || envBean.getId() < 1L) {
                return;
            }

            //cerca l'activity
            TaskBean activity = new TaskBean();
            activity.setEnvironment_id(envBean.getId());
            // The activity is matched by code within the environment; a found id means update, and
            // no id means insert.
            activity.setCode(activityCode);

            try{
                activity = (TaskBean) taskDao.checkAB(activity, false);
            } catch (Exception e){
                return;
            }

            //controlla l'esistenza del parent
            TaskBean root = null;
            TaskBean rootParentActivity = new TaskBean();
            // With no parent code, the parent is the task with id 1 in that environment, which
            // also serves as the tree root.
            if (parentCode != null && !parentCode.equals("")){
                rootParentActivity.setCode(parentCode);    
            } else {
                rootParentActivity.setId(1L);
            }

            rootParentActivity.setEnvironment_id(envBean.getId());

            // Not wrapped like the lookups above, so an exception here fails the attempt and leads
            // to a retry.
            rootParentActivity = (TaskBean) taskDao.checkAB(rootParentActivity, false);

            // Example: a row whose parent code P9 is not loaded yet. The lookup finds nothing, so
            // the activity is placed under -undefined-, which sits under the root task with id 1.
            // The placeholder is created only when the lookup by name and code finds none, so one
            // left by an earlier row is reused.
            if (rootParentActivity.getId() == null || rootParentActivity.getId() < 1){
                //inserisci activity -undefined-

                //prendi la root description
                root = new TaskBean();
                root.setId(1L);
                root.setEnvironment_id(envBean.getId());
                root = (TaskBean) taskDao.checkAB(root, false);

                rootParentActivity.setName("-undefined-");
                rootParentActivity.setCode("-undefined-");
                rootParentActivity.setEnvironment_id(envBean.getId());
                rootParentActivity = (TaskBean) taskDao.checkAB(rootParentActivity, false);
                if (rootParentActivity.getId() == null || rootParentActivity.getId() < 1){
                    //Insert new activity
                    try {
                        rootParentActivity = taskDao.insertTask(rootParentActivity, root, envBean, null);
                    } catch (Exception e) {
                        logger.error(e);
                        this.exceptionErrorString = "Error inserting Activity [ -undefined- ].";
                        throw e;
                    }
                }
            }

            // Name and description from the row overwrite the stored values when the activity
            // already exists.
            activity.setName(activityName);
            activity.setDescription(description);
            //Inserisci la nuova activity
            if (activity.getId() != null && activity.getId() > 0){
                //Aggiorna
                try{
                    // The update also places the activity under rootParentActivity, which may be
                    // the placeholder.
                    taskDao.updateTask(activity, rootParentActivity, envBean);
                    taskDao.commit();  
                } catch (Exception e){
                    logger.error(e);
                    this.exceptionErrorString = "Error updating Activity ["+activityName+"].";
                    throw e;
                }
            } else {
                //Nuovo inserimento
                try{
                    taskDao.insertTask(activity, rootParentActivity, envBean, null);  
                    taskDao.commit();
                } catch (Exception e){
                    logger.error(e);
                    this.exceptionErrorString = "Error inserting Activity [" + activityName + "].";
                    throw e;
                } 
            }
        } catch (Exception e) {
            // Falls back to a generic insert message when no inner step set one.
            if (this.exceptionErrorString == null){
                this.exceptionErrorString =  "Error inserting Activity [" + activityName + "].";
            }
            logger.error(e);
            throw e;
        } finally {
            // closeConnection errors are only logged, so they never replace the exception already
            // being thrown.
            try{
                taskDao.closeConnection();
            } catch (Exception e){
                logger.error(e);
            }
        }
    }

    /**
     * Positioning pass. Here a missing name or code is reported as a row error, and the row is not
     * attempted.
     */
    private void secondLoop(BulkRow row, ErrorMessages errorMessages) throws BackendException {

        //Posizionamento activity
        String activityName = null;
        String activityCode = null;

        activityName = (String) row.get(InsertActivityDispatcher.ACTIVITY_NAME);
        activityCode = (String) row.get(InsertActivityDispatcher.ACTIVITY_CODE);

        if (activityName == null || activityName.equals("")){
            errorMessages.addMessage("Activity name missing.", row.getRowNumber());
            return;
        }

        if (activityCode == null || activityCode.equals("")){
            errorMessages.addMessage("Activity code missing.", row.getRowNumber());
            return;
        }

        this.exceptionErrorString = null;

        // Each row is attempted up to three times before reporting the error
        try{
            this.attemptSecondLoop(row, errorMessages, dbUser);
        } catch (Exception e){
            try {
                this.attemptSecondLoop(row, errorMessages, dbUser);
            } catch (Exception ex){
                try {
                    this.attemptSecondLoop(row, errorMessages, dbUser);
                } catch (Exception exx) {
                    errorMessages.addMessage(this.exceptionErrorString, row.getRowNumber());
                } 
            } 
        }
    }

    private void attemptSecondLoop(BulkRow row, ErrorMessages errorMessages, String dbUser) throws Exception {
        String activityCode = (String) row.get(InsertActivityDispatcher.ACTIVITY_CODE);
        String activityName = (String) row.get(InsertActivityDispatcher.ACTIVITY_NAME);
        String environment = (String) row.get(InsertActivityDispatcher.ENVIRONMENT);
        String description = (String) row.get(InsertActivityDispatcher.DESCRIPTION);
        String parentCode = (String) row.get(InsertActivityDispatcher.PARENT_CODE);

        TaskDAO taskDao = null;

        try{
            taskDao = new TaskDAO(logger);
            taskDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
            //recupera l'environment se esiste
            EnvironmentDAO envDao = new EnvironmentDAO(logger);
            envDao.setDAO(taskDao);

            EnvironmentBean envBean = new EnvironmentBean();
            if (environment != null && !environment.equals("")){
                envBean.setName(environment);
            } else {
                envBean.setWorking(1L);
            }

            // From here on, lookup problems add a row message and return normally, so they are not
            // retried.
            try{
                envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
            } catch (Exception e){
                errorMessages.addMessage("Environment ["+environment+"] not unique.", row.getRowNumber());
                return;
            } 
            if (envBean.getId() == null || envBean.getId() < 1L) {
                errorMessages.addMessage("Environment ["+environment+"] not found.", row.getRowNumber());
                return;
            }

            //cerca il parent sulla tabella delle activities --> exception: non unico o non esistente
            TaskBean parent = new TaskBean();
            parent.setEnvironment_id(envBean.getId());
            //cerca parent

            if (parentCode!= null && !parentCode.equals("")){
                parent.setCode(parentCode);    
            } else {
                parent.setId(1L);
            }

            try{
                parent = (TaskBean) taskDao.checkAB(parent, false);
                if (parent.getId() == null || parent.getId() < 1L) {
                    errorMessages.addMessage("Parent Activity ["+parentCode+"] not found.", row.getRowNumber());
                    return;
                }
            } catch (Exception e){
                errorMessages.addMessage("Parent Activity ["+parentCode+"] is not unique.", row.getRowNumber());
                return;
            }

            //Controllo se Parent cercato e' uguale all'id della mia activity: non fare l'update
            TaskBean activity = new TaskBean();
            activity.setCode(activityCode);
            activity.setEnvironment_id(envBean.getId());
            try{
                activity = (TaskBean) taskDao.checkAB(activity, false);
            } catch (BackendException e){
                errorMessages.addMessage("Activity ["+activityName+"] is not unique.", row.getRowNumber());
                return;
            }

            if (activity.getId() == null || activity.getId() < 1){
                errorMessages.addMessage("Activity ["+activityName+"] not found.", row.getRowNumber());
                return;
            } else {
                // The code matches but the stored name differs, so the row is skipped rather than
                // renaming the stored activity.
                if (!activity.getName().equals(activityName)){
                    errorMessages.addMessage("An Activity with the code ["+activityCode+"] is already present with a different name. Row skipped.", row.getRowNumber());
                    return;
                }

                // Update only when the parent differs, the path is missing, or the path still
                // passes through "-undefined-". An activity already in place is not written, so
                // rerunning this pass leaves placed activities untouched.
                if (activity.getParent() == null || !activity.getParent().equals(parent.getId()) || activity.getPath() == null || activity.getPath().contains("-undefined-")){
                    //Aggiorna
                    try{
                        taskDao.updateTask(activity, parent, envBean);  
                    } catch (Exception e){
                        logger.error(e);
                        this.exceptionErrorString = "Error in Activity["+activityCode+"] hierarchy positioning.";
                        throw e;
                    } 
                }
                // Runs after every positioned row and before the commit, so removing the
                // placeholder is committed together with the row's update.
                this.deleteUndefined(errorMessages, row, envBean, taskDao);
                taskDao.commit();
            }
        } catch (Exception e) {
            if (this.exceptionErrorString == null){
                this.exceptionErrorString = "Error in Activity["+activityCode+"] hierarchy positioning.";
            }
            throw e;
        } finally {
            try{
                // Errors on close are only logged so they do not hide the exception from the
                // attempt.
                taskDao.closeConnection();
            } catch (Exception e){
                logger.error(e);
            }
        }
    }

    //Cerca i figli e cancella l'activity
    private void deleteUndefined(ErrorMessages errorMessages, BulkRow row, EnvironmentBean envBean, TaskDAO taskDao){
        // Finds the environment's placeholder by code and name and tries to delete it. Problems
        // are logged and added as row warnings but never thrown, so they do not fail the caller's
        // attempt or stop its commit.
        TaskBean free = new TaskBean();
        free.setCode("-undefined-");
        free.setName("-undefined-");
        free.setEnvironment_id(envBean.getId());  
        try{
            free = (TaskBean) taskDao.checkAB(free, false);
        } catch (BackendException e){
            logger.error(e);
            errorMessages.addMessage("Activity -undefined- is not unique.", row.getRowNumber());
            return;
        }

        //Try to find the free activity children
        if (free.getId() != null && free.getId() >= 1){
            //Find children
            try{
                BeanList bl = taskDao.findTaskChildren(free, envBean, null, null);
                // A null list, or one with at most one entry, lets the deletion go ahead; two or
                // more entries keep the placeholder.
                if (bl != null && bl.size() > 1 ){
                    //Don't remove Activity with children!!
                    return;
                }
            } catch (BackendException e){
                logger.error(e);
                errorMessages.addMessage("Warning. Error finding children for Activity -undefined-, Environment "+envBean.getName(), row.getRowNumber());
                return;
            }
            //Remove free temporary activities
            try{
                // A failed delete is only a warning; the caller still commits the row's
                // positioning.
                taskDao.deleteTask(free, envBean, false);
            } catch (BackendException e){
                logger.error(e);
                errorMessages.addMessage("Warning. Error removing Activity -undefined- for the Environment "+envBean.getName(), row.getRowNumber());
            }
        }
    }

}
