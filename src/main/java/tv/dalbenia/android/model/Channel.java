package tv.dalbenia.android.model;

/**
 * Entity representing one <b>channel</b> in application data model layer.
 */
public class Channel implements Comparable<Channel> {
	/**
	 * CDN specific ID of this channel.
	 */
	public String channelKey;

	/**
	 * Dalbenia specific ID of this channel.
	 */
	public int channelId;

	/**
	 * Name of this channel.
	 */
	public String name;

	/**
	 * URL of logo URL for this channel.
	 */
	public String logoURL;

	/**
	 * Indicator whether this channel has parental control enabled.
	 */
	public boolean parentalControl;

	/**
	 * Indicator whether this channel supports timeShift.
	 */
	public boolean timeShiftEnabled;

	/**
	 * Indicator whether this channel supports starting a program in the past.
	 */
	public boolean startOverTvEnabled;

	/**
	 * Indicator whether this channel supports pausing a program.
	 */
	public boolean pauseTvEnabled;

	/**
	 * Indicator whether this channel supports live TV.
	 */
	public boolean liveTvPlayable;

	/**
	 * Indicator whether this channel supports recording a program.
	 */
	public boolean recordTvPlayable;

	/**
	 * Indicator whether this channel supports network PVR.
	 */
	public boolean npvrEnabled;

	/**
	 * Indicator whether this channel supports network PVR of a program that is currently playing.
	 */
	public boolean npvrForStartedProgram;

	/**
	 * Indicator whether this channel supports network PVR of a program that has just ended.
	 */
	public boolean npvrForEndedProgram;

	/**
	 * Time allowance before the starting time of a program to count the program in.
	 */
	public int epgStartOverlap;

	/**
	 * Time allowance after the end of a program to count the program in.
	 */
	public int epgEndOverlap;

	/**
	 * Time limit of recording a program.
	 */
	public int storedMediaDuration;

	/**
	 * Order of this channel in the list.
	 */
	public int position;

	/**
	 * Indicator whether this channel is one of purchased trailer channels.
	 */
	public boolean trailerChannel;


	/**
	 * Equals methods just compares channel position and channel key.
	 */
	@Override
	public boolean equals(Object other) {
		// Equality uses only position and channelKey; channelId, name and every flag are ignored,
		// so two entries differing only in those count as equal.
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;

		Channel channel = (Channel) other;

		if (position != channel.position) return false;
		// channelKey must be non-null on this object; a null key throws NullPointerException here.
		if (!channelKey.equals(channel.channelKey)) return false;

		return true;
	}

	/**
	 * HashCode method just consider channel key and position.
	 */
	@Override
	public int hashCode() {
		// Must use the same fields as equals. Keep channelKey and position unchanged while the
		// channel is a hash key or set member, or it can no longer be found.
		int result = channelKey.hashCode();
		// Example: a key hash of 100 and position 3 give 31 * 100 + 3 = 3103.
		result = 31 * result + position;
		return result;
	}

	/**
	 * Compares channels by their positions in list.
	 */
	@Override
	public int compareTo(Channel channel) {
		// Orders by position alone, so channels at the same position compare as 0 even with
		// different keys. Explicit comparison avoids the int overflow that subtraction could give.
		return position == channel.position ? 0 : position > channel.position ? 1 : -1;
	}

	@Override
	public String toString() {
		return "Channel{" + "channelKey='" + channelKey + '\'' + ", channelId='" + channelId + '\'' + ", name='" + name + '\'' + ", logoURL='" + logoURL + '\'' + ", parentalControl=" + parentalControl + ", timeShiftEnabled=" + timeShiftEnabled + ", startOverTvEnabled=" + startOverTvEnabled
				+ ", pauseTvEnabled=" + pauseTvEnabled + ", liveTvPlayable=" + liveTvPlayable + ", recordTvPlayable=" + recordTvPlayable + ", npvrEnabled=" + npvrEnabled + ", npvrForStartedProgram=" + npvrForStartedProgram + ", npvrForEndedProgram=" + npvrForEndedProgram + ", epgStartOverlap=" + epgStartOverlap + ", epgEndOverlap=" + epgEndOverlap + ", storedMediaDuration=" + storedMediaDuration + ", position=" + position + '}';
	}
}
