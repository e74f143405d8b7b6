/*
 * Stand-in for QuickAction of the QuickAction library (net.londatiga.android), which is not
 * available: a popup list of actions anchored to a view. A click calls the item listener with the
 * action id and then dismisses; a dismiss without a click calls the dismiss listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction implements PopupWindow.OnDismissListener {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final LinearLayout mTrack;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    private boolean mDidAction;

    public QuickAction(Context context) {
        this(context, VERTICAL);
    }

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets a touch outside dismiss the popup
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        mWindow.setOutsideTouchable(true);
        mWindow.setOnDismissListener(this);
    }

    /**
     * The stand-in has one animation, the platform's dialog one, for every style.
     */
    public void setAnimStyle(int animStyle) {
        mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mTrack.getChildCount();
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        TextView item = new TextView(mContext);
        item.setText(action.getTitle());
        item.setTextColor(Color.WHITE);
        item.setPadding(padding, padding, padding, padding);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                mDidAction = true;
                mWindow.dismiss();
            }
        });
        mTrack.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Shows the popup below the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        mDidAction = false;
        mWindow.showAsDropDown(anchor);
    }

    @Override
    public void onDismiss() {
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }
}
