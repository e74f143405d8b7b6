/*
 * Shows the subscribed channels as a drag-sortable list wrapped in a generic list layout. A
 * ContentLoaders loader delivers a Cursor, and the adapter binds each row into a ChannelView;
 * refresh() forces that loader to reload. Each drop asks the host activity's service to move the
 * channel and marks the fragment dirty. onStop logs an analytics event only when the dirty flag is
 * set, then always asks the service to update the channel configuration.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortCursorAdapter;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.interfaces.ITitleProvider;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.view.ChannelView;

/**
 * List all available channels.
 * 
 */
public class ChannelsAllFragment extends ChannelsAbstractLockedFragment implements IRefreshable, ITitleProvider, LoaderGroupCallback<Object> {
	/**
	 * Set by the adapter's drop and read in onStop; it is not cleared in this class.
	 */
	boolean mFlagDirty = false;

	@Override
	public int getTitle() {
		return R.string.title_account;
	}

	@Override
	protected int getListViewLayoutId() {
		return R.layout.phone_channel_item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View list = super.onCreateView(inflater, container, savedInstanceState);
		// The list built by the base class is placed inside phone_generic_list, and that wrapper
		// is returned as the fragment's view.
		ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.phone_generic_list, container, false);
		vf.addView(list);
		if (getActivity() instanceof PhoneDetailActivity) {
			getSherlockActivity().setTitle(getTitle());
		}
		return vf;
	}

	/**
	 * Ensures the forced load runs once per fragment instance, and not when the view is recreated
	 * from saved state.
	 */
	private boolean mAlreadyLoaded;

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
		Loader<Object> l = getActivity().getSupportLoaderManager().<Object> initLoader(R.id.loader_subscribed_channels_list, null, contentLoader);
		if (savedInstanceState == null && !mAlreadyLoaded) {
			l.forceLoad();
			mAlreadyLoaded = true;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh() {
		// The loader exists only after onViewCreated has called initLoader, so refresh must not
		// run before that.
		getActivity().getSupportLoaderManager().<Object> getLoader(R.id.loader_subscribed_channels_list).forceLoad();
	}

	@Override
	public void onOffline() {
	}

	@Override
	public void onLoadGroupFinished(Loader loader, Object data) {
		// Results from other loader ids and null data are ignored. The first cursor creates the
		// adapter, and later cursors are swapped in with changeCursor.
		if (isAdded() && data != null && loader.getId() == R.id.loader_subscribed_channels_list) {
			if (getListAdapter() == null) {
				setListAdapter(new ChannelsAdapter(getActivity(), (Cursor) data, false));
			} else {
				((ChannelsAdapter) getListAdapter()).changeCursor((Cursor) data);
			}
		}
	}

	@Override
	public void onLoaderGroupReset(Loader loader) {
	}

	public class ChannelsAdapter extends DragSortCursorAdapter {

		private Context mContext;

		public ChannelsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mContext = context;
		}

		@Override
		public void drop(int from, int to) {
			// The id is read from column 0 at the old position before super.drop reorders the
			// adapter. Reading it first makes it name the dragged channel.
			int itemId = ((Cursor) getItem(from)).getInt(0);
			super.drop(from, to);
			((ProjectBaseActivity) mContext).getService().changeChannelOrder(itemId, from, to);
			mFlagDirty = true;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.channel_phone_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((ChannelView) view).setData(cursor);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// The analytics event depends on a drop having happened, but the configuration update runs
		// on every stop.
		if (mFlagDirty) {
			FlurryHelper.logEvent("settings-channels-all-changed");
		}
		((ProjectBaseActivity) getActivity()).getService().updateChannelsConfiguration();
	}
}
