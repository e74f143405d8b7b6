/*
 * Drives a set-top box through a Remote. onCreate chooses the box, connects, and may queue a play
 * command; the buttons and seek bars send commands; the Remote's callbacks fill the status views
 * and refresh the right-pane fragment. The latest PlayerInfo is kept so the mute and standby
 * toggles can choose which command to send. A command refused by parental control is replayed only
 * after a later PIN check succeeds.
 */
package tv.dalbenia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.List;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.fragments.RemoteChannelsFragment;
import tv.dalbenia.android.fragments.RemoteChaptersFragment;
import tv.dalbenia.android.fragments.RemoteTracksFragment;
import tv.dalbenia.android.remote.AudioSubtitleTracks;
import tv.dalbenia.android.remote.IPlayerInfoUpdateListener;
import tv.dalbenia.android.remote.PlayerInfo;
import tv.dalbenia.android.remote.Remote;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Remote control of a set-top box: its player state, its commands and the channel, track and
 * chapter lists in the right pane.
 */
public class RemoteControlActivity extends ProjectBaseActivity implements IPlayerInfoUpdateListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Tag of whichever fragment fills root_container, so getRightFragment finds it after a replace
	 * or a recreation.
	 */
	private static final String RIGHT_FRAGMENT_TAG = "RC_RIGHT_FRAGMENT";

	/** The box asks for the PIN when it needs one; the replay after the PIN dialog fills it in. */
	private static final String PIN_PLACEHOLDER = "{pin}";

	/**
	 * Null until the first update, and the toggles treat null as "not in standby, not muted".
	 */
	public PlayerInfo mLastPlayerInfo;

	private Remote mRemote;

	/**
	 * Stops each player update from scrolling the channel list again to the same channel.
	 */
	private String mScrolledChannelKey;

	/**
	 * Volatile because a Remote thread sets it while the PIN callbacks read and clear it.
	 */
	private volatile boolean mRetryAfterPin;

	private TextView vStatus, vNowPlaying, vPosition;

	private SeekBar vSeek, vVolume;

	private Button vMute, vStandby, vChapters;

	/**
	 * Opens the remote of the given box and plays the entity there; position -1 plays live or from
	 * the start, 0 starts a running programme over, above 0 continues from there (seconds).
	 */
	public static void call(Context context, MovieEntity entity, String stbMessagingId, int position) {
		Intent intent = new Intent(context, RemoteControlActivity.class);
		intent.putExtra("entity", entity);
		intent.putExtra("stbMessagingId", stbMessagingId);
		intent.putExtra("position", position);
		context.startActivity(intent);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_remote_control;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rc_title);

		vStatus = (TextView) findViewById(R.id.rc_status);
		vNowPlaying = (TextView) findViewById(R.id.rc_now_playing);
		vPosition = (TextView) findViewById(R.id.rc_position);
		vSeek = (SeekBar) findViewById(R.id.rc_seek);
		vVolume = (SeekBar) findViewById(R.id.rc_volume);
		vMute = (Button) findViewById(R.id.rc_mute);
		vStandby = (Button) findViewById(R.id.rc_standby);
		vChapters = (Button) findViewById(R.id.rc_chapters);
		vSeek.setOnSeekBarChangeListener(this);
		vVolume.setOnSeekBarChangeListener(this);

		// After a recreation the fragment manager restores the right fragment itself, so only a
		// fresh start adds the channel list.
		if (savedInstanceState == null) {
			showRightFragment(new RemoteChannelsFragment());
		}

		// the listener must be set before the messaging id, which connects
		mRemote = new Remote(this);
		mRemote.setPlayerInfoUpdateListener(this);

		// The box is the intent's id, else the last used one, else the first box of the
		// subscription; e.g. with no extra and no saved id but two boxes, the first box's
		// messagingId is used.
		AppSettingsService settings = SL.get(getApplicationContext(), AppSettingsService.class);
		String messagingId = getIntent().getStringExtra("stbMessagingId");
		if (messagingId == null) {
			messagingId = settings.getLastusedStbMessagingId();
		}
		if (messagingId == null) {
			List<StbAccount> stbs = SL.get(getApplicationContext(), ServerApiService.class).getAllSubscriptionStbAccounts();
			if (stbs != null && !stbs.isEmpty()) {
				messagingId = stbs.get(0).messagingId;
			}
		}
		DebugLog.d("RemoteControlActivity.onCreate() - STB " + messagingId);
		// With no box the activity stays open showing a message, and no command is sent.
		if (messagingId == null) {
			vStatus.setText(R.string.rc_no_stb);
			return;
		}
		vStatus.setText(R.string.rc_connecting);
		settings.saveLastusedStbMessagingId(messagingId);
		mRemote.setStbMessagingId(messagingId);

		// commands queue behind the connection on the remote's thread
		MovieEntity entity = (MovieEntity) getIntent().getSerializableExtra("entity");
		// Only on a fresh start, so a rotation does not send the play command again.
		if (savedInstanceState == null && entity != null) {
			play(entity, getIntent().getIntExtra("position", -1));
		}
	}

	private void play(MovieEntity me, int position) {
		// A running TV programme goes live unless position is 0, which starts it over, and a
		// channel always goes live; e.g. a running programme with position -1 calls tvPlayLive,
		// with 0 programPlay.
		if ((me.isPlayingTVProgram() && position != 0) || MovieEntity.TYPE_CHANNEL.equals(me.getEntityType())) {
			mRemote.tvPlayLive(me.channelKey, PIN_PLACEHOLDER);
			return;
		}
		if (me.isTVProgram()) {
			mRemote.programPlay(me.getEpgId(), PIN_PLACEHOLDER);
		} else if (me.isPvrProgram()) {
			mRemote.npvrPlay(me.getId(), PIN_PLACEHOLDER);
		} else if (me.isOpvr()) {
			mRemote.opvrPlay(me.getId(), PIN_PLACEHOLDER);
		} else {
			mRemote.vodPlay(me.getEntityId(), me.contentProviderCode, PIN_PLACEHOLDER);
		}
		// The seek is queued after the play command; e.g. a VOD at position 600 sends vodPlay then
		// seek(600), while -1 and 0 send no seek.
		if (position > 0) {
			mRemote.seek(position);
		}
	}

	@Override
	protected void onDestroy() {
		// mRemote is never null here, since onCreate makes it before any early return.
		mRemote.close();
		mRemote.stopRemote();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rv = super.onCreateOptionsMenu(menu);
		// a second remote would share this installation's reply queue
		if (menu.findItem(R.id.menu_stb_remote) != null) {
			menu.findItem(R.id.menu_stb_remote).setVisible(false);
		}
		return rv;
	}

	public Remote getRemoteControl() {
		return mRemote;
	}

	public String getActiveChannelKey() {
		// Null when no update has come yet or the box reports no media.
		return mLastPlayerInfo == null || mLastPlayerInfo.media == null ? null : mLastPlayerInfo.media.channelKey;
	}

	public void switchTVChannel(String channelKey) {
		mRemote.tvPlayLive(channelKey, PIN_PLACEHOLDER);
	}

	public void onRemoteButtonClick(View v) {
		switch (v.getId()) {
			case R.id.rc_play: mRemote.play(); break;
			case R.id.rc_pause: mRemote.pause(); break;
			case R.id.rc_stop: mRemote.stop(); break;
			case R.id.rc_channel_up: mRemote.tvChannelUp(PIN_PLACEHOLDER); break;
			case R.id.rc_channel_down: mRemote.tvChannelDown(PIN_PLACEHOLDER); break;
			case R.id.rc_tv: mRemote.keyTV(); break;
			case R.id.rc_standby:
				// Standby is sent whenever the state is unknown; wake-up only when the last update
				// reported standby.
				if (mLastPlayerInfo != null && mLastPlayerInfo.standbyMode) {
					mRemote.wakeUp();
				} else {
					mRemote.standby();
				}
				break;
			case R.id.rc_mute:
				// The argument is the wanted mute state: true when nothing is known or the box is
				// not muted, false only when the last update said muted.
				mRemote.mute(mLastPlayerInfo == null || mLastPlayerInfo.volume == null || !mLastPlayerInfo.volume.isMuted);
				break;
			case R.id.rc_channels: showRightFragment(new RemoteChannelsFragment()); break;
			case R.id.rc_audio: showTracks("audio"); break;
			case R.id.rc_subtitles: showTracks("subtitle"); break;
			case R.id.rc_chapters:
				// The chapters pane needs the playing entity's id, so the button does nothing
				// before an update with media.
				if (mLastPlayerInfo != null && mLastPlayerInfo.media != null) {
					Bundle args = new Bundle();
					args.putInt("entityId", mLastPlayerInfo.media.entityId);
					Fragment f = new RemoteChaptersFragment();
					f.setArguments(args);
					showRightFragment(f);
				}
				break;
		}
	}

	private void showTracks(String mode) {
		Bundle args = new Bundle();
		args.putString("mode", mode);
		Fragment f = new RemoteTracksFragment();
		f.setArguments(args);
		showRightFragment(f);
	}

	private void showRightFragment(Fragment f) {
		// Cleared so a newly shown channel list scrolls to the active channel on the next update.
		mScrolledChannelKey = null;
		// commit is asynchronous, so just after this getRightFragment may still return the
		// previous fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.root_container, f, RIGHT_FRAGMENT_TAG).commit();
	}

	private Fragment getRightFragment() {
		return getSupportFragmentManager().findFragmentByTag(RIGHT_FRAGMENT_TAG);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Commands go out only when the finger lifts, not at each step of the drag; vSeek counts
		// seconds, as onPlayerInfoUpdate sets its max to the duration.
		if (seekBar == vSeek) {
			mRemote.seek(seekBar.getProgress());
		} else {
			mRemote.setVolume(seekBar.getProgress());
		}
	}

	// Remote calls the next three on its own threads.

	@Override
	public void onSTBNotResponding(final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				vStatus.setText(getString(R.string.rc_not_responding, count));
			}
		});
	}

	@Override
	public void onFatalConnectionError(final String msg, Exception e) {
		DebugLog.e("RemoteControlActivity - connection to the STB failed", e);
		runOnUiThread(new Runnable() {
			public void run() {
				vStatus.setText(getString(R.string.rc_connection_failed, msg));
			}
		});
	}

	/**
	 * Remote opens the PIN dialog itself (performUnlockOperation); a right PIN then replays the
	 * refused command.
	 */
	@Override
	public void onParentalControlError() {
		mRetryAfterPin = true;
	}

	@Override
	public boolean onPasswordAuthorize(String passwordForVerification, int requestCode) {
		boolean rv = super.onPasswordAuthorize(passwordForVerification, requestCode);
		// Sent at most once per refusal and only for an accepted PIN; an accepted PIN with no
		// refusal pending sends nothing.
		if (rv && mRetryAfterPin) {
			mRetryAfterPin = false;
			SL.get(getApplicationContext(), GlobalHandlerService.class).sendEmptyMessage(R.id.APP_MSG_RETRY_AFTER_PARATAL_CONTROL_ERROR);
		}
		return rv;
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		// Cleared so a later PIN check does not replay a command the user gave up on.
		mRetryAfterPin = false;
		super.onPasswordCancel(requestCode);
	}

	@Override
	public void onPlayerInfoUpdate(PlayerInfo info) {
		mLastPlayerInfo = info;
		vStatus.setText(info.standbyMode ? R.string.rc_in_standby : R.string.rc_connected);
		vStandby.setText(info.standbyMode ? R.string.rc_wake_up : R.string.rc_standby);
		PlayerInfo.Media media = info.media;
		// Channel and programme name are joined by two spaces, e.g. "News  Evening"; a missing
		// name adds nothing, and no media gives an empty line.
		vNowPlaying.setText(media == null ? "" : (media.channelName == null ? "" : media.channelName + "  ")
				+ (media.programName == null ? "" : media.programName));
		if (info.state != null) {
			// Position and duration are seconds, e.g. 725 and 2700 show "12:05 / 45:00"; max is
			// set before progress so the progress is not clamped to the old max.
			vPosition.setText(DateUtils.formatElapsedTime(info.state.position) + " / " + DateUtils.formatElapsedTime(info.state.duration));
			vSeek.setMax(info.state.duration);
			vSeek.setProgress(info.state.position);
		}
		if (info.volume != null) {
			vVolume.setProgress(info.volume.level);
			vMute.setText(info.volume.isMuted ? R.string.rc_unmute : R.string.rc_mute);
		}
		vChapters.setVisibility(info.flags != null && info.flags.chapters ? View.VISIBLE : View.GONE);

		Fragment f = getRightFragment();
		if (f instanceof RemoteChannelsFragment) {
			((RemoteChannelsFragment) f).update();
			String key = getActiveChannelKey();
			// Scrolls once per new active channel; when scrollToChannel returns false the key is
			// not stored, so the next update tries again.
			if (key != null && !key.equals(mScrolledChannelKey) && ((RemoteChannelsFragment) f).scrollToChannel(key)) {
				mScrolledChannelKey = key;
			}
		}
	}

	@Override
	public void onAudioSubtitlesTracksUpdate(AudioSubtitleTracks tracks) {
		Fragment f = getRightFragment();
		// The tracks fragment is refreshed only while it is attached.
		if (f instanceof RemoteTracksFragment && f.isAdded()) {
			((RemoteTracksFragment) f).update();
		}
	}
}
