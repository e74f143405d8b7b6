/*
 * Shows the user's channel groups as a list, with a fixed first row that opens the all-channels
 * screen and a fixed last row that adds a new group. onViewCreated starts the favorite-groups
 * loader, and onLoadGroupFinished stores the loaded name-to-channels map, records its hash and
 * builds a fresh adapter. Taps, context-menu actions and the input dialog callback then edit that
 * one map in place and rebuild the rows through updateList. onStop compares the map's hash with
 * the one recorded at load and, if they differ, saves the map through the activity's service and
 * destroys the loader.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.interfaces.ITitleProvider;
import eu.inmite.android.utils.UIUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.InputFragmentDialog;

public class ChannelsGroupsFragment extends ChannelsAbstractLockedFragment
        implements IRefreshable, ITitleProvider, LoaderGroupCallback<Object>,
        InputFragmentDialog.InputFragmentDialogCallback {

    /**
     * Replaced with a new instance on every finished load, so it only exists once data has
     * arrived.
     */
    private ChannelsGroupsAdapter mAdapter;

    @Override
    public int getTitle() {
        return R.string.menu_channels_groups;
    }

    /**
     * Group name to channel names; the key iteration order is the order of the middle rows in the
     * list.
     */
    private Map<String, List<String>> mChannelsGroups;
    /**
     * Hash of the map as loaded, compared in onStop to decide whether anything needs saving.
     */
    private int mChannelsGroupsHash;
    /**
     * Lets only the first view creation of this fragment instance force a load.
     */
    private boolean mAlreadyLoaded;

    public static class ChannelsGroupsAdapter extends BaseAdapter {

        private String[] mData;
        private final int mLayoutResId;
        private final Context mContext;

        public ChannelsGroupsAdapter(Context context) {
            mLayoutResId = R.layout.item_channels_groups;
            mContext = context;
        }

        /**
         * Wraps the group names between the two fixed rows, so row i for 1 <= i <= n is data[i-1];
         * e.g. two groups "a","b" become four rows: tacked channels, a, b, add new group.
         */
        public void setData(String[] data) {
            String[] newData = new String[data.length + 2];
            newData[0] = mContext.getString(R.string.tacked_channels);
            System.arraycopy(data, 0, newData, 1, data.length);
            newData[newData.length - 1] = mContext.getString(R.string.add_new_channel_group);
            mData = newData;
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions, so they shift when a group is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row view when the list offers one and only rebinds its text.
            if (convertView == null) {
                v = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
            } else {
                v = convertView;
            }
            TextView t = (TextView) v.findViewById(R.id.text1);
            t.setText(mData[position]);
            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view from the parent class is nested inside a separate container layout, and
        // the container is what this fragment returns.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        final ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);
        vf.addView(list);

        if (getActivity() instanceof PhoneDetailActivity) {
            // set title
            getSherlockActivity().setTitle(getTitle());
        }

        return vf;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // tacked channels
                if (position == 0) {
                    FlurryHelper.logEvent("settings-channels-all-tapped");
                    if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                        ((ProjectBaseActivity) getActivity()).replaceFragment(ChannelsAllFragment.class, null, true, false);
                    } else {
                        PhoneDetailActivity.callPhoneSimpleFragment(getActivity(), ChannelsAllFragment.class, null);
                    }
                    // add new channel group
                } else if (position == mAdapter.getCount() - 1) {
                    // Create request: the dialog gets a title and hint but no default text.
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.input_category_title));
                    bundle.putString("hint", getString(R.string.input_category_hint));
                    // Request code -1 tells onInputDialogClose to create a group rather than
                    // rename one.
                    InputFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), bundle, ChannelsGroupsFragment.this, -1);

                    // custom groups
                } else {
                    FlurryHelper.logEvent("settings-channels-group-tapped");
                    // The row text is the group name, passed both as the group key and as the
                    // screen title.
                    String groupName = (String) getListAdapter().getItem(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("groupName", groupName);
                    bundle.putString("titleResourceId", groupName);
                    if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                        ((ProjectBaseActivity) getActivity()).replaceFragment(ChannelsGroupEditFragment.class, bundle, true, false);
                    } else {
                        PhoneDetailActivity.callPhoneSimpleFragment(getActivity(), ChannelsGroupEditFragment.class, bundle);
                    }
                }
            }
        });

        // Long-press menus are offered only for custom groups; see onCreateContextMenu.
        registerForContextMenu(getListView());

        ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
        // initLoader returns an existing loader with this id if there is one, so the forced load
        // below runs only when there is no saved state and nothing was loaded yet.
        Loader<Object> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_favorite_channels_groups, null, contentLoader);
        if (savedInstanceState == null) {
            if (!mAlreadyLoaded) {
                l.forceLoad();
                mAlreadyLoaded = true;
            }
        }
    }

    @Override
    public void refresh() {
        // Reuses the running loader if present, otherwise registers it first, then always forces a
        // reload.
        Loader<Object> l = getActivity().getSupportLoaderManager().getLoader(R.id.loader_favorite_channels_groups);
        if (l == null) {
            ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
            l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_favorite_channels_groups, null, contentLoader);
        }
        l.forceLoad();
    }

    @Override
    public void onOffline() {

    }

    @Override
    public void onLoaderGroupReset(Loader<Object> objectLoader) {

    }

    @Override
    public void onLoadGroupFinished(Loader<Object> objectLoader, Object o) {
        // Results arriving after the fragment is detached, or null results, leave the current list
        // untouched.
        if (isAdded() && o != null) {
            if (objectLoader.getId() == R.id.loader_favorite_channels_groups) {
                mChannelsGroups = (Map<String, List<String>>) o;
                // Snapshot taken before any user edits, so any later edit that changes the hash
                // counts as a change.
                mChannelsGroupsHash = mChannelsGroups.hashCode();
                mAdapter = new ChannelsGroupsAdapter(getActivity());
                updateList();
                setListAdapter(mAdapter);
            }
        }
    }

    private void updateList() {
        mAdapter.setData(mChannelsGroups.keySet().toArray(new String[0]));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only custom-group rows get rename/delete; with four rows, only positions 1 and 2
        // qualify.
        if (info.position > 0 && info.position < (mAdapter.getCount() - 1)) {
            menu.add(0, 1, 0, R.string.rename);
            menu.add(0, 2, 0, R.string.delete);

        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Menu item id 1 is rename and id 2 is delete, matching the ids added in
        // onCreateContextMenu.
        String groupName = (String) getListAdapter().getItem(info.position);
        if (item.getItemId() == 1) {
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.rename));
            bundle.putString("message", getString(R.string.rename_playlist, groupName));
            bundle.putString("hint", getString(R.string.input_category_hint));
            bundle.putString("defaultInput", groupName);
            // The row position is the request code, so onInputDialogClose can read the old name
            // back from the adapter.
            InputFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), bundle, this, info.position);
        }
        if (item.getItemId() == 2) {
            FlurryHelper.logEvent("settings-channel-group-deleted");
            // Deletion only changes the in-memory map; persisting happens in onStop.
            mChannelsGroups.remove(groupName);
            updateList();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onInputDialogClose(int requestCode, String newName) {
        // A dialog closed with no text changes nothing.
        if (!TextUtils.isEmpty(newName)) {
            if (requestCode == -1) {
                FlurryHelper.logEvent("settings-channel-group-created");

                // An existing group with the same name keeps its channel list.
                List<String> l = new LinkedList<String>();
                // An existing group with the same name keeps its channel list.
                if (!mChannelsGroups.containsKey(newName)) {
                    mChannelsGroups.put(newName, l);
                }
                updateList();
            } else {
                FlurryHelper.logEvent("settings-channel-group-renamed");

                // requestCode is the row position given when the dialog opened, so this is the
                // name before renaming.
                String oldPlaylistName = (String) getListAdapter().getItem(requestCode);
                // Renaming to a name another group already uses is abandoned; renaming to the same
                // name still rebuilds an identical map.
                if (!newName.equals(oldPlaylistName) && mChannelsGroups.containsKey(newName)) {
                    return;
                }
                // rebuild the map so the renamed group keeps its position
                Map<String, List<String>> newMapPlaylist = new LinkedHashMap<String, List<String>>();
                Set<String> allGroups = mChannelsGroups.keySet();
                // The renamed key goes into a new map while the old one is being iterated, so the
                // map being read is never modified mid-loop. If the new name equals another
                // group's name, the rename is skipped above.
                for (String s : allGroups) {
                    if (oldPlaylistName.equals(s)) {
                        newMapPlaylist.put(newName, mChannelsGroups.get(s));
                    } else {
                        newMapPlaylist.put(s, mChannelsGroups.get(s));
                    }
                }
                // Clearing and refilling keeps the same map object, which the hash check in onStop
                // relies on.
                mChannelsGroups.clear();
                mChannelsGroups.putAll(newMapPlaylist);
                updateList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when edits changed the hash, e.g. after a delete, create or rename; a rename
        // to the same name leaves it equal and skips the save.
        if (mChannelsGroups != null && mChannelsGroupsHash != mChannelsGroups.hashCode()) {
            FlurryHelper.logEvent("settings-channel-group-changed");
            ((ProjectBaseActivity) getActivity()).getService().saveFavoriteChannelsList(mChannelsGroups);
            // Dropping the loader makes a later initLoader create a new one instead of returning
            // the loader holding the data from before the save.
            getSherlockActivity().getSupportLoaderManager().destroyLoader(R.id.loader_favorite_channels_groups);
        }
    }
}
