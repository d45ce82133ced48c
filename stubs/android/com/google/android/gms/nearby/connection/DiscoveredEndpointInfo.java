// Stand-in for Nearby Connections' DiscoveredEndpointInfo (play-services-nearby is not served).
// NearField only passes it on when it retries a connection, so it has no members.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
}
