/*
 * Creates the app's service objects on first request and hands them out through getSystemService,
 * keyed by each service class's toString() string, with any other name passed to the platform. The
 * cached instances stay until reset() drops them: reset() clears settings, deletes the database
 * and empties the image cache, so the next request builds fresh ones. The low-memory callbacks
 * clear only the image cache. At start-up, on some platform versions with a small heap, it tries
 * to raise the minimum heap size.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;

import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.VersionUtil;

public class Application extends App {
	/**
	 * Each field is filled lazily in getSystemService and set back to null by reset(), so a
	 * request after reset() constructs a new instance.
	 */
	private AppSettingsService			appSettingsService;
	private ConfigService				configService;
	private ServerApiService			serverApiService;
	private DbService					dbService;
	private ImageLoaderService			imageLoaderService;
	private ChannelInfoService			channelInfoService;

	@Override
	public void onCreate() {
		super.onCreate();
		long heapMemory = Runtime.getRuntime().maxMemory();
		// The heap is raised only on Honeycomb or later, or on releases 2.3.6 and 2.3.7, and only
		// when the maximum heap is below 47 MiB.
		if ((VersionUtil.hasHoneycomb() || Build.VERSION.RELEASE.equals("2.3.6") || Build.VERSION.RELEASE.equals("2.3.7"))
				&& heapMemory < 47 * 1024 * 1024) {
			// The target is 1.5 times the current maximum, capped at 48 MiB: a 24 MiB heap asks
			// for 36 MiB, and a 40 MiB heap would give 60 MiB but is capped to 48 MiB.
			long more = (long) Math.min(heapMemory * 1.5, 48 * 1024 * 1024);
			DebugLog.d(heapMemory + " heap memory found - attempting to increase it to " + more);
			try {
				// VMRuntime is reached by reflection, so a missing class or method ends up in the
				// catch below and start-up continues with the default heap.
				Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
				Object runtime = runtimeClass.getMethod("getRuntime").invoke(null);
				runtimeClass.getMethod("setMinimumHeapSize", long.class).invoke(runtime, more);
			}
			catch (Exception e) {
				// continue with the default heap memory which may lead to OOM exception
				DebugLog.d("Heap memory could not be increased (" + e.getMessage() + ")");
			}
		}
	}

	@Override
	public synchronized Object getSystemService(String name) {
		if (AppSettingsService.class.toString().equals(name)) {
			if (appSettingsService == null) {
				appSettingsService = new AppSettingsService(getApplicationContext());
			}
			return appSettingsService;
		}
		else if (ConfigService.class.toString().equals(name)) {
			if (configService == null) {
				configService = new ConfigService(getApplicationContext());
			}
			return configService;
		}
		else if (ServerApiService.class.toString().equals(name)) {
			if (serverApiService == null) {
				serverApiService = new ServerApiService(getApplicationContext());
			}
			return serverApiService;
		}
		else if (DbService.class.toString().equals(name)) {
			// A cached DbService that reports it is not open is thrown away, and a new one is
			// constructed in its place.
			if (dbService != null && !dbService.isOpen()) {
				dbService = null;
			}
			if (dbService == null) {
				dbService = new DbService(getApplicationContext());
			}
			return dbService;
		}
		else if (ImageLoaderService.class.toString().equals(name)) {
			if (imageLoaderService == null) {
				imageLoaderService = new ImageLoaderService(getApplicationContext());
			}
			return imageLoaderService;
		}
		else if (ChannelInfoService.class.toString().equals(name)) {
			if (channelInfoService == null) {
				channelInfoService = new ChannelInfoService(getApplicationContext());
			}
			return channelInfoService;
		}
		else {
			return super.getSystemService(name);
		}
	}

	public static String getDeviceID(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Shares the lock with getSystemService, so no lookup can see a half-reset set of services.
	 * The database is closed before it is deleted.
	 */
	public synchronized void reset() {
		serverApiService = null;
		if (appSettingsService != null) {
			appSettingsService.clearAll();
			appSettingsService = null;
		}
		if (dbService != null) {
			dbService.close();
			dbService.delete();
			dbService = null;
		}
		if (imageLoaderService != null) {
			imageLoaderService.cancelWork();
			imageLoaderService.clearCache();
			imageLoaderService = null;
		}
		configService = null;
		channelInfoService = null;

		System.gc();
	}

	@Override
	public void onTrimMemory(int level) {
		String _level;
		// Only the three running-level constants go on to clear memory; any other level returns
		// early without clearing the cache and without calling super.
		switch (level) {
			case TRIM_MEMORY_RUNNING_MODERATE:
				_level = "TRIM_MEMORY_RUNNING_MODERATE";
				break;
			case TRIM_MEMORY_RUNNING_LOW:
				_level = "TRIM_MEMORY_RUNNING_LOW";
				break;
			case TRIM_MEMORY_RUNNING_CRITICAL:
				_level = "TRIM_MEMORY_RUNNING_CRITICAL";
				break;
			default:
				return;
		}
		// The null check avoids creating the image loader just to clear a cache it never had.
		if (imageLoaderService != null)
			imageLoaderService.clearCache();
		System.gc();
		DebugLog.wtf("Application.onTrimMemory() - level:" + _level);
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		DebugLog.wtf("Application.onLoweMemory()");
		if (imageLoaderService != null)
			imageLoaderService.clearCache();
		System.gc();
		super.onLowMemory();
	}
}
