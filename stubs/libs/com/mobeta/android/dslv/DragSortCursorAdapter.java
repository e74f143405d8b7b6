/*
 * Stand-in for DragSortCursorAdapter of the DragSortListView library (com.mobeta.android.dslv),
 * which is not available: a CursorAdapter for a DragSortListView. Drops and removes change only
 * the order in which the rows are shown: list positions are mapped to cursor positions until the
 * cursor changes.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

    /**
     * Cursor position of each list position; null while the order is the cursor's own.
     */
    private List<Integer> mOrder;

    public DragSortCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    private void ensureOrder() {
        if (mOrder == null) {
            mOrder = new ArrayList<Integer>();
            for (int i = 0; i < super.getCount(); i++) {
                mOrder.add(i);
            }
        }
    }

    private int cursorPosition(int position) {
        return mOrder == null ? position : mOrder.get(position);
    }

    @Override
    public void drop(int from, int to) {
        ensureOrder();
        mOrder.add(to, mOrder.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        ensureOrder();
        mOrder.remove(which);
        notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mOrder = null;
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        return mOrder == null ? super.getCount() : mOrder.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(cursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(cursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(cursorPosition(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(cursorPosition(position), convertView, parent);
    }
}
