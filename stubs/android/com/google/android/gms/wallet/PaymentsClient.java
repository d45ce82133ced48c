// Stand-in for com.google.android.gms.wallet.PaymentsClient (play-services-wallet is served by no
// registry). A plain billing stand-in: Google Pay is "not ready" and nothing is ever paid. isReadyToPay
// gives false and loadPaymentData fails, unless a test in this package sets the package-visible hooks.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    // test hooks: only a test's own call in this package may change them
    static boolean readyToPay = false;
    static PaymentData paymentData = null;

    PaymentsClient() {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentData == null)
            return Tasks.forException(new Exception("Google Pay stand-in: not ready, unpaid"));
        return Tasks.forResult(paymentData);
    }
}
