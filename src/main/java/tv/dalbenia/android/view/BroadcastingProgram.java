package tv.dalbenia.android.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.Date;

import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

/**
 * This component is used in RemoteControlActivity for displaying program entries
 */
public class BroadcastingProgram extends LinearLayout implements IMovieEntityView {

    /**
     * Assigned before any rendering in setData, so getData returns the last entity passed even if
     * rendering it failed.
     */
    private MovieEntity mMovieEntity; // this model stores the current DTO for this view
    
    private ImageView vChannelLogo; // channel logo
    private TextView vChannelName; // channel name
    protected TextView vMovieInfo; // combination of day name and time range of the program
    protected TextView vMovieName; // movie name including also year
    protected TextView vMovieDescription; // movie short description (synopsis)
    private ProgressBar vMovieProgress; // progress bar representing how much of this program have elapsed (current time vs the program begining and end)
    private View vInfoPanelMarker; // marker which should mark the currenty active entry
	
	protected static String mApiUrl;
	protected static boolean staticVariablesInitialized = false;
	

    public BroadcastingProgram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BroadcastingProgram(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BroadcastingProgram(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
    	// In the layout editor no child views or services are looked up, so every view field stays
    	// null.
    	if (!isInEditMode()) {
	        // lets find all views in view 
	        vChannelLogo = (ImageView)findViewById(R.id.channelImage);
	        vChannelName = (TextView)findViewById(R.id.channelName);
	        vMovieName = (TextView)findViewById(R.id.movieTitle);
	        vMovieInfo = (TextView)findViewById(R.id.movieInfo);
	        vMovieProgress = (ProgressBar)findViewById(R.id.movieProgress);
	        vMovieDescription = (TextView)findViewById(R.id.movieDescription);
	        // The texts start empty so nothing from the layout shows before setData runs.
	        vMovieName.setText(""); // init with empty string
	        vMovieInfo.setText("");
	        vMovieDescription.setText("");
	        vInfoPanelMarker = findViewById(R.id.infoPanelMarker);
	        
	        // ----------- statics values loading -------------
	        // all instances of this class use the same value of variables below
			if (!staticVariablesInitialized)  {
				// The class lock guards the static mApiUrl, which all instances share.
				synchronized (BroadcastingProgram.class) {
					if (!staticVariablesInitialized)  {
						ConfigService cfg = SL.get(getContext(), ConfigService.class);
						mApiUrl = cfg.getAPIUrl();
					}
				}
			}
    	}
    }
    
	@Override
	public void setData(MovieEntity movieEntity) {
		// saving the current data to know them in future
		mMovieEntity = movieEntity; 
		
		// Any exception while rendering is logged and swallowed, so a bad entity leaves this entry
		// partly updated instead of crashing the screen.
		try {
			// in case the current entry is active, it needs to display the marker
			RemoteControlActivity activity = (RemoteControlActivity) getContext();
			// The cast requires this view to live in a RemoteControlActivity; in any other context
			// the ClassCastException is caught below and nothing more is rendered.
			String activeChannelKey = activity.getActiveChannelKey();
			// A null channelKey throws here, and the catch below skips all remaining rendering.
			boolean isActive = movieEntity.channelKey.equals(activeChannelKey);
			vInfoPanelMarker.setVisibility(isActive ? VISIBLE : INVISIBLE);
			
			// if the program has name, we will display it with year if it is available. Name color must be different for active/inactive entry
			if (!TextUtils.isEmpty(movieEntity.title)) {
				// The year is appended only when it is positive. For example, "Title" and 2010
				// give "Title (2010)", while a null or 0 year gives just "Title".
				vMovieName.setText(movieEntity.title + ((movieEntity.year != null && movieEntity.year > 0) ? " (" + movieEntity.year + ")" : ""));
				vMovieName.setTextColor(getResources().getColor(isActive ? R.color.text_grey_active : R.color.text_grey_inactive));
			} else {
				vMovieName.setText("");
			}

			// if the program has description, we will display it parsed from HTML
			if (!TextUtils.isEmpty(movieEntity.shortDescription)) {
				// Html.fromHtml turns the markup into styled spans, so tags are not shown as text.
				vMovieDescription.setText(Html.fromHtml(movieEntity.shortDescription), TextView.BufferType.SPANNABLE);
			} else {
				vMovieDescription.setText("");
			}
			
			// if the channel is known, we will display its name and logo
			ChannelInfoService channelInfoService = SL.get(getContext(), ChannelInfoService.class);
			Channel channel = channelInfoService.getChannel(movieEntity.channelKey);
			if (channel != null) {
				vChannelName.setText(channel.name);
				vChannelLogo.setVisibility(VISIBLE);
				ImageLoaderService imageLoaderService = SL.get(getContext(), ImageLoaderService.class);
				imageLoaderService.displayImage(channel.logoURL, vChannelLogo);
				
			} else {
				vChannelName.setText("");
				// GONE rather than INVISIBLE, so a missing logo takes no space in the row.
				vChannelLogo.setVisibility(GONE);
			}
			
			// displaying day and time range needs the start timestamp. In case timestamp is provided, all is shown
			if (movieEntity.startTimestamp != null) {
				Date startDate = new Date(movieEntity.startTimestamp.longValue());
				
				// Get name of day; falls back to the date without year when no name is available
				String dayName = DateTimeUtil.getDayInWeekName(getContext(), startDate);
				if (TextUtils.isEmpty(dayName)) {
					dayName = DateTimeUtil.toDateWithoutYear(getContext(), startDate);
				}
				
				// A missing end time falls back to the start time, so formatDateRange always gets
				// two values. This writes into the entity itself, so later readers see
				// endTimestamp equal to startTimestamp.
				if (movieEntity.endTimestamp == null && movieEntity.startTimestamp != null) {
					movieEntity.endTimestamp = movieEntity.startTimestamp;
				}

				// day name and time range joined by a separator and non breaking space, spaces in the range are made non breaking too
				String movieInfoString = dayName + "\u201a\u00A0" + DateUtils.formatDateRange(getContext(), movieEntity.startTimestamp.longValue(), movieEntity.endTimestamp.longValue(), DateUtils.FORMAT_SHOW_TIME).replace(" ", "\u00A0");

				vMovieInfo.setText(movieInfoString);

				// compute the progress between start timestamp and now and the end of the program and set the progress
				long now = System.currentTimeMillis();
				// This is the elapsed time in milliseconds; a start in the future gives a negative
				// value.
				double prog = (now - movieEntity.startTimestamp);
				// getDuration() is multiplied by 1000 to match milliseconds, so it is treated as
				// seconds. For example, 1800000 ms elapsed of a 3600 s program gives 0.5.
				double progDiv = ((double)movieEntity.getDuration()) * 1000d;
				prog = prog / progDiv;

				// The value is a percentage, e.g. 0.5 becomes 50, so the bar is expected to have a
				// max of 100. ProgressBar clamps values outside its range.
				vMovieProgress.setProgress((int)(100 * prog));
				vMovieInfo.setVisibility(VISIBLE);
				vMovieProgress.setVisibility(VISIBLE);
			} else {
				// in case the timestamp is not here, we will not display the timestamp related informations like info and progress bar
				vMovieInfo.setVisibility(GONE);
				vMovieProgress.setVisibility(GONE);
			}

			
		} catch (Exception e) {
			DebugLog.wtf("Unknown error in Moview rendering", e);
		}
	}
	
	
	public MovieEntity getData() {
		return mMovieEntity;
	}

}
