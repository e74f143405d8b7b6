/*
 * Hosts a list of checkboxes inside a scrolling panel and keeps the panel inside a vertical space
 * the caller supplies. The only child must be a ViewGroup; addCheckbox inflates items into it and
 * clear empties it. After each layout, if the panel's bottom goes past the height given to
 * setHeightSpace, it is moved up.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class FacetDetail extends ScrollView {

  /**
   * Height the panel must fit within; it stays 0 until setHeightSpace is called, and while it is 0
   * no repositioning happens.
   */
  private int mParentHeight;

  public FacetDetail(Context context) {
    super(context);
  }

  public FacetDetail(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public FacetDetail(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {

  }

  @Override
  protected void onDraw(Canvas canvas) {
    invalidate();
    super.onDraw(canvas);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    DebugLog.v("FacetDetail.onLayout() - " + changed + ", height: " + getHeight() + ", top: "
        + getTop());
    // getY and setY exist only from Honeycomb on, so older platforms skip the adjustment.
    if (UIUtils.hasHoneycomb()) {
      if (getY() + getHeight() > mParentHeight && mParentHeight > 0) {
        DebugLog.v("FacetDetail.onLayout() - detected out of windows situation move to up");
        int margin = ((FrameLayout.LayoutParams) getLayoutParams()).topMargin;
        // The shift is at least the top margin, at least the overflow, and never more than the
        // current Y, so the top cannot go above 0. Example: Y 400, height 300, parent 600, margin
        // 20 gives overflow 100, so shift is min(max(20,100),400) = 100 and Y becomes 300.
        int shift = (int) Math.min(Math.max(margin, (getY() + getHeight()) - mParentHeight), getY());
        setY(getY() - shift);
      }
    }
  }

  public void setHeightSpace(int parentHeight) {
    mParentHeight = parentHeight;
  }

  public void clear() {
    // Assumes child 0 exists and is a ViewGroup; otherwise the cast or call fails.
    ViewGroup corner = (ViewGroup) getChildAt(0);
    corner.removeAllViews();
  }

  public void addCheckbox(String tag, String text, boolean isChecked,
      CompoundButton.OnCheckedChangeListener listener, boolean disabled) {
    // attachToRoot is false because the item goes into the inner container, not into this view;
    // the layout's root must be a CheckBox.
    CheckBox item =
        (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.search_item, this, false);
    item.setChecked(isChecked);
    item.setTag(tag);
    item.setText(text);
    if (disabled) {
      item.setEnabled(false);
      item.setTextColor(getResources().getColor(R.color.isDisabledGrey));
    }
    // The listener is attached after setChecked, so the initial state does not fire it.
    item.setOnCheckedChangeListener(listener);
    ViewGroup corner = (ViewGroup) getChildAt(0);
    corner.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }
}
