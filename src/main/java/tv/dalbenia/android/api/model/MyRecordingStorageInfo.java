package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * nPVR storage of the subscription, in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyRecordingStorageInfo {
	public int recordingTimeRemaining;
	public int recordingTimeUsed;
}
