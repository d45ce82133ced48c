// Stand-in for com.google.android.gms.wallet.WalletConstants (play-services-wallet is served by no
// registry). Only the environment constant googlePay/PaymentsUtil passes to Wallet.WalletOptions.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;

    private WalletConstants() {
    }
}
