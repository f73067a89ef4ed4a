/*
 * Starts one RemoteHost for the whole class and calls the batch and download beans through the
 * stubs it hands out. The batch test checks that the stub goes through the ORB, schedules job 5
 * remotely, then runs it itself by the returned id. The download test schedules job 6 only to
 * place a file in that operation's folder, then fetches the file back by its path.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaldefen.job.backend.scheduler.JobEngine;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.scheduler.batch.common.BatchUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.rmi.CORBA.Util;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BatchEJB and DownloadFileEJB called through the RMI-IIOP stubs, over an ORB on the loopback address. */
class RemoteStubsTest extends JobTestSupport {

	private static RemoteHost remote;

	@BeforeAll
	static void serve() throws Exception {
		remote = new RemoteHost();
	}

	@AfterAll
	static void stop() {
		remote.close();
	}

	@Test
	void batchStubUploadsSchedulesAndListsCodesOverIiop() throws Exception {
		// isLocal false means the calls are marshalled over IIOP instead of short-circuited
		// in-process.
		assertFalse(Util.isLocal((javax.rmi.CORBA.Stub) remote.batch()));
		assertEquals(Host.codes("ACCESSRISKCONTROLS"), remote.batch().getAllOperationCode("ACCESSRISKCONTROLS"));

		File file = xls("remote_ou.xls", new String[] {"NAME", "DESCRIPTION", "CODE", "PARENT_CODE"},
				new String[] {null, "no name", "OU9", null});
		JobBean scheduled = Host.schedule(remote.batch(), 5, file);
		assertEquals("OU", scheduled.getName());
		JobBean job = JobEngine.run(scheduled.getId(), Host.REALM);
		assertEquals("[ERROR] LINE: 1 - OrgUnit name missing.", output(job).trim());
		// Job file "1" must equal the uploaded workbook byte for byte.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Host.jobFile(job, "1"));
	}

	@Test
	void downloadStubGivesTheBytesOrTheBeansException() throws Exception {
		File file = xls("remote_download.xls", new String[] {"CODE"}, new String[] {"X"});
		Host.schedule(remote.batch(), 6, file);
		String path = BatchUtil.getInstance().getPathDir(6) + file.getName();
		assertArrayEquals(Files.readAllBytes(file.toPath()), remote.downloadFile().downloadFilePath(path));
		// The bean's FileNotFoundException must reach the caller with its own type.
		assertThrows(FileNotFoundException.class, () -> remote.downloadFile().downloadFilePath(path + ".missing"));
	}
}
