/*
 * Opens SRB connections from parameters taken out of a Properties object. setConnectionParameters
 * validates and stores them, and getCurrentFileSystem builds a new account and file system from
 * the stored values on every call, so it must be called only after the parameters are set.
 */
package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.Properties;

public class SimpleConnectionFactory implements ConnectionFactory {
	private String mcat;
	private int port;
	private String user;
	private String pass;
	private String domain;
	private String home;
	private String resource;
	private String zone;
	
	/**
	 * The path argument is not used, and every call opens a fresh connection with no pooling.
	 */
	public SRBFileSystem getCurrentFileSystem(String path) throws IOException
	{
		SRBAccount account = new SRBAccount(mcat, port, user, pass, 
				home, domain, resource, zone);

		return new SRBFileSystem(account);
	}
	
	/**
	 * The mcat, user, pass, domain and zone values are required, and blank counts as missing,
	 * while port, home and resource fall back to defaults. Checking stops at the first missing
	 * value, so fields read before it keep their new values.
	 */
	public void setConnectionParameters(Properties prop) {
		mcat = prop.getProperty(ConnectionFactoryConstants.PARAM_MCAT);
		if(isEmpty(mcat) == true) {
			throw new IllegalArgumentException("Missing mcat parameter");
		}
		
		String tmpPort = prop.getProperty(ConnectionFactoryConstants.PARAM_PORT);
		if(isEmpty(tmpPort) == true) {
			port = ConnectionFactoryConstants.DEFAULT_PORT;
		} else {
			// A non-numeric port makes Integer.parseInt throw NumberFormatException.
			port = Integer.parseInt(tmpPort);
		}
		
		user = prop.getProperty(ConnectionFactoryConstants.PARAM_USER);
		if(isEmpty(user) == true) {
			throw new IllegalArgumentException("Missing user parameter");
		}
		
		pass = prop.getProperty(ConnectionFactoryConstants.PARAM_PASS);
		if(isEmpty(pass) == true) {
			throw new IllegalArgumentException("Missing pass parameter");
		}
		
		domain = prop.getProperty(ConnectionFactoryConstants.PARAM_DOMAIN);
		if(isEmpty(domain) == true) {
			throw new IllegalArgumentException("Missing domain parameter");
		}
		
		// This default applies only when the key is absent; a blank value is kept as it is, unlike
		// the port.
		home = prop.getProperty(ConnectionFactoryConstants.PARAM_HOME, ConnectionFactoryConstants.DEFAULT_HOME);
		resource = prop.getProperty(ConnectionFactoryConstants.PARAM_RESOURCE, ConnectionFactoryConstants.DEFAULT_RESOURCE);
		
		zone = prop.getProperty(ConnectionFactoryConstants.PARAM_ZONE);
		if(isEmpty(zone) == true) {
			throw new IllegalArgumentException("Missing zone parameter");
		}
	}

	/**
	 * True for null or for an object whose text is only whitespace.
	 */
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().trim().length() == 0;
	}
}
