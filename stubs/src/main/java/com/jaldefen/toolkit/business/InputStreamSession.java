// Stand-in for the product's download session base of stateful EJBs (see README): init calls
// open and getInputStream, readByte reads from that stream, close ends it.
package com.jaldefen.toolkit.business;

import com.jaldefen.pm.web.bean.AbstractBean;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamSession {

	private InputStream in;

	public abstract void open(AbstractBean bean, String realm) throws Exception;

	public abstract InputStream getInputStream(AbstractBean bean, String realm) throws Exception;

	/** Opens the session's stream; false when the bean gives none. */
	public boolean init(AbstractBean bean, String realm) throws Exception {
		open(bean, realm);
		in = getInputStream(bean, realm);
		return in != null;
	}

	/** Up to len bytes of the stream, fewer at its end, none once it is over. */
	public byte[] readByte(int len) throws IOException {
		return in.readNBytes(Math.max(len, 0));
	}

	public void close() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			// nothing left to release
		}
		in = null;
	}
}
