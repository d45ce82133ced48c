package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.goterl.lazysodium.SodiumAndroid;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.PaymentData;
import com.misatix.android.get2clouds.googlePay.CheckoutViewModel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Top-up of the dollar wallet, started by PayPalActivity with the pref "paymentType" (1 PayPal,
 * 2 card, 3 Google Pay) and the extra VALUE (the amount to prefill). The payment server opens an
 * order (topup.php); PayPal and card orders are approved in WebViewerActivity, a Google Pay order
 * carries the Google Pay payment data. The coins of a paid order come from getpaidcoins.php and go
 * into the wallet as a type 3 transaction, which Wallet.tryFinishingTransaction completes and
 * marks in payments.db. Nothing counts as paid unless that server hands out coins.
 *
 * It also holds the email confirmation used by PayoutPayPalActivity and SendEmailClickListener.
 */
public class FetchPayPalActivity extends AppCompatActivity {

    public interface SendEmailCallbackInterface {
        void onEmailVerified(String email);
    }

    public static final String TOPUP_URL = "https://payments.example/coinage/topup.php";
    public static final String PAID_COINS_URL = "https://payments.example/coinage/getpaidcoins.php";

    public int mPaymentType;
    public String mValue;
    /** The order waiting for its approval in the browser; checked when this screen returns. */
    public String mOrderId = null;
    public boolean mApprovalStarted = false;
    public boolean mRequestRunning = false;
    public CheckoutViewModel mCheckoutViewModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fetch_paypal);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        mPaymentType = prefs.getInt("paymentType", 1);
        mValue = getIntent().getStringExtra("VALUE");
        if (savedInstanceState != null) {
            mOrderId = savedInstanceState.getString("orderId");
            mApprovalStarted = savedInstanceState.getBoolean("approvalStarted", false);
        }

        setTitle(mPaymentType == 3 ? R.string.fetchGooglePay : (mPaymentType == 2 ? R.string.fetchCard : R.string.fetchPayPal));
        if (mValue != null && !mValue.isEmpty())
            ((EditText) findViewById(R.id.fetchAmount)).setText(mValue);

        if (mPaymentType == 3) {
            // Google Pay is offered only once the client says it is ready.
            findViewById(R.id.fetchPay).setEnabled(false);
            setStatus(getString(R.string.fetchCheckingGooglePay));
            mCheckoutViewModel = new ViewModelProvider(this).get(CheckoutViewModel.class);
            mCheckoutViewModel.canUseGooglePay.observe(this, available -> {
                findViewById(R.id.fetchPay).setEnabled(available != null && available);
                setStatus(available != null && available ? "" : getString(R.string.fetchGooglePayUnavailable));
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from the browser: ask the server for the coins of the approved order
        if (mApprovalStarted && mOrderId != null) {
            mApprovalStarted = false;
            setStatus(getString(R.string.fetchCheckingPayment));
            getPaidCoins(mOrderId, false, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderId", mOrderId);
        outState.putBoolean("approvalStarted", mApprovalStarted);
    }

    public void setStatus(String text) {
        ((TextView) findViewById(R.id.fetchStatus)).setText(text);
    }

    public void onFetchPay(View view) {
        if (mRequestRunning)
            return;
        double dollars = 0;
        try {
            dollars = NumberFormat.getInstance(Locale.getDefault()).parse(((EditText) findViewById(R.id.fetchAmount)).getText().toString()).doubleValue();
        } catch (Exception ignored) {
        }
        final long cents = Math.round(dollars * 100);
        if (cents < 1) {
            Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT).show();
            return;
        }
        if (App.wallet == null || App.wallet.pubKey == null) {
            Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
            return;
        }
        if (App.wallet.pending_type > 0) {
            Toast.makeText(App.getContext(), getString(R.string.finishPending), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mPaymentType == 3) {
            Task<PaymentData> task = mCheckoutViewModel == null ? null : mCheckoutViewModel.getLoadPaymentDataTask(String.valueOf(cents));
            if (task == null) {
                setStatus(getString(R.string.fetchGooglePayUnavailable));
                return;
            }
            mRequestRunning = true;
            task.addOnCompleteListener(completed -> {
                if (completed.isSuccessful() && completed.getResult() != null) {
                    createOrder(cents, completed.getResult().toJson());
                } else {
                    mRequestRunning = false;
                    setStatus(getString(R.string.fetchNotPaid));
                }
            });
        } else {
            mRequestRunning = true;
            createOrder(cents, null);
        }
    }

    /**
     * Opens the order at the payment server. The reply is "orderid;approvalUrl"; the url is empty
     * when nothing is left to approve (Google Pay).
     */
    public void createOrder(final long cents, final String paymentDataJson) {
        setStatus(getString(R.string.fetchContactingServer));
        final int paymentType = mPaymentType;
        new Thread(() -> {
            String orderId = null;
            String approvalUrl = "";
            try {
                String url = TOPUP_URL + "?type=" + paymentType + "&value=" + cents + "&currency=USD";
                App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(url,
                        paymentDataJson == null ? null : paymentDataJson.getBytes(StandardCharsets.UTF_8));
                if (resp.statusCode == 200) {
                    String[] reply = new String(resp.retData, StandardCharsets.UTF_8).trim().split(";", 2);
                    if (!reply[0].isEmpty()) {
                        orderId = reply[0];
                        if (reply.length > 1)
                            approvalUrl = reply[1].trim();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (orderId != null) {
                String userid = App.XMPPGlobals.getMyXmppUserid();
                PayPalActivity.insertPaymentInDB(paymentType, userid, orderId, cents * 0.01d, "USD", 1,
                        (int) (System.currentTimeMillis() / 1000L), "CREATED", 0, "",
                        "", cents * 0.01d, "USD", 0.0, "", 0.0, "", 0.0, "", 0.0, "", 0.0, "",
                        "", "", "", "", "", "", "", "");
                // the open order; Wallet removes it when the coins have arrived
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                prefs.edit().putString(paymentType == 2 ? "currentStripePI" : "currentPaypalOI", orderId).apply();
            }

            final String finalOrderId = orderId;
            final String finalApprovalUrl = approvalUrl;
            runOnUiThread(() -> {
                mRequestRunning = false;
                if (finalOrderId == null) {
                    setStatus(getString(R.string.network_problem_retry));
                    return;
                }
                mOrderId = finalOrderId;
                if (finalApprovalUrl.isEmpty()) {
                    setStatus(getString(R.string.fetchCheckingPayment));
                    getPaidCoins(finalOrderId, false, true);
                } else {
                    // the provider's checkout page in the app's web viewer, which closes at the
                    // payment's return page (https://www.vendor.example/?payment_intent=...)
                    Intent viewer = new Intent(FetchPayPalActivity.this, WebViewerActivity.class);
                    viewer.putExtra("EXTRA_WEBVIEW_URL", finalApprovalUrl);
                    mApprovalStarted = true;
                    startActivity(viewer);
                }
            });
        }, "topup order").start();
    }

    /**
     * Asks the coinage server for the coins of a paid order (a PayPal order id or a Stripe
     * payment intent). The boxed reply holds a 16-byte transaction id, the paid coin and the
     * wallet's next coins; they start a type 3 wallet transaction, which Wallet finishes and
     * records in payments.db. An unpaid order gets no coins, and nothing changes.
     *
     * @param onWorkerThread true when called from a background thread (PayPalActivity's retry);
     *                       otherwise the request runs on a thread of its own
     * @param showResult     show a toast with the outcome
     */
    public static void getPaidCoins(final String orderid, boolean onWorkerThread, final boolean showResult) {
        if (orderid == null || orderid.isEmpty())
            return;
        if (onWorkerThread) {
            getPaidCoinsCore(orderid, showResult);
        } else {
            new Thread(() -> getPaidCoinsCore(orderid, showResult), "get paid coins").start();
        }
    }

    public static boolean getPaidCoinsCore(String orderid, boolean showResult) {
        boolean received = false;
        try {
            if (App.wallet != null && App.wallet.pubKey != null && App.wallet.pending_type == 0) {
                final SodiumAndroid sodium = new SodiumAndroid();
                final byte[] hex = new byte[65];
                sodium.sodium_bin2hex(hex, hex.length, App.wallet.pubKey, 32);
                String url = PAID_COINS_URL + "?wallet=" + new String(hex, 0, 64) + "&orderid=" + URLEncoder.encode(orderid, "UTF-8");
                byte[] data = App.wallet.dataPlusWallet4Coinage(orderid.getBytes(StandardCharsets.UTF_8));
                App.HttpsResponse response = Wallet.SendCoinageHttpsRequest(url, data);
                // 24 byte nonce plus 16 byte box overhead
                if (response.statusCode == 200 && response.retData.length > 24 + 16) {
                    byte[] nonce = Arrays.copyOf(response.retData, 24);
                    byte[] encCoins = Arrays.copyOfRange(response.retData, 24, response.retData.length);
                    byte[] coins = new byte[encCoins.length - 16];
                    if (sodium.crypto_box_open_easy(coins, encCoins, encCoins.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0
                            && coins.length >= 16 + Wallet.COINSIZE) {
                        byte[] transactionId = Arrays.copyOfRange(coins, 0, 16);
                        byte[] paidCoin = Arrays.copyOfRange(coins, 16, 16 + Wallet.COINSIZE);
                        ArrayList<byte[]> nextCoins = new ArrayList<>();
                        for (int i = 0; i < (coins.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++) {
                            nextCoins.add(Arrays.copyOfRange(coins, 16 + (i + 1) * Wallet.COINSIZE, 16 + (i + 2) * Wallet.COINSIZE));
                        }
                        String userid = App.XMPPGlobals.getMyXmppUserid();
                        // Wallet finds the payment of a finished type 3 transaction by this id.
                        PayPalActivity.updatePaymentByOrderid(orderid, userid, 3, OmegaActivity.bytesToHex(transactionId), 0);
                        if (App.wallet.transactionStarted(3, transactionId, paidCoin, nextCoins, null, null, null,
                                App.getContext().getString(R.string.fetchTopUpUsage), Wallet.getCoinCurrency(paidCoin))) {
                            received = App.wallet.tryFinishingTransaction(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showResult) {
            ToastActivity.ShowToast(App.getContext().getString(received ? R.string.fetchCoinsReceived : R.string.fetchNotPaid), 0, "");
        }
        App.updateCurrentActivity();
        return received;
    }

    /**
     * Asks for the email address to confirm (prefilled with email); SendEmailClickListener sends
     * it to the server and then waits for the code in waitForAuthcode.
     */
    public static void sendEmailAndWaitForAuthcode(String email, Context context, int paymentType, SendEmailCallbackInterface callback) {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setText(email);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.fetchConfirmEmailTitle)
                .setMessage(R.string.fetchConfirmEmailMessage)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new SendEmailClickListener(input, context, paymentType, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        App.fixDlgStyle(dialog);
    }

    /**
     * Asks for the confirmation code that was mailed to email. The code the server returned is
     * authcode; a match confirms the address to the callback, a wrong code asks again.
     */
    public static void waitForAuthcode(final Context context, final int paymentType, final String email, final String authcode, final SendEmailCallbackInterface callback) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.confirmationCode)
                .setMessage(context.getString(R.string.fetchEnterCode).replace("%EMAIL%", email))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dlg, which) -> {
                    if (input.getText().toString().trim().equals(authcode)) {
                        callback.onEmailVerified(email);
                    } else {
                        Toast.makeText(App.getContext(), R.string.fetchWrongCode, Toast.LENGTH_SHORT).show();
                        waitForAuthcode(context, paymentType, email, authcode, callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        App.fixDlgStyle(dialog);
    }
}
