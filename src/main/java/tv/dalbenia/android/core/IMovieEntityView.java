/*
 * Implemented by views that show one MovieEntity passed in through setData.
 */
package tv.dalbenia.android.core;

import tv.dalbenia.android.api.model.MovieEntity;

public interface IMovieEntityView {
	public void setData(MovieEntity entity);
}
