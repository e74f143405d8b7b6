package tv.dalbenia.android.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.fragments.ChannelsGroupEditFragment;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;

/**
 * View which represents Channel proxy item in list. Related to {@link DbService}
 */
public class ChannelView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private ImageView vChannelLogo;
    private TextView vChannelName;
    private CheckBox vBtnLock;
    private CheckBox vBtnAddToGroup;
    
    /**
     * The channel key is also stored as the checkbox tag, because onCheckedChanged reads the key
     * from the button, not from this field.
     */
    private String mChannelKey;
    
    /** 
     * internal change is  happening, so we must not perform any changes. 
     * checked state for some element may be changed due to view recycling
     */
    private boolean mInternalChangeInProgress;
	
	private static String mImageUrl;
	private static boolean staticVariablesInitialized = false;

    public ChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
    	if (!isInEditMode()) {
	        // lets find all views in view 
	        vChannelLogo = (ImageView)findViewById(R.id.channelImage);
	        vChannelName = (TextView)findViewById(R.id.channelName);
	        vBtnLock = (CheckBox)findViewById(R.id.btnLock);
	        vBtnAddToGroup = (CheckBox)findViewById(R.id.btnAddToGroup);
	        // Only the lock box reports to this class. The group box reports to the fragment set
	        // in setOnCheckedChangeListener.
	        vBtnLock.setOnCheckedChangeListener(this);
	        
	        // ----------- statics values loading -------------
	        // all instances of this class use the same value of variables below
			if (!staticVariablesInitialized)  {
				synchronized (MovieListEntityView.class) {
					if (!staticVariablesInitialized)  {
						ConfigService cfg = SL.get(getContext(), ConfigService.class);
						mImageUrl = cfg.getImagesUrl();
					}
				}
			}
    	}
    }
    
	/**
	 * The cursor must sit on a row. getColumnIndex returns -1 for a column the cursor lacks.
	 */
	public void setData(Cursor c) {
		int chKEy = c.getColumnIndex(ChannelColumns.channelKey.toString());
		int name = c.getColumnIndex(ChannelColumns.channelName.toString());
		int logo =c.getColumnIndex(ChannelColumns.logo.toString());
		int parentalControl = c.getColumnIndex(ChannelColumns.parentalControl.toString());
		
		mChannelKey = c.getString(chKEy);
		vChannelName.setText(c.getString(name));
		if (!c.isNull(logo) && !TextUtils.isEmpty(c.getString(logo))) {
			vChannelLogo.setVisibility(VISIBLE);
			ImageLoaderService imageLoaderService = SL.get(getContext(), ImageLoaderService.class);
			// Logo values from the database are relative and get the static base URL as a prefix.
			// setData(Channel) uses logoURL as it is.
			imageLoaderService.displayImage(mImageUrl + c.getString(logo), vChannelLogo);
		} else {
			// The placeholder replaces any logo left from a recycled row. INVISIBLE keeps the
			// logo's space, so names stay aligned.
			vChannelLogo.setImageResource(R.drawable.ic_nolo);
			vChannelLogo.setVisibility(INVISIBLE);
		}
		
		// checked state may need to be changed due to view recycling, so we must use internal change flag
		mInternalChangeInProgress = true;
		// Only the value 1 counts as locked, which matches the 1/0 written in onCheckedChanged.
		vBtnLock.setChecked(c.getInt(parentalControl) == 1);
		vBtnLock.setTag(mChannelKey);
		mInternalChangeInProgress = false;
	}

	/**
	 * Displays passed channel 
	 * @param channel to display
	 */
	public void setData(Channel channel) {
		mChannelKey = channel.channelKey;
		vChannelName.setText(channel.name);
		if (!TextUtils.isEmpty(channel.logoURL)) {
			vChannelLogo.setVisibility(VISIBLE);
			ImageLoaderService imageLoaderService = SL.get(getContext(), ImageLoaderService.class);
			imageLoaderService.displayImage(channel.logoURL, vChannelLogo);
		} else {
			vChannelLogo.setImageResource(R.drawable.ic_nolo);
			vChannelLogo.setVisibility(INVISIBLE);
		}
		
		// checked state may need to be changed due to view recycling, so we must use internal change flag
		mInternalChangeInProgress = true;
		vBtnLock.setChecked(channel.parentalControl);
		vBtnLock.setTag(mChannelKey);
		vBtnAddToGroup.setTag(mChannelKey);
		mInternalChangeInProgress = false;
	}

	public String getChannelKey() {
		return mChannelKey;
	}


	public void setChecked(boolean isChecked) {
		// checked state may need to be changed due to view recycling, so we must use internal change flag
		mInternalChangeInProgress = true;
		vBtnAddToGroup.setChecked(isChecked);
		mInternalChangeInProgress = false;
	}


	public boolean isChecked() {
		return vBtnAddToGroup.isChecked();
	}


	public void setOnCheckedChangeListener(ChannelsGroupEditFragment channelsGroupEditFragment) {
		vBtnAddToGroup.setOnCheckedChangeListener(channelsGroupEditFragment);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ignores checked changes made by setData and setChecked while the flag is set.
		if (!mInternalChangeInProgress) {
	    	// if parental lock is active, revert the change and start the lock/unlock operation, otherwise perform change
	    	AppSettingsService s = SL.get(getContext(), AppSettingsService.class);
	    	if (s.isParentalLockLocked()) {
	    		// CompoundButton does not call its listener again from inside a listener call, so
	    		// this revert neither re-enters this method nor touches the database.
	    		buttonView.setChecked(!isChecked);
	    		((ProjectBaseActivity)getContext()).performLockUnlockOperation();
			} else {
				// we will change the state in DB and notify channel list provider to reload data in views
				DbService db = SL.get(getContext(), DbService.class);
				ContentValues cv = new ContentValues();
				cv.put(ChannelColumns.parentalControl.toString(), isChecked ? 1 : 0);
				// The tag holds the key of the channel this row displays, set by setData.
				db.updateOrAddChannelItem(buttonView.getTag().toString(), cv);
				SL.get(getContext(), ChannelInfoService.class).preloadChannels();
				// Notifying the channels URI lets observers reload the data, so the rows show the
				// new lock state.
				getContext().getContentResolver().notifyChange(Contract.getUriChannels(getContext()), null);
			}
		}
	}

    
}
