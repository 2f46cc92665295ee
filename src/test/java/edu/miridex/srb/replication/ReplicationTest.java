/*
 * Runs replications through ReplicationContext against the server and judges them by the files
 * left in the vault and by what a Recorder hears. The Recorder listens on the context, its
 * DirectoryListThread and its ReplicationQueue. run() starts a context and waits up to 20 seconds
 * for it to end as finished, stopped or aborted. A closed gate can hold the list thread inside
 * foundFile, so a test can act while a file is pending. Some tests drive ReplicationQueue and
 * ConnectionPool directly. Stats counters are compared against baselines read before a run, so
 * counts left by earlier tests do not matter.
 */
package edu.miridex.srb.replication;

import edu.miridex.srb.StandInServerTest;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.connection.DefaultConnectionPoolListener;
import edu.miridex.srb.util.Stats;
import edu.sdsc.grid.io.MetaDataCondition;
import edu.sdsc.grid.io.MetaDataSet;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReplicationTest extends StandInServerTest {

    @Test
    public void replicatesTreeOverResourcesInTurnAndReportsWhatItFinds() throws Exception {
        // The vault covers each case: a file absent from dst, one whose content differs, one
        // already equal, a replica with no original, and a collection with no original.
        write("src/missing", "new");
        write("src/a/changed", "changed");
        write("src/a/b/equal", "same");
        write("dst/a/changed", "old");
        write("dst/a/b/equal", "same");
        write("dst/a/extra", "no original");
        write("dst/z/lonely", "no original collection");

        // Two resources are given, so copies are expected to go to them in turn.
        ReplicationContext context = ReplicationContext.createReplicationContext(
                account(), "/src", "/dst", "res1", "res2");
        Recorder recorder = run(context);

        assertEquals("finished", recorder.end);
        assertEquals("same", read("dst/a/b/equal"));
        assertEquals("changed", read("dst/a/changed"));
        assertEquals("new", read("dst/missing"));
        // heard() sorts its result, so these lists check which events came, not the order they
        // came in.
        assertEquals(Arrays.asList("copyStart /src/a/changed", "copyStart /src/missing"), recorder.heard("copyStart"));
        assertEquals(Arrays.asList("copyFinish /src/a/changed", "copyFinish /src/missing"), recorder.heard("copyFinish"));
        assertEquals(Arrays.asList("existing /src/a/b/equal /dst/a/b/equal"), recorder.heard("existing"));
        assertEquals(Arrays.asList("extra /dst/a/extra", "extra /dst/z/lonely"), recorder.heard("extra"));
        // The collection z exists only under /dst, yet it is expected to be reported by its source
        // path /src/z.
        assertEquals(Arrays.asList("directory /src/a", "directory /src/a/b", "directory /src/z"), recorder.heard("directory"));
        // Three files exist under src, and each is reported once whether it was copied or already
        // equal.
        assertEquals(3, recorder.heard("file").size());
        assertTrue(context.getReplicationQueue().isFinished());
        assertEquals(3, context.getDirectoryListThread().getTotalFilesSeen());
        assertEquals(DirectoryListThread.Status.FINISHED, context.getDirectoryListThread().getStatus());

        // the copies went to the resources in the order the list thread queued them
        SRBFileSystem sfs = new SRBFileSystem(account());
        // /src/missing sits at the top of the tree and was queued before /src/a/changed. It
        // therefore took res1, and the next copy took res2.
        assertEquals("res1", resourceOf(sfs, "/dst", "missing"));
        assertEquals("res2", resourceOf(sfs, "/dst/a", "changed"));
        sfs.close();

        // a second run copies nothing
        recorder = run(ReplicationContext.createReplicationContext(account(), "/src", "/dst", "res1", "res2"));
        // The first run left every replica equal, so the second starts no copy and reports all
        // three files as existing.
        assertEquals("finished", recorder.end);
        assertEquals(0, recorder.heard("copyStart").size());
        assertEquals(3, recorder.heard("existing").size());
    }

    @Test
    public void copyFailureIsFatalOnTheLastTry() throws Exception {
        write("src/file", "content");
        // The only resource named is unknown to the server, so every copy attempt comes back as an
        // IOException.
        Recorder recorder = run(ReplicationContext.createReplicationContext(account(), "/src", "/dst", "unknown"));

        assertEquals("finished", recorder.end);
        // Five attempts are expected. The first four are reported as not fatal and the fifth, the
        // last try, as fatal, yet the run still ends as finished.
        assertEquals(Arrays.asList("copyException /src/file false", "copyException /src/file false",
                "copyException /src/file false", "copyException /src/file false", "copyException /src/file true"),
                recorder.heard("copyException"));
        assertEquals(0, recorder.heard("copyFinish").size());
    }

    @Test
    public void blockingShutdownStopsTheRunAndEmptyDropsWhatWasQueued() throws Exception {
        write("src/file", "content");
        ReplicationContext context = ReplicationContext.createReplicationContext(account(), "/src", "/dst");
        Recorder recorder = new Recorder(context);
        // A closed gate makes foundFile block, holding the list thread on the first file until the
        // test counts the gate down.
        recorder.gate = new CountDownLatch(1);
        context.start();
        ReplicationQueue queue = context.getReplicationQueue();
        try {
            // empty() is expected to refuse while the queue is running.
            queue.empty();
            fail("a running queue was emptied");
        } catch (IllegalStateException expected) {
        }

        // The event is added before foundFile blocks, so one "file" event means the list thread is
        // held on that file.
        waitFor(() -> recorder.heard("file").size() == 1);
        // Shutdown completes while the list thread is still held, so the end heard is "stopped"
        // and no worker is left.
        context.blockingShutdown();
        assertEquals("stopped", recorder.end);
        assertTrue(queue.isShutdown());
        assertEquals(0, queue.getWorkerSize());

        // the list thread queues the file it was holding, then stops
        recorder.gate.countDown();
        // No worker remains to take the entry, so once the released thread has queued it the size
        // settles at 1.
        waitFor(() -> queue.getQueuSize() == 1);
        // Now that the queue is shut down, empty() is allowed and drops that entry.
        queue.empty();
        assertEquals(0, queue.getQueuSize());
    }

    @Test
    public void setWorkersGrowsAndShrinksARunningQueue() throws Exception {
        // The second argument is the initial worker count, as the next assertion shows.
        ReplicationQueue queue = new ReplicationQueue(10, 2, new ConnectionPool(account()));
        queue.startup();
        assertEquals(2, queue.getWorkerSize());

        queue.setWorkers(4);
        // Growth is checked through getWorkerTasks at once, with no waiting.
        assertEquals(4, queue.getWorkerTasks().size());

        queue.setWorkers(1);
        // Shrinking is waited for, since workers beyond the new count are not expected to stop at
        // once.
        waitFor(() -> queue.getWorkerSize() == 1);
        queue.shutdown();
        assertEquals(0, queue.getWorkerSize());
    }

    @Test
    public void poolPastItsBrokenThresholdAbortsTheReplication() throws Exception {
        ConnectionPool pool = new ConnectionPool(account());
        // With threshold 2, the assertions below expect two broken connections in a row to be
        // tolerated and a third to abort the pool.
        pool.setBrokenThreshold(2);
        final List<String> poolHeard = Collections.synchronizedList(new ArrayList<String>());
        pool.addConnectionPoolListener(new DefaultConnectionPoolListener() {
            @Override
            public void poolAborted() {
                poolHeard.add("aborted");
            }
        });
        // With no workers and no startup, the queue is only wired to the pool, so its shutdown at
        // the end is attributed to the pool's abort.
        ReplicationQueue queue = new ReplicationQueue(10, 0, pool);
        // A null context attaches the Recorder to nothing, so here it hears only what the queue
        // reports as a ReplicationListener.
        Recorder recorder = new Recorder(null);
        queue.addListener(recorder);

        pool.brokenConnection(pool.getConnection());
        pool.brokenConnection(pool.getConnection());
        // a connection that works again clears the count
        pool.freeConnection(pool.getConnection());
        pool.brokenConnection(pool.getConnection());
        pool.brokenConnection(pool.getConnection());
        // Two broken connections after the reset stay within the threshold, so the pool is still
        // open.
        assertFalse(pool.isShutdown());

        // The third broken connection in a row passes the threshold of 2.
        pool.brokenConnection(pool.getConnection());
        assertTrue(pool.isShutdown());
        assertEquals(Arrays.asList("aborted"), poolHeard);
        // The queue is expected to hear the pool's abort and report it as replicationAborted.
        assertEquals("aborted", recorder.end);
        assertTrue(queue.isShutdown());
        try {
            pool.getConnection();
            fail("an aborted pool handed out a connection");
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void statsCountWhatThePoolTheListThreadAndTheQueueDo() throws Exception {
        write("src/one", "1");
        write("src/a/two", "2");
        write("dst/a/two", "2");
        // Any name never incremented reads as -1 rather than 0.
        assertEquals(-1, Stats.getStats().getCounter("never counted"));
        long connections = count(ConnectionPool.COUNTER_CONNECTIONS);
        long requests = count(ConnectionPool.COUNTER_CONNECTREQUESTS);
        long files = count(DirectoryListThread.COUNTER_TOTALFILES);
        long duplicates = count(DirectoryListThread.COUNTER_TOTALDUPLICATEFILES);
        long directories = count(DirectoryListThread.COUNTER_TOTALDIRECTORIES);
        long completed = count(ReplicationQueue.COUNTER_COMPLETED);

        assertEquals("finished", run(ReplicationContext.createReplicationContext(account(), "/src", "/dst")).end);
        assertTrue(count(ConnectionPool.COUNTER_CONNECTIONS) > connections);
        assertTrue(count(ConnectionPool.COUNTER_CONNECTREQUESTS) > requests);
        // The two files are src/one and src/a/two. Only a/two matches an equal replica, so
        // duplicates rise by 1 and completed copies by 1.
        assertEquals(files + 2, count(DirectoryListThread.COUNTER_TOTALFILES));
        assertEquals(duplicates + 1, count(DirectoryListThread.COUNTER_TOTALDUPLICATEFILES));
        assertEquals(directories + 2, count(DirectoryListThread.COUNTER_TOTALDIRECTORIES));
        assertEquals(completed + 1, count(ReplicationQueue.COUNTER_COMPLETED));
        // getCounters is expected to hold the same value that getCounter returns for the same
        // name.
        assertEquals(count(DirectoryListThread.COUNTER_TOTALFILES),
                (long) Stats.getStats().getCounters().get(DirectoryListThread.COUNTER_TOTALFILES));
    }

    @Test
    public void statsPrintWhileAnotherThreadAddsCounters() throws Exception {
        // Adds 2000 new counter names while the main thread prints in a loop. The test passes as
        // long as no printStats call throws while the map grows.
        Thread counting = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 2000; i++) {
                    Stats.getStats().incrementCounter("added while printing " + i);
                }
            }
        };
        PrintStream out = System.out;
        // Printed output goes to a discarded buffer and is restored in finally, even if printStats
        // throws.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            counting.start();
            while (counting.isAlive()) {
                Stats.getStats().printStats();
            }
        } finally {
            System.setOut(out);
        }
    }

    private static long count(String counter) {
        // Turns the -1 of a never-incremented counter into 0, so a baseline plus the expected
        // increase matches the later reading.
        return Math.max(0, Stats.getStats().getCounter(counter));
    }

    private static Object resourceOf(SRBFileSystem sfs, String dir, String name) throws IOException {
        // Both conditions use operator 0, equality, so the rows are the files with that directory
        // and name. The first row's resource is taken.
        MetaDataCondition[] conditions = { MetaDataSet.newCondition("directory name", 0, dir),
                MetaDataSet.newCondition("file name", 0, name) };
        return sfs.query(conditions, MetaDataSet.newSelection(new String[] { "Resource Name" }))[0]
                .getValue("Resource Name");
    }

    private static Recorder run(ReplicationContext context) throws InterruptedException {
        Recorder recorder = new Recorder(context);
        context.start();
        // A run that never ends fails here after 20 seconds instead of hanging.
        assertTrue("no end heard", recorder.done.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    /** Records what the listeners of a replication hear. */
    static class Recorder implements DirectoryListListener, ReplicationCopyListener, ReplicationListener {
        /**
         * Listeners are called from the list thread and from worker threads, so events is a
         * synchronized list and heard() locks it while iterating.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Open by default (count 0), so foundFile returns at once unless a test replaces the gate
         * before starting.
         */
        CountDownLatch gate = new CountDownLatch(0);
        /**
         * Written on the thread that ends the run and read by tests that do not wait on done, such
         * as right after blockingShutdown.
         */
        volatile String end;

        Recorder(ReplicationContext context) {
            // null when the Recorder only listens to a queue that the test wires up itself.
            if (context != null) {
                context.addListener(this);
                context.getDirectoryListThread().addDirectoryListListener(this);
                context.getReplicationQueue().addCopyListener(this);
            }
        }

        List<String> heard(String kind) {
            List<String> found = new ArrayList<String>();
            synchronized (events) {
                for (String event : events) {
                    // The trailing space makes the kind match a whole first word of the event.
                    if (event.startsWith(kind + " ")) {
                        found.add(event);
                    }
                }
            }
            Collections.sort(found);
            return found;
        }

        public void foundDirectory(String file) {
            events.add("directory " + file);
        }

        public void foundFile(String file) {
            events.add("file " + file);
            try {
                // Blocks the calling list thread while the gate is closed. An interrupt becomes a
                // RuntimeException on that thread.
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public void existingReplica(String origFile, String replicaFile) {
            events.add("existing " + origFile + " " + replicaFile);
        }

        public void extraReplica(String file) {
            events.add("extra " + file);
        }

        public void directoryListException(String dir, boolean isFatal, Exception e) {
            events.add("listException " + dir + " " + isFatal);
        }

        public void replicaCopyStart(String file) {
            events.add("copyStart " + file);
        }

        public void replicaCopyFinish(String file) {
            events.add("copyFinish " + file);
        }

        public void replicaCopyException(String file, boolean isFatal, Exception ex) {
            events.add("copyException " + file + " " + isFatal);
        }

        public void replicationAborted(ReplicationQueue queue, String reason, Exception ex) {
            ended("aborted");
        }

        public void replicationFinished(ReplicationQueue queue) {
            ended("finished");
        }

        public void replicationStopped(ReplicationQueue queue) {
            ended("stopped");
        }

        private void ended(String how) {
            // end is set before countDown, so a test woken by done sees it.
            end = how;
            done.countDown();
        }
    }
}
