/*
 * Serves two beans over IIOP inside one JVM. The constructor starts a server ORB and registers
 * each bean behind a Tie with the root POA. It then turns the references into IOR strings and
 * binds stubs from a separate client ORB to them. A stub call reaches the server's Tie, whose
 * _invoke reads the arguments, calls the bean and writes a reply or an exception reply. Both ORBs
 * live until close destroys them.
 */
package com.jaldefen.pm.scheduler.example;

import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.scheduler.ejb.business.BatchEJB;
import com.jaldefen.pm.scheduler.ejb.business.DownloadFileEJB;
import com.jaldefen.pm.scheduler.ejb.interfaces.IBatch;
import com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.BatchRemote;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote.DownloadFileRemote;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote._BatchRemote_Stub;
import com.jaldefen.pm.scheduler.ejb.interfaces.remote._DownloadFileRemote_Stub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Properties;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The EJB container's remote part: a server ORB on the loopback address serves a BatchEJB and a
 * DownloadFileEJB through their ties, and a second ORB, the client's, calls them over IIOP through
 * the stubs of the remote module.
 */
public class RemoteHost implements AutoCloseable {

	private final ORB server;
	private final ORB client;
	private final BatchRemote batch;
	private final DownloadFileRemote downloadFile;

	public RemoteHost() throws Exception {
		// Each ORB gets its own property set. properties() also sets the javax.rmi.CORBA system
		// properties before the ORB is built.
		server = ORB.init(new String[0], properties());
		POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
		// The POA manager is activated before any reference is handed out, so requests that reach
		// the servants are dispatched rather than held.
		root.the_POAManager().activate();
		String batchIor = server.object_to_string(root.servant_to_reference(new BatchTie(new BatchEJB())));
		String downloadIor = server.object_to_string(root.servant_to_reference(new DownloadFileTie(new DownloadFileEJB())));
		// run blocks while the ORB serves, so it gets its own thread. As a daemon, that thread
		// does not keep the JVM alive after main returns.
		Thread serving = new Thread(server::run, "orb-server");
		serving.setDaemon(true);
		serving.start();

		// The stubs are bound to this second ORB, the client's, not to the server ORB.
		client = ORB.init(new String[0], properties());
		batch = connect(new _BatchRemote_Stub(), batchIor);
		downloadFile = connect(new _DownloadFileRemote_Stub(), downloadIor);
	}

	private static Properties properties() {
		// These are JVM-wide settings, written again with the same values each time an ORB is
		// created.
		System.setProperty("javax.rmi.CORBA.UtilClass", "com.sun.corba.ee.impl.javax.rmi.CORBA.Util");
		System.setProperty("javax.rmi.CORBA.StubClass", "com.sun.corba.ee.impl.javax.rmi.CORBA.StubDelegateImpl");
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
		p.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.ee.impl.orb.ORBSingleton");
		// Both ORBs use the loopback address as their initial host and server host.
		p.put("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
		p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
		// a reader waiting on a connection for its next message would hold destroy() up to its timeout
		p.put("com.sun.corba.ee.transport.ORBOptimizedReadAlwaysEnterBlockingRead", "false");
		return p;
	}

	private <T extends Stub> T connect(T stub, String ior) {
		// The stub takes the delegate of the object the client ORB builds from the IOR, so every
		// call on the stub goes through the client ORB.
		stub._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
		return stub;
	}

	public BatchRemote batch() {
		return batch;
	}

	public DownloadFileRemote downloadFile() {
		return downloadFile;
	}

	@Override
	public void close() {
		// The client is destroyed before the server it talks to.
		client.destroy();
		server.destroy();
	}

	/** The server half of a remote bean: reads a call's arguments, calls the bean, writes the reply. */
	private abstract static class Tie extends Servant implements InvokeHandler {

		/**
		 * Repository ids of the interfaces this servant answers for; _all_interfaces hands out a
		 * copy, so callers cannot change them.
		 */
		private final String[] ids;

		Tie(String... ids) {
			this.ids = ids;
		}

		@Override
		public String[] _all_interfaces(POA poa, byte[] objectId) {
			return ids.clone();
		}

		/** Calls the bean; gives the result, or this Tie for a method without one. */
		abstract Object call(String method, InputStream in) throws Exception;

		/**
		 * call runs before createReply. A failure while reading arguments or inside the bean
		 * therefore produces only an exception reply.
		 */
		@Override
		public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream in,
				ResponseHandler reply) {
			OutputStream out;
			try {
				Object result = call(method, (InputStream) in);
				out = (OutputStream) reply.createReply();
				// Returning the Tie itself marks a method with no result, and its reply carries no
				// value. A null result is written with the declared type Object.
				if (result != this) {
					out.write_value((Serializable) result, result == null ? Object.class : result.getClass());
				}
			} catch (Exception e) {
				// The exception reply carries an id string, then the exception as a value typed
				// Exception.
				out = (OutputStream) reply.createExceptionReply();
				out.write_string("IDL:java/lang/Ex:1.0");
				out.write_value(e, Exception.class);
			}
			return out;
		}
	}

	private static final class BatchTie extends Tie {

		private final IBatch bean;

		BatchTie(IBatch bean) {
			super("RMI:com.jaldefen.pm.scheduler.ejb.interfaces.remote.BatchRemote:0000000000000000",
					"RMI:com.jaldefen.pm.scheduler.ejb.interfaces.IBatch:0000000000000000");
			this.bean = bean;
		}

		/**
		 * Arguments are read in the order and types the stub writes them. read_long reads the IDL
		 * long, a 32-bit Java int, which carries the operation, offset and length. Unknown methods
		 * throw BAD_OPERATION, a runtime exception that _invoke turns into an exception reply.
		 */
		@Override
		Object call(String method, InputStream in) throws Exception {
			switch (method) {
				case "initUpload":
					// File name first, then operation code.
					bean.initUpload((String) in.read_value(String.class), in.read_long());
					return this;
				case "writeAndClose":
					// The bytes, then offset and length.
					bean.writeAndClose((byte[]) in.read_value(byte[].class), in.read_long(), in.read_long());
					return this;
				case "initJob":
					// File name, operation, token and realm, in the order Host.schedule passes
					// them.
					JobBean job = bean.initJob((String) in.read_value(String.class), in.read_long(),
							(String) in.read_value(String.class), (String) in.read_value(String.class));
					return job;
				case "getAllOperationCode":
					ArrayList<Integer> codes = bean.getAllOperationCode((String) in.read_value(String.class));
					return codes;
				default:
					throw new BAD_OPERATION(method);
			}
		}
	}

	private static final class DownloadFileTie extends Tie {

		private final IDownloadFile bean;

		DownloadFileTie(IDownloadFile bean) {
			super("RMI:com.jaldefen.pm.scheduler.ejb.interfaces.remote.DownloadFileRemote:0000000000000000",
					"RMI:com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile:0000000000000000");
			this.bean = bean;
		}

		@Override
		Object call(String method, InputStream in) throws Exception {
			// downloadFilePath is the only method this tie serves.
			if (!method.equals("downloadFilePath")) {
				throw new BAD_OPERATION(method);
			}
			return bean.downloadFilePath((String) in.read_value(String.class));
		}
	}
}
