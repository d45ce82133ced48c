package com.misatix.android.get2clouds;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shrinks or grows its font so the text fits on the view's width.
 */
public class FontFitTextView extends AppCompatTextView {
    // Off screen paint tool created once to save time/memory on redoing it!
    public Paint mTestPaint;

    // Constructors
    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    /**
     * When created, mTestPaint gets made with the same attributes as the
     * TextView above.
     */
    public final void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /**
     * Re-size the font so the specified text fits in the text box assuming the
     * text box is the specified width. Try a binary search approach to test
     * different font sizes and find the best one!
     */
    public final void refitText(String text, int textWidth) {
        // Before layout the width is 0, so there is nothing to fit against.
        if (textWidth <= 0)
            return;

        int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();

        // exact fit: binary search between the maximum and minimum text size
        float trySize = 18 * getResources().getConfiguration().fontScale * getResources().getDisplayMetrics().density;
        float step_size = 6 * getResources().getConfiguration().fontScale * getResources().getDisplayMetrics().density;
        // Copy the current paint so measurements use the view's typeface and style.
        mTestPaint.set(this.getPaint());
        while(trySize - step_size > 0.5f)
        {
            float desiredTextSize = (trySize + step_size) / 2;
            mTestPaint.setTextSize(desiredTextSize);
            if(mTestPaint.measureText(text) >= availableWidth)
                trySize = desiredTextSize;
            else
                step_size = desiredTextSize;
        }
        // The bounds are already in pixels, so pixel units avoid scaling them again.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, step_size);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the width of the view changes
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        refitText(text.toString(), this.getWidth());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes affect the fit, so height-only changes are ignored.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }
}
