/*
 * Returns the complete contents of a server file, chosen by its path.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces;

/**
 * Download of a file of the server by its path.
 */
public interface IDownloadFile {

	byte[] downloadFilePath(String filePath) throws Exception;

}
