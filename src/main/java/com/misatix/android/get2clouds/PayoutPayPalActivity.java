/*
 * Screen where the user turns wallet balance into a PayPal payout by entering a dollar amount and
 * a receiver e-mail, or, with phone payouts enabled, a phone number whose country prefix is picked
 * from a flag spinner. onCreate wires text watchers and radio buttons that enable the pay button
 * only when an amount and a usable receiver exist. It prefills the receiver from earlier completed
 * payouts, stored preferences, the SIM or the locale. onPayNow limits the amount to the balance
 * less a 2% fee, validates the receiver and asks for confirmation. After confirmation, a worker
 * thread posts a transfer pack to the payout server, decrypts the returned coins and records the
 * payment, while the static getPayoutStatus polls a stored payout until it reaches a final status.
 */
package com.misatix.android.get2clouds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnFocusChangeListener only for the amount field, which is the one view registered
 * with it.
 */
public class PayoutPayPalActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    public static boolean DISABLE_PAYOUT_VIA_PHONE = true; // don't make PayPal payments to phone recipients.
    public Button mPayNowButton;
    /**
     * Static, so one value is shared by every instance; written by the amount watcher and by
     * onPayNow, read by the radio listeners, the verification callback and the stored payment
     * record.
     */
    public static double mPayoutAmount; // in $
    public EditText mETReceiverEmail;
    public Button mBtnReceiverEditOrVerifyEmail;
    /**
     * Address that passed the format check and awaits verification; while non-empty, the
     * edit/verify button starts a verification instead of toggling editing. Cleared on every edit
     * and right after sending.
     */
    public String mVerifyEmail = "";
    /**
     * Receiver address accepted without a new check: set by the verification callback, an earlier
     * completed payout or the stored preference. onPayNow pays an e-mail receiver only when the
     * field text equals it.
     */
    public String mVerifiedEmail = "";
    /**
     * Payout amount in millionths of a dollar, e.g. 2.5 typed gives 2,500,000; the 2% fee is added
     * only when the transfer pack is built.
     */
    public long exactOmegaValue = 0;
    /**
     * Set when the confirmation dialog opens and cleared on cancel or when the worker thread ends,
     * so onPayNow returns at once and no second payout starts meanwhile.
     */
    public boolean payoutRunning = false;
    public Context mContext;
    /**
     * Set around programmatic setText calls on the amount field so the amount watcher skips its
     * recalculation and does not recurse into itself.
     */
    public boolean autoChange = false;
    /**
     * Prefixes from up to three sources: SIM slots 0 and 1 from getSimCountrys, plus the device
     * number's prefix when new; an empty string marks an unused slot.
     */
    public String[] mSimPrefixes = {"", "", ""};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payout_paypal);
        setTitle("PayPal" + (PayPalActivity.USE_SANDBOX ? " (Sandbox)" : ""));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mContext = this;

        EditText dollarAmount = findViewById(R.id.dollarAmount);
        // Focuses the amount field and forces the soft keyboard open so typing can start at once;
        // onFocusChange hides it again when the field loses focus.
        dollarAmount.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        mPayNowButton = findViewById(R.id.payNowButton);

        mETReceiverEmail = findViewById(R.id.receiverEmail);

        final EditText receiverPhone = findViewById(R.id.receiverPhone);

        mBtnReceiverEditOrVerifyEmail = findViewById(R.id.receiverEditEmail);
        final Button receiverEditPhone = findViewById(R.id.receiverEditPhone);
        final RadioButton rb_receiverEmail =  findViewById(R.id.rb_receiverEmail);
        final RadioButton rb_receiverPhone =  findViewById(R.id.rb_receiverPhone);
        final Spinner prefixSpinner = findViewById(R.id.receiverPhonePrefix);
        List<String> prefixList2 = null;
        // With phone payouts off, every phone control is hidden and e-mail is preselected;
        // prefixList2 stays null here, so all later phone code must stay behind the same flag.
        if (DISABLE_PAYOUT_VIA_PHONE) {
            rb_receiverEmail.setVisibility(View.GONE);
            rb_receiverEmail.setChecked(true);
            rb_receiverPhone.setVisibility(View.GONE);
            prefixSpinner.setVisibility(View.GONE);
            receiverPhone.setVisibility(View.GONE);
            receiverEditPhone.setVisibility(View.GONE);
        }
        else {
            // Spinner entries are country names sorted alphabetically; the adapter maps each name
            // to its prefix and flag when drawing. Phone controls start disabled until the phone
            // radio button is chosen.
            prefixList2 = new ArrayList<>(XMPPPhonenumber.name2country.keySet());
            Collections.sort(prefixList2);
            PredialAdapter predialAdapter = new PredialAdapter(App.getContext(),
                    R.id.predial, prefixList2.toArray(new String[0]));
            prefixSpinner.setAdapter(predialAdapter);
            receiverPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            prefixSpinner.setEnabled(false);
            receiverPhone.setEnabled(false);
            receiverEditPhone.setEnabled(false);
        }
        mETReceiverEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Everything starts locked: the pay button is dimmed to half opacity, the e-mail field and
        // its button disabled, until the prefill or the final defaults at the end of onCreate
        // unlock them.
        mPayNowButton.setEnabled(false);
        mPayNowButton.setAlpha(0.5f);
        mETReceiverEmail.setEnabled(false);
        mBtnReceiverEditOrVerifyEmail.setEnabled(false);
        dollarAmount.setOnFocusChangeListener(this);

        dollarAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // fixSeparator runs on every change, including the nested call caused by the
                // setText below.
                App.fixSeparator(s);
                // autoChange is set before setText so the nested afterTextChanged call it triggers
                // skips this block instead of recursing.
                if (!autoChange) {
                    autoChange = true;
                    String userInput= s.toString();
                    // && binds tighter than ||: the button is disabled for an empty amount, or
                    // when e-mail is chosen and no address is verified yet. The state follows the
                    // raw text, not the parsed value.
                    if (userInput.isEmpty() || rb_receiverEmail.isChecked() && mVerifiedEmail.isEmpty()) {
                        mPayNowButton.setEnabled(false);
                        mPayNowButton.setAlpha(0.5f);
                    }
                    else {
                        mPayNowButton.setEnabled(true);
                        mPayNowButton.setAlpha(1.0f);
                    }
                    NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                    double amount = 0.0;
                    try
                    {
                        // Parses with the default locale; when parsing fails amount stays 0.0,
                        // which then flows into both stored amounts.
                        amount = format.parse(userInput).doubleValue();
                    }catch(Exception e)
                    {
                    }
                    // round to two digits after comma
                    double pow = Math.pow(10.0, 2.0);
                    // Rounds to cents, e.g. 2.125 gives round(212.5) = 213, then 2.13; the field
                    // is rewritten only when rounding changed the value, so 2.5 stays as typed.
                    double rounded = Math.round(amount * pow) / pow;
                    if (rounded != amount) {
                        dollarAmount.setText(String.valueOf(rounded));
                        amount = rounded;
                    }
                    // Both forms are stored; the cast to long truncates, e.g. 2.5 gives 2,500,000.
                    // onPayNow later overwrites mPayoutAmount from exactOmegaValue after clamping.
                    PayoutPayPalActivity.mPayoutAmount = amount;
                    // $ -> omega
                    exactOmegaValue = (long)(amount * 1000000);
                    autoChange = false;
                }
            }
        });

        mETReceiverEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the button to a disabled verify button and clears the pending
                // address; it is re-armed only when the new text passes the format check and
                // differs from the verified address.
                String string = s.toString();
                mBtnReceiverEditOrVerifyEmail.setText(getString(R.string.verify));
                mBtnReceiverEditOrVerifyEmail.setVisibility(View.VISIBLE);
                mBtnReceiverEditOrVerifyEmail.setEnabled(false);
                mVerifyEmail = "";
                if (!string.isEmpty()) {
                    // Text equal to mVerifiedEmail leaves the button disabled, so the prefill and
                    // the verification callback set mVerifiedEmail before calling setText.
                    if (string.contains("@") && !string.equals(mVerifiedEmail)) {
                        int atPos = string.indexOf("@");
                        if (atPos > 0) {
                            String start = string.substring(0, atPos);
                            String end = string.substring(atPos);
                            int dotPos = end.indexOf(".");
                            if (start.length() > 1 && end.length() >= 5) {
                                if (dotPos != -1 && dotPos < end.length() - 2) {
                                    mBtnReceiverEditOrVerifyEmail.setEnabled(true);
                                    mVerifyEmail = string;
                                }
                            }
                        }
                    }
                }
            }
        });

        RadioButton.OnClickListener listener;
        // Only with phone payouts enabled do the radio buttons act as an exclusive pair; each
        // listener unchecks the other, enables its own controls, disables the other's and
        // re-evaluates the pay button.
        if (!DISABLE_PAYOUT_VIA_PHONE) { // radio buttons
            listener = new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((RadioButton)v).isChecked();
                    if (checked) {
                        rb_receiverPhone.setChecked(false);
                        mBtnReceiverEditOrVerifyEmail.setEnabled(true);
                        // The e-mail field unlocks only when empty; a filled field stays locked
                        // behind the edit button's confirmation.
                        if (mETReceiverEmail.getText().toString().isEmpty()) {
                            mETReceiverEmail.setEnabled(true);
                        }
                        receiverPhone.setEnabled(false);
                        prefixSpinner.setEnabled(false);
                        receiverEditPhone.setEnabled(false);
                        // Uses mPayoutAmount, not exactOmegaValue, and requires a verified
                        // address, matching the amount watcher's rule.
                        if (mVerifiedEmail.isEmpty() || mPayoutAmount <= 0.0d) {
                            mPayNowButton.setEnabled(false);
                            mPayNowButton.setAlpha(0.5f);
                        }
                        else {
                            mPayNowButton.setEnabled(true);
                            mPayNowButton.setAlpha(1.0f);
                        }
                    }
                }
            };
            rb_receiverEmail.setOnClickListener(listener);
            listener = new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((RadioButton)v).isChecked();
                    if (checked) {
                        rb_receiverEmail.setChecked(false);
                        mETReceiverEmail.setEnabled(false);
                        mBtnReceiverEditOrVerifyEmail.setEnabled(false);
                        String phone = receiverPhone.getText().toString();
                        if (phone.isEmpty()) {
                            prefixSpinner.setEnabled(true);
                            receiverPhone.setEnabled(true);
                        }
                        receiverEditPhone.setEnabled(true);
                        // For a phone receiver only non-empty text is required here; the number
                        // format is checked in onPayNow.
                        if (phone.isEmpty() || mPayoutAmount <= 0.0d) {
                            mPayNowButton.setEnabled(false);
                            mPayNowButton.setAlpha(0.5f);
                        }
                        else {
                            mPayNowButton.setEnabled(true);
                            mPayNowButton.setAlpha(1.0f);
                        }
                    }
                }
            };
            rb_receiverPhone.setOnClickListener(listener);
            // Both start unchecked; the prefill below or the final default at the end of onCreate
            // selects one.
            rb_receiverEmail.setChecked(false);
            rb_receiverPhone.setChecked(false);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The payment list is cached in a static field of PayPalActivity and loaded only while
        // still null, so later visits reuse it.
        if (PayPalActivity.mPaymentsForUserid == null) {
            PayPalActivity.mPaymentsForUserid = PayPalActivity.getPaymentsForUserid(1, App.XMPPGlobals.getMyXmppUserid());
        }
        // look for the e-mail or phone number of an earlier completed payout:
        String userEmail = "";
        String userPhone = "";
        // Takes payer_email from the first payment in list order whose status is COMPLETED or
        // SUCCESS and whose e-mail is non-empty; payments with a null status are skipped.
        if (PayPalActivity.mPaymentsForUserid != null && PayPalActivity.mPaymentsForUserid.size() > 0) {
            for (int i = 0; i < PayPalActivity.mPaymentsForUserid.size(); i++) {
                PayPalActivity.Payment payment = PayPalActivity.mPaymentsForUserid.get(i);
                if (payment.payPalStatus != null) {
                    if (!payment.payPalStatus.equals("COMPLETED") && !payment.payPalStatus.equals("SUCCESS")) {
                        continue;
                    }
                    if (payment.payer_email != null && !payment.payer_email.isEmpty()) {
                        userEmail = payment.payer_email;
                        break;
                    }
                }
            }
            // Same scan for payout_phone, run only with phone payouts enabled.
            if (!DISABLE_PAYOUT_VIA_PHONE) {
                for (int i = 0; i < PayPalActivity.mPaymentsForUserid.size(); i++) {
                    PayPalActivity.Payment payment = PayPalActivity.mPaymentsForUserid.get(i);
                    if (payment.payPalStatus != null) {
                        if (!payment.payPalStatus.equals("COMPLETED") && !payment.payPalStatus.equals("SUCCESS")) {
                            continue;
                        }
                        if (payment.payout_phone != null && !payment.payout_phone.isEmpty()) {
                            userPhone = payment.payout_phone;
                            break;
                        }
                    }
                }
            }
        }

        if (userEmail.isEmpty()) // no earlier payout -> use the stored PayPal e-mail
            userEmail = sharedPref.getString("paypalEmail", "");
        // A found address counts as verified without a new check; mVerifiedEmail is set before
        // setText so the watcher keeps its button disabled, then the button becomes an enabled
        // edit button and the field stays locked.
        if (!userEmail.isEmpty()) {
            mVerifiedEmail = userEmail;
            mETReceiverEmail.setText(userEmail);
            mETReceiverEmail.setEnabled(false);
            mBtnReceiverEditOrVerifyEmail.setVisibility(View.VISIBLE);
            mBtnReceiverEditOrVerifyEmail.setText(getString(R.string.editContact));
            rb_receiverEmail.setChecked(true);
            mBtnReceiverEditOrVerifyEmail.setEnabled(true);
        }

        if (!DISABLE_PAYOUT_VIA_PHONE) {
            if (userPhone.isEmpty()) {
                // Without an earlier payout phone, takes the account's main number, else the
                // additional one; numbers starting with 555 are not used.
                if (!App.XMPPGlobals.getMyXmppPhoneNr().isEmpty() && !App.XMPPGlobals.getMyXmppPhoneNr().startsWith("555"))
                    userPhone = App.XMPPGlobals.getMyXmppPhoneNr();
                else {
                    if (!App.XMPPGlobals.getMyXmppPhoneNrAdd().isEmpty() && !App.XMPPGlobals.getMyXmppPhoneNrAdd().startsWith("555")) {
                        userPhone = App.XMPPGlobals.getMyXmppPhoneNrAdd();
                    }
                }
            }
            String userPhonePrefix = "";
            if (!userPhone.isEmpty()) { // set phone number
                // Splits the number into prefix and local part; if the number does not include the
                // read prefix, the local field is left empty while the prefix still selects the
                // spinner entry.
                userPhonePrefix = XMPPPhonenumber.ReadPhonenumberPrefix(userPhone);
                String userPhoneNoPrefix = XMPPTransfer.PhonenumberIncludesPrefix(userPhone, userPhonePrefix) ? XMPPTransfer.RemovePrefixFromPhonenumber(userPhone, userPhonePrefix) : "";
                receiverPhone.setText(userPhoneNoPrefix);
                receiverPhone.setEnabled(false);
                prefixSpinner.setEnabled(false);
                receiverEditPhone.setVisibility(View.VISIBLE);
                // Phone is preselected only when no e-mail was prefilled, so e-mail wins when both
                // exist.
                if (!rb_receiverEmail.isChecked()) {
                    rb_receiverPhone.setChecked(true);
                    receiverEditPhone.setEnabled(true);
                }
            }

            // No prefix from a number: tries the SIM countries, then the exact locale, then the
            // locale's language.
            if (userPhonePrefix.isEmpty()) {
                if (!XMPPPhonenumber.IsSimAbsent()) { // SIM available
                    getSimCountrys();
                    String tmpPrefix = XMPPPhonenumber.ReadPhonenumberPrefix("");
                    // Adds the device number's prefix only if neither SIM slot already has it,
                    // into the first free slot or else slot 2. Example: both SIMs share one prefix
                    // in slot 0, slot 1 empty, so a different device prefix lands in slot 1.
                    if (!tmpPrefix.isEmpty() && !mSimPrefixes[0].equals(tmpPrefix) && !mSimPrefixes[1].equals(tmpPrefix)) {
                        if (mSimPrefixes[0].isEmpty()) {
                            mSimPrefixes[0] = tmpPrefix;
                        }
                        else if (mSimPrefixes[1].isEmpty()) {
                            mSimPrefixes[1] = tmpPrefix;
                        }
                        else
                            mSimPrefixes[2] = tmpPrefix;
                    }
                    // When slot 0 has a prefix the spinner shrinks to those countries only and
                    // slot 0 becomes the preselected prefix; prefixes with no matching country
                    // name are left out of the list.
                    if (!mSimPrefixes[0].isEmpty()) {
                        prefixList2.clear();
                        for (int i = 0; i < 3; i++) {
                            if (!mSimPrefixes[i].isEmpty()) {
                                if (i == 0)
                                    userPhonePrefix = mSimPrefixes[i];
                                String tmpName2 = getNameFromPrefix(mSimPrefixes[i]);
                                if (!tmpName2.isEmpty()) {
                                    prefixList2.add(tmpName2);
                                }
                            }
                        }
                    }
                    // The adapter is rebuilt even when the list was not shrunk, replacing the one
                    // set earlier.
                    Collections.sort(prefixList2);
                    PredialAdapter predialAdapter = new PredialAdapter(App.getContext(),
                            R.id.predial, prefixList2.toArray(new String[0]));
                    prefixSpinner.setAdapter(predialAdapter);
                }

                // Locale fallback: a case-insensitive match of the full locale string
                // (language_COUNTRY form) against countryLanguages; the entry at the same index of
                // countryPredials gives the prefix.
                if (userPhonePrefix.equals("")) {
                    // read prefix from current locale
                    Locale current = App.getContext().getResources().getConfiguration().locale;
                    for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++) {
                        if (current.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i])) {
                            userPhonePrefix = XMPPPhonenumber.countryPredials[i];
                            break;
                        }
                    }
                }
                // Second fallback: the first countryLanguages entry the locale's language code
                // starts with, so array order decides between several matches.
                if (userPhonePrefix.equals("")) {
                    // read prefix from current locale language
                    Locale current = App.getContext().getResources().getConfiguration().locale;
                    for (int i = 0; i < XMPPPhonenumber.countryLanguages.length; i++) {
                        if (current.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[i])) {
                            userPhonePrefix = XMPPPhonenumber.countryPredials[i];
                            break;
                        }
                    }
                }
            }

            // Selects the first spinner entry whose country maps to the chosen prefix; with no
            // prefix at all, index 1 is selected when the list has more than one entry.
            if (!userPhonePrefix.isEmpty()) {
                for (int i = 0; i < prefixSpinner.getCount(); i++) {
                    String existingItem = (prefixSpinner.getItemAtPosition(i)).toString();
                    String tmpISO = XMPPPhonenumber.name2country.get(existingItem);
                    if (userPhonePrefix.equals(XMPPPhonenumber.country2phone.get(tmpISO))) {
                        prefixSpinner.setSelection(i);
                        break;
                    }
                }
            }
            else {
                if (prefixSpinner.getCount() > 1) {
                    prefixSpinner.setSelection(1);
                }
            }
        }

        // Final default: e-mail is checked whenever phone payouts are off or no radio button was
        // chosen, and the field is unlocked only if nothing was prefilled.
        if (DISABLE_PAYOUT_VIA_PHONE || (!rb_receiverEmail.isChecked() && !rb_receiverPhone.isChecked())) {
            rb_receiverEmail.setChecked(true);
            mBtnReceiverEditOrVerifyEmail.setEnabled(true);
            if (userEmail.isEmpty())
                mETReceiverEmail.setEnabled(true);
        }
    }

    /**
     * Fills mSimPrefixes[0] and [1] with the phone prefix of each SIM slot's country, on API 29
     * and later only; a slot with no valid subscription or no SIM country keeps its value, and an
     * unknown country code stores an empty string.
     */
    public final void getSimCountrys() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            TelephonyManager telephonyManager = (TelephonyManager)
                    App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            SubscriptionManager subscriptionManager = SubscriptionManager.from(
                    App.getContext());

            // Loop through the SIM slots.
            for (int i = 0; i < 2; i++) {
                // Below API 34 uses the per-slot array from getSubscriptionIds, from API 34 the
                // static getSubscriptionId; both write the same slot entry, and with several
                // subscriptions in a slot the last valid one wins.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    // Get the subscription IDs for a given SIM slot.
                    @SuppressLint("MissingPermission") int[] subscriptionIds = subscriptionManager
                            .getSubscriptionIds(i);
                    if (subscriptionIds == null)
                        continue;

                    for (int j = 0; j < subscriptionIds.length; j++) {
                        int subscriptionId = subscriptionIds[j];
                        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                            continue;

                        // Get the telephony manager for the given subscription ID.
                        TelephonyManager telephonyManagerForSubscriptionId = telephonyManager
                                .createForSubscriptionId(subscriptionId);

                        if (telephonyManagerForSubscriptionId != null) {
                            String country_raw = "";

                            if (telephonyManagerForSubscriptionId.getSimCountryIso() != null &&
                                    !telephonyManagerForSubscriptionId.getSimCountryIso().toString().isEmpty()) {
                                country_raw = telephonyManagerForSubscriptionId
                                        .getSimCountryIso(); // 'it' or 'ar'

                                // The SIM country code comes in lower case, as the examples show,
                                // and is upper-cased for the country2phone lookup.
                                mSimPrefixes[i] = XMPPPhonenumber.country2phone.getOrDefault(country_raw.toUpperCase(), "");
                            }
                        }
                    }
                }
                else
                {
                    // Get the subscription ID for a given SIM slot.
                    @SuppressLint("MissingPermission") int subscriptionId = SubscriptionManager.getSubscriptionId(i);
                    if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                        continue;

                    // Get the telephony manager for the given subscription ID.
                    TelephonyManager telephonyManagerForSubscriptionId = telephonyManager
                            .createForSubscriptionId(subscriptionId);

                    if (telephonyManagerForSubscriptionId != null) {
                        String country_raw = "";

                        if (telephonyManagerForSubscriptionId.getSimCountryIso() != null &&
                                !telephonyManagerForSubscriptionId.getSimCountryIso().toString().isEmpty()) {
                            country_raw = telephonyManagerForSubscriptionId
                                    .getSimCountryIso(); // 'it' or 'ar'

                            mSimPrefixes[i] = XMPPPhonenumber.country2phone.getOrDefault(country_raw.toUpperCase(), "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverse lookup prefix → ISO code → country name by scanning both maps; the first hit in each
     * map's iteration order wins, so when countries share a prefix the map order decides. Returns
     * an empty string when either step finds nothing.
     */
    public final String getNameFromPrefix(String prefix) {
        String country = "";
        for (Map.Entry<String, String> entry : XMPPPhonenumber.country2phone.entrySet()) {
            String isoCode = entry.getKey();
            String entryPrefix = entry.getValue();
            if (entryPrefix.equals(prefix)) {
                country = isoCode;
                break;
            }
        }

        if (!country.isEmpty()) {
            for (Map.Entry<String, String> entry : XMPPPhonenumber.name2country.entrySet()) {
                String entryIsoCode = entry.getValue();
                String entryName = entry.getKey();
                if (entryIsoCode.equals(country)) {
                    return entryName;
                }
            }
        }
        return "";
    }

    /**
     * One button with two roles: while mVerifyEmail holds a checked address it starts verification
     * through FetchPayPalActivity; otherwise it toggles the field, locking an enabled one at once
     * and unlocking a locked one only after a yes/no confirmation.
     */
    public void onEditReceiverEmail(View v) {
        if (!mVerifyEmail.isEmpty()) {
            FetchPayPalActivity.sendEmailAndWaitForAuthcode(mVerifyEmail,
                    mContext, 1, new FetchPayPalActivity.SendEmailCallbackInterface() {
                        public void onEmailVerified(String verifiedMail) {
                            // The callback sets mVerifiedEmail before setText so the e-mail
                            // watcher keeps the button disabled; the pay button is enabled only
                            // when an amount is already set.
                            mVerifiedEmail = verifiedMail;
                            mETReceiverEmail.setText(verifiedMail);
                            mBtnReceiverEditOrVerifyEmail.setEnabled(false);
                            mBtnReceiverEditOrVerifyEmail.setAlpha(0.5f);
                            if (mPayoutAmount != 0) {
                                mPayNowButton.setEnabled(true);
                                mPayNowButton.setAlpha(1.0f);
                            }
                        }
                    });
            // Cleared right after the request so another tap does not resend; the next edit of the
            // field re-arms it.
            mVerifyEmail = "";
        }
        else {
            final EditText receiverEmail =
                    findViewById(R.id.receiverEmail);
            if (receiverEmail.isEnabled()) {
                receiverEmail.setEnabled(false);
                return;
            }
            final String email = receiverEmail.getText().toString();
            (new Thread(new Runnable() {
                public void run() {
                    String msg = getString(R.string.editContact) +
                            ((email != null && email.length() > 0) ? (" " + email) : " ?");
                    if (ToastActivity.YesNoMessageBox(msg) == 1)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                receiverEmail.setEnabled(true);
                            }
                        });
                }
            })).start();
        }
    }

    /**
     * Same toggle as the e-mail edit: an enabled number is locked at once, a locked one unlocked
     * only after the user confirms the full number.
     */
    public void onEditReceiverPhone(View v) {
        final EditText receiverPhone = findViewById(R.id.receiverPhone);
        final Spinner prefixSpinner = findViewById(R.id.receiverPhonePrefix);

        if (receiverPhone.isEnabled()) {
            receiverPhone.setEnabled(false);
            prefixSpinner.setEnabled(false);
            return;
        }
        (new Thread(new Runnable() {
            public void run() {
                String phone = receiverPhone.getText().toString();
                final Spinner prefixSpinner = findViewById(R.id.receiverPhonePrefix);
                // Builds the number shown in the question: spinner name → ISO code → prefix,
                // prepended to the local digits, normalized, then the first 00 turned into +.
                String tmpPrefix = prefixSpinner.getSelectedItem().toString();
                String prefixIsoCode = XMPPPhonenumber.name2country.get(tmpPrefix);
                prefixIsoCode = XMPPPhonenumber.country2phone.get(prefixIsoCode);
                phone = prefixIsoCode + phone;
                phone = XMPPTransfer.NormalizePhonenumber(phone);
                phone = phone.replaceFirst("00", "+");
                String msg = getString(R.string.editContact) +
                        ((phone != null && phone.length() > 0) ? (" " + phone) : " ?");
                if (ToastActivity.YesNoMessageBox(msg) == 1) // 1 -> positive button clicked
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            receiverPhone.setEnabled(true);
                            prefixSpinner.setEnabled(true);
                        }
                    });
            }
        })).start();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registers this screen as the current activity and re-applies the inset padding each time
        // it becomes visible.
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * From API 30 the top layout is padded by the system bar insets on every inset change so
     * content is not drawn under the status and navigation bars; older versions keep the layout as
     * is.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // for edge2edge
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        final Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                        return insets;
                    }
                });
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Polls the payout server for one payout until the status is SUCCESS, RETURNED or FAILED or an
     * error ends the loop; any other status keeps it polling. Each reply updates the stored
     * payment through PayPalActivity.updatePaymentByPayoutID. It sleeps and does network I/O, so
     * it must run off the UI thread. Returns the last status, httperr plus the code, or
     * internet_error.
     */
    public static String getPayoutStatus(String payoutId) {
        String tmpStr = "";
        // The final-status check comes before the sleep, so even the first request waits 3
        // seconds.
        while(true) {
            if (tmpStr.equals("SUCCESS") || tmpStr.equals("RETURNED") || tmpStr.equals("FAILED"))
                break;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            byte[] _response;
            String userid = App.XMPPGlobals.getMyXmppUserid();

            try {
                String deviceId = XMPPPhonenumber.getAppDeviceId();
                String op = "https://payout-server.example/coinage/paypal_payout.php?phonenumber=" +
                        XMPPPhonenumber.ReadPhonenumber() + "&action=get_payout_status&deviceid=" +
                        deviceId + "&os=android&vc=" + App.mVersionCode;
                op += "&userid=" + userid;
                String accesskey = App.XMPPGlobals.getMyAccesskey();
                op += "&accesskey=" + accesskey;
                op += "&sandbox=" + (PayPalActivity.USE_SANDBOX ? "1" : "0");
                op += "&payoutid=" + payoutId;
                Sodium sodium = new SodiumAndroid();
                // The 32-byte public key becomes 64 hex characters; the 65th byte holds the
                // terminating zero, which the String leaves out.
                byte[] tmpbuf = new byte[65];
                sodium.sodium_bin2hex(tmpbuf, 65, App.wallet.pubKey, 32);
                String pubkeyString = new String(tmpbuf, 0, 64);
                op += "&wallet=" + pubkeyString;
                // keep the access key out of the log file
                XMPPTransfer.writeToLogFile("PayoutPayPalActivity requestPayout -> SendCoinageHttpsRequest(" +
                        op.replace("&accesskey=" + accesskey, "&accesskey=***") + ")\n");
                App.HttpsResponse _r = Wallet.SendCoinageHttpsRequest(op, null);
                if (_r.statusCode == 200) {
                    _response = _r.retData;
                    String coinBytesStr = new String(_response, StandardCharsets.UTF_8);
                    String jsonStr = coinBytesStr;
                    // Replies are graded by length: more than 5 characters are parsed as JSON; 4
                    // or 5 record failure code 2 with the previous status; 3 or fewer, empty
                    // included, store the raw reply as status. Both short cases end the loop.
                    if (!jsonStr.isEmpty() && jsonStr.length() > 3) {
                        if (jsonStr.length() > 5) {
                            JSONObject resultJson = new JSONObject(jsonStr);
                            // getString throws when a key is missing, which the catch below turns
                            // into internet_error.
                            tmpStr = resultJson.getString("status");
                            String payer_email = resultJson.getString("payer_email");
                            String payer_id = resultJson.getString("payer_id");
                            String amount_value = resultJson.getString("amount_value");
                            String amount_currency = resultJson.getString("amount_currency");
                            String fees_value = resultJson.getString("fees_value");
                            String fees_currency = resultJson.getString("fees_currency");
                            String from_amount_currency = resultJson.getString("from_amount_currency");
                            String from_amount_value = resultJson.getString("from_amount_value");
                            String to_amount_currency = resultJson.getString("to_amount_currency");
                            String to_amount_value = resultJson.getString("to_amount_value");
                            int payoutStatus;
                            // Status is mapped to the numeric code stored with the payment:
                            // SUCCESS 5, RETURNED 6, FAILED 2, any intermediate status 0.
                            if (tmpStr.equals("SUCCESS"))
                                payoutStatus = 5;
                            else if (tmpStr.equals("RETURNED"))
                                payoutStatus = 6;
                            else if (tmpStr.equals("FAILED"))
                                payoutStatus = 2;
                            else
                                payoutStatus = 0;
                            double amount_value2 = 0.0;
                            double fees_value2 = 0.0;
                            double from_amount_value2 = 0.0;
                            double to_amount_value2 = 0.0;
                            // Empty value strings stay 0.0; a non-numeric one throws and ends
                            // polling through the catch.
                            if (!amount_value.isEmpty()) {
                                amount_value2 = Double.parseDouble(amount_value);
                            }
                            if (!fees_value.isEmpty()) {
                                fees_value2 = Double.parseDouble(fees_value);
                            }
                            if (!from_amount_value.isEmpty()) {
                                from_amount_value2 = Double.parseDouble(from_amount_value);
                            }
                            if (!to_amount_value.isEmpty()) {
                                to_amount_value2 = Double.parseDouble(to_amount_value);
                            }
                            PayPalActivity.updatePaymentByPayoutID(payoutId, userid, tmpStr,
                                    payer_email, payer_id, amount_value2, amount_currency,
                                    fees_value2, fees_currency,
                                    from_amount_value2, from_amount_currency, to_amount_value2, to_amount_currency,
                                    payoutStatus, "");
                        }
                        else {
                            String msg = App.getContext().getResources().getString(R.string.transactionFailed);
                            ToastActivity.ShowToast(msg, 2010, "paypal, getPayoutStatus: _response = " + jsonStr);
                            PayPalActivity.updatePaymentByPayoutID(payoutId, userid, tmpStr,
                                    "", "", 0.0, "", 0.0, "", 0.0, "", 0.0, "",
                                    2, "");
                            break;
                        }
                    }
                    else {
                        String msg = App.getContext().getResources().getString(R.string.transactionFailed);
                        ToastActivity.ShowToast(msg, 2009, "paypal, getPayoutStatus: _response = " + jsonStr);
                        PayPalActivity.updatePaymentByPayoutID(payoutId, userid, jsonStr,
                                "", "", 0.0, "", 0.0, "", 0.0, "", 0.0, "",
                                2, "");
                        tmpStr = jsonStr;
                        break;
                    }
                }
                else {
                    String msg = App.getContext().getResources().getString(R.string.transactionFailed);
                    ToastActivity.ShowToast(msg, 2011, "paypal, getPayoutStatus: response.statusCode = " + _r.statusCode);
                    // HTTP errors are stored as status httperr plus the code, e.g. httperr500,
                    // with failure code 2.
                    PayPalActivity.updatePaymentByPayoutID(payoutId, userid, "httperr" + _r.statusCode, "","",0.0,"",0.0,"",0.0,"",0.0,"",
                            2, "");
                    tmpStr = "httperr" + _r.statusCode;
                    break;
                }

            } catch (Exception e) {
                // Any exception, JSON and number parsing included, ends polling with
                // internet_error after a network toast.
                e.printStackTrace();
                ToastActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry),
                        0, e.toString());
                tmpStr = "internet_error";
                break;
            }
        }
        return tmpStr;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Registered only on the amount field; hides the keyboard when that field loses focus.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home hides the keyboard using the amount field's window token, then closes the
        // screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // hide keyboard:
                View view22 = findViewById(R.id.dollarAmount);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view22.getWindowToken(), 0);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // pay via phone or paypal
    public void onPayNow(View v) {
        // Blocks a second tap while a dialog or transfer is in progress; a pending wallet
        // transaction also stops a new payout.
        if (payoutRunning)
            return;
        if (App.wallet.pending_type > 0) {
            Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        // close to the balance (without fee) -> take the balance
        if ( exactOmegaValue + 5*1000 >= App.wallet.getTotal(1) * 100/102
                && exactOmegaValue - 5*1000 < App.wallet.getTotal(1) * 100/102 ) {
            // The spendable limit is the wallet total divided by 1.02, so amount plus 2% fee fits.
            // Amounts within 5,000 (half a cent) of it snap to it, e.g. total 10,200,000 gives
            // limit 10,000,000 and 9,996,000 becomes 10,000,000.
            exactOmegaValue = App.wallet.getTotal(1) * 100/102;
        }
        // Above the limit the amount is cut to it and shown with two decimals, with autoChange set
        // so the watcher does not recompute; the user must tap again to pay.
        if (exactOmegaValue > App.wallet.getTotal(1) * 100/102) {
            exactOmegaValue = App.wallet.getTotal(1) * 100/102;
            autoChange = true;
            ((EditText)findViewById(R.id.dollarAmount)).setText(String.format("%.2f",exactOmegaValue * 0.000001));
            autoChange = false;
            Toast.makeText(App.getContext(), getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            return;
        }
        else
        if (exactOmegaValue < ((long)(0.01 * 1000000))) { // $ -> omega
            // Minimum payout is one cent, 10,000 millionths; smaller amounts are raised to it and
            // the field shows 0.01, again requiring another tap.
            exactOmegaValue = (long) (0.01 * 1000000); // $ -> omega
            Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
            autoChange = true;
            ((EditText)findViewById(R.id.dollarAmount)).setText(String.format("%.2f",0.01 ));
            autoChange = false;
            return;
        }

        // From here mPayoutAmount matches the possibly adjusted amount, e.g. 10,000,000 gives
        // 10.0; this fee-free value goes into the payment record.
        PayoutPayPalActivity.mPayoutAmount = exactOmegaValue / 1000000.0;
        // hide keyboard:
        View view22 = getCurrentFocus();
        if (view22 != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view22.getWindowToken(), 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setIcon(R.mipmap.ic_launcher);
        String receiver_email = ((EditText)(findViewById(R.id.receiverEmail))).getText().toString();
        boolean verifiedEmailFound = false;
        boolean goodPhone = false;
        // The address must equal mVerifiedEmail and pass the format check.
        if (!receiver_email.isEmpty() && receiver_email.equals(mVerifiedEmail) && receiver_email.contains("@")) {
            int atPos = receiver_email.indexOf("@");
            if (atPos > 0) {
                String start = receiver_email.substring(0, atPos);
                String end = receiver_email.substring(atPos);
                int dotPos = end.indexOf(".");
                if (start.length() > 1 && end.length() >= 5) {
                    if (dotPos != -1 && dotPos < end.length() - 2) {
                        verifiedEmailFound = true;
                    }
                }
            }
        }
        String receiverPhone; // full phone number with prefix
        // The full number is the selected country's prefix plus the typed digits, normalized; it
        // needs at least 5 local digits, a 00 start after normalizing and at most 15 characters,
        // then must pass the per-country length and leading-digit rules before 00 becomes +.
        if (!DISABLE_PAYOUT_VIA_PHONE) {
            String phone = ((EditText)(findViewById(R.id.receiverPhone))).getText().toString();
            String tmpPrefix = ((Spinner)(findViewById(R.id.receiverPhonePrefix))).getSelectedItem().toString();
            String prefixIsoCode = XMPPPhonenumber.name2country.get(tmpPrefix);
            String prefix = XMPPPhonenumber.country2phone.get(prefixIsoCode);
            receiverPhone = XMPPTransfer.NormalizePhonenumber(prefix + phone);
            if (phone.length() >= 5 && !receiverPhone.isEmpty() && receiverPhone.startsWith("00")
                    && receiverPhone.length() <= 15) {
                receiverPhone = receiverPhone.replaceFirst("00", "+");
                // further phonenumber tests:
                if (!(prefix.equals("+1") && phone.length() != 10) // NANP
                        && !(prefix.startsWith("+1-") && phone.length() != 7)
                        && !(prefix.equals("+27") && phone.length() != 9) // South Africa
                        && !(prefix.equals("+35") && (phone.length() < 6 || phone.length() > 9 || !(phone.startsWith("4") || phone.startsWith("50"))))
                        && !(prefix.equals("+39") && (phone.length() < 9 || phone.length() > 10 || !phone.startsWith("3"))) // Italy (cell)
                        && !(prefix.equals("+49") && !(phone.length() >= 10 && phone.length() <= 11 && phone.startsWith("1"))) // Germany (cell)
                        && !(prefix.equals("+60") && !((phone.length() == 10 && (phone.startsWith("11") || phone.startsWith("15")))
                            || (phone.length() == 9 && phone.startsWith("1")))) // Malaysia (cell)
                        && !(prefix.equals("+63") && !(phone.length() == 10 && (phone.startsWith("8") || phone.startsWith("9")))) // Philippines
                        && !(prefix.equals("+64") && !(phone.length() >= 8 && phone.length() <= 10 && phone.startsWith("2"))) // New Zealand
                        && !(prefix.equals("+65") && phone.length() != 8) // Singapore
                        && !(prefix.equals("+91") && phone.length() != 10) // India
                        && !(prefix.equals("+92") && !(phone.length() >= 10 && phone.length() <= 11)) // Pakistan
                ) {
                    // Example: prefix +49 with 15112345678 (11 digits, starting with 1) passes the
                    // German rule, while 3012345678 fails it.
                    goodPhone = true;
                }
            }
        }
        else {
            receiverPhone = "";
        }
        RadioButton rb_receiverEmail =  findViewById(R.id.rb_receiverEmail);
        RadioButton rb_receiverPhone =  findViewById(R.id.rb_receiverPhone);
        // Receiver choice: the verified e-mail when the e-mail radio is checked, else the
        // validated phone number when the phone radio is checked, else empty, which only shows a
        // toast.
        if (!verifiedEmailFound || !rb_receiverEmail.isChecked()) {
            if (!goodPhone || !rb_receiverPhone.isChecked())
                receiver_email = "";
            else
                receiver_email = receiverPhone;
        }
        if (receiver_email.isEmpty()) {
            Toast.makeText(this, getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Connectivity is checked here before the dialog and again on the worker thread before
            // sending.
            if (!XMPPTransfer.isInternetReachable(true, false)) {
                String msg = App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData);
                ToastActivity.ShowToastNoInternet(msg);
                return;
            }

            // Set before the dialog shows; cancel, every failure path and success clear it again.
            payoutRunning = true;

            // Shows amount, 2% fee and total, e.g. 5,000,000 gives 5.00 $ (fee 0.10 $) -> 5.10 $.
            builder.setMessage(getString(R.string.receiver) + ": " + receiver_email + "\n"
                            + String.format("%.2f $",exactOmegaValue * 0.000001)
                            + " (" + App.getContext().getString(R.string.fee) + ": "
                            + String.format("%.2f $", exactOmegaValue * 0.00000002) + ") -> "
                            + String.format("%.2f $", exactOmegaValue * 0.00000102)
            );

            builder.setCancelable(false);
            builder.setNegativeButton(
                    android.R.string.cancel,
                    (dialog, id) -> {
                        payoutRunning = false;
                        return;
                    });

            String receiver_email__ = receiver_email;
            // Amount sent includes the fee in whole millionths: 5,000,000 * 102 / 100 = 5,100,000;
            // integer division drops any fraction.
            long finalVal = exactOmegaValue * 102 / 100;
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The wallet key is hex-encoded on the UI thread before the worker
                            // starts; the same Sodium instance later opens the server's reply.
                            SodiumAndroid sodium = new SodiumAndroid();
                            byte[] tmpbuf = new byte[65];
                            sodium.sodium_bin2hex(tmpbuf, 65, App.wallet.pubKey, 32);
                            String userid = App.XMPPGlobals.getMyXmppUserid();
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!XMPPTransfer.isInternetReachable(true, false)) {
                                        String msg = App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData);
                                        ToastActivity.ShowToastNoInternet(msg);
                                        payoutRunning = false;
                                        return;
                                    }
                                    // A fresh payout id per attempt is sent with the request and
                                    // used as the key of the stored payment rows.
                                    String payoutId = XMPPTransfer.getNewIdent();
                                    // Transfer pack: 8-byte big-endian amount, one length byte,
                                    // then the receiver as UTF-8. The buffer is sized from the
                                    // length in bytes.
                                    ByteBuffer transferPackBuffer = ByteBuffer.allocate(9 + receiver_email__.getBytes(StandardCharsets.UTF_8).length);
                                    transferPackBuffer.order(ByteOrder.BIG_ENDIAN);
                                    transferPackBuffer.putLong(finalVal);
                                    byte len = (byte)receiver_email__.getBytes(StandardCharsets.UTF_8).length;
                                    transferPackBuffer.put(len);
                                    if (len > 0)
                                        transferPackBuffer.put(receiver_email__.getBytes(StandardCharsets.UTF_8));

                                    byte[] transferPack = transferPackBuffer.array();
                                    // The pack is passed through the wallet's
                                    // dataPlusWallet4Coinage before sending, and that result's
                                    // length is what transferpack_len reports.
                                    transferPack = App.wallet.dataPlusWallet4Coinage(transferPack);
                                    String jsonPost = "{\"note\":\""
                                            + App.getContext().getResources().getString(R.string.paypalPayoutNote)
                                            + "\",\"subject\":\""
                                            + App.getContext().getResources().getString(R.string.paypalPayoutSubject)
                                            + "\"}";
                                    byte[] jsonPostBytes = jsonPost.getBytes(StandardCharsets.UTF_8);
                                    // The request body is the pack followed by the JSON note and
                                    // subject; the two lengths in the query mark where the body
                                    // splits.
                                    byte[] dataToSend = new byte[transferPack.length+jsonPostBytes.length];
                                    int k = 0;
                                    System.arraycopy(transferPack, 0,dataToSend, k, transferPack.length);
                                    k += transferPack.length;
                                    System.arraycopy(jsonPostBytes, 0,dataToSend, k, jsonPostBytes.length);

                                    try {
                                        String op = "https://payout-server.example/coinage/paypaypal.php?wallet=" + new String(tmpbuf, 0, 64);
                                        op += "&userid=" + userid;
                                        op += "&sandbox=" + (PayPalActivity.USE_SANDBOX ? "1" : "0");
                                        op += "&payoutid=" + payoutId;
                                        op += "&transferpack_len=" + transferPack.length;
                                        op += "&jsonpost_len=" + jsonPostBytes.length;
                                        op += "&systemid=" + Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                        App.HttpsResponse _r = Wallet.SendCoinageHttpsRequest(op, dataToSend);
                                        if (_r.statusCode == 200) {
                                            // Replies of 40 bytes or fewer cannot hold the 24-byte
                                            // nonce, the 16-byte MAC and any data, and fall
                                            // through to the error path.
                                            if (_r.retData.length > 40) {
                                                // decrypt reply from server (24 bytes nonce, 16 bytes MAC):
                                                byte[] niBytes = Arrays.copyOf(_r.retData, 24);
                                                byte[] cbBytes = Arrays.copyOfRange(_r.retData, 24, _r.retData.length);
                                                byte[] finallyClearTextBytes = new byte[cbBytes.length - 16];

                                                // crypto_box_open_easy returns 0 only when the MAC
                                                // checks out with the server public key and the
                                                // wallet private key; the clear text is 16 bytes
                                                // shorter than the box.
                                                if (0 == sodium.crypto_box_open_easy(finallyClearTextBytes, cbBytes, cbBytes.length,
                                                        niBytes, App.coinagePubkey, App.wallet.privKey)) {
                                                    // Clear text layout: a 16-byte hash, then whole
                                                    // coins of Wallet.COINSIZE bytes; a trailing partial
                                                    // coin is dropped by the integer division.
                                                    byte[] hash = Arrays.copyOfRange(finallyClearTextBytes, 0, 16);
                                                    ArrayList<byte[]> sNewCoins = new ArrayList<byte[]>();
                                                    for (int i = 0; i < (finallyClearTextBytes.length - 16) / Wallet.COINSIZE; i++)
                                                        sNewCoins.add(Arrays.copyOfRange(finallyClearTextBytes, 16 + i * Wallet.COINSIZE, 16 + (i + 1) * Wallet.COINSIZE));
                                                    // Only when the wallet accepts the transaction is
                                                    // the payout recorded as PENDING, with an address in
                                                    // the e-mail column or a + number written with 00 in
                                                    // the phone column, then tagged with the hash in
                                                    // hex.
                                                    if (App.wallet.transactionStarted(9, hash, null, sNewCoins, null, null, null, "I sent Dollars.", 1)) {
                                                        PayPalActivity.insertPaymentInDB(1, App.XMPPGlobals.getMyXmppUserid(),
                                                                "", mPayoutAmount,
                                                                "USD", 3,
                                                                (int) (System.currentTimeMillis() / 1000),
                                                                "PENDING", 4,
                                                                "", "", 0.0, "",
                                                                0.0, "",
                                                                0.0, "", 0.0, "",
                                                                0.0, "",
                                                                0.0, "",
                                                                "", receiver_email__.contains("@") ? receiver_email__ : "", receiver_email__.startsWith("+") ? receiver_email__.replace("+", "00") : "", payoutId, "", "", "", "");
                                                        PayPalActivity.updatePaymentByPayoutID(payoutId, userid,
                                                                "PENDING", "", "", 0.0, "", 0.0, "",
                                                                0.0, "", 0.0, "", 4, OmegaActivity.bytesToHex(hash));
                                                        // Success ends here: flag cleared, toast posted to
                                                        // the UI thread, screen closed. If finishing the
                                                        // wallet transaction fails, control falls through to
                                                        // the error toast.
                                                        if (App.wallet.tryFinishingTransaction(false)) {
                                                            payoutRunning = false;
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(App.getContext(), "I sent Dollars.", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                            finish();
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                            // error:
                                            String _response = new String(_r.retData, StandardCharsets.UTF_8);
                                            // A 200 reply that fails any step above shows its text
                                            // in the failed toast and returns before the generic
                                            // message.
                                            payoutRunning = false;
                                            String msg = App.getContext().getResources().getString(R.string.transactionFailed);
                                            ToastActivity.ShowToast(msg, 2005, "paypal, requestPayout: _response = " + _response);
                                            return;
                                        } else {
                                            // 409 asks the user to update the app and 451 reports
                                            // failure; other status codes and exceptions reach the
                                            // generic not-possible toast below.
                                            if (_r.statusCode == 409) {
                                                payoutRunning = false;
                                                String msg = App.getContext().getResources().getString(R.string.pleaseUpdate);
                                                ToastActivity.ShowToast(msg, 2409, "paypal, requestPayout: version=" + App.mVersionCode);
                                                return;
                                            }
                                            else
                                            if (_r.statusCode == 451) {
                                                payoutRunning = false;
                                                String msg = App.getContext().getResources().getString(R.string.transactionFailed);
                                                ToastActivity.ShowToast(msg, 2451, "451 from paypaypal.php");
                                                return;
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Common exit for other HTTP codes and exceptions; clears the
                                    // flag so a new payout can start.
                                    payoutRunning = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            })).start();
                        }
                    });
            AlertDialog dlg = builder.create();
            dlg.show();
            App.fixDlgStyle(dlg);
        }
    }

    /**
     * Spinner adapter over country names; each row looks up its prefix and flag through
     * name2country, country2phone and country2flag.
     */
    public class PredialAdapter extends ArrayAdapter<String> {
        public PredialAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt, false);
        }
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt, true);
        }

        // getView: prefix and flag only; drop down: prefix, country name and flag
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean getView) {
            PredialViewHolder holder;
            View mySpinner;
            // A new row inflates the compact layout for the closed spinner or the full layout for
            // the drop-down and caches its views in a PredialViewHolder tag; recycled rows reuse
            // that holder, and label2 is set only for full rows.
            if (convertView == null) {
                holder = new PredialViewHolder();
                mySpinner = LayoutInflater.from(mContext).inflate(
                        getView ? R.layout.predialspinner_row : R.layout.predialspinner_row_full, parent, false);
                holder.label = (TextView)mySpinner.findViewById(R.id.predial);
                if (!getView)
                    holder.label2 = (TextView)mySpinner.findViewById(R.id.name);
                holder.icon = (ImageView)mySpinner.findViewById(R.id.icon);
                mySpinner.setTag(holder);
            } else {
                holder = (PredialViewHolder)convertView.getTag();
                mySpinner = convertView;
            }

            String name = (String)getItem(position);
            String isoCode = XMPPPhonenumber.name2country.get(name);
            String predial = XMPPPhonenumber.country2phone.get(isoCode);
            // The closed spinner shows the prefix with every hyphen removed; the drop-down shows
            // it unchanged beside the country name.
            if (getView) {
                holder.label.setText(predial.replaceAll("-", ""));
            } else {
                holder.label.setText(predial);
                holder.label2.setText(name);
            }
            // Every listed name needs entries in name2country, country2phone and country2flag; a
            // missing prefix or flag throws in this method.
            Integer imageId = XMPPPhonenumber.country2flag.get(isoCode);
            holder.icon.setImageResource(imageId.intValue());
            return mySpinner;
        }
    }
}
