// Stand-in for the product's upload session base of stateful EJBs (see README): init opens the
// file in the folder, write, flush and close go to it.
package com.jaldefen.toolkit.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class OutputStreamSession {

	private OutputStream out;

	public void init(String dirPath, String fileName) throws IOException {
		File dir = new File(dirPath);
		dir.mkdirs();
		out = new FileOutputStream(new File(dir, fileName));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
