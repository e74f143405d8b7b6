/*
 * One program row of an EPG list: start time, name, optional description and a recorded icon. The
 * constructors load colors once into static fields, using one of two schemes picked by the
 * bFilteredEpg resource boolean. setTimeEnd runs the matching state method, which colors the row
 * as past, current or upcoming, picks its background and posts mUpdateStatus on the row's Handler
 * for just after the next start or end, so the flags, epg id and start time must be set before
 * setTimeEnd. Attaching reruns the state check and detaching cancels the pending one.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.fragments.TVFragment;
import tv.dalbenia.android.util.DateTimeUtil;

public class ProgramItem extends LinearLayout {

	private TextView vName;
	private TextView vDescription;
	private TextView vTimeStart;
	private ImageView vRecIcon;
	private long mEndTime;
	private boolean mIsActive;

	/**
	 * Shared by all rows; sTimeOld still zero is the not-yet-loaded test in both init methods.
	 */
	private static int sTimeOld;
	private static int sDescOld;
	private static int sNameOld;
	private static int sTimeNext;
	private static int sNameNext;
	private static int sTimeActive;
	private static int sNameActive;
	private static int sDesc;
	private boolean mIsStartOverEnabled;

	private static int sNamePlayable;
	private static int sNameUnplayable;
	private static int sNameActiveRecordable;
	private static int sNameNextRecordable;
	private static int sNameOldRecordable;

	private static int sTimeActual;

	private static int sNameActiveRecorded;
	private static int sNameOldRecorded;
	private static int sNameNextRecorded;

	/**
	 * Used to format the start time and later set to the next update time.
	 */
	private final Time time = new Time();

	private boolean mIsAttached;

	private long mStartTime;

	private boolean mIsRecorded;

	private boolean mIsPlayable;

	private boolean mIsLiveTvPlayable;

	private boolean mIsEven;

	/**
	 * Bound to the thread that built the row; carries the mUpdateStatus timer.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Positive values are real programs; negative values mark placeholder rows, with -1, -2, -3
	 * and -4 each handled differently below.
	 */
	private int mEpgId;

	private int mOrientation;

	public ProgramItem(Context context) {
		super(context);

		// Both init methods skip work once sTimeOld is non-zero, so whichever scheme runs first
		// fills the shared colors.
		if(newEpgScheme()){
			initColor(context);
		}
		else{
			initColorOldScheme(context);
		}

	}

	public ProgramItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(newEpgScheme()){
			initColor(context);
		}
		else{
			initColorOldScheme(context);
		}

	}

	public ProgramItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(newEpgScheme()){
			initColor(context);
		}
		else{
			initColorOldScheme(context);
		}

	}

	/**
	 * Nacte barvy jen jednou do statickych poli sdilenych vsemi itemy.
	 * 
	 * @param c
	 */
	private static void initColor(Context c) {
		if (sTimeOld == 0) {
			sTimeOld = c.getResources().getColor(R.color.time_old);
			sDescOld = c.getResources().getColor(R.color.desc_old);

			sNameUnplayable = c.getResources().getColor(R.color.program_live_tv_not_playable);
			sNamePlayable = c.getResources().getColor(R.color.program_live_tv_playable);
			sTimeActual = c.getResources().getColor(R.color.time_actual);

			sDesc = c.getResources().getColor(R.color.desc);

		}
	}

	private static void initColorOldScheme(final Context c) {
		if (sTimeOld == 0) {
			sTimeOld = c.getResources().getColor(R.color.time_old);
			sDescOld = c.getResources().getColor(R.color.desc_old);
			sNameOld = c.getResources().getColor(R.color.name_old);
			sTimeNext = c.getResources().getColor(R.color.time_next);
			sNameNext = c.getResources().getColor(R.color.name_next);
			sTimeActive = c.getResources().getColor(R.color.time_active);
			sNameActive = c.getResources().getColor(R.color.name_active);
			sDesc = c.getResources().getColor(R.color.desc);

			sNameOldRecordable = c.getResources().getColor(R.color.name_old_recordable);
			sNameNextRecordable = c.getResources().getColor(R.color.name_next_recordable);
			sNameActiveRecordable = c.getResources().getColor(R.color.name_active_recordable);

			sNameOldRecorded = c.getResources().getColor(R.color.name_old_recorded);
			sNameNextRecorded = c.getResources().getColor(R.color.name_next_recorded);
			sNameActiveRecorded = c.getResources().getColor(R.color.name_active_recorded);

		}
	}

	@Override
	protected void onFinishInflate() {
		vName = (TextView) findViewById(R.id.name_of_start_program);
		vDescription = (TextView) findViewById(R.id.name_of_start_program_desc);
		// Stays hidden until setDescription gets non-empty text.
		vDescription.setVisibility(GONE);
		vTimeStart = (TextView) findViewById(R.id.start_time);

		mOrientation = getContext().getResources().getConfiguration().orientation;
	}

	public void setTimeStart(long startInMs) {
		mStartTime = startInMs;
		// Milliseconds since the epoch.
		time.set(mStartTime);
		vTimeStart.setText(DateTimeUtil.formatTime(time));
	}

	public void setTimeEnd(long endInMs) {
		mEndTime = endInMs;
		// Setting the end time is what triggers the state check, so mStartTime and the other flags
		// must already be set.
		if(newEpgScheme()){
			updateState();
		}else{
			updateStateOldEpgScheme();
		}

	}

	private void updateState() {
		vRecIcon = (ImageView)findViewById(R.id.program_recorded);

		mIsActive = false;

		vRecIcon.setVisibility(View.GONE);


		final long c = System.currentTimeMillis();

		boolean isNotProgramDummy = false; 


		// Current means start <= now <= end with a non-negative epg id; past and upcoming programs
		// are colored alike.
		if (mEndTime >= c  && mStartTime <= c && mEpgId >= 0) {
			isNotProgramDummy = true;
		}

		if(isNotProgramDummy){
			vTimeStart.setTextColor(sTimeActual);
			vDescription.setTextColor(sDesc);
			mIsActive = true;
		}else{
			vTimeStart.setTextColor(sTimeOld);
			vDescription.setTextColor(sDescOld);

			mIsActive = false;
		}

		vRecIcon.setVisibility(mIsRecorded ? View.VISIBLE : View.GONE);

		// Name color order: current with live TV playable, then playable and not the -3
		// placeholder, else unplayable.
		if (mIsActive && mIsLiveTvPlayable) { // quick feature and really dirty hack
			vName.setTextColor(sNamePlayable);
		}
		else if (mIsPlayable && mEpgId != -3) {
			vName.setTextColor(sNamePlayable);
		} else {
			vName.setTextColor(sNameUnplayable);
		}
		//set background
		if (mEpgId > 0 || mEpgId == -4) {
			if(TVFragment.getLastPressedEpgId() != null && TVFragment.getLastPressedEpgId() == mEpgId){
					setBackgroundResource(R.drawable.nav_item_active);
					TVFragment.setLastPressedView(this);
			}
			else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && UIUtils.isTabletAndHasHoneycomb(getContext())) {
				if (mIsEven) {
					setBackgroundResource(mIsActive ? R.drawable.epg_item_active_even : R.drawable.epg_item_next_even);
				} else {
					setBackgroundResource(mIsActive ? R.drawable.epg_item_active : R.drawable.epg_item_next);
				}

			}else {
				setBackgroundResource(mIsActive ? R.drawable.epg_item_active_portrait : R.drawable.epg_item_next_portrait);
			}
		}

		// Example: with now 10:00 and a program from 10:30 to 11:00, the rerun is at 10:30 plus 3
		// ms, a current program reruns at its end plus 3 ms, and a past one gets none. The 3 ms
		// puts the rerun just past the boundary so the comparisons flip.
		long updateTime = 0L;
		if (c<mStartTime) {
			updateTime = mStartTime + 3;
		} else if (c<mEndTime) {
			updateTime = mEndTime + 3;
		}

		// Cancelling first keeps at most one pending update per row.
		mHandler.removeCallbacks(mUpdateStatus);
		if (updateTime > 0) {
			time.set(updateTime);
			mHandler.postDelayed(mUpdateStatus, updateTime - c);
		}
	}

	public Runnable mUpdateStatus = new Runnable() {
		@Override
		public void run() {
			// A detached item skips the rerun and schedules no further one until setTimeEnd runs
			// again or the item is attached again.
			if (mIsAttached) {
				if(newEpgScheme()){

					updateState();
				}else{
					updateStateOldEpgScheme();
				}
			}
		}
	};

	private void updateStateOldEpgScheme() {
		mIsActive = false;

		long c = System.currentTimeMillis();
		// The -3 placeholder only gets the old name color; no time colors, background or timer are
		// set for it.
		if(mEpgId == -3){
			vName.setTextColor(sNameOld);
		}else{
			if (mEndTime < c) { // old program
				vTimeStart.setTextColor(sTimeOld);
				vDescription.setTextColor(sDescOld);

				if (mIsRecorded) {
					vName.setTextColor(sNameOldRecorded);
				} else if (mIsPlayable) {
					vName.setTextColor(sNameOldRecordable);
				} else {
					vName.setTextColor(sNameOld);
				}

			} else if (mStartTime > c) { // next program
				vTimeStart.setTextColor(sTimeNext);
				vDescription.setTextColor(sDesc);

				if (mIsRecorded) {
					vName.setTextColor(sNameNextRecorded);
				} else if (mIsPlayable) {
					vName.setTextColor(sNameNextRecordable);
				} else {
					vName.setTextColor(sNameNext);
				}
			} else { // active program
				vTimeStart.setTextColor(sTimeActive);
				vDescription.setTextColor(sDesc);

				if (mIsRecorded) {
					vName.setTextColor(sNameActiveRecorded);
				} else if (mIsLiveTvPlayable && mIsStartOverEnabled) {
					vName.setTextColor(sNameActiveRecordable);
				} else if (mIsLiveTvPlayable) {
					vName.setTextColor(sNameActive);
				} else {
					vName.setTextColor(sNameNext);

				}

				mIsActive = true;
			}
			//set background
			if (mEpgId > 0) {
				if(TVFragment.getLastPressedEpgId() != null && TVFragment.getLastPressedEpgId() == mEpgId){
						setBackgroundResource(R.drawable.nav_item_active);
						TVFragment.setLastPressedView(this);
				}
				else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && UIUtils.isTabletAndHasHoneycomb(getContext())) {
					if (mIsEven) {
						setBackgroundResource(mIsActive ? R.drawable.epg_item_active_even : R.drawable.epg_item_next_even);
					} else {
						setBackgroundResource(mIsActive ? R.drawable.epg_item_active : R.drawable.epg_item_next);
					}

				}else {
					setBackgroundResource(mIsActive ? R.drawable.epg_item_active_portrait : R.drawable.epg_item_next_portrait);
				}
			}
			
			
			long updateTime = 0L;
			
			if (c<mStartTime) {
				updateTime = mStartTime + 3;
			} else if (c<mEndTime) {
				updateTime = mEndTime + 3;
			}

			mHandler.removeCallbacks(mUpdateStatus);
			if (updateTime > 0) {
				time.set(updateTime);
				mHandler.postDelayed(mUpdateStatus, updateTime - c);
			}
		}
	}

	public int getEpgId(){
		return mEpgId;
	}

	public void setName(String name) {
		vName.setText(name);
	}

	public void setDescription(String description) {
		if (TextUtils.isEmpty(description)) {
			vDescription.setVisibility(GONE);
		} else {
			vDescription.setText(description);
			vDescription.setVisibility(VISIBLE);
		}
	}

	public void setEven(boolean isEven) {
		mIsEven = isEven;
	}

	/**
	 * Only real programs show a start time; INVISIBLE keeps its space so rows stay aligned.
	 */
	public void setEpgId(int id) {
		mEpgId = id;

		if (id > 0) {
			vTimeStart.setVisibility(VISIBLE);
		} else {
			vTimeStart.setVisibility(INVISIBLE);
		}
		if(id==-3){
			setName("Program for this station is not avalaible");
			setBackgroundResource(R.drawable.nav_item_other_active);
		}

		if(id==-1) 
			setBackgroundResource(R.drawable.nav_item_other);
		if(id==-2)
			setBackgroundResource(R.drawable.nav_item_other_active);
		
	}
	public boolean newEpgScheme() {
		// Read from resources on every call.
		return  getResources().getBoolean(R.bool.bFilteredEpg);
	}

	public void setPlayable(boolean possibleToRecord) {
		mIsPlayable = possibleToRecord;
	}

	public void setLiveTvPlayable(boolean liveTvPlayable) {
		mIsLiveTvPlayable = liveTvPlayable;
	}

	public void setStartOverEnabled(boolean startOverEnabled) {
		mIsStartOverEnabled = startOverEnabled;
	}
	
	public void setRecorded(boolean recorded) {
		mIsRecorded = recorded;
	}

	@Override
	protected void onDetachedFromWindow() {
		mIsAttached = false;
		mHandler.removeCallbacks(mUpdateStatus);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		mIsAttached = true;
		super.onAttachedToWindow();
		// mEndTime 0 means setTimeEnd has not run yet; otherwise the state is checked again at
		// once because detaching cancelled the timer.
		if (mEndTime != 0) {
			mUpdateStatus.run();
		}
	}

}
