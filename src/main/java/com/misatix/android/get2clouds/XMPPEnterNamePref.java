package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog preference for the profile name that contacts see, of the main or the secondary
 * profile. It is declared in R.xml.messsettings under key "enter_name". A changed name sets
 * MessSettingsActivity.mNameChanged, which makes the settings screen restart.
 */
public class XMPPEnterNamePref extends DialogPreference
{
    public Activity mContext;
    public EditText mNameEditText = null;

    public XMPPEnterNamePref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (Activity) context;
        setDialogTitle(R.string.name);
        setDialogIcon(null);
    }

    public String getNameKey()
    {
        return MessSettingsActivity.mIsSecondaryProfile ? "MyXmppNameAdd" : "MyXmppName";
    }

    @Override
    public CharSequence getSummary()
    {
        String name = XMPPTransfer.getSharedPreferencesString_Cached(getNameKey());
        if(!name.isEmpty())
            return name;
        return App.getContext().getResources().getString(R.string.enterNameSummary);
    }

    /**
     * Any exception from showDialog is swallowed, so a failed open leaves no dialog and no error.
     */
    public void show()
    {
        try
        {
            showDialog(null);
        }
        catch(Exception rtex)
        {
        }
    }

    @Override
    public void showDialog(Bundle state)
    {
        super.showDialog(state);
        App.fixDlgStyle(getDialog());
    }

    @Override
    public View onCreateDialogView()
    {
        mNameEditText = new EditText(mContext);
        mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mNameEditText.setHint(R.string.name);
        mNameEditText.setText(XMPPTransfer.getSharedPreferencesString_Cached(getNameKey()));
        return mNameEditText;
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(!positiveResult || mNameEditText == null)
            return;
        // the name travels inside XML-like message bodies, so the characters they forbid go
        String name = XMPPTransfer.removeForbiddenChars(mNameEditText.getText().toString()).trim();
        if(name.equals(XMPPTransfer.getSharedPreferencesString_Cached(getNameKey())))
            return;
        XMPPTransfer.putSharedPreferencesString_Cached(getNameKey(), name);
        MessSettingsActivity.mNameChanged = true;
    }
}
