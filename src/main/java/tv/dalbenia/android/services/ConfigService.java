/*
 * Collects server URLs and client credentials for the app's service calls. The API and images URLs
 * are read from AppSettingsService once, in the constructor, so later changes to those settings
 * reach this instance only through setImagesUrl. The OAuth URL is read from a string resource
 * once, while the other values are read from resources or settings on each call.
 */
package tv.dalbenia.android.services;

import android.content.Context;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;

public class ConfigService {

    private final Context mContext;
    private final String mApiUrl;
    private String mImagesUrl;
    private final String mOAuthUrl;

    public ConfigService(Context context) {
        mContext = context;

        // The API uses the stored HTTPS URL and images use the HTTP URL; each is "" when never
        // stored.
        mApiUrl = SL.get(mContext, AppSettingsService.class).getApiHttpsUrl();
        mImagesUrl = SL.get(mContext, AppSettingsService.class).getApiHttpUrl();
        mOAuthUrl = mContext.getString(R.string.oauth_url);

    }

    public void setImagesUrl(String url) {
    	mImagesUrl = url;
    }
    
    public String getAPIUrl() {
        return mApiUrl;
    }

    public String getImagesUrl() {
    	return mImagesUrl;
    }
    
    public String getOAuthUrl() {
        return mOAuthUrl;
    }

    public String getOAuthClientId() {
        return mContext.getString(R.string.oauth_client_id);
    }

    public String getOAuthClientSecret() {
        return mContext.getString(R.string.oauth_client_secret);
    }

    public String getPlatfotmId() {
        return mContext.getString(R.string.platformId);
    }

    public String getIspId() {
        return  mContext.getString(R.string.ispId);
    }

    public String getOAuthCustomName() {
        return mContext.getString(R.string.oauth_custom_name);
    }

    public String getAmqpUser() {
        return  mContext.getString(R.string.amqp_user);
    }

    public String getAmqpVhost() {
        return  mContext.getString(R.string.amqp_vhost);
    }

    public String getAmqpPassword() {
        // The AMQP password is the current OAuth access token, read fresh on each call, so it is
        // null after clearAccessTokens.
        return SL.get(mContext,AppSettingsService.class).getAccessToken();
    }
}
