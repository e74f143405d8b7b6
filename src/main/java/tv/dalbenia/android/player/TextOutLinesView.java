package tv.dalbenia.android.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text over video: drawn with a black outline first, then filled in its own colour. The outline
 * is 2 px times the display density.
 */
public class TextOutLinesView extends TextView {

	private static final float OUTLINE_WIDTH = 2f;

	private float mDensity = 1f;
	// true while onDraw swaps colours, so the swap does not invalidate again
	private boolean mDrawing;

	public TextOutLinesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDensity(float density) {
		mDensity = density;
		invalidate();
	}

	@Override
	public void invalidate() {
		if (!mDrawing) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mDrawing = true;
		ColorStateList textColors = getTextColors();
		Paint paint = getPaint();

		setTextColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(OUTLINE_WIDTH * mDensity);
		super.onDraw(canvas);

		setTextColor(textColors);
		paint.setStyle(Paint.Style.FILL);
		super.onDraw(canvas);
		mDrawing = false;
	}
}
