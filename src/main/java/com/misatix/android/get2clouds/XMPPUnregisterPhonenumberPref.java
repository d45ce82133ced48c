package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference that unregisters the number of the active profile at the server and here.
 * It is declared in R.xml.messsettings under key "unregister_phonenumber". The settings screen
 * restarts without the number once it is deleted.
 */
public class XMPPUnregisterPhonenumberPref extends DialogPreference
{
    public Activity mContext;

    public XMPPUnregisterPhonenumberPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (Activity) context;
        setDialogTitle(R.string.unregisterPhonenumber);
        setDialogIcon(null);
    }

    @Override
    public void showDialog(Bundle state)
    {
        String phonenumber = MessSettingsActivity.mIsSecondaryProfile ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber();
        if(phonenumber.startsWith("00"))
            phonenumber = "+" + phonenumber.substring("00".length());
        setDialogMessage(App.getContext().getString(R.string.unregisterPhonenumberText, phonenumber));
        super.showDialog(state);
        App.fixDlgStyle(getDialog());
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(!positiveResult)
            return;
        final boolean secondary = MessSettingsActivity.mIsSecondaryProfile;
        // the server request must not run on the main thread
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                new XMPPPhonenumber(mContext).UnregisterPhonenumberCore(secondary, false, true);
            }
        }, "UnregisterPhonenumber").start();
    }
}
