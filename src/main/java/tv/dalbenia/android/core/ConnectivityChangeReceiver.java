/*
 * Keeps the last known network type in a static field and refreshes it on connectivity broadcasts,
 * when the receiver is enabled, and on every availability check. Going offline sends
 * connection-lost and makes SimpleHTTP default to cache-only requests; coming back online sends
 * connection-back and removes that default. A move from another known network to mobile data can
 * also post a connection-changed message. enable() switches the receiver component on or off.
 */
package tv.dalbenia.android.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.services.AppSettingsService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	public static enum	ConnectionType	{ NO_CONNECTION, MOBILE, WIFI, WIMAX, ETHERNET };
	/**
	 * Starts as MOBILE, so a first check while offline posts connection-lost, and a first check on
	 * mobile data posts nothing.
	 */
	private static ConnectionType		lastKnownConnectionType	= ConnectionType.MOBILE;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			updateCurrentConnectionType(context);
		}
	}

	/**
	 * Enable or disable the receiver
	 */
	public static void enable(Context context, boolean enable) {
		// The enabled state is set through PackageManager, and DONT_KILL_APP keeps the running
		// process alive. Enabling also refreshes the state at once instead of waiting for the next
		// broadcast.
		PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, ConnectivityChangeReceiver.class);
		pm.setComponentEnabledSetting(componentName,
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		if (enable) {
			updateCurrentConnectionType(context);
		}
	}

	/**
	 * Update type of connection knowledge
	 * 
	 * @return type of active connection
	 */
	public static ConnectionType updateCurrentConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A SUSPENDED network counts as connected as well as a CONNECTED one.
		boolean isConnected = ni != null &&
							( ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.SUSPENDED);
		if (!isConnected) {
			SimpleHTTP.setDefaultCacheControlType(SimpleHTTP.CACHE_CONTROL_ONLY_IF_CACHED);
			// The message is sent only on the transition, so repeated offline checks post
			// connection-lost once.
			if (lastKnownConnectionType != ConnectionType.NO_CONNECTION)
				SL.get(context,GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_lost);
			lastKnownConnectionType = ConnectionType.NO_CONNECTION;
		} else {
			SimpleHTTP.setDefaultCacheControlType(null);
			if (lastKnownConnectionType == ConnectionType.NO_CONNECTION)
				SL.get(context,GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_back);
			// Network types not listed here leave lastKnownConnectionType as it was.
			switch (ni.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					//show connection changed toast
					if ((lastKnownConnectionType != ConnectionType.NO_CONNECTION &&
								lastKnownConnectionType != ConnectionType.MOBILE)
							&& SL.get(context, AppSettingsService.class).getConnectionChangedWarning()) {
						SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.handler_connection_changed);
					}
					lastKnownConnectionType = ConnectionType.MOBILE;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					lastKnownConnectionType = ConnectionType.WIMAX;
					break;
				case ConnectivityManager.TYPE_WIFI:
					lastKnownConnectionType = ConnectionType.WIFI;
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					lastKnownConnectionType = ConnectionType.ETHERNET;
					break;
			}
		}
		return lastKnownConnectionType;
	}

	/**
	 * Is active internet connection
	 * 
	 * @return true if connection is available
	 */
	public static boolean isConnectionAvailable(Context context) {
		// Calling this also updates the stored state and may post connection messages.
		return updateCurrentConnectionType(context) != ConnectionType.NO_CONNECTION;
	}
}
