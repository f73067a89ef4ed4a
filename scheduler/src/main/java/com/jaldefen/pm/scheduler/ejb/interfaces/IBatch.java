/*
 * Declares the batch operations a caller can invoke: initUpload, writeAndClose, initJob (which
 * returns a JobBean built from a uid, integer command, application and JSON parameter string), and
 * getAllOperationCode.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces;

import com.jaldefen.job.common.bean.JobBean;

import java.util.ArrayList;

public interface IBatch {
	
	/**
	 * Fields in an interface are implicitly public and static, so every implementer inherits this
	 * constant.
	 */
	final String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
			+ "5725-T18\n"
			+ "(C)Copyright Example Vendor 2014-2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

	void initUpload(String fileName, int bytesLength) throws Exception;
	
	void writeAndClose(byte[] bs, int length, int offSet) throws Exception;
		
	JobBean initJob(String uid, int command, String APPLICATION, String parametersJSON) throws Exception;
	
	public ArrayList<Integer> getAllOperationCode(String APPLICATION) throws Exception;

}
