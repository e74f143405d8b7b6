/*
 * Creates the loader for each channel-related loader id: favourite channel groups and paired
 * devices come from the server API, subscribed channels come as a content-provider cursor, and
 * channel info comes from ChannelInfoService. The background loaders extend AppAsyncTaskLoader, so
 * they share its progress signalling. Finished results and resets are passed on, together with the
 * Loader itself, to one LoaderGroupCallback. This lets a single callback serve several loader ids.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

public class ContentLoaders implements LoaderManager.LoaderCallbacks<Object> {
	Context							mContext;
	LoaderGroupCallback<Object>	mCallBack;

	public ContentLoaders(Context context, LoaderGroupCallback<Object> callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		// Without a context no loader is built, and null is returned instead of throwing.
		if (mContext == null) {
			return null;
		}
		if (id == R.id.loader_favorite_channels_groups) {
			loader = new AppAsyncTaskLoader<LinkedHashMap<String, List<String>>>(mContext) {
				@Override
				public LinkedHashMap<String, List<String>> loadInBackgroundImpl() {
					// An ApiException is logged and leaves the result null, so the callback
					// receives null data on failure.
					LinkedHashMap<String, List<String>> v = null;
					try {
						v = SL.get(getContext(), ServerApiService.class).getFavoritedChannelsList();
					} catch (ApiException e) {
						DebugLog.w("ContentLoaders - loader_favorite_channels_groups - failed: "+e.getClass().getSimpleName(), e);
					}
					return v;
				}
			};
		} else if (id == R.id.loader_subscribed_channels_list) {
			CursorLoader cursorLoader = new CursorLoader(mContext);
			loader = cursorLoader;
			// The cursor reads the subscribed-channels URI and is ordered by the channelNumber
			// column.
			cursorLoader.setUri(Contract.getUriChannelsPurchased(mContext));
			cursorLoader.setSortOrder(ChannelColumns.channelNumber.toString());
		} else if (id == R.id.loader_channels_info_list) {
			loader = new AppAsyncTaskLoader<Map<String,Channel>>(mContext) {
				@Override
				public Map<String,Channel> loadInBackgroundImpl() {
					// There is no catch here, unlike the other server-backed loaders.
					return SL.get(mContext,ChannelInfoService.class).getAllChannels();
				}
			};
		} else if (id == R.id.loader_device_list) {
			loader = new AppAsyncTaskLoader<List<Device>>(mContext) {
				@Override
				public List<Device> loadInBackgroundImpl() {
					List<Device> v = null;
					try {
						v = SL.get(mContext, ServerApiService.class).getPairedDevices();
					} catch (ApiException e) {
						DebugLog.w("ContentLoaders - loader_favorite_channels_groups - failed: "+e.getClass().getSimpleName(), e);
					}
					return v;
				}
			};
		} else {
			// Any id not handled above throws, so callers must use only the four ids listed.
			throw new IllegalArgumentException("You try to load unsupported loader");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The Loader is passed along with the data so the group callback can tell the results of
		// different loaders apart.
		mCallBack.onLoadGroupFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		mCallBack.onLoaderGroupReset(loader);
	}
}
