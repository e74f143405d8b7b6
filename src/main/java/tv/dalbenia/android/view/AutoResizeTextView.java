package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks its text size, down to 8sp, until the text fits its width; the size from the layout is
 * the largest used.
 */
public class AutoResizeTextView extends TextView {

	private final float mMaxTextSize;
	private final float mMinTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w);
	}

	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// called from the super constructor before the sizes are known
		if (available <= 0 || mMaxTextSize == 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > mMinTextSize && paint.measureText(text) > available) {
			size = Math.max(mMinTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
