/*
 * Keeps a process-wide tally of how many times each key has been incremented, shared through the
 * single instance returned by getStats. incrementCounter, getCounter and printStats each hold the
 * same ReentrantLock while they use the map.
 */
package edu.miridex.srb.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is a simple statistics object that keeps track of various counters
 * and the number of time they have been incremented.
 * 
 */
public class Stats {
  private Map<Object, Long> counters = new HashMap<Object, Long>();

  private static Stats stats = new Stats();

  private Lock counterLock = new ReentrantLock();

  private Stats() {
    // singleton
  }

  public static Stats getStats() {
    return stats;
  }

  public void incrementCounter(final Object key) {
    counterLock.lock();
    try {
      // A key seen for the first time starts at 1, so getCounter's -1 can only mean the key was
      // never incremented.
      if (!counters.containsKey(key)) {
        counters.put(key, 1L);
      }
      else {
        counters.put(key, counters.get(key) + 1L);
      }
    }
    finally {
      counterLock.unlock();
    }
  }

  /**
   * Returns the backing map itself rather than a copy, so later increments show through it.
   */
  public Map<? extends Object, ? extends Long> getCounters() {
    return counters;
  }

  public long getCounter(final Object key) {
    counterLock.lock();
    try {
      if (counters.containsKey(key)) {
        return counters.get(key);
      }
      else {
        return -1L;
      }
    }
    finally {
      counterLock.unlock();
    }
  }

  public void printStats() {
    counterLock.lock();
    try {
      for (Object o : counters.keySet()) {
        System.out.println(o.toString() + " : " + counters.get(o));
      }
    }
    finally {
      counterLock.unlock();
    }
  }
}
