/* Stand-in for SRB's Java client: a file or collection on the stand-in SRBServer. */
package edu.sdsc.grid.io.srb;

import java.io.IOException;

public class SRBFile {
	public static final String PATH_SEPARATOR = "/";

	private final SRBFileSystem fileSystem;
	private final String path;

	public SRBFile(SRBFileSystem fileSystem, String path) {
		this.fileSystem = fileSystem;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public SRBFileSystem getFileSystem() {
		return fileSystem;
	}

	public boolean isDirectory() throws IOException {
		return (Boolean) fileSystem.call("isDirectory", path);
	}

	/** The content's checksum, computed on the server (forced, or when none is registered) and registered. */
	public String checksum(boolean force) throws IOException {
		return (String) fileSystem.call("checksum", path, force);
	}

	/** Copies this file over destination, on the named storage resource. */
	public void copyTo(SRBFile destination, String resource) throws IOException {
		fileSystem.call("copy", path, destination.getPath(), resource);
	}
}
