/*
 * Sorts movie lists in place, one method ascending by start time and one with the newest creation
 * time first. Both comparators treat a pair with a null element as equal.
 */
package tv.dalbenia.android.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dalbenia.android.api.model.MovieEntity;

public class MovieCollectionsUtils {

    public static void sortByStartTimestamp(List<MovieEntity> movies) {
        Collections.sort(movies, new Comparator<MovieEntity>() {
            @Override
            public int compare(MovieEntity lhs, MovieEntity rhs) {
                if (lhs != null && rhs != null) {
                    // Throws NullPointerException if either startTimestamp is null.
                    return lhs.startTimestamp.compareTo(rhs.startTimestamp);
                }
                return 0;
            }
        });
    }

    public static void sortByCreatedTimestampDesc(List<MovieEntity> movies) {
        Collections.sort(movies, new Comparator<MovieEntity>() {
            @Override
            public int compare(MovieEntity lhs, MovieEntity rhs) {
                if (lhs != null && rhs != null) {
                    // Writes 0L into the entity itself when createdTimestamp is null, so the sort
                    // changes the objects in the list, and those entries sort after all positive
                    // timestamps.
                    if (lhs.createdTimestamp == null) lhs.createdTimestamp = 0L;
                    if (rhs.createdTimestamp == null) rhs.createdTimestamp = 0L;
                    // Negating the comparison reverses the order, so larger (newer) timestamps
                    // come first.
                    return -lhs.createdTimestamp.compareTo(rhs.createdTimestamp);
                }
                return 0;
            }
        });
    }

}
