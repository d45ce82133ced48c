/*
 * Shows one wallet currency's balances and transaction history, and runs the background work that
 * keeps them current. The "currency" intent extra picks bitcoin (0) or the other currency, and
 * that choice sets the amount format, the icons and which layouts are visible. A ListView adapter
 * reads two kinds of shared state: the wallet's transactions for the chosen currency, and a list
 * of monitored bitcoin txids stored in shared preferences under "txids2Monitor". onMagic fetches
 * incoming and returned coins from the coinage service on a worker thread. In bitcoin mode, a
 * thread started in onResume polls a block explorer until every monitored txid has enough
 * confirmations, persisting what is still pending. Worker threads post every view change back
 * through runOnUiThread.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the list state shared by the adapter, the UI callbacks and the worker threads; the adapter
 * is an inner class, so it reads these fields directly.
 */
public class OmegaActivity extends AppCompatActivity {

  /**
   * Lowercase hex digits indexed by nibble value, used by bytesToHex.
   */
  public static final char[] hexArray = "0123456789abcdef".toCharArray();
  /**
   * Guards the buttons that launch other activities, so a second tap cannot open a second screen;
   * onResume sets it back to true.
   */
  public boolean clickAllowed;
  /**
   * 0 selects bitcoin mode; 1 also shows the PayPal layout; every nonzero value uses the dollar
   * format.
   */
  public int mCurrency = 0;
  /**
   * Format for wallet amounts, applied to an integer amount multiplied by mainFactor.
   */
  public String mainFormat;
  /**
   * Example: in bitcoin mode an amount of 100000000000 × 1e-12 = 0.1, shown as "0.10000000 ₿"; in
   * the other mode 2500000 × 1e-6 shows "2.50 $".
   */
  public double mainFactor;
  /**
   * Filled in place by updateWallet with the wallet transactions whose currency equals mCurrency;
   * the adapter is built on this same list object.
   */
  public ArrayList<Transaction> mCurrencyTransactions;
  /**
   * Time of the last onScroll callback in milliseconds, shifted by the server time offset, read by
   * the scroll listener's delayed check.
   */
  public long lastScrollTime = 0;
  /**
   * Monitored bitcoin entries of '#'-separated fields: txid first, then a number at index 1, and,
   * once looked up, the time and block height. An outgoing entry ends with an address, giving 3 or
   * 5 fields.
   */
  public String[] txids = new String[0];
  /**
   * Entries with 2 or 4 fields, i.e. without an address; the adapter shows each as an extra
   * pending row above the transactions.
   */
  public ArrayList<String> txidsIn   = new ArrayList<String>();
  /**
   * Entries with any other field count. The adapter uses them only to mark a transaction as
   * pending when its id appears inside one of these strings.
   */
  public ArrayList<String> txidsOut  = new ArrayList<String>();
  /**
   * Cleared by onPause so the monitoring loop stops at its next check.
   */
  public boolean keepEntertaining = false;
  /**
   * The current monitoring thread. A thread whose reference has been replaced by a later onResume
   * leaves its loop.
   */
  private volatile Thread entertainThread;
  /**
   * Height of the newest block from the last successful block-list request; 0 until one arrives,
   * and the confirmation counts depend on it.
   */
  public long lastBlock;

  /**
   * Sets up the screen for the requested currency, wires the list listeners, and loads the
   * monitored txids in bitcoin mode. It then shows balances and starts a refresh, and finally
   * scans transactions for a rating prompt or pending trustee checks.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Counts starts of this screen in shared preferences via FileTransferActivity's helpers.
    FileTransferActivity.putSharedPreferencesLong("numberOfOMStarts", FileTransferActivity.getSharedPreferencesLong("numberOfOMStarts")+1);
    Intent intent = getIntent();
    mCurrency = intent.getIntExtra("currency", 0);
    // Any currency value other than 0 takes the dollar branch.
    if (mCurrency == 0) {
      mainFormat = "%.8f ₿";
      mainFactor = 1e-12;
    }
    else {
      mainFormat = "%.2f $";
      mainFactor = 1e-6;
    }
    setContentView(R.layout.omega);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    ((ImageView) findViewById(R.id.onlineIcon)).setImageResource(mCurrency==0 ? R.drawable.online : R.drawable.vou_online);
    ((LinearLayout) findViewById(R.id.bitcoinLayout)).setVisibility(mCurrency==0 ? View.VISIBLE : View.GONE);
    ((LinearLayout) findViewById(R.id.paypalLayout)).setVisibility(mCurrency==1 ? View.VISIBLE : View.GONE);
    ((ImageView) findViewById(R.id.cashIcon)).setImageResource(mCurrency==0 ? R.drawable.cash_wallet : R.drawable.vou_cash);
    // The adapter keeps a reference to this list, so updateWallet must refill it rather than
    // replace it.
    mCurrencyTransactions = new ArrayList<Transaction>();
    TransactionAdapter adapter = new TransactionAdapter(this, mCurrencyTransactions);
    final ListView listView = findViewById(R.id.list);
    listView.setAdapter(adapter);
    LinearLayout onlineLayout = findViewById(R.id.onlineLayout);
    // A long press asks for confirmation, then terminates the wallet, registers a fresh one and
    // refreshes with the progress bar.
    onlineLayout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick (View view) {
        final Dialog dialog = new AlertDialog.Builder(OmegaActivity.this)
            .setTitle(R.string.attention)
            .setMessage(R.string.deleteWallet)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                App.wallet.terminate();
                App.wallet.ensureRegisteredWallet(false);
                update(true);
              }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
        dialog.show();
        App.fixDlgStyle(dialog);
        return true;
      }
    });
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a finger-initiated drag is checked; fling and idle state changes are ignored.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
          new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              // If no onScroll arrived in the last 333 ms, the drag did not move the list, so it
              // is treated as a request to refresh. Both times carry the same server offset, so
              // the offset cancels out.
              long nowMillis = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
              if (nowMillis - lastScrollTime > 333) onMagic(null);
            }
          }, 200);
        }
      }
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records every scroll movement, which suppresses the delayed refresh above.
        lastScrollTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns null for monitored-txid rows and for the placeholder row, so tapping
        // those rows does nothing.
        Transaction t = (Transaction) listView.getAdapter().getItem(position);
        if (t != null) {
          String name;
          // Userid "0" gets a fixed company name instead of a contact lookup.
          if (t.userid.equals("0")) {
            name = "Example Corp.";
          }
          else {
            // The second contact-DB lookup runs only when the first returns null or an empty
            // string.
            name = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 30);
            if (name==null || name.length()==0) name = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 3);
          }
          // Transaction times are in seconds; finishTime is used when set, otherwise startTime,
          // and both are multiplied by 1000 for the formatters.
          long ts = t.finishTime;
          if (ts == 0) ts = t.startTime;
          java.text.Format format = DateFormat.getDateFormat(OmegaActivity.this);
          String tsStr = format.format(ts*1000) + " ";
          tsStr += DateFormat.getTimeFormat(OmegaActivity.this).format(ts*1000);
          String amountStr = String.format(mainFormat, t.amount * mainFactor);
          if (mCurrency == 0) {
            double prc = t.amount * mainFactor;
            double dollars;
            // A stored cents value takes precedence. For example, cents 1250 shows "(12.50 $)"
            // whatever the current rate; with cents 0 the current App.btcRate is used.
            if (t.cents != 0L) {
              dollars = t.cents * .01;
            }
            else {
              dollars = prc * App.btcRate;
            }
            amountStr += String.format(" (%.2f $)", dollars);
          }
          String message = name + "\n" + tsStr + "\n" + t.usage + "\n" + amountStr;
          final Dialog dialog = new AlertDialog.Builder(OmegaActivity.this)
              .setTitle("Transaction Details")
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              })
              .create();
          dialog.show();
          App.fixDlgStyle(dialog);
        }
      }
    });
    // Entries are separated by ';'. An empty preference gives no entries, because splitting ""
    // would yield one empty string.
    if (mCurrency == 0) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String txids2Monitor = prefs.getString("txids2Monitor", "");
      txids = (txids2Monitor.length() > 0)?txids2Monitor.split(";"):new String[0];
      txidsIn = new ArrayList<String>();
      txidsOut = new ArrayList<String>();
      for (String txid : txids) {
        String[] details = txid.split("#");
        // Example: "abc#120000" (2 fields) counts as incoming, and "abc#120000#1700#0#addr" (5
        // fields) as outgoing.
        if (details.length == 2 || details.length == 4) txidsIn.add(txid);
        else txidsOut.add(txid);
      }
    }
    // Fills the labels and the list from the local wallet first, so the screen has content before
    // onMagic's network work finishes.
    updateWallet();
    onMagic(null);

    // start rate activity if a flagged transaction exists, otherwise check trustee state of pending ones
    for (int i=0; i<mCurrencyTransactions.size(); i++) {
      Transaction t = mCurrencyTransactions.get(i);
      long state = t.state;
      // Bit 4 flags a transaction for rating. The first flagged one opens RateActivity as a new
      // task and ends the scan.
      if ((state & 4) > 0) {
        final Intent intent2 = new Intent(App.getContext(), RateActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.getContext().startActivity(intent2);
        break;
      }
      // With bit 4 masked off, state 3 marks a transaction awaiting a trustee check. Whichever of
      // the two cases appears first in the list decides what happens.
      if ((state & ~4L) == 3) {
        // The background thread works on a snapshot, so updateWallet refilling
        // mCurrencyTransactions cannot disturb its iteration; the Transaction objects themselves
        // are shared.
        final ArrayList<Transaction> pendingTransactions = new ArrayList<Transaction>(mCurrencyTransactions);
        new Thread(new Runnable() {
          @Override
          public void run() {
            for (int i = 0; i < pendingTransactions.size(); i++) {
              Transaction t = pendingTransactions.get(i);
              if ((t.state & ~4L) == 3) {
                // A negative result leaves the state unchanged. Any other value is stored and the
                // whole wallet's transactions are saved again.
                int state = Wallet.checkTrusteeState(t.transactionId);
                if (state >= 0) {
                  t.state = state;
                  App.wallet.saveTransactions();
                }
                try {
                  // Spaces out the trustee requests by 500 ms; an interrupt only skips the wait.
                  Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
              }
            }
          }
        }, "checkTrusteeTransactions").start();
        // One checking thread covers every pending transaction, so the scan ends once it starts.
        return;
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registers this activity as the current one with App each time it becomes visible.
    App.setCurrentActivity(this);
    fixEdge2Edge();
  }

  /**
   * From Android R on, pads the top layout by the system bar insets so content is not drawn under
   * the status and navigation bars; on older versions nothing changes.
   */
  public void fixEdge2Edge() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final LinearLayout top = findViewById(R.id.top);
      if (top != null) {
        top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            top.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
          }
        });
      }
    }
  }

  /**
   * Re-enables the buttons and refreshes without the progress bar. In bitcoin mode, when any txids
   * are monitored, it starts a thread that first looks up each txid and then polls blocks until
   * all are confirmed or the screen pauses.
   */
  @Override
  public void onResume() {
    super.onResume();
    clickAllowed = true;
    update(false);
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // Monitoring is only started when onCreate or an earlier run left entries in txids.
    if ((mCurrency == 0) && (txids.length > 0)) {
      keepEntertaining = true;
      entertainThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Despite its name, this ends up holding the lowest positive block_index seen in the
          // lookups; the polling loop below only fetches blocks once it is nonzero.
          long lastKnownBlockTime = 0;
          long lastBlockTime = 0;
          for (int i=0; i<txids.length; i++) {
            // The try/catch blocks default missing fields: txid to "", address to null, the
            // index-1 number to 0.
            String[] details = txids[i].split("#");
            String txid = "";
            try { txid = details[0]; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { txid = ""; }
            String address;
            // Only 3- or 5-field entries carry an address, always in the last field.
            try { address = (details.length==3 || details.length==5)?details[details.length-1]:null; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { address = null; }
            long startBlockHeight;
            try { startBlockHeight = (details.length>1)?Long.parseLong(details[1]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { startBlockHeight = 0; }
            try {
              // Looks up each txid with its own connection and 7-second connect and read timeouts;
              // an entry whose lookup fails or throws is left unchanged.
              HttpsURLConnection httpsClient = (HttpsURLConnection) new URL("https://blockchain.info/rawtx/" + txid).openConnection();
              httpsClient.setAllowUserInteraction(false);
              httpsClient.setInstanceFollowRedirects(true);
              httpsClient.setUseCaches(false);
              httpsClient.setConnectTimeout(7000);
              httpsClient.setReadTimeout(7000);
              httpsClient.setRequestMethod("GET");
              httpsClient.connect();
              int responseCode = httpsClient.getResponseCode();
              // Any status below 400 is read as a transaction record.
              if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(httpsClient.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                  sb.append(output);
                }
                br.close();
                JSONObject o = new JSONObject(sb.toString());
                String s = o.getString("block_index");
                // An unconfirmed transaction has a JSON null block_index, which getString returns
                // as "null", so its height becomes 0.
                long currentBlockHeight = (s != null && !s.equals("null")) ? Integer.parseInt(s) : 0;
                // Keeps the minimum positive height across all lookups.
                if (currentBlockHeight > 0 && (lastKnownBlockTime == 0 || lastKnownBlockTime > currentBlockHeight))
                  lastKnownBlockTime = currentBlockHeight;
                boolean double_spend = o.getBoolean("double_spend");
                long time = Long.parseLong(o.getString("time"));
                if (double_spend) currentBlockHeight = -1; // txid turned out not to be valid and will thus be removed
                if (address == null) txids[i] = txid + "#" + startBlockHeight + "#" + time + "#" + currentBlockHeight; // keep source's startBlockHeight at [1]
                else txids[i] = txid + "#" + startBlockHeight + "#" + time + "#" + currentBlockHeight + "#" + address;
              } else {
                // On an error status only the error stream is opened and closed and the connection
                // dropped.
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(httpsClient.getErrorStream()));
                errorReader.close();
                httpsClient.disconnect();
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          // Reclassifies by field count after the rewrite, publishes the lists to the UI thread
          // and persists the updated entries.
          ArrayList<String> firstIn = new ArrayList<String>();
          ArrayList<String> firstOut = new ArrayList<String>();
          for (String entry : txids) {
            int n = entry.split("#").length;
            if (n == 2 || n == 4) firstIn.add(entry);
            else firstOut.add(entry);
          }
          postMonitoredLists(firstIn, firstOut);
          settings.edit().putString("txids2Monitor", String.join(";", txids)).apply();
          long lastCheck = 0, now;
          // Starting estimate of the time between blocks, replaced after each successful
          // block-list fetch.
          long estimatedBlockTime = 10 * 60; // in seconds
          // Runs while entries remain, onPause has not cleared keepEntertaining, and no newer
          // monitoring thread has taken over.
          while ((txids.length > 0) && keepEntertaining && entertainThread == Thread.currentThread()) {
            now = (System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime;
            // With the 600 s estimate, the block list is fetched only when the newest known block
            // is older than 300 s and the last check was more than 150 s ago. lastBlockTime starts
            // at 0, so the first pass qualifies as soon as lastKnownBlockTime is set.
            if (lastKnownBlockTime > 0 && lastBlockTime + estimatedBlockTime/2 < now && lastCheck + estimatedBlockTime/4 < now) {
              try {
                // Requests the block list for the current server-adjusted time in milliseconds; an
                // error status is parsed too, and the resulting exception skips this round.
                HttpsURLConnection httpsClient = (HttpsURLConnection) new URL("https://blockchain.info/blocks/" + (now * 1000) + "?format=json").openConnection();
                httpsClient.setAllowUserInteraction(false);
                httpsClient.setInstanceFollowRedirects(true);
                httpsClient.setUseCaches(false);
                httpsClient.setConnectTimeout(7000);
                httpsClient.setReadTimeout(7000);
                httpsClient.setRequestMethod("GET");
                httpsClient.connect();
                BufferedReader br;
                if (httpsClient.getResponseCode() >= HttpsURLConnection.HTTP_BAD_REQUEST)
                  br = new BufferedReader(new InputStreamReader(httpsClient.getErrorStream()));
                else br = new BufferedReader(new InputStreamReader(httpsClient.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                  sb.append(output);
                }
                br.close();
                JSONArray rArray = new JSONArray(sb.toString());
                JSONObject o = rArray.getJSONObject(0);
                // Element 0 is taken as the newest block; its height feeds the confirmation counts
                // here and in the adapter.
                lastBlock = Long.parseLong(o.getString("block_index"));
                lastBlockTime = o.getLong("time");
                // Example: if the newest and tenth blocks are 5400 s apart, the estimate becomes
                // (5400 + 600) / 10 = 600 s.
                estimatedBlockTime = (lastBlockTime - rArray.getJSONObject(9).getLong("time") + 10 * 60) / 10; // average time of last 10 blocks
                ArrayList<String> newTxids = new ArrayList<String>();
                ArrayList<String> newTxidsIn = new ArrayList<String>();
                ArrayList<String> newTxidsOut = new ArrayList<String>();
                for (int i = 0; i < txids.length; i++) {
                  String[] details = txids[i].split("#");
                  String txid = "";
                  try { txid = (details.length>0)?details[0]:""; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { txid = ""; }
                  String address;
                  try { address = (details.length==3 || details.length==5)?details[details.length-1]:null; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { address = null; }
                  long startBlockHeight;
                  try { startBlockHeight = (details.length>1)?Long.parseLong(details[1]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { startBlockHeight = 0; }
                  long startTime;
                  try { startTime = (details.length>2)?Long.parseLong(details[2]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { startTime = 0; }
                  long currentBlockHeight;
                  try { currentBlockHeight = (details.length>3)?Integer.parseInt(details[3]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { currentBlockHeight = 0; }
                  // Example: lastBlock 800005 and height 800003 give 800005 − 800003 + 1 = 3
                  // confirmations; height 0 gives 0.
                  int cnt = (int) ((currentBlockHeight<=0)?0:lastBlock - currentBlockHeight + 1);// number of confirmations
                  // Example: an index-1 value of 120000 requires 3 confirmations, and 600000
                  // requires 4.
                  int reqCount = (startBlockHeight <= 500000)?3:4; // number of confirmations required now
                  if (currentBlockHeight < 0) cnt = 999999; // txid turned out not to be valid and will thus be removed
                  // Entries still short of their count are rebuilt in canonical form and sorted
                  // into the incoming or outgoing list by whether an address exists. Entries that
                  // reach their count, or that were marked −1 as double spends, are dropped.
                  if (cnt < reqCount) { // not enough confirmations yet
                    if (address == null) {
                      newTxids.add(txid + "#" + startBlockHeight + "#" + startTime + "#" + currentBlockHeight);
                      newTxidsIn.add(txid + "#" + startBlockHeight + "#" + startTime + "#" + currentBlockHeight);
                    }
                    else {
                      newTxids.add(txid + "#" + startBlockHeight + "#" + startTime + "#" + currentBlockHeight + "#" + address);
                      newTxidsOut.add(txid + "#" + startBlockHeight + "#" + startTime + "#" + currentBlockHeight + "#" + address);
                    }
                  }
                }
                // Replaces the array rather than editing it; the for loop and the adapter read
                // whatever array is current.
                txids = newTxids.toArray(new String[0]);
                postMonitoredLists(newTxidsIn, newTxidsOut);
                // The preference key is removed when nothing is left, so the next onCreate loads
                // no entries.
                if (txids.length == 0) {
                  settings.edit().remove("txids2Monitor").apply();
                }
                else {
                  settings.edit().putString("txids2Monitor", String.join(";",txids)).apply();
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              lastCheck = now;
            }
            // Refreshes balances and rows every iteration, even when no block fetch was due.
            update(false);
            if (txids.length > 0) {
              try {
                // Waits 10 s between iterations while entries remain; when the array empties, the
                // loop exits without waiting.
                Thread.sleep(10000);
              } catch (InterruptedException ex) {
                ex.printStackTrace();
              }
            }
          }
          // Once monitoring ends, onMagic runs so that coins for the confirmed transactions can be
          // collected.
          onMagic(null);
        }
      }, "updateTroopEntertain");
      entertainThread.start();
    }
  }

  /**
   * Clearing the flag stops the monitoring loop only at its next condition check, which may come
   * after a 10-second sleep or a pending request.
   */
  @Override
  public void onPause() {
    super.onPause();
    keepEntertaining = false;
}

  /**
   * Swaps both lists on the UI thread and notifies the adapter, so the adapter never reads a list
   * while the worker builds it.
   */
  private void postMonitoredLists(final ArrayList<String> in, final ArrayList<String> out) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        txidsIn = in;
        txidsOut = out;
        ((TransactionAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
      }
    });
  }

  /**
   * Each byte becomes two lowercase hex digits, high nibble first; for example 0xA7 gives "a7",
   * and an empty array gives "".
   */
  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Runs entirely on a new thread. It registers the wallet if it has no public key; otherwise it
   * finishes PayPal work, refreshes, and then either completes a pending transaction or collects
   * bitcoin coins and money-back coins from the coinage service.
   */
  public void onMagic (View view) {
    new Thread (new Runnable() {
      @Override
      public void run() {
        // With no public key, registration is the only step; the service calls need the key.
        if (App.wallet.pubKey == null) {
          App.wallet.ensureRegisteredWallet(false);
        } else {
          // Finishes PayPal transactions before the refresh, so the balances shown include them.
          PayPalActivity.finishPaypalTransactions();
          update (true);
          NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
          notificationManager.cancel(1); // cancel pending notification
          // A pending transaction is retried instead of fetching new coins.
          if (App.wallet.pending_type > 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show ();
              }
            });
            App.wallet.tryFinishingTransaction(false);
          } else {
            // The empty-wallet prompt is shown only in bitcoin mode and only when both totals are
            // zero; the fetch below still proceeds.
            if (App.wallet.getTotal() == 0 && App.wallet.getCashTotal() == 0 && mCurrency == 0) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showWalletEmptyDlg ();
                }
              });
            }
            Sodium sodium = new SodiumAndroid();
            // 32 key bytes give 64 hex characters plus the terminator that sodium_bin2hex writes,
            // hence 65 bytes. Only the first 64 go into the query string.
            byte[] walletpubkey = new byte[64+1];
            sodium.sodium_bin2hex(walletpubkey, walletpubkey.length, App.wallet.pubKey, 32);
            String userid = App.XMPPGlobals.getMyXmppUserid(), mytelefon = App.XMPPGlobals.getMyXmppPhoneNr(), accessKey = App.XMPPGlobals.getMyAccesskey();
            // Without a user id, phone number and access key, no service request is made.
            if( !userid.isEmpty() && !mytelefon.isEmpty() && !accessKey.isEmpty()) try {
              int rc;
              byte[] retData;
              byte[] buffer, nonce, encBtcData, btcData, moneyBackAddress;
              // The response is a 24-byte nonce followed by a crypto_box ciphertext whose
              // plaintext is a 16-byte transaction id, a coin of Wallet.COINSIZE bytes, and
              // optional text.
              App.HttpsResponse response = Wallet.SendCoinageHttpsRequest("https://wallet-service.example/coinage/getbtc.php?wallet="+(new String(walletpubkey, 0, 64)), App.wallet.wallet4Coinage());
              rc = response.statusCode;
              if (rc == HttpsURLConnection.HTTP_OK) {
                retData = response.retData;
                // nonce (24) + MAC (16) + transaction id (16) + coin
                if (retData.length >= 24+16+16+Wallet.COINSIZE) {
                  nonce = Arrays.copyOf(retData, 24);
                  encBtcData = Arrays.copyOfRange(retData, 24, retData.length);
                  // The plaintext is 16 bytes shorter than the ciphertext because
                  // crypto_box_open_easy strips the MAC.
                  btcData = new byte[encBtcData.length - 16];
                  // Decrypts with the service's public key and the wallet's private key; a nonzero
                  // result means authentication failed and only a failure toast follows.
                  rc = sodium.crypto_box_open_easy(btcData, encBtcData, encBtcData.length, nonce, App.coinagePubkey, App.wallet.privKey);
                  if (rc == 0) {
                    byte[] transactionId = Arrays.copyOfRange(btcData, 0, 16);
                    byte[] coin = Arrays.copyOfRange(btcData, 16, 16 + Wallet.COINSIZE);
                    String usageStr;
                    // Without trailing bytes the usage is the "bitcoins received" text; otherwise
                    // the trailing bytes, decoded as UTF-8, become the usage.
                    if (btcData.length == 16 + Wallet.COINSIZE)
                      usageStr = getString(R.string.bitcoinsReceived);
                    else {
                      moneyBackAddress = Arrays.copyOfRange(btcData, 16 + Wallet.COINSIZE, btcData.length);
                      usageStr = new String(moneyBackAddress, StandardCharsets.UTF_8);
                    }
                    // transactionStarted receives the wallet's current coins with the new coin
                    // appended.
                    ArrayList<byte[]> coins = new ArrayList<byte[]>();
                    for (int i = 0; i < App.wallet.coins.size(); i++) coins.add((byte[]) App.wallet.coins.get(i));
                    coins.add(coin);
                    // Type 3 records an incoming bitcoin coin. The list is refreshed only if the
                    // transaction can also be finished.
                    if (App.wallet.transactionStarted(3, transactionId, coin, coins, null, null, null, usageStr, 0)) {
                      if (App.wallet.tryFinishingTransaction(false)) {
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            update(false);
                          }
                        });
                      } else {
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            Toast.makeText(App.getContext(), R.string.transactionFailed, Toast.LENGTH_SHORT).show ();
                          }
                        });
                      }
                    }
                  } else {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        Toast.makeText(App.getContext(), R.string.transactionFailed, Toast.LENGTH_SHORT).show ();
                      }
                    });
                  }
                } else if (retData.length > 0) {
                  // Short bodies that are not a coin are compared with two server markers.
                  String retString = new String(retData, StandardCharsets.UTF_8);
                  // "Cheater10" with a zero total re-registers the wallet on the server on a
                  // separate thread and ends this run.
                  if (retString.equals("Cheater10") && App.wallet.getTotal() == 0) { // register if registered locally, but not on server
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        App.wallet.registerWalletCore();
                      }
                    }).start();
                    return;
                  }
                  // Otherwise either marker terminates the local wallet and registers a new one
                  // when a user id is set. After that, the refresh runs and the money-back loop is
                  // skipped.
                  if (retString.equals("Cheater10") || retString.equals("Cheater11")) {
                    App.wallet.terminate();
                    if (App.XMPPGlobals.getMyXmppUserid().length() > 0) {
                      App.wallet.ensureRegisteredWallet(false);
                    }
                    update(true);
                    return;
                  }
                }
              }
              // Unless a branch above returned, money-back coins are fetched next. One coin is
              // taken per request, and the loop repeats until the service stops returning an OK
              // body longer than nonce plus MAC.
              while (true) {
                App.HttpsResponse response2 = Wallet.SendCoinageHttpsRequest("https://wallet-service.example/coinage/transback.php?wallet="+(new String(walletpubkey, 0, 64)), App.wallet.wallet4Coinage());
                rc = response2.statusCode;
                if (rc != HttpsURLConnection.HTTP_OK)
                  return;
                // A body of 40 bytes or less cannot hold a nonce, a MAC and any data, so it ends
                // the loop quietly.
                if (response2.retData.length <= 24+16)
                  return;
                retData = response2.retData;
                nonce = Arrays.copyOf(retData, 24);
                encBtcData = Arrays.copyOfRange(retData, 24, retData.length);
                buffer = new byte[encBtcData.length-16];
                rc = sodium.crypto_box_open_easy(buffer, encBtcData, encBtcData.length, nonce, App.coinagePubkey, App.wallet.privKey);
                // Only a decryption failure breaks out; that path reaches the failure toast below.
                if (rc != 0)
                  break;
                byte[] coin = Arrays.copyOfRange(buffer, 16, 16+Wallet.COINSIZE);
                String usageStr = getString(R.string.moneyBack);
                byte[] transId = new byte[16];
                System.arraycopy(buffer, 0, transId, 0, 16);
                ArrayList<byte[]> coins = new ArrayList<byte[]>();
                for (int i = 0; i < App.wallet.coins.size(); i++) coins.add((byte[]) App.wallet.coins.get(i));
                coins.add(coin);
                // Type 8 records a money-back coin, using the currency read from the coin itself.
                if (!App.wallet.transactionStarted(8, transId, coin, coins, null, null, null, usageStr, Wallet.getCoinCurrency(coin)))
                  return;
                if (App.wallet.tryFinishingTransaction(false)) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      update(false);
                    }
                  });
                } else {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(App.getContext(), R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                    }
                  });
                  return;
                }
              }
              // Reached only through the break on a decryption failure.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(App.getContext(), R.string.transactionFailed, Toast.LENGTH_SHORT).show();
                }
              });
              return;
            } catch (Exception ex) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
              });
            }
          }
        }
      }
    }).start();
  }

  /**
   * Runs on the UI thread. It shows the progress bar when asked, starts a rate fetch on its own
   * thread, redraws from the current rate at once, and hides the bar 333 ms later.
   */
  public void update(final boolean showProgressBar) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final ProgressBar pgBar = findViewById(R.id.indicator);
        if (showProgressBar) {
          pgBar.setVisibility(View.VISIBLE);
          pgBar.animate();
        }
        // The rate fetch finishes later; updateBtcRate redraws again once it succeeds.
        updateBtcRate();
        updateWallet();
        if (showProgressBar) {
          new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              pgBar.setVisibility(View.GONE);
            }
          }, 333);
        }
      }
    });
  }

  /**
   * Writes the credit, bitcoin, PayPal and cash labels from the wallet totals for mCurrency. In
   * bitcoin mode it adds dollar values at App.btcRate, stamped with the rate's fetch time, then
   * rebuilds the transaction list.
   */
  public void updateWallet() {
    TextView tvCreditBitcoins = findViewById(R.id.creditLabel);
    tvCreditBitcoins.setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));
    TextView tvProvisionalBitcoins = findViewById(R.id.bitcoinLabel);
    tvProvisionalBitcoins.setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));
    TextView tvProvisionalPaypal = findViewById(R.id.paypalLabel);
    tvProvisionalPaypal.setText(String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency)));
    TextView cashLabel = findViewById(R.id.cashLabel);
    cashLabel.setText(String.format(mainFormat, mainFactor * App.wallet.getCashTotal(mCurrency)));
    // App.btcRateTime is in milliseconds, as java.sql.Date expects.
    Date date = new Date(App.btcRateTime);
    String dateStr = DateFormat.getDateFormat(OmegaActivity.this).format(date) + " ";
    dateStr += DateFormat.getTimeFormat(OmegaActivity.this).format(date);
    TextView tvCreditUSD = findViewById(R.id.creditUSD);
    TextView tvBitcoinUSD = findViewById(R.id.bitcoinUSD);
    TextView tvCashUSD = findViewById(R.id.cashUSD);
    if (mCurrency == 0) {
      tvCreditUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, dateStr));
      tvBitcoinUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, dateStr));
      tvCashUSD.setText(String.format("%.2f $ (%s)", mainFactor * App.wallet.getCashTotal(mCurrency) * App.btcRate, dateStr));
    }
    tvCreditUSD.setVisibility(mCurrency==0 ? View.VISIBLE : View.GONE);
    tvCashUSD.setVisibility(mCurrency==0 ? View.VISIBLE : View.GONE);
    // Refilled in place because the adapter was built on this same list. Notifying the adapter
    // redraws the rows.
    mCurrencyTransactions.clear();
    for (int i=0; i<App.wallet.transactions.size(); i++) {
      Transaction t = App.wallet.transactions.get(i);
      if (t.currency == mCurrency) mCurrencyTransactions.add(t);
    }
    final ListView listView = findViewById(R.id.list);
    ((TransactionAdapter) listView.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Fetches the rate on a new thread in bitcoin mode only, and redraws on the UI thread only when
   * the fetch succeeded.
   */
  public void updateBtcRate() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (mCurrency != 0 || !fetchBtcRate()) return;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateWallet();
            final ListView listView = findViewById(R.id.list);
            ((TransactionAdapter) listView.getAdapter()).notifyDataSetChanged();
          }
        });
      }
    }).start();
  }

  /** Fetches the BTC rate into App.btcRate and stores it for the next start; false when that failed. */
  public static boolean fetchBtcRate() {
    HttpsURLConnection httpsClient = null;
    BufferedReader br = null;
    try {
      httpsClient = (HttpsURLConnection) new URL("https://api.coinbase.com/v2/prices/spot?currency=USD").openConnection();
      httpsClient.setAllowUserInteraction(false);
      httpsClient.setInstanceFollowRedirects(true);
      httpsClient.setUseCaches(false);
      httpsClient.setConnectTimeout(7000); // in milliseconds
      httpsClient.setReadTimeout(7000); // in milliseconds
      httpsClient.setRequestMethod("GET");
      httpsClient.connect();
      int responseCode = httpsClient.getResponseCode();
      // The body is read even for an error status, but only a 200 response is parsed.
      if (responseCode >= HttpsURLConnection.HTTP_BAD_REQUEST) br = new BufferedReader(new InputStreamReader(httpsClient.getErrorStream()));
      else br = new BufferedReader(new InputStreamReader(httpsClient.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String output;
      while ((output = br.readLine()) != null) {
        sb.append(output);
      }
      br.close();
      if (responseCode != HttpsURLConnection.HTTP_OK) return false;
      JSONObject o = new JSONObject(sb.toString());
      JSONObject datao = (JSONObject) o.get("data");
      App.btcRate = Double.parseDouble(datao.getString("amount"));
      App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
      // Persisted as whole cents; for example a rate of 43210.57 is stored as 4321057.
      FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (App.btcRate*100));
      FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
    } catch (Exception ex) {
      return false;
    } finally {
      try {
        if (br != null) br.close();
      } catch (Exception e) {
      }
      // The finally block closes the reader again and disconnects on every path, including
      // failures.
      if (httpsClient != null) httpsClient.disconnect();
    }
    return true;
  }

  /**
   * Row order: monitored incoming txids first, then the currency's transactions newest first, or a
   * single placeholder row when both are empty.
   */
  public class TransactionAdapter extends ArrayAdapter<Transaction> {
    public TransactionAdapter(Context context, ArrayList<Transaction> users) {
      super(context, R.layout.transaction, users);
    }
    /**
     * Example: 2 monitored txids and 5 transactions give 7 rows; none of either gives 1
     * placeholder row.
     */
    @Override
    public int getCount() {
      int nTxidsIn = txidsIn.size();
      if (mCurrencyTransactions.size() + nTxidsIn > 0)
        return mCurrencyTransactions.size() + nTxidsIn;
      return 1;
    }
    /**
     * Returns null for monitored rows and for the placeholder row.
     */
    @Override
    public Transaction getItem(int pos) {
      int nTxidsIn = txidsIn.size();
      if ((pos < nTxidsIn) || (mCurrencyTransactions.size()+nTxidsIn == 0)) return null;
      // Example: with 2 monitored rows and 5 transactions, position 2 maps to index 4 (the last
      // added) and position 6 to index 0.
      return mCurrencyTransactions.get((mCurrencyTransactions.size()-1) - (pos-nTxidsIn));  // invert order
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.transaction, parent, false);
      }
      // Lookup view for data population
      bindView(position, convertView);
      // Return the completed view to render on screen
      return convertView;
    }
    /**
     * Fills one row according to which of the three row kinds the position falls in.
     */
    public final void bindView(int position, View view) {
      TextView tvName = view.findViewById(R.id.nameView);
      TextView tvDate = view.findViewById(R.id.dateView);
      TextView tvUsage = view.findViewById(R.id.usageView);
      Button   tvState = view.findViewById(R.id.stateView);
      TextView tvAmount = view.findViewById(R.id.amountView);
      TextView tvAmountInUSD = view.findViewById(R.id.dollarView);
      String amountStr;
      int nTxidsIn = txidsIn.size();
      // Monitored rows are parsed from the entry's fields and tinted with the primary color at
      // alpha 38 out of 255.
      if (position < nTxidsIn) {
        String txid = txidsIn.get(position);
        String[] details = txid.split("#");
        long startBlockHeight;
        try { startBlockHeight = (details.length>1)?Long.parseLong(details[1]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { startBlockHeight = 0; }
        long startTime;
        try { startTime = (details.length>2)?Long.parseLong(details[2]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { startTime = 0; }
        long currentBlockHeight;
        try { currentBlockHeight = (details.length>3)?Integer.parseInt(details[3]):0; } catch (java.lang.ArrayIndexOutOfBoundsException ex) { currentBlockHeight = 0; }
        // Same rule as the polling loop: a value up to 500000 at index 1 requires 3 confirmations,
        // above it 4.
        int reqCount = (startBlockHeight <= 500000) ? 3 : 4;
        int color = getResources().getColor(R.color.colorPrimary);
        view.setBackgroundColor(Color.argb(38, Color.red(color), Color.green(color), Color.blue(color)));
        // Shows lastBlock minus the recorded height; for example 800005 and 800003 give "2/3". It
        // shows 0 until both are known.
        tvName.setText(""+(lastBlock>0 && currentBlockHeight>0?lastBlock-currentBlockHeight:0) + "/" + reqCount + " " + getText(R.string.confirmations));
        String dateStr = DateFormat.getDateFormat(OmegaActivity.this).format(startTime*1000) + " ";
        dateStr += DateFormat.getTimeFormat(OmegaActivity.this).format(startTime*1000);
        tvDate.setText((startTime == 0) ? "?" : dateStr);
        tvUsage.setText(R.string.futureBitcoins);
        tvState.setText(R.string.pending);
        tvState.setBackgroundResource(R.drawable.round_yellow14);
        // The index-1 value is displayed as an amount scaled by 1e-8; for example 120000 shows
        // "0.00120000 ₿".
        tvAmount.setText(String.format("%.8f ₿", startBlockHeight * 1.e-8));
        tvAmountInUSD.setText(String.format("%.2f $", startBlockHeight * 1.e-8 * App.btcRate));
        ImageView imageView = view.findViewById(R.id.typeImage);
        imageView.setImageResource(R.drawable.bitcoin);
      }
      else if (position < nTxidsIn + mCurrencyTransactions.size()) {
        view.setBackgroundColor(Color.TRANSPARENT);
        Transaction t = getItem(position);
        if (t.userid.equals("0")) {
          tvName.setText("Example Corp.");
        }
        else {
          String name = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 30);
          if (name==null || name.length()==0) name = XMPPTransfer.getStringFromContactDBbyUserid(t.userid, 3);
          tvName.setText(name);
        }
        boolean txidIsKnownOut = false;
        // Substring match: any outgoing entry string containing the transaction id marks the row
        // as pending.
        for (String txid : txidsOut) if (txid.contains(t.transactionId)) {
          txidIsKnownOut = true;
          break;
        }
        // The low two state bits select the badge: 0 pending, 1 canceled, 2 completed. State 3 or
        // a monitored outgoing txid shows a yellow-green pending badge.
        if ((t.state & 3) != 3 && !txidIsKnownOut) {
          if ((t.state&3)==0) {
            tvState.setText(R.string.pending);
            tvState.setBackgroundResource(R.drawable.round_gray14);
          }
          else if ((t.state&3)==1) {
            tvState.setText(R.string.canceled);
            tvState.setBackgroundResource(R.drawable.round_red14);
          }
          else {
            tvState.setText(R.string.completed);
            tvState.setBackgroundResource(R.drawable.round_green14);
          }
        }
        else {
          tvState.setText(R.string.pending);
          tvState.setBackgroundResource(R.drawable.yellow_green);
        }

        // Seconds timestamps are formatted the same way as in the detail dialog.
        long ts = t.finishTime;
        if (ts == 0) ts = t.startTime;
        java.text.Format format = DateFormat.getDateFormat(OmegaActivity.this);
        String tsStr = format.format(ts*1000) + " ";
        tsStr += DateFormat.getTimeFormat(OmegaActivity.this).format(ts*1000);
        tvDate.setText(tsStr);
        tvUsage.setText(t.usage);
        amountStr = String.format(mainFormat, t.amount * mainFactor);
        tvAmount.setText(amountStr);
        tvAmountInUSD.setVisibility(mCurrency==0 ? View.VISIBLE : View.GONE);
        if (mCurrency==0) {
          double prc = t.amount * mainFactor;
          double dollars;
          // The dollar column follows the same cents-first rule as the detail dialog.
          if (t.cents != 0L)
            dollars = t.cents * .01;
          else
            dollars = prc * App.btcRate;
          tvAmountInUSD.setText(String.format("%.2f $", dollars));
        }
        ImageView imageView = view.findViewById(R.id.typeImage);
        // The icon is chosen by comparing the usage text with localized strings, so usage texts
        // stored under another language fall through to the online icon.
        if (t.usage.equals(getString(R.string.cashBought)) || t.usage.equals(getString(R.string.cashDeposited))) {
          imageView.setImageResource(mCurrency==0 ? R.drawable.cash_wallet : R.drawable.vou_cash);
        }
        else if (t.usage.equals(getString(R.string.bitcoinsReceived)) || t.usage.equals(getString(R.string.bitcoinsSent))) {
          imageView.setImageResource(R.drawable.bitcoin);
        }
        else
          imageView.setImageResource(mCurrency==0 ? R.drawable.online : R.drawable.vou_online);
      }
      else {
        // The placeholder row shows the current server-adjusted time, zero amounts and no icon.
        tvName.setText("");
        long now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
        String dateStr = DateFormat.getDateFormat(OmegaActivity.this).format(now) + " ";
        dateStr += DateFormat.getTimeFormat(OmegaActivity.this).format(now);
        tvDate.setText(dateStr);
        tvUsage.setText(R.string.noTransactions);
        tvState.setText("");
        tvAmount.setText(String.format(mainFormat, 0.0));
        if (mCurrency==0) tvAmountInUSD.setText("0.00 $");
        else tvAmountInUSD.setText("0.000 g");
        ImageView imageView = view.findViewById(R.id.typeImage);
        imageView.setImageDrawable(null);
      }
    }
  }

  /**
   * The action-bar home button closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens the online wallet for the current currency; request code 12345 is shared by every screen
   * started for a result here.
   */
  public void onOnline (View view) {
    if (clickAllowed) {
      clickAllowed = false;
      Intent intent = new Intent(this, OnlineWalletActivity.class);
      intent.putExtra("currency", mCurrency);
      startActivityForResult(intent, 12345);
    }
  }

  public void onBitcoin (View view) {
    if (clickAllowed) {
      clickAllowed = false;
      Intent intent = new Intent(this, BitcoinActivity.class);
      startActivityForResult(intent, 12345);
    }
  }

  public void onPaypal (View view) {
    // clickAllowed is cleared before the checks below, so after any early return the button stays
    // inactive until the next onResume.
    if (!clickAllowed) return;
    clickAllowed = false;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    boolean paypalPaymentEnabled = sp.getBoolean("PayPalPaymentEnabled", false);
    // Continues only when PayPal payments are enabled in preferences and a wallet exists.
    if (!paypalPaymentEnabled || App.wallet==null) return;
    String userid = App.XMPPGlobals.getMyXmppUserid(), mytelefon = App.XMPPGlobals.getMyXmppPhoneNr(), accessKey = App.XMPPGlobals.getMyAccesskey();
    if (userid.isEmpty() || mytelefon.isEmpty() || accessKey.isEmpty()) return;
    final Intent intent = new Intent(App.getContext(), PayPalActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    App.getContext().startActivity(intent);
  }

  /**
   * Opens the cash screen for the current currency.
   */
  public void onCash (View view) {
    if (clickAllowed) {
      clickAllowed = false;
      Intent intent = new Intent(this, CashActivity.class);
      intent.putExtra("currency", mCurrency);
      startActivityForResult(intent, 12345);
    }
  }

  /**
   * Asks whether to request bitcoins. Yes opens BitcoinActivity in request mode; no counts the
   * refusal in preferences.
   */
  public void showWalletEmptyDlg () {
    final Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.walletEmpty)
        .setPositiveButton(R.string.yesStr, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(OmegaActivity.this, BitcoinActivity.class);
            intent.putExtra("requestBtc", true);
            startActivityForResult(intent, 12345);
          }
        })
        .setNegativeButton(R.string.noStr, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            // The refusal count persists across sessions.
            long walletEmptyDlgNoClicked = settings.getLong ("walletEmptyDlgNoClicked", 0);
            walletEmptyDlgNoClicked ++;
            settings.edit().putLong("walletEmptyDlgNoClicked", walletEmptyDlgNoClicked).apply();
            // The bounds allow exactly 2, so the follow-up dialog appears only on the second
            // refusal.
            if (walletEmptyDlgNoClicked > 1 && walletEmptyDlgNoClicked <= 2) RequestBitcoinActivity.showEtoroDlg (OmegaActivity.this);
          }
        })
        .create();
    dialog.show();
    App.fixDlgStyle(dialog);
  }
}
