/*
 * Returns the bytes of a file in the batch home directory, as a stateful session bean built on
 * InputStreamSession. downloadFilePath stores the requested path in a field and rejects any path
 * outside the batch directory. It then reads the file with the inherited init, readByte and close
 * calls. getInputStream opens a stream on that stored field, so it relies on downloadFilePath
 * having set it first.
 */
package com.jaldefen.pm.scheduler.ejb.business;

import com.jaldefen.pm.scheduler.batch.common.BatchUtil;
import com.jaldefen.pm.scheduler.ejb.interfaces.local.DownloadFileLocal;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.DownloadFileRemote;
import com.jaldefen.pm.web.bean.AbstractBean;
import com.jaldefen.toolkit.business.InputStreamSession;
import com.jaldefen.toolkit.business.interceptors.AuthorizedApplicationsBy;
import com.jaldefen.toolkit.common.enums.IdeasApplications;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ejb.Stateful;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * <p>
 * Business EJB per la gestione download dei file
 * </p>
 *
 */
@Stateful(name = "batch.DownloadFileEJB")
@AuthorizedApplicationsBy(applications = {IdeasApplications.ACCESSGOVERNANCECORE ,IdeasApplications.JOB,IdeasApplications.ACCESSCERTIFIER,
	IdeasApplications.ACCESSRISKCONTROLS,
	IdeasApplications.ACCESSRISKCONTROLS4SAP})
@TransactionManagement(TransactionManagementType.BEAN)
public class DownloadFileEJB extends InputStreamSession implements DownloadFileLocal, DownloadFileRemote
{
	
	// Shared by downloadFilePath and getInputStream; holds the last requested path.
	String path;
	
	@Override
	public byte[] downloadFilePath(String filePath) throws Exception {
		path = filePath;
		// Only files under the batch home directory are served.
		File batchDir = new File(BatchUtil.getInstance().getHomeBatchDir()).getCanonicalFile();
		// Canonical form resolves ".." and symbolic links, so "home/../etc/x" resolves outside and
		// is rejected. Path.startsWith compares whole name elements, so "/batch2" does not match
		// "/batch".
		if (!new File(path).getCanonicalFile().toPath().startsWith(batchDir.toPath())) {
			throw new IOException("Invalid file path: " + filePath);
		}
	    init(null, null);
	    File f = new File(path);
	    byte[] file = readByte((int)f.length());
	    close();
	    return file;
	}
	
	public InputStream getInputStream(AbstractBean abstractbean, String realm) throws Exception
	{
		return new FileInputStream(path);
	}

	// Left empty.
	public void open(AbstractBean abstractbean, String realm) throws Exception
	{

	}
}
