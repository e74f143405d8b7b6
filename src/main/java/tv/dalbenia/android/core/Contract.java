package tv.dalbenia.android.core;

import android.content.Context;
import android.net.Uri;

public class Contract {

	private static String getAuthority(Context context)
	{
		// A null context returns "" instead of throwing, so URIs built from it have no authority.
		return context != null ?
			context.getResources().getString(R.string.dalbenia_content_provider_authority) : "";
	}

	public static Uri getAuthorityUri(Context context) {
		return Uri.parse("content://" + getAuthority(context));
	}

	/*
	 * Configuration contract
	 */
	// configuration subscribe uri
	public static Uri getUriConfigurationSubscribed(Context context) {
		return getAuthorityUri(context).buildUpon().appendPath("configuration-subscribed").build();
	}

	/*
	 * Channels contract
	 */
	// channels uri
	public static Uri getUriChannels(Context context) {
		return getAuthorityUri(context).buildUpon().appendPath("channel").build();
	}

	public static Uri getUriChannelsPurchased(Context context) {
		// appendEncodedPath adds "channel/subscribed" as two segments without escaping the slash.
		return getAuthorityUri(context).buildUpon().appendEncodedPath("channel/subscribed").build();
	}

	/*
	 * Programs contract
	 */
	// programs uri
	public static Uri getUriProgram(Context context){
		return getAuthorityUri(context).buildUpon().appendPath("program").build();
	}

	public static Uri buildProgramUri(Context context, String dayOfTv, String channelKey) {
		// appendPath encodes each value as one segment, giving program/<dayOfTv>/<channelKey>. A
		// slash inside a value is escaped rather than splitting the path.
		return getUriProgram(context).buildUpon()
				.appendPath(dayOfTv)
				.appendPath(channelKey)
				.build();
	}

	public static Uri buildProgramUri(Context context, String dayOfTv) {
		return getUriProgram(context).buildUpon()
				.appendPath(dayOfTv)
				.build();
	}



}
