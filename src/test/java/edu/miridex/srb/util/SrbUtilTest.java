/*
 * Checks SrbUtil's catalog queries against files written straight into the vault. One collection
 * holds 301 files, so any listing that pages must reach its end. A sibling src2 must not be picked
 * up as part of /src. Checksums read as empty until one is registered.
 */
package edu.miridex.srb.util;

import edu.miridex.srb.StandInServerTest;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SrbUtilTest extends StandInServerTest {

    @Test
    public void queriesTheCatalogToTheEndOfLongListings() throws Exception {
        write("src/top", "top");
        write("src/a/file", "a");
        for (int i = 0; i < 301; i++) {
            write("src/big/" + i, "x");
        }
        write("src2/beside", "not under /src");
        SRBFileSystem sfs = new SRBFileSystem(account());

        // The trailing slash is expected to make no difference, and only direct children come
        // back, not files in subcollections.
        assertEquals(Arrays.asList("top"), SrbUtil.listFilesInDirectory(sfs, "/src/"));
        List<String> dirs = SrbUtil.listDirectoriesInDirectory(sfs, "/src");
        Collections.sort(dirs);
        assertEquals(Arrays.asList("/src/a", "/src/big"), dirs);
        assertEquals(301, SrbUtil.listFilesInDirectory(sfs, "/src/big").size());
        // 303 is top, a/file and the 301 files in big, all counted through subcollections;
        // src2/beside is not included.
        assertEquals(303, SrbUtil.getFileCount(new SRBFile(sfs, "/src")));
        assertEquals(Arrays.asList("res1", "res2"), Arrays.asList(SrbUtil.getResourceList(sfs)));

        Map<String, String> checksums = new HashMap<String, String>();
        // No checksum is registered yet, so the catalog gives the empty string. checksum(true)
        // then registers one, which the next listing shows.
        checksums.put("file", "");
        assertEquals(checksums, SrbUtil.listFilesAndChecksumsInDirectory(sfs, "/src/a"));
        checksums.put("file", new SRBFile(sfs, "/src/a/file").checksum(true));
        assertEquals(checksums, SrbUtil.listFilesAndChecksumsInDirectory(sfs, "/src/a"));
        sfs.close();
    }
}
