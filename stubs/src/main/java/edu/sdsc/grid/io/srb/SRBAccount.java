/* Stand-in for SRB's Java client: where and as whom to connect. */
package edu.sdsc.grid.io.srb;

public class SRBAccount {
	final String host;
	final int port;
	private final String defaultStorageResource;

	/** The stand-in server signs no one in: user, password, home, domain and zone are not sent. */
	public SRBAccount(String host, int port, String user, String password,
			String home, String domain, String defaultStorageResource, String zone) {
		this.host = host;
		this.port = port;
		this.defaultStorageResource = defaultStorageResource;
	}

	public String getDefaultStorageResource() {
		return defaultStorageResource;
	}
}
