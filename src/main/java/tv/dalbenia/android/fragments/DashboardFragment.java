/*
 * Shows the navigation drawer menu as a list backed by the shared DashboardAdapter instance and
 * turns item clicks into tab switches on MainActivity. The checked row is tracked in
 * mCheckedPosition alongside the list view's own checked state, so both must be updated together.
 * A global-handler message for app_message_ws_update_inited makes the adapter rebuild its menu
 * items.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;

public class DashboardFragment extends SherlockListFragment implements Handler.Callback {
	
	/**
	 * Position of the checked row, or -1 when no row is checked.
	 */
	private int mCheckedPosition = -1;
	private DashboardAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registration here is paired with removeListener in onDestroy.
		final GlobalHandlerService event = SL.get(getActivity(), GlobalHandlerService.class);
		event.addListener(R.id.app_message_ws_update_inited, this);
	}
	
	@Override
	public void onDestroy() {
		final GlobalHandlerService event = SL.get(getActivity(), GlobalHandlerService.class);
		event.removeListener(R.id.app_message_ws_update_inited, this);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_dashboard, container, false);
		// Every caller gets the same adapter instance, built from the application context.
		mAdapter = DashboardAdapter.getInstance(getActivity());		
		setListAdapter(mAdapter);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		// on HC, menuItems can be activated
		if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setDividerHeight(1);
		}

		// select the first item when nothing further is checked
		if(getSelectedItemPos() <=0 ){
			// A fresh fragment has position -1, so row 0 is checked; a stored position of 0 is
			// simply checked again.
			setSelectedItemPos(0);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// remember selected item position
		setSelectedItemPos(position);
		
		// switch to the selected tab
		((MainActivity) getActivity()).switchTab(position, true);	
		
		// Log tab selection
		((MainActivity) getActivity()).flurryLogTab(position);
	}
	
	/**
	 * Sets the chosen position in tab list 
	 * @param position
	 */
	public void setSelectedItemPos(int position) {
		getListView().setItemChecked(position, true);
		mCheckedPosition = position;
	}

	/**
	 * Clears the checked position
	 */
	public void clearCheckedPosition() {
		// The guard keeps setItemChecked from being called with -1 when nothing is checked.
		if (mCheckedPosition >= 0) {
			getListView().setItemChecked(mCheckedPosition, false);
			mCheckedPosition = -1;
		}
	}
	
	/**
	 * Returns current checked item
	 * @return
	 */
	public int getSelectedItemPos() {
		return mCheckedPosition;	
	}
	
	/**
	 * Sets the user selection
	 *
	 * @param position
	 */
	public void selectItem(int position) {
		mCheckedPosition = position;
		getListView().setItemChecked(mCheckedPosition, true);
	}

    @Override
    public boolean handleMessage(Message msg) {
        // The adapter's notifyDataSetChanged first rebuilds the items through initMenuItems, so
        // rows can be added or removed, for example the recordings row when recording permission
        // changes.
        mAdapter.notifyDataSetChanged();
        return false;
    }
}
