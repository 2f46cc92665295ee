/*
 * Runs one worker that takes tasks from a ReplicationQueue, copies each source file to its
 * destination and resource over a pooled SRB connection, and reports the elapsed time back to the
 * queue. Copy listeners on the queue hear the start of a copy, its finish and each failed attempt.
 * cancel() may be called from another thread; under the object lock it sets a flag and interrupts
 * the worker only while that worker is blocked in getWork. The loop ends on cancel, queue
 * shutdown, a null task or an exception, and workerEnding is called in every case.
 */
package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.util.Stats;
import edu.miridex.srb.util.Timer;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Worker of a ReplicationQueue: copies the queued files until the queue has
 * no more work, is shut down, or this worker is cancelled.
 */
public class ReplicationThread implements Runnable {

    private static final Logger LOG = Logger.getLogger(ReplicationThread.class);

    private ReplicationQueue workQueue;
    private ConnectionPool connectionPool;
    private boolean cancelled = false;
    private Thread waitingThread;
    /**
     * Attempts per file; only the fifth failure (i == 4) is reported as fatal.
     */
    private int retry = 5;

    ReplicationThread(ReplicationQueue workQueue, ConnectionPool connectionPool) {
        this.workQueue = workQueue;
        this.connectionPool = connectionPool;
    }

    /**
     * Ends this worker once its current copy is done; a wait for work is cut short.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (waitingThread != null) {
            waitingThread.interrupt();
        }
    }

    /**
     * Called with true before getWork and with false after it returns; the result is false once
     * cancel has run.
     */
    private synchronized boolean waitingForWork(boolean waiting) {
        waitingThread = waiting ? Thread.currentThread() : null;
        if (!waiting) {
            // a cancel that came after the wait must not break the copy
            Thread.interrupted();
        }
        return !cancelled;
    }

    public void run() {
        Timer timer = new Timer();
        try {
            while (waitingForWork(true) && !workQueue.isShutdown()) {
                ReplicationTaskBean task = workQueue.getWork();
                waitingForWork(false);
                // A null task means the queue has no more work for this worker.
                if (task == null) {
                    break;
                }
                timer.start();
                copy(task);
                timer.stop();
                // The elapsed milliseconds cover all attempts for the task, including failed ones.
                workQueue.taskFinished(timer.getElapsedTime());
            }
        } catch (InterruptedException e) {
            LOG.debug("replication thread cancelled");
        } catch (Exception e) {
            LOG.error("uncaught exception on replication thread", e);
        } finally {
            workQueue.workerEnding(this);
        }
    }

    private void copy(ReplicationTaskBean task) throws InterruptedException {
        String file = task.getSourceFile();
        for (ReplicationCopyListener rcl : workQueue.listCopyListeners()) {
            rcl.replicaCopyStart(file);
        }

        // A success sets i to retry to leave the loop, and a pool shutdown stops further attempts.
        // For example, two failures then a success give two non-fatal exception callbacks and one
        // finish.
        for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
            SRBFileSystem sfs = connectionPool.getConnection(60);
            try {
                SRBFile destination = new SRBFile(sfs, task.getDestinationFile());
                new SRBFile(sfs, file).copyTo(destination, task.getDestinationResource());
                connectionPool.freeConnection(sfs);
                i = retry;
                for (ReplicationCopyListener rcl : workQueue.listCopyListeners()) {
                    rcl.replicaCopyFinish(file);
                }
            } catch (IOException ex) {
                // A connection that failed goes to brokenConnection instead of being freed back to
                // the pool.
                connectionPool.brokenConnection(sfs);
                Stats.getStats().incrementCounter("ReplicationThread.copy.IOException");
                LOG.error("Error copying " + file + " to " + task.getDestinationFile(), ex);

                // check to see if this is fatal
                boolean isFatal = i == retry-1;
                for (ReplicationCopyListener rcl : workQueue.listCopyListeners()) {
                    rcl.replicaCopyException(file, isFatal, ex);
                }
            }
        }
    }
}
