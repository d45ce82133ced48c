// Stand-in for Nearby Connections' ConnectionResolution (play-services-nearby is not served): the
// outcome of a connection attempt. Only getStatus(), which NearField calls.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    public ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
