/*
 * Keeps app-wide settings in the private "config" shared preferences, reached through the wrapped
 * Context; subclasses get that file from getPrefs and a separate "user_config" file from
 * getUserPrefs.
 */
package eu.inmite.android.fw.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * {@link BasicSettingsService} - basic settings kept in shared preferences.
 */
public class BasicSettingsService {

    protected Context mContext;

    public BasicSettingsService(Context context) {
        mContext = context;
    }

    /**
     * Get UUID of installation. Generate if missing.
     *
     * @return UUID
     */
    public String getInstallationUUID() {
        // The UUID is created on the first request and stored with commit, so later calls and
        // later launches return the same value until clearAll wipes it.
        String uuid = getPrefs().getString("cfg_installation_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPrefs().edit().putString("cfg_installation_uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Clears only "config", so the installation UUID is regenerated on its next request while
     * "user_config" is left as it is.
     */
    public void clearAll() {
        getPrefs().edit().clear().commit();
    }

    protected SharedPreferences getPrefs() {
        return mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    protected SharedPreferences getUserPrefs() {
        return mContext.getSharedPreferences("user_config", Context.MODE_PRIVATE);
    }
}
