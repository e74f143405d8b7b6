/*
 * Builds a quick-action popup for a play button that offers playback on this device and on each
 * subscribed set-top box, then carries out the chosen action. initActions fills in the items and
 * the click listener. Choices for this device go to playVideoOnThisDevice, which shows a progress
 * dialog, fetches stream data in an AsyncTask and hands the URL to PlayerSupport. Choices for a
 * box open RemoteControlActivity. When the parental lock applies, the entity, service type, box
 * index and position are kept in fields and a password dialog is shown; onPasswordAuthorize later
 * resumes playback from those fields.
 */
package tv.dalbenia.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.NotPurchasedException;
import tv.dalbenia.android.api.exception.NotSupportedException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.player.PlayerFactory;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

public class PlayButtonActions extends QuickAction implements PasswordDialog.PasswordDialogCallback {

	private Context mContext = null;
	private Fragment mFragment = null;
	private MovieEntity mEntity = null;
	private int mRemotePosition = -1;
	private boolean isActionsShowed = false;
	private ProgressDialog progressDialog;
	/**
	 * Set only when the context is one of the three activity types checked in the constructor,
	 * otherwise it stays null; dialogs and fragment managers are taken from it.
	 */
	private FragmentActivity mActivity;
	private Handler.Callback mProgressDialogCallback;
	private Handler mHandler;
	private View mPlayBtn;
	private boolean isPlayableOnAndroid = true;
	private boolean isStartOverEnabled = false;
	private int mCurrentActionId;
	/**
	 * Total of device items plus remote items added by initActions; zero disables the play button.
	 */
	private int mQuickActionsCount;
	/**
	 * Set by the "start from beginning" item so the next stream fetch skips position restoring;
	 * the background task clears it after use.
	 */
	private boolean isRecentStartOver = false;
	/**
	 * Service type of the latest device playback request, kept so a parental-password success can
	 * replay with the same type.
	 */
	private String mRequiredServiceType;

	public PlayButtonActions(Context context) {
		super(context);
		mContext = context;
		if (context instanceof MainActivity) {
			mActivity = (MainActivity) context;
		} else if (context instanceof PhoneDetailActivity) {
			mActivity = (PhoneDetailActivity) context;
		} else if (context instanceof RemoteControlActivity) {
			mActivity = (RemoteControlActivity) context;
		}
		// Handles the action_progress message, which is sent both as a delayed timeout and right
		// after a stream fetch. It dismisses the progress dialog and removes any pending copy of
		// the message so the other path finds nothing left to do. It returns false, so the
		// Handler's own handleMessage still runs.
		mProgressDialogCallback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (mContext != null) {
					if (msg.what == R.id.action_progress) {
						mHandler.removeMessages(R.id.action_progress);
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
				return false;
			}
		};
		mHandler = new Handler(mProgressDialogCallback);
	}

	public void initActions(final MovieEntity me, boolean visibleControls, final Context context, final View playBtn, final Fragment fragment) {
		mFragment = fragment;
		initActions(me, visibleControls, context, playBtn);
	}

	/**
	 * Does nothing when visibleControls is false, so the popup keeps whatever items and listener
	 * it had before.
	 */
	public void initActions(final MovieEntity me, boolean visibleControls, final Context context, final View playBtn) {
		mPlayBtn = playBtn;
		if (visibleControls) {

			setAnimStyle(4);

			final ServerApiService api = SL.get(mContext, ServerApiService.class);
			final Channel channelInfo = SL.get(mContext, ChannelInfoService.class).getChannel(me.channelKey);
			final List<StbAccount> stbs = api.getAllSubscriptionStbAccounts();
			int remoteActionCounter = 0;

			// A programme that is on air now gets -1, so neither the device items nor the remote
			// items offer the start/continue pair. A VOD with a saved positive position keeps it.
			final int startFromPosition = me.isPlayingTVProgram() ? -1 : me.watchPosition;

			mQuickActionsCount = 0;

			final long currentTime = System.currentTimeMillis();
			// Local playback is allowed for VOD, for entities whose channel is unknown, or for
			// channels flagged liveTvPlayable.
			isPlayableOnAndroid = me.isVod() || channelInfo == null || channelInfo.liveTvPlayable;
			// Start-over is offered only for a live programme on a channel with start-over
			// enabled, and only once more than 30000 ms have passed since me.startTimestamp.
			isStartOverEnabled = me.isPlayingTVProgram() && channelInfo != null && channelInfo.startOverTvEnabled && (currentTime - me.startTimestamp > 30000);
			if (channelInfo != null && !channelInfo.liveTvPlayable) {
				DebugLog.d("========================= NOT PLAYABLE ON ANDROID ==========================");
				DebugLog.d("========================= NAME: " + (me.title == null ? "null" : me.title));
				DebugLog.d("========================= TYPE: " + me.getEntityType());
				DebugLog.d("========================= LIVE: " + channelInfo.liveTvPlayable);
				DebugLog.d("========================= TSFT: " + channelInfo.timeShiftEnabled);
			}
			// Device item ids are negative: -3 plays now, -1 plays start-over, -4 plays from the
			// start, -2 continues. They must not clash with remote ids, which count up from 0.
			if (isPlayableOnAndroid) {
				if (startFromPosition <= 0) {
					if (me.isPlayingTVProgram()) {
						final String playMessage = mContext.getString(R.string.play_programme_live_on);
						addActionItem(new ActionItem(-3, playMessage));
						mQuickActionsCount++;

						// The device start-over item also needs player support. The remote
						// start-over items below depend only on isStartOverEnabled.
						if (isStartOverEnabled && PlayerFactory.startOverSupported()) {
							addActionItem(new ActionItem(-1, mContext.getString(R.string.play_vod_start)));
							mQuickActionsCount++;
						}
					} else {
						// Cleared so the remote loop below does not add start-over items for
						// non-live entities, and the click handler does not pair up ids.
						isStartOverEnabled = false;
						addActionItem(new ActionItem(-3, mContext.getString(R.string.play_vod)));
						mQuickActionsCount++;
					}
				} else {
					addActionItem(new ActionItem(-4, mContext.getString(R.string.play_vod_start)));
					mQuickActionsCount++;

					addActionItem(new ActionItem(-2, mContext.getString(R.string.play_vod_continue)));
					mQuickActionsCount++;
				}
			}
			// Each box gets one or two consecutive ids. It gets two when start-over is enabled or
			// a saved position exists, and the click handler divides by 2 in those cases to find
			// the box again.
			for (final StbAccount stb : stbs) {
				if (stb.deviceName == null) {
					// Fills in a missing name with the account code. This changes the shared
					// StbAccount object.
					stb.deviceName = stb.code;
				}
				if (startFromPosition <= 0) {
					String formatLabel;
					if (me.isPlayingTVProgram()) {
						formatLabel = mContext.getString(R.string.play_program_from);
					} else {
						formatLabel = mContext.getString(R.string.play_movie_from);
					}
					String label = String.format(formatLabel, stb.deviceName);
					addActionItem(new ActionItem(remoteActionCounter, label));
					remoteActionCounter++;
					if (isStartOverEnabled) {
						addActionItem(new ActionItem(remoteActionCounter, String.format(mContext.getString(R.string.play_movie_start_from), stb.deviceName)));
						remoteActionCounter++;
					}
				} else {
					addActionItem(new ActionItem(remoteActionCounter, String.format(mContext.getString(R.string.play_movie_start_from), stb.deviceName)));
					remoteActionCounter++;

					addActionItem(new ActionItem(remoteActionCounter, String.format(mContext.getString(R.string.play_movie_continue_from), stb.deviceName)));
					remoteActionCounter++;
				}
			}

			mQuickActionsCount += remoteActionCounter;

			if (mQuickActionsCount == 0) {
				playBtn.setEnabled(false);
			}

			setOnActionItemClickListener(new OnActionItemClickListener() {
				@Override
				public void onItemClick(final QuickAction source, final int pos, int actionId) {
					// -4 clears the entity's watch position and flags the start-over, so the fetch
					// task does not restore a saved position.
					if (actionId == -4) {
						isRecentStartOver = true;
						me.watchPosition = -1;
						playVideoOnThisDevice(me, null);
					} else if (actionId == -3) {
						playVideoOnThisDevice(me, null);
						isRecentStartOver = false;
					} else if (actionId == -1) {
						playVideoOnThisDevice(me, MovieEntity.SERVICE_TYPE_STARTOVER_TV);
						isRecentStartOver = false;
					} else if (actionId == -2) {
						playVideoOnThisDevice(me, null);
						isRecentStartOver = false;
					} else if (actionId >= 0) {
						final AppSettingsService s = SL.get(mContext, AppSettingsService.class);
						int explicitPosition = startFromPosition;
						// remote actions come in pairs per STB: map the action id back to the STB index
						if (explicitPosition <= 0) {
							if (isStartOverEnabled) {
								if ((actionId % 2) == 1) {
									explicitPosition = 0;
								}
								actionId = actionId / 2;
							}
						} else {
							// Example with saved position 500: box 2 has ids 4 (start) and 5
							// (continue). Id 4 is even, so explicitPosition becomes -1; id 5 keeps
							// 500. Both divide to index 2.
							if ((actionId % 2) == 0) {
								explicitPosition = -1;
							}
							actionId = actionId / 2;
						}
						DebugLog.d("DetailFragment" + " - launching remote " + actionId + ", position: " + explicitPosition);
						// When locked, the entity, position and box index are kept so
						// onPasswordAuthorize can launch the remote session with request code 2.
						if (s.isParentalLockLocked() && ParentalControl.checkEntityForPlay(mContext, me)) {
							mEntity = me;
							mRemotePosition = explicitPosition;
							mCurrentActionId = actionId;
							if (mFragment != null) {
								PasswordDialog.show(mActivity.getSupportFragmentManager(), mFragment, 2, null);
							} else {
								PasswordDialog.show(mActivity.getSupportFragmentManager(), 2);
							}
						} else {
							mPlayBtn.setEnabled(true);
							isActionsShowed = false;
							RemoteControlActivity.call(mContext, me, stbs.get(actionId).messagingId, explicitPosition);
						}
					}
					// Runs after every click, including when a password dialog was just opened.
					mPlayBtn.setEnabled(true);
					isActionsShowed = false;
				}
			});
		}
	}

	public boolean isActionsShowed() {
		return isActionsShowed;
	}

	public void setActionShowState(boolean state) {
		isActionsShowed = state;
	}

	public void playVideoOnThisDevice(final MovieEntity me, String serviceType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "onDevice");
		FlurryHelper.logEvent("detail-played", params);
		// If no type is given, a live programme uses live TV and an ended programme uses
		// timeshift; otherwise it stays null.
		if (serviceType == null) {
			if (me.isPlayingTVProgram()) {
				serviceType = MovieEntity.SERVICE_TYPE_LIVE_TV;
			} else if (me.isEndedTVProgram()) {
				serviceType = MovieEntity.SERVICE_TYPE_TIMESHIFT_TV;
			}
		}

		progressDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading_stream));
		// Dismisses the progress dialog after 40000 ms if the fetch has not finished by then.
		mHandler.sendEmptyMessageDelayed(R.id.action_progress, 40000);

		mRequiredServiceType = serviceType;

		// The result string is either a stream URL or one of the markers "parental",
		// "not_purchased" or "not_supported". It is null when no stream data came back or an
		// ApiException was caught. onPostExecute branches on these values.
		new AsyncTask<String, Void, String>() {
			private String mServiceType;
			private StreamData.Encryption encryption;
			private double watchPosition;
			private boolean trimmedTimeshift;

			@Override
			protected String doInBackground(String... params) {
				AppSettingsService settings = SL.get(mContext, AppSettingsService.class);
				// Parental check runs again here, so the dialog is also shown for calls that do
				// not come through the click listener.
				if (settings.isParentalLockLocked() && ParentalControl.checkEntityForPlay(mContext, me)) {
					mEntity = me;
					return "parental";
				} else {
					mServiceType = params[0];
					try {
						DebugLog.i("DetailFragment play video type " + me.getEntityType() + ", ID: " + me.getId() + ", serviceType: " + mServiceType);
						ServerApiService api = SL.get(mContext, ServerApiService.class);
						StreamData streamData = api.getStream(me, mServiceType);
						if (streamData != null) {
							trimmedTimeshift = streamData.isTimeshiftEndTrimmed();
							encryption = streamData.getEncryption();

							if (!isRecentStartOver) {
								// watchPosition is a new field of this task and starts at 0, so
								// this branch runs on each fetch.
								if (watchPosition == 0) {
									ChannelInfoService channelInfoService = SL.get(mContext, ChannelInfoService.class);
									// The entity's own saved position is used only when the server
									// reports none. Example: entity 120, server 0, channel
									// epgStartOverlap 300000 gives 120 + 300000 / 1000 = 420.
									if (me.watchPosition > 0 && streamData.getWatchPosition() <= 0) {
										watchPosition = me.watchPosition;
									} else {
										watchPosition = streamData.getWatchPosition();
									}
									if (me != null && channelInfoService.getChannel(me.channelKey) != null) {
										watchPosition += channelInfoService.getChannel(me.channelKey).epgStartOverlap / 1000;
									}
								}
							} else {
								isRecentStartOver = false;
							}
							return streamData.getStreamURI();
						}
					} catch (NotPurchasedException e) {
						DebugLog.d("Error getting stream uri. Entity or entity source not purchased.");
						return "not_purchased";
					} catch (NotSupportedException e) {
						DebugLog.d("Error getting stream uri. Entity cannot be played on this device.");
						return "not_supported";
					} catch (ApiException ex) {
						DebugLog.e("Get stream failed", ex);
					}
					return null;
				}
			}

			@Override
			protected void onPostExecute(final String result) {
				if (mContext != null) {
					if (mFragment != null) {
						// A fragment that is no longer added is dropped, so dialogs below are
						// shown through the activity instead.
						if (!mFragment.isAdded()) {
							mFragment = null;
						}
					}
					// Dismisses the progress dialog now instead of waiting for the 40000 ms
					// timeout.
					mHandler.sendEmptyMessage(R.id.action_progress);
					if (result != null && !"not_supported".equals(result)) {
						if ("parental".equals(result)) {
							if (mFragment != null) {
								PasswordDialog.show(mActivity.getSupportFragmentManager(), mFragment);
							} else {
								PasswordDialog.show(mActivity.getSupportFragmentManager());
							}
						} else if ("not_purchased".equals(result)) {
							if (mFragment != null) {
								MessageFragmentDialog.showMessage(mActivity.getSupportFragmentManager(), mActivity.getString(R.string.not_purchased_message), mFragment, R.string.not_purchased_message);
							} else {
								MessageFragmentDialog.showMessage(mActivity.getSupportFragmentManager(), mActivity.getString(R.string.not_purchased_message));
							}
						} else if (trimmedTimeshift && mFragment != null && mFragment.isAdded()) {
							final String title = (TextUtils.isEmpty(me.title)) ? mActivity.getString(R.string.app_name) : me.title;

							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle(title);
							builder.setCancelable(false);
							builder.setMessage(mActivity.getString(R.string.overlay_stream_message));
							builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									play(result);
								}
							});
							builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
								}
							});
							builder.create().show();
						} else {
							play(result);
						}
					} else {
						// Reached for null or "not_supported". The remote-control hint is added
						// only when at least one box account exists.
						StringBuilder messageText = new StringBuilder();
						messageText.append(mActivity.getResources().getString(R.string.no_compatible_player_message));
						ServerApiService api = SL.get(mContext, ServerApiService.class);
						final List<StbAccount> stbs = api.getAllSubscriptionStbAccounts();
						if (stbs != null && !stbs.isEmpty()) {
							messageText.append(" " + mActivity.getResources().getString(R.string.remote_control_purpose));
						}
						MessageFragmentDialog.showMessage(mActivity.getSupportFragmentManager(), messageText.toString());
					}
				}
			}

			private void play(String url) {
				PlayerSupport ps = new PlayerSupport(mActivity);
				DebugLog.d("DetailFragment", "encryption: " + encryption.name());
				// Copies the computed position into the entity, cutting off any fraction through
				// the int cast. After a recent start-over it is 0.
				me.watchPosition = (int) watchPosition;
				ps.play(me, url, mServiceType, encryption);
			}
		}.execute(serviceType);
	}

	public int getActionCount() {
		return mQuickActionsCount;
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		// Only request code 0 re-enables the play button; other codes leave it as it is.
		if (requestCode == 0) {
			mPlayBtn.setEnabled(true);
			isActionsShowed = false;
		}
	}

	public void setEntity(MovieEntity mEntity) {
		this.mEntity = mEntity;
	}

	public MovieEntity getEntity() {
		return this.mEntity;
	}

	public void setRequiredServiceType(String requiredServiceType) {
		mRequiredServiceType = requiredServiceType;
	}

	public String getRequiredServiceType() {
		return mRequiredServiceType;
	}

	/**
	 * Password checking is left to the ProjectBaseActivity context; a failure returns false
	 * without playing. Code 0 replays on this device with mEntity and mRequiredServiceType. Code 2
	 * opens the remote session using the box index and position stored by the click listener.
	 */
	@Override
	public boolean onPasswordAuthorize(final String passwordForVerification, final int requestCode) {
		boolean bool;
		ProjectBaseActivity base = (ProjectBaseActivity) mContext;
		if (!base.onPasswordAuthorize(passwordForVerification, requestCode)) {
			bool = false;
		} else if (requestCode == 0) {
			playVideoOnThisDevice(mEntity, mRequiredServiceType);
			bool = true;
		} else if (requestCode == 2) {
			ServerApiService api = SL.get(mActivity, ServerApiService.class);
			final List<StbAccount> stbs = api.getAllSubscriptionStbAccounts();
			mPlayBtn.setEnabled(true);
			isActionsShowed = false;
			RemoteControlActivity.call(mActivity, mEntity, stbs.get(mCurrentActionId).messagingId, mRemotePosition);
			// Reset so a stale position is not reused by a later authorization.
			mRemotePosition = -1;
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "STB");
			FlurryHelper.logEvent("epg-played", params);
			bool = true;
		} else {
			bool = false;
		}
		return bool;
	}

	public boolean isPlayableOnThisDevice() {
		return isPlayableOnAndroid;
	}
}
