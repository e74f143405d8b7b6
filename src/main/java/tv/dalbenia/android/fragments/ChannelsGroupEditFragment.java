/*
 * Edits one favourite group, named by the "groupName" argument. All channels are listed: first the
 * group's members in group order, then the remaining channels in Channel's natural order, each
 * block under its own separator row. Two loaders supply the data, the channel map and the group
 * map, and the list is built only once both have arrived. Checking a row, clicking it or dragging
 * it edits mChannelsInGroup, which is the same list object held in mChannelsGroupsData. On stop, a
 * change in the group map's hash triggers a save through the host activity's service.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.interfaces.IRefreshable;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.view.ChannelView;

/**
 * Shows and organizes the channels of a single group.
 * 
 */
public class ChannelsGroupEditFragment extends ChannelsAbstractLockedFragment implements CompoundButton.OnCheckedChangeListener, IRefreshable,
		LoaderGroupCallback<Object> {

	/**
	 * mChannelsInGroup is the list object stored in this map (a missing group is added to it), so
	 * edits change the map. The hash is taken at load time to detect those edits.
	 */
	private LinkedHashMap<String, List<String>> mChannelsGroupsData;
	/**
	 * Member channel keys in display order; the order here is what the comparator and setData use.
	 */
	private List<String> mChannelsInGroup;
	/**
	 * Channel key to Channel, from the channels info loader; its keys decide which group members
	 * survive pruning.
	 */
	private Map<String, Channel> mChannelsMap;
	private String mGroupName;
	private int mChannelsGroupsDataHash;

	@Override
	protected int getListViewLayoutId() {
		return R.layout.phone_channel_item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View list = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup vf = (ViewGroup) inflater.inflate(R.layout.phone_generic_list, container, false);
		vf.addView(list);
		return vf;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The title comes from the arguments only on the phone detail host.
		if (getActivity() instanceof PhoneDetailActivity && getArguments() != null) {
			getSherlockActivity().setTitle(getArguments().getString("groupName"));
		}

		((DragSortListView) getListView()).setDropListener(onDrop);
		((DragSortListView) getListView()).setRemoveListener(onRemove);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Channel item = (Channel) getListAdapter().getItem(position);
				ChannelView channelView = (ChannelView) view;
				String channelKey = channelView.getChannelKey();
				// The view's current checked state decides membership. Unlike onCheckedChanged,
				// this path does not re-sort the list.
				if (channelView.isChecked()) {
					if (!mChannelsInGroup.contains(channelKey)) {
						mChannelsInGroup.add(channelKey);
					}
				} else {
					mChannelsInGroup.remove(channelKey);
				}
			}

		});

		ContentLoaders contentLoader = new ContentLoaders(getActivity(), this);
		// Both loaders share one callback object, and either may finish first.
		getActivity().getSupportLoaderManager().<Object> initLoader(R.id.loader_channels_info_list, null, contentLoader);
		getActivity().getSupportLoaderManager().<Object> initLoader(R.id.loader_favorite_channels_groups, null, contentLoader);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh() {
		// Only the group map is reloaded, and the channel map from the earlier load is kept.
		getActivity().getSupportLoaderManager().<Object> getLoader(R.id.loader_favorite_channels_groups).forceLoad();
	}

	@Override
	public void onOffline() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadGroupFinished(Loader loader, Object data) {
		// Each result is stored by loader id. The block below runs only once both results are
		// present and the group name is set.
		if (isAdded() && data != null) {
			if (loader.getId() == R.id.loader_channels_info_list) {
				mChannelsMap = (Map<String, Channel>) data;
			}
			if (loader.getId() == R.id.loader_favorite_channels_groups) {
				mGroupName = getArguments().getString("groupName");
				mChannelsGroupsData = (LinkedHashMap<String, List<String>>) data;
				// This hash is the baseline onStop compares against. The put and the pruning below
				// run after it is taken, so they can also make onStop save the map.
				mChannelsGroupsDataHash = mChannelsGroupsData.hashCode();
			}
			if (mChannelsMap != null && mGroupName != null && mChannelsGroupsData != null) {
				mChannelsInGroup = mChannelsGroupsData.get(mGroupName);
				// A group missing from the map gets an empty list, and that list is put into the
				// map so later edits are stored there.
				if (mChannelsInGroup == null) {
					mChannelsInGroup = new LinkedList<String>();
					mChannelsGroupsData.put(mGroupName, mChannelsInGroup);
				}
				// The loop walks a copy made by toArray, so removing entries during the loop is
				// allowed. Keys with no channel in mChannelsMap are dropped.
				for (Object s : mChannelsInGroup.toArray()) {
					if (!mChannelsMap.containsKey(s)) {
						mChannelsInGroup.remove(s);
					}
				}
				mAdapter = new ChannelsAdapter(getActivity(), this);
				// The member list must be set before updateChannelsData, because setData reads its
				// size.
				mAdapter.setChannelsInGroup(mChannelsInGroup);
				updateChannelsData();
				setListAdapter(mAdapter);
			}

		}

	}

	private void updateChannelsData() {
		// Members sort by their index in the group and come before non-members. Non-members sort
		// by Channel.compareTo. For example, with group [b, a] and channels a, b, c, the order is
		// b, a, c. The TreeSet keeps only one of any two channels that this comparator ranks
		// equal.
		TreeSet<Channel> mChannels = new TreeSet<Channel>(new Comparator<Channel>() {

			@Override
			public int compare(Channel lhs, Channel rhs) {
				boolean lhsC = mChannelsInGroup.contains(lhs.channelKey);
				boolean rhsC = mChannelsInGroup.contains(rhs.channelKey);
				return lhsC && rhsC ? (int) Math.signum(mChannelsInGroup.indexOf(lhs.channelKey) - mChannelsInGroup.indexOf(rhs.channelKey))
						: !lhsC && !rhsC ? lhs.compareTo(rhs) : lhsC && !rhsC ? -1 : !lhsC && rhsC ? 1 : 0;
			};

		});
		mChannels.addAll(mChannelsMap.values());
		// setData assumes the first mChannelsInGroup.size() entries are members. This holds
		// because members sort first and pruning removed member keys that have no channel.
		mAdapter.setData(mChannels.toArray(new Channel[0]));
	}

	@Override
	public void onLoaderGroupReset(Loader loader) {
	}

	@Override
	public void onStop() {
		super.onStop();
		// Nothing is saved unless the hash changed. Destroying the groups loader makes a later
		// initLoader start a new load instead of returning the old result.
		if (mChannelsGroupsData != null && mChannelsGroupsDataHash != mChannelsGroupsData.hashCode()) {
			((ProjectBaseActivity) getActivity()).getService().saveFavoriteChannelsList(mChannelsGroupsData);
			getSherlockActivity().getSupportLoaderManager().destroyLoader(R.id.loader_favorite_channels_groups);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag is read as the channel key.
		String channelKey = (String) buttonView.getTag();
		if (isChecked) {
			if (!mChannelsInGroup.contains(channelKey)) {
				mChannelsInGroup.add(channelKey);
			}
		} else {
			mChannelsInGroup.remove(channelKey);
		}
		// Re-sorting moves a newly checked channel into the member block, or a newly unchecked one
		// out of it.
		updateChannelsData();
		mAdapter.notifyDataSetChanged();
	}

	private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Adapter position 0 is the first header, so list index = position - 1. The target
			// index is clamped to [0, size - 1].
			int fromIndex = from - 1;
			int toIndex = to - 1;
			if (toIndex > mChannelsInGroup.size() - 1) {
				toIndex = mChannelsInGroup.size() - 1;
			}
			if (toIndex < 0) {
				toIndex = 0;
			}
			// Example: with 3 members, a drop from 2 to 4 gives fromIndex 1 and toIndex 3, which
			// is clamped to 2, so the key moves to the end. fromIndex is not clamped;
			// SectionController.startDrag only allows drags that start before the disabled
			// separator.
			String channelKey = mChannelsInGroup.get(fromIndex);
			mChannelsInGroup.remove(fromIndex);
			mChannelsInGroup.add(toIndex, channelKey);
			updateChannelsData();
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Removal gestures have no effect on the group.
	 */
	private final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};

	private ChannelsAdapter mAdapter;

	public static class ChannelsAdapter extends BaseAdapter {

		private final Context mContext;
		private Channel[] mChannels;
		private List<String> mChannelsInGroup;
		private final ChannelsGroupEditFragment mFragment;

		public ChannelsAdapter(Context context, ChannelsGroupEditFragment fragment) {
			mContext = context;
			mFragment = fragment;
		}

		/**
		 * Layout: [active separator][members][disabled separator][others]. For example, 5 channels
		 * with 2 members give an array of length 7, with separators at 0 and 3. Separators are
		 * marked by the ":listSeparator" key.
		 */
		public void setData(Channel[] channels) {
			mChannels = new Channel[channels.length + 2];
			mChannels[0] = new Channel();
			mChannels[0].name = mContext.getString(R.string.group_edit_active_channels);
			mChannels[0].channelKey = ":listSeparator";

			int inGroup = mChannelsInGroup.size();

			System.arraycopy(channels, 0, mChannels, 1, inGroup);

			mChannels[inGroup + 1] = new Channel();
			mChannels[inGroup + 1].name = mContext.getString(R.string.group_edit_disabled_channels);
			mChannels[inGroup + 1].channelKey = ":listSeparator";

			System.arraycopy(channels, inGroup, mChannels, inGroup + 2, channels.length - inGroup);

			mChannels = mChannels;
		}

		public Context getContext() {
			return mContext;
		}

		@Override
		public int getCount() {
			return mChannels.length;
		}

		@Override
		public Object getItem(int position) {
			return mChannels[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is re-sorted.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only channel rows (type 0) are enabled; separator rows cannot be clicked.
			return getItemViewType(position) == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = 0;
			try {
				if (":listSeparator".equals(((Channel) getItem(position)).channelKey)) {
					viewType = 1;
				}
			}
			catch (NullPointerException e) {
				DebugLog.wtf("p:" + position + ", c:" + getItem(position));
				viewType = 1;
			}
			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as-is. Because there are two view types, a recycled view
			// should match this position's type.
			if (convertView == null) {
				convertView = newView(getContext(), parent, position);
			}
			bindView(convertView, getContext(), position);
			return convertView;
		}

		public View newView(Context context, ViewGroup parent, int position) {
			View v = null;
			if (getItemViewType(position) == 0) {
				v = LayoutInflater.from(context).inflate(R.layout.channel_phone_list_edit_item, parent, false);
			}
			if (getItemViewType(position) == 1) {
				v = LayoutInflater.from(context).inflate(R.layout.channel_phone_list_item_separator2, parent, false);
			}
			return v;
		}

		public void bindView(View view, Context context, int position) {
			if (getItemViewType(position) == 0) {
				ChannelView cv = (ChannelView) view;
				// The listener is removed while setting the checked state. Otherwise binding would
				// call onCheckedChanged, which edits the group and re-sorts it.
				cv.setOnCheckedChangeListener(null);
				cv.setData((Channel) getItem(position));
				cv.setChecked(mChannelsInGroup.contains(((ChannelView) view).getChannelKey()));
				cv.setOnCheckedChangeListener(mFragment);
				// Member rows sit at positions 1 to size, so any higher position is a non-member
				// and has its drag handle hidden.
				view.findViewById(R.id.drag_handle).setVisibility(position > mChannelsInGroup.size() ? View.GONE : View.VISIBLE);
			}
			if (getItemViewType(position) == 1) {
				((TextView) view.findViewById(R.id.separator)).setText(((Channel) getItem(position)).name);

			}
		}

		public void setChannelsInGroup(List<String> channelsInGroup) {
			mChannelsInGroup = channelsInGroup;
		}

	}

	/**
	 * Installs SectionController so that dragging is limited to the member block.
	 */
	@Override
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new SectionController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}

	/**
	 * Keeps the floating row between the two separators while a drag is in progress.
	 */
	public class SectionController extends DragSortController {

		private final DragSortListView mDslv;
		private int mPos;

		public SectionController(DragSortListView dslv) {
			super(dslv);
			mDslv = dslv;
		}

		@Override
		public View onCreateFloatView(int position) {
			mPos = position;
			return super.onCreateFloatView(position);
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
			final int first = mDslv.getFirstVisiblePosition();
			final int lvDivHeight = mDslv.getDividerHeight();
			{
				// Adapter position size + 1 is the disabled separator. Its child index is position
				// minus the first visible position; for example, with 3 members and first 0 it is
				// child 4. If that child is visible, the row's top is capped so the whole row
				// stays above it.
				int maxPos = mChannelsInGroup.size() + 1;
				View div = mDslv.getChildAt(maxPos - first);

				if (div != null) {
					int maxlimit = div.getTop() - lvDivHeight - floatView.getHeight();
					if (floatPoint.y > maxlimit) {
						floatPoint.y = maxlimit;
					}
				}
			}

			{
				// The active separator at position 0 is a visible child only when first is 0.
				// Otherwise getChildAt gets an out-of-range index, returns null, and no lower
				// limit is applied.
				View div = mDslv.getChildAt(0 - first);
				if (div != null) {
					int minLimit = div.getBottom() + lvDivHeight;
					if (floatPoint.y < minLimit) {
						floatPoint.y = minLimit;
					}
				}
			}

			super.onDragFloatView(floatView, floatPoint, touchPoint);
		}

		@Override
		public boolean startDrag(int position, int deltaX, int deltaY) {
			// Positions at or after the disabled separator (size + 1) never start a drag.
			return position < mChannelsInGroup.size() + 1 ? super.startDrag(position, deltaX, deltaY) : false;
		}
	}
}
