package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBFileSystem;

/**
 * Default implementation of ConnectionPoolListener. This class 
 * implements methods with empty bodies.
 */
public class DefaultConnectionPoolListener implements 
		ConnectionPoolListener	{
	
	/**
	 * Subclass this to override only the callbacks you need; the others do nothing.
	 */
	public void brokenConnection(SRBFileSystem sfs) {}

	public void poolAborted() {}

	public void poolShutdown() {}
}
