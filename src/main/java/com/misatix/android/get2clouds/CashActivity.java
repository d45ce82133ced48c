/*
 * Lists the wallet's cash coins of one currency and runs the actions on them: showing a coin,
 * verifying it with the coinage server, depositing selected coins, sending one to a contact, and
 * taking in coins read from QR codes. update() rebuilds mCurrencyCoins from App.wallet.cashCoins
 * and redraws the list through CoinAdapter, which reads mCurrencyCoins, mSelected and mSelectMode
 * of the activity directly. Server requests run on worker threads that change App.wallet, call
 * save() and post their results back with runOnUiThread. The flags actionRunning and
 * selectionRunning are shared by click handlers, dialogs and worker threads: a path sets them
 * before it starts and clears them when it finishes or fails, so the list accepts the next tap. A
 * scanned coin must pass a signature check against App.coinageSignkey before the wallet is
 * touched.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.goterl.lazysodium.SodiumAndroid;
import com.sun.jna.Memory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for one currency's cash coins; it also acts as the list's short-click listener, while
 * long clicks are handled by an anonymous listener set in onCreate.
 */
public class CashActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Currency shown on this screen, compared with Wallet.getCoinCurrency for each coin. The value
     * 0 selects the ₿ format and factor in reInit, and any other value the $ format. It comes from
     * the "currency" intent extra and is switched by handleScannedQRCode to match a scanned coin.
     */
    public int mCurrency = 0;

    /**
     * Rebuilt by update() on the UI thread in wallet order; its indices are the list positions and
     * the indices used in mSelected.
     */
    public List<byte[]> mCurrencyCoins;             // cash coins of the current currency
    /**
     * Set by onItemClick or by the auto-verify path after a scan, then read by showCoin,
     * startVerify, verifyCurrentCoin and the contact picker result. It holds the same array object
     * that update() took from App.wallet.cashCoins.
     */
    public byte[] mCoin;                                // current cash coin
    /**
     * Coins picked for a deposit by onDepositCoins; the deposit worker later removes exactly these
     * from the wallet and passes them to transactionStarted as the spent cash coins.
     */
    public List<byte[]> mCoins;

    /**
     * True while the list shows checkboxes. A long press toggles it; in this mode the scan and buy
     * buttons are hidden, the deposit button is shown, and a tap on a row only flips its checkbox.
     */
    public boolean mSelectMode = false;
    // selection flags for the coins in mCurrencyCoins
    public final ArrayList<Boolean> mSelected = new ArrayList<>();

    /**
     * Format and scale for coin values, both set by reInit. Example: a raw value of 250000000000
     * times 0.000000000001 prints "0.25000000 ₿"; with a non-zero currency, 1500000 times 0.000001
     * prints "1.50 $".
     */
    public String mainFormat;
    public double mainFactor;
    /**
     * Set while a server action, a deposit dialog or a scan confirmation is in progress. Long
     * presses, deposits, buying and coin taps return early while it is true. Both the UI thread
     * and worker threads write it.
     */
    public boolean actionRunning = false;
    /**
     * Set when a coin tap opens a menu or dialog, and cleared by that menu's buttons, its dismiss
     * listener or the end of the action it started, so a second tap cannot open another menu
     * meanwhile.
     */
    public boolean selectionRunning = false;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // Always call the superclass method first

        // The currency must be known before reInit reads it; a missing extra gives 0, the ₿
        // currency.
        mCurrency = getIntent().getIntExtra("currency", 0);
        setContentView(R.layout.cash);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // reInit needs the content view in place, since it sets the image of the cash icon view.
        reInit();
        // Set your profile picture
        ImageView myImage = findViewById(R.id.profilePicture);


        // A stored profile image name is resolved inside the app's files directory; a null or
        // empty value falls back to the default drawable.
        String imagePath = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if (imagePath != null && imagePath.length() > 0)
        {
            imagePath = App.getContext().getFilesDir().getPath() + File.separator + imagePath;
            Uri imageUri = Uri.fromFile(new File(imagePath));
            myImage.setImageURI(imageUri);
        }
        else
        {
            myImage.setImageResource(R.drawable.user_profile);
        }

        // Clips the picture to its view's outline, so the background shape decides the visible
        // form of the image.
        myImage.setClipToOutline(true);

        // The list starts empty here and is filled by the update() call below. The adapter takes
        // its row count from mCurrencyCoins, not from its own item array, so creating it before
        // the coins are loaded is fine.
        mCurrencyCoins = new ArrayList<>();
        CoinAdapter mCoinAdapter = new CoinAdapter(this, R.layout.coinrow);
        ListView cashListView = findViewById(R.id.list);

        cashListView.setAdapter(mCoinAdapter);
        cashListView.setOnItemClickListener(this);
        cashListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id)
            {
                // A long press is ignored while an action runs. Returning true marks the event as
                // consumed, so the short click listener does not fire for the same press.
                if(actionRunning) return true;
                // Each long press toggles select mode, whichever row was pressed, and swaps the
                // scan and buy buttons for the deposit button or back.
                mSelectMode = !mSelectMode;
                ((Button) findViewById(R.id.scanButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                ((Button) findViewById(R.id.buyButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                ((Button) findViewById(R.id.depositButton)).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
                if(mSelectMode)
                {
                    // mSelected may be shorter than the list if coins were added since the last
                    // padding; filling it with false keeps get(position) and set(position) in
                    // range.
                    for (int i = mSelected.size(); i < mCurrencyCoins.size(); i++)
                        mSelected.add(false);
                    // Entering select mode preselects the pressed row, except an own coin shown
                    // less than 24 hours ago by server time. Example: shown at 1000, a server time
                    // of 50000 is still below 1000 + 86400, so only the warning appears and
                    // nothing is selected. Coins from others are never blocked here.
                    byte[] coin = mCurrencyCoins.get(position);
                    long showTime = Wallet.getCoinShowTime(coin);
                    long nosTime = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    if(showTime > 0 && nosTime < showTime + 24*60*60 && !Wallet.getCoinFromOther(coin))
                    {
                        Toast.makeText(App.getContext(), R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
                    }
                    else
                        mSelected.set(position, true);
                }
                else
                    mSelected.clear();
                // Leaving select mode drops every flag; the adapter refresh then hides the
                // checkboxes and unticks all rows.
                mCoinAdapter.notifyDataSetChanged();

                return true;
            }
        });

        // Loads the currency's coins from the wallet into the list.
        update();

        // The near-field helper is a single object held in App. It is created and started here
        // only when none exists; the permission, Bluetooth and location results below set it back
        // to null when the service cannot run.
        if (App.nearField == null)
        {
            App.nearField = new NearField();
            App.nearField.startStuff(this, true);
        }

        // A QR string handed over by the starting intent is processed once: the extras are
        // replaced by an empty bundle before handling, so this intent no longer carries the
        // string.
        String sc = getIntent().getStringExtra("qrString");
        if (sc != null)
        {
            getIntent().replaceExtras(new Bundle());
            handleScannedQRCode(sc);
        }
    }
    /**
     * Sets the amount format, scale and header icon from mCurrency. It is called again when a
     * scanned coin switches the currency; the labels only pick up the new values on the next
     * update().
     */
    public void reInit()
    {
        if (mCurrency == 0)
        {
            // Currency 0: one displayed unit equals 10^12 raw units, shown with eight decimals and
            // the ₿ sign.
            mainFormat = "%.8f \u20bf";
            mainFactor = 0.000000000001;
        }
        else
        {
            // Any other currency: one displayed unit equals 10^6 raw units, shown with two
            // decimals and a dollar sign.
            mainFormat = "%.2f $";
            mainFactor = 0.000001;
        }
        ((ImageView) findViewById(R.id.cashIcon)).setImageResource(mCurrency == 0 ? R.drawable.cash_wallet : R.drawable.vou_cash);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Registers this activity as the current one in App before the insets listener is
        // installed.
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * From API level 30 the top layout is padded with the system bar insets each time insets are
     * dispatched, so its content stays clear of the status and navigation bars. Below API 30
     * nothing changes, since WindowInsets.Type needs that level.
     */
    public void fixEdge2Edge()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            LinearLayout top = findViewById(R.id.top);
            if(top != null)
            {
                LinearLayout finalTop = top;
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
                {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                    {
                        Insets in = insets.getInsets(WindowInsets.Type.systemBars());

                        finalTop.setPadding(in.left, in.top, in.right, in.bottom);
                        // Returning the insets unchanged lets child views still receive them.
                        return insets;
                    }
                });
            }

        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the list on each return to this screen, for example from CoinActivity, the
        // buying screen or the contact picker, where the wallet may have changed.
        update();
    }

    //update Cash view and get current cash array
    public void update()
    {
        // The work is posted to the UI thread, so worker threads may call update() directly; views
        // and mCurrencyCoins are only touched there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Rebuilds the currency's coin list in wallet order. mSelected is only grown to
                // the new size here, never shortened; deposits and select mode clear it.
                mCurrencyCoins.clear();
                for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                {
                    byte[] coin = App.wallet.cashCoins.get(i);
                    if (Wallet.getCoinCurrency(coin) == mCurrency)
                    {
                        mCurrencyCoins.add(coin);
                        if (mSelected.size() < mCurrencyCoins.size())
                        {
                            mSelected.add(false);
                        }
                    }
                }
                TextView cashLabel = findViewById(R.id.cashLabel);
                // The header shows the wallet's total for this currency scaled by mainFactor in
                // mainFormat.
                cashLabel.setText(String.format(mainFormat, mainFactor * App.wallet.getCashTotal(mCurrency)));
                // App.btcRateTime is in milliseconds; date and time are formatted with the
                // device's locale settings.
                Date d = new Date(App.btcRateTime);
                String pattern = DateFormat.getDateFormat(CashActivity.this).format(d) + " ";
                pattern += DateFormat.getTimeFormat(CashActivity.this).format(d);
                TextView cashUSD = findViewById(R.id.cashUSD);
                cashUSD.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
                // For currency 0 a dollar line multiplies the displayed ₿ total by App.btcRate;
                // e.g. 0.5 ₿ at a rate of 60000 shows "30000.00 $" followed by the time of that
                // rate. Other currencies hide the line.
                if(mCurrency == 0) cashUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getCashTotal(mCurrency) * App.btcRate, pattern));

                ListView cashListView = findViewById(R.id.list);
                CoinAdapter mCoinAdapter = (CoinAdapter)cashListView.getAdapter();
                // Setting the same adapter again makes the list rebuild its rows, which rereads
                // mCurrencyCoins and mSelected.
                cashListView.setAdapter(mCoinAdapter);
            }
        });
    }

    /**
     * Takes the text after the last '/' of a scanned link, decodes it from URL-safe Base64 and
     * strips optional trailing data about the showing device. A coin of exactly CASHCOINSIZE bytes
     * whose signed part verifies is handled on a worker thread: a new coin from someone else is
     * added and confirmed back to its shower, while a coin already in the wallet opens the coin
     * menu, approves the stored coin or is reported as a duplicate. Anything else is reported as
     * fake and logged.
     */
    public void handleScannedQRCode(String scanResult)
    {
        // A Handler created this way binds to the calling thread's looper. Callers here run on the
        // UI thread, so the delayed rescan posted from the worker thread below runs on the UI
        // thread.
        Handler handler = new Handler();

        int index = scanResult.lastIndexOf('/');
        byte[] coin;
        try
        {
            // Turns the URL-safe alphabet back into standard Base64 before decoding; text that is
            // not valid Base64 yields an empty array, which later ends in the fake message.
            coin = Base64.decode(scanResult.substring(index + 1).replace('_', '/').replace('-', '+'), Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            coin = new byte[0];
        }

        if(coin.length > Wallet.CASHCOINSIZE)
        {
            // the trailing byte tells whether the shower is online and whether a pubkey follows the coin
            byte onOffline = coin[coin.length - 1];

            // With at least 32 extra bytes, the 32 right after the coin are the shower's public
            // key. The last byte then decides: 'a' keeps the key and marks offline, 'b' keeps it
            // and marks online, 'j' drops it but marks online, and any other value drops it and
            // marks offline.
            if(coin.length >= Wallet.CASHCOINSIZE + 32)
            {
                App.showerPubkey = Arrays.copyOfRange(coin, Wallet.CASHCOINSIZE, Wallet.CASHCOINSIZE + 32); // pubkey of the showing device
                App.showerIsOnline = onOffline == 'b' || onOffline == 'j';
                if(onOffline != 'a' && onOffline != 'b') App.showerPubkey = null;
            }
            else
            {
                App.showerPubkey = null; // only the online information
                // With fewer than 32 extra bytes only the last byte counts, and only 'x' means
                // online.
                App.showerIsOnline = onOffline == 'x';
            }

            // Cuts the input back to the coin itself so the length check and signature check below
            // see CASHCOINSIZE bytes.
            coin = Arrays.copyOfRange(coin, 0, Wallet.CASHCOINSIZE);
        }
        else
        {
            // Input without extra bytes carries no shower data; resetting the App fields keeps
            // values from an earlier scan out of this one.
            App.showerPubkey = null;
            App.showerIsOnline = false;
        }

        if (coin.length == Wallet.CASHCOINSIZE)
        {
            // verify authenticity: the first 48 bytes are signed, the signature follows them
            SodiumAndroid sodiumAndroid = new SodiumAndroid();
            // The signature covers the first 48 bytes and occupies bytes 48 up to COINSIZE.
            // libsodium returns 0 only for a valid signature under App.coinageSignkey.
            byte[] coinS = Arrays.copyOfRange(coin, 48, Wallet.COINSIZE);
            byte[] coinD = Arrays.copyOfRange(coin, 0, 48);

            if (sodiumAndroid.crypto_sign_verify_detached(coinS, coinD, coinD.length, App.coinageSignkey) == 0)
            {
                // The screen switches to the coin's currency before the worker starts, so the
                // update() calls made by the worker list the coin's own currency.
                mCurrency = Wallet.getCoinCurrency(coin);
                // change currency info on cash window to match coin
                reInit();

                final byte[] finalCashCoin = coin;

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long coinShowTillTime = Wallet.getCoinShowTime(finalCashCoin);
                        long nosTime = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                        // A coin without a show time (0) is ignored by the worker without any
                        // message; only shown coins are handled by scanning.
                        if(coinShowTillTime > 0)
                        {
                            //check if we already have that coin in our wallet
                            int coinIndex = -1;
                            // Coins are matched by their first COINSIZE bytes only; the bytes
                            // beyond COINSIZE do not count when looking for the coin in the
                            // wallet.
                            for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                            {
                                byte[] dummy1 = App.wallet.cashCoins.get(i);
                                if (Arrays.equals(Arrays.copyOfRange(finalCashCoin, 0, Wallet.COINSIZE),Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                {
                                    coinIndex = i;
                                    break;
                                }
                            }

                            // extract the cash private key and count its zero bytes
                            byte[] cashPrivKey = new byte[16];
                            int privKeyZeros = 0;
                            // The 16-byte key is the XOR of bytes 0..15 with bytes 128..143 of the
                            // coin; privKeyZeros counts how many of those XOR results are zero,
                            // and the approval branch below compares it with 16.
                            for (int j = 0; j < 16; j++)
                            {
                                cashPrivKey[j] = (byte) (finalCashCoin[j] ^ finalCashCoin[j + 128]);
                                if (cashPrivKey[j] == 0)
                                {
                                    privKeyZeros++;
                                }
                            }

                            // Only a coin not yet in the wallet and flagged as coming from another
                            // device enters this branch. Example for the window below: shown at
                            // 1000, a scan at server time 1000 through 1030 is accepted, while 999
                            // or 1031 gives the expired message and leaves the wallet as it was.
                            if (coinIndex == -1 && Wallet.getCoinFromOther(finalCashCoin))
                            {
                                // don't accept a coin that was not shown to us just now (at most 30 seconds ago)
                                if(coinShowTillTime <= nosTime && coinShowTillTime + 30 >= nosTime)
                                {
                                    // put it into the wallet
                                    App.wallet.cashCoins.add(finalCashCoin);
                                    // The wallet is saved before any confirmation goes out, so the
                                    // stored wallet already holds the coin when the shower is
                                    // told.
                                    App.wallet.save();
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(App.getContext(), R.string.cashScanned, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // update() posts itself to the UI thread, and posts run in
                                    // order, so the list holds the new coin before the auto-verify
                                    // search posted below runs.
                                    update();

                                    // hex-encode cash private key to get user ID
                                    byte[] cashUserIDByte = new byte[33];
                                    // 16 key bytes become 32 hex characters plus a terminating NUL
                                    // in the 33-byte buffer; the String drops that last byte and
                                    // becomes the shower's user ID.
                                    sodiumAndroid.sodium_bin2hex(cashUserIDByte, cashUserIDByte.length, cashPrivKey, cashPrivKey.length);
                                    String cashUserID = new String(cashUserIDByte, 0, cashUserIDByte.length - 1);

                                    // With auto-verify set to 1 the coin is verified right away
                                    // against the server instead of being confirmed to the shower,
                                    // and the worker ends here.
                                    if (Wallet.getCoinAutoverify(finalCashCoin) == 1)
                                    {
                                        // search the coin in mCurrencyCoins to make it the current one
                                        // and start verify immediately; this runs on the UI thread
                                        // after the list was rebuilt by update()
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                for (int j = 0; j < mCurrencyCoins.size(); j++)
                                                {
                                                    byte[] dummy1 = mCurrencyCoins.get(j);
                                                    if (Arrays.equals(Arrays.copyOfRange(finalCashCoin, 0, Wallet.COINSIZE),Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                                    {
                                                        mCoin = dummy1;
                                                        // The verify function will only be started when the new mCoin is found in mCurrencyCoins list
                                                        verifyCurrentCoin();
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                        return;
                                    }

                                    // A near-field helper is started here only when none exists,
                                    // the shower sent its public key and reported itself offline;
                                    // backchannelPermissionCount is stored as 1 before startStuff
                                    // runs.
                                    if(App.nearField == null && App.showerPubkey != null && !App.showerIsOnline)
                                    {
                                        // exchange coin news via NearField

                                        App.nearField = new NearField();
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CashActivity.this);
                                        settings.edit().putInt("backchannelPermissionCount", 1).apply();
                                        if(!App.nearField.startStuff(CashActivity.this, true))
                                        {
                                            // When startStuff returns false this loop polls every
                                            // 500 ms up to 100 times, about 50 seconds at most,
                                            // and stops as soon as a peer is connected or the
                                            // helper has been set to null.
                                            for(int i = 0; i < 100; i++)
                                            {
                                                if(App.nearField == null || App.nearField.connectedPeers.size() >= 1) break; // wait for a NearField peer to connect
                                                try
                                                {
                                                    Thread.sleep(500);
                                                }
                                                catch (InterruptedException ignored)
                                                {
                                                }
                                            }
                                        }

                                        // A second wait of up to 10 × 200 ms, about two seconds,
                                        // runs in either case, again ending early on a connected
                                        // peer or a cleared helper.
                                        for(int i = 0; i < 10; i++)
                                        {
                                            if(App.nearField == null || App.nearField.connectedPeers.size() >= 1) break; // wait for a NearField peer to connect
                                            try
                                            {
                                                Thread.sleep(200);
                                            }
                                            catch (InterruptedException ignored)
                                            {
                                            }
                                        }
                                    }

                                    // remember the coin to be confirmed
                                    App.confirmCoin = finalCashCoin;
                                    // App.confirmCoin is set before sending; the delayed check
                                    // below reads a non-null value as still unconfirmed. The user
                                    // ID goes to the near-field peer, and if there is no helper or
                                    // sendStuff returns false, a note carrying the coin as a link
                                    // goes out via XMPP instead.
                                    if(App.nearField == null || !App.nearField.sendStuff(cashUserID))
                                    {
                                        // no NearField receiver: send the coin back via XMPP instead
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.add(Calendar.DAY_OF_YEAR, 7);
                                        // Send time and a seven-day expiry are shifted by the
                                        // server offset, which is in seconds and therefore
                                        // multiplied by 1000 to match millisecond timestamps.
                                        long sendDateTimestamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                                        long sendexpireTimestamp = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                                        DataAdapter.BotherMeNoteInfo augInfo = new DataAdapter.BotherMeNoteInfo(262144, sendDateTimestamp, sendexpireTimestamp, -1);
                                        augInfo.setMsgGroup(cashUserID);
                                        augInfo.setMsgTo(cashUserID);
                                        // The link uses the same URL-safe Base64 form without
                                        // padding that this method decodes when the link is
                                        // scanned.
                                        augInfo.setText("https://cash.example/coin/" + Base64.encodeToString(finalCashCoin, Base64.NO_WRAP).replace('/', '_').replace('+', '-').replace("=", ""));
                                        augInfo.setBugMeMode(2);
                                        augInfo.setSelfieCheck(false);

                                        // send info via XMPP
                                        XMPPTransfer xt = new XMPPTransfer(true);

                                        // make sure the contact exists before sending
                                        XMPPTransfer.SyncContactViaUserID(augInfo.getMsgGroup(), false);
                                        xt.SendGroupNote(augInfo, augInfo.getMsgGroup(), null);
                                    }

                                    // reopen the scanner for the confirmation if the coin is still unconfirmed
                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // After 2.4 seconds the scanner reopens with the
                                            // confirmation prompt, onScanQR with a null view,
                                            // unless the coin has been confirmed meanwhile;
                                            // actionRunning is set first and cleared again by
                                            // onScanQR.
                                            if (App.confirmCoin != null)
                                            {
                                                actionRunning = true;
                                                onScanQR(null);
                                            }
                                        }
                                    }, 2400);
                                }
                                else
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(App.getContext(), R.string.cashExpired, Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                }
                                // Both outcomes end the worker; in the expired case nothing was
                                // added to the wallet.
                                return;
                            }
                            else if (coinIndex >= 0)
                            {
                                // check whether the cash private key is our own user ID
                                String myOwnUserID = App.XMPPGlobals.getMyXmppUserid();
                                byte[] cashUserIDBinHalfByte = new byte[16];
                                // Converts our 32-character user ID into 16 bytes to compare with
                                // the coin's key; a match means the scanned coin is one we showed
                                // ourselves.
                                sodiumAndroid.sodium_hex2bin(cashUserIDBinHalfByte, cashUserIDBinHalfByte.length, myOwnUserID.getBytes(StandardCharsets.UTF_8), 32, null, new Memory(8), new Memory(8));
                                if (Arrays.equals(cashPrivKey, cashUserIDBinHalfByte))
                                {
                                    App.wallet.userHandlesCash = true; // suppress lock because we want to open coin menu for coin handling
                                    // we opened our own cash coin by scan. We will now show the coin menu
                                    Intent intent = new Intent(CashActivity.this, CoinActivity.class);
                                    intent.putExtra("coin", finalCashCoin);
                                    intent.putExtra("deleteIt", true); // enable delete coin menu
                                    CashActivity.this.startActivity(intent);
                                    return;
                                }
                                else
                                {
                                    // compare with the coin already in the wallet
                                    byte[] oldCoin = App.wallet.cashCoins.get(coinIndex);

                                    byte[] oldCoinPrivKey = new byte[16];
                                    int oldCoinPrivKeyZeros = 0;
                                    // Same XOR key derivation as above, applied to the wallet's
                                    // stored copy of the coin.
                                    for (int j = 0; j < 16; j++)
                                    {
                                        oldCoinPrivKey[j] = (byte) (oldCoin[j] ^ oldCoin[j + 128]);
                                        if (oldCoinPrivKey[j] == 0)
                                        {
                                            oldCoinPrivKeyZeros++;
                                        }
                                    }
                                    final int finalCoinIndex = coinIndex;
                                    // the scanned coin carries no private key while the wallet's coin does: approve the wallet's coin
                                    if (privKeyZeros == 16 && oldCoinPrivKeyZeros < 16)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Setting the show time of the stored coin to 0
                                                // moves it back to the unshown state used by the row
                                                // icons and the coin menus.
                                                App.wallet.setCoinShowTime(finalCoinIndex,null, 0L);
                                                App.wallet.save();
                                                Toast.makeText(App.getContext(), getString(R.string.coinApproved), Toast.LENGTH_SHORT).show();
                                            }

                                        });
                                        // silentCashcoinVerify runs on the worker right after the
                                        // UI update is posted, not after that update has run.
                                        App.wallet.silentCashcoinVerify();
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(App.getContext(), R.string.cashDuplicate, Toast.LENGTH_SHORT).show();
                                                // The duplicate case reopens the scanner at once
                                                // with the confirmation prompt.
                                                onScanQR(null);
                                            }

                                        });
                                    }
                                    return;
                                }
                            }
                            // A coin that is neither in the wallet nor flagged as coming from
                            // another device ends here without any message.
                            return;
                        }
                    }
                }, "handleCashcoin").start();
                // Returning skips the fake message; the worker reports its own outcome through
                // toasts or new screens.
                return;
            }
        }
        // Reached for a wrong length, a decode failure or a bad signature; the raw scanned text is
        // also written to the log file.
        Toast.makeText(App.getContext(), R.string.cashFake, Toast.LENGTH_SHORT).show();
        XMPPTransfer.writeToLogFile(getString(R.string.cashFake) + ": " + scanResult);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle button activities
        if (item.getItemId() == android.R.id.home)
        {
            // The up arrow in the action bar just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showCoin()
    {
        // userHandlesCash is set before CoinActivity opens; elsewhere in this class it is
        // described as keeping the lock away while the user handles a coin.
        App.wallet.userHandlesCash = true;
        Intent intent = new Intent(CashActivity.this, CoinActivity.class);
        intent.putExtra("coin", mCoin);
        CashActivity.this.startActivity(intent);
    }

    /**
     * Builds a message for a coin the server rejected, adding its source when the coin's key
     * yields a user ID, and shows it in a dialog that cannot be cancelled. Pressing OK removes the
     * coin from the wallet, saves, refreshes the list and clears selectionRunning, so this dialog
     * ends a selection that ran into an invalid coin.
     */
    public void handleInvalidCoin(byte[] invalidCoin)
    {
        String msg = getString(R.string.coinInvalid);
        byte[] cashUserIDByte = new byte[16];
        int zeroByteCount = 0;
        for (int i = 0; i < 16; i++)
        {
            // The key is the XOR of bytes 0..15 with bytes 128..143; when all 16 results are zero
            // no source can be named and only the base message is shown.
            cashUserIDByte[i] = (byte) (invalidCoin[i] ^ invalidCoin[i + 128]);
            if(cashUserIDByte[i] == 0) zeroByteCount++;
        }
        if(zeroByteCount < 16)
        {
            byte[] cashUserIDByteHalf = new byte[2 * cashUserIDByte.length + 1];
            SodiumAndroid sodiumAndroid = new SodiumAndroid();
            // The 33-byte buffer receives 32 hex characters and a NUL, which the String below
            // drops.
            sodiumAndroid.sodium_bin2hex(cashUserIDByteHalf, cashUserIDByteHalf.length, cashUserIDByte, cashUserIDByte.length);
            String cashUserID = new String(cashUserIDByteHalf, 0, cashUserIDByteHalf.length - 1);
            // Our own ID means we showed the coin ourselves, so the message says it was shown
            // before instead of blaming a contact.
            if(cashUserID.equals(App.XMPPGlobals.getMyXmppUserid()))
            {
                msg += " " + getString(R.string.coinShownBefore);
            }
            else
            {
                // search for the user in the contact list
                String showContact = XMPPTransfer.getStringFromContactDBbyUserid(cashUserID, 30);
                // Contact lookups use fields 30 and 3 of the contact database; when field 30 is
                // empty only field 3 is used, and with no match at all nothing is added to the
                // message.
                String senderContact = showContact != null && showContact.length() != 0 ? showContact + " (" + XMPPTransfer.getStringFromContactDBbyUserid(cashUserID, 3) + ")" : XMPPTransfer.getStringFromContactDBbyUserid(cashUserID, 3);
                if(senderContact != null)
                {
                    // The %USER% placeholder of the text is replaced by the contact found above.
                    msg += " " + getString(R.string.blameCoinSource).replace("%USER%", senderContact);
                }
            }

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(msg)
                .setCancelable(false)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            // Removes only the first wallet coin whose first COINSIZE bytes match the invalid one,
            // then saves and refreshes before releasing the selection lock.
            public void onClick(DialogInterface dialog, int id)
            {
                // remove the invalid coin and update the view
                for(int i = 0; i < App.wallet.cashCoins.size(); i++)
                {
                    byte[] dummy1 = App.wallet.cashCoins.get(i);
                    if(Arrays.equals(Arrays.copyOfRange(invalidCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                    {
                        App.wallet.cashCoins.remove(i);
                        break;
                    }
                }
                App.wallet.save();
                update();
                selectionRunning = false;
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        // The dialog style helper in App is applied after show().
        App.fixDlgStyle(dialog);
    }

    /**
     * Asks before verifying mCoin. buttonClicked lets the dismiss listener, which also runs after
     * a button press, tell a plain dismissal from a button press, so cancel and dismissal release
     * the selection lock once. OK with a pending wallet transaction only shows a message and
     * releases the lock; otherwise actionRunning is set and verifyCurrentCoin starts the server
     * request.
     */
    public void startVerify()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(CashActivity.this);
        final boolean[] buttonClicked = {false};
        builder.setTitle(R.string.coinUnverified)
                .setMessage(R.string.verifyCoin)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if(!buttonClicked[0]) selectionRunning = false;
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        buttonClicked[0] = true;
                        selectionRunning = false;
                    }

                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        buttonClicked[0] = true;
                        if(App.wallet.pending_type > 0)
                        {
                            Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
                            selectionRunning = false;
                            return;
                        }

                        actionRunning = true;
                        verifyCurrentCoin();
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
        App.fixDlgStyle(dialog);
    }
    /**
     * Sends the current coin to the server and, on success, replaces it with the new cash coin the
     * server returns. The request is a single type byte of 1 followed by the first COINSIZE bytes
     * of mCoin, wrapped by dataPlusWallet4Coinage; the wallet's 32-byte public key goes into the
     * query as 64 hex characters. The reply is a 24-byte nonce followed by a crypto_box ciphertext
     * from App.coinagePubkey to the wallet's private key, whose plaintext holds a 16-byte key and
     * then the new coin.
     */
    public void verifyCurrentCoin()
    {
        final byte[] tCoin = new byte[Wallet.COINSIZE + 1];
        tCoin[0] = (byte) 1; // verify cash coin request
        // mCoin is captured now, so a later tap that changes mCoin does not change which coin gets
        // replaced.
        final byte[] oldCash = mCoin;
        System.arraycopy(oldCash, 0, tCoin, 1, Wallet.COINSIZE);

        final SodiumAndroid sodiumAndroid = new SodiumAndroid();
        final byte[] hex = new byte[65];
        sodiumAndroid.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
        final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(tCoin);

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    App.HttpsResponse rp = Wallet.SendCoinageHttpsRequest("https://cash.example/coinage/vericash.php?wallet=" + new String(hex, 0, hex.length - 1), transferpackEnc);
                    if (rp.statusCode == 200)
                    {
                        // store new cash coin (24 bytes nonce, 16 bytes MAC)
                        if (rp.retData.length > 40)
                        {
                            // More than 40 bytes means at least one plaintext byte after the
                            // 24-byte nonce and the 16-byte MAC; e.g. a reply of 24 + 16 + 16 +
                            // COINSIZE bytes decrypts to 16 + COINSIZE bytes.
                            byte[] nonce = Arrays.copyOf(rp.retData, 24);
                            byte[] cipher = Arrays.copyOfRange(rp.retData, 24, rp.retData.length);
                            // crypto_box_open_easy returns 0 only when the MAC checks out; any
                            // other result falls through to clearing the flags below without a
                            // message.
                            byte[] retData = new byte[cipher.length - 16];
                            int res = sodiumAndroid.crypto_box_open_easy(retData, cipher, cipher.length, nonce, App.coinagePubkey, App.wallet.privKey);
                            if(res == 0)
                            {
                                // success
                                byte[] genCoinKey = Arrays.copyOfRange(retData, 0, 16);
                                byte[] genCoin = Arrays.copyOfRange(retData, 16, Wallet.COINSIZE + 16);
                                final String receipt = getString(R.string.cashVerified);
                                // A copy of the wallet's regular coins is passed to
                                // transactionStarted unchanged.
                                List<byte[]> coins = new ArrayList<>();
                                for (int i = 0; i < App.wallet.coins.size(); i++)
                                {
                                    coins.add(App.wallet.coins.get(i));

                                }
                                byte[] cashcoins[] = new byte[1][];
                                // The new cash coin is the server's coin followed by fields copied
                                // from inside it: bytes 16..23, 24..31, 0..15 and 32..47 land at
                                // offsets COINSIZE, COINSIZE+8, COINSIZE+16 and COINSIZE+32.
                                cashcoins[0] = new byte[Wallet.CASHCOINSIZE];
                                System.arraycopy(genCoin, 0, cashcoins[0], 0, Wallet.COINSIZE);
                                System.arraycopy(genCoin, 16, cashcoins[0], Wallet.COINSIZE, 8);
                                System.arraycopy(genCoin, 24, cashcoins[0], Wallet.COINSIZE + 8, 8);
                                System.arraycopy(genCoin, 0, cashcoins[0], Wallet.COINSIZE + 16, 16);
                                System.arraycopy(genCoin, 32, cashcoins[0], Wallet.COINSIZE + 32, 16);
                                List<byte[]> oldcashcoins = new ArrayList<>();
                                oldcashcoins.add(oldCash);

                                // Only when the transaction starts is the old coin removed and the
                                // wallet saved; then finishing is tried at once.
                                if(App.wallet.transactionStarted(7, genCoinKey, null, coins, Arrays.asList(cashcoins), oldcashcoins, null, receipt, mCurrency))
                                {
                                    // get rid of the old coin
                                    for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                    {
                                        byte[] dummy1 = App.wallet.cashCoins.get(i);
                                        if (Arrays.equals(Arrays.copyOfRange(oldCash, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                        {
                                            App.wallet.cashCoins.remove(i);
                                            break;
                                        }
                                    }
                                    App.wallet.save();

                                    // If tryFinishingTransaction returns false, no message is
                                    // shown and both flags are cleared further down.
                                    if (App.wallet.tryFinishingTransaction(false))
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(App.getContext(), receipt, Toast.LENGTH_SHORT).show();
                                                update();
                                                actionRunning = false;
                                                selectionRunning = false;
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                        else if (rp.retData.length > 0)
                        {
                            // The server answers with the exact text "Cheater6" for a coin it
                            // rejects. The coin then gets state 1, which onItemClick and the row
                            // icons treat as invalid.
                            if (new String(rp.retData, StandardCharsets.UTF_8).equals("Cheater6"))
                            {
                                // the server reports the coin as invalid: mark it and tell the user
                                for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                {
                                    byte[] dummy1 = App.wallet.cashCoins.get(i);
                                    if (Arrays.equals(Arrays.copyOfRange(oldCash, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                    {
                                        App.wallet.setCoinState(i, 1);
                                        break;
                                    }
                                }
                                update();

                                // show caution text and wait for user acknowledgement
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // handleInvalidCoin reads mCoin, not oldCash, and its OK
                                        // button clears selectionRunning, which is why only
                                        // actionRunning is cleared here.
                                        handleInvalidCoin(mCoin);
                                    }
                                });

                                //   end action
                                actionRunning = false;
                                return;
                            }
                        }
                    }

                    //  end action
                    actionRunning = false;
                    selectionRunning = false;
                } catch (Exception e) {
                    // Any exception in the request or the handling, such as a network failure,
                    // clears both flags and shows transactionNotPossible on the UI thread.
                    actionRunning = false;
                    selectionRunning = false;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(App.getContext(), R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adapter over the activity's mCurrencyCoins. The base ArrayAdapter holds no strings; getCount
     * reports the coin list size and bindView reads each coin's fields through Wallet, with
     * selection state from mSelected.
     */
    public class CoinAdapter extends ArrayAdapter<String>
    {
        public CoinAdapter(Context context, int layout)
        {
            super(context, layout);
        }

        @Override
        public int getCount()
        {
            return mCurrencyCoins.size();
        }

        // Basic Adapter
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused as they are; new ones are inflated from coinrow without
            // being attached to the parent, as the list does that itself.
            View row = convertView;

            if (row == null)
            {
                row = getLayoutInflater().inflate(R.layout.coinrow, parent, false);
            }

            bindView(position, row);

            return row;
        }

        public final void bindView(final int position, View row)
        {
            TextView label = row.findViewById(R.id.coinNumber);
            TextView label2 = row.findViewById(R.id.dateView);
            ImageView image = row.findViewById(R.id.coinView);
            TextView label3 = row.findViewById(R.id.amountView);
            TextView label4 = row.findViewById(R.id.dollarView);

            // A position past the list leaves the row's earlier contents unchanged.
            if (position < mCurrencyCoins.size())
            {
                byte[] coin = mCurrencyCoins.get(position);
                // The label shows the first 20 characters of the coin in URL-safe Base64, the same
                // form used in coin links.
                String dummy = Base64.encodeToString(coin, Base64.NO_WRAP).replace('/', '_').replace('+', '-').replace("=", "");
                label.setText(dummy.substring(0,20) + "...");

                long myAmount = Wallet.getCoinValue(coin);
                long coinTime = Wallet.getCoinTime(coin);
                long coinShowTillTimestamp = Wallet.getCoinShowTime(coin);
                int coinShowCount = (int)Wallet.getCoinShowCount(coin);
                int coinState = (int)Wallet.getCoinState(coin);

                // Icons for coins from others are chosen in this order: state 1 first, then a show
                // count of 0 or less, then a show time of 0, otherwise the shown icon.
                if (Wallet.getCoinFromOther(coin))
                {
                    if(coinState == 1)
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_invalid : R.drawable.voucher_invalid);
                    }
                    else if(coinShowCount <= 0)
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_ovs : R.drawable.voucher_ovs);
                    }
                    else if(coinShowTillTimestamp == 0)
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_ov : R.drawable.voucher_ov);
                    }
                    else
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_o : R.drawable.voucher_o);
                    }
                }
                else
                {
                    // Own coins: a show time within the last 24 hours gets the x icon; e.g. shown
                    // at 1000, server times 1000 through 87400 count. An older show time, or one
                    // later than now, gets the o icon, and an unshown coin the v icon.
                    long nosTS = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                    long timeDiff;
                    if (coinShowTillTimestamp != 0 && (timeDiff = nosTS - coinShowTillTimestamp) >= 0 && timeDiff <= 24*60*60)
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_x : R.drawable.voucher_x);
                    }
                    else if(coinShowTillTimestamp != 0)
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_o : R.drawable.voucher_o);
                    }
                    else
                    {
                        image.setImageResource(mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v);
                    }
                }

                CheckBox selected = row.findViewById(R.id.selected);
                // A new listener is attached on every bind, so a recycled checkbox writes to the
                // row's current position. It is attached before setChecked below, so a change of
                // the box's state during binding also runs it.
                selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        byte[] dummy1 = mCurrencyCoins.get(position);
                        // own coins shown within the last 24 hours cannot be selected
                        if(isChecked)
                        {
                            long coinShowTillTimestamp = Wallet.getCoinShowTime(dummy1);
                            long nosTS = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;

                            ListView cashList = findViewById(R.id.list);
                            // Ticking follows three rules: an own coin shown less than 24 hours
                            // ago is refused; any other shown coin clears every other flag so it
                            // stands alone; an unshown coin clears the flags of selected shown
                            // coins. Example: with two unshown coins ticked, ticking an own coin
                            // shown two days ago unticks both.
                            if(coinShowTillTimestamp > 0 && !(nosTS >= coinShowTillTimestamp + 24*60*60 || Wallet.getCoinFromOther(dummy1)))
                            {
                                Toast.makeText(App.getContext(), R.string.coinBlockWarning, Toast.LENGTH_SHORT).show();
                                // leave everything untouched
                                isChecked = false;
                            }
                            else if (coinShowTillTimestamp > 0)
                            {
                                // untick all other checkboxes: a shown coin can only be selected alone
                                for (int i = 0; i < mSelected.size(); i++)
                                {
                                    if(i != position)
                                    {
                                        mSelected.set(i, false);
                                    }
                                }
                            }
                            else
                            {
                                // untick all selected coins that have been shown
                                for (int i = 0; i < mSelected.size(); i++)
                                {
                                    if(mSelected.get(i))
                                    {
                                        coinShowTillTimestamp = Wallet.getCoinShowTime(mCurrencyCoins.get(i));
                                        if(coinShowTillTimestamp > 0)
                                        {
                                            mSelected.set(i, false);
                                        }
                                    }
                                }
                            }
                            // invalidateViews redraws every row, so boxes cleared in mSelected
                            // also appear unticked.
                            cashList.invalidateViews();
                        }
                        // The flag for this row is written last, so a refused tick stores false.
                        mSelected.set(position, isChecked);
                    }
                });

                selected.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
                // Pads mSelected before it is read by position, since coins can be added after the
                // last padding.
                for (int i = mSelected.size(); i < mCurrencyCoins.size(); i++)
                    mSelected.add(false);
                selected.setChecked(mSelected.get(position));

                // show date and time
                Format formatter = DateFormat.getDateFormat(CashActivity.this);
                // coinTime is in seconds; multiplying by 1000 gives the milliseconds the date
                // formats expect.
                String s = formatter.format(coinTime * 1000) + " ";

                formatter = DateFormat.getTimeFormat(CashActivity.this);
                s += formatter.format(coinTime * 1000);
                label2.setText(s);

                // The coin value uses the same format and factor as the header; for currency 0 the
                // dollar line multiplies it by App.btcRate.
                label3.setText(String.format(mainFormat, mainFactor * myAmount));
                label4.setVisibility(mCurrency == 0 ?  View.VISIBLE : View.GONE);
                if(mCurrency == 0) label4.setText(String.format("%.2f $", mainFactor * myAmount * App.btcRate));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In select mode a tap only flips the row's checkbox, which runs its change listener and
        // the selection rules there.
        if(mSelectMode)
        {
            CheckBox box = view.findViewById(R.id.selected);
            box.setChecked(!box.isChecked());
            return;
        }

        // multithread protection principle needed to avoid crash problems:
        // use actionRunning to prohibit access to other cash and wallet buttons while actions are
        // running that could interfere with the GUI or other actions.

        if (actionRunning || selectionRunning) // avoid restart actions while one is running
            return;

        // Taken before any menu opens; each menu or dialog below releases it when closed, and the
        // paths that only call showCoin release it right away.
        selectionRunning = true;

        // show a menu with "show coin" or "Verify coin"
        mCoin = mCurrencyCoins.get(position);
        long coinShowTillTimestamp = Wallet.getCoinShowTime(mCoin);
        // get out if coin is invalid
        if(Wallet.getCoinState(mCoin) == 1)
        {
            // A coin marked invalid with state 1 goes straight to the invalid-coin dialog, whose
            // OK button releases the selection lock.
            handleInvalidCoin(mCoin);
            return;
        }

        // User main selection menu for coin actions depending if coin is fully verified or not

        if (coinShowTillTimestamp == 0)
        {
            // Unshown coin: the menu offers showing it or sending it. The ids 3454001 and 3454002
            // only need to match the cases of the switch below.
            App.wallet.userHandlesCash = true;
            final boolean[] buttonClicked = {false};
            IconContextMenu menu = new IconContextMenu(this);
            menu.addItem(getString(R.string.show), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454001);
            // sending a non-verified coin is allowed
            menu.addItem(getString(R.string.sendPayment), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454002);
            menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
            {
                public void onClick(int menuId)
                {
                    buttonClicked[0] = true;
                    switch (menuId)
                    {
                        case 3454001:
                            {
                                // show the coin

                                // build the dialog box
                                AlertDialog.Builder builder = new AlertDialog.Builder(CashActivity.this);
                                // This flag shadows the menu's own. The menu's flag is already
                                // true at this point, so closing the menu does not release the
                                // lock while this dialog is still open; this dialog's buttons and
                                // dismiss listener do that.
                                final boolean[] buttonClicked = {false};
                                builder.setTitle(R.string.showCoin);
                                builder.setMessage(R.string.showCoinWarning);
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        buttonClicked[0] = true;
                                        // Cancel also clears userHandlesCash, which was set when
                                        // the menu opened.
                                        App.wallet.userHandlesCash = false;
                                        selectionRunning = false;
                                    }
                                });
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // The wallet's copy of the coin, matched by its first
                                        // COINSIZE bytes, gets its show time stamped and the
                                        // wallet is saved before CoinActivity opens.
                                        buttonClicked[0] = true;
                                        // set the coin's show time, then display it

                                        for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                        {
                                            byte[] dummy1 = App.wallet.cashCoins.get(i);
                                            if (Arrays.equals(Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                            {
                                                App.wallet.setCoinShowTime(i);
                                                break;
                                            }
                                        }
                                        App.wallet.save();
                                        showCoin();
                                        selectionRunning = false;
                                    }
                                });

                                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface dialog)
                                    {
                                        if(!buttonClicked[0]) selectionRunning = false;
                                    }
                                });

                                Dialog dialog = builder.create();
                                dialog.show();
                                App.fixDlgStyle(dialog);
                            }

                            break;
                        case 3454002:
                        {
                            // Opens the contact picker; the chosen contact arrives in
                            // onActivityResult under 438798, where the coin is sent. The lock is
                            // released now, while userHandlesCash stays set until that result
                            // arrives.
                            Intent intent = new Intent(CashActivity.this, ContactPickerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("allow_groups", false);
                            startActivityForResult(intent, 438798);
                            selectionRunning = false;
                        }
                        break;
                    }
                }

                @Override
                public void onDismiss()
                {
                    // Closing the menu without choosing an entry releases the selection lock.
                    if(!buttonClicked[0]) selectionRunning = false;
                }
            });
            Dialog dialog = menu.createMenu("", 0);
            dialog.show();
            App.fixDlgStyle(dialog);
        }
        else
        {
            // coins from others can only be verified; own shown coins can be shown,
            // and verified as well once 24 hours have passed since showing them
            boolean canShow, canVerify;
            // Examples: a coin from others can only be verified; an own coin shown at 1000 can
            // only be shown again until server time passes 87400, after which both options are
            // offered.
            if (Wallet.getCoinFromOther(mCoin))
            {
                canVerify = true;
                canShow = false;
            }
            else
            {
                long nosTS = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
                canShow = true;
                canVerify = coinShowTillTimestamp > 0 && nosTS > coinShowTillTimestamp + 24*60*60;
            }

            if (canShow && canVerify)
            {
                // serve "show" or "verify" menu
                final boolean[] buttonClicked = {false};
                IconContextMenu menu = new IconContextMenu(this);
                menu.addItem(getString(R.string.show), mCurrency == 0 ? R.drawable.coin_o : R.drawable.voucher_o, 3454001);
                menu.addItem(getString(R.string.verifyCoin), mCurrency == 0 ? R.drawable.coin_v : R.drawable.voucher_v, 3454003);
                menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
                {
                    public void onClick(int menuId)
                    {
                        buttonClicked[0] = true;
                        switch (menuId)
                        {
                            case 3454001:
                                // show the coin
                                showCoin();
                                selectionRunning = false;
                                break;
                            case 3454003:
                                // Verifying keeps the lock; startVerify's dialog or the
                                // verification itself releases it.
                                startVerify();
                                break;
                        }
                    }

                    @Override
                    public void onDismiss()
                    {
                        if(!buttonClicked[0]) selectionRunning = false;
                    }
                });
                Dialog dialog = menu.createMenu("", 0);
                dialog.show();
                App.fixDlgStyle(dialog);
            }
            else if (canVerify)
            {
                // verify it without additional selection menu. there is no other option than verify in this case
                startVerify();
            }
            else
            {
                // show it without additional selection menu. there is no other option than show in this case
                showCoin();
                // showCoin opens another screen at once, so the lock is released straight away.
                selectionRunning = false;
            }
        }
    }

    // function for QR code reading (activity result is handled in onActivityResult below)
    public void onScanQR(View view)
    {
        // Called by the scan button with its view and by code with null; null selects the
        // confirmation prompt. The prompt ends with [N] when a near-field peer is connected and
        // [n] when the helper exists without one. The method ends by clearing actionRunning, which
        // the delayed rescan had set.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setOrientationLocked(true);
        String prompt = getString(view == null ? R.string.scanDeleteConfirm : R.string.scanCash);
        if(App.nearField != null) prompt += (App.nearField.connectedPeers.size() > 0 ? " [N]" : " [n]"); // indicator for connected NearField peers
        intentIntegrator.setPrompt(prompt);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.initiateScan();
        actionRunning = false;
    }

    public void onGetCoins(View view)
    {
        // Opens the buying screen for the current currency unless an action runs; its result under
        // 12345 needs no handling, as onResume refreshes the list.
        if(actionRunning)
            return;

        Intent intent = new Intent(this, GetCashActivity.class);
        intent.putExtra("currency", mCurrency);
        startActivityForResult(intent, 12345);
    }

    public void onDepositCoins(View view)
    {
        // A pending wallet transaction blocks deposits before anything else is checked.
        if(App.wallet.pending_type > 0)
        {
            Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        for (int i = mSelected.size(); i < mCurrencyCoins.size(); i++)
            mSelected.add(false);

        if (actionRunning)
            return;

        // Collects the flagged coins into mCoins in list order; the count decides the pack size
        // and whether an invalid-coin reply can be traced to one coin.
        mCoins = new ArrayList<>();
        int coins = 0;
        for (int i = 0; i < mSelected.size(); i++)
        {
            if (mSelected.get(i))
            {
                coins++;
                mCoins.add(mCurrencyCoins.get(i));
            }
        }
        if (coins == 0)
        {
            Toast.makeText(this, R.string.selectCoinsFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        // Pack layout: one count byte, then the first COINSIZE bytes of each coin; three coins
        // give 3 × COINSIZE + 1 bytes. The byte cast keeps only the low eight bits of the count.
        final byte[] transferpack = new byte[Wallet.COINSIZE * coins + 1];
        transferpack[0] = (byte)coins;
        long value = 0;
        for (int i = 0; i < mCoins.size(); i++)
        {
            // The summed raw value is used only for the confirmation text.
            value += Wallet.getCoinValue(mCoins.get(i));
            System.arraycopy(mCoins.get(i), 0, transferpack, i * Wallet.COINSIZE + 1, Wallet.COINSIZE);
        }

        // Checked again after the pack is built. The only shared state changed above is the
        // mSelected padding and mCoins.
        if (actionRunning)
            return;

        // The lock is taken here and released by Cancel or at the end of the worker.
        actionRunning = true;

        final int finalCashCount = coins;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.depositCoins);
        builder.setIcon(R.mipmap.ic_launcher);
        String appName = getString(R.string.receiver);
        String contactName = getString(R.string.you);
        // The message names the receiver as "you" and shows the total; e.g. 300000000000 raw units
        // at a rate of 60000 read "0.30000000 ₿ (~18000.00 $)".
        String note = appName + ": " + contactName + "\n" + String.format(mainFormat, mainFactor * value);
        if(mCurrency == 0) note += String.format(" (~%.2f $)", mainFactor * value * App.btcRate);

        builder.setMessage(note);
        // Not cancelable, so only the two buttons close the dialog and each of them takes care of
        // actionRunning.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                actionRunning = false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // As in verifyCurrentCoin, the wallet's public key goes into the query as 64 hex
                // characters and the pack is wrapped by dataPlusWallet4Coinage; here the currency
                // is added to the query as well.
                final SodiumAndroid sodiumAndroid = new SodiumAndroid();
                final byte[] hex = new byte[65];
                sodiumAndroid.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
                final byte[] transferpackEnc = App.wallet.dataPlusWallet4Coinage(transferpack);

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            App.HttpsResponse rp = Wallet.SendCoinageHttpsRequest("https://cash.example/coinage/depocash.php?wallet=" + new String(hex, 0, hex.length - 1) + "&currency=" + mCurrency, transferpackEnc);

                            if (rp.statusCode == 200)
                            {
                                // store new coin (24 bytes nonce, 16 bytes MAC)
                                if (rp.retData.length > 40)
                                {
                                    // Same reply format as verification: a 24-byte nonce, then a
                                    // box ciphertext whose 16-byte MAC is removed, decrypting to a
                                    // 16-byte key followed by the new regular coin.
                                    byte[] nonce = Arrays.copyOf(rp.retData, 24);
                                    byte[] cipher = Arrays.copyOfRange(rp.retData, 24, rp.retData.length);
                                    byte[] retData = new byte[cipher.length - 16];
                                    int res = sodiumAndroid.crypto_box_open_easy(retData, cipher, cipher.length, nonce, App.coinagePubkey, App.wallet.privKey);
                                    if(res == 0)
                                    {
                                        // success
                                        byte[] genCoinKey = Arrays.copyOfRange(retData, 0, 16);
                                        byte[] genCoin = Arrays.copyOfRange(retData, 16, Wallet.COINSIZE + 16);
                                        final String receipt = getString(R.string.cashDeposited);
                                        List<byte[]> coins = mCoins;

                                        // remove coins from cash coin section of wallet
                                        for (int i = 0; i < mCoins.size(); i++)
                                        {
                                            // The deposited coins leave the cash list before the
                                            // transaction starts; each removes only the first
                                            // wallet entry matching its first COINSIZE bytes.
                                            byte[] coin = mCoins.get(i);
                                            for (int j = 0; j < App.wallet.cashCoins.size(); j++)
                                            {
                                                byte[] dummy1 = App.wallet.cashCoins.get(j);
                                                if (Arrays.equals(Arrays.copyOfRange(coin, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                                {
                                                    App.wallet.cashCoins.remove(j);
                                                    break;
                                                }
                                            }
                                        }
                                        // Cleared on the UI thread, where the buttons are restored
                                        // below.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The flags are cleared on the UI thread, while
                                                // mSelectMode is set to false on the worker; the
                                                // button visibility below is updated for that mode.
                                                mSelected.clear();
                                            }
                                        });
                                        mSelectMode = false;

                                        // The coin list handed on is the wallet's current regular
                                        // coins plus the coin returned by the server.
                                        List<byte[]> oldcoins = new ArrayList<>();
                                        for (int i = 0; i < App.wallet.coins.size(); i++)
                                        {
                                            oldcoins.add(App.wallet.coins.get(i));

                                        }
                                        oldcoins.add(genCoin);

                                        // transaction section of the wallet will be filled by that method
                                        if (App.wallet.transactionStarted(6, genCoinKey, genCoin, oldcoins, null, coins, null, receipt, mCurrency))
                                        {
                                            // The wallet is saved only once the transaction has
                                            // started, and the cash coin removals above reach
                                            // storage with it.
                                            App.wallet.save();
                                            if (App.wallet.tryFinishingTransaction(false))
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        ((Button) findViewById(R.id.scanButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                                                        ((Button) findViewById(R.id.buyButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                                                        ((Button) findViewById(R.id.depositButton)).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
                                                        // Buttons are restored for the normal mode before
                                                        // the list is refreshed and the lock released.
                                                        Toast.makeText(App.getContext(), R.string.cashDeposited, Toast.LENGTH_SHORT).show();
                                                        update();
                                                        actionRunning = false;
                                                    }
                                                });
                                                return;
                                            }
                                        }

                                        // A transaction that does not start or does not finish
                                        // releases the lock and shows transactionFailed.
                                        actionRunning = false;

                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                ((Button) findViewById(R.id.scanButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                                                ((Button) findViewById(R.id.buyButton)).setVisibility(mSelectMode ? View.GONE : View.VISIBLE);
                                                ((Button) findViewById(R.id.depositButton)).setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
                                                Toast.makeText(App.getContext(), R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                                            }

                                        });
                                    }
                                }
                                else if (rp.retData.length > 0)
                                {
                                    // Show invalid coins
                                    if (new String(rp.retData, StandardCharsets.UTF_8).equals("Cheater6"))
                                    {
                                        // the server reports a coin as invalid: mark it and tell the user

                                        if(finalCashCount == 1)
                                        {
                                            // in the case of multiple selected coins, it is impossible to tell which coin is invalid
                                            // so abandon further considerations here.

                                            // find the mSelected coin which is the faulty one
                                            byte[] dummy1 = null;
                                            // With exactly one coin deposited, the last flagged
                                            // index in mSelected gives that coin, which is marked
                                            // with state 1 in the wallet and shown in the
                                            // invalid-coin dialog. With several coins the reply
                                            // falls through to the general failure message.
                                            for (int i = mSelected.size() - 1; i >= 0; i--)
                                            {
                                                if (mSelected.get(i))
                                                {
                                                    dummy1 = mCurrencyCoins.get(i);
                                                    break;
                                                }
                                            }
                                            if(dummy1 == null) return;
                                            final byte[] finalDummy = dummy1;
                                            for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                            {
                                                byte[] dummy2 = App.wallet.cashCoins.get(i);
                                                if (Arrays.equals(Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy2, 0, Wallet.COINSIZE)))
                                                {
                                                    App.wallet.setCoinState(i, 1);
                                                    break;
                                                }
                                            }
                                            update();

                                            // show caution text and wait for user acknowledgement
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    handleInvalidCoin(finalDummy);
                                                }
                                            });
                                            //   end action
                                            actionRunning = false;
                                            return;
                                        }
                                    }

                                }
                            }
                            // Every other outcome that did not return above, including a failed
                            // decryption or a non-200 status, ends here with
                            // transactionNotPossible.
                            actionRunning = false;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(App.getContext(), R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            actionRunning = false;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(App.getContext(), R.string.transactionNotPossible, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        App.fixDlgStyle(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Request code 1 counts as granted only when at least one result came back and
                // each was granted; an empty result counts as refused. A grant restarts an
                // existing near-field helper, a refusal drops it.
                boolean allPermissionsGranted = false;
                for (int i = 0; i < grantResults.length; i++)
                {
                    allPermissionsGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if(!allPermissionsGranted) break;
                }

                // Handle the case where all permissions were granted
                if (App.nearField != null && allPermissionsGranted)
                {
                    App.nearField.startStuff(this, true);
                } else {
                    App.nearField = null;
                }
                return;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case IntentIntegrator.REQUEST_CODE:
                {
                    // Only scanned https links containing /coin/ are handled; other contents and
                    // cancelled scans are ignored.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null && scanResult.getContents() != null)
                    {
                        String sc = scanResult.getContents();
                        if (sc.startsWith("https://"))
                        {
                            // functions for cash coins coming direct from QR code scanner
                            if (sc.contains("/coin/"))
                            {
                                handleScannedQRCode(sc);
                            }
                        }
                    }
                }
                break;
            case 718:

                // restart nearfield service if bluetooth is enabled
                BluetoothAdapter hasBluetooth = ((BluetoothManager)App.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                // The helper restarts only if a Bluetooth adapter exists, is enabled and a helper
                // is present; otherwise it is dropped.
                if(hasBluetooth != null && hasBluetooth.isEnabled() && App.nearField != null)
                {
                    App.nearField.startStuff(this, true);
                } else {
                    App.nearField = null;
                }
                break;
            case 719:

                // restart nearfield service if location is enabled
                LocationManager lm = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);

                // Either the GPS or the network provider being enabled is enough; an exception
                // from either check leaves that provider counted as disabled.
                boolean gps_enabled = false;
                boolean network_enabled = false;

                try
                {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
                catch (Exception ignored)
                {
                }

                try
                {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                catch (Exception ignored)
                {
                }

                if (gps_enabled || network_enabled)
                {
                    if (App.nearField != null) App.nearField.startStuff(this, true);
                    else App.nearField = null;
                }
                else
                {
                    App.nearField = null;
                }
                break;
            case 438798:
            {
                // Contact picker result for sending mCoin; a cancelled pick only clears
                // userHandlesCash.
                if(resultCode == RESULT_CANCELED)
                {
                    App.wallet.userHandlesCash = false;
                    return;
                }
                if(resultCode == RESULT_OK)
                {
                    String[] s = data.getStringArrayExtra("contact_data");
                    // Only a first entry of exactly 32 characters is used, the length of a hex
                    // user ID, and it also needs a non-empty contact name in field 6 of the
                    // contact database.
                    if(s.length > 0 && s[0] != null && s[0].length() == 32)
                    {
                        // get user name from user ID
                        String contactName = XMPPTransfer.getStringFromContactDBbyUserid(s[0], 6);
                        if(contactName != null && contactName.length() != 0)
                        {
                            // the receiver must not be ourselves or another user registered on this device
                            String otherRegWallets = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("other_registered_users_with_same_os_id", "");
                            // The registered-users preference is one string checked with contains,
                            // so the ID appearing anywhere in it is refused, just like our own ID.
                            if (s[0].equals(App.XMPPGlobals.getMyXmppUserid()) || otherRegWallets.contains(s[0]))
                            {
                                Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.DAY_OF_YEAR, 7);
                                // Send time and a seven-day expiry are shifted by the server
                                // offset in seconds times 1000, as in the scan confirmation note.
                                long sendDateTimestamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                                long sendexpireTimestamp = calendar.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                                DataAdapter.BotherMeNoteInfo augInfo = new DataAdapter.BotherMeNoteInfo(65536, sendDateTimestamp, sendexpireTimestamp, -1);

                                // mark the coin as shown if it has not been shown yet
                                if (Wallet.getCoinShowTime(mCoin) == 0)
                                {
                                    for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                    {
                                        byte[] dummy1 = App.wallet.cashCoins.get(i);
                                        if (Arrays.equals(Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                        {
                                            App.wallet.setCoinShowTime(i);
                                            break;
                                        }
                                    }
                                }
                                // 16 leading zero bytes followed by the cash coin
                                byte[] tempCoin = new byte[16 + Wallet.CASHCOINSIZE];
                                System.arraycopy(mCoin, 0, tempCoin, 16, Wallet.CASHCOINSIZE);

                                // The note text is the Base64 of the zero prefix and the full
                                // coin, followed by the suffix ";d=a Cash Coin".
                                augInfo.setText(Base64.encodeToString(tempCoin, Base64.NO_WRAP).trim() + ";d=a Cash Coin");
                                augInfo.setMsgTo(s[0]);
                                augInfo.setMsgGroup(s[0]);
                                augInfo.setBugMeMode(2);
                                augInfo.setSelfieCheck(false);
                                // The note is stored in the local database with send state 4
                                // before it is sent via XMPP.
                                augInfo.setSendState(4);

                                // store the note in the database
                                DataAdapter da = new DataAdapter();
                                da.open(false);
                                da.createBotherMeNote(augInfo);
                                da.close();

                                // send info via XMPP
                                XMPPTransfer xt = new XMPPTransfer(true);
                                // SendGroupNote goes to the chosen user ID; the coin is then
                                // removed from the wallet and saved without waiting for any answer
                                // from the receiver.
                                xt.SendGroupNote(augInfo, s[0], null);

                                // remove the sent coin from the wallet
                                for (int i = 0; i < App.wallet.cashCoins.size(); i++)
                                {
                                    byte[] dummy1 = App.wallet.cashCoins.get(i);
                                    if (Arrays.equals(Arrays.copyOfRange(mCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(dummy1, 0, Wallet.COINSIZE)))
                                    {
                                        App.wallet.cashCoins.remove(i);
                                        break;
                                    }
                                }
                                App.wallet.save();
                                Toast.makeText(App.getContext(), R.string.cashCoinSent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                // Reached for every non-cancelled result, whether or not a coin was sent, ending
                // the handling that set userHandlesCash.
                App.wallet.userHandlesCash = false;
                break;
            }
            // Result of the buying screen; nothing to do here, since onResume refreshes the list.
            case 12345:
                break;
        }
    }
}
