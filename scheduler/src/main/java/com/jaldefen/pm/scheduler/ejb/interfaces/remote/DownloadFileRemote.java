/*
 * Remote EJB view of IDownloadFile; the caller receives its own copy of the bytes.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.remote;

import com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile;

import javax.ejb.Remote;

@Remote
public interface DownloadFileRemote extends IDownloadFile {

}
