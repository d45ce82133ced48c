package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference that verifies the stored real number of the active profile by an SMS code.
 * It is declared in R.xml.messsettings under key "verify_phonenumber"; MessSettingsActivity
 * hides it for "555" numbers and disables it once the number is verified.
 */
public class XMPPVerifyPhonenumberPref extends DialogPreference
{
    public Activity mContext;
    /**
     * Static, so the verifier started here outlives this preference instance;
     * XMPPEnterPhonenumberPref keeps its own, which is dropped before a new one starts.
     */
    public static XMPPPhonenumber mXMPPpn;

    public XMPPVerifyPhonenumberPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (Activity) context;
        setDialogTitle(R.string.verify);
        setDialogIcon(null);
    }

    public String getProfilePhonenumber()
    {
        return MessSettingsActivity.mIsSecondaryProfile ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber();
    }

    @Override
    public void showDialog(Bundle state)
    {
        // one verification at a time
        if(App.mPhonenumberVerificationIsRunning)
        {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.pleaseWait));
            return;
        }
        String phonenumber = getProfilePhonenumber();
        if(phonenumber.startsWith("00"))
            phonenumber = "+" + phonenumber.substring("00".length());
        setDialogMessage(App.getContext().getString(R.string.verifyPhonenumberText, phonenumber));
        super.showDialog(state);
        App.fixDlgStyle(getDialog());
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        String phonenumber = getProfilePhonenumber();
        if(!positiveResult || phonenumber.isEmpty() || phonenumber.startsWith("555"))
            return;
        if (XMPPEnterPhonenumberPref.mXMPPpn != null)
            XMPPEnterPhonenumberPref.mXMPPpn = null;
        mXMPPpn = new XMPPPhonenumber(mContext);
        mXMPPpn.StartPhonenumberverification(phonenumber, true, false, true, MessSettingsActivity.mIsSecondaryProfile);
    }
}
