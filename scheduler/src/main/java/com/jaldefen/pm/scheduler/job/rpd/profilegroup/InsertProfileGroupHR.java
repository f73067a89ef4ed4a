/*
 * A batch job that turns each spreadsheet row into one piece of a profile-group tree attached to
 * an activity (task) in an environment. processRow opens a fresh DAO connection for the row,
 * resolves the task, then chooses a branch from TYPE, ROOT and ENT_PARENT_REF. The branches link a
 * permission straight to the task, create a top-level group, a child group, a permission under a
 * group, a right node or a right-value node. It then commits and always closes the connection. The
 * private check helpers look records up through the dao field, so they only work while processRow
 * has it open.
 */
package com.jaldefen.pm.scheduler.job.rpd.profilegroup;

import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.job.backend.scheduler.StopProcess;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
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
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.DBMSException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class InsertProfileGroupHR extends ABatch
{

  public static final String COPYRIGHT = "Licensed Materials - Property of Acme Inc.\n5725-T18\n(C)Copyright Acme Inc. 2014-2016.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Inc.\n\n";
  /**
   * Column header keys for the first sheet, used both to declare the template and to read values
   * out of each row map.
   */
  protected static String ACTIVITY_CODE = "ACTIVITY_CODE";
  protected static String ENVIRONMENT = "ENVIRONMENT";
  protected static String ROOT = "ROOT";
  protected static String COND = "COND";
  protected static String ENT_REF = "ENT_REF";
  protected static String ENT_PARENT_REF = "ENT_PARENT_REF";
  protected static String TYPE = "TYPE";
  protected static String PERMISSION = "PERMISSION";
  protected static String PERMISSION_APP = "PERMISSION_APP";
  protected static String PERMISSION_TYPE = "PERMISSION_TYPE";
  protected static String RIGHT = "RIGHT";
  protected static String RIGHT_VALUE = "RIGHT_VALUE";
  /**
   * Replaced at the start of every processRow call and closed at its end, so helpers must not keep
   * it between rows.
   */
  private ProfileGroupTreeDAO dao;

  @Override
  protected String getErrorFileName()
  {
    return "INSERT_PROFILE_GROUP_HR_ERR";
  }

  @Override
  protected String getOutputFileName()
  {
    return "INSERT_PROFILE_GROUP_HR_OUT";
  }

  /**
   * Sheet 1 expects these twelve headers in this order; any other sheet number gets an empty list.
   */
  @Override
  protected List<String> getTemplate(int sheetNumber)
  {
    List<String> columnName = new ArrayList<String>();
    switch (sheetNumber)
    {
    case 1:
      columnName.add(InsertProfileGroupHR.ENVIRONMENT);
      columnName.add(InsertProfileGroupHR.ACTIVITY_CODE);
      columnName.add(InsertProfileGroupHR.ROOT);
      columnName.add(InsertProfileGroupHR.COND);
      columnName.add(InsertProfileGroupHR.ENT_REF);
      columnName.add(InsertProfileGroupHR.ENT_PARENT_REF);
      columnName.add(InsertProfileGroupHR.TYPE);
      columnName.add(InsertProfileGroupHR.PERMISSION);
      columnName.add(InsertProfileGroupHR.PERMISSION_APP);
      columnName.add(InsertProfileGroupHR.PERMISSION_TYPE);
      columnName.add(InsertProfileGroupHR.RIGHT);
      columnName.add(InsertProfileGroupHR.RIGHT_VALUE);
      break;
    default:
      break;
    }
    return columnName;
  }
  
  /**
   * Manual harness: it sets a system property, initializes Global, fixes the realm, database user
   * and two job properties, then runs execute once; any exception is only logged.
   */
  public void testProcessRow(){
    System.setProperty("JALDEFEN_HOME", "R:\\devel\\JBoss\\jboss-6.1.0.final@Ideas4.3\\IDEASPlatformEnv\\properties");
    Global.initialize();
    this.dbUser = "realm_demo";
    this.realm = "demo";
    Properties schedulerProperties = new Properties();
    schedulerProperties.put("REALM", this.realm);
    schedulerProperties.put("dbUser", this.dbUser);
    List<JobProperty> jobProperties = new ArrayList<JobProperty>();
    JobProperty oper = new JobProperty();
    oper.setName("JOB_OPERATION");
    oper.setValue("121");
    JobProperty file = new JobProperty();
    file.setName("BATCH_FILE");
    file.setValue("INSERT_PROFILE_GROUP_HR.xls");
    jobProperties.add(oper);
    jobProperties.add(file);
    try {
      this.setJobProperties(jobProperties);
      execute(schedulerProperties, new StopProcess());
    } catch (Exception e) {
      logger.error(e);
    }
  }  

  @Override
  protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber)
      throws BackendException
  {
    // A new DAO and connection per row keeps each row's work in its own commit, so a failing row
    // does not roll back earlier ones.
    dao = new ProfileGroupTreeDAO(logger);
    dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());
    try
    {
    // Read the row's columns
    String environment = row.get(InsertProfileGroupHR.ENVIRONMENT);
    String activityCode = row.get(InsertProfileGroupHR.ACTIVITY_CODE);
    String root = row.get(InsertProfileGroupHR.ROOT);
    // Only the exact, case-sensitive text "AND" gives 1; null, "and", "OR" or anything else gives
    // 0.
    Long cond = (row.get(InsertProfileGroupHR.COND) == null || !row.get(InsertProfileGroupHR.COND).equals("AND")) ? 0L : 1L;
    String name = row.get(InsertProfileGroupHR.ENT_REF);
    String parent = row.get(InsertProfileGroupHR.ENT_PARENT_REF);
    String type = row.get(InsertProfileGroupHR.TYPE);
    String entPerm = row.get(InsertProfileGroupHR.PERMISSION);
    String entPermApp = row.get(InsertProfileGroupHR.PERMISSION_APP);
    String entPermType = row.get(InsertProfileGroupHR.PERMISSION_TYPE);
    String entRight = row.get(InsertProfileGroupHR.RIGHT);
    String entRightValue = row.get(InsertProfileGroupHR.RIGHT_VALUE);
    // Load data from DB
    TaskBean taskBean = checkActivity(environment, activityCode);
    EnvironmentBean envBean = new EnvironmentBean();
    envBean.setId(taskBean.getEnvironment_id());
    envBean.setName(taskBean.getEnvironment_name());
    // processing data
    //DIRECT JOIN
    if ((type == null || type.equalsIgnoreCase("")) && (root == null || root.equals("")))
    {
      directTaskProfile(taskBean, entPerm, entPermApp, entPermType);
    } else if (type.equalsIgnoreCase("Group") && (parent == null || parent.equals("")))
    {
      // Returning here skips the commit, but the finally block still closes the connection.
      if (isAlreadyPResent(name, counterRow))
        return;

      dao.createProfileGroup(taskBean, envBean, cond, null, name);

    } else if (type.equalsIgnoreCase("Group") && parent != null && !parent.equals(""))
    {
      if (isAlreadyPResent(name, counterRow))
        return;

      ProfileGroupBean pgb = new ProfileGroupBean();
      pgb.setCondition(cond);
      // The parent is resolved inside the ROOT tree, so the same group name can exist under
      // different roots.
      pgb.setParent(checkParent(parent, root).getId());
      pgb.setType(ProfileGroupType.GROUP.getValue());
      dao.createEntity(pgb, name);

    } else if (type.equalsIgnoreCase("Permission") && parent != null && !parent.equals(""))
    {
      // ADD PERMISSION
      ProfileGroupBean parentBean = new ProfileGroupBean();
      parentBean.setName(parent);
      // Unlike the group and right branches, the parent group here is looked up by name alone,
      // without ROOT.
      parentBean = (ProfileGroupBean) dao.checkAB(parentBean, true);
      EntitlementBean permissionBean = checkPermission(entPerm, entPermApp, entPermType);
      BeanList<EntitlementBean> bl = new BeanList<EntitlementBean>();
      bl.add(permissionBean);
      dao.addProfile(parentBean, bl, cond, name);
    } else if (type.equalsIgnoreCase("Right") && parent != null && !parent.equals(""))
    {
      // ADD RIGHT
      AbstractBean[] l = checkRight(entRight, parent, root);
      ServiceAttributeBean sab = (ServiceAttributeBean) l[0];
      ProfileGroupBean parentBean = (ProfileGroupBean) l[1];

      ProfileGroupBean servicePGBean = new ProfileGroupBean();
      servicePGBean.setParent(parentBean.getId());
      servicePGBean.setType(ProfileGroupType.RIGHT.getValue());
      servicePGBean.setServiceAttribute_id(sab.getId());
      servicePGBean.setCondition(cond);
      dao.createEntity(servicePGBean, name);
    } else if (type.equalsIgnoreCase("Right value") && parent != null && !parent.equals(""))
    {
      // ADD RIGHT VALUE

      ProfileGroupBean parentBean = checkParent(parent, root);
      // A right value may only hang under a RIGHT node; otherwise the row is logged, and the
      // exception skips the commit.
      if (parentBean.getType().longValue() != ProfileGroupType.RIGHT.getValue())
      {
        errorWrite("ProfileGroupType RIGHT expected as Parent", counterRow);
        throw new DBMSException(325);
      }
      ProfileGroupBean valPGBean = new ProfileGroupBean();
      valPGBean.setParent(parentBean.getId());
      valPGBean.setType(ProfileGroupType.RIGHT_VALUE.getValue());
      // The value node reuses its parent right's service attribute id, so it stays tied to the
      // same attribute.
      valPGBean.setServiceAttribute_id(parentBean.getServiceAttribute_id());
      valPGBean.setValue(entRightValue);
      dao.createEntity(valPGBean, name);
    } else
    {
      // Unmatched rows are only reported; the commit below still runs, but this branch has created
      // nothing.
      errorWrite("Invalid XLS input data at line: " + counterRow, counterRow);
    }
    dao.commit();
    }
    finally
    {
      dao.closeConnection();
    }

  }

  /**
   * Looks the group up by name only and treats any returned id above zero as an existing group; it
   * writes a skip message to the output file.
   */
  private boolean isAlreadyPResent(String groupName, int counterRow) throws BackendException
  {
    ProfileGroupBean checkPG = new ProfileGroupBean();
    checkPG.setName(groupName);
    checkPG = (ProfileGroupBean) dao.checkAB(checkPG, false);
    if (checkPG.getId() != null && checkPG.getId() > 0L)
    {
      outWrite("ProfileGroup " + groupName + " already present. Skip.", counterRow);
      return true;
    }
    return false;
  }

  /**
   * Finds the parent within ROOT, then the service attribute named by RIGHT under that parent's
   * entitlement.
   */
  private AbstractBean[] checkRight(String entRight, String parent, String root) throws BackendException
  {
    ProfileGroupBean pgb = checkParent(parent, root);
    ServiceAttributeBean sab = new ServiceAttributeBean();
    sab.setEntitlement_id(pgb.getEntitlement_id());
    sab.setName(entRight);
    sab = (ServiceAttributeBean) dao.checkAB(sab, true);
    AbstractBean[] res = new AbstractBean[2];
    res[0] = sab;
    res[1] = pgb;
    return res;
  }

  /**
   * Two lookups: the root group by name, then the parent by name restricted to that root's id.
   */
  private ProfileGroupBean checkParent(String parentName, String root) throws BackendException
  {
    ProfileGroupBean rootBean = new ProfileGroupBean();
    rootBean.setName(root);
    rootBean = (ProfileGroupBean) dao.checkAB(rootBean, true);
    ProfileGroupBean parentBean = new ProfileGroupBean();
    parentBean.setName(parentName);
    parentBean.setRoot(rootBean.getId());
    parentBean = (ProfileGroupBean) dao.checkAB(parentBean, true);
    return parentBean;
  }

  /**
   * The TaskDAO is handed this job's dao; the environment bean carries only the task's environment
   * name.
   */
  private void directTaskProfile(TaskBean taskBean, String entPerm, String entPermApp, String entPermType)
      throws BackendException
  {
    EntitlementBean entBean = checkPermission(entPerm, entPermApp, entPermType);
    TaskDAO taskDAO = new TaskDAO(logger);
    taskDAO.setDAO(dao);
    EnvironmentBean envBean = new EnvironmentBean();
    envBean.setName(taskBean.getEnvironment_name());
    BeanList<EntitlementBean> permList = new BeanList<EntitlementBean>();
    permList.add(entBean);
    taskDAO.addProfile(permList, taskBean, envBean, false);
  }

  /**
   * Checks the environment by name first, then finds the task by activity code and environment
   * name.
   */
  private TaskBean checkActivity(String environment, String activityCode) throws BackendException
  {
    EnvironmentBean envBean = new EnvironmentBean();
    envBean.setName(environment);
    envBean = (EnvironmentBean) dao.checkAB(envBean, true);
    TaskBean taskBean = new TaskBean();
    taskBean.setCode(activityCode);
    taskBean.setEnvironment_name(environment);
    return (TaskBean) dao.checkAB(taskBean, true);
  }

  /**
   * Matches by name, application, functionality type and the PERMISSION entitlement type code.
   */
  private EntitlementBean checkPermission(String entPerm, String entPermApp, String entPermType) throws BackendException
  {
    EntitlementBean entBean = new EntitlementBean();
    entBean.setName(entPerm);
    entBean.setApplication_name(entPermApp);
    entBean.setType(EntitlementType.PERMISSION.getCode());
    entBean.setFunctionalityType_name(entPermType);
    entBean = (EntitlementBean) dao.checkAB(entBean, true);
    return entBean;
  }

  /**
   * One iteration over the input.
   */
  @Override
  protected int getTotalIterationNumber()
  {
    return 1;
  }

}
