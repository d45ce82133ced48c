/*
 * Each bar keeps an int value plus a divisor, and updateTexts multiplies the two back to long
 * before ToastActivity.humanReadableByteCount formats them as byte counts. The constructor
 * inflates the layout once and starts both maxima at 0, so the first bar is indeterminate and the
 * second is hidden until setMax or setSecondaryMax gives it a range. Every setter refreshes the
 * texts at once, so callers may set values and maxima in any order.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog with two bars: the first for the whole job, the second for the current part.
 * ProgressActivity scales long values down to int and hands the divisor along, so the byte texts
 * under the bars show the real amounts. A first bar without maximum (0) runs indeterminate, a
 * second bar without maximum is hidden.
 */
public class DoubleProgressDialog extends AlertDialog {

    public ProgressBar mProgressBar1;
    public ProgressBar mProgressBar2;
    public TextView mProgressText1;
    public TextView mProgressText2;
    public TextView mMessageView;

    /**
     * Divisor that ProgressActivity scaled the first bar's values down by, multiplied back in
     * updateTexts; for example 3,000,000,000 bytes with divisor 1024 are stored as 2929687 and
     * shown as about 3 GB again.
     */
    public int mDivFac1 = 1;
    public int mDivFac2 = 1;

    public DoubleProgressDialog(Context context, int theme) {
        super(context, theme);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.double_progress_dialog, null);
        mMessageView = (TextView) view.findViewById(R.id.progressMessage);
        mProgressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        mProgressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
        mProgressText1 = (TextView) view.findViewById(R.id.progressText1);
        mProgressText2 = (TextView) view.findViewById(R.id.progressText2);
        setView(view);

        // Both maxima start at 0: the first bar spins with an empty text, and the second bar and
        // its text are gone.
        setMax(0, 1);
        setSecondaryMax(0, 1);
    }

    public boolean isIndeterminate() {
        return mProgressBar1.isIndeterminate();
    }

    public int getMax() {
        return mProgressBar1.getMax();
    }

    public int getSecondaryMax() {
        return mProgressBar2.getMax();
    }

    public void setMax(int max, int divFac) {
        mDivFac1 = divFac;
        // A maximum of 0 means the total is unknown, so the spinning bar shows instead of a "0 /
        // 0" text.
        mProgressBar1.setIndeterminate(max == 0);
        mProgressBar1.setMax(max);
        updateTexts();
    }

    public void setSecondaryMax(int max, int divFac) {
        mDivFac2 = divFac;
        mProgressBar2.setMax(max);
        // The bar and its text hide and show together, keyed on the maximum, which is the same
        // test updateTexts uses.
        mProgressBar2.setVisibility(max > 0 ? View.VISIBLE : View.GONE);
        mProgressText2.setVisibility(max > 0 ? View.VISIBLE : View.GONE);
        updateTexts();
    }

    public void setProgress(int progress) {
        mProgressBar1.setProgress(progress);
        updateTexts();
    }

    public void setSecondaryProgress(int progress) {
        mProgressBar2.setProgress(progress);
        updateTexts();
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void updateTexts() {
        if (mProgressBar1.isIndeterminate()) {
            mProgressText1.setText("");
        } else {
            // Casting to long before multiplying keeps the product from overflowing int; 2,000,000
            // × 2048 is already above Integer.MAX_VALUE.
            mProgressText1.setText(ToastActivity.humanReadableByteCount((long) mProgressBar1.getProgress() * mDivFac1)
                    + " / " + ToastActivity.humanReadableByteCount((long) mProgressBar1.getMax() * mDivFac1));
        }
        // While the second bar is hidden its text is not refreshed, but it is out of view anyway.
        if (mProgressBar2.getMax() > 0) {
            mProgressText2.setText(ToastActivity.humanReadableByteCount((long) mProgressBar2.getProgress() * mDivFac2)
                    + " / " + ToastActivity.humanReadableByteCount((long) mProgressBar2.getMax() * mDivFac2));
        }
    }
}
