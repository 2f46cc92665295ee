/*
 * Contract for objects that are configured from Properties and then open an SRB file system
 * connection on request.
 */
package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.Properties;

public interface ConnectionFactory {
	SRBFileSystem getCurrentFileSystem(String path) throws IOException;
	void setConnectionParameters(Properties prop);
}
