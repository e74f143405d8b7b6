/*
 * Lists the chapters of one entity and lets the remote seek playback to a tapped chapter.
 * onViewCreated starts a loader that fetches chapters for the entityId in the fragment arguments.
 * onLoadFinished builds a ChaptersAdapter and starts a one-second Handler tick. Each tick redraws
 * the rows so bindView can highlight the chapter that contains the activity's last reported player
 * position.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;

import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.ServerApiService.EntityChapter;

public class RemoteChaptersFragment extends SherlockListFragment implements Callback, LoaderCallbacks<EntityChapter[]>, IRefreshable {

    /**
     * Created along with the fragment, so its messages run on the thread that constructed it.
     */
    private final Handler mHandler = new Handler(this);
    private ChaptersAdapter mAdapter;
    /**
     * Set on the first fresh start, so later view creations in this instance keep the existing
     * loader.
     */
    private boolean mAlreadyLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.setBackgroundColor(getResources().getColor(R.color.rc_default_background_color2));

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Seeks the remote player to the chapter's start, given in seconds.
                EntityChapter item = mAdapter.getItem(position);
                ((RemoteControlActivity) getActivity()).getRemoteControl().seek(item.seconds);
            }
        });

        // chapters loader
        if (savedInstanceState == null && !mAlreadyLoaded) {
            // Loader ids belong to the activity's loader manager, so on a fresh start any older
            // chapters loader, possibly for another entity, is destroyed first; otherwise
            // initLoader would hand back its old results.
            getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_chapters);
            mAlreadyLoaded = true;
        }
        // The fragment arguments reach onCreateLoader as args.
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_chapters, getArguments(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A detached fragment drops the message without re-arming, which ends the tick chain.
        if (!isAdded()) {
            return false;
        }

        // progress update message
        if (msg.what == R.id.msg_remote_chapters_tick) {
            mAdapter.notifyDataSetChanged();
        }
        // Re-arms for any message while the fragment is attached, so the tick repeats every
        // second.
        mHandler.sendEmptyMessageDelayed(R.id.msg_remote_chapters_tick, DateUtils.SECOND_IN_MILLIS);

        return true;
    }

    @Override
    public void refresh() {
        // do nothing
    }

    @Override
    public void onOffline() {
    }

    @Override
    public Loader<EntityChapter[]> onCreateLoader(int id, final Bundle args) {
        if (id == R.id.loader_chapters) {
            return new AppAsyncTaskLoader<EntityChapter[]>(getActivity()) {
                @Override
                public EntityChapter[] loadInBackgroundImpl() {
                    EntityChapter[] data = null;
                    try {
                        // args must hold entityId; a failed request leaves data null, which
                        // onLoadFinished ignores.
                        data = SL.get(getContext(), ServerApiService.class).getEntityChapters(args.getInt("entityId"));
                    } catch (ApiException e) {
                        DebugLog.w("ContentLoaders - loader_favorite_channels_groups - failed: " + e.getClass().getSimpleName(), e);
                    }
                    return data;
                }
            };
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<EntityChapter[]> loader, EntityChapter[] data) {
        if (data == null || !isAdded() || getActivity() == null) {
            return;
        }

        // Each delivery builds a new adapter from the loaded array, keeping its order.
        mAdapter = new ChaptersAdapter(getActivity(), R.layout.listitem_tv_chapter);
        for (EntityChapter entityChapter : data) {
            mAdapter.add(entityChapter);
        }
        setListAdapter(mAdapter);

        // Starts the one-second redraw tick that moves the highlight as playback advances.
        mHandler.sendEmptyMessageDelayed(R.id.msg_remote_chapters_tick, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void onLoaderReset(Loader<EntityChapter[]> loader) {
    }

    /**
     * Adapter over chapters in loaded order; the highlight test in bindView assumes ascending
     * start seconds.
     */
    class ChaptersAdapter extends ArrayAdapter<EntityChapter> {

        private final int mResource;
        private final String mImagesUrl;

        public ChaptersAdapter(Context context, int resource) {
            super(context, resource, 0);
            mResource = resource;
            // Base URL that each chapter's media path is appended to.
            mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain row positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = newView(getContext(), parent, position);
            }

            bindView(convertView, getContext(), position);
            return convertView;
        }

        public View newView(Context context, ViewGroup parent, int position) {
            return LayoutInflater.from(context).inflate(mResource, parent, false);
        }

        public void bindView(View view, Context context, int position) {
            EntityChapter item = getItem(position);

            ImageView image = (ImageView) view.findViewById(R.id.chapter_image);
            SL.get(getContext(), ImageLoaderService.class).displayImage(mImagesUrl + item.media, image);

            TextView chapterNamer = (TextView) view.findViewById(R.id.chapter_name);
            if (TextUtils.isEmpty(item.title)) {
                chapterNamer.setText(context.getString(R.string.rc_chapters_no_name));
            } else {
                chapterNamer.setText(item.title);
            }

            RemoteControlActivity activity = (RemoteControlActivity) getActivity();
            if (activity != null && activity.mLastPlayerInfo != null) {
                int currentTime = activity.mLastPlayerInfo.state.position;
                // For example, with chapters starting at 0, 300 and 600 s and the player at 450 s,
                // only the row at 300 meets both bounds and turns green; the last row has no upper
                // bound.
                if (currentTime >= item.seconds && ((position + 1) == getCount() || currentTime < getItem(position + 1).seconds)) {
                    chapterNamer.setTextColor(getResources().getColor(R.color.rc_green));
                } else {
                    chapterNamer.setTextColor(getResources().getColor(R.color.rc_text));
                }
            }

            TextView chapterTime = (TextView) view.findViewById(R.id.chapter_duration);
            // Seconds are shown as a GMT clock time, so 3725 s reads 01:02:05; because %H is the
            // hour of the day, 90 000 s reads 01:00:00.
            Time time = new Time("GMT");
            time.set(1000 * item.seconds);
            chapterTime.setText(time.format("%H:%M:%S"));
        }
    }
}
