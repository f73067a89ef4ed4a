/*
 * Serves a job's stored input or output file as a stream through a stateful session bean.
 * getInputStream casts the request bean to a JobBean, derives a database user, opens a connection
 * on a new DAO and asks the job direct interface for the matching blob. The DAO stays in a field
 * after the stream is returned, and close() closes its connection. Callers therefore call
 * getInputStream, read the stream, then call close() on the same bean instance.
 */
package com.jaldefen.pm.scheduler.ejb.business;

import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.hbean.JobBlob;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.interfaces.IJobDirect;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.scheduler.ejb.interfaces.local.JobFileDownloadLocal;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.JobFileDownloadRemote;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.business.InputStreamSession;
import com.jaldefen.toolkit.business.interceptors.AuthorizedApplicationsBy;
import com.jaldefen.toolkit.common.BackendException;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import common.direct.DirectFactory;

import java.io.InputStream;

import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateful(name = "batch.JobFileDownloadEJB")
@AuthorizedApplicationsBy(applications = {IdeasApplications.ACCESSGOVERNANCECORE,
		IdeasApplications.JOB, IdeasApplications.ACCESSRISKCONTROLS, IdeasApplications.ACCESSRISKCONTROLS4SAP})
@TransactionManagement(value=TransactionManagementType.BEAN)
public class JobFileDownloadEJB extends InputStreamSession implements JobFileDownloadLocal, JobFileDownloadRemote {

	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5725-T18\n"
			+ "(C)Copyright Example Vendor 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

	private JobAbstractDAO dao;

	// Looked up by name once, when the bean instance is created, and reused for every call on it.
	private IJobDirect jobDirect = (IJobDirect) DirectFactory.getDirectInterface("job.JobEJB");

	// Nothing to prepare here, because getInputStream opens its own connection.
	public void open(AbstractBean bn, String applicationName) throws Exception {

		return;
	}

	public InputStream getInputStream(AbstractBean bn, String applicationName) throws Exception {

		//contiene fileFormat [1 or 2] che descrive se abbiamo ilblob di input oppure 
		//il blob di output
		JobBean jobbean = (JobBean) bn;
		
		InputStream is = null;
		
		// The same user is passed to the logger and to setConnection, so log entries and queries
		// run under one user.
		String dbUser = Global.getDBUser(jobbean.getApplication(), applicationName);
		JobBlob jb = null;
		// Kept in a field rather than a local and not closed in this method, so the connection
		// outlives the call until close() runs.
		dao = new JobAbstractDAO(Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE));
		try {
			dao.setConnection(false, dbUser,null,null,jobbean.getApplication());
			
			//Recuper il blob di input o di output
			
			if (jobbean.getFileFormat() !=null &&
					jobbean.getFileFormat().equals("1")){
				// Only the exact string "1" selects the input blob; any other value, including
				// null, selects the output blob.
				jb = this.jobDirect.getBlob(jobbean, null, JobBlobType.INPUT, dao);
			}
			else{
				jb = this.jobDirect.getBlob(jobbean, null, JobBlobType.OUTPUT, dao);
			}
			
			is = jb.getBinaryStream();
			return is;
		}
		catch (BackendException e){
			Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
					"Error during get input stream", e);
			// BackendException is rethrown unchanged after logging, so its original code reaches
			// the caller.
			throw e;
		}
		catch (Throwable t) {
			Log.getLog(dbUser, IdeasApplications.ACCESSGOVERNANCECORE).error(
					"UnexpectedError during get input stream", t);
			// Any other failure, for example a NullPointerException when getBlob returns null, is
			// logged and replaced by BackendException(0), so callers see a single exception type.
			throw new BackendException(0);
		}
	}

	@Override
	public void close() {
		// The parent session is closed first; an exception from closing the DAO connection is
		// caught and ignored, so close() itself never throws.
		super.close();

		try {
			if (dao != null) {
				dao.closeConnection();
			}
		} catch (Exception e) {

		}
	}

}
