package tv.dalbenia.android.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.UUID;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.ChannelInfoService;

/**
 * Starts PlayerActivity and hands it the stream through the local broadcast "com.mmi.VideoInfo" +
 * uid. The player registers for it only once its surface exists, so the broadcast is repeated
 * until a receiver takes it, for as long as the player waits (60 s).
 */
public class PlayerSupport {

	private static final String ACTION_VIDEO_INFO = "com.mmi.VideoInfo";
	private static final int SEND_INTERVAL = 250;
	private static final int SEND_ATTEMPTS = 60000 / SEND_INTERVAL;

	private static MovieEntity sLastMovieEntity;
	private static String sLastServiceType;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public PlayerSupport(Context context) {
		mContext = context;
	}

	public static MovieEntity getLastMovieEntity() {
		return sLastMovieEntity;
	}

	public static String getLastServiceType() {
		return sLastServiceType;
	}

	/**
	 * The entity's watchPosition (s) already holds the channel's start overlap, as the stream of
	 * a past programme starts that much before it. A live stream starts where it is.
	 */
	public void play(MovieEntity entity, String url, String serviceType, StreamData.Encryption encryption) {
		sLastMovieEntity = entity;
		sLastServiceType = serviceType;

		boolean live = MovieEntity.SERVICE_TYPE_LIVE_TV.equalsIgnoreCase(serviceType);
		Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(entity.channelKey);
		String uid = UUID.randomUUID().toString();

		final Intent info = new Intent(ACTION_VIDEO_INFO + uid);
		info.putExtra("fileName", url);
		info.putExtra("startTime", live ? 0L : entity.watchPosition * 1000L);
		info.putExtra("overlapTime", live || channel == null ? 0L : (long) channel.epgStartOverlap);
		info.putExtra("deviceId", Application.getDeviceID(mContext));
		info.putExtra("encryption", encryption);
		info.putExtra("showBitrate", App.isDebugBuild());

		Intent player = new Intent(mContext, PlayerActivity.class);
		player.putExtra("playVideoUID", uid);
		mContext.startActivity(player);
		DebugLog.d("PlayerSupport.play() - " + serviceType + ", " + url);

		mHandler.postDelayed(new Runnable() {
			private int mAttempts;

			@Override
			public void run() {
				if (!LocalBroadcastManager.getInstance(mContext).sendBroadcast(info) && ++mAttempts < SEND_ATTEMPTS) {
					mHandler.postDelayed(this, SEND_INTERVAL);
				}
			}
		}, SEND_INTERVAL);
	}
}
