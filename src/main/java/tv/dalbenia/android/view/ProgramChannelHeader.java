/*
 * Shows one channel row: the channel's logo or name and, when the layout has a program info panel,
 * the program airing now with its start and end times and a percentage progress bar. Callers set
 * the name and key, then call setChannelLogo and updateUI. updateUI reads a static map of
 * currently playing programs, shared by every header and loaded from DbService when it is null,
 * then posts a delayed rerun of itself. The map is cleared, and so reloaded, when the shown
 * program has ended or the panel is hidden. Attach state decides whether a posted rerun does
 * anything.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ProgramColumns;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class ProgramChannelHeader extends LinearLayout {

	private ImageView vChannelImage;
	private TextView vChannelName;
	private ImageView vChannelLocked; //muze byt schovany
	private TextView vChannnelNameNoEpg; // jen v landscape mode
	private AutoResizeTextView vChannnelNameUnderLogo;

	private ViewGroup mCpInfoPanel;
	private String mChannelName;
	private String mChannelKey;
	/**
	 * Static, so the images base URL is read from ConfigService once for all headers and prefixed
	 * to every logo path.
	 */
	private static String mImagesUrl;
	private int mOrientation;
	/**
	 * Set by the attach and detach callbacks; a posted refresh in updateUI runs only while this is
	 * true.
	 */
	private boolean mIsAttached;
	/**
	 * True after setChannelLogo got no path for a channel that isn't locked; updateUI then keeps
	 * the under-logo name hidden in landscape.
	 */
	private boolean mNoImageUrl;

	
	/**
	 * Milliseconds between refreshes: 20000 while a current program is shown, 400000 after
	 * hideProgramInfoPanel.
	 */
	private int mCurrentUpdateInterval = 20000;
	/**
	 * elapsedRealtime of the last updateUI; a posted runnable refreshes only if more than the
	 * interval has passed since, so a newer updateUI makes older posted runnables do nothing.
	 */
	private long mLastUpdate;
	private int mChannelNameDefaultVisibility;

	private TextView mCpName;
	private TextView mCpStartTime;
	private TextView mCpEndTime;
	private ProgressBar mCpProgress;
	private static Time time = new Time();
	private Integer mEpgId;
	private boolean channelHidden = false;

	private static final Drawable EMPTY_IMAGE = new ColorDrawable(android.R.color.transparent);
	
	/**
	 * Channel key to program column values, shared by all headers; null means the next updateUI
	 * reloads it.
	 */
	private static Map<String, Map<String, Object>> msCurrentProgramInfo;

	public ProgramChannelHeader(Context context) {
		super(context);
	}

	public ProgramChannelHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramChannelHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		if (mImagesUrl == null) {
			mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
		}
		vChannelImage = (ImageView) findViewById(R.id.logo_broadcaster);
		vChannelName = (TextView) findViewById(R.id.channel);
		vChannelLocked = (ImageView) findViewById(R.id.lock);

		mChannelNameDefaultVisibility = vChannelName.getVisibility();

		mOrientation = getContext().getResources().getConfiguration().orientation;

		// Landscape layouts hold both extra name views; in portrait the under-logo name is looked
		// up only on devices that aren't Honeycomb tablets, so it stays null there.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			vChannnelNameNoEpg = (TextView) findViewById(R.id.name_not_playing);
			vChannnelNameUnderLogo = (AutoResizeTextView) findViewById(R.id.name_under_logo);
		} else {
			if (!UIUtils.isTabletAndHasHoneycomb(getContext())) {
				vChannnelNameUnderLogo = (AutoResizeTextView) findViewById(R.id.name_under_logo);
			}
			
		}

		

		// The panel is optional; without it updateUI only sets the name and schedules no refresh.
		mCpInfoPanel = (ViewGroup) findViewById(R.id.program_info);

		if (mCpInfoPanel != null) {
			mCpName = (TextView) findViewById(R.id.cp_name);
			mCpStartTime = (TextView) findViewById(R.id.start_time);
			mCpEndTime = (TextView) findViewById(R.id.end_time);
			mCpProgress = (ProgressBar) findViewById(R.id.web_progress);
			if (mCpProgress != null) {
				// The maximum matches the 0 to 100 percentage computed in updateUI.
				mCpProgress.setMax(100);
			}
		}

		setFocusable(true);
		setEnabled(true);
	}

	public void setChannelname(String name) {
		mChannelName = name;
	}

	public void setChannelKey(String chanelKey) {
		mChannelKey = chanelKey;
	}

	/**
	 * Namaluje logo kanalu nebo u zamcenych kanalu dame jmeno stanice do boxiku
	 * tak aby to bylo ok..
	 * 
	 * @param path
	 * @param hidden
	 *            - pokud je true, tak kanal je zamceny
	 */
	public void setChannelLogo(String path, boolean hidden) {
		// A locked channel still loads its logo; phones add the name under it, Honeycomb tablets
		// show the lock icon instead.
		if (hidden) {
			SL.get(getContext(), ImageLoaderService.class)
					.displayImage(mImagesUrl + path, vChannelImage);
			vChannelImage.setVisibility(VISIBLE);
			if (!UIUtils.isTabletAndHasHoneycomb(getContext())) {
				vChannnelNameUnderLogo.setVisibility(VISIBLE);
				vChannnelNameUnderLogo.setText(mChannelName);
			} else {
				vChannelLocked.setVisibility(VISIBLE);
			}

			mNoImageUrl = false;
		}

		else if (!TextUtils.isEmpty(path)) {
			SL.get(getContext(), ImageLoaderService.class)
					.displayImage(mImagesUrl + path, vChannelImage);

			if (!UIUtils.isTabletAndHasHoneycomb(getContext())) {
				vChannnelNameUnderLogo.setVisibility(VISIBLE);
				vChannnelNameUnderLogo.setText(mChannelName);
			}

			mNoImageUrl = false;

		}
		else{
			// No path and not locked: the logo is hidden and the plain name view is shown in its
			// place.
			vChannelImage.setVisibility(GONE);
			vChannelName.setVisibility(VISIBLE);
			if (vChannnelNameUnderLogo != null)
				vChannnelNameUnderLogo.setVisibility(GONE);
			mNoImageUrl = true;
		}
	}

	public void setEven(boolean isEven) {
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && UIUtils.isTabletAndHasHoneycomb(getContext())) {
			if (isEven) {
				setBackgroundResource(R.drawable.nav_item_odd);
			} else {

				setBackgroundResource(R.drawable.nav_item_even);
			}
		}

	}; 

	public void updateUI() {
		vChannelName.setText(mChannelName);

		if (mCpInfoPanel != null) {
			if (msCurrentProgramInfo == null) {
				msCurrentProgramInfo = SL.get(getContext(), DbService.class).getCurrentlyPlayingPrograms();
			}
			if (mCpName != null) {
				// A channel with no entry in the map hides the panel, which also clears the map
				// and lengthens the interval.
				Map<String, Object> p = msCurrentProgramInfo.get(mChannelKey);
				if (p == null) {
					hideProgramInfoPanel();
				} else {
					mCurrentUpdateInterval = 20000;
					mCpInfoPanel.setVisibility(VISIBLE);

					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						vChannnelNameNoEpg.setVisibility(GONE);
						vChannnelNameUnderLogo.setText(mChannelName);
						if(!mNoImageUrl)
							vChannnelNameUnderLogo.setVisibility(VISIBLE);
					}
					setClickable(true);
					long currentTime = System.currentTimeMillis();
					// Timestamps are stored as Integer seconds and scaled to milliseconds.
					long startTime = (Integer) p.get(ProgramColumns.startTimestamp.toString()) * 1000L;
					long endTime = (Integer) p.get(ProgramColumns.endTimestamp.toString()) * 1000L;
					// The shown program has ended, so the map is stale: clearing it makes the
					// recursive call reload from DbService, and the early return skips this pass's
					// scheduling.
					if (currentTime > endTime) {
						msCurrentProgramInfo = null;
						updateUI();
						return;
					}
					mEpgId = (Integer) p.get(ProgramColumns.epgId.toString());
					// Example: start 1000000 ms, end 1360000 ms, now 1090000 ms gives 100 * 90000
					// / 360000 = 25.
					mCpProgress.setProgress((int) (100 * (currentTime - startTime) / (endTime - startTime)));
					mCpName.setText((String)p.get(ProgramColumns.name.toString()));

					mCpStartTime.setText(getTime(startTime));
					mCpEndTime.setText(getTime(endTime));

					Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(mChannelKey);
					// Channels whose live TV isn't playable get their program name in a separate
					// color.
					if (channelInfo != null && !channelInfo.liveTvPlayable) {
						mCpName.setTextColor(getResources().getColor(R.color.detail_live_tv_not_playable));
					}
				}
			}

			mLastUpdate = SystemClock.elapsedRealtime();
			// The delay adds up to 2000 ms of random time, spreading the refreshes of many rows
			// apart.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mIsAttached && SystemClock.elapsedRealtime() - mLastUpdate > mCurrentUpdateInterval) {
						updateUI();
					}
				}
			}, mCurrentUpdateInterval + (int) (Math.random() * 2000)); // randommize
																		// prenuti
																		// o 2
																		// sec
		}
	}

	public void hideProgramInfoPanel() {
		// Clearing the shared map makes the next updateUI of any header reload it.
		msCurrentProgramInfo = null;

		if (mCpInfoPanel != null) {
			mCpInfoPanel.setVisibility(GONE);
		}
		mCurrentUpdateInterval = 400000;
		
		// Only tablets rearrange the name views here: a locked channel shows the lock and its
		// name, otherwise the name moves into the no-EPG view and the regular name is blanked.
		if (UIUtils.isTabletAndHasHoneycomb(getContext())) {
			if (channelHidden) {
				vChannelLocked.setVisibility(VISIBLE);
				if(vChannnelNameUnderLogo != null){
					vChannnelNameUnderLogo.setText(mChannelName);
					vChannnelNameUnderLogo.setVisibility(VISIBLE);
				}else if(vChannelName != null){
					vChannelName.setText(mChannelName);
					vChannelName.setVisibility(VISIBLE);
				}
					
			}else{
				if (vChannnelNameNoEpg != null) {
					vChannelName.setText("");
					vChannnelNameNoEpg.setText(mChannelName);
					vChannnelNameNoEpg.setVisibility(VISIBLE);
				}

				if (vChannnelNameUnderLogo != null) {
					vChannnelNameUnderLogo.setVisibility(GONE);
				}
				
				
			}
		}

	};
	
	public Integer getEpgId() {
		return mEpgId;
	}

	public String getChannelKey() {
		return mChannelKey;
	}

	public int getCurrentlyPlayingProgram() {
		// Unlike updateUI this always reloads the shared map; it stores the epg id and returns 0
		// when the channel has no current program.
		msCurrentProgramInfo = SL.get(getContext(), DbService.class).getCurrentlyPlayingPrograms();

		Map<String, Object> p = msCurrentProgramInfo.get(mChannelKey);

		int programId = 0;
		if (p != null) {
			mEpgId = (Integer) p.get(ProgramColumns.epgId.toString());
			programId = mEpgId;
		}
		return programId;
	}

	private String getTime(long unixTime) {
		// unixTime is in milliseconds, as Time.set expects.
		Time t = new Time();
		t.set(unixTime);
		return DateTimeUtil.formatTime(t);
	}

	public void setChannelHidden(boolean channelHidden){
		this.channelHidden = channelHidden;
	}
	
	public boolean getChannelHidden(){
		return channelHidden;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mIsAttached = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		mIsAttached = true;
		super.onAttachedToWindow();
	}

}
