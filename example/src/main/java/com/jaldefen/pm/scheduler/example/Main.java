/*
 * Runs command-line steps against the in-process beans, one after another, sharing one database
 * and at most one RemoteHost. Logging is set up first, then steps walks the arguments, consuming
 * each step's operands by advancing its index. Any remote host is closed when main ends, however
 * it ends.
 */
package com.jaldefen.pm.scheduler.example;

import com.jaldefen.job.backend.scheduler.JobEngine;
import com.jaldefen.job.backend.scheduler.JobStatus;
import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.dao.db.Store;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start. Its arguments are steps, run in order in one JVM (one in-memory database):
 * <pre>
 * run &lt;operation code | job class name&gt; &lt;xls file&gt;   upload, schedule, run; print state, input and output
 * template &lt;operation code&gt; &lt;out file&gt;                write the operation's XLS template
 * codes &lt;application&gt;                                 print the application's operation codes
 * download &lt;path&gt;                                      download a file of the server by its path
 * dump                                                 print the database's rows, entity by entity
 * remote codes &lt;application&gt;, remote run &lt;operation code&gt; &lt;xls file&gt;, remote download &lt;path&gt;
 *                                                      the same through the RMI-IIOP stubs, over an ORB
 * </pre>
 * The jobs' own log is off; set the system property log to a java.util.logging level to see it.
 */
public class Main {

	private static RemoteHost remote;

	/**
	 * Logging is configured before any step, so the loggers the jobs create see these settings. An
	 * unparsable log value makes Level.parse throw before any step runs.
	 */
	public static void main(String[] args) throws Exception {
		Logger.getLogger("").setLevel(Level.parse(System.getProperty("log", "OFF")));
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
		try {
			steps(args);
		} finally {
			// Only a remote step creates the host, so runs without one skip the close.
			if (remote != null) {
				remote.close();
			}
		}
	}

	private static void steps(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			// A "remote" prefix is skipped and the step is read from the next argument. The first
			// such step creates the RemoteHost; later ones reuse it.
			boolean overOrb = args[i].equals("remote");
			if (overOrb) {
				i++;
				remote = remote != null ? remote : new RemoteHost();
			}
			switch (args[i]) {
				case "run":
					String what = args[++i];
					File xls = new File(args[++i]);
					// Remotely, only an operation code is accepted: the upload and job are made
					// over IIOP, but the local engine runs the job, since both share this JVM.
					// Locally, all-digit text is an operation code and anything else is a job
					// class name.
					JobBean job = overOrb ? JobEngine.run(Host.schedule(remote.batch(), Integer.parseInt(what), xls).getId(), Host.REALM)
							: what.matches("\\d+") ? Host.run(Integer.parseInt(what), xls) : Host.run(what, xls);
					printJob(job);
					break;
				case "template":
					int code = Integer.parseInt(args[++i]);
					File out = new File(args[++i]);
					byte[] template = Host.template(code);
					// A null template means the code has none, so no file is written.
					if (template == null) {
						System.out.println("template " + code + ": no template for this code, no file written");
					} else {
						Files.write(out.toPath(), template);
						System.out.println("template " + code + ": " + out + " (" + template.length + " bytes)");
					}
					break;
				case "codes":
					String application = args[++i];
					System.out.println("codes " + application + ": "
							+ (overOrb ? remote.batch().getAllOperationCode(application) : Host.codes(application)));
					break;
				case "download":
					String path = args[++i];
					// A failed download is printed and the remaining steps still run; a failure in
					// any other step ends the program.
					try {
						byte[] bytes = overOrb ? remote.downloadFile().downloadFilePath(path) : Host.download(path);
						System.out.println("download " + path + ": " + describe(bytes));
					} catch (Exception e) {
						System.out.println("download " + path + ": refused, " + e);
					}
					break;
				case "dump":
					Store.get().dump(System.out);
					break;
				default:
					throw new IllegalArgumentException("unknown step " + args[i]
							+ " (steps: run, template, codes, download, dump, remote run|codes|download)");
			}
		}
	}

	private static void printJob(JobBean job) throws Exception {
		System.out.println("job " + job.getId() + " " + job.getName() + " (" + job.getClassName() + "): "
				+ JobStatus.get(job.getState()) + (job.getError() == null ? "" : " - " + job.getError()));
		// Format "1" fetches the input file and "2" the output, which is decoded with the platform
		// charset and trimmed.
		byte[] input = Host.jobFile(job, "1");
		System.out.println("input: " + (input == null ? "(none)" : describe(input)));
		byte[] output = Host.jobFile(job, "2");
		System.out.println(output == null ? "(no output file)" : "output:\n" + new String(output).trim());
	}

	/** A file's size and SHA-256. */
	private static String describe(byte[] bytes) throws Exception {
		// The digest in hex: 64 lowercase characters for SHA-256's 32 bytes.
		return bytes.length + " bytes, sha-256 " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
