/*
 * Full-screen video player that waits for stream details to arrive as a local broadcast, creates a
 * player through PlayerFactory, and drives it from surface, lifecycle, touch and player-event
 * callbacks. surfaceCreated registers the receiver. The broadcast fills the URL, start time,
 * overlap and encryption through handleIntentInfo, and then either plays at once or shows the
 * resume dialog. One main-thread Handler carries numbered messages that show, hide and refresh the
 * controls, run the idle-pause prompt and its stop, and retry resuming while the screen is off.
 * Posted Runnables cover the receive timeout, buffering stalls and periodic resume-position saves.
 * Shared flags such as bIsPaused, bIsSeeking, mIsStop and bIsVideoPrepared gate each callback, and
 * playStop is the common exit that reports the position and finishes.
 */
package tv.dalbenia.android.player;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.PeopleMeter;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.fragments.dialog.ConnectionTypeChangeFragmentDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.services.UpdateServiceConnection;
import tv.dalbenia.android.util.DateTimeUtil;

public class PlayerActivity extends FragmentActivity implements SurfaceHolder.Callback,
		SeekBar.OnSeekBarChangeListener, IPlayer.OnEventListener, IPlayer.OnPreparedListener {

	/**
	 * Current player, created by playVideo. It is null before the first stream arrives, after
	 * onNewIntent, and after an engine error that cannot be retried; most callbacks return early
	 * or fall back to playVideo when it is null.
	 */
	private IPlayer mPlayer = null;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton mPause;
	private ImageView mBtnVolume;
	private LinearLayout mLayoutVolume;
	private TextOutLinesView mSubTitle;
	private TextOutLinesView mMessage;
	private TextView mBitrate;
	private SeekBar mSeekBar;
	private ImageView mSeekBarOverlap;
	private SeekBar mSeekVolume;
	private LinearLayout mLayoutSeekBar;
	private RelativeLayout mLayoutPlayer;
	private LinearLayout mLayoutLoading;
	private LinearLayout mLayoutPlayerActions;
	private LinearLayout mLayoutPlayerOptions;
	private LinearLayout mLayoutPlayerOptionsAspect;
	private TextView mViewAspectValue;
	private TextView mPositionText;
	private TextView mDurationText;

	private ProgressBar mWaitIcon = null;

	private LinearLayout mLayoutTop;
	private ImageView mChannelLogo;
	private TextView mChannelName;
	private TextView mContentTitle;

	/**
	 * Stream length in milliseconds, read from the player. Zero or a negative value is treated
	 * throughout as a live stream, which disables seeking, resume-position saving and the seek
	 * bar.
	 */
	private int mDuration;

	// switchable variables.
	private int mDisplayWidth = 0;
	/**
	 * Display size and density in pixels. loadDisplaySize refreshes them on create and on
	 * configuration change; they size the surface and the subtitle text.
	 */
	private int mDisplayHeight = 0;
	private float mDisplayDensity = 0.0f;

	/**
	 * Read only by setSurfaceDimensions, and only when PlayerFactory.isSMPlayerAvailable() is
	 * false; it chooses how the SurfaceView layout size is derived from the display size and the
	 * video aspect.
	 */
	private enum VideoScaleMode {
		SCALE_CROP, // keep aspect ratio, crop on left and right
		SCALE, // keep aspect ratio
		SCALE_STRETCH
	}

	/**
	 * Aspect chosen by the user through the options button; any value other than ASPECT_AUTO
	 * overrides the ratio reported by the player or derived from the video size.
	 */
	private enum AspectRatioMode {
		ASPECT_AUTO,
		ASPECT_16_9,
		ASPECT_4_3;

		/**
		 * Label for the aspect button; all three constants have their own case, so no current
		 * value reaches the default branch.
		 */
		public String getDisplayName() {
			final String s;
			switch (this) {
			case ASPECT_16_9:
				s = "16:9";
				break;
			case ASPECT_4_3:
				s = "4:3";
				break;
			case ASPECT_AUTO:
				s = "AUTO";
				break;
			default:
				s = "err";
				break;
			}
			return s;
		}
	}

	private VideoScaleMode mScaleMode = VideoScaleMode.SCALE;
	/**
	 * Starts at AUTO only when the SM player exists, because the aspect button steps over AUTO
	 * otherwise; the value is saved and restored with the instance state.
	 */
	private AspectRatioMode mAspectMode = PlayerFactory.isSMPlayerAvailable() ?
			AspectRatioMode.ASPECT_AUTO : AspectRatioMode.ASPECT_16_9;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Ratio reported by EVENT_SET_ASPECT, 16:9 until the player sends one; setSurfaceDimensions
	 * passes it to the SM player unless a forced aspect mode replaces it.
	 */
	private int m_nWidthOfAspectRatio = 16;
	private int m_nHeightOfAspectRatio = 9;

	/**
	 * bIsPaused mirrors the pause button. mIsStop is set by playStop so the refresh tick hides the
	 * controls. bIsSeeking holds off position updates while the seek bar is dragged, and
	 * bIsSeekingVolume keeps the controls shown while the volume bar is dragged.
	 */
	private volatile boolean bIsPaused = false;
	private volatile boolean mIsStop = false;
	private volatile boolean bIsSeeking = false;
	private volatile boolean bIsSeekingVolume = false;
	private boolean bMuted = false;
	/**
	 * Last displayed playback position in milliseconds, corrected by mBugPos.
	 * updateDurationAndSeek seeks to it when it is positive, and playStop reports it when the
	 * player cannot be queried.
	 */
	private int mPos;
	/**
	 * Music-stream volume remembered before muting for the first-frame step, so rShowFirstFrame
	 * can restore it; zero means there is nothing to restore.
	 */
	private int mVolume;
	private boolean bIsSurfaceCreated = false;
	/**
	 * Allows one automatic replay after EVENT_ENGINE_ERROR. It is cleared on that retry and set
	 * again once a prepared video starts rendering.
	 */
	private boolean automaticOnErrorRetry = true;
	/**
	 * Starts true, is set by HandleEventStop in onStop and is cleared in onPause; onResume resumes
	 * the player directly only when it is false, that is after a pause that no stop followed.
	 */
	private boolean bAppStopped = true;
	private boolean bIsVideoPrepared = false;
	private boolean bNetworkBroken = false;
	private String mVideoURL = "";
	/**
	 * Port handed to PlayerFactory.newPlayer; handleIntentInfo takes it from the stream URL and
	 * falls back to "6666".
	 */
	private String strPort = "6666";
	private StreamData.Encryption encryption = StreamData.Encryption.NONE;
	private final boolean mShowCC = true;
	private boolean bBitrate = false;
	private String mDeviceID = "";

	/**
	 * Offset subtracted from positions the player reports beyond mDuration. It is computed on the
	 * first such report and reset by the start-over choice.
	 */
	private int mBugPos;
	/**
	 * Milliseconds at the head of the stream before the program begins, from the "overlapTime"
	 * extra. It is the start-over seek target, places the seek bar marker, and makes saved resume
	 * positions relative to the program.
	 */
	private long mStartOverlap;
	/**
	 * Requested start position in milliseconds, from the intent or the saved state. A value that
	 * is neither zero nor the overlap makes the receiver show the resume dialog, and
	 * updateDurationAndSeek seeks to it.
	 */
	private long mStartTime;
	private long mResumePos;
	private boolean mPlayBackComplete = false;
	/**
	 * Delay before the idle prompt (message 4); the next field is the grace period before message
	 * 5 stops playback. onCreate replaces both from resources, and a timeout of zero or less
	 * disables the idle watcher.
	 */
	long mIdleWatcherTimout = 0; // initially infinite
	long mIdleWatcherCancelPeriod = 20*1000;

	private WifiManager.WifiLock wifiLock = null;
	private AudioManager audioManager = null;
	private PowerManager pm = null;
	private KeyguardManager km = null;
	/**
	 * Static, so all instances share it; it is assigned in onCreate before any receiver is
	 * registered.
	 */
	private static LocalBroadcastManager localBM;

	private PeopleMeter mPeopleMeter;

	private AlertDialog resumeDlg = null;
	private AlertDialog networkBrokenDlg = null;
	private AlertDialog idleWatcherDlg = null;

	/**
	 * Reused argument array for the reflective setSystemUiVisibility call on API 11-13.
	 */
	private final Object[] mUiArgs = new Object[1];
	/**
	 * Found by reflection on API 11-13 only and null otherwise; ShowOrHideNav skips the reflective
	 * path while it is null.
	 */
	private Method UiVisibility;
	private Object myOnSystemUiVisibilityChangeListener = null;

	/**
	 * Milliseconds to wait for the stream-info broadcast before rTimeout gives up.
	 */
	private final int intTimeout = 60000;
	/**
	 * Set in onRestart so the following onResume skips its own resume logic, because
	 * handleEventRestart has already run; onResume clears it.
	 */
	private boolean mActivityRestartFlag = false;

	private final UpdateServiceConnection mUpdateServiceConnection = new UpdateServiceConnection(null);

	/**
	 * Time of the last showMediaControllerImpl call; the message 3 tick hides the controls once
	 * four seconds have passed since then.
	 */
	private volatile long mLastUpdateTime;

	/**
	 * Created on the main thread, so its messages touch views on the UI thread. Codes: 1 shows the
	 * controls, 2 hides them, 3 refreshes position and volume once per second, 4 shows the idle
	 * prompt, 5 stops playback after the prompt is ignored, and 6 retries resumePlayback.
	 */
	private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every code is dropped while no player exists, so a pending hide or idle stop does
            // nothing once the player is released.
            if (mPlayer == null) return;

            if (msg.what == 1) {
                showMediaControllerImpl();
            } else if (msg.what == 2){
                hideControllerImpl();
            } else if (msg.what == 3) {
                // Removing pending ticks first keeps a single refresh chain alive even when
                // showMediaControllerImpl sends message 3 while one is already queued.
                mHandler.removeMessages(3);

                if (mIsStop) {
                    hideControllerImpl();
                } else if (bIsSeeking) {
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                } else if( ((System.currentTimeMillis() - mLastUpdateTime) / 1000) < 4 || bIsPaused || bIsSeekingVolume ) {
                    if (mDuration > 0 && !bIsPaused) {
                        int pos = mPlayer.getCurrentPosition();
                        // Positions past the stream length are rebased. With mDuration 3,600,000,
                        // mStartOverlap 300,000 and a first report of 3,700,000, mBugPos becomes
                        // 3,400,000 and mPos shows 300,000; later reports subtract the same
                        // offset.
                        if(pos > mDuration) {
                            if (mBugPos == 0)
                                mBugPos = (int) (pos - mStartOverlap);
                            mPos = pos - mBugPos;
                        } else {
                            mPos = pos;
                        }
                        // The seek bar counts whole seconds, matching setMax(mDuration / 1000) in
                        // updateDurationAndSeek.
                        mSeekBar.setProgress(mPos / 1000);
                        String str = DateTimeUtil.formatElapsedTimeIncludingHour(mPos / 1000);
                        mPositionText.setText(str);
                    }

                    // Volume is read back from the system on every tick so changes made with
                    // hardware keys appear. A system volume of zero shows as muted, and the slider
                    // is left alone while muted so it keeps the level to return to on unmute.
                    if (mLayoutVolume.getVisibility() == View.VISIBLE && ! bIsSeekingVolume) {
                        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (vol == 0)
                            muteVolume(true);
                        else
                            muteVolume(false);

                        if (!bMuted)
                            mSeekVolume.setProgress(vol);
                    }

                    mHandler.sendEmptyMessageDelayed(3, 1000);
                } else {
                    hideControllerImpl();
                }
            } else if (msg.what == 4) {
                // The idle prompt is skipped while the resume dialog is open. Keeping the prompt
                // in idleWatcherDlg blocks showMediaController and lets HandleEventStop dismiss
                // it.
                if (resumeDlg == null || !resumeDlg.isShowing()) {
                    idleWatcherDlg = showMessage(getString(R.string.pause_idle, String.valueOf(getResources().getInteger(R.integer.max_pause_duration))), false);
                    // If OK is not pressed within mIdleWatcherCancelPeriod, message 5 stops
                    // playback; pressing OK calls idleWatcherTouch, which removes message 5.
                    mHandler.sendEmptyMessageDelayed(5, mIdleWatcherCancelPeriod);
                }
            } else if (msg.what == 5) {
                playStop();
            } else if (msg.what == 6) {
                 resumePlayback();
            }
        }
    };

	/**
	 * Added to GlobalHandlerService in onResume and removed in onPause. On a connection-type
	 * change it shows the dialog fragment unless one is already shown. It returns false, so the
	 * message is not marked as consumed.
	 */
	private final Handler.Callback connectionTypeChangedCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == R.id.handler_connection_changed) {
				if (!ConnectionTypeChangeFragmentDialog.isShown(getSupportFragmentManager(), msg.what)) {
					ConnectionTypeChangeFragmentDialog.showMessage(getSupportFragmentManager(), null, msg.what);
				}
			}
			return false;
		}
	};

	/**
	 * Posted after state restore. It polls every second until surfaceCreated has set
	 * bIsSurfaceCreated, then cancels the receive timeout, reuses the restored fields
	 * (handleIntentInfo(true) only recomputes the port) and shows the resume dialog.
	 */
	private final Runnable rRestoreInstance = new Runnable() {

		public void run() {
			if (bIsSurfaceCreated) {
				mLayoutLoading.setVisibility(View.GONE);
				mHandler.removeCallbacks(rTimeout);
				handleIntentInfo(true);
				showResumeDlg();
			} else
				mHandler.postDelayed(rRestoreInstance, 1000);
		}
	};

	/**
	 * Posted when buffering starts and removed when it ends or when the activity pauses; buffering
	 * that lasts 60 seconds brings up the network-broken dialog.
	 */
	private final Runnable rNetworkBroken = new Runnable() {
		public void run() {
			networkBroken();
		}
	};

	/**
	 * Saves the resume position every 30 seconds during playback and reschedules itself while the
	 * player exists and the activity is not finishing. onPrepared, buffering end and onResume
	 * restart it; pause and completion remove it.
	 */
	private final Runnable rUpdateTimeTask = new Runnable() {
		public void run() {
			// Make sure handler has been kicked and activity has not
			// been destroyed
			if (mPlayer != null && PlayerActivity.this != null && !PlayerActivity.this.isFinishing()) {
				// Post new message to Handler to be fed back in thirty seconds
				// Make sure video isn't stopped or paused or non-positively timed
				if (mIsStop || bIsPaused || mDuration <= 0 || mPlayer.getCurrentPosition() == mDuration) {
					// If it is, do nothing
				} else {
					DebugLog.v("PlayerActivity","regular resume position update");
					updateResumePosition();
				}
				// The chain keeps running through pauses and live streams and just skips the save
				// on those ticks.
				mHandler.postDelayed(this, 1000 * 30);
			}
		}
	};

	/**
	 * Resumes and at once pauses so that a paused stream shows its first frame.
	 * EVENT_START_RENDERING zeroed the volume before posting this, and it is restored here from
	 * mVolume.
	 */
	public final Runnable rShowFirstFrame = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null && PlayerActivity.this != null && !PlayerActivity.this.isFinishing()) {
				mPlayer.resume();
				mPlayer.pause();
				if (mVolume > 0)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
			}
		}
	};

	/**
	 * Fires intTimeout after onCreate or onNewIntent unless a broadcast or restored state cancels
	 * it; it stops listening and shows an error whose OK ends playback through playStop.
	 */
	private final Runnable rTimeout = new Runnable() {
		public void run() {
			localBM.unregisterReceiver(videoReceiver);
			showMessage("Failed to receiving data within time limit.", true);
		}
	};

	/**
	 * Receives the stream info for the current playVideoUID. The broadcast intent replaces the
	 * activity intent so handleIntentInfo reads its extras, and a "message" extra is shown as a
	 * fatal error instead of playing.
	 */
	private final BroadcastReceiver videoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.d("PlayerActivity", "videoReceiver.onReceive() - " + intent.toString());
			mLayoutLoading.setVisibility(View.GONE);
			// Set the old intent to be replaced
			setIntent(intent);
			mHandler.removeCallbacks(rTimeout);
			String msg = getIntent().getExtras().getString("message");
			if (msg != null) {
				showMessage(msg, true);
			} else {
				// Nothing plays while the surface is missing; HandleEventStop clears this flag in
				// onStop.
				if (bIsSurfaceCreated) {
					handleIntentInfo(false);
					// A start time equal to the overlap is the program start, so playback begins
					// directly; any other positive start asks whether to resume. Example: overlap
					// 300,000 and start 300,000 plays, while start 900,000 opens the dialog.
					if (mStartTime > 0 && mStartTime != mStartOverlap)
						showResumeDlg();
					else {
						playVideo(mVideoURL);
					}
				}
			}
		}
	};

	// EVENT FUNCTIONS
	// =========

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.v("PlayerActivity", "Player onCreate");
		// API 8 and below get a fixed landscape orientation. Players that cannot handle
		// orientation changes get sensor landscape, which still allows both landscape directions.
		if (Build.VERSION.SDK_INT <= 8) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(! PlayerFactory.playerOrientationChangeSupported() ) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Must run before the subtitle sizing below, which reads mDisplayHeight and
		// mDisplayDensity, and before setSurfaceDimensions.
		loadDisplaySize();

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		mPeopleMeter = new PeopleMeter(this);

		setContentView(R.layout.activity_player);
		getWindow().setFormat(PixelFormat.UNKNOWN);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_video);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mPause = (ImageButton) findViewById(R.id.player_play_pause);
		mBtnVolume = (ImageButton) findViewById(R.id.player_volume);
		mLayoutVolume = (LinearLayout) findViewById(R.id.layout_player_volume);
		mSubTitle = (TextOutLinesView) findViewById(R.id.sub_title);
		mMessage = (TextOutLinesView) findViewById(R.id.msg);
		mBitrate = (TextView) findViewById(R.id.bitrate);

		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBarOverlap = (ImageView) findViewById(R.id.seekbar_overlap);
		mSeekVolume = (SeekBar) findViewById(R.id.seekbar_volume);
		mLayoutSeekBar = (LinearLayout) findViewById(R.id.player_header);
		mLayoutPlayer = (RelativeLayout) findViewById(R.id.layout_player);
		mLayoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		mLayoutPlayerActions = (LinearLayout) findViewById(R.id.layout_player_actions);
		mLayoutPlayerOptions = (LinearLayout) findViewById(R.id.layout_player_options);
		mLayoutPlayerOptionsAspect = (LinearLayout) findViewById(R.id.layout_player_options_aspect);
		mViewAspectValue = (TextView) findViewById(R.id.aspect_value);
		mPositionText = (TextView) findViewById(R.id.position_label);
		mDurationText = (TextView) findViewById(R.id.total_label);
		mWaitIcon = (ProgressBar) findViewById(R.id.wait_icon);

		mLayoutTop = (LinearLayout) findViewById(R.id.layout_top);
		mChannelLogo = (ImageView) findViewById(R.id.player_channel_logo);
		mChannelName = (TextView) findViewById(R.id.player_channel_name);
		mContentTitle = (TextView) findViewById(R.id.player_title);

		// The resources give minutes for the idle timeout and seconds for the grace period, and
		// both become milliseconds. Example: 120 gives 7,200,000 ms, and an allowance of 30 gives
		// 30,000 ms.
		mIdleWatcherTimout = Long.valueOf(getResources().getInteger(R.integer.max_pause_duration)) * 60 * 1000;
		mIdleWatcherCancelPeriod = Long.valueOf(getResources().getInteger(R.integer.max_pause_allowance)) * 1000;

		// Consuming touches on the seek bar panel keeps them from reaching the activity's
		// onTouchEvent, which would toggle the controls.
		mLayoutSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, MotionEvent motionEvent) {
				return true;
			}
		});
		mLayoutSeekBar.setVisibility(View.GONE);

		// set subtitle text size, line space
		int subTitleFontSize = (int) ((mDisplayHeight * 0.8 / 15) * 0.8);
		// Both sizes scale with the display height. At 1080 px the line height is 1080 × 0.8 / 15
		// = 57.6, truncated to 57, and the font is 57.6 × 0.8 = 46.08, truncated to 46.
		int lineHeight = (int) (mDisplayHeight * 0.8 / 15);
		mSubTitle.setTextSize(subTitleFontSize);
		mMessage.setTextSize(subTitleFontSize);
		if (mDisplayDensity > 0) {
			mSubTitle.setDensity(mDisplayDensity);
			mMessage.setDensity(mDisplayDensity);
		}
		mSubTitle.setText(null);
		String logText = String.format("FontSize: %d, lineHeight: %d, dm.density: %f",
				subTitleFontSize, lineHeight, mDisplayDensity);
		DebugLog.v("PlayerActivity", logText);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The volume slider's range equals the music stream's maximum, so slider progress maps
		// directly to stream volume.
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSeekVolume.setMax(max);

		MovieEntity lastEntity = PlayerSupport.getLastMovieEntity();
		String lastServiceType = PlayerSupport.getLastServiceType();

		mPause.setVisibility(View.VISIBLE);
		// Pause stays disabled until onPrepared or a buffering end marks the video as prepared.
		mPause.setEnabled(false);

		mLayoutTop.setVisibility(View.GONE);
		mChannelLogo.setVisibility(View.GONE);
		mChannelName.setVisibility(View.GONE);
		mContentTitle.setVisibility(View.GONE);
		mLayoutVolume.setVisibility(View.GONE);

		// Header data comes from the last selected movie entity. For live TV the pause button is
		// shown only when the channel allows paused TV, and the channel name falls back to its
		// key.
		if (lastEntity != null) {
			if (lastEntity.channelKey != null) {
				Channel lastChannel = SL.get(getApplicationContext(), ChannelInfoService.class).getChannel(lastEntity.channelKey);
				if (lastChannel != null) {
					if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(lastServiceType)) {
						mPause.setVisibility(lastChannel.pauseTvEnabled ? View.VISIBLE : View.GONE);
					}
					mChannelLogo.setVisibility(View.VISIBLE);
					SL.get(this, ImageLoaderService.class).displayImage(lastChannel.logoURL, mChannelLogo);
					mChannelName.setVisibility(View.VISIBLE);
					mChannelName.setText(TextUtils.isEmpty(lastChannel.name) ? lastChannel.channelKey : lastChannel.name);
					mContentTitle.setTypeface(null, Typeface.NORMAL);
				}
			}
			if (!TextUtils.isEmpty(lastEntity.originalTitle)) {
				mContentTitle.setVisibility(View.VISIBLE);
				mContentTitle.setText(lastEntity.originalTitle);
			}
			// title is applied after originalTitle, so it wins when both are set.
			if(!TextUtils.isEmpty(lastEntity.title)) {
				mContentTitle.setVisibility(View.VISIBLE);
				mContentTitle.setText(lastEntity.title);
			}
		}

		mPause.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                try {
                    if (mPlayer != null) {
                        // Pausing saves the resume position and lets the screen turn off; resuming
                        // restores the keep-screen-on flag. An exception from the player is logged
                        // and leaves bIsPaused unchanged.
                        if (bIsPaused == false) {
                            mPlayer.pause();

                            updateResumePosition();
                            mPause.setImageResource(R.drawable.ic_playback_play_pause_change_scaled);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            bIsPaused = true;
                        } else if (bIsPaused == true) {
                            mPlayer.resume();
                            mPause.setImageResource(R.drawable.ic_playback_pause_play_change_scaled);
							getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            bIsPaused = false;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.e("PlayerActivity", "Error in pause: " + e.getMessage());
                }
            }
		});

		mViewAspectValue.setText(mAspectMode.getDisplayName());
		mLayoutPlayerOptionsAspect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles AUTO, 16:9, 4:3 and back by ordinal. Without the SM player AUTO is
				// stepped over, so 4:3 moves straight to 16:9; with it, choosing AUTO on a stream
				// with a duration seeks to the current position.
				mAspectMode = AspectRatioMode.values()[(mAspectMode.ordinal() + 1) % AspectRatioMode.values().length];
				if (mAspectMode == AspectRatioMode.ASPECT_AUTO) {
					if(PlayerFactory.isSMPlayerAvailable()) {
						if (mDuration > 0) {
							mPlayer.seekTo(mPlayer.getCurrentPosition());
						}
					} else {
						mAspectMode = AspectRatioMode.values()[(mAspectMode.ordinal() + 1) % AspectRatioMode.values().length];
					}
				}
				mViewAspectValue.setText(mAspectMode.getDisplayName());
				setSurfaceDimensions();
			}
		});

		mBtnVolume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unmuting restores the slider level, or half the maximum when the slider sits at
				// zero; a maximum of 15 gives 7.
				if (bMuted) {
					int vol = mSeekVolume.getProgress();
					if (vol == 0)
						vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
					muteVolume(false);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				} else {
					muteVolume(true);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
			}
		});

		// Must be set before surfaceCreated or onNewIntent registers the video receiver.
		localBM = LocalBroadcastManager.getInstance(this);

		// API 14+ without a permanent menu key uses the listener directly. API 11-13 reaches the
		// same listener type through reflection and a Proxy, finding the interface by name. In
		// both cases, system bars becoming visible bring up the player controls.
		if (Build.VERSION.SDK_INT >= 11) {
			if (Build.VERSION.SDK_INT >= 14) {
				if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
					View rootView = getWindow().getDecorView();
					rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@TargetApi(14)
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
								PlayerActivity.this.showMediaController();
							}
						}
					});
				}
			} else {
				try {
					UiVisibility = View.class.getMethod(
							"setSystemUiVisibility", new Class[] { int.class });
					Class<?> myClass = null;
					try {
						myClass = Class
								.forName("android.view.View$OnSystemUiVisibilityChangeListener");
					} catch (ClassNotFoundException e) {
					}
					Method setUi = null;
					if (myClass != null) {
						myOnSystemUiVisibilityChangeListener = Proxy
								.newProxyInstance(myClass.getClassLoader(),
										new Class[] { myClass }, new ProxyOnSystemUiVisibilityChangeListener());
						setUi = View.class.getMethod(
								"setOnSystemUiVisibilityChangeListener",
								new Class[] { myClass });
					}
					if (setUi != null) {
						invokeMethod(setUi,
								new Object[] { myOnSystemUiVisibilityChangeListener });
					}
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
			}

		}

		// Starts with navigation hidden and the surface sized from the display defaults until the
		// real video size arrives.
		ShowOrHideNav(true);
		setSurfaceDimensions();

		// Gives the stream-info broadcast intTimeout milliseconds to arrive.
		mHandler.postDelayed(rTimeout, intTimeout);

		DebugLog.d("PlayerActivity", "onCreate() - initialization done");
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		DebugLog.v("PlayerActivity", "onNewIntent");

		// Set the old intent to be replaced
		setIntent(newIntent);

		// A new stream request returns to the loading state. The URL is cleared, so onStop
		// finishes if nothing arrives, and the receiver is registered again under the new
		// playVideoUID.
		mLayoutLoading.setVisibility(View.VISIBLE);

		mVideoURL = "";
		localBM.unregisterReceiver(videoReceiver);

		String playVideoUID = getIntent().getExtras().getString("playVideoUID");
		IntentFilter filter = new IntentFilter("com.mmi.VideoInfo" + playVideoUID);
		localBM.registerReceiver(videoReceiver, filter);

		// The old player is stopped and dropped, and the next broadcast builds a new one through
		// playVideo.
		if (mPlayer != null) {
			mPause.setImageResource(R.drawable.ic_playback_pause_play_change_scaled);
			bIsPaused = false;

			bIsVideoPrepared = false;
			mPause.setEnabled(false);

			mPlayer.stop();
			mPlayer = null;
		}
		mHandler.postDelayed(rTimeout, intTimeout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.v("PlayerActivity", "onRestart");
		// Tells onResume that handleEventRestart has already run for this restart.
		mActivityRestartFlag = true;
		handleEventRestart();
	}
	
	@Override
	protected void onStart() {
		DebugLog.v("PlayerActivity", "onStart");
		super.onStart();
		// updateResumePosition uploads positions through this connection; it is unbound in onStop.
		mUpdateServiceConnection.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.v("PlayerActivity", "onResume");
		SL.get(this, GlobalHandlerService.class).addListener(R.id.handler_connection_changed, connectionTypeChangedCallback);
		// Without connectivity only the network-broken dialog is shown; none of the resume, timer
		// or wifi-lock steps below run.
		if(ConnectivityChangeReceiver.isConnectionAvailable(this)) {
			clearNetworkBrokenDlg(true);
			mHandler.removeCallbacks(rUpdateTimeTask);
			mHandler.postDelayed(rUpdateTimeTask, 1000 * 30);
			if (!mActivityRestartFlag) {
				// Resumes only when the screen is on and unlocked; otherwise handleEventRestart
				// runs, and its resumePlayback retries through message 6.
				if (pm.isScreenOn() && !km.inKeyguardRestrictedInputMode()) {
					// Resumes directly when the activity was only paused, not stopped, and no
					// resume dialog is waiting for an answer.
					if (mPlayer != null && (bAppStopped == false) && (resumeDlg == null || resumeDlg != null && !resumeDlg.isShowing())) {
						resumePlayback();
					}
				} else {
					DebugLog.v("PlayerActivity", "SCREEN NOT ON");
					handleEventRestart();
				}
			}
			mActivityRestartFlag = false;
			bNetworkBroken = false;

			idleWatcherTouch();
			showMediaController();
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (manager != null) {
				// A high-performance wifi lock is held while the activity is in the foreground and
				// released in onPause.
				wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"WIFI_MODE_FULL_HIGH_PERF");
				wifiLock.acquire();
			}
		} else {
			networkBroken();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.d("PlayerActivity", "onRestoreInstanceState");

		// Restores the keys written by onSaveInstanceState, then leaves rRestoreInstance to wait
		// for the surface before acting on them.
		if (null != savedInstanceState) {
			mStartTime = savedInstanceState.getLong("startTime");
			bIsPaused = savedInstanceState.getBoolean("isPaused");
			mDeviceID = savedInstanceState.getString("deviceId");
			encryption = (StreamData.Encryption) savedInstanceState.getSerializable("encryption");
			bBitrate = savedInstanceState.getBoolean("showBitrate");
			mVideoURL = savedInstanceState.getString("fileName");
			mStartOverlap = savedInstanceState.getLong("overlapTime");
			mIdleWatcherTimout = savedInstanceState.getLong("idleWatcherTimeout");
			mIdleWatcherCancelPeriod = savedInstanceState.getLong("idleWatcherCancelPeriod");
			mScaleMode = (VideoScaleMode)savedInstanceState.getSerializable("videoScaleMode");
			mAspectMode = (AspectRatioMode)savedInstanceState.getSerializable("aspectRatioMode");
			if (bIsPaused) {
				mPause.setImageResource(R.drawable.ic_playback_play_pause_change_scaled);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mPause.setImageResource(R.drawable.ic_playback_pause_play_change_scaled);
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			mHandler.postDelayed(rRestoreInstance, 1000);
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		DebugLog.d("PlayerActivity", "onConfigurationChanged()");
		// The display size is read again first so setSurfaceDimensions sizes the surface for the
		// new orientation.
		loadDisplaySize();
		setSurfaceDimensions();
		super.onConfigurationChanged( newConfig );
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.d("PlayerActivity", "onSaveInstanceState");
		// The position is saved only for streams with a duration; live streams restore with a
		// start time of zero.
		if (mPlayer != null && mDuration > 0)
			outState.putLong("startTime", mPlayer.getCurrentPosition());
		outState.putBoolean("isPaused", bIsPaused);
		outState.putString("deviceId", mDeviceID);
		outState.putSerializable("encryption", encryption);
		outState.putBoolean("showBitrate", bBitrate);
		outState.putString("fileName", mVideoURL);
		outState.putLong("overlapTime", mStartOverlap);
		outState.putLong("idleWatcherTimeout", mIdleWatcherTimout);
		outState.putLong("idleWatcherCancelPeriod", mIdleWatcherCancelPeriod);
		outState.putSerializable("videoScaleMode", mScaleMode);
		outState.putSerializable("aspectRatioMode", mAspectMode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.v("PlayerActivity", "onPause");
		if (mPlayer != null) {
			if (mPause.getVisibility() == View.GONE) {
				// continue playing
			}			
			// An unprepared player is not paused. The resume position is still saved, and
			// updateResumePosition does nothing for live streams.
			if (bIsVideoPrepared)
				mPlayer.pause();

			updateResumePosition();

			DebugLog.v("PlayerActivity", "Player pause due to activity pause, flag not set");
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}

		// Cancels pending resume retries, the receive timeout, the buffering watchdog and the
		// periodic saver so none of them fires in the background; onResume restarts the saver.
		mHandler.removeMessages(6);
		mHandler.removeCallbacks(rTimeout);
		mHandler.removeCallbacks(rNetworkBroken);
		mHandler.removeCallbacks(rUpdateTimeTask);
		SL.get(this, GlobalHandlerService.class).removeListener(R.id.handler_connection_changed, connectionTypeChangedCallback);
		// Marks the activity as paused but not yet stopped; onStop sets the flag back.
		bAppStopped = false;
		showAudioWarningMsg(false);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	@Override
	protected void onStop() {
		DebugLog.v("PlayerActivity", "onStop");
		super.onStop();
		HandleEventStop();
		mUpdateServiceConnection.unbind(this);
		// An empty URL means no stream info has arrived, so the activity closes instead of waiting
		// in the background.
		if (mVideoURL.length() == 0) {
			// no stream info received yet
			finish();
		}
		// The people meter created in onCreate is closed on every stop.
		mPeopleMeter.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.v("PlayerActivity", "onDestroy");
		// Drops every pending message and Runnable, including idle and refresh messages; the
		// player itself is stopped on a new thread rather than the main thread.
		mHandler.removeCallbacksAndMessages(null);

		// Stop player on a background thread
		if (mPlayer != null) {
		    new Thread(new Runnable()
		    {
		    	public void run() {
			        DebugLog.v("PlayerActivity","Stopping player");
			        mPlayer.stop();
			        mPlayer = null;
			        DebugLog.v("PlayerActivity", "Player stopped");
		    	}
		    }).start();
		}
		localBM.unregisterReceiver(videoReceiver);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isFinishing()) {
			idleWatcherTouch();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// A tap toggles the controls. While paused with the controls visible it hides
				// them, because the refresh tick keeps them up during a pause; otherwise it shows
				// them and restarts the four-second hide timer.
				if (bIsPaused && mLayoutSeekBar.getVisibility() == View.VISIBLE)
					// while pause, need to hide controller manually
					hideController();
				else
					showMediaController();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.v("PlayerActivity", "Key click is " + keyCode);
		boolean bConsumed = false;
		// Back and Home both end playback through playStop and are consumed; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DebugLog.v("PlayerActivity", "Key click is Back key");
			playStop();
			bConsumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			DebugLog.v("PlayerActivity", "Key click is Home key");
			playStop();
			bConsumed = true;		
		}
		
		if(!bConsumed) {
			bConsumed = super.onKeyDown(keyCode, event);
		}
		return bConsumed;
	}

	/**
	 * With bHaveData false the stream fields are read from the current intent extras; true keeps
	 * the restored fields. The port is recomputed either way: a URL ending in "msc_r_port=7000"
	 * yields "7000", everything after the prefix, and a URL without the prefix yields "6666".
	 */
	private void handleIntentInfo(boolean bHaveData) {
		Bundle bundle = getIntent().getExtras();

		if (!bHaveData) {
			mStartTime = bundle.getLong("startTime");
			mDeviceID = bundle.getString("deviceId");
			encryption = (StreamData.Encryption) bundle.getSerializable("encryption");
			bBitrate = bundle.getBoolean("showBitrate");
			mStartOverlap = bundle.getLong("overlapTime");
			mVideoURL = bundle.getString("fileName");		
			DebugLog.v("PlayerActivity", "VIDEO URL : " + mVideoURL);
			DebugLog.d("PlayerActivity", "START TIME: " + mStartTime);
			DebugLog.d("PlayerActivity", "OVERLAP   : " + mStartOverlap);
		}		

		String prefix = "msc_r_port=";
		int posPort = -1;
		if(mVideoURL != null){
			posPort = mVideoURL.indexOf(prefix);	
		}
		if(posPort != -1){
			strPort = mVideoURL.substring(posPort + prefix.length());
		}
		else{
			strPort = "6666";
		}
	}

	/**
	 * Runs only once a URL is known. A live stream with no start time resumes directly; anything
	 * with a duration or a start time goes through the resume dialog.
	 */
	private void handleEventRestart() {

		if (mVideoURL.length() > 0) {
			if (mDuration <= 0 && mStartTime == 0)
				resumePlayback();
			else
				showResumeDlg();
		}
	}

	/**
	 * Clearing bIsSurfaceCreated makes the receiver and rRestoreInstance wait for a new surface;
	 * both dialogs are dismissed and the activity is marked as stopped.
	 */
	private void HandleEventStop() {
		DebugLog.v( "PlayerActivity", "Player HandleEventStop" );
		bIsSurfaceCreated = false;
		if(resumeDlg != null) {
			resumeDlg.dismiss();
			resumeDlg = null;
		}

		if(idleWatcherDlg != null) {
			idleWatcherDlg.dismiss();
			idleWatcherDlg = null;
		}

		bAppStopped = true;
	}

	// SURFACE Callbacks
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
		DebugLog.i("PlayerActivity", "Surface Changed.  Format = " + format + ", w = " + w
						+ ", h = " + h);
	}

	/**
	 * With an existing player, the SM player is attached to the new surface and must be prepared
	 * again, while other players are rebuilt by playVideo. Without a player, this is where the
	 * stream-info receiver is registered, so broadcasts are handled only once a surface exists.
	 */
	public void surfaceCreated(SurfaceHolder surfaceholder) {

		DebugLog.i("PlayerActivity", "Surface Created");

		if (mPlayer != null) {
			DebugLog.d("PlayerActivity", "PlayerActivity.surfaceCreated() - player exists");
			if(PlayerFactory.isSMPlayerAvailable()) {
				bIsVideoPrepared = false;
				mPause.setEnabled(false);
				mPlayer.setDisplay(mSurfaceHolder);
                showMediaController();
			} else {
				playVideo(mVideoURL);
			}
		} else {
			bIsSurfaceCreated = true;
			String playVideoUID = getIntent().getExtras().getString("playVideoUID");
			IntentFilter filter = new IntentFilter("com.mmi.VideoInfo" + playVideoUID);
			localBM.registerReceiver(videoReceiver, filter);
			DebugLog.d("PlayerActivity", "Player.surfaceCreated() - broadcasts sent");
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		DebugLog.i("PlayerActivity", "Surface Destroyed");
	}
	
	// IPlayer CALLBACKS

	@Override
	public void onPrepared() {
		// Called by the player once it is ready. It reads the duration and seeks to the start
		// position, enables pause, starts the 30-second position saver, and gives the people meter
		// the start time in seconds.
		DebugLog.d("PlayerActivity", "on prepared");
		updateDurationAndSeek();
		bIsVideoPrepared = true;
	    mPause.setEnabled(true);
	    mHandler.removeCallbacks(rUpdateTimeTask);
		mHandler.postDelayed(rUpdateTimeTask, 1000 * 30);
        mPeopleMeter.play((int)(mStartTime/1000));
        DebugLog.d("PlayerActivity","VideoPlayer: Play StartTime "+mStartTime);
        DebugLog.d("PlayerActivity", "mDuration is " + mDuration);
	}

	@Override
	public void onEvent(final IPlayer.PlayerEvent evt) {
		DebugLog.d("PlayerActivity", System.currentTimeMillis() + " - " + evt.queryEvent().name());

		switch (evt.queryEvent()) {
			case EVENT_SUBTITLE_UPDATE: {
				IPlayer.SubtitleInfoEvent event = (IPlayer.SubtitleInfoEvent) evt;
				mSubTitle.setText(event.getSubtitle());
			}
			break;

			// A completed stream ends the activity unless the network broke or
			// handlePrematureLiveEnd restarted a live stream.
			case EVENT_PLAY_COMPLETE:
				mPlayBackComplete = true;
				mHandler.removeCallbacks(rUpdateTimeTask);
				if (!bNetworkBroken && !handlePrematureLiveEnd()) {
					playStop();
				}
				break;

			case EVENT_ENGINE_ERROR: {
				DebugLog.e("PlayerActivity", "Player error or failed live resume");
				if (!mPlayBackComplete && mPlayer != null) {
					// One retry is allowed per successful start, because EVENT_START_RENDERING
					// sets the flag again. A second error, or an error while finishing, releases
					// the player and shows a fatal message.
					if (automaticOnErrorRetry && !isFinishing()) {
						DebugLog.e("PlayerActivity", "Automatic retry on error (one attempt per success).");
						automaticOnErrorRetry = false;
						playVideo(mVideoURL);
					} else {
						// The same lock guards the check at the end of playVideo, which returns
						// when mPlayer has meanwhile become null.
						synchronized ("PlayerActivity") {
							bIsVideoPrepared = false;
							mPause.setEnabled(false);
							mPlayer.stop();
							mPlayer = null;
						}
						showMessage(getString(R.string.engine_error), true);
						mPlayBackComplete = true;
					}
				}
				break;
			}

			case EVENT_BUFFERING_START: {
				DebugLog.v("PlayerActivity", "EVENT_BUFFERING_START");
				mWaitIcon.setVisibility(View.VISIBLE);
				mWaitIcon.invalidate();
				// If buffering does not end within 60 seconds, rNetworkBroken shows the network
				// dialog.
				mHandler.postDelayed(rNetworkBroken, 60 * 1000);
			}
			break;

			case EVENT_BUFFERING_END: {
				DebugLog.v("PlayerActivity", "EVENT_BUFFERING_END");
				clearNetworkBrokenDlg(true);
				mWaitIcon.setVisibility(View.GONE);
				mHandler.removeCallbacks(rNetworkBroken);

				// The SM player reports readiness through its first buffering end, so onPrepared
				// is called here, once.
				if(!bIsVideoPrepared && PlayerFactory.isSMPlayerAvailable()) {
					onPrepared();
					break;
				}

				// On API 14 and 15 the prepared state is left to onPrepared; other versions mark
				// it here and restart the position saver.
				if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15) {
					// nothing to do on API 14-15
				} else {
					bIsVideoPrepared = true;
					mPause.setEnabled(true);
					mHandler.removeCallbacks(rUpdateTimeTask);
					mHandler.postDelayed(rUpdateTimeTask, 1000 * 30);
				}
			}
			break;

			case EVENT_SEEK_COMPLETE: {
				DebugLog.v("PlayerActivity", "EVENT_SEEK_COMPLETE");

				// bIsSeeking is cleared here except for the native player on API 16-18, where
				// EVENT_START_RENDERING clears it instead.
				if (PlayerFactory.isSMPlayerAvailable() || Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 19)
					bIsSeeking = false;
				if (!bIsSeeking)
					showMediaController();

				// after a seek, nudge the native player with delayed resumes
				if (Build.VERSION.SDK_INT >= 19 &&
					!PlayerFactory.isSMPlayerAvailable() ) {
				    // Calls resume four times, at 175, 375, 700 and 1125 ms after the seek. Each
				    // call is skipped if playback is paused, the activity is finishing or the
				    // player is gone, and exceptions are swallowed.
				    final int[] retryTimings = {175, 375, 700, 1125};

					for (final int retryTiming : retryTimings) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mPlayer != null && !bIsPaused && !isFinishing()) {
									try {
										mPlayer.resume();
									} catch (Exception e) {
										//
									}
								}
							}
						}, retryTiming);
                    }
				}

				setSurfaceDimensions();
			}
			break;

			case EVENT_UNDEFINED: {
				DebugLog.v("PlayerActivity", "EVENT_UNDEFINED");
			}
			break;

			case EVENT_DRM_ERROR: {
				IPlayer.DRMErrorEvent st = (IPlayer.DRMErrorEvent) evt;
				DebugLog.v("PlayerActivity", "EVENT_DRM_ERROR" + st.getErrorCode());
			}
			break;

			// Codes 1-4 map to 1:1, 4:3, 16:9 and 2:1. Any other value carries the width in its
			// upper 16 bits and the height in its lower 16, so 0x00150009 gives 21:9.
			case EVENT_SET_ASPECT: {
				IPlayer.AspectRatioChangedEvent event = (IPlayer.AspectRatioChangedEvent) evt;
				int aspectType = event.getAspectType();
				switch (aspectType) {
					case 1:
						m_nWidthOfAspectRatio = 1;
						m_nHeightOfAspectRatio = 1;
						break;
					case 2:
						m_nWidthOfAspectRatio = 4;
						m_nHeightOfAspectRatio = 3;
						break;
					case 3:
						m_nWidthOfAspectRatio = 16;
						m_nHeightOfAspectRatio = 9;
						break;
					case 4:
						m_nWidthOfAspectRatio = 2;
						m_nHeightOfAspectRatio = 1;
						break;
					default:
						m_nWidthOfAspectRatio = aspectType >> 16;
						m_nHeightOfAspectRatio = aspectType & 0xFFFF;
						break;
				}
				DebugLog.v("PlayerActivity",
						"EVENT_SET_ASPECT " +
						m_nWidthOfAspectRatio +
						":" +
						m_nHeightOfAspectRatio );
				setSurfaceDimensions();
			}
			break;
			case EVENT_SET_VIDEO_SIZE:
				try {
					IPlayer.VideoSizeChangedEvent event = (IPlayer.VideoSizeChangedEvent) evt;
					// A size of zero or less keeps the previous values, so setSurfaceDimensions
					// keeps using the last good size.
					if ((event.getWidth() > 0) && (event.getHeight() > 0)) {
						mVideoWidth = event.getWidth();
						mVideoHeight = event.getHeight();
					}
					DebugLog.v("PlayerActivity", "VIDEO_SIZE_CHANGED, width: " + mVideoWidth + " and "
									+ mVideoHeight);
					setSurfaceDimensions();
				} catch (Exception e) {
				}
                // Falls through to EVENT_START_RENDERING on API 19+ or with the SM player; older
                // versions with the native player stop here.
                if (Build.VERSION.SDK_INT < 19 ) { // otherwise handled like the start of rendering
                    if( ! PlayerFactory.isSMPlayerAvailable()) {
                        break;
                    }
                }
			// Ignored until the video is prepared. An unknown duration is fetched again; a
			// fall-through from a size change does not rebuild the duration display.
			case EVENT_START_RENDERING:
				if(bIsVideoPrepared){
					DebugLog.v("PlayerActivity", "EVENT_STARTRENDERING");
					automaticOnErrorRetry = true;

					mWaitIcon.setVisibility(View.GONE);
					if (mDuration <= 0) {
						updateDurationAndSeek();
					} else if (evt.queryEvent() == IPlayer.Message.EVENT_START_RENDERING){
						String str = DateTimeUtil.formatElapsedTimeIncludingHour(mDuration / 1000);
						mDurationText.setText(str);
						mSeekBar.setMax(mDuration / 1000);
						mSeekBar.setVisibility(View.VISIBLE);
						mDurationText.setVisibility(View.VISIBLE);
						mPositionText.setVisibility(View.VISIBLE);
						mLayoutSeekBar.invalidate();
						showMediaController();
					}

					if (bIsSeeking) {
						bIsSeeking = false;
						showMediaController();
					}
	
					// Keeps a paused stream paused once rendering begins. The volume is remembered
					// and zeroed, then 400 ms later rShowFirstFrame shows one frame and restores
					// it.
					if (bIsPaused && mPlayer != null)
					{
						showMediaController();
						int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						if (vol > 0)
							mVolume = vol;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						mHandler.removeCallbacks(rShowFirstFrame);
						mHandler.postDelayed(rShowFirstFrame, 400);								
						mPause.setImageResource(R.drawable.ic_playback_play_pause_change_scaled);
						DebugLog.d("PlayerActivity", "start rendering - pause if video is still up & running..");
					}
				}
				break;

			// A network failure reported by the player shows the same dialog as the buffering
			// watchdog.
			case EVENT_NETWORK_BROKEN:
				networkBroken();
				break;
			// Status 0 hides the audio-only notice; any other status shows it.
			case EVENT_PURE_AUDIO_RENDERING: {
				DebugLog.v("PlayerActivity", "EVENT_PUREAUDIORENDERING");
				IPlayer.PureAudioEvent st = (IPlayer.PureAudioEvent) evt;
				if (st.getStatus() == 0) {
					DebugLog.v("PlayerActivity", "audioOnly down");
					showAudioWarningMsg(false);
				} else {
					DebugLog.v("PlayerActivity", "audioOnly on");
					showAudioWarningMsg(true);
				}
			}
			break;
			case EVENT_STATUS_UPDATE: {
				DebugLog.v("PlayerActivity", "EVENT_STATUS_UPDATE");
			}
			break;

			// Shown only when the showBitrate extra was set, as the reported bitrate divided by
			// 1000; 2,500,000 shows "2500".
			case EVENT_BITRATE_ADAPTATION: {
				IPlayer.BitrateAdaptationEvent st = (IPlayer.BitrateAdaptationEvent) evt;
				if (bBitrate) {
					mBitrate.setVisibility(View.VISIBLE);
					mBitrate.setText(Integer.toString(st.getNewBitrate() / 1000));
					mBitrate.invalidate();
				} else
					mBitrate.setVisibility(View.GONE);
			}
			break;

			case EVENT_VIDEO_RENDER:

				DebugLog.v("PlayerActivity", "EVENT_VIDEO_RENDER");

			break;
			default:
				// ignored...
		}
	}
	
	//  CONTROL CALLBACKS

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Seek bar progress only updates the time label during a drag, and the seek happens on
		// release. Volume moves are applied to the music stream at once, and any nonzero volume
		// also sets the ringer mode to normal.
		if (mPlayer != null) {
			if (seekBar == mSeekBar) {
				if (bIsSeeking) {
					String str = DateTimeUtil.formatElapsedTimeIncludingHour(progress);
					mPositionText.setText(str);
				}
			} else if (seekBar == mSeekVolume) {
				int vol = mSeekVolume.getProgress();
				if (vol == 0)
					muteVolume(true);
				else {
					muteVolume(false);
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			}
		}
	}

	/**
	 * Records which bar is being dragged, so the refresh tick neither overrides the seek thumb nor
	 * hides the volume controls.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mPlayer != null) {
			if (seekBar == mSeekBar)
				bIsSeeking = true;
			else if (seekBar == mSeekVolume)
				bIsSeekingVolume = true;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mPlayer != null) {
			if (seekBar == mSeekBar) {
				// Live streams cannot seek, so the drag is cancelled and the next tick moves the
				// thumb back.
				if (mDuration <= 0) {
					DebugLog.v("PlayerActivity", "Can't seek in live!");
					bIsSeeking = false;
				} else {
					// Progress is in seconds and the player takes milliseconds: progress 754 seeks
					// to 754,000.
					int iNewPosition = seekBar.getProgress() * 1000;
					Log.v("PlayerActivity", "Seek To " + iNewPosition);
					mPlayer.seekTo(iNewPosition);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bIsSeeking = false;
				}
			} else if (seekBar == mSeekVolume)
				bIsSeekingVolume = false;
		}
	}
	
	//  HELPERS	

	@SuppressWarnings("deprecation")
	private void playVideo(String strPath) {
		// Clearing completion lets later engine errors retry again; each call replaces the current
		// player.
		this.mPlayBackComplete = false;

		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);

		DebugLog.d("PlayerActivity", "Width=" + mVideoWidth + ", Height=" + mVideoHeight);

		DebugLog.d("PlayerActivity", "playVideo: " + strPath);

		// application data directory
		String strDataDir;
		// The data directory is passed to PlayerFactory; if the package lookup fails, a path under
		// /data/data is built from the package name.
		try {
			strDataDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir; 
		} catch (PackageManager.NameNotFoundException e) {
			strDataDir = "/data/data/" + getPackageName();
		}

		if (strPort == null || strPort.isEmpty())
			strPort = "6666";

		// An existing player is stopped before the factory builds its replacement.
		if (mPlayer != null) {
			mPlayer.stop();
		}
		// Create player - and check if it throws errors
		try {
			mPlayer = PlayerFactory.newPlayer(this, strPath, strDataDir, strPort, encryption);
		} catch (PlayerFactory.NoCapablePlayerException e) {
			// Each rejection reason from the factory maps to its own fatal message, and the method
			// returns without starting playback.
			switch(e.getReason()) {
				case ANDROID_VERSION:
					showMessage(String.format(
							getString(R.string.playback_msg_device_not_supported_os),
							getString(R.string.app_name)),
							true);
					break;
				case SM_VERSION:
					showMessage(getResources().getString(R.string.playback_msg_device_not_supported_sm, Build.VERSION.RELEASE), true);
					break;
				case ENCRYPTION:
					showMessage(String.format(
							getString(R.string.playback_msg_device_not_supported_ver_group),
							getString(R.string.app_name)),
							true);
					break;
			}
			return;
		}

		mPlayer.setEventListener(this);
		mPlayer.setPreparedListener(this);
		mPlayer.setFullScreenSize(mDisplayWidth, mDisplayHeight);
		
		// Plain streams use play and encrypted ones use playSecured; missing player classes or an
		// unsupported secure mode end in a fatal message.
		if (encryption == StreamData.Encryption.NONE) {
			try {
				mPlayer.play(mSurfaceView, strPath);
			}
			catch(ExceptionInInitializerError e) {
				showMessage(getResources().getString(R.string.playback_msg_device_not_supported_sm, Build.VERSION.RELEASE), true);
				return;
			}
			catch(NoClassDefFoundError e) {
				showMessage(getResources().getString(R.string.playback_msg_device_not_supported_sm, Build.VERSION.RELEASE), true);
				return;
			}
		} else {
			try {
				mPlayer.playSecured(mSurfaceView, strPath);
			} catch (UnsupportedOperationException e) {
				showMessage(String.format(
						getString(R.string.playback_msg_device_not_supported_ver_group),
						getString(R.string.app_name)),
						true);
				return;
			}
			catch(ExceptionInInitializerError e) {
				showMessage(getResources().getString(R.string.playback_msg_device_not_supported_sm, Build.VERSION.RELEASE), true);
				return;
			}
			catch(NoClassDefFoundError e) {
				showMessage(getResources().getString(R.string.playback_msg_device_not_supported_sm, Build.VERSION.RELEASE), true);
				return;
			}
		}

		// The engine-error branch may release the player after play is called, so the null check
		// runs under the same lock.
		synchronized ("PlayerActivity") {
			if (mPlayer == null) // player may have been released in the meantime
				return;
			mPlayer.setRect(0, 0, mDisplayWidth, mDisplayHeight);
			mPlayer.setFullscreen(true);
		}

		// Seek bar listeners are attached only once a player is playing; the control callbacks
		// also check mPlayer for null.
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekVolume.setOnSeekBarChangeListener(this);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DebugLog.v("PlayerActivity", "Screen size: width is " + mDisplayWidth
				+ ", height is " + mDisplayHeight);
	}
	
	/**
	 * Pending retries are removed first so only one message 6 chain exists. A paused player stays
	 * paused, a live stream that ended early is restarted instead of resumed, and with no player a
	 * fresh playVideo starts.
	 */
	private void resumePlayback() {
		mHandler.removeMessages(6);
		if (pm.isScreenOn() && !km.inKeyguardRestrictedInputMode()) {
			if (mPlayer != null) {
				if (!bIsPaused && !handlePrematureLiveEnd())
					mPlayer.resume();
			} else {
				playVideo(mVideoURL);
			}
		} else {
			// retry once the screen is on and unlocked
			mHandler.sendEmptyMessageDelayed(6, 500);
		}
	}
	
	/**
	 * Requires mPlayer. With a duration, the actions panel sits 44 dp above the bottom to clear
	 * the seek bar, and playback seeks to mPos or else mStartTime, hiding the controls during the
	 * seek. Live streams get an 8 dp margin and seek to mPos only when start-over is supported.
	 */
	private void updateDurationAndSeek() {

		mDuration = mPlayer.getDuration();
		if (mDuration > 0) {
			Resources r = getResources();
			int px1 = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					8,
					r.getDisplayMetrics());
			int px2 = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					44,
					r.getDisplayMetrics());
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.setMargins(px1, 0, 0, px2);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			mLayoutPlayerActions.setLayoutParams(rp);

			String str = DateTimeUtil.formatElapsedTimeIncludingHour(mDuration / 1000);
			mDurationText.setText(str);
			mSeekBar.setMax(mDuration / 1000);
			mSeekBar.setVisibility(View.VISIBLE);
			mDurationText.setVisibility(View.VISIBLE);
			mPositionText.setVisibility(View.VISIBLE);
			// The seek panel is shown only if a refresh tick is pending, which means the controls
			// are currently up.
			if(mHandler.hasMessages(3))
				mLayoutSeekBar.setVisibility(View.VISIBLE);
			mLayoutSeekBar.invalidate();

			if (mPos > 0) {
				hideController();
				mPlayer.seekTo(mPos);
			} else if (mStartTime > 0) {
				hideController();
				mPlayer.seekTo((int) mStartTime);
			} else {
				showMediaController();
			}
		} else {
			Resources r = getResources();
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					8,
					r.getDisplayMetrics());
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rp.setMargins(px, 0, 0, px);
			rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			mLayoutPlayerActions.setLayoutParams(rp);

			if (PlayerFactory.startOverSupported())
				mPlayer.seekTo(mPos);

			showMediaController();
		}
	}

	/**
	 * Common exit. It marks the stop for the refresh tick, hides the controls, reports the last
	 * position in seconds to the people meter and finishes, then asks GlobalHandlerService to
	 * refresh recently watched items one second later.
	 */
	public void playStop() {
		DebugLog.d("PlayerActivity", "play | stop");
		bIsPaused = false;
		mIsStop = true;

		// Falls back to the last displayed position; for streams with a duration, the player's
		// current position is used when it can be read.
		int pos = mPos / 1000;
		hideController();

		if (mPlayer != null) {
			if (mPlayBackComplete) {
				if( ! bNetworkBroken ) {
					DebugLog.v("PlayerActivity", "movie ended");
				}
			}
			if (mDuration > 0) {
				try {
			        pos = mPlayer.getCurrentPosition() / 1000;
				}
				catch(Exception e) {
					// pass
				}
			}
		}	

		if (mPeopleMeter != null)
			mPeopleMeter.stop(pos);
		
		finish();

		SL.get(this, GlobalHandlerService.class).sendEmptyMessageDelayed(
				R.id.app_message_update_remove_all_recently_watched_items, 1000);
	}

	/**
	 * The aspect comes from the video size unless a forced mode replaces it. The SM player gets a
	 * rectangle and a ratio, and other players get a resized SurfaceView.
	 */
	private void setSurfaceDimensions() {
		float videoAspect = (float) mVideoWidth / mVideoHeight;
		int smAspectWidth = m_nWidthOfAspectRatio;
		int smAspectHeight = m_nHeightOfAspectRatio;

		DebugLog.d("PlayerActivity", "dw: " + mDisplayWidth + " dh: " + mDisplayHeight + " vw: " + mVideoWidth + " vh: " + mVideoHeight + " va: " + videoAspect);

		if( mAspectMode != AspectRatioMode.ASPECT_AUTO ) {
			DebugLog.d("PlayerActivity","Forcing aspect ratio" + mAspectMode.name());
			if( mAspectMode == AspectRatioMode.ASPECT_16_9 ) {
				videoAspect = 16.0f/9;
				smAspectWidth = 16;
				smAspectHeight = 9;
			} else if( mAspectMode == AspectRatioMode.ASPECT_4_3 ) {
				videoAspect = 4.0f/3;
				smAspectWidth = 4;
				smAspectHeight = 3;
			}
		}

		if(PlayerFactory.isSMPlayerAvailable()) {

			if (mPlayer != null) {
				DebugLog.d("PlayerActivity", "SMPlayer identified aspect as: " + m_nWidthOfAspectRatio + ":" + m_nHeightOfAspectRatio);

				// In portrait the SM player draws in the top half of the display.
				if(getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mPlayer.setRect(0,0,mDisplayWidth,mDisplayHeight/2);
				} else {
					mPlayer.setRect(0,0,mDisplayWidth,mDisplayHeight);
				}

				int width = mVideoWidth;
				int height = mVideoHeight;

				// override aspect ratio defined by player to forced one
				if( smAspectWidth != 0 && smAspectHeight != 0 ) {
					// The ratio passed is the player's or the forced one when both parts are
					// nonzero, otherwise the raw video size.
					width = smAspectWidth;
					height = smAspectHeight;
				}
				mPlayer.setAspectRatio(width, height);
			}
		} else {
			ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
			switch (mScaleMode) {
				case SCALE_CROP:
					if (mDisplayWidth > mDisplayHeight) {
						lp.height = (int) (mDisplayWidth * videoAspect);
						lp.width = mDisplayWidth;
					} else {
						lp.width = (int) (mDisplayHeight * videoAspect);
						lp.height = mDisplayHeight;
					}
					break;
				// SCALE fits the video inside the display. At 1920×1080 with 16:9 the surface is
				// 1080 × 1.777 = 1920 by 1080; in portrait at 1080×1920 the height becomes 1080 ×
				// 9 / 16 = 607.
				case SCALE:
					if (mDisplayWidth > mDisplayHeight) {
						lp.width = (int) (mDisplayHeight * videoAspect);
						lp.height = mDisplayHeight;
					} else {
						lp.height = (int) (1.0f / videoAspect * mDisplayWidth);
						lp.width = mDisplayWidth;
					}
					break;
				// SCALE_STRETCH ignores the aspect, filling the display in landscape and its top
				// half in portrait.
				case SCALE_STRETCH:
					if (mDisplayWidth > mDisplayHeight) {
						lp.height = mDisplayHeight;
						lp.width = mDisplayWidth;
					} else {
						lp.height = mDisplayHeight / 2;
						lp.width = mDisplayWidth;
					}
					break;
				default:
					break;
			}
			mSurfaceView.setLayoutParams(lp);
		}
	}

	/**
	 * Showing and hiding go through mHandler, so they run in message order with the refresh tick.
	 */
	public void hideController() {
		mHandler.sendEmptyMessage(2);
	}

	public void hideControllerImpl() {
		mLayoutSeekBar.setVisibility(View.GONE);
		mLayoutTop.setVisibility(View.GONE);
		mLayoutVolume.setVisibility(View.GONE);
		mLayoutPlayerOptions.setVisibility(View.GONE);
		mLayoutPlayerActions.setVisibility(View.GONE);
		ShowOrHideNav(true);
	}

	/**
	 * The controls are not shown without a player or while the resume or idle dialog is on screen.
	 */
	private void showMediaController() {

		if (mPlayer != null && (resumeDlg == null || !resumeDlg.isShowing())
				&& (idleWatcherDlg == null || !idleWatcherDlg.isShowing())) {
			mHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Every call resets the four-second hide timer, even when the controls are already up and the
	 * rest of the method is skipped.
	 */
	private void showMediaControllerImpl() {

		Log.v("PlayerActivity",	"Touch screen, layout status is " + mLayoutSeekBar.getVisibility());
		mLastUpdateTime = System.currentTimeMillis();
		if (mLayoutSeekBar.getVisibility() == View.VISIBLE
				|| mLayoutPlayerActions.getVisibility() == View.VISIBLE
				|| mLayoutPlayerOptions.getVisibility() == View.VISIBLE
				|| mLayoutTop.getVisibility() == View.VISIBLE) {
			return;
		}

		if(mDuration > 0) {
			mSeekBar.setVisibility(View.VISIBLE);
			if (mStartOverlap > 60000 && mSeekBar.getWidth() > 0) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSeekBarOverlap.getLayoutParams();
				// Marks where the program begins after the overlap. An overlap of 300,000 ms on a
				// 3600-second bar with 1200 px of track puts the marker 300 / 3600 × 1200 = 100 px
				// from the left. The marker is shown only for overlaps over one minute, and only
				// once the bar has been laid out.
				int overlapPosition = (int) ((mStartOverlap / 1000.0f) / mSeekBar.getMax() *  (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight()));
				lp.setMargins(overlapPosition, 0, 0, 0);
				mSeekBarOverlap.setLayoutParams(lp);
				mSeekBarOverlap.setVisibility(View.VISIBLE);
			} else {
				mSeekBarOverlap.setVisibility(View.GONE);
			}
		}
		else {
			mSeekBar.setVisibility(View.GONE);
			mDurationText.setVisibility(View.GONE);
			mPositionText.setVisibility(View.GONE);
		}

		// Options and the channel/title header are shown only when the layout_size resource is at
		// least 300.
		final int LARGE_SCREEN_THRESHOLD = 300;
		if (getResources().getInteger(R.integer.layout_size) >= LARGE_SCREEN_THRESHOLD) {
			mLayoutPlayerOptions.setVisibility(View.VISIBLE);
			if(mChannelName.getVisibility() == View.VISIBLE || mContentTitle.getVisibility() == View.VISIBLE) {
				mLayoutTop.setVisibility(View.VISIBLE);
			} else {
				mLayoutTop.setVisibility(View.GONE);
			}
		}

		if (mPause.getVisibility() == View.VISIBLE)
			mLayoutPlayerActions.setVisibility(View.VISIBLE);
		if (mSeekBar.getVisibility() == View.VISIBLE)
			mLayoutSeekBar.setVisibility(View.VISIBLE);
		// The on-screen volume panel appears only on devices without a hardware volume-up key.
		if(!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP)) {
			mLayoutVolume.setVisibility(View.VISIBLE);
		}

		// Starts the once-per-second refresh chain, which also hides the controls later.
		mHandler.sendEmptyMessage(3);
		ShowOrHideNav(false);
	}

	/**
	 * Changes only the icon and bMuted; callers set the stream volume themselves.
	 */
	private void muteVolume(boolean bMute) {
		if (bMute) {
			mBtnVolume.setImageResource(R.drawable.ic_media_volume_mute_change_scaled);
			bMuted = true;
		} else {
			mBtnVolume.setImageResource(R.drawable.ic_media_volume_change_scaled);
			bMuted = false;
		}
	}

	/**
	 * Without a player it just starts playback. When the resources turn off resume support, it
	 * resumes unless paused. Otherwise it pauses and asks: Resume continues from the current
	 * position, and Start over seeks to the overlap.
	 */
	private void showResumeDlg() {
		if (this.isFinishing())
			return;

		// The resume question replaces a visible idle prompt, and a second resume dialog is never
		// stacked on the first.
		if (idleWatcherDlg != null && idleWatcherDlg.isShowing()) {
			idleWatcherDlg.dismiss();
			idleWatcherDlg = null;
		}
		if ((resumeDlg != null) && resumeDlg.isShowing())
			return;

		if (mPlayer == null)
			playVideo(mVideoURL);
		else {
			if (!getResources().getBoolean(R.bool.fHasVideoResumeSupport)) {
				if (bIsPaused == false) {
					resumePlayback();
				}
			} else {
				mPlayer.pause();
				bIsPaused = true;
				mPause.setImageResource(R.drawable.ic_playback_play_pause_change_scaled);

				MovieEntity e = PlayerSupport.getLastMovieEntity();
				// The dialog title falls back to the app name when the last entity or its title is
				// missing or empty.
				if (e == null || e.title == null || e.title.isEmpty())
					e = null;
				String s = e == null ? getString(R.string.app_name) : e.title;

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(s);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.resume_from));
				builder.setPositiveButton(getString(R.string.resume),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								getWindow().setFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								if (mPlayer != null) {
									mPlayer.resume();
									mPause.setImageResource(R.drawable.ic_playback_pause_play_change_scaled);
									bIsPaused = false;
								} else {
									playVideo(mVideoURL);
								}
								ShowOrHideNav(true);
							}
						});

				builder.setNegativeButton(getString(R.string.start_over),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								DebugLog.d("PlayerActivity", "Start over from dialog - pos:" + mPos + " start:" + mStartTime + " resume:" + mResumePos + " over:" + mStartOverlap );
								// Start over makes the overlap the new start and resets the
								// rebasing offset, so later restarts and seeks count from the
								// program start.
								mStartTime = mStartOverlap;
								mPos = (int)mStartOverlap;
								mBugPos = 0;

								getWindow().setFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								if (mPlayer != null) {
									mPlayer.seekTo((int) mStartOverlap);
									mPlayer.resume();
									mPause.setImageResource(R.drawable.ic_playback_pause_play_change_scaled);
									bIsPaused = false;
								} else {
									playVideo(mVideoURL);
								}
								ShowOrHideNav(true);
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						playVideo(mVideoURL);
					}
				});

				resumeDlg = builder.create();
				resumeDlg.show();
			}
		}

	}

	/**
	 * Shown for audio-only rendering and cleared in onPause.
	 */
	public void showAudioWarningMsg(boolean bShow) {
		if (bShow) {
			mMessage.setVisibility(View.VISIBLE);
			mMessage.setText(getString(R.string.msg_audio_only_network));
		} else {
			mMessage.setVisibility(View.GONE);
			mMessage.setText(null);
		}
	}

	/**
	 * Non-cancelable dialog with a single OK button. With end true, OK finishes through playStop;
	 * with end false, it hides navigation again. OK also restarts the idle watcher and forgets the
	 * network dialog reference without dismissing it, since the dialog closes itself.
	 */
	private AlertDialog showMessage(String msg, final boolean end) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.app_name);
		alertbox.setCancelable(false);
		alertbox.setMessage(msg);
		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (end) {
					PlayerActivity.this.playStop();
				} else
					ShowOrHideNav(true);

				idleWatcherTouch();
				clearNetworkBrokenDlg(false);
			}
		});
		
		AlertDialog alertDlg = alertbox.create();
		alertDlg.show();
		return alertDlg;
	}

	/**
	 * bDismiss false only forgets the reference, for a dialog that has already closed through its
	 * own button.
	 */
	private void clearNetworkBrokenDlg(boolean bDismiss) {

		if (networkBrokenDlg != null) {
			if (bDismiss)
				networkBrokenDlg.dismiss();
			networkBrokenDlg = null;
		}
	}

	/**
	 * Shows at most one network dialog at a time; setting bNetworkBroken afterwards keeps
	 * play-complete from calling playStop separately.
	 */
	private void networkBroken() {
		String errMsg = getString(R.string.network_broken);
		DebugLog.e("PlayerActivity", errMsg);

		if(networkBrokenDlg == null) {
			networkBrokenDlg = showMessage(errMsg, true);
		}
		bNetworkBroken = true;

	}

    /**
     * With hide true the navigation bar is hidden: API 16+ adds stable-layout flags, API 14-15
     * uses low profile, and API 11-13 calls setSystemUiVisibility by reflection with 1 to hide or
     * 0 to show. When hiding, devices with a permanent menu key are left alone, and below API 11
     * nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void ShowOrHideNav(boolean hide) {
		// Version Specific Code
		if (Build.VERSION.SDK_INT >= 11) {
			if (hide) {
				// Hide Navigation Bar
				if (Build.VERSION.SDK_INT >= 14) {
					if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
						int uiOptions;
						View rootView = getWindow().getDecorView();
						if (Build.VERSION.SDK_INT >= 16) {
							uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						} else {
							uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						}
						rootView.setSystemUiVisibility(uiOptions);
					}
				} else {
					if (UiVisibility != null) {
						mUiArgs[0] = 1;
						invokeMethod(UiVisibility, mUiArgs);
					}
				}

			} else {
				if (Build.VERSION.SDK_INT >= 14) {
					int uiOptions;
					View rootView = getWindow().getDecorView();
					if (Build.VERSION.SDK_INT >= 16) {
						uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					} else {
						uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
					}
					rootView.setSystemUiVisibility(uiOptions);
				} else {
					if (UiVisibility != null) {
						mUiArgs[0] = 0;
						invokeMethod(UiVisibility, mUiArgs);
					}
				}
			}
		}
	}
	
	/**
	 * Calls the reflected method on mLayoutPlayer; invocation failures are ignored.
	 */
	private void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(mLayoutPlayer, args);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	// HELPER CLASSES
	
	private class ProxyOnSystemUiVisibilityChangeListener implements InvocationHandler {
		/**
		 * Same rule as the API 14 listener: visible system bars bring up the player controls.
		 */
		public void onSystemUiVisibilityChange(int visibility) {
			if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
				PlayerActivity.this.showMediaController();
			}
		}

		/**
		 * Handles only onSystemUiVisibilityChange with an Integer argument; every call returns
		 * null.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Object result = null;
			if (args != null) {
				String name = method.getName();
				try {
					if (name.equals("onSystemUiVisibilityChange")) {
						if (args[0] instanceof Integer) {
							onSystemUiVisibilityChange((Integer) args[0]);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(
							"unexpected invocation exception: " + e.getMessage());
				}
			}
			return result;
		}
	}

	/**
	 * On API 14-15 devices of one brand, the real display size replaces the metrics when it is
	 * available. Until the player reports a size, the video size defaults to the display's
	 * landscape dimensions, so a 720×1280 portrait display gives 1280×720, and
	 * setSurfaceDimensions has a size to work with.
	 */
	private void loadDisplaySize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		mDisplayDensity = dm.density;

		// MORO devices on API 14-15: use the real display size instead of the metrics
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15 && Build.BRAND.equals("MORO"))
			try {
				Point size = new Point();
				getWindowManager().getDefaultDisplay().getRealSize(size);
				mDisplayWidth = size.x;
				mDisplayHeight = size.y;
			} catch (NoSuchMethodError e) {
				DebugLog.v("PlayerActivity", "Real size not available.");
			}
		if (mVideoWidth <= 0 || mVideoHeight <= 0) {
			DebugLog.d("PlayerActivity", "Video size not yet loaded, using display size");
			if (mDisplayWidth > mDisplayHeight) {
				mVideoWidth = mDisplayWidth;
				mVideoHeight = mDisplayHeight;
			} else {
				mVideoWidth = mDisplayHeight;
				mVideoHeight = mDisplayWidth;
			}
		}
	}

	/**
	 * Restarts the idle countdown and cancels a pending idle stop; touches, onResume and the OK
	 * button of showMessage call it.
	 */
	private void idleWatcherTouch() {
		mHandler.removeMessages(4);
		mHandler.removeMessages(5);
		if (mIdleWatcherTimout > 0)
			mHandler.sendEmptyMessageDelayed(4, mIdleWatcherTimout);
	}

	/**
	 * Restarts a live stream that ended before its scheduled end plus two minutes, only for non-SM
	 * players on one brand matched by Build.BRAND. It returns true after a restart so callers skip
	 * their stop or resume. Example: endTimestamp 1,000,000 with the clock at 1,100,000 restarts
	 * because 1,120,000 is later; at 1,130,000 it does not.
	 */
	private boolean handlePrematureLiveEnd() {
		// Restart a live stream that ends before its scheduled end on Samsung devices
		if (mDuration <= 0 && !PlayerFactory.isSMPlayerAvailable() && Build.BRAND.toLowerCase().contains("samsung")) {
			MovieEntity lastEntity = PlayerSupport.getLastMovieEntity();
			String lastServiceType = PlayerSupport.getLastServiceType();

			if (lastEntity != null && lastEntity.channelKey != null) {
				if (lastServiceType != null && lastServiceType.equals(MovieEntity.SERVICE_TYPE_LIVE_TV)) {
					if (lastEntity.endTimestamp != null && (lastEntity.endTimestamp + 120000) > System.currentTimeMillis()) {
						DebugLog.e("PlayerActivity", "Premature live stream end detection - restarting.");
						playVideo(mVideoURL);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runs only for non-live streams with a duration and a last movie entity. Completed or at-end
	 * playback saves zero; otherwise the overlap is subtracted, never going below zero, so
	 * 1,500,000 with an overlap of 300,000 saves 1,200,000 ms, that is 1200 s. The entity is
	 * updated locally even when the service is unavailable.
	 */
	public void updateResumePosition() {
		if (mDuration > 0) {
			if ( ! MovieEntity.SERVICE_TYPE_LIVE_TV.equalsIgnoreCase(PlayerSupport.getLastServiceType()) ) {
				MovieEntity me = PlayerSupport.getLastMovieEntity();
				if (me == null) {
					DebugLog.e("PlayerActivity", "Not updating resume position, entity is null");
				} else {
					if( mPlayBackComplete ) {
						mResumePos = 0;
					} else {
						mResumePos = mPlayer.getCurrentPosition();
						if( mResumePos >= mDuration ) {
							mResumePos = 0;
						} else if (mStartOverlap > 0) {
							if(mResumePos > 0) {
								mResumePos = Math.max(mResumePos - mStartOverlap, 0);
							}
						}
					}
					DebugLog.v("PlayerActivity", "Updating resume position for URL: " + mVideoURL);
					DebugLog.v("PlayerActivity", "resumePos: " + mResumePos);
					me.watchPosition = (int) (mResumePos / 1000); //update with best available info

					UpdateService service = mUpdateServiceConnection.getService();
					if (service == null) {
						DebugLog.e("PlayerActivity", "Not uploading resume position, update service is not available");
					} else {
						service.saveVideoPlaybackPosition(me.getId(), me.getEntityType(), mResumePos / 1000);
					}
				}
			}
		}
	}
}
