/*
 * Collects a user's bank account details, either a US-style scheme (ZIP code, bank name, routing
 * number, account number) or an IBAN, and optionally pays wallet credit out to that account.
 * onCreate restores saved details, picks the scheme from the cached billing country, and keeps
 * exactOmegaValue in step with the typed dollar amount. onPayNow validates the input, saves the
 * details, confirms with a dialog, then on a worker thread sends an encrypted amount request and
 * decrypts the reply into a new wallet and coins. It then records a receipt note, hands the result
 * to the wallet transaction, submits the bank data and logs the payment. The payoutRunning and
 * autoChange flags are shared between UI callbacks and that thread.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Also the focus listener for the dollar field, so the soft keyboard closes when that field loses
 * focus.
 */
public class PayoutBankActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Payout amount in millionths of a dollar, truncated from the typed text, e.g. "12.345" gives
     * 12,345,000.
     */
    public long exactOmegaValue = 0;
    /**
     * Set while code writes the dollar field itself, so the dollar field's text watcher does not
     * re-parse that text into exactOmegaValue.
     */
    public boolean autoChange = false;
    /**
     * True selects the IBAN form, false the US form; it decides which fields onPayNow validates
     * and sends.
     */
    public boolean useIBAN = false;
    /**
     * Set once OK is confirmed, so further taps on pay or OK are ignored; it is cleared only in
     * the worker thread's catch block.
     */
    public boolean payoutRunning = false;

    /**
     * Wires validation watchers onto every field, restores saved bank details, chooses the scheme
     * and, unless launched with configOnly, links the dollar field to exactOmegaValue.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payout_bank);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); // show back button
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.bank);
        final EditText accountNameField = findViewById(R.id.accountname);
        final EditText zipcodeField = findViewById(R.id.zipcode);
        final EditText routingNumberField = findViewById(R.id.routingnumber);
        final EditText bankNameField = findViewById(R.id.bankname);
        final EditText accountNumberField = findViewById(R.id.accountnumber);
        final EditText ibanField = findViewById(R.id.iban);
        // The name, ZIP, routing, bank name and account number watchers only turn a red border
        // back to normal once a minimum trimmed length is reached (2, 5, 9, 2 and 6 characters);
        // red is set only by onPayNow.
        accountNameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() >= 2) {
                    accountNameField.setBackgroundResource(R.drawable.border);
                }
            }
        });
        zipcodeField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() >= 5) {
                    zipcodeField.setBackgroundResource(R.drawable.border);
                    // Once five characters are in, the parent is asked to give the ZIP field focus
                    // again.
                    final ViewParent parent = zipcodeField.getParent();
                    parent.requestChildFocus(zipcodeField, zipcodeField);
                }
            }
        });
        routingNumberField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() >= 9) {
                    routingNumberField.setBackgroundResource(R.drawable.border);
                }
            }
        });
        bankNameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() >= 2) {
                    bankNameField.setBackgroundResource(R.drawable.border);
                }
            }
        });
        accountNumberField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() >= 6) {
                    accountNumberField.setBackgroundResource(R.drawable.border);
                }
            }
        });
        // Unlike the other watchers, this one toggles both ways: spaces are stripped and letters
        // uppercased before the checksum test, so "de 12" and "DE12" are checked alike.
        ibanField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                String iban = s.toString().replace(" ", "").toUpperCase();
                boolean ibanValid = isIBANValid(iban);
                // Because setText below also fires this watcher, a restored empty IBAN starts with
                // a red border.
                ibanField.setBackgroundResource(ibanValid ? R.drawable.border : R.drawable.border_red);
            }
        });
        // restore
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // Restoring through setText runs the watchers above, so valid saved values come back with
        // normal borders.
        accountNameField.setText(sp.getString("bankAccountName", ""));
        zipcodeField.setText(sp.getString("bankAccountZIP", ""));
        routingNumberField.setText(sp.getString("bankRoutingNumber", ""));
        bankNameField.setText(sp.getString("bankName", ""));
        accountNumberField.setText(sp.getString("bankAccountNumber", ""));
        ibanField.setText(sp.getString("bankIBAN", ""));
        // The cached billing country is looked up in the IBAN length table; a missing entry or a
        // length of 0 keeps the US scheme.
        String countryCode = XMPPTransfer.getSharedPreferencesString_Cached("countryCodeFromBillingClient");
        Number ibanlen = XMPPPhonenumber.country2ibanlen.get(countryCode);
        useIBAN = ((ibanlen==null ? 0 : ibanlen.intValue()) > 0);
        final LinearLayout schemeUS = findViewById(R.id.schemeUS);
        final LinearLayout schemeIBAN = findViewById(R.id.schemeIBAN);
        schemeUS.setVisibility(useIBAN ? View.GONE : View.VISIBLE);
        schemeIBAN.setVisibility(useIBAN ? View.VISIBLE : View.GONE);
        // In config-only mode the amount row is hidden and the button reads Save; onPayNow detects
        // this mode by that hidden row, not by the extra.
        boolean configOnly = getIntent().getBooleanExtra("configOnly", false);
        final EditText dollarField = findViewById(R.id.dollarAmount);
        if (configOnly) {
            final LinearLayout amountLayout = findViewById(R.id.amountLayout);
            amountLayout.setVisibility(View.GONE);
            Button saveButton = findViewById(R.id.payNowButton);
            saveButton.setText(R.string.save);
        } else {
            // The focus listener and amount watcher are attached only when a payout amount is
            // actually entered.
            dollarField.setOnFocusChangeListener(this);
            dollarField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    // The separator is normalized before parsing so the locale-aware parser below
                    // reads it correctly.
                    App.fixSeparator(s);
                    // Skipped while autoChange is true, so text written by onPayNow does not
                    // overwrite the exact clamped amount with its two-digit rounding.
                    if (autoChange==false) {
                        autoChange = true;

                        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                        double dollars = 0.0d;
                        // Unparseable or empty text leaves dollars at 0.0, so exactOmegaValue
                        // becomes 0 and onPayNow will reject it as too small.
                        try{ dollars = nf.parse(s.toString()).doubleValue(); } catch(Exception e) {}
                        // The cast truncates toward zero, e.g. 1.2345678 dollars becomes
                        // 1,234,567, never rounding up past what was typed.
                        exactOmegaValue = (long)(dollars * 1000000.0d); // round down !!!

                        autoChange = false;
                    }
                }
            });
        }
    }

    @Override
    public void onStart() { // 4 EDGE2EDGE
        // Registers this as the current activity and reapplies the inset handling each time the
        // screen becomes visible.
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and above, pads the top layout by the system bar insets so content is not drawn
     * under the status or navigation bars.
     */
    public void fixEdge2Edge() {
        // Build.VERSION_CODES.R : Edge 2 Edge from Android 11 on
        if (Build.VERSION.SDK_INT >= 30/*Build.VERSION_CODES.R*/) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                        // Get insets for status/navigation bars
                        final Insets cutouts = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        // Padding is recomputed on every inset change, e.g. after rotation,
                        // because it replaces rather than adds to earlier padding.
                        top.setPadding(cutouts.left, cutouts.top, cutouts.right, cutouts.bottom);
                        return windowInsets; // Return windowInsets, so child views (e.g. TextEdit) can dispatch window insets
                    }
                });
            }
        }
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Closes the soft keyboard when the dollar field loses focus; gaining focus changes nothing.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if( !hasFocus ) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The up button hides the keyboard opened for the dollar field before closing, then returns to
     * the previous screen; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            final EditText dollar = findViewById(R.id.dollarAmount);
            imm.hideSoftInputFromWindow(dollar.getWindowToken(), 0);
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks an already uppercased, space-free IBAN: the length must match the country table for
     * its first two letters, then the mod-97 check digits must match characters 2 and 3.
     */
    public boolean isIBANValid(String iban) {

        // At least four characters are needed for the country code and two check digits to be
        // read.
        if (iban.length() > 3) {
            String countryCode = iban.substring(0, 2);
            Number ibanlen = XMPPPhonenumber.country2ibanlen.get(countryCode);
            int arrayibanlen = ibanlen==null ? 0 : ibanlen.intValue();

            // An unknown country (length 0) or a wrong length fails without computing a checksum.
            if (arrayibanlen > 0 && arrayibanlen == iban.length()) {
                // Country code and check digits move to the end with the check digits replaced by
                // zero; one "0" suffices because the loop below multiplies by 10 after every
                // digit, which supplies the second.
                String iban2 = iban.substring(4) + iban.substring(0,2) + "0"; // rearranged IBAN
                String iban3 = "";
                // Digits stay as they are and each letter becomes its two-digit value A=10 to Z=35
                // appended as text, e.g. country "DE" becomes "1314".
                for (int i = 0; i < iban2.length(); i++)
                    iban3 += iban2.charAt(i) <= '9' ? iban2.charAt(i) - '0' : iban2.charAt(i) - 'A' + 10;
                long crc = 0;
                // Computes the remainder digit by digit so the long numeric string never
                // overflows; after all digits crc equals the number with "00" appended, modulo 97.
                for (int i = 0; i < iban3.length(); i++)
                    crc = (iban3.charAt(i) - '0' + crc) * 10 % 97;
                // The check digits are 98 minus the remainder (02 to 98).
                crc = 98 - crc;

                // The stated check digits are read as a two-digit decimal number, e.g. "82" gives
                // 82.
                String ibancrc = iban.substring(2,4);
                long crcExpected = (ibancrc.charAt(0) - '0') * 10 + (ibancrc.charAt(1) - '0');

                // Valid only if the computed check digits 98 − remainder equal the stated ones.
                return (crcExpected == crc);
            }
        }

        return  false;
    }

    /**
     * Flips between the US and IBAN forms by showing one layout and hiding the other; the view
     * argument is not used.
     */
    public void onSwitchScheme(View view) {

        useIBAN = !useIBAN;

        final LinearLayout schemeUS = findViewById(R.id.schemeUS);
        final LinearLayout schemeIBAN = findViewById(R.id.schemeIBAN);
        schemeUS.setVisibility(useIBAN ? View.GONE : View.VISIBLE);
        schemeIBAN.setVisibility(useIBAN ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the checks in order (pending payout, credit, account name, scheme fields), saves the
     * details, stops there in config-only mode, then checks minimum amount and connectivity before
     * asking for confirmation.
     */
    public void onPayNow(View view) {

        // Ignored once a payout has been confirmed and is running.
        if (payoutRunning) return;

        // check if there is 1 payout pending
        if (App.wallet.pending_type > 0) {
            // Only one pending wallet transaction is allowed at a time, so a new payout waits
            // until it finishes.
            Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        // check if enough credit for payout
        long difference = exactOmegaValue - App.wallet.getTotal(1);
        // Within about half a cent of the full credit the whole balance is paid out, e.g. total
        // 10,003,000 and input 10.00 gives difference −3000, so 10,003,000 is used.
        if (difference <= 4999 && difference >= -5000) { // if close to the full credit, pay out the full amount instead
            exactOmegaValue = App.wallet.getTotal(1);
        }
        // An amount above the credit is clamped to the credit and shown in the field, and the user
        // must tap again to confirm that amount.
        if (exactOmegaValue > App.wallet.getTotal(1)) {
            exactOmegaValue = App.wallet.getTotal(1);
            Toast.makeText(App.getContext(), getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            // autoChange keeps the watcher from re-parsing the rounded text, so exactOmegaValue
            // keeps the unrounded full credit.
            autoChange = true;
            EditText dollarField = findViewById(R.id.dollarAmount); // GUI in main thread
            // The displayed value is rounded to cents, e.g. 10,003,000 shows as 10.00, while the
            // exact value stays in the field member.
            dollarField.setText(String.format("%.2f", exactOmegaValue * 0.000001d)); // round to 2 digits
            autoChange = false;
            return;
        }

        final EditText accountNameField = findViewById(R.id.accountname);
        final EditText zipcodeField = findViewById(R.id.zipcode);
        final EditText routingNumberField = findViewById(R.id.routingnumber);
        final EditText bankNameField = findViewById(R.id.bankname);
        final EditText accountNumberField = findViewById(R.id.accountnumber);
        final EditText ibanField = findViewById(R.id.iban);

        // check input of bank account name thru all regions
        if (accountNameField.getText().toString().trim().length() < 2) {
            // The account name is required for both schemes; a failure marks the field red and
            // focuses it.
            Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
            accountNameField.setBackgroundResource(R.drawable.border_red); // set border color to red
            accountNameField.requestFocus();
            return;
        }

        // check iban thru all regions
        String iban = ibanField.getText().toString().replace(" ","").toUpperCase();

        // Only the selected scheme's fields are validated, so data left in the other form is not
        // checked but is still saved below.
        if (useIBAN) {

            int arrayibanlen = 0;
            // A length message needs a known country; with an unknown country arrayibanlen stays 0
            // and the checksum test below rejects the IBAN instead.
            if (iban.length() > 2) {
                String countryCode = iban.substring(0, 2);
                Number ibanlen = XMPPPhonenumber.country2ibanlen.get(countryCode);
                arrayibanlen = ibanlen == null ? 0 : ibanlen.intValue();
            }

            // A wrong length for a known country gets its own message quoting the expected length,
            // e.g. 22 for a country whose table entry is 22.
            if (arrayibanlen > 0 && iban.length() != arrayibanlen) {
                Toast.makeText(App.getContext(), getString(R.string.ibanDigits).replace("%DIGITS%", ""+arrayibanlen), Toast.LENGTH_SHORT).show();
                ibanField.setBackgroundResource(R.drawable.border_red); // set border color to red
                ibanField.requestFocus();
                return;
            }

            // Length is already right here, so this failure means the check digits do not match.
            if (!isIBANValid(iban)) {
                Toast.makeText(App.getContext(), getString(R.string.ibanInvalid), Toast.LENGTH_SHORT).show();
                ibanField.setBackgroundResource(R.drawable.border_red); // set border color to red
                ibanField.requestFocus();
                return;
            }
        } else {
            // check input of ZIP code
            if (zipcodeField.getText().toString().length() < 5) {
                // US-form fields are checked in display order, and the first too-short one is
                // marked and focused.
                Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
                zipcodeField.setBackgroundResource(R.drawable.border_red); // set border color to red
                zipcodeField.requestFocus();
                return;
            }
            // check input of bank name
            if (bankNameField.getText().toString().length() < 2) {
                Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
                bankNameField.setBackgroundResource(R.drawable.border_red); // set border color to red
                bankNameField.requestFocus();
                return;
            }
            // check input of routing number
            if (routingNumberField.getText().toString().length() < 9) {
                Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
                routingNumberField.setBackgroundResource(R.drawable.border_red); // set border color to red
                routingNumberField.requestFocus();
                return;
            }
            // check input of account number
            if (accountNumberField.getText().toString().length() < 6) {
                Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
                accountNumberField.setBackgroundResource(R.drawable.border_red); // set border color to red
                accountNumberField.requestFocus();
                return;
            }
        }

        // backup all bank related data into local sharepreferences, so normal user can reedit
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString("bankAccountName", accountNameField.getText().toString().trim())
                .putString("bankAccountZIP", zipcodeField.getText().toString())
                .putString("bankRoutingNumber", routingNumberField.getText().toString().trim())
                .putString("bankName", bankNameField.getText().toString().trim())
                .putString("bankAccountNumber", accountNumberField.getText().toString().trim())
                .putString("bankIBAN", iban)
                .apply();

        // check if user wants this activity for config only and not transaction
        final LinearLayout amountLayout = findViewById(R.id.amountLayout);
        // A hidden amount row means config-only mode: details are saved and the screen closes
        // without any payout.
        if (amountLayout.getVisibility() == View.GONE) {
            finish();
            return;
        }

        // check minimum amount
        if (exactOmegaValue < 1000L) {
            // Payouts below 1000 millionths, a tenth of a cent, are refused.
            Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
            return;
        }

        // check if internet is reachable
        if (!XMPPTransfer.isInternetReachable(true, false)) {
            // Fails fast before the dialog, so the user is not asked to confirm a payout that
            // cannot be sent.
            ToastActivity.ShowToastNoInternet(App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData));
            return;
        }

        // security question
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.confirm);
        alert.setIcon(R.mipmap.ic_launcher);
        // The message names the payee (the IBAN, or account @ bank) and the amount rounded to
        // cents.
        alert.setMessage(getString(R.string.receiver) + ": " + (useIBAN ? iban : accountNumberField.getText().toString().trim() + " @ " + bankNameField.getText().toString().trim()) + "\n"
                + getString(R.string.amount) + String.format(" %.2f $", exactOmegaValue * 0.000001d)); // round to 2 digits
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) {} // touched cancel
        });
        alert.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int whichButton) { // touched ok
                // Guards against a second OK tap starting another worker thread.
                if (payoutRunning) return;
                payoutRunning = true;

                // touched OK => pay out money
                (new Thread(new Runnable() {
                    // Network, crypto and database work runs off the UI thread; toasts are posted
                    // back through runOnUiThread.
                    public void run() {

                        // payout data for the coinage server
                        JSONObject responseJson = new JSONObject();

                        // create json object and send http request
                        try {

                            // Bank data is built into JSON first and sent only in the second
                            // request, after the coin transaction has started.
                            String ownUsername = App.XMPPGlobals.getMyXmppUserid();
                            String ownPhonenumber = App.XMPPGlobals.getMyXmppPhoneNr();
                            responseJson.put("userid", ownUsername);
                            responseJson.put("phonenumber", ownPhonenumber);
                            responseJson.put("accountName", accountNameField.getText().toString().trim());

                            if (useIBAN) {

                                responseJson.put("IBAN", iban);

                            } else {

                                responseJson.put("accountZIP", zipcodeField.getText().toString());
                                responseJson.put("routingNumber", routingNumberField.getText().toString().trim());
                                responseJson.put("bankName", bankNameField.getText().toString().trim());
                                responseJson.put("accountNumber", accountNumberField.getText().toString().trim());
                            }

                            // Locale.US forces a dot as decimal separator so the server gets e.g.
                            // "12.35" whatever the device locale.
                            responseJson.put("amount", String.format(Locale.US, "%.2f", exactOmegaValue * 0.000001d)); // round to 2 digits

                            // Resolves the server contact's JID from its phone number, used as
                            // recipient and group of the receipt note.
                            XMPPTransfer xmppTransfer = new XMPPTransfer(true);

                            //noinspection SpellCheckingInspection
                            String nosPhonenumber = "55566727772265"; // contact of the coinage server
                            xmppTransfer.sendPhonenumbersToNosAndGetJids_core(false, Arrays.asList(nosPhonenumber));
                            String nosJid = XMPPTransfer.getStringFromContactDBbyPhonenumber(nosPhonenumber, 1);

                            Sodium sodium = new SodiumAndroid();

                            // hex encoded wallet public key
                            byte hexwallet[] = new byte[65];
                            // The 32-byte public key becomes 64 hex characters plus a terminating
                            // zero, hence 65 bytes, of which only the first 64 go into the query.
                            sodium.sodium_bin2hex(hexwallet, 65, App.wallet.pubKey, 32);

                            // url
                            String wallet64 = new String(hexwallet, 0, 64);
                            String url = "https://wallet-service.example/coinage/pay.php?wallet=" + wallet64 + "&final=1&currency=1";
                            // The payout id links the amount request, the bank data request, the
                            // receipt text and the payment log entry.
                            String payoutId = "ba_" + XMPPTransfer.getNewIdent();
                            url += "&payoutid=" + payoutId;
                            url += "&sandbox=" + (PayPalActivity.USE_SANDBOX ? "1" : "0");

                            // user id (username)
                            url += "&userid=" + App.XMPPGlobals.getMyXmppUserid();

                            long omegavalue = PayoutBankActivity.this.exactOmegaValue;
                            // The amount is sent as 8 big-endian bytes, e.g. 12,345,000 becomes 00
                            // 00 00 00 00 BC 5E A8.
                            byte omegavalueBin[] = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(omegavalue).array();
                            byte contentBytes[] = App.wallet.dataPlusWallet4Coinage(omegavalueBin);

                            // Any status other than 200 or a short reply falls through to the "not
                            // possible" toast after the if block.
                            App.HttpsResponse httpret = Wallet.SendCoinageHttpsRequest(url, contentBytes);
                            // More than 40 bytes covers the 24-byte nonce plus the 16-byte MAC, so
                            // the decrypted buffer below has a positive size.
                            if (httpret.statusCode == 200 && httpret.retData.length > 40) {

                                // 24 bytes nonce, then the encrypted box (16 bytes MAC)
                                byte nonce[] = Arrays.copyOf(httpret.retData, 24);
                                byte msg[] = Arrays.copyOfRange(httpret.retData, 24, httpret.retData.length);
                                // Plain text is the box length minus the 16-byte MAC.
                                byte decrypted[] = new byte[msg.length - 16];
                                // Decryption uses the server's public key and the wallet's private
                                // key; a failed MAC check returns nonzero and ends in the failure
                                // toast.
                                if (sodium.crypto_box_open_easy(decrypted, msg, msg.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {

                                    // new wallet
                                    byte[] newwallet = Arrays.copyOfRange(decrypted, 0, 16);

                                    // Same payee text as the confirmation dialog, reused in the
                                    // receipt, the transaction and the payment log.
                                    String payee = useIBAN ? iban : accountNumberField.getText().toString().trim() + " @ " + bankNameField.getText().toString().trim();
                                    String msgbuffer = getString(R.string.bank) + ": " + payee;

                                    // returned coins after the 16 byte header and the first coin
                                    ArrayList<byte[]> newserials = new ArrayList<>();
                                    // Layout is a 16-byte header, one coin kept for the receipt,
                                    // then returned coins; e.g. 16 + 3×COINSIZE bytes give two
                                    // entries in newserials.
                                    for (int i = 0; i < (decrypted.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++) {
                                        newserials.add(Arrays.copyOfRange(decrypted, 16 + (i + 1) * Wallet.COINSIZE, 16 + (i + 2) * Wallet.COINSIZE));
                                    }

                                    Calendar tmpCal = Calendar.getInstance();
                                    tmpCal.add(Calendar.DAY_OF_YEAR, 7); // 7 days
                                    // Both times are shifted by the server-versus-local offset in
                                    // seconds, so they follow server time.
                                    long receivedMsecs = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                    // The receipt expires seven days after now.
                                    long expires = tmpCal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

                                    DataAdapter dataAdapter = new DataAdapter();
                                    DataAdapter.BotherMeNoteInfo receipt = new DataAdapter.BotherMeNoteInfo(65536, receivedMsecs, expires, -1);
                                    // The receipt text starts with the Base64 of the header plus
                                    // first coin, followed by tags, the payee line and the payout
                                    // id.
                                    receipt.setText(Base64.encodeToString(Arrays.copyOf(decrypted, Wallet.COINSIZE + 16), Base64.NO_WRAP).trim() + ";b=1;d=" + msgbuffer + "\n" + "ID: " + payoutId + "\n");
                                    receipt.setMsgTo(nosJid);
                                    receipt.setMsgGroup(nosJid); // no group, but a jid (string)
                                    receipt.setBugMeMode(2);
                                    receipt.setSelfieCheck(false); // no selfie check required
                                    receipt.setSendState(4);
                                    // The note is stored locally before the transaction starts, so
                                    // the receipt exists even if sending it fails.
                                    dataAdapter.open(false); // not-readonly = writable
                                    dataAdapter.createBotherMeNote(receipt);
                                    dataAdapter.close();

                                    // Only when the wallet accepts the new state is the receipt
                                    // sent and the bank data submitted; otherwise the failure
                                    // toast follows.
                                    if (App.wallet.transactionStarted(2, newwallet, null, newserials, null, null, receipt, msgbuffer, 1)) {

                                        // The receipt goes to the server contact's JID and no file
                                        // is attached.
                                        xmppTransfer.SendGroupNote(receipt, nosJid, null); // no file to send (=null)

                                        App.wallet.tryFinishingTransaction(false);

                                        // submit the bank payout data
                                        url = "https://wallet-service.example/coinage/payusd.php?payoutid=" + payoutId;
                                        url += "&sandbox=" + (PayPalActivity.USE_SANDBOX ? "1" : "0");
                                        // The bank data goes in the request body, tied to the
                                        // amount request by the same payout id.
                                        httpret = Wallet.SendCoinageHttpsRequest(url, responseJson.toString().getBytes());
                                        // as for the first request, an error status takes the failure path
                                        if (httpret.statusCode != 200) {
                                            // A failed bank-data submission reports failure and
                                            // closes the screen after the coin transaction was
                                            // already started.
                                            runOnUiThread(new Runnable() { public void run() { Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show(); } });
                                            finish();
                                            return;
                                        }

                                        // receiver details for the payment log
                                        String details;
                                        // The log details are the IBAN, or the non-empty US fields
                                        // joined with ", ", e.g. "12345, 021000021, Bank".
                                        if (useIBAN) {
                                            details = iban;
                                        } else {
                                            String zipCode = zipcodeField.getText().toString();
                                            String routingNumber = routingNumberField.getText().toString().trim();
                                            String bankName = bankNameField.getText().toString().trim();
                                            String accountNumber = accountNumberField.getText().toString().trim();
                                            if (zipCode != null && !zipCode.isEmpty())
                                                details = "" + zipCode;
                                            else
                                                details = "";
                                            if (routingNumber != null && !routingNumber.isEmpty())
                                                details += (!details.isEmpty() ? ", " : "") + routingNumber;
                                            if (bankName != null && !bankName.isEmpty())
                                                details += (!details.isEmpty() ? ", " : "") + bankName;
                                            if (accountNumber != null && !accountNumber.isEmpty())
                                                details += (!details.isEmpty() ? ", " : "") + accountNumber;
                                        }

                                        // The payout is logged as a negative USD amount in
                                        // dollars, e.g. 12,345,000 becomes −12.345, with the
                                        // current Unix time in seconds.
                                        PayPalActivity.insertPaymentInDB(4, App.XMPPGlobals.getMyXmppUserid(), payoutId, exactOmegaValue * -0.000001d, "USD", 3,
                                                (int) (System.currentTimeMillis() / 1000L), "COMPLETED", 3, "",
                                                "", 0.0, "", 0.0, "", 0.0, "USD", exactOmegaValue * -0.000001d, "USD", 0.0, "",
                                                0.0, "", "", "", "", payoutId, payee, getString(R.string.bank), details,
                                                accountNameField.getText().toString().trim());
                                        // Success closes the screen; payoutRunning stays set,
                                        // which is harmless once finished.
                                        finish();
                                        return;
                                    }
                                }
                            }

                            // Reached when the reply is bad, decryption fails or the wallet
                            // refuses the transaction.
                            runOnUiThread(new Runnable() { public void run() { Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show(); } });
                            finish(); // close this activity and return to preview activity (if there is any)

                        } catch (Exception e) { // JSONException, Exception
                            // Only after an exception may the user tap again, since the screen
                            // stays open.
                            payoutRunning = false;
                            ToastActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry), Toast.LENGTH_SHORT, e.toString());
                        }
                    }
                })).start();
            }
        });

        final Dialog dlg = alert.create();
        dlg.show();
        // Styling is applied after show(), once the dialog has its views.
        App.fixDlgStyle(dlg);
    }
}
