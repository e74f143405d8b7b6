/*
 * Builds the loader for each movie-related list: purchased movies, purchase history, recently
 * watched or visited items, recordings, and the combined bookmark lists. Every loader extends
 * AppAsyncTaskLoader, so each load takes part in the shared delayed progress signal. Most branches
 * log an ApiException and return null, so the LoaderGroupCallback must accept null data. The two
 * bookmark loaders also reshape the server data: they merge or expire entries, apply parental
 * filtering and sort. One of them writes the pruned bookmark list back to the server.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.reminder.ReminderAlarmManager;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.MovieCollectionsUtils;

public class ContentLoadersForMovies implements LoaderManager.LoaderCallbacks<List<MovieEntity>> {
	Context							mContext;
	LoaderGroupCallback<List<MovieEntity>>	mCallBack;

	public ContentLoadersForMovies(Context context, LoaderGroupCallback<List<MovieEntity>> callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	public Loader<List<MovieEntity>> onCreateLoader(int id, Bundle args) {
		// The variable is typed AppAsyncTaskLoader rather than Loader, so every branch must build
		// a subclass of it.
		AppAsyncTaskLoader<List<MovieEntity>> loader = null;
		if (mContext == null) {
			return null;
		}
		if (id == R.id.loader_purchased_movies) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> v = null;
					try {
						v =  SL.get(getContext(), ServerApiService.class).getPurchasedMoviesAsList();
					} catch (ApiException e) {
						DebugLog.w("MyMoviesFragment: Load data failed:" + e.getClass().getSimpleName());
					}
					return v;
				}
			};
		} else if (id == R.id.loader_purchased_movies_history) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> v = null;
					try {
						v = SL.get(getContext(), ServerApiService.class).getPurchasedMoviesHistoryAsList();
					} catch (ApiException e) {
						DebugLog.w("MyMoviesFragment: Load data failed:" + e.getClass().getSimpleName());
					}
					return v;
				}
			};
		} else if (id == R.id.loader_history_tab) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> result = null;
					try {
						// A density_dpi resource above 240 uses getMyRecentlyWatched with 0 and
						// 200, filtered by the "contentDataType" argument. With no args the filter
						// is the empty string, and a Bundle without that key gives null. Lower
						// densities call getMyRecentlyVisited(false) instead.
						if (mContext.getResources().getInteger(R.integer.density_dpi) > 240) {
							String filterProvider = "";
							if (args != null) {
								filterProvider = args.getString("contentDataType");
							}
							result = SL.get(getContext(), ServerApiService.class).getMyRecentlyWatched(0, 200, filterProvider)
									.getEntities();
						} else {
							result = SL.get(getContext(), ServerApiService.class).getMyRecentlyVisited(false);
						}
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get recent items: " + e.getMessage());
					}
					return result;
				}
			};
		} else if (id == R.id.loader_recording_list) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> loadedRecordings = null;
					try {
						loadedRecordings = SL.get(getContext(), ServerApiService.class).getPvrsAsList(1);
					} catch (ApiException e) {
						DebugLog.w("MyRecordingsFragment: Load data failed:" + e.getClass().getSimpleName());
					}
					return loadedRecordings;
				}
			};
		} else if (id == R.id.loader_bookmark_list) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> entities = null;
					try {
						ChannelInfoService channelInfoService = SL.get(getContext(), ChannelInfoService.class);
						channelInfoService.getLockedChannels();
						AppSettingsService settings =  SL.get(getContext(), AppSettingsService.class);
						entities = SL.get(getContext(), ServerApiService.class).getPvrsAsList(0);

						// A null recordings result becomes an empty list, so reminders can still
						// be appended.
						if (entities == null)
							entities = new LinkedList<MovieEntity>();

						//reminders has time in past in history
						List<MovieEntity> subList = SL.get(getContext(), ServerApiService.class).getMyReminders();
						// Reminder alarms are scheduled from the full reminder list on every load,
						// before past reminders are pruned from what is shown.
						ReminderAlarmManager alarmManager = new ReminderAlarmManager(mContext);
						alarmManager.schedule(subList, null);

						if (subList != null)
							entities.addAll(subList);

						//delete reminders in past
						MovieCollectionsUtils.sortByStartTimestamp(entities);
						long now = System.currentTimeMillis();
						Iterator<MovieEntity> iter = entities.iterator();
						while (iter.hasNext()) {
							MovieEntity e = iter.next();
							if (!e.isPvrProgram() && e.startTimestamp < now) {
								iter.remove();
							}
						}

						//filter parental locks
						ParentalControl.filterEntitiesSimple(mContext, entities);
					} catch (ApiException e) {
						DebugLog.w("MyBookmarksFragment: Load data failed:" + e.getClass().getSimpleName());
						// An ApiException at any step, including the reminders call after
						// recordings loaded, discards the whole list and returns null.
						entities = null;
					}
					return entities;
				}
			};
		} else if (id == R.id.loader_bookmark_tab) {
			loader = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {
				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> entities = null;
					try {
						ChannelInfoService channelInfoService = SL.get(getContext(), ChannelInfoService.class);
						channelInfoService.getLockedChannels();
						AppSettingsService settings =  SL.get(getContext(), AppSettingsService.class);
						entities = SL.get(getContext(), ServerApiService.class).getMyBookmarks();

						int epgHistoryDays = SL.get(mContext, AppSettingsService.class).getEpgHistoryDays();
						// With epgHistoryDays = 7 the cutoff is now minus 8 days. The
						// multiplication uses DAY_IN_MILLIS, a long, so it does not overflow int.
						Long expirationTimeInMs = System.currentTimeMillis() - (epgHistoryDays + 1) * DateUtils.DAY_IN_MILLIS;
						boolean hasToSaveBookmarks = false;
						List<MovieEntity> lockedItems = new LinkedList<MovieEntity>();
						Iterator<MovieEntity> iter = entities.iterator();
						while (iter.hasNext()) {
							MovieEntity e = iter.next();
							// A bookmark is expired only if it is not a PVR program, has a
							// non-null end before the cutoff, and has no pvrProgramId. An entry
							// with a null endTimestamp is kept.
							if (!e.isPvrProgram() && e.endTimestamp != null && e.endTimestamp < expirationTimeInMs && e.pvrProgramId == null) {
								iter.remove();
								hasToSaveBookmarks = true;
							} else if (settings.isParentalLockLocked() && e.isPvrProgram() && ParentalControl.checkEntity(mContext, e)) {
								lockedItems.add(e);
							}
						}

						//bookmarks has to go from back end
						if (hasToSaveBookmarks) {
							// The list is written back only when at least one bookmark expired, so
							// an unchanged list causes no server write.
							SL.get(getContext(), ServerApiService.class).storeBookmarkItems(entities);
						}
						entities.removeAll(lockedItems);

						//filter parental locks
						ParentalControl.filterEntitiesSimple(mContext, entities);

						//sort entities
						if (entities != null)
							MovieCollectionsUtils.sortByCreatedTimestampDesc(entities);
					} catch (ApiException e) {
						DebugLog.w("MyBookmarksFragment: Load data failed:" + e.getClass().getSimpleName());
						entities = null;
					}
					return entities;
				}
			};
		} else {
			throw new IllegalArgumentException("You try to load unsupported loader");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		mCallBack.onLoadGroupFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<List<MovieEntity>> loader) {
		mCallBack.onLoaderGroupReset(loader);
	}

}
