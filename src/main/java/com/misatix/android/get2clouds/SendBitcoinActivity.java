/*
 * Lets the user send bitcoin from the wallet: an amount typed in bitcoin or dollars (the two
 * fields kept in step through App.btcRate), a receiver address typed or scanned from a QR code,
 * and a fee picked from options fetched from a server. Address changes call updateFeeAndButton,
 * which checks the address and calls checkFee. checkFee fetches fee options on a background thread
 * and fills mTargetFees and the spinner on the UI thread. onPayNow needs a filled fee list and a
 * chosen fee, then shows a confirmation dialog whose OK sends the payment and records it in
 * App.wallet. Shared state is exactOmegaValue, the fee list and the autoChange flag that stops the
 * amount fields from updating each other in a loop.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements OnFocusChangeListener so one handler serves the four text fields registered in
 * onCreate.
 */
public class SendBitcoinActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Static, so the address outlives this instance: onStop saves the field here and clears it,
     * onResume puts it back, and a scanned address is stored here too.
     */
    public static String mBtcAddress;
    /**
     * Set while code writes into the amount fields itself; the amount watchers return at once when
     * it is true, so one field's update doesn't recompute the other and reset the fee state.
     */
    public boolean autoChange;
    /**
     * Raw server fee entries "fee:confirmTarget" in spinner order; spinner position p maps to
     * entry p-1 because position 0 is the header line.
     */
    public ArrayList<String> mTargetFees = new ArrayList<>();
    /**
     * Confirmation target and bitcoin fee of the chosen entry; 0 means none chosen.
     */
    public int mConfirmTarget = 0;
    public double mFee = 0.00;
    /**
     * Static guard so only one fee request runs at a time; each exit path of checkFee clears it
     * again.
     */
    public static boolean checkRunning = false;
    /**
     * Entered amount scaled by the constant 999999999590.4f (turned back with a factor of
     * 0.000000000001); 0 means no usable amount.
     */
    public long exactOmegaValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_bitcoin);

        // top-left button is a Home (back) button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // update linked values for Bitcoin and Dollar
        EditText btcAmount = findViewById(R.id.bitcoinAmount);
        btcAmount.setOnFocusChangeListener(this);
        // Keeps the dollar field in step with the bitcoin field and drops any fee choice, since
        // fees fetched for the old amount no longer apply.
        btcAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // fix the decimal separator
                App.fixSeparator(s);

                try {
                    // Writes made below with autoChange set re-enter this watcher and the dollar
                    // watcher; returning here breaks that loop.
                    if(autoChange) return;
                    autoChange = true;
                    double btc_value = 0.0;
                    try {
                        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                        // Empty or unparsable text leaves btc_value at 0, so exactOmegaValue
                        // becomes 0 and, with a valid address, the pay button is hidden.
                        btc_value = format.parse(s.toString()).doubleValue();
                    } catch (Exception e) {}
                    // The dollar field then gets btc_value times App.btcRate with two decimals in
                    // the default locale, e.g. 0.5 bitcoin at a rate of 60000 gives 30000.00.
                    exactOmegaValue = (long)(btc_value * 999999999590.4f);
                    ((EditText)findViewById(R.id.dollarAmount)).setText(String.format("%.2f", btc_value * App.btcRate));
                    mTargetFees.clear();
                    mConfirmTarget = 0;
                    mFee = 0.00;
                    autoChange = false;
                    Button payNowButton = findViewById(R.id.payNowButton);
                    EditText btcAddress = findViewById(R.id.btcAddress);
                    // Without a valid Base58 or Bech32 address the button and spinner are left as
                    // they are; updateFeeAndButton handles that state.
                    if(!Wallet.isBase58Address(btcAddress.getText().toString()) &&
                       !Wallet.isBech32Address(btcAddress.getText().toString())) return;
                    payNowButton.setVisibility(exactOmegaValue>0?View.VISIBLE:View.GONE);
                    payNowButton.setText(R.string.expectedFee);
                    Spinner feeChoice = findViewById(R.id.feeChoice);
                    feeChoice.setAdapter(null);
                    feeChoice.setEnabled(false);
                } catch(NumberFormatException ne2) {
                    autoChange = false;
                }
            }
        });

        // update linked values for Dollar and Bitcoin
        EditText dollarAmount = findViewById(R.id.dollarAmount);
        dollarAmount.setOnFocusChangeListener(this);
        // Mirror of the bitcoin watcher: dollars are divided by App.btcRate, e.g. 30000 dollars at
        // a rate of 60000 give 0.50000000 bitcoin.
        dollarAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // fix the decimal separator
                App.fixSeparator(s);

                try {
                    if(autoChange) return;
                    autoChange = true;
                    double doll_value = 0.0;
                    try {
                        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                        doll_value = format.parse(s.toString()).doubleValue();
                    } catch (Exception e) {}
                    exactOmegaValue = (long)(999999999590.4f * doll_value / App.btcRate);
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", doll_value / App.btcRate));
                    mTargetFees.clear();
                    mConfirmTarget = 0;
                    mFee = 0.00;
                    autoChange = false;
                    Button payNowButton = findViewById(R.id.payNowButton);
                    EditText btcAddress = findViewById(R.id.btcAddress);
                    if(!Wallet.isBase58Address(btcAddress.getText().toString()) &&
                            !Wallet.isBech32Address(btcAddress.getText().toString())) return;
                    payNowButton.setVisibility(exactOmegaValue>0?View.VISIBLE:View.GONE);
                    payNowButton.setText(R.string.expectedFee);
                    Spinner feeChoice = findViewById(R.id.feeChoice);
                    feeChoice.setAdapter(null);
                    feeChoice.setEnabled(false);
                } catch(NumberFormatException ne2) {
                    autoChange = false;
                }
            }
        });

        // toggle keyboard on focus change
        EditText btcAddress = findViewById(R.id.btcAddress);
        btcAddress.setOnFocusChangeListener(this);

        // hook updating Fee-Options, if BTCAddress changes
        btcAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Fees are only fetched once an amount exists; updateFeeAndButton also resets the
            // spinner and hides the button for an invalid address.
            @Override
            public void afterTextChanged(Editable s) {if (exactOmegaValue > 0) updateFeeAndButton();}
        });

        // placeholder entry until a valid address is entered
        Spinner feeChoice = findViewById(R.id.feeChoice);
        ArrayList<String> arr = new ArrayList<>();
        arr.add(this.getString(R.string.scanEnterAddress));
        feeChoice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arr));
        feeChoice.setEnabled(false);
        // Choosing an entry stores its fee and target; if amount plus fee would exceed the wallet
        // total, the amount is lowered to fit and fees are fetched again for it.
        feeChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Button payNowButton = findViewById(R.id.payNowButton);
                if(position > 0) {
                    // Position 0 is the header, so entry position-1 is used; entries read as fee
                    // first, target second, e.g. "0.00002:6".
                    String cur = mTargetFees.get(position-1);
                    String[] elements = cur.split(":");
                    int confirmTarget = 0;
                    double fee = 0.00;
                    try
                    {
                        confirmTarget = Integer.parseInt(elements[1]);
                        fee = Double.parseDouble(elements[0]);
                        mConfirmTarget = confirmTarget;
                        mFee = fee;

                        // The fee is scaled by the same constant as the amount so their sum can be
                        // compared with App.wallet.getTotal().
                        if(Math.round(999999999590.4f * mFee) + exactOmegaValue > App.wallet.getTotal()) {
                            exactOmegaValue = App.wallet.getTotal() - Math.round(999999999590.4f * mFee);
                            Spinner feeChoice = findViewById(R.id.feeChoice);
                            // The old fee list belongs to the larger amount, so it is dropped
                            // before the new query.
                            feeChoice.setAdapter(null);
                            feeChoice.setEnabled(false);
                            // autoChange stays set while both fields are written so their watchers
                            // don't recompute exactOmegaValue from the rounded text.
                            autoChange = true;
                            ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", App.wallet.getTotal() * 0.000000000001 - mFee));
                            ((EditText) findViewById(R.id.dollarAmount)).setText(String.format("%.2f", (App.wallet.getTotal() * 0.000000000001 - mFee) * App.btcRate));
                            autoChange = false;
                            payNowButton.setText(R.string.expectedFee);
                            Toast.makeText(App.getContext(), SendBitcoinActivity.this.getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
                            // checkFee returns at once if a request is already running, in which
                            // case the spinner stays disabled.
                            checkFee();
                        } else payNowButton.setText(R.string.payNow);
                    } catch(Exception e)
                    {
                        // A malformed entry counts as no choice and the button keeps the fee
                        // prompt.
                        confirmTarget = 0;
                        fee = 0.00;
                        mConfirmTarget = confirmTarget;
                        mFee = fee;
                        payNowButton.setText(R.string.expectedFee);
                    }
                }
                else payNowButton.setText(R.string.expectedFee);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mConfirmTarget = 0;
                mFee = 0.00;
            }
        });

        EditText descEdit = findViewById(R.id.myDescription);
        descEdit.setOnFocusChangeListener(this);

        // if intent string is not null parameter was provided
        String intentQrString = getIntent().getStringExtra("qrString");
        if(intentQrString != null)
        {
            // Clears the extras so later reads of this intent no longer find the string and it is
            // handled once.
            getIntent().replaceExtras(new Bundle());
            // handle QR-String
            handleScannedQRCode(intentQrString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        // Called on each start; it only sets a listener, so repeated calls replace it.
        fixEdge2Edge();
    }

    public void fixEdge2Edge()
    {
        // Check for Build and Version to avoid crashes
        if(Build.VERSION.SDK_INT >= 30) {
            // WindowInsets.Type exists from API 30 on; the top layout is padded by the status and
            // navigation bar sizes so content isn't drawn under them.
            final LinearLayout top = findViewById(R.id.top);

            if(top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                        // set padding for status-bar and navigation-bar
                        top.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                        // Returned unchanged, so the insets are not consumed here.
                        return insets;
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EditText et = findViewById(R.id.btcAddress);
        // Restores the address saved by onStop or set from a scan; setting it fires the address
        // watcher, which fetches fees when an amount exists.
        if(mBtcAddress != null) et.setText(mBtcAddress);
    }

    @Override
    public void onStop() {
        super.onStop();

        EditText et = findViewById(R.id.btcAddress);
        mBtcAddress = et.getText().toString();
        // Clearing the field fires the address watcher too; with an amount present it resets the
        // spinner and hides the pay button.
        et.setText("");
    }

    /**
     * Zero or too-large amounts are handled on the calling thread without a request; otherwise a
     * thread posts "address:amount:remainder" and the reply, entries "fee:confirmTarget" separated
     * by ';', fills mTargetFees and the spinner on the UI thread.
     */
    public void checkFee()
    {
        if(checkRunning) return;
        else checkRunning = true;
        // The wallet's 32-byte public key becomes 64 hex characters plus the terminating zero that
        // sodium_bin2hex writes; the URL string drops that last byte.
        final Sodium nosSodium = new SodiumAndroid();
        byte[] walletHex = new byte[32 * 2 + 1];
        nosSodium.sodium_bin2hex(walletHex, walletHex.length, App.wallet.pubKey, 32);
        final String url  = "https://payments.example/coinage/getbtcfee.php?wallet=" +
         new String(walletHex, 0, walletHex.length - 1);
        final Button payNowButton = findViewById(R.id.payNowButton);
        final Spinner feeChoice = findViewById(R.id.feeChoice);

        if(exactOmegaValue == 0)
        {
            feeChoice.setAdapter(null);
            feeChoice.setEnabled(false);
            Toast.makeText(App.getContext(), getText(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
            checkRunning = false;
            payNowButton.setVisibility(View.GONE);
            return;
        }
        else if(exactOmegaValue > App.wallet.getTotal())
        {
            feeChoice.setAdapter(null);
            feeChoice.setEnabled(false);
            exactOmegaValue = App.wallet.getTotal();
            // The field updates are posted to the main looper and set autoChange themselves, so
            // the watchers keep the clamped exactOmegaValue.
            new Handler(App.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    autoChange = true;
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", App.wallet.getTotal() * 0.000000000001));
                    ((EditText) findViewById(R.id.dollarAmount)).setText(
              String.format("%.2f", App.wallet.getTotal() * 0.000000000001 * App.btcRate));
                    autoChange = false;
                }
            });
            payNowButton.setVisibility(View.VISIBLE);
            payNowButton.setText(R.string.expectedFee);
            Toast.makeText(App.getContext(), this.getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            checkRunning = false;
            return;
        }
        else payNowButton.setVisibility(View.VISIBLE);
        payNowButton.setText(R.string.expectedFee);
        // Locale.US keeps '.' as decimal separator for the server, e.g.
        // "<address>:0.50000000:0.25000000" for the amount and what would remain in the wallet.
        final String body = String.format(Locale.US,"%s:%.8f:%.8f",
          ((EditText)findViewById(R.id.btcAddress)).getText().toString(),
          exactOmegaValue * 0.000000000001,
          (App.wallet.getTotal() - exactOmegaValue) * 0.000000000001);
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    if(!XMPPTransfer.isInternetReachable(false, true))
                    {
                        checkRunning = false;
                        return;
                    }
                    App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(url, body.getBytes(StandardCharsets.UTF_8));
                    // A failed or empty reply just ends the request; the spinner stays disabled.
                    if (result.statusCode != 200 || result.retData.length <= 0) {
                        checkRunning = false;
                        return;
                    }
                    String fees = new String(result.retData, StandardCharsets.UTF_8);
                    String[] elements = fees.split(";");
                    ArrayList<String> arr = new ArrayList<>();
                    arr.add(SendBitcoinActivity.this.getString(R.string.expectedFee));
                    final ArrayList<String> targetFees = new ArrayList<>();
                    // Each entry is kept raw for onItemSelected and onPayNow and shown as a dollar
                    // fee with a time, e.g. target 6 shows as ~8h (6 + 6/3); an unparsable entry
                    // shows $0.00 and 0h but keeps its slot so positions stay aligned.
                    for(String cur : elements) {
                        targetFees.add(cur);
                        String[] nums = cur.split(":");
                        int confirmTarget = 0;
                        double fee = 0.00;
                        try {
                            confirmTarget = Integer.parseInt(nums[1]);
                            fee = Double.parseDouble(nums[0]);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe3) { confirmTarget = 0; }
                        // displayed time adds a third to the confirmation target
                        arr.add(
                          String.format(
                            Locale.US, "+ ~$%.2f (~%dh)", fee * App.btcRate, confirmTarget + (confirmTarget/3)));
                    }
                    // The adapter is built on this thread, but the list and spinner are touched
                    // only on the UI thread.
                    ArrayAdapter<String> finalAdapter = new ArrayAdapter<>(
                              SendBitcoinActivity.this, android.R.layout.simple_spinner_item, arr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            mTargetFees.clear();
                            mTargetFees.addAll(targetFees);
                            Spinner feeChoice = findViewById(R.id.feeChoice);
                            feeChoice.setAdapter(finalAdapter);
                            feeChoice.setEnabled(true);
                            // Opens the dropdown at once so the user picks a fee right after the
                            // fetch.
                            feeChoice.performClick();
                            checkRunning = false;
                        }
                    });
                } catch(Exception e) { checkRunning = false; }
            }
        });
        t.start();
    }

    /**
     * Resets the fee spinner on each address change; an invalid address gets the placeholder entry
     * and hides the pay button, a valid one with an amount triggers checkFee.
     */
    public void updateFeeAndButton()
    {
        Spinner feeChoice = findViewById(R.id.feeChoice);
        Button payNowButton = findViewById(R.id.payNowButton);
        EditText btcAddress = findViewById(R.id.btcAddress);
        feeChoice.setAdapter(null);
        feeChoice.setEnabled(false);
        if(!Wallet.isBase58Address(btcAddress.getText().toString()) &&
           !Wallet.isBech32Address(btcAddress.getText().toString()))
        {
            ArrayList<String> arr = new ArrayList<>();
            arr.add(SendBitcoinActivity.this.getString(R.string.scanEnterAddress));
            feeChoice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arr));
            payNowButton.setVisibility(View.GONE);
            return;
        }
        if(exactOmegaValue > 0) // update estimation only, if we have something to update for ;-)
        checkFee();
    }

    /**
     * Takes a bare address or a "bitcoin:" URI. For "bitcoin:ADDR?amount=0.01&message=Hi%20there"
     * the prefix goes, 0.01 fills the bitcoin field (whose watcher sets exactOmegaValue), the
     * message is URL-decoded into the description, and the text is cut at '?' to leave ADDR for
     * validation.
     */
    public void handleScannedQRCode(String contents)
    {
        if(contents.startsWith("bitcoin:")) {
            contents = contents.substring(8);
            int start, end;
            double btcAmount = 0;
            if((start = contents.indexOf("amount=")) >= 0) {
                // The amount runs to the next '&' or to the end of the string.
                int amountEnd = contents.indexOf('&', start + 7);
                if(amountEnd < 0) amountEnd = contents.length();
                try {
                    // A bad number is ignored and btcAmount stays 0.
                    btcAmount = Double.parseDouble(contents.substring(start + 7, amountEnd));
                    ((EditText) findViewById(R.id.bitcoinAmount)).setText(String.format("%.8f", btcAmount));
                } catch(NumberFormatException ex1) {}
            }
            if((start = contents.indexOf("message=")) >= 0) {
                end = contents.indexOf('&', start + 8);
                if(end < 0) end = contents.length();
                try {
                    String message = URLDecoder.decode(contents.substring(start + 8, end), "UTF-8");
                    ((EditText) findViewById(R.id.myDescription)).setText(message);
                } catch(UnsupportedEncodingException | IllegalArgumentException ex2) {}
            }
            // parameters may come in any order, so search the whole string
            if(contents.indexOf("g2c=1") >= 0 && btcAmount <= 0.005) {
                // The hint also shows when no amount was given, since btcAmount then stays 0.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                          .makeText(App.getContext(),
                            getString(R.string.betterOmegas), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // remove parameters
            end = contents.indexOf('?');
            if(end >= 0) contents = contents.substring(0, end);
        }
        // Setting the field fires the address watcher, so updateFeeAndButton can run twice; the
        // checkRunning guard keeps a second fee request from starting while the first runs.
        if(Wallet.isBech32Address(contents) || Wallet.isBase58Address(contents)) {
            mBtcAddress = contents;
            ((EditText)findViewById(R.id.btcAddress)).setText(contents);
            updateFeeAndButton();
        }
        else Toast.makeText(App.getContext(), getText(R.string.noValidQR), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results that are not scan results go to the superclass; a cancelled scan gives null
        // contents and is ignored.
        IntentResult zxingresult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(zxingresult != null)
        {
            // qr code scanning
            String contents = zxingresult.getContents();
            if (contents != null) handleScannedQRCode(contents);
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Home button just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onFocusChange(View view, boolean hasFocus)
    {
        // Toggles the soft keyboard when one of the registered fields loses focus.
        if(!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Checks and rounds the amount, makes sure a fee is chosen, then shows a confirmation dialog;
     * OK sends the payment on a background thread.
     */
    public void onPayNow(View view)
    {
        // A pending wallet transaction must finish first.
        if(App.wallet.pending_type > 0)
        {
            Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }
        // value in units of 10000, rounded
        long finalVal = (exactOmegaValue + 4999) / 10000;
        // check, if rounding has made the value larger than the wallet value
        if(finalVal * 10000 > App.wallet.getTotal()) {
            // Rounding example: 123455000 becomes (123455000 + 4999) / 10000 = 12346, and 12346 *
            // 10000 = 123460000 is compared with the total; when larger, the amount is clamped to
            // the wallet total and fees are fetched again.
            exactOmegaValue = App.wallet.getTotal();
            // set auto change variable, so no recursive change-events are wrong diagnosed and install the new Value
            autoChange = true;
            ((EditText)findViewById(R.id.bitcoinAmount)).setText(String.format( "%.8f", ((App.wallet.getTotal() / 10000) * 0.00000001)));
            ((EditText)findViewById(R.id.dollarAmount)).setText(String.format("%.2f", ((App.wallet.getTotal() / 10000) * 0.00000001*App.btcRate)));
            autoChange = false;
            Toast.makeText(App.getContext(), this.getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            checkFee();
            return;
        }
        // The keyboard is hidden before the fee dropdown or dialog appears.
        View view2 = getCurrentFocus();
        if (view2 != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
        }
        // checkFee fills mTargetFees when the server's answer arrives, so right after the call the list is
        // normally still empty and the next check returns. The dropdown opens when the answer
        // arrives.
        if(mTargetFees.size() == 0)
        checkFee(); // we have no target, make sure you have one!
        if(mTargetFees.size() == 0) return; // still no target, leave
        Spinner feeChoice = findViewById(R.id.feeChoice);
        // Position 0 is the header, so no fee is chosen yet; opening the dropdown prompts for one.
        if(feeChoice.getSelectedItemPosition() <= 0)
        {
            feeChoice.performClick();
            return;
        }
        String cur = mTargetFees.get(feeChoice.getSelectedItemPosition()-1);
        String[] elements = cur.split(":");
        int confirmTarget = 0;
        double fee = 0.00;
        try
        {
            confirmTarget = Integer.parseInt(elements[1]);
            fee = Double.parseDouble(elements[0]);
            mConfirmTarget = confirmTarget;
            mFee = fee;
        } catch(NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            mConfirmTarget = 0;
            mFee = 0.00;
        }
        // A zero fee, including from a malformed entry, stops here without a dialog.
        if(mFee == 0.0) return;

        // value including the fee
        final long totalVal = finalVal + (long)(mFee*100000000);
        // totalVal adds the fee times 100000000 to finalVal, e.g. a fee of 0.5 adds 50000000; the
        // dialog shows totalVal times 0.00000001 in bitcoin and in dollars.
        StringBuilder strBuilder = new StringBuilder();
        final String btcAddress = ((EditText)findViewById(R.id.btcAddress)).getText().toString();
        strBuilder.append(getString(R.string.receiver)).append(": ").append(btcAddress).append("\n");
        strBuilder.append(String.format("%.8f ₿ (~%.2f $)", totalVal * 0.00000001,
                                                            totalVal * 0.00000001 * App.btcRate));

        // Not cancelable, so it closes only through Cancel or OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setTitle(R.string.confirm).setMessage(strBuilder.toString()).setIcon(R.mipmap.ic_launcher)
         .setCancelable(false)
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {}
         })
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 // Builds the payment URL from the wallet's public key in hex, as checkFee does.
                 final Sodium nosSodium = new SodiumAndroid();
                 byte[] hex = new byte[32 * 2 + 1];
                 nosSodium.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
                 final String url = "https://payments.example/coinage/paybtc.php?wallet=" +
                   new String(hex, 0, hex.length - 1);
                 Thread t = new Thread(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // The address is read again when this thread runs.
                         final String btcAddress = ((EditText)findViewById(R.id.btcAddress)).getText().toString();
                         byte bstrLen = (byte)btcAddress.length();
                         ByteBuffer bb = ByteBuffer.allocate(8+1+1+4+bstrLen); // Target(8), BTC-Len(1), Conf_target(1), BTCFee(4)
                         // Big-endian layout: the 8-byte amount, the address length byte, the
                         // address bytes, the target byte, then the fee times 100000000 as a
                         // 4-byte int.
                         bb.order(ByteOrder.BIG_ENDIAN);
                         bb.putLong(totalVal);                     // Target (in 1/10000)
                         bb.put(bstrLen);                          // btc bit string length without nullbyte
                         bb.put(btcAddress.getBytes(StandardCharsets.UTF_8)); // Address-String
                         bb.put((byte)mConfirmTarget);             // Confirmation target
                         bb.putInt((int)(mFee * 100000000));       // BTC-Fee for transaction
                         // App.wallet.dataPlusWallet4Coinage wraps the payload before it is sent.
                         byte[] transferData = App.wallet.dataPlusWallet4Coinage(bb.array());
                         try {
                            App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(url, transferData);
                            // The reply must exceed 40 bytes: a 24-byte nonce, then a crypto_box
                            // ciphertext opened with App.coinagePubkey and the wallet private key;
                            // the plaintext is 16 bytes shorter, the size of the box's
                            // authentication tag.
                            if (result.statusCode == 200 && result.retData.length > 8 + 8 + 24) {
                                byte[] nonce = Arrays.copyOf(result.retData, 24);
                                byte[] enc = Arrays.copyOfRange(result.retData, 24, result.retData.length);
                                byte[] coinage = new byte[enc.length - 16];
                                if (nosSodium.crypto_box_open_easy(coinage,
                                  enc, enc.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                    // coinage got well decrypted
                                    byte[] data = Arrays.copyOf(coinage, 8 + 8);
                                    // Plaintext layout: bytes 0-15 are the transaction data, 16-47
                                    // a message, the rest whole coins of Wallet.COINSIZE bytes;
                                    // trailing bytes short of a coin are ignored.
                                    byte[] message = Arrays.copyOfRange(coinage, 16, 48);
                                    ArrayList<byte[]> coins = new ArrayList<>();
                                    for (int i = 0; i < (coinage.length - 48) / Wallet.COINSIZE; i++)
                                        coins.add(Arrays.copyOfRange(coinage, 48 + i * Wallet.COINSIZE, 48 + (i + 1) * Wallet.COINSIZE));
                                    String strContent = getString(R.string.bitcoinsSent);
                                    // The coins go to the wallet as a type 4 transaction; only if
                                    // that starts is the bitcoin transfer recorded, stamped with
                                    // local time corrected by App.mDiffNosServerTimeVsLocalTime.
                                    if (App.wallet.transactionStarted(4, data, null, coins,
                                      null, null, null, strContent, 0)) {
                                        long unixtime = (System.currentTimeMillis() / 1000L) + App.mDiffNosServerTimeVsLocalTime;
                                        App.wallet.addBtcTransaction(totalVal, btcAddress, data, unixtime, strContent);
                                        // Only a finished transaction closes the screen; otherwise
                                        // the flow falls through to the error toasts.
                                        if(App.wallet.tryFinishingTransaction(false)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(App.getContext(), getString(R.string.bitcoinsSent), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            finish();
                                            return;
                                        } // normal finish
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast
                                          .makeText(App.getContext(),
                                            R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch(Exception e) {}
                        // Reached whenever the normal finish did not return, including after an
                        // exception or a non-200 reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.getContext(),
                                  getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }});
                 t.start();
             }
         });
        // App.fixDlgStyle is applied after show().
        final Dialog timoutDialog = builder.create();
        timoutDialog.show();
        App.fixDlgStyle(timoutDialog);
    }

    public void onQRScan(View view)
    {
        // Starts the ZXing scanner for QR codes only; the result comes back through
        // onActivityResult.
        IntentIntegrator zxing = new IntentIntegrator(this);
        zxing.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        zxing.setOrientationLocked(true); // lock scanner view to whatever it currently is (portrait or landscape)
        zxing.setPrompt(this.getString(R.string.scanAddress));
        zxing.setBeepEnabled(false);
        zxing.setBarcodeImageEnabled(true);
        zxing.initiateScan();
    }

    public void onDismissKeyboard(View view)
    {
        // empty click handler
    }
}
