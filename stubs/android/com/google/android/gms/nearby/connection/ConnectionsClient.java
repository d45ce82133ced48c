// Stand-in for Nearby Connections' client (play-services-nearby is not served). The real client talks
// to the Google Play services Nearby service over Bluetooth and Wi-Fi, which cannot be had here; this one
// is the "air" of one process: the devices are the endpoints advertising in it, each found by the
// others that discover the same service, connected point to point when one asks and both accept, and a
// payload sent to an endpoint reaches its payload callback. Callbacks run on the main thread, as the
// real ones do. Only the members NearField calls.
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsClient {
    /** A device: an advertising endpoint, its discovery, and the one endpoint it is connected to. */
    static final class Endpoint {
        String id, name, serviceId;
        Context context;
        ConnectionLifecycleCallback lifecycle;
        EndpointDiscoveryCallback discovery;
        PayloadCallback payloads;
        Endpoint peer;
        boolean accepted;
    }

    /**
     * Every client in the process shares this one list, and its endpoints are never removed, so
     * found, connected and lost endpoints never go away as they do with the real client.
     */
    static final List<Endpoint> air = new ArrayList<>();
    static int nextId = 1;

    private final Context context;

    public ConnectionsClient(Context context) {
        this.context = context;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Task<Void> fail(int code, String message) {
        return Tasks.forException(new ApiException(new Status(code, code + ": " + message)));
    }

    /**
     * The options argument is ignored, so no Strategy is applied here, while the real client uses
     * the strategy given in its AdvertisingOptions.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback connectionLifecycleCallback, AdvertisingOptions options) {
        synchronized (air) {
            Endpoint me = null;
            for (Endpoint e : air)
                if (e.lifecycle == connectionLifecycleCallback) me = e;
            if (me == null) {
                me = new Endpoint();
                me.id = "EP" + (nextId++);
                me.lifecycle = connectionLifecycleCallback;
                air.add(me);
            }
            me.name = name;
            me.serviceId = serviceId;
            me.context = context;
            for (Endpoint other : air)
                if (other != me && other.discovery != null && serviceId.equals(other.serviceId))
                    found(other, me);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback, DiscoveryOptions options) {
        synchronized (air) {
            Endpoint me = null;
            for (Endpoint e : air)
                if (e.context == context) me = e;
            // Discovery here fails with DEVELOPER_ERROR unless this context already advertises,
            // while the real client lets an app discover without advertising.
            if (me == null)
                return fail(CommonStatusCodes.DEVELOPER_ERROR, "discovery without advertising");
            me.discovery = endpointDiscoveryCallback;
            for (Endpoint other : air)
                if (other != me && serviceId.equals(other.serviceId))
                    found(me, other);
        }
        return Tasks.forResult(null);
    }

    private static void found(Endpoint finder, Endpoint other) {
        final EndpointDiscoveryCallback callback = finder.discovery;
        final String id = other.id;
        post(() -> callback.onEndpointFound(id, new DiscoveredEndpointInfo()));
    }

    private static Endpoint byId(String id) {
        for (Endpoint e : air)
            if (e.id.equals(id)) return e;
        return null;
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback connectionLifecycleCallback) {
        synchronized (air) {
            Endpoint me = null;
            for (Endpoint e : air)
                if (e.lifecycle == connectionLifecycleCallback) me = e;
            final Endpoint other = byId(endpointId);
            if (me == null || other == null)
                return fail(8011, "STATUS_ENDPOINT_UNKNOWN");
            if (me.peer == other)
                return fail(8003, "STATUS_ALREADY_CONNECTED_TO_ENDPOINT");
            if (me.peer != null || other.peer != null)
                return fail(8012, "STATUS_OUT_OF_ORDER_API_CALL");
            me.peer = other;
            other.peer = me;
            me.accepted = other.accepted = false;
            final Endpoint requester = me;
            String digits = String.valueOf(1000 + (requester.id + other.id).hashCode() % 9000);
            post(() -> requester.lifecycle.onConnectionInitiated(other.id, new ConnectionInfo(other.name, digits)));
            post(() -> other.lifecycle.onConnectionInitiated(requester.id, new ConnectionInfo(name, digits)));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        synchronized (air) {
            final Endpoint other = byId(endpointId);
            if (other == null || other.peer == null)
                return fail(8011, "STATUS_ENDPOINT_UNKNOWN");
            final Endpoint me = other.peer;
            me.payloads = payloadCallback;
            me.accepted = true;
            if (other.accepted) {
                post(() -> me.lifecycle.onConnectionResult(other.id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK))));
                post(() -> other.lifecycle.onConnectionResult(me.id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK))));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (air) {
            final Endpoint other = byId(endpointId);
            if (other == null || other.peer == null || !other.accepted || !other.peer.accepted)
                return fail(8007, "STATUS_ENDPOINT_IO_ERROR");
            final String from = other.peer.id;
            final PayloadCallback callback = other.payloads;
            post(() -> callback.onPayloadReceived(from, payload));
        }
        return Tasks.forResult(null);
    }
}
