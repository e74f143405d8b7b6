/*
 * Holds one content item read by Jackson, whose kind comes from type when set, otherwise from
 * whichever of entityId, pvrProgramId or epgId is present. getId picks the id matching that kind,
 * with -1 when none is set. Time checks compare millisecond timestamps with
 * System.currentTimeMillis(). Recording, storage and playback checks look up the Channel for
 * channelKey through SL. equals and hashCode both rest on getId.
 */
package tv.dalbenia.android.api.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;

/**
 * Unknown JSON properties are skipped instead of failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize
public class MovieEntity implements Serializable {
	/**
	 * getId matches these against type case-sensitively, while the is* checks use
	 * equalsIgnoreCase.
	 */
	public static String TYPE_VOD = "VOD";
	public static String TYPE_EPG = "EPG";
	public static String TYPE_NPVR = "NPVR";
	public static String TYPE_OPVR = "OPVR";
	public static String TYPE_CHANNEL = "CHANNEL";
	public static String SERVICE_TYPE_VOD_MOVIE = "VOD_MOVIE";
	public static String SERVICE_TYPE_VOD_TRAILER = "VOD_TRAILER";
	public static String SERVICE_TYPE_VOD_NPVR = "NPVR";
	public static String SERVICE_TYPE_LIVE_TV = "LIVE_TV";
	public static String SERVICE_TYPE_STARTOVER_TV = "STARTOVER_TV";
	public static String SERVICE_TYPE_TIMESHIFT_TV = "TIMESHIFT_TV";
	public static String SERVICE_TYPE_PAUSE_TV = "PAUSE_TV ";
	public static String RECORDING_STATE_NEW = "NEW";
	public static String RECORDING_STATE_RUNNING = "RUNNING";
	public static String RECORDING_STATE_DONE = "DONE";
	public static String RECORDING_STATE_FAILED = "FAILED";

	public int watchPosition = 0;


	public String contentProviderCode;
	public String channelKey = null;
	/**
	 * getStartTimeStamp reads a null start as 0.
	 */
	public Long startTimestamp = null;
	public Long endTimestamp;
	/**
	 * Both are in milliseconds; their difference divided by 1000 fills expirationPeriod in
	 * seconds.
	 */
	public Long expirationTime;
	public Long purchaseTime;
	public Integer expirationPeriod;
	public Long createdTimestamp;
	
	/**
	 * Seconds: getEndTimeStamp multiplies it by 1000 before adding it to startTimestamp.
	 */
	public Double duration;

	public String type;
	public String coverImage;

	public Integer epgId;
	public Integer entityId;
	public boolean trailer;
	public boolean series;
	public Integer chapterCount;
	public Boolean repetition;
	public Integer pvrProgramId;


	public String originalTitle;
	public String title;
	public Float rating;
	public Integer price;
  public String[] formattedPrices;
	public String audience;
	public String shortDescription;
	public String longDescription;
	public Integer year;
	public String[] directors;
	public String[] cast;
	public String[] genres;
	public String[] subtitleLanguages;
	public String[] audioLanguages;
  public Boolean parentalControl;

	public boolean npvrEnabled;
	public boolean timeShiftEnabled;
	private boolean isFromLockedChannel = false;
	public String recordingState;

	public SearchParams searchParams;
	public List<Integer> pvrPatterns = new ArrayList<>();

  public String url;

  public Long contentChunkSpanId = null;
  public Long trailerChunkSpanId = null;




  public int getEntityId () { return entityId == null ? -1 : entityId; }
	public int getEpgId () { return epgId == null ? -1 : epgId; }
	public int getPvrProgramId () { return pvrProgramId == null ? -1 : pvrProgramId; }

	/**
	 * With type EPG, epgId 5 and entityId 9 this returns 5, while a null type returns 9; if the
	 * type's own id is null, the order is entityId, pvrProgramId, epgId, then -1.
	 */
	public int getId () {
		if (this.type != null) {
			if (type.equals(TYPE_EPG)) {
				if (epgId != null) return epgId;
			} else if (type.equals(TYPE_NPVR) || type.equals(TYPE_OPVR)) {
				if (pvrProgramId != null) return pvrProgramId;
			}
		}
		return entityId != null ? entityId : (pvrProgramId != null ? pvrProgramId : (epgId != null ? epgId : -1));
	}

	/**
	 * Ignores type and tries epgId before pvrProgramId.
	 */
	public int getIdWithPriorityForEpgId () {
		return entityId != null ? entityId : (epgId != null ? epgId : (pvrProgramId != null ? pvrProgramId : -1));
	}

	public String getEntityType () {
		// An epgId alone infers EPG only when channelKey is also set; otherwise the result is null
		// and every is* check is false.
		return type != null ? type : (entityId != null ? TYPE_VOD : (pvrProgramId != null ? TYPE_NPVR : (epgId != null && channelKey != null ? TYPE_EPG : null)));
	}

	public boolean isVod () {
		return TYPE_VOD.equalsIgnoreCase(getEntityType());
	}

	public boolean isOpvr () {
		return TYPE_OPVR.equalsIgnoreCase(getEntityType());
	}

	public boolean isPvrProgram() {
		return TYPE_NPVR.equalsIgnoreCase(getEntityType());
	}
	
	public boolean isTVProgram() {
		return TYPE_EPG.equalsIgnoreCase(getEntityType());
	}

	public boolean isPlayingTVProgram () {
		// startTimestamp is checked for null before getEndTimeStamp, which unboxes it when
		// endTimestamp is null.
		return isTVProgram() && startTimestamp != null && startTimestamp < System.currentTimeMillis() && getEndTimeStamp() >= System.currentTimeMillis();
	}

	public boolean isEndedTVProgram () {
		return isTVProgram() && endTimestamp != null && endTimestamp < System.currentTimeMillis();
	}

	public static boolean isPlayingTVProgram (Long startTimestamp, Long endTimestamp) {
		return startTimestamp != null && startTimestamp < System.currentTimeMillis() && endTimestamp != null && endTimestamp >= System.currentTimeMillis();
	}

	public static boolean isEndedTVProgram (Long endTimestamp) {
		return endTimestamp != null && endTimestamp < System.currentTimeMillis();
	}

	public long getStartTimeStamp() {
		return startTimestamp == null ? 0 : startTimestamp;
	}

	public long getEndTimeStamp() {
		// Start 1000 with duration 2.5 gives 3500; with no end and no positive duration the end
		// equals the start, which must then be non-null.
		return endTimestamp != null ? endTimestamp : 
			(duration != null && duration > 0) ? startTimestamp + Math.round(duration * 1000) : startTimestamp; 
	}

  public Double getDuration() {
    // The long difference is divided by 1000 before widening, so an end 3500 ms after the start
    // gives 3.0.
    return duration != null ? duration : (getEndTimeStamp() - getStartTimeStamp()) / 1000;
  }

	public int getExpirationPeriodInS() {
		// A stored period wins; otherwise it is derived and cached, e.g. purchase 0 and expiry
		// 86,400,000 give 86400.
		if (expirationPeriod != null) return expirationPeriod;
		if (purchaseTime != null && expirationTime != null) {
			expirationPeriod = (int)((expirationTime - purchaseTime) / 1000);
			return expirationPeriod;
		}
		return 0;
	}

	public boolean isEmpty() {
		return this.getId() == -1;
	}

	/**
	 * Jackson treats each setter as a property, so these setters let other JSON names fill the
	 * same fields.
	 */
	public void setId(int id) {
		entityId = id;
	}
	public void setType(String type) { this.type = type; }
	public void setPicture(String picture) {
		this.coverImage = picture;
	}
	public void setName(String name) {
		// Only an empty title is filled, so setFullName wins in either order unless its value is
		// empty.
		if (TextUtils.isEmpty(this.title)) {
			this.title = name;
		}
	}
	public void setFullName(String name) {
		this.title = name;
	}

	public void setPlotOutline(String plotOutline) {
		this.shortDescription = plotOutline;
	}

	public void setPlotSummary(String plotSummary) {
		this.longDescription = plotSummary;
	}

	public void setStartTime(long startTime) {
		this.startTimestamp = startTime;
	}

	public void setPlayTime(double playTime) {
		this.duration = playTime;
	}

	/**
	 * A missing value enables the flag; setTimeShiftEnabled follows the same rule.
	 */
	public void setNpvrEnabled(Boolean npvrEnabled) {
		if (npvrEnabled != null) {
			this.npvrEnabled = npvrEnabled;
		} else {
			this.npvrEnabled = true;
		}
	}

	public boolean isFromLockedChannel() {
		return isFromLockedChannel;
	}

	public void setFromLockedChannel(boolean fromLockedChannel) {
		isFromLockedChannel = fromLockedChannel;
	}

	public void setTimeShiftEnabled(Boolean timeShiftEnabled) {
		if (timeShiftEnabled != null) {
			this.timeShiftEnabled = timeShiftEnabled;
		} else {
			this.timeShiftEnabled = true;
		}
	}

	public boolean isRecording() {
		// Any non-empty state, DONE or FAILED included, counts as recording.
		return recordingState != null && !recordingState.isEmpty();
	}

	public String getRecordingState() {
		return recordingState;
	}

	public boolean isPossibleToRecord (Context context) {
		// Both bounds must be known before they are unboxed for the static check.
		if (startTimestamp == null || endTimestamp == null) return false;

		return isPossibleToRecord(context, channelKey, startTimestamp, endTimestamp, npvrEnabled);
	}

	/**
	 * Checks run in order: app permission, the item's flag, channel existence and its flag,
	 * channel rules for started and ended programmes, then the storage window; the first failure
	 * returns false.
	 */
	public static boolean isPossibleToRecord (Context context, String channelKey, long startTimestamp, long endTimestamp, boolean npvrEnabled) {
		if (!SL.get(context, AppSettingsService.class).isRecordingAllowed())
			return false;

		if (!npvrEnabled) return false; // item has NPVR not enabled

		Channel channelForPvr = SL.get(context, ChannelInfoService.class).getChannel(channelKey);

		if (channelForPvr == null) return false;

		if (!channelForPvr.npvrEnabled) return false;

		if (startTimestamp < System.currentTimeMillis()
				&& endTimestamp >= System.currentTimeMillis()
				&& !channelForPvr.npvrForStartedProgram) {
			return false;
		}

		if (endTimestamp < System.currentTimeMillis() && !channelForPvr.npvrForEndedProgram) {
			return false;
		}

		if (!isStillStored(channelForPvr, startTimestamp)) {
			return false;
		}

		return true;
	}

	public boolean isStillStored (Context context) {
		Channel channelInfo = SL.get(context, ChannelInfoService.class).getChannel(channelKey);

		return isStillStored(channelInfo);
	}

	public boolean isStillStored (Channel channelInfo) {
		// Unboxes startTimestamp, so it must be set.
		return isStillStored(channelInfo, startTimestamp);
	}

	public static boolean isStillStored (Channel channelInfo, long startTimestamp) {
		if (channelInfo == null) {
			DebugLog.d("isStillStored - channelInfo is NULL");
			return false;
		}

		// storedMediaDuration counts minutes: with now 10,000,000, 60 minutes and overlap 0, the
		// cut-off is 6,400,000 and only later starts count.
		long lastStoredTime = System.currentTimeMillis() - Long.valueOf(channelInfo.storedMediaDuration) * 60 * 1000 + channelInfo.epgStartOverlap;
		
		return startTimestamp > lastStoredTime;
	}
	
	public boolean isPlayable(Context context) {
		Channel channelInfo = SL.get(context, ChannelInfoService.class).getChannel(channelKey);

		// isStillStored returns false for a null channel first, so timeShiftEnabled is read only
		// when the channel exists.
		return isStillStored(channelInfo) && startTimestamp < System.currentTimeMillis() && channelInfo.timeShiftEnabled;
	}

  /**
   * Gathers JSON properties without a matching field into keyValuePairs; a repeated name replaces
   * the earlier set.
   */
  public static class SearchParams {
    public HashMap<String,HashSet<String>> keyValuePairs = new HashMap<String, HashSet<String>>();
    @JsonAnySetter
    public void set(String name, HashSet<String> value) {
      keyValuePairs.put(name, value);
    }
  }

	@Override
	public int hashCode() {
		return this.getId();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MovieEntity) {
			MovieEntity other = (MovieEntity)o;
			// A null type on this side, an uninferable type on the other, or a null channelKey on
			// either side skips that comparison.
			return this.getId() == other.getId() &&
					(this.type == null || other.getEntityType() == null || this.getEntityType().equals(other.getEntityType())) &&
					(this.channelKey == null || other.channelKey == null || this.channelKey.equals(other.channelKey));
		}
		return false;
	}

  /**
   * Every id is null here, so getId is -1 and isEmpty is true.
   */
  public static MovieEntity EMPTY_INSTANCE = new MovieEntity();

  public static class MovieEntityTitleSeparator extends MovieEntity {

  }
}
