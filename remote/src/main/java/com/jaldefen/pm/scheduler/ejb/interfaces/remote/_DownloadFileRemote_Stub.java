/*
 * Client-side CORBA stub for DownloadFileRemote: downloadFilePath either marshals the path string
 * into an ORB request and reads a byte array from the reply, or, when the target servant is in
 * this process, calls it directly and copies what comes back. The Class values used for
 * marshalling are looked up lazily by loadClass and kept in static fields shared by all calls.
 * Reply exceptions are unmarshalled or mapped, remarshal requests are retried, and rolled-back
 * transactions and remote failures leave as EJB exceptions.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.remote;

import com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _DownloadFileRemote_Stub extends Stub implements DownloadFileRemote, Remote {
    /**
     * Repository ids reported by _ids, most-derived interface first.
     */
    private static final String[] _type_ids = {
        "RMI:com.jaldefen.pm.scheduler.ejb.interfaces.remote.DownloadFileRemote:0000000000000000",
        "RMI:com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile:0000000000000000"
    };

    public String[] _ids() { return _type_ids; }

    public byte[] downloadFilePath( String arg0) throws java.lang.Exception {
        try {
          // The loop exits only by return or throw; it repeats after a RemarshalException, or when
          // _servant_preinvoke returns null, re-checking locality each time.
          while(true) {
            if (!Util.isLocal(this)) {
                InputStream in = null;
                try {
                    // The true flag marks that a reply is expected.
                    OutputStream out = (OutputStream) _request("downloadFilePath", true);
                    out.write_value(arg0, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream) _invoke(out);
                    byte[] __result = (byte[])in.read_value((byteArrayClass != null) ? byteArrayClass : (byteArrayClass = loadClass("[B")));
                    return __result;
                } catch(ApplicationException e) {
                    in = (InputStream) e.getInputStream();
                    // The reply carries a repository id before the exception value; only the one
                    // matching id is read back as an Exception, and any other id becomes
                    // UnexpectedException.
                    String _id = in.read_string();
                    if (_id.equals("IDL:java/lang/Ex:1.0")) {
                        throw (java.lang.Exception) in.read_value((exceptionClass != null) ? exceptionClass : (exceptionClass = loadClass("java.lang.Exception")));
                    } else throw new UnexpectedException(_id);
                } catch(SystemException e) {
                    throw Util.mapSystemException(e);
                } catch(RemarshalException e) {
                    // retry the request
                } finally {
                    // in is still null if the failure came before a reply, and the release runs on
                    // every path.
                    _releaseReply(in);
                }
            } else {
                ServantObject so = _servant_preinvoke("downloadFilePath", (iDownloadFileClass != null) ? iDownloadFileClass : (iDownloadFileClass = loadClass("com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile")));
                if (so != null) {
                    try {
                        byte[] $localresult = ((IDownloadFile) so.servant).downloadFilePath( arg0);
                        // The result is copied through the ORB so the caller never shares the
                        // servant's array.
                        byte[] $result = (byte[]) Util.copyObject($localresult,_orb());
                        return  $result;
                    } catch(Throwable ex) {
                        // Copied like results; a copied Throwable that is not an Exception is
                        // wrapped by Util.wrapException.
                        Object ex2 = Util.copyObject(ex,_orb());
                        if (ex2 instanceof java.lang.Exception)
                          throw (java.lang.Exception)ex2;
                        throw Util.wrapException((Throwable) ex2);
                    } finally {
                        _servant_postinvoke(so);
                    }
                }
            }
          }
        } catch (TransactionRolledbackException e) {
            // Caught before RemoteException because TransactionRolledbackException extends it.
            throw new EJBTransactionRolledbackException(null, e);
        } catch (RemoteException e) {
            throw new EJBException(e);
        }
    }

    /**
     * A missing class surfaces as an unchecked NoClassDefFoundError.
     */
    static java.lang.Class loadClass(String s) {
        try { return Class.forName(s); } catch(ClassNotFoundException _ex) { throw new NoClassDefFoundError(_ex.getMessage()); }
    }

	/**
	 * Null until the first call that needs each one.
	 */
	static java.lang.Class exceptionClass, iDownloadFileClass, stringClass, byteArrayClass;
}
