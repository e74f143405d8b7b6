package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A set-top box of the subscription; messagingId addresses it over AMQP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StbAccount {
	public String code;
	public String deviceName;
	public String messagingId;
	public boolean stbAssigned;
}
