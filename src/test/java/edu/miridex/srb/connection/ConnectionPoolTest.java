/*
 * Each test builds its own pool from account(), so the connection counts it asserts start from
 * zero. The tests cover connection reuse and retirement, eight threads contending until shutdown,
 * and a refused connect whose retries are counted in Stats. They also cover shutdown reaching a
 * listener, and resource handout wrapping around a list. Failure is signalled by
 * ConnectionException throughout, both for a refused connect and for a pool that has been shut
 * down.
 */
package edu.miridex.srb.connection;

import edu.miridex.srb.StandInServerTest;
import edu.miridex.srb.util.Stats;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConnectionPoolTest extends StandInServerTest {

    @Test
    public void reusesAFreedConnectionUntilItsMaximumUses() throws Exception {
        ConnectionPool pool = new ConnectionPool(account());
        Set<SRBFileSystem> seen = new HashSet<SRBFileSystem>();
        for (int i = 0; i < 40; i++) {
            SRBFileSystem sfs = pool.getConnection();
            // Only one connection is ever out, because each is freed before the next request.
            assertEquals(1, pool.getUsedConnections());
            seen.add(sfs);
            pool.freeConnection(sfs);
        }
        // the first connection is retired after 30 uses, its successor reused
        assertEquals(2, seen.size());
        // Of 40 requests, the first connection serves 30 and its successor the other 10, so the
        // successor is still idle in the pool at the end.
        assertEquals(1, pool.getFreeConnections());
    }

    @Test
    public void threadsSharingThePoolLoseNoConnectionUpToItsShutdown() throws Exception {
        final ConnectionPool pool = new ConnectionPool(account());
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            threads.add(new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Loops until getConnection throws ConnectionException, which is taken
                            // as the shutdown signal. Any other throwable is recorded as a failure
                            // of the test.
                            pool.freeConnection(pool.getConnection());
                        }
                    } catch (ConnectionException shutDown) {
                    } catch (Throwable ex) {
                        errors.add(ex);
                    }
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        // Lets the eight threads contend for 300 ms before the pool is shut down under them.
        Thread.sleep(300);
        pool.poolShutdown();
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(Collections.emptyList(), errors);
        // After shutdown and join, no connection may be left either in use or idle.
        assertEquals(0, pool.getUsedConnections());
        assertEquals(0, pool.getFreeConnections());
    }

    @Test
    public void failedConnectIsRetriedThenThrown() throws Exception {
        server.stop();
        // getCounter gives -1 for a counter never incremented, so max(0, …) makes that a baseline
        // of zero.
        long failures = Math.max(0, Stats.getStats().getCounter("SRBFileSystem.getConnection.Exception"));
        try {
            new ConnectionPool(account());
            fail("connected where nothing listens");
        } catch (ConnectionException expected) {
        }
        // With nothing listening, the constructor is expected to fail exactly ConnectionPool.retry
        // times, each failure adding one to the counter, before it throws.
        assertEquals(failures + ConnectionPool.retry, Stats.getStats().getCounter("SRBFileSystem.getConnection.Exception"));
    }

    @Test
    public void shutdownClosesThePoolAndTellsItsListeners() throws Exception {
        ConnectionPool pool = new ConnectionPool(account());
        final StringBuilder heard = new StringBuilder();
        pool.addConnectionPoolListener(new DefaultConnectionPoolListener() {
            @Override
            public void poolShutdown() {
                heard.append("shutdown");
            }
        });
        pool.poolShutdown();
        assertEquals("shutdown", heard.toString());
        assertEquals(0, pool.getFreeConnections());
        try {
            // Even given a timeout argument, a shut-down pool is expected to throw rather than
            // wait.
            pool.getConnection(60);
            fail("a shut down pool handed out a connection");
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void resourcesAreHandedOutInTurnElseTheAccountDefault() throws Exception {
        ConnectionPool pool = new ConnectionPool(account());
        // With no resource list set, the account's default resource comes back.
        assertEquals("null", pool.getAccountResource());
        pool.setReourceList("res1", "res2");
        // Three calls over two resources wrap around: res1, res2, then res1 again.
        assertEquals(Arrays.asList("res1", "res2", "res1"),
                Arrays.asList(pool.getAccountResource(), pool.getAccountResource(), pool.getAccountResource()));
    }
}
