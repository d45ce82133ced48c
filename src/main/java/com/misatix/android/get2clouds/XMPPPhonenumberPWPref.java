package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Preference that changes the password of the self-generated "555" main number. It is declared
 * in R.xml.messsettings under key "phonenumber_pw"; MessSettingsActivity shows it only for "555"
 * numbers with a stored password. Its dialog is XMPPPhonenumber's password dialog in change mode.
 */
public class XMPPPhonenumberPWPref extends DialogPreference
{
    public Activity mContext;
    /**
     * True while the password dialog changes the password; MessSettingsActivity keeps it over a
     * recreation and passes it on when it shows the dialog again.
     */
    public static boolean mChange555pw = false;

    public XMPPPhonenumberPWPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (Activity) context;
    }

    /**
     * Opens the password dialog in place of the preference's own dialog. The stored password
     * (XmppPhoneNrPW) belongs to the main number.
     */
    @Override
    public void onClick()
    {
        String phonenumber = XMPPPhonenumber.ReadPhonenumber();
        if(!phonenumber.startsWith("555"))
            return;
        mChange555pw = true;
        new XMPPPhonenumber(mContext).ShowPasswordDialogForSelfGeneratedNumber(phonenumber, "exists", true);
    }
}
