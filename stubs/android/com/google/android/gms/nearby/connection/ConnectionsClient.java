// Stand-in for Nearby Connections' client (play-services-nearby is not served). The real client talks
// to the Google Play services Nearby service on a device, which cannot be had here; this one has no
// such service, so every call completes as a failed Task (API_NOT_CONNECTED) and nothing is found.
// Only the members NearField calls.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConnectionsClient {
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback connectionLifecycleCallback, AdvertisingOptions options) {
        return notAvailable();
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback, DiscoveryOptions options) {
        return notAvailable();
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback connectionLifecycleCallback) {
        return notAvailable();
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        return notAvailable();
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        return notAvailable();
    }

    private Task<Void> notAvailable() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Nearby Connections service is not available on this device")));
    }
}
