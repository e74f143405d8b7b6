package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the OAuth tokeninfo endpoint: the id of the signed-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenInfoResponse {
	public String id;
}
