package tv.dalbenia.android.core;

import android.support.v4.content.Loader;

/**
 * Receives the results of a group of loaders that share one LoaderCallbacks.
 */
public interface LoaderGroupCallback<T> {
	public void onLoadGroupFinished(Loader<T> loader, T data);

	public void onLoaderGroupReset(Loader<T> loader);
}
