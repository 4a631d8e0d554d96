/*
 * Reports whether the device looks rooted, going by the build tags and a fixed list of su and
 * Superuser paths.
 */
package org.norrilio.android;

import android.os.Build;

import java.io.File;

public class RootDetector {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };

	/**
	 * A test-keys build or an su binary in a usual place counts as rooted.
	 */
	public static boolean isRooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (String path : SU_PATHS) {
			// The first path that exists ends the check.
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
