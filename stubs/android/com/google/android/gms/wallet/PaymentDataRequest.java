// Stand-in for com.google.android.gms.wallet.PaymentDataRequest (play-services-wallet is served by no
// registry). Written from the calls in googlePay/CheckoutViewModel: it only carries the request JSON.
package com.google.android.gms.wallet;

public class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
