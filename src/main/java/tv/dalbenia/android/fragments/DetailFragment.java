/*
 * Shows the full detail of one movie entity in a MovieDetail view and wires its play, rent,
 * trailer and prev/next controls. An entity arrives directly or as a position in a static adapter;
 * entities with a positive id are fetched in the background by the R.id.loader_entity_detail
 * loader, and onLoadFinished renders the result and starts list loaders (history, purchased,
 * recordings, bookmarks) whose results come back to onLoadGroupFinished to enrich the view.
 * Renting goes from a PIN dialog through onPasswordAuthorize to the update service; the outcome
 * returns as a global handler message handled by mPurchasedCallback, while a progress dialog is
 * closed through mHandler. Global refresh and close events arrive in handleMessage between
 * onAttach and onDetach.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseActivity;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.QuickAction;

import tv.dalbenia.android.R;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.NotFoundException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;
import tv.dalbenia.android.view.MovieDetail;
import tv.dalbenia.android.view.MovieListEntityView;

/**
 * Acts as its own callback for several channels: global handler events (refresh, close), the
 * single-entity detail loader, the prev/next buttons, the list loaders run through
 * ContentLoadersForMovies, the message dialog and the PIN dialog.
 */
public class DetailFragment extends SherlockFragment implements Handler.Callback,
        LoaderManager.LoaderCallbacks<MovieEntity>, View.OnClickListener,
        LoaderGroupCallback<List<MovieEntity>>,
        MessageFragmentDialog.MessageFragmentDialogCallback, PasswordDialog.PasswordDialogCallback {

    /**
     * Entity currently on display; saved under "entity", sent to the detail loader, and swapped
     * for a placeholder when the parental lock hides the loaded entity.
     */
    private MovieEntity mRequiredEntity = null;
    /**
     * Restored from saved state under "serviceType" and handed to the play actions in
     * onPasswordAuthorize when they have no service type of their own.
     */
    private String mRequiredServiceType;
    /**
     * Layout resource inflated in onCreateView; setLayout only takes effect if called before the
     * view is created.
     */
    private int usedLayout = 2130903074;
    private MovieDetail vMovieView;
    private TextView vEmptyText;
    private ImageButton vBtnPrev, vBtnNext;
    /**
     * Delivers purchase progress timeout messages to mProgressDialogCallback; created in onCreate,
     * so it is null before that.
     */
    private Handler mHandler;
    /**
     * Told after each shown entity; the loader argument is null when the entity was shown directly
     * without loading.
     */
    private Loader.OnLoadCompleteListener<MovieEntity> mOnLoadCompleteListener;
    /**
     * When false, the view hides its controls, play-button actions are not built and the recording
     * and bookmark loaders are not started.
     */
    private boolean mVisibleControls = true;
    /**
     * Written by the loader's background thread and shown in the empty-text view when a
     * non-channel load yields null; it keeps any earlier value if not overwritten.
     */
    private String mErrorMessage = null;
    /**
     * List loader callbacks; built with this fragment, so finished lists are reported to
     * onLoadGroupFinished.
     */
    private ContentLoadersForMovies mContentLoader;
    /**
     * Created only in initPlayButtonActions, so it stays null until controls have been set up at
     * least once.
     */
    private PlayButtonActions pba;

    // use position in adapter when clicked
    private int mPosition = -1;

    /**
     * Kept INVISIBLE until data for the current entity is ready, so a stale or half-filled detail
     * is not shown.
     */
    private ViewGroup vContentArea;

    /**
     * Static, so it is shared by every instance of this fragment and readable through getAdapter;
     * displayDetail clears it when the stored position no longer points at the shown entity.
     */
    private static Adapter sAdapter;
    /**
     * True after the view is inflated, false after state is saved; onResume re-displays only when
     * false, i.e. the fragment saved state but its view was not rebuilt.
     */
    private boolean mRestartInstantState = true;

    /**
     * Closes the purchase progress dialog when a timeout message arrives on mHandler.
     */
    private Handler.Callback mProgressDialogCallback;
    /**
     * Shown while a purchase request is pending; nulled once dismissed so a second close message
     * does nothing.
     */
    ProgressDialog progressDialog;

    /**
     * Built lazily on the first purchase authorization, registered for purchase result messages,
     * and unregistered in onDetach.
     */
    private Handler.Callback mPurchasedCallback;

    /**
     * Section given with the entity, -1 when none; section 9 keeps the static adapter when the
     * entity changes and ignores close messages in handleMessage.
     */
    private int mCurrentSection = -1;

    /**
     * Restores the entity, adapter position and service type so onViewCreated can show the same
     * entity again, then builds the progress-dialog handler and the list loader callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstantState) {
        super.onCreate(savedInstantState);
        if (savedInstantState != null) {
            mRequiredEntity = (MovieEntity) savedInstantState
                    .getSerializable("entity");
            mPosition = savedInstantState.getInt("position");
            mRequiredServiceType = savedInstantState.getString("serviceType");
        }

        // Handles only the timeout id and only while attached; the same id is also sent
        // immediately when a purchase result arrives, so both paths close the dialog.
        mProgressDialogCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // close the progress dialog
                if (isAdded() && msg.what == R.id.msg_purchase_progress_timeout) {
                    // Drops any still-pending delayed timeout so it cannot fire again after the
                    // result already closed the dialog.
                    mHandler.removeMessages(R.id.msg_purchase_progress_timeout);
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception ex) {
                    }
                }
                return false;
            }
        };

        // Constructed on the thread running onCreate, so its messages are handled on the main
        // thread where the dialog lives.
        mHandler = new Handler(mProgressDialogCallback);
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
    }

    /**
     * Must be called before onCreateView to change which layout is inflated.
     */
    public void setLayout(int resourceId) {
        usedLayout = resourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reset on every inflate so onResume does not display again; onViewCreated takes care of
        // loading for a new view.
        mRestartInstantState = true;
        return inflater.inflate(usedLayout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        // Refresh and close events reach handleMessage from now on; onDetach removes both
        // listeners.
        SL.get(activity, GlobalHandlerService.class)
                .addListener(R.id.event_refresh_all, this);
        SL.get(activity, GlobalHandlerService.class)
                .addListener(R.id.msg_close_detail_fragment, this);
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The remote-control menu item is hidden whenever it is present in this menu.
        MenuItem itemRemoteControl = menu.findItem(R.id.menu_stb_remote);
        if (itemRemoteControl != null) {
            itemRemoteControl.setVisible(false);
        }
    }

    /**
     * Re-displays the current entity only when state was saved without the view being recreated;
     * displayDetail then forces a fresh load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mRequiredEntity != null && !mRestartInstantState) {
            displayDetail(mRequiredEntity);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstantState) {
        super.onViewCreated(v, savedInstantState);

        // The fragment contributes an options menu only inside the phone detail activity.
        if (getActivity() instanceof PhoneDetailActivity) {
            setHasOptionsMenu(true);
        }

        vMovieView = (MovieDetail) v.findViewById(R.id.movie_detail);
        vEmptyText = (TextView) v.findViewById(R.id.detail_empty_text);
        // Empty text and content stay hidden until onLoadFinished or the direct-display path
        // decides what to show.
        vEmptyText.setVisibility(View.GONE);

        vContentArea = (ViewGroup) v.findViewById(R.id.detail_content_area);
        vContentArea.setVisibility(View.INVISIBLE);

        vBtnPrev = (ImageButton) vMovieView.findViewById(R.id.btn_prev);
        // Prev/next start hidden; updatePrevNextButtons reveals them once an entity is shown and a
        // static adapter is present.
        vBtnPrev.setVisibility(View.GONE);
        vBtnNext = (ImageButton) vMovieView.findViewById(R.id.btn_next);
        vBtnNext.setVisibility(View.GONE);

        vBtnPrev.setOnClickListener(this);
        vBtnNext.setOnClickListener(this);

        // Must run before play actions are built; setControlVisible therefore has to be called
        // before the view exists.
        if (!mVisibleControls) {
            vMovieView.hideControls();
        }

        // Entities with a positive id are fetched; the saved bundle is passed so that after
        // rotation the existing loader's result is reused instead of forcing a reload.
        if (mRequiredEntity != null) {
            if (mRequiredEntity.getId() > 0) {
                runLoader(savedInstantState);
            } else {
                // An entity without a positive id is shown as given, with the listener called
                // using a null loader because nothing was loaded.
                vMovieView.setData(mRequiredEntity);
                vContentArea.setVisibility(View.VISIBLE);
                initPlayButtonActions(mRequiredEntity);
                if (mOnLoadCompleteListener != null) {
                    mOnLoadCompleteListener
                            .onLoadComplete(null, mRequiredEntity);
                }
            }
        }
    }

    /**
     * Builds play-button actions for the given entity and attaches click handlers for play, rent
     * and trailer; does nothing when controls are hidden, leaving pba as it was.
     */
    private void initPlayButtonActions(final MovieEntity me) {
        if (mVisibleControls) {
            pba = new PlayButtonActions(getActivity());
            pba.initActions(me, mVisibleControls, getActivity(),
                    vMovieView.getPlayButtonView(), this);
            vMovieView
                    .setOnPlayButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View buttonView) {
                            // Reads the entity from the view at click time, so it reflects
                            // whatever was last set there rather than the entity this listener was
                            // built with.
                            final MovieEntity m = vMovieView.getData();

                            // VOD or OPVR without price can't be purchased
                            if ((m.isVod() || m.isOpvr())
                                    && m.price == null) {
                                if (m.isVod()) {
                                }
                                // A VOD or OPVR entity without a price shows a message instead of
                                // playing; the positive request code makes a cancel post a
                                // purchase message through onMessageDialogCancel.
                                MessageFragmentDialog.showMessage(getActivity()
                                        .getSupportFragmentManager(), getString(R.string.not_purchased_message), DetailFragment.this, R.string.not_purchased_message);
                                return;
                            }

                            // The button's tag holds a string resource id, play or rent, which
                            // picks the action; a tag that is not an Integer would make this cast
                            // throw.
                            if (R.string.play == ((Integer) buttonView
                                    .getTag()).intValue()) {
                                DebugLog.i("DetailFragment play video button clicked");
                                // Disabled against repeated taps; the popup path re-enables it on
                                // dismiss, while the direct-play path leaves it disabled.
                                buttonView.setEnabled(false);
                                // With at most one action that is playable on this device,
                                // playback starts at once instead of through the quick-action
                                // popup.
                                if (pba.getActionCount() <= 1
                                        && pba.isPlayableOnThisDevice()) {
                                    // directly, without dialog
                                    pba.playVideoOnThisDevice(m, null);
                                } else {
                                    pba.show(buttonView);
                                    pba.setOnDismissListener(new QuickAction.OnDismissListener() {

                                        @Override
                                        public void onDismiss() {
                                            buttonView.setEnabled(true);
                                        }
                                    });
                                }
                            }
                            // Rent opens the PIN dialog with request code 1, which
                            // onPasswordAuthorize treats as a purchase request.
                            if (R.string.rent == ((Integer) buttonView
                                    .getTag()).intValue()) {
                                DebugLog.i("DetailFragment buy video button clicked");
                                Bundle b = new Bundle();
                                b.putString("title",
                                        getString(R.string.purchase_pin_title));
                                // Automatic validation is off, so the entered PIN is handed to
                                // onPasswordAuthorize to send with the purchase.
                                b.putBoolean("autoValidation", false);
                                PasswordDialog.show(getActivity()
                                        .getSupportFragmentManager(),
                                        DetailFragment.this, 1, b);
                            }
                        }
                    });
            vMovieView
                    .setOnPlayTrailerButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DebugLog.i("DetailFragment play video trailer button clicked");
                            MovieEntity m = vMovieView.getData();
                            // The trailer uses the play actions built for the entity, with
                            // "VOD_TRAILER" passed in place of a service type.
                            pba.playVideoOnThisDevice(m, "VOD_TRAILER");
                        }
                    });
        }
    }

    /**
     * Records the section first, so the adapter-clearing rule and close messages use it, then
     * shows the entity.
     */
    public void displayDetail(MovieEntity entity, int section) {
        mCurrentSection = section;
        displayDetail(entity);
    }

    /**
     * Logs an analytics event with the entity type, prunes the static adapter, then either starts
     * a forced load or shows the entity directly.
     */
    public void displayDetail(MovieEntity entity) {
        mRequiredEntity = entity;

        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("type", entity.type);
        FlurryHelper.logEvent("detail-opened", flurryParams);

        // delete static vars in some cases
        if (mCurrentSection != 9) {
            // Clears the adapter when no position is set, or when the position is out of range or
            // holds another entity; e.g. position 3 with 3 items gives count 3 <= 3, so the
            // adapter is dropped and prev/next are later hidden.
            if ((mPosition == -1)
                    || ((sAdapter != null) && (mPosition > -1) && ((sAdapter
                            .getCount() <= mPosition) || (!sAdapter
                            .getItem(mPosition).equals(mRequiredEntity))))) {
                sAdapter = null;
                mPosition = -1;
            }
        }

        // Without an activity only the entity is stored; onViewCreated loads it once the view
        // exists.
        if (getActivity() != null) {
            if (mRequiredEntity.getId() > 0) {
                runLoader(null);
                // Content is hidden during the load only while the fragment is visible;
                // onLoadFinished shows it again.
                if (isVisible())
                    vContentArea.setVisibility(View.INVISIBLE);
            } else {
                // The direct path does here what onLoadFinished does for loaded entities: fill
                // view, build actions, notify listener, update prev/next.
                vMovieView.setData(mRequiredEntity);
                vContentArea.setVisibility(View.VISIBLE);
                initPlayButtonActions(mRequiredEntity);

                if (mOnLoadCompleteListener != null) {
                    mOnLoadCompleteListener
                            .onLoadComplete(null, mRequiredEntity);
                }

                updatePrevNextButtons();
            }
        }
    }

    /**
     * Same as the two-argument form, with the section recorded first.
     */
    public void displayDetail(Adapter adapter, int position, int section) {
        mCurrentSection = section;
        displayDetail(adapter, position);
    }

    public void displayDetail(Adapter adapter, int position) {
        // Stored statically so prev/next and getAdapter see it; the entity taken from this
        // position equals itself, so displayDetail keeps the adapter.
        sAdapter = adapter;
        mPosition = position;

        displayDetailFromAdapter();
    }

    /**
     * Shows the entity at mPosition in the static adapter; an out-of-range position leaves e null
     * and is only logged with the adapter count.
     */
    private void displayDetailFromAdapter() {
        if (sAdapter != null) {
            MovieEntity e = null;
            try {
                e = (MovieEntity) sAdapter.getItem(mPosition);
            } catch (IndexOutOfBoundsException ioobe) {
            }
            if (e != null) {
                displayDetail(e);
            } else {
                DebugLog.wtf("DetailFragment.displayDetailFromAdapter() - NULL returned from adapter, mPosition: "
                        + mPosition + ", adapter count:" + sAdapter.getCount());
            }
        }
    }

    /**
     * Returns the adapter last stored by any instance, or null after it was cleared.
     */
    public static Adapter getAdapter() {
        return sAdapter;
    }

    /**
     * Hides prev at the first position and next at the last; e.g. 5 items at position 4 gives 4 +
     * 1 >= 5, so next is hidden while prev stays visible.
     */
    private void updatePrevNextButtons() {
        // show and hide button for pressing prev/next
        if (sAdapter != null && sAdapter.getCount() > 0) {
            // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift
            // while browsing.
            vBtnPrev.setVisibility((mPosition == 0) ? View.INVISIBLE
                    : View.VISIBLE);
            vBtnNext.setVisibility((mPosition + 1 >= sAdapter.getCount()) ? View.INVISIBLE
                    : View.VISIBLE);
        } else {
            // Without an adapter, or with an empty one, browsing is impossible and both arrows are
            // hidden.
            vBtnNext.setVisibility(View.INVISIBLE);
            vBtnPrev.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes effect only for views created after the call, because onViewCreated and
     * initPlayButtonActions read it.
     */
    public void setControlVisible(boolean value) {
        mVisibleControls = value;
    }

    /**
     * The listener is called from both the direct and loaded display paths.
     */
    public void setOnLoadCompleteListener(
            Loader.OnLoadCompleteListener<MovieEntity> listener) {
        mOnLoadCompleteListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("entity", mRequiredEntity);
        outState.putInt("position", mPosition);
        outState.putString("serviceType", mRequiredServiceType);
        // Marks that state was saved, so a later onResume on the same view re-displays the entity.
        mRestartInstantState = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * With a null bundle the detail loader is destroyed and recreated with a forced load, since
     * initLoader on an existing id keeps the old loader and ignores new args; with a bundle the
     * existing loader is reused so its last result is delivered again after rotation.
     */
    private void runLoader(Bundle savedInstantState) {
        final LoaderManager loaderManager = getActivity()
                .getSupportLoaderManager();
        // The entity to load travels in the bundle, so the loader loads the entity requested at
        // creation even if the field changes later.
        Bundle loaderParamsBundle = new Bundle();
        loaderParamsBundle.putSerializable("entity", mRequiredEntity);
        // if it is not after screen rotation, force load
        if (savedInstantState == null) {
            DebugLog.d("DetailFragment.runLoader() - full restart, "
                    + this.toString());
            loaderManager.destroyLoader(R.id.loader_entity_detail);
            loaderManager
                    .initLoader(R.id.loader_entity_detail, loaderParamsBundle,
                            this).forceLoad();
        } else { // if it is screen rotation
            DebugLog.d("DetailFragment.runLoader() - after rotation, "
                    + this.toString());
            loaderManager.initLoader(R.id.loader_entity_detail,
                    loaderParamsBundle, this);
        }
    }

    /**
     * Builds the background loader for one entity; it returns the detail, EMPTY_INSTANCE on
     * not-found, or null on other failures, and onLoadFinished branches on these three outcomes.
     */
    @Override
    public Loader<MovieEntity> onCreateLoader(int id, final Bundle args) {
        return new AppAsyncTaskLoader<MovieEntity>(getActivity()) {

            @Override
            public MovieEntity loadInBackgroundImpl() {
                MovieEntity requiredEntity = (MovieEntity) args
                        .getSerializable("entity");
                MovieEntity entity;
                boolean typeChannel = false;

                try {
                    // The server API service comes from the service locator for the loader's
                    // context.
                    ServerApiService serverApiService = SL.get(getContext(),
                            ServerApiService.class);

                    // if type is channel, load detail of its currently
                    // played program
                    if (MovieEntity.TYPE_CHANNEL
                            .equalsIgnoreCase(requiredEntity.getEntityType())) {
                        // Flags a channel request so the not-found handler can restore the channel
                        // type; the channel itself, not its program, is added to recent items.
                        typeChannel = true;
                        addToRecentlyItems(requiredEntity);
                        final Map<String, MovieEntity> entities = serverApiService
                                .getCurrentlyPlayedPrograms(System
                                        .currentTimeMillis());
                        // The program airing now is looked up by channel key in the map of
                        // programs current at this moment.
                        requiredEntity = entities
                                .get(requiredEntity.channelKey);

                        if (requiredEntity != null) {
                            // set type EPG for loader
                            requiredEntity.type = MovieEntity.TYPE_EPG;

                            // The program is switched to EPG before its detail is requested, so it
                            // is loaded as a program entry.
                            entity = serverApiService
                                    .getEntityDetail(requiredEntity.getId(),
                                            requiredEntity.getEntityType());
                            // A non-zero watch position on the request overrides the loaded one;
                            // e.g. requested 120 and loaded 0 gives 120.
                            if (entity != null
                                    && requiredEntity.watchPosition != 0) {
                                DebugLog.d("DETAIL FRAGMENT: start position from "
                                        + entity.watchPosition
                                        + " to "
                                        + requiredEntity.watchPosition);
                                entity.watchPosition = requiredEntity.watchPosition;
                            }
                        } else {
                            // No program on this channel yields null with a message, which sends
                            // onLoadFinished into its fallback branch.
                            mErrorMessage = getContext().getString(
                                    R.string.detail_no_program_on_this_channel);
                            return null;
                        }
                    }

                    else { // otherwise load the entity and put it into
                           // recent items
                        entity = serverApiService.getEntityDetail(
                                requiredEntity.getId(),
                                requiredEntity.getEntityType());
                        // Same watch-position override as the channel branch; then the loaded
                        // entity, possibly null, is added to recent items.
                        if (entity != null && requiredEntity.watchPosition != 0) {
                            DebugLog.d("DETAIL FRAGMENT: start position from "
                                    + entity.watchPosition + " to "
                                    + requiredEntity.watchPosition);
                            entity.watchPosition = requiredEntity.watchPosition;
                        }
                        addToRecentlyItems(entity);
                    }
                    return entity;
                } catch (NotFoundException nfe) {
                    // For a PVR program a dialog is shown whose cancel, through
                    // onMessageDialogCancel, closes the detail and removes the bookmark.
                    if (mRequiredEntity.isPvrProgram()) {
                        MessageFragmentDialog
                                .showMessage(
                                        getSherlockActivity()
                                                .getSupportFragmentManager(),
                                        getString(R.string.detail_recording_not_found),
                                        DetailFragment.this,
                                        R.string.detail_recording_not_found);
                    }
                    // The fragment's entity gets the channel type back, so later channel checks
                    // still treat it as a channel.
                    if (typeChannel)
                        mRequiredEntity.setType(MovieEntity.TYPE_CHANNEL);
                    // An empty instance rather than null lets onLoadFinished show the requested
                    // entity instead of the error state.
                    return MovieEntity.EMPTY_INSTANCE;
                } catch (ApiException e) {
                    // The connectivity message is set only when the activity reports no
                    // connection; any other API failure keeps the earlier message, then null is
                    // returned.
                    DebugLog.e("DetailFragment: Load data failed: entityId:"
                            + requiredEntity.getId() + ", type: "
                            + requiredEntity.getEntityType(), e);
                    if (getActivity() != null
                            && ((BaseActivity) getActivity())
                                    .isConnectionAvailable() == false) {
                        mErrorMessage = getString(R.string.error_no_connectivity);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Adds an entity to recent items through the activity's update service; skipped when detached
     * or when the service is not available. It is also called from the loader's background thread.
     */
    private void addToRecentlyItems(MovieEntity movieEntity) {
        FragmentActivity act = getActivity();
        if (act != null && isAdded()) {
            UpdateService us = ((ProjectBaseActivity) act).getService();
            if (us != null)
                us.addNewRecentItem(movieEntity);
        }
    }

    /**
     * Three outcomes: a usable entity is rendered and list loaders start; a non-null empty entity
     * with id 0 only puts the requested entity in the view; anything else shows the requested
     * entity, if any, without buttons and with a message.
     */
    @Override
    public void onLoadFinished(Loader<MovieEntity> loader, MovieEntity movieEntity) {
        // if fragment is not added, return
        if (!isAdded())
            return;

        if (movieEntity != null && !movieEntity.isEmpty()) {

            // if the required entity has no audience, take it from the
            // loaded entity
            if (mRequiredEntity.audience == null) {
                // The requested entity inherits the loaded audience only when it has none of its
                // own.
                mRequiredEntity.audience = movieEntity.audience;
            }

            // if is running parental lock and entity has restricted
            // audience , change name etc.
            if (SL.get(getSherlockActivity(), AppSettingsService.class)
                    .isParentalLockLocked()
                    && ParentalControl.checkEntity(getSherlockActivity(),
                            movieEntity)) {
                // While the parental lock is on and the entity is restricted, a placeholder keeps
                // type, id, channel key and times but shows the lock text as title and
                // description; it replaces both the shown and the required entity.
                MovieEntity entityParental = new MovieEntity();
                entityParental.setType(movieEntity.type);
                entityParental.setId(movieEntity.getId());
                entityParental.title = App.getContext().getString(
                        R.string.detail_parental_locked);
                entityParental.longDescription = App.getContext().getString(
                        R.string.detail_parental_locked);
                entityParental.channelKey = movieEntity.channelKey;
                entityParental.startTimestamp = movieEntity.startTimestamp;
                entityParental.endTimestamp = movieEntity.endTimestamp;
                movieEntity = entityParental;
                mRequiredEntity = movieEntity;
            }

            // keep the channel type, otherwise take the type of the
            // loaded entity
            if (mRequiredEntity != null && mRequiredEntity.type != null
                    && !mRequiredEntity.type
                            .equalsIgnoreCase(MovieEntity.TYPE_CHANNEL)) {
                // The required entity takes the loaded type unless it is a channel, so a channel
                // entity keeps its channel type.
                mRequiredEntity.setType(movieEntity.type);
            }

            vMovieView.setData(movieEntity);
            if (getActivity() instanceof PhoneDetailActivity
                    && movieEntity.title != null) {
                PhoneDetailActivity pda = ((PhoneDetailActivity) getActivity());
                // Title and, when positive, year go into the phone action bar, each with a leading
                // space.
                pda.getSupportActionBar().setTitle(" " + movieEntity.title);
                if (movieEntity.year != null && movieEntity.year > 0) {
                    pda.getSupportActionBar().setSubtitle(" " + movieEntity.year);
                }

                vMovieView.setPhoneMode();
            }
            // Controls are rebuilt for the loaded entity before content becomes visible.
            initPlayButtonActions(movieEntity);
            updatePrevNextButtons();
            vEmptyText.setVisibility(View.INVISIBLE);
            vContentArea.setVisibility(View.VISIBLE);

            // List loaders start only for entities with a positive id; each initLoader reuses a
            // loader with that id, and forceLoad makes it load again for the new entity.
            if (mRequiredEntity.getId() > 0) {
                getActivity()
                        .getSupportLoaderManager()
                        .initLoader(R.id.loader_history_tab, null,
                                mContentLoader).forceLoad();
                // for buy button load purchased entities (loader_my_movies)
                if (mRequiredEntity.isVod() || mRequiredEntity.isOpvr()) {
                    // Purchased movies are needed only for VOD and OPVR, so the view can mark the
                    // entity as bought.
                    getActivity()
                            .getSupportLoaderManager()
                            .initLoader(R.id.loader_purchased_movies, null,
                                    mContentLoader).forceLoad();
                }

                if (mVisibleControls) {
                    // Recording and bookmark lists are loaded only for NPVR and EPG entities, and
                    // only when controls are visible.
                    if (MovieEntity.TYPE_NPVR
                            .equalsIgnoreCase(mRequiredEntity.getEntityType())
                            || MovieEntity.TYPE_EPG
                                    .equalsIgnoreCase(mRequiredEntity
                                            .getEntityType())) {
                        // loader_my_recordings and loader_my_events
                        getActivity()
                                .getSupportLoaderManager()
                                .initLoader(R.id.loader_recording_list,
                                        null, mContentLoader).forceLoad();
                        getActivity()
                                .getSupportLoaderManager()
                                .initLoader(R.id.loader_bookmark_list, null,
                                        mContentLoader).forceLoad();
                    }

                }
                // The bookmark tab is loaded for every type with a positive id while controls are
                // visible.
                if (mVisibleControls) {
                    // loader_my_bookmark
                    getActivity()
                            .getSupportLoaderManager()
                            .initLoader(R.id.loader_bookmark_tab, null,
                                    mContentLoader).forceLoad();
                }
            }
            // The listener gets the entity actually shown, which is the placeholder under the
            // parental lock.
            if (mOnLoadCompleteListener != null) {
                mOnLoadCompleteListener.onLoadComplete(loader, movieEntity);
            }
        } else if (movieEntity != null && movieEntity.getId() == 0) {
            // An empty result with id 0, such as the not-found case, shows the requested entity
            // and leaves buttons and messages as they were.
            vMovieView.setData(mRequiredEntity);
        } else {

            // Failure with a known entity still shows its basic data, but without buttons or
            // channel info.
            if (mRequiredEntity != null) {
                vMovieView.setData(mRequiredEntity);
                vMovieView.setButtonsVisibility(false);
                vMovieView.hideChannelInfo();
                vContentArea.setVisibility(View.VISIBLE);
                updatePrevNextButtons();
            } else {
                vContentArea.setVisibility(View.INVISIBLE);
            }
            // Channels show a no-program-info text; other types show the loader's error message,
            // and with none set the empty text keeps its previous content.
            if (mRequiredEntity.getEntityType().equalsIgnoreCase(
                    MovieEntity.TYPE_CHANNEL)) {
                vEmptyText.setText(getResources().getString(
                        R.string.epg_no_program_info));
            } else {
                if (mErrorMessage != null) {
                    vEmptyText.setText(mErrorMessage);
                }
            }

            // In the failure state the image panel, controls and play button are hidden and the
            // empty text is shown.
            vMovieView.hideMovieImagePanel(true);
            vEmptyText.setVisibility(View.VISIBLE);
            vMovieView.hideControls();
            vMovieView.hidePlayButton();
        }
    }

    /**
     * Dispatches each finished list by loader id; null lists and calls after detaching are
     * ignored, and each branch matches the list against the current entity.
     */
    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader,
            List<MovieEntity> data) {
        if (!isAdded() || data == null) {
            return;
        }

        MovieEntity foundItem;

        // Recent items bring back the saved watch position so play actions can offer to resume.
        if (loader.getId() == R.id.loader_history_tab) {
            MovieEntity me = findRecent(data); // data = recent items
            if (me != null && me.watchPosition > 0) {
                // A positive stored position is copied to the required entity and actions rebuilt,
                // except for EPG entities without a channel key.
                mRequiredEntity.watchPosition = me.watchPosition;

                // init controls unless it is an EPG entity without
                // channelKey
                if (!(MovieEntity.TYPE_EPG.equals(mRequiredEntity.type) && mRequiredEntity.channelKey == null)) {
                    initPlayButtonActions(mRequiredEntity);
                }
            }

            // if entity is not a channel nor an EPG entity without
            // channelKey, init controls
            else if (!MovieEntity.TYPE_CHANNEL.equals(mRequiredEntity.type)
                    && !(MovieEntity.TYPE_EPG.equals(mRequiredEntity.type) && mRequiredEntity.channelKey == null)) {
                // Without a stored position actions are rebuilt for every type except channels and
                // EPG entities without a channel key.
                initPlayButtonActions(mRequiredEntity);
            }
        }

        if (loader.getId() == R.id.loader_purchased_movies) {
            DebugLog.d("DetailFragment.onLoadGroupFinished() - loader_my_movies finished");
            foundItem = findCurrentItem(data);
            if (foundItem != null) {
                // A match in the purchased list is passed to the view as additional data with the
                // flag set to true.
                vMovieView.setAditionalData(foundItem, true);
            }
        }

        if (loader.getId() == R.id.loader_recording_list) {
            DebugLog.d("DetailFragment.onLoadGroupFinished() - loader_my_recordings finished");
            foundItem = findCurrentItem(data);

            // Only a recording with a PVR program id enables the play button and shows recording
            // data.
            if (foundItem != null && foundItem.pvrProgramId != null) {
                vMovieView.getPlayButtonView().setEnabled(true);
                vMovieView.setRecordingsAditonalData(foundItem);
            }
        }

        if (loader.getId() == R.id.loader_bookmark_list) {
            DebugLog.d("DetailFragment.onLoadGroupFinished() - loader_my_events finished");
            foundItem = findCurrentItem(data);

            if (foundItem != null) {
                // A bookmark-list match with a PVR program id shows recording data; otherwise it
                // enables the reminder.
                if (foundItem.pvrProgramId != null) {
                    vMovieView.setRecordingsAditonalData(foundItem);
                } else {
                    vMovieView.setReminderEnabled();
                }
            }
        }

        // Any match in the bookmark tab enables the bookmark state.
        if (loader.getId() == R.id.loader_bookmark_tab) {
            DebugLog.d("DetailFragment.onLoadGroupFinished() - loader_my_bookmark finished");

            foundItem = findCurrentItem(data);
            if (foundItem != null) {
                vMovieView.setBookmarkEnabled();
            }
        }
    }

    /**
     * Returns the first recent item with the same id as the required entity, or null.
     */
    private MovieEntity findRecent(List<MovieEntity> data) {
        MovieEntity foundItem = null;
        for (MovieEntity me : data) {
            if (me.getId() == mRequiredEntity.getId()) {
                foundItem = me;
                break;
            }
        }
        return foundItem;
    }

    /**
     * Finds the list item matching the required entity with type-specific rules; each loop takes
     * the first match, and null means no match.
     */
    private MovieEntity findCurrentItem(List<MovieEntity> data) {
        MovieEntity foundItem = null;

        // VOD
        if (mRequiredEntity.isVod()) {
            Integer reqId;

            // For VOD, a non-negative entity id means the entity's own id is compared with list
            // entity ids; e.g. entity id 5 and id 10 gives reqId 10.
            if (mRequiredEntity.getEntityId() >= 0)
                reqId = mRequiredEntity.getId();
            else
                reqId = mRequiredEntity.getEntityId();

            for (MovieEntity me : data) {
                // List items with a negative entity id are skipped.
                if (me.getEntityId() >= 0 && me.getEntityId() == reqId) {
                    foundItem = me;
                    break;
                }
            }
        }

        // NPVR
        else if (mRequiredEntity.isPvrProgram()) {
            int reqId;

            // For PVR programs the id is chosen the same way from the PVR program id, then the
            // EPG-priority id is tried if that finds nothing.
            if (mRequiredEntity.getPvrProgramId() >= 0)
                reqId = mRequiredEntity.getId();
            else
                reqId = mRequiredEntity.getPvrProgramId();

            for (MovieEntity me : data) {
                if (me.getEntityId() >= 0 && me.getEntityId() == reqId) {
                    foundItem = me;
                    break;
                }
            }

            // Second pass: list entity ids compared with the required entity's EPG-priority id.
            if (foundItem == null) {
                for (MovieEntity me : data) {
                    if (me.getEntityId() >= 0
                            && me.getEntityId() == mRequiredEntity
                                    .getIdWithPriorityForEpgId()) {
                        foundItem = me;
                        break;
                    }
                }
            }
        }

        // EPG
        else if (mRequiredEntity.isTVProgram()) {

            // For TV programs, list entity ids are first compared with the required EPG-priority
            // id, then EPG-priority ids of both sides.
            for (MovieEntity me : data) {
                if (me.getEntityId() >= 0
                        && me.getEntityId() == mRequiredEntity
                                .getIdWithPriorityForEpgId()) {
                    foundItem = me;
                    break;
                }
            }

            // second check compares the epg ids of both entities
            if (foundItem == null) {
                // Only positive EPG-priority ids can match, so items without one are passed over.
                for (MovieEntity me : data) {
                    if (me.getIdWithPriorityForEpgId() > 0
                            && me.getIdWithPriorityForEpgId() == mRequiredEntity
                                    .getIdWithPriorityForEpgId()) {
                        foundItem = me;
                        break;
                    }
                }
            }
        }

        // other types
        else {
            // Any other type matches on equal, positive EPG-priority ids.
            for (MovieEntity me : data) {
                if (me.getIdWithPriorityForEpgId() > 0
                        && me.getIdWithPriorityForEpgId() == mRequiredEntity
                                .getIdWithPriorityForEpgId()) {
                    foundItem = me;
                    break;
                }
            }
        }

        return foundItem;
    }

    /**
     * On reset the detail view is cleared to the empty instance, reached through its
     * MovieListEntityView type.
     */
    @Override
    public void onLoaderReset(Loader<MovieEntity> loader) {
        if (!isAdded())
            return;
        MovieEntity entity = MovieEntity.EMPTY_INSTANCE;
        MovieListEntityView item = (MovieListEntityView) getView().findViewById(
                R.id.movie_detail);
        item.setData(entity);
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
    }

    /**
     * Moves one step through the static adapter, shows that entity, tells the TV screen about EPG
     * items, and logs the tap with "prew" or "next".
     */
    @Override
    public void onClick(View v) {
        GlobalHandlerService gh = SL.get(getActivity(),
                GlobalHandlerService.class);
        // One message serves both branches; a click matches at most one of the two buttons.
        Message msg = new Message();
        msg.what = R.id.msg_handler_call_tv_update_item_position_and_list;

        if (v.equals(vBtnPrev)) {
            // e.g. position 2 becomes 1; the arrows are hidden at the ends, so the index normally
            // stays in range.
            mPosition--;
            displayDetailFromAdapter();
            MovieEntity me = null;
            // The item is read again to inform the TV screen; a failed lookup leaves it null and
            // nothing is sent.
            try {
                me = (MovieEntity) sAdapter.getItem(mPosition);
            } catch (Exception ex) {
            }
            // For EPG items the TV fragment records the last pressed entity, and the global
            // message asks it to update its position and list.
            if (me != null && me.type != null
                    && me.type.equalsIgnoreCase(MovieEntity.TYPE_EPG)) {
                TVFragment.setLastPressedMovieEntity(me);
                gh.sendMessage(msg);
            }

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("type", "prew");
            FlurryHelper.logEvent("detail-arrow-tapped", flurryParams);
        }
        // Same steps forward, logged as "next".
        if (v.equals(vBtnNext)) {
            mPosition++;
            displayDetailFromAdapter();
            MovieEntity me = null;
            try {
                me = (MovieEntity) sAdapter.getItem(mPosition);
            } catch (Exception ex) {
            }
            if (me != null && me.type != null
                    && me.type.equalsIgnoreCase(MovieEntity.TYPE_EPG)) {
                TVFragment.setLastPressedMovieEntity(me);
                gh.sendMessage(msg);
            }

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("type", "next");
            FlurryHelper.logEvent("detail-arrow-tapped", flurryParams);
        }
    }

    /**
     * Handles dialog closing: recording-not-found closes the detail and removes the bookmark; any
     * other positive code is posted as a purchase message with that code in arg1.
     */
    @Override
    public void onMessageDialogCancel(int requestCode) {
        if (requestCode == R.string.detail_recording_not_found) {
            ((ProjectBaseActivity) getSherlockActivity())
                    .closeDetailFragment(null);
            ((ProjectBaseActivity) getSherlockActivity()).getService()
                    .removeBookmark(mRequiredEntity);
        } else if (requestCode > 0) {
            // Request code 2, used after a successful purchase on phones, reaches
            // mPurchasedCallback with arg1 2 and reloads the purchased list.
            Message nmsg = new Message();
            nmsg.arg1 = requestCode;
            nmsg.what = R.id.app_message_purchase_vod_entity;
            SL.get(getActivity(), GlobalHandlerService.class).sendMessage(nmsg);
        }
    }

    /**
     * Cancelling the PIN dialog needs no action.
     */
    @Override
    public void onPasswordCancel(int requestCode) {
    }

    /**
     * Request code 1 starts a purchase with the entered PIN and returns true; other codes come
     * from the play actions and are passed on to them.
     */
    @Override
    public boolean onPasswordAuthorize(String result, int requestCode) {

        if (requestCode == 1) {
            // is Purchase request
            DebugLog.d("Purchase request");
            // The progress dialog stays until a result arrives or the timeout fires.
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getActivity().getResources().getString(R.string.purchase_in_progress));
            // 40000 ms, so without a result the dialog closes after 40 seconds through
            // mProgressDialogCallback.
            mHandler.sendEmptyMessageDelayed(
                    R.id.msg_purchase_progress_timeout, 40000L);
            ((ProjectBaseActivity) getActivity()).getService()
                    .purchaseVodEntity(vMovieView.getData().getId(), result);

            // The callback is built once and re-registered with the global handler on each
            // purchase.
            if (mPurchasedCallback == null) {
                mPurchasedCallback = new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        // Results after detaching are dropped; sending the timeout id closes the
                        // progress dialog at once through the same handler path.
                        if (!isAdded())
                            return false;
                        mHandler.sendEmptyMessage(R.id.msg_purchase_progress_timeout);

                        if (!isAdded()) {
                            return false;
                        }

                        // arg1 1 carries a PurchasedEntityInfo, arg1 2 reloads purchased movies
                        // and arg1 0 reports a connection or server failure.
                        if (msg.arg1 == 1) {
                            ServerApiService.PurchasedEntityInfo response = (ServerApiService.PurchasedEntityInfo) msg.obj;
                            String message = "";
                            if (response != null && response.isOK()) {
                                DebugLog.d("Purchase response, resultCode: "
                                        + response.responseCode + ", credit: "
                                        + response.remainingCredit);

                                // The expiry time is shown as a long date without year plus the
                                // time of day.
                                Time dt = new Time();
                                dt.set(response.expirationTime);
                                message = getString(R.string.purchase_success,
                                        DateTimeUtil.toLongDateWithoutYear(
                                                getActivity(), dt)
                                                + ", "
                                                + DateTimeUtil
                                                        .formatTime(dt));
                                // The remaining credit line is appended only when the response has
                                // a non-empty value.
                                if (response.remainingCredit != null
                                        && response.remainingCredit.length() > 0) {
                                    message += "\n\n"
                                            + getString(
                                                    R.string.purchase_remaining_credit,
                                                    response.remainingCredit);
                                }

                                // on tablet send the follow-up message with
                                // a delay
                                if (UIUtils
                                        .isTabletAndHasHoneycomb(getActivity())) {
                                    // On tablets the arg1 2 message is posted after 1300 ms and a
                                    // plain dialog is shown; on phones the dialog's request code 2
                                    // posts it when closed.
                                    Message nmsg = Message.obtain(
                                            SL.get(getActivity(),
                                                    GlobalHandlerService.class)
                                                    .getHandler(),
                                            R.id.app_message_purchase_vod_entity, 2,
                                            0);
                                    SL.get(getActivity(),
                                            GlobalHandlerService.class)
                                            .sendMessageDelayed(nmsg, 1300L);
                                    MessageFragmentDialog.showMessage(
                                            getActivity()
                                                    .getSupportFragmentManager(),
                                            message);
                                } else {
                                    // the follow-up message is sent when the
                                    // dialog is closed (request code 2)
                                    MessageFragmentDialog.showMessage(
                                            getActivity()
                                                    .getSupportFragmentManager(),
                                            message, DetailFragment.this, 2);
                                }
                            } else if (response != null) {
                                DebugLog.d("Purchase response, resultCode: "
                                        + response.responseCode);
                                // Known response codes map to specific texts, 474 and 470 sharing
                                // one; other codes leave the message empty.
                                if (response.responseCode == 462) {
                                    message = getString(R.string.purchase_error_462);
                                }
                                if (response.responseCode == 461) {
                                    message = getString(R.string.purchase_error_461);
                                }

                                if (response.responseCode == 474
                                        || response.responseCode == 470) {
                                    message = getString(R.string.purchase_error_470);
                                }
                                MessageFragmentDialog.showMessage(
                                        getActivity()
                                                .getSupportFragmentManager(),
                                        message);
                            } else {
                                // A null response shows a generic purchase-failed text.
                                MessageFragmentDialog.showMessage(
                                        getActivity()
                                                .getSupportFragmentManager(),
                                        getString(R.string.purchase_failed));
                            }
                        } else if (msg.arg1 == 2) {
                            // reload user movies (loader_my_movies)
                            getActivity()
                                    .getSupportLoaderManager()
                                    .initLoader(R.id.loader_purchased_movies,
                                            null, mContentLoader).forceLoad();
                        }

                        // if purchase failed
                        else if (msg.arg1 == 0) {
                            // A failure without a response shows the connection-failure text.
                            DebugLog.w("Purchase failed, no connection or server failure");
                            MessageFragmentDialog
                                    .showMessage(
                                            getActivity()
                                                    .getSupportFragmentManager(),
                                            getString(R.string.purchase_failed_connection));

                        }
                        return true;
                    }
                };
            }
            SL.get(getSherlockActivity(), GlobalHandlerService.class)
                    .addListener(R.id.app_message_purchase_vod_entity,
                            mPurchasedCallback);

            return true;
        }

        // continue for another play buttons
        else {
            // The play actions get the restored service type and the current entity only when they
            // lack them, then handle the PIN themselves.
            if (TextUtils.isEmpty(pba.getRequiredServiceType()))
                pba.setRequiredServiceType(mRequiredServiceType);
            if (pba.getEntity() == null)
                pba.setEntity(mRequiredEntity);
            return pba.onPasswordAuthorize(result, requestCode);
        }
    }

    /**
     * Removes the listeners added in onAttach and, if a purchase was made, the purchase callback.
     */
    @Override
    public void onDetach() {
        SL.get(getSherlockActivity(), GlobalHandlerService.class)
                .removeListener(R.id.event_refresh_all, this);
        SL.get(getSherlockActivity(), GlobalHandlerService.class)
                .removeListener(R.id.msg_close_detail_fragment, this);
        SL.get(getSherlockActivity(), GlobalHandlerService.class)
                .removeListener(R.id.app_message_purchase_vod_entity,
                        mPurchasedCallback);
        super.onDetach();
    }

    /**
     * Close events finish the activity unless the section is 9; refresh events force a reload of
     * the current entity. Both need an attached activity.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (getActivity() != null) {
            if (R.id.msg_close_detail_fragment == msg.what
                    && mCurrentSection != 9) {
                // e.g. in section 3, arg1 3 finishes, arg1 4 does nothing, and arg1 -1 finishes
                // regardless of section.
                if (msg.arg1 >= 0) {
                    if (mCurrentSection >= 0 && mCurrentSection == msg.arg1) {
                        getActivity().finish();
                    }
                } else {
                    getActivity().finish();
                }
            } else if (R.id.event_refresh_all == msg.what) {
                // A null bundle destroys and force-reloads the detail loader, so a refresh always
                // fetches from the server.
                runLoader(null);
            }
        }
        return false;
    }
}
