/*
 * Lets the user drag a detail panel sideways, with its translationX following the finger. Touches
 * pass through onInterceptTouchEvent, which takes over a mostly horizontal move, and then
 * onTouchEvent, which moves the panel and starts a fling on release. The per-frame animation runs
 * in draw(): it advances the Scroller, springs the panel back to its resting offset when idle, and
 * asks MainActivity to close the detail fragment once the panel is dragged more than half its
 * width either way. The Context must be a MainActivity.
 */
package tv.dalbenia.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;

public class MovieDetailContainer extends LinearLayout {

  /**
   * Resting translationX, read from a dimension resource; the panel springs back to it.
   */
  private int mInitialTranslation;

  private Scroller mScroller;

  private float mXTouch;

  private VelocityTracker mVelocityTracker;

  private float mYTouchDown;

  private float mXTouchDown;

  private int mTouchSlop;

  /**
   * True while a drag is in progress; it stops draw() from starting the spring-back animation.
   */
  private boolean mIsMoving;

  private long lastEvenTime = 0;

  private int mDisplayWidth;

  /**
   * Raw X of the latest sample, taken only after the finger has moved more than 5 px; 0 means no
   * sample yet.
   */
  private float lastEventX = 0;

  /**
   * The sample before lastEventX, used on release to find the direction of the last movement.
   */
  private float lastEventX2 = 0;

  public MovieDetailContainer(Context context) {
    super(context);
  }

  public MovieDetailContainer(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public MovieDetailContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    // Without this the framework may skip draw() for a LinearLayout, and the animation in draw()
    // would never run.
    setWillNotDraw(false);
    // Requires the Context to be an Activity.
    Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
    mDisplayWidth = display.getWidth();
    mVelocityTracker = VelocityTracker.obtain();
    mScroller = new Scroller(getContext());
    ViewConfiguration configuration = ViewConfiguration.get(getContext());
    mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    mInitialTranslation =
        getContext().getResources().getDimensionPixelSize(R.dimen.movieDetailCover);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (mScroller != null) {
      // Each frame applies the Scroller's position and invalidates again, so the animation keeps
      // going until the Scroller finishes.
      if (mScroller.computeScrollOffset()) {
        setTranslationX(mScroller.getCurrX());
        invalidate();
      } else if (!mIsMoving && getTranslationX() != mInitialTranslation) {
        mScroller.startScroll((int) getTranslationX(), 0, -(int) getTranslationX()
            + mInitialTranslation, 0, 500);
        invalidate();
      }
      // Dragged right past half the width closes the detail fragment.
      if (getTranslationX() > (getWidth() * 0.5)) {
        mScroller.forceFinished(true);
        ((MainActivity) getContext()).closeDetailFragment(null);
      }
      // Left-side close test. Example: width 1000 and display 800 give -200 - tx > 500, so it
      // closes once tx is below -700.
      if ((getWidth() - mDisplayWidth - getTranslationX()) > (getWidth() * 0.5)) {
        mScroller.forceFinished(true);
        ((MainActivity) getContext()).closeDetailFragment(null);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getChildCount() != 0) {
      mVelocityTracker.addMovement(event);
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        mScroller.forceFinished(true);
        mScroller.abortAnimation();
        mIsMoving = false;
        mXTouch = event.getRawX();
        mXTouchDown = event.getRawX();
        mYTouchDown = event.getRawY();
        lastEventX = 0;
        lastEventX2 = 0;
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        mIsMoving = true;
        float xPos = getTranslationX();
        float mXOffset = mXTouch - event.getRawX();
        // A zero-length scroll followed by computeScrollOffset jumps straight to the target.
        // Example: translation 100 and finger moving from 500 to 540 give offset -40, so the new
        // translation is 140.
        mScroller.startScroll((int) getTranslationX(), 0, -(int) mXOffset, 0, 0);
        mScroller.computeScrollOffset();
        mXOffset = mScroller.getCurrX();
        setTranslationX(mXOffset);
        mXTouch = event.getRawX();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {


        if (mIsMoving) {
          mIsMoving = false;
          // Velocity is in pixels per second, with its size capped at 3000.
          mVelocityTracker.computeCurrentVelocity(1000, 3000);
          float velocityOriginal = mVelocityTracker.getXVelocity();
          int velocity = (int) Math.abs(velocityOriginal);
          float dX = 0;
          // The fling's sign comes from finger positions, not from the tracker. If an older sample
          // exists and differs, mXTouch - lastEventX2 gives the direction (positive means
          // rightward). Otherwise the total displacement since the down touch gives it.
          if (lastEventX2 != 0 && Math.abs(mXTouch - lastEventX2) > 0) {
            dX = mXTouch - lastEventX2;
            velocity *= dX > 0 ? 1 : -1;
          } else {
            dX = mXTouchDown - mXTouch;
            velocity *= dX > 0 ? -1 : 1;
          }
          mScroller.fling((int) getTranslationX(), 0, velocity, 0, // Velocity
              -3000, 3000, // X Min and Max
              0, 0);
          invalidate();
        }
      }
      // A sample is only recorded after more than 5 px of movement, so small jitter does not
      // replace the direction reference.
      if (event.getAction() == MotionEvent.ACTION_MOVE
          && (lastEventX == 0 || Math.abs(mXTouch - lastEventX) > 5)) {
        if (lastEventX2 == 0 || Math.abs(lastEventX2 - mXTouch) > 5) {
          lastEventX2 = lastEventX;
        }
        lastEventX = event.getRawX();
        lastEvenTime = event.getEventTime();
      }
      // Returning true keeps the later events of the gesture coming to this view.
      return true;
    }
    return false;
  }

  public void stopFly() {
    // While an animation is running, it is stopped and its end point set to the rest offset.
    // Otherwise the panel is placed at the rest offset directly.
    if (!mScroller.isFinished()) {
      mScroller.forceFinished(true);
      mScroller.abortAnimation();
      mScroller.setFinalX(mInitialTranslation);
      mScroller.extendDuration(200);
      invalidate();
    } else {
      setTranslationX(getResources().getDimension(R.dimen.movieDetailCover));
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean result = false;
    if (getChildCount() > 0) {
      /*
       * This method JUST determines whether we want to intercept the motion. If we return true, onTouchEvent will be
       * called and we do the actual scrolling there.
       */

      final int action = ev.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          /*
           * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
           */
          onTouchEvent(ev);
          return result;
        case MotionEvent.ACTION_MOVE: {
          result = false;
          mIsMoving = false;
          // A move is taken over once it goes more than one slop horizontally while staying under
          // two slops vertically. Example: with slop 16, dx 20 and dy 10 are taken over, but dy 40
          // is not.
          if (Math.abs(ev.getRawX() - mXTouchDown) > mTouchSlop) {
            if (Math.abs(ev.getRawY() - mYTouchDown) < mTouchSlop * 2) {
              // The event is rewritten as DOWN, so onTouchEvent resets its reference points here
              // and the drag starts without a jump.
              ev.setAction(MotionEvent.ACTION_DOWN);
              onTouchEvent(ev);
              return true;
            }
          }
          break;
        }
        default:
          break;
      }
    }

    return super.onInterceptTouchEvent(ev);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The tracker is recycled in onDetachedFromWindow, so a reattached view needs a new one.
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // mVelocityTracker is obtained again in onAttachedToWindow if this instance is reattached.
    mVelocityTracker.recycle();
    mVelocityTracker = null;
  }

}
