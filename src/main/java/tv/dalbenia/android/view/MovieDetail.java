/*
 * Renders one MovieEntity as a detail panel for a TV program, a recording or a video-on-demand
 * asset, and chooses which buttons, labels and panels show for each kind. setData does the
 * rendering with listener handling muted. It then calls initActions, which wires the bookmark,
 * share, record, reminder and lock check boxes to the activity's service and registers two global
 * recording callbacks that keep the record box in step. All of this shares three flags: vBtnNoFire
 * mutes listeners during programmatic changes, EnableBtnChange lets the recording callbacks act
 * only after the user has touched the record box, and mVisibleControls, cleared by hideControls,
 * switches to a read-only layout. Because setData reads mVisibleControls, calling hideControls
 * first leaves the listeners and callbacks unwired.
 */
package tv.dalbenia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.RateVodDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

/**
 * Extends MovieListEntityView, whose setData and updateRentalInformation run first; mSeparator,
 * vMovieInfo, vMovieName, vMovieRentTime, vMovieRentTimeProgress and mMovieEntity used here are
 * not declared in this class.
 */
public class MovieDetail extends MovieListEntityView {

	// views
	private ImageView vTvChannelLogo;
	private TextView vTvChannel;
	private TextView vTvPlayTime;

	private CheckBox vBtnBookmark;
	private CheckBox vBtnShare;
	private CheckBox vBtnRecord;
	private CheckBox vBtnRemind;
	private CheckBox vBtnLock;

	private RatingBar vMovieRatingBar;
	private TextView vMovieRatingCount;
	private TextView vMovieOriginalName;
	private TextView vMovieGenres;
	private TextView vMovieDirector;
	private TextView vMovieCast;
	private TextView vMovieDirectorTitle;
	private TextView vMovieCastTitle;
	private LinearLayout vDetailContent;

	private TextView vBtnPlay;
	private TextView vBtnPlayTrailer;

	private ViewGroup vTvInfoPanel;
	private ViewGroup vMovieRentailPanel;
	private TextView vMovieRentInfo;

	private ViewGroup vMovieImageColumnPanel;

	private View vSeparator1;
	private View vSeparator2;

	/**
	 * Kept so that the previous pair can be removed from GlobalHandlerService before a new pair is
	 * registered, and so that attach and detach add and remove the same instances.
	 */
	private Handler.Callback mRecordingAddedCallback;
	private Handler.Callback mRecordingRemovedCallback;

	/**
	 * Starts true, is cleared by every setData call, and is set again only when the user toggles
	 * the record box; both recording callbacks ignore messages while it is false.
	 */
	private boolean EnableBtnChange = true;
	/**
	 * While true, the bookmark, record, reminder and lock listeners ignore changes; it is set
	 * around each programmatic setChecked so that only user taps reach the service.
	 */
	private boolean vBtnNoFire = false;
	/**
	 * Cleared by hideControls and never set back here; setData then hides the play button, skips
	 * initActions and in portrait switches to the vertical layout.
	 */
	private boolean mVisibleControls = true;

	public MovieDetail(Context context) {
		super(context);
	}

	public MovieDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor only the inflated layout is shown; lookups and listeners run only
		// on a device.
		if (!this.isInEditMode()) {

			// RENTAL views
			vMovieRentailPanel = (ViewGroup)findViewById(R.id.movie_rentail);
			vMovieRentInfo = (TextView)findViewById(R.id.movie_rental_info);

			// TV views
			vTvInfoPanel = (ViewGroup)findViewById(R.id.tv_info);
			// Both info panels start hidden; setData shows the one that fits the entity kind.
			vTvInfoPanel.setVisibility(GONE);
			vMovieRentailPanel.setVisibility(GONE);

			vSeparator1 = findViewById(R.id.separator_1);
			vSeparator2 = findViewById(R.id.separator_2);

			vMovieImageColumnPanel = (ViewGroup)findViewById(R.id.movie_image_column);
			vTvChannelLogo = (ImageView)findViewById(R.id.tv_channel_logo);
			vTvChannel = (TextView)findViewById(R.id.tv_channel);

			vTvPlayTime = (TextView)findViewById(R.id.tv_play_time);
			vBtnBookmark = (CheckBox)findViewById(R.id.btn_bookmark);
			vBtnShare = (CheckBox)findViewById(R.id.btn_share);
			vBtnRecord = (CheckBox)findViewById(R.id.btn_record);
			vBtnRemind = (CheckBox)findViewById(R.id.btn_remind);
			vBtnLock = (CheckBox)findViewById(R.id.btn_lock);
			// Record, reminder and lock start hidden and are shown by setData only for TV or
			// recorded programs that qualify.
			vBtnRecord.setVisibility(View.GONE);
			vBtnRemind.setVisibility(View.GONE);
			vBtnLock.setVisibility(View.GONE);

			vMovieRatingBar = (RatingBar)findViewById(R.id.movie_rating_bar);
			vMovieRatingCount = (TextView)findViewById(R.id.movie_rating_count);
			vMovieOriginalName = (TextView)findViewById(R.id.movie_original_name);
			vMovieGenres = (TextView)findViewById(R.id.movie_genres);
			vMovieDirector = (TextView)findViewById(R.id.movie_director);
			vMovieCast = (TextView)findViewById(R.id.movie_cast);
			vMovieDirectorTitle = (TextView)findViewById(R.id.movie_director_title);
			vMovieCastTitle = (TextView)findViewById(R.id.movie_cast_title);

			vBtnPlay = (TextView)findViewById(R.id.btn_play);
			vBtnPlayTrailer = (TextView)findViewById(R.id.btn_play_trailer);
			vDetailContent = (LinearLayout)findViewById(R.id.detail_content);

			// Optional fields start hidden; setData shows each one only when the entity has a
			// value for it.
			vMovieRatingBar.setVisibility(View.GONE);
			vMovieRatingCount.setVisibility(View.GONE);
			vMovieOriginalName.setVisibility(View.GONE);
			vMovieDirector.setVisibility(View.GONE);
			vMovieCast.setVisibility(View.GONE);
			vMovieDirectorTitle.setVisibility(View.GONE);
			vMovieCastTitle.setVisibility(View.GONE);

			// Returning true for every event stops the bar from changing its own rating by touch;
			// a finished tap opens the rating dialog for the current entity id instead. The cast
			// needs the context to be a FragmentActivity.
			vMovieRatingBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
						RateVodDialog.show(fm, null, getData().getId());
					}
					return true;
				}
			});
		}
	}

	/**
	 * Stacks the columns vertically, makes the image column full width and drops its right padding
	 * while keeping the other three sides.
	 */
	public void switchToVerticalLayout() {
		((LinearLayout)findViewById(R.id.detail_columns)).setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams lp = vMovieImageColumnPanel.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		vMovieImageColumnPanel.setLayoutParams(lp);

		vMovieImageColumnPanel.setPadding(vMovieImageColumnPanel.getPaddingLeft(), vMovieImageColumnPanel.getPaddingTop(), 0, vMovieImageColumnPanel.getPaddingBottom());
	}
	
	@Override
	public void setData(MovieEntity movieEntity) {
		super.setData(movieEntity);

		// Listeners attached by an earlier initActions call are still in place, so they are muted
		// for the whole rebuild; EnableBtnChange is cleared so that recording messages leave the
		// record box alone until the user toggles it.
		vBtnNoFire = true;
		EnableBtnChange = false;
		try {
			// Undoes the disabled and faded look that the recording-removed callback can leave on
			// the record box, and resets bookmark and share for the new entity.
			vBtnRecord.setEnabled(true);
			vBtnBookmark.setVisibility(View.VISIBLE);
			vBtnShare.setVisibility(View.VISIBLE);
			vBtnLock.setVisibility(View.GONE);
			vBtnBookmark.setEnabled(true);
			if (UIUtils.hasHoneycomb()) {
				vBtnRecord.setAlpha(1f);
				vBtnBookmark.setAlpha(1f);
			}
			if (movieEntity.getId() == 0) {
				vBtnShare.setVisibility(View.GONE);
				vBtnBookmark.setVisibility(View.GONE);
			}

			/* Default state */
			vBtnPlay.setText(getContext().getString(R.string.play));
			// The tag holds the string id of the label shown, R.string.play or R.string.rent, and
			// is set together with the text wherever the label changes. Play starts disabled, and
			// each branch below enables it only where playback is possible.
			vBtnPlay.setTag(R.string.play);
			vBtnPlay.setEnabled(false);
			vBtnPlay.setVisibility(View.VISIBLE);

			if (movieEntity.isTVProgram() || movieEntity.isPvrProgram()) {
				/* TV program or recording */
				vTvInfoPanel.setVisibility(View.VISIBLE);
				vMovieRentailPanel.setVisibility(View.GONE);
				// Reminder appears only for programs that have not started yet, compared with the
				// device clock in milliseconds.
				if (movieEntity.startTimestamp != null) {
					if (movieEntity.startTimestamp > System.currentTimeMillis()) {
						vBtnRemind.setVisibility(View.VISIBLE);
					}
				}
				if (movieEntity.isPvrProgram()) {
					// Lock appears only on recordings whose parental flag is known, and its
					// checked state mirrors that flag.
					if (movieEntity.parentalControl != null) {
						vBtnLock.setVisibility(View.VISIBLE);
						vBtnLock.setChecked(movieEntity.parentalControl);
					}
				}

				// recording
				vBtnRecord.setChecked((movieEntity.pvrProgramId != null) && (movieEntity.pvrProgramId > 0));
				// DONE enables play, RUNNING keeps it disabled, any other known state hides it,
				// and a null state leaves the disabled default.
				if (movieEntity.recordingState != null) {
					if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(movieEntity.recordingState)) {
						vBtnPlay.setEnabled(true);
					} else if (MovieEntity.RECORDING_STATE_RUNNING.equalsIgnoreCase(movieEntity.recordingState)) {
						vBtnPlay.setEnabled(false);
					} else {
						vBtnPlay.setVisibility(View.GONE);
					}
				}

				// tv channel
				if (movieEntity.channelKey != null) {
					vTvInfoPanel.setVisibility(View.VISIBLE);
					// When ChannelInfoService has no such channel, only the logo is hidden and the
					// name view is not changed.
					Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(movieEntity.channelKey);
					if (channelInfo != null) {
						// The logo is loaded only on tablets running Honeycomb or later, and only
						// when the logo URL is not empty.
						if (UIUtils.isTabletAndHasHoneycomb(getContext()) && !TextUtils.isEmpty(channelInfo.logoURL)) {
							SL.get(getContext(), ImageLoaderService.class).displayImage(channelInfo.logoURL, vTvChannelLogo);
							vTvChannelLogo.setVisibility(View.VISIBLE);
						}else{
							vTvChannelLogo.setVisibility(View.GONE);
						}
						// Falls back to the channel key when the channel has no name.
						if (channelInfo.name == null) {
							vTvChannel.setText(channelInfo.channelKey.trim());
						}else{
							vTvChannel.setText(channelInfo.name.trim());
						}
						vTvChannel.setVisibility(View.VISIBLE);
					}else{
						vTvChannelLogo.setVisibility(View.GONE);
					}

					// time and date
					if (movieEntity.startTimestamp != null) {
						Date startDate = new Date(movieEntity.startTimestamp);

						String PlayTime = "";
						// The date prefix depends on the distance from today in days. 0 gives no
						// prefix, ±1 gives the short weekday and a comma, 2 to 7 gives weekday,
						// comma and long date, and more than 7 gives the long date alone. For a
						// program three days ahead the text reads "<weekday>, <date>
						// <start>–<end>".
						if (DateTimeUtil.getOffsetFromTodayInDays(movieEntity.startTimestamp) != 0 && Math.abs(DateTimeUtil.getOffsetFromTodayInDays(movieEntity.startTimestamp)) <= 7) {
							PlayTime = DateTimeUtil.getDayInWeekShortName(getContext(), startDate) + ", ";
						}
						if (Math.abs(DateTimeUtil.getOffsetFromTodayInDays(movieEntity.startTimestamp)) > 1) {
							PlayTime = PlayTime + DateTimeUtil.toLongDateWithoutYear(getContext(), startDate);
						}

						// A missing end time is derived and written back into the entity, so later
						// readers of the entity see it too.
						if (movieEntity.endTimestamp == null && movieEntity.startTimestamp != null) {
							movieEntity.endTimestamp = movieEntity.getEndTimeStamp();
						}
						PlayTime += "  " + DateTimeUtil.formatTime(movieEntity.startTimestamp) + "–" + DateTimeUtil.formatTime(movieEntity.endTimestamp);
						vTvPlayTime.setText(PlayTime);
						// The time line is shown only for entities with a positive id.
						if (movieEntity.getId() > 0) {
							vTvPlayTime.setVisibility(View.VISIBLE);
						}else{
							vTvPlayTime.setVisibility(View.GONE);
						}

						// For time shift, a program on air now can be played; an ended program
						// only while the channel still stores it and both the channel and the
						// program allow time shift.
						if (mVisibleControls) {
							// time shift
							if (movieEntity.isPlayingTVProgram()) {
								// for already playing programs
								vBtnPlay.setEnabled(true);
							}else if (movieEntity.isEndedTVProgram() && channelInfo != null && movieEntity.isStillStored(channelInfo) && channelInfo.timeShiftEnabled && movieEntity.timeShiftEnabled) {
								// for ended programs which are still stored
								vBtnPlay.setEnabled(true);
							}
						}

						// recording
						if (movieEntity.isPossibleToRecord(getContext()) || movieEntity.isPvrProgram()) {
							vBtnRecord.setVisibility(View.VISIBLE);
						}
					}else{
						vTvPlayTime.setVisibility(View.GONE);
					}
				}

			} else {
				// vodAsset
				vBtnPlay.setEnabled(true);
				vTvInfoPanel.setVisibility(View.GONE);
				vMovieRentailPanel.setVisibility(View.VISIBLE);
				vBtnRecord.setVisibility(View.GONE);
				vBtnRemind.setVisibility(View.GONE);
			}

			// update some values
			if (movieEntity.rating != null) {
				// The bar shows half the rating and the count shows ten times it: a rating of 7.3
				// gives 3.65 stars and round(73.0) = 73%.
				vMovieRatingBar.setRating(movieEntity.rating / 2f);
				vMovieRatingCount.setText(Math.round(movieEntity.rating * 10f) + "%");
				vMovieRatingBar.setVisibility(View.VISIBLE);
				vMovieRatingCount.setVisibility(View.VISIBLE);
			}else{
				vMovieRatingBar.setVisibility(View.GONE);
				vMovieRatingCount.setVisibility(View.GONE);
			}

			if ((movieEntity.originalTitle != null) && !movieEntity.originalTitle.isEmpty()) {
				vMovieOriginalName.setText(movieEntity.originalTitle);
				vMovieOriginalName.setVisibility(View.VISIBLE);
			}else{
				vMovieOriginalName.setVisibility(View.GONE);
			}

			if ((movieEntity.genres != null) && (movieEntity.genres.length > 0)) {
				vMovieGenres.setText(TextUtils.join(mSeparator, movieEntity.genres));
				vMovieGenres.setVisibility(View.VISIBLE);
			}else{
				vMovieGenres.setVisibility(View.GONE);
			}

			// update movie duration
			if (vMovieInfo != null && movieEntity.duration != null && movieEntity.duration > 0.) {
				// Duration is in seconds and rounded to whole minutes. 5430 s gives 90.5, which
				// Math.round turns into 91; that value picks the plural form and is also the
				// number shown.
				long playTime = Math.round(movieEntity.duration / 60.);
				String movieLength = getContext().getResources().getQuantityString(R.plurals.minutes, (int)playTime, playTime);
				vMovieInfo.setText(movieLength);
			}

			if ((movieEntity.directors != null) && (movieEntity.directors.length > 0)) {
				vMovieDirector.setText(TextUtils.join(mSeparator, movieEntity.directors));
				vMovieDirector.setVisibility(View.VISIBLE);
				vMovieDirectorTitle.setVisibility(View.VISIBLE);
			}else{
				vMovieDirector.setVisibility(View.GONE);
				vMovieDirectorTitle.setVisibility(View.GONE);
			}

			if ((movieEntity.cast != null) && (movieEntity.cast.length > 0)) {
				vMovieCast.setText(TextUtils.join(mSeparator, movieEntity.cast));
				vMovieCast.setVisibility(View.VISIBLE);
				vMovieCastTitle.setVisibility(View.VISIBLE);
			}else{
				vMovieCast.setVisibility(View.GONE);
				vMovieCastTitle.setVisibility(View.GONE);
			}

			// The image column is shown only when the entity has a cover image.
			if (movieEntity.coverImage == null) {
				vMovieImageColumnPanel.setVisibility(View.GONE);
			}else{
				vMovieImageColumnPanel.setVisibility(View.VISIBLE);
			}

			vBtnPlayTrailer.setVisibility(movieEntity.trailer ? View.VISIBLE : View.GONE);

			if (mVisibleControls) {
				// The lower separator shows when any of the play button, TV info or rental panel
				// is visible at this point.
				if ((vBtnPlay.getVisibility() == VISIBLE) || (vTvInfoPanel.getVisibility() == VISIBLE) || (vMovieRentailPanel.getVisibility() == VISIBLE)) {
					if (vSeparator2 != null) {
						vSeparator2.setVisibility(VISIBLE);
					}
				}else{
					if (vSeparator2 != null) {
						vSeparator2.setVisibility(GONE);
					}
				}
			}else{
				// Without controls the play button is hidden, whatever the branches above decided.
				vBtnPlay.setVisibility(View.GONE);
			}

			updateRentalInformation(movieEntity);

		} catch (Exception ex) {
			// A rendering error is logged and the method carries on, so the listeners are still
			// wired and vBtnNoFire is still cleared for a partly rendered entity.
			DebugLog.wtf("Unknown error in MovieDetail rendering", ex);
		}
		if (mVisibleControls) {
			// Runs on every setData call and replaces the global recording callbacks registered
			// before.
			initActions();
		} else {
			// In portrait, a detail without controls stacks its columns.
			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				switchToVerticalLayout();
			}
		}

		// Unmuted last, after initActions has reset bookmark and reminder.
		vBtnNoFire = false;
	}

	public void hideControls() {
		// Later setData calls read this flag, so calling this first keeps the listeners and
		// recording callbacks unwired.
		mVisibleControls = false;

		View vPanelControl = findViewById(R.id.panel_control);

		ScrollView vScrollView = (ScrollView)findViewById(R.id.scroll_detail);
		ViewGroup vContent = (ViewGroup)findViewById(R.id.content);

		// Removes the control panel and unwraps the scroll view: its first child moves to the top
		// of content. Assumes panel_control and content exist in the layout.
		vContent.removeView(vPanelControl);
		vBtnPlay.setVisibility(View.GONE);

		if (vScrollView != null) {
			ViewGroup child = (ViewGroup)vScrollView.getChildAt(0);
			// The child must leave the scroll view before addView, because a view cannot have two
			// parents.
			vScrollView.removeView(child);
			vContent.removeView(vScrollView);
			vContent.addView(child, 0);
		}
	}

	@Override
	void updateRentalInformation(MovieEntity movieEntity) {
		super.updateRentalInformation(movieEntity);
		// The rent offer text appears only when the asset is not rented yet (no expiration time)
		// and a first formatted price exists. expirationPeriod is in seconds and is divided down
		// to whole hours: 172800 gives 48, 5400 gives 1, and a null period gives 0.
		if ((movieEntity.expirationTime == null) && (movieEntity.formattedPrices != null) && (movieEntity.formattedPrices.length>0) && (movieEntity.formattedPrices[0]!=null)) {
			int expiration = 0;
			if (movieEntity.expirationPeriod != null) {
				expiration = movieEntity.expirationPeriod / 3600;
			}
			String price = movieEntity.formattedPrices[0];
			// A second formatted price is added in parentheses, as "p0 (p1)".
			if (movieEntity.formattedPrices.length > 1) {
				price = price + " (" + movieEntity.formattedPrices[1] + ")";
			}
			vMovieRentInfo.setText(getResources().getString(R.string.rental_info, price, expiration));
			vMovieRentInfo.setVisibility(View.VISIBLE);
		} else {
			vMovieRentInfo.setVisibility(View.GONE);
		}

		// The rental panel stays visible if any of its three parts is visible: this info text, or
		// the superclass rent time and progress.
		boolean noRentailInfo = vMovieRentInfo.getVisibility() != VISIBLE && vMovieRentTime.getVisibility() != VISIBLE && vMovieRentTimeProgress.getVisibility() != VISIBLE;
		vMovieRentailPanel.setVisibility(noRentailInfo ? GONE : VISIBLE);

		if (mVisibleControls && movieEntity.isVod() || movieEntity.isOpvr()) {
			// vodAsset / openPvrAsset
			vBtnPlay.setEnabled(true);

			// The label is Rent while the asset is not rented and priced above 0; a rented asset,
			// a null price or a price of 0 shows Play and hides the offer text.
			if ((movieEntity.expirationTime == null) && (movieEntity.price != null) && (movieEntity.price > 0)) {
				vBtnPlay.setText(getContext().getString(R.string.rent));
				vBtnPlay.setTag(R.string.rent);
			} else {
				vMovieRentInfo.setVisibility(View.GONE);
				vBtnPlay.setText(getContext().getString(R.string.play));
				vBtnPlay.setTag(R.string.play);
			}
		}
	}

	/**
	 * Resets the bookmark and reminder boxes, attaches the listeners and replaces the recording
	 * callbacks. Each listener calls getData when the user clicks, so it acts on whatever entity
	 * the view holds at that moment.
	 */
	private void initActions() {
		// set buttons states
		vBtnNoFire = true;
		// Cleared with the listeners muted; callers mark them on afterwards through
		// setBookmarkEnabled and setReminderEnabled.
		vBtnBookmark.setChecked(false);
		vBtnRemind.setChecked(false);

		vBtnNoFire = false;

		vBtnRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (!vBtnNoFire) {
					// A user toggle lets the recording callbacks update this box again.
					EnableBtnChange = true;
					DebugLog.d("MovieDetail$vBtnRecord.setOnCheckedChangeListener() - " + isChecked);
					if (isChecked) {
						FlurryHelper.logEvent("detail-rec-on");
						// For a series, a popup lets the user choose episodes (action 0) or all
						// episodes (action 1); only the second passes true to recordItem.
						if (getData().series) {
							QuickAction quickActionSeries = new QuickAction(getContext(), QuickAction.VERTICAL);
							quickActionSeries.setAnimStyle(4);

							quickActionSeries.addActionItem(new ActionItem(0, getContext().getString(R.string.episodes)));
							quickActionSeries.addActionItem(new ActionItem(1, getContext().getString(R.string.all_episodes)));
							quickActionSeries.show(buttonView);
							quickActionSeries.setOnDismissListener(new QuickAction.OnDismissListener() {
								@Override
								public void onDismiss() {
									// Dismissing the popup turns the box back to its prior state,
									// muted so that this listener does not run again.
									vBtnNoFire = true;
									buttonView.setChecked(!isChecked);
									vBtnNoFire = false;
								}
							});

							quickActionSeries.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source, int pos, int actionId) {
									if (actionId == 0) {
										((ProjectBaseActivity)getContext()).getService().recordItem(getData(), false);
									} else {
										((ProjectBaseActivity)getContext()).getService().recordItem(getData(), true);
									}
								}
							});
						} else {
							((ProjectBaseActivity)getContext()).getService().recordItem(getData(), false);
						}
					} else {
						FlurryHelper.logEvent("detail-rec-delete");
						// When series patterns exist, a popup offers three choices: 0 removes this
						// episode, 1 removes this series with false, and 2 removes all series with
						// true. With no patterns the episode is removed directly. pvrPatterns must
						// not be null here.
						if (getData().pvrPatterns.size() > 0) {
							QuickAction quickActionSeries = new QuickAction(getContext(), QuickAction.VERTICAL);
							quickActionSeries.setAnimStyle(4);
							quickActionSeries.addActionItem(new ActionItem(0, getContext().getString(R.string.this_episode)));
							quickActionSeries.addActionItem(new ActionItem(1, getContext().getString(R.string.this_series)));
							quickActionSeries.addActionItem(new ActionItem(2, getContext().getString(R.string.all_series)));
							quickActionSeries.show(buttonView);
							quickActionSeries.setOnDismissListener(new QuickAction.OnDismissListener() {
								@Override
								public void onDismiss() {
									vBtnNoFire = true;
									buttonView.setChecked(!isChecked);
									vBtnNoFire = false;
								}
							});

							quickActionSeries.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source, int pos, int actionId) {
									if (actionId == 0) {
										((ProjectBaseActivity)getContext()).getService().recordItemRemove(getData());
									} else if (actionId == 1) {
										((ProjectBaseActivity)getContext()).getService().recordSeriesItemRemove(getData(), false);
									} else {
										((ProjectBaseActivity)getContext()).getService().recordSeriesItemRemove(getData(), true);
									}
								}
							});

						} else {
							((ProjectBaseActivity)getContext()).getService().recordItemRemove(getData());
						}
					}
				}
			}
		});

		vBtnRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!vBtnNoFire) {
					DebugLog.d("MovieDetail$vBtnRemind.setOnCheckedChangeListener() - " + isChecked);
					if (isChecked) {
						// A reminder is added only when the program starts in the future;
						// otherwise a toast is shown and the reminder button is hidden.
						if ((mMovieEntity.startTimestamp != null) && (mMovieEntity.startTimestamp > System.currentTimeMillis())) {
							// future program
							FlurryHelper.logEvent("detail-reminder-on");
							((ProjectBaseActivity) getContext()).getService().addNewReminder(getData());
						} else {
							// past program - hide reminder button
							Toast.makeText(getContext(), getResources().getString(R.string.reminder_sorry), Toast.LENGTH_LONG).show();
							vBtnRemind.setVisibility(View.GONE);
						}
					} else {
						FlurryHelper.logEvent("detail-reminder-off");
						((ProjectBaseActivity)getContext()).getService().removeReminder(getData());
					}
				}
			}
		});

		// Each toggle sends the new parental lock state of the recording to the service.
		vBtnLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!vBtnNoFire) {
					DebugLog.d("MovieDetail$vBtnLock.setOnCheckedChangeListener() - " + isChecked);
					if (isChecked) {
						FlurryHelper.logEvent("detail-parental-on");
						((ProjectBaseActivity)getContext()).getService().setPvrParentalLock(getData(), true);
					} else {
						FlurryHelper.logEvent("detail-parental-off");
						((ProjectBaseActivity)getContext()).getService().setPvrParentalLock(getData(), false);
					}
				}
			}
		});

		vBtnBookmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!vBtnNoFire) {
					DebugLog.d("MovieDetail$vBtnBookmark.setOnCheckedChangeListener() - " + isChecked);
					Map<String, String> flurryParams = new HashMap<String, String>();
					// The entity type is sent along with the analytics event.
					flurryParams.put("type", getData().type);
					if (isChecked) {
						FlurryHelper.logEvent("detail-bookmark-on", flurryParams);
						((ProjectBaseActivity)getContext()).getService().addNewBookmark(getData());
					} else {
						FlurryHelper.logEvent("detail-bookmark-off", flurryParams);
						((ProjectBaseActivity)getContext()).getService().removeBookmark(getData());
					}
				}
			}
		});

		vBtnShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Share acts as a plain button: it unchecks itself at once, and the resulting call
				// with false does nothing; then it opens a chooser.
				if (isChecked) {
					vBtnShare.setChecked(false);
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.invite_friends_short));

					FlurryHelper.logEvent("detail-share");

					// url generator
					String text;
					String url;
					// TV and PVR entities link to the watch URL with the EPG-priority id; others
					// use getId and the plain detail URL.
					if (getData().isPvrProgram() || getData().isTVProgram()) {
						text = getContext().getString(R.string.detail_share_link_watch, getContext().getString(R.string.invite_friends_short), getData().title);
						url = getContext().getString(R.string.detail_share_url_watch, getData().getIdWithPriorityForEpgId());
					} else {
						text = getContext().getString(R.string.detail_share_link, getContext().getString(R.string.invite_friends_short), getData().title);
						url = getContext().getString(R.string.detail_share_url, getData().getId());
					}

					// start share activity
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.invite_friends_short));
					// The text sent is the message, a newline, then the URL; the chooser is
					// started from the context, which must be an Activity.
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text+"\n"+url);
					((Activity)getContext()).startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.invite_friends_link)));
				}
			}
		});

		// Removing the previous pair first keeps only one pair registered per view, since every
		// setData call with controls runs this method.
		GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
		if (mRecordingAddedCallback != null) {
			gh.removeListener(R.id.app_message_update_record_item, mRecordingAddedCallback);
		}
		if (mRecordingRemovedCallback != null) {
			gh.removeListener(R.id.app_message_update_remove_record_item, mRecordingRemovedCallback);
		}
		// A non-null message object checks the box and a null one unchecks it. The change is muted
		// and happens only after the user has toggled record since the last setData.
		mRecordingAddedCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (EnableBtnChange) {
					vBtnNoFire = true;
					if (msg.obj != null) {
						vBtnRecord.setChecked(true);
					} else {
						vBtnRecord.setChecked(false);
					}
					vBtnNoFire = false;
				}
				return false;
			}
		};
		// recording added message
		gh.addListener(R.id.app_message_update_record_item, mRecordingAddedCallback);


		// Works in reverse to the added callback. A non-null object unchecks the box; if the
		// entity can no longer be recorded, the box is also disabled and faded to alpha 0.3, or
		// made invisible before Honeycomb. A null object checks the box again. setData restores
		// the enabled state and the alpha.
		mRecordingRemovedCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (EnableBtnChange) {
					vBtnNoFire = true;
					if (msg.obj != null) {
						vBtnRecord.setChecked(false);
						if (!mMovieEntity.isPossibleToRecord(getContext())) {
							vBtnRecord.setEnabled(false);
							if (UIUtils.hasHoneycomb()) {
								vBtnRecord.setAlpha(0.3f);
							} else {
								vBtnRecord.setVisibility(INVISIBLE);
							}
						}
					} else {
						vBtnRecord.setChecked(true);
					}
					vBtnNoFire = false;
				}
				return false;
			}
		};
		// recording removed message
		gh.addListener(R.id.app_message_update_remove_record_item, mRecordingRemovedCallback);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRecordingAddedCallback != null && mRecordingRemovedCallback != null) {
			// addListener skips a listener that is already registered.
			GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
			gh.addListener(R.id.app_message_update_record_item, mRecordingAddedCallback);
			gh.addListener(R.id.app_message_update_remove_record_item, mRecordingRemovedCallback);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching removes both callbacks so that the global service holds no reference to this
		// view; onAttachedToWindow adds them back.
		if (mRecordingAddedCallback != null && mRecordingRemovedCallback != null) {
			GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
			gh.removeListener(R.id.app_message_update_record_item, mRecordingAddedCallback);
			gh.removeListener(R.id.app_message_update_remove_record_item, mRecordingRemovedCallback);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Set bookmarkEnabled
	 */
	public void setBookmarkEnabled() {
		// Muted so that marking the box does not call addNewBookmark again.
		vBtnNoFire = true;
		vBtnBookmark.setChecked(true);
		vBtnNoFire = false;
	}

	/**
	 * Set reminderEnabled
	 */
	public void setReminderEnabled() {
		// Muted so that marking the box does not call addNewReminder again.
		vBtnNoFire = true;
		vBtnRemind.setChecked(true);
		vBtnNoFire = false;
	}

	/** Set visibility for all removable buttons */
	public void setButtonsVisibility(boolean visible) {
		// INVISIBLE keeps each button's space in the layout; the record box is not affected.
		vBtnShare.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		vBtnBookmark.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		vBtnLock.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		vBtnRemind.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/* Hide channel's info */
	public void hideChannelInfo() {
		vTvChannelLogo.setVisibility(View.GONE);
		vTvChannel.setVisibility(View.GONE);
		vTvPlayTime.setVisibility(View.GONE);
	}

	public void hideMovieImagePanel(boolean hide) {
		// logo or cover
		vMovieImageColumnPanel.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Copies the recording id, patterns and watch position from sourceEntity into the current
	 * entity and checks record without firing its listener. If setData has not run yet, the copy
	 * is skipped and an error is logged.
	 */
	public void setRecordingsAditonalData(MovieEntity sourceEntity){
		vBtnNoFire = true;
		vBtnRecord.setChecked(true);
		vBtnRecord.setVisibility(View.VISIBLE);

		if (getData() != null) {
			getData().pvrProgramId = sourceEntity.pvrProgramId;
			getData().pvrPatterns = sourceEntity.pvrPatterns;
			getData().watchPosition = sourceEntity.watchPosition;
		}else{
			DebugLog.wtf("MovieDetail.setRecordingsAditonalData() - not data available before call this");
		}
		vBtnNoFire = false;
	}

	public void setAditionalData(MovieEntity sourceEntity, boolean purchased){
		try {
			if (sourceEntity != null && getData() != null) {
				// Purchased sets the price to 0, otherwise to null; neither passes the price > 0
				// test in updateRentalInformation, so VOD and open-PVR assets get the Play label,
				// and the copied expiration time decides whether the offer text shows.
				getData().price = purchased ? Integer.valueOf(0) : null;
				getData().purchaseTime = sourceEntity.purchaseTime;
				getData().expirationTime = sourceEntity.expirationTime;
				getData().watchPosition = sourceEntity.watchPosition;

				updateRentalInformation(getData());
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, leaving the view as it was.
			DebugLog.wtf("MovieDetail.setAditionalData failed", e);
		}
	}

	public void setOnPlayButtonClickListener(View.OnClickListener l) {
		vBtnPlay.setOnClickListener(l);
	}

	public void setOnPlayTrailerButtonClickListener(View.OnClickListener l) {
		vBtnPlayTrailer.setOnClickListener(l);
	}

	public View getPlayButtonView() {
		return vBtnPlay;
	}

	/**
	 * setData makes the button visible again on its next call unless controls are hidden.
	 */
	public void hidePlayButton() {
		vBtnPlay.setVisibility(View.GONE);
	}

	/**
	 * Hides the title, the info line and both separators.
	 */
	public void setPhoneMode() {
		vMovieName.setVisibility(View.GONE);
		vMovieInfo.setVisibility(View.GONE);
		vSeparator1.setVisibility(View.GONE);
		vSeparator2.setVisibility(View.GONE);
	}
}
