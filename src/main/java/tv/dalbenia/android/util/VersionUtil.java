/*
 * Reports whether the running Android API level is Honeycomb or newer.
 */
package tv.dalbenia.android.util;

import android.os.Build;

public class VersionUtil {
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
