/*
 * Lazily creates one shared handler. On first use it passes the batch configuration properties
 * from BatchUtil to InterfaceFactory, then hands out remote interfaces looked up by fixed names.
 * The getters do not set properties themselves, so a handler should come from getInstance. An
 * object made with the implicit public constructor skips that configuration step. Each getter
 * calls InterfaceFactory.getInterface on every call and casts the result to the expected
 * interface, and lookup failures propagate to the caller.
 */
package com.jaldefen.pm.scheduler.batch.common;

import com.jaldefen.job.common.interfaces.IJob;
import com.jaldefen.profilemanager.common.interfaces.IAccount;
import com.jaldefen.profilemanager.common.interfaces.IApplication;
import com.jaldefen.profilemanager.common.interfaces.IExternalErc;
import com.jaldefen.profilemanager.common.interfaces.IOrgUnit;
import com.jaldefen.profilemanager.common.interfaces.IPwdCfg;
import com.jaldefen.profilemanager.common.interfaces.IResource;
import com.jaldefen.profilemanager.common.interfaces.ISecApi;
import com.jaldefen.profilemanager.common.interfaces.IUser;
import com.jaldefen.rpd.common.interfaces.ITask;
import com.jaldefen.toolkit.interfaces.InterfaceFactory;

import java.util.Properties;

public class RemoteHandler {
   public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5725-T18\n(C)Copyright Example Corp. 2014-2016."
         + "\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
         + "\n\n";
   private static RemoteHandler instance;

   /**
    * Synchronized so that the properties are pushed to the factory once, by the first caller. That
    * call may itself construct BatchUtil and read the configuration file.
    */
   public static synchronized RemoteHandler getInstance() {
      if (instance == null) {
         Properties prop = BatchUtil.getInstance().getCfgProperties();
         InterfaceFactory.setProperties(prop);
         instance = new RemoteHandler();
      }

      return instance;
   }

   /**
    * Looks up a name chosen by the caller and casts the result to ISecApi. If the lookup returns
    * an object of another type, the cast throws ClassCastException.
    */
   public ISecApi getPMRemoteInterface(String contextName) throws Exception {
      try {
         ISecApi remote = (ISecApi)InterfaceFactory.getInterface(contextName);
         return remote;
      } catch (Exception ex) {
         // The catch only rethrows, so exceptions reach the caller unchanged, just as if there
         // were no try block.
         throw ex;
      }
   }

   public IResource getIResourceRemote() throws Exception {
      try {
         IResource remote = (IResource)InterfaceFactory.getInterface("profilemanager.ResourceEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IApplication getIApplicationRemote() throws Exception {
      try {
         IApplication remote = (IApplication)InterfaceFactory.getInterface("profilemanager.ApplicationEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IUser getIUserRemote() throws Exception {
      try {
         IUser remote = (IUser)InterfaceFactory.getInterface("profilemanager.UserEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IOrgUnit getIOrgUnitRemote() throws Exception {
      try {
         IOrgUnit remote = (IOrgUnit)InterfaceFactory.getInterface("profilemanager.OrgUnitEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IPwdCfg getIPwdCfgRemote() throws Exception {
      try {
         IPwdCfg remote = (IPwdCfg)InterfaceFactory.getInterface("profilemanager.PwdCfgEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   /**
    * Unlike the other getters this one has no try block, but its behavior is the same because the
    * others only rethrow.
    */
   public IAccount getIAccountRemote() throws Exception {
      IAccount remote = (IAccount)InterfaceFactory.getInterface("profilemanager.AccountEJB");
      return remote;
   }

   public ITask getITaskRemote() throws Exception {
      try {
         // Lookup names carry a module prefix: rpd here, profilemanager for the account-side
         // interfaces, and job for the job interface.
         ITask remote = (ITask)InterfaceFactory.getInterface("rpd.TaskEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IExternalErc getErcRemoteInterface() throws Exception {
      try {
         IExternalErc remote = (IExternalErc)InterfaceFactory.getInterface("profilemanager.ExternalErcEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }

   public IJob getJobRemoteInterface() throws Exception {
      try {
         IJob remote = (IJob)InterfaceFactory.getInterface("job.JobEJB");
         return remote;
      } catch (Exception ex) {
         throw ex;
      }
   }
}
