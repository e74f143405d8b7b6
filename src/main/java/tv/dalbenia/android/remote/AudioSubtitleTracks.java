/*
 * Holds the audio and subtitle track lists of the playing media together with the selected id of
 * each. It resolves a selection to its Track by id, falling back to the shared empty Track when
 * nothing matches.
 */
package tv.dalbenia.android.remote;

public class AudioSubtitleTracks {

    public static class Track {

        public int id;

        public String language;

        public String channels;


        public static Track EMPTY_INSANCE = new Track();
    }

    public Integer audio = -1;

    public Track[] audioTracks = new Track[0];

    public boolean isAudioTracksAvailable() {
        return audioTracks != null && audioTracks.length > 0;
    }

    public Track getCurrentAudio() {
        if (audioTracks != null && audio != null) {
            for (Track track : audioTracks) {
                // The Integer unboxes to int here, so ids compare by value. With the default of -1
                // and no track of id -1, the loop ends and the empty Track is returned.
                if (audio == track.id) {
                    return track;
                }
            }
        }
        return Track.EMPTY_INSANCE;
    }

    public Integer subtitle = -1;

    public Track[] subtitleTracks = new Track[0];

    PlayerInfo.Media sourceMedia;

    public boolean isSubtitleTracksAvailable() {
        return subtitleTracks != null && subtitleTracks.length > 0;
    }

    public Track getCurrentSubtitle() {
        if (subtitleTracks != null && subtitle != null) {
            for (Track track : subtitleTracks) {
                if (subtitle == track.id) {
                    return track;
                }
            }
        }
        return Track.EMPTY_INSANCE;
    }

    public static AudioSubtitleTracks EMPTY_INSANCE = new AudioSubtitleTracks();
}
