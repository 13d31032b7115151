package com.talvetro.gamecenter.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the storage areas, in bytes.
 */
public class DGCUtils {

	public static long getSDCardAvailable() {
		return getAvailable(Environment.getExternalStorageDirectory());
	}

	public static long getSystemAvailable() {
		return getAvailable(Environment.getDataDirectory());
	}

	/**
	 * Bytes available to the app on the file system holding dir.
	 */
	private static long getAvailable(File dir) {
		StatFs stat = new StatFs(dir.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
