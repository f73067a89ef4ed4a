/*
 * Returns the spreadsheet template for a batch type as a stream, with the type number carried in
 * the JobBean's description. The number is resolved first to a batch class and, only if there is
 * none, to a bulk-load dispatcher, and the found object supplies the template. A BackendException
 * while fetching the template is logged and yields a null stream. An unknown type is logged and
 * also yields null. open() does nothing and no connection is held, so no close step is needed.
 */
package com.jaldefen.pm.scheduler.ejb.business;

import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.scheduler.batch.common.BatchClassInstance;
import com.jaldefen.pm.scheduler.ejb.interfaces.local.TemplateDownloadLocal;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.TemplateDownloadRemote;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.business.InputStreamSession;
import com.jaldefen.toolkit.business.interceptors.AuthorizedApplicationsBy;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.InputStream;

import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateful(name = "batch.TemplateDownloadEJB")
@AuthorizedApplicationsBy(applications = {IdeasApplications.ACCESSGOVERNANCECORE,
		IdeasApplications.JOB, IdeasApplications.ACCESSCERTIFIER, 
		IdeasApplications.ACCESSRISKCONTROLS, IdeasApplications.ACCESSRISKCONTROLS4SAP})
@TransactionManagement(value=TransactionManagementType.BEAN)
public class TemplateDownloadEJB extends InputStreamSession implements TemplateDownloadLocal, TemplateDownloadRemote {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5725-T18\n"
			+ "(C)Copyright Example Vendor 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

	public void open(AbstractBean bn, String applicationName) throws Exception {

		return;
	}

	public InputStream getInputStream(AbstractBean bn, String applicationName) throws Exception {

		// la description contiene il tipo di batch di cui restituire il template
		JobBean jobbean = (JobBean) bn;

		InputStream is = null;
		
		String dbUser = Global.getDBUser(jobbean.getApplication(), applicationName);
		ABatch batchClass = null;
		BulkLoadDispatcher blDispatcher = null;
		// The description is parsed before the try block, so a non-numeric description throws
		// NumberFormatException straight to the caller, without the logging below.
		int type = Integer.parseInt(jobbean.getDescription());
		try {
			
			// The dispatcher lookup further down happens only when this returns null, so a batch
			// class wins when both exist.
			batchClass = BatchClassInstance.getClassInstance(type);
			if (batchClass!=null){
				try {
					is = batchClass.getXlsTemplate(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
				} catch (BackendException e) {
					// The exception is logged but not rethrown; is stays null and is still
					// returned below, because batchClass is non-null.
					Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
						"Error during get input stream", e);
				}
			}else {
				blDispatcher = BatchClassInstance.getDispatcherInstance(type);
				try {
					if (blDispatcher != null)
					is = blDispatcher.getXlsTemplate(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
				} catch (BackendException e) {
					Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
						"Error during get input stream", e);
				}
			}
			
			// Example: a type with a dispatcher whose getXlsTemplate throws returns null after the
			// first log entry, while a type matching neither lookup logs the message below without
			// an exception and also returns null.
			if (blDispatcher!=null || batchClass!=null) return is;
			Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
			"Error during get input stream");
			return null;
		}
		catch (Exception e){
			Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
					"Error during get input stream", e);
			// The method declares throws Exception, so this checked exception can be rethrown as
			// it is.
			throw e;
		}
		catch (Throwable t) {
			Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
					"UnexpectedError during get input stream", t);
			// Only non-Exception throwables reach here, since Exception subclasses are handled
			// above; they are logged and turned into BackendException(0).
			throw new BackendException(0);
		}
	}
}
