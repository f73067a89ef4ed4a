/*
 * Drives the scheduler's beans in-process the way their hosts would. A spreadsheet is read from
 * disk and pushed through an upload bean's initUpload and writeAndClose. It is then turned into a
 * job and handed to JobEngine.run under the fixed realm. The upload has to be written before the
 * job is created, because the job names the uploaded file. Files come back through
 * InputStreamSession beans, whose init, readByte and close calls are all driven from read.
 */
package com.jaldefen.pm.scheduler.example;

import com.jaldefen.job.backend.business.direct.JobDirect;
import com.jaldefen.job.backend.dao.db.JobAbstractDAO;
import com.jaldefen.job.backend.scheduler.JobEngine;
import com.jaldefen.job.backend.utility.JobBlobType;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.job.common.bean.PropertyBean;
import com.jaldefen.pm.dao.db.Global;
import com.jaldefen.pm.entity.BeanList;
import com.jaldefen.pm.scheduler.batch.common.BatchClassInstance;
import com.jaldefen.pm.scheduler.batch.common.BatchUtil;
import com.jaldefen.pm.scheduler.ejb.business.BatchEJB;
import com.jaldefen.pm.scheduler.ejb.business.DownloadFileEJB;
import com.jaldefen.pm.scheduler.ejb.business.JobFileDownloadEJB;
import com.jaldefen.pm.scheduler.ejb.business.TemplateDownloadEJB;
import com.jaldefen.pm.scheduler.ejb.interfaces.IBatch;
import com.jaldefen.pm.scheduler.job.performance.BulkLoadDispatcher;
import com.jaldefen.pm.scheduler.job.pm.ABatch;
import com.jaldefen.toolkit.business.InputStreamSession;
import com.jaldefen.toolkit.common.Log;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The hosts' part, and no more: what the EJB container and the job engine's host do for the
 * scheduler's beans and jobs. A job is uploaded and scheduled through BatchEJB (or, for a job
 * class that BatchEJB does not schedule, as the engine's admin would), then the job engine
 * stand-in runs it; its files are read back through JobFileDownloadEJB.
 */
public class Host {

	/** The realm of every call, and the token: the name of the current application. */
	public static final String REALM = "default";
	public static final String TOKEN = IdeasApplications.ACCESSGOVERNANCECORE.getName();

	/** Uploads the file for the operation through the given bean and schedules its job. */
	public static JobBean schedule(IBatch batch, int operation, File xls) throws Exception {
		// The whole file is loaded into memory and sent in a single writeAndClose call, starting
		// at offset 0.
		byte[] bytes = Files.readAllBytes(xls.toPath());
		batch.initUpload(xls.getName(), operation);
		batch.writeAndClose(bytes, 0, bytes.length);
		return batch.initJob(xls.getName(), operation, TOKEN, REALM);
	}

	/** Runs the job of an operation code, as BatchEJB schedules it. */
	public static JobBean run(int operation, File xls) throws Exception {
		// The bean returns the new job, and the engine runs its id under the same realm.
		return JobEngine.run(schedule(new BatchEJB(), operation, xls).getId(), REALM);
	}

	/**
	 * Runs a job class that BatchEJB does not schedule: the file goes to the folder of the code
	 * whose ABatch class it is (if any) and the job is scheduled with its class, as the engine's
	 * admin would.
	 */
	public static JobBean run(String className, File xls) throws Exception {
		Class<?> type = Class.forName(className);
		int operation = 0;
		// Searches codes 1 to 999 for the first whose ABatch instance has exactly this class;
		// subclasses do not match. The loop stops as soon as operation is set. With no match,
		// operation stays 0, and both the upload and the job record use 0.
		for (int code = 1; code < 1000 && operation == 0; code++) {
			ABatch batch = BatchClassInstance.getClassInstance(code);
			operation = batch != null && batch.getClass() == type ? code : 0;
		}
		BatchEJB upload = new BatchEJB();
		byte[] bytes = Files.readAllBytes(xls.toPath());
		upload.initUpload(xls.getName(), operation);
		upload.writeAndClose(bytes, 0, bytes.length);

		JobBean job = new JobBean();
		job.setName(type.getSimpleName());
		job.setClassName(className);
		job.setOperation((long) operation);
		job.setApplication(TOKEN);
		// Classes assignable to BulkLoadDispatcher get dispatcher 1; all others get 0.
		job.setDispatcher(BulkLoadDispatcher.class.isAssignableFrom(type) ? 1L : 0L);
		PropertyBean file = new PropertyBean();
		// The BATCH_FILE property carries only the file name; the blob below carries the full
		// path.
		file.setName("BATCH_FILE");
		file.setValue(xls.getName());
		BeanList<PropertyBean> properties = new BeanList<>();
		properties.add(file);
		JobAbstractDAO dao = new JobAbstractDAO(Log.getLog("admin", IdeasApplications.JOB));
		try {
			// The connection is opened before the inserts and closed in the finally, even when an
			// insert throws.
			dao.setConnection(true, Global.getDBUser(TOKEN, REALM), "admin", "SCHEDULE", TOKEN);
			JobDirect direct = new JobDirect();
			job = direct.insert(job, properties, IdeasApplications.ACCESSGOVERNANCECORE, dao);
			// The path is the upload folder of the same operation plus the file name, which is
			// where initUpload above placed the file.
			direct.insertBlob(job, xls.getName(), JobBlobType.INPUT,
					BatchUtil.getInstance().getPathDir(operation) + xls.getName(), dao);
		} finally {
			dao.closeConnection();
		}
		return JobEngine.run(job.getId(), REALM);
	}

	/** The job's input (fileFormat "1") or output file, read through JobFileDownloadEJB; null for none. */
	public static byte[] jobFile(JobBean job, String fileFormat) throws Exception {
		// A fresh bean carrying only id, name, application and format is sent, not the job itself.
		JobBean request = new JobBean(job.getId(), job.getName());
		request.setApplication(job.getApplication());
		request.setFileFormat(fileFormat);
		return read(new JobFileDownloadEJB(), request);
	}

	/** The XLS template of an operation code, through TemplateDownloadEJB; null when it has none. */
	public static byte[] template(int operation) throws Exception {
		JobBean request = new JobBean();
		request.setApplication(TOKEN);
		// The operation code travels as the request's description, as a decimal string.
		request.setDescription(String.valueOf(operation));
		return read(new TemplateDownloadEJB(), request);
	}

	private static byte[] read(InputStreamSession session, JobBean request) throws Exception {
		try {
			// A false init gives null; the finally still closes the session.
			if (!session.init(request, REALM)) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk;
			// Asks for 8192 bytes at a time and stops at the first empty chunk. For example,
			// chunks of 8192, 8192 and 3616 bytes followed by an empty one would give a 20000-byte
			// array.
			while ((chunk = session.readByte(8192)).length > 0) {
				out.write(chunk);
			}
			return out.toByteArray();
		} finally {
			session.close();
		}
	}

	/**
	 * The operation codes of the named application, as a new BatchEJB lists them.
	 */
	public static ArrayList<Integer> codes(String application) throws Exception {
		return new BatchEJB().getAllOperationCode(application);
	}

	/**
	 * Reads a server file by its path through a new DownloadFileEJB; its exceptions, such as a
	 * missing file, reach the caller.
	 */
	public static byte[] download(String path) throws Exception {
		return new DownloadFileEJB().downloadFilePath(path);
	}
}
