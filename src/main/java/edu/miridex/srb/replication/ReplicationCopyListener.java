/*
 * Callbacks for one file copy: start, finish, and failures marked fatal or not.
 */
package edu.miridex.srb.replication;

public interface ReplicationCopyListener {
    public void replicaCopyStart(String file);
    public void replicaCopyFinish(String file);
    public void replicaCopyException(String file, boolean isFatal, Exception ex);
}
