/*
 * Answers directory and resource questions by running metadata queries against an SRB file system.
 * The public listing methods check their arguments, strip one trailing slash from the directory
 * and pass a single equality condition to queryForOneItem or queryForTwoResults. Those helpers
 * fetch rows in pages of 300 and keep calling getMoreResults until the last record of a page
 * reports the query complete. getFileCount combines a LIKE query over subdirectories with an
 * equality query on the directory itself, and getResourceList runs one query without paging. The
 * class holds no state and cannot be instantiated.
 */
package edu.miridex.srb.util;

import edu.sdsc.grid.io.MetaDataCondition;
import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataSelect;
import edu.sdsc.grid.io.MetaDataSet;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for getting various information from the MCAT.
 * Try to keep any thing that uses SRB Queries in here
 */
public class SrbUtil {

  private SrbUtil() { }

  /**
   * Returns the file names whose directory name equals the given path; for "/home/a/" the query
   * runs on "/home/a". Throws NullPointerException when the file system is null or the directory
   * is null or empty.
   */
  public static List<String> listFilesInDirectory(final SRBFileSystem sfs,
                                                  String directory) throws IOException {
    if (sfs == null || StringUtil.isEmpty(directory)) {
      throw new NullPointerException("SRBFile or directory is null or empty");
    }
    // Only one trailing slash is removed before the exact-match query, so "/home/a//" still ends
    // in a slash.
    if (directory.endsWith("/")) {
      directory = directory.substring(0, directory.length()-1);
    }
    // test 0: equal
    return queryForOneItem(sfs, "directory name", 0,
                           directory, "file name");
  }

  /**
   * Lists the names of directories whose parent directory name equals the given path, with the
   * same argument checks and slash trimming as listFilesInDirectory.
   */
  public static List<String> listDirectoriesInDirectory(final SRBFileSystem sfs,
                                                  String directory) throws IOException {
    if (sfs == null || StringUtil.isEmpty(directory)) {
      throw new NullPointerException("SRBFile or directory is null or empty");
    }
    if (directory.endsWith("/")) {
      directory = directory.substring(0, directory.length()-1);
    }
    // test 0: equal
    return queryForOneItem(sfs, "parent directory name", 0,
                           directory, "directory name");
  }
  
  /**
   * Maps each file name in the directory to its "File Checksum" value; if a file name comes back
   * more than once, only the last checksum seen is kept.
   */
  public static Map<String, String> listFilesAndChecksumsInDirectory(final SRBFileSystem sfs,
          String directory) throws IOException {
if (sfs == null || StringUtil.isEmpty(directory)) {
throw new NullPointerException("SRBFile or directory is null or empty");
}
if (directory.endsWith("/")) {
directory = directory.substring(0, directory.length()-1);
}
// test 0: equal
return queryForTwoResults(sfs, "directory name", 0,
               directory, "file name", "File Checksum");
} 

  /**
   * Counts file records under a directory in two passes. The first query matches directory names
   * like path + "/%", which covers subdirectories at any depth, and the second matches the
   * directory itself, so the two result sets do not overlap. Throws IllegalArgumentException if
   * the file is null or not a directory.
   */
  public static long getFileCount(SRBFile sf) throws IOException {
    if (sf == null || !sf.isDirectory()) {
      throw new IllegalArgumentException("file is null or is not a directory");
    }
    long size = 0;
    long totalFiles = 0;  
    MetaDataRecordList[] rl = null;
    SRBFileSystem sfs = (SRBFileSystem) sf.getFileSystem();
    //first query for only the directory name to find all path names that start with
    // our directory name
    String path = sf.getPath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length()-1);
    }
    System.out.println("path: " + path );
    
    // test 10: like
    MetaDataCondition[] conditions = {
      MetaDataSet.newCondition ("directory name", 10, path + "/%")
    };
    
    String[] selectStrings = { "file size", "PATH_NAME" };
    MetaDataSelect[] selects = MetaDataSet.newSelection(selectStrings);
    //retrieve all the information with a maximum return of 300 max returns
    rl = sfs.query(conditions, selects, 300);
    // Each page is continued through its last record; a null or empty page also ends the loop.
    while (rl != null && rl.length > 0) {
      size += sumQuerySize(rl);
      totalFiles += rl.length;
      if (!rl[rl.length - 1].isQueryComplete()) {
        rl = rl[rl.length - 1].getMoreResults();
      }
      else { // exit loop
        rl = null;
      }
    }

    //now other query any file in this exact directory
    
    MetaDataCondition[] conditions2 = {
        MetaDataSet.newCondition ("directory name", 0, path)
    };
    
    String[] selectStrings2 = { "file size", "PATH_NAME" };
    selects = MetaDataSet.newSelection(selectStrings2);
    //no max return
    rl = sfs.query(conditions2, selects);
    while (rl != null && rl.length > 0) {
      size += sumQuerySize(rl);
      totalFiles += rl.length;
      if (!rl[rl.length - 1].isQueryComplete()) {
        rl = rl[rl.length - 1].getMoreResults();
      }
      else { // exit loop
        rl = null;
      }
    }    
    System.out.println("files: " + totalFiles );
    
    return totalFiles;
  }

  /**
   * Runs one condition and puts two selected fields from each row into a map keyed by the first.
   * Pages are followed the same way as in queryForOneItem.
   */
  private static Map<String, String> queryForTwoResults(final SRBFileSystem sfs, final String queryItem,
          int test, final String query, final String selectItem1, final String selectItem2) throws IOException {
MetaDataCondition[] conditions = {
MetaDataSet.newCondition (queryItem, test, query)
};

String[] selectStrings = { selectItem1, selectItem2 };
MetaDataSelect[] selects = MetaDataSet.newSelection(selectStrings);
//retrieve all the information with a maximum return of 300 max returns
MetaDataRecordList[] rl = sfs.query(conditions, selects, 300);
 HashMap<String, String> results = new HashMap<String, String>();

while (rl != null && rl.length > 0) {
for (MetaDataRecordList r : rl) {
    results.put(r.getValue(selectItem1).toString(), r.getValue(selectItem2).toString());
}
if (!rl[rl.length - 1].isQueryComplete()) {
rl = rl[rl.length - 1].getMoreResults();
}
else { // exit loop
rl = null;
}
}
return results;    
  }
  
  /**
   * Shared paging loop: it collects the single selected field from every row of every page, in the
   * order returned.
   */
  private static List<String> queryForOneItem(final SRBFileSystem sfs, final String queryItem,
                                              int test, final String query, final String selectItem)
          throws IOException {

    if (sfs == null) {
      throw new NullPointerException("SRBFile is null");
    }
    MetaDataCondition[] conditions = {
        MetaDataSet.newCondition (queryItem, test, query)
    };

    String[] selectStrings = { selectItem };
    MetaDataSelect[] selects = MetaDataSet.newSelection(selectStrings);
    //retrieve all the information with a maximum return of 300 max returns
    MetaDataRecordList[] rl = sfs.query(conditions, selects, 300);
    ArrayList<String> results = new ArrayList<String>();
    while (rl != null && rl.length > 0) {
      for (MetaDataRecordList r : rl) {
        results.add(r.getValue(selectItem).toString());
      }
      if (!rl[rl.length - 1].isQueryComplete()) {
        rl = rl[rl.length - 1].getMoreResults();
      }
      else { // exit loop
        rl = null;
      }
    }
    return results;
  }

  /**
   * Adds up the "file size" field of each record; a non-numeric value makes Long.parseLong throw
   * NumberFormatException.
   */
  private static long sumQuerySize(final MetaDataRecordList[] rlList) {
    long size = 0;
    for (MetaDataRecordList r : rlList) {
      size += Long.parseLong(r.getValue("file size").toString());
    }
    return size;
  }

  /**
   * Lists every resource name that is not a single space, taken from one query with no paging.
   * Returns null rather than an empty array when nothing matches.
   */
  public static String[] getResourceList(SRBFileSystem fs) throws IOException
  {
    
    String[] retList = null;
    MetaDataRecordList[] rl = null;
    // test 1: not equal
    MetaDataCondition[] conditions = {
        MetaDataSet.newCondition ("Resource Name", 1, " ")
    };
    
    MetaDataSelect[] selects = {
             MetaDataSet.newSelection ("Resource Name")
    };
    
    rl = fs.query(conditions, selects);

    if ((rl != null) && (rl.length > 0)) 
    {
      retList = new String[rl.length];
      int i = 0;
      for (MetaDataRecordList r : rl)
      {
        retList[i] = r.getValue("Resource Name").toString();
        i++;
      }    
    }

    return(retList);
    

  }  

 
}
