/*
 * A channel row that shows the channel's logo and name, the title, start time, length and elapsed
 * share of the current program, and a play button. onFinishInflate must run first: it finds the
 * child views and loads the images URL into a static shared by all rows. setData then fills the
 * row from a MovieEntity, using ChannelInfoService for the channel and AppSettingsService for the
 * parental lock. Pressing play either opens a popup of play actions or, when there is at most one
 * action, plays on this device.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import net.londatiga.android.QuickAction;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;

/**
 * This component represents channel item with its current program and play button
 */
public class ChannelTvItem extends LinearLayout implements IMovieEntityView {

    
    /**
     * Kept for getData and for the play click handler, which plays whatever entity was bound last.
     */
    private MovieEntity mMovieEntity = null;
	private static final Drawable EMPTY_IMAGE = new ColorDrawable(android.R.color.transparent);
    private TextView mCpName;
	private ImageView vChannelImage;
	private TextView vChannnelNameUnderLogo;
	private ImageView vChannelLock;
	private RelativeLayout mCpInfoPanel;
    private TextView mCpStartTimeDuration;
    private ProgressBar mCpProgress;
    private TextView noCurrentProgram;
	private ImageButton vPlayBtn;
	/**
	 * Rebuilt on every setData call; the old instance is only read to carry over whether its popup
	 * is still showing.
	 */
	private PlayButtonActions pba;
	private Context mContext;

	public ChannelTvItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ChannelTvItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ChannelTvItem(Context context) {
		super(context);
		mContext = context;
	}
	
	
	private static String mImagesUrl;
	@Override
	protected void onFinishInflate() {
		// lets load constant which is URL to images and we will use it for loading images
		if (mImagesUrl == null) {
			ConfigService cfg = SL.get(getContext(), ConfigService.class);
			mImagesUrl = cfg.getImagesUrl();
		}
		
        // lets find all views in view
		vChannelImage = (ImageView) findViewById(R.id.channelImage);
		vChannnelNameUnderLogo = (TextView) findViewById(R.id.channelName);
		vChannelLock = (ImageView) findViewById(R.id.channelLock);
		mCpInfoPanel = (RelativeLayout) findViewById(R.id.cpInfoPanel);
		if (mCpInfoPanel != null) { // the panel may be missing in the layout
			// When the info panel is absent these three fields stay null, which is why every later
			// use of them is null-checked.
			mCpName = (TextView) findViewById(R.id.cpName);
			mCpStartTimeDuration = (TextView) findViewById(R.id.cpStartTimeDuration);
			mCpProgress = (ProgressBar) findViewById(R.id.cpProgress);
			if (mCpProgress != null) {
				// The progress is a percentage, so a max of 100 matches the 0 to 100 value
				// computed in setData.
				mCpProgress.setMax(100);
			}
		}
		noCurrentProgram = (TextView) findViewById(R.id.noCurrentProgram);
		vPlayBtn = (ImageButton) findViewById(R.id.btnPlay);
		vPlayBtn.setEnabled(true);
		// Keeps the button from taking focus away from the row it sits in.
		vPlayBtn.setFocusable(false); 
	}
	


	@Override
	public void setData(MovieEntity movieEntity) {
		mMovieEntity = movieEntity;
		if (mCpName != null) mCpName.setText(movieEntity.title);
		
		// lets check if application has locked the content and includes this channel to this set.
		boolean isContentVisible = true;
		ChannelInfoService channelInfoService = SL.get(getContext(), ChannelInfoService.class);
		Channel channel = channelInfoService.getChannel(movieEntity.channelKey);
        AppSettingsService prefs = SL.get(getContext(), AppSettingsService.class);
		if (channel != null) {
			vChannnelNameUnderLogo.setText(channel.name);
			vChannelImage.setVisibility(View.VISIBLE);
			
			// The lock icon shows only for a known channel whose entity is from a locked channel
			// while the parental lock is on; isContentVisible then hides the program details
			// below.
			if (movieEntity.isFromLockedChannel() && prefs.isParentalLockLocked()) {
				vChannelLock.setVisibility(View.VISIBLE);
				isContentVisible = false;
			} else {
				vChannelLock.setVisibility(View.GONE);
			}
			
			ImageLoaderService imageLoaderService = SL.get(getContext(), ImageLoaderService.class);
			imageLoaderService.displayImage(channel.logoURL, vChannelImage);
		} else {
			vChannnelNameUnderLogo.setText("");
			vChannelImage.setVisibility(View.GONE);
		}

		// Program details appear only when there is an EPG id and the lock does not hide the
		// content.
		if (movieEntity != null &&  movieEntity.epgId != null && isContentVisible) {
			//There is some data in EPG
			if (mCpInfoPanel != null) mCpInfoPanel.setVisibility(View.VISIBLE);
			noCurrentProgram.setVisibility(View.GONE);
			if (mCpName != null) mCpName.setVisibility(View.VISIBLE);
			vPlayBtn.setEnabled(true);
			
			if (movieEntity.startTimestamp != null && movieEntity.endTimestamp != null) {
				// Milliseconds to whole minutes, e.g. a program from 10:00 to 11:30 spans
				// 5,400,000 ms, giving 90 and the text ending in ", 90 min".
				int duration = (int) ((movieEntity.endTimestamp - movieEntity.startTimestamp) / 1000 / 60);
				if (mCpStartTimeDuration != null) mCpStartTimeDuration.setText(getTime(movieEntity.startTimestamp) + ", " + duration +" min");
				long currentTimeStamp = System.currentTimeMillis();
				// Multiplying by 100 before the long division keeps precision: 30 minutes into
				// that 90 minute program gives 100 * 1,800,000 / 5,400,000 = 33.
				if (mCpProgress != null) mCpProgress.setProgress((int) ((100 * (currentTimeStamp - movieEntity.startTimestamp)) / (movieEntity.endTimestamp - movieEntity.startTimestamp)));
			}
		} else {
			//No Data In EPG - Set New Infoview
			if (mCpInfoPanel != null) mCpInfoPanel.setVisibility(View.GONE);
			
			// A locked channel hides the no-program note as well, so the row shows only the lock
			// icon.
			if (movieEntity.isFromLockedChannel() && prefs.isParentalLockLocked()) {
				noCurrentProgram.setVisibility(View.GONE);
			} else {
				noCurrentProgram.setVisibility(View.VISIBLE);
			}
			if (mCpName != null) mCpName.setVisibility(View.GONE);
			vPlayBtn.setEnabled(false);
		}
		
		
		// If a popup was open when the row is rebound, the button stays disabled and the new
		// actions object is marked as showing so the dismiss state is not lost.
		if (pba != null && pba.isActionsShowed()) { //if PopUp is showed
			vPlayBtn.setEnabled(false);		
			pba = new PlayButtonActions(getContext());
			pba.setActionShowState(true);
		} else {
			pba = new PlayButtonActions(getContext());		
		}
		pba.initActions(mMovieEntity, true, getContext(), vPlayBtn);
		vPlayBtn.setOnClickListener(new OnClickListener(){
			
	
			@Override
			public void onClick(final View buttonView) {
				DebugLog.i("ChannelTVFragment play video button clicked");
				// Disabled to stop repeated taps; in the popup case onDismiss enables it again.
				buttonView.setEnabled(false);
				// More than one action opens the popup anchored on the button; otherwise the video
				// plays directly on this device.
				if (pba.getActionCount() > 1) {
					pba.show(buttonView);
					pba.setActionShowState(true);
					
					
					
					pba.setOnDismissListener(new QuickAction.OnDismissListener() {
						
						//QuickAction onDismiss entry
						@Override
						public void onDismiss() {
							buttonView.setEnabled(true);
							pba.setActionShowState(false);
						}
					});
					
					} else {
						pba.playVideoOnThisDevice(mMovieEntity, null);
					}
			}
			
		});


	}
	

	/**
	 * Converts epoch milliseconds into a Time and formats it with DateTimeUtil.
	 */
	private String getTime(long timeStamp) {
		Time t = new Time();
		t.set(timeStamp);
		return DateTimeUtil.formatTime(t);
	}

	public MovieEntity getData() {
		return mMovieEntity;
	}

	
}
