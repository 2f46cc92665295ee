/*
 * Property keys read by SimpleConnectionFactory.setConnectionParameters, plus the fallback values
 * it uses when the port, home or resource key is absent.
 */
package edu.miridex.srb.connection;

public abstract class ConnectionFactoryConstants {
	public static final String PARAM_MCAT = "srb_mcat";
	public static final String PARAM_PORT = "srb_port";
	public static final String PARAM_USER = "srb_user";
	public static final String PARAM_PASS = "srb_pass";
	public static final String PARAM_DOMAIN = "srb_domain";
	public static final String PARAM_HOME = "srb_home";
	public static final String PARAM_RESOURCE = "srb_resource";
	public static final String PARAM_ZONE = "srb_zone";

	public static final String DEFAULT_HOME = "/";
	/**
	 * Used when srb_port is missing or blank.
	 */
	public static final int DEFAULT_PORT = 5544;
	/**
	 * The four-letter text "null", not a null reference, so a resource is always passed to
	 * SRBAccount.
	 */
	public static final String DEFAULT_RESOURCE = "null";
}
