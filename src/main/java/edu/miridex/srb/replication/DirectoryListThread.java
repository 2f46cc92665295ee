/*
 * Walks a master directory tree depth first, compares it with the mirrored tree under a
 * destination, and turns each master file with no matching checksum at the destination into a copy
 * task on the shared queue. The runnable pops one directory at a time, lists its subdirectories on
 * both sides, then lists files with checksums on each side and passes both maps to
 * addFilesToQueue. Directories found only on the replica side are walked recursively so their
 * files are reported as extra replicas. Each remote call borrows a pool connection, returning it
 * on success or reporting it broken on IOException.
 */
package edu.miridex.srb.replication;

import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.util.SrbUtil;
import edu.miridex.srb.util.Stats;
import edu.miridex.srb.util.StringUtil;
import edu.miridex.srb.util.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public class DirectoryListThread {

    private static final Logger LOG = Logger.getLogger(DirectoryListThread.class);
    
    public static final String COUNTER_TOTALFILES = "TotalFiles";
    public static final String COUNTER_TOTALDUPLICATEFILES = "TotalDuplicateFiles";
    public static final String COUNTER_TOTALDIRECTORIES = "TotalDirectories";
    
    private ReplicationQueue workQueue;
    private ConnectionPool connectionPool;
    private String originalBase;
    private String originalDestination;
    private String workingDirectory;
    /**
     * Pending master directories, used as a stack so the walk is depth first. The constructor
     * seeds it with originalBase, and each listed subdirectory is pushed as it is found.
     */
    private Stack<String> directoriesToProcess = new Stack<String>();
    /**
     * Read by other threads through getStatus. BLOCKED covers the wait in addWork while the queue
     * is full, FINISHED means the walk ended without a queue shutdown, and STOPPED covers both the
     * state before run and an end by shutdown.
     */
    private Status status = Status.STOPPED;
    private MyRunnable runnable = new MyRunnable();
    private List<DirectoryListListener> listeners = new ArrayList<DirectoryListListener>();
    /**
     * Running count of master files listed, summed over every directory whose file listing
     * succeeded.
     */
    private long totalFilesSeen = 0;
    /**
     * Attempts per remote operation; in the listing loops the attempt with index retry-1 (the
     * fifth, with the default 5) is reported to listeners as fatal.
     */
    private int retry = 5;
    
    /**
     * The base directory is pushed as the first item to walk and counted in TotalDirectories here,
     * so that counter includes the root.
     */
    DirectoryListThread(ReplicationQueue workQueue, String originalBase, String originalDestination) {
        this.workQueue = workQueue;
        this.originalBase = originalBase;
        this.originalDestination = originalDestination;
        this.connectionPool = workQueue.getConnectionPool();
        directoriesToProcess.push(originalBase);
        Stats.getStats().incrementCounter(COUNTER_TOTALDIRECTORIES);
    }
    
    public String getWorkingDirectory() {
        return workingDirectory;
    }
    
    public Status getStatus() {
        return status;
    }
    
    public void addDirectoryListListener(DirectoryListListener dll) {
        listeners.add(dll);
    }
    
    public void removeDirectoryListListener(DirectoryListListener dll) {
        listeners.remove(dll);
    }
    
    public long getTotalFilesSeen() {
        return totalFilesSeen;
    }
    
    Runnable getRunnable() {
        return runnable;
    }
    
    /**
     * The body of the walk, which ReplicationContext.start runs on its own thread.
     */
    class MyRunnable implements Runnable {

        /**
         * Makes the walk one-shot: a later call to run returns at once, even when a stopped walk
         * left directories on the stack.
         */
        private boolean hasRun = false;
        
        public void run() {
            Timer timer = new Timer();
            Timer totalTimer = new Timer();
            long dirListTime = 0, masterListTime=0, replicaListTime=0;
            SRBFileSystem sfs = null;
            
            if (hasRun) {
                return;
            }
            hasRun = true;
      
            LOG.debug("Starting directory list thread: " + originalBase);
            try {
                // Each pass handles one directory; a queue shutdown ends the loop at the next
                // check and leaves the rest of the stack unvisited.
                while(!workQueue.isShutdown() && !directoriesToProcess.empty() ) {
                    status = Status.RUNNING;
                    workingDirectory = directoriesToProcess.pop();
                    // Maps the master directory onto the destination tree by swapping the base
                    // prefix, e.g. originalBase /a/b, workingDirectory /a/b/c and
                    // originalDestination /x give relPath /c and newDir /x/c.
                    String relPath = workingDirectory.substring(originalBase.length());
                    String newDir = originalDestination + relPath;
                    
                    LOG.debug("Popping directory: " + workingDirectory);
                    
                    // list all directories in the directory on the master copy
                    totalTimer.start();
                    // If every attempt fails, the walk still goes on to the file listings for this
                    // directory.
                    for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
                        sfs = connectionPool.getConnection(60);
                        try {
                            timer.start();
                            List<String> dirList = SrbUtil.listDirectoriesInDirectory(sfs, workingDirectory);
                            List<String> replicaDirectoryList = SrbUtil.listDirectoriesInDirectory(sfs, newDir);
                            // The connection goes back before the listener callbacks and the
                            // replica-only walk below, which takes connections of its own.
                            connectionPool.freeConnection(sfs);
                            sfs = null;
                            timer.stop();
                            dirListTime = timer.getElapsedTime();
                            for (String dir: dirList) {
                                // Listed paths are treated as full paths that begin with
                                // originalBase, so cutting off its length leaves the relative part
                                // used to name the replica equivalent.
                                String relativeDirPath = dir.substring(originalBase.length());
                                String replicaDirEquivalent = originalDestination + relativeDirPath;
                                directoriesToProcess.push(dir);
                                for (DirectoryListListener dll : listeners) {
                                    dll.foundDirectory(dir);
                                }
                                Stats.getStats().incrementCounter(COUNTER_TOTALDIRECTORIES);
                                // Crossing off each matched replica directory leaves in
                                // replicaDirectoryList only those with no master counterpart.
                                replicaDirectoryList.remove(replicaDirEquivalent);
                            }
                            // Setting i to retry ends the retry loop after a success.
                            i = retry;
                            // notify listeners on stale replica directories
                            for (String replicaOnlyDir: replicaDirectoryList) {
                            	// An InterruptedException from the pool here escapes to the outer
                            	// catch and ends the whole walk.
                            	notifyOnReplicaOnlyDirectory(replicaOnlyDir);
                            }
                        } catch (IOException ex) {
                            // The connection is handed back as broken rather than freed, and sfs
                            // is cleared so it is not reused.
                            connectionPool.brokenConnection(sfs);
                            sfs = null;
                            Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
                            LOG.error("Exception listing directory " + workingDirectory, ex);
                            timer.stop();
                            dirListTime = timer.getElapsedTime();
                            
                            // check to see if this is fatal
                            boolean isFatal = i == retry-1;
                            for (DirectoryListListener dll : listeners) {
                                dll.directoryListException(workingDirectory, isFatal, ex);
                            }
                        }
                   }
                    
                   // These stay null when every attempt fails, in which case addFilesToQueue skips
                   // this directory entirely.
                   Map<String, String> fileList = null;
                   Map<String, String> destFileList = null;
                    
                    // list all files in the directory and checksums on the master copy
                   for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
                        sfs = connectionPool.getConnection(60);
                        try {   
                            timer.start();
                            fileList = SrbUtil.listFilesAndChecksumsInDirectory(sfs, workingDirectory);
                            connectionPool.freeConnection(sfs);
                            sfs = null;
                            timer.stop();
                            masterListTime = timer.getElapsedTime();
                            if (fileList != null) {
						       totalFilesSeen += fileList.keySet().size();
                            }
                            i = retry;
                        } catch (IOException ioe) {
                            connectionPool.brokenConnection(sfs);
                            sfs = null;
                            timer.stop();
                            masterListTime = timer.getElapsedTime();
                            Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
                            LOG.error("Error listing files and cheksums in directory " + workingDirectory, ioe);
                            
                            // check to see if this is fatal
                            boolean isFatal = i == retry-1;
                            for (DirectoryListListener dll : listeners) {
                                dll.directoryListException(workingDirectory, isFatal, ioe);
                            }
                        }
                    }
                    
                    // list all files in the directory and checksums on the replicate destination
                    for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
                        sfs = connectionPool.getConnection(60);
                        try {
                            timer.start();
                            destFileList = SrbUtil.listFilesAndChecksumsInDirectory(sfs, newDir);
                            connectionPool.freeConnection(sfs);
                            sfs = null;
                            timer.stop();
                            replicaListTime = timer.getElapsedTime();
                            i = retry;
                        } catch (IOException ex) {
                            connectionPool.brokenConnection(sfs);
                            sfs = null;
                            timer.stop();
                            replicaListTime = timer.getElapsedTime();
                            Stats.getStats().incrementCounter("DirectoryListThread.run.IOException");
                            LOG.error("Error listing files and cheksums in directory " + workingDirectory, ex);
                           
                            // check to see if this is fatal
                            boolean isFatal = i == retry-1;
                            for (DirectoryListListener dll : listeners) {
                                dll.directoryListException(newDir, isFatal, ex);
                            }
                        }
                    }
                    totalTimer.stop();
                    LOG.debug("Total Time: " + totalTimer.getElapsedTime() 
                            + "Directory List time: " + dirListTime 
                            + " Master File List Time: " + masterListTime 
                            + " Replica File List Time: " + replicaListTime);
                    
                    // Runs on the walk thread and can block in addWork while the queue is full.
                    addFilesToQueue(fileList, destFileList, newDir);
                }
            } catch (Exception e) {
                LOG.error("uncaught exception on list thread", e);
            } finally {
                // When the walk ends on its own or by an error, the queue is told no more work is
                // coming so it can finish once drained; under shutdown the finished flag is left
                // unset.
                if (!workQueue.isShutdown()) {
                    workQueue.setFinished(true);
                    status = Status.FINISHED;
                } else {
                    status = Status.STOPPED;
                }
                LOG.debug("finishing directory list thread, shutdown status: " + workQueue.isShutdown());
            }
        }
    }
    
    /**
     * Reports a replica directory with no master counterpart. Listeners first get foundDirectory
     * with the mapped master path, then each file below it, at any depth, is reported through
     * extraReplica.
     */
    private void notifyOnReplicaOnlyDirectory(String replicaDir) throws InterruptedException {
    	SRBFileSystem sfs = connectionPool.getConnection(60);
    	// Reverses the prefix mapping, e.g. replicaDir /x/c/old with originalDestination /x and
    	// originalBase /a/b gives /a/b/c/old.
    	String masterDirectory = originalBase + replicaDir.substring(originalDestination.length());
    	LOG.debug("Processing replica-only directory: " + replicaDir + " master: " + masterDirectory);
    	
    	// notify listeners of directory discovery
    	for (DirectoryListListener dll : listeners) {
            dll.foundDirectory(masterDirectory);
        }
    	try {
    		
    		for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
    			try {
    				// a broken connection from the previous attempt was dropped
    				if (sfs == null) {
    					sfs = connectionPool.getConnection(60);
    				}
    				List<String> childDirs = SrbUtil.listDirectoriesInDirectory(sfs, replicaDir);
    				List<String> childFiles = SrbUtil.listFilesInDirectory(sfs, replicaDir);
    				// Freed before recursing, so a nested call, which takes its own connection at
    				// its start, does not stack on a connection held here.
    				connectionPool.freeConnection(sfs);
    				sfs = null;
    				i = retry;
    				
    				// notify listeners on child directories
    				for (String d : childDirs) {
    					notifyOnReplicaOnlyDirectory(d);
    				}
    				
    				// notify listeners on child files
    				for (String f : childFiles) {
    					for (DirectoryListListener dll : listeners) {
    						// Listed files are treated as names relative to replicaDir and joined
    						// to it with the SRB path separator.
    						dll.extraReplica(replicaDir + SRBFile.PATH_SEPARATOR + f);
    					}
    				}
    			} catch (IOException ioe) {
    				connectionPool.brokenConnection(sfs);
    				sfs = null;
    				boolean isFatal = i == retry-1;
    				for (DirectoryListListener dll : listeners) {
    					dll.directoryListException(replicaDir, isFatal, ioe);
    				}
    			}
    		}
    		
    	} finally {
    		// Returns a connection still held when the loop never ran, such as when the pool was
    		// already shut down.
    		if (sfs != null) {
    			connectionPool.freeConnection(sfs);
    		}
    	}
    }
    
    /**
     * Does nothing if either listing failed. Otherwise queues a copy for each master file whose
     * checksum has no equal at the destination, then reports destination-only files as extra
     * replicas.
     */
    private void addFilesToQueue(Map<String, String> fileList, Map<String, String> destFileList, String newDir) {
        if (fileList == null || destFileList == null) {
            return;
        }
        
        try {
            
            for (String file : fileList.keySet()) {
                String origFile = workingDirectory + SRBFile.PATH_SEPARATOR + file;
                String newFile = newDir + SRBFile.PATH_SEPARATOR + file;
                Stats.getStats().incrementCounter(COUNTER_TOTALFILES);
                
                for (DirectoryListListener dll : listeners) {
                    dll.foundFile(origFile);
                }
                
                // An empty checksum or the values 0 or -1 count as absent, so one is computed on
                // the file; the result is null when no attempt yields one.
                if (StringUtil.isEmpty(fileList.get(file)) || fileList.get(file).equals("0") || fileList.get(file).equals("-1")) {
                    fileList.put(file, doCheckSum(origFile));
                }
        
                // Only destination files that exist are rechecked; for a missing one the lookup
                // stays null, never equals the master checksum, and so the file is queued.
                if (destFileList.containsKey(file) && (StringUtil.isEmpty(destFileList.get(file)) || destFileList.get(file).equals("0") || destFileList.get(file).equals("-1"))) {
                    destFileList.put(file, doCheckSum(newFile));
                }
                
                // A null master checksum never counts as a match, so such a file is always queued.
                if (fileList.get(file) != null && fileList.get(file).equals(destFileList.get(file))) {
                    for (DirectoryListListener dll : listeners) {
                        dll.existingReplica(origFile, newFile);
                    }
                    Stats.getStats().incrementCounter(COUNTER_TOTALDUPLICATEFILES);
                    LOG.debug("Equal files, chksum: '" + fileList.get(file) + "' New Chksum: '" + destFileList.get(file)
                            + "' file: " + origFile);
                    continue;
                }
                
                if (fileList.get(file) == null) {
                    // can't generate a checksum
                    // should we notify?
                }
                
                LOG.debug("new: " + newFile + " chk: " + destFileList.get(file) + " orig: " + origFile + " chk: " + fileList.get(file));
                
                // The task carries source, destination and the pool's account resource; workers
                // take it from the queue through getWork.
                ReplicationTaskBean rtb = new ReplicationTaskBean();
                rtb.setDestinationFile(newFile);
                rtb.setSourceFile(origFile);
                rtb.setDestinationResource(connectionPool.getAccountResource());
                
                // BLOCKED stays visible to other threads for as long as put waits for room in the
                // bounded queue.
                status = Status.BLOCKED;
                workQueue.addWork(rtb);
                status  = Status.RUNNING;
            }
            
            // A second pass finds destination names missing from the master map; the destination
            // path is equal to newDir joined with the name.
            for (String file : destFileList.keySet()) {
                String relPath = workingDirectory.substring(originalBase.length());
                if (!fileList.containsKey(file)) {
                    String replicaFile = originalDestination + relPath + SRBFile.PATH_SEPARATOR + file;
                    LOG.debug("Extra replica: " + replicaFile);
                    for (DirectoryListListener dll : listeners) {
                        dll.extraReplica(replicaFile);
                    }
                }
            }
            
        } catch (InterruptedException e) {
            // the BlockingQueue has been interrupted, something is wrong
            throw new RuntimeException("List Thread interrupted", e);
        }
   }
    
    /**
     * Asks the server for the file's checksum via SRBFile.checksum(true) on a pooled connection
     * and returns it, or null when the pool is shut down or no attempt yields a value.
     */
    private String doCheckSum(String file) throws InterruptedException {
        SRBFileSystem sfs;
        
        for (int i = 0; i < retry && !connectionPool.isShutdown(); i++) {
            sfs = connectionPool.getConnection(60);
            try {
                SRBFile sf = new SRBFile(sfs, file);
                i = retry;
                String checksum = sf.checksum(true);
                connectionPool.freeConnection(sfs);
                sfs = null;
                return checksum;
            } catch (IOException ex) {
                connectionPool.brokenConnection(sfs);
                sfs = null;
                LOG.error("Error forcing checksum on file " + file, ex);
            }
        }

        LOG.info("Returning null checksum for file: " + file);
        return null;
    }
    
    public enum Status {RUNNING, BLOCKED, STOPPED, FINISHED}
    
}
