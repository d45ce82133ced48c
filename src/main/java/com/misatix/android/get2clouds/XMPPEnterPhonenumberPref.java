package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extends DialogPreference, so the framework calls onBindDialogView while showDialog builds the
 * dialog, before showDialog here can reach the dialog's buttons. That order matters: mOK is still
 * null during binding, so EnableOKButton does nothing until showDialog has fetched the positive
 * button.
 */
public class XMPPEnterPhonenumberPref extends DialogPreference
{
    /**
     * Host activity, cast from the constructor's context; runOnUiThread and requestPermissions go
     * through it.
     */
    public Activity mContext;
    /**
     * Static, so the XMPPPhonenumber running the verification outlives this preference instance;
     * onDialogClosed and onRequestPermissionsResult replace it each time verification starts.
     */
    public static XMPPPhonenumber mXMPPpn;
    /**
     * Prefix proposed for a real number: taken from the proposed number in getMyPhonenumber, else
     * from SIM slot 0, else guessed from the device locale. It is compared with each spinner row's
     * prefix string to pick the selection.
     */
    public String mCountryPrefix = "";
    /**
     * Country prefixes per SIM: indices 0 and 1 are filled by getSimCountrys for the two slots,
     * and getMyPhonenumber may add one further prefix to the first empty entry or to index 2. An
     * empty string means no prefix is known for that entry.
     */
    public String[] mSimPrefixes = {"", "", ""};
    public Spinner mEnterPrefixSpinner;
    public EditText mEnterPhonenumberEditText;
    /**
     * Values the dialog proposed when it opened; onSaveInstanceState compares against them, so
     * only user edits are saved.
     */
    public String mEnterPhonenumberEditTextDefault;
    public String mEnterPrefixEditTextDefault;
    /**
     * Proposed full number, normalized, set at every bind by getMyPhonenumber.
     */
    public String mPhonenumber = "";
    /**
     * mPhonenumber with its prefix and leading zeros removed; this is the text shown in the field
     * for a real number.
     */
    public String mPhonenumberWithoutPrefix = "";
    /**
     * Restored from saved instance state; when non-empty, showDialog puts these back into the
     * field and spinner instead of the proposals.
     */
    public String mEnteredPhonenumber = "";
    public String mEnteredPrefix = "";
    /**
     * Restored checkbox state; when set, onBindDialogView unlocks all inputs as if the box had
     * been ticked.
     */
    public boolean mChangeCBChecked = false;
    public CheckBox mChangePhonenumberCheckbox;
    /**
     * True while the number is a self-generated one under the "555" entry. The spinner listener,
     * both radios, a refused permission and getMyPhonenumber all write it, and onDialogClosed uses
     * it to choose between prefixing "555" and prefixing the country code.
     */
    public boolean mSelfGeneratedPhonenumber = false;
    /**
     * mOK stays null until showDialog fetches the positive button, so OK checks made during
     * binding have no effect.
     */
    public Button mOK = null, mAuto555;
    /**
     * Set by getMyPhonenumber when the profile already has a number, meaning this dialog changes
     * an existing registration; inputs then stay locked and OK disabled until the change checkbox
     * is ticked.
     */
    public boolean mInitialChangePhonenumber = false;
    public RadioButton mUseRealPhonenumberRadioButton, mCreateSelfGenNumberRadioButton;
    /**
     * Whether the last getSimNumber call produced a number; the SIM choice thread also sets it
     * once the user picks a SIM. It decides whether the number field is locked for a real number.
     */
    public boolean mGotNumberFromSIM = false;
    /**
     * Sampled once in the constructor and not refreshed afterwards.
     */
    public boolean mSimAbsent;
    /**
     * Simple mode hides the explanatory controls and, with a SIM present, reads the SIM number as
     * soon as the dialog opens.
     */
    public boolean mSimpleMode = false;
    /**
     * Set whenever the flow ends without starting verification: Cancel, a declined confirmation, a
     * refused permission during the immediate lookup, or giving up on permission requests.
     */
    public boolean mUserHasCancelled = false;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    public static final int READ_PHONESTATE_PERMISSIONS_REQUEST_ID = 4879156;
    /**
     * Set when the user refuses phone-state permission; radioOn then keeps the real-number radio
     * disabled and verification starts in the no-SIM mode.
     */
    public boolean mPhoneStatePermissionsDenied = false;
    /**
     * Number of permission requests made by chooseNumberAndCloseDialog; once it reaches 2, that
     * method gives up and closes the dialog as cancelled.
     */
    public int mReadPhoneStatePermissionsRequests = 0;
    /**
     * SIM number chosen in simple mode that differs from what the dialog shows; when non-empty,
     * onDialogClosed registers it instead of the typed number.
     */
    public String mSimNumberWhichOverwritesEnteredNumber ="";
    /**
     * Set when the user picked among several SIM numbers, so onDialogClosed skips its extra
     * confirmation for a number taken from the SIM.
     */
    public boolean mUserHasNumberConfirmed = false;
    /**
     * Whether a real number may be registered; computed in getMyPhonenumber from the SIM data and
     * cleared when permission is refused.
     */
    public boolean mRealNumberRegistrationIsAllowed = false;
    /**
     * True when the spinner lists only "555" and the SIM countries instead of every country;
     * positions 1 and 2 then stand for the SIM entries.
     */
    public boolean mPrefixesAreSIMlimited = false;
    /**
     * Set by showDialog in simple mode with a SIM; it makes onBindDialogView read the SIM at once
     * and lets getSimNumber query despite simple mode. OK and Cancel clear it before dismissing.
     */
    public boolean mRequestPermissionsImmediately = false;
    /**
     * The open preference dialog; set to null after dismissal so later code dismisses it at most
     * once.
     */
    public AlertDialog mAlertDialog = null;
    /**
     * Last button reported to onClick or set by the Cancel handler; onDialogClosed resets it to 0
     * unless it returns early.
     */
    public int mButtonPress = 0;

    /**
     * Builds the dialog content each time it opens. It first calls getMyPhonenumber, whose flags
     * and prefixes every later step here reads, then fills the spinner, attaches listeners, and
     * locks or unlocks the inputs depending on whether an existing number is being changed.
     */
    @Override
    public void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // Must come first: it sets mSimPrefixes, mSelfGeneratedPhonenumber,
        // mRealNumberRegistrationIsAllowed and mPhonenumberWithoutPrefix, and may start a
        // permission request through getSimNumber.
        mPhonenumber = getMyPhonenumber();

        TextView tv_enterPhonenumber = view.findViewById(R.id.tv_enterPhonenumber);
        // The no-SIM text is also shown when a SIM exists but registering a real number is not
        // allowed.
        if(mSimAbsent || !mRealNumberRegistrationIsAllowed)
            tv_enterPhonenumber.setText(R.string.pleaseEnterPhonenumberNoSIM);
        else
            tv_enterPhonenumber.setText(R.string.pleaseEnterPhonenumber);

        mEnterPrefixSpinner = view.findViewById(R.id.et_enterPhonenumberPrefix);
        // With SIM data the list is "555" followed by the country name of each known SIM prefix.
        // For example, two SIMs from different countries give three entries. A prefix that
        // getNameFromPrefix cannot name is skipped.
        List<String> country_names = new ArrayList<>();
        country_names.add("555");
        for(int i=0 ; i<3 ; i++)
        {
            if(!mSimPrefixes[i].equals(""))
            {
                String country = getNameFromPrefix(mSimPrefixes[i]);
                if(!country.equals(""))
                    country_names.add(country);
            }
        }
        // Only "555" in the list means no SIM country was found, so every country name in
        // name2country is offered instead, sorted alphabetically.
        mPrefixesAreSIMlimited = country_names.size() > 1;
        if(!mPrefixesAreSIMlimited)
        {
            country_names = new ArrayList<>(XMPPPhonenumber.name2country.keySet());
            Collections.sort(country_names);
        }

        // Holder kept in each row's tag so recycled rows skip the findViewById lookups.
        class Viewholder
        {
            TextView label;
            TextView label2;
            ImageView icon;
        }

        // Adapter whose items are country names. Each row resolves name to country code to prefix
        // through the two XMPPPhonenumber maps and shows the prefix with a flag; drop-down rows
        // also show the name.
        class predial_adapter extends ArrayAdapter<String>
        {
            private predial_adapter(Context context, int textViewResourceId, String[] objects)
            {
                super(context, textViewResourceId, objects);
            }

            @Override
            public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
            {
                return getCustomView(position, cnvtView, prnt, R.layout.predialspinner_row_full);
            }

            @Override
            public View getView(int pos, View cnvtView, ViewGroup prnt)
            {
                return getCustomView(pos, cnvtView, prnt, R.layout.predialspinner_row);
            }

            /**
             * Inflates a row only when no recycled view is passed in. label2 exists only in the
             * full layout, so it is looked up and filled only for that layout.
             */
            View getCustomView(int position, View convertView, ViewGroup parent, int layout)
            {
                Viewholder vh;
                if(convertView == null)
                {
                    convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
                    vh = new Viewholder();
                    vh.label = convertView.findViewById(R.id.predial);
                    if(layout == R.layout.predialspinner_row_full)
                    {
                        vh.label2 = convertView.findViewById(R.id.name);
                    }
                    vh.icon = convertView.findViewById(R.id.icon);
                    convertView.setTag(vh);
                }
                else
                    vh = (Viewholder) convertView.getTag();

                // Each item must be a key of name2country whose code is present in country2phone;
                // otherwise pd is null.
                String country = getItem(position);
                String cc = XMPPPhonenumber.name2country.get(country);
                String pd = XMPPPhonenumber.country2phone.get(cc);
                // the collapsed spinner row shows the prefix without dashes
                if(layout == R.layout.predialspinner_row)
                    pd = pd.replaceAll("-", "");
                vh.label.setText(pd);
                if(layout == R.layout.predialspinner_row_full)
                {
                    vh.label2.setText(country);
                }
                vh.icon.setImageResource(XMPPPhonenumber.country2flag.get(cc));
                return convertView;
            }
        }

        // The adapter gets the application context, while getCustomView inflates rows with
        // mContext.
        predial_adapter sa_predialItems = new predial_adapter(App.getContext(), R.id.predial, country_names.toArray(new String[0]));
        mEnterPrefixSpinner.setAdapter(sa_predialItems);

        mEnterPhonenumberEditText = view.findViewById(R.id.et_enterPhonenumber);
        // Phone keyboard and at most 16 characters; EnableOKButton applies the actual length
        // rules.
        mEnterPhonenumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        mEnterPhonenumberEditText.setMinEms(4);
        mEnterPhonenumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        // Every edit re-evaluates the OK button, including setText calls made by code such as the
        // random-number button.
        mEnterPhonenumberEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                mContext.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        EnableOKButton();
                    }
                });
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // Selecting an entry switches the mode: the "555" entry means a self-generated number and
        // any other a real one, and both radios are synced to match.
        mEnterPrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mSelfGeneratedPhonenumber = mEnterPrefixSpinner.getSelectedItem().equals("555");
                mUseRealPhonenumberRadioButton.setChecked(!mSelfGeneratedPhonenumber);
                mCreateSelfGenNumberRadioButton.setChecked(mSelfGeneratedPhonenumber);
                // The empty branch leaves the text untouched for the full country list, for
                // position 0 and for "555"; only a SIM entry (position 1 or 2) refills the field.
                if(!mPrefixesAreSIMlimited || position == 0 || mSelfGeneratedPhonenumber)
                {
                }
                else
                {
                    // An already proposed real number wins. Otherwise the position is passed to
                    // getSimNumber as the slot id, so position 1 returns the stored first SIM
                    // number and position 2 the second. The prefix is then stripped so the field
                    // holds only the local part.
                    String phonenumber;
                    if(mPhonenumber.length() > 0 && !mPhonenumber.startsWith("555"))
                        phonenumber = mPhonenumber;
                    else
                        phonenumber = getSimNumber(position);

                    String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
                    if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
                        phonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
                    mEnterPhonenumberEditText.setText(phonenumber);
                }
                // The random-number button appears only for "555", and only while the checkbox is
                // ticked or the field is still empty.
                mAuto555.setVisibility(mSelfGeneratedPhonenumber && (mChangePhonenumberCheckbox.isChecked() || mEnterPhonenumberEditText.getText().toString().isEmpty()) ? View.VISIBLE : View.GONE);
                EnableEditText();
                EnableOKButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                EnableOKButton();
            }
        });

        mUseRealPhonenumberRadioButton = view.findViewById(R.id.rb_enterRealPhonenumber);
        mCreateSelfGenNumberRadioButton = view.findViewById(R.id.rb_enterSelfGenNumber);
        // Initial radio state follows the mode chosen in getMyPhonenumber; the real-number radio
        // stays disabled when real registration is not allowed.
        if(mSelfGeneratedPhonenumber)
            mCreateSelfGenNumberRadioButton.setChecked(true);
        else
            mUseRealPhonenumberRadioButton.setChecked(true);
        if(!mRealNumberRegistrationIsAllowed)
            mUseRealPhonenumberRadioButton.setEnabled(false);
        // Switching to a real number refills the field, proposes a country prefix, re-selects the
        // matching spinner row and hides the random button.
        mUseRealPhonenumberRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                if (checked)
                {
                    if(!mUseRealPhonenumberRadioButton.isChecked())
                    {
                        if(!mPhonenumberWithoutPrefix.equals("") && !mPhonenumberWithoutPrefix.startsWith("555"))
                            mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
                        else
                            mEnterPhonenumberEditText.setText("");
                    }
                    else
                    {
                        // A stored real number is shown without its prefix. For a stored "555"
                        // number, SIM slot 0 is read instead (which may ask for permission), and
                        // that number's prefix is removed.
                        if(!mPhonenumber.startsWith("555"))
                            mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
                        else
                        {
                            String phonenumber = getSimNumber(0);
                            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
                            if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
                                phonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
                            mEnterPhonenumberEditText.setText(phonenumber);
                        }
                        EnableEditText();
                    }
                    // No prefix known yet, so guess one from the device locale. The first pass
                    // needs the whole locale string, such as "de_AT", to equal a table entry
                    // ignoring case. The second accepts the first entry that the locale's language
                    // code starts with. countryLanguages and countryPredials are parallel arrays,
                    // so index i in one matches index i in the other.
                    if(mCountryPrefix.equals(""))
                    {
                        Locale currentLocale = mContext.getResources().getConfiguration().locale;
                        for(int i=0 ; i<XMPPPhonenumber.countryLanguages.length ; i++)
                        {
                            String language = XMPPPhonenumber.countryLanguages[i];
                            if(currentLocale.toString().equalsIgnoreCase(language))
                            {
                                mCountryPrefix = XMPPPhonenumber.countryPredials[i];
                                break;
                            }
                        }
                        if(mCountryPrefix.equals(""))
                        {
                            for(int i=0 ; i<XMPPPhonenumber.countryLanguages.length ; i++)
                            {
                                String language1 = XMPPPhonenumber.countryLanguages[i];
                                String language2 = currentLocale.getLanguage();
                                if(language2.startsWith(language1))
                                {
                                    mCountryPrefix = XMPPPhonenumber.countryPredials[i];
                                    break;
                                }
                            }
                        }
                        // The guess is recorded as the proposal so onDialogClosed can tell whether
                        // the user changed the prefix.
                        App.owAnalytics.proposedPrefix = mCountryPrefix;
                    }
                    // Select the row whose prefix equals the proposal. With no proposal, index 1
                    // is chosen, which in the SIM-limited list is the first SIM country.
                    if(!mCountryPrefix.isEmpty())
                    {
                        for(int i=0 ; i<mEnterPrefixSpinner.getCount() ; i++)
                        {
                            String country = mEnterPrefixSpinner.getItemAtPosition(i).toString();
                            String cc = XMPPPhonenumber.name2country.get(country);
                            String pd = XMPPPhonenumber.country2phone.get(cc);
                            if(mCountryPrefix.equals(pd))
                            {
                                mEnterPrefixSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    else if(mEnterPrefixSpinner.getCount() > 1)
                        mEnterPrefixSpinner.setSelection(1);
                    // The spinner is editable only when a change is allowed: the box is ticked,
                    // the box is disabled (no existing number to protect), or there is no proposed
                    // number.
                    mEnterPrefixSpinner.setEnabled(mChangePhonenumberCheckbox.isChecked() || !mChangePhonenumberCheckbox.isEnabled() || mPhonenumber.equals(""));
                    mSelfGeneratedPhonenumber = false;
                    mUseRealPhonenumberRadioButton.setChecked(true);
                    mCreateSelfGenNumberRadioButton.setChecked(false);
                    mAuto555.setVisibility(View.GONE);
                }
            }
        });
        // Switching to a self-generated number shows the digits after "555" of a stored 555
        // number, or empties the field, and then selects and locks the "555" row.
        mCreateSelfGenNumberRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Is the button now checked?
                boolean checked = ((RadioButton) view).isChecked();
                if (checked)
                {
                    if(mPhonenumber.startsWith("555"))
                        mEnterPhonenumberEditText.setText(mPhonenumber.substring("555".length()));
                    else
                        mEnterPhonenumberEditText.setText("");
                    mEnterPhonenumberEditText.setEnabled(true);
                    int i = ((ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter()).getPosition("555");
                    mEnterPrefixSpinner.setSelection(i);
                    mEnterPrefixSpinner.setEnabled(false);
                    mSelfGeneratedPhonenumber = true;
                    mUseRealPhonenumberRadioButton.setChecked(false);
                    mCreateSelfGenNumberRadioButton.setChecked(true);
                    // The random button stays hidden only when the checkbox is unticked and the
                    // field already holds a number.
                    mAuto555.setVisibility(!mChangePhonenumberCheckbox.isChecked() && !mEnterPhonenumberEditText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
        });
        mAuto555 = view.findViewById(R.id.auto555);
        mAuto555.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Fills the field with nine random digits, each 0 to 9, for example "402918377".
                // setText fires the text watcher, which re-checks OK, and nine digits meet its
                // five-character minimum.
                Random rnd = new Random();
                StringBuilder number = new StringBuilder();
                for(int i = 0; i < 9; i++)
                    number.append(rnd.nextInt(10));
                mEnterPhonenumberEditText.setText(number.toString());
            }
        });
        mChangePhonenumberCheckbox = view.findViewById(R.id.change_phonenumber_checkbox);
        // Ticking the box unlocks the inputs for changing an existing number; unticking locks them
        // again and hides the random button. OK is re-checked either way, because EnableOKButton
        // keeps it disabled while an initial change is unticked.
        mChangePhonenumberCheckbox.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                boolean checked = ((CheckBox)view).isChecked();
                if(checked)
                {
                    EnableEditText();
                    mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
                    radioOn(true);
                    mAuto555.setVisibility(mSelfGeneratedPhonenumber ? View.VISIBLE : View.GONE);
                    EnableOKButton();
                }
                else
                {
                    mEnterPhonenumberEditText.setEnabled(false);
                    mEnterPrefixSpinner.setEnabled(false);
                    radioOn(false);
                    mAuto555.setVisibility(View.GONE);
                    EnableOKButton();
                }
            }
        });

        String phonenumber1 = XMPPPhonenumber.ReadPhonenumber();
        String phonenumber2 = XMPPPhonenumber.ReadAdditionalPhonenumber();
        // changeable is true when the proposal equals the number already stored for the active
        // profile, the primary or the additional one, so the dialog would edit an existing
        // registration.
        boolean changeable = !mPhonenumber.isEmpty() && ((!MessSettingsActivity.mIsSecondaryProfile && mPhonenumber.equals(phonenumber1)) || (MessSettingsActivity.mIsSecondaryProfile && mPhonenumber.equals(phonenumber2)));
        boolean mGotNumberFromSIMcombinedWithEnterRadio = mGotNumberFromSIM && !mSelfGeneratedPhonenumber;
        // When the profile has no number yet and the proposal is not a stored one, no checkbox is
        // needed and the inputs are open, except that the field stays locked for a real number
        // read from the SIM. Otherwise every input sits behind the checkbox; the spinner stays
        // open only when changing a number while no SIM prefix is known.
        if(!mInitialChangePhonenumber && !changeable)
        {
            mChangePhonenumberCheckbox.setEnabled(false);
            mEnterPhonenumberEditText.setEnabled(!mGotNumberFromSIMcombinedWithEnterRadio);
            mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
            radioOn(true);
        }
        else
        {
            mChangePhonenumberCheckbox.setEnabled(true);
            mEnterPhonenumberEditText.setEnabled(false);
            if(mSimPrefixes[0].isEmpty() && mInitialChangePhonenumber)
                mEnterPrefixSpinner.setEnabled(true);
            else
                mEnterPrefixSpinner.setEnabled(false);
            radioOn(false);
            EnableOKButton();
        }
        // A saved checked state, restored in onRestoreInstanceState, reopens all inputs as if the
        // user had ticked the box again.
        if(mChangeCBChecked)
        {
            mChangePhonenumberCheckbox.setEnabled(true);
            mChangePhonenumberCheckbox.setChecked(true);
            mEnterPrefixSpinner.setEnabled(true);
            mEnterPhonenumberEditText.setEnabled(true);
            radioOn(true);
            EnableOKButton();
        }

        // Secondary profile with two SIM prefixes: preselect the SIM country the primary number
        // does not use. A primary prefix equal to the first SIM's selects position 2, and one
        // equal to the second SIM's selects position 1; otherwise the selection is left alone.
        if(MessSettingsActivity.mIsSecondaryProfile && !mSimPrefixes[0].isEmpty() && !mSimPrefixes[1].isEmpty())
        {
            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber1);
            int i = 0;
            if(prefix.equals(mSimPrefixes[0]))
                i = 2;
            else if(prefix.equals(mSimPrefixes[1]))
                i = 1;
            if(i != 0)
                mEnterPrefixSpinner.setSelection(i);
        }

        // The SIM is read on a background thread after a 200 ms pause, and an interrupt only ends
        // the pause early. getSimNumber posts its UI changes through runOnUiThread, and if
        // permission is missing it triggers the request.
        if(mRequestPermissionsImmediately)
        {
            new Thread(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    getSimNumber(0);
                }
            }).start();
        }
    }

    /**
     * Sets the dialog's title and layout and samples SIM presence once for the instance's
     * lifetime. A context that is not an Activity makes the cast throw ClassCastException.
     */
    public XMPPEnterPhonenumberPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (Activity) context;
        setDialogTitle(R.string.enterPhonenumber);
        setDialogIcon(null);
        setDialogLayoutResource(R.layout.enter_phonenumber_pref);

        mSimAbsent = XMPPPhonenumber.IsSimAbsent();
        App.owAnalytics.hasSIM = !mSimAbsent;
    }

    /**
     * Shows the active profile's stored number in readable form: a recognised prefix is split off
     * with a space, a leading "00" becomes "+", and a "555" number with no recognised prefix shows
     * as "555 " plus the rest, e.g. "555123456" as "555 123456". An empty number shows the prompt
     * text instead.
     */
    @Override
    public CharSequence getSummary()
    {
        String phonenumber;
        if(MessSettingsActivity.mIsSecondaryProfile)
            phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
        else
            phonenumber = XMPPPhonenumber.ReadPhonenumber();

        if(!phonenumber.equals(""))
        {
            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
            if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
                phonenumber = prefix + " " + XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
            // The "00" case returns at once, so the "555" spacing never applies to it.
            if (phonenumber.startsWith("00"))
                return "+" + phonenumber.substring("00".length());
            else if(phonenumber.startsWith("555"))
                phonenumber = "555 " + phonenumber.substring("555".length());
            return phonenumber;
        }
        return App.getContext().getResources().getString(R.string.enterPhonenumberSummary);
    }

    /**
     * Opens the dialog and swallows any exception thrown while doing so, leaving the preference
     * closed.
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

    /**
     * Refuses to open while a verification runs or a wallet operation is pending, showing a toast
     * instead. Otherwise it lets the framework build and show the dialog, which binds the content,
     * then checks mobile data, takes over OK and Cancel, restores saved or proposed input and
     * applies simple mode.
     */
    @Override
    public void showDialog(Bundle state)
    {
        if(App.mPhonenumberVerificationIsRunning)
        {
            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.pleaseWait));
            return;
        }
        if(App.wallet.pending_type > 0)
        {
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.finishPending));
            return;
        }

        // Must be set before super.showDialog, because onBindDialogView, called from there, reads
        // it to start the SIM lookup.
        if(mSimpleMode && !mSimAbsent)
            mRequestPermissionsImmediately = true;
        super.showDialog(state);
        // Not cancelable, so back presses and outside taps cannot close it; only the buttons end
        // the flow.
        getDialog().setCancelable(false);

        App.fixDlgStyle(getDialog());

        // Only when there is no connected active network: the getMobileDataEnabled method is
        // called via reflection. If that fails, the flag stays false, so the user is asked to
        // enable mobile data in both cases.
        boolean mobileDataEnabledOnDevice = false;
        ConnectivityManager dataManager;
        dataManager  = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(dataManager != null)
        {
            final NetworkInfo activeInfo = dataManager.getActiveNetworkInfo();
            if(activeInfo == null || !activeInfo.isConnected())
            {
                try
                {
                    Method mobileDataEnabledMethod = Class.forName(dataManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
                    mobileDataEnabledMethod.setAccessible(true);
                    mobileDataEnabledOnDevice = (Boolean) mobileDataEnabledMethod.invoke(dataManager);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(!mobileDataEnabledOnDevice)
                    XMPPTransfer.AskForMobileDataConnection(mContext, true);
            }
        }

        // The dialog's buttons exist only once it is shown, which is why this runs after
        // super.showDialog.
        mAlertDialog = (AlertDialog) getDialog();
        mOK = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the button's own click listener replaces the dialog's default handler, so OK no
        // longer closes the dialog by itself; the handler can return early and leave it open with
        // a corrected number.
        mOK.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // mustFix marks any rewrite of the input. The corrected text is put back and the
                // user must press OK again, and on that press the rules below no longer change it.
                boolean mustFix = false;
                String country = mEnterPrefixSpinner.getSelectedItem().toString();
                String cc = XMPPPhonenumber.name2country.get(country);
                String prefix = XMPPPhonenumber.country2phone.get(cc);

                String newPhonenumber = mEnterPhonenumberEditText.getText().toString();
                // A "+55" prefix needs at least ten characters so that the area code is included;
                // shorter input only shows a toast.
                if(prefix.startsWith("+55") && newPhonenumber.length() < 10)
                {
                    Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.areaCodeMissing), Toast.LENGTH_LONG).show();
                    return;
                }
                // A "555" number typed under "+1" is treated as self-generated: "555123456"
                // becomes "123456" and the "555" row is selected.
                if(newPhonenumber.startsWith("555") && prefix.equals("+1"))
                {
                    mSelfGeneratedPhonenumber = true;
                    mustFix = true;
                    newPhonenumber = newPhonenumber.substring("555".length());
                    int i = ((ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter()).getPosition("555");
                    mEnterPrefixSpinner.setSelection(i);
                }
                // Real numbers are cleaned in order. One that already carries the prefix is only
                // normalized. Otherwise leading zeros are dropped, except under "+39", "+378" and
                // "+379"; for example "0170123" under "+49" becomes "170123".
                if(!mSelfGeneratedPhonenumber)
                {
                    if(XMPPTransfer.PhonenumberIncludesPrefix(newPhonenumber, prefix))
                        newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
                    else if(!prefix.equals(""))
                    {
                        while(newPhonenumber.startsWith("0") && !prefix.equals("+39") && !prefix.equals("+378") && !prefix.equals("+379"))
                        {
                            newPhonenumber = newPhonenumber.substring(1);
                            mustFix = true;
                        }
                        // Under "+1", a leading 1 on a number longer than ten characters is
                        // removed: "15551234567" becomes "5551234567".
                        if(prefix.equals("+1") && newPhonenumber.startsWith("1") && newPhonenumber.length() > 10)
                        {
                            newPhonenumber = newPhonenumber.substring(1);
                            mustFix = true;
                        }
                        // Prefix digits typed without "+" are removed when at least nine
                        // characters remain. Under "+49", "491701234567" has 12 characters, and 12
                        // - 2 = 10 remain, so it becomes "1701234567".
                        if(newPhonenumber.startsWith(prefix.substring(1)) && newPhonenumber.length() - (prefix.length() - 1) >= 9)
                        {
                            newPhonenumber = newPhonenumber.substring(prefix.length() - 1);
                            mustFix = true;
                        }
                        // If the number itself starts with another country's prefix, that prefix
                        // is removed and, with the full country list, the spinner switches to that
                        // country. A "00" form is turned into "+" first, matching the "+" form
                        // that getNameFromPrefix compares with country2phone.
                        String numberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(newPhonenumber, true);
                        if(!numberPrefix.isEmpty() && !XMPPTransfer.NormalizePhonenumber(numberPrefix).equals(XMPPTransfer.NormalizePhonenumber(prefix)))
                        {
                            newPhonenumber = newPhonenumber.replace(numberPrefix, "");
                            mustFix = true;
                            if(!mPrefixesAreSIMlimited)
                            {
                                if (numberPrefix.startsWith("00"))
                                    numberPrefix = numberPrefix.replace("00", "+");
                                ArrayAdapter<String> adap = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
                                int i = adap.getPosition(getNameFromPrefix(numberPrefix));
                                if (i != -1)
                                    mEnterPrefixSpinner.setSelection(i);
                            }
                        }
                    }
                }
                // Show the corrected number and keep the dialog open; setText also re-checks OK.
                if(mustFix)
                {
                    mEnterPhonenumberEditText.setText(newPhonenumber);
                    return;
                }
                try
                {
                    // Cleared before dismissing so that onDialogClosed treats this as an ordinary
                    // OK rather than the simple-mode immediate lookup.
                    mRequestPermissionsImmediately = false;
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                catch(Exception ignored)
                {
                }
                // Continues after dismissal; in simple mode this may still read the SIM numbers
                // before onDialogClosed(true) runs.
                chooseNumberAndCloseDialog();
            }
        });
        // Cancel also has its own listener. It records the press and calls onDialogClosed(false)
        // explicitly, then the flag is set and the settings screen is refreshed.
        Button mCancel = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                try
                {
                    mRequestPermissionsImmediately = false;
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
                catch(Exception ignored)
                {
                }
                // Set before the explicit call because onDialogClosed deletes the node id only
                // when mButtonPress equals BUTTON_NEGATIVE.
                mButtonPress = DialogInterface.BUTTON_NEGATIVE;
                onDialogClosed(false);
                mUserHasCancelled = true;
                ((MessSettingsActivity) getContext()).onResume();
            }
        });
        // Now that mOK exists, this sets the button's initial state, which the checks made during
        // binding could not do.
        EnableOKButton();

        // Field text priority: saved user input first, then the digits after "555" of a stored 555
        // number, then the stored real number without its prefix. The proposal used is recorded as
        // the default, so onSaveInstanceState saves only real edits.
        if(!mEnteredPhonenumber.equals(""))
            mEnterPhonenumberEditText.setText(mEnteredPhonenumber);
        else if(mPhonenumber.startsWith("555"))
        {
            mEnterPhonenumberEditText.setText(mPhonenumber.substring("555".length()));
            mEnterPhonenumberEditTextDefault = mPhonenumber.substring("555".length());
        }
        else if(!mPhonenumberWithoutPrefix.equals("") && !mSelfGeneratedPhonenumber)
        {
            mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
            mEnterPhonenumberEditTextDefault = mPhonenumberWithoutPrefix;
        }
        ArrayAdapter<String> adap = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
        // A saved prefix is matched against each row's prefix string, not against the country
        // name.
        if(!mEnteredPrefix.equals(""))
        {
            for(int i = 0 ; i < mEnterPrefixSpinner.getCount() ; i++)
            {
                String country = mEnterPrefixSpinner.getItemAtPosition(i).toString();
                String cc = XMPPPhonenumber.name2country.get(country);
                String pd = XMPPPhonenumber.country2phone.get(cc);
                if(mEnteredPrefix.equals(pd))
                {
                    mEnterPrefixSpinner.setSelection(i);
                    break;
                }
            }
        }
        else
        {
            // Without a saved prefix, a real number gets the proposed prefix, guessed from the
            // locale if still empty in the same way as in the radio listener, and a self-generated
            // one gets the "555" row. The chosen value becomes the prefix default.
            if(!mSelfGeneratedPhonenumber)
            {
                if(mCountryPrefix.equals(""))
                {
                    Locale currentLocale = mContext.getResources().getConfiguration().locale;
                    for(int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
                    {
                        String language = XMPPPhonenumber.countryLanguages[i];
                        if (currentLocale.toString().equalsIgnoreCase(language))
                        {
                            mCountryPrefix = XMPPPhonenumber.countryPredials[i];
                            break;
                        }
                    }
                    if (mCountryPrefix.equals(""))
                    {
                        for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++)
                        {
                            String language1 = XMPPPhonenumber.countryLanguages[i];
                            String language2 = currentLocale.getLanguage();
                            if (language2.startsWith(language1))
                            {
                                mCountryPrefix = XMPPPhonenumber.countryPredials[i];
                                break;
                            }
                        }
                    }
                    App.owAnalytics.proposedPrefix = mCountryPrefix;
                }
                for (int i = 0; i < mEnterPrefixSpinner.getCount(); i++)
                {
                    String country = mEnterPrefixSpinner.getItemAtPosition(i).toString();
                    String cc = XMPPPhonenumber.name2country.get(country);
                    String pd = XMPPPhonenumber.country2phone.get(cc);
                    if (mCountryPrefix.equals(pd))
                    {
                        mEnterPrefixSpinner.setSelection(i);
                        break;
                    }
                }
                mEnterPrefixEditTextDefault = mCountryPrefix;
            }
            else
            {
                int i = adap.getPosition("555");
                mEnterPrefixSpinner.setSelection(i);
                mEnterPrefixEditTextDefault = "555";
            }
        }

        ImageView questionMark = mAlertDialog.findViewById(R.id.questionMark);
        // The help icon opens a video through ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed
        // because the application context, not an activity, starts it.
        questionMark.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=5gEom6fCVJk"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    App.getContext().startActivity(intent);
                }
                catch(Exception e)
                {
                    // no app can show the video, fall back to the in-app web viewer
                    Intent intent2 = new Intent(App.getContext(), WebViewerActivity.class);
                    intent2.putExtra("EXTRA_WEBVIEW_URL", "https://www.youtube.com/watch?v=5gEom6fCVJk");
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent2);
                }
            }
        });
        // Simple mode hides the prompt text, help icon, both radios, the checkbox and the random
        // button.
        if(mSimpleMode)
        {
            ((TextView) mAlertDialog.findViewById(R.id.tv_enterPhonenumber)).setText("");
            questionMark.setVisibility(View.GONE);
            mCreateSelfGenNumberRadioButton.setVisibility(View.GONE);
            mUseRealPhonenumberRadioButton.setVisibility(View.GONE);
            mChangePhonenumberCheckbox.setVisibility(View.GONE);
            mAuto555.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the two mode radios on or off. Disabling always applies, but the real-number radio is
     * enabled only when permission was not refused and real registration is allowed.
     */
    public void radioOn(boolean enable)
    {
        if((!mPhoneStatePermissionsDenied && mRealNumberRegistrationIsAllowed) || !enable)
            mUseRealPhonenumberRadioButton.setEnabled(enable);
        mCreateSelfGenNumberRadioButton.setEnabled(enable);
    }

    /**
     * Decides whether the number field may be edited. By default it is locked only when the
     * SIM-read preference flag is set, the number came from the SIM and a real number is chosen.
     * If the prefix plus field text, normalized, equals either stored number, an existing number
     * is shown, so the field opens only when the change box is ticked and it is not a real number
     * from the SIM; the preference flag is not consulted in that case.
     */
    public void EnableEditText()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        boolean mGotNumberFromSIMcombinedWithEnterRadio = pref.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false) && mGotNumberFromSIM && !mSelfGeneratedPhonenumber;
        boolean enable = !mGotNumberFromSIMcombinedWithEnterRadio;
        String numberWithoutCC = mEnterPhonenumberEditText.getText().toString();
        String country = mEnterPrefixSpinner.getSelectedItem().toString();
        String cc = XMPPPhonenumber.name2country.get(country);
        String pd = XMPPPhonenumber.country2phone.get(cc);
        String number = pd + numberWithoutCC;
        String phonenumber1 = XMPPPhonenumber.ReadPhonenumber();
        String phonenumber2 = XMPPPhonenumber.ReadAdditionalPhonenumber();
        if(XMPPTransfer.NormalizePhonenumber(number).equals(phonenumber1) || XMPPTransfer.NormalizePhonenumber(number).equals(phonenumber2))
        {
            mGotNumberFromSIMcombinedWithEnterRadio = mGotNumberFromSIM && !mSelfGeneratedPhonenumber;
            enable = !mGotNumberFromSIMcombinedWithEnterRadio && mChangePhonenumberCheckbox.isChecked();
        }
        mEnterPhonenumberEditText.setEnabled(enable);
    }

    /**
     * Enables OK only when the prefix plus field forms an acceptable new number, and otherwise
     * dims the button to half opacity. Does nothing before showDialog sets mOK.
     */
    public void EnableOKButton()
    {
        boolean enabled = false;
        String numberWithoutCC = mEnterPhonenumberEditText.getText().toString();
        if(mOK != null)
        {
            // Changing an existing number requires the change box to be ticked first.
            if(mInitialChangePhonenumber && !mChangePhonenumberCheckbox.isChecked())
            {
                mOK.setEnabled(false);
                mOK.setAlpha(0.5f);
                return;
            }
            String country = mEnterPrefixSpinner.getSelectedItem().toString();
            String cc = XMPPPhonenumber.name2country.get(country);
            String pd = XMPPPhonenumber.country2phone.get(cc);
            String number = pd + numberWithoutCC;
            String numberWithoutCCnormalized = XMPPTransfer.NormalizePhonenumber(numberWithoutCC);
            String numberNormalized = XMPPTransfer.NormalizePhonenumber(number);
            // Base rules: at least 5 characters in the normalized local part, at most 15 for the
            // full number unless the prefix is "555", and three specific normalized numbers
            // refused unless App.isLoyalTester() holds. The country checks below then use the raw
            // field text: "+1" needs exactly 10 characters, and "+49" needs 10 or 11 starting with
            // 1, so "1701234567" passes and "0170123456" fails.
            enabled = numberWithoutCCnormalized.length() >= 5 && (pd.equals("555") || XMPPTransfer.NormalizePhonenumber(numberNormalized).length() <= 15) && (App.isLoyalTester() || (!numberNormalized.equals("55566727777877678") && !numberNormalized.equals("55566727772265") && !numberNormalized.equals("55515021502")));
            // country specific length and leading digit checks
            if((pd.equals("+1") && numberWithoutCC.length() != 10) || (pd.startsWith("+1-") && numberWithoutCC.length() != 7) || (pd.equals("+27") && numberWithoutCC.length() != 9) || (pd.equals("+35") && (numberWithoutCC.length() < 6 || numberWithoutCC.length() > 9 || !(numberWithoutCC.startsWith("4") || numberWithoutCC.startsWith("50")))) || (pd.equals("+39") && (numberWithoutCC.length() < 9 || numberWithoutCC.length() > 10 || !numberWithoutCC.startsWith("3"))) || (pd.equals("+49") && (numberWithoutCC.length() < 10 || numberWithoutCC.length() > 11 || !numberWithoutCC.startsWith("1"))) || (pd.equals("+60") && (!(numberWithoutCC.length() == 10 && (numberWithoutCC.startsWith("11") || numberWithoutCC.startsWith("15"))) && !(numberWithoutCC.length() == 9 && numberWithoutCC.startsWith("1")))) || (pd.equals("+63") && (numberWithoutCC.length() != 10 || !(numberWithoutCC.startsWith("8") || numberWithoutCC.startsWith("9")))) || (pd.equals("+64") && (numberWithoutCC.length() < 8 || numberWithoutCC.length() > 10 || !numberWithoutCC.startsWith("2"))) || (pd.equals("+65") && (numberWithoutCC.length() != 8)) || (pd.equals("+91") && (numberWithoutCC.length() != 10)) || (pd.equals("+92") && (numberWithoutCC.length() < 10 || numberWithoutCC.length() > 11)))
                enabled = false;
            // The number already registered for either profile cannot be chosen again, so OK stays
            // disabled until the input differs from both stored numbers.
            if(enabled)
            {
                String phonenumber1 = XMPPPhonenumber.ReadPhonenumber();
                String phonenumber2 = XMPPPhonenumber.ReadAdditionalPhonenumber();
                if(XMPPTransfer.NormalizePhonenumber(number).equals(phonenumber1) || XMPPTransfer.NormalizePhonenumber(number).equals(phonenumber2))
                    enabled = false;
            }
            // unsupportedNumbers holds entries of the form key#seconds; where key is a prefix or a
            // normalized full number and seconds is a Unix time. A matching prefix entry is looked
            // up before a number entry.
            if(enabled)
            {
                SharedPreferences mSharedPref = App.getContext().getSharedPreferences("shared_preferences_get2clouds", Context.MODE_PRIVATE);
                String unsupportedNumbers = mSharedPref.getString("unsupportedNumbers", "");
                if (!unsupportedNumbers.contains(pd + "#") && !unsupportedNumbers.contains(XMPPTransfer.NormalizePhonenumber(number) + "#"))
                    enabled = true;
                else
                {
                    // blocked until the stored timestamp is two days old
                    enabled = false;
                    long passsecs;
                    int pos = unsupportedNumbers.indexOf(pd + "#");
                    int pos2;
                    if (pos == -1)
                        pos = unsupportedNumbers.indexOf(XMPPTransfer.NormalizePhonenumber(number) + "#");
                    pos2 = unsupportedNumbers.substring(pos).indexOf(";");
                    String substring = unsupportedNumbers.substring(pos, pos + pos2 + 1);
                    // pos2 is the index of ';' counted from pos, which is also its index inside
                    // substring, so the slice between '#' and pos2 is the timestamp. For example,
                    // the entry "+49#T;" found at pos 0 gives a substring of "+49#T;" and parses
                    // T.
                    passsecs = Long.parseLong(substring.substring(substring.indexOf("#") + 1, pos2));
                    // The block lasts 2 * 24 * 60 * 60 = 172800 seconds. Once that has passed, the
                    // entry is removed from the stored string and OK is enabled.
                    if (System.currentTimeMillis() / 1000 >= passsecs + (2 * 24 * 60 * 60))
                    {
                        unsupportedNumbers = unsupportedNumbers.replace(substring, "");
                        mSharedPref.edit().putString("unsupportedNumbers", unsupportedNumbers).apply();
                        enabled = true;
                    }
                }
            }
            mOK.setEnabled(enabled);
            mOK.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Only records which button was pressed; onDialogClosed reads it to tell a Cancel press apart
     * from other negative closes.
     */
    @Override
    public void onClick(DialogInterface dialog, int button)
    {
        mButtonPress = button;
    }

    /**
     * With a positive result, builds the final number from the SIM override or from the field and
     * spinner, formats it for display, updates analytics, applies the change limit and starts
     * verification, asking for confirmation first when needed. With a negative result from Cancel
     * it deletes the node id.
     */
    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(positiveResult)
        {
            // Immediate SIM lookup in simple mode: the dialog is closed if the permission was
            // refused or a SIM number was found. A refusal ends as cancelled, and with no SIM
            // number nothing is registered.
            if(mRequestPermissionsImmediately)
            {
                if(mAlertDialog != null && (mPhoneStatePermissionsDenied || !mSimNumberWhichOverwritesEnteredNumber.isEmpty()))
                {
                    try
                    {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    catch(Exception ignored)
                    {
                    }
                }
                if(mPhoneStatePermissionsDenied)
                {
                    mUserHasCancelled = true;
                    return;
                }
                else if(mSimNumberWhichOverwritesEnteredNumber.isEmpty())
                    return;
            }
            String number;
            String prefix;
            boolean is_fromSIM = false;
            // In simple mode a chosen SIM number replaces the field. Its prefix is read from the
            // number itself, and is_fromSIM later forces the confirmation dialog unless the user
            // already picked among several SIMs.
            if(mSimpleMode && !mSimNumberWhichOverwritesEnteredNumber.isEmpty() && !mSelfGeneratedPhonenumber)
            {
                number = mSimNumberWhichOverwritesEnteredNumber;
                prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number, true);
                is_fromSIM = true;
            }
            else
            {
                number = mEnterPhonenumberEditText.getText().toString();
                String country = mEnterPrefixSpinner.getSelectedItem().toString();
                String cc = XMPPPhonenumber.name2country.get(country);
                prefix = XMPPPhonenumber.country2phone.get(cc);
            }
            String phonenumber;
            // A self-generated number is "555" plus the digits, normalized; no entered prefix is
            // recorded for it.
            if (mSelfGeneratedPhonenumber)
            {
                phonenumber = XMPPTransfer.NormalizePhonenumber("555" + number);
            }
            else
            {
                App.XMPPGlobals.setEnteredPrefix(prefix);
                if (XMPPTransfer.PhonenumberIncludesPrefix(number, prefix))
                {
                    phonenumber = XMPPTransfer.NormalizePhonenumber(number);
                }
                else if (prefix != null && !prefix.equals(""))
                {
                    // drop a leading part of the prefix that was typed into the number field
                    for (String prefix2 = XMPPTransfer.NormalizePhonenumber(prefix);;prefix2 = prefix2.substring(1))
                    {
                        // The loop tries the normalized prefix, then that prefix minus its first
                        // character, and so on, and strips the first candidate the number starts
                        // with. If the normalized prefix were "+49", the candidates would be
                        // "+49", "49" and "9". An empty candidate ends the loop with nothing
                        // removed.
                        if (prefix2.equals("")) break;
                        if (number.startsWith(prefix2))
                        {
                            number = number.substring(prefix2.length());
                            break;
                        }
                    }
                    // The full prefix is then put back in front and the whole number normalized.
                    phonenumber = XMPPTransfer.NormalizePhonenumber(prefix + number);
                }
                else
                    phonenumber = XMPPTransfer.NormalizePhonenumber(number);
            }
            // For display, a leading "00" becomes "+", and number2 receives the local part. If the
            // chosen prefix does not fit the number, the prefix recognised from the number itself
            // replaces it, and a "555" number without one keeps the digits after "555".
            String formattedphonenumber;
            if (phonenumber.startsWith("00"))
                formattedphonenumber = "+" + phonenumber.substring("00".length());
            else
                formattedphonenumber = phonenumber;
            String prefix_ = XMPPPhonenumber.ReadPhonenumberPrefix(formattedphonenumber, true);
            String number2 = "";
            if (prefix != null && !prefix.equals("") && XMPPTransfer.PhonenumberIncludesPrefix(formattedphonenumber, prefix))
                number2 = XMPPTransfer.RemovePrefixFromPhonenumber(formattedphonenumber, prefix);
            else
            {
                if(XMPPTransfer.PhonenumberIncludesPrefix(formattedphonenumber, prefix_))
                {
                    number2 = XMPPTransfer.RemovePrefixFromPhonenumber(formattedphonenumber, prefix_);
                    prefix = prefix_;
                }
                else if(phonenumber.startsWith("555"))
                {
                    number2 = phonenumber.substring("555".length());
                    prefix = prefix_;
                }
                else
                {
                    number2 = phonenumber;
                    prefix = prefix_;
                }
            }
            // Display grouping: "555 " plus digits for self-generated numbers, three digits split
            // off under "+1" ("2125550123" gives "+1 212 5550123"), two under "+55" ("11987654321"
            // gives "+55 11 987654321"), and a single space after any other prefix.
            if(mSelfGeneratedPhonenumber && formattedphonenumber.startsWith("555"))
                formattedphonenumber = "555 " + formattedphonenumber.substring("555".length());
            else if(prefix.equals("+1"))
                formattedphonenumber = prefix + " " + (number2.length() > 3 ? number2.substring(0, 3) + " " + number2.substring(3) : number2);
            else if(prefix.equals("+55"))
                formattedphonenumber = prefix + " " + (number2.length() > 2 ? number2.substring(0, 2) + " " + number2.substring(2) : number2);
            else if(!prefix.equals(""))
                formattedphonenumber = prefix + " " + number2;

            // Analytics: whether the user moved away from the proposed prefix, switched between
            // real and "555" numbers, or entered a number other than the proposed local part.
            App.owAnalytics.userChangedPredial = (mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.startsWith("555")) || (!mSelfGeneratedPhonenumber && !mCountryPrefix.equals(App.owAnalytics.proposedPrefix));
            App.owAnalytics.userChangedNumberType = (mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.equals("555")) || (!mSelfGeneratedPhonenumber && App.owAnalytics.proposedPrefix.equals("555"));
            String proposedNumber = App.owAnalytics.proposedNumber;
            String proposedPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(proposedNumber);
            if(XMPPTransfer.PhonenumberIncludesPrefix(proposedNumber, proposedPrefix))
                proposedNumber = XMPPTransfer.RemovePrefixFromPhonenumber(proposedNumber, proposedPrefix);
            App.owAnalytics.userChangedNumber = !proposedNumber.equals(number2) && !proposedNumber.equals(mEnterPhonenumberEditText.getText().toString());
            App.owAnalytics.dbgNumbers += proposedNumber + "," + number2 + "," + phonenumber;
            String phonenumber1;
            App.owAnalytics.isSecondaryProfile = MessSettingsActivity.mIsSecondaryProfile;
            if(App.owAnalytics.isSecondaryProfile)
                phonenumber1 = XMPPPhonenumber.ReadAdditionalPhonenumber();
            else
                phonenumber1 = XMPPPhonenumber.ReadPhonenumber();
            // The change limit applies only when the profile already has a number. Keys differ per
            // profile and per number type. A change is refused when the last one was less than 12
            // * 60 * 60 = 43200 seconds ago and the count has reached 5 for "555" numbers or 3 for
            // real ones; then only a toast appears and nothing is registered.
            if(!phonenumber1.isEmpty())
            {
                String lastnumberchange;
                String countnumberchanges;
                if(MessSettingsActivity.mIsSecondaryProfile)
                {
                    lastnumberchange = (!mSelfGeneratedPhonenumber ? "lastRealNumberChangeAdd" : "last555NumberChangeAdd");
                    countnumberchanges = (!mSelfGeneratedPhonenumber ? "countRealNumberChangesAdd" : "count555NumberChangesAdd");
                }
                else
                {
                    lastnumberchange = (!mSelfGeneratedPhonenumber ? "lastRealNumberChange" : "last555NumberChange");
                    countnumberchanges = (!mSelfGeneratedPhonenumber ? "countRealNumberChanges" : "count555NumberChanges");
                }
                long now = System.currentTimeMillis() / 1000;
                long p1 = FileTransferActivity.getSharedPreferencesLong(lastnumberchange);
                int p2 = FileTransferActivity.getSharedPreferencesInt(countnumberchanges);
                if(p1 > now - (12 * 60 * 60) && p2 >= (mSelfGeneratedPhonenumber ? 5 : 3))
                {
                    XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.numberChangedTooOften));
                    return;
                }
            }
            String simNumber1 = App.XMPPGlobals.getSimNumber();
            // Nothing happens when the new number matches the stored one. Otherwise a confirmation
            // dialog is shown for a SIM number the user has not confirmed, or for any number that
            // is not the end of the cached SIM number; a number matching the SIM starts
            // verification directly.
            if(!phonenumber.equals("") && !XMPPTransfer.PhonenumbersMatch(phonenumber1, phonenumber))
            {
                if((is_fromSIM && !mUserHasNumberConfirmed) || !simNumber1.endsWith(number2))
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                    builder1.setTitle(R.string.enterPhonenumber);
                    builder1.setIcon(R.mipmap.ic_launcher);
                    builder1.setMessage(App.getContext().getResources().getString(R.string.registerPhonenumberText) + "\n\n" + formattedphonenumber);
                    builder1.setCancelable(false);
                    final String finalPhonenumber = phonenumber;
                    builder1.setPositiveButton(android.R.string.ok, new
                            DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    if (XMPPVerifyPhonenumberPref.mXMPPpn != null)
                                        XMPPVerifyPhonenumberPref.mXMPPpn = null;
                                    mXMPPpn = new XMPPPhonenumber(mContext);
                                    // The second flag is true when there is no SIM, the permission
                                    // was refused, or real registration is not allowed.
                                    mXMPPpn.StartPhonenumberverification(finalPhonenumber, mSimAbsent || mPhoneStatePermissionsDenied || !mRealNumberRegistrationIsAllowed, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
                                }
                            });
                    builder1.setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Declining the confirmation deletes the node id, marks the
                                    // flow as cancelled and refreshes the settings screen.
                                    App.owAnalytics.userCanceledSMSDialog = true;
                                    new XMPPPhonenumber(mContext).DeleteNodeId();
                                    mUserHasCancelled = true;
                                    ((MessSettingsActivity) getContext()).onResume();
                                }
                            });
                    final Dialog dlg = builder1.create();
                    dlg.show();
                    App.fixDlgStyle(dlg);
                }
                else
                {
                    if (XMPPVerifyPhonenumberPref.mXMPPpn != null)
                        XMPPVerifyPhonenumberPref.mXMPPpn = null;
                    mXMPPpn = new XMPPPhonenumber(mContext);
                    mXMPPpn.StartPhonenumberverification(phonenumber, mSimAbsent || mPhoneStatePermissionsDenied || !mRealNumberRegistrationIsAllowed, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
                }
            }
        }
        else
        {
            // Negative close: only a Cancel press, recorded in mButtonPress, deletes the node id.
            if(mButtonPress == DialogInterface.BUTTON_NEGATIVE)
            {
                new XMPPPhonenumber(mContext).DeleteNodeId();
                mUserHasCancelled = true;
            }
        }
        mButtonPress = 0;
    }

    /**
     * Maps a prefix such as "+49" back to a country name with two linear searches: first the
     * country code whose prefix equals it, then the name mapped to that code, each taking the
     * first match in the map's iteration order. Returns "" when either search finds nothing.
     */
    public final String getNameFromPrefix(String prefix)
    {
        String cc = "";
        for (Map.Entry<String, String> entry : XMPPPhonenumber.country2phone.entrySet())
        {
            if (entry.getValue().equals(prefix))
            {
                cc = entry.getKey();
                break;
            }
        }
        if(!cc.isEmpty())
        {
            for (Map.Entry<String, String> entry : XMPPPhonenumber.name2country.entrySet())
            {
                if (entry.getValue().equals(cc))
                    return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Works out the number the dialog proposes and, along the way, the SIM prefixes, the proposed
     * prefix and local part, and the flags for real and self-generated registration. Runs at the
     * start of every bind and may trigger a permission request through getSimNumber. Returns the
     * proposal normalized.
     */
    public final String getMyPhonenumber()
    {
        String phonenumber1, phonenumber2, my_number = XMPPPhonenumber.ReadPhonenumber();
        phonenumber1 = my_number;
        String add_number = XMPPPhonenumber.ReadAdditionalPhonenumber();
        phonenumber2 = add_number;
        // A pending number from App.XMPPGlobals takes over the proposal. Each source is cleared
        // once read, so it serves one dialog only, and mNotFoundPhonenumber wins when both are
        // set.
        String notFoundNumber = App.XMPPGlobals.getDefaultPhonenumber2();
        if(!notFoundNumber.equals(""))
            App.XMPPGlobals.setDefaultPhonenumber2("");
        else
            notFoundNumber = "";
        if(!App.XMPPGlobals.mNotFoundPhonenumber.isEmpty())
        {
            notFoundNumber = App.XMPPGlobals.mNotFoundPhonenumber;
            App.XMPPGlobals.mNotFoundPhonenumber = "";
        }
        // Without a pending number, the active profile's stored number is proposed, and finding
        // one marks this as a change of an existing number.
        if(notFoundNumber.equals(""))
        {
            if(MessSettingsActivity.mIsSecondaryProfile)
                my_number = add_number;
            if(!my_number.equals(""))
                mInitialChangePhonenumber = true;
        }
        else
            my_number = notFoundNumber;
        // No proposal: read SIM slot 0 (the cached number or a fresh query). Otherwise slot 1 is
        // read only to refresh the stored SIM numbers and mGotNumberFromSIM, and its result is
        // discarded.
        if(my_number.equals(""))
            my_number = getSimNumber(0);
        else
            getSimNumber(1);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String simNumber1 = pref.getString("sim1Number", "");
        String simNumber2 = pref.getString("sim2Number", "");
        boolean isSIMnumber1 = false, isSIMnumber2 = false;
        // If a stored number is SIM 1's number and the secondary profile has none yet, the other
        // SIM's number is proposed instead of repeating it; the block below does the same with the
        // SIMs swapped.
        if((!phonenumber1.isEmpty() && phonenumber1.equals(simNumber1)) || (!phonenumber2.isEmpty() && phonenumber2.equals(simNumber1)))
        {
            isSIMnumber1 = true;
            if(MessSettingsActivity.mIsSecondaryProfile && phonenumber2.isEmpty() && my_number.equals(simNumber1))
                my_number = simNumber2;
        }
        if((!phonenumber1.isEmpty() && phonenumber1.equals(simNumber2)) || (!phonenumber2.isEmpty() && phonenumber2.equals(simNumber2)))
        {
            isSIMnumber2 = true;
            if(MessSettingsActivity.mIsSecondaryProfile && phonenumber2.isEmpty() && my_number.equals(simNumber2))
                my_number = simNumber1;
        }
        my_number = XMPPTransfer.NormalizePhonenumber(my_number);
        // mCountryPrefix first comes from the proposal itself and is empty when no prefix is
        // recognised.
        mCountryPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(my_number);
        // With a SIM, the slot countries are read, and any non-empty prefix that
        // ReadPhonenumberPrefix gives for an empty input is added to the first empty entry, or to
        // index 2, unless slot 0 or 1 already holds it.
        if(!mSimAbsent)
        {
            getSimCountrys();
            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix("");
            if(!prefix.isEmpty() && !mSimPrefixes[0].equals(prefix) && !mSimPrefixes[1].equals(prefix))
            {
                if(mSimPrefixes[0].isEmpty())
                    mSimPrefixes[0] = prefix;
                else if(mSimPrefixes[1].isEmpty())
                    mSimPrefixes[1] = prefix;
                else
                    mSimPrefixes[2] = prefix;
            }
        }
        // No prefix in the proposal: fall back to SIM slot 0's country.
        if(mCountryPrefix.isEmpty())
            mCountryPrefix = mSimPrefixes[0];
        App.owAnalytics.proposedPrefix = mCountryPrefix;
        // Recorded as a comma-separated triple, for example "+49,," when only one SIM country is
        // known.
        App.owAnalytics.prefixes = mSimPrefixes[0] + "," + mSimPrefixes[1] + "," + mSimPrefixes[2];
        // Local part: the prefix is removed when present, then leading zeros are dropped, so
        // "0170123" becomes "170123".
        if(XMPPTransfer.PhonenumberIncludesPrefix(my_number, mCountryPrefix))
            mPhonenumberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(my_number, mCountryPrefix);
        else
            mPhonenumberWithoutPrefix = my_number;
        while(mPhonenumberWithoutPrefix.startsWith("0"))
            mPhonenumberWithoutPrefix = mPhonenumberWithoutPrefix.substring(1);
        App.owAnalytics.proposedNumber = mPhonenumberWithoutPrefix;

        // A real number is allowed when a SIM number was read; for the primary profile, when SIM
        // 1's country is known; for the secondary profile, when the primary number is a "555" one
        // and SIM 1's country is known, or when a second or third prefix exists.
        mRealNumberRegistrationIsAllowed = mGotNumberFromSIM || (!MessSettingsActivity.mIsSecondaryProfile && !mSimPrefixes[0].isEmpty()) || (MessSettingsActivity.mIsSecondaryProfile && ((phonenumber1.startsWith("555") && !mSimPrefixes[0].isEmpty()) || !mSimPrefixes[1].isEmpty() || !mSimPrefixes[2].isEmpty()));
        // Self-generated when the proposal is a "555" number, or when there is no proposal and a
        // real number cannot be offered (no SIM, refused permission, or not allowed).
        mSelfGeneratedPhonenumber = my_number.startsWith("555") || (my_number.equals("") && (mSimAbsent || mPhoneStatePermissionsDenied || !mRealNumberRegistrationIsAllowed));
        // Secondary profile with no number of its own, only one SIM country, and a stored number
        // that is a SIM number: that SIM is already used, so only a "555" number is offered.
        if(MessSettingsActivity.mIsSecondaryProfile && phonenumber2.isEmpty() && mSimPrefixes[1].isEmpty() && (isSIMnumber1 || isSIMnumber2))
        {
            mSelfGeneratedPhonenumber = true;
            mRealNumberRegistrationIsAllowed = false;
        }
        // Secondary profile with a second SIM country: the SIM country the primary number does not
        // use is proposed. The spinner is touched only when one exists from an earlier bind.
        if(MessSettingsActivity.mIsSecondaryProfile && !mSimPrefixes[1].isEmpty())
        {
            int i = 0;
            String prefix1 = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber1);
            if(prefix1.equals(mSimPrefixes[0]))
            {
                mCountryPrefix = mSimPrefixes[1];
                i = 2;
            }
            else if(prefix1.equals(mSimPrefixes[1]))
            {
                mCountryPrefix = mSimPrefixes[0];
                i = 1;
            }
            if(i != 0 && mEnterPrefixSpinner != null)
                mEnterPrefixSpinner.setSelection(i);
        }

        if(mSelfGeneratedPhonenumber)
            App.owAnalytics.proposedPrefix = "555";

        return my_number;
    }

    /**
     * Returns a SIM number: for slot 0 the cached or user-chosen one, for slots 1 and 2 the first
     * or second number found, which is also stored in preferences; "" if none is available now.
     * Querying needs phone-state permission; without it a request is made and "" is returned.
     * mGotNumberFromSIM is set from whether the returned value is non-empty.
     */
    public final String getSimNumber(final int for_slotid)
    {
        boolean noSIM = XMPPPhonenumber.IsSimAbsent();
        TelephonyManager tMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simnumber = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A SIM present right now turns the preference flag on, and that flag gates the query
        // below; mSimAbsent, sampled in the constructor, is checked separately.
        if(!noSIM)
            pref.edit().putBoolean("realNumberRegistrationWithoutSMSisAllowed", true).apply();
        if(for_slotid == 0)
            simnumber = App.XMPPGlobals.getSimNumber();
        // Query only when no cached slot-0 number exists and, in simple mode, only for the
        // immediate lookup.
        if((!mSimpleMode || mRequestPermissionsImmediately) && simnumber.length() == 0 && !mSimAbsent && pref.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false))
        {
            // From API 30, reading numbers also needs READ_PHONE_NUMBERS.
            if(App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 30 || App.getContext().checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED))
            {
                String old_sim_number_1 = pref.getString("sim1Number", "");
                mPhoneStatePermissionsDenied = false;

                final List<String> choicesL = new ArrayList<>();
                String sim_number_1 = "";
                String sim_number_2 = "";

                List<SubscriptionInfo> list = SubscriptionManager.from(App.getContext()).getActiveSubscriptionInfoList();
                if(list != null)
                {
                    boolean first = true;
                    // first marks the first subscription that has a number, not necessarily slot
                    // 0. A number without a recognised prefix loses one leading zero; one still
                    // longer than 11 characters gets "00" prepended, else the SIM country, else a
                    // prefix guessed by ReadPhonenumberPrefix(number, false). Example: with SIM
                    // prefix "+49", "01701234567" becomes "1701234567" and then "+491701234567".
                    for(SubscriptionInfo subInfo : list)
                    {
                        String number = subInfo.getNumber();
                        if(number != null && number.length() != 0)
                        {
                            // Numbers in non-Latin digits are converted when their first character
                            // lies above U+00FF.
                            if(number.charAt(0) > '\u00ff')
                                number = convertNumberToLatin(number);
                            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number, true);
                            if(prefix.isEmpty() && !number.startsWith("00") && !number.startsWith("+"))
                            {
                                App.owAnalytics.dbgNumbers += "n" + number;
                                if(number.startsWith("0"))
                                    number = number.substring(1);
                                if(number.length() > 10+1)
                                    number = "00" + number;
                                else if (first && !mSimPrefixes[0].isEmpty())
                                    number = mSimPrefixes[0] + number;
                                else if (!first && !mSimPrefixes[1].isEmpty())
                                    number = mSimPrefixes[1] + number;
                                else
                                {
                                    prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number, false);
                                    if (!prefix.isEmpty())
                                        number = prefix + number;
                                }
                                App.owAnalytics.dbgNumbers += "p" + number + ",";
                            }
                            if(first)
                                sim_number_1 = XMPPTransfer.NormalizePhonenumber(number);
                            else
                                sim_number_2 = XMPPTransfer.NormalizePhonenumber(number);
                            if(number != null && number.length() > 0)
                                choicesL.add(number);
                            first = false;
                        }
                    }
                }
                // No subscription reported a number, so getLine1Number is used as SIM 1's number.
                if(choicesL.size() == 0)
                {
                    String line1Number = tMgr.getLine1Number();
                    if (line1Number != null && line1Number.length() > 0)
                    {
                        choicesL.add(line1Number);
                        sim_number_1 = XMPPTransfer.NormalizePhonenumber(line1Number);
                    }
                }
                // Both stored SIM numbers are overwritten on every query, with "" for a missing
                // one.
                pref.edit().putString("sim1Number", sim_number_1).apply();
                pref.edit().putString("sim2Number", sim_number_2).apply();
                if(for_slotid == 1)
                    simnumber = sim_number_1;
                else if(for_slotid == 2)
                    simnumber = sim_number_2;
                else
                {
                    if (choicesL.size() >= 1)
                    {
                        String phonenumber;
                        if(MessSettingsActivity.mIsSecondaryProfile)
                            phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
                        else
                            phonenumber = XMPPPhonenumber.ReadPhonenumber();
                        // A single number is used directly. The UI update runs on the UI thread
                        // and leaves the field alone when its non-empty text is the end of the
                        // stored number, so matching user input is kept.
                        if (choicesL.size() == 1)
                        {
                            simnumber = XMPPTransfer.NormalizePhonenumber(choicesL.get(0));
                            App.owAnalytics.gotNumberFromSIM = true;
                            App.XMPPGlobals.setSimNumber(simnumber);
                            // spinner index 1 is the first SIM's prefix, 2 the second one's
                            int i = simnumber.equals(sim_number_1) ? 1 : 2;
                            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(simnumber);
                            String simnr = XMPPTransfer.PhonenumberIncludesPrefix(simnumber, prefix) ? XMPPTransfer.RemovePrefixFromPhonenumber(simnumber, prefix) : simnumber;
                            // The analytics proposal is replaced by the SIM's prefix and local
                            // part.
                            App.owAnalytics.proposedPrefix = prefix;
                            App.owAnalytics.proposedNumber = simnr;
                            int fi = i;
                            mContext.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(mEnterPhonenumberEditText != null)
                                    {
                                        String ep = mEnterPhonenumberEditText.getText().toString();
                                        if (phonenumber.isEmpty() || ep.isEmpty() || !phonenumber.endsWith(ep)) {
                                            mEnterPhonenumberEditText.setText(simnr);
                                            if (mEnterPrefixSpinner != null)
                                                mEnterPrefixSpinner.setSelection(fi);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            // With several numbers on a secondary profile whose primary number is
                            // one of them, the other SIM is taken without asking; this also needs
                            // an earlier stored SIM 1 number.
                            String phonenumber1 = XMPPPhonenumber.ReadPhonenumber();
                            if(MessSettingsActivity.mIsSecondaryProfile && !old_sim_number_1.isEmpty() && !phonenumber1.isEmpty() && (phonenumber1.equals(sim_number_1) || phonenumber1.equals(sim_number_2)))
                            {
                                if(phonenumber1.equals(sim_number_1))
                                    simnumber = sim_number_2;
                                else
                                    simnumber = sim_number_1;
                                int i = simnumber.equals(sim_number_1) ? 1 : 2;
                                String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(simnumber);
                                String simnr = XMPPTransfer.PhonenumberIncludesPrefix(simnumber, prefix) ? XMPPTransfer.RemovePrefixFromPhonenumber(simnumber, prefix) : simnumber;
                                App.owAnalytics.proposedPrefix = prefix;
                                App.owAnalytics.proposedNumber = simnr;
                                int fi = i;
                                mContext.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(mEnterPhonenumberEditText != null)
                                        {
                                            String ep = mEnterPhonenumberEditText.getText().toString();
                                            if (phonenumber.isEmpty() || ep.isEmpty() || !ep.equals(phonenumber)) {
                                                mEnterPhonenumberEditText.setText(simnr);
                                                if (mEnterPrefixSpinner != null)
                                                    mEnterPrefixSpinner.setSelection(fi);
                                            }
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // Otherwise the user chooses on a background thread.
                                // KeepChoiceMessageBox gets the prompt and the numbers joined by
                                // ';' and returns a 1-based choice; a choice past the end of the
                                // list is logged with code 701 and replaced by 1. The other
                                // number, the first or the second if the first was chosen, is
                                // cached as SIM 2, and the spinner gets the chosen index.
                                new Thread(new Runnable() {
                                    public void run()
                                    {
                                        String choices = App.getContext().getResources().getString(R.string.simChoice);
                                        for (String choice : choicesL)
                                            choices += ";" + choice;
                                        int decision = ToastActivity.KeepChoiceMessageBox(choices, false);
                                        if (decision > choicesL.size()) {
                                            String choicesL1 = "";
                                            for (String choice1 : choicesL)
                                                choicesL1 += "&" + choice1;
                                            ToastActivity.SendLogToNos("choicesStr=" + choices + ", choicesL_=" + choicesL1 + " < decision=" + decision, 701);
                                            decision = 1;
                                        }
                                        String simnumber = choicesL.get(decision - 1);
                                        String simnumber2 = choicesL.get(decision == 1 ? 1 : 0);
                                        App.owAnalytics.gotNumberFromSIM = true;
                                        App.XMPPGlobals.setSimNumber(XMPPTransfer.NormalizePhonenumber(simnumber));
                                        App.XMPPGlobals.setSim2Number(XMPPTransfer.NormalizePhonenumber(simnumber2));
                                        mGotNumberFromSIM = true;
                                        String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(simnumber);
                                        if (XMPPTransfer.PhonenumberIncludesPrefix(simnumber, prefix))
                                            simnumber = XMPPTransfer.RemovePrefixFromPhonenumber(simnumber, prefix);
                                        App.owAnalytics.proposedPrefix = prefix;
                                        App.owAnalytics.proposedNumber = simnumber;
                                        String finalSimnumber = simnumber;
                                        int finalDecision = decision;
                                        mContext.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(mEnterPhonenumberEditText != null)
                                                {
                                                    String n = mEnterPhonenumberEditText.getText().toString();
                                                    if (phonenumber.isEmpty() || n.isEmpty() || !n.equals(phonenumber)) {
                                                        mEnterPhonenumberEditText.setText(finalSimnumber);
                                                        if (mEnterPrefixSpinner != null)
                                                            mEnterPrefixSpinner.setSelection(finalDecision);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }
                }
            }
            else
            {
                // Missing permission: it is requested, the answer comes back through
                // onRequestPermissionsResult with READ_PHONESTATE_PERMISSIONS_REQUEST_ID, and this
                // call returns "" for now.
                if(Build.VERSION.SDK_INT >= 30)
                    mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
                else
                    mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
            }
        }
        // In the several-SIM choice path the result arrives later from the thread, so this call
        // still returns "" and clears mGotNumberFromSIM until the thread sets it.
        if(!simnumber.isEmpty())
        {
            mGotNumberFromSIM = true;
            return simnumber;
        }
        else
            mGotNumberFromSIM = false;
        return simnumber;
    }

    // maps decimal digits of other scripts (Arabic-Indic, Devanagari, Thai, ...) to ASCII digits
    public final String convertNumberToLatin(String number)
    {
        char[] s = new char[number.length()];
        for(int i = 0; i < number.length(); i++)
        {
            // Subtracting moves each listed range onto 48 to 57, the ASCII digits '0' to '9'; for
            // example 1632 - 1584 = 48 and 1641 - 1584 = 57. Any other character is copied
            // unchanged.
            int c = (int)number.charAt(i);
            if(c >= 1632 && c <= 1641)
                c = c - 1584;
            else if(c >= 1776 && c <= 1785)
                c = c - 1728;
            else if(c >= 2406 && c <= 2415)
                c = c - 2358;
            else if(c >= 2534 && c <= 2543)
                c = c - 2486;
            else if(c >= 2662 && c <= 2671)
                c = c - 2614;
            else if(c >= 2790 && c <= 2799)
                c = c - 2742;
            else if(c >= 2918 && c <= 2927)
                c = c - 2870;
            else if(c >= 3174 && c <= 3183)
                c = c - 3126;
            else if(c >= 3302 && c <= 3311)
                c = c - 3254;
            else if(c >= 3430 && c <= 3439)
                c = c - 3382;
            else if(c >= 3664 && c <= 3673)
                c = c - 3616;
            else if(c >= 3792 && c <= 3801)
                c = c - 3744;
            else if(c >= 3872 && c <= 3881)
                c = c - 3824;
            else if(c >= 4160 && c <= 4169)
                c = c - 4112;
            else if(c >= 6112 && c <= 6121)
                c = c - 6064;
            else if(c >= 6160 && c <= 6169)
                c = c - 6112;
            s[i] = (char)c;
        }
        return new String(s);
    }

    /**
     * Fills mSimPrefixes[0] and [1] with the prefix of each slot's SIM country; it needs API 29
     * and a SIM, otherwise nothing changes. Index 2 is never touched here.
     */
    public final void getSimCountrys()
    {
        if(mSimAbsent || Build.VERSION.SDK_INT < 29)
            return;
        TelephonyManager tMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager sMgr = SubscriptionManager.from(App.getContext());
        for(int slotIndex = 0 ; slotIndex < 2 ; slotIndex++)
        {
            // Below API 34 a slot may report several subscription ids, and the last one with a
            // country wins; from API 34 the single id per slot is used. The ISO code is
            // upper-cased for country2phone, an unknown country stores "", and a slot without a
            // valid subscription keeps its old value.
            if(Build.VERSION.SDK_INT < 34)
            {
                int[] subIds = sMgr.getSubscriptionIds(slotIndex);
                if (subIds != null)
                {
                    for (int i = 0; i < subIds.length; i++)
                    {
                        int subId = subIds[i];
                        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                        {
                            TelephonyManager subMgr = tMgr.createForSubscriptionId(subId);
                            if (subMgr != null)
                            {
                                if (subMgr.getSimCountryIso() != null && !subMgr.getSimCountryIso().toString().isEmpty())
                                {
                                    mSimPrefixes[slotIndex] = XMPPPhonenumber.country2phone.getOrDefault(subMgr.getSimCountryIso().toUpperCase(), "");
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                int subId = SubscriptionManager.getSubscriptionId(slotIndex);
                if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                {
                    TelephonyManager subMgr = tMgr.createForSubscriptionId(subId);
                    if (subMgr != null)
                    {
                        if (subMgr.getSimCountryIso() != null && !subMgr.getSimCountryIso().toString().isEmpty())
                        {
                            mSimPrefixes[slotIndex] = XMPPPhonenumber.country2phone.getOrDefault(subMgr.getSimCountryIso().toUpperCase(), "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Continues after the phone-state permission answer, which must be passed in with its request
     * code; other codes are ignored. The answer is reported in the background; then a refusal
     * switches to "555" numbers and a grant reads the SIM again. In simple mode both just continue
     * with chooseNumberAndCloseDialog on the UI thread.
     */
    public void onRequestPermissionsResult(int rc, final boolean permission_granted)
    {
        if(rc == READ_PHONESTATE_PERMISSIONS_REQUEST_ID)
        {
            // Background GET carrying the app device id and action 4 for granted or 3 for refused,
            // sent with a basic Authorization header and 7-second timeouts. Reading the response
            // code performs the request, and any failure is ignored.
            new Thread(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        String appDeviceID = XMPPPhonenumber.getAppDeviceId();
                        HttpsURLConnection client = (HttpsURLConnection) new URL("https://appvendor.example/app/license/newest.php?deviceid=" + appDeviceID + "&action=" + (permission_granted ? 4 : 3)).openConnection();
                        client.setConnectTimeout(7000);
                        client.setReadTimeout(7000);
                        client.setRequestMethod("GET");
                        client.setAllowUserInteraction(false);
                        client.setInstanceFollowRedirects(true);
                        String base64EncodedCredentials = "Basic " + Base64.encodeToString((App.XMPP_URLS_USERNAME + ":" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT);
                        client.setRequestProperty("Authorization", base64EncodedCredentials.trim());
                        client.getResponseCode();
                    } catch(Exception ignored) { }
                }
            }, "reportPhonestatePermission").start();
            if(!permission_granted)
            {
                mPhoneStatePermissionsDenied = true;
                mRealNumberRegistrationIsAllowed = false;
                mSelfGeneratedPhonenumber = true;
                // With mSelfGeneratedPhonenumber now true, chooseNumberAndCloseDialog goes
                // straight to onDialogClosed(true), which ends the flow as cancelled while
                // mRequestPermissionsImmediately is set.
                if(mSimpleMode)
                {
                    mContext.runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            chooseNumberAndCloseDialog();
                        }
                    });
                    return;
                }
                // Outside simple mode the dialog stays open with the real-number radio disabled
                // and the "555" row selected.
                if(mUseRealPhonenumberRadioButton != null)
                    mUseRealPhonenumberRadioButton.setEnabled(false);
                if(mEnterPrefixSpinner != null)
                {
                    int i = ((ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter()).getPosition("555");
                    mEnterPrefixSpinner.setSelection(i);
                    mEnterPrefixEditTextDefault = "555";
                }
            }
            else
            {
                mPhoneStatePermissionsDenied = false;
                if(mSimpleMode)
                {
                    mContext.runOnUiThread(new Runnable()
                    {
                        @Override public void run()
                        {
                            chooseNumberAndCloseDialog();
                        }
                    });
                    return;
                }
                // Grant outside simple mode: the SIM numbers are read, then the first one not
                // already registered for either profile is proposed, which is SIM 1 unless it
                // equals a stored number, else SIM 2.
                if(App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    getSimNumber(0);
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String simNumber1 = pref.getString("sim1Number", "");
                    String simNumber2 = pref.getString("sim2Number", "");
                    String mobNumber1 = "";
                    if(!simNumber1.isEmpty() || !simNumber2.isEmpty())
                    {
                        String phoneNumber1 = XMPPPhonenumber.ReadPhonenumber();
                        String phoneNumber2 = XMPPPhonenumber.ReadAdditionalPhonenumber();
                        if (!phoneNumber1.equals(simNumber1) && !phoneNumber2.equals(simNumber1))
                            mobNumber1 = simNumber1;
                        else
                            mobNumber1 = simNumber2;
                    }
                    // A found number gets its own confirmation dialog, which starts verification
                    // directly, and onDialogClosed(false) is called for this preference; that
                    // deletes the node id only if mButtonPress equals BUTTON_NEGATIVE.
                    if(!mSimpleMode && !mobNumber1.isEmpty())
                    {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                        builder1.setTitle(R.string.enterPhonenumber);
                        builder1.setIcon(R.mipmap.ic_launcher);
                        builder1.setMessage(App.getContext().getResources().getString(R.string.registerPhonenumberText) + "\n\n" + mobNumber1);
                        builder1.setCancelable(false);
                        final String finalMobNumber = mobNumber1;
                        builder1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                if (XMPPVerifyPhonenumberPref.mXMPPpn != null)
                                    XMPPVerifyPhonenumberPref.mXMPPpn = null;
                                mXMPPpn = new XMPPPhonenumber(mContext);
                                mXMPPpn.StartPhonenumberverification(finalMobNumber, false, false, false, MessSettingsActivity.mIsSecondaryProfile);
                            }
                        });
                        builder1.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                new XMPPPhonenumber(mContext).DeleteNodeId();
                            }
                        });
                        final Dialog dlg = builder1.create();
                        dlg.show();
                        App.fixDlgStyle(dlg);
                        onDialogClosed(false);
                    }
                    else
                    {
                        // No SIM number: refresh the field lock and the OK state now that
                        // permission is granted.
                        EnableEditText();
                        EnableOKButton();
                    }
                }
            }
        }
    }

    /**
     * Last step before onDialogClosed(true). Only in simple mode, with the SIM flag set, no cached
     * SIM number and a real number chosen, does it first read the SIM numbers, asking for
     * permission when needed; in every other case it closes at once.
     */
    public void chooseNumberAndCloseDialog()
    {
        String phonenumber;
        String simNumber1 = App.XMPPGlobals.getSimNumber();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(mSimpleMode && pref.getBoolean("realNumberRegistrationWithoutSMSisAllowed", false) && simNumber1.isEmpty() && !mSelfGeneratedPhonenumber)
        {
            if(App.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < 30 || App.getContext().checkSelfPermission(android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED))
            {
                final List<String> choicesL = new ArrayList<>();
                String sim_number_1 = "", sim_number_2 = "";

                List<SubscriptionInfo> list = SubscriptionManager.from(App.getContext()).getActiveSubscriptionInfoList();
                if(list != null)
                {
                    boolean first = true;
                    for(SubscriptionInfo subInfo : list)
                    {
                        String number = subInfo.getNumber();
                        if(number != null && number.length() != 0)
                        {
                            // Here conversion is tried whenever the first character is above '9',
                            // while getSimNumber uses U+00FF as the limit; prefix completion then
                            // follows the same steps as in getSimNumber.
                            if(number.charAt(0) > '9')
                                number = convertNumberToLatin(number);
                            String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number, true);
                            if(prefix.isEmpty() && !number.startsWith("00") && !number.startsWith("+"))
                            {
                                App.owAnalytics.dbgNumbers += "n" + number;
                                if(number.startsWith("0"))
                                    number = number.substring(1);
                                if(number.length() > 10+1)
                                    number = "00" + number;
                                else if (first && !mSimPrefixes[0].isEmpty())
                                    number = mSimPrefixes[0] + number;
                                else if (!first && !mSimPrefixes[1].isEmpty())
                                    number = mSimPrefixes[1] + number;
                                else
                                {
                                    prefix = XMPPPhonenumber.ReadPhonenumberPrefix(number, false);
                                    if (!prefix.isEmpty())
                                        number = prefix + number;
                                }
                                App.owAnalytics.dbgNumbers += "p" + number + ",";
                            }
                            if(first)
                                sim_number_1 = XMPPTransfer.NormalizePhonenumber(number);
                            else
                                sim_number_2 = XMPPTransfer.NormalizePhonenumber(number);
                            if(number != null && number.length() > 0)
                                choicesL.add(number);
                            first = false;
                        }
                    }
                }
                pref.edit().putString("sim1Number", sim_number_1).apply();
                pref.edit().putString("sim2Number", sim_number_2).apply();
                if(choicesL.size() == 0)
                {
                    phonenumber = ((TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                    if (phonenumber != null && phonenumber.length() > 0)
                    {
                        choicesL.add(phonenumber);
                        pref.edit().putString("sim1Number", XMPPTransfer.NormalizePhonenumber(phonenumber)).apply();
                    }
                }
                // A SIM number equal to the prefix plus field text is taken as is; with a single
                // SIM, its number is taken. A number different from the entered one goes into
                // mSimNumberWhichOverwritesEnteredNumber, which onDialogClosed registers with
                // confirmation, because mUserHasNumberConfirmed stays false here.
                if(choicesL.size() >= 1)
                {
                    String curNumber = "";
                    String enteredPrefix = "";
                    boolean found = false;
                    if(mEnterPhonenumberEditText != null)
                    {
                        curNumber = mEnterPhonenumberEditText.getText().toString();
                        String country1 = mEnterPrefixSpinner.getSelectedItem().toString();
                        String cc1 = XMPPPhonenumber.name2country.get(country1);
                        enteredPrefix = XMPPPhonenumber.country2phone.get(cc1);
                        curNumber = enteredPrefix + curNumber;
                        curNumber = XMPPTransfer.NormalizePhonenumber(curNumber);
                        for (String choice : choicesL)
                            if (XMPPTransfer.NormalizePhonenumber(choice).equals(curNumber))
                            {
                                found = true;
                                break;
                            }
                    }
                    if(choicesL.size() == 1 || found)
                    {
                        if(found)
                            phonenumber = curNumber;
                        else
                            phonenumber = XMPPTransfer.NormalizePhonenumber(choicesL.get(0));
                        App.owAnalytics.gotNumberFromSIM = true;
                        App.XMPPGlobals.setSimNumber(XMPPTransfer.NormalizePhonenumber(phonenumber));
                        if(!phonenumber.equals(curNumber))
                            mSimNumberWhichOverwritesEnteredNumber = phonenumber;
                        App.owAnalytics.proposedPrefix = enteredPrefix;
                        App.owAnalytics.proposedNumber = phonenumber;
                        onDialogClosed(true);
                    }
                    else
                    {
                        // Several SIMs and no match: the user picks on a background thread as in
                        // getSimNumber, with log code 702, and mUserHasNumberConfirmed is set so
                        // onDialogClosed skips its confirmation. onDialogClosed(true) then runs on
                        // this thread.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                String choices = App.getContext().getResources().getString(R.string.simChoice);
                                for (String choice : choicesL)
                                    choices += ";" + choice;
                                int decision = ToastActivity.KeepChoiceMessageBox(choices, false);
                                if (decision > choicesL.size())
                                {
                                    String choicesL1 = "";
                                    for (String choice1 : choicesL)
                                        choicesL1 += "&" + choice1;
                                    ToastActivity.SendLogToNos("choices=" + choices + ", choicesL_=" + choicesL1 + " < decision=" + decision, 702);
                                    decision = 1;
                                }
                                String phonenumber = XMPPTransfer.NormalizePhonenumber(choicesL.get(decision - 1));
                                String phonenumber2 = XMPPTransfer.NormalizePhonenumber(choicesL.get(decision == 1 ? 1 : 0));
                                App.owAnalytics.gotNumberFromSIM = true;
                                App.XMPPGlobals.setSimNumber(phonenumber);
                                App.XMPPGlobals.setSim2Number(phonenumber2);
                                String curNumber = mEnterPhonenumberEditText.getText().toString();
                                String country1 = mEnterPrefixSpinner.getSelectedItem().toString();
                                String cc1 = XMPPPhonenumber.name2country.get(country1);
                                String prefix1 = XMPPPhonenumber.country2phone.get(cc1);
                                String fullPhonenumber = XMPPTransfer.NormalizePhonenumber(prefix1 + curNumber);
                                if(!phonenumber.equals(fullPhonenumber))
                                    mSimNumberWhichOverwritesEnteredNumber = phonenumber;
                                mUserHasNumberConfirmed = true;
                                String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
                                if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
                                    phonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
                                App.owAnalytics.proposedPrefix = prefix;
                                App.owAnalytics.proposedNumber = phonenumber;
                                onDialogClosed(true);
                            }
                        }).start();
                    }
                }
                else
                    onDialogClosed(true);
            }
            else
            {
                // Permission missing: the counter traces 0 to a direct request and becomes 1, 1 to
                // an explanation alert plus a second request and becomes 2, and 2 to giving up,
                // which closes the flow as cancelled and refreshes the settings screen.
                if (mReadPhoneStatePermissionsRequests == 1)
                {
                    new Thread(new Runnable()
                    {
                        @Override public void run()
                        {
                            XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.simPermission), true);
                            mReadPhoneStatePermissionsRequests++;
                            if(Build.VERSION.SDK_INT >= 30)
                                mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
                            else
                                mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
                        }
                    }).start();
                }
                else if(mReadPhoneStatePermissionsRequests < 2)
                {
                    mReadPhoneStatePermissionsRequests++;
                    if(Build.VERSION.SDK_INT >= 30)
                        mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
                    else
                        mContext.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, READ_PHONESTATE_PERMISSIONS_REQUEST_ID);
                }
                else
                {
                    onDialogClosed(false);
                    mUserHasCancelled = true;
                    ((MessSettingsActivity) getContext()).onResume();
                }
            }
        }
        else
            onDialogClosed(true);
    }

    /**
     * Saves the framework state plus only the user's changes. Field text and prefix are stored as
     * "" when they equal the defaults set in showDialog, so a restore does not overwrite fresh
     * proposals; the checkbox and the number mode are saved as well.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        final Bundle b = new Bundle();
        b.putParcelable("instanceState", super.onSaveInstanceState());

        if(mEnterPhonenumberEditText != null && !mEnterPhonenumberEditText.getText().toString().equals(mEnterPhonenumberEditTextDefault))
            b.putString("enteredPhonenumber", mEnterPhonenumberEditText.getText().toString());
        else
            b.putString("enteredPhonenumber", "");
        if(mEnterPrefixSpinner != null && mEnterPhonenumberEditText != null && !XMPPPhonenumber.country2phone.get(XMPPPhonenumber.name2country.get(mEnterPrefixSpinner.getSelectedItem().toString())).equals(mEnterPrefixEditTextDefault))
        {
            String country = mEnterPrefixSpinner.getSelectedItem().toString();
            String cc = XMPPPhonenumber.name2country.get(country);
            String pd = XMPPPhonenumber.country2phone.get(cc);
            b.putString("enteredPrefix", pd);
        }
        else
            b.putString("enteredPrefix", "");
        if(mChangePhonenumberCheckbox != null)
            b.putBoolean("changeCBChecked", mChangePhonenumberCheckbox.isChecked());
        else
            b.putBoolean("changeCBChecked", false);
        b.putBoolean("selfGeneratedPhonenumber", mSelfGeneratedPhonenumber);

        return b;
    }

    /**
     * Reads back what onSaveInstanceState wrote; any other state type goes to the superclass
     * unchanged. The fields are set before super runs, so if the restored framework state reopens
     * the dialog, binding and showDialog already see them.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        Bundle b;
        if (!(state instanceof Bundle))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        b = (Bundle)state;
        mEnteredPhonenumber = b.getString("enteredPhonenumber");
        mEnteredPrefix = b.getString("enteredPrefix");
        mChangeCBChecked = b.getBoolean("changeCBChecked");
        mSelfGeneratedPhonenumber = b.getBoolean("selfGeneratedPhonenumber");
        super.onRestoreInstanceState(b.getParcelable("instanceState"));
    }
}
