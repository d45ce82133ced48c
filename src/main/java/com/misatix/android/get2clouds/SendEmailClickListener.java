/*
 * Handles the confirm button of an e-mail entry dialog. onClick hides the keyboard and sends the
 * typed address, together with localized mail texts, to a payment server that is expected to
 * answer with a six-character confirmation code. The network call runs on its own thread named
 * "send email". A valid code goes back to the main thread through a Handler, which calls
 * FetchPayPalActivity.waitForAuthcode with the address, code, payment type and callback. A
 * wrong-length answer or an exception shows a retry toast; a non-200 status shows nothing.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

public class SendEmailClickListener implements DialogInterface.OnClickListener {
    private final EditText input;
    private final FetchPayPalActivity.SendEmailCallbackInterface callback;
    private final Context context;
    /**
     * A value of 1 selects the PayPal mail wording and any other value the generic one; it is also
     * passed on to waitForAuthcode.
     */
    private final int paymentType;

    public SendEmailClickListener(EditText editText, Context inContext, int type, FetchPayPalActivity.SendEmailCallbackInterface cb) {
        input = editText;
        context = inContext;
        paymentType = type;
        callback = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read on the main thread before the worker starts, and captured as final for both inner
        // runnables.
        final String email = input.getText().toString();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard if it is open.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String sender1 = App.getContext().getString(R.string.app_name);
                    String sender = sender1.replace("\u00ae", "").replace("\u00a9", "");
                    sender1 = sender1.replace("\u00ae", "(R)").replace("\u00a9", "(C)");
                    String subject = sender1 + " " + App.getContext().getString(R.string.confirmationCode);
                    String text1 = paymentType == 1 ? App.getContext().getString(R.string.paypalEmailText1)  + " " : App.getContext().getString(R.string.yourEmailText1) + " ";
                    String text2 = App.getContext().getString(R.string.paypalEmailText2);
                    String text3 = App.getContext().getString(R.string.paypalEmailText3) + " " + sender1;
                    // Identity goes in the query string (phone number, access key, device ID, OS
                    // and version code), while the message parts travel as the JSON body.
                    String auth_url = "https://" + "payments.example" + "/coinage/paypal_email_auth.php?" +
                            "phonenumber=" + App.XMPPGlobals.getMyXmppPhoneNr() +
                            "&accesskey=" + App.XMPPGlobals.getMyAccesskey() +
                            "&deviceid=" + XMPPPhonenumber.getAppDeviceId() + "&os=android&vc=" + App.mVersionCode;
                    // escape the user-entered address for the JSON string
                    String jsonEmail = email.replace("\\", "\\\\").replace("\"", "\\\"");
                    String request = "{\"email\":\"" + jsonEmail + "\",\"sender\":\"" + sender + "\",\"subject\":\"" + subject + "\",\"text1\":\"" + text1 + "\",\"text2\":\"" + text2 + "\",\"text3\":\"" + text3 + "\"}";
                    App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(auth_url, request.getBytes(StandardCharsets.UTF_8));
                    // Any other status ends the thread silently, with no toast.
                    if (result.statusCode == 200) {
                        String receivedCode = new String(result.retData, StandardCharsets.UTF_8);
                        // Newlines are removed before the length check, so a body "123456\n"
                        // yields the accepted code "123456".
                        final String authcode = receivedCode.replace("\n", "");
                        if (authcode.length() == 6) {
                            // waitForAuthcode is posted to the context's main looper because this
                            // code runs on the worker thread.
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FetchPayPalActivity.waitForAuthcode(context, paymentType, email, authcode, callback);
                                }
                            });
                        } else
                            ToastActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry), 0, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry), 0, "" + e);
                }
            }
        }, "send email").start();
    }
}
