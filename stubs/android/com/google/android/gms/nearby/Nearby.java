// Stand-in for Google Play services' Nearby entry point (com.google.android.gms:play-services-nearby,
// which no registry serves). Written from NearField's calls only: it hands out the connections client
// of the context (the in-process stand-in, see ConnectionsClient).
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient(context);
    }
}
