/*
 * Withdraws part of the wallet's credit, in bitcoin (currency 0) or dollars (any other value), as
 * one to five coins requested from a coinage server. Two linked text fields, coin amount and
 * dollar amount, convert between each other at App.btcRate and keep exactOmegaValue, the per-coin
 * amount in integer units, current. onConfirm checks the amount and the coin count, snaps credit
 * overruns and near-full withdrawals, and asks for confirmation. On OK a worker thread sends an
 * encrypted 9-byte request, opens the libsodium crypto_box reply, and splits it into new and
 * deletable coins for a wallet transaction. Results are shown on the UI thread.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

// ----------------------------------------------------------------------------

public class GetCashActivity extends AppCompatActivity 
                                    implements View.OnFocusChangeListener {

    public int mCurrency = 0;      // selected currency (0 = bitcoin)
    /**
     * Multiplier from the wallet's integer units to the shown amount: 1e-12 for bitcoin, so 1 BTC
     * is 10^12 units, and 1e-6 for dollars, so 1 $ is 10^6 units. It is set once in onCreate.
     */
    public double mainFactor;      // scale of currency
    /**
     * Used by the text watchers to turn a typed amount back into integer units.
     */
    public double reziFactor;      // inverse of mainFactor
    /**
     * Chosen in onCreate from mCurrency and used for the credit label and the confirmation total.
     */
    public String mainFormat;      // sprintf format for main currency
    /**
     * Re-entrancy guard: while true, both text watchers skip their work, so a watcher's own
     * setText on the other field does not bounce back and overwrite what the user typed.
     */
    public boolean autoChange = false;         // $ <-> Omega

    /**
     * Amount per coin in integer units. Both text watchers write it, and so does the
     * insufficient-credit branch of onConfirm; onConfirm reads it as the amount to withdraw.
     */
    public long exactOmegaValue = 0;    // exact number of Omega (without re-scaling!) 
    /**
     * Set when OK starts the worker thread and cleared on every way out of it, so a second OK
     * during a running request is ignored.
     */
    public boolean buyingInProgress = false;
    
    
    
    // ------------------------------------------------------------------------
    // ----------------------  onCreate  --------------------------------------
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives bitcoin mode; any non-zero value selects dollar mode.
        mCurrency = intent.getIntExtra("currency", 0);
        
        setContentView(R.layout.get_coins);

        // enable "back" option in title bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Set formats and factors: bitcoin or USD
        if ( mCurrency == 0 ) {
            // Bitcoin is shown with eight decimals.
            mainFormat = "%.8f \u20BF";
            mainFactor = 1e-12;
            reziFactor = 1e12;
        }
        else {
            // Dollar mode shows cents and counts 10^6 units per dollar, so 1 $ is 1000000 units.
            mainFormat = "%.2f $";
            mainFactor = 1e-6;
            reziFactor = 1e6;
        }
        
        // setup the wallet info above
        updateWallet();
        
        
        // omega setup
        EditText ocoinEdit = findViewById(R.id.omegaAmount);
        // Both amount fields share this activity's focus handler, which toggles the soft keyboard
        // when a field loses focus.
        ocoinEdit.setOnFocusChangeListener(this);
        // Editing the coin field recomputes exactOmegaValue and mirrors the dollar value. For
        // example, 0.5 typed in bitcoin mode gives 500000000000 units, and at a rate of 40000 it
        // gives 20000.00 in the dollar field.
        ocoinEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                App.fixSeparator(s); // fix , -> . (for all languages)
                if ( autoChange == false ) {
                    autoChange = true;
                    double omega = 0.0;
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    try {
                        // Text that fails to parse leaves omega at 0, so exactOmegaValue becomes 0
                        // and the dollar field shows 0.00.
                        omega = nf.parse(s.toString()).doubleValue();
                    } 
                    catch (Exception e) { /* parse error, ignore */ }
                    // The cast truncates toward zero, so fractions of a unit are dropped.
                    exactOmegaValue = (long) (omega * reziFactor);
                    EditText usdEdit = findViewById(R.id.dollarAmount);
                    usdEdit.setText(String.format("%.2f", omega * App.btcRate));
                    autoChange = false;
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void 	onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // cent setup
        TextView usdLabel = findViewById(R.id.simLabel);
        // The dollar label and field are shown only in bitcoin mode; in dollar mode the coin field
        // itself holds the dollar amount.
        usdLabel.setVisibility( mCurrency != 0 ? View.GONE : View.VISIBLE ); 

        EditText usdEdit = findViewById(R.id.dollarAmount);
        usdEdit.setVisibility( mCurrency != 0 ? View.GONE : View.VISIBLE ); 
        usdEdit.setOnFocusChangeListener(this);
        // Editing the dollar field converts at App.btcRate before scaling. For example, 1.00 $ at
        // a rate of 40000 gives 1e12 / 40000 = 25000000 units and 0.00002500 in the coin field.
        usdEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                App.fixSeparator(s); // fix , -> . (for all languages)
                if ( autoChange == false ) {
                    autoChange = true;
                    double usd = 0.0;
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    try {
                        usd = nf.parse(s.toString()).doubleValue();
                    } 
                    catch (Exception e) { /* parse error, ignore */ }
                    exactOmegaValue = (long) (usd * reziFactor / App.btcRate);
                    EditText ocoinEdit = findViewById(R.id.omegaAmount);
                    ocoinEdit.setText(String.format("%.8f", usd / App.btcRate));
                    autoChange = false;
                }
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void 	onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // reset the defaults (put here to trigger EditText changed listeners!)
        if ( mCurrency == 0 ) { 
            // Setting the text fires the dollar watcher, which fills the coin field and
            // exactOmegaValue, so the screen opens with a 1 $ withdrawal.
            usdEdit.setText(String.format("%.2f", 1f));
        }
        else {
            // In dollar mode the coin field gets 1.00, and its watcher sets exactOmegaValue to
            // 1000000.
            ocoinEdit.setText(String.format("%.2f", 1f));
        }
    }

    
    
    // ------------ updateWallet ------------------------------

    public void updateWallet() {
        // Shows the wallet total for the selected currency in display units; for example, 2500000
        // units in dollar mode appear as 2.50 $.
        TextView walletLabel = findViewById(R.id.creditLabel);
        walletLabel.setText(String.format(mainFormat, 
                                            App.wallet.getTotal(mCurrency) * mainFactor));

        // App.btcRateTime is taken as milliseconds since the epoch. The formatted date and time
        // show how old the rate behind the dollar estimate is.
        Date currentTime = new Date(App.btcRateTime);
        String dateString = DateFormat.getDateFormat(this).format(currentTime) + 
                            " " +
                            DateFormat.getTimeFormat(this).format(currentTime);

        TextView creditUSD = findViewById(R.id.creditUSD);
        // Only bitcoin mode shows the dollar estimate; in dollar mode the line is hidden and its
        // text is left unchanged.
        creditUSD.setVisibility( mCurrency != 0 ? View.GONE : View.VISIBLE);
        if ( mCurrency == 0 ) {
            creditUSD.setText(String.format("%.2f $ (%s)", 
                                             App.wallet.getTotal(mCurrency) * mainFactor * App.btcRate,
                                             dateString));
        }
    }
    
    
    
    // ------------------------------------------------------------------------
    // ----------------------  onStart  ---------------------------------------
    // ------------------------------------------------------------------------

    public void onStart() {
        super.onStart();
        // Registers this screen as the current activity each time it starts, then reapplies the
        // inset handling.
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and later, pads the top layout by the system bar insets so content is not drawn
     * under the status and navigation bars; earlier versions are left as they are.
     */
    public void fixEdge2Edge() {
        if ( Build.VERSION.SDK_INT >= 30 ) {
            final LinearLayout top = findViewById(R.id.top);
        
            // If the layout has no view with id top, no listener is installed.
            if ( top != null )
                top.setOnApplyWindowInsetsListener( new View.OnApplyWindowInsetsListener() {
                    @Override 
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        // Apply padding to the top-level layout
                        top.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                        // The insets are returned unconsumed, so child views still receive them.
                        return windowInsets;
                    }
                });
        }
    }


    
    // ------------------------------------------------------------------------
    // ----------------------  onConfirm  -------------------------------------
    // ------------------------------------------------------------------------

    public void onConfirm(View v) {
        EditText usdEdit = findViewById(R.id.dollarAmount);
        EditText ocoinEdit = findViewById(R.id.omegaAmount);
        double dollarAmount = 0.0;

        // parse either $ or Omega, depending on what is active 
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        try {
            // Only the visible field is read: the dollar field in bitcoin mode, the coin field in
            // dollar mode. Its value only gates the 0.01 minimum; the amount actually withdrawn is
            // exactOmegaValue.
            dollarAmount = nf.parse( (mCurrency == 0 ? 
                                        usdEdit.getText() 
                                        : 
                                        ocoinEdit.getText()).toString() ).doubleValue();
        }
        catch ( Exception e ) { /* parse error, ignore */ }

        // A parse failure leaves 0.0 and also lands here. Writing 0.01 fires that field's watcher,
        // so exactOmegaValue follows the snapped value before the next press.
        if ( dollarAmount < 0.01 )
        {
            // snap to 1 cent
            (mCurrency == 0 ? usdEdit : ocoinEdit).setText(String.format("%.2f", 0.01f));
            Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), 
                            Toast.LENGTH_SHORT).show();
            return;
        }

        // coin count:
        EditText cdcEdit = findViewById(R.id.coinCount);
        int cntCoins = 0;
        try {
            // An empty or non-numeric count stays 0 and is snapped to 1 below.
            cntCoins = Integer.parseInt(cdcEdit.getText().toString());
        }
        catch ( Exception e ) { /* parse error, ignore */ }
        // An out-of-range count is corrected in the field and the press is dropped, so the user
        // sees the new value before confirming again. Both limits show the same toast text.
        if ( cntCoins < 1 ) {
            // snap to 1 coin
            cdcEdit.setText(String.format("%d", 1));
            Toast.makeText(App.getContext(), getString(R.string.withdraw5Coins), 
                            Toast.LENGTH_SHORT).show();
            return;
        }
        if ( cntCoins > 5 ) {
            // snap to 5 coins
            cdcEdit.setText(String.format("%d", 5));
            Toast.makeText(App.getContext(), getString(R.string.withdraw5Coins), 
                            Toast.LENGTH_SHORT).show();
            return;
        }

        // exactOmegaValue is per coin, so the total requested is oAmount times cntCoins.
        final long oAmount = exactOmegaValue;

        // still an upload or download pending?
        if ( App.wallet.pending_type > 0 ) {
            // A positive pending_type blocks a new withdrawal until the earlier transfer is
            // settled.
            Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        // Catch small round-off errors and make them a full withdraw
        long wantedCash = (oAmount * cntCoins) - App.wallet.getTotal(mCurrency);
        long finalOAmount = oAmount;

        // A total within -5000..4999 units of the credit counts as withdrawing everything. The
        // credit is split evenly, and integer division leaves any remainder in the wallet. For
        // example, credit 10000000 with 2 coins of 5002000 gives wantedCash 4000, so each coin
        // becomes 5000000. In dollar mode 5000 units is half a cent.
        if ( wantedCash <= 4999 && wantedCash >= -5000  ) {
            finalOAmount = App.wallet.getTotal(mCurrency) / cntCoins;
        }

        // Check sufficient credit
        if ( (finalOAmount * cntCoins) > App.wallet.getTotal(mCurrency) ) {

            // Each branch below rewrites a field and returns, so the user must confirm again with
            // the corrected values.
            Toast.makeText(App.getContext(), 
                    getString(R.string.notEnoughCredit), 
                    Toast.LENGTH_SHORT).show();

            // if possible, take all cash. no rounding issues around!
            if ( finalOAmount <= App.wallet.getTotal(mCurrency) ) {
               // the maximum amount for all coins is the credit:
               cntCoins = (int)(App.wallet.getTotal(mCurrency) / finalOAmount); 
               // If one coin fits, the count is cut to as many whole coins as the credit covers;
               // for example, credit 10000000 at 4000000 per coin gives 2. A result above 5 is
               // snapped again on the next press.
               cdcEdit.setText(String.format("%d", cntCoins));
            } 
            else {
               // A single coin is larger than the credit, so the request becomes one coin holding
               // the whole credit.
               cdcEdit.setText(String.format("%d", 1));
               // update both amount fields:
               exactOmegaValue = App.wallet.getTotal(mCurrency);
               // autoChange is raised so the watchers do not recompute exactOmegaValue from the
               // rounded text written below.
               autoChange = true;
               if ( mCurrency == 0 ) {
                   ocoinEdit.setText(String.format("%.8f",
                                          exactOmegaValue * mainFactor));
               }
               else {
                   ocoinEdit.setText(String.format("%.2f",
                                          exactOmegaValue * mainFactor));
               }
               usdEdit.setText(String.format("%.2f", 
                                   exactOmegaValue * mainFactor * App.btcRate));
               autoChange = false;
            }
            return;
        }

        // show info and ask for confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setIcon(R.mipmap.ic_launcher);
        // The dialog names the user as receiver and shows the total, per-coin amount times count,
        // in display units.
        String msg = getString(R.string.receiver ) + ": " + 
                     getString(R.string.you) + 
                     "\n";

        msg += String.format(mainFormat, finalOAmount * mainFactor * cntCoins);

        if ( mCurrency == 0 ) {
            // Bitcoin mode adds the dollar estimate at the stored rate.
            msg += String.format(" (~%.2f $)", 
                                 finalOAmount * mainFactor * cntCoins * App.btcRate);
        }
        builder.setMessage(msg);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                // Cancel only dismisses the dialog; nothing is sent.
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

        // These copies are fixed when the dialog is built, so later edits to the fields or to
        // exactOmegaValue do not change the request.
        final int cashCount = cntCoins;
        final long cashAmount = finalOAmount;

        // action executed, if answer is yes:
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The wallet's 32-byte public key is hex-encoded into 64 characters plus a
                    // terminating zero, hence the 65-byte buffer and the 64 characters taken for
                    // the URL.
                    final SodiumAndroid sodium = new SodiumAndroid();
                    byte[] pkZ85 = new byte[65];
                    sodium.sodium_bin2hex(pkZ85, 65, App.wallet.pubKey, 32);
                    final String url = "https://coins.example/coinage/getcash.php?wallet=" + 
                                       new String(pkZ85, 0, 64) +
                                       "&currency=" + mCurrency;

                    // Ignores the press while an earlier request is still running.
                    if ( buyingInProgress ) return;

                    // start processing
                    buyingInProgress = true;
                    
                    // protected work
                    new Thread(new Runnable() 
                    {
                        public void run()
                        {
                            // set data to send: coin count and amount (9 Byte)
                            final ByteBuffer bb = ByteBuffer.allocate(9);
                            // The request body is 9 bytes: the coin count in one byte (1..5 after
                            // the checks above), then the per-coin amount as a big-endian 64-bit
                            // integer.
                            bb.order( ByteOrder.BIG_ENDIAN );
                            bb.put( (byte) cashCount );
                            // payment:
                            bb.putLong( cashAmount );

                            // encrypt data field and add wallet_id:
                            byte[] encData = App.wallet.dataPlusWallet4Coinage(bb.array());

                            // Any exception inside, including an out-of-range copy when the reply
                            // is shorter than the coins it should hold, ends in the generic
                            // failure toast below.
                            try {
                                // fire off HTTPS request...
                                App.HttpsResponse rsp = 
                                        Wallet.SendCoinageHttpsRequest(url, encData);

                                // A non-200 status, a reply of 40 bytes or less, or a failed
                                // decryption skips everything here and falls through to the
                                // failure toast.
                                if ( rsp.statusCode == 200 )
                                {
                                   // enough space for nonce and cipher?
                                   if ( rsp.retData.length > 24 + 16 ) {
                                       // The reply is a 24-byte crypto_box nonce followed by the
                                       // ciphertext with its 16-byte MAC. It is opened with
                                       // App.coinagePubkey and the wallet's private key.
                                       byte[] responseNonce = Arrays.copyOf(rsp.retData, 24);
                                       byte[] encryptedData = Arrays.copyOfRange(rsp.retData, 
                                                                                 24, rsp.retData.length );

                                       // 16 byte MAC is stripped on decryption
                                       byte[] decryptedData = new byte[encryptedData.length - 16];
                                       if ( sodium.crypto_box_open_easy(decryptedData, 
                                                                encryptedData, encryptedData.length,
                                                                responseNonce, 
                                                                App.coinagePubkey, 
                                                                App.wallet.privKey) == 0 ) {
                                           // The plaintext starts with a 16-byte key that is
                                           // passed to the wallet transaction; coins follow from
                                           // offset 16, each Wallet.COINSIZE bytes long.
                                           byte[] responseKey = Arrays.copyOfRange(decryptedData, 
                                                                   0, 16);


                                           ArrayList<byte[]> newOmegas = new ArrayList<byte[]>();

                                           // The first cashCount coins in the reply are the new
                                           // ones.
                                           for ( int i=0; i < cashCount; i++ )
                                           {
                                               // get the newOmega Coin
                                               byte[] vCoin = new byte[ Wallet.CASHCOINSIZE ];
                                               // Each new coin goes into a buffer of
                                               // Wallet.CASHCOINSIZE bytes: the coin's COINSIZE
                                               // bytes first, then, counted from the coin's start,
                                               // its bytes 16..24, 24..32, 0..16 and 32..48 in that
                                               // order.
                                               System.arraycopy(decryptedData, 16 +
                                                                i * Wallet.COINSIZE,
                                                                vCoin, 0, 
                                                                Wallet.COINSIZE);
                                               
                                               // append value and certificate
                                               System.arraycopy(decryptedData, 32 +
                                                                i * Wallet.COINSIZE,
                                                                vCoin, Wallet.COINSIZE, 
                                                                8);
                                               System.arraycopy(decryptedData, 40 +
                                                                i * Wallet.COINSIZE,
                                                                vCoin, Wallet.COINSIZE + 
                                                                8, 
                                                                8);
                                               // Bytes 0..16 of the coin are repeated here, after
                                               // the two 8-byte fields.
                                               System.arraycopy(decryptedData, 16 +
                                                                i * Wallet.COINSIZE,
                                                                vCoin, Wallet.COINSIZE + 
                                                                2 * 8, 
                                                                16);
                                               System.arraycopy(decryptedData, 48 +
                                                                i * Wallet.COINSIZE,
                                                                vCoin, Wallet.COINSIZE + 
                                                                2 * 8 + 
                                                                16, 
                                                                16);

                                               newOmegas.add(vCoin);
                                           }

                                            ArrayList<byte[]> delOmegas = new ArrayList<byte[]>();

                                            // remaining coins after the new ones are deletable
                                            int delCount = (encryptedData.length - 32 -
                                                            cashCount * 
                                                            Wallet.COINSIZE) / Wallet.COINSIZE;

                                            // encryptedData.length minus 32 equals the plaintext
                                            // length minus its 16-byte key, so delCount is the
                                            // number of whole coins left after the new ones; a
                                            // trailing partial coin is ignored. For example, a
                                            // plaintext of 16 bytes plus 5 coins with cashCount 2
                                            // gives 3.
                                            for ( int p=0; p < delCount; p++ ) {
                                                delOmegas.add( Arrays.copyOfRange(decryptedData, 
                                                                   16 + 
                                                                   (p+cashCount) * Wallet.COINSIZE, 
                                                                   16 + 
                                                                   (p+cashCount+1) * Wallet.COINSIZE));
                                            }


                                           // -- ALL message-specific data is parsed --

                                           // append cash
                                           String message = getString(R.string.cashBought);

                                           // The transaction gets type 5, the response key, the
                                           // coins to delete, the new coins, the message and the
                                           // currency. tryFinishingTransaction runs only if
                                           // transactionStarted returns true.
                                           if ( App.wallet.transactionStarted(
                                                           5,
                                                           responseKey,
                                                           null,
                                                           delOmegas, // deletable
                                                           newOmegas, // new omegas
                                                           null, null,
                                                           message, mCurrency
                                                       ) &&
                                                App.wallet.tryFinishingTransaction(false) )
                                           {
                                               // no longer busy...
                                               buyingInProgress = false;

                                               // Toasts and the credit label are posted to the UI
                                               // thread, since this code runs on the worker thread.
                                               runOnUiThread(new Runnable() {
                                                   public void run() {
                                                       Toast.makeText(App.getContext(), 
                                                                      getString(R.string.cashReceived), 
                                                                      Toast.LENGTH_SHORT).show();

                                                       // get fresh "credit" number displayed:
                                                       updateWallet();
                                                   }
                                               });

                                               // success, so close this screen
                                               finish();
                                               // The return skips the failure toast at the end of
                                               // run.
                                               return;

                                           }
                                           else {
                                                // After this branch, control continues past the try,
                                                // so the generic failure toast below is posted as
                                                // well.
                                                buyingInProgress = false;
                                                runOnUiThread(new Runnable() {
                                                   public void run() {
                                                       Toast.makeText(App.getContext(),
                                                                      getString(R.string.transactionFailed), 
                                                                      Toast.LENGTH_SHORT).show();
                                                       
                                                       // get fresh "credit" number displayed:
                                                       updateWallet();
                                                   }
                                                });
                                           }
                                       }
                                   }
                                }
                           } // try
                           catch ( Exception e ) { /* reported below */ }

                           // transaction failed!
                           buyingInProgress = false;
                           // Reached on every path except success: bad status, short or
                           // undecryptable reply, an exception, or a failed transaction.
                           runOnUiThread(new Runnable() {
                               public void run() {
                                   Toast.makeText(App.getContext(),
                                                  getString(R.string.transactionNotPossible), 
                                                  Toast.LENGTH_SHORT).show();
                               }
                           });

                        }
                    }).start();
                }
            }); // setPositiveButton

        Dialog dialog = builder.create();
        dialog.show();
        App.fixDlgStyle(dialog);
    }

    

    // ------------------------------------------------------------------------
    // ----------------------  onCancel  --------------------------------------
    // ------------------------------------------------------------------------

    public void onCancel(View v) {
        finish();
    }




    // ------------------------------------------------------------------------
    // ----------------------  onFocusChange  ---------------------------------
    // ------------------------------------------------------------------------

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When an amount field loses focus, toggleSoftInput flips the keyboard's current state
        // rather than only hiding it.
        if (!hasFocus) {
            InputMethodManager imm = 
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }



    // ------------------------------------------------------------------------
    // ----------------------  onOptionsItemSelected  -------------------------
    // ------------------------------------------------------------------------

    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button enabled in onCreate closes the screen like cancel; other items go to the
        // superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
