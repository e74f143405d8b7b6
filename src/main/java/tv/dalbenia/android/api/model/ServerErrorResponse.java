/*
 * Holds the two messages read from a 4xx answer body; toString prints both, with missing ones as
 * "null".
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a 4xx answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerErrorResponse {
	public String statusMessage;
	public String errorMessage;

	@Override
	public String toString() {
		return "ServerErrorResponse{statusMessage=" + statusMessage + ", errorMessage=" + errorMessage + "}";
	}
}
