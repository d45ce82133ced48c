/*
 * Moves wallet coins between two nearby phones over Google Nearby Connections, with every payload
 * encrypted by libsodium's public-key box. startStuff checks runtime permissions, then Bluetooth,
 * then location, and prompts the user at a pace set by nextPermissionAttemptNow. Only when all
 * three checks pass does it start advertising and discovery, both under the same service id and
 * strategy. Each found endpoint gets a connection request, and each initiated connection is
 * accepted and recorded in connectedPeers under the peer's endpoint name. Incoming byte payloads
 * go to mPayloadCallback, which either confirms a pending coin or hands a wallet coin over and
 * replies with it, while sendStuff encrypts App.confirmCoin for App.showerPubkey and sends it to a
 * peer found in connectedPeers.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NearField {
    public static final String TAG = NearField.class.getName();

    /**
     * Maps a peer's endpoint name to its Nearby endpoint id. In this code both sides advertise and
     * request with their own XMPP user id, so that id is the name sendStuff looks up. Entries are
     * added in onConnectionInitiated and removed when a connection result is not STATUS_OK.
     */
    public HashMap<String, String> connectedPeers = new HashMap<>();

    /**
     * Holds the endpoint ids currently in discovery range: added on found, removed on lost.
     * Cool-down threads read it to decide whether a retry still applies, which is why the set is
     * wrapped by Collections.synchronizedSet.
     */
    private final Set<String> foundEndpoints = Collections.synchronizedSet(new HashSet<>());

    public final EndpointDiscoveryCallback endpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    // An endpoint was found. We request a connection to it.
                    foundEndpoints.add(endpointId);
                    // Uses our own XMPP user id as the endpoint name, which the other side stores
                    // as its connectedPeers key. Success needs no action here because
                    // onConnectionInitiated handles the connection that follows.
                    Nearby.getConnectionsClient(App.getContext())
                            .requestConnection(App.XMPPGlobals.getMyXmppUserid(), endpointId, connectionLifecycleCallback)
                            .addOnSuccessListener(
                                    (Void unused) -> {
                                    })
                            .addOnFailureListener(
                                    (Exception e) -> {
                                        String msg = e.getMessage();
                                        // Only a failure whose message does not mention
                                        // ALREADY_CONNECTED schedules another attempt; an already
                                        // connected peer needs nothing more.
                                        if (!msg.contains("ALREADY_CONNECTED")) {
                                            // retry after a cool down period
                                            Thread coolDown = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Waits 8 seconds on its own thread rather than on
                                                        // the callback thread; an interrupt only shortens
                                                        // the wait, and the retry check still runs.
                                                        Thread.sleep(8000);
                                                    } catch (InterruptedException ie) {
                                                    }
                                                    // Retries only if the endpoint was not lost
                                                    // meanwhile. A retry that fails again starts another
                                                    // cool-down, so attempts repeat every 8 seconds
                                                    // until one succeeds, the failure mentions
                                                    // ALREADY_CONNECTED, or the endpoint is lost.
                                                    if (foundEndpoints.contains(endpointId)) {
                                                        onEndpointFound(endpointId, info);
                                                    }
                                                }
                                            });
                                            coolDown.start();
                                        }
                                    });
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    // Removing the id also cancels the effect of any pending cool-down retry for
                    // this endpoint.
                    foundEndpoints.remove(endpointId);
                }
            };

    public final ConnectionLifecycleCallback connectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    // Automatically accept the connection on both sides.
                    String remoteID = connectionInfo.getEndpointName();
                    // Records the peer before accepting so sendStuff can reach it by name; a later
                    // connection under the same name overwrites the older endpoint id.
                    connectedPeers.put(remoteID, endpointId);

                    connectionInfo.getAuthenticationDigits();

                    // Routes all payloads from this endpoint to mPayloadCallback; the connection
                    // is usable only after both sides have accepted.
                    Nearby.getConnectionsClient(App.getContext()).acceptConnection(endpointId, mPayloadCallback);
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    int st = result.getStatus().getStatusCode();
                    // On any status other than STATUS_OK, removes the entry added in
                    // onConnectionInitiated. The map is keyed by name, not endpoint id, so the
                    // entry is found by searching the values.
                    if (st != ConnectionsStatusCodes.STATUS_OK) {
                        for (Map.Entry<String, String> entry : connectedPeers.entrySet()) {
                            if (entry.getValue().equals(endpointId)) {
                                connectedPeers.remove(entry.getKey());
                                // Stopping after the first removal matters, because continuing to
                                // iterate a HashMap after removing through the map itself throws
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                    }
                }

                // Disconnects leave connectedPeers unchanged, so the endpoint id for that name
                // stays until a new connection replaces it.
                @Override
                public void onDisconnected(String endpointId) {
                }
            };

    /**
     * Handles coin messages from a peer. A payload opens only if it was boxed for our wallet key
     * by the public key it carries. The result is matched against wallet coins by their first
     * Wallet.COINSIZE bytes, and the 16 bytes at offset 128 of the received and stored copies
     * decide between confirming and handing over.
     */
    public final PayloadCallback mPayloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // Non-byte payloads, such as files or streams, are ignored.
            if (payload.getType() == Payload.Type.BYTES) {
                byte[] receivedBytes = payload.asBytes();

                // layout: sender public key (32) | nonce (24) | ciphertext
                if (receivedBytes.length > 64 + 8) {
                    // The length check above needs more than 72 bytes, the 56-byte header plus the
                    // 16-byte authentication tag, so the ciphertext holds at least one plaintext
                    // byte.
                    byte[] otherPubKey = Arrays.copyOf(receivedBytes, 32);
                    byte[] nonce = Arrays.copyOfRange(receivedBytes, 32, 56);
                    byte[] ciphertext = Arrays.copyOfRange(receivedBytes, 56, receivedBytes.length);

                    // crypto_box_easy output is the plaintext plus a 16-byte tag, so the plaintext
                    // is 16 bytes shorter. For example, a 216-byte payload gives 160 bytes of
                    // ciphertext and a 144-byte coin.
                    byte[] decryptedCoin = new byte[ciphertext.length - 16];
                    Sodium sodium = new SodiumAndroid();
                    // Opens the box with the sender's key from the payload and our private key; a
                    // nonzero return means the data was not boxed for this key pair, and the
                    // payload is dropped. The plaintext must be at least 144 bytes because bytes
                    // 128 to 143 are compared below.
                    if (sodium.crypto_box_open_easy(decryptedCoin, ciphertext, ciphertext.length, nonce, otherPubKey, App.wallet.privKey) == 0
                            && decryptedCoin.length >= 128 + 16) {
                        // Only the confirm branch clears App.confirmCoin, so after a handover it
                        // still holds the received bytes.
                        App.confirmCoin = decryptedCoin;

                        int coinIdx;
                        // Scans from the last entry backward and stops at the first coin whose
                        // leading Wallet.COINSIZE bytes match. coinIdx ends at -1 when no coin
                        // matches, and such payloads are dropped.
                        for (coinIdx = App.wallet.cashCoins.size() - 1; coinIdx >= 0; coinIdx--) {
                            if (Arrays.equals(Arrays.copyOfRange(App.confirmCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(App.wallet.cashCoins.get(coinIdx), 0, Wallet.COINSIZE))) {
                                break;
                            }
                        }
                        if (coinIdx != -1) {  // coin is known so far
                            byte msB;
                            // Counts how many of the received coin's bytes 128 to 143 equal its
                            // bytes 0 to 15; a count of 16 means that block fully mirrors the
                            // coin's head.
                            int msb48 = 0;
                            byte[] msB48 = new byte[16];
                            for (int i = 0; i < msB48.length; i++) {
                                msB = (byte) (App.confirmCoin[128 + i] ^ App.confirmCoin[i]);
                                msB48[i] = msB;
                                if (msB == 0) {
                                    msb48++;
                                }
                            }

                            byte[] coin = App.wallet.cashCoins.get(coinIdx);
                            // Makes the same count for the wallet's stored copy of the coin.
                            int lsb48 = 0;
                            byte[] lsB48 = new byte[16];
                            for (int i = 0; i < lsB48.length; i++) {
                                msB = (byte) (coin[i + 128] ^ coin[i]);
                                lsB48[i] = msB;
                                if (msB == 0) {
                                    lsb48++;
                                }
                            }
                            // For example, received 16 with stored 3 confirms. Received 16 with
                            // stored 16, or any received count below 16, takes the handover
                            // branch.
                            if (msb48 == 16 && lsb48 < 16) {  // confirmed
                                App.confirmCoin = null;
                                // Updates the coin's show time and persists the wallet before the
                                // toast and the cash screen appear.
                                App.wallet.setCoinShowTime(coinIdx, null, 0);
                                App.wallet.save();

                                String msg = App.getContext().getString(R.string.coinApproved);
                                Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();

                                App.wallet.silentCashcoinVerify();
                                Intent intent = new Intent(App.getContext(), CashActivity.class);
                                // NEW_TASK is required because the start comes from the
                                // application context, not an activity; CLEAR_TOP with SINGLE_TOP
                                // reuses an existing CashActivity instead of stacking a new one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                App.getContext().startActivity(intent);
                            } else {  // transfer this cashcoin to the new owner
                                for (int i = 0; i < lsB48.length; i++) {
                                    // Copies bytes 0 to 15 into bytes 128 to 143. coin is the same
                                    // array held in cashCoins, so this change is made before the
                                    // coin leaves the wallet, and the changed array is what gets
                                    // sent back.
                                    coin[i + 128] = (byte) coin[i];
                                }
                                // The coin is removed and the wallet saved before the reply is
                                // built, so it stays removed even if encryption or sending does
                                // not happen.
                                App.wallet.cashCoins.remove(coinIdx);
                                App.wallet.save();

                                nonce = new byte[24];

                                // Uses a fresh random 24-byte nonce for the reply, because a nonce
                                // must not be reused with the same key pair.
                                sodium.randombytes_buf(nonce, nonce.length);

                                ciphertext = new byte[coin.length + 16];

                                // Boxes the changed coin to the sender's public key. The reply
                                // uses the same key, nonce, ciphertext layout as incoming
                                // payloads, with our public key in the first 32 bytes, so the
                                // peer's mPayloadCallback can open it.
                                if (sodium.crypto_box_easy(ciphertext, coin, coin.length, nonce, otherPubKey, App.wallet.privKey) == 0) {
                                    byte[] bytes = new byte[otherPubKey.length + nonce.length + ciphertext.length];
                                    System.arraycopy(App.wallet.pubKey, 0, bytes, 0, otherPubKey.length);
                                    System.arraycopy(nonce, 0, bytes, otherPubKey.length, nonce.length);
                                    System.arraycopy(ciphertext, 0, bytes, otherPubKey.length + nonce.length, ciphertext.length);

                                    Payload bytesPayload = Payload.fromBytes(bytes);
                                    Nearby.getConnectionsClient(App.getContext()).sendPayload(endpointId, bytesPayload);
                                }

                                // The toast and the screen change follow even when crypto_box_easy
                                // fails and nothing is sent.
                                String msg = App.getContext().getString(R.string.cashcoinOwnerChanged);
                                Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(App.getContext(), CashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                App.getContext().startActivity(intent);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        }
    };

    /**
     * Advertising and discovery must use the same strategy, and the same service id string, for
     * peers to find each other.
     */
    public static final Strategy STRATEGY = Strategy.P2P_POINT_TO_POINT;

    public final void startAdvertising(Activity activity) {
        AdvertisingOptions advertisingOptions = new AdvertisingOptions.Builder().setStrategy(STRATEGY).build();

        // Advertises under our XMPP user id. Both listeners are empty, so a failure here goes
        // unnoticed and startStuff still returns true.
        Nearby.getConnectionsClient(activity)
                .startAdvertising(
                        App.XMPPGlobals.getMyXmppUserid(), "com.misatix.android.get2clouds", connectionLifecycleCallback, advertisingOptions)
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                        });
    }

    public final void startDiscovery(Activity activity) {
        DiscoveryOptions discoveryOptions = new DiscoveryOptions.Builder().setStrategy(STRATEGY).build();

        // Finds endpoints advertising the same service id and passes each one to
        // endpointDiscoveryCallback.
        Nearby.getConnectionsClient(activity)
                .startDiscovery("com.misatix.android.get2clouds", endpointDiscoveryCallback, discoveryOptions)
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                        });
    }


    // Runtime Permission lists for different API's ---------------------------------------------------

    static public String[] REQUIRED_PERMISSIONS;

    static {
        // Picked once when the class loads, by SDK level. Level 33 and above needs the Bluetooth
        // runtime permissions plus NEARBY_WIFI_DEVICES, with no location. Levels 31 and 32 need
        // the Bluetooth runtime permissions with coarse and fine location. Levels 29 and 30 need
        // the legacy BLUETOOTH and BLUETOOTH_ADMIN with both location permissions, and older
        // levels need coarse location only.
        if (Build.VERSION.SDK_INT >= 33) {
            REQUIRED_PERMISSIONS =
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.NEARBY_WIFI_DEVICES
                    };
        } else if (Build.VERSION.SDK_INT >= 31) {
            REQUIRED_PERMISSIONS =
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
        } else if (Build.VERSION.SDK_INT >= 29) {
            REQUIRED_PERMISSIONS =
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
        } else {
            REQUIRED_PERMISSIONS =
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
        }
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Returns true if the app was granted all the permissions. Otherwise, returns false.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        // Checks against App.getContext(), not the context argument. It returns false at the first
        // permission not granted, and an empty list counts as all granted.
        for (String permission : permissions) {
            if (App.getContext().checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Limits the prompts startStuff shows. After a reset, two more prompts at least 30 seconds
     * apart are counted before a refusal, within 24 hours of the last prompt. Calls closer than 30
     * seconds return true without counting.
     */
    public boolean nextPermissionAttemptNow() {
        SharedPreferences sharedPrefsApp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        long lastPermissionAsking = sharedPrefsApp.getLong("backchannelPermissionLast", 0);
        // Takes the current time in seconds, shifted by App.mDiffNosServerTimeVsLocalTime. On the
        // first call the stored time is 0, so the more-than-24-hours branch resets the count.
        long nW = (new Date().getTime() / 1000) + App.mDiffNosServerTimeVsLocalTime;

        int backchannelPermissionCount = sharedPrefsApp.getInt("backchannelPermissionCount", 0);
        // For example, with the last prompt at 1000: a call at 1010 returns true without counting,
        // a call at 1040 raises the count, and a call at 87401 or later resets it to 0.
        if (nW <= (lastPermissionAsking + 24 * 3600)) {  // less than 24 hours since last permission asking
            if (nW >= (lastPermissionAsking + 30)) {  // at least 30 seconds since last permission asking
                if (backchannelPermissionCount >= 2) {
                    // A refusal leaves both stored values unchanged, so refusals continue until 24
                    // hours after the last accepted prompt.
                    return false;
                }
                backchannelPermissionCount++;
            }
        } else {  // last permission asking was more than 24 hours ago
            backchannelPermissionCount = 0;
        }
        // Every true result stores the current time as the last prompt, including calls within 30
        // seconds, which moves the 24-hour window forward.
        sharedPrefsApp.edit().putInt("backchannelPermissionCount", backchannelPermissionCount).putLong("backchannelPermissionLast", nW).apply();
        return true;
    }

    /**
     * Checks permissions, then the Bluetooth adapter, then the location providers, stopping at the
     * first unmet need. It returns true, and starts advertising and discovery, only when all three
     * are met. A false result may leave a permission request or dialog open, and nothing here
     * starts Nearby after the user responds, so startStuff has to run again.
     */
    public boolean startStuff(Activity activity, boolean promptForEnable) {
        boolean sucess = true;

        if (!hasPermissions(App.getContext(), REQUIRED_PERMISSIONS)) {
            sucess = false;
            // promptForEnable is tested first, so nextPermissionAttemptNow counts an attempt only
            // when a prompt may actually follow.
            if (promptForEnable && nextPermissionAttemptNow()) {
                // Uses request code 1; the result arrives in the activity's
                // onRequestPermissionsResult.
                activity.requestPermissions(REQUIRED_PERMISSIONS, 1);
            } else {
                // When no prompt is shown, App.nearField is cleared; every refusal and cancel path
                // below does the same.
                App.nearField = null;
            }
        } else {  // permissions granted so far
            BluetoothManager bluetoothManager = (BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // A device with no Bluetooth adapter (a null adapter) is treated like a disabled one
            // and gets the same prompt.
            if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {  //adapter not active
                sucess = false;
                if (promptForEnable && nextPermissionAttemptNow()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.enableBluetooth)
                            .setMessage(R.string.nearbyReason)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    App.nearField = null;
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // OK opens the Bluetooth settings with request code 718 for the
                                // activity's onActivityResult. The dialog has no negative button,
                                // and only a cancel clears App.nearField.
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    activity.startActivityForResult(intent, 718);
                                }
                            });

                    // Posted to the UI thread so the dialog is built and shown there, whatever
                    // thread runs startStuff; App.fixDlgStyle is applied after show().
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dlg = builder.create();
                            dlg.show();
                            App.fixDlgStyle(dlg);
                        }
                    });
                } else {
                    App.nearField = null;
                }
            } else {  // adapter active
                LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                // A failure in isProviderEnabled is swallowed and leaves the flag false.
                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                }
                boolean network_enabled = false;
                try {
                    network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                }

                // Either location provider being on is enough. Only when both are off is a dialog
                // offered, built like the Bluetooth one but opening the location settings with
                // request code 719.
                if (!gps_enabled && !network_enabled) {  // location services off so far
                    sucess = false;
                    if (promptForEnable && nextPermissionAttemptNow()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.enableLocation)
                                .setMessage(R.string.nearbyReason)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        App.nearField = null;
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        activity.startActivityForResult(intent, 719);
                                    }
                                });

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog dlg = builder.create();
                                dlg.show();
                                App.fixDlgStyle(dlg);
                            }
                        });
                    } else {
                        App.nearField = null;
                    }
                }
            }
        }

        if (sucess) {
            startAdvertising(activity);
            startDiscovery(activity);
        }

        return sucess;
    }

    /**
     * Returns true once the payload has been handed to sendPayload. It returns false when whom has
     * no entry in connectedPeers, when App.showerPubkey is null, or when encryption fails.
     * App.confirmCoin must be non-null whenever App.showerPubkey is set, because its length is
     * read.
     */
    public boolean sendStuff(String whom) {
        boolean sucess = false;

        // whom is the peer's endpoint name, as stored by onConnectionInitiated.
        String endPointID = connectedPeers.get(whom);
        if (endPointID != null) {
            if (App.showerPubkey != null) {
                byte[] nonce = new byte[24];
                Sodium sodium = new SodiumAndroid();
                sodium.randombytes_buf(nonce, nonce.length);

                // The ciphertext is the coin plus the 16-byte authentication tag.
                byte[] ciphertext = new byte[App.confirmCoin.length + 16];

                // Boxes the coin for App.showerPubkey with our private key; the receiver opens it
                // with the public key placed in the first 32 bytes.
                if (sodium.crypto_box_easy(ciphertext, App.confirmCoin, App.confirmCoin.length, nonce, App.showerPubkey, App.wallet.privKey) == 0) {
                    // layout: own public key (32) | nonce (24) | ciphertext
                    byte[] bytes = new byte[32 + nonce.length + ciphertext.length];
                    System.arraycopy(App.wallet.pubKey, 0, bytes, 0, 32);
                    System.arraycopy(nonce, 0, bytes, 32, nonce.length);
                    System.arraycopy(ciphertext, 0, bytes, 32 + nonce.length, ciphertext.length);

                    Payload bytesPayload = Payload.fromBytes(bytes);
                    // Delivery is asynchronous, so true means only that the send was requested.
                    Nearby.getConnectionsClient(App.getContext()).sendPayload(endPointID, bytesPayload);

                    sucess = true;
                }
            }
        }

        return sucess;
    }
}
