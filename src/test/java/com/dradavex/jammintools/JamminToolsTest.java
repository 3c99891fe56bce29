/*
 * Checks that JamminTools reports total and free disk space in whole megabytes for internal
 * storage (false) and external storage (true), using stat values registered with Robolectric.
 */
package com.dradavex.jammintools;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class JamminToolsTest {
    @Test
    public void diskSpaceInMegabytesOfEachStorage() {
        // blocks of 4096 bytes
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2048, 600, 512);
        // 2048 blocks of 4096 bytes is 8 MiB, and 25600 blocks is 100 MiB. For free space, 600 or
        // 512 blocks both come to 2 in whole megabytes, so this test does not tell the free count
        // from the available count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 0, 0);
        assertEquals(8, JamminTools.totalDiskSpace(false));
        assertEquals(2, JamminTools.freeDiskSpace(false));
        assertEquals(100, JamminTools.totalDiskSpace(true));
        assertEquals(0, JamminTools.freeDiskSpace(true));
    }
}
