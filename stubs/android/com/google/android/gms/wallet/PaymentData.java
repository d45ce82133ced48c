// Stand-in for com.google.android.gms.wallet.PaymentData (play-services-wallet is served by no registry).
// The app never gets one from this stand-in: PaymentsClient.loadPaymentData fails unless a test in this
// package has set PaymentsClient.paymentData through the package-visible constructor below.
package com.google.android.gms.wallet;

public class PaymentData {
    private final String json;

    // test hook only: package-visible, so only a test in this package can make one
    PaymentData(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
