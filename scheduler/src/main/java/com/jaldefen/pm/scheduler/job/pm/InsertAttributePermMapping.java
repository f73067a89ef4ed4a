/*
 * Loads attribute-to-permission mappings and their values from a spreadsheet in two passes. The
 * first pass checks each row and groups the accepted rows under an "ATTRIBUTE_NAME-TARGET" key,
 * building one mapping bean, a list of value beans and parallel lists of row numbers in the
 * instance maps. The second pass looks up any stored mapping for the key. It then rejects type
 * changes and edits to enabled mappings, modifies or creates the mapping, checks the new values
 * against stored ones and against each other, and adds the values that pass. Each key is committed
 * on its own connection. The key's entries are then removed from the maps, so later rows of the
 * same key do nothing.
 */
package com.jaldefen.pm.scheduler.job.pm;

import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.job.pm.util.AttrPermMappingUtil;
import com.jaldefen.security.xlswrapper.reader.XlsUtil;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;
import com.ibm.igi.mapping.backend.attribute.dao.AttributeMappingDAO;
import com.ibm.igi.mapping.backend.business.interfaces.IAttributePermMappingDirect;
import com.ibm.igi.mapping.common.frontendbean.AttributePermMappingBean;
import com.ibm.igi.mapping.common.frontendbean.AttributePermValueBean;

import common.direct.DirectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsertAttributePermMapping extends ABatch {

    public static final String COPYRIGHT
            = "Licensed Materials - Property of IBM\n"
            + "5725-T18\n"
            + "(C)Copyright IBM Corp. 2014-2016.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n"
            + "\n";

    /**
     * Column headers of the template sheet; getTemplate lists them in this order and processRow
     * reads each row's cells by these names.
     */
    private static String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    private static String TYPE = "TYPE";
    private static String REQUIRED = "REQUIRED";
    private static String MULTI_VALUE = "MULTI_VALUE";
    private static String ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
    private static String INACTIVE = "INACTIVE";
    private static String DEFAULT = "DEFAULT";
    private static String TARGET = "TARGET";
    private static String APPLICATION_NAME = "APPLICATION_NAME";
    private static String PERMISSION_NAME = "PERMISSION_NAME";
    private static String RIGHTS_VALUE = "RIGHTS_VALUE";
    private static String USE_VALUE = "USE_RIGHTS_VALUE_AS_PERMISSION";

    /**
     * Accepted TYPE values; checkData compares them ignoring case, and constructMappingBean stores
     * the type lowercased.
     */
    private static String TYPE_STRING = "string";
    private static String TYPE_BOOLEAN = "boolean";
    /**
     * Boolean attribute values must start with one of these prefixes, ignoring case. The TRUE one
     * also marks that value as the default in constructValueBean.
     */
    private static String BOOLEAN_VALUE_PREFIX_TRUE = "TRUE/";
    private static String BOOLEAN_VALUE_PREFIX_FALSE = "FALSE/";

    private IAttributePermMappingDirect iAttributePermMappingDirect;
    
    /**
     * Stored values of a mapping, keyed by the mapping id. Filled in the second pass and read by
     * checkValueData; entries stay after their key is finished.
     */
    private Map<Long, BeanList<AttributePermValueBean>> existingAttributeValuesMap = new HashMap<Long, BeanList<AttributePermValueBean>>();
    /**
     * One mapping bean per "name-target" key, built from the first accepted row of that key. A
     * missing entry in the second pass means the key is already done or was rejected.
     */
    private Map<String, AttributePermMappingBean> attributeBeanMap = new HashMap<String, AttributePermMappingBean>();
    /**
     * Row numbers of every accepted row of a key, used to point errors about the whole mapping at
     * all of its rows.
     */
    private Map<String, ArrayList<Integer>> attributeRowNumberMap = new HashMap<String, ArrayList<Integer>>();
    /**
     * Value beans of a key, only from rows with a non-blank value or of boolean type. Index i here
     * matches index i in valueRowNumberMap, which checkValueData relies on to report the right
     * row.
     */
    private Map<String, BeanList<AttributePermValueBean>> valueBeanMap = new HashMap<String, BeanList<AttributePermValueBean>>();
    private Map<String, ArrayList<Integer>> valueRowNumberMap = new HashMap<String, ArrayList<Integer>>();

    public InsertAttributePermMapping() {
        // The mapping service interface is resolved once per job instance and used by both passes
        // to look up, modify and add mappings and values.
        iAttributePermMappingDirect = (IAttributePermMappingDirect) DirectFactory.getDirectInterface("mappingService");
    }

    @Override
    protected String getErrorFileName() {
        // The error and output files share this base name.
        return "INSERT_ATTRIBUTE_PERM_MAPPING";
    }

    @Override
    protected String getOutputFileName() {
        return "INSERT_ATTRIBUTE_PERM_MAPPING";
    }

    @Override
    protected List<String> getTemplate(int sheetNumber) {
        // Only sheet 1 has columns; any other sheet number yields an empty list.
        List<String> columnName = new ArrayList<String>();
        switch (sheetNumber) {
            case 1:
                columnName.add(ATTRIBUTE_NAME);
                columnName.add(TYPE);
                columnName.add(REQUIRED);
                columnName.add(MULTI_VALUE);
                columnName.add(ATTRIBUTE_VALUE);
                columnName.add(INACTIVE);
                columnName.add(DEFAULT);
                columnName.add(TARGET);
                columnName.add(APPLICATION_NAME);
                columnName.add(PERMISSION_NAME);
                columnName.add(RIGHTS_VALUE);
                columnName.add(USE_VALUE);
                break;

            default:
                break;
        }
        return columnName;
    }

    @Override
    protected void processRow(int counterRow, HashMap<String, String> row,
                              XlsUtil xlsUtil, int iterationNumber) throws BackendException {
        // Pass 1 must see every row before pass 2 starts, because pass 2 needs the full groups of
        // values built in pass 1. getTotalIterationNumber reports these two passes.
        if (iterationNumber == 1) {
            firstCicle(counterRow, row, xlsUtil);
        } else {
            secondCicle(counterRow, row, xlsUtil);
        }
    }

    protected void firstCicle(int counterRow, HashMap<String, String> row,
                              XlsUtil xlsUtil) throws BackendException {
        // A row that fails checkData has already been reported and is left out of every map, so
        // pass 2 skips it too.
        if (!checkData(row, counterRow)) {
            return;
        }
        // Rows sharing a name and target merge into one mapping. For example, name "Region" and
        // target "T1" give key "Region-T1". The mapping fields come only from the first such row;
        // later rows add only their row numbers and values.
        String key = row.get(ATTRIBUTE_NAME) + "-"  + row.get(TARGET);
        // construct attributemappingbean object and value bean
        AttributePermMappingBean bean = attributeBeanMap.get(key);
        if (bean == null) {
          bean = constructMappingBean(row);
          attributeBeanMap.put(key, bean);
        }
        ArrayList<Integer> attributeRowNumbers = attributeRowNumberMap.get(key);
        if (attributeRowNumbers == null) {
          attributeRowNumbers = new ArrayList<Integer>();
        }
        attributeRowNumbers.add(new Integer(counterRow));
        attributeRowNumberMap.put(key, attributeRowNumbers);
        
        String value = row.get(ATTRIBUTE_VALUE);
        // Boolean rows always yield a value bean, even with a blank value, so a blank boolean
        // value is reported by checkBooleanAttrValues instead of being dropped. TYPE is non-null
        // here because checkData requires it.
        if ((value != null && !value.trim().isEmpty())
            || row.get(TYPE).equalsIgnoreCase(TYPE_BOOLEAN)) {
          AttributePermValueBean valueBean = constructValueBean(row);
          BeanList<AttributePermValueBean> valueBeans = valueBeanMap.get(key);
          if (valueBeans == null) {
            valueBeans = new BeanList<AttributePermValueBean>();
          }
          valueBeans.add(valueBean);
          valueBeanMap.put(key, valueBeans);
          ArrayList<Integer> rowNumbers = valueRowNumberMap.get(key);
          if (rowNumbers == null) {
            rowNumbers = new ArrayList<Integer>();
          }
          // Added in the same step as the value bean, which keeps this list index-aligned with
          // valueBeanMap.
          rowNumbers.add(new Integer(counterRow));
          valueRowNumberMap.put(key, rowNumbers);
        }
    }

    protected void secondCicle(int counterRow, HashMap<String, String> row,
                               XlsUtil xlsUtil) throws BackendException {
        // validate against already existing attribute in db
        boolean isAttributeMappingBeanModified = false;
        // Each row gets its own DAO and connection. The finally block closes it on every path,
        // including the early returns, and those returns skip the commit.
        AttributeMappingDAO dao = new AttributeMappingDAO(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
        String key = row.get(ATTRIBUTE_NAME) + "-"  + row.get(TARGET);
        try {
            dao.setConnection(true, dbUser, "MAPPINGSERVICE", "MAPPINGSERVICE",
                    IdeasApplications.ACCESSGOVERNANCECORE.getName());
            // already processed or rejected in the first cycle
            if (attributeBeanMap.get(key) == null) {
                return;
            }

            AttributePermMappingBean bean = null;
            boolean isEnabledAlready = false;
            try {
              // A BackendException from the lookup is reported as a bad target on all rows of the
              // key. Only the mapping entry is dropped, and that is enough to make later rows of
              // the key return at the null check.
              bean = AttrPermMappingUtil.lookup(iAttributePermMappingDirect, row.get(ATTRIBUTE_NAME), row.get(TARGET), dao);
              if (bean != null && bean.getEnabled().longValue() == 1) {
                isEnabledAlready = true;
              }
            } catch (BackendException e) {
              errorWrite("The target identifier is invalid. Specify a valid target in the TARGET column of the template.", attributeRowNumberMap.get(key).toArray());
              attributeBeanMap.remove(key);
              return;
            }

            if (bean != null) {
                AttributePermMappingBean newBean = attributeBeanMap.get(key);
                // Verify to see if attr type is the same as existing bean
                String oldType = bean.getType();
                String newType = newBean.getType();
                // A stored mapping keeps its type. A string/boolean mismatch rejects every row of
                // the key before anything is written.
                if (!oldType.equalsIgnoreCase(newType)) {
                  errorWrite("The type of attribute mapping bean can't be changed. You can't modify it.",
                      attributeRowNumberMap.get(key).toArray());
                  attributeBeanMap.remove(key);

                  return;
                }

                // If permission name, required, single-value or use-value flags differ, the stored
                // mapping is updated from the sheet, unless it is enabled. The modified flag then
                // suppresses most value errors through the three-argument errorWrite overloads.
                if (!isSameAttributePermMappingBean(bean, newBean)) {
                  if (isEnabledAlready) {
                    errorWrite("This attribute mapping bean is enabled. You can't modify it.",
                        attributeRowNumberMap.get(key).toArray());
                    attributeBeanMap.remove(key);

                    return;
                  }
                  bean = iAttributePermMappingDirect.modifyAttributeMapping(newBean, dao);
                  isAttributeMappingBeanModified = true;
                }
            }
            // With a stored mapping, its current values are loaded for the duplicate and default
            // checks. Otherwise the new bean from pass 1 is used and is created below when it has
            // no id.
            if (bean != null) {
                // Retrive existing attr value bean
                BeanList<AttributePermValueBean> existingValueBeans = iAttributePermMappingDirect.getAttributeMappingValues(bean, new AttributePermValueBean(), null, dao);
                existingAttributeValuesMap.put(bean.getId(), existingValueBeans);
            } else {
                bean = attributeBeanMap.get(key);
            }

            BeanList<AttributePermValueBean> valueBeans = valueBeanMap.get(key);
            // A key whose rows carried no values only needs the mapping itself, created if it has
            // no id yet.
            if (valueBeans == null || valueBeans.isEmpty()) {
                // attribute without value
                if (bean.getId() == null) {
                  logger.debug("***** before creating attr mapping bean (no value): " + bean.getName() + "-" + bean.getTarget());
                  bean = iAttributePermMappingDirect.addAttributeMapping(bean, dao);
                  logger.debug("***** after creating attr mapping bean (no value): bean id = " + bean.getId());
                }
            } else {
                Set<Integer> errorRows = new HashSet<Integer>();
                // Stored values are passed only when the mapping already has an id. A false result
                // rejects the whole key: it is removed from all four maps and nothing is added or
                // committed.
                if (!checkValueData(bean, valueBeans,
                                    bean.getId() != null ? existingAttributeValuesMap.get(bean.getId()) : null,
                                    valueRowNumberMap.get(key), errorRows, isAttributeMappingBeanModified, isEnabledAlready)) {
                  attributeBeanMap.remove(key);
                  attributeRowNumberMap.remove(key);
                  valueBeanMap.remove(key);
                  valueRowNumberMap.remove(key);

                  return;
                }

                // The mapping is created only after the values pass validation, so a rejected key
                // leaves no empty mapping behind.
                if (bean.getId() == null) {
                  logger.debug("***** before creating attr mapping bean: " + bean.getName() + "-" + bean.getTarget());
                  bean = iAttributePermMappingDirect.addAttributeMapping(bean, dao);
                  logger.debug("***** after creating attr mapping bean: bean id = " + bean.getId());
                }

                logger.debug("***** before add value: " + bean.getName() + "-" + bean.getTarget());

                BeanList<AttributePermValueBean> validValueBeans = new BeanList<AttributePermValueBean>();
                // Indices that checkValueData put in errorRows are skipped, so rows clashing with
                // stored values are reported while the rest of the key is still saved. For
                // example, errorRows {0} out of three values saves indices 1 and 2.
                for (int i = 0; i < valueBeans.size(); i++) {
                  if (!errorRows.contains(new Integer(i))) {
                    validValueBeans.add(valueBeans.get(i));
                  }
                }

                valueBeans = iAttributePermMappingDirect.addAttributeMappingValues(bean, validValueBeans, dao);
                logger.debug("***** after add value. Total values =  " + valueBeans.size());
            }

            // Commit covers the mapping change and the added values for this key together.
            dao.commit();
        } catch (BackendException e) {
            throw e;
        } finally {
            dao.closeConnection();
        }

        // Clearing the key after success makes the other rows of the group return early at the
        // null check above.
        attributeBeanMap.remove(key);
        attributeRowNumberMap.remove(key);
        valueBeanMap.remove(key);
        valueRowNumberMap.remove(key);
    }

  /**
   * Compares only permission name (ignoring case) and the required, single-value and use-value
   * flags. Name, target, application and type are not compared here.
   */
  private boolean isSameAttributePermMappingBean(AttributePermMappingBean bean, AttributePermMappingBean newBean) {
    if (!bean.getPermissionName().equalsIgnoreCase(newBean.getPermissionName())) {
      return false;
    }
    if (bean.getRequired() != newBean.getRequired()) {
      return false;
    }
    if (bean.getSingleValue() != newBean.getSingleValue()) {
      return false;
    }
    if (bean.getUseValue() != newBean.getUseValue()) {
      return false;
    }

    return true;
  }

  @Override
    protected int getTotalIterationNumber() {
        return 2;
    }

    /**
     * These overloads drop the message when the mapping was modified in this pass and write it
     * through the base errorWrite otherwise. The single-row and two-row forms unbox the Integer
     * row numbers first.
     */
    protected void errorWrite(String msg, Object[] rowNumbers, boolean isAttrMappingChanged) {
        if (!isAttrMappingChanged) {
            super.errorWrite(msg, rowNumbers);
        }
    }

    protected void errorWrite(String msg, Integer rowNumber, boolean isAttrMappingChanged) {
        if (!isAttrMappingChanged) {
            super.errorWrite(msg, rowNumber.intValue());
        }
    }

    protected void errorWrite(String msg, Integer rowNumber1, Integer rowNumber2, boolean isAttrMappingChanged) {
        if (!isAttrMappingChanged) {
            super.errorWrite(msg, rowNumber1.intValue(), rowNumber2.intValue());
        }
    }

  /**
   * Returns false after writing "Error." to the output and one message to the error file for the
   * first rule the row breaks. The rules are checked in this order: name, target, type, then the
   * use-value combination.
   */
  private boolean checkData(HashMap<String, String> row, int counterRow) {
        boolean isStringType = false;
        // ATTRIBUTE_NAME
        String name = row.get(ATTRIBUTE_NAME);
        if (name == null || name.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("The attribute name is missing. Specify an attribute name in the ATTRIBUTE_NAME column of the template.", counterRow);
            return false;
        }

        // TARGET
        String target = row.get(TARGET);
        if (target == null || target.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("The target is missing. Specify the target in the TARGET column of the template.",
                       counterRow);
            return false;
        }

        // TYPE
        String type = row.get(TYPE);
        if (type == null || type.equals("")) {
            outWrite("Error.", counterRow);
            errorWrite("The attribute type is missing. Specify the attribute type in the TYPE column of the template.", counterRow);
            return false;
        } else if (!type.equalsIgnoreCase(TYPE_BOOLEAN) && !type.equalsIgnoreCase(TYPE_STRING)) {
            outWrite("Error.", counterRow);
            errorWrite("The attribute type is an invalid value. Specify a valid attribute type in the TYPE column of the template. Valid values are string or boolean.", counterRow);
            return false;
        } else {
            isStringType = type.equalsIgnoreCase(TYPE_STRING);
        }

        String isUseValue = row.get(USE_VALUE);
        // Using the rights value as the permission is allowed only for a string attribute that is
        // not required and is multi-valued. For example, REQUIRED "TRUE" or MULTI_VALUE blank
        // rejects the row.
        if (isTrue(isUseValue)) {
          if (!isStringType) {
            outWrite("Error.", counterRow);
            errorWrite("USE_RIGHTS_VALUE_AS_PERMISSION can be set only for the String attribute type. If the attribute type is Boolean, USE_RIGHTS_VALUE_AS_PERMISSION can't be set. "
                       + "For the boolean attribute type, enter FALSE or leave it blank in the USE_RIGHTS_VALUE_AS_PERMISSION column of the template.", counterRow);
            return false;
          } else {
            String isRequired = row.get(REQUIRED);
            String isMulti = row.get(MULTI_VALUE);
            if (isTrue(isRequired) || !isTrue(isMulti)) {
              outWrite("Error.", counterRow);
              errorWrite("To use right value as a permission, the attribute must not be required, and it must be a multi-value attribute. Verify REQUIRED, MULTI_VALUE and USE_RIGHTS_VALUE_AS_PERMISSION columns in the template.", counterRow);
              return false;
            }
          }
        }

        return true;
    }

    /**
     * Rejects the key by returning false, or marks individual value indices in errorRows so
     * secondCicle skips them. Checks against stored values run only when existingValues is
     * non-empty. The type-specific checks then run on the whole list, and defaultValueSpecified
     * tells the string check whether a stored default already exists.
     */
    private boolean checkValueData(AttributePermMappingBean bean, BeanList<AttributePermValueBean> valueBeans, BeanList<AttributePermValueBean> existingValues, ArrayList<Integer> rowNumbers, Set<Integer> errorRows,
        boolean isAttrMappingBeanModified, boolean isEnabledAlready) {
        boolean defaultValueSpecified = false;
        if (existingValues != null && !existingValues.isEmpty()) {
            // an existing boolean attribute cannot get new values
            if (bean.getId() != null && bean.getType().equals(TYPE_BOOLEAN)) {
              if (isEnabledAlready) {
                errorWrite("This attribute mapping bean is enabled. You can't modify it.", rowNumbers.toArray());
              } else {
                errorWrite("Boolean attribute already exists. Specify a different attribute name in the ATTRIBUTE_NAME column of the template.", rowNumbers.toArray(), isAttrMappingBeanModified);
              }
              return false;
            }

            for (int i = 0; i < valueBeans.size(); i++) {
              AttributePermValueBean thisValue = valueBeans.get(i);
              // A new string value clashes if its attribute value or its rights value equals any
              // stored one. The first clash marks the index and breaks to the next new value, so
              // each row gets at most one such error. For example, stored "A" and new "A", "B"
              // give errorRows {0}.
              for (AttributePermValueBean vBean : existingValues) {
                if (bean.getType().equals(TYPE_STRING)) {
                  if (vBean.getAttributeValue().equals(thisValue.getAttributeValue())) {
                    if (isEnabledAlready) {
                      errorWrite("This attribute mapping bean is enabled. You can't modify it.", rowNumbers.get(i).intValue());
                    } else {
                      outWrite("Error.", rowNumbers.get(i).intValue());
                      errorWrite("The attribute value already exists. Specify a different attribute value in the ATTRIBUTE_VALUE column of the template.",
                                 rowNumbers.get(i), isAttrMappingBeanModified);
                    }
                    errorRows.add(i);

                    // Go to next
                    break;
                  }
                  if (vBean.getRightValue().equals(thisValue.getRightValue())) {
                    if (isEnabledAlready) {
                      errorWrite("This attribute mapping bean is enabled. You can't modify it.", rowNumbers.get(i).intValue());
                    } else {
                      outWrite("Error.", rowNumbers.get(i).intValue());
                      errorWrite("The right value already exists. Specify a different right value in the RIGHTS_VALUE column of the template.", rowNumbers.get(i), isAttrMappingBeanModified);
                    }
                    errorRows.add(i);

                    break;
                  }
                }
              }
            }

            // When every new value clashes, nothing is left to add and the key is rejected.
            if (errorRows.size() == valueBeans.size()) {
              return false;
            }

            if (bean.getType().equals(TYPE_STRING)) {
                // one more check for default value
                for (AttributePermValueBean vBean : existingValues) {
                    // Only one default is allowed per mapping. Once a stored value is the default,
                    // any new value marked default becomes an error row.
                    if (vBean.getAsDefault().longValue() == 1) {
                        defaultValueSpecified = true;
                        break;
                    }
                }

                for (int i = 0; i < valueBeans.size(); i++) {
                    if (!errorRows.contains(new Integer(i))) {
                        AttributePermValueBean thisValue = valueBeans.get(i);
                        if (defaultValueSpecified && thisValue.getAsDefault()
                                .longValue() == 1) {
                            outWrite("Error.", rowNumbers.get(i).intValue());
                            errorWrite("The default attribute value is already specified. Specify FALSE or leave it blank in the DEFAULT column of the template ", rowNumbers.get(i), isAttrMappingBeanModified);
                            errorRows.add(i);
                        }
                    }
                }
            }
        }

        if (errorRows.size() == valueBeans.size()) {
          return false;
        }

        // Dispatch uses the bean's type; constructMappingBean lowercases it for new mappings.
        if (bean.getType().equals(TYPE_BOOLEAN)) {
            return checkBooleanAttrValues(bean, valueBeans, rowNumbers, isAttrMappingBeanModified);
        } else {
            return checkStringAttrValues(bean, valueBeans, rowNumbers, errorRows, defaultValueSpecified, isAttrMappingBeanModified);
        }
    }

    /**
     * Runs three checks. First, a pairwise scan of attribute values. Next, when no stored default
     * exists, a count of default-marked rows. Last, when use-value is on, a reset that clears
     * every default flag. Duplicates and default errors make the whole key invalid without adding
     * to errorRows.
     */
    private boolean checkStringAttrValues(AttributePermMappingBean bean,
                                          BeanList<AttributePermValueBean> valueBeans,
                                          ArrayList<Integer> rowNumbers, Set<Integer> errorRows,
                                          boolean existingDefaultValueSpecified, boolean isAttrMappingBeanModified) {
        // attribute value string type
        boolean isValid = true;
        for (int i = 0; i < valueBeans.size(); i++) {
            if (!errorRows.contains(new Integer(i))) {
                AttributePermValueBean valuei = valueBeans.get(i);
                // Each remaining value i is compared with every later value j, whether or not j is
                // in errorRows. A value repeated three times reports each of its pairs.
                for (int j = i + 1; j < valueBeans.size(); j++) {
                    AttributePermValueBean valuej = valueBeans.get(j);
                    if (valuei.getAttributeValue().equals(valuej.getAttributeValue())) {
                        errorWrite("Duplicate attribute values. Specify a different value for one of the attribute values in the ATTRIBUTE_VALUE column of the template.", rowNumbers.get(i), rowNumbers.get(j), isAttrMappingBeanModified);
                        isValid = false;
                    }
                }
            }
        }

        if (!existingDefaultValueSpecified) {
            // Holds row numbers, not indices, so it can be passed straight to errorWrite when
            // several defaults are found.
            Set<Integer> rowAsDefault = new HashSet<Integer>(valueBeans.size());
            for (int i = 0; i < valueBeans.size(); i++) {
                if (!errorRows.contains(new Integer(i))) {
                    AttributePermValueBean thisValue = valueBeans.get(i);
                    if (thisValue.getAsDefault().longValue() == 1) {
                        // An inactive value marked as default is reported but still counted as a
                        // default below.
                        if (thisValue.getInactive().longValue() == 1) {
                            outWrite("Error.", rowNumbers.get(i).intValue());
                            errorWrite("An inactive attribute value cannot be specified as a default value. For the inactive attribute, enter FALSE or leave it blank in the DEFAULT column of the template. ", rowNumbers.get(i), isAttrMappingBeanModified);
                            isValid = false;
                        }

                        rowAsDefault.add(rowNumbers.get(i));
                    }
                }
            }



            // A required mapping needs exactly one default. Zero defaults is an error on all value
            // rows; two or more is an error naming only those rows. A non-required mapping may
            // have none.
            if (rowAsDefault.size() == 0 && bean.getRequired()
                    .longValue() == 1)

            {
                errorWrite("A default value is not specified. Specify only one active attribute value as the default by entering TRUE in the DEFAULT column of the template.", rowNumbers.toArray(), isAttrMappingBeanModified);
                isValid = false;
            } else if (rowAsDefault.size() > 1) {
                errorWrite("More than one default value is specified. Only one attribute value can be specified as the default value. Check the DEFAULT column of the template, and ensure that only one attribute value is set to TRUE.", rowAsDefault.toArray(), isAttrMappingBeanModified);
                isValid = false;
            }
        }

        // With use-value on, every default flag is cleared before the values are saved, including
        // ones marked default in the sheet.
        if (bean.getUseValue() == 1) {
          for (int i = 0; i < valueBeans.size(); i++) {
            AttributePermValueBean thisValue = valueBeans.get(i);
            if (thisValue.getAsDefault().longValue() == 1) {
              thisValue.setAsDefault(0L);
            }
          }
        }

        return isValid;
    }

    /**
     * A boolean attribute needs exactly two values, one starting "TRUE/" and one starting
     * "FALSE/", each with text after the prefix. The size check reports on the first row only.
     * That row exists because firstCicle always adds a value bean for boolean rows.
     */
    private boolean checkBooleanAttrValues(AttributePermMappingBean bean,
                                           BeanList<AttributePermValueBean> valueBeans,
                                           ArrayList<Integer> rowNumbers, boolean isAttrMappingBeanModified) {
        // attribute value boolean type
        boolean isValid = true;
        if (valueBeans.size() != 2) {
            errorWrite("You must specify two values for boolean attribute in the ATTRIBUTE_VALUE column of the template. One value must begin with \"TRUE/\", and the other one must begin with \"FALSE/\".", rowNumbers.get(0), isAttrMappingBeanModified);
            return false;
        }
        for (int i = 0; i < valueBeans.size(); i++) {
            AttributePermValueBean valuei = valueBeans.get(i);
            // Upper-cased and trimmed copy for the prefix checks; the null case is caught by the
            // next condition before it is used.
            String uValuei = valuei.getAttributeValue() != null ? valuei
                    .getAttributeValue()
                    .toUpperCase()
                    .trim() : null;
            if (valuei.getAttributeValue() == null || valuei.getAttributeValue().trim().equals("")) {
                errorWrite("The attribute value is missing. Specify an attribute value in the ATTRIBUTE_VALUE column of the template.", rowNumbers.get(i), isAttrMappingBeanModified);
                isValid = false;
            } else if (!uValuei.startsWith(BOOLEAN_VALUE_PREFIX_TRUE) && !uValuei.startsWith(BOOLEAN_VALUE_PREFIX_FALSE)) {
                errorWrite("The attribute value is invalid. The boolean attribute value must begin with  \"TRUE/\" or \"FALSE/\" in the ATTRIBUTE_VALUE column of the template.", rowNumbers.get(i), isAttrMappingBeanModified);
                isValid = false;
            } else {
                // A value that is only the prefix is rejected. For example, "TRUE/" is 5
                // characters, equal to the prefix length, while "TRUE/Yes" passes.
                if ((uValuei.startsWith(BOOLEAN_VALUE_PREFIX_TRUE) && uValuei.length() == BOOLEAN_VALUE_PREFIX_TRUE.length()) || (uValuei.startsWith(BOOLEAN_VALUE_PREFIX_FALSE) && uValuei.length() == BOOLEAN_VALUE_PREFIX_FALSE.length())) {
                    errorWrite("The attribute value is invalid. You must specify some value after \"TRUE/\" or \"FALSE/\" in the ATTRIBUTE_VALUE column of the template.", rowNumbers.get(i), isAttrMappingBeanModified);
                    isValid = false;
                }
            }
        }

        if (isValid) {
            AttributePermValueBean value1 = valueBeans.get(0);
            AttributePermValueBean value2 = valueBeans.get(1);
            // The first five characters are compared ignoring case. Two "TRUE/" values match,
            // while "FALSE/..." starts with "FALSE" and never equals "TRUE/". Values were trimmed
            // in constructValueBean, so these characters are the prefix. This message always goes
            // through the base errorWrite, whatever the modified flag is.
            if (value1.getAttributeValue().substring(0, BOOLEAN_VALUE_PREFIX_TRUE.length()).equalsIgnoreCase(value2.getAttributeValue()
                    .substring(0, BOOLEAN_VALUE_PREFIX_TRUE.length())))
            {
                errorWrite("Duplicate boolean attribute values exist. Specify only have one value starting with \"TRUE/\" or \"FALSE/\" in the ATTRIBUTE_VALUE column of the template.", rowNumbers.get(0).intValue(), rowNumbers.get(1).intValue());
                isValid = false;
            }
        }

        return isValid;
    }

    private AttributePermMappingBean constructMappingBean(HashMap<String, String> row) {
        String name = row.get(ATTRIBUTE_NAME);
        String type = row.get(TYPE);
        String required = row.get(REQUIRED);
        String multiValue = row.get(MULTI_VALUE);
        String target = row.get(TARGET);
        // A null application becomes "" and any other application name is trimmed; a blank
        // permission name falls back to the attribute name.
        String applicationName = row.get(APPLICATION_NAME) != null ? row.get(APPLICATION_NAME).trim() : "";
        String permissionName = row.get(PERMISSION_NAME);
        String useValue = row.get(USE_VALUE);

        AttributePermMappingBean objBean = new AttributePermMappingBean();

        if (permissionName == null || permissionName.equals("")) {
            permissionName = name;
        }

        objBean.setName(name);
        objBean.setType(type.toLowerCase());
        // Boolean mappings are always required, single-valued and without use-value, whatever the
        // sheet says. For a string type, MULTI_VALUE "TRUE" gives single-value 0 and a blank gives
        // 1.
        if (type.equalsIgnoreCase(TYPE_BOOLEAN)) {
            objBean.setRequired(1L);
            objBean.setSingleValue(1L);
            objBean.setUseValue(0L);
        } else {
            objBean.setRequired(isTrue(required) ? 1L : 0L);
            objBean.setSingleValue(!isTrue(multiValue) ? 1L : 0L);
            objBean.setUseValue(isTrue(useValue) ? 1L : 0L);
        }

        objBean.setPermissionName(permissionName);
        objBean.setTarget(target);
        objBean.setApplication(applicationName);

        return objBean;
    }

    private AttributePermValueBean constructValueBean(HashMap<String, String> row) {
        String type = row.get(TYPE);
        String value = row.get(ATTRIBUTE_VALUE);
        String inactive = row.get(INACTIVE);
        String asDefault = row.get(DEFAULT);
        String right = row.get(RIGHTS_VALUE);
        AttributePermValueBean vBean = new AttributePermValueBean();

        // Trimmed here so later comparisons and prefix substrings work on the visible text; a null
        // value becomes "".
        value = value != null ? value.trim() : "";
        vBean.setAttributeValue(value);

        if (type.equalsIgnoreCase(TYPE_STRING)) {
            // For string types, a blank RIGHTS_VALUE makes the rights value equal to the attribute
            // value. For example, value "Admin" with no rights value stores "Admin" for both.
            // Boolean values get no rights value or inactive flag here.
            if (right == null || right.isEmpty()) {
                vBean.setRightValue(value);
            } else {
                vBean.setRightValue(right);
            }

            if (isTrue(asDefault)) {
                vBean.setAsDefault(1L);
            } else {
              vBean.setAsDefault(0L);
            }
            vBean.setInactive(isTrue(inactive) ? 1L : 0L);
        } else {
            // For booleans the "TRUE/" value is marked as the default, and any other value is not.
            if (value.toUpperCase().startsWith(BOOLEAN_VALUE_PREFIX_TRUE)) {
                vBean.setAsDefault(1L);
            } else {
                vBean.setAsDefault(0L);
            }
        }

        return vBean;
    }

    /**
     * Accepts "true" in any letter case or the exact string "1". Null, empty or anything else,
     * such as "yes" or " true", counts as false.
     */
    private boolean isTrue(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        if ("TRUE".equalsIgnoreCase(value.toUpperCase())) {
            return true;
        } else if (value.equals("1")) {
            return true;
        }

        return false;
    }

}
