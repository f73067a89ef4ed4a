/*
 * Acts as the central configuration and lookup point for the batch scheduler. A lazily created
 * singleton loads configuration.properties from the batch directory under IDEAS_HOME once, then
 * exposes those properties and a field separator read from them. The class also declares the
 * integer batch type codes and translates each code into a subdirectory name and a job name
 * string. getPathDir joins the subdirectory onto the batch home to give a full directory path.
 * RemoteHandler reads getCfgProperties from this singleton, so the properties file is read before
 * any remote interface is configured.
 */
package com.jaldefen.pm.scheduler.batch.common;

import com.jaldefen.logger.ILogger;
import com.jaldefen.logger.Logger;
import com.jaldefen.toolkit.common.enums.IdeasEnvironments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class BatchUtil {
   public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016."
         + "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
         + "\n\n";
   /**
    * A shared logger under the BATCH_SCHEDULE category; loadCfg reports a missing or unreadable
    * config file through it.
    */
   public static ILogger logger = Logger.getImpl("BATCH_SCHEDULE");
   /**
    * This field is public and not final, so any caller can reassign it at runtime.
    */
   public static String BATCH_MOD_USER = "batchXLS";
   private final String batchPath = "/accessgovernancecore/batchxls/";
   /**
    * Filled by loadCfg during construction. It stays empty when the file is missing or fails to
    * load, so lookups such as getSeparatore then fall back to their defaults.
    */
   private final Properties cfgProperties = new Properties();
   /**
    * Set on the first getInstance call and never reset by this class, so later edits to the
    * configuration file are not reloaded.
    */
   private static BatchUtil instance;
   /**
    * These are the batch type codes. BatchClassInstance switches on the same numbers, and
    * getMappaOperazioniDir and getMappaJobName turn them into names.
    */
   public static final int INSERT_APPLICATION = 2;
   public static final int INSERT_RESOURCE = 3;
   public static final int INSERT_ENTITLEMENT = 4;
   public static final int INSERT_OU = 5;
   public static final int INSERT_USER = 6;
   public static final int ASSIGNMENT = 7;
   public static final int REM_USER = 25;
   public static final int REM_OU = 26;
   public static final int REM_ENTITLEMENT = 27;
   public static final int REM_APPLICATION = 28;
   public static final int REM_ASSIGNMENT = 29;
   public static final int REM_ENTITLEMENT_FROM_OU = 30;
   public static final int REM_RESOURCE = 31;
   public static final int INSERT_PROPERTY = 40;
   public static final int INSERT_RIGHTS_LOOKUP = 41;
   public static final int ADD_RESOURCE_TO_OU = 42;
   public static final int ADD_RESOURCE_TO_USER_ENTITLEMENT = 43;
   public static final int ADD_INT_RES_AUTH_TO_USER_ENTITLEMENT = 44;
   public static final int REM_RESOURCE_FROM_OU = 45;
   public static final int REM_RESOURCE_FROM_USER_ENTITLEMENT = 46;
   public static final int REM_INT_RES_AUTH_FROM_USER_ENTITLEMENT = 47;
   public static final int INSERT_EXTERNAL_ROLE = 48;
   public static final int REM_EXTERNAL_ROLE = 49;
   public static final int INSERT_ATTRIBUTE_PERM_MAPPING = 50;
   public static final int INSERT_ACCOUNT_ATTRIBUTE = 51;
   public static final int REMOVE_ACCOUNT_ATTRIBUTE = 52;
   public static final int INSERT_USER_ACCOUNT_ATTRIBUTE = 53;
   public static final int REMOVE_USER_ACCOUNT_ATTRIBUTE = 54;
   public static final int ENABLE_ATTRIBUTE_PERM_MAPPING = 55;
   public static final int REMOVE_ATTRIBUTE_PERM_MAPPING = 56;
   /**
    * Codes 61 and 62 are served by BatchClassInstance.getDispatcherInstance, not by
    * getClassInstance.
    */
   public static final int INSERT_RIGHT_VALUES = 61;
   public static final int REMOVE_RIGHT_VALUES = 62;
   public static final int DELETE_OU = 13;
   public static final int REM_JOBROLE_to_USER = 17;
   public static final int INSERT_DELEGATION = 20;
   public static final int AUTH_SERVICE_TO_USER = 21;
   public static final int ADD_ENTITLEMENT_TO_ACTIVITY = 101;
   public static final int REMOVE_ENTITLEMENT_FROM_ACTIVITY = 103;
   public static final int ADD_PROFILE_TO_DOMAIN = 102;
   public static final int INSERT_ACTIVITY = 105;
   public static final int RISK_DEFINITION = 106;
   public static final int REMEDIATIONS_RISK = 107;
   public static final int REMOVE_RISK = 108;
   public static final int REMOVE_ACTIVITY = 109;
   public static final int IMPORT_PROFILE_GROUP = 120;
   public static final int INSERT_PROFILE_GROUP_HR = 121;
   public static final int ADD_RISKENTITLEMENT_TO_ACTIVITY = 201;
   public static final int INSERT_RISK_ENTITLEMENT = 210;
   public static final int REMOVE_RISK_ENTITLEMENT = 211;
   public static final int REMOVE_RISKENTITLEMENT_FROM_ACTIVITY = 212;

   /**
    * The constructor is private so instances come only from getInstance; the configuration file is
    * read here, during construction.
    */
   private BatchUtil() {
      this.loadCfg();
   }

   /**
    * Synchronized so that concurrent first calls create and load only one instance; every later
    * call returns that same object.
    */
   public static synchronized BatchUtil getInstance() {
      if (instance != null) {
         return instance;
      } else {
         instance = new BatchUtil();
         return instance;
      }
   }

   /**
    * Builds IDEAS_HOME, then "/", then the batch path, then the subdirectory, then "/". For
    * operation 2 the result ends in batchxls/insertapplication/. For an unmapped code the
    * subdirectory is an empty string, so the path points at the batch home directory itself.
    */
   public String getPathDir(int operations) {
      String pathFile = IdeasEnvironments.IDEAS_HOME.getValue();
      String op = this.getMappaOperazioniDir(operations);
      String dirPath = pathFile + "/" + "/accessgovernancecore/batchxls/" + op + "/";
      return dirPath;
   }

   /**
    * Uses the same base directory as getPathDir but adds no job subdirectory. It joins the parts
    * with the platform separator read from the file.separator system property.
    */
   public String getHomeBatchDir() {
      String pathFile = IdeasEnvironments.IDEAS_HOME.getValue();
      String dirPath = pathFile + System.getProperty("file.separator") + "/accessgovernancecore/batchxls/" + System.getProperty("file.separator");
      return dirPath;
   }

   /**
    * Maps a batch code to its lowercase subdirectory name under the batch home. Unknown codes get
    * an empty string, never null, so the string concatenation in getPathDir still produces a path.
    */
   public String getMappaOperazioniDir(int operations) {
      switch(operations) {
      case 2:
         return "insertapplication";
      case 3:
         return "insertresource";
      case 4:
         return "insertentitlement";
      case 5:
         return "insertou";
      case 6:
         return "insertuser";
      case 7:
         return "assignment";
      case 21:
         return "authservice2user";
      case 25:
         return "removeuser";
      case 26:
         return "removeou";
      case 27:
         return "removeentitlement";
      case 28:
         return "removeapplication";
      case 29:
         return "removeassignment";
      case 30:
         return "removeentitlementfromou";
      case 31:
         return "removeresource";
      case 40:
         return "insertproperty";
      case 41:
         return "insertrightslookup";
      case 42:
         return "addresource2ou";
      case 43:
         return "addresource2userentitlement";
      case 44:
         return "addintresauth2userentitlement";
      case 45:
         return "remresourcefromou";
      case 46:
         return "remresourcefromuserentitlement";
      case 47:
         return "remintresauthfromuserentitlement";
      case 48:
         return "insertexternalrole";
      case 49:
         return "remexternalrole";
      case 50:
         return "insertattributepermmapping";
      case 51:
         return "insertaccountattribute";
      case 52:
         return "removeaccountattribute";
      case 53:
         return "insertuseraccountattribute";
      case 54:
         return "removeuseraccountattribute";
      case 55:
         return "enableattributepermmapping";
      case 56:
         return "removeattributepermmapping";
      // Codes 61 and 62 have directories here, even though their job objects come from the
      // dispatcher factory.
      case 61:
         return "insertrightvalues";
      case 62:
         return "removerightvalues";
      // Directory names need not match job names. For example, code 101 uses authtask2profile
      // here, while getMappaJobName returns ADD_ENTITLEMENT_TO_ACTIVITY for it.
      case 101:
         return "authtask2profile";
      case 102:
         return "addprofile2domain";
      case 103:
         return "removetask2profile";
      case 105:
         return "insertactivity";
      case 106:
         return "riskdefinition";
      case 107:
         return "remediationsrisk";
      case 108:
         return "removerisk";
      case 109:
         return "removeactivity";
      case 120:
         return "importprofilegroup";
      case 121:
         return "insertprofilegrouphr";
      case 201:
         return "authtask2riskentitlement";
      case 210:
         return "insertriskentitlement";
      case 211:
         return "removeriskentitlement";
      case 212:
         return "removeriskentitlementfromactivity";
      default:
         return "";
      }
   }

   /**
    * Maps a code to a job name string. Most results equal the constant's name, but codes 4, 5 and
    * 6 give ENTITLEMENT, OU and USER without the INSERT_ prefix. Unknown codes give an empty
    * string.
    */
   public String getMappaJobName(int operations) {
      switch(operations) {
      case 2:
         return "INSERT_APPLICATION";
      case 3:
         return "INSERT_RESOURCE";
      case 4:
         return "ENTITLEMENT";
      case 5:
         return "OU";
      case 6:
         return "USER";
      case 7:
         return "ASSIGNMENT";
      case 25:
         return "REM_USER";
      case 26:
         return "REM_OU";
      case 27:
         return "REM_ENTITLEMENT";
      case 28:
         return "REM_APPLICATION";
      case 29:
         return "REM_ASSIGNMENT";
      case 30:
         return "REM_ENTITLEMENT_FROM_OU";
      case 31:
         return "REM_RESOURCE";
      case 40:
         return "INSERT_PROPERTY";
      case 41:
         return "INSERT_RIGHTS_LOOKUP";
      case 42:
         return "ADD_RESOURCE_TO_OU";
      case 43:
         return "ADD_RESOURCE_TO_USER_ENTITLEMENT";
      case 44:
         return "ADD_INT_RES_AUTH_TO_USER_ENTITLEMENT";
      case 45:
         return "REM_RESOURCE_FROM_OU";
      case 46:
         return "REM_RESOURCE_FROM_USER_ENTITLEMENT";
      case 47:
         return "REM_INT_RES_AUTH_FROM_USER_ENTITLEMENT";
      case 48:
         return "INSERT_EXTERNAL_ROLE";
      case 49:
         return "REM_EXTERNAL_ROLE";
      case 50:
         return "INSERT_ATTRIBUTE_PERM_MAPPING";
      case 51:
         return "INSERT_ACCOUNT_ATTRIBUTE";
      case 52:
         return "REMOVE_ACCOUNT_ATTRIBUTE";
      case 53:
         return "INSERT_USER_ACCOUNT_ATTRIBUTE";
      case 54:
         return "REMOVE_USER_ACCOUNT_ATTRIBUTE";
      case 55:
         return "ENABLE_ATTRIBUTE_PERM_MAPPING";
      case 56:
         return "REMOVE_ATTRIBUTE_PERM_MAPPING";
      case 61:
         return "INSERT_RIGHT_VALUES";
      case 62:
         return "REMOVE_RIGHT_VALUES";
      case 101:
         return "ADD_ENTITLEMENT_TO_ACTIVITY";
      case 102:
         return "ADD_PROFILE_TO_DOMAIN";
      case 103:
         return "REMOVE_ENTITLEMENT_FROM_ACTIVITY";
      case 105:
         return "INSERT_ACTIVITY";
      case 106:
         return "RISK_DEFINITION";
      case 107:
         return "REMEDIATIONS_RISK";
      case 108:
         return "REMOVE_RISK";
      case 109:
         return "REMOVE_ACTIVITY";
      case 120:
         return "IMPORT_PROFILE_GROUP";
      case 121:
         return "INSERT_PROFILE_GROUP_HR";
      case 201:
         return "ADD_RISKENTITLEMENT_TO_ACTIVITY";
      case 210:
         return "INSERT_RISK_ENTITLEMENT";
      case 211:
         return "REMOVE_RISK_ENTITLEMENT";
      case 212:
         return "REMOVE_RISKENTITLEMENT_FROM_ACTIVITY";
      default:
         return "";
      }
   }

   /**
    * Reads the file IDEAS_HOME + "/" + "/accessgovernancecore/batchxls/" +
    * "configuration.properties" into cfgProperties. A missing file is only logged, and
    * FileNotFoundException or IOException during loading is logged and swallowed. Either way
    * construction continues with whatever properties were loaded, possibly none.
    */
   public void loadCfg() {
      String fileCfg = IdeasEnvironments.IDEAS_HOME.getValue() + "/" + "/accessgovernancecore/batchxls/" + "configuration.properties";
      File propsFile = new File(fileCfg);
      // Checking that the file exists first turns a missing file into a readable log message and a
      // deliberate fallback to default values.
      if (!propsFile.exists()) {
         logger.error("File " + fileCfg + " not found!!!! using default configuration values");
      } else {
         try {
            FileInputStream f1 = new FileInputStream(propsFile);
            // Properties.load adds to the existing entries and does not clear them. Calling
            // loadCfg again therefore adds or overwrites keys, and keys removed from the file stay
            // in memory.
            this.cfgProperties.load(f1);
            f1.close();
         } catch (FileNotFoundException e) {
            logger.error(e);
         } catch (IOException e) {
            logger.error(e);
         }

      }
   }

   /**
    * Returns the live Properties object held by the singleton, not a copy. A caller's changes are
    * seen by every user, including getSeparatore and the InterfaceFactory setup in RemoteHandler.
    */
   public Properties getCfgProperties() {
      return this.cfgProperties;
   }

   /**
    * Returns the value of key SEPARATORE, or {#} when the key is absent or no file was loaded.
    */
   public String getSeparatore() {
      return this.cfgProperties.getProperty("SEPARATORE", "{#}");
   }
}
