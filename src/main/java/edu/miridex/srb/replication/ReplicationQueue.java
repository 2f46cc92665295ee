/*
 * Holds copy tasks in a bounded blocking queue and runs the worker threads that take them. The
 * walker puts tasks with addWork, blocking when full, and sets finished when done; workers take
 * tasks through getWork. workerEnding removes an ended worker and either replaces it or, once none
 * remain, tells listeners the run finished or stopped and shuts the pool down. The shutdown flag
 * starts true, startup clears it, and shutdown or a pool abort sets it again.
 */
package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.connection.DefaultConnectionPoolListener;
import edu.miridex.srb.util.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ReplicationQueue {

    private static final Logger LOG = Logger.getLogger(ReplicationQueue.class);
        
    public static final String COUNTER_REQUESTS = "AllocateWorkRequests";
    public static final String COUNTER_COMPLETED = "AllocateWorkCompletion";
    
    private long taskTimes = 0;
    private long finishedTasks = 0; 
    private boolean shutdown = true;
    private boolean finished = false;
    private ConnectionPool cp;
    private int maxWorkers;
    private LinkedBlockingQueue<ReplicationTaskBean> lbq;
    /**
     * Worker runnable mapped to its thread; also the lock for worker changes in shutdown,
     * setWorkers and workerEnding.
     */
    private Map<ReplicationThread, Thread> workers = new HashMap<ReplicationThread, Thread>();
    private List<ReplicationListener> listeners = new ArrayList<ReplicationListener>();
    private List<ReplicationCopyListener> copyListeners = new ArrayList<ReplicationCopyListener>();
    
    public ReplicationQueue(int maxSize, int maxWorkers, ConnectionPool cp) {
        this.maxWorkers = maxWorkers;
        this.cp = cp;
        cp.addConnectionPoolListener(new MyConnectionPoolListener());
        lbq = new LinkedBlockingQueue<ReplicationTaskBean>(maxSize);
    }
    
    void addListener(ReplicationListener rl) {
        listeners.add(rl);
    }
    
    void removeListener(ReplicationListener rl) {
        listeners.remove(rl);
    }
    
    public void addCopyListener(ReplicationCopyListener rcl) {
        copyListeners.add(rcl);
    }
    
    public void removeCopyListener(ReplicationCopyListener rcl) {
        copyListeners.remove(rcl);
    }
    
    List<ReplicationCopyListener> listCopyListeners() {
        return copyListeners;
    }
    
    public int getQueuSize() {
        return lbq.size();
    }
    
    public int getWorkerSize() {
        return workers.size();
    }
    
    public int getMaxWorkers() {
        return maxWorkers;
    }
    
    public boolean isFinished() {
        return finished;
    }
    
    void setFinished(boolean finished) {
        this.finished = finished;
    }
    
    public List<ReplicationThread> getWorkerTasks() {
        return new ArrayList<ReplicationThread>(workers.keySet());
    }
    
    /**
     * Refuses to start unless shut down with no leftover workers, then starts maxWorkers threads.
     */
    void startup() {
        if (!shutdown) {
            throw new IllegalStateException("Cannot start running queue");
        }

        if (workers.size() > 0) {
            throw new RuntimeException("Workers in queue!");
        }

        shutdown = false;

        for (int i = 0; i < maxWorkers; i++) {
            ReplicationThread rt = new ReplicationThread(this, cp);
            Thread t = new Thread(rt);
            workers.put(rt, t);
            t.start();
        }
    }

    /**
     * Sets the flag under the workers lock but joins outside it, since workerEnding takes that
     * same lock and holding it during the join would block those calls.
     */
    void shutdown() throws InterruptedException {
        if (shutdown) {
            return;
        }

        // A snapshot, because workerEnding removes entries while threads are being joined.
        Set<Thread> waitThreads = new HashSet<Thread>();
        synchronized (workers) {
            shutdown = true;
            waitThreads.addAll(workers.values());
        }

        for (Thread t : waitThreads) {
            LOG.debug("waiting on thread, status " + t.getState());
            t.join();
        }

        LOG.debug("shutdown finished");
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public void empty() throws IllegalStateException {
        if (shutdown) {
            lbq.clear();
            return;
        }

        throw new IllegalStateException(
                "Queue must be shutdown prior to emptying");
    }

    /**
     * Integer mean, e.g. a total of 1000 over 3 tasks gives 333; 0 before any task finishes.
     */
    public long getAverageTime() {
        if (finishedTasks > 0) {
            return taskTimes / finishedTasks;
        }
        return 0;
    }

    /**
     * Always stores the new maximum but changes threads only while running and when the count
     * differs. Growth starts numWorkers - oldMax threads (5 to 8 starts 3); shrinking cancels
     * oldMax - numWorkers (5 to 3 cancels 2). Zero passes the check.
     */
    public void setWorkers(int numWorkers) {
        int oldMax = maxWorkers;

        if (numWorkers < 0) {
            throw new IllegalArgumentException("numWorkers must be positive: "
                    + numWorkers);
        }

        maxWorkers = numWorkers;

        if (numWorkers == workers.size() || shutdown) {
            return;
        }

        synchronized (workers) {
            if (numWorkers > oldMax) {
                for (int i = 0; i < numWorkers - oldMax; i++) {
                    ReplicationThread rt = new ReplicationThread(this, cp);
                    Thread t = new Thread(rt);
                    workers.put(rt, t);
                    t.start();
                }
                LOG.debug("max: " + numWorkers + " actual: " + workers.size());
            } else {
                // Cancels the first workers in map iteration order; the map itself is left
                // unchanged here.
                int i = 0;
                for (ReplicationThread rt : workers.keySet()) {
                    if (i < oldMax - numWorkers) {
                        i++;
                        rt.cancel();
                    }
                }
            }
        }
    }

    void workerEnding(ReplicationThread worker) {
        synchronized (workers) {
            workers.remove(worker);
            
            // A replacement needs a running queue, fewer workers than the maximum, and work still
            // coming or waiting; e.g. after shrinking from 5 to 3, a cancelled worker leaves 4, so
            // none is started.
            if (!shutdown && workers.size() < maxWorkers && (!finished || lbq.size() > 0)) {
                // create a new worker
                ReplicationThread rt = new ReplicationThread(this, cp);
                Thread t = new Thread(rt);
                workers.put(rt, t);
                t.start();
            }
            
            // The last worker out reports the outcome: finished when the walker is done and the
            // queue is empty, otherwise stopped if shut down; either way the pool is shut down.
            if (finished && lbq.size() == 0 && workers.size() == 0) {
                for (ReplicationListener l : listeners) {
                    l.replicationFinished(this);
                }
                cp.poolShutdown();
            } else if (shutdown && workers.size() == 0) {
                for (ReplicationListener l : listeners) {
                    l.replicationStopped(this);
                } 
                cp.poolShutdown();
            }
        }
    }

    /**
     * Synchronized on the queue, so concurrent completions do not lose counts.
     */
    synchronized void taskFinished(long completionTime) {
        Stats.getStats().incrementCounter(COUNTER_COMPLETED);
        taskTimes += completionTime;
        finishedTasks++;
    }
    
    /**
     * Returns null at once when the walker is done and nothing is left; otherwise polls in
     * one-second slices so shutdown and finished are rechecked, returning null if either ends the
     * wait.
     */
    ReplicationTaskBean getWork() throws InterruptedException {
        ReplicationTaskBean work = null;
        Stats.getStats().incrementCounter(COUNTER_REQUESTS);
        
        // if we are finished, don't grab any new work
        if (finished && lbq.isEmpty()) {
            return null;
        }
        
        while (work == null && !shutdown && !(finished && lbq.isEmpty())){
            work = lbq.poll(1, TimeUnit.SECONDS);
        }
        
        return work;
    }
    
    void addWork(ReplicationTaskBean rtb) throws InterruptedException {
        lbq.put(rtb);
    }

    ConnectionPool getConnectionPool() {
        return cp;
    }
    
    class MyConnectionPoolListener extends DefaultConnectionPoolListener {

        /**
         * Marks the queue shut down so getWork and the walker's loop stop, and tells listeners the
         * run aborted, with no exception attached.
         */
        @Override
        public void poolAborted() {
            shutdown = true;
            for (ReplicationListener rl : listeners) {
                rl.replicationAborted(ReplicationQueue.this, "Connection pool shutting down on too many failures", null);
            }
        }
    }
}
