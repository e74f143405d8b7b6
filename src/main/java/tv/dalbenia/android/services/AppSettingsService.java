/*
 * Stores the app's configuration, login tokens, messaging settings and parental-lock state in the
 * base class's shared preferences under "cfg_" keys, with two flags kept in the separate user
 * preferences. Every setter commits at once, so a value can be read back right after the call.
 * Some setters ignore empty input and keep the old value, while others remove the key instead.
 * Parental PINs are stored only as an MD5 hash, and the plain PIN is kept in memory after a
 * successful check. Lock and username changes are announced through GlobalHandlerService messages,
 * and clearAll keeps three parental settings across a reset.
 */
package tv.dalbenia.android.services;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.BasicSettingsService;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.HashUtils;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.AudienceEnum;

public class AppSettingsService extends BasicSettingsService {

	/**
	 * Plain PIN cached by verifyParentalPin after a match; null until then, and never written to
	 * preferences.
	 */
	private String mCurrentPin;
	/**
	 * In-memory copy of the content-provider map, filled lazily from its JSON form by
	 * getContentProviders or set directly by setContentProviders.
	 */
	private Map<String,String> mContentProviders;

	public AppSettingsService(Context context) {
		super(context);

	}

	public void setSubscription(String subscription) {
		getPrefs().edit().putString("cfg_subscription", subscription).commit();
	}

	public String getSubscription() {
		return getPrefs().getString("cfg_subscription", null);
	}
	
	public void setTariff(String tariff) {
		getPrefs().edit().putString("cfg_tariff", tariff).commit();
		
	}
	
	public String getTariff() {
		return getPrefs().getString("cfg_tariff", null);
	}

	public void setLocality(String locality) {
		getPrefs().edit().putString("cfg_locality", locality).commit();
		
	}

	public void setISP(String isp) {
		getPrefs().edit().putString("cfg_isp", isp).commit();
	}
	
	public String getISP() {
		return getPrefs().getString("cfg_isp", null);
	}
	
	public String getApiHttpUrl() {
		return getPrefs().getString("cfg_api_http_url", "");
	}

	public void setApiHttpUrl(String apiHttpUrl) {
		getPrefs().edit().putString("cfg_api_http_url",apiHttpUrl).commit();
	}

	public String getApiHttpsUrl() {
		return getPrefs().getString("cfg_api_https_url", "");
	}

	public void setApiHttpsUrl(String apiHttpsUrl) {
		getPrefs().edit().putString("cfg_api_https_url",apiHttpsUrl).commit();
	}

	public void setOffers(List<String> offers) {

		// Stored as one comma-joined string, so the round trip with getOffers keeps the list
		// intact only if no offer contains a comma.
		final String jOffers = TextUtils.join(",", offers);
		getPrefs().edit().putString("cfg_offers", jOffers).commit();
	
	}

    public String[] getOffers() {
        // When nothing is stored this splits "" and returns a one-element array holding an empty
        // string, not an empty array.
        return getPrefs().getString("cfg_offers", "").split(",");
    }

	public void setCurrency(String primaryC, String alternativeC) {
		
		final Editor e = getPrefs().edit();
		
		// Each currency is written only when non-empty, so an empty argument keeps the currency
		// stored earlier.
		if (!TextUtils.isEmpty(primaryC)) {
			e.putString("cfg_currency", primaryC);
		}

		if (!TextUtils.isEmpty(alternativeC)) {
			e.putString("cfg_altCurrency", alternativeC);
		}
		e.commit();

	}

	public String getCurrency() {
		// The fallback is the currency code of the device's default locale, computed on every call
		// even when a value is stored.
		return getPrefs().getString("cfg_currency", 
						Currency.getInstance(Locale.getDefault()).getCurrencyCode());
	}
	
	public String getAltCurrency() {
		return getPrefs().getString("cfg_altCurrency", null);
	}

	public void setTvOrdered(String tvodOrdered) {
		if(!TextUtils.isEmpty(tvodOrdered)) {
			getPrefs().edit().putString("cfg_tvodOrdered",tvodOrdered).commit();
		}
	}


	public String getTvOrdered() {
		return getPrefs().getString("cfg_tvodOrdered",null);
	}

	public void setLastFavoriteChannelsGroupName(String groupName) {
		// An empty name removes the key instead of storing it, so the getter then returns null.
		if(!TextUtils.isEmpty(groupName)) {
			getPrefs().edit().putString("cfg_lastFavGroup",groupName).commit();
		} else {
			getPrefs().edit().remove("cfg_lastFavGroup").commit();
		}
	}

	public String getLastFavoriteChannelsGroupName() {
		return getPrefs().getString("cfg_lastFavGroup", null);
	}


	/**
	 *API methods
	 *-----------
	 */

	public void setAccessToken(String accessToken) {
		// Empty tokens are ignored and leave the old token in place; clearAccessTokens is the way
		// to remove them.
		if(!TextUtils.isEmpty(accessToken)) {
			getPrefs().edit().putString("cfg_accessToken",accessToken).commit();
		}
	}

	public String getAccessToken() {
		return getPrefs().getString("cfg_accessToken",null);
	}

	public void setRefreshToken(String refreshToken) {
		if(!TextUtils.isEmpty(refreshToken)) {
			getPrefs().edit().putString("cfg_refreshToken",refreshToken).commit();
		}
	}

	public String getRefreshToken() {
		return getPrefs().getString("cfg_refreshToken",null);

	}

	public void clearAccessTokens() {
		// Both tokens are removed in a single commit, so a reader never sees one token without the
		// other.
		getPrefs().edit()
				.remove("cfg_accessToken")
				.remove("cfg_refreshToken")
				.commit();
	}

	public void setMessagingAmqpUrl(String messagingAmqpUrl) {
		if(!TextUtils.isEmpty(messagingAmqpUrl)) {
			getPrefs().edit().putString("cfg_messagingAmqpUrl",messagingAmqpUrl).commit();
		}

	}

    public int getParentalPinLength() {
        // Defaults to 4 digits when no length was stored.
        return getPrefs().getInt("cfg_pinLength", 4);
    }

    public void setParentalPinLength(int length) {
        getPrefs().edit().putInt("cfg_pinLength", length).commit();
    }

	public String getMessagingAmqpUrl() {
		return getPrefs().getString("cfg_messagingAmqpUrl",null);
	}

	public int getEpgHistoryDays() {
		int epgHistoryDays = getPrefs().getInt("cfg_epgHistoryDays", 0);
		// Zero or a negative value, including the 0 default when the key is absent, falls back to
		// the resource default; for example a stored 7 returns 7, while setEpgHistoryDays(0)
		// restores the resource value.
		return epgHistoryDays > 0
				? epgHistoryDays
				: mContext.getResources().getInteger(R.integer.epgHistoryDaysDefault);
	}

	public void setEpgHistoryDays(int epgHistoryDays) {
		getPrefs().edit().putInt("cfg_epgHistoryDays", epgHistoryDays).commit();
	}

	public void setMessagingAmqpExchangeNames(String remoteControlAppInMessagingExchangeName, String remoteControlAppOutMessagingExchangeName) {
		// Both names are written unconditionally, and a null argument removes that key.
		Editor e = getPrefs().edit();
		e.putString("cfg_remoteControlAppInMessagingExchangeName",remoteControlAppInMessagingExchangeName);
		e.putString("cfg_remoteControlAppOutMessagingExchangeName",remoteControlAppOutMessagingExchangeName);
		e.commit();
	}

	public String getMessagingInExchangeName() {
		return getPrefs().getString("cfg_remoteControlAppInMessagingExchangeName",null);
	}

	public  String getMessagingOutExchangeName() {
		return getPrefs().getString("cfg_remoteControlAppOutMessagingExchangeName", null);
	}

	/**
	 * Remembers the last used STB messagingId
	 * @param messagingId
	 */
	public void saveLastusedStbMessagingId(String messagingId) {
		if(!TextUtils.isEmpty(messagingId)) {
			getPrefs().edit().putString("cfg_lastusedStbMessagingId",messagingId).commit();
		}
	}

	public  String getLastusedStbMessagingId() {
		return getPrefs().getString("cfg_lastusedStbMessagingId",null);
	}


    /**
	 * Parent Lock settings
	 */
    public void setParentalPin(String parentalPin) {
        // Only the MD5 hash is persisted, never the PIN itself.
        setParentalPinHash(HashUtils.md5(parentalPin));
    }

	public void setParentalPinHash(String parentalPinHash) {
		Editor e = getPrefs().edit();
		// An empty or null hash removes the key, so getParentalPinHash then returns null.
		if (!TextUtils.isEmpty(parentalPinHash)){
		    e.putString("cfg_parentalPinHash", parentalPinHash);
	    }
	    else {
		    e.remove("cfg_parentalPinHash");
	    }
		e.commit();
	}

	
	public String getParentalPinHash() {
		return getPrefs().getString("cfg_parentalPinHash", null);
	}
	
	public boolean verifyParentalPin(String pin) {
		// Hashes the candidate the same way setParentalPin does and compares it with the stored
		// hash; a mismatch leaves any earlier cached PIN in mCurrentPin.
		final boolean verified = HashUtils.md5(pin).equals(getParentalPinHash());
		if (verified) {
			// cache the PIN so getParentalPin() can return it
			mCurrentPin = pin;
		}
		return verified;
	}
	
	public String getParentalPin() {
		// Returns null until verifyParentalPin has succeeded on this instance.
		return mCurrentPin;
	}
	
	public void setParentalAudienceLevel(String parentalListingAudience, String parentalPlaybackAudience) {
	    Editor e = getPrefs().edit();

        e.putString("cfg_parentalListingAudience", parentalListingAudience);
        e.putString("cfg_parentalPlaybackAudience", parentalPlaybackAudience);
        // if the lock state was not set yet, initialize it from the audience levels
        if(!getPrefs().contains("cfg_parentalLockLocked")) {
            e.putBoolean("cfg_parentalLockLocked", !(
                    AudienceEnum.NOT_RATED.toString().equals(parentalListingAudience)
                    && AudienceEnum.NOT_RATED.toString().equals(parentalPlaybackAudience)));
            SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_pin_locked);
        }
	    e.commit();
	}
	
	public String getParentalListingAudience() {
		return getPrefs().getString("cfg_parentalListingAudience", null);
	}
	
	public AudienceEnum getParentalListingAudienceEnum() {
		// The stored string must be an AudienceEnum constant name, otherwise valueOf throws
		// IllegalArgumentException.
		return getParentalListingAudience()!=null?
				AudienceEnum.valueOf(getParentalListingAudience()):null;
	}
	
	public String getParentalPlaybackAudience() {
		return getPrefs().getString("cfg_parentalPlaybackAudience", null);
	}
	
	public AudienceEnum getParentalPlaybackAudienceEnum() {
		return getParentalPlaybackAudience()!=null?AudienceEnum.valueOf(getParentalPlaybackAudience()):null;
	}
	
	public void setParentalDontShowLocksHideEntirely(boolean state) {
		getPrefs().edit().putBoolean("cfg_parentalHideAdultContent", state).commit();
	}
	
	
	public boolean getParentalDontShowLocksHideEntirely() {
		return getPrefs().getBoolean("cfg_parentalHideAdultContent", false);
	}

    /**
     * sets PIN requirement
     */
    public void setPurchasePinSet(boolean isPurchasePinSet) {
        getPrefs().edit().putBoolean("cfg_isPurchasePinSet", isPurchasePinSet).commit();
    }

    
    public boolean isParentalLockLocked() {
		return getPrefs().getBoolean("cfg_parentalLockLocked", false);
	}
    public boolean isListingAudienceFilterActive() {
        // The filter counts as active for every stored level except exactly OVER_18, and also when
        // no level is stored.
        return !AudienceEnum.OVER_18.toString().equals(getParentalListingAudience());
    }

    public void setParentLockStatus(boolean isLocked) {
        setParentLockStatus(isLocked, true);
    }

	/**
	 * Logs two analytics events and persists the flag, then posts message_pin_locked only when
	 * sendInternalMessage is true; the one-argument overload always posts it.
	 */
	public void setParentLockStatus(boolean isLocked, boolean sendInternalMessage) {
		FlurryHelper.logEvent("parental-changed");
        FlurryHelper.logEvent(isLocked ? "parental-locked" : "parental-unlocked");
        DebugLog.d("AppSettingsService.setParentLockStatus(" + isLocked + ")");
		getPrefs().edit().putBoolean("cfg_parentalLockLocked", isLocked).commit();
        if(sendInternalMessage) {
            SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_pin_locked);
        }
	}
	
	public String getParentalAutoLock() {
		// The stored default "lock_0" contains non-digits, so an unset value, or any value with
		// non-digit characters, comes back as null.
		String autoLock = getPrefs().getString("cfg_parentalAutoLock", "lock_0");
		if(autoLock != null && !TextUtils.isDigitsOnly(autoLock)) {
			autoLock = null;
		}
		
		return autoLock;
		}
	
	public void setParentAutoLock(String autoLock) {
		getPrefs().edit().putString("cfg_parentalAutoLock", autoLock).commit();
	}
	/**
	 * 
	 * @return auto lock time
	 * in milliseconds
	 */
	public int getParentalAutoLockTimeInMs() {
	    String autoLockTime = getParentalAutoLock();
	    int autoLockTimeMs = -1;
		
	    // Converts minutes to milliseconds; for example "15" gives 15 * 60 * 1000 = 900000, while
	    // null or empty gives -1. Values above 35791 minutes overflow the int product, and digit
	    // strings beyond the int range make parseInt throw NumberFormatException.
	    if(!TextUtils.isEmpty(autoLockTime) && TextUtils.isDigitsOnly(autoLockTime)) {
	    	int lockTimeInMin = Integer.parseInt(autoLockTime);
	    	autoLockTimeMs = lockTimeInMin * 60 * 1000;
		}
	    
	    return autoLockTimeMs;
	}
	
	public void setLastAppUseTimestamp() {
		// Wall-clock milliseconds; the getter returns 0 when this was never called.
		getPrefs().edit().putLong("cfg_lastUseTimestamp", System.currentTimeMillis()).commit();
	}

	public long getLastAppUseTimestamp() {
		return getPrefs().getLong("cfg_lastUseTimestamp", 0);
	}

	public void setSecureMediaURL(String securemediaUrl) {
		getPrefs().edit().putString("cfg_securemediaUrl", securemediaUrl).commit();
	}
	
	
	public void setSecureMediaId(String secureMediaId, String secureMediaPassword) {
		// With an empty id nothing is written, not even the password.
		if(!TextUtils.isEmpty(secureMediaId)) {
			Editor e = getPrefs().edit();
			e.putString("cfg_secureMediaId", secureMediaId);
			e.putString("cfg_secureMediaPassword", secureMediaPassword);
			e.commit();
		}
	}
	
	public String getSecureMediaId() {
		return getPrefs().getString("cfg_secureMediaId", null);
	}
	
	public void setAllowRecording(boolean customizationFeatureNpvr) {
		getPrefs().edit().putBoolean("cfg_customizationFeatureNpvr", customizationFeatureNpvr).commit();
	}
	
	public boolean isRecordingAllowed() {
		return getPrefs().getBoolean("cfg_customizationFeatureNpvr", false);
	}

	public void setConnectionChangedWarning(boolean turnOnProtection) {
		// Kept in the user preferences rather than getPrefs(), and reads as true until set.
		getUserPrefs().edit().putBoolean("cfg_connectionChangedStatus", turnOnProtection).commit();
	}

	public boolean getConnectionChangedWarning() {
		return getUserPrefs().getBoolean("cfg_connectionChangedStatus", true);
	}

    public void setUserName(String username) {
        getPrefs().edit().putString("cfg_username", username).commit();
        // The name is always stored, but message_username_stored is posted only while the
        // usernameStatus flag is still true and the name is non-empty and not the literal "null".
        // Clearing the flag makes later calls skip the message.
        if(isNewUsername() && !TextUtils.isEmpty(username) && !username.equals("null")) {
            setUsernameStatus(false);
            SL.get(mContext, GlobalHandlerService.class).sendEmptyMessage(R.id.message_username_stored);
        }
    }
    
    public String getUserName() {
    	return getPrefs().getString("cfg_username", "");
    }

    public void setUsernameStatus(boolean newUsername) {
        getUserPrefs().edit().putBoolean("usernameStatus", newUsername).commit();
    }

    public boolean isNewUsername() {
        return getUserPrefs().getBoolean("usernameStatus", true);
    }

	public void setContentProviders(Map<String,String> contentProviders) {
		// The field is updated before serialization, so if writing the JSON fails the new map is
		// still returned from memory but is not persisted.
		mContentProviders = contentProviders;
		try {
			String contentProvidersString = ServerApiService.mapper.writeValueAsString(contentProviders);
			getPrefs().edit().putString("cfg_contentProviders",contentProvidersString).commit();
		} catch (IOException e) {
			DebugLog.wtf("AppSettingsService.setContentProviders()- failed",e);
		}
	}

	public Map<String,String> getContentProviders() {
		if(mContentProviders != null) {
			return mContentProviders;
		} else {
			String contentProvidersString = getPrefs().getString("cfg_contentProviders",null);
			// The empty map stays cached when nothing is stored or parsing fails, so later calls
			// return it without reading preferences again.
			mContentProviders = new HashMap<String,String>();
			if(contentProvidersString != null) {
				try {
					mContentProviders = ServerApiService.mapper.readValue(contentProvidersString,mContentProviders.getClass());
				} catch (IOException e) {
					DebugLog.wtf("AppSettingsService.getContentProviders()- failed",e);
				}

			}

			return mContentProviders;
		}
	}

	public void setPeoplemeterEnabled(boolean peoplemeterEnabled) {
		getPrefs().edit().putBoolean("cfg_peoplemeterEnabled", peoplemeterEnabled).commit();
	}

	public boolean isPeoplemeterEnabled() {
		return getPrefs().getBoolean("cfg_peoplemeterEnabled", false);
	}

	public void setPeoplemeterWatchingMinimumDuration(int durationInMs) {
		getPrefs().edit().putInt("cfg_peoplemeterWatchingMinimumDuration", durationInMs).commit();
	}

	public int getPeoplemeterWatchingMinimumDuration() {
		// Default is 2 * 60 * 1000 = 120000 ms, that is two minutes.
		return getPrefs().getInt("cfg_peoplemeterWatchingMinimumDuration", 2 * 60 * 1000);
	}

	@Override
	public void clearAll() {
        // Reads the lock flag, auto-lock value and hide-adult flag before the reset and writes
        // them back after it; restoring the lock also logs analytics events and posts
        // message_pin_locked. A null auto-lock is written as null, which removes the key.
        boolean locked = isParentalLockLocked();
        String autoLock = getParentalAutoLock();
        boolean hideAdult = getParentalDontShowLocksHideEntirely();
		super.clearAll();
        setParentAutoLock(autoLock);
        setParentLockStatus(locked);
        setParentalDontShowLocksHideEntirely(hideAdult);
    }
}
