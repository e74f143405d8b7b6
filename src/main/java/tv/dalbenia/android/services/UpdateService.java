/*
 * Runs server-API and database work for the app on two background HandlerThreads that the service
 * owns. One is a normal queue, which also drives a delayed "progress start" notification; the
 * other is a high-priority queue for user actions such as recordings, reminders, bookmarks and
 * purchases. Each public method wraps its work in a Runnable and hands it to runTask, which picks
 * the queue by the token passed. Results reach the UI as messages through GlobalHandlerService, as
 * content-resolver change notifications, and as toasts posted to a main-thread handler. onCreate
 * must run before any method is called because it creates the handlers, and clients reach the
 * instance through the local binder.
 */
package tv.dalbenia.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.reminder.ReminderAlarmManager;
import tv.dalbenia.android.util.MovieCollectionsUtils;

/**
 * Sometime data from server need to be updated. This service is to use in standalone threads in service.
 * Everyone need to run in single thread (except high priority tasks).
 * Long running tasks are cancelable.
 */
public class UpdateService extends Service {

	// delay before the delayed progress start message is delivered
	public static int PROGRESS_START_NOTIFY_DELAY = 800;
	
	/**
	 * Identity-only tokens: runTask compares with equals, which for a plain Object is reference
	 * identity, so only these exact instances select cancelable or high-priority handling and any
	 * other token, null included, goes to the normal queue. The token is also attached to the
	 * posted Runnable, so removeCallbacksAndMessages(token) drops only tasks posted with it.
	 */
	public Object TASK_TYPE_CANCELABLE = new Object();	
	public Object TASK_TYPE_HIGH_PRIORITY = new Object();
		
	/**
	 * Passed as the force flag to every EPG load in updateEPGs; being static, it is shared by
	 * every instance of the service.
	 */
	public static boolean PROGRAM_UPDATE_FORCE_CHECK = false;

	/**
	 * Cancellation is cooperative: cancel only sets the flag, and run() has to poll isCanceled
	 * itself. The flag is volatile because cancel is called from the caller's thread while run()
	 * reads it on the worker thread.
	 */
	public abstract class CancelableRunnable implements Runnable {
		volatile boolean mCanncelled = false;

		public void cancel() {
			mCanncelled = true;
		}
		
		public boolean isCanceled() {
			return mCanncelled;
		}		
	}
	
	
	/**
	 * Created in onCreate without an explicit Looper, so it is bound to the thread that runs
	 * onCreate; it is used only to post toasts.
	 */
	private Handler mHandler;
	
	/**
	 * Normal queue: tasks run one at a time, in the order they were posted, on the "UpdateService"
	 * thread.
	 */
	private Handler mServiceHandler;
	private Looper mServiceLooper;	
	/**
	 * Separate thread, so high-priority tasks do not wait behind long EPG loads; a task on this
	 * queue can run at the same time as one on the normal queue.
	 */
	private Handler mServiceHandlerHP;
	private Looper mServiceLooperHP;	
	
	/**
	 * Written by the EPG task on the normal worker thread and read by runTask and stopAll on
	 * callers' threads to cancel it; volatile so those threads see the current value.
	 */
	private volatile Runnable mRunningTask = null ;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Not sticky: if the process is killed, the system does not recreate the service to
		// redeliver a start. Clients use it through onBind.
		return START_NOT_STICKY;
	}
	

	/**
	 * Loads the subscribed configuration with the protected flag set. Forbidden access is caught
	 * ahead of the general ApiException handler, so it is only logged; any other API failure posts
	 * the update-failed message and a long toast.
	 */
	public void updateSubscribedConfigOnly() {
		runTask(new Runnable() {

			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - started");
					api.loadSubsribedConfigurationAndChannels(/*isProtected*/ true);
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - ended");
				} catch (ForbiddenAccessException ex) {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - FORBIDDEN ACCESS");
				} catch (ApiException e) {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - failed");
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
							R.id.app_message_ws_update_failed);
					displayToast(R.string.service_error_cannot_connect, Toast.LENGTH_LONG);
				}
			}
		}, null);
	}

	
	/**
	 * synchronized covers only the enqueueing; the load itself runs later on the normal worker
	 * thread, and failures are only printed.
	 */
	public synchronized void updatePlatformUrl() {
		runTask(new Runnable() {

			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.loadPlatformUrl();
				} catch (ApiException e) {
					e.printStackTrace();
				}
			}
		}, null);
	}
	
	public synchronized void updateStaticPlatformUrl() {
		runTask(new Runnable() {

			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				// Called without a catch, so this load declares no checked ApiException.
				api.loadStaticPlatformUrl();
			}
		}, null);
	}
	
	
	/**
	 * Steps run in a fixed order: cookie, subscribed configuration (unprotected), then general
	 * configuration. The "inited" message is sent only after all three succeed, and the channel
	 * preload follows it; an ApiException at any step skips the rest and sends the failed message
	 * instead.
	 */
	public synchronized void updateConfigAndChannels() {
		runTask(new Runnable() {

			public void run() {
				try {
					final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);		
					DebugLog.d("UpdateService.updateConfig() - started");
					api.updateCookie();
					api.loadSubsribedConfigurationAndChannels(/*isProtected*/ false );
					api.loadConfiguration();
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
							R.id.app_message_ws_update_inited);
					
					SL.get(getApplicationContext(), ChannelInfoService.class).preloadChannels();
					
					DebugLog.d("UpdateService.updateConfig() - ended");
				} catch (ApiException e) {
					DebugLog.d("UpdateService.updateConfig() - failed");
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
							R.id.app_message_ws_update_failed);				
				}
			}
		}, null);
	}

	/**
	 * With a null channelsKey, all EPGs for the date load in one call. Otherwise each channel
	 * loads separately inside one database transaction and checks for cancellation between
	 * channels. The task uses the cancelable token, so scheduling it stops any EPG load already
	 * running or queued.
	 */
	public void updateEPGs(final Time date, final String channelsKey[]) {
		runTask(new CancelableRunnable() {

			public void run() {
				ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					boolean anyChange = false;
					DebugLog.d("UpdateService.updateEPGs() - started ");
					// Publishing the running task lets a later cancelable runTask, or stopAll,
					// flag it while it is still inside the loop.
					mRunningTask = this;
					if (channelsKey == null) {
						api.loadEPGs(date, PROGRAM_UPDATE_FORCE_CHECK);
					} else {							
						try {
							// Counts changed channels from 1, so the program URI is notified after
							// every tenth change. For example, 25 changed channels give
							// notifications after the 10th and 20th, and the final notify after
							// the loop covers the last five.
							int i = 1;
							SL.get(getApplicationContext(), DbService.class).beginTransaction();							
							for (String channelKey : channelsKey) {								
								
								// Breaking out on cancel still reaches the commit below, so
								// channels loaded before the cancel are kept and, if any changed,
								// still notified.
								if ( isCanceled() ) {
									break;
								}
								
								if (api.loadEPGForChannel(channelKey, date, PROGRAM_UPDATE_FORCE_CHECK)) {
									anyChange = true;
									Thread.yield();
									
									if ( i % 10 == 0 ) {
										// frequent broadcast to update channels as they are refreshed
										getContentResolver().notifyChange(Contract.buildProgramUri(getApplicationContext(), date.format3339(true)), null);
									}
									i++;
								}
							}
							// Reached only when the loop ends or breaks normally; if a load
							// throws, the finally block still closes the transaction without this
							// commit.
							SL.get(getApplicationContext(), DbService.class).commit();
						} finally {
							SL.get(getApplicationContext(), DbService.class).endTransaction();
						}
					}
					mRunningTask = null;
					// anyChange is set only in the per-channel branch, so after a whole-date
					// loadEPGs call there is no notification here and no recorded-flag refresh.
					if ( anyChange ) {
						getContentResolver()
						.notifyChange(
								Contract.buildProgramUri(getApplicationContext(),
										date.format3339(true)), null);
						
						// Enqueues a separate task on the normal queue; since that queue is
						// single-threaded, it runs only after this EPG task returns.
						updateRecordedFlagsInProgramsTable(false);
					}
					
					DebugLog.d("UpdateService.updateEPGs() - ended");
				} catch (ApiException e) {
					DebugLog.d("UpdateService.updateEPGs() - failed");
					displayToast(R.string.service_error_cannot_connect, Toast.LENGTH_LONG);					
				} catch ( Exception e ) {
					DebugLog.wtf("UpdateService.updateEPGs() - unknown failure");
				}
			}
		}, TASK_TYPE_CANCELABLE);		
	}

	/**
	 * Rebuilds the recording flags in the program table from the server inside one transaction.
	 * All flags are cleared first, entries from getPvrs(1) are set with true, then entries from
	 * getPvrs(0) with false; if an entry appears in both lists, the later false call is the last
	 * to run for it.
	 */
	public void updateRecordedFlagsInProgramsTable(final boolean sendMessage) {

		runTask(new Runnable() {

			@Override
			public void run() {
				DebugLog.d("UpdateService.updateRecordedFlagsInProgramsTable() - started");
				ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				final DbService db = SL.get(getApplicationContext(), DbService.class);
				try {
					db.beginTransaction();
					db.clearAllRecorderFlags();
					MoviesListEntity list = api.getPvrs(1);
					for ( MovieEntity me : list.getEntities() ) {
						db.setRecorderFlag(me.epgId, me.pvrProgramId, true);	
					}
					
					list = api.getPvrs(0);
					for ( MovieEntity me : list.getEntities() ) {
						db.setRecorderFlag(me.epgId, me.pvrProgramId, false);	
					}
					// Commit happens before the change notification, so observers re-query
					// committed data. On ApiException the commit is skipped, and endTransaction in
					// finally closes the transaction without it.
					db.commit();
					
					
					getApplicationContext().getContentResolver().notifyChange(Contract.getUriProgram(getApplicationContext()), null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateRecordedFlagsInProgramsTable() - failed");
				} finally {
					db.endTransaction();
					// Sent from finally, so listeners get "scheduled items fetched" even when
					// fetching the recordings failed.
					if ( sendMessage ) {
						SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
								R.id.app_message_scheduled_items_fetched);
					}
					DebugLog.d("UpdateService.updateRecordedFlagsInProgramsTable() - ended");
				}
			}
			
		}, null);
	}
	
	
	/**
	 * Schedules a single recording or a whole series on the high-priority queue. A result above -1
	 * is taken as the new program id, -1 triggers a storage check to pick the toast, and anything
	 * lower is a generic failure. A null item does nothing and sends no message.
	 */
	public void recordItem(final MovieEntity epgItem, final boolean recordWholeSeries) {
		runTask(new Runnable() {

			@Override
			public void run() {
				if (epgItem != null) {
					final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
					// The message is sent at the end in every non-null case. Its arg1 holds the
					// new id, -1 or -2; after an ApiException it keeps Message's default of 0 and
					// obj stays null.
					Message msg = new Message();
					msg.what = R.id.app_message_update_record_item;
					try {
						int result;
						if (recordWholeSeries ) {
							result = api.recordEpgSeriesAdd(epgItem.epgId);
							// For a series, the same result value is both appended to pvrPatterns
							// and stored as pvrProgramId below.
							if ( result > -1 ) epgItem.pvrPatterns.add(result);
						} else {
							result = api.recordEpgAdd(epgItem.epgId);
						}
						if ( result > -1 ) {
							epgItem.pvrProgramId = result;
							msg.obj = epgItem;
							msg.arg1 = result;
							displayToast(getString(R.string.service_user_notify_movie_is_scheduled), Toast.LENGTH_LONG);
							DbService db = SL.get(getApplicationContext(), DbService.class);
							db.setRecorderFlag(epgItem.epgId, epgItem.pvrProgramId, false);
							getApplicationContext().getContentResolver().notifyChange(Contract.getUriProgram(getApplicationContext()), null);
						} else if ( result == -1 ) {
							msg.arg1 = -1;
							MyRecordingStorageInfo storageInfo = api.getMyRecordingsSpace();
							// The space toast is shown only when the remaining recording time is
							// less than the item's duration, both as those members return them;
							// for example, 30 against 45 shows the space toast, while 60 against
							// 45 shows the generic one.
							if ( storageInfo.recordingTimeRemaining < epgItem.getDuration() ) {
								displayToast(getString(R.string.service_user_notify_movie_is_not_scheduled_remaining_space), Toast.LENGTH_LONG);	
							} else {
								displayToast(getString(R.string.service_user_notify_movie_is_not_scheduled), Toast.LENGTH_LONG);	
							}
						} else {
							msg.arg1 = -2;
							displayToast(getString(R.string.service_user_notify_movie_is_not_scheduled), Toast.LENGTH_LONG);
						}
					} catch (ApiException e) {
						DebugLog.e("UpdateService.recordItem - failed");
						displayToast(getString(R.string.service_user_notify_movie_record_failed), Toast.LENGTH_LONG);
					}
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
				} 	
			}

		}, TASK_TYPE_HIGH_PRIORITY );
	}

	/**
	 * Cancels a recording and drops any bookmarks whose id equals its pvrProgramId. An item
	 * without a pvrProgramId returns early, before the final sendMessage, so only a toast reports
	 * that case.
	 */
	public void recordItemRemove(final MovieEntity pvrProgramItem) {
		runTask(new Runnable() {
			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				
				Message msg = new Message();
				// arg1 and what are set before any work, so the message sent at the end identifies
				// the item even after an ApiException, when obj stays null.
				msg.arg1 = pvrProgramItem.getId();
				msg.what = R.id.app_message_update_remove_record_item;
				
				try {

					// cannot remove item if informations are not fully updated
					if ( pvrProgramItem.pvrProgramId == null ) {
						DebugLog.e("UpdateService.recordItemRemove() - failed (requires synchronization).");
						displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_failed), Toast.LENGTH_LONG );
						return;
					}
					
					api.recordEpgRemove(pvrProgramItem.pvrProgramId);
					
					boolean bookmarkRemoved = false;
					
					List<MovieEntity> bookmarks = api.getMyBookmarks();
					// The whole list is walked, so every bookmark matching the recording id is
					// removed, not just the first.
					for (Iterator<MovieEntity> iter = bookmarks.iterator();iter.hasNext();) {
						final MovieEntity bookmark = iter.next();
						if (pvrProgramItem.pvrProgramId == bookmark.getId()) {
							iter.remove();
							bookmarkRemoved = true;
						}
					}
					if (bookmarkRemoved) {
						SL.get(getApplicationContext(), ServerApiService.class)
							.storeBookmarkItems( bookmarks );

						// broadcast all modifications to the UI in order it
						// reloads
						// the bookmarks data and change the UI representation.
						final Message msgBookmark = new Message();
						// arg2 = 1 goes with the bookmark-removed flag; the bookmark list is
						// stored before this message is sent.
						msgBookmark.arg2 = 1;
						msgBookmark.what = R.id.flag_my_reminders_remover;

						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(
								msgBookmark);
					}
					
					// Cleared after the server removal, so the object sent in the message carries
					// no recording id, and calling this again on it takes the early-return path.
					pvrProgramItem.pvrProgramId = null;
					
					msg.obj = pvrProgramItem;
					
					// The constant is the receiver, so a null recordingState just picks the second
					// toast.
					if ( MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(pvrProgramItem.recordingState) ) {
						displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_success_record), Toast.LENGTH_LONG );
					} else {
						displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_success), Toast.LENGTH_LONG );
					}
					DbService db = SL.get(getApplicationContext(), DbService.class);
					// -1 is passed as the program id when clearing the flag for this EPG entry.
					db.setRecorderFlag(pvrProgramItem.epgId, -1, false);				
					getApplicationContext().getContentResolver().notifyChange(Contract.getUriProgram(getApplicationContext()), null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.recordItemRemove() - failed");
					displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_failed), Toast.LENGTH_LONG );
				}
				SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
			}
		}, TASK_TYPE_HIGH_PRIORITY);
		
		
	}

	/**
	 * Only the last entry in pvrPatterns is removed on the server. The recorded list is fetched
	 * before that removal. With an empty pvrPatterns nothing is called and the message goes out
	 * with obj null.
	 */
	public void recordSeriesItemRemove(final MovieEntity pvrProgramItem, final boolean removeAlreadyRecorderPVR) {
		runTask(new Runnable() {
			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				
				Message msg = new Message();
				msg.arg1 = pvrProgramItem.getId();
				msg.what = R.id.app_message_update_remove_record_item;
				
				try {

					boolean recFlag = false;					
					List<Integer> pvrPatterns = pvrProgramItem.pvrPatterns;
					if ( pvrPatterns.size() > 0 ) {
						List<MovieEntity> listMovie = SL.get(getApplicationContext(), ServerApiService.class).getPvrsAsList(1);
						api.recordEpgSeriesRemove(pvrPatterns.get(pvrPatterns.size()-1), removeAlreadyRecorderPVR );
						msg.obj = pvrProgramItem;
						// recFlag is computed only when already-recorded items are kept: if any
						// recorded item shares this item's EPG id, the program-table flag is left
						// set. When recorded items are removed too, recFlag stays false and the
						// flag is always cleared.
						if ( removeAlreadyRecorderPVR ) {
							 displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_success_record), Toast.LENGTH_LONG );	
						} else {
							for ( MovieEntity me : listMovie  ) {
								if ( me.getEpgId() == pvrProgramItem.getEpgId() ) {
									recFlag = true;
								}
							}
							displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_success), Toast.LENGTH_LONG );
						}				
						
						if ( !recFlag ) {
							DbService db = SL.get(getApplicationContext(), DbService.class);
							db.setRecorderFlag(pvrProgramItem.epgId, -1, false);				
							getApplicationContext().getContentResolver().notifyChange(Contract.getUriProgram(getApplicationContext()), null);
						}
						
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.recordSeriesItemRemove() - failed");
					displayToast( getString(R.string.service_user_notify_movie_remove_for_recording_failed), Toast.LENGTH_LONG );
				}
				SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
			}
		}, TASK_TYPE_HIGH_PRIORITY);		
	}
	
	
	/**
	 * Prepends the item to the recent list and stores it. The source list depends on the
	 * screen_estimateDPI resource: above 240 it is the first 200 recently watched items, otherwise
	 * recently visited items. A null source becomes an empty list.
	 */
	public void addNewRecentItem(final MovieEntity newItem) {
		runTask(new Runnable() {

			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					List<MovieEntity> recentItems;
					if ( getResources().getInteger(R.integer.screen_estimateDPI) > 240 ) {
						recentItems = api.getMyRecentlyWatched(0, 200, "").getEntities();  
					} else {
						recentItems = api.getMyRecentlyVisited(false);
					}
					if ( recentItems == null ) {
						recentItems = new ArrayList<MovieEntity>();
					}	
														
					// The timestamp is set before insertion, so the stored copy carries the time
					// it was added.
					newItem.createdTimestamp = System.currentTimeMillis();
					
					recentItems.add(0, newItem);
					
					// remove duplicities
					Set<MovieEntity> lh = new LinkedHashSet<MovieEntity>( recentItems.size() );
					lh.addAll(recentItems);
					recentItems.clear();
					recentItems.addAll(lh);
					
					// once the list exceeds 20 items, keep only the first 19
					if (recentItems.size() > 20) {
						// subList returns a view of the deduplicated list rather than a new list.
						recentItems = recentItems.subList(0, 19);
					}

					api.storeRecentItems(recentItems);
							
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewRecentItem() - failed");
				}
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	
	/**
	 * Delegates with a null item to the same server call and the same completion message.
	 */
	public void removeAllRecentlyWatched() {
		removeRecentlyWatched(null);
	}
	
	public void removeRecentlyWatched(final MovieEntity me) {
		runTask(new Runnable() {

			@Override
			public void run() {

				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				// No catch is needed because this call declares no checked ApiException; the
				// completion message is therefore sent after every call that returns normally.
				api.removeMyRecentlyWatched(me);
				
				SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
						R.id.app_message_update_remove_all_recently_watched_items);
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	

	
	/**
	 * Adds a reminder only when no equal one exists, then sorts, trims, stores and reschedules
	 * alarms. A duplicate does nothing: no toast and no message.
	 */
	public void addNewReminder(final MovieEntity newItem) {
		runTask(new Runnable() {

			@Override
			public void run() {

				final ServerApiService api = SL
						.get(getApplicationContext(), ServerApiService.class);
				try {
					List<MovieEntity> reminders;
					reminders = api.getMyReminders();

					// in case we are reminder anything from WEB service, always reset its type and programId, otherwise scheduler alarm will no trigger, as object 
					// in arraylist is different as what we compere with (it has different type and programID)
					newItem.type = null;
					newItem.pvrProgramId = null;					
					if (!reminders.contains(newItem)) {
						reminders.add(newItem);
						
						// Sorting by start first is what lets the loop below trim from the head.
						MovieCollectionsUtils.sortByStartTimestamp(reminders);
						
						// remove reminders whose end timestamp is already in the past
						long now = System.currentTimeMillis();
						// Trimming stops at the first reminder that has not ended, so an ended
						// reminder that sorts behind it stays. The new item itself can be trimmed
						// if it has already ended, and the toast and message are still sent.
						while ( reminders.size() > 0 && reminders.get(0).getEndTimeStamp() < now ) {
							reminders.remove(0);
						}

						api.storeRemindersItems(reminders);

						// Queues alarm scheduling on the normal queue; a null second argument
						// means no removed item.
						scheduleReminders(reminders, null);

						displayToast( getString(R.string.service_user_notify_movie_added_to_reminders), Toast.LENGTH_SHORT );
						
						final Message msg = new Message();
						msg.obj = newItem;
						msg.arg1 = newItem.getId();
						msg.what = R.id.app_message_update_add_new_reminder;

						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(msg);
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewReminder() - failed");
					displayToast( getString(R.string.service_user_notify_movie_added_to_reminders_failed), Toast.LENGTH_LONG );
				}
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}

	
	/**
	 * Stores and reschedules only if an equal reminder was actually removed, passing the removed
	 * item so the alarm manager receives it. The toast and message are sent whether or not
	 * anything was found.
	 */
	public void removeReminder(final MovieEntity item) {
		runTask(new Runnable() {

			@Override
			public void run() {

				final ServerApiService api = SL
						.get(getApplicationContext(), ServerApiService.class);
				try {
					List<MovieEntity> reminders;
					reminders = api.getMyReminders();
					
					if (reminders.remove(item)) {
						api.storeRemindersItems(reminders);
						scheduleReminders(reminders, item);
					}

					displayToast( getString(R.string.service_user_notify_movie_removed_from_reminders), Toast.LENGTH_SHORT );
					
					final Message msg = new Message();
					msg.obj = item;
					msg.arg1 = item.getId();
					msg.what = R.id.app_message_update_remove_reminder;

					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendMessage(msg);
					
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removeReminder() - failed");
					
					displayToast( getString(R.string.service_user_notify_movie_removed_from_reminders_failed), Toast.LENGTH_LONG );
				}
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}

	
	/**
	 * Equality with an existing bookmark means nothing happens; the timestamp is set and the item
	 * goes to the front only when it is really added.
	 */
	public void addNewBookmark(final MovieEntity newItem) {
		runTask(new Runnable() {

			@Override
			public void run() {

				final ServerApiService api = SL
						.get(getApplicationContext(), ServerApiService.class);
				try {
					List<MovieEntity> bookmars;
					bookmars = api.getMyBookmarks();

					if (!bookmars.contains(newItem)) {
						newItem.createdTimestamp = System.currentTimeMillis();
						bookmars.add(0, newItem);

						api.storeBookmarkItems(bookmars);
						displayToast( R.string.service_user_notify_movie_added_to_bookmarks, Toast.LENGTH_SHORT );
						
						final Message msg = new Message();
						msg.obj = newItem;
						msg.arg1 = newItem.getId();
						msg.what = R.id.flag_my_reminders_added;

						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(msg);
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewBookmark() - failed");
					displayToast( R.string.service_user_notify_movie_added_to_bookmarks_failed, Toast.LENGTH_LONG );
				}
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}	
	
	/**
	 * If the item has a recording id and any stored bookmark shares its EPG id, the method returns
	 * with no toast and no message. An item not found in the list still gets the success toast and
	 * the message.
	 */
	public void removeBookmark(final MovieEntity item) {
		runTask(new Runnable() {
			
			@Override
			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					List<MovieEntity> bookmars = api.getMyBookmarks();					
					
					final MovieEntity bookmark = item;
					
					if ( bookmark.pvrProgramId != null ) {
						for ( MovieEntity me : bookmars ) {
							if ( me.epgId == bookmark.epgId ) {
								// if there is an exact match - epgId equals
								// just do not remove it - it should be bookmark by user
								return; 
							}
						}
					}
					
					if ( bookmars.remove(bookmark) ) {
						api.storeBookmarkItems(bookmars);
					} else {
						DebugLog.w("UpdateService.removeBookmark() - NOT FOUND");
					}					
					displayToast( getString(R.string.service_user_notify_movie_removed_from_bookmarks), Toast.LENGTH_LONG );

					final Message msg = new Message();
					msg.obj = bookmark;
					msg.arg1 = bookmark.getId();
					msg.what = R.id.flag_my_reminders_remover;

					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendMessage(msg);
					
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removeBookmark() - failed");
					displayToast( getString(R.string.service_user_notify_movie_removed_from_bookmarks_failed), Toast.LENGTH_LONG );
				}
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	
	
	/**
	 * The server is updated first; the local settings and the two analytics events follow only if
	 * that call succeeds. The null token puts this on the normal queue, so it also triggers the
	 * progress notification.
	 */
	public void changeParentalAudience(final String parentalListingAudience, final String parentalPlaybackAudience) {
		runTask(new Runnable() {
			
			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.changeParentalAudience(parentalListingAudience, parentalPlaybackAudience);
					displayToast( getString(R.string.service_user_notify_parental_change_audience_success), Toast.LENGTH_SHORT );

					// store the audience to the settings service					
					SL.get(getApplicationContext(), AppSettingsService.class).setParentalAudienceLevel(parentalListingAudience, parentalPlaybackAudience);
					
					// log the change of parental audience level
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("level", parentalListingAudience );
					FlurryHelper.logEvent("parental-listing-set", flurryParams);

					Map<String, String> flurryParamsPlayback = new HashMap<String, String>();
					flurryParamsPlayback.put("level", parentalPlaybackAudience );
					FlurryHelper.logEvent("parental-playback-set", flurryParamsPlayback);
					
				} catch (ApiException e) {
					DebugLog.e("UpdateService.changeParentalAudience() - failed");
					displayToast( getString(R.string.service_user_notify_parental_change_audience_failed), Toast.LENGTH_LONG );
				}
			}
		}, null);	
	}
	

	/**
	 * The new PIN is written to local settings only after the server accepts the change.
	 */
	public void changeParentalPin(final String newPIN, final String oldPIN) {
		runTask(new Runnable() {

			@Override
			public void run() {

				final ServerApiService api = SL
						.get(getApplicationContext(), ServerApiService.class);
				try {
					api.changeParentalPin( newPIN, oldPIN );
					displayToast( getString(R.string.service_user_notify_parental_change_pin_success), Toast.LENGTH_SHORT );
					SL.get(getApplicationContext(), AppSettingsService.class).setParentalPin( newPIN );
				} catch (ApiException e) {
					DebugLog.e("UpdateService.changeParentalPin() - failed");
					displayToast( getString(R.string.service_user_notify_parental_change_pin_failed), Toast.LENGTH_LONG );
				}
			}
		}, null);
	}	

	/**
	 * Fetches the PIN hash and writes it locally only when it is non-empty and differs from the
	 * stored one; TextUtils.isEmpty also treats null as empty.
	 */
	public void updateParentalPinHash() {
		runTask(new Runnable() {

			@Override
			public void run() {
				final ServerApiService api = SL
						.get(getApplicationContext(), ServerApiService.class);
				try {
					String hash = api.getParentalPinHash();
					
					DebugLog.d("ServerAPI.updateParentalPinHash() - new hash:" + hash);
					
					if (!TextUtils.isEmpty(hash)) {
						
						AppSettingsService s = SL.get(getApplicationContext(),
								AppSettingsService.class);
						if (!hash.equals(s.getParentalPinHash())) {
							DebugLog.d("UpdateService.updateParentalPinHash() - parental pin was updated");
							s.setParentalPinHash(hash);
						}
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateParentalPinHash() - failed");
				}	
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	
	/**
	 * The movie's parentalControl field is changed in place only after the server call succeeds;
	 * the follow-up message is empty, so listeners must re-read state themselves.
	 */
	public void setPvrParentalLock( final MovieEntity movie, final boolean lockState) {
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.setPvrParentalLock( movie.getId(), lockState );
					movie.parentalControl = lockState;
					if ( lockState ) {
						displayToast( getString(R.string.service_user_notify_parental_change_recoding_locked), Toast.LENGTH_LONG );
					} else {
						displayToast( getString(R.string.service_user_notify_parental_change_recoding_unlocked), Toast.LENGTH_SHORT );
					}
					
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
							R.id.app_message_update_lock_record_item);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.setMyRecordingParentalLock() - failed");
					displayToast( getString(R.string.service_user_notify_parental_change_recoding_failed), Toast.LENGTH_LONG );
				}
				
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	
	/**
	 * Failures are only logged: no toast and no message.
	 */
	public void saveVideoPlaybackPosition( final int entityId, final String  entityType, final double watchPositionInS ) {
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.saveVideoPlaybackPosition(entityId, entityType, watchPositionInS);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.saveVideoPlaybackPosition() - failed");
				}
			}
		}, null );
		
	}

	/**
	 * The update message is sent only on success; on failure only a toast is shown.
	 */
	public void saveFavoriteChannelsList( final Map<String, List<String>> favoriteChannelsGroups )
	{
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.saveFavoriteChannelsList( favoriteChannelsGroups );
					SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(
							  R.id.app_message_update_favorite_channels_list );
				} catch (ApiException e) {
					DebugLog.e("UpdateService.saveFavoriteChannelsList() - failed");
					displayToast( getString(R.string.settings_edit_favorites_error), Toast.LENGTH_LONG );
				}
			}
		}, null );		
	}

	public void updateChannelsConfiguration()
	{
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.updateChannelsConfiguration();
				} catch (ApiException e) {
					DebugLog.e("UpdateService.storeChannelsConfiguration() - failed");
					displayToast( getString(R.string.settings_edit_favorites_error), Toast.LENGTH_LONG );
				}
			}
		}, null );				
	}	
	
	/**
	 * Works only on the local database and calls no server, but it is still serialized on the
	 * normal queue behind any earlier normal tasks.
	 */
	public void changeChannelOrder( final int itemId, final int from, final int to ) 
	{
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final DbService db = SL.get(getApplicationContext(), DbService.class);
				db.changeChannelOrder( itemId, from, to );
			}
		}, null );				
	}	
	
	public void rateVodEntity( final int entityId, final int rating ) {
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.rateVodEntity(entityId, rating);
					displayToast( getString(R.string.service_user_notify_vod_rate_success), Toast.LENGTH_SHORT );
					
				} catch (ApiException e) {
					DebugLog.e("UpdateService.rateVoidEntity(" + entityId + ", " + rating + ") - failed");
					displayToast( getString(R.string.service_user_notify_vod_rate_failed), Toast.LENGTH_LONG );
				}
				
			}
		}, TASK_TYPE_HIGH_PRIORITY);

	}

	/**
	 * arg1 is 1 whenever the server answered: on success, or on a ServerError, where a
	 * PurchasedEntityInfo holding only the response code is built. Any other ApiException gives
	 * arg1 0 and obj null. ServerError is caught before the general ApiException handler.
	 */
	public void purchaseVodEntity( final int entityId, final String pin ) {
		runTask(new Runnable() {

			@Override
			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);		
				Message msg = new Message();
				ServerApiService.PurchasedEntityInfo result = null;
				msg.what = R.id.app_message_purchase_vod_entity;
				try {
					result = api.purchaseEntity(entityId, pin);
					msg.arg1 = 1;
				} catch (ServerError ex) {
					result = new ServerApiService.PurchasedEntityInfo();
					result.responseCode = ex.getResponseCode();
					msg.arg1 = 1; // inform main thread that WS is alive					
				}catch (ApiException e) {
					msg.arg1 = 0;
					DebugLog.e("UpdateService.purchaseVodEntity(" + entityId + ") - failed");
				}	
				msg.obj = result;
				SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
			}
		}, TASK_TYPE_HIGH_PRIORITY);
	}
	
	public void removePairedDevice( final String deviceId ) 
	{
		runTask(new Runnable() {

			@Override
			public void run() {
				
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.removePairedDevice(deviceId);
					displayToast( getString(R.string.service_user_notify_payments_paired_device_removed_success), Toast.LENGTH_SHORT );
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removePairedDevice(" + deviceId + ") - failed");
					displayToast( getString(R.string.service_user_notify_payments_paired_device_removed_failed), Toast.LENGTH_LONG );
				}
			}
		}, null );			
	}
	
	public void setDeviceName( final String deviceIdOrStbCode, final String newDeviceName, final boolean stbDevice )
	{
		runTask(new Runnable() {

			@Override
			public void run() {
				final ServerApiService api = SL.get(getApplicationContext(), ServerApiService.class);
				try {
					api.setDeviceName(deviceIdOrStbCode, newDeviceName, stbDevice);
					displayToast( getString(R.string.service_user_notify_payments_set_device_name_success), Toast.LENGTH_SHORT );
				} catch (ApiException e) {
					DebugLog.e("UpdateService.setDeviceName(" + deviceIdOrStbCode + ") - failed");
					displayToast( getString(R.string.service_user_notify_payments_set_device_name_failed), Toast.LENGTH_LONG );					
				}
			}
		}, null );					
	}
	
	/**
	 * Schedules reminder alarms for the given reminders and item.
	 */
	public synchronized void scheduleReminders(final List<MovieEntity> reminders,
			final MovieEntity item) {
		// Runs on the normal worker thread with a new ReminderAlarmManager each time, using the
		// service as its context. addNewReminder passes a null item, while removeReminder passes
		// the removed one.
		runTask(new Runnable() {

			@Override
			public void run() {
				ReminderAlarmManager alarmManager;				
				alarmManager = new ReminderAlarmManager(UpdateService.this);
				alarmManager.schedule( reminders, item );						
			}
		}, null);
	}
	
	
	
	/**
	 * For the cancelable token it drops queued cancelable tasks, interrupts the normal worker
	 * thread (whatever it is running), and flags a running CancelableRunnable. High-priority tasks
	 * are then posted immediately with no progress messages. Any other task first clears a pending
	 * progress_start, schedules the delayed start notice after PROGRESS_START_NOTIFY_DELAY ms,
	 * posts the task, then queues progress_start behind it.
	 */
	private void runTask(Runnable task, Object token) {
		
		if ( TASK_TYPE_CANCELABLE.equals( token ) ) {
			DebugLog.d("Try to interrupt current task: " + mServiceHandler.getLooper().getThread().getId());
			mServiceHandler.removeCallbacksAndMessages(token);
			mServiceHandler.getLooper().getThread().interrupt();			
			
			if (mRunningTask != null && mRunningTask instanceof CancelableRunnable) {
				((CancelableRunnable) mRunningTask).cancel();
			}			
		}
		
		if ( TASK_TYPE_HIGH_PRIORITY.equals( token ) ) {
			mServiceHandlerHP.postAtTime(task, token,
					SystemClock.uptimeMillis());
		} else {
			// Removing the pending progress_start collapses bursts: for three tasks queued
			// together, each call deletes the marker left by the previous one, so a single
			// progress_start follows the last task.
			mServiceHandler.removeMessages(R.id.app_message_progress_start);
			
			// post back to interested components
			SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessageDelayed(
					R.id.app_message_progress_start_delayed,
					PROGRESS_START_NOTIFY_DELAY);
						
			mServiceHandler.postAtTime(task, token,
					SystemClock.uptimeMillis());
			// This marker is handled only after the task ahead of it finishes. If that takes under
			// 800 ms, the handler cancels the delayed notice before it fires; otherwise the
			// delayed notice is delivered first.
			mServiceHandler.sendEmptyMessage(R.id.app_message_progress_start);		
		}
	}

	/**
	 * Toasts are shown from mHandler's thread rather than from the worker thread that calls this.
	 */
	private void displayToast(final String text, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Same as above, but resolves the text from a string resource id.
	 */
	private void displayToast(final int textRsId, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), textRsId, duration)
						.show();
			}
		});
	}

	/**
	 * A null token matches everything, so every queued task and progress marker on the normal
	 * queue is dropped; the high-priority queue is untouched. The running task ends only if it
	 * checks for cancellation or responds to interruption.
	 */
	public void stopAll() {
		mServiceHandler.removeCallbacksAndMessages(null);
		mServiceHandler.getLooper().getThread().interrupt();
		
		if (mRunningTask != null && mRunningTask instanceof CancelableRunnable) {
			((CancelableRunnable) mRunningTask).cancel();
		}	
		
		mServiceHandler.getLooper().getThread().interrupt();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both workers run at minimum thread priority; getLooper below blocks until each started
		// thread has its Looper ready.
		HandlerThread thread = new HandlerThread("UpdateService");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

		HandlerThread threadHP = new HandlerThread("UpdateServiceHP");
		threadHP.setPriority(Thread.MIN_PRIORITY);
		threadHP.start();
		

		mServiceLooper = thread.getLooper();
		// Posted Runnables run directly and bypass this callback; the only message acted on is
		// progress_start, which swaps the delayed notice for an immediate one.
		mServiceHandler = new Handler(mServiceLooper, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if ( msg.what == R.id.app_message_progress_start ) {
					GlobalHandlerService gh = SL.get(getApplicationContext(), GlobalHandlerService.class);
					gh.removeMessages(R.id.app_message_progress_start_delayed);
					gh.sendEmptyMessage(R.id.app_message_progress_start);
				}
				return true;
			}
		});
		
		mServiceLooperHP = threadHP.getLooper();
		// This callback does nothing with any message; the high-priority queue is used only for
		// posted Runnables.
		mServiceHandlerHP = new Handler(mServiceLooperHP, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if ( msg.what == R.id.app_message_progress_start ) {
				}
				return true;
			}
		});		
		
		// Returning false lets any message fall through to Handler.handleMessage; this handler is
		// used only to post toast Runnables.
		mHandler = new Handler(new android.os.Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		// quit discards tasks still queued on both loopers; a task already running carries on
		// until it returns.
		mServiceLooper.quit();
		mServiceLooperHP.quit();
	}

	/**
	 * Binder implementation which supports direct interaction between client
	 * and service when they are running in the same process.
	 */
	public class UpdateServiceBinder extends Binder {
		/**
		 * Gives same-process clients direct access to the service instance so they can call its
		 * public methods.
		 */
		public UpdateService getService() {
			// Return this instance of UpdateService so clients can call public
			// methods
			return UpdateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Created with the service instance, so every onBind call returns this same binder.
	 */
	private final IBinder mBinder = new UpdateServiceBinder();

}
