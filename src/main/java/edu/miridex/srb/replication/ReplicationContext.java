/*
 * Wires one replication run together: a connection pool for the account, a bounded queue with
 * worker threads, and a directory walker that feeds it, and lets callers start, stop and watch the
 * run.
 */
package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;

import org.apache.log4j.Logger;

public class ReplicationContext {

    private static final Logger LOG = Logger.getLogger(ReplicationContext.class);

    private DirectoryListThread dlt;

    private ReplicationQueue queue;

    private static final int DEFAULT_QUEUE_SIZE = 10000;

    private static final int DEFAULT_QUEUE_THREADS = 5;

    private ReplicationContext(DirectoryListThread dlt, ReplicationQueue queue) {
        this.queue = queue;
        this.dlt = dlt;
    }

    /**
     * Resources are applied only when some are given. The queue holds up to 10000 tasks and runs 5
     * workers, and the walker maps baseDir onto destDir.
     */
    public static ReplicationContext createReplicationContext(
            SRBAccount account, String baseDir, String destDir,
            String... resources) throws ConnectionException {

        ConnectionPool cp = new ConnectionPool(account);

        if (resources != null && resources.length > 0) {
            cp.setReourceList(resources);
        }

        cp.setBrokenThreshold(0);
        ReplicationQueue queue = new ReplicationQueue(DEFAULT_QUEUE_SIZE,
                DEFAULT_QUEUE_THREADS, cp);
        DirectoryListThread dlt = new DirectoryListThread(queue, baseDir,
                destDir);

        return new ReplicationContext(dlt, queue);
    }

    /**
     * Acts only from the shut-down state a new queue starts in, starting workers before the walker
     * begins queueing; a call while running does nothing.
     */
    public void start() {
        if (queue.isShutdown()) {
            queue.startup();
            new Thread(dlt.getRunnable()).start();
        }
    }

    /**
     * Returns once every worker thread has been joined; the walker sees the flag at its next loop
     * check.
     */
    public void blockingShutdown() throws InterruptedException {
        queue.shutdown();
    }

    /**
     * Runs the same join on a separate thread so the caller returns at once; an interrupt surfaces
     * as a RuntimeException on that thread.
     */
    public void nonBlockingShutdown() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    queue.shutdown();
                } catch (InterruptedException ex) {
                    throw new RuntimeException("Interrupted shutdown", ex);
                }
            }
        }).start();
    }

    public void addListener(ReplicationListener rl) {
        queue.addListener(rl);
    }

    public void removeListener(ReplicationListener rl) {
        queue.removeListener(rl);
    }

    public DirectoryListThread getDirectoryListThread() {
        return dlt;
    }

    public ReplicationQueue getReplicationQueue() {
        return queue;
    }

    public int getUsedPoolConnections() {
        return queue.getConnectionPool().getUsedConnections();
    }

    public int getFreePoolConnections() {
        return queue.getConnectionPool().getFreeConnections();
    }
}
