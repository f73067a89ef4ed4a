/*
 * Reads spreadsheet rows whose columns are named by getTemplate and, for each row, adds, replaces
 * or removes one property value on an entitlement or an application. processRow reads the columns,
 * rejects rows with missing fields through checkLogicKey and the NAME/VALUE checks, and then sends
 * the row on by ENTITY_TYPE. Each insert method opens its own connection and looks up the target
 * record. It then either removes one value through a delete helper or makes sure the property key
 * exists through checkKey before merging the value in. Work is committed only at the end of the
 * insert method, and the finally block rolls back whatever an early return left behind. Errors go
 * to errorWrite against the row number, and some progress lines go to outWrite.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.dao.db.DAO;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.entity.Paging;
import com.jaldefen.profilemanager.backend.dao.PropertyKeyDAO;
import com.jaldefen.profilemanager.backend.dao.application.ApplicationPropertyDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementDAO;
import com.jaldefen.profilemanager.backend.dao.entitlement.EntitlementPropertyDAO;
import com.jaldefen.profilemanager.common.bean.ApplicationBean;
import com.jaldefen.profilemanager.common.bean.PropertyBean;
import com.jaldefen.profilemanager.common.bean.PropertyKeyBean;
import com.jaldefen.profilemanager.common.bean.entitlement.EntitlementBean;
import com.jaldefen.profilemanager.common.enumerations.EntitlementType;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This batch insert (or update) properties to entities.
 */
public class InsertProperty extends ABatch
{
  public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-T18\n" + "(C)Copyright IBM Corp. 2014-2016.\n"
      + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

  /**
   * Column headers expected on sheet 1, and also the keys that processRow uses to read each row
   * map.
   */
  private static String ENTITY_TYPE = "ENTITY_TYPE";
  private static String K1 = "K1";
  private static String K2 = "K2";
  private static String K3 = "K3";
  private static String NAME = "NAME";
  private static String VALUE = "VALUE";
  private static String MULTIVALUE = "MULTIVALUE";
  private static String INHERITABLE = "INHERITABLE";
  private static String ENTITLEMENT_CODE = "ENTITLEMENT_CODE";
  private static String EXTERNAL_ROLE = "EXTERNAL_ROLE";
  private static String ACTION = "ACTION";

  @Override
  protected String getErrorFileName()
  {
    return "INSERT_PROPERTY";
  }

  @Override
  protected String getOutputFileName()
  {
    return "INSERT_PROPERTY";
  }

  /**
   * Only sheet 1 has columns; any other sheet number gets an empty list.
   */
  @Override
  protected List<String> getTemplate(int sheetNumber)
  {
    List<String> columnName = new ArrayList<String>();
    switch (sheetNumber)
    {
      case 1:
      {
        columnName.add(ENTITY_TYPE);
        columnName.add(K1);
        columnName.add(K2);
        columnName.add(K3);
        columnName.add(NAME);
        columnName.add(VALUE);
        columnName.add(MULTIVALUE);
        columnName.add(INHERITABLE);
        columnName.add(ACTION);
        columnName.add(ENTITLEMENT_CODE);
        columnName.add(EXTERNAL_ROLE);
        return columnName;
      }
      default:
      {
        return columnName;
      }
    }
  }

  @Override
  protected void processRow(int counterRow, HashMap<String, String> row, XlsUtil xlsUtil, int iterationNumber) throws BackendException
  {
    // Any column missing from the row map gives null here, and the checks below treat null the
    // same as an empty cell.
    String entityType = row.get(ENTITY_TYPE);
    String k1 = row.get(K1);
    String k2 = row.get(K2);
    String k3 = row.get(K3);
    String name = row.get(NAME);
    String value = row.get(VALUE);
    String multivalue = row.get(MULTIVALUE);
    String inheritable = row.get(INHERITABLE);
    String action = row.get(ACTION);
    String entitlementCode = row.get(ENTITLEMENT_CODE);
    String externalRole = row.get(EXTERNAL_ROLE);

    // Stay false unless the matching cell holds TRUE in any case, so values such as yes or 1 also
    // give false.
    Boolean mv = false;
    Boolean inher = false;
    Boolean isExternalRole = false;

    // Only a missing entity type writes to both the output and the error file; the later checks
    // write to the error file alone.
    if ((entityType == null) || entityType.equals(""))
    {
      outWrite("Error.", counterRow);
      errorWrite("ENTITY_TYPE missing.", counterRow);
      return;
    }
    
    // Check key logic
    if (!checkLogicKey(counterRow, entityType, k1, k2, k3, entitlementCode))
    {
      errorWrite("SKIP record", counterRow);
      return;
    }
    

    if ((name == null) || name.equals(""))
    {
      errorWrite("Error Property NAME missing.", counterRow);
      return;
    }
    if ((value == null) || value.equals(""))
    {
      errorWrite("Error Property VALUE missing.", counterRow);
      return;
    }

    if ((multivalue != null) && !multivalue.equals("") && multivalue.equalsIgnoreCase("TRUE"))
    {
      mv = true;
    }
    if ((inheritable != null) && !inheritable.equals("") && inheritable.equalsIgnoreCase("TRUE"))
    {
      inher = true;
    }
    if ((externalRole != null) && !externalRole.equals("") && externalRole.equalsIgnoreCase("TRUE"))
    {
      isExternalRole = true;
    }

    // Types are compared ignoring case, so e, E, a, A, ou and OU are all accepted. Any other
    // ENTITY_TYPE passes checkLogicKey and matches none of these branches, so the row leaves no
    // output.
    if (entityType.equalsIgnoreCase("E"))
    {
      insertEntitlementProperty(counterRow, k1, k2, k3, name, value, mv, inher, action, entitlementCode, isExternalRole);
    }
    if (entityType.equalsIgnoreCase("A"))
    {
      insertApplicationProperty(counterRow, k1, k2, k3, name, value, mv, action);
    }
    if (entityType.equalsIgnoreCase("OU"))
    {
      insertOrganizationalUnitProperty(counterRow, k1, k2, k3, name, value, action);
    }

  }

  /**
   * @param k1
   * @param k2
   * @param k3
   * @param name
   * @param value
   * @param mv
   * @param inher
   * @param action
   * @param entitlementCode
   * @throws BackendException
   */
  private void insertEntitlementProperty(int counterRow, String k1, String k2, String k3, String name, String value, Boolean mv, Boolean inher,
      String action, String entitlementCode, Boolean isExternalRole) throws BackendException
  {
    // Counts as filled only when not null and not empty; whitespace alone still counts as filled.
    boolean k2Full = (k2 != null) && !k2.equalsIgnoreCase("");
    boolean k3Full = (k3 != null) && !k3.equalsIgnoreCase("");

    EntitlementDAO dao = new EntitlementDAO(logger);
    try
    {
      // Each row gets its own connection and transaction; the commit near the end and the rollback
      // in finally close off this unit of work.
      dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

      EntitlementBean e = new EntitlementBean();
      e.setFulFilled(true);
      // A non-empty ENTITLEMENT_CODE wins: the lookup then goes by code alone, K1 to K3 are
      // ignored, and no progress line is written.
      if ((entitlementCode != null) && !entitlementCode.equals(""))
      {
        e.setCode(entitlementCode);
      }
      else
      {
        e.setName(k1);
        // Without a code, the filled columns choose the kind of entitlement named by K1. K3 filled
        // gives a permission, or an external role when EXTERNAL_ROLE is TRUE, within application
        // K2 and functionality type K3. K2 alone gives an IT role in application K2. Neither gives
        // a business role.
        if (k3Full)
        {
          String toPrint;
          // Any non-empty ACTION prints the delete text, even though only the value delete takes
          // the delete path further down.
          if ((action == null) || action.equals(""))
            toPrint = "Insert ";
          else
            toPrint = "delete prop from PERMISSION: " + k1 + "/" + k2 + "[" + k3 + "] - " + name + " - " + value;
          outWrite(toPrint, counterRow);

          if (isExternalRole)
          {
            e.setType(EntitlementType.EXTERNAL_ROLE.getCode());
          }
          else
          {
            e.setType(EntitlementType.PERMISSION.getCode());
          }
          e.setApplication_name(k2);
          e.setFunctionalityType_name(k3);
        }
        else if (k2Full)
        {
          String toPrint;
          if ((action == null) || action.equals(""))
            toPrint = "Insert ";
          else
            toPrint = "delete prop from IT-ROLE: " + k1 + "/" + k2 + "[" + k3 + "] - " + name + " - " + value;
          outWrite(toPrint, counterRow);

          e.setType(EntitlementType.ITROLE.getCode());
          e.setApplication_name(k2);
        }
        else
        {
          String toPrint;
          if ((action == null) || action.equals(""))
            toPrint = "Insert ";
          else
            toPrint = "delete prop from JobRole: " + k1 + "/" + k2 + "[" + k3 + "] - " + name + " - " + value;
          outWrite(toPrint, counterRow);

          e.setType(EntitlementType.BUSINESS_ROLE.getCode());
        }
      }

      try
      {
        // A BackendException here is reported as a name or code that matches more than one
        // entitlement. After a normal return, a null or non-positive id means nothing matched.
        e = (EntitlementBean) dao.checkAB(e, false);
      }
      catch (BackendException ex)
      {
        String toPrint = "Entitlement [" + k1 + "] [" + entitlementCode + "] not unique.";
        errorWrite(toPrint, counterRow);
        return;
      }
      if ((e.getId() == null) || (e.getId() < 1))
      {
        errorWrite("Entitlement [" + k1 + "] [" + entitlementCode + "] not found.", counterRow);
        e = null;
        return;
      }

      EntitlementPropertyDAO ePropDAO = new EntitlementPropertyDAO(logger);
      // Shares the entitlement DAO, so property reads and writes run on the same connection and
      // the same uncommitted transaction.
      ePropDAO.setDAO(dao);

      // Only delete, in any case, removes a value; any other ACTION, including an empty one, adds
      // the value.
      if ((action != null) && action.equalsIgnoreCase("delete"))
      {
        if (!deleteEntitlementPropertyValue(counterRow, k1, name, e, value, ePropDAO))
        {
          return;
        }
      }
      else
      {
        // Check key
        PropertyKeyBean pkBean = null;
        try
        {
          // May insert a new property key or update an existing one before the property itself is
          // written. Both changes stay in this transaction until the commit below.
          pkBean = checkKey(name, mv, ePropDAO);
        }
        catch (BackendException ex)
        {
          errorWrite("Error checking property key: " + name + " " + ex, counterRow);
          return;
        }

        // Check if exists property
        PropertyBean p = new PropertyBean();
        // Searches with the key id and the local flag set, so only a property stored directly on
        // this entitlement counts as existing. Only the first match is used.
        p.setPropertyKey_id(pkBean.getId());
        p.setLocal(true);
        BeanList<PropertyBean> propList = null;
        try
        {
          propList = ePropDAO.findProperties(p, e, new Paging());
        }
        catch (BackendException ex)
        {
          errorWrite("Error finding Property: " + name + " for Entitlement " + k1 + " " + entitlementCode + " " + ex, counterRow);
          return;
        }
        PropertyBean entitlementProperty = null;
        if ((propList != null) && (propList.size() > 0))
        {
          // Worked case: stored values [a, b] and new value c give [c, a, b] when the property is
          // multi-valued, and just [c] when it is single-valued. The new value always goes first.
          entitlementProperty = (PropertyBean) propList.get(0);
          List<String> oldValues = new ArrayList<String>();
          // Save property values
          for (String propValue : entitlementProperty.getMultiValue())
          {
            oldValues.add(propValue);
          }
          entitlementProperty.setValues(new ArrayList<String>());
          entitlementProperty.addValue(value);
          if (entitlementProperty.isMultiValue())
          {
            for (String oldValue : oldValues)
            {
              entitlementProperty.addValue(oldValue);
            }
          }
          // Every time this path runs, the inheritable flag is set from the INHERITABLE column, so
          // an existing property with the cell blank becomes non-inheritable.
          entitlementProperty.setInheritable(inher ? 1L : 0L);
        }
        else
        {
          entitlementProperty = new PropertyBean();
          entitlementProperty.setLocal(true);
          entitlementProperty.setPropertyKey_id(pkBean.getId());
          // Whether a new property holds many values follows the key's multiple flag, which
          // checkKey has already raised to 1 when MULTIVALUE was TRUE.
          entitlementProperty.setPropertyKey_multiple(pkBean.getMultiple().longValue() == 1L);
          entitlementProperty.addValue(value);
          entitlementProperty.setInheritable(inher ? 1L : 0L);
        }

        BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
        bl.add(entitlementProperty);

        try
        {
          // addProperties gets the whole merged value list, so what was built above replaces the
          // stored values.
          ePropDAO.addProperties(bl, e);
        }
        catch (BackendException ex)
        {
          errorWrite("Error adding Property: " + ex, counterRow);
          return;
        }

      }
      // Commit transaction
      dao.commit();

    }
    catch (BackendException ex)
    {
      // Unlike the inner catches, which write an error and return normally, this one rethrows
      // after writing. The finally block still rolls back.
      errorWrite("Error inserting/deleting Property: " + name + " for Entitlement " + k1 + " " + entitlementCode + ": " + ex, counterRow);
      throw ex;
    }
    finally
    {
      // Always runs, after the commit as well. Any early return before the commit therefore drops
      // the key or property changes made on this connection.
      dao.rollback(true);
    }

  }

  /**
   * Delete a single value of property
   * 
   * @param counterRow
   * @param k1
   * @param keyName
   * @param e
   * @param value
   * @param dao
   * @return <code>true</code> if no error
   * @throws BackendException
   */
  private boolean deleteEntitlementPropertyValue(int counterRow, String k1, String keyName, EntitlementBean e, String value, EntitlementPropertyDAO dao)
      throws BackendException
  {
    // Check key
    PropertyKeyDAO pkDao = new PropertyKeyDAO(logger);
    // Reuses the caller's DAO so the key lookup joins the same transaction.
    pkDao.setDAO(dao);
    PropertyKeyBean pkBean = new PropertyKeyBean();
    pkBean.setEntity(1L);
    pkBean.setName(keyName);
    try
    {
      // With the second argument true, any BackendException is reported as the key not existing,
      // and the delete stops with false.
      pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, true);
    }
    catch (BackendException ex)
    {
      errorWrite("Error: Property Key " + keyName + " does not exist.", counterRow);
      return false;
    }
    // Check if exists property
    PropertyBean p = new PropertyBean();
    p.setPropertyKey_id(pkBean.getId());
    p.setLocal(true);
    BeanList<PropertyBean> propList = null;
    try
    {
      propList = dao.findProperties(p, e, new Paging());
    }
    catch (BackendException ex)
    {
      errorWrite("Error finding Property " + keyName + " for Entitlement " + k1 + " " + ex, counterRow);
      return false;
    }
    // Removes every stored value equal to VALUE, matching case exactly. Example: [x, y, x] with
    // value x leaves [y]. If nothing matches, the same list is written back unchanged. If every
    // value is removed, an empty list is written.
    if ((propList != null) && (propList.size() >= 1))
    {
      PropertyBean prop = (PropertyBean) propList.get(0);
      ArrayList<String> valToKeep = new ArrayList<String>();
      for (String val : prop.getValues())
      {
        if (!val.equals(value))
        {
          valToKeep.add(val);
        }
      }
      prop.setValues(valToKeep);

      BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
      bl.add(prop);

      try
      {
        dao.addProperties(bl, e);
      }
      catch (BackendException ex)
      {
        errorWrite("Error deleting Property. " + ex, counterRow);
        return false;
      }
    }
    else
    {
      // No local property with this key: returns false without writing any error, and the caller
      // returns without committing.
      return false;
    }

    return true;
  }

  /**
   * Look up the property key, creating it when missing or switching it to
   * multi-value when requested, and return the bean.
   * 
   * @param keyName
   * @param mv
   * @param dao
   * @return the property key bean
   * @throws BackendException
   */
  private PropertyKeyBean checkKey(String keyName, boolean mv, DAO dao) throws BackendException
  {
    // Check key
    PropertyKeyDAO pkDao = new PropertyKeyDAO(logger);
    pkDao.setDAO(dao);
    PropertyKeyBean pkBean = new PropertyKeyBean();
    pkBean.setEntity(1L);
    pkBean.setName(keyName);
    // Unlike the delete helpers, an exception here is not caught and goes back to the caller. An
    // id that is null or not positive after the lookup means the key is new.
    pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, false);

    if ((pkBean.getId() != null) && (pkBean.getId() > 0))
    {
      // A key is only ever raised to multiple, never lowered. Example: MULTIVALUE TRUE with a
      // stored multiple of 0 updates it to 1, while MULTIVALUE FALSE leaves a stored 1 as it is.
      if (mv && (pkBean.getMultiple().longValue() != 1L))
      {
        pkBean.setMultiple(mv ? 1L : 0L);
        pkDao.update(pkBean);
      }
    }
    else
    {
      // NEW KEY

      pkBean.setMultiple(mv ? 1L : 0L);

      // The new key keeps the entity value 1 and the name set above, and the inserted bean, with
      // its id, replaces the local one.
      pkBean = pkDao.insert(pkBean);
    }
    return pkBean;
  }

  /**
   * @param k1
   * @param k2
   * @param k3
   * @param name
   * @param value
   * @param mv
   * @param action
   * @throws BackendException
   */
  private void insertApplicationProperty(int counterRow, String k1, String k2, String k3, String name, String value, Boolean mv, String action)
      throws BackendException
  {
    ApplicationPropertyDAO dao = new ApplicationPropertyDAO(logger);
    try
    {
      dao.setConnection(true, dbUser, "batch", "BATCH", IdeasApplications.ACCESSGOVERNANCECORE.getName());

      ApplicationBean a = new ApplicationBean();
      // Applications are looked up by name from K1 only; K2 and K3 are not used on this path.
      a.setName(k1);

      try
      {
        // A BackendException is reported as a name that is not unique; a null or non-positive id
        // afterwards means no application has that name.
        a = (ApplicationBean) dao.checkAB(a, false);
      }
      catch (BackendException ex)
      {
        String toPrint = "Application [" + k1 + "] not unique.";
        errorWrite(toPrint, counterRow);
        return;
      }
      if ((a.getId() == null) || (a.getId() < 1))
      {
        String toPrint = "Application [" + k1 + "] not found.";
        errorWrite(toPrint, counterRow);
        a = null;
        return;
      }

      if ((action != null) && action.equalsIgnoreCase("delete"))
      {
        if (!deleteApplicationPropertyValue(counterRow, k1, name, a, value, dao))
        {
          return;
        }
      }
      else
      {
        // Check key
        PropertyKeyBean pkBean = null;
        try
        {
          // Passes the application property DAO itself, so key changes share the application's
          // transaction.
          pkBean = checkKey(name, mv, dao);
        }
        catch (BackendException ex)
        {
          errorWrite("Error checking property key: " + ex, counterRow);
          return;
        }

        // Check if exists property
        PropertyBean p = new PropertyBean();
        p.setPropertyKey_id(pkBean.getId());
        p.setLocal(true);
        BeanList<PropertyBean> propList = null;
        try
        {
          propList = dao.findProperties(p, a, new Paging());
        }
        catch (BackendException ex)
        {
          errorWrite("Error finding Properties: " + ex, counterRow);
          return;
        }
        PropertyBean applicationProperty = null;
        if ((propList != null) && (propList.size() > 0))
        {
          // Same merge as for entitlements: the new value goes first, and older values are kept
          // only when the property is multi-valued. No inheritable flag is set on this path.
          applicationProperty = (PropertyBean) propList.get(0);
          List<String> oldValues = new ArrayList<String>();
          // Save property values
          for (String propValue : applicationProperty.getMultiValue())
          {
            oldValues.add(propValue);
          }
          applicationProperty.setValues(new ArrayList<String>());
          applicationProperty.addValue(value);
          if (applicationProperty.isMultiValue())
          {
            for (String oldValue : oldValues)
            {
              applicationProperty.addValue(oldValue);
            }
          }
        }
        else
        {
          applicationProperty = new PropertyBean();
          applicationProperty.setLocal(true);
          applicationProperty.setPropertyKey_id(pkBean.getId());
          applicationProperty.setPropertyKey_multiple(pkBean.getMultiple().longValue() == 1L);
          applicationProperty.addValue(value);
        }

        BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
        bl.add(applicationProperty);

        try
        {
          // Writes the merged list for the application. On failure the method returns, and the
          // finally block rolls back the key changes made by checkKey.
          dao.addProperties(bl, a);
        }
        catch (BackendException ex)
        {
          errorWrite("Error adding Property: " + ex, counterRow);
          return;
        }

      }
      // Commit
      dao.commit();
    }
    catch (BackendException ex)
    {
      // Writes the error and then rethrows, so the failure reaches the caller of processRow while
      // the finally block still rolls back.
      errorWrite("Error inserting/deleting Property " + name + " for Application " + k1 + ": " + ex, counterRow);
      throw ex;
    }
    finally
    {
      dao.rollback(true);
    }

  }

  /**
   * @param k1
   * @param k2
   * @param k3
   * @param name
   * @param value
   * @param action
   * @throws BackendException
   */
  private void insertOrganizationalUnitProperty(int counterRow, String k1, String k2, String k3, String name, String value, String action)
      throws BackendException
  {
  }

  /**
   * A single pass over the sheet is enough, since every row is handled in full within that pass.
   */
  @Override
  protected int getTotalIterationNumber()
  {
    return 1;
  }

  /**
   * Delete a single value of property
   * 
   * @param counterRow
   * @param k1
   * @param keyName
   * @param a
   * @param value
   * @param dao
   * @return <code>true</code> if no error
   * @throws BackendException
   */
  private boolean deleteApplicationPropertyValue(int counterRow, String k1, String keyName, ApplicationBean a, String value,
      ApplicationPropertyDAO dao) throws BackendException
  {
    // Check key
    PropertyKeyDAO pkDao = new PropertyKeyDAO(logger);
    pkDao.setDAO(dao);
    PropertyKeyBean pkBean = new PropertyKeyBean();
    pkBean.setEntity(1L);
    pkBean.setName(keyName);
    try
    {
      // Catches any Exception, not only BackendException, and reports each one as the key not
      // existing.
      pkBean = (PropertyKeyBean) pkDao.checkAB(pkBean, true);
    }
    catch (Exception ex)
    {
      errorWrite("Error: Property Key does not exist.", counterRow);
      return false;
    }

    // Check if exists property
    PropertyBean p = new PropertyBean();
    p.setPropertyKey_id(pkBean.getId());
    p.setLocal(true);
    BeanList<PropertyBean> propList = null;
    try
    {
      propList = dao.findProperties(p, a, new Paging());
    }
    catch (BackendException ex)
    {
      errorWrite("Error finding properties. " + ex, counterRow);
      return false;
    }
    // Same removal as for entitlements: every value equal to VALUE is dropped and the rest is
    // written back. A missing local property returns false with no error written.
    if ((propList != null) && (propList.size() >= 1))
    {
      PropertyBean prop = (PropertyBean) propList.get(0);
      ArrayList<String> valToKeep = new ArrayList<String>();
      for (String val : prop.getValues())
      {
        if (!val.equals(value))
        {
          valToKeep.add(val);
        }
      }
      prop.setValues(valToKeep);

      BeanList<PropertyBean> bl = new BeanList<PropertyBean>();
      bl.add(prop);

      try
      {
        dao.addProperties(bl, a);
      }
      catch (BackendException ex)
      {
        errorWrite("Error deleting properties. " + ex, counterRow);
        return false;
      }
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * Returns <code>true</code> if the record is valid
   * 
   * @param counterRow
   * @param entityType
   * @param k1
   * @param k2
   * @param k3
   * @param entitlementCode
   * @return
   */
  private boolean checkLogicKey(int counterRow, String entityType, String k1, String k2, String k3, String entitlementCode)
  {
    // Empty means null or an empty string; whitespace alone does not count as empty.
    boolean k1Empty = ((k1 == null) || k1.equalsIgnoreCase(""));
    boolean k2Empty = ((k2 == null) || k2.equalsIgnoreCase(""));
    boolean k3Empty = ((k3 == null) || k3.equalsIgnoreCase(""));
    // For E, a blank K1 is accepted when ENTITLEMENT_CODE is set. A filled K1 with a filled K3
    // also needs K2, because a permission lives inside an application.
    if (entityType.equalsIgnoreCase("E"))
    {
      if (k1Empty)
      {
        if (entitlementCode == null || entitlementCode.equals(""))
        {
          errorWrite("Error. Entitlement Name missing in column K1", counterRow);

          return false;
        }
      }
      else
      {
        if (k2Empty && !k3Empty)
        {
          errorWrite("Error. Permission Application missing in column K2", counterRow);
          return false;
        }
      }
    }
    else if (entityType.equalsIgnoreCase("OU"))
    {
      if (k1Empty)
      {
        errorWrite("Error. Organizational Unit Code missing in column K1", counterRow);
        return false;
      }
    }
    else if (entityType.equalsIgnoreCase("A"))
    {
      if (k1Empty)
      {
        errorWrite("Error. Application Name missing in column K1", counterRow);
        return false;
      }
    }

    // Entity types other than E, OU and A also reach here, so they pass this check.
    return true;
  }

}
