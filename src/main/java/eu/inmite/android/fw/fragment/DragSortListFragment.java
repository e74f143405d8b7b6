package eu.inmite.android.fw.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import eu.inmite.android.fw.R;

/**
 * A list fragment whose rows can be dragged to a new place. The view it creates is the list
 * itself, not yet attached: subclasses put it into their own layout.
 */
public abstract class DragSortListFragment extends SherlockListFragment {

    protected boolean removeEnabled = false;
    protected boolean sortEnabled = true;
    protected int dragStartMode = DragSortController.ON_DOWN;
    protected int removeMode = DragSortController.FLING_REMOVE;

    /**
     * @return a layout whose root is a DragSortListView with id android.R.id.list
     */
    protected int getListViewLayoutId() {
        return R.layout.phone_channel_item;
    }

    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragSortListView dslv = (DragSortListView) inflater.inflate(getListViewLayoutId(), container, false);
        DragSortController controller = buildController(dslv);
        dslv.setFloatViewManager(controller);
        dslv.setOnTouchListener(controller);
        return dslv;
    }
}
