/*
 * Example: replicates the collection SOURCE into DESTINATION on the SRB named
 * by a properties file, spreading the copies over the RESOURCEs given.
 *
 * java -cp "target/classes:$(cat target/cp.txt)" example/Replicate.java PROPERTIES SOURCE DESTINATION [RESOURCE...]
 */
import edu.miridex.srb.connection.ConnectionFactoryConstants;
import edu.miridex.srb.connection.SimpleConnectionFactory;
import edu.miridex.srb.replication.DirectoryListListener;
import edu.miridex.srb.replication.ReplicationContext;
import edu.miridex.srb.replication.ReplicationCopyListener;
import edu.miridex.srb.replication.ReplicationListener;
import edu.miridex.srb.replication.ReplicationQueue;
import edu.miridex.srb.util.SrbUtil;
import edu.miridex.srb.util.Stats;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Replicate {

    public static void main(String[] args) throws Exception {
        // Three arguments are required: the properties path, the source and the destination; any
        // arguments after the third become the resource list, and fewer than three exits with
        // status 2.
        if (args.length < 3) {
            System.err.println("Usage: Replicate PROPERTIES SOURCE DESTINATION [RESOURCE...]");
            System.exit(2);
        }
        // BasicConfigurator attaches a console appender to the root logger, and the WARN level
        // then hides debug and info logging, so the output is mostly the Printer lines plus
        // warnings and errors.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Properties props = new Properties();
        // try-with-resources closes the file even when load throws on a malformed file.
        try (FileInputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        String source = args[1];

        SimpleConnectionFactory factory = new SimpleConnectionFactory();
        factory.setConnectionParameters(props);
        // This connection serves only the resource list and the file count printed below, and it
        // is closed before replication begins; the replication context is built from the account
        // created next.
        SRBFileSystem sfs = factory.getCurrentFileSystem(source);
        System.out.println("Resources: " + Arrays.toString(SrbUtil.getResourceList(sfs)));
        System.out.println("Files under " + source + ": " + SrbUtil.getFileCount(new SRBFile(sfs, source)));
        sfs.close();

        // The account comes from the same properties: port, home and resource fall back to
        // defaults when absent, while the other keys may come back null; a non-numeric port makes
        // Integer.parseInt throw NumberFormatException.
        SRBAccount account = new SRBAccount(
                props.getProperty(ConnectionFactoryConstants.PARAM_MCAT),
                Integer.parseInt(props.getProperty(ConnectionFactoryConstants.PARAM_PORT,
                        String.valueOf(ConnectionFactoryConstants.DEFAULT_PORT))),
                props.getProperty(ConnectionFactoryConstants.PARAM_USER),
                props.getProperty(ConnectionFactoryConstants.PARAM_PASS),
                props.getProperty(ConnectionFactoryConstants.PARAM_HOME, ConnectionFactoryConstants.DEFAULT_HOME),
                props.getProperty(ConnectionFactoryConstants.PARAM_DOMAIN),
                props.getProperty(ConnectionFactoryConstants.PARAM_RESOURCE, ConnectionFactoryConstants.DEFAULT_RESOURCE),
                props.getProperty(ConnectionFactoryConstants.PARAM_ZONE));
        // copyOfRange takes the arguments after the third, e.g. five arguments give two resources,
        // and exactly three arguments give an empty array.
        ReplicationContext context = ReplicationContext.createReplicationContext(
                account, source, args[2], Arrays.copyOfRange(args, 3, args.length));
        // One Printer receives events from the context, the directory lister and the copy queue,
        // and it is registered with all three before start().
        Printer printer = new Printer();
        context.addListener(printer);
        context.getDirectoryListThread().addDirectoryListListener(printer);
        context.getReplicationQueue().addCopyListener(printer);
        context.start();
        // This blocks main until the first of replicationFinished, replicationAborted or
        // replicationStopped counts the latch down.
        printer.done.await();
        // The statistics are printed only after the latch opens, so they include every copy
        // counted up to the end.
        Stats.getStats().printStats();
    }

    /**
     * Prints every replication event as a fixed-width label followed by a path, and opens its
     * latch on any end event.
     */
    static class Printer implements DirectoryListListener, ReplicationCopyListener, ReplicationListener {
        /**
         * With a count of one, the first end event releases main, and later countDown calls have
         * no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void foundDirectory(String file) {
            System.out.println("directory  " + file);
        }

        public void foundFile(String file) {
            System.out.println("file       " + file);
        }

        public void existingReplica(String origFile, String replicaFile) {
            System.out.println("existing   " + replicaFile);
        }

        public void extraReplica(String file) {
            System.out.println("extra      " + file);
        }

        /**
         * A fatal error is marked with "(fatal)" before the exception text.
         */
        public void directoryListException(String dir, boolean isFatal, Exception e) {
            System.out.println("list error " + dir + (isFatal ? " (fatal): " : ": ") + e);
        }

        public void replicaCopyStart(String file) {
            System.out.println("copying    " + file);
        }

        public void replicaCopyFinish(String file) {
            System.out.println("copied     " + file);
        }

        public void replicaCopyException(String file, boolean isFatal, Exception ex) {
            System.out.println("copy error " + file + (isFatal ? " (fatal): " : ": ") + ex);
        }

        /**
         * Only the reason is printed; the exception passed in is not shown.
         */
        public void replicationAborted(ReplicationQueue queue, String reason, Exception ex) {
            System.out.println("aborted: " + reason);
            done.countDown();
        }

        public void replicationFinished(ReplicationQueue queue) {
            System.out.println("finished");
            done.countDown();
        }

        public void replicationStopped(ReplicationQueue queue) {
            System.out.println("stopped");
            done.countDown();
        }
    }
}
