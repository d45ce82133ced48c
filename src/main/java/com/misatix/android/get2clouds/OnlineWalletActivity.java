/*
 * Shows the wallet for one currency: its total, a dollar value for currency 0 and a list of its
 * transactions with the newest first. updateWallet filters the shared App.wallet transactions into
 * mCurrencyTransactions, which the inner adapter reads directly instead of holding its own items.
 * For currency 0, each resume starts a background fetch of the dollar spot price. The fetch stores
 * the rate in App and in preferences, then refreshes the labels and list on the UI thread. The
 * send and request buttons open RequestPaymentActivity, guarded by a flag so only one sub-activity
 * starts at a time.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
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

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OnlineWalletActivity extends AppCompatActivity {

    /**
     * Format string for amounts, chosen in onCreate from mCurrency: eight decimals with a bitcoin
     * sign for currency 0, two decimals with a dollar sign otherwise.
     */
    public String mainFormat;
    /**
     * Scales stored integer amounts to display units, for example 150000000000 * 1e-12 = 0.15 for
     * currency 0, or 2500000 * 1e-6 = 2.50 for the other currency.
     */
    public double  mainFactor;
    public int mCurrency;

    /**
     * Filtered view of App.wallet.transactions for mCurrency, kept in wallet order; the adapter
     * counts and indexes it, so it must exist before the ListView gets its adapter.
     */
    public ArrayList<Transaction> mCurrencyTransactions;

    /**
     * Stops a double tap from starting two payment screens; set by the button handlers and cleared
     * in onActivityResult.
     */
    public boolean subActivityStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, which selects the bitcoin display.
        mCurrency = getIntent().getIntExtra("currency", 0);

        setContentView(R.layout.online_wallet);

        getSupportActionBar().setDisplayHomeAsUpEnabled ( true );
        getSupportActionBar().setHomeButtonEnabled ( true );

        if (mCurrency == 0) {
            mainFormat = "%.8f \u20bf";
            mainFactor = 1e-12;
        } else {
            mainFormat = "%.2f $";
            mainFactor = 1e-6;
        }
        ImageView onlineIcon = findViewById(R.id.onlineIcon);
        onlineIcon.setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);

        mCurrencyTransactions = new ArrayList<Transaction>();

        // The adapter is created with no items; its overridden getCount and getView read
        // mCurrencyTransactions instead.
        TransactionAdapter transactionAdapter = new TransactionAdapter(this, R.layout.transaction);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(transactionAdapter);
        ImageView profileView = findViewById(R.id.profilePicture);

        // The stored value is a file name inside the app's files directory; null or empty falls
        // back to the default profile drawable.
        String imageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
        if (imageName != null && imageName.length() > 0) {
            String imageAsFilepathName = App.getContext().getFilesDir().getPath() + File.separator + imageName;
            profileView.setImageURI(Uri.fromFile(new File(imageAsFilepathName))); // show bitmap in image view
        } else
            profileView.setImageResource(R.drawable.user_profile);
        profileView.setClipToOutline(true);
        // Fills the labels and the filtered list before the first layout, so the first draw
        // already shows the wallet's transactions.
        updateWallet();
    }

    @Override
    public void onStart() {
        super.onStart();

        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    /**
     * On API 30 and later, pads the top layout by the system bar insets so content is not drawn
     * under the status or navigation bars; earlier versions are left as they are. Because it runs
     * on every onStart, each call replaces the previous listener.
     */
    public void fixEdge2Edge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null) {
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                        Insets bar = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(bar.left, bar.top, bar.right, bar.bottom);

                        // Returns the insets unconsumed, so child views still receive them.
                        return insets;
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the bitcoin view shows a dollar value, so only it fetches a rate; each resume
        // starts a new fetch.
        if (mCurrency == 0)
            updateBtcRate();
    }

    /**
     * Recomputes the total, the dollar line and the filtered list but does not notify the adapter;
     * a caller that needs the ListView redrawn must call notifyDataSetChanged afterwards, as the
     * rate fetch does.
     */
    public void updateWallet() {

        TextView tv = findViewById(R.id.creditLabel);
        String total = String.format(mainFormat, mainFactor * App.wallet.getTotal(mCurrency));
        tv.setText(total);

        // App.btcRateTime is in milliseconds, which is what this Date constructor expects.
        Date date = new Date(App.btcRateTime);
        String str = DateFormat.getDateFormat(this).format(date) + " ";
        str += DateFormat.getTimeFormat(this).format(date);

        tv = (TextView) findViewById(R.id.creditUSD);
        tv.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
        if (mCurrency == 0) { // bitcoin
            // Example: a total of 0.5 bitcoin at a rate of 60000 shows "30000.00 $" followed by
            // the rate's date and time in parentheses.
            str = String.format("%.2f $ (%s)", mainFactor * App.wallet.getTotal(mCurrency) * App.btcRate, str);
            tv.setText(str);
        }

        // Rebuilt from scratch on each call, so repeated updates never duplicate entries.
        mCurrencyTransactions.clear();
        for(int i = 0; i < App.wallet.transactions.size(); i++) {
            Transaction t = App.wallet.transactions.get(i);
            if (t.currency == mCurrency)
                mCurrencyTransactions.add(t);
        }
    }

    /**
     * Runs the HTTPS request on its own thread, because the main thread must not do network I/O.
     * Any failure, including timeouts, a bad JSON shape or a non-200 status, leaves the previous
     * rate and time unchanged.
     */
    public void updateBtcRate() { // get rate from coinbase.com

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connecting and reading each give up after 7 seconds, which ends the thread
                // through the catch block.
                int connectTimeout = 7000;
                int readTimeout = 7000;
                URL url;
                HttpsURLConnection connection = null;
                BufferedReader in = null;
                try {
                    String name = "https://api.coinbase.com/v2/prices/spot?currency=USD";
                    url = new URL(name);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setAllowUserInteraction(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // For error statuses the error stream is read instead, since getInputStream
                    // throws for them; only a 200 body is parsed afterwards.
                    if (responseCode >= 400)
                        in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    else
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    for (;;) {
                        String line = in.readLine();
                        if (line == null)
                            break;
                        sb.append(line);
                    }
                    in.close();
                    if (responseCode == 200) {
                        String response = sb.toString();
                        // Expects an object whose data member holds amount as a string, for
                        // example {"data":{"amount":"12345.67"}}, which sets btcRate to 12345.67.
                        JSONObject list = new JSONObject(response);
                        list = (JSONObject) list.get("data");
                        App.btcRate = Double.parseDouble(list.getString("amount"));
                        // mDiffNosServerTimeVsLocalTime is in seconds, so it is scaled to
                        // milliseconds to match currentTimeMillis.
                        App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                        // Stored as whole cents because the preference is a long; 12345.67 becomes
                        // 1234567, and any fraction of a cent is cut off by the cast.
                        FileTransferActivity.putSharedPreferencesLong("btcRate", (long) (100.0 * App.btcRate));
                        FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
                        // Views may only be touched on the main thread, so the refresh is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateWallet();
                                ListView lv = findViewById(R.id.list);
                                TransactionAdapter tranAdp = (TransactionAdapter) lv.getAdapter();
                                // Notifying the adapter makes the ListView rebuild every row with
                                // the new list and rate, and keeps its scroll position.
                                tranAdp.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (Exception e) {
                } finally {
                    // Runs on success and failure alike, so the reader and the connection are
                    // released even when parsing throws.
                    try {
                        if (in != null)
                            in.close();
                    } catch (Exception e) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar closes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the payment screen in send mode with request code 456; onRequestPayment below uses
     * request mode and code 123.
     */
    public void onSendPayment(View view) {
        if (subActivityStarted)
            return;
        subActivityStarted = true;

        Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("currency", mCurrency);
        intent.putExtra("isRequest", false);
        startActivityForResult(intent, 456);
    }

    public void onRequestPayment(View view) {
        if (subActivityStarted)
            return;
        subActivityStarted = true;

        Intent intent = new Intent(this, RequestPaymentActivity.class);
        intent.putExtra("currency", mCurrency);
        intent.putExtra("isRequest", true);
        startActivityForResult(intent, 123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any request code and result, so the buttons work again after either screen
        // returns.
        subActivityStarted = false;
    }

    /**
     * Extends ArrayAdapter<String> only for its view plumbing; no strings are ever added, and rows
     * come from mCurrencyTransactions.
     */
    public class TransactionAdapter extends ArrayAdapter<String> {

        public TransactionAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // An empty list still returns one row, so bindView can show a placeholder entry.
            if (mCurrencyTransactions.size() > 0)
                return mCurrencyTransactions.size();
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one and inflates a new row only
            // otherwise.
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.transaction, parent, false);
            }
            bindView(position, row);
            return row;
        }

        public final void bindView(int position, View row) {
            TextView nameView = row.findViewById(R.id.nameView);
            TextView dateView = row.findViewById(R.id.dateView);
            TextView usageView = row.findViewById(R.id.usageView);
            Button stateView = row.findViewById(R.id.stateView);

            TextView moneyView = row.findViewById(R.id.amountView);
            TextView dollarView = row.findViewById(R.id.dollarView);

            long time;

            if (position < mCurrencyTransactions.size()) {

                // Reads the list backwards so the newest transaction appears first; with 3
                // transactions, position 0 shows index 2.
                Transaction wt = mCurrencyTransactions.get(mCurrencyTransactions.size() - 1 - position);
                // User id "0" gets a fixed name; other ids take the first contact lookup, and fall
                // back to the second when the first is null or empty.
                if (wt.userid.equals("0"))
                    nameView.setText("NOS Ltd.");
                else {
                    String str = XMPPTransfer.getStringFromContactDBbyUserid(wt.userid, 30);
                    if (str == null || str.length() == 0)
                        str = XMPPTransfer.getStringFromContactDBbyUserid(wt.userid, 3);
                    nameView.setText(str);
                }

                // only the two lowest bits hold the state
                int state = (int) wt.state & 3;

                // States 0 and 3 both read pending and differ only in their background.
                switch (state) {
                    case 0:
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.round_gray14);
                        break;
                    case 1:
                        stateView.setText(R.string.canceled);
                        stateView.setBackgroundResource(R.drawable.round_red14);
                        break;
                    case 2:
                        stateView.setText(R.string.completed);
                        stateView.setBackgroundResource(R.drawable.round_green14);
                        break;
                    case 3:
                        stateView.setText(R.string.pending);
                        stateView.setBackgroundResource(R.drawable.yellow_green);
                        break;
                }

                // Prefers the finish time and uses the start time while it is 0; these times are
                // in seconds, hence the multiplication by 1000.
                time = wt.finishTime != 0 ? wt.finishTime : wt.startTime;
                String timeStr = DateFormat.getDateFormat(OnlineWalletActivity.this).format(time * 1000) + " ";
                timeStr += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(time * 1000);
                dateView.setText(timeStr);

                usageView.setText(wt.usage);

                String str = String.format(mainFormat, mainFactor * wt.amount);
                moneyView.setText(str);

                if (mCurrency == 0) { // bitcoin
                    // Cents stored with the transaction take priority, for example 1999 shows as
                    // 19.99 $; without them the amount is converted at the current rate.
                    double total = wt.cents != 0 ? 0.01 * (double) wt.cents : mainFactor * wt.amount * App.btcRate;
                    str = String.format("%.2f $", total);
                    dollarView.setText(str);
                }
            } else {
                // list is empty, show empty entry
                nameView.setText("");
                // The placeholder shows the current server-corrected time, already in
                // milliseconds, so it is not multiplied by 1000.
                time = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                String timeStr = DateFormat.getDateFormat(OnlineWalletActivity.this).format(time) + " ";
                timeStr += DateFormat.getTimeFormat(OnlineWalletActivity.this).format(time);
                dateView.setText(timeStr);
                usageView.setText(R.string.noTransactions);
                stateView.setText("");
                stateView.setBackgroundResource(R.drawable.round_banner14);
                // Formats zero in the currency's own style, for example "0.00000000 ₿" for
                // bitcoin.
                String str = String.format(mainFormat, (double) 0);
                moneyView.setText(str);
                if (mCurrency == 0) // bitcoin
                    dollarView.setText("0.00 $");
            }
        }
    }
}
