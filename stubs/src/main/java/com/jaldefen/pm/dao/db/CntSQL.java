// Part of the stand-in database (see README): one connection, that is one transaction. It keeps
// the undo of each write made since the last commit, and the session of its hbeans (cmdHome).
package com.jaldefen.pm.dao.db;

import com.jaldefen.pm.dao.CmdHome;

import java.util.ArrayList;
import java.util.List;

public class CntSQL {

	public final CmdHome cmdHome = new CmdHome(this);

	private final List<Runnable> undo = new ArrayList<>();
	private boolean closed;

	void journal(Runnable step) {
		undo.add(step);
	}

	/** Keeps what was written since the last commit. */
	public void commit() {
		cmdHome.getSession().flush();
		undo.clear();
	}

	/** Undoes what was written since the last commit, and empties the session. */
	public void rollback() {
		for (int i = undo.size() - 1; i >= 0; i--) {
			undo.get(i).run();
		}
		undo.clear();
		cmdHome.getSession().clear();
	}

	/** Ends the connection, dropping what was not committed. */
	public void close() {
		rollback();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
