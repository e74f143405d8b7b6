package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the OAuth token endpoint; token_type and expires_in are not used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {
	public String access_token;
	public String refresh_token;
}
