// Stand-in for Nearby Connections' PayloadTransferUpdate (play-services-nearby is not served).
// NearField ignores transfer progress, so it has no members.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
}
