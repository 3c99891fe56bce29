/*
 * Reports total and free space, in whole mebibytes, for external storage or the data directory;
 * both public methods get a StatFs from getStats.
 */
package com.dradavex.jammintools;

import android.os.Environment;
import android.os.StatFs;

public class JamminTools {

    public static long totalDiskSpace(boolean external) {
        StatFs stat = getStats(external);
        // Casting to long before multiplying keeps large block counts from overflowing int; the
        // division truncates, so 3,000,000 blocks of 4096 bytes give 11718.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize() / 1048576L;
    }

    public static long freeDiskSpace(boolean external) {
        StatFs stat = getStats(external);
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize() / 1048576L;
    }

    private static StatFs getStats(boolean external) {
        return external ? new StatFs(Environment.getExternalStorageDirectory().getPath()) : new StatFs(Environment.getDataDirectory().getPath());
    }
}
