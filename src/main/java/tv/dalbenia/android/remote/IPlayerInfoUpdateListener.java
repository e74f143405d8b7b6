package tv.dalbenia.android.remote;

/**
 * Receives the set-top box state that Remote gets; called on Remote's threads.
 */
public interface IPlayerInfoUpdateListener {
	public void onSTBNotResponding(int count);

	public void onPlayerInfoUpdate(PlayerInfo playerInfo);

	public void onAudioSubtitlesTracksUpdate(AudioSubtitleTracks tracks);

	public void onFatalConnectionError(String msg, Exception e);

	public void onParentalControlError();
}
