// Stand-in for Nearby Connections' status codes (play-services-nearby is not served).
// Only STATUS_OK, which NearField compares with; it is the common success code of Play services.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = CommonStatusCodes.SUCCESS;

    private ConnectionsStatusCodes() {
    }
}
