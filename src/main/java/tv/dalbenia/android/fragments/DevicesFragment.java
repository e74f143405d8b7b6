/*
 * Shows a sectioned device list with STB rows first, then this device, then the other paired
 * devices, each group under a separator row, and lets the user rename or remove entries. The
 * device list arrives through a ContentLoaders loader under R.id.loader_device_list.
 * onLoadGroupFinished merges it with the STB accounts read from ServerApiService, which are kept
 * in mStbs. The click listener, context menu and rename dialog all pass an adapter position, and
 * several checks compare that position with mStbs.size() to tell STB rows from the rest.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.interfaces.ITitleProvider;

import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.InputFragmentDialog;
import tv.dalbenia.android.services.ServerApiService;

public class DevicesFragment extends SherlockListFragment implements IRefreshable, ITitleProvider,
        LoaderGroupCallback<Object>, InputFragmentDialog.InputFragmentDialogCallback {

    private DevicesAdapter mAdapter;
    /**
     * Set after the first forced load, so a view recreated for this same instance without saved
     * state does not force the load again.
     */
    private boolean mAlreadyLoaded;
    /**
     * STB accounts from the last load; its size marks where STB rows end, since with n accounts
     * positions 0 to n hold the STB separator and the STBs.
     */
    private List<StbAccount> mStbs;

    @Override
    public int getTitle() {
        // Returns a string resource ID, not the text itself.
        return R.string.devices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListFragment's own list view is placed inside the devices_fragment layout, which
        // becomes the fragment's root view.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.devices_fragment, container, false);
        vf.addView(list);
        return vf;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The other devices open the context menu (rename and remove); the STBs and this
                // device go straight to rename.
                if (!mAdapter.getItem(position).iSTBDevice && !mAdapter.getItem(position).isCurrentDevice) {
                    // A long click opens the context menu registered below, with this row's
                    // position in its menu info.
                    view.performLongClick();
                } else {
                    doRenameAction(position);
                }
            }
        });
        registerForContextMenu(getListView());

        ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);

        // initLoader reuses an existing loader with this ID; forceLoad runs only on a first
        // creation, so a restored fragment does not start a new fetch here.
        Loader<Object> l = getActivity().getSupportLoaderManager().initLoader(R.id.loader_device_list, null, contentLoader);
        if (savedInstanceState == null && !mAlreadyLoaded) {
            l.forceLoad();
            mAlreadyLoaded = true;
        }
    }

    @Override
    public void refresh() {
        // After destroyLoader has run elsewhere, initLoader builds a fresh loader here, and
        // forceLoad fetches even when a loader already exists.
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_device_list, null,
                new ContentLoaders(getActivity(), this)).forceLoad();
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Device device = mAdapter.getItem(info.position);
        menu.add(0, 1, 0, R.string.rename);
        // Remove is offered only past the STB rows and never for this device; with 2 STBs,
        // positions 0 to 2 are the separator and STBs, so only positions above 2 qualify.
        if (info.position > mStbs.size() && !device.isCurrentDevice) {
            menu.add(0, 0, 0, R.string.remove);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Device device = mAdapter.getItem(info.position);

        // Item ID 1 is rename and 0 is remove, matching the IDs given in onCreateContextMenu.
        if (item.getItemId() == 1) {
            doRenameAction(info.position);
        }

        if (item.getItemId() == 0) {
            FlurryHelper.logEvent("settings-device-other-deleted");
            ((ProjectBaseActivity) getActivity()).getService().removePairedDevice(device.deviceId);
            // The row is dropped from the adapter at once, and the loader is destroyed so the next
            // refresh creates a new one instead of reusing the old one.
            mAdapter.remove(device);
            getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_device_list);

        }
        return super.onContextItemSelected(item);
    }

    private void doRenameAction(final int position) {
        Device device = mAdapter.getItem(position);
        Bundle bundle = new Bundle();
        String deviceName;
        // An STB without a name is offered under the default name, so the dialog prefills that
        // text rather than an empty field.
        if (device.iSTBDevice && TextUtils.isEmpty(device.deviceName)) {
            deviceName = getActivity().getResources().getString(R.string.default_device_name);
        } else {
            deviceName = device.deviceName;
        }
        bundle.putString("title", getString(R.string.rename));
        bundle.putString("message", getString(R.string.msg_change_device_name, deviceName));
        bundle.putString("hint", getString(R.string.device_name));
        bundle.putString("defaultInput", deviceName);
        // The row position is passed as the dialog's request code and comes back in
        // onInputDialogClose.
        InputFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), bundle, this, position);
    }

    @Override
    public void onInputDialogClose(int requestCode, String newName) {
        // An empty or null entry leaves the device unchanged.
        if (!TextUtils.isEmpty(newName)) {
            // requestCode is the adapter position from doRenameAction; the flag passed to
            // setDeviceName is true for STB rows, the positions up to mStbs.size().
            Device device = mAdapter.getItem(requestCode);
            ((ProjectBaseActivity) getActivity()).getService().setDeviceName(device.deviceId, newName,
                    requestCode <= mStbs.size());
            if (device.iSTBDevice) {
                FlurryHelper.logEvent("settings-device-stb-renamed");
            } else {
                if (device.isCurrentDevice) {
                    FlurryHelper.logEvent("settings-device-current-renamed");
                } else {
                    FlurryHelper.logEvent("settings-device-other-renamed");
                }
            }
            // Removing and reinserting at the same position makes the adapter redraw the row with
            // the new name while keeping its place.
            mAdapter.remove(device);
            device.deviceName = newName;
            mAdapter.insert(device, requestCode);
            // Non-STB renames drop the loader so the next refresh refetches the list; STB renames
            // only ask the service to update the subscribed configuration.
            if (requestCode > mStbs.size()) {
                getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_device_list);
            } else {
            	((ProjectBaseActivity) getActivity()).getService().updateSubscribedConfigOnly();
            }
        }
    }

    @Override
    public void onLoadGroupFinished(Loader loader, Object data) {

        // Results that arrive after the fragment is detached, and null results, are ignored.
        if (isAdded() && data != null) {
            if (loader.getId() == R.id.loader_device_list) {
                List<Device> devices = (List<Device>) data;
                // The adapter is built once and reused; each later load clears and refills it.
                if (mAdapter == null) {
                    mAdapter = new DevicesAdapter(getActivity(), R.layout.list_item_device);
                    setListAdapter(mAdapter);
                }
                mAdapter.clear();
                mStbs = SL.get(getActivity(), ServerApiService.class).getAllSubscriptionStbAccounts();
                // With no STB accounts the STB separator is left out too, so the first row is the
                // other-devices separator.
                if (mStbs.size() > 0) {
                    mAdapter.add(Device.newSeparator(getActivity().getString(R.string.subscribed_stb)));
                    for (StbAccount stb : mStbs) {
                        mAdapter.add(Device.newStbDeviceInstance(stb.code, stb.deviceName));
                    }
                }

                mAdapter.add(Device.newSeparator(getActivity().getString(R.string.another_devices)));
                Device currentDevice = Device.newInstance(Application.getDeviceID(getActivity()), "");
                // This device is looked up with indexOf against an instance built from
                // Application.getDeviceID, so the match depends on Device.equals; when found, the
                // loaded entry is taken out of the list, flagged as current and shown in its own
                // section.
                int index = devices.indexOf(currentDevice);
                if (index > -1) {
                    currentDevice = devices.get(index);
                    devices.remove(index);
                    currentDevice.isCurrentDevice = true;
                    mAdapter.add(currentDevice);
                }
                // The anonymous-devices separator is added even when no devices follow it.
                mAdapter.add(Device.newSeparator(getActivity().getString(R.string.anonymous_devices)));
                for (Device device : devices) {
                    mAdapter.add(device);
                }
                // then add a current device
                if (index > -1) {
                    // The current device is put back at the end of the loaded list only after the
                    // other rows are added, so the adapter lists it once.
                    devices.add(currentDevice);
                }
            }
        }
    }

    @Override
    public void onLoaderGroupReset(Loader loader) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Two row types are chosen by deviceId: separator rows carry the ":listSeparator" ID and are
     * type 1 and disabled, and every other Device is type 0 and clickable.
     */
    public static class DevicesAdapter extends ArrayAdapter<Device> {
        private final int mResource;
        private final String mDefaultName;

        public DevicesAdapter(Context context, int resource) {
            super(context, resource, 0);
            mResource = resource;
            // The name shown for unnamed devices, resolved once at construction.
            mDefaultName = context.getResources().getString(R.string.default_device_name);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position, which keeps
            // separator rows from taking clicks.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return ":listSeparator".equals(getItem(position).deviceId) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only hands back a recycled view of the same type as this position, so a
            // reused view already has the right layout.
            if (convertView == null) {
                convertView = newView(getContext(), parent, position);
            }
            bindView(convertView, getContext(), position);
            return convertView;
        }

        public View newView(Context context, ViewGroup parent, int position) {
            View v = null;
            if (getItemViewType(position) == 0) {
                v = LayoutInflater.from(context).inflate(mResource, parent, false);
            }
            if (getItemViewType(position) == 1) {
                v = LayoutInflater.from(context).inflate(R.layout.separator_list_item, parent, false);
            }
            return v;
        }

        public void bindView(View view, Context context, int position) {
            Device item = getItem(position);
            if (getItemViewType(position) == 0) {
                TextView vDeviceName = ((TextView) view.findViewById(R.id.device_name));
                // Unnamed devices get the default name in the metadata_text color, and named ones
                // get their own name in the metadata_label color.
                if (TextUtils.isEmpty(item.deviceName)) {
                    vDeviceName.setText(mDefaultName);
                    vDeviceName.setTextColor(context.getResources().getColor(R.color.metadata_text));
                } else {
                    vDeviceName.setText(item.deviceName);
                    vDeviceName.setTextColor(context.getResources().getColor(R.color.metadata_label));
                }
                // A positive login timestamp is read as milliseconds and shown as a date with
                // year; equal start and end make formatDateRange print a single date. Without a
                // timestamp, the device ID is shown instead.
                if (item.lastLoginTimestamp > 0) {
                    ((TextView) view.findViewById(R.id.device_date)).setText(DateUtils.formatDateRange(getContext(),
                            item.lastLoginTimestamp, item.lastLoginTimestamp,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                } else {
                    ((TextView) view.findViewById(R.id.device_date)).setText(item.deviceId);
                }

            }
            // Separator rows carry their heading text in deviceName.
            if (getItemViewType(position) == 1) {
                ((TextView) view.findViewById(R.id.separator)).setText(item.deviceName);
            }
        }

    }

}
