/*
 * Each test gets its own SRBServer. The TemporaryFolder rule wraps the @Before and @After methods,
 * so startServer sees a new, empty vault and takes a newly chosen port. stopServer then releases
 * that port before the folder is deleted. The helpers let subclasses connect to that port, put
 * files into the vault or read them back directly, and poll for state set by other threads.
 */
package edu.miridex.srb;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in SRB server on a free port over a temporary vault, with
 * the resources res1 and res2.
 */
public abstract class StandInServerTest {
    @Rule
    public TemporaryFolder vault = new TemporaryFolder();

    protected SRBServer server;

    @Before
    public void startServer() throws IOException {
        server = new SRBServer(0, vault.getRoot(), "res1", "res2");
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    protected SRBAccount account() {
        // The default storage resource is the text "null", which ConnectionPoolTest expects back
        // from getAccountResource when no resource list is set.
        return new SRBAccount("localhost", server.getPort(), "user", "pass", "/", "domain", "null", "zone");
    }

    protected void write(String path, String content) throws IOException {
        File file = new File(vault.getRoot(), path);
        // Paths are relative to the vault, so "src/a/file" is the logical path /src/a/file. Parent
        // folders are made first because Files.write does not create them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(vault.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails after about ten seconds instead of hanging the build.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
