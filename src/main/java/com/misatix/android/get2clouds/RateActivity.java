/*
 * Walks the wallet's marked transactions one at a time and lets the user give stars to each until
 * none is left; then the screen closes. showNextTransaction fills in the question and resets the
 * stars and the button. onRate posts the rating on a worker thread, stores the returned tallies in
 * the contact database, clears the mark and saves the wallet. It then returns to the UI thread to
 * show the next transaction or to re-enable the button. rateRunning is set before the thread
 * starts and cleared only on the UI thread, so a second tap or a new intent cannot start another
 * request while one is in flight.
 */
package com.misatix.android.get2clouds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

/**
 * Rates the other side of a finished transaction. Wallet, OmegaActivity and XMPPTransfer mark a
 * transaction to be rated with state bit 4 and start this screen without extras; it shows the
 * first marked transaction, sends the stars to the rating endpoint (rateuser.php, whose GET
 * MoreSettingsActivity reads as "count;sum"), and clears the bit once the server has taken it.
 */
public class RateActivity extends AppCompatActivity {

    /**
     * The transaction on screen; onRate copies it into a local before starting the thread, so the
     * worker keeps rating the one that was shown at the tap.
     */
    public Transaction mTransaction;
    public boolean rateRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_user);
        showNextTransaction();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The screen takes no extras, so a new start only means "look again"; it is skipped while
        // a rating runs, because that rating's callback calls showNextTransaction anyway.
        setIntent(intent);
        if (!rateRunning)
            showNextTransaction();
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    /** The first transaction with bit 4 set, or null. */
    public static Transaction findTransactionToRate() {
        if (App.wallet == null || App.wallet.transactions == null)
            return null;
        for (Transaction t : App.wallet.transactions) {
            // A mask test on the value 4: state 6 matches because 6 & 4 is 4, while state 3 gives
            // 0 and is skipped.
            if ((t.state & 4) != 0)
                return t;
        }
        return null;
    }

    /** Shows the next transaction to rate, or closes when none is left. */
    public void showNextTransaction() {
        mTransaction = findTransactionToRate();
        if (mTransaction == null) {
            finish();
            return;
        }

        String name;
        // The name falls back from contact field 30 to field 3 to the raw userid, so the question
        // never shows an empty name.
        if (mTransaction.userid.equals("0")) {
            name = "Example Corp.";
        } else {
            name = XMPPTransfer.getStringFromContactDBbyUserid(mTransaction.userid, 30);
            if (name == null || name.length() == 0)
                name = XMPPTransfer.getStringFromContactDBbyUserid(mTransaction.userid, 3);
            if (name == null || name.length() == 0)
                name = mTransaction.userid;
        }
        String usage = mTransaction.usage == null ? "" : mTransaction.usage;
        ((TextView) findViewById(R.id.rateQuestion)).setText(getString(R.string.rateQuestion).replace("%NAME%", name).replace("%USAGE%", usage));
        ((RatingBar) findViewById(R.id.rateStars)).setRating(0);
        findViewById(R.id.rateButton).setEnabled(true);
    }

    public void onRate(View view) {
        final Transaction transaction = mTransaction;
        // getRating returns a float and is rounded: 0.5 becomes 1 and is sent, while 0.4 becomes 0
        // and is refused below.
        final int stars = Math.round(((RatingBar) findViewById(R.id.rateStars)).getRating());
        if (transaction == null || rateRunning)
            return;
        if (stars < 1) {
            Toast.makeText(App.getContext(), R.string.rateChooseStars, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set on the UI thread before the thread starts, so a quick second tap returns at the
        // check above.
        rateRunning = true;
        ((Button) findViewById(R.id.rateButton)).setEnabled(false);

        new Thread(() -> {
            boolean rated = false;
            try {
                String url = "https://backend.example/coinage/rateuser.php?userid=" + transaction.userid;
                String post = "rating=" + stars + "&transaction=" + transaction.transactionId;
                App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(url, post.getBytes(StandardCharsets.UTF_8));
                // Any other status, or an exception, leaves rated false. A reply that is not two
                // numbers still counts as rated; only the contact tallies stay as they were.
                if (resp.statusCode == 200) {
                    rated = true;
                    // The reply is the rated user's new "count;sum", as the GET returns it.
                    String[] data = (new String(resp.retData, StandardCharsets.UTF_8).trim()).split(";");
                    if (data.length == 2) {
                        try {
                            // For example, the reply "12;50" stores 12 in field 25 and 50 in field
                            // 26.
                            XMPPTransfer.updateXMPPContactInDBbyUserid(transaction.userid, Long.parseLong(data[0].trim()), 25);
                            XMPPTransfer.updateXMPPContactInDBbyUserid(transaction.userid, Long.parseLong(data[1].trim()), 26);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (rated) {
                // the transaction is rated: clear its "rate me" bit
                for (int i = 0; i < App.wallet.transactions.size(); i++) {
                    Transaction t = App.wallet.transactions.get(i);
                    if (t.transactionId.equals(transaction.transactionId)) {
                        t.state &= ~4L;
                        App.wallet.transactions.set(i, t);
                    }
                }
                // Saved only after a successful rating; a failed one keeps the bit, so the
                // transaction is offered again.
                App.wallet.saveTransactions();
            }

            final boolean done = rated;
            // showNextTransaction finishes the activity once no marked transaction remains.
            runOnUiThread(() -> {
                rateRunning = false;
                if (done) {
                    Toast.makeText(App.getContext(), R.string.rateThanks, Toast.LENGTH_SHORT).show();
                    showNextTransaction();
                } else {
                    Toast.makeText(App.getContext(), R.string.network_problem_retry, Toast.LENGTH_SHORT).show();
                    findViewById(R.id.rateButton).setEnabled(true);
                }
            });
        }, "rate user").start();
    }
}
