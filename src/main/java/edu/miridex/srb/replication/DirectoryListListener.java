/*
 * Receives events from a directory walk: found directories and files, matching or extra replicas,
 * and listing failures, fatal or not.
 */
package edu.miridex.srb.replication;

public interface DirectoryListListener {
    
    public void foundDirectory(String file);
    public void foundFile (String file);
    public void existingReplica(String origFile, String replicaFile);
    public void extraReplica(String file);
    public void directoryListException(String dir, boolean isFatal, Exception e);

}
