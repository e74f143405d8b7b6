/*
 * Renders one list row for a VOD item, a TV program, a recording or a channel, with a type icon,
 * title, optional cover image, either a channel/start-time panel or a duration-and-genres line,
 * and a paused marker. onFinishInflate finds the children, hides both info panels and reads the
 * separator and URLs into static fields. setMode picks the display mode, and setData reads it to
 * choose icons, so the mode must be set before the data. setData works in sections that overwrite
 * one another: the universal-mode icon comes first, the TV branch can replace it, and the bookmark
 * and events modes have the last word on the icon.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;

/**
 * MovieSimpleListView - A view that can show title, icon and short description of TV event/Channel/VOD
 */
public class MovieSimpleListView extends LinearLayout {
	/**
	 * Display-mode values compared in setData; in universal mode the icon comes from the item
	 * type, while bookmarks and events force a fixed icon at the end of setData.
	 */
	public static int DISPLAY_MODE_BOOKMARKS = 0;
	public static int DISPLAY_MODE_EVENTS = 1;
	public static int DISPLAY_MODE_UNIVERSAL = 2;

	// cached configuration variables
	private static boolean staticVariablesInitialized = false;
	private static String mSeparator;
	private static String mApiUrl;
	private static String mImagesUrl;

	private TextView vMovieName;
	private TextView vMovieInfo;
	private ImageView vItemTypeIcon;
	private TextView vChannelName;
	private LinearLayout vTvInfoPanel;
	private ImageView vChannelLogo;
	private TextView vStartTime;
	private MovieEntity mMovieEntity;
	private ImageView vCoverImage;
	private RelativeLayout vImageLayout;
	protected ImageView vMoviePaused;
	private int mDisplayMode = DISPLAY_MODE_BOOKMARKS;
	/**
	 * Must be true, together with a nonzero watch position and an unlocked channel, for the paused
	 * icon to show.
	 */
	private boolean displayPauseIcon = true;
	/**
	 * Kept for the UIUtils tablet checks that decide whether the cover image is shown.
	 */
	private final Context mContext;

	public MovieSimpleListView(Context context) {
		super(context);
		mContext = context;
	}

	public MovieSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MovieSimpleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		if (!isInEditMode()) {
			vItemTypeIcon = (ImageView) findViewById(R.id.movie_item_type_layout);
			vMovieName = (TextView) findViewById(R.id.movie_name_label);
			vMovieInfo = (TextView) findViewById(R.id.movie_info);
			vTvInfoPanel = (LinearLayout) findViewById(R.id.movie_channellayout);
			vChannelLogo = (ImageView) findViewById(R.id.movie_channel_logo);
			vChannelName = (TextView) findViewById(R.id.movie_channel_name);
			vStartTime = (TextView) findViewById(R.id.movie_program_time);
			vCoverImage = (ImageView) findViewById(R.id.movie_cover_image);
			vMoviePaused = (ImageView) findViewById(R.id.movie_paused);
			vImageLayout = (RelativeLayout) findViewById(R.id.movie_cover_layout);

			vMovieName.setText("");
			// Both info areas start hidden; setData shows the one that fits the entity type.
			vTvInfoPanel.setVisibility(View.GONE);
			vMovieInfo.setVisibility(View.GONE);

			// cache configuration variables
			if (!staticVariablesInitialized) {
				synchronized (MovieListEntityView.class) {
					if (!staticVariablesInitialized) {
						// These static fields are shared by all instances; setData uses the
						// separator to join the info line and the images URL to make cover paths
						// absolute.
						mSeparator = " " + getContext().getString(R.string.separator_dash) + " ";
						mApiUrl = SL.get(getContext(), ConfigService.class).getAPIUrl();
						mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
					}
				}
			}
		}
	}

	/**
	 * Only stores the mode; it takes effect on the next setData call.
	 */
	public void setMode(int displayMode) {
		mDisplayMode = displayMode;
	}

	/**
	 * Sets the custom data to be appeared within the view.
	 * @param movieEntity
	 */
	public void setData(MovieEntity movieEntity) {

		// Stored before the try block, so getData returns the entity even if rendering throws.
		mMovieEntity = movieEntity;

		try {
			boolean activeText = true;

			// item type icon in universal mode
			if (mDisplayMode == DISPLAY_MODE_UNIVERSAL) {
				// In universal mode VOD items get the VOD mark and everything else gets the EPG
				// mark; later sections may still replace this icon.
				if (MovieEntity.TYPE_VOD.equalsIgnoreCase(mMovieEntity.getEntityType())) {
					vItemTypeIcon.setImageResource(R.drawable.movie_vodmark);
				} else {
					vItemTypeIcon.setImageResource(R.drawable.movie_epgmark);
				}
			}

			// channel
			Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(movieEntity.channelKey);

			// cover image
			// relative cover image paths get the images URL prefix; only tablets display the image
			if (!TextUtils.isEmpty(movieEntity.coverImage) && !movieEntity.coverImage.toLowerCase().startsWith("http")) {
				movieEntity.coverImage = mImagesUrl + movieEntity.coverImage;
			}
			// Non-channel items from a locked channel show the parental-control placeholder;
			// otherwise the cover area is hidden on phones and on small tablets in portrait, and
			// loaded only on larger tablets.
			if (movieEntity.isFromLockedChannel() && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(mMovieEntity.type) ) {
				vCoverImage.setImageResource(R.drawable.default_bg_parentalcontrol);
				vCoverImage.setVisibility(View.VISIBLE);
			} else if (UIUtils.isSmallTabletInPortrait(mContext) || !UIUtils.isTabletAndHasHoneycomb(mContext)) {
				vImageLayout.setVisibility(View.GONE);
			} else {
				SL.get(getContext(), ImageLoaderService.class).displayImage(movieEntity.coverImage, vCoverImage);
				vImageLayout.setVisibility(View.VISIBLE);
			}

			// title
			if (movieEntity.isFromLockedChannel() && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type)) {
				vMovieName.setText(getResources().getString(R.string.ci_channel_locked_title));
			} else if (MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type) && channelInfo != null) {
				vMovieName.setText(channelInfo.name);
			} else {
				vMovieName.setText(movieEntity.title);
			}

			// movie info
			if (movieEntity.isTVProgram() || movieEntity.isPvrProgram() || movieEntity.type.equalsIgnoreCase(MovieEntity.TYPE_OPVR)) {

				// tv events
				vTvInfoPanel.setVisibility(View.VISIBLE);
				vMovieInfo.setVisibility(View.GONE);
				if (channelInfo != null) {
					vChannelName.setText(channelInfo.name);
					vChannelLogo.setVisibility(View.VISIBLE);
					SL.get(getContext(), ImageLoaderService.class).displayImage(channelInfo.logoURL, vChannelLogo);
				} else {
					vChannelName.setText("");
					vChannelLogo.setVisibility(View.GONE);
				}
				if (movieEntity.startTimestamp != null) {
					// The start time is shown relative to now with minute resolution; past the
					// one-week transition it switches to an absolute date and time.
					vStartTime.setText(DateUtils.getRelativeDateTimeString(getContext(), movieEntity.startTimestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
				} else {
					vStartTime.setText("");
				}

				// items icon
				if (MovieEntity.TYPE_OPVR.equalsIgnoreCase(movieEntity.getEntityType())) {
					vItemTypeIcon.setImageResource(R.drawable.movie_vodmark);
				} else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType())) {
					if (movieEntity.isPlayable(getContext())) {
						vItemTypeIcon.setImageResource(R.drawable.movie_epgmark);
					} else {
						vItemTypeIcon.setImageResource(R.drawable.movie_epgmark_prog);
						activeText = false;
					}
				} else if (MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.getEntityType())) {
					vItemTypeIcon.setImageResource(R.drawable.movie_epgmark);
				} else if (movieEntity.isRecording()) {
					if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(movieEntity.getRecordingState())) {
						vItemTypeIcon.setImageResource(R.drawable.movie_recmark);
					} else {
						vItemTypeIcon.setImageResource(R.drawable.movie_recmark_prog);
						activeText = false;
					}
				} else {
					vItemTypeIcon.setImageResource(R.drawable.movie_vodmark);
				}

				/**
				 * Text color treatment
				 */
				if (activeText) {
					// A true new_epg_scheme resource overrides the colours that would otherwise be
					// chosen by type.
					if (newEpgScheme()) {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_normal));
					} else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType())) {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.item_text_nonmccoytype_epg));
					} else if (movieEntity.isRecording() || MovieEntity.TYPE_NPVR.equals(movieEntity.type)) {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.item_text_recoreding_in_progress));
					} else {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_normal));
					}
					vChannelName.setTextColor(getContext().getResources().getColor(R.color.item_text_future_programs));
					vStartTime.setTextColor(getContext().getResources().getColor(R.color.item_text_future_programs));
				} else {
					if (newEpgScheme()) {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_dark));
					} else if (movieEntity.isRecording() || MovieEntity.TYPE_NPVR.equals(movieEntity.type)) {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.item_text_nonmccoytype_record));
					} else if (movieEntity.endTimestamp != null && movieEntity.endTimestamp > System.currentTimeMillis()){
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_normal));
						vItemTypeIcon.setImageResource(R.drawable.movie_epgmark);
					} else {
						vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_dark));
					}
					vChannelName.setTextColor(getContext().getResources().getColor(R.color.text_dark));
					vStartTime.setTextColor(getContext().getResources().getColor(R.color.text_dark));
				}
			} else if (movieEntity.type.equalsIgnoreCase(MovieEntity.TYPE_CHANNEL)) {

				// channel
				vTvInfoPanel.setVisibility(View.GONE);
				vMovieInfo.setVisibility(View.GONE);

				vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_normal));

			} else {

				// vod events
				vTvInfoPanel.setVisibility(View.GONE);
				vMovieInfo.setVisibility(View.VISIBLE);

				// duration and genres label
				String movieInfo = "";
				if (movieEntity.duration != null) {
					// Seconds are rounded to minutes, and a result of zero adds no duration, e.g.
					// 20 s rounds to 0 and is left out, while 90 s rounds to 2 minutes.
					long durationInMinutes = Math.round(movieEntity.duration / 60d);
					if (durationInMinutes > 0) {
						movieInfo = getContext().getResources().getQuantityString(R.plurals.minute_long, (int) durationInMinutes, durationInMinutes);
					}
				}
				if (movieEntity.genres != null && movieEntity.genres.length > 0) {
					if (movieInfo.length() > 0)
						movieInfo += mSeparator;
					movieInfo += TextUtils.join(mSeparator, movieEntity.genres);
				}

				vMovieInfo.setText(movieInfo);

				vMovieName.setTextColor(getContext().getResources().getColor(R.color.text_normal));
			}

			// setup icon for bookmark
			if (mDisplayMode == DISPLAY_MODE_BOOKMARKS) {
				vItemTypeIcon.setImageResource(R.drawable.movie_bookmarkmark);
			}

			// setup icon for events
			if (mDisplayMode == DISPLAY_MODE_EVENTS) {
				// In events mode PVR programs get the in-progress recording icon and every other
				// item gets the event mark, again overriding earlier choices.
				if (movieEntity.isPvrProgram()) {
					vItemTypeIcon.setImageResource(R.drawable.movie_recmark_prog);
				} else {
					vItemTypeIcon.setImageResource(R.drawable.movie_eventmark);
				}
			}

			// show pause icon on partially watched items
			if (vMoviePaused != null) {
				if (movieEntity.watchPosition != 0 && !movieEntity.isFromLockedChannel() && displayPauseIcon) {
					vMoviePaused.setVisibility(View.VISIBLE);
				} else {
					vMoviePaused.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			// The exception is only logged, so the row keeps whatever was set before the failing
			// step.
			DebugLog.wtf("Unknown error in MovieSimple rendering", ex);
		}
	}

	public MovieEntity getData() {
		return mMovieEntity;
	}

	/**
	 * Reads a boolean resource, so the value can vary with resource qualifiers such as screen
	 * size.
	 */
	public boolean newEpgScheme() {
		return getResources().getBoolean(R.bool.new_epg_scheme);
	}

}
