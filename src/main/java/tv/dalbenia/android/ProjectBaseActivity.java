/*
 * Base for the app's activities that ties each screen to a process-wide message bus, a bound
 * update service and shared settings. onCreate registers this activity with GlobalHandlerService
 * for a fixed set of message ids and onDestroy removes the same set. handleMessage then drives
 * progress indicators, blocking error dialogs, offline title marking, content refresh,
 * parental-lock updates and logout. onStart binds the update service, and once it is available
 * loadConfigIfNecessary reloads configuration and channels; ws_update messages later dismiss the
 * loading dialog and set the static loaded flag. Parental auto-lock compares the stored last-use
 * timestamp, stamped on stop and on each fragment replace, with the configured timeout.
 */
package tv.dalbenia.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.FileUtil;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.fragments.ChannelsGroupsFragment;
import tv.dalbenia.android.fragments.DevicesFragment;
import tv.dalbenia.android.fragments.ParentalLockFragment;
import tv.dalbenia.android.fragments.RemoteChannelsFragment;
import tv.dalbenia.android.fragments.UserSettingsFragment;
import tv.dalbenia.android.fragments.dialog.AboutFragmentDialog;
import tv.dalbenia.android.fragments.dialog.LoadConfigFailedDialog;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.services.UpdateServiceConnection;
import tv.dalbenia.android.services.UpdateServiceConnector;

/**
 * Implements the dialog and service callbacks itself, so every dialog shown from here reports back
 * to this activity; the detail-pane methods throw by default and are meant to be overridden by
 * subclasses that have a detail pane.
 */
public abstract class ProjectBaseActivity extends BaseSinglePaneActivity implements Handler.Callback,
		LoadConfigFailedDialog.LoadConfigFailedDialogCallback, MessageFragmentDialog.MessageFragmentDialogCallback, PasswordDialog.PasswordDialogCallback, UpdateServiceConnector {

	/**
	 * Shared by every activity instance in the process. It is set when a config update finishes
	 * and cleared on update failure, logout, pairing requests and forbidden or country dialog
	 * cancel. While false, loadConfigIfNecessary reloads regardless of the last-use time, and
	 * pin_locked messages are ignored.
	 */
	protected static boolean sLoadedAfterStart = false;

    /**
     * Blocking loading dialog for the first config load; it is non-null only while shown, which
     * also keeps loadConfigIfNecessary from opening a second one.
     */
    private ProgressDialog vProgressDialog;

    /**
     * Set when the forbidden or the devices-not-enabled dialog is shown; both share it, so only
     * one of them appears. It is saved across recreation, and once the window regains focus it
     * causes finish.
     */
    private boolean mForbiddenStateActive;

    /**
     * Blocks repeat country-not-permitted dialogs; saved across recreation and, on the next focus
     * gain, finishes the activity.
     */
    private boolean mCountryNotPermittedStateActive;

    /**
     * Blocks repeat timeshift-limit dialogs until that dialog is cancelled or the window regains
     * focus.
     */
    private boolean mTimeshiftLimitExceeded;

    /**
     * Menu from the last onCreateOptionsMenu, kept so handleMessage can update items later; null
     * until the menu has been created.
     */
    protected Menu mMenu;

	/**
	 * Bound in onStart and unbound in onStop; this activity is the connector, so availability is
	 * reported through onUpdateServiceAvailable.
	 */
	private final UpdateServiceConnection mUpdateServiceConnection = new UpdateServiceConnection(this);

	/**
	 * return true if the configuration has already been loaded since start
	 */
	public static boolean isLoadedAfterStart() {
		return sLoadedAfterStart;
	}


    /**
     * Kept per instance and not saved, so the incompatible-version dialog shows at most once for
     * this instance; a recreated activity can show it again.
     */
    private boolean isUncomplatibleVersionShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.v("ProjectBaseActivity.onCreate()");
        // Window features have to be requested before content is set, so this comes before
        // super.onCreate; the bar is then hidden until a handler_progress_start message arrives.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminate(true);

        super.onCreate(savedInstanceState);

        printDebugInfo();

        setProgressBarIndeterminateVisibility(false);
        setSupportProgressBarIndeterminateVisibility(false);

        // Keys match those written in onSaveInstanceState; restoring the flags keeps a recreated
        // activity from opening the same blocking dialog a second time.
        if ( savedInstanceState != null ) {
            mForbiddenStateActive = savedInstanceState.getBoolean( "forbiddenStateActive" );
            mCountryNotPermittedStateActive = savedInstanceState.getBoolean( "mCountryNotPrmittedStateActive" );
            mTimeshiftLimitExceeded = savedInstanceState.getBoolean( "mTimeshiftLimitExceeded" );
        }

        // Every id added here is removed again in onDestroy; ids with no branch in handleMessage
        // still reach it and get a true result.
        GlobalHandlerService gh = SL.get( getApplicationContext(), GlobalHandlerService.class );
        gh.addListener( R.id.handler_progress_start, this);
        gh.addListener( R.id.handler_progress_stop, this);
        gh.addListener( R.id.message_forbidden, this);
        gh.addListener( R.id.message_spare_2, this);
        gh.addListener( R.id.message_country_not_permitted, this);
        gh.addListener( R.id.message_application_incompatible_version, this);
        gh.addListener( R.id.handler_connection_changed, this);
        gh.addListener( R.id.message_subscription_timeshift_limit, this);
        gh.addListener( R.id.app_message_ws_update_failed, this);
        gh.addListener( R.id.app_message_ws_update_inited, this);
        gh.addListener( R.id.message_auto_lock_check, this);
        gh.addListener( R.id.handler_connection_lost, this);
        gh.addListener( R.id.message_refresh_content, this);
        gh.addListener( R.id.ACTION_ASK_FOR_DEVICE_PAIRING, this);
        gh.addListener( R.id.message_username_stored, this);
        gh.addListener( R.id.message_spare_1, this);
        gh.addListener( R.id.message_pin_locked, this);
        gh.addListener( R.id.message_locked_refresh, this);
        gh.addListener( R.id.handler_connection_back, this);
        gh.addListener( R.id.message_devices_not_enabled, this);
        gh.addListener( R.id.app_message_update_favorite_channels_list, this);
    }
    
    @Override
    protected void onDestroy() {
        DebugLog.v("ProjectBaseActivity.onDestroy()");
        // Unregisters the same ids that onCreate registered, one removeListener per addListener.
        GlobalHandlerService gh = SL.get( getApplicationContext(), GlobalHandlerService.class );
        gh.removeListener( R.id.handler_progress_start, this);
        gh.removeListener( R.id.handler_progress_stop, this);
        gh.removeListener( R.id.message_forbidden, this);
        gh.removeListener( R.id.message_spare_2, this);
        gh.removeListener( R.id.message_country_not_permitted, this);
        gh.removeListener( R.id.message_application_incompatible_version, this);
        gh.removeListener( R.id.handler_connection_changed, this);
        gh.removeListener( R.id.message_subscription_timeshift_limit, this);
        gh.removeListener( R.id.app_message_ws_update_failed, this);
        gh.removeListener( R.id.app_message_ws_update_inited, this);
        gh.removeListener( R.id.message_auto_lock_check, this);
        gh.removeListener( R.id.handler_connection_lost, this);
        gh.removeListener( R.id.message_refresh_content, this);
        gh.removeListener( R.id.app_message_update_favorite_channels_list, this);
        gh.removeListener( R.id.ACTION_ASK_FOR_DEVICE_PAIRING, this);
        gh.removeListener( R.id.message_username_stored, this);
        gh.removeListener( R.id.message_spare_1, this);
        gh.removeListener( R.id.message_pin_locked, this);
        gh.removeListener( R.id.message_locked_refresh, this);
        gh.removeListener( R.id.handler_connection_back, this);
        gh.removeListener( R.id.message_devices_not_enabled, this);

        super.onDestroy();
    }
    
    /**
     * Logs the density and the screen-size bucket; the masked screenLayout holds a single bucket,
     * so at most one of the four size lines is printed.
     */
    private void printDebugInfo() {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	DebugLog.i("Device density: " + displaymetrics.densityDpi);
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
    		DebugLog.i("Device size is: LARGE");
    	}
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
    		DebugLog.i("Device size is: XLARGE");
    	}
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
    		DebugLog.i("Device size is: NORMAL");
    	}
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
    		DebugLog.i("Device size is: SMALL");
    	}
    	DebugLog.i("Device is tablet: " + UIUtils.isTabletAndHasHoneycomb(this));
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Inflates the shared actions, then applies lock and user state before keeping the menu
        // for later updates from handleMessage.
        getSupportMenuInflater().inflate(R.menu.main_activity_actions, menu);
        onCreateCommonOptionsMenu(menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles two menu layouts. With a username action view, it fills in the stored name and makes
     * the view visible. Otherwise a logout item gets the name appended to its title, e.g. name
     * user1 gives the logout text followed by " (user1)". A null menu does nothing.
     */
    private void addUsernameItem( com.actionbarsherlock.view.Menu menu ) {
        if ( menu != null ) {
            if (menu.findItem(R.id.menu_default_username) != null) {
                MenuItem i = menu.findItem(R.id.menu_default_username);
                TextView userNameView = (TextView)i.getActionView().findViewById(R.id.menu_user_name);
                userNameView.setText(SL.get(getApplicationContext(), AppSettingsService.class).getUserName());
                ((LinearLayout)i.getActionView().findViewById(R.id.username_view)).setVisibility(View.VISIBLE);
            } else if (menu.findItem(R.id.menu_account_logout) != null) {
                MenuItem ii = menu.findItem(R.id.menu_account_logout);
                ii.setTitle(getApplicationContext().getResources().getString(R.string.menu_account_logout)+" ("+SL.get(getApplicationContext(), AppSettingsService.class).getUserName()+")");
            }
        }
    }

    protected void onCreateCommonOptionsMenu(Menu menu) {
		// Every menu passed here has to contain the parental-lock item; its icon and title follow
		// the current lock state.
		MenuItem parentLock = menu.findItem(R.id.menu_parental_lock);
		AppSettingsService s = SL.get(this, AppSettingsService.class);
		parentLock.setIcon(s.isParentalLockLocked() ? R.drawable.lock : R.drawable.unlock);
		parentLock.setTitle(s.isParentalLockLocked() ? R.string.parental_lock : R.string.parental_unlock);
        // The username is shown only for a stored, non-new user; the literal string "null" is
        // treated like an empty name.
        if ( !s.isNewUsername() && !TextUtils.isEmpty(s.getUserName()) && !s.getUserName().equals("null") ) {
            addUsernameItem( menu );
        }
        if (menu.findItem(R.id.menu_stb_remote) != null) {
            MenuItem remoteControl = menu.findItem(R.id.menu_stb_remote);
            // Remote control is offered only when the subscription has at least one StbAccount; a
            // null list and an empty list both hide it.
            List<StbAccount> STBs = SL.get( getApplicationContext(), ServerApiService.class).getAllSubscriptionStbAccounts();
            if ( STBs == null || STBs.isEmpty() ) {
                remoteControl.setVisible(false);
            } else {
                remoteControl.setVisible(true);
            }
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only logout returns early. Every other branch falls through to super after acting, and
        // the ids are tested one after another rather than with else.
        if (R.id.menu_account_logout == item.getItemId()) {
            FlurryHelper.logEvent( "settings-logout-tapped" );
            sLoadedAfterStart = false;
            // A PhoneDetailActivity finishes first, so its own handleMessage sees isFinishing and
            // skips the pairing message. Other registered activities receive it, finish and run
            // logout with msg.obj, which is null here.
            if (this instanceof PhoneDetailActivity) {
                ((PhoneDetailActivity) this).finish();
                Message msg = new Message();
                msg.what = R.id.ACTION_ASK_FOR_DEVICE_PAIRING;
                msg.arg1 = 1;
                SL.get(getApplicationContext(), GlobalHandlerService.class).sendMessage(msg);
            } else {
                // finish comes before logout; the background task still runs and starts
                // LoginActivity from this finishing activity.
                finish();
                logout();
            }
            return true;
        }
        if (R.id.menu_stb_remote == item.getItemId() ) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("type", "byButton");
            FlurryHelper.logEvent( "remote-opened", flurryParams );
            startActivity(new Intent(this, RemoteControlActivity.class));
        }

        // The about dialog is not opened while the activity is finishing.
        if (R.id.help_about == item.getItemId() && !isFinishing()) {
            AboutFragmentDialog.show(getSupportFragmentManager());
        }
        if (R.id.menu_parental_config == item.getItemId()) {
            FlurryHelper.logEvent( "settings-parental-tapped" );
            // The base closeDetailFragment throws UnsupportedOperationException, so this branch
            // needs a subclass that overrides it.
            closeDetailFragment(null);
            openFragmentInNewActivityOnPhone(ParentalLockFragment.class, null);
            if (this instanceof MainActivity) {
                ((MainActivity)this).unselectAllTabs();
            }
        }
        if (R.id.menu_parental_lock == item.getItemId()) {
			performLockUnlockOperation();
            if (this instanceof MainActivity) {
                ((MainActivity)this).closeDetailFragment(null);
            }
		}
        if (R.id.menu_channels == item.getItemId()) {
            FlurryHelper.logEvent( "settings-channels-tapped" );
            // Clears the back stack before opening, so the settings screen starts from the root.
            clearFragmentsBackStack();
            openFragmentInNewActivityOnPhone(ChannelsGroupsFragment.class, null);
            if (this instanceof MainActivity) {
                ((MainActivity)this).unselectAllTabs();
            }
        }
        if (R.id.menu_devices == item.getItemId()) {
            FlurryHelper.logEvent( "settings-devices-tapped" );
            clearFragmentsBackStack();
            openFragmentInNewActivityOnPhone(DevicesFragment.class, null);
            if (this instanceof MainActivity) {
                ((MainActivity)this).unselectAllTabs();
            }
        }
        if (R.id.menu_user_settings == item.getItemId()) {
            FlurryHelper.logEvent( "settings-user-tapped" );
            clearFragmentsBackStack();
            openFragmentInNewActivityOnPhone(UserSettingsFragment.class, null);
            if (this instanceof MainActivity) {
                ((MainActivity)this).unselectAllTabs();
            }
        }

        // Home (up) goes back one fragment and then still reaches super.
        if (item.getItemId() == android.R.id.home) {
            goToBackFragment();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs teardown off the main thread. If no update service is bound, nothing is cleared and
     * LoginActivity is not started. Otherwise the lock is set and the service is stopped. The
     * cache and files directories are deleted, the Application is reset and the webview cookie
     * databases are removed. LoginActivity then opens with the optional pairing_pin extra, which
     * is null from the menu logout.
     */
    private void logout(String pairingPin) {
    	new AsyncTask<Void, Void, Boolean>() {
    		@Override
    		protected Boolean doInBackground(Void... params) {
    			boolean relogin = true;
    			if (getService() == null) {
    				relogin = false;
    			} else {
                    AppSettingsService s = SL.get(getApplicationContext(), AppSettingsService.class);
                    // Leaves parental control locked once the session is torn down.
                    s.setParentLockStatus(true, false);
    				getService().stopAll();
    				getService().stopSelf();
    				try {
    					Thread.sleep(1000); //timeout for async actions
    				} catch (InterruptedException e) {
    				}
    				
    				// Deletes the internal cache and files directories of the app as a whole.
    				FileUtil.delete(getCacheDir());
    				FileUtil.delete(getFilesDir());
    				
    				((Application)getApplication()).reset();
    				
					// Clear all the cookies
    				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    					deleteDatabase("webviewCookiesChromium.db");
    					deleteDatabase("webviewCookiesChromiumPrivate.db");
    			    }
    				
    				try {
    					// A further short pause before onPostExecute starts the login screen.
    					Thread.sleep(300);
    				} catch (InterruptedException e) {
    				}
    			}
    			return relogin;
    		}
    		
    		@Override
    		protected void onPostExecute(Boolean relogin) {
    			if (relogin) {
	    			Intent i = new Intent(ProjectBaseActivity.this, LoginActivity.class);
	    			// CLEAR_TOP removes activities above an existing LoginActivity in the task.
	    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			i.putExtra("pairing_pin", pairingPin);
	    			startActivity(i);
    			}
    		}
    		
    	}.execute();
    }

    private void logout() {
        logout( null );
    }

	public void performLockUnlockOperation() {
		// Request code 0 is for callers that do not need to tell password dialogs apart.
		performLockUnlockOperation(0);
	}

	/**
	 * When locked, it refreshes the stored PIN hash if the service is bound and asks for the PIN;
	 * the dialog then calls onPasswordAuthorize with requestCode. When unlocked, the toggle locks
	 * at once with no PIN.
	 */
	public void performLockUnlockOperation(int requestCode) {
        AppSettingsService s = SL.get(this, AppSettingsService.class);
        if (s.isParentalLockLocked()) {
			UpdateService service = getService();
			if (service != null) {
				service.updateParentalPinHash();
			}
            PasswordDialog f = PasswordDialog.show(getSupportFragmentManager(), requestCode);
			f.setCallBack(this);
		} else {
			s.setParentLockStatus(!s.isParentalLockLocked());
		}
	}

    /**
     * Always asks for the PIN, whatever the current lock state, after refreshing the hash when the
     * service is bound.
     */
    public void performUnlockOperation() {
        UpdateService service = getService();
        if (service != null) {
            service.updateParentalPinHash();
        }
        PasswordDialog f = PasswordDialog.show(getSupportFragmentManager());
        f.setCallBack(this);
    }

    /**
     * Cancelling leaves the lock state unchanged.
     */
    @Override
	public void onPasswordCancel(int requestCode) {
	}

	@Override
	public boolean onPasswordAuthorize( String passwordForVerification, int requestCode ) {
		AppSettingsService s = SL.get(this, AppSettingsService.class);
        boolean rv = s.verifyParentalPin( passwordForVerification );
		if (rv) {
            s.setParentLockStatus(false);
		}
        return rv;
	}

    @Override
    protected Fragment onCreatePane() {
        return null;
    }

	@Override
	public void onUpdateServiceAvailable() {
		DebugLog.v("ProjectBaseActivity.onUpdateServiceAvailable()");
		SL.get(this, GlobalHandlerService.class).sendEmptyMessage(R.id.message_update_service_bound);
		loadConfigIfNecessary();
	}
	
	/**
	 * Synchronized on this activity and called from service binding, dialog retry and
	 * connection_back. It reloads when over five minutes have passed since the stored last use or
	 * nothing has loaded since start. Last use 6 min ago gives 360000 > 300000 ms, so it reloads;
	 * 2 min ago with the flag set does nothing. Without a bound service nothing happens.
	 */
	private synchronized void loadConfigIfNecessary() {
        AppSettingsService config = SL.get( this, AppSettingsService.class);
        long lastUsedTimestamp = config.getLastAppUseTimestamp();
        if ( System.currentTimeMillis() - lastUsedTimestamp > DateUtils.MINUTE_IN_MILLIS * 5 || !sLoadedAfterStart ) {
            final UpdateService service = getService();
            if( service != null ){
                // The blocking dialog appears only before the first config, while no ISP is
                // stored, so later refreshes show nothing; a failure to show is logged, not
                // thrown.
                if( config.getISP() == null && vProgressDialog == null && !isFinishing() ) {
                    try {
                        vProgressDialog = ProgressDialog.show(this, "", getString(R.string.initial_loading));
                        vProgressDialog.setCancelable(false);
                    } catch (Exception ex) {
                        DebugLog.wtf("ProjectBaseActivity.loadConfigIfNecessary() - open progress dialog failed",ex);
                    }
                }
                // getIdentifier returns 0 for a missing resource, so each id tells whether that
                // url is defined in the app's resources.
                int config_https_url = getApplicationContext().getResources().getIdentifier("config_dalbenia_api_url", "string", R.class.getPackage().getName());
                int config_http_url = getApplicationContext().getResources().getIdentifier("config_dalbenia_images_url", "string", R.class.getPackage().getName());

                //use the static platform urls when both are defined in resources, otherwise resolve the platform url
                if ( config_http_url == 0 || config_https_url == 0 ) {
                    service.updatePlatformUrl();
                } else {
                    service.updateStaticPlatformUrl();
                }

                service.updateConfigAndChannels();
                service.scheduleReminders(null,null);
            }
        }
    }

    public UpdateService getService() {
		return mUpdateServiceConnection.getService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Enables the connectivity receiver and binds the service, whose availability callback
		// loads config, then checks auto-lock against the last-use time stamped in onStop.
		DebugLog.v("BaseActivity.onStart()");
        ConnectivityChangeReceiver.enable( this, true );
        mUpdateServiceConnection.bind(this);
		checkAutoLock();
	}
	
	@Override
	protected void onPause() {
        // The receiver is disabled while paused and re-enabled in onResume and onStart.
        ConnectivityChangeReceiver.enable( this, false );
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.v("BaseActivity.onStop()");
		// Unbinding pairs with the bind in onStart; the timestamp written here is what
		// checkAutoLock and loadConfigIfNecessary compare with on return.
		mUpdateServiceConnection.unbind(this);
        SL.get(getApplicationContext(), AppSettingsService.class).setLastAppUseTimestamp();
	}

    // return true if message was processed
    @Override
    public boolean handleMessage(Message msg) {
        // A finishing activity returns false and does nothing; otherwise every message returns
        // true, including ids with no branch below.
        if (!isFinishing()) {
            if (msg.what == R.id.handler_progress_start) {
                setProgressBarIndeterminateVisibility(true);
                setSupportProgressBarIndeterminateVisibility(true);
            } else if (msg.what == R.id.handler_progress_stop) {
                setProgressBarIndeterminateVisibility(false);
                setSupportProgressBarIndeterminateVisibility(false);
            } else if (msg.what == R.id.message_forbidden) {
                // The flag is shared with devices_not_enabled, so whichever arrives first shows
                // its dialog and the other is dropped until the flag clears.
                if (!mForbiddenStateActive) {
                    DebugLog.d("ProjectBaseActivity.handleMessage(message_forbidden) - open message dialog");
                    mForbiddenStateActive = true;
                    MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(R.string.dialog_message_forbidden), null, R.id.message_forbidden);
                }
            } else if (msg.what == R.id.message_devices_not_enabled) {
                if (!mForbiddenStateActive) {
                    DebugLog.d("ProjectBaseActivity.handleMessage(message_devices_not_enabled) - open message dialog");
                    mForbiddenStateActive = true;
                    MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(R.string.dialog_message_devices_not_enabled), null, R.id.message_devices_not_enabled);
                }
            } else if (msg.what == R.id.message_country_not_permitted) {
                if (!mCountryNotPermittedStateActive) {
                    DebugLog.d("ProjectBaseActivity.handleMessage(message_country_not_permitted) - open message dialog");
                    mCountryNotPermittedStateActive = true;
                    MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(R.string.dialog_message_country_not_permitted), null, R.id.message_country_not_permitted);
                }
            } else if (msg.what == R.id.message_application_incompatible_version) {
                DebugLog.d("ProjectBaseActivity.handleMessage(message_application_incompatible_version) - open message dialog");
                if (!isUncomplatibleVersionShowed) {
                    MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(R.string.dialog_message_application_incompatible_version), null, R.id.message_application_incompatible_version);
                    isUncomplatibleVersionShowed = true;
                }
            } else if (msg.what == R.id.message_subscription_timeshift_limit) {
                if (!mTimeshiftLimitExceeded) {
                    DebugLog.d("ProjectBaseActivity.handleMessage(message_subscription_timeshift_limit) - open message dialog");
                    // The limit text from ServerApiService fills the dialog's format string.
                    String timeshiftLimitExceededValue = SL.get(getApplicationContext(), ServerApiService.class).getDateSubscriptionTimeshiftLimit();
                    MessageFragmentDialog.showMessage(getSupportFragmentManager(),
                            getString(R.string.dialog_message_subscription_timeshift_limit, timeshiftLimitExceededValue), null,
                            R.id.message_subscription_timeshift_limit);
                    mTimeshiftLimitExceeded = true;
                }
            } else if (msg.what == R.id.app_message_ws_update_failed) {
                DebugLog.w("Load configuration failed");
                // Failure clears the loaded flag so the next call reloads regardless of time. The
                // retry dialog appears only when no ISP config exists yet, that is, when a first
                // load failed.
                sLoadedAfterStart = false;
                if( vProgressDialog != null && !isFinishing() ) {
                    vProgressDialog.dismiss();
                    vProgressDialog = null;
                }
                AppSettingsService config = SL.get(this, AppSettingsService.class);
                if (config.getISP() == null) {
                    LoadConfigFailedDialog.showMessage(getSupportFragmentManager(), null, R.id.handler_connection_lost);
                }
                // Rebuilding the menu reapplies the lock icon, username and remote visibility.
                invalidateOptionsMenu();
            } else if (msg.what == R.id.app_message_ws_update_inited) {
                try {
                    // Marks config as loaded and closes the loading dialog if it is showing;
                    // errors from dismiss are swallowed.
                    sLoadedAfterStart = true;
                    if (vProgressDialog != null && vProgressDialog.isShowing()) {
                        vProgressDialog.dismiss();
                        vProgressDialog = null;
                    }
                } catch (Exception e) {
                }
                invalidateOptionsMenu();

            } else if (msg.what == R.id.message_auto_lock_check) {
                checkAutoLock();
            } else if (msg.what == R.id.app_message_update_favorite_channels_list) {
                refreshcontentFragment();
            } else if (msg.what == R.id.handler_connection_back) {
                // On reconnection it reloads if due and refreshes an IRefreshable fragment. On
                // tablets it strips everything from the first " (" on, e.g. "Channels (Offline)"
                // becomes "Channels". If there is still no connection, only a toast is shown.
                if (ConnectivityChangeReceiver.isConnectionAvailable(this)) {
                    loadConfigIfNecessary();
                    //refresh content fragment if implements IRefreshable interface
                    Fragment f = getCurrentFragment();
                    if (f != null && f instanceof IRefreshable) {
                        try {
                            ((IRefreshable)f).refresh();
                        } catch (Exception ex) {
                            DebugLog.wtf("Refresh after online event failed", ex);
                        }
                    }
                    if (UIUtils.isTabletAndHasHoneycomb(this) ) {
                        setTitle( getTitle().toString().replaceFirst(" \\(.*$", "") );
                    }
                } else {
                    Toast.makeText(this, R.string.offline_refresh_failed, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == R.id.handler_connection_lost) {
                // mark the title as offline on tablets
                if (UIUtils.isTabletAndHasHoneycomb(this)) {
                    // The offline marker is appended only once; the contains check keeps repeated
                    // connection_lost messages from stacking it.
                    String offline = getString(R.string.offline);
                    if (!getTitle().toString().contains(offline)) {
                        setTitle(getTitle() + " (" + offline + ")");
                    }
                }
                Fragment f = getCurrentFragment();
                if (f != null && f instanceof IRefreshable) {
                    try {
                        ((IRefreshable)f).onOffline();
                    } catch (Exception ex) {
                        DebugLog.wtf("Refresh after online event failed", ex);
                    }
                }
            } else if (msg.what == R.id.message_locked_refresh) {
                // Acts only when locked: it refreshes content and closes any open detail.
                // Activities without a detail pane throw UnsupportedOperationException, which is
                // ignored.
                AppSettingsService settings = SL.get(getApplicationContext(), AppSettingsService.class);
                if (settings.isParentalLockLocked()) {
                    refreshcontentFragment();
                    try {
                        closeDetailFragment(null);
                    } catch (UnsupportedOperationException e) {
                    }
                }
            } else if (msg.what == R.id.message_refresh_content) {
                refreshcontentFragment();
            } else if (msg.what == R.id.ACTION_ASK_FOR_DEVICE_PAIRING) {
                // Pairing request: stops service work, finishes and runs logout with msg.obj as
                // the pairing pin, which has to be a String or null.
                sLoadedAfterStart = false;
                if (getService() != null) {
                    getService().stopAll();
                }
                finish();
                logout((String)msg.obj);
            } else if (msg.what == R.id.message_username_stored) {
                // mMenu may still be null here; addUsernameItem then does nothing.
                if ( !TextUtils.isEmpty(SL.get(getApplicationContext(), AppSettingsService.class).getUserName()) ) {
                    addUsernameItem( mMenu );
                }
            } else if (msg.what == R.id.message_pin_locked && sLoadedAfterStart) {
                AppSettingsService s = SL.get(this, AppSettingsService.class);
                if ( mMenu != null ) {
                    MenuItem parentLock = mMenu.findItem(R.id.menu_parental_lock);
                    parentLock.setIcon(s.isParentalLockLocked() ? R.drawable.lock : R.drawable.unlock);
                    parentLock.setTitle(s.isParentalLockLocked() ? R.string.parental_lock : R.string.parental_unlock);
                }
                refreshcontentFragment();
                scheduleAutoLockCheck();
                if (s.isParentalLockLocked()) {
                    try {
                        closeDetailFragment(null);
                    } catch (UnsupportedOperationException e) {
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
	public void onLoadConfigDialogCancel(int requestCode) {
		// Cancelling the config-failure dialog closes this activity.
		finish();
	}
	
	@Override
	public void onLoadConfigDialogRetry(int requestCode) {
		loadConfigIfNecessary();
	}

    @Override
    public void onMessageDialogCancel(int requestCode) {
        // The forbidden, devices-not-enabled and country dialogs all end the session with logout
        // and then finish, while a timeshift cancel only re-arms its dialog.
        if ( requestCode == R.id.message_forbidden || requestCode == R.id.message_devices_not_enabled ) {
            sLoadedAfterStart = false;
            logout();
            finish();
        }
        if ( requestCode == R.id.message_country_not_permitted ) {
            sLoadedAfterStart = false;
            logout();
            finish();
        }
        if ( requestCode == R.id.message_subscription_timeshift_limit ) {
            mTimeshiftLimitExceeded = false;
        }
        if ( requestCode == R.id.message_application_incompatible_version ) {
            // Opens the store listing, falls back to the second intent if no activity handles the
            // first, then finishes.
            try {
                startActivity(App.getOpenMarketIntent(this));
            } catch (ActivityNotFoundException e) {
                startActivity(App.getOpenPlayIntent(this));
            }
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back-key release is consumed when the current fragment closes an open detail;
        // otherwise it is dispatched as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && getCurrentFragment() instanceof ICloseableDetail && ( (ICloseableDetail)getCurrentFragment()).closeActivateDetail() ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Builds a MovieEntity carrying only id and type and forwards it; being final, subclasses
     * customise through the MovieEntity overload.
     */
    public final void openDetailFragment(int entityId, String type) {
        MovieEntity e = new MovieEntity();
        e.entityId = entityId;
        e.type = type;
        openDetailFragment(e);
    }

    public void openDetailFragment(Adapter adapter, int position, Integer sectionId) {
        // The default throws; activities with a detail pane override this and the two methods
        // below.
        throw new UnsupportedOperationException("Is not supported open detail from this activity");
    }

    public void openDetailFragment(MovieEntity e) {
        throw new UnsupportedOperationException("Is not supported open detail from this activity");
    }

    public boolean closeDetailFragment(Integer sectionId) {
        throw new UnsupportedOperationException("Is not supported close detail from this activity");
    }

    public void openFragmentInNewActivityOnPhone(Class<? extends Fragment> fragmentClass, Bundle bundle) {
        // On tablets with Honeycomb the fragment replaces content in this activity; elsewhere it
        // opens in PhoneDetailActivity with the same bundle.
        if (UIUtils.isTabletAndHasHoneycomb(this)) {
            replaceFragment(fragmentClass, bundle, true, false);
        } else {
            PhoneDetailActivity.callEntityDetail(this, fragmentClass, bundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys have to match those read in onCreate, including their exact spelling.
        outState.putBoolean("forbiddenStateActive", mForbiddenStateActive);
        outState.putBoolean("mCountryNotPrmittedStateActive", mCountryNotPermittedStateActive);
        outState.putBoolean("mTimeshiftLimitExceeded", mTimeshiftLimitExceeded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the receiver disabled in onPause and hides any progress left visible from
        // before.
        ConnectivityChangeReceiver.enable( this, true );

        setProgressBarIndeterminateVisibility(false);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On focus gain, for example after a blocking dialog closes, the forbidden or country flag
        // finishes the activity and clears itself; the timeshift flag is only cleared so its
        // dialog can appear again.
        if (!isFinishing() && hasFocus) {
            if (mForbiddenStateActive) {
                DebugLog.d("ProjectBaseActivity.onWindowFocusChanged() - finish app because of forbidden access");
                finish();
                mForbiddenStateActive = false;
            }
            if (mCountryNotPermittedStateActive) {
                DebugLog.d("ProjectBaseActivity.onWindowFocusChanged() - finish app because of country not permited");
                finish();
                mCountryNotPermittedStateActive = false;
            }
            if (mTimeshiftLimitExceeded) {
                mTimeshiftLimitExceeded = false;
            }
        }
    }

    @Override
    protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft, Fragment fragment) {
        // Each fragment replace counts as use: it stamps the time and restarts the auto-lock
        // countdown.
        super.onBeforeCommitReplaceFragment(fm, ft, fragment);
        SL.get(getApplicationContext(), AppSettingsService.class).setLastAppUseTimestamp();
        scheduleAutoLockCheck();
    }

    /**
     * Drops any pending check, then, if unlocked with a positive timeout, posts one for timeout
     * plus 1 s. E.g. 300000 ms posts at 301000, past the deadline that checkAutoLock tests with
     * <=.
     */
    void scheduleAutoLockCheck() {
        GlobalHandlerService gh = SL.get( getApplicationContext(), GlobalHandlerService.class );
        gh.removeMessages( R.id.message_auto_lock_check ) ;
        AppSettingsService s = SL.get( getApplicationContext(), AppSettingsService.class);
        if (!s.isParentalLockLocked()) {
            int autoLockInMs = s.getParentalAutoLockTimeInMs();
            if (autoLockInMs > 0) {
                gh.sendEmptyMessageDelayed( R.id.message_auto_lock_check, autoLockInMs + 1000 );
            }
        }
    }

    /**
     * Locks once last use plus the timeout is reached, otherwise checks again in 30 s. It needs an
     * unlocked state, a non-empty auto-lock setting and a positive timeout. E.g. timeout 600000 ms
     * with last use 9 min ago: 540000 < 600000, so it checks again in 30 s.
     */
    private void checkAutoLock() {
        AppSettingsService s = SL.get( getApplicationContext(), AppSettingsService.class);
        if (!s.isParentalLockLocked() && !TextUtils.isEmpty(s.getParentalAutoLock())) {
            int autoLockInMs = s.getParentalAutoLockTimeInMs();
            if (autoLockInMs > 0) {
                DebugLog.v( "ProjectBaseActivity.checkAutoLock() - current: " + ( ( (System.currentTimeMillis() - (s.getLastAppUseTimestamp() + autoLockInMs )) / 1000 ) ) );
                if (s.getLastAppUseTimestamp() + autoLockInMs <= System.currentTimeMillis()) {
                    s.setParentLockStatus( true );
	            } else {
                    GlobalHandlerService gh = SL.get( getApplicationContext(), GlobalHandlerService.class );
                    gh.removeMessages( R.id.message_auto_lock_check );
	                gh.sendEmptyMessageDelayed( R.id.message_auto_lock_check, 1000 * 30 );
	            }
            }
        }
    }

    /**
     * Refreshes the current IRefreshable fragment and logs failures. If there is none and this is
     * a RemoteControlActivity, it refreshes the channel fragment found by tag instead.
     */
    private void refreshcontentFragment() {
        //refresh content fragment if implements IRefreshable interface
        Fragment f = getCurrentFragment();
        if (f != null && f instanceof IRefreshable) {
            DebugLog.d("ProjectBaseActivity", "refreshContentFragment, f:"+f.toString() );
            try {
                ((IRefreshable)f).refresh();
            } catch (Exception ex) {
                DebugLog.wtf("Refresh content fragment failed", ex);
            }
        } else if ( this instanceof RemoteControlActivity ) {
            //otherwise refresh the remote control's right fragment
            f = getSupportFragmentManager().findFragmentByTag( "RC_RIGHT_FRAGMENT" );
            if (f != null && f instanceof RemoteChannelsFragment) {
                ((RemoteChannelsFragment)f).refresh();
            }
        }
    }


    /**
     * Static, so the 5 s throttle in destroyLoaders applies across all activity instances.
     */
    private static long lastLoaderDestroyTimestamp = 0;
    @Override
    public void onTrimMemory(int level) {
        // Only the three RUNNING levels clear the image cache and run gc; any other level returns
        // at once.
        String _level = "";
        switch( level ) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                _level = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                _level = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                _level = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            default: return;
        }
        ImageLoaderService imageLoaderService = SL.get( this, ImageLoaderService.class );
        if (imageLoaderService != null) {
            imageLoaderService.clearCache();
        }

        System.gc();
        DebugLog.wtf("ProjectBaseActivity.onTrimMemory() - level:"+_level);
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        // Clears cached images and tears down loaders, subject to the throttle, before running gc.
        DebugLog.wtf("ProjectBaseActivity.onLowMemory()");
        ImageLoaderService imageLoaderService = SL.get( this, ImageLoaderService.class );
        if (imageLoaderService != null) {
            imageLoaderService.clearCache();
        }

        destroyLoaders();
        System.gc();
        super.onLowMemory();
    }

    private void destroyLoaders() {
        // Runs at most once per 5 s: after a destroy at time t, calls before t+5000 ms are
        // skipped. Ids with no active loader are passed as well.
        if (System.currentTimeMillis()-5000 >= lastLoaderDestroyTimestamp) {
            lastLoaderDestroyTimestamp = System.currentTimeMillis();
            DebugLog.d("Memory profiling: destroying loaders (" + Runtime.getRuntime().freeMemory() + " free memory)");
            getSupportLoaderManager().destroyLoader(R.id.loader_spare_5);
            getSupportLoaderManager().destroyLoader(R.id.loader_current_programs);
            getSupportLoaderManager().destroyLoader(R.id.loader_spare_1);
            getSupportLoaderManager().destroyLoader(R.id.channels_groups_loader);
            getSupportLoaderManager().destroyLoader(R.id.loader_spare_2);
            getSupportLoaderManager().destroyLoader(R.id.loader_favorite_channels_groups);
            getSupportLoaderManager().destroyLoader(R.id.loader_spare_3);
            getSupportLoaderManager().destroyLoader(R.id.loader_purchased_movies);
            getSupportLoaderManager().destroyLoader(R.id.loader_history_tab);
            getSupportLoaderManager().destroyLoader(R.id.loader_bookmark_list);
            getSupportLoaderManager().destroyLoader(R.id.loader_bookmark_tab);
            getSupportLoaderManager().destroyLoader(R.id.loader_recording_list);
            getSupportLoaderManager().destroyLoader(R.id.loader_spare_4);
            getSupportLoaderManager().destroyLoader(R.id.loader_refine_genres);
            DebugLog.d("Memory profiling: loaders destoryed (" + Runtime.getRuntime().freeMemory() + " free memory)");
        }
    }
}
