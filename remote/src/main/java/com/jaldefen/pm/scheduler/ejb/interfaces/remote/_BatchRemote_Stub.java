/*
 * Client-side RMI-IIOP stub for BatchRemote: each of its four business methods either marshals its
 * arguments into a CORBA request to a remote object or, when the ORB reports that the target is in
 * the same process, calls the IBatch servant directly with copied values. Both paths run inside a
 * while(true) loop that repeats only when the ORB asks for the request to be marshalled again or
 * the local servant is unavailable, and that exits by return or throw. Failures pass through one
 * outer handler that turns a rolled-back transaction into EJBTransactionRolledbackException and
 * any other RemoteException into EJBException. The static Class fields are filled lazily through
 * classForName and shared by all methods.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.remote;

import com.jaldefen.job.common.bean.JobBean;
import com.jaldefen.pm.scheduler.ejb.interfaces.IBatch;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.rmi.CORBA.Stub;
import javax.transaction.TransactionRolledbackException;

/**
 * <li> Invocation takes place in the local or the remote container
 */

public class _BatchRemote_Stub extends Stub implements BatchRemote, Remote {

  /**
   * Repository ids this stub answers for, with the BatchRemote interface first and IBatch second;
   * _ids hands them to the ORB so it can tell which interfaces the object supports.
   */
  private static final String[] _type_ids = new String[] { "RMI:com.jaldefen.pm.scheduler.ejb.interfaces.remote.BatchRemote:0000000000000000" , "RMI:com.jaldefen.pm.scheduler.ejb.interfaces.IBatch:0000000000000000" };

  public String[] _ids() {
    return _type_ids;
  }

  //----------------
  // For writeAndClose
  //----------------
  public void writeAndClose (byte [] _m0 /* byte[] */, int _m1 /* int */, int _m2 /* int */  )  
    throws Exception 
  {
    try {
      // Util.isLocal is checked again on every pass, so a retry may switch from the remote path to
      // the local one or back.
      while (true) if (!(javax.rmi.CORBA.Util.isLocal(this))) {
        // Declared outside the inner try so the finally block can release whatever reply stream
        // was obtained, including one taken from an application exception; in this void method it
        // stays null on success, because the reply from _invoke is not kept.
        org.omg.CORBA_2_3.portable.InputStream _in = null;
        try {
          try {
            // The true argument asks for a reply, so _invoke waits for the server to finish before
            // this method returns.
            org.omg.CORBA_2_3.portable.OutputStream _out = (org.omg.CORBA_2_3.portable.OutputStream) _request("writeAndClose", true);
            // The byte array goes out as a value typed by the cached byte[] class, and the two
            // ints follow as 32-bit CORBA longs; the server must read them back in this same
            // order.
            _out.write_value((Serializable) _m0 , byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")));
            _out.write_long(_m1);
            _out.write_long(_m2);
            _invoke(_out);
            return;
          } catch(org.omg.CORBA.portable.ApplicationException _ex0) {
            _in = (org.omg.CORBA_2_3.portable.InputStream)_ex0.getInputStream();
            // The error reply starts with a repository id; only the one fixed id is read back as a
            // java.lang.Exception value. Any other id becomes UnexpectedException, which is a
            // RemoteException and so reaches the caller wrapped in EJBException by the outer
            // handler.
            String _id = _in.read_string();
            if(_id.equals("IDL:java/lang/Ex:1.0"))
              throw (Exception) _in.read_value(exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception")));
            else
              throw new java.rmi.UnexpectedException(_id);
          } catch(org.omg.CORBA.portable.RemarshalException _ex1) {
            // The ORB wants the request sent again, so continue rebuilds it from scratch on a
            // fresh pass of the loop.
            continue;
          }
        } catch(org.omg.CORBA.SystemException _ex2) {
          // ORB system exceptions are mapped to the matching RemoteException, which the outer
          // catches then turn into EJB exceptions.
          throw javax.rmi.CORBA.Util.mapSystemException(_ex2);
        } finally {
          _releaseReply(_in);
        }
      } else {
        // Returns null when the servant cannot be used in-process; the loop then goes round again
        // and checks isLocal anew.
        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("writeAndClose",iBatchClass != null ? iBatchClass : (iBatchClass = classForName("com.jaldefen.pm.scheduler.ejb.interfaces.IBatch")));
        if(_so == null) continue;
        try {
          // The array is copied through the ORB so the servant gets a separate array, as it would
          // after a remote call, and changes on one side do not reach the other.
          byte[] _tmp0 = (byte[])javax.rmi.CORBA.Util.copyObject(_m0 , _orb());
          ((IBatch)_so.servant).writeAndClose(_tmp0,_m1,_m2);
          return;
        } catch(Throwable _ex0) {
          // Thrown objects are copied as well, keeping pass-by-value behaviour; a Throwable that
          // is not an Exception, such as an Error, is wrapped by Util.wrapException into a
          // RemoteException and so reaches the caller as EJBException.
          Throwable _exCopy = (Throwable) javax.rmi.CORBA.Util.copyObject(_ex0, _orb());
          if (_exCopy instanceof Exception)
            throw (Exception)_exCopy;
          else
            throw javax.rmi.CORBA.Util.wrapException(_exCopy);
        } finally {
          // Matches the successful _servant_preinvoke above and runs even when the servant call
          // throws.
          _servant_postinvoke(_so);
        }
      }
    } catch(TransactionRolledbackException _ex) {
      // TransactionRolledbackException is a subclass of RemoteException, so it must be caught
      // before the general clause below to keep its own mapping; the message is left null and the
      // original kept as cause.
      throw new EJBTransactionRolledbackException(null, _ex);
    } catch(RemoteException _ex) {
      // Every other remote failure, including UnexpectedException and mapped system exceptions, is
      // wrapped in the unchecked EJBException.
      throw new EJBException(_ex);
    }
  }

  //----------------
  // For getAllOperationCode
  //----------------
  public java.util.ArrayList getAllOperationCode (String _m0 /* java.lang.String */  )  
    throws Exception 
  {
    try {
      while (true) if (!(javax.rmi.CORBA.Util.isLocal(this))) {
        org.omg.CORBA_2_3.portable.InputStream _in = null;
        try {
          try {
            org.omg.CORBA_2_3.portable.OutputStream _out = (org.omg.CORBA_2_3.portable.OutputStream) _request("getAllOperationCode", true);
            _out.write_value((Serializable) _m0 , stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            // Unlike the void methods, the reply stream is kept here so the result can be read
            // from it and then released in finally.
            _in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out);
            java.util.ArrayList result;
            result = (java.util.ArrayList)_in.read_value(arrayListClass != null ? arrayListClass : (arrayListClass = classForName("java.util.ArrayList")));
            return result;
          } catch(org.omg.CORBA.portable.ApplicationException _ex0) {
            _in = (org.omg.CORBA_2_3.portable.InputStream)_ex0.getInputStream();
            String _id = _in.read_string();
            if(_id.equals("IDL:java/lang/Ex:1.0"))
              throw (Exception) _in.read_value(exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception")));
            else
              throw new java.rmi.UnexpectedException(_id);
          } catch(org.omg.CORBA.portable.RemarshalException _ex1) {
            continue;
          }
        } catch(org.omg.CORBA.SystemException _ex2) {
          throw javax.rmi.CORBA.Util.mapSystemException(_ex2);
        } finally {
          _releaseReply(_in);
        }
      } else {
        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("getAllOperationCode",iBatchClass != null ? iBatchClass : (iBatchClass = classForName("com.jaldefen.pm.scheduler.ejb.interfaces.IBatch")));
        if(_so == null) continue;
        try {
          java.util.ArrayList _result;
          // The String argument is passed without copying, while the returned list is copied
          // through the ORB so the caller does not share it with the servant.
          _result = (java.util.ArrayList)javax.rmi.CORBA.Util.copyObject(((IBatch)_so.servant).getAllOperationCode(_m0),_orb());
          return _result;
        } catch(Throwable _ex0) {
          Throwable _exCopy = (Throwable) javax.rmi.CORBA.Util.copyObject(_ex0, _orb());
          if (_exCopy instanceof Exception)
            throw (Exception)_exCopy;
          else
            throw javax.rmi.CORBA.Util.wrapException(_exCopy);
        } finally {
          _servant_postinvoke(_so);
        }
      }
    } catch(TransactionRolledbackException _ex) {
      throw new EJBTransactionRolledbackException(null, _ex);
    } catch(RemoteException _ex) {
      throw new EJBException(_ex);
    }
  }

  //----------------
  // For initJob
  //----------------
  public JobBean initJob (String _m0 /* java.lang.String */, int _m1 /* int */, String _m2 /* java.lang.String */, String _m3 /* java.lang.String */  )  
    throws Exception 
  {
    try {
      while (true) if (!(javax.rmi.CORBA.Util.isLocal(this))) {
        org.omg.CORBA_2_3.portable.InputStream _in = null;
        try {
          try {
            org.omg.CORBA_2_3.portable.OutputStream _out = (org.omg.CORBA_2_3.portable.OutputStream) _request("initJob", true);
            // Four arguments are written in declaration order, three Strings as values with the
            // int as a 32-bit long after the first; the server reads them back in that order.
            _out.write_value((Serializable) _m0 , stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            _out.write_long(_m1);
            _out.write_value((Serializable) _m2 , stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            _out.write_value((Serializable) _m3 , stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            _in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_out);
            JobBean result;
            // Decoding the reply needs the JobBean class to be loadable here; if it is not,
            // classForName raises NoClassDefFoundError.
            result = (JobBean)_in.read_value(jobBeanClass != null ? jobBeanClass : (jobBeanClass = classForName("com.jaldefen.job.common.bean.JobBean")));
            return result;
          } catch(org.omg.CORBA.portable.ApplicationException _ex0) {
            _in = (org.omg.CORBA_2_3.portable.InputStream)_ex0.getInputStream();
            String _id = _in.read_string();
            if(_id.equals("IDL:java/lang/Ex:1.0"))
              throw (Exception) _in.read_value(exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception")));
            else
              throw new java.rmi.UnexpectedException(_id);
          } catch(org.omg.CORBA.portable.RemarshalException _ex1) {
            continue;
          }
        } catch(org.omg.CORBA.SystemException _ex2) {
          throw javax.rmi.CORBA.Util.mapSystemException(_ex2);
        } finally {
          _releaseReply(_in);
        }
      } else {
        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("initJob",iBatchClass != null ? iBatchClass : (iBatchClass = classForName("com.jaldefen.pm.scheduler.ejb.interfaces.IBatch")));
        if(_so == null) continue;
        try {
          JobBean _result;
          // Only the returned JobBean is copied; the three String arguments and the int reach the
          // servant as they are.
          _result = (JobBean)javax.rmi.CORBA.Util.copyObject(((IBatch)_so.servant).initJob(_m0,_m1,_m2,_m3),_orb());
          return _result;
        } catch(Throwable _ex0) {
          Throwable _exCopy = (Throwable) javax.rmi.CORBA.Util.copyObject(_ex0, _orb());
          if (_exCopy instanceof Exception)
            throw (Exception)_exCopy;
          else
            throw javax.rmi.CORBA.Util.wrapException(_exCopy);
        } finally {
          _servant_postinvoke(_so);
        }
      }
    } catch(TransactionRolledbackException _ex) {
      throw new EJBTransactionRolledbackException(null, _ex);
    } catch(RemoteException _ex) {
      throw new EJBException(_ex);
    }
  }

  //----------------
  // For initUpload
  //----------------
  public void initUpload (String _m0 /* java.lang.String */, int _m1 /* int */  )  
    throws Exception 
  {
    try {
      while (true) if (!(javax.rmi.CORBA.Util.isLocal(this))) {
        org.omg.CORBA_2_3.portable.InputStream _in = null;
        try {
          try {
            org.omg.CORBA_2_3.portable.OutputStream _out = (org.omg.CORBA_2_3.portable.OutputStream) _request("initUpload", true);
            _out.write_value((Serializable) _m0 , stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
            // The String goes out as a value and the int as a 32-bit long, in that order; the void
            // call keeps no reply stream.
            _out.write_long(_m1);
            _invoke(_out);
            return;
          } catch(org.omg.CORBA.portable.ApplicationException _ex0) {
            _in = (org.omg.CORBA_2_3.portable.InputStream)_ex0.getInputStream();
            String _id = _in.read_string();
            if(_id.equals("IDL:java/lang/Ex:1.0"))
              throw (Exception) _in.read_value(exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception")));
            else
              throw new java.rmi.UnexpectedException(_id);
          } catch(org.omg.CORBA.portable.RemarshalException _ex1) {
            continue;
          }
        } catch(org.omg.CORBA.SystemException _ex2) {
          throw javax.rmi.CORBA.Util.mapSystemException(_ex2);
        } finally {
          _releaseReply(_in);
        }
      } else {
        org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("initUpload",iBatchClass != null ? iBatchClass : (iBatchClass = classForName("com.jaldefen.pm.scheduler.ejb.interfaces.IBatch")));
        if(_so == null) continue;
        // Neither argument is copied and there is no result to copy; only a thrown object goes
        // through copyObject below.
        try {
          ((IBatch)_so.servant).initUpload(_m0,_m1);
          return;
        } catch(Throwable _ex0) {
          Throwable _exCopy = (Throwable) javax.rmi.CORBA.Util.copyObject(_ex0, _orb());
          if (_exCopy instanceof Exception)
            throw (Exception)_exCopy;
          else
            throw javax.rmi.CORBA.Util.wrapException(_exCopy);
        } finally {
          _servant_postinvoke(_so);
        }
      }
    } catch(TransactionRolledbackException _ex) {
      throw new EJBTransactionRolledbackException(null, _ex);
    } catch(RemoteException _ex) {
      throw new EJBException(_ex);
    }
  }

  /**
   * Resolves a class by name for marshalling; a missing class becomes NoClassDefFoundError, an
   * Error that passes through the stub's CORBA and RemoteException catches instead of being
   * wrapped.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Class cache, each field set on first use by the conditional expression at its call site and
   * reused afterwards; until then a field is null and the lookup runs again.
   */
  static Class byteArrayClass;
  static Class exceptionClass;
  static Class iBatchClass;
  static Class stringClass;
  static Class arrayListClass;
  static Class jobBeanClass;

}
