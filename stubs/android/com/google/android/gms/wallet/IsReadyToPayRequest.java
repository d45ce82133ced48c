// Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest (play-services-wallet is served by no
// registry). Written from the calls in googlePay/CheckoutViewModel: it only carries the request JSON.
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }
}
