/*
 * Answers a single content URI, the subscribed channels, by passing the caller's selection,
 * arguments and sort order to DbService; every other URI and every write throw.
 */
package tv.dalbenia.android.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.services.DbService;

/**
 * Read-only access to DbService's database for the cursor loaders. Serves the subscribed channels
 * (Contract.getUriChannelsPurchased); the selection and sort order are the caller's, values go in
 * selectionArgs.
 */
public class DbContentProvider extends ContentProvider {

	private static final int CHANNELS_SUBSCRIBED = 1;

	private UriMatcher mUriMatcher;

	@Override
	public boolean onCreate() {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(getContext().getString(R.string.dalbenia_content_provider_authority), "channel/subscribed", CHANNELS_SUBSCRIBED);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any URI but the subscribed channels fails at once with IllegalArgumentException rather
		// than returning an empty cursor.
		if (mUriMatcher.match(uri) != CHANNELS_SUBSCRIBED) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// null while the database is closed
		return SL.get(getContext(), DbService.class).getPurchasedChannels(selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for the channel URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw rather than returning null or 0, so a caller learns at once that the data
		// is read-only.
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider");
	}
}
