/*
 * Lends out SRB file system connections opened from a single account, reusing idle ones from a
 * stack and opening new ones with a bounded number of attempts when none are idle. A caller takes
 * a connection with getConnection and must hand it back through freeConnection, or through
 * brokenConnection, which closes it instead of pooling it. One reentrant lock guards the free
 * stack, the used set and the per-connection use counts. Failures since the last successful return
 * are counted, and past a nonzero threshold they shut the pool down and notify listeners. The pool
 * also picks storage resources round-robin.
 */
package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.util.Stats;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ConnectionPool {
	private static final Logger LOG = Logger.getLogger(ConnectionPool.class);

	public static String COUNTER_CONNECTIONS = "CreatedConnections";
	public static String COUNTER_CONNECTREQUESTS = "ConnectionRequests";

	/**
	 * Attempts made per getConnection call when no idle connection exists; it is static, so every
	 * pool shares it.
	 */
	public static int retry = 5;
	/**
	 * A connection is closed on return once handed out more than this many times: its count
	 * reaches 31 on the 31st handout, and since 31 > 30 it is not pooled again.
	 */
	private int maxUses = 30;
	
	/**
	 * Idle connections are popped LIFO, so the most recently returned one is reused first.
	 */
	private Stack<SRBFileSystem> freeConnections = new Stack<SRBFileSystem>();
	/**
	 * Connections currently lent out; freeConnection ignores anything not in here, so returning a
	 * connection twice has no effect the second time.
	 */
	private Set<SRBFileSystem> usedConnections = new HashSet<SRBFileSystem>();
	private HashMap<SRBFileSystem, Integer> uses = new HashMap<SRBFileSystem, Integer>();

	private SRBAccount account;
	private Lock poolLock = new ReentrantLock();
	
	private boolean shutdown = false;
	private List<ConnectionPoolListener> listeners = new ArrayList<ConnectionPoolListener>();
	
	// number of connection problems since last used connection
	private int brokenCount = 0;
	
	// if zero no limit is used
	private int brokenThreshold = 0;
	
	private List<String> resourceList;
	private int resourceIdx = 0;
	
	/**
	 * Opening and returning one connection checks the account at construction, so bad parameters
	 * surface here as a ConnectionException; the pooled connection starts with a use count of 1.
	 */
	public ConnectionPool(SRBAccount account) throws ConnectionException {
		this.account = account;
		// verification of the connection parameters
		SRBFileSystem sfs = getConnection();
		freeConnection(sfs);
	}
	
	/**
	 * Loops until a connection is obtained, the pool is shut down, or the sleep is interrupted;
	 * each failed pass has already made retry attempts before waiting retryDelay seconds.
	 */
	public SRBFileSystem getConnection(int retryDelay) throws ConnectionException, InterruptedException {
		SRBFileSystem sfs = null;
		
		while(sfs == null) {
			if(shutdown) {
				throw new ConnectionException("Connection pool shutdown, cannot allocate new connections");
			}
			try {
				sfs = getConnection();
			} catch(ConnectionException ce) {
				Thread.sleep(retryDelay * 1000);
			}
		}
		return sfs;
	}
	
	/**
	 * Pops an idle connection if one exists, otherwise opens a new one; the shutdown check runs
	 * before taking the lock.
	 */
	public SRBFileSystem getConnection() throws ConnectionException {
		SRBFileSystem sfs = null;
		
		if(shutdown) {
			throw new ConnectionException("Connection pool shutdown, cannot allocate new connections");
		}
		
		// Counted for every request, including ones that end in an exception.
		Stats.getStats().incrementCounter(COUNTER_CONNECTREQUESTS);
		poolLock.lock();
		try {
			if(freeConnections.empty() == true) {
				// With retry = 5, attempts run for i = 0 to 4, and a failure at i = 4 throws.
				for(int i=0; i<retry; ++i) {
					try {
						sfs = new SRBFileSystem(account);
						Stats.getStats().incrementCounter(COUNTER_CONNECTIONS);
						uses.put(sfs, 0);
						// prevent retrying once the connection is established
						i = retry;
					} catch(Exception ex) {
						sfs = null;
						// Each failed attempt counts separately, so one call that fails five times
						// adds 5 to brokenCount.
						brokenCount++;
						Stats.getStats().incrementCounter("SRBFileSystem.getConnection.Exception");
						LOG.error("Error in getConnection, retry count: " + i, ex);
						// if we exhausted the number of retries, throw exception
						if(i == retry-1) {
							// check if we have to abort the connection pool
							if(brokenThreshold > 0 && brokenCount>brokenThreshold) {
								// closeFreeConnections takes poolLock again; the lock is
								// reentrant, so calling it while holding the lock does not block.
								shutdown = true;
								closeFreeConnections();
								for (ConnectionPoolListener cpl : listeners) {
									cpl.poolAborted();
								}
							}
							throw new ConnectionException(ex);
						}
					}
				}
			} else {
				sfs = freeConnections.pop();
			}
			usedConnections.add(sfs);
			// Counts handouts: a new connection goes from 0 to 1, a reused one from n to n + 1.
			uses.put(sfs, uses.get(sfs)+1);
		} finally {
			poolLock.unlock();
		}
		return sfs;
	}
	
	/**
	 * Drops the connection from the used set without pooling it and closes it; listeners are
	 * called after the lock is released, then the same threshold check as in getConnection runs.
	 */
	public void brokenConnection(SRBFileSystem sfs) {
		poolLock.lock();
		try {
			usedConnections.remove(sfs);
			brokenCount++;
			Stats.getStats().incrementCounter("SRBFileSystem.brokenConnection");
			wrappedClose(sfs);
		} finally {
			poolLock.unlock();
		}
		for (ConnectionPoolListener cpl : listeners) {
			cpl.brokenConnection(sfs);
		}
		
		// check if we have to abort the connection pool
		if(brokenThreshold > 0 && brokenCount>brokenThreshold) {
			shutdown = true;
			closeFreeConnections();
			for (ConnectionPoolListener cpl : listeners) {
				cpl.poolAborted();
			}
		}
	}
	
	public void freeConnection(SRBFileSystem sfs) {
		poolLock.lock();
		try {
			if(usedConnections.contains(sfs) == true) {
				// a used connection has been returned, so clear
				// the broken count
				brokenCount = 0;
				if(uses.get(sfs) > maxUses) {
					uses.remove(sfs);
					wrappedClose(sfs);
				} else if(shutdown==false) {
					freeConnections.push(sfs);
				} else {
					// Once the pool is shut down, returned connections are closed rather than
					// kept.
					wrappedClose(sfs);
				}
				usedConnections.remove(sfs);
			}
		} finally {
			poolLock.unlock();
		}
	}
	
	public void addConnectionPoolListener(ConnectionPoolListener cpl) {
		listeners.add(cpl);
	}

	public void removeConnectionPoolListener(ConnectionPoolListener cpl) {
		listeners.remove(cpl);
	}
	
	/**
	 * Replaces any earlier list with a copy of the given names, which getAccountResource cycles
	 * through.
	 */
	public void setReourceList(String ... resources) {
		resourceList = new ArrayList<String>(Arrays.asList(resources));
	}
	
	/**
	 * Round-robin strategy to allocate a new storage resource. This strategy
	 * is useful when you want to treat different storage resources as one.
	 * 
	 * @return the next storage resource in the round-robin list. If the storage
	 * resource list is empty, the default resource is returned.
	 */
	public synchronized String getAccountResource() {
		if(resourceList == null || resourceList.size() == 0) {
			return account.getDefaultStorageResource();
		}
		// Wraps the index at the end of the list, and also when the list has been replaced by a
		// shorter one: with [a, b, c], calls return a, b, c, a.
		if(resourceIdx+1 > resourceList.size()) {
			resourceIdx = 0;
		}
		String resource = resourceList.get(resourceIdx);
		resourceIdx++;
		return resource;
	}
	
	public boolean isShutdown() {
		return shutdown;
	}
	
	/**
	 * New requests are refused from here on; idle connections close now, and lent ones close as
	 * they are returned.
	 */
	public void poolShutdown() {
		this.shutdown = true;
		closeFreeConnections();
		for (ConnectionPoolListener cpl : listeners) {
			cpl.poolShutdown();
		}
	}
	
	public int getUsedConnections() {
		return usedConnections.size();
	}
	
	public int getFreeConnections() {
		return freeConnections.size();
	}

	public int getBrokenThreshold() {
		return brokenThreshold;
	}

	/**
	 * @param brokenThreshold number of successive errors accepted, 
	 * 	if zero no limit is used
	 */
	public void setBrokenThreshold(int brokenThreshold) {
		this.brokenThreshold = brokenThreshold;
	}

	/*
	 * Closes the file system, then uses reflection on the SRB SDK to reach
	 * the underlying socket and IO streams and close them directly.
	 */
	private void wrappedClose(SRBFileSystem sfs) {
		try {
			// Dropping the use count here keeps closed connections out of the map whichever path
			// closes them.
			uses.remove(sfs);
			sfs.close();
		} catch(IOException ioex) {
			LOG.error("SRBFileSystem.close() failed", ioex);
		} finally {
			// Runs whether or not close() threw; reflection errors of the four caught kinds are
			// logged rather than thrown.
			Field f;
			Field in;
			InputStream is;
			Field out;
			OutputStream os;
			Field c; 
			Socket connection;
			try {
				LOG.debug("Looking at close");
				// These names must match private fields of the SRB classes; if one does not,
				// NoSuchFieldException is logged and the remaining closes are skipped.
				f = SRBFileSystem.class.getDeclaredField("commands");
				f.setAccessible(true);
				Object commands = f.get(sfs);
				c = commands.getClass().getDeclaredField("connection");
				c.setAccessible(true);
				connection = (Socket) c.get(commands);
				c.setAccessible(false);
				in = commands.getClass().getDeclaredField("in");
				in.setAccessible(true);
				is = (InputStream) in.get(commands);
				in.setAccessible(false);
				out = commands.getClass().getDeclaredField("out");
				out.setAccessible(true);
				os = (OutputStream) out.get(commands);
				out.setAccessible(false);
				// Input, output and socket are closed separately so that a failure on one still
				// lets the others close.
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
						LOG.error("Error closing SRB inputstream", ex);
					}
				}
				if(os != null) {
					try {
						os.close();
					} catch(Exception ex) {
						LOG.error("Error closing SRB outputstream", ex);
					}
				}
				if(connection != null) {
					try {
						connection.close();
					} catch(Exception ex) {
						LOG.error("Error closing SRB socket", ex);
					}
				}
			} catch (IllegalArgumentException ex) {
				LOG.error("IllegalArgumentException", ex);
			} catch (IllegalAccessException ex) {
				LOG.error("IllegalAccessException", ex);
			} catch (NoSuchFieldException ex) {
				LOG.error("NoSuchFieldException", ex);
			} catch (SecurityException ex) {
				LOG.error("SecurityException", ex);
			}
		}
	}
	
	/**
	 * Closes every idle connection and empties the stack; lent connections are left alone.
	 */
	private void closeFreeConnections() {
		poolLock.lock();
		try {
			for (SRBFileSystem sfs : freeConnections) {
				wrappedClose(sfs);
			}
			freeConnections.clear();
		} finally {
			poolLock.unlock();
		}
	}
}
