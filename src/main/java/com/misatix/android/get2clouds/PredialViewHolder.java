/*
 * Holds a spinner row's cached views: prefix label, country-name label and flag icon.
 */
package com.misatix.android.get2clouds;

import android.widget.ImageView;
import android.widget.TextView;

public class PredialViewHolder {
    public TextView label;
    public TextView label2;
    public ImageView icon;
}
