/*
 * Local EJB view of IDownloadFile, for callers in the same application.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.local;

import com.jaldefen.pm.scheduler.ejb.interfaces.IDownloadFile;

import javax.ejb.Local;

@Local
public interface DownloadFileLocal extends IDownloadFile {

}
