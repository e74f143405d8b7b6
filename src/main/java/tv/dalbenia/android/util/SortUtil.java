/*
 * Holds one shared comparator for sorting names alphabetically regardless of case.
 */
package tv.dalbenia.android.util;

import java.util.Comparator;

public class SortUtil {

	/**
	 * Alphabetical, ignoring case.
	 */
	public static final Comparator<String> ALPHABETICAL_ORDER = String.CASE_INSENSITIVE_ORDER;
}
