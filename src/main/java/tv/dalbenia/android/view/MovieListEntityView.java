/*
 * Shows one movie as a list row, with its title, descriptions, duration and genre line, cover
 * image, a paused marker and, for VOD rentals, the remaining rental time with a progress bar.
 * onFinishInflate finds the child views, clears them and reads the separator, text colours and
 * image base URL into static fields that every instance shares. setData then fills the row from a
 * MovieEntity and hands the rental part to updateRentalInformation, which needs those static
 * colours to be loaded first. The layout must provide the poster image, rent-time label, progress
 * bar and short description; the other children are optional and are null-checked.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;

public class MovieListEntityView extends LinearLayout implements IMovieEntityView {

	// cached configuration variables
	protected static boolean staticVariablesInitialized = false;
	protected static int mTextColorOK;
	protected static int mTextColorWarning;
	protected static String mSeparator;
	protected static String mImagesUrl;

	protected LinearLayout vMovieWarningHighlighter;
	protected TextView vMovieName;
	protected TextView vMovieRentTime;
	protected TextView vMovieInfo;
	protected ProgressBar vMovieRentTimeProgress;
	protected TextView vMovieDescriptionShort;
	protected TextView vMovieDescriptionLong;
	protected ImageView vMovieImage;
	protected ImageView vMoviePaused;
	protected Drawable mProgressDrawableWarning;
	protected Drawable mProgressDrawableOK;

	protected MovieEntity mMovieEntity;

	public MovieListEntityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MovieListEntityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieListEntityView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		// In the layout editor's preview the lookups and the service calls are skipped, so a
		// preview shows the raw layout.
		if (!isInEditMode()) {
			vMovieWarningHighlighter = (LinearLayout) findViewById(R.id.movie_highlight_layout);
			vMovieImage = (ImageView) findViewById(R.id.movie_poster_image);
			vMovieName = (TextView) findViewById(R.id.movie_name_label);
			vMovieRentTime = (TextView) findViewById(R.id.movie_rent_time_label);
			vMovieRentTimeProgress = (ProgressBar) findViewById(R.id.movie_rent_time_progressbar);
			vMovieInfo = (TextView) findViewById(R.id.movie_info);
			vMovieDescriptionShort = (TextView) findViewById(R.id.movie_description_short);
			vMovieDescriptionLong = (TextView) findViewById(R.id.movie_description_long);
			vMoviePaused = (ImageView) findViewById(R.id.movie_paused);

			if (vMovieWarningHighlighter != null) {
				vMovieWarningHighlighter.setVisibility(View.INVISIBLE);
			}
			// Views that are not null-checked here must exist in the inflated layout, or this step
			// throws.
			vMovieImage.setImageResource(android.R.color.transparent);
			if (vMovieName != null) {
				vMovieName.setText("");
			}
			vMovieRentTime.setVisibility(View.INVISIBLE);
			vMovieRentTimeProgress.setVisibility(View.INVISIBLE);
			if (vMovieInfo != null) {
				vMovieInfo.setText("");
			}
			vMovieDescriptionShort.setText("");
			if (vMovieDescriptionLong != null) {
				vMovieDescriptionLong.setText("");
			}

			if (!staticVariablesInitialized) {
				synchronized (MovieListEntityView.class) {
					if (!staticVariablesInitialized) {
						mSeparator = " " + getContext().getString(R.string.separator_dash) + " ";
						mTextColorOK = getContext().getResources().getColor(R.color.text_normal);
						mTextColorWarning = getContext().getResources().getColor(R.color.text_warning);
						mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
					}
				}
			}

		}
	}

	/**
	 * Injects the data within the view..
	 */
	@Override
	public void setData(MovieEntity movieEntity) {

		// Stored before the try block, so getData returns the entity even if rendering fails
		// part-way.
		mMovieEntity = movieEntity;

		try {
			// title
			if (vMovieName != null && movieEntity.title != null) {
				vMovieName.setText(movieEntity.title + ((movieEntity.year != null && movieEntity.year > 0) ? " (" + movieEntity.year + ")" : ""));
			} else if (vMovieName != null) {
				vMovieName.setText("");
			}

			// short desc
			vMovieDescriptionShort.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(movieEntity.shortDescription)) {
				vMovieDescriptionShort.setVisibility(View.VISIBLE);

				// Before the HTML is parsed, any six-character colour value in inline CSS or in a
				// font colour attribute becomes #A7A7A7, so every description renders in the same
				// grey, e.g. style="color: #FF0000;" turns into style="color: #A7A7A7;".
				String mod = movieEntity.shortDescription.replaceAll("color: #.{6};", "color: #A7A7A7;").replaceAll("color=\"#.{6}\"", "color=\"#A7A7A7\"");
				vMovieDescriptionShort.setText(Html.fromHtml(mod), TextView.BufferType.SPANNABLE);
			} else {
				vMovieDescriptionShort.setText("");
			}

			// long desc
			if (vMovieDescriptionLong != null) {
				if (!TextUtils.isEmpty(movieEntity.longDescription)) {
					vMovieDescriptionLong.setVisibility(View.VISIBLE);

					String mod = movieEntity.longDescription.replaceAll("color: #.{6};", "color: #A7A7A7;").replaceAll("color=\"#.{6}\"", "color=\"#A7A7A7\"");
					vMovieDescriptionLong.setText(Html.fromHtml(mod), TextView.BufferType.SPANNABLE);
				} else {
					vMovieDescriptionLong.setVisibility(View.GONE);
				}
			}
		    
			// additional info
			if (vMovieInfo != null) {

				String movieInfo = "";
				if (movieEntity.duration != null && movieEntity.duration > 0) {
					// The duration is in seconds and is rounded to whole minutes, e.g. 5430 s
					// gives 90.5, which rounds to 91 minutes; the plural resource picks the right
					// word form for that count.
					long playTime = Math.round(movieEntity.duration / 60d);
					movieInfo = getContext().getResources().getQuantityString(R.plurals.minute_long, (int) playTime, playTime);
				}

				// Genres come after the duration, joined by the spaced separator; when there is no
				// duration text, no leading separator is added.
				if (movieEntity.genres != null && movieEntity.genres.length > 0) {
					if (movieInfo.length() > 0)
						movieInfo += mSeparator;
					movieInfo += TextUtils.join(mSeparator, movieEntity.genres);
				}

				if (TextUtils.isEmpty(movieInfo)) {
					vMovieInfo.setVisibility(View.GONE);
				} else {
					vMovieInfo.setVisibility(View.VISIBLE);
					vMovieInfo.setText(movieInfo);
				}

			}

			// cover image
			SL.get(getContext(), ImageLoaderService.class).displayImage(TextUtils.isEmpty(movieEntity.coverImage) ? null : mImagesUrl + movieEntity.coverImage, vMovieImage);

			// rental information
			updateRentalInformation(movieEntity);

			if (vMoviePaused != null) {
				// Any nonzero watch position counts as partly watched and shows the paused marker.
				if (movieEntity != null && movieEntity.watchPosition != 0) {
					vMoviePaused.setVisibility(View.VISIBLE);
				} else {
					vMoviePaused.setVisibility(View.GONE);
				}
			}

		} catch (Exception ex) {
			// The exception is only logged, so the row keeps whatever was set before the failing
			// step.
			DebugLog.wtf("Unknown error in Moview rendering", ex);
		}
	}

	void updateRentalInformation(MovieEntity movieEntity) {

		// Only VOD entities with an expiration time get rental info; all other entities have the
		// label and progress bar removed (GONE).
		if (movieEntity.expirationTime != null && MovieEntity.TYPE_VOD.equalsIgnoreCase(movieEntity.getEntityType())) {

			long currenTime = System.currentTimeMillis();
			// expirationTime is in epoch milliseconds, so rest is the remaining time in
			// milliseconds and is negative once the rental has expired.
			long rest = movieEntity.expirationTime - currenTime;

			if (rest < 0) {

				// expired: days since expiration
				int days = Math.round(Math.abs(rest) / (float) 86400000);
				vMovieRentTime.setText(getResources().getQuantityString(R.plurals.remainingtime_times_expired_days, days, days));

			} else {

				String timeStr, text;

				// More than one hour left is shown in rounded hours (5,400,000 ms gives 1.5, shown
				// as 2 hours); anything less is shown in whole minutes, truncated, so 59 min 59 s
				// shows as 59.
				if (rest > 3600000) {
					int restInHours = Math.round(rest / (float) 3600000);
					timeStr = getContext().getResources().getQuantityString(R.plurals.remainingtime_times_hours, restInHours, restInHours);
					text = getContext().getString(R.string.ci_rentalinfo_rent_time, timeStr);
					vMovieRentTime.setText(text.toUpperCase());
				} else {
					int restInMinutes = (int) (rest / (long) 60000);
					timeStr = getContext().getResources().getQuantityString(R.plurals.minute_long, restInMinutes, restInMinutes);
					text = " " + getContext().getString(R.string.ci_rentalinfo_rent_time, timeStr);
					vMovieRentTime.setText(text.toUpperCase());
				}

			}

			// Remaining seconds are compared with the running time in seconds, e.g. 6300 s left
			// for a 6000 s movie gives (6300 - 6000) / 6000 = 0.05, which is below 0.1, so the row
			// is drawn as a warning because the rental barely outlasts one viewing.
			if ((rest / 1000d - movieEntity.duration) / movieEntity.duration < 0.1f) {

				if (vMovieWarningHighlighter != null) {
					vMovieWarningHighlighter.setVisibility(View.VISIBLE);
				}
				// Each instance loads its progress drawables on first use and keeps them for later
				// calls.
				if (mProgressDrawableWarning == null) {
					mProgressDrawableWarning = getResources().getDrawable(R.drawable.movie_progressbar_warning);
				}
				vMovieRentTimeProgress.setProgressDrawable(mProgressDrawableWarning);
				vMovieRentTime.setTextColor(mTextColorWarning);
			} else {
				if (vMovieWarningHighlighter != null) {
					vMovieWarningHighlighter.setVisibility(View.INVISIBLE);
				}
				if (mProgressDrawableOK == null) {
					mProgressDrawableOK = getResources().getDrawable(R.drawable.movie_progressbar_ok);
				}
				vMovieRentTimeProgress.setProgressDrawable(mProgressDrawableOK);
				vMovieRentTime.setTextColor(mTextColorOK);
			}

			// Remaining milliseconds are divided by the period from getExpirationPeriodInS() and
			// rounded, e.g. 3,600,000 / 86400 = 41.67, which gives 42.
			vMovieRentTimeProgress.setProgress(Math.round((rest / (float) movieEntity.getExpirationPeriodInS())));

			vMovieRentTime.setVisibility(View.VISIBLE);
			vMovieRentTimeProgress.setVisibility(View.VISIBLE);

		} else {
			vMovieRentTime.setVisibility(View.GONE);
			vMovieRentTimeProgress.setVisibility(View.GONE);
		}
	}

	public MovieEntity getData() {
		return mMovieEntity;
	}

}
