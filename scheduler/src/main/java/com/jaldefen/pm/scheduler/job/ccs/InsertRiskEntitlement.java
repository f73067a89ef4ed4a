/*
 * Loads risk entitlements from a single-sheet spreadsheet in two passes over the rows. Each
 * entitlement is an SAP authorization tied to a transaction, optionally with one authorization
 * object and one field condition. The first pass deletes any existing risk profile with the same
 * name in the same SAP system, so the second pass builds it anew rather than adding to the old
 * one. The second pass validates the row, resolves the SAP system, finds or creates the
 * transaction, inserts the profile, and then attaches the auth object and field values through
 * addAuthObj and addAuthObjField. Those helpers rely on the dao field and the aofieldFilled flag
 * that secondCycle sets for the current row.
 */
package com.jaldefen.pm.scheduler.job.ccs;

import com.jaldefen.ccs.backend.dao.ApplicationDAO;
import com.jaldefen.ccs.backend.dao.RiskEntitlementDAO;
import com.jaldefen.ccs.backend.dao.TransactionDAO;
import com.jaldefen.ccs.common.bean.AuthObjBean;
import com.jaldefen.ccs.common.bean.FieldBean;
import com.jaldefen.ccs.common.bean.FieldValueBean;
import com.jaldefen.ccs.common.bean.TransactionBean;
import com.jaldefen.ccs.common.bean.profilerisk.RiskProfileBean;
import com.jaldefen.job.backend.hbean.JobProperty;
import com.jaldefen.pm.dao.CmdHome;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class InsertRiskEntitlement extends ABatch {
  public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n" + "5725-T18\n" + "(C)Copyright Example Corp. 2014-2016.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with " + "Example Corp.\n\n";

  /**
   * Column headers of sheet 1; processRow receives each row as a map keyed by these names, and
   * getTemplate lists them in sheet order.
   */
  private static String SAP_SYSTEM             = "SAP_SYSTEM";
  private static String NAME                   = "SAP_AUTHORIZATION";
  private static String DESCRIPTION            = "SAP_AUTHORIZATION_DESCRIPTION";
  private static final String TRANSACTION      = "TRANSACTION";
  private static final String DESCR_TRANSACTION = "TRANSACTION_DESCRIPTION";
  private static final String AO_CONDITION     = "AO_CONDITION";
  private static final String AUTH_OBJ         = "AUTH_OBJ";
  private static final String FIELD_CONDITION  = "AO_FIELD_CONDITION";
  private static final String NOME_FIELD       = "AO_FIELD";
  private static final String VALUE_CONDITION  = "AO_FIELD_VALUE_CONDITION";
  private static final String VALUE            = "AO_FIELD_VALUE";

  /**
   * Field value conditions accepted in the AO_FIELD_VALUE_CONDITION column; addAuthObjField stores
   * them as eqCondition 0 to 3 in declaration order.
   */
  public enum Conditions {
    ANY_FROM, NONE_FROM, ANY_BUT, ALL_INTO }

  /**
   * Combination mode used for both the profile's and the auth object's risk condition; OR is
   * stored as 0 and AND as 1.
   */
  public enum aoConditions {
    OR, AND }

  /**
   * Reassigned with a fresh connection on every row by firstCycle and secondCycle; addAuthObj and
   * addAuthObjField hand this same instance to their RiskEntitlementDAO, so they run on the row's
   * open connection.
   */
  private ApplicationDAO dao;
  /**
   * Set during secondCycle validation; true only when the row names an auth object with a valid
   * field condition, and it decides whether anything is added after the profile insert.
   */
  private boolean        aoFilled;
  /**
   * Set during secondCycle validation when a field name is given with a valid value condition and
   * value; read both by secondCycle and by addAuthObj, so it must reflect the current row before
   * addAuthObj runs.
   */
  private boolean        aofieldFilled;

  @Override
  protected String getErrorFileName() {
    return "RISK_ENTITLEMENT";
  }

  @Override
  protected String getOutputFileName() {
    return "RISK_ENTITLEMENT";
  }

  /**
   * Only sheet 1 has columns; any other sheet number falls through the switch and yields an empty
   * list.
   */
  @Override
  protected List<String> getTemplate(int sheetNumber) {
    List<String> columnName = new ArrayList<String>();
    switch (sheetNumber) {
      case 1:
        columnName.add(SAP_SYSTEM);
        columnName.add(NAME);
        columnName.add(DESCRIPTION);
        columnName.add(TRANSACTION);
        columnName.add(DESCR_TRANSACTION);
        columnName.add(AO_CONDITION);
        columnName.add(AUTH_OBJ);
        columnName.add(FIELD_CONDITION);
        columnName.add(NOME_FIELD);
        columnName.add(VALUE_CONDITION);
        columnName.add(VALUE);
        break;
    }
    return columnName;
  }

  /**
   * Iteration 1 goes to firstCycle and every later iteration to secondCycle;
   * getTotalIterationNumber returns 2, so each row gets one delete pass and one insert pass.
   */
  @Override
  protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException {
    if (iterationNumber == 1)
      firstCycle(counterRow, row, xlsUtil);
    else
      secondCycle(counterRow, row, xlsUtil);
  }

  /**
   * Delete pass: it repeats secondCycle's mandatory checks but returns silently on bad rows,
   * because the second pass reports the same problems with messages. AO_CONDITION is read but not
   * checked here.
   */
  private void firstCycle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
    // prendo i dati della riga
    String application = row.get(SAP_SYSTEM);
    String name = row.get(NAME);
    String trans = row.get(TRANSACTION);
    String aocond = row.get(AO_CONDITION);
    String aobj = row.get(AUTH_OBJ);
    String fieldcond = row.get(FIELD_CONDITION);
    String aofield = row.get(NOME_FIELD);
    String valuecond = row.get(VALUE_CONDITION);
    String value = row.get(VALUE);

    // controllare sintassi

    if (name == null || name.equals("")) {
      return;
    }
    if (application == null || application.equals("")) {
      return;
    }
    if (trans == null || trans.equals("")) {
      return;
    }
    // A row without an auth object is still valid; only a named auth object makes the field
    // condition and the nested field columns mandatory.
    if (aobj == null || aobj.equals("")) {

    } else {
      if (fieldcond == null || fieldcond.equals("")) {
        return;
      }
      if (!fieldcond.equalsIgnoreCase("OR") && !fieldcond.equalsIgnoreCase("AND")) {
        return;
      }
      if (aofield == null || aofield.equals("")) {

      } else {
        if (valuecond == null || valuecond.equals("")) {
          return;
        }
        if (!valuecond.equalsIgnoreCase("ANY_FROM") && !valuecond.equalsIgnoreCase("NONE_FROM") && !valuecond.equalsIgnoreCase("ANY_BUT") && !valuecond.equalsIgnoreCase("ALL_INTO")) {
          return;
        }
        if (value == null || value.equals("")) {
          return;
        }
      }

    }

    // The delete happens inside its own connection and is committed per row, before any row
    // reaches the second pass.
    dao = new ApplicationDAO(logger);
    ApplicationBean appBean;
    RiskProfileBean eBean;

    try {
      dao.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");

      // prendo la id dell'app
      appBean = new ApplicationBean();
      appBean.setName(application);
      try {
        // checkAB looks the SAP system up by name; an exception is treated as an ambiguous match
        // and the row is skipped.
        appBean = (ApplicationBean) dao.checkAB(appBean, false);
      } catch(BackendException e) {
        logger.error(e);
        return;
      }
      // A null or non-positive id means no SAP system with that name exists, so there is nothing
      // to delete under it.
      if ((appBean.getId() == null) || (appBean.getId() < 1)) {
        appBean = null;
        return;
      }

      // controllo che non esiste già
      eBean = new RiskProfileBean();
      eBean.setType(EntitlementType.PERMISSION.getCode());
      eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
      eBean.setName(name);
      eBean.setApplication_id(appBean.getId());

      try {
        eBean = (RiskProfileBean) dao.checkAB(eBean, false);
      } catch(Exception e) {
        logger.error(e);
        return;
      }
      // Only a profile found with a positive id is deleted. For example, a sheet row named X for
      // system S removes the stored X/S permission, so the second pass recreates it from scratch.
      if (eBean.getId()!=null && eBean.getId()>0) {
        try {
          dao.deleteRiskProfile(eBean);
        } catch (Exception e) {
          logger.error(e);
          errorWrite("Error deleting SAP Authorization [" + name + "].", counterRow);
          return;
        }        
      }

      dao.commit();
    } catch (BackendException e) {
      throw e;
    } finally {
      // Runs on every exit, including the early returns, so work after the last commit on this
      // connection is rolled back.
      dao.rollback(true);
    }

  }

  /**
   * Insert pass: validates the row with error and output messages, creates the profile, then
   * optionally adds one auth object and one field with its values.
   */
  private void secondCycle(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil) throws BackendException {
    
    // prendo i dati della riga
    String application = row.get(SAP_SYSTEM);
    String name = row.get(NAME);
    String description = row.get(DESCRIPTION);
    String trans = row.get(TRANSACTION);
    String trans_desc = row.get(DESCR_TRANSACTION);
    String aocond = row.get(AO_CONDITION);
    String aobj = row.get(AUTH_OBJ);
    String fieldcond = row.get(FIELD_CONDITION);
    String aofield = row.get(NOME_FIELD);
    String valuecond = row.get(VALUE_CONDITION);
    String value = row.get(VALUE);

    // controllare sintassi
    if (name == null || name.equals("")) {
      errorWrite("SAP Authorization name missing.", counterRow);
      outWrite("Error.", counterRow);
      return;
    }
    if (application == null || application.equals("")) {
      errorWrite("Sap System name missing.", counterRow);
      outWrite("Error.", counterRow);
      return;
    }
    if (trans == null || trans.equals("")) {
      errorWrite("Transaction name missing.", counterRow);
      outWrite("Error.", counterRow);
      return;
    }

    // Anything other than a case-insensitive OR, including blank, becomes AND, so the
    // aoConditions.valueOf call further down cannot throw.
    if (aocond == null || aocond.equals("")||!aocond.equalsIgnoreCase("OR")) {
      aocond="AND";
    }
    
    // The flags are cleared on each validation failure before returning, and set from the row
    // otherwise.
    if (aobj == null || aobj.equals("")) {
      aoFilled=false;
    } else {
      aoFilled=true;
      if (fieldcond == null || fieldcond.equals("")) {
        aoFilled=false;
        errorWrite("AO Condition missing.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      if (!fieldcond.equalsIgnoreCase("OR") && !fieldcond.equalsIgnoreCase("AND")) {
        aoFilled=false;
        errorWrite("Invalid value for AO Condition.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      if (aofield == null || aofield.equals("")) {
        aofieldFilled=false;
      } else {
        aofieldFilled=true;
        if (valuecond == null || valuecond.equals("")) {
          aofieldFilled=false;
          errorWrite("AO Field Condition missing.", counterRow);
          outWrite("Error.", counterRow);
          return;
        }
        if (!valuecond.equalsIgnoreCase("ANY_FROM") && !valuecond.equalsIgnoreCase("NONE_FROM") && !valuecond.equalsIgnoreCase("ANY_BUT") && !valuecond.equalsIgnoreCase("ALL_INTO")) {
          aofieldFilled=false;
          errorWrite("Invalid value AO Field Condition.", counterRow);
          outWrite("Error.", counterRow);
          return;
        }
        if (value == null || value.equals("")) {
          aofieldFilled=false;
          errorWrite("AO Field Value missing.", counterRow);
          outWrite("Error.", counterRow);
          return;
        }
      }

    }

    dao = new ApplicationDAO(logger);
    ApplicationBean appBean;
    RiskProfileBean eBean;

    try {
      dao.setConnection(true, dbUser, "batch", "BATCH", "AccessRiskControls4Sap");

      // prendo la id dell'app
      appBean = new ApplicationBean();
      appBean.setName(application);
      try {
        appBean = (ApplicationBean) dao.checkAB(appBean, false);
      } catch(BackendException e) {
        logger.error(e);
        errorWrite("Sap System [" + application + "] not unique.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      // A null or non-positive id from checkAB means the SAP system is unknown; the profile cannot
      // be created without it.
      if ((appBean.getId() == null) || (appBean.getId() < 1)) {
        errorWrite("Sap System [" + application + "] not found. SAP Authorization [" + name + "] needs an existing Sap System.", counterRow);
        appBean = null;
        outWrite("Error.", counterRow);
        return;
      }

      // controllo che non esiste già
      eBean = new RiskProfileBean();
      eBean.setType(EntitlementType.PERMISSION.getCode());
      eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
      eBean.setName(name);
      eBean.setApplication_id(appBean.getId());

      // The lookup result replaces eBean, and that object is the one filled in and inserted below.
      try {
        eBean = (RiskProfileBean) dao.checkAB(eBean, false);
      } catch(Exception e) {
        logger.error(e);
        errorWrite("SAP Authorization [" + name + "] not unique.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }

      // controllare che esista o crearla
      TransactionDAO tDao = new TransactionDAO(logger);
      tDao.setDAO(dao);
      TransactionBean tBean = new TransactionBean();
      tBean.setName(trans);
      tBean.setApplication_id(appBean.getId());
      try {
        tBean = (TransactionBean) tDao.checkAB(tBean, false);
      } catch(BackendException e) {
        logger.error(e);
        errorWrite("Transaction [" + trans + "] not unique.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      // After insert, tBean holds the stored transaction, whose name and id are copied onto the
      // profile.
      if ((tBean.getId() == null) || (tBean.getId() < 1)) {
        tBean.setDescription(trans_desc);
        try {
          tBean = tDao.insert(tBean);
        } catch(BackendException e) {
          logger.error(e);
          errorWrite("Error inserting Transaction [" + trans + "].", counterRow);
          outWrite("Error.", counterRow);
          return;
        }
      }

      // creare la je
      eBean.setFunctionalityType_name("RISK_ENTITLEMENT");
      eBean.setDescription(description);
      eBean.setTransaction_name(tBean.getName());
      eBean.setTransaction_id(tBean.getId());
      // aocond was normalised above to OR or AND, so OR gives 0 and every other value gives 1.
      switch (aoConditions.valueOf(aocond.toUpperCase(Locale.ROOT))) {
        case OR:
          eBean.setRiskCondition(0L);
          break;
        case AND:
          eBean.setRiskCondition(1L);
          break;
        default:
          eBean.setRiskCondition(1L); //AND di default
          break;
      }
      // The profile is committed before any auth object work, so a later auth object failure
      // leaves the profile stored.
      try {
        dao.insertRiskProfile(eBean);
        dao.commit();
      } catch (Exception e) {
        logger.error(e);
        errorWrite("Error inserting SAP Authorization [" + name + "].", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      
      // Rows without an auth object end here with success.
      if (!aoFilled){
        outWrite("Processed.", counterRow);
        return;
      }
      
      //preparazione field value
      BeanList<FieldValueBean> fValueList = new BeanList<FieldValueBean>();
      // Values are split only when a field was given; otherwise an empty list is passed on and
      // addAuthObj skips the field step.
      if (aofieldFilled){
        try {
          fValueList = prepareFieldValue(value,  counterRow);
        } catch (Exception e) {
          logger.error(e);
          errorWrite("Error preparing Field values of Auth Object [" + aobj + "].", counterRow);
          outWrite("Error.", counterRow);
          return;
        }
      }
            
      //aggiungi authobj - se richiesto aggiungi field
      RiskProfileBean tmp = new RiskProfileBean();
      tmp.setName(eBean.getName());
      tmp.setApplication_id(eBean.getApplication_id());
      tmp.setType(EntitlementType.PERMISSION.getCode());
      try {
        eBean = (RiskProfileBean) dao.checkAB(tmp, true);
      }
      catch(Exception e) {
        logger.error(e);
        errorWrite("SAP Authorization [" + name + "] not unique.", counterRow);
        outWrite("Error.", counterRow);
        return;
      }
      
      //inserire authobject
      try {
        // fieldcond was already restricted to OR or AND during validation, so valueOf accepts its
        // upper-cased form.
        addAuthObj(eBean,aobj,aoConditions.valueOf(fieldcond.toUpperCase(Locale.ROOT)), aofield,fValueList,valuecond, appBean,counterRow);
        outWrite("Processed.", counterRow);
      } catch (Exception e) {
        logger.error(e);
        errorWrite("Error adding AuthObject [" + aobj + "] to SAP Authorization [" + name + "].", counterRow);
        outWrite("Error.", counterRow);
      }


      // Commits the auth object and field inserts made through the shared dao.
      dao.commit();
    } catch (BackendException e) {
      throw e;
    } finally {
      dao.rollback(true);
    }

  }

  @Override
  protected int getTotalIterationNumber() {
    return 2;
  }
  
  /**
   * Turns the AO_FIELD_VALUE cell into field value beans. For example, " A, B ,A" is trimmed,
   * split on commas into "A", " B " and "A", each part trimmed, and collected in a set as {A, B};
   * duplicates collapse and order is not kept.
   */
  private BeanList<FieldValueBean> prepareFieldValue(String value,  int counterRow) throws Exception {
    BeanList<FieldValueBean> fValueList = new BeanList<FieldValueBean>();
    // A cell with no comma becomes a single value used exactly as given, without trimming.
    if (value.contains(",")){
      String csvList = value;
      HashSet<String> valueSet = new HashSet<String>();
      csvList = csvList.trim();
      char[] chars = csvList.toCharArray();
      String tmpValString = "";
      // Builds each segment character by character; every comma closes the current segment, so
      // "A,,B" also yields an empty value.
      for(char c : chars){
        if (c != ','){
          tmpValString = tmpValString.concat(String.valueOf(c));
        } else {
          valueSet.add(tmpValString.trim());
          tmpValString = "";
        }
      }
      // Adds the segment after the last comma, which no comma closes.
      valueSet.add(tmpValString.trim());
      for(String s : valueSet){
        FieldValueBean fvB = new FieldValueBean();
        fvB.setValue(s);
        fValueList.add(fvB);
      }
    } else {
      // Single value path: one bean with the raw cell text.
      FieldValueBean fvB = new FieldValueBean();
      fvB.setValue(value);
      fValueList.add(fvB);
    }
    
    return fValueList;
  }
  
  /**
   * Creates the auth object under the profile in the profile's SAP system, then adds the field
   * when the current row set aofieldFilled. Any failure is rethrown to secondCycle, which reports
   * it for the row.
   */
  private void addAuthObj(RiskProfileBean riskEntitlement,String authObjName, aoConditions fieldcond,  String fieldName, BeanList<FieldValueBean> values,  String cond, ApplicationBean appl, int counterRow) throws Exception{
    RiskEntitlementDAO riskEntDAO = new RiskEntitlementDAO(logger);
    try {
      riskEntDAO.setDAO(dao);
      AuthObjBean authObj = new AuthObjBean();
      authObj.setName(authObjName);
      authObj.setApplication_name(appl.getName());
      authObj.setApplication_id(appl.getId());
      // fieldcond arrives as an aoConditions value; OR maps to 0 and AND to 1, the same encoding
      // as the profile's risk condition.
      switch (fieldcond) {
        case OR:
          authObj.setRiskCondition(0L);
          break;
        case AND:
          authObj.setRiskCondition(1L);
          break;
        default:
          break;
      }
      AuthObjBean aoBean = new AuthObjBean();
      
      try {
        // The returned bean, not the one built here, is passed to addAuthObjField as the parent of
        // the field.
        aoBean = riskEntDAO.addAuthObj(authObj, riskEntitlement, true);
      } catch(Exception e) {
        throw e;
      }
      
      if (aofieldFilled){
        // cond was validated in secondCycle as one of the four Conditions names, so valueOf
        // succeeds on its upper-cased form.
        addAuthObjField(riskEntitlement, aoBean, fieldName, values, Conditions.valueOf(cond.toUpperCase(Locale.ROOT)), counterRow);
      }
      
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Inserts one field under the given auth object and profile, with its condition code and all
   * prepared values in a single DAO call.
   */
  private void addAuthObjField(RiskProfileBean riskEntitlement, AuthObjBean authObj, String fieldName, BeanList<FieldValueBean> values, Conditions cond, int counterRow) throws Exception {
    RiskEntitlementDAO riskEntDAO = new RiskEntitlementDAO(logger);
    try {
      riskEntDAO.setDAO(dao);
      FieldBean fieldBean = new FieldBean();
      fieldBean.setName(fieldName);
      // ANY_FROM gives 0, NONE_FROM 1, ANY_BUT 2 and ALL_INTO 3.
      switch (cond) {
        case ANY_FROM:
          fieldBean.setEqCondition(0L);
          break;
        case NONE_FROM:
          fieldBean.setEqCondition(1L);
          break;
        case ANY_BUT:
          fieldBean.setEqCondition(2L);
          break;
        case ALL_INTO:
          fieldBean.setEqCondition(3L);
          break;
        default:
          break;
      }

      riskEntDAO.insertAuthObjectField(fieldBean, values, authObj, riskEntitlement);

    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Runs the whole job by hand: registers the configuration homes, sets the database user and
   * realm, and passes a job operation code and the spreadsheet file name as job properties before
   * calling execute. Errors are only logged.
   */
  public void testProcessRow() {
    CmdHome.setCmdHome("E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/accessgovernancecore/backend/agc.hiber.cfg.xml", "ACCESSGOVERNANCECORE");
    CmdHome.setCmdHome("E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/accessriskcontrols4sap/backend/agc4sap.hiber.cfg.xml", "CCS");
    System.setProperty("JALDEFEN_HOME", "E:/devel/JBoss/jboss-5.0.1.GA@5.2.5/IDEASPlatformEnv/properties/");
    dbUser = "ccs";
    realm = "examplerealm";
    Properties schedulerProperties = new Properties();
    schedulerProperties.put("realm", realm);
    schedulerProperties.put("dbuser", "CCS");

    List<JobProperty> jobProperties = new ArrayList<JobProperty>();
    JobProperty oper = new JobProperty();
    oper.setName("JOB_OPERATION");
    oper.setValue("210");
    JobProperty file = new JobProperty();
    file.setName("BATCH_FILE");
    file.setValue("InsertRiskEntitlement.xls");

    jobProperties.add(oper);
    jobProperties.add(file);

    try {
      setJobProperties(jobProperties);
      execute(schedulerProperties, null);
    } catch (Exception e) {
      logger.error(e);
    }
  }

}
