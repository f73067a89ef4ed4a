/*
 * Maps an integer batch type code to a new job object. getDispatcherInstance covers the two
 * bulk-load dispatcher codes, and getClassInstance covers the ABatch jobs; both return null for
 * any other code. The numbers match the constants declared in BatchUtil, which also maps the same
 * codes to directory names and job names, so a new job type needs a case here and matching entries
 * there. Neither method keeps state, and each call builds a new instance, so callers never share a
 * job object through this class.
 */
package com.jaldefen.pm.scheduler.batch.common;

import com.jaldefen.pm.scheduler.job.ccs.AddRiskEntitlement2Activity;
import com.jaldefen.pm.scheduler.job.ccs.InsertRiskEntitlement;
import com.jaldefen.pm.scheduler.job.ccs.RemoveRiskEntitlement;
import com.jaldefen.pm.scheduler.job.ccs.RemoveRiskEntitlementFromActivity;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightValuesDispatcher;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.RemoveRightValuesDispatcher;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.pm.scheduler.job.pm.AddIntResAuth2UserEntitlement;
import com.jaldefen.pm.scheduler.job.pm.AddResource2OU;
import com.jaldefen.pm.scheduler.job.pm.AddResource2UserEntitlement;
import com.jaldefen.pm.scheduler.job.pm.Assignment;
import com.jaldefen.pm.scheduler.job.pm.EnableAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.InsertAccountAttributes;
import com.jaldefen.pm.scheduler.job.pm.InsertApplication;
import com.jaldefen.pm.scheduler.job.pm.InsertAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.InsertEntitlement;
import com.jaldefen.pm.scheduler.job.pm.InsertExternalRole;
import com.jaldefen.pm.scheduler.job.pm.InsertOU;
import com.jaldefen.pm.scheduler.job.pm.InsertProperty;
import com.jaldefen.pm.scheduler.job.pm.InsertResource;
import com.jaldefen.pm.scheduler.job.pm.InsertServiceAttributeLookup;
import com.jaldefen.pm.scheduler.job.pm.InsertUser;
import com.jaldefen.pm.scheduler.job.pm.InsertUserAccountAttributes;
import com.jaldefen.pm.scheduler.job.pm.RemoveAccountAttributes;
import com.jaldefen.pm.scheduler.job.pm.RemoveApplication;
import com.jaldefen.pm.scheduler.job.pm.RemoveAssignment;
import com.jaldefen.pm.scheduler.job.pm.RemoveAttributePermMapping;
import com.jaldefen.pm.scheduler.job.pm.RemoveEntitlement;
import com.jaldefen.pm.scheduler.job.pm.RemoveEntitlementFromOU;
import com.jaldefen.pm.scheduler.job.pm.RemoveExternalRole;
import com.jaldefen.pm.scheduler.job.pm.RemoveIntResAuthFromUserEntitlement;
import com.jaldefen.pm.scheduler.job.pm.RemoveOU;
import com.jaldefen.pm.scheduler.job.pm.RemoveResource;
import com.jaldefen.pm.scheduler.job.pm.RemoveResourceFromOU;
import com.jaldefen.pm.scheduler.job.pm.RemoveResourceFromUserEntitlement;
import com.jaldefen.pm.scheduler.job.pm.RemoveUser;
import com.jaldefen.pm.scheduler.job.pm.RemoveUserAccountAttributes;
import com.jaldefen.pm.scheduler.job.rpd.AddEntitlement2Activity;
import com.jaldefen.pm.scheduler.job.rpd.AddProfile2Domain;
import com.jaldefen.pm.scheduler.job.rpd.InsertActivity;
import com.jaldefen.pm.scheduler.job.rpd.RemediationsRisk;
import com.jaldefen.pm.scheduler.job.rpd.RemoveActivity;
import com.jaldefen.pm.scheduler.job.rpd.RemoveEntitlement2Activity;
import com.jaldefen.pm.scheduler.job.rpd.RemoveRisk;
import com.jaldefen.pm.scheduler.job.rpd.RiskDefinition;
import com.jaldefen.pm.scheduler.job.rpd.profilegroup.ImportProfileGroup;
import com.jaldefen.pm.scheduler.job.rpd.profilegroup.InsertProfileGroupHR;

/**
 * Has only static factory methods. The constructor creates an object with no state, so
 * instantiating this class is never needed.
 */
public class BatchClassInstance {
   public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016."
         + "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
         + "\n\n";

   public BatchClassInstance() {
   }

   /**
    * Accepts only 61 (INSERT_RIGHT_VALUES) and 62 (REMOVE_RIGHT_VALUES) from BatchUtil. Every
    * other code returns null, including every code that getClassInstance accepts, so a caller must
    * check for null before dispatching.
    */
   public static BulkLoadDispatcher getDispatcherInstance(int batchType) {
      switch(batchType) {
      case 61:
         return new InsertRightValuesDispatcher();
      case 62:
         return new RemoveRightValuesDispatcher();
      // A null result here means "not a dispatcher code" rather than an error, so it is not logged
      // or thrown.
      default:
         return null;
      }
   }

   /**
    * Returns a new ABatch subclass instance for the code, allocated on every call. Codes 61 and 62
    * have no case here and fall through to null, because getDispatcherInstance serves them.
    * Covering every code therefore needs both lookups, not just this one.
    */
   public static ABatch getClassInstance(int batchType) {
      switch(batchType) {
      // Codes 2 to 7 are the insert jobs and the assignment job, matching INSERT_APPLICATION
      // through ASSIGNMENT in BatchUtil.
      case 2:
         return new InsertApplication();
      case 3:
         return new InsertResource();
      case 4:
         return new InsertEntitlement();
      case 5:
         return new InsertOU();
      case 6:
         return new InsertUser();
      case 7:
         return new Assignment();
      // Codes 25 to 31 are the matching removal jobs; the gap 8 to 24 has no case.
      case 25:
         return new RemoveUser();
      case 26:
         return new RemoveOU();
      case 27:
         return new RemoveEntitlement();
      case 28:
         return new RemoveApplication();
      case 29:
         return new RemoveAssignment();
      case 30:
         return new RemoveEntitlementFromOU();
      case 31:
         return new RemoveResource();
      // Codes 40 to 56 cover properties, rights lookups, resource links, external roles and
      // attribute mappings.
      case 40:
         return new InsertProperty();
      case 41:
         return new InsertServiceAttributeLookup();
      case 42:
         return new AddResource2OU();
      case 43:
         return new AddResource2UserEntitlement();
      case 44:
         return new AddIntResAuth2UserEntitlement();
      case 45:
         return new RemoveResourceFromOU();
      case 46:
         return new RemoveResourceFromUserEntitlement();
      case 47:
         return new RemoveIntResAuthFromUserEntitlement();
      case 48:
         return new InsertExternalRole();
      case 49:
         return new RemoveExternalRole();
      case 50:
         return new InsertAttributePermMapping();
      case 51:
         return new InsertAccountAttributes();
      case 52:
         return new RemoveAccountAttributes();
      case 53:
         return new InsertUserAccountAttributes();
      case 54:
         return new RemoveUserAccountAttributes();
      case 55:
         return new EnableAttributePermMapping();
      case 56:
         return new RemoveAttributePermMapping();
      // Codes 101 to 121 build jobs from the rpd package. Gaps such as 104 and 110 to 119 have no
      // case and yield null.
      case 101:
         return new AddEntitlement2Activity();
      case 102:
         return new AddProfile2Domain();
      case 103:
         return new RemoveEntitlement2Activity();
      case 105:
         return new InsertActivity();
      case 106:
         return new RiskDefinition();
      case 107:
         return new RemediationsRisk();
      case 108:
         return new RemoveRisk();
      case 109:
         return new RemoveActivity();
      case 120:
         return new ImportProfileGroup();
      case 121:
         return new InsertProfileGroupHR();
      // Codes 201 and 210 to 212 build the ccs risk-entitlement jobs.
      case 201:
         return new AddRiskEntitlement2Activity();
      case 210:
         return new InsertRiskEntitlement();
      case 211:
         return new RemoveRiskEntitlement();
      case 212:
         return new RemoveRiskEntitlementFromActivity();
      // Any code without a case, for example 0 or 104, returns null rather than throwing.
      default:
         return null;
      }
   }
}
