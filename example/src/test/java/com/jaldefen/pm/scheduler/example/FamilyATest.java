/*
 * Checks the non-operation jobs from the outside: the job codes each application setting exposes,
 * the header row of each downloadable template, and the upload-and-run path from a spreadsheet to
 * a finished job, its log and its stored file. The spreadsheets are built with the inherited xls
 * helper, and job logs are read with output. One test sends a file whose header matches no
 * template and expects an error state instead of an end state. The last test only checks that each
 * remote getter returns an object of the expected interface type.
 */
package com.jaldefen.pm.scheduler.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.scheduler.batch.common.BatchUtil;
import com.jaldefen.pm.scheduler.batch.common.RemoteHandler;
import com.jaldefen.pm.scheduler.job.performance.dispatcher.InsertRightValuesDispatcher;
import com.jaldefen.profilemanager.common.interfaces.IAccount;
import com.jaldefen.profilemanager.common.interfaces.IApplication;
import com.jaldefen.profilemanager.common.interfaces.IOrgUnit;
import com.jaldefen.profilemanager.common.interfaces.IPwdCfg;
import com.jaldefen.profilemanager.common.interfaces.IResource;
import com.jaldefen.profilemanager.common.interfaces.IUser;
import com.jaldefen.rpd.common.interfaces.ITask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** The jobs that are not operations: codes, templates, upload and run, downloads, remote interfaces. */
class FamilyATest extends JobTestSupport {

	@Test
	void codesComeFromTheSettingsOfEachApplication() throws Exception {
		// Only the count and the first four codes of the core list are pinned, so adding codes
		// after these keeps the test passing; an application with no codes must yield an empty
		// list, not null.
		List<Integer> core = Host.codes("ACCESSGOVERNANCECORE");
		assertEquals(32, core.size());
		assertEquals(List.of(2, 3, 4, 5), core.subList(0, 4));
		assertEquals(List.of(101, 102, 103, 105, 106, 107, 108, 109, 120, 121), Host.codes("ACCESSRISKCONTROLS"));
		assertEquals(List.of(201, 210, 211, 212), Host.codes("ACCESSRISKCONTROLS4SAP"));
		assertEquals(List.of(), Host.codes("ACCESSCERTIFIER"));
	}

	@Test
	void templateOfABatchClassOfADispatcherAndOfNoClass() throws Exception {
		// Column names and their order must match exactly, because header compares whole lists.
		assertEquals(List.of("CODE", "NAME", "SURNAME", "SEX", "OU", "USER_TYPE", "EMAIL", "PHONE_NUMBER", "DN",
				"FISCAL_CODE", "DATE_OF_BIRTH", "PLACE_OF_BIRTH", "ADDRESS", "CITY", "STATE", "COUNTRY", "POSTAL_CODE"),
				header(Host.template(6)));
		// Code 61 takes its header from the dispatcher's own template, so editing that dispatcher
		// template changes both sides equally.
		assertEquals(new InsertRightValuesDispatcher().getTemplate(1), header(Host.template(61)));
		assertNull(Host.template(13));
	}

	/**
	 * Reads the first row of the first sheet, left to right, and closes the workbook through
	 * try-with-resources; a missing first row makes getRow return null and the loop fail, and a
	 * non-text cell makes getStringCellValue throw.
	 */
	private static List<String> header(byte[] xls) throws Exception {
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls))) {
			List<String> names = new ArrayList<>();
			for (org.apache.poi.ss.usermodel.Cell c : (Row) wb.getSheetAt(0).getRow(0)) {
				names.add(c.getStringCellValue());
			}
			return names;
		}
	}

	@Test
	void uploadedFileIsScheduledRunAndDownloadable() throws Exception {
		// Both data rows leave NAME null, so the job must log one error per row, numbered 1 and 2
		// from the first data row after the header.
		File file = xls("ou_no_name.xls", new String[] {"NAME", "DESCRIPTION", "CODE", "PARENT_CODE"},
				new String[] {null, "first", "OU1", null}, new String[] {null, "second", "OU2", null});
		JobBean job = Host.run(5, file);

		// Per-line errors still end the job with JOB_END, not JOB_ERROR.
		assertEquals(JobStatus.JOB_END.getValue(), job.getState());
		assertEquals("OU", job.getName());
		String out = output(job);
		assertTrue(out.contains("[ERROR] LINE: 1 - OrgUnit name missing."), out);
		assertTrue(out.contains("[ERROR] LINE: 2 - OrgUnit name missing."), out);
		byte[] uploaded = Files.readAllBytes(file.toPath());
		// The stored job file, the upload and the file under the code-5 directory must all hold
		// the same bytes.
		assertArrayEquals(uploaded, Host.jobFile(job, "1"));
		String path = BatchUtil.getInstance().getPathDir(5) + file.getName();
		assertArrayEquals(uploaded, Host.download(path));
		// A missing file under that directory raises FileNotFoundException, while a path outside
		// it is rejected with an IOException naming that path.
		assertThrows(FileNotFoundException.class, () -> Host.download(path + ".missing"));
		assertEquals("Invalid file path: " + file.getPath(),
				assertThrows(IOException.class, () -> Host.download(file.getPath())).getMessage());
	}

	@Test
	void abatchJobReportsAFileOfAnotherTemplate() throws Exception {
		// The single WRONG column fits no template for code 26, so the whole job ends in
		// JOB_ERROR.
		JobBean job = Host.run(26, xls("not_remove_ou.xls", new String[] {"WRONG"}, new String[] {"x"}));
		assertEquals(JobStatus.JOB_ERROR.getValue(), job.getState());
		assertTrue(output(job).contains("The XLS file not_remove_ou.xls is not correctly formed."), output(job));
	}

	@Test
	void remoteInterfacesByName() throws Exception {
		RemoteHandler handler = RemoteHandler.getInstance();
		assertInstanceOf(IResource.class, handler.getIResourceRemote());
		assertInstanceOf(IApplication.class, handler.getIApplicationRemote());
		assertInstanceOf(IUser.class, handler.getIUserRemote());
		assertInstanceOf(IOrgUnit.class, handler.getIOrgUnitRemote());
		assertInstanceOf(IPwdCfg.class, handler.getIPwdCfgRemote());
		assertInstanceOf(IAccount.class, handler.getIAccountRemote());
		assertInstanceOf(ITask.class, handler.getITaskRemote());
		assertInstanceOf(com.jaldefen.profilemanager.common.interfaces.IExternalErc.class, handler.getErcRemoteInterface());
		assertInstanceOf(com.jaldefen.job.common.interfaces.IJob.class, handler.getJobRemoteInterface());
	}
}
