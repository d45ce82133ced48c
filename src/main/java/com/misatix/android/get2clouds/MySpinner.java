/*
 * Spinner subclass that passes every call to setSelection(int) to its own listener, even when the
 * position is unchanged, which the standard selection listener does not report.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class MySpinner extends Spinner
{
    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AdapterView.OnItemSelectedListener listener;
    @Override
    public void setSelection(int pos)
    {
        super.setSelection(pos);

        // The listener gets null parent and view and id 0, so it may use only the position.
        if (listener != null)
            listener.onItemSelected(null, null, pos, 0);
    }
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener)
    {
        this.listener = listener;
    }
}
