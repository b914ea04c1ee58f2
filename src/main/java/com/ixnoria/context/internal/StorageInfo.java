/*
 * Reports how many bytes are free to the app on the data partition, using StatFs.getAvailableBytes
 * on API 18 and above and available blocks times block size on older levels.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageInfo {

	public static long getAvailableDataBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		return readAvailableBytes(stat);
	}
	
	@SuppressLint("NewApi")
	private static long readAvailableBytes(StatFs stat) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return stat.getAvailableBytes();
		}
		// Fallback for API levels below 18
		long blockSize = stat.getBlockSize();
		// The product is taken in long, so 1,000,000 blocks of 4096 bytes give 4,096,000,000
		// without int overflow.
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

}
