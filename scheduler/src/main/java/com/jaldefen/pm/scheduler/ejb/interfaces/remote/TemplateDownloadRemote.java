/*
 * Remote EJB view of the chunked template download. Every readByte is a separate remote call, so
 * the chunk length sets the number of round trips.
 */
package com.jaldefen.pm.scheduler.ejb.interfaces.remote;

import com.jaldefen.pm.web.bean.AbstractBean;

import java.io.IOException;

import javax.ejb.Remote;

/**
 * Stream session: init with the job bean and the realm, then readByte until it gives no bytes,
 * then close.
 */
@Remote
public interface TemplateDownloadRemote {

	boolean init(AbstractBean bean, String realm) throws Exception;

	byte[] readByte(int len) throws IOException;

	void close();

}
