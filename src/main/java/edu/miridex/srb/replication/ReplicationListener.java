/*
 * Run-level callbacks from ReplicationQueue: aborted, finished with all work done, or stopped by
 * shutdown.
 */
package edu.miridex.srb.replication;

public interface ReplicationListener {
    
    public void replicationAborted(ReplicationQueue queue, String reason, Exception ex);
    public void replicationFinished(ReplicationQueue queue);
    public void replicationStopped(ReplicationQueue queue);

}
