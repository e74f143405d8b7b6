/*
 * Declares the commands a remote client can issue to a player: pause, play, stop, volume, mute,
 * standby and wake-up, live TV and channel stepping, playback started from a middleware timestamp,
 * seeking, and audio or subtitle track selection. Several commands have overloads that take an
 * extra slot id. getAudioSubtitleTracks is the only method that returns a value.
 */
package tv.dalbenia.android.remote;

public interface RemoteAPI {


    void pause();

    void play();

    void stop();

    void setVolume(int volume);

    void mute(boolean state);

    void standby();

    void wakeUp();

    void tvPlayLive(String slotId);

    void tvPlayLive(String channelName, String channelId);

    void tvChannelUp();

    void tvChannelUp(String slotId);

    void tvChannelDown();

    void tvChannelDown(String slotId);

    void programPlay(int middlewareStartTs, String channelName);

    void vodPlay(int middlewareStartTs, String channelId, String vid);

    void opvrPlay(int middlewareStartTs, String channelId);

    void npvrPlay(int middlewareStartTs, String channelId);

    void seek(int position);

    void updatePlayerInfo();

    void setSubtitleTrack(int trackIndex);

    void setAudioTrack(int trackIndex);

    AudioSubtitleTracks getAudioSubtitleTracks();

    void keyTV();
}
