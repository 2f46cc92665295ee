package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBFileSystem;

/**
 * Callbacks run on the thread that reported the broken connection or stopped the pool.
 */
public interface ConnectionPoolListener {
	
	/**
	 * Triggered when the pool has detected a broken
	 * connection.
	 * 
	 * @param sfs the broken connection
	 */
	void brokenConnection(SRBFileSystem sfs);
	
	/**
	 * Triggered when the pool has aborted. The pool
	 * will abort due to a broken threshold being hit.
	 */
	void poolAborted();
	
	/**
	 * Triggered on requested pool shutdown.
	 */
	void poolShutdown();
}
