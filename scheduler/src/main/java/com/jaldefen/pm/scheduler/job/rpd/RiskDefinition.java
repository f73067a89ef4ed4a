/*
 * Runs a batch job over a spreadsheet whose rows each name a risk, its type, level, environment
 * and an activity code. For every row, processRow checks the required fields and resolves the
 * environment, using the working environment when none is named. It then looks the risk up by
 * name, inserts it if it is absent, and hands off to addTask2Risk to link the activity found by
 * code. Any failure writes "Error." to the output file and a message to the error file, then skips
 * the row. Each row's work is committed through envDao, and the finally block always calls
 * rollback afterwards.
 */
package com.jaldefen.pm.scheduler.job.rpd;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.rpd.backend.dao.EnvironmentDAO;
import com.jaldefen.rpd.backend.dao.risk.RiskDAO;
import com.jaldefen.rpd.common.bean.EnvironmentBean;
import com.jaldefen.rpd.common.bean.RiskBean;
import com.jaldefen.rpd.common.bean.RiskTypeBean;
import com.jaldefen.rpd.common.bean.TaskBean;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class RiskDefinition extends ABatch
{
   public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
   private static String               RISK_NAME         = "RISK_NAME";
   private static String               DESCRIPTION       = "DESCRIPTION";
   private static String               TYPE              = "TYPE";
   private static String               LEVEL             = "LEVEL";
   private static String               ENVIRONMENT       = "ENVIRONMENT";
   private static String               ACTIVITY_CODE     = "ACTIVITY_CODE";
   private static String               HIERARCHY         = "HIERARCHY";


   /**
    * The error file and the output file share the same base name.
    */
   @Override
   protected String getErrorFileName()
   {
      return "RISK_DEFINITION";
   }


   @Override
   protected String getOutputFileName()
   {
      return "RISK_DEFINITION";
   }


   /**
    * Only sheet 1 has a template, and the column names are listed in the order the sheet is
    * expected to use; any other sheet number gets an empty list.
    */
   @Override
   protected List<String> getTemplate(int sheetNumber)
   {
      List<String> columnName = new ArrayList<String>();

      switch(sheetNumber)
      {
         case 1:
         {
            columnName.add(RISK_NAME);
            columnName.add(DESCRIPTION);
            columnName.add(TYPE);
            columnName.add(LEVEL);
            columnName.add(ENVIRONMENT);
            columnName.add(ACTIVITY_CODE);
            columnName.add(HIERARCHY);
            break;
         }
      }
      return columnName;
   }


   /**
    * Runs the job by hand against a local setup: it sets the home property, the realm and the db
    * user, gives the job operation and batch file as job properties, and calls execute; any
    * exception is only logged.
    */
   public void testProcessRow()
   {
      System.setProperty("JALDEFEN_HOME", "C:\\CrossIdeas\\JBOSS\\jboss-5.0.1.GA@5.2.5\\IDEASPlatformEnv\\properties");

      dbUser = "realm";
      realm = "demo";

      Properties schedulerProperties = new Properties();
      schedulerProperties.put("realm", realm);
      schedulerProperties.put("dbuser", dbUser);

      List<JobProperty> jobProperties = new ArrayList<JobProperty>();
      JobProperty oper = new JobProperty();
      oper.setName("JOB_OPERATION");
      oper.setValue("106");
      JobProperty file = new JobProperty();
      file.setName("BATCH_FILE");
      file.setValue("RISK_DEFINITION.xls");

      jobProperties.add(oper);
      jobProperties.add(file);

      try
      {
         setJobProperties(jobProperties);
         this.execute(schedulerProperties, new StopProcess());
      }
      catch(Exception e)
      {
         logger.error(e);
      }
   }


   /**
    * The row map is keyed by the template column names, and each early return leaves the row
    * reported as an error with nothing committed.
    */
   @Override
   protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException
   {
      String riskName = null;
      String description = null;
      String type = null;
      String level = null;
      String environment = null;
      String activityCode = null;
      boolean hierarchy = false;

      riskName = row.get(RISK_NAME);
      description = row.get(DESCRIPTION);
      type = row.get(TYPE);
      level = row.get(LEVEL);
      environment = row.get(ENVIRONMENT);
      activityCode = row.get(ACTIVITY_CODE);

      // The activity code is checked first, so a row that lacks several required fields reports
      // only the missing activity code.
      if(activityCode == null || activityCode.equals(""))
      {
         outWrite("Error.", counterRow);
         errorWrite("Activity Code field missing.", counterRow);
         return;
      }

      if(riskName == null || riskName.equals(""))
      {
         outWrite("Error.", counterRow);
         errorWrite("Risk name field missing.", counterRow);
         return;
      }

      if(type == null || type.equals(""))
      {
         outWrite("Error.", counterRow);
         errorWrite("Risk Type field missing.", counterRow);
         return;
      }

      // A blank level falls back to LOW, which the level mapping further down turns into 0.
      if(level == null || level.equals(""))
      {
         level = "LOW";
      }

      String tmpHier = row.get(HIERARCHY);

      // Only the exact text "YES" turns hierarchy on; "yes", "Y" or an empty cell all give false.
      hierarchy = (tmpHier != null && !tmpHier.equals("") && tmpHier.equals("YES")) ? true : false;

      EnvironmentDAO envDao = null;

      try
      {
         envDao = new EnvironmentDAO(logger);
         envDao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

         EnvironmentBean envBean = new EnvironmentBean();

         // without an environment name, the working environment is used
         if(environment == null || environment.equals(""))
         {
            envBean.setWorking(1L);
         }
         else
         {
            envBean.setName(environment);
         }

         try
         {
            // Any exception from the lookup is reported as a non-unique environment, whatever its
            // cause.
            envBean = (EnvironmentBean) envDao.checkAB(envBean, false);
         }
         catch(Exception e)
         {
            outWrite("Error.", counterRow);
            errorWrite("Environment [" + environment + "] not unique.", counterRow);
            return;
         }

         // A null id or an id below 1 means the lookup matched nothing.
         if(envBean.getId() == null || envBean.getId() < 1)
         {
            outWrite("Error.", counterRow);
            errorWrite("Environment [" + environment + "] not found.", counterRow);
            return;
         }

         RiskDAO riskDao = new RiskDAO(logger);
         // riskDao is set up from envDao, so the risk insert and the task link are finished by
         // envDao's commit or rollback.
         riskDao.setDAO(envDao);

         RiskBean riskBean = new RiskBean();
         riskBean.setName(riskName);
         riskBean.setEnvironment_id(envBean.getId());

         try
         {
            riskBean = (RiskBean) riskDao.checkAB(riskBean, false);
         }
         catch(Exception e1)
         {
            outWrite("Error.", counterRow);
            errorWrite("Risk [" + riskName + "] not unique.", counterRow);
            return;
         }

         // An existing risk is not updated: its type, level and description are left as they are,
         // and only the activity link is added.
         if(riskBean.getId() == null || riskBean.getId() < 1)
         {
            // resolve the risk type; unknown types must already exist
            if(type.equalsIgnoreCase("SOD"))
            {
               riskBean.setRiskType_id(1L);
            }
            else if(type.equalsIgnoreCase("RISK"))
            {
               riskBean.setRiskType_id(2L);
            }
            else
            {
               RiskTypeBean riskTypeBean = new RiskTypeBean();
               riskTypeBean.setName(type);
               riskTypeBean.setEnvironment_id(envBean.getId());

               try
               {
                  riskTypeBean = (RiskTypeBean) riskDao.checkAB(riskTypeBean, false);
               }
               catch(Exception e)
               {
                  outWrite("Error.", counterRow);
                  errorWrite("Risk Type [" + type + "] not unique. Risk [" + riskName + "] not inserted.", counterRow);
                  return;
               }

               if(riskTypeBean.getId() == null || riskTypeBean.getId() <= 0)
               {
                  outWrite("Error.", counterRow);
                  errorWrite("Risk Type [" + type + "] not found. Risk [" + riskName + "] not inserted.", counterRow);
                  return;
               }

               riskBean.setRiskType_id(riskTypeBean.getId());
            }

            riskBean.setRiskType_environment(environment);

            // For example, "high" gives 2 and "Medium" gives 1, while "LOW" or any other text such
            // as "CRITICAL" gives 0.
            riskBean.setRiskLevel(level.equalsIgnoreCase("HIGH") ? 2L : (level.equalsIgnoreCase("MEDIUM") ? 1L : 0L));
            riskBean.setDescription(description);

            try
            {
               riskBean = riskDao.insertRisk(riskBean, envBean);
            }
            catch(Exception e)
            {
               outWrite("Error.", counterRow);
               errorWrite("Error inserting Risk[" + riskName + "].", counterRow);
               return;
            }
         }

         // addTask2Risk reports its own errors and returns normally, so the row is still written
         // as processed and committed even when the link fails.
         addTask2Risk(counterRow, activityCode, riskBean, envBean, hierarchy, riskDao);
         outWrite("Processed.", counterRow);
         envDao.commit();
      }
      catch(BackendException e)
      {
         // A BackendException is rethrown to the batch framework, and the finally block still
         // runs.
         throw e;
      }
      finally
      {
         // This runs on every exit, including the early returns and after the commit, so
         // uncommitted work for the row is discarded.
         envDao.rollback(true);
      }
   }


   /**
    * Finds the task by code in the risk's environment and adds it to the risk as a one-element
    * list, using the hierarchy flag; every failure is reported as "aggregation skipped" and does
    * not throw.
    */
   private void addTask2Risk(int counterRow, String activityCode, RiskBean riskBean, EnvironmentBean envBean, boolean hierarchy, RiskDAO riskDao)
   {
      // cerco il task
      TaskBean activity = new TaskBean();
      activity.setCode(activityCode);
      activity.setEnvironment_id(envBean.getId());

      try
      {
         activity = (TaskBean) riskDao.checkAB(activity, false);
      }
      catch(Exception e1)
      {
         outWrite("Error.", counterRow);
         errorWrite("Risk inserted, aggregation skipped: Activity [" + activityCode + "] not unique.", counterRow);
         return;
      }

      // A null id or an id below 1 means no task has this code in the environment.
      if(activity.getId() == null || activity.getId() < 1)
      {
         outWrite("Error.", counterRow);
         errorWrite("Risk inserted, aggregation skipped: Activity [" + activityCode + "] not found.", counterRow);
         return;
      }

      BeanList<TaskBean> bl = new BeanList<TaskBean>();
      bl.add(activity);

      try
      {
         riskDao.addTask(bl, riskBean, hierarchy, envBean);
      }
      catch(Exception e)
      {
         outWrite("Error.", counterRow);
         errorWrite("Risk inserted, aggregation skipped: error adding Activity [" + activityCode + "] to Risk [" + riskBean.getName() + "].", counterRow);
      }
   }


   /**
    * The sheet is read in a single pass.
    */
   @Override
   protected int getTotalIterationNumber()
   {
      return 1;
   }

}
