/*
 * Shows the wallet's bitcoin balance and bitcoin transaction history, and follows confirmations of
 * outgoing transactions. onCreate loads the monitored entries from the "txids2Monitor" preference
 * into txidsOut. onResume starts a background thread that looks each entry up on blockchain.info,
 * then polls the latest blocks to count confirmations and drops entries that have enough. The list
 * adapter reads txidsOut and lastBlock to label its rows, and onPause stops the thread.
 * onRequestBitcoins fetches an encrypted receive address from a wallet service in the background
 * and opens the request screen with it.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BitcoinActivity extends AppCompatActivity {
    /**
     * Keeps onRequestBitcoins from starting a second request while one is in flight; it is set on
     * the UI thread and cleared on the worker thread.
     */
    public boolean actionRunning;
    /**
     * Monitored transactions as "txid#amount#genesis block", or with a block index and a fifth
     * saved field appended. The monitor thread assigns new lists here instead of changing a list
     * in place, so the adapter iterates either the old list or the new one.
     */
    public ArrayList<String> txidsOut = new ArrayList<>();
    /**
     * Loop flag for the monitor thread; onResume sets it and onPause clears it.
     */
    public boolean keepEntertaining = false;
    /**
     * Index of the newest block from the last block check; while it is 0 the adapter shows 0
     * confirmations.
     */
    public long lastBlock;
    /**
     * The monitor thread that owns the loop. It is volatile so a running thread sees onPause
     * nulling it, or a successor replacing it, and then quits.
     */
    private volatile Thread entertainThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bitcoin);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter is built with no items; getCount and bindView read
        // App.wallet.btcTransactions directly.
        BtcTransactionAdapter myAdapter = new BtcTransactionAdapter(this, R.layout.transaction);

        ListView lv = findViewById(R.id.list);
        lv.setAdapter(myAdapter);

        ImageView imageView = findViewById(R.id.profilePicture);
        // A file name relative to the app's files directory; null or empty falls back to the
        // default drawable.
        String profileImageFile = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if (profileImageFile != null && profileImageFile.length() > 0) {
            String profileImageFilePath = App.getContext().getFilesDir().getPath() + File.separator + profileImageFile;
            imageView.setImageURI(Uri.fromFile(new File(profileImageFilePath)));
        } else {
            imageView.setImageResource(R.drawable.user_profile);
        }
        imageView.setClipToOutline(true);

        Intent intent = getIntent();
        // When opened with requestBtc set, the address request starts at once with a null view, as
        // if the button had been tapped.
        if (intent.getBooleanExtra("requestBtc", false)) {
            onRequestBitcoins(null);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String txids2Monitor = sharedPref.getString("txids2Monitor", "");
        String[] mapedtxids2Monitor = {};
        if (txids2Monitor.length() > 0) {
            mapedtxids2Monitor = txids2Monitor.split(";");
        }

        // txid#amount#genesis block#
        // reset local copy of txids2Monitor
        txidsOut = new ArrayList<String>();
        for (String txid2Add : mapedtxids2Monitor) {
            String[] savTxid = txid2Add.split("#");
            // Keeps only three-field entries (not yet in a block) or five-field ones (block
            // known). For example "ab#1000#800000" is kept and "ab#1000" is dropped, which lets
            // the monitor read savTxid[2] without a length check.
            if (savTxid.length == 3 || savTxid.length == 5) {
                txidsOut.add(txid2Add);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and up, pads the top layout by the system bar insets so content is not drawn under
     * the status and navigation bars; the insets are returned unconsumed, and nothing changes
     * below API 30.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= 30) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                        Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                        return windowInsets;
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance is refreshed every time the screen comes back.
        updateWallet();

        ListView lv = findViewById(R.id.list);
        BtcTransactionAdapter arrayAdapter = (BtcTransactionAdapter) lv.getAdapter();
        // Setting the same adapter again makes the list drop and rebind its rows, so wallet
        // changes show up.
        lv.setAdapter(arrayAdapter);

        // The monitor runs only when there are entries; each onResume starts a new one after
        // onPause has ended the previous one.
        if (txidsOut.size() > 0) {
            keepEntertaining = true;
            entertainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ends up as the lowest positive block index among the monitored transactions.
                    // If none is confirmed or every fetch fails, it stays 0; the loop below then
                    // fetches no block info and hands over to a new pass that fetches again.
                    long local_lastBlock = 0;
                    // Updates go to a copy indexed like txidsOut, so a failed lookup leaves that
                    // entry as it was and the list is swapped once after the loop.
                    ArrayList<String> checkedtxidsOut = new ArrayList<>(txidsOut);
                    for (int i = 0; i < txidsOut.size(); i++) {
                        String txid2Add = txidsOut.get(i);
                        String txid = "";
                        long amount = 0;
                        String savedamount = "";
                        String[] savTxid = txid2Add.split("#");
                        if (savTxid.length > 0) {
                            txid = savTxid[0];
                        }
                        if (savTxid.length > 1) {
                            amount = Long.parseLong(savTxid[1]);
                        }
                        if (savTxid.length == 3 || savTxid.length == 5) {
                            savedamount = savTxid[savTxid.length - 1];
                        }

                        try {
                            // Raw transaction lookup on the public blockchain.info API, one
                            // request per txid.
                            String urlStr = "https://blockchain.info/rawtx/" + txid;
                            URL url = new URL(urlStr);
                            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                            conn.setAllowUserInteraction(false);
                            conn.setInstanceFollowRedirects(true);
                            conn.setUseCaches(false);
                            conn.setConnectTimeout(7000);
                            conn.setReadTimeout(7000);
                            conn.setRequestMethod("GET");
                            conn.connect();
                            // A status below 400 counts as success; otherwise this entry keeps its
                            // loaded form.
                            if (conn.getResponseCode() < 400) {
                                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = rd.readLine()) != null) {
                                    sb.append(line);
                                }
                                rd.close();
                                JSONObject jsob = new JSONObject(sb.toString());
                                // A null block index (transaction not yet in a block) reads as the
                                // text "null", so balanceResult stays 0 and the entry is not
                                // rewritten.
                                String btime = jsob.getString("block_index");
                                long balanceResult = 0;
                                if (btime != null && !btime.equals("null")) {
                                    balanceResult = Integer.parseInt(btime);
                                }
                                if (balanceResult > 0) {
                                    // Keeps the lowest block index; for example 800010 and 800004
                                    // give 800004. The loop below only needs it to be nonzero.
                                    if (local_lastBlock == 0 || local_lastBlock > balanceResult) {
                                        local_lastBlock = balanceResult;
                                    }
                                    // Rewrites the entry in five-field form with its block index;
                                    // a three-field entry gets the text null as its fifth field.
                                    checkedtxidsOut.set(i, txid + "#" + amount + "#" + savTxid[2] + "#" + balanceResult + "#" + (savTxid.length == 5 ? savTxid[4] : null));
                                }
                                boolean doubleSpend = jsob.getBoolean("double_spend");
                                long timestamp = Long.parseLong(jsob.getString("time"));
                            } else {
                                // http error, e.g. Service Unavailable
                                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                                rd.close();
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            // A network, JSON or number failure skips only this entry for this
                            // pass.
                            e.printStackTrace();
                        }
                    }
                    txidsOut = checkedtxidsOut;
                    long last_block_check_time = 0;
                    long last_block_check_count = 0;
                    // Starting estimate of seconds per block, replaced after each successful block
                    // fetch.
                    long block_check_interval = 10 * 60;
                    // The loop ends when no entries remain, when onPause clears the flag, or when
                    // this thread is no longer entertainThread.
                    while (txidsOut.size() > 0 && keepEntertaining == true && entertainThread == Thread.currentThread()) {
                        // Seconds, shifted to server time by App.mDiffNosServerTimeVsLocalTime.
                        long corrected_current_time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        // check again after half a block interval since the last block,
                        // but at most every quarter block interval
                        if (local_lastBlock > 0 && last_block_check_time + block_check_interval / 2 < corrected_current_time && last_block_check_count + block_check_interval / 4 < corrected_current_time) {
                            // The attempt time is stored before fetching, so a failing fetch still
                            // waits a quarter interval before the next try.
                            last_block_check_count = corrected_current_time;
                            try {
                                // get latest block info, after that we know the current block;
                                // entries stay monitored until they have 4 confirmations,
                                // or 3 for amounts up to 500000
                                String urlStr = "https://blockchain.info/blocks/" + (corrected_current_time * 1000) + "?format=json";
                                URL url = new URL(urlStr);
                                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                                conn.setAllowUserInteraction(false);
                                conn.setInstanceFollowRedirects(true);
                                conn.setUseCaches(false);
                                conn.setConnectTimeout(7000);
                                conn.setReadTimeout(7000);
                                conn.setRequestMethod("GET");

                                conn.connect();

                                BufferedReader rd;
                                if (conn.getResponseCode() >= 400) {
                                    rd = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                                } else {
                                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                };
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = rd.readLine()) != null) {
                                    sb.append(line);
                                }
                                rd.close();

                                JSONArray blocks = new JSONArray(sb.toString());
                                // Entry 0 is taken as the newest block; its index becomes
                                // lastBlock for the confirmation counts here and in the adapter.
                                JSONObject current_block = blocks.getJSONObject(0);
                                lastBlock = Long.parseLong(current_block.getString("block_index"));
                                long time = current_block.getLong("time");
                                long last10_block_time = blocks.getJSONObject(9).getLong("time");
                                // The next check is timed from this block's own timestamp, not
                                // from the local clock.
                                last_block_check_time = time;
                                // Blocks 0 and 9 span nine gaps; adding one nominal 600 s gap and
                                // dividing by ten averages them. For example, a 5400 s span gives
                                // (5400+600)/10 = 600. Fewer than ten blocks makes
                                // getJSONObject(9) throw, so the whole check is skipped.
                                block_check_interval = (time - last10_block_time + 600) / 10;

                                ArrayList<String> newtxidsOut = new ArrayList<>();
                                // recomputed from the entries that stay monitored
                                local_lastBlock = 0;

                                for (int i = 0; i < txidsOut.size(); i++) {
                                    String txid2Add = txidsOut.get(i);
                                    String txid = "";
                                    long genesisblock = 0;
                                    long amount = 0;
                                    String savedamount = null;
                                    String[] savTxid = txid2Add.split("#");
                                    if (savTxid.length > 0) {
                                        txid = savTxid[0];
                                    }
                                    if (savTxid.length == 5 ) {
                                        savedamount = savTxid[savTxid.length - 1];
                                    }
                                    long txBlock = 0;
                                    if (savTxid.length > 1) {
                                        amount = Long.parseLong(savTxid[1]);
                                    }
                                    if (savTxid.length > 2) {
                                        genesisblock = Long.parseLong(savTxid[2]);
                                    }
                                    if (savTxid.length > 3) {
                                        txBlock = Integer.parseInt(savTxid[3]);
                                    }

                                    int confirmations = 0;
                                    if (txBlock > 0) {
                                        // The transaction's own block counts as the first
                                        // confirmation: lastBlock 800003 with txBlock 800000 gives
                                        // 4. Entries with no block stay at 0 and are kept.
                                        confirmations = (int) (lastBlock - txBlock + 1);
                                    }

                                    int target_block = 4;
                                    // For example, amount 500000 needs 3 confirmations and 500001
                                    // needs 4.
                                    if (amount <= 500000) {
                                        target_block = 3;
                                    }

                                    // a negative block drops the entry
                                    if (txBlock < 0L) {
                                        confirmations = 999999;
                                    }

                                    // Kept entries are rebuilt in five-field form, so a
                                    // three-field entry gains 0 as its block and "null" as its
                                    // fifth field.
                                    if (confirmations < target_block) {
                                        String entry = txid + "#" + amount + "#" + genesisblock + "#" + txBlock + "#" + savedamount;
                                        newtxidsOut.add(entry);
                                        // Recomputed from the entries that remain. If none of them
                                        // is in a block it falls back to 0, and the restart path
                                        // below takes over.
                                        if (txBlock > 0 && (local_lastBlock == 0 || local_lastBlock > txBlock)) {
                                            local_lastBlock = txBlock;
                                        }
                                    }
                                }
                                txidsOut = newtxidsOut;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Rebinds the list on every iteration, whether or not a check ran, so new
                        // counts and dropped entries show.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ListView lv = findViewById(R.id.list);
                                BtcTransactionAdapter arrayAdapter = (BtcTransactionAdapter) lv.getAdapter();
                                lv.setAdapter(arrayAdapter);
                            }
                        });

                        if (txidsOut.size() > 0) {
                            try {
                                // A ten-second poll. The interrupt from onPause cuts it short, and
                                // the loop condition then ends the thread.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // No monitored transaction is in a block yet, so the block check cannot
                        // run; a new pass fetches the transactions again.
                        if (txidsOut.size() > 0 && local_lastBlock == 0 && keepEntertaining && entertainThread == Thread.currentThread()) {
                            // "this" is the Runnable itself, so the successor repeats the whole
                            // task from the first lookup pass. It becomes entertainThread before
                            // this thread returns.
                            entertainThread = new Thread(this, "updateTroopEntertain");
                            entertainThread.start();
                            return;
                        }
                    }
                }
            }, "updateTroopEntertain");
            entertainThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag and the thread reference each ends the loop; the interrupt wakes the
        // thread from its sleep.
        keepEntertaining = false;
        if (entertainThread != null) {
            entertainThread.interrupt();
            entertainThread = null;
        }
    }

    public void updateWallet() {
        TextView tv = findViewById(R.id.bitcoinLabel);
        // getTotal is scaled by 1e-12; for example 1500000000000 shows as "1.50000000 ₿".
        double balanceInBTC = (double) App.wallet.getTotal() * 0.000000000001;
        tv.setText(String.format("%.8f ₿", balanceInBTC));
        TextView tv2 = findViewById(R.id.bitcoinUSD);
        double balanceInUSD = balanceInBTC * App.btcRate;
        // btcRateTime is in milliseconds, so the label shows when the rate used for the dollar
        // value was taken.
        Date currentDate = new java.sql.Date(App.btcRateTime);
        String strDate = DateFormat.getDateFormat(this).format(currentDate) + " " + DateFormat.getTimeFormat(this).format(currentDate);
        tv2.setText(String.format("%.2f $ (%s)", balanceInUSD, strDate));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow only closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onSendBitcoins(View view) {
        Intent intent = new Intent(this, SendBitcoinActivity.class);
        startActivityForResult(intent, 12345);
    }

    public void onRequestBitcoins(View view) {
        // Ignores taps while a request runs; every exit path of the worker clears the flag.
        if (actionRunning) {
            return;
        }
        actionRunning = true;
        SodiumAndroid sodium = new SodiumAndroid();
        byte[] hex = new byte[65];
        // Hex-encodes the 32-byte public key into 64 characters plus the terminating zero that
        // libsodium writes, hence the 65-byte buffer.
        sodium.sodium_bin2hex(hex, 65, App.wallet.pubKey, 32);
        Thread getCoinageAddressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the 64 hex characters go into the query.
                    String urlStr = "https://wallet-service.example/coinage/getbtcadr.php?wallet=" + new String(hex, 0, 64);
                    App.HttpsResponse response = Wallet.SendCoinageHttpsRequest(urlStr,  null);
                    // The reply is a 24-byte nonce followed by a crypto_box ciphertext with a
                    // 16-byte tag, so more than 40 bytes means at least one byte of plaintext.
                    if (response.statusCode == 200 && response.retData.length > 40) {
                        byte[] nonce = Arrays.copyOf(response.retData, 24);
                        byte[] data = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                        byte[] decrypted = new byte[data.length - 16];
                        // Opens the box with App.coinagePubkey and the wallet's private key. It
                        // returns 0 only when the tag verifies; any other result falls through to
                        // the failure toast.
                        if (sodium.crypto_box_open_easy(decrypted, data, data.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                // decrypted payload is the bitcoin address
                                String jsonStr = new String(decrypted, StandardCharsets.UTF_8);

                                // all fine now, pass address to request page and stop call
                                Intent requestBtcIntent = new Intent(BitcoinActivity.this, RequestBitcoinActivity.class);
                                requestBtcIntent.putExtra("btcAdr", jsonStr);
                                // The amount is 1e13 divided by btcRate; for example, a rate of
                                // 50000 gives 200000000.
                                requestBtcIntent.putExtra("amount", (long)((double)1e13/(double)App.btcRate));
                                requestBtcIntent.putExtra("message", getString(R.string.getBitcoins));
                                // Started straight from the worker thread, with request code
                                // 12346.
                                startActivityForResult(requestBtcIntent, 12346);
                                actionRunning = false;
                                return;
                            }
                    }
                    // Reached on a non-200 status, a short reply or a failed decryption.
                    actionRunning = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(App.getContext(), getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Any exception also resets the flag and shows the same toast on the UI
                    // thread.
                    actionRunning = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(App.getContext(), getString(R.string.btcAddressRequestFail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        getCoinageAddressThread.start();
    }

    /**
     * Lists App.wallet.btcTransactions newest first, or a single placeholder row when there are
     * none; its own ArrayAdapter storage stays empty.
     */
    public class BtcTransactionAdapter extends ArrayAdapter<String> {
        public BtcTransactionAdapter(Context context, int zero) {
            super(context, zero);
        }

        @Override
        public int getCount() {
            if (App.wallet.btcTransactions.size() > 0) {
                return App.wallet.btcTransactions.size();
            }
            // One placeholder row, so an empty wallet still shows the no-transactions text.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = getLayoutInflater();
                convertView = vi.inflate(R.layout.transaction, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        public final void bindView(int position, View view) {
            TextView mNameView = view.findViewById(R.id.nameView);
            TextView mDateView = view.findViewById(R.id.dateView);
            TextView mUsageView = view.findViewById(R.id.usageView);
            Button mStateView = view.findViewById(R.id.stateView);
            TextView mAmountView = view.findViewById(R.id.amountView);
            TextView mDollarView = view.findViewById(R.id.dollarView);

            if (position < App.wallet.btcTransactions.size()) {
                // Reverses the order: with 5 transactions, position 0 shows element 4.
                int elem = App.wallet.btcTransactions.size() - 1 - position;
                Transaction tx = App.wallet.btcTransactions.get(elem);

                // check local pending transfers for confirmation count, pass txid as param
                String confirmations = "";
                // Matches monitored entries by whether they contain the transaction id.
                for (String txid2Add : txidsOut) {
                    // should just be one due to searching by txid
                    if(txid2Add.contains(tx.transactionId)) {
                        String[] savTxid = txid2Add.split("#");
                        long confirmations_long = 0;
                        if (savTxid.length > 3) {
                            // The fourth field is a block index, not a count; it is converted
                            // below.
                            confirmations_long = Integer.parseInt(savTxid[3]);
                        }
                        if (lastBlock > 0 && confirmations_long > 0) {
                            // Same formula as the monitor: lastBlock 800003 with block 800001
                            // gives 3. Without both values the row shows 0 confirmations.
                            confirmations_long = lastBlock - confirmations_long + 1;
                        } else {
                            confirmations_long = 0;
                        };

                        confirmations = "" + confirmations_long + " " +getString(R.string.confirmations);
                    }
                }

                mNameView.setText(tx.userid);

                // Low two state bits: 3, or any matching monitored entry, gives yellow pending; 0
                // gives gray pending; 1 canceled; 2 completed. So a monitored transaction shows
                // pending until the monitor drops it.
                if (((tx.state & 3L) == 3L) || (confirmations.length() > 0)) {
                    mStateView.setText(R.string.pending);
                    mStateView.setBackgroundResource(R.drawable.round_yellow14);
                } else if ((tx.state & 3L) == 0L) {
                    mStateView.setText(R.string.pending);
                    mStateView.setBackgroundResource(R.drawable.round_gray14);
                } else if ((tx.state & 3L) == 1L) {
                    mStateView.setText(R.string.canceled);
                    mStateView.setBackgroundResource(R.drawable.round_red14);
                } else {
                    mStateView.setText(R.string.completed);
                    mStateView.setBackgroundResource(R.drawable.round_green14);
                }

                long date = tx.finishTime;
                // Falls back to the start time until the transaction finishes; the times are in
                // seconds, hence the factor of 1000.
                if (date == 0L) {
                    date = tx.startTime;
                }
                String strDate = DateFormat.getDateFormat(BitcoinActivity.this).format(date * 1000L) + " " + DateFormat.getTimeFormat(BitcoinActivity.this).format(date * 1000L);
                mDateView.setText(strDate);

                mUsageView.setText(tx.usage);
                // append the confirmations to the purpose text if this does not sync
                if (confirmations.length() > 0) {
                    mUsageView.setText(tx.usage + " (" + confirmations + ")");
                }

                // The amount is in units of 1e-8; for example 150000000 shows as "1.50000000 ₿".
                mAmountView.setText(String.format("%.8f ₿", ((double)tx.amount) * 0.00000001));

                double dollarBalance;
                double dollarConversionRate;
                // Stored cents take precedence (1234 shows as "12.34 $"); otherwise the current
                // btcRate converts the amount.
                if (tx.cents != 0L) {
                    dollarBalance = (double) tx.cents;
                    dollarConversionRate = (double) 0.01;
                } else {
                    dollarBalance = (double) tx.amount * 0.00000001;
                    dollarConversionRate = App.btcRate;
                }
                mDollarView.setText(String.format("%.2f $", dollarBalance * dollarConversionRate ));
            } else {
                mNameView.setText("");
                String strDate;
                // The placeholder row shows the current time corrected to server time; the offset
                // is in seconds.
                long date = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                strDate = DateFormat.getDateFormat(BitcoinActivity.this).format(date) + " " + DateFormat.getTimeFormat(BitcoinActivity.this).format(date);
                mDateView.setText(strDate);
                mUsageView.setText(R.string.noTransactions);
                mStateView.setText("");
                mStateView.setBackgroundResource(R.drawable.round_banner14);
                mAmountView.setText("0.00000000 ₿");
                mDollarView.setText("0.00 $");
            }
        }
    }
}
