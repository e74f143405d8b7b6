/*
 * Keeps the purchased channels in memory as a map keyed by channel key, loaded from DbService. The
 * map is loaded on the first getChannel call using double-checked locking, and preloadChannels can
 * replace it at any time. getAllChannels returns null until a load has happened, while locked
 * channels are read from DbService on each call.
 */
package tv.dalbenia.android.services;

import android.content.Context;

import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Map;

import tv.dalbenia.android.model.Channel;

public class ChannelInfoService {

    Context mContext;
    /**
     * volatile, so a thread skipping the synchronized block in getChannel sees a fully assigned
     * map reference.
     */
    private volatile Map<String,Channel> mChannels;


    public ChannelInfoService(Context context) {
        mContext = context;
    }

    /**
     * Loads purchased channels from DB into memory.
     */
    public void preloadChannels() {
        mChannels = SL.get(mContext,DbService.class).getPurchasedChannelsMap();
    }

    public Channel getChannel(String channelKey) {
        if(mChannels == null) { //just first one synchronizes
            // it will load all once
            synchronized(this) {
                if(mChannels == null) {
                    preloadChannels();
                }
            }
        }

        // Returns null for a key that is not in the loaded map.
        return mChannels.get(channelKey);
    }

    public Map<String,Channel> getAllChannels() {
        return mChannels;
    }
    
    public ArrayList<String> getLockedChannels() {
    	return SL.get(mContext,DbService.class).getLockedChannels();
    }

    
}
