/*
 * Keeps a device's coin wallet: a box key pair, fixed-size coins, locally held cash coins, the
 * next coin set of a transfer, a transaction history and one pending transfer, all stored as
 * binary files in the app's files directory. Server calls go through SendCoinageHttpsRequest, with
 * bodies sealed by crypto_box from the wallet's secret key to the server key. A transfer runs in
 * two steps: transactionStarted stores the pending state and next coins, then
 * tryFinishingTransaction settles it, and finishNextCoins swaps coins for nextCoins or
 * cancelNextCoins drops them. Background threads poll transfer state and re-verify cash coins,
 * sharing these fields.
 */
package com.misatix.android.get2clouds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

public class Wallet
{
    /**
     * Byte length of one coin. The accessors read 8-byte fields stored as XOR pairs: the value
     * from bytes 0..7 and 32..39, and the time, currency and autoverify bit from bytes 8..15 and
     * 40..47. Load, save and every server payload slice buffers in steps of this size, so stored
     * files depend on it.
     */
    public static int COINSIZE = 112;
    /**
     * A cash coin is a coin followed by 48 extra bytes, offsets 112 to 159, holding show time,
     * user id hash, show count and state. Each is XORed against bytes from the coin's first 48
     * bytes. Example: 112 + 48 = 160 bytes per record in the cashCoins file.
     */
    public static int CASHCOINSIZE = COINSIZE + 48;

    /**
     * Static monitor taken by tryFinishingTransaction, so only one settlement runs at a time
     * across all threads and instances.
     */
    public static final Object mTransactLock = new Object();

    /**
     * 32-byte crypto_box public and secret keys. The public key, hex-encoded, names the wallet in
     * server URLs, and the secret key seals every request. terminate sets pubKey to null, which
     * makes prepareNextCoins skip storing next coins.
     */
    public byte[] pubKey, privKey;
    /**
     * Spendable coins of COINSIZE bytes each. The whole list is replaced by nextCoins when a
     * transfer settles.
     */
    public List<byte[]> coins;

    /**
     * Cash coins of CASHCOINSIZE bytes each. save writes them to the cashCoins file, and deletes
     * that file and its backup when this list is empty.
     */
    public List<byte[]> cashCoins;
    /**
     * Server-adjusted second of the last clearance run. It starts at 0, so the first clearance
     * call always passes the 20-second check.
     */
    public long lastClearance;
    /**
     * Set while a silent verification thread runs, so a second start returns at once. The thread
     * clears it when it ends.
     */
    public boolean sVerifyRunning = false;

    /**
     * Persisted by saveTransactions. The last entry is the only one finishNextCoins and
     * cancelNextCoins update.
     */
    public ArrayList<Transaction> transactions;
    public ArrayList<Transaction> btcTransactions;

    /**
     * Replaces coins when a transfer is accepted. It is emptied on both finish and cancel, and
     * save rewrites its file each time.
     */
    public List<byte[]> nextCoins; // nextCoins are received from coinage server

    /**
     * Kind of pending transfer, 0 when there is none. Values 1 to 9 pick the user label in
     * transactionStarted and the server call in tryFinishingTransaction. Types 1, 3, 6 and 8 also
     * persist pending_targetCoin.
     */
    public int pending_type;
    /**
     * 16 binary bytes. They are hex-encoded into the 32-character id of the transaction record.
     */
    public byte[] pending_transactionId;
    public byte[] pending_targetCoin;
    /**
     * Note id taken from the starting note for types 1 and 2. transactionStarted sets it to 0 for
     * every other type.
     */
    public long pending_noteId;
    /**
     * For types 4, 5, 7 and 9, these cash coins are appended to cashCoins once
     * tryFinishingTransaction gets an accepted settlement.
     */
    public List<byte[]> pending_inCash;
    public List<byte[]> pending_outCash;

    /**
     * Order matters: load ends by resetting transactions and btcTransactions to empty lists, so
     * the two loaders must run after it to fill them.
     */
    public Wallet()
    {
        load();
        loadTransactions();
        loadBtcTransactions();
    }

    /**
     * Adds identifying query parameters, then sends a basic-auth GET, or a form-encoded POST when
     * postData is set. It repeats until a terminal outcome: a 200 with its body read into retData,
     * a second 401, an unrecoverable 403 or 406, or any other status. The returned statusCode is
     * the last one seen, and this method sets retData only on 200. Connection and stream
     * exceptions propagate to the caller.
     */
    public static App.HttpsResponse SendCoinageHttpsRequest(String urlStr, byte[] postData) throws Exception
    {
        boolean success = false;
        int id;

        App.HttpsResponse hResp = new App.HttpsResponse();

        String phoneNr = App.XMPPGlobals.getMyXmppPhoneNr();
        String accesskey = App.XMPPGlobals.getMyAccesskey();

        // If the URL already carries either default access key, neither phonenumber nor accesskey
        // is appended, so the request keeps that key.
        boolean hasDefaultAccessKey = (urlStr.contains("accesskey=" + App.mDefaultAccesskey1) || urlStr.contains("accesskey=" + App.mDefaultAccesskey2));

        // Each parameter is appended only when absent, with '?' for the first one and '&' after
        // that. Example: "x.php" with phone "123" becomes "x.php?phonenumber=123", and the access
        // key follows as "&accesskey=...".
        if (hasDefaultAccessKey == false && urlStr.contains("phonenumber=") == false && phoneNr != null && phoneNr.length() != 0) urlStr += (urlStr.contains("?") == false ? "?" : "&") + "phonenumber=" + phoneNr;
        if (hasDefaultAccessKey == false && urlStr.contains("accesskey=") == false && accesskey != null && accesskey.length() != 0) urlStr += (urlStr.contains("?") == false ? "?" : "&") + "accesskey=" + accesskey;
        if (urlStr.contains("deviceid=") == false) urlStr += (urlStr.contains("?") == false ? "?" : "&") + "deviceid=" + XMPPPhonenumber.getAppDeviceId();
        if (urlStr.contains("vc=") == false) urlStr += (urlStr.contains("?") == false ? "?" : "&") + "vc=" + App.mVersionCode;

        String txIdName;
        // The two transact endpoints carry a request id stored in shared preferences under a
        // per-endpoint key. It is created once and resent by every call, retries included, until a
        // 200 removes it. A plain '&' works here because deviceid and vc were already added, so
        // the URL has a query.
        if (urlStr.startsWith("https://payments.example/coinage/transact.php") || urlStr.startsWith("https://payments.example/coinage/transact0.php")) {
            txIdName = (urlStr.startsWith("https://payments.example/coinage/transact.php") ? "transactRequestId" : "transact0RequestId");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            String requestid = prefs.getString(txIdName, "");
            if (requestid.isEmpty()) {
                requestid = XMPPTransfer.getNewIdent();
                prefs.edit().putString(txIdName, requestid).apply();
            }

            urlStr += "&requestid=" + requestid;
        } else
            txIdName = "";

        URL url = new URL(urlStr);
        boolean accesskeyChanged = false;
        boolean accountsSwapped = false;
        // Each pass opens a fresh connection. Only two cases repeat the loop: the first 401, after
        // the accounts are swapped, and the first 403 whose access key could be replaced. Setting
        // success to true ends the loop.
        do {
            HttpsURLConnection con;
            con = (HttpsURLConnection) url.openConnection();
            con.setAllowUserInteraction(false);
            con.setInstanceFollowRedirects(true);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            // Both values are in milliseconds. A stalled connect or read throws
            // SocketTimeoutException out of this method.
            con.setConnectTimeout(7000);
            con.setReadTimeout(7000);
            // Read from App inside the loop, so the retry after a 401 picks up whatever
            // swapCoinageServerAccounts left there.
            String userName = App.COINAGE_PHPS_USERNAME;
            String password = App.COINAGE_PHPS_PASSWORD;
            String credentials = userName + ":" + password;
            // Base64.DEFAULT ends the encoding with a newline, which trim removes before it goes
            // into the header.
            String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT).trim();
            con.setRequestProperty ("Authorization", base64EncodedCredentials);

            // Do we have POST or GET data?
            if (postData != null) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The body is written before getResponseCode, which completes the exchange and
                // blocks until the status arrives.
                OutputStream wr = new BufferedOutputStream(con.getOutputStream());
                wr.write(postData);

                wr.flush();
                wr.close();
            } else {
                con.setRequestMethod("GET");
                con.connect();
            }

            // Check the status (like 200, 401, 403, 406...)
            // before proceeding
            hResp.statusCode = con.getResponseCode();
            if (hResp.statusCode == HttpsURLConnection.HTTP_OK) {
                success = true;
                // Only a 200 clears the stored request id. Any other outcome leaves it for the
                // next transact call to resend.
                if (txIdName.isEmpty() == false) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    prefs.edit().remove(txIdName).apply();
                }

                // Read the response data
                int sz = con.getContentLength();
                // getContentLength returns -1 when the server sends no length, as with chunked
                // replies. The body is then collected in 16 KiB reads until end of stream.
                if (sz == -1) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[16384];

                    InputStream is = con.getInputStream();
                    while ((nRead = is.read(data)) != -1) {
                        if (nRead > 0)
                            byteBuffer.write(data, 0, nRead);
                    }
                    byteBuffer.close();

                    hResp.retData = byteBuffer.toByteArray();
                } else {
                    // With a known length, reading continues until the array is full. An early end
                    // of stream stops the loop and leaves the remaining bytes zero.
                    hResp.retData = new byte[sz];
                    InputStream b = new BufferedInputStream(con.getInputStream());
                    int offs = 0;
                    while (offs < hResp.retData.length) {
                        int cnt = b.read(hResp.retData, offs, hResp.retData.length - offs);
                        if (cnt < 0) break;
                        offs += cnt;
                    }
                    b.close();
                }
            } else if (hResp.statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // After the first 401 the server accounts are swapped and success stays false, so
                // the request repeats once with the other account; a further 401 ends the loop.
                if (accountsSwapped == false) {
                    App.swapCoinageServerAccounts(credentials);
                    accountsSwapped = true;
                } else
                    success = true;
            } else if ((hResp.statusCode != HttpsURLConnection.HTTP_FORBIDDEN) && (hResp.statusCode != HttpsURLConnection.HTTP_NOT_ACCEPTABLE)) {
                // Any status other than 200, 401, 403 and 406 ends the loop without reading a body
                // and leaves the code for the caller.
                success = true;
            } else {
                // A 403 gets one retry with a new access key. The old key is the 32 characters
                // after "accesskey=", which is 10 characters long. If changeAccessKey returns an
                // empty string, the error path below runs. continue in a do-while jumps to the
                // condition, and success is still false, so the loop reruns with the new URL.
                if (hResp.statusCode == HttpsURLConnection.HTTP_FORBIDDEN && accesskeyChanged == false) {
                    id = urlStr.indexOf("accesskey=");
                    if (id != -1) {
                        String oldAccesskey = urlStr.substring(id + 10, id + 42);
                        String newAccesskey = XMPPPhonenumber.changeAccessKey(oldAccesskey);
                        if (newAccesskey.length() > 0) {
                            urlStr = urlStr.replace("accesskey=" + oldAccesskey, "accesskey=" + newAccesskey);
                            url = new URL(urlStr);
                            accesskeyChanged = true;
                            continue;
                        }
                    }
                }

                // Reads the error body up to the first empty line, joining lines with newlines.
                // Its opening word picks which message is shown.
                InputStreamReader in = new InputStreamReader(con.getErrorStream());
                BufferedReader buff = new BufferedReader(in, 8192);
                String line;
                String response = "";
                while ((line = buff.readLine()) != null && line.length() > 0)
                    response += line + "\n";
                buff.close();
                con.disconnect();

                // The text reads as an authorization failure for 403 and as a generic error for
                // 406.
                String errStr = (hResp.statusCode == HttpsURLConnection.HTTP_FORBIDDEN ? App.getContext().getString(R.string.authorizationFailed) : App.getContext().getString(R.string.error));
                // On a 403, number_not_found or contact_deleted shows a toast without a log. It
                // also opens phone number settings unless an alert, the settings screen or the
                // auth code dialog is already showing.
                if (hResp.statusCode == HttpsURLConnection.HTTP_FORBIDDEN && (response.startsWith("number_not_found") || response.startsWith("contact_deleted"))) {
                    ToastActivity.ShowToastSendNoLog(errStr, hResp.statusCode);
                    if (App.getCurrentActivity().startsWith("XMPPAlert") == false && App.getCurrentActivity().startsWith("MessSettings") == false && XMPPPhonenumber.mWaitForAuthCodeDialog == null)
                        XMPPAlertActivity.ShowAlertAndOpenPhoneNumberSettings(App.getContext().getResources().getString(R.string.pleaseEnterPhonenumberInSettings));
                } else if (response.startsWith("send_no_log_to_nos"))
                    ToastActivity.ShowToastSendNoLog(errStr, hResp.statusCode);
                else {
                    // The report attached to the toast carries the URL with the key masked, the
                    // error body, the phone number or "isEmpty", and the stack trace.
                    String stackTrace = App.XMPPGlobals.getStackTrace();

                    // failed
                    String myPhoneNr = (phoneNr.isEmpty() == false ? phoneNr : "isEmpty");

                    // the access key is not included in the error report
                    String msg =  urlStr.replaceAll("accesskey=[^&]*", "accesskey=hidden") + "\nresonse: " + response + "phonenumber: " + myPhoneNr + "\ntrace: " + stackTrace;
                    ToastActivity.ShowToast(errStr, hResp.statusCode, msg + "\ntrace: " + stackTrace);

                    if (phoneNr.isEmpty()) XMPPAlertActivity.ShowAlertAndOpenPhoneNumberSettings(App.getContext().getResources().getString(R.string.pleaseEnterPhonenumberInSettings));
                }

                // Every error path ends the loop here. Only the access key retry above skips it.
                success = true;
            }
        } while (success == false);

        return hResp;
    }

    /**
     * The value is split over two big-endian longs at offsets 0 and 32, combined by XOR. Example:
     * 5 at offset 0 and 3 at offset 32 give 5 ^ 3 = 6. The array needs at least 40 bytes, or put
     * throws.
     */
    public static long getCoinValue(byte[] coin)
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        long val0, val1;

        buf.put(coin, 0, 8);    // value0
        buf.rewind();
        val0 = buf.getLong();

        buf.clear(); buf.put(coin, 32, 8);  // value1
        buf.rewind();
        val1 = buf.getLong();

        return val0 ^ val1;
    }

    /**
     * Uses the long pair at offsets 8 and 40; the low 40 bits are the time. Example: a combined
     * word 0x0001_0000_0000_1234 yields 0x1234. The upper 16 bits of the same word are the
     * currency.
     */
    public static long getCoinTime(byte[] coin)
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        long val0, val1;

        buf.put(coin, 8, 8);    // value0
        buf.rewind();
        val0 = buf.getLong();

        buf.clear(); buf.put(coin, 40, 8);  // value1
        buf.rewind();
        val1 = buf.getLong();

        return (val0 ^ val1) & 0x000000FFFFFFFFFFL;
    }

    /**
     * Takes the top 16 bits of the word from offsets 8 and 40. The arithmetic shift keeps the
     * sign, so a word with its highest bit set gives a negative currency. Example:
     * 0x0001_0000_0000_1234 gives 1.
     */
    public static int getCoinCurrency(byte[] coin)
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        long val0, val1;

        buf.put(coin, 8, 8);    // value0
        buf.rewind();
        val0 = buf.getLong();

        buf.clear(); buf.put(coin, 40, 8);  // value1
        buf.rewind();
        val1 = buf.getLong();

        long val = val0 ^ val1;
        val >>= 48;

        return (int) val;
    }

    /**
     * Reads bit 47 of the same combined word, just below the currency field, and returns 0 or 1.
     */
    public static int getCoinAutoverify(byte[] coin)
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        long val0, val1;

        buf.put(coin, 8, 8);    // value0
        buf.rewind();
        val0 = buf.getLong();

        buf.clear(); buf.put(coin, 40, 8);  // value1
        buf.rewind();
        val1 = buf.getLong();

        long val = val0 ^ val1;
        val >>= 47;
        val &= 1;

        return (int) val;
    }

    /**
     * Tells whether a cash coin carries another user's id hash. The current user id's first 32 hex
     * characters are decoded to 16 bytes. The stored hash is bytes 128..143 XORed with bytes
     * 0..15. It returns true only when that hash is not all zero and differs from ours. Short
     * arrays, all-zero hashes and matches give false.
     */
    public static boolean getCoinFromOther(byte[] cashCoin)
    {
        if (cashCoin.length < CASHCOINSIZE) return false;

        Sodium sodium = new SodiumAndroid();

        byte[] sourceBuffer = App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8);

        byte[] destBuffer = new byte[32 / 2];
        com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
        sodium.sodium_hex2bin(destBuffer, 16, sourceBuffer, 32, null, binL, hexL);

        byte[] userIdHex = Arrays.copyOf(destBuffer, 16);

        // Example: if bytes 128 and 0 both hold 0x5A, hash byte 0 is 0 and counts toward the
        // all-zero check.
        byte[] useridHash = new byte[16];
        int hashValue0Cnt = 0;
        for (int i = 0; i < 16; i++) {
            useridHash[i] = (byte) (cashCoin[i + 16 * 8] ^ cashCoin[i]);
            if (useridHash[i] == 0)
                hashValue0Cnt++;
        }

        // a cash coin from any other source than us
        if (hashValue0Cnt != 16 && !Arrays.equals(userIdHex, useridHash))
            return true;

        return false;
    }

    /**
     * The show time is bytes 16..23 XOR bytes 112..119. An array shorter than CASHCOINSIZE gives
     * 0.
     */
    public static long getCoinShowTime(byte[] cashCoin)
    {
        if (cashCoin.length < CASHCOINSIZE) return 0;

        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        long val0, val1;

        buf.put(cashCoin, 16, 8);    // value0
        buf.rewind();
        val0 = buf.getLong();

        buf.clear(); buf.put(cashCoin, 112, 8);  // value1
        buf.rewind();
        val1 = buf.getLong();

        return val0 ^ val1;
    }

    /**
     * The show count is the big-endian int at 32 XOR the int at 144 (112 + 32).
     */
    public static int getCoinShowCount(byte[] cashCoin)
    {
        if (cashCoin.length < CASHCOINSIZE) return 0;

        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        int val0, val1;

        buf.put(cashCoin, 32, 4);    // value0
        buf.rewind();
        val0 = buf.getInt();

        buf.clear(); buf.put(cashCoin, 112 + 32, 4);  // value1
        buf.rewind();
        val1 = buf.getInt();

        return val0 ^ val1;
    }

    /**
     * The state is the int at 36 XOR the int at 148. silentCashcoinVerify sets it to 1 through
     * setCoinState.
     */
    public static int getCoinState(byte[] cashCoin)
    {
        if (cashCoin.length < CASHCOINSIZE) return 0;

        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);

        int val0, val1;

        buf.put(cashCoin, 32 + 4, 4);    // value0
        buf.rewind();
        val0 = buf.getInt();

        buf.clear(); buf.put(cashCoin, 112 + 32 + 4, 4);  // value1
        buf.rewind();
        val1 = buf.getInt();

        return val0 ^ val1;
    }

    /**
     * Stamps the cash coin with the server-adjusted current second and the current user's id hash,
     * which also counts one more show.
     */
    public void setCoinShowTime(int cashCoinIdx)
    {
        long showTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        setCoinShowTime(cashCoinIdx, App.XMPPGlobals.getMyXmppUserid(), showTime);
    }

    /**
     * Rewrites the extra fields of the cash coin at cashCoinIdx in place. An out-of-range index is
     * ignored, and nothing is written to disk here. Bytes 112..119 become showTime XOR bytes
     * 16..23, and bytes 120..127 become a copy of bytes 24..31, so getCoinShowTime reads back
     * showTime. A null userid leaves the id hash untouched.
     */
    public void setCoinShowTime(int cashCoinIdx, String userid, long showTime)
    {
        if (cashCoins.size() > cashCoinIdx) {
            byte[] cashCoin = cashCoins.get(cashCoinIdx);

            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.order(ByteOrder.BIG_ENDIAN);

            buf.putLong(showTime);    // value0
            buf.putLong(0);
            for (int s, i = 0; i < 16; i++) {
                s = i + COINSIZE;
                cashCoin[s] = (byte) (buf.array()[i] ^ cashCoin[i + 16]);
            }

            if (userid != null) {
                // useridHash
                SodiumAndroid sodium = new SodiumAndroid();

                byte[] sourceBuffer = userid.getBytes(StandardCharsets.UTF_8);

                byte[] destBuffer = new byte[32 / 2];
                com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
                sodium.sodium_hex2bin(destBuffer, 16, sourceBuffer, 32, null, binL, hexL);

                byte[] useridHash = Arrays.copyOf(destBuffer, 16);

                // The hash is stored XORed with bytes 0..15, so getCoinFromOther recovers it with
                // the same XOR.
                for (int i = 0; i < 16; i++) {
                    cashCoin[i + 16 * 8] = (byte) (useridHash[i] ^ cashCoin[i]);
                }
            }

            // A nonzero showTime also raises the show count. The count is decoded from bytes
            // 144..147 XOR 32..35, negatives are clamped to 0, one is added, and the result is
            // encoded back. Example: a stored -1 becomes 1, and a stored 2 becomes 3. A showTime
            // of 0 leaves the count unchanged.
            if (showTime != 0) {
                byte[] b = new byte[16];
                for (int i = 0; i < 16; i++) {
                    b[i] = (byte) (cashCoin[i + 8* 18] ^ cashCoin[i + 16 * 2]);
                }

                // The buffer stays big-endian. Only the first four decoded bytes are read as the
                // count; the other twelve bytes of b are not used.
                buf.rewind(); buf.put(b, 0, 4);
                buf.rewind(); int count = buf.getInt();
                if (count < 0) count = 0;
                buf.rewind(); count++; buf.putInt(count);
                for (int i = 0; i < 4; i++) {
                    cashCoin[i + 18 * 8] = (byte) (buf.array()[i] ^ cashCoin[i + 16 * 2]);
                }
            }

            cashCoins.set(cashCoinIdx, cashCoin);
        }
    }

    /**
     * Encodes state as the int XOR bytes 36..39 into bytes 148..151. It then saves the whole
     * wallet, which setCoinShowTime does not.
     */
    public void setCoinState(int cashCoinIdx, int state)
    {
        if (cashCoins.size() > cashCoinIdx) {
            byte[] cashCoin = cashCoins.get(cashCoinIdx);

            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.BIG_ENDIAN);

            buf.putInt(state);
            for (int s, i = 0; i < 4; i++) {
                s = i + COINSIZE + 32 + 4;
                cashCoin[s] = (byte) (buf.array()[i] ^ cashCoin[i + 16 * 2 + 4]);
            }

            cashCoins.set(cashCoinIdx, cashCoin);

            save();
        }
    }

    /**
     * Asks the server for the transfer state, sending the hex id decoded to 16 bytes as the POST
     * body. Only the first reply byte is used, as a character. '2' or '3' finishes the transfer,
     * with trust accepted for '3'. '1' cancels it. Both clear the pending type and return true.
     * Any other reply, a non-200 status or an exception returns false and leaves the wallet
     * unchanged.
     */
    public boolean isPendingFinished(String transactionIdStr)
    {
        try {
            byte[] txId = new byte[16];

            final Sodium sodium = new SodiumAndroid();

            com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
            sodium.sodium_hex2bin(txId, 16, transactionIdStr.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);

            App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/transstate.php", txId);
            if (hResp.statusCode == 200) {
                // An empty 200 body throws here, and the catch turns that into false.
                byte trustState = hResp.retData[0];
                long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                if (trustState == '2' || trustState == '3') {
                    finishNextCoins(now, (trustState == '3'));
                    pending_type = 0;
                    savePending();

                    return true;
                } else if (trustState == '1') {
                    cancelNextCoins(now);
                    pending_type = 0;
                    savePending();

                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Makes the same query without touching the wallet. It returns the state digit 0 to 3, or -1
     * for any other byte, status or exception.
     */
    public static int checkTrusteeState(String transactionIdStr)
    {
        try {
            byte[] txId = new byte[16];

            final Sodium sodium = new SodiumAndroid();

            com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
            sodium.sodium_hex2bin(txId, 16, transactionIdStr.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);

            App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/transstate.php", txId);
            if (hResp.statusCode == 200) {
                byte state = hResp.retData[0];
                if (state >= '0' && state <= '3') {
                    return state - '0';
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * The polling thread writes the seconds left in the 30-second window here. It is set to 0 once
     * the server reports an end.
     */
    public long secondsLeft = 0;
    /**
     * Stops a second polling thread from starting. Clearing it from outside also ends the polling
     * loop early.
     */
    public boolean revokeCheckRunning = false;

    /**
     * Starts one background thread for the newest transaction, but only when it is still open
     * (finishTime 0) or has both low state bits set. The thread polls for up to 30 seconds after
     * the start time. It then asks transtrust for the final outcome with the next coins, settles
     * the wallet, and updates note noteId when noteId is 0 or more. The call returns at once. It
     * does nothing with no transactions or while a thread runs.
     */
    public void checkPendingTransaction(final long noteId)
    {
        if (revokeCheckRunning == false && transactions.size() > 0) {
            final Transaction trans = transactions.get(transactions.size() - 1);

            if (trans.finishTime == 0 || ((trans.state & 3) == 3)) {
                revokeCheckRunning = true;

                final Thread revokeCheckThread = new Thread(new Runnable() {
                    public void run() {
                        do {
                            long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                            // Example: startTime 1000 and now 1010 leave 20 seconds, and each pass
                            // sleeps one second.
                            secondsLeft = (trans.startTime + 30) - now;
                            if (secondsLeft > 0) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }

                            // The server is asked when secondsLeft is a multiple of 3 or already
                            // past due, such as at 18, 15 and 12. A finished result sets
                            // secondsLeft to 0, which ends the loop.
                            if ((secondsLeft % 3) == 0 || secondsLeft < 0) {
                                if (isPendingFinished(trans.transactionId))
                                    secondsLeft = 0;
                            }

                            App.updateCurrentActivity();
                        } while (secondsLeft > 0 && revokeCheckRunning);

                        // transtrust is called after the window whether or not polling settled the
                        // transfer. finishNextCoins and cancelNextCoins do nothing once the newest
                        // record is closed.
                        byte[] hexWallet = new byte[64 + 1];

                        final Sodium sodium = new SodiumAndroid();

                        // The 32-byte key becomes 64 hex characters plus a terminator, so only the
                        // first 64 bytes form the URL value.
                        sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

                        byte[] txId = new byte[16];
                        com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
                        sodium.sodium_hex2bin(txId, 16, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);

                        byte[] data = dataPlusNextWallet4Coinage(txId);
                        try {
                            App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/transtrust.php?wallet=" + new String(hexWallet, 0, 64), data);
                            // The reply is a 24-byte nonce followed by a box. The minimum of 24 +
                            // 16 + 9 bytes guarantees 9 plaintext bytes: an 8-byte big-endian
                            // finish time and one state byte.
                            if (hResp.statusCode == 200 && hResp.retData.length >= 24 + 16 + 9) {
                                byte[] nonce = Arrays.copyOf(hResp.retData, 24);

                                byte[] bts = Arrays.copyOfRange(hResp.retData, 24, hResp.retData.length);

                                byte[] msgBuffer = new byte[bts.length - 16];

                                if (sodium.crypto_box_open_easy(msgBuffer, bts, bts.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                    ByteBuffer buf = ByteBuffer.allocate(8);
                                    buf.order(ByteOrder.BIG_ENDIAN);
                                    buf.put(msgBuffer, 0, 8);
                                    buf.rewind();
                                    long finishTime = buf.getLong();

                                    byte trState = msgBuffer[8];
                                    // State 2 or higher finishes the transfer, and 1 cancels it. 0
                                    // leaves it pending. For the note, ";b=1" is removed, and a
                                    // cancel also appends "[canceled]".
                                    if (trState >= 2) {
                                        if (noteId >= 0) {
                                            DataAdapter da = new DataAdapter();
                                            da.open(false);

                                            DataAdapter.BotherMeNoteInfo bmNote = da.fetchBotherMeNote(noteId);
                                            String txt = bmNote.getText();
                                            txt = txt.replace(";b=1", "");
                                            bmNote.setText(txt);
                                            da.updateBotherMeNote(bmNote);

                                            da.close();
                                        }

                                        finishNextCoins(finishTime, (trState == 3));
                                        pending_type = 0;
                                        savePending();
                                    } else if (trState == 1) {
                                        if (noteId >= 0) {
                                            DataAdapter da = new DataAdapter();
                                            da.open(false);

                                            DataAdapter.BotherMeNoteInfo bmNote = da.fetchBotherMeNote(noteId);
                                            String txt = bmNote.getText();
                                            txt = txt.replace(";b=1", "");
                                            txt += "[canceled]";
                                            bmNote.setText(txt);
                                            da.updateBotherMeNote(bmNote);

                                            da.close();
                                        }

                                        cancelNextCoins(finishTime);
                                        pending_type = 0;
                                        savePending();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                        App.updateCurrentActivity();

                        // Cleared at the end of the thread, so a later call can start a new
                        // polling thread.
                        revokeCheckRunning = false;
                    }
                });
                revokeCheckThread.start();
            }
        }
    }

    /**
     * Pays for the note whose ident equals ourMessageId, and refuses with a toast while another
     * transfer is pending. For a service request it uses up a matching "serviceMoney" entry and
     * posts a payment note without a server call. Otherwise it reads the amount and currency from
     * the note text. A background thread then calls pay.php, stores a payment note, starts a type
     * 2 transfer with the returned next coins and tries to finish it.
     */
    public void initiatePayment(String ourMessageId)
    {
        if (App.wallet.pending_type > 0) {
            XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.finishPending));
            return;
        }

        DataAdapter.BotherMeNoteInfo bmNote;
        DataAdapter da = new DataAdapter();
        da.open(true);
        // Single quotes are doubled so the id fits inside the SQL string literal. A null id
        // becomes the text null inside the quotes.
        bmNote = da.fetchBotherMeNote("ident = '" + (ourMessageId == null ? null : ourMessageId.replace("'", "''")) + "'");
        da.close();

        if (bmNote == null) return;

        final Sodium sodium = new SodiumAndroid();
        final byte[] hexWallet = new byte[64 + 1];
        sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

        if (bmNote.isServiceRequest()) {
            // The first 32 characters of the note text are the service id. Matching "serviceMoney"
            // entries start with that id, and the rest of the entry becomes the start of the new
            // note text.
            String serviceId = bmNote.getText().substring(0, 32);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

            // Copied into a new set first, because the set returned by getStringSet must not be
            // modified.
            Set<String> serviceMoney = new HashSet<>(prefs.getStringSet("serviceMoney", new HashSet<String>()));
            for (String s : serviceMoney) {
                if (s.startsWith(serviceId)) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    // The received time is now and the expiry is seven days later. Both are
                    // shifted by the server offset, given in seconds and multiplied by 1000 into
                    // milliseconds.
                    long receivedDate = System.currentTimeMillis() + ((long) App.mDiffNosServerTimeVsLocalTime) * 1000;
                    long expireDate = cal.getTimeInMillis() + ((long) App.mDiffNosServerTimeVsLocalTime) * 1000;

                    // create new payment info note
                    DataAdapter.BotherMeNoteInfo newNote = new DataAdapter.BotherMeNoteInfo(0x10000, receivedDate, expireDate, -1);

                    String noteStr = bmNote.getText();
                    // The description is the first ';'-separated value after ";f=". Example:
                    // ";f=a.jpg;x" gives "a.jpg". Without ";f=" it is "service received". A stored
                    // serviceFee is appended once and then removed.
                    int id = noteStr.indexOf(";f=");
                    if (id >= 0) {
                        noteStr = noteStr.substring(id + 3);
                        int ni = noteStr.indexOf(";");
                        if (ni >= 0)
                            noteStr = noteStr.substring(0, ni);
                    } else
                        noteStr = "service received";

                    String fee = prefs.getString("serviceFee", null);
                    if (fee != null) {
                        noteStr += ", " + fee;
                        prefs.edit().remove("serviceFee").apply();
                    }

                    newNote.setText(s.substring(32) + ";b=1" + ";d=" + noteStr);
                    newNote.setMsgTo(bmNote.getMsgGroup());
                    newNote.setMsgGroup(bmNote.getMsgGroup());
                    newNote.setBugMeMode(2);
                    newNote.setSelfieCheck(false);
                    newNote.setSendState(4);

                    da.open(false);
                    da.createBotherMeNote(newNote);
                    da.close();
                    App.updateCurrentActivity();

                    XMPPTransfer t = new XMPPTransfer(true);
                    t.SendGroupNote(newNote, bmNote.getMsgGroup(), null);

                    serviceMoney.remove(s);
                    // Storing null for an empty set removes the key from the preferences.
                    prefs.edit().putStringSet("serviceMoney", (serviceMoney.size() == 0 ? null : serviceMoney)).apply();

                    // Only the first matching entry is used. Without a match, the method returns
                    // without paying.
                    return;
                }
            }
            da.close();

            return;
        }

        // The currency comes from ";cur=<n>;". A ';' must follow the number, or the substring call
        // throws.
        int currency = 0;
        int id = bmNote.getText().indexOf(";cur=");
        if (id >= 0) {
            int ni = bmNote.getText().indexOf(';', id + 5);
            currency = Integer.parseInt(bmNote.getText().substring(id + 5, ni));
        }

        long usdOfferAmount = 0;
        id = bmNote.getText().indexOf(";pom=");
        // The ";pom=" amount is read only for currency 0.
        if (currency == 0 && id >= 0) {
            int ni = bmNote.getText().indexOf(';', id + 5);
            usdOfferAmount = Long.parseLong(bmNote.getText().substring(id + 5, ni));
        }

        // A ";cdo=" value replaces any earlier amount. For currency 0 the amount is cdo * 1e10 /
        // btcRate, otherwise cdo * 10000. Example: cdo 5 with currency 1 gives 50000. cdo 100 with
        // btcRate 50000 gives 20000000.
        id = bmNote.getText().indexOf(";cdo=");
        if (id >= 0) {
            int ni = bmNote.getText().indexOf(';', id + 5);
            long cdo = Long.parseLong(bmNote.getText().substring(id + 5, ni));
            usdOfferAmount = (currency == 0 ? (long) (cdo * 10000000000.0 / App.btcRate) : (long) (cdo * 10000.0));
        }

        final long finalOAmount = usdOfferAmount;
        final int finalCurrency = currency;
        Thread paymentThread = new Thread(new Runnable() {
            public void run() {
                // The amount goes out as 8 big-endian bytes, placed ahead of all current coins in
                // one box.
                byte dataBuf[] = new byte[8];
                ByteBuffer buf = ByteBuffer.allocate(8);
                buf.order(ByteOrder.BIG_ENDIAN);
                buf.putLong(finalOAmount);
                System.arraycopy(buf.array(), 0, dataBuf, 0, 8);

                byte[] data = dataPlusWallet4Coinage(dataBuf);
                try {
                    App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/pay.php?wallet=" + new String(hexWallet, 0, 64) + "&currency=" + finalCurrency, data);
                    // More than 40 bytes means the 24-byte nonce plus more than the 16-byte MAC.
                    // The opened plaintext holds a 16-byte user id, an empty coin, then the next
                    // coins.
                    if (hResp.statusCode == 200 && hResp.retData.length > 40) {
                        byte[] nonce = Arrays.copyOf(hResp.retData, 24);

                        byte[] bts = Arrays.copyOfRange(hResp.retData, 24, hResp.retData.length);

                        byte[] msgBuffer = new byte[bts.length - 16];

                        if (sodium.crypto_box_open_easy(msgBuffer, bts, bts.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                            String filesList = "";
                            String noteStr = bmNote.getText();
                            int id = noteStr.indexOf(";f=");
                            if (id >= 0) {
                                // More than one ';'-separated piece after ";f=" gives an "n files"
                                // text. A single piece gives the file name after its last '/'.
                                String[] files = noteStr.substring(id + 3).split(";");
                                if (files.length > 1)
                                    filesList = App.getContext().getString(R.string.nFiles).replace("%COUNT%", String.format("%d", files.length));
                                else
                                    filesList = files[0].substring(files[0].lastIndexOf('/') + 1);
                            }

                            byte[] userId = Arrays.copyOfRange(msgBuffer, 0, 16);
                            byte[] emptyCoinBuf = Arrays.copyOfRange(msgBuffer, 16, 16 + COINSIZE);

                            long currentTime = System.currentTimeMillis();
                            int currentYear = App.mVersionCode;

                            ArrayList<byte[]> nextCoins = new ArrayList<byte[]>();
                            // The next-coin count is the plaintext length (bts.length - 16), minus
                            // 16 id bytes and one empty coin, divided by COINSIZE. Example: bts of
                            // 368 bytes gives (368 - 32 - 112) / 112 = 2 next coins. A trailing
                            // partial coin is dropped.
                            for (int i = 0; i < (bts.length - (16 + 16) - COINSIZE) / COINSIZE; i++)
                                nextCoins.add(Arrays.copyOfRange(msgBuffer, 16 + (1 + i) * COINSIZE, 16 + (1 + i + 1) * COINSIZE));

                            // create new payment info note
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DAY_OF_YEAR, 7);
                            long receivedDate = System.currentTimeMillis() + ((long) App.mDiffNosServerTimeVsLocalTime) * 1000;
                            long expireDate = cal.getTimeInMillis() + ((long) App.mDiffNosServerTimeVsLocalTime) * 1000;

                            DataAdapter.BotherMeNoteInfo newNote = new DataAdapter.BotherMeNoteInfo(0x10000, receivedDate, expireDate, -1);

                            // The note text is the user id plus the empty coin in Base64 without
                            // line breaks, then ";d=" and the file list.
                            msgBuffer = Arrays.copyOf(msgBuffer, 16 + COINSIZE);
                            String userIdHex = Base64.encodeToString(msgBuffer, Base64.NO_WRAP).trim();
                            newNote.setText(userIdHex + ";d=" + filesList);
                            newNote.setMsgTo(bmNote.getMsgGroup());
                            newNote.setMsgGroup(bmNote.getMsgGroup());
                            newNote.setBugMeMode(2);
                            newNote.setSelfieCheck(false);
                            newNote.setSendState(4);

                            da.open(false);
                            da.createBotherMeNote(newNote);
                            da.close();
                            App.updateCurrentActivity();

                            // The note is sent and settlement is tried only after
                            // transactionStarted has saved the pending state. As shown, that call
                            // returns true because prepareNextCoins does.
                            if (transactionStarted(2, userId, null, nextCoins, null, null, newNote, filesList, getCoinCurrency(emptyCoinBuf))) {
                                XMPPTransfer t = new XMPPTransfer(true);
                                t.SendGroupNote(newNote, newNote.getMsgGroup(), null);

                                tryFinishingTransaction(false);
                            }

                            return;
                        }
                    }
                } catch (Exception e) {
                }

                // Reached on a non-200 status, a short reply, a failed box open or any exception.
                XMPPAlertActivity.ShowToast(App.getContext().getString(R.string.transactionNotPossible));
            }
        });

        paymentThread.start();
    }

    /**
     * While true, the verification thread waits in 500 ms steps before each coin.
     */
    public boolean userHandlesCash = false;
    /**
     * Walks the cash coins on one background thread and stops as soon as a transfer is pending.
     * Own shown coins that are not yet due are checked through cvericash and dropped on a
     * "Cheater6" reply. Coins due for verification are exchanged through svericash for a fresh
     * cash coin in a type 7 transfer. Each 200 reply is followed by a half-second pause.
     */
    public void silentCashcoinVerify()
    {
        if (sVerifyRunning == true) return;

        sVerifyRunning = true;
        Thread verifyThread = new Thread(new Runnable() {
            public void run()
            {
                try {
                    for (int i = 0; i < cashCoins.size(); i++) {
                        while (userHandlesCash == true) Thread.sleep(500);

                        if (pending_type > 0) {
                            sVerifyRunning = false;
                            return;
                        }

                        if (i < cashCoins.size()) {
                            byte[] cashCoin = cashCoins.get(i);
                            long now = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;

                            boolean verify;
                            // && binds tighter than ||, so verify holds in two cases. The first is
                            // a coin from someone else that has been shown and has either no show
                            // time or the autoverify bit. The second is our own coin whose show
                            // time is over 2 days (172800 seconds) old.
                            if (getCoinFromOther(cashCoin) && getCoinShowCount(cashCoin) > 0 && (getCoinShowTime(cashCoin) == 0 || getCoinAutoverify(cashCoin) == 1) || getCoinFromOther(cashCoin) == false && getCoinShowTime(cashCoin) > 0 && now - getCoinShowTime(cashCoin) > 2L*24*60*60)
                                verify = true;
                            else
                                verify = false;

                            // An own coin that has been shown but is not yet due only gets this
                            // check call.
                            if (verify == false && getCoinFromOther(cashCoin) == false && getCoinShowCount(cashCoin) > 0) {
                                byte[] sndBuff = new byte[1 + COINSIZE];
                                sndBuff[0] = 1;

                                System.arraycopy(cashCoin, 0, sndBuff, 1, COINSIZE);

                                Sodium sodium = new SodiumAndroid();

                                byte[] hexWallet = new byte[64 + 1];
                                sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

                                byte[] data = App.wallet.dataPlusWallet4Coinage(sndBuff);
                                App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/cvericash.php?wallet=" + new String(hexWallet, 0, 64), data);
                                if (hResp.statusCode == 200) {
                                    if (hResp.retData.length > 0 && new String(hResp.retData, StandardCharsets.UTF_8).equals("Cheater6"))
                                    {
                                        App.wallet.cashCoins.remove(i);
                                        App.wallet.save();
                                        // Removing the coin shifts later coins down, so
                                        // decrementing i keeps the next coin from being skipped.
                                        i--;

                                        App.updateCurrentActivity();
                                    }

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }

                            if (verify == true) {
                                byte[] sndBuff = new byte[1 + COINSIZE];
                                sndBuff[0] = 1;

                                System.arraycopy(cashCoin, 0, sndBuff, 1, COINSIZE);

                                Sodium sodium = new SodiumAndroid();

                                byte[] hexWallet = new byte[64 + 1];
                                sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

                                byte[] data = App.wallet.dataPlusWallet4Coinage(sndBuff);
                                App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/svericash.php?wallet=" + new String(hexWallet, 0, 64), data);
                                if (hResp.statusCode == 200) {
                                    // The opened reply has the same layout as in pay: a user id
                                    // followed by an empty coin.
                                    if (hResp.retData.length > 40) {
                                        byte[] nonce = Arrays.copyOf(hResp.retData, 24);

                                        byte[] bts = Arrays.copyOfRange(hResp.retData, 24, hResp.retData.length);

                                        byte[] msgBuffer = new byte[bts.length - 16];

                                        if (sodium.crypto_box_open_easy(msgBuffer, bts, bts.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                                            byte[] userId = Arrays.copyOfRange(msgBuffer, 0, 16);

                                            byte[] emptyCoinBuf = Arrays.copyOfRange(msgBuffer, 16, 16 + COINSIZE);

                                            String filesList = App.getContext().getString(R.string.cashVerified);

                                            // The current coins are passed unchanged as the next
                                            // coins. prepareNextCoins then computes an amount of 0
                                            // and adds no transaction record.
                                            ArrayList<byte[]> inCashCoins = new ArrayList<byte[]>();
                                            for (int j = 0; j < App.wallet.coins.size(); j++)
                                                inCashCoins.add(App.wallet.coins.get(j));

                                            int done = 0;
                                            long cashValueReceived = getCoinValue(cashCoin);
                                            long verifiedCashValue = getCoinValue(emptyCoinBuf);
                                            // done is 1 only when the fresh coin's value equals
                                            // the old cash coin's value.
                                            if (verifiedCashValue == cashValueReceived)
                                                done = 1;

                                            // The new cash coin takes the fresh coin's first
                                            // COINSIZE bytes. Its extra bytes are built so the
                                            // accessors decode as the next comments show.
                                            byte[] newCashCoin = new byte[CASHCOINSIZE];

                                            System.arraycopy(emptyCoinBuf, 0, newCashCoin, 0, COINSIZE);

                                            // Copying bytes 16..31 of the fresh coin to 112..127
                                            // makes the show time decode to 0, since both halves
                                            // of the XOR are equal.
                                            System.arraycopy(emptyCoinBuf, 16, newCashCoin, COINSIZE, 8);  // show time
                                            System.arraycopy(emptyCoinBuf, 24, newCashCoin, COINSIZE + 8, 8);

                                            // With done, the id hash decodes to all zero, because
                                            // the fresh coin's bytes are XORed with themselves.
                                            // Otherwise the old hash is recovered with the old
                                            // coin's bytes and re-encoded against the fresh coin.
                                            for (int j = 0; j < 16; j++) {
                                                if (done == 1)
                                                    newCashCoin[COINSIZE + 16 + j] = emptyCoinBuf[j];  // userid hash
                                                else
                                                    newCashCoin[COINSIZE + 16 + j] = (byte) (cashCoin[COINSIZE + 16 + j] ^ cashCoin[j] ^ emptyCoinBuf[j]);
                                            }

                                            // With done, the show count decodes to -1, which
                                            // setCoinShowTime later clamps to 0 before counting.
                                            // Otherwise it decodes to 0.
                                            ByteBuffer buf = ByteBuffer.allocate(16);
                                            buf.order(ByteOrder.BIG_ENDIAN);
                                            buf.putInt(-1);
                                            for (int j = 0; j < 4; j++)
                                            {
                                                if (done == 1)
                                                    newCashCoin[COINSIZE + 32 + j] = (byte) (buf.array()[j] ^ emptyCoinBuf[32 + j]);   // showCount
                                                else
                                                    newCashCoin[COINSIZE + 32 + j] = emptyCoinBuf[32 + j];   // showCount
                                            }

                                            // Bytes 148..159 copy bytes 36..47, so the state
                                            // decodes to 0.
                                            System.arraycopy(emptyCoinBuf, 36, newCashCoin, COINSIZE + 36, 12);

                                            // The new cash coin goes in as inCash and the old one
                                            // as outCash. After an accepted settlement,
                                            // tryFinishingTransaction appends the new coin to the
                                            // end of cashCoins.
                                            boolean txStarted = App.wallet.transactionStarted(7, userId, null, inCashCoins, Arrays.asList(newCashCoin), Arrays.asList(cashCoin), null, filesList, getCoinCurrency(emptyCoinBuf));
                                            if (txStarted) {
                                                App.wallet.cashCoins.remove(i);
                                                App.wallet.save();
                                                boolean txFinished = App.wallet.tryFinishingTransaction(false);
                                                if (txFinished) {
                                                    i--;

                                                    App.updateCurrentActivity();
                                                }
                                            }
                                        }
                                    }

                                    // Even after an exchange, a "Cheater6" body sets state 1 on
                                    // the coin now at index i and saves.
                                    if (hResp.retData.length > 0 && new String(hResp.retData, StandardCharsets.UTF_8).equals("Cheater6"))
                                        setCoinState(i, 1);

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                sVerifyRunning = false;
            }
        });
        verifyThread.start();
    }

    /**
     * Reads every wallet file. The wallet file holds the 32-byte public key, the 32-byte secret
     * key, then whole coins; leftover bytes are ignored. A missing or empty file starts a backup
     * download instead. Exceptions in each read are swallowed, leaving that list empty. The method
     * ends by emptying both transaction lists, which the constructor then refills.
     */
    public void load()
    {
        int sz;

        coins = new ArrayList<>();
        File f = new File(App.getContext().getFilesDir(), "wallet");
        sz = (int) f.length();
        if (sz > 0) {
            byte wallet[] = new byte[sz];
            InputStream is = null;
            DataInputStream dis = null;
            try {
                is = new BufferedInputStream(new FileInputStream(f));
                dis = new DataInputStream(is);
                dis.readFully(wallet);

                pubKey = Arrays.copyOf(wallet, 32);
                privKey = Arrays.copyOfRange(wallet, 32, 64);

                // Example: a 288-byte file gives (288 - 64) / 112 = 2 coins.
                for (int i = 0; i < (sz - (32 + 32)) / COINSIZE; i++) {
                    coins.add(Arrays.copyOfRange(wallet, 64 + i * COINSIZE, 64 + i * COINSIZE + COINSIZE));
                }

                dis.close();
            } catch (Exception ex) {
            }
        } else
            new Backup().download(f.getAbsolutePath(), true, false);

        nextCoins = new ArrayList<>();
        f = new File(App.getContext().getFilesDir(), "nextCoins");
        sz = (int) f.length();
        // A missing nextCoins file has length 0, so opening it throws and the list stays empty.
        byte nextCoinsBuf[] = new byte[sz];
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            DataInputStream dis = new DataInputStream(is);
            dis.readFully(nextCoinsBuf);

            for (int i = 0; i < sz / COINSIZE; i++) {
                nextCoins.add(Arrays.copyOfRange(nextCoinsBuf, i * COINSIZE, i * COINSIZE + COINSIZE));
            }

            dis.close();
        } catch (Exception ex) {
        }

        f = new File(App.getContext().getFilesDir(), "cashCoins");
        sz = (int) f.length();
        byte cashCoinsBuf[] = new byte[sz];
        cashCoins = new ArrayList<>();
        // A length of 0 also passes this check. Opening a missing file then fails quietly, and the
        // download below covers that case.
        if (sz % CASHCOINSIZE == 0) // ensure that the file length is a multiple of CASHCOINSIZE
        {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(f));
                DataInputStream dis = new DataInputStream(is);
                dis.readFully(cashCoinsBuf);

                for (int i = 0; i < sz / CASHCOINSIZE; i++) {
                    cashCoins.add(Arrays.copyOfRange(cashCoinsBuf, i * CASHCOINSIZE, i * CASHCOINSIZE + CASHCOINSIZE));
                }

                dis.close();
            } catch (Exception ex) {
            }
        }
        // The backup is fetched only when the file is empty or missing, not when its length is
        // misaligned.
        if (sz == 0) new Backup().download(f.getAbsolutePath(), false, true);

        f = new File(App.getContext().getFilesDir(), "pending");
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(f));
            DataInputStream dis = new DataInputStream(is);
            // Must match savePending. The layout is an int type, then, for a type above 0, a
            // 16-byte id, a target coin for types 1, 3, 6 and 8 only, a long note id, and two
            // counted lists of cash coins, where a count of 0 means null.
            pending_type = dis.readInt();
            if (pending_type > 0) {
                pending_transactionId = new byte[16];
                dis.read(pending_transactionId, 0, pending_transactionId.length);

                if (pending_type == 1 || pending_type == 3 || pending_type == 6 || pending_type == 8) {
                    pending_targetCoin = new byte[COINSIZE];
                    dis.read(pending_targetCoin, 0, pending_targetCoin.length);
                } else
                    pending_targetCoin = null;

                pending_noteId = dis.readLong();

                int amt = dis.readInt();
                if (amt == 0)
                    pending_inCash = null;
                else {
                    byte cash[];
                    pending_inCash = new ArrayList<>();
                    for (int i = 0; i < amt; i++) {
                        cash = new byte[CASHCOINSIZE];
                        dis.read(cash, 0, cash.length);
                        pending_inCash.add(cash);
                    }
                }
                amt = dis.readInt();
                if (amt == 0)
                    pending_outCash = null;
                else {
                    byte cash[];
                    pending_outCash = new ArrayList<>();
                    for (int i = 0; i < amt; i++) {
                        cash = new byte[CASHCOINSIZE];
                        dis.read(cash, 0, cash.length);
                        pending_outCash.add(cash);
                    }
                }
            }

            dis.close();
        } catch (Exception e) {
        }

        transactions = new ArrayList<>();
        btcTransactions = new ArrayList<>();
        secondsLeft = 0;
    }

    /**
     * Rewrites the wallet, nextCoins and cashCoins files, swallowing write errors. The wallet
     * backup is uploaded when the currency 0 or 1 balance is positive or it was uploaded before,
     * so a zero balance still replaces an earlier backup. pubKey and privKey must be set, because
     * the backup step reads their lengths outside any try.
     */
    public void save()
    {
        File f = new File(App.getContext().getFilesDir(), "wallet");
        try {
            if (f.exists() == false) f.createNewFile();

            FileOutputStream fos = new FileOutputStream(f);
            fos.write(pubKey);
            fos.write(privKey);
            for (int i = 0; i < coins.size(); i++) {
                fos.write(coins.get(i));
            }

            fos.close();
        } catch (Exception e) {
        }

        // Records the current phone number in a cached preference on every save.
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrForWallet", App.XMPPGlobals.getMyXmppPhoneNr());

        Backup bkup = new Backup();
        if (getTotal(0) > 0 || getTotal(1) > 0 || bkup.hasEverBeenUploaded(f.getAbsolutePath())) {
            // The backup buffer holds the same bytes as the file: both keys, then the coins in
            // order.
            int sz = pubKey.length + privKey.length;
            for (int i = 0; i < coins.size(); i++) {
                sz += coins.get(i).length;
            }

            byte[] walletBuf = new byte[sz];
            int dataPos = 0;
            System.arraycopy(pubKey, 0, walletBuf, dataPos, pubKey.length);
            dataPos += pubKey.length;
            System.arraycopy(privKey, 0, walletBuf, dataPos, privKey.length);
            dataPos += privKey.length;
            for (int i = 0; i < coins.size(); i++) {
                System.arraycopy(coins.get(i), 0, walletBuf, dataPos, coins.get(i).length);
                dataPos += coins.get(i).length;
            }

            bkup.upload(f.getAbsolutePath(), true, false, walletBuf);
        }

        f = new File(App.getContext().getFilesDir(), "nextCoins");
        try {
            if (f.exists() == false) f.createNewFile();

            FileOutputStream fos = new FileOutputStream(f);
            for (int i = 0; i < nextCoins.size(); i++) {
                fos.write(nextCoins.get(i));
            }

            fos.close();
        } catch (Exception e) {
        }

        f = new File(App.getContext().getFilesDir(), "cashCoins");
        if (cashCoins.size() > 0) {
            try {
                if (f.exists() == false) f.createNewFile();

                FileOutputStream fos = new FileOutputStream(f);
                for (int i = 0; i < cashCoins.size(); i++) {
                    fos.write(cashCoins.get(i));
                }

                fos.close();
            } catch (Exception e) {
            }

            bkup = new Backup();
            if (getCashTotal(0) > 0 || getCashTotal(1) > 0 || bkup.hasEverBeenUploaded(f.getAbsolutePath())) {

                int sz = 0;
                for (int i = 0; i < cashCoins.size(); i++) {
                    sz += cashCoins.get(i).length;
                }

                byte[] walletBuf = new byte[sz];
                int dataPos = 0;
                for (int i = 0; i < cashCoins.size(); i++) {
                    System.arraycopy(cashCoins.get(i), 0, walletBuf, dataPos, cashCoins.get(i).length);
                    dataPos += cashCoins.get(i).length;
                }

                bkup.upload(f.getAbsolutePath(), false, true, walletBuf);
            }
        } else {
            f.delete();
            new Backup().remove(f.getAbsolutePath());
        }
    }

    /**
     * Replaces the key pair with a fresh crypto_box pair and saves at once, so any coins already
     * held are written next to the new keys.
     */
    public void createKeys()
    {
        final Sodium sodium = new SodiumAndroid();

        pubKey = new byte[32];
        privKey = new byte[32];

        sodium.crypto_box_keypair(pubKey, privKey);

        save();
    }

    /**
     * Creates new keys on every call before registering. A 200 shows a toast unless silent. Any
     * other result, including 0 when registration was skipped, terminates a wallet that has no
     * coins and deletes its files.
     */
    public void ensureRegisteredWalletBlock(boolean silent)
    {
        createKeys();
        long result = registerWalletCore();

        if (result == 200) {
            // toast if wallet is registered
            if (silent == false) {
                ToastActivity.ShowToast(App.getContext().getString(R.string.walletCreated), 0, "");
            }
        } else if (coins.size() == 0) {
            terminate();
        }
    }

    /**
     * Runs registration on a new thread so the caller is not blocked by the network call.
     */
    public void ensureRegisteredWallet(final boolean silent)
    {
        Thread wthread = new Thread(new Runnable() {
            @Override
            public void run() {
                ensureRegisteredWalletBlock(silent);
            }
        });
        wthread.start();
    }

    /**
     * Sends the public key as the POST body to registerwallet.php, with the user id in the query.
     * It returns the HTTP status, or 0 when the user id, phone number or access key is empty or
     * the call throws.
     */
    public long registerWalletCore()
    {
        long result = 0; // bad result at first

        try {
            String userId = App.XMPPGlobals.getMyXmppUserid();
            if (!userId.isEmpty()) {
                String myPhoneNumber = App.XMPPGlobals.getMyXmppPhoneNr();
                if (!myPhoneNumber.isEmpty()) {
                    String accessKey = App.XMPPGlobals.getMyAccesskey();
                    if (!accessKey.isEmpty()) {
                        String urlStr = "https://payments.example/coinage/registerwallet.php?userid=" + userId;
                        App.HttpsResponse hResp = SendCoinageHttpsRequest(urlStr, pubKey);
                        result = hResp.statusCode;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return result;
    }

    // returns total value of valid coins
    public long getTotal() {
        // Counts currency 0 coins only, the same as getTotal(0).
        long total = 0;
        for (int i = 0; i < coins.size(); i++)
            if (getCoinCurrency(coins.get(i)) == 0)
                total += getCoinValue(coins.get(i));

        return total;
    }

    /**
     * Sums getCoinValue over the coins whose currency field equals currency.
     */
    public long getTotal(int currency) {
        long total = 0;
        for (int i = 0; i < coins.size(); i++) {
            byte[] buf = coins.get(i);
            int coinCurrency = getCoinCurrency(buf);
            if (coinCurrency == currency) {
                long val = getCoinValue(coins.get(i));
                total += val;
            }
        }

        return total;
    }

    /**
     * Only currencies 0 and 1 are included.
     */
    public long getTotalAllCurrencies() {
        return getTotal(0)+getTotal(1);
    }

    // returns total value of valid cash coins
    public long getCashTotal() {
        // Counts currency 0 cash coins only, the same as getCashTotal(0).
        long total = 0;
        for (int i = 0; i < cashCoins.size(); i++)
            if (getCoinCurrency(cashCoins.get(i)) == 0)
                total += getCoinValue(cashCoins.get(i));

        return total;
    }

    public long getCashTotal(int currency) {
        long total = 0;
        for (int i = 0; i < cashCoins.size(); i++) {
            byte[] buf = cashCoins.get(i);
            int coinCurrency = getCoinCurrency(buf);
            if (coinCurrency == currency) {
                long val = getCoinValue(cashCoins.get(i));
                total += val;
            }
        }

        return total;
    }

    public long getCashTotalAllCurrencies() {
        return getCashTotal(0)+getCashTotal(1);
    }

    /**
     * Replaces nextCoins with nxtCoins and records the net change as a new open transaction: next
     * total minus current total. Example: coins worth 500 and next coins worth 300 give -200. With
     * a null pubKey, nextCoins stays empty and nothing is saved. A zero amount adds no record. It
     * returns true on every path.
     */
    public boolean prepareNextCoins(List<byte[]> nxtCoins, final String userId, final byte[] transactionIdByte, final long txStart, final String stringContent, int currency)
    {
        Transaction trans = new Transaction();

        trans.amount = 0;
        trans.currency = currency;
        for (int j = 0; j < coins.size(); j++) {
            long val = getCoinValue(coins.get(j));
            trans.amount -= val;
        }

        nextCoins.clear();
        if (pubKey != null) {
            for (byte[] cn : nxtCoins) {
                nextCoins.add(cn);
                long val = getCoinValue(cn);
                trans.amount += val;
            }
            save();
        }

        if (trans.amount == 0)
            return true;
        else {
            trans.usage = stringContent;

            trans.userid = userId;

            SodiumAndroid sodium = new SodiumAndroid();

            byte[] transactionIdBuffer = new byte[32+1];
            // The 16-byte id becomes 32 lowercase hex characters, and the extra byte holds the
            // terminator.
            sodium.sodium_bin2hex(transactionIdBuffer, 32+1, transactionIdByte, 16);
            trans.transactionId = new String(transactionIdBuffer, 0, 32);

            trans.startTime = txStart;
            trans.currency = currency;
            trans.finishTime = 0;
            transactions.add(trans);
            saveTransactions();

            return true;
        }
    }

    /**
     * Appends a btc record in state 2 and saves the btc file.
     */
    public void addBtcTransaction(long usdTransferred, final String userId, final byte[] transactionIdByte, final long txStart, final String stringContent)
    {
        Transaction trans = new Transaction();

        trans.amount = usdTransferred;

        trans.usage = stringContent;

        trans.userid = userId;

        SodiumAndroid sodium = new SodiumAndroid();

        byte[] transactionIdBuffer = new byte[32 + 1];
        sodium.sodium_bin2hex(transactionIdBuffer, 32 + 1, transactionIdByte, 16);
        trans.transactionId = new String(transactionIdBuffer, 0, 32);

        trans.startTime = txStart;
        trans.currency = 0;
        trans.state = 2;
        trans.finishTime = 0;
        // cents is amount * 1e-6 * btcRate, truncated. Example: amount 1000 with btcRate 50000
        // gives 50.
        trans.cents = (long) (trans.amount * 1.0e-6 * App.btcRate);
        btcTransactions.add(trans);

        saveBtcTransactions();
    }

    /**
     * Settles the newest transaction if its low two state bits are still 0. It sets the finish
     * time and state 2, or 3 when trust is accepted, keeping bit 4. For currency 0, cents is
     * amount * 1e-10 * btcRate; 2e10 at a rate of 50000 gives 100000. coins then becomes nextCoins
     * and is saved. A closed newest record leaves coins as they are.
     */
    public void finishNextCoins(long endTime, boolean trustAccepted)
    {
        if (transactions.size() > 0) {
            Transaction trans = transactions.get(transactions.size() - 1);
            if ((trans.state & 3) == 0) {
                trans.finishTime = endTime;
                trans.state = (trans.state & 4) + (trustAccepted ? 3 : 2);
                if (trans.currency == 0)
                    trans.cents = (long) (trans.amount * 1.0e-10 * App.btcRate);
                saveTransactions();

                coins = nextCoins;
                nextCoins = new ArrayList<>();

                save();
            }
        }
    }

    /**
     * Uses the same open-record check. It sets state 1 with bit 4 kept, discards nextCoins and
     * saves, so coins stay as they were.
     */
    public void cancelNextCoins(long endTime)
    {
        if (transactions.size() > 0) {
            Transaction trans = transactions.get(transactions.size() - 1);
            if ((trans.state & 3) == 0) {
                trans.finishTime = endTime;
                trans.state = (trans.state & 4) + 1;
                if (trans.currency == 0)
                    trans.cents = (long) (trans.amount * 1.0e-10 * App.btcRate);
                saveTransactions();

                nextCoins = new ArrayList<>();

                save();
            }
        }
    }

    /**
     * Parses the transactions file. Each record holds a 16-byte tx id and a 16-byte user id, both
     * turned into hex, a length byte and the usage text, then four big-endian longs: amount,
     * currency<<48 | start, state, and flag<<48 | finish. A set flag adds an 8-byte cents long.
     * Example: currency 1 and start 5000 pack to 0x0001_0000_0000_1388.
     */
    public void loadTransactions()
    {
        transactions = new ArrayList<>();
        File f = new File(App.getContext().getFilesDir(), "transactions");
        try {
            if (f.exists() == false) return;

            FileInputStream fr = new FileInputStream(f);
            byte [] b = new byte[(int) f.length()];
            // read returns how many bytes it got, and the loop adds that count until the whole
            // file is in b.
            for (int r = 0; r < f.length(); r += fr.read(b, r, (int) ((int) f.length() - r))) ;
            fr.close();

            SodiumAndroid sodium = new SodiumAndroid();
            byte[] transactionIdBuffer = new byte[32 + 1], userIdBuffer = new byte[32 + 1];
            ByteBuffer buf = ByteBuffer.allocate(40);
            for (int i = 0; i < f.length(); ) {
                Transaction trans = new Transaction();

                sodium.sodium_bin2hex(transactionIdBuffer, 32 + 1, Arrays.copyOfRange(b, i, i + 16), 16);
                trans.transactionId = new String(Arrays.copyOf(transactionIdBuffer, 32), StandardCharsets.UTF_8);
                i += 16;

                sodium.sodium_bin2hex(userIdBuffer, 32 + 1, Arrays.copyOfRange(b, i, i + 16), 16);
                trans.userid = new String(Arrays.copyOf(userIdBuffer, 32), StandardCharsets.UTF_8);
                i += 16;

                int len = b[i] & 0xFF;
                trans.usage = (new String(Arrays.copyOfRange(b, i + 1, i + 1 + len), StandardCharsets.UTF_8));
                i += 1 + len;

                buf.clear();
                buf.put(b, i, 32);
                buf.rewind();

                trans.amount = buf.getLong();
                long val = buf.getLong();
                trans.currency = (int)(val >> 48);
                trans.startTime = (val & 0x0000FFFFFFFFFFFFL);
                trans.state = buf.getLong();
                val = buf.getLong();
                trans.finishTime = val;
                i += 32;
                // A nonzero value above bit 48 is the flag saying a cents long follows. It is
                // masked off to leave the finish time.
                if ((val >> 48) > 0) {
                    trans.finishTime = (val & 0x0000FFFFFFFFFFFFL);
                    buf.clear();
                    buf.put(b, i, 8);
                    buf.rewind();
                    trans.cents = buf.getLong();
                    i += 8;
                }

                transactions.add(trans);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The btc file uses the same layout, except the user id is a length-prefixed UTF-8 string and
     * the second long is the plain start time with no currency.
     */
    public void loadBtcTransactions()
    {
        btcTransactions = new ArrayList<>();
        File f = new File(App.getContext().getFilesDir(), "btctransactions");
        try {
            if (f.exists() == false) return;

            FileInputStream fr = new FileInputStream(f);
            byte [] b = new byte[(int) f.length()];
            for (int r = 0; r < f.length(); r += fr.read(b, r, (int) ((int) f.length() - r))) ;
            fr.close();

            SodiumAndroid sodium = new SodiumAndroid();
            byte[] transactionIdBuffer = new byte[32 + 1];
            ByteBuffer buf = ByteBuffer.allocate(40);
            for (int i = 0; i < f.length(); ) {
                Transaction trans = new Transaction();

                sodium.sodium_bin2hex(transactionIdBuffer, 32 + 1, Arrays.copyOfRange(b, i, i + 16), 16);
                trans.transactionId = new String(Arrays.copyOf(transactionIdBuffer, 32), StandardCharsets.UTF_8);
                i += 16;

                int len = b[i] & 0xFF;
                trans.userid = (new String(Arrays.copyOfRange(b, i + 1, i + 1 + len), StandardCharsets.UTF_8));
                i += 1 + len;

                len = b[i] & 0xFF;
                trans.usage = (new String(Arrays.copyOfRange(b, i + 1, i + 1 + len), StandardCharsets.UTF_8));
                i += 1 + len;

                buf.clear();
                buf.put(b, i, 32);
                buf.rewind();

                trans.amount = buf.getLong();
                trans.startTime = buf.getLong();
                trans.state = buf.getLong();
                long val = buf.getLong();
                trans.finishTime = val;
                i += 32;
                if ((val >> 48) > 0) {
                    trans.finishTime = (val & 0x0000FFFFFFFFFFFFL);
                    buf.clear();
                    buf.put(b, i, 8);
                    buf.rewind();
                    trans.cents = buf.getLong();
                    i += 8;
                }

                btcTransactions.add(trans);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the file with every transaction in the layout loadTransactions reads. A zero
     * cents value writes 32 bytes and no flag; otherwise 40 bytes are written with the flag set.
     */
    public void saveTransactions()
    {
        File f = new File(App.getContext().getFilesDir(), "transactions");
        try {
            SodiumAndroid sodium = new SodiumAndroid();

            FileOutputStream fos = new FileOutputStream(f);
            for (Transaction trans: transactions ) {
                byte[] transactionIdBuffer = new byte[16];
                com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
                sodium.sodium_hex2bin(transactionIdBuffer, 16, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);
                fos.write(transactionIdBuffer);

                // A userid of "0" is written as 16 zero bytes. Any other userid is decoded from
                // hex.
                if (trans.userid.equals("0"))
                    sodium.sodium_memzero(transactionIdBuffer, 16);
                else
                    sodium.sodium_hex2bin(transactionIdBuffer, 16, trans.userid.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);
                fos.write(transactionIdBuffer);

                byte b[] = trans.usage.getBytes(StandardCharsets.UTF_8);
                // Cutting at 240 bytes keeps the length within the single byte that write(int)
                // stores.
                if (b.length > 240) b = Arrays.copyOfRange(b, 0, 240);
                fos.write(b.length);
                fos.write(b);

                ByteBuffer buf;
                buf = ByteBuffer.allocate((trans.cents != 0 ? 40 : 32));
                buf.putLong(trans.amount);
                // The currency goes into the top 16 bits. The start time must fit in 48 bits, or
                // it spills into the currency field.
                long val = (((long)(trans.currency)) << 48) + trans.startTime;
                buf.putLong(val);
                buf.putLong(trans.state);
                val = ((trans.cents != 0 ? 1L : 0L) << 48) + trans.finishTime;
                buf.putLong(val);
                if (trans.cents != 0)
                    buf.putLong(trans.cents);
                fos.write(buf.array());
            }

            fos.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes btcTransactions in the layout loadBtcTransactions reads.
     */
    public void saveBtcTransactions()
    {
        File f = new File(App.getContext().getFilesDir(), "btctransactions");
        try {
            SodiumAndroid sodium = new SodiumAndroid();

            FileOutputStream fos = new FileOutputStream(f);
            for (Transaction trans: btcTransactions ) {
                byte[] transactionIdBuffer = new byte[16];
                com.sun.jna.Memory binL = new com.sun.jna.Memory(8), hexL = new com.sun.jna.Memory(8);
                sodium.sodium_hex2bin(transactionIdBuffer, 16, trans.transactionId.getBytes(StandardCharsets.UTF_8), 32, null, binL, hexL);
                fos.write(transactionIdBuffer);

                byte u[] = trans.userid.getBytes(StandardCharsets.UTF_8);
                // write(int) stores only the low byte, so the user id must stay under 256 UTF-8
                // bytes to read back correctly.
                fos.write(u.length);
                fos.write(u);

                byte b[] = trans.usage.getBytes(StandardCharsets.UTF_8);
                if (b.length > 240) b = Arrays.copyOfRange(b, 0, 240);
                fos.write(b.length);
                fos.write(b);

                ByteBuffer buf;
                buf = ByteBuffer.allocate((trans.cents != 0 ? 40 : 32));
                buf.putLong(trans.amount);
                buf.putLong(trans.startTime);
                buf.putLong(trans.state);
                long val = ((trans.cents != 0 ? 1L : 0L) << 48) + trans.finishTime;
                buf.putLong(val);
                if (trans.cents != 0)
                    buf.putLong(trans.cents);
                fos.write(buf.array());
            }

            fos.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the pending file in the order load reads it, and a null cash list becomes a count of
     * 0. For types 1, 3, 6 and 8, pending_targetCoin must be set.
     */
    public void savePending()
    {
        File f = new File(App.getContext().getFilesDir(), "pending");
        DataOutputStream dos = null;
        try {
            if (f.exists() == false) f.createNewFile();

            dos = new DataOutputStream(new FileOutputStream(f));
            dos.writeInt(pending_type);

            if (pending_type > 0) {
                dos.write(pending_transactionId);
                if (pending_type == 1 || pending_type == 3 || pending_type == 6 || pending_type == 8)
                    dos.write(pending_targetCoin);

                dos.writeLong(pending_noteId);

                int amt = (pending_inCash == null ? 0 : pending_inCash.size());
                dos.writeInt(amt);
                if (pending_inCash != null) {
                    for (int i = 0; i < pending_inCash.size(); i++)
                        dos.write(pending_inCash.get(i));
                }
                amt = (pending_outCash == null ? 0 : pending_outCash.size());
                dos.writeInt(amt);
                if (pending_outCash != null) {
                    for (int i = 0; i < pending_outCash.size(); i++)
                        dos.write(pending_outCash.get(i));
                }
            }
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Settles types 4, 5, 7 and 9. The tx id and the next coins go in one box to transact0.php,
     * with "a=1" added when b is true. It returns 0 when accepted, after finishNextCoins with
     * trust set to b. It returns 1 when a 200 reply is too short or fails to open, after
     * cancelling. It returns 2 for other statuses or exceptions, changing nothing.
     */
    public int finishTransaction0(final byte[] transactionIdByte, boolean b)
    {
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

        byte[] hexWallet = new byte[64 + 1];

        final Sodium sodium = new SodiumAndroid();

        sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

        String url = "https://payments.example/coinage/transact0.php?wallet=" + new String(hexWallet, 0, 64);
        if (b == true) url += "&a=1";

        byte[] data = dataPlusNextWallet4Coinage(transactionIdByte);
        try {
            App.HttpsResponse hResp = SendCoinageHttpsRequest(url, data);
            if (hResp.statusCode == 200) {
                if (hResp.retData.length > 40) {
                    byte[] nonce = Arrays.copyOf(hResp.retData, 24);

                    byte[] bts = Arrays.copyOfRange(hResp.retData, 24, hResp.retData.length);

                    byte[] msgBuffer = new byte[bts.length - 16];

                    if (sodium.crypto_box_open_easy(msgBuffer, bts, bts.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                        long finishTime;
                        ByteBuffer buf = ByteBuffer.allocate(8);
                        buf.order(ByteOrder.BIG_ENDIAN);
                        buf.put(msgBuffer, 0, 8);
                        buf.rewind();
                        finishTime = buf.getLong();

                        finishNextCoins(finishTime, b);

                        return 0;   // trust accepted
                    }
                }

                cancelNextCoins(now);
                return 1;   // trust cancelled
            }
        } catch (Exception e) {
        }

        return 2;   // try again because of error
    }

    /**
     * Settles types 1, 3, 6 and 8. The tx id, the target coin and then the current coins go in one
     * box to transact.php. An accepted reply finishes without the trust flag. The return codes
     * match finishTransaction0.
     */
    public int finishTransaction(final byte[] txId, final byte[] targetCoin)
    {
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

        byte[] hexWallet = new byte[64 + 1];

        final Sodium sodium = new SodiumAndroid();

        sodium.sodium_bin2hex(hexWallet, 64 + 1, App.wallet.pubKey, 32);

        byte[] data = new byte[16 + COINSIZE];
        System.arraycopy(txId, 0, data, 0, 16);
        System.arraycopy(targetCoin, 0, data, 16, COINSIZE);
        data = dataPlusWallet4Coinage(data);

        try {
            App.HttpsResponse hResp = SendCoinageHttpsRequest("https://payments.example/coinage/transact.php?wallet=" + new String(hexWallet, 0, 64), data);
            if (hResp.statusCode == 200) {
                if (hResp.retData.length > 40) {
                    byte[] nonce = Arrays.copyOf(hResp.retData, 24);

                    byte[] bts = Arrays.copyOfRange(hResp.retData, 24, hResp.retData.length);

                    byte[] msgBuffer = new byte[bts.length - 16];

                    if (sodium.crypto_box_open_easy(msgBuffer, bts, bts.length, nonce, App.coinagePubkey, App.wallet.privKey) == 0) {
                        long finishTime;
                        ByteBuffer buf = ByteBuffer.allocate(8);
                        buf.order(ByteOrder.BIG_ENDIAN);
                        buf.put(msgBuffer, 0, 8);
                        buf.rewind();
                        finishTime = buf.getLong();

                        finishNextCoins(finishTime, false);

                        return 0;   // trust accepted
                    }
                }

                cancelNextCoins(now);
                return 1;   // trust cancelled
            }
        } catch (Exception e) {
        }

        return 2;   // try again because of error
    }

    /**
     * Stores and persists the pending transfer, then hands off to prepareNextCoins. The user label
     * depends on the type: the note group for types 1 and 2, which need bmNote; fixed strings for
     * 3, 4 and 9; and our own user id for 5 to 8. Type 3 in currency 0 also adds a btc record of
     * the target coin value / 10000, so it needs targetCoin. Cash lists are kept only for types 5
     * (in), 6 (out) and 7 (both).
     */
    public boolean transactionStarted(int type, final byte[] txId, final byte[] targetCoin, List<byte[]> nxtCoins, List<byte[]> inCash, List<byte[]> outCash, DataAdapter.BotherMeNoteInfo bmNote, String txUsage, int currency)
    {
        pending_type = type;
        pending_transactionId = txId;
        pending_targetCoin = targetCoin;
        pending_noteId = 0;
        pending_inCash = null;
        pending_outCash = null;

        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

        String userId = "";
        switch (pending_type) {
            case 1:
            case 2:
                pending_noteId = bmNote.getId();
                userId = bmNote.getMsgGroup();
                break;

            case 3: {
                userId = App.getContext().getString(R.string.bitcoinsSender);
                long transferredAmount = getCoinValue(pending_targetCoin);
                if (currency == 0)
                    addBtcTransaction(transferredAmount / 10000, userId, pending_transactionId, now, txUsage);
                break;
            }

            case 4:
                userId = App.getContext().getString(R.string.bitcoinsReceiver);
                break;

            case 5:
                pending_inCash = inCash;
                userId = App.XMPPGlobals.getMyXmppUserid();
                break;

            case 6:
                pending_outCash = outCash;
                userId = App.XMPPGlobals.getMyXmppUserid();
                break;

            case 7:
                pending_inCash = inCash;
                pending_outCash = outCash;
                long inCashVerified = getCoinValue(inCash.get(0));
                long outCashVerified = getCoinValue(outCash.get(0));
                userId = App.XMPPGlobals.getMyXmppUserid();
                break;

            case 8:
                userId = App.XMPPGlobals.getMyXmppUserid();
                break;

            case 9:
                userId = "PayPal receiver";
                break;

            default:
                break;
        }

        savePending();

        return prepareNextCoins(nxtCoins, userId, pending_transactionId, now, txUsage, currency);
    }

    /**
     * Dispatches on pending_type while holding the static lock. Types 1 and 3 to 9 return true
     * when the server accepts. Type 2 returns false, since it settles on a separate thread. A
     * cancel result of 1 clears the pending type. An error result of 2 keeps it, so a later call
     * retries.
     */
    public boolean tryFinishingTransaction(boolean skipRating)
    {
        boolean txFinished = false;

        synchronized (mTransactLock) {
            switch (pending_type) {
                case 1: {
                    DataAdapter da = new DataAdapter();
                    da.open(false);
                    DataAdapter.BotherMeNoteInfo bmNote = da.fetchBotherMeNote(pending_noteId);
                    int changeType = finishTransaction(pending_transactionId, pending_targetCoin);
                    // On acceptance the note gets "[done]" and the rating flow may follow.
                    if (changeType == 0) {
                        if (bmNote != null) {
                            String txt = bmNote.getText();
                            txt += "[done]";
                            bmNote.setText(txt);
                            da.updateBotherMeNote(bmNote);
                        }
                        da.close();

                        if (bmNote != null) {
                            try {
                                byte[] transactionIdBuffer = new byte[32 + 1];
                                Sodium sodium = new SodiumAndroid();
                                sodium.sodium_bin2hex(transactionIdBuffer, 32 + 1, pending_transactionId, 16);
                                String pendingTransId = new String(transactionIdBuffer, 0, 32);

                                String peerUsername;
                                peerUsername = XMPPTransfer.getStringFromContactDBbyUserid(bmNote.getMsgGroup(), 3);

                                String phoneNr = XMPPPhonenumber.ReadPhonenumber();

                                // Rating is skipped when skipRating is set or when the peer user
                                // name or our phone number is one of the fixed numbers listed
                                // here.
                                if (!peerUsername.equals("55500000000000001") &&
                                        !peerUsername.equals("55500000002") &&
                                        !skipRating &&
                                        !phoneNr.equals("55500000000003"))
                                {
                                    // tag this transaction as rated
                                    for (int i = 0; i < transactions.size(); i++) {
                                        Transaction trans = transactions.get(i);
                                        // The matching record gets bit 4, which finishNextCoins
                                        // and cancelNextCoins keep.
                                        if (trans.transactionId.equals(pendingTransId)) {
                                            trans.state |= 4;
                                            transactions.set(i, trans);
                                            saveTransactions();

                                            if (trans.currency > 0) // enable user's first voucher
                                                PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putBoolean("voucherEnabled",true).apply();

                                            break;
                                        }
                                    }

                                    if (!phoneNr.equals("55500000000000001") &&
                                            !phoneNr.equals("55500000000003") &&
                                            !phoneNr.equals("55500000002"))
                                    {
                                        String myPhoneNr = XMPPTransfer.getStringFromContactDBbyUserid(bmNote.getMsgGroup(), 6);
                                        // The contact field may hold "number#token". The part
                                        // before the first '#' is the peer number and becomes the
                                        // local part of the rating address.
                                        String[] nrPlusFcmToken = myPhoneNr.split("#");
                                        if (nrPlusFcmToken.length > 0 && nrPlusFcmToken[0] != null && !nrPlusFcmToken[0].isEmpty())
                                            myPhoneNr = nrPlusFcmToken[0]; // nr of user peer phone

                                        String rateToEmail = myPhoneNr + "@xmpp-server.example";

                                        MessageBuilder mb = StanzaBuilder.buildMessage().to(JidCreate.from(rateToEmail)).ofType(Message.Type.normal);

                                        // The body is "rateme" plus the hex id, followed by
                                        // <userid>, <msgid> and <time> elements.
                                        String msgIdent = "rateme" + pendingTransId;

                                        // add userId
                                        String msgBuf = msgIdent + "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";

                                        // add msgId to XML
                                        String msgId = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
                                        msgBuf += "<msgid>" + msgId + "</msgid>";

                                        // add time to XML
                                        msgBuf += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";

                                        mb.setBody(msgBuf);

                                        boolean successful;

                                        XMPPTransfer xtransfer = new XMPPTransfer(false);
                                        AbstractXMPPConnection localConn = xtransfer.getXmppConnection("sendRateMe");
                                        // The message is sent at once only when a connection is
                                        // up. It is added to the outgoing message store in either
                                        // case, with 1 or 0 telling whether it went out.
                                        if (localConn != null && localConn.isConnected()) {
                                            localConn.sendStanza(mb.build());
                                            successful = true;
                                        }
                                        else
                                            successful = false;

                                        XMPPTransfer.XMPPMessageToSend xmppMsg = new XMPPTransfer.XMPPMessageToSend(rateToEmail, peerUsername, msgId, msgBuf, "",
                                                System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime, 1, (successful ? 1 : 0), false, 0L);

                                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                            XMPPTransfer.XMPPDBAddMessageToSend(xmppMsg);
                                        }

                                        // Opens the rating screen in a new task, since this may
                                        // run outside an activity.
                                        Intent rateIntent = new Intent(App.getContext(), RateActivity.class);
                                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        App.getContext().startActivity(rateIntent);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }

                        pending_type = 0;
                        savePending();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }

                        return true;
                    } else if (changeType == 1 || changeType == 2) {
                        // A result of 1 removes ";b=1" from the note, appends "[canceled]" and
                        // clears the pending type. A result of 2 keeps it, and both save.
                        if (changeType == 1) {
                            if (bmNote != null) {
                                String txt = bmNote.getText();
                                txt = txt.replace(";b=1", "");
                                txt += "[canceled]";
                                bmNote.setText(txt);
                                da.updateBotherMeNote(bmNote);
                            }

                            pending_type = 0;
                        }

                        savePending();
                    }
                    da.close();

                    break;
                }

                case 2: {
                    // Starts the asynchronous polling; this call returns false.
                    checkPendingTransaction(pending_noteId);

                    break;
                }

                case 3:
                case 6:
                case 8: {
                    int changeType = finishTransaction(pending_transactionId, pending_targetCoin);
                    if (changeType == 0) {
                        txFinished = true;

                        // For type 3, loads the payment list once if it is not cached. It finds
                        // the newest payment with purpose 1 and local status other than 3 whose
                        // transaction id is a prefix of the hex pending id. It marks that payment
                        // status 3 and removes whichever stored order id key matched it.
                        if (pending_type == 3) {
                            List<PayPalActivity.Payment> pList;

                            if (PayPalActivity.mPaymentsForUserid == null) {
                                String userId = App.XMPPGlobals.getMyXmppUserid();
                                if (userId.isEmpty() == false) {
                                    PayPalActivity.mPaymentsForUserid = PayPalActivity.getPaymentsForUserid(0, userId);
                                }
                            }

                            pList = PayPalActivity.mPaymentsForUserid;
                            if (pList != null) {
                                for (int i = pList.size() - 1; i >= 0; i--) {
                                    PayPalActivity.Payment payment = pList.get(i);
                                    if (payment.purpose == 1 && payment.localStatus != 3) {
                                        String txIdStr = payment.transaction_id;
                                        if ((txIdStr != null && !txIdStr.isEmpty()) && OmegaActivity.bytesToHex(pending_transactionId).startsWith(payment.transaction_id)) {
                                            PayPalActivity.updatePaymentByOrderid(payment.orderid, App.XMPPGlobals.getMyXmppUserid(), 1, null, 3);
                                            SharedPreferences pendingPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                                            String pendingStripePI = pendingPrefs.getString("currentStripePI", null);
                                            String pendingPaypalOI = pendingPrefs.getString("currentPaypalOI", null);
                                            if (payment.orderid.equals(pendingStripePI)) {
                                                pendingPrefs.edit().remove("currentStripePI").apply();
                                            } else if (payment.orderid.equals(pendingPaypalOI)) {
                                                pendingPrefs.edit().remove("currentPaypalOI").apply();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        pending_type = 0;
                        savePending();

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    } else if (changeType == 1 || changeType == 2) {
                        if (changeType == 1) {
                            pending_type = 0;
                        }

                        savePending();
                    }
                    break;
                }

                case 4:
                case 5:
                case 7:
                case 9: {
                    // Types 4 and 9 ask the server to finish with trust accepted.
                    int changeType = finishTransaction0(pending_transactionId, (pending_type == 4 || pending_type == 9));
                    if (changeType == 0) {
                        txFinished = true;

                        // Accepted cash coins are appended to the end of cashCoins and saved. A
                        // type 7 exchange therefore moves its coin to the end of the list.
                        if (pending_inCash != null) {
                            if (cashCoins == null) cashCoins = new ArrayList<>();

                            for (byte[] bts : pending_inCash)
                                cashCoins.add(bts);

                            save();
                        }

                        pending_type = 0;
                        savePending();

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    } else if (changeType == 1 || changeType == 2) {
                        if (changeType == 1) {
                            pending_type = 0;
                        }

                        savePending();
                    }
                    break;
                }

                default:
                    break;
            }

            return txFinished;
        }
    }

    /**
     * Seals all coins in one box. The output is a random 24-byte nonce, then ciphertext 16 bytes
     * longer than the plaintext. Example: 3 coins give 336 bytes, then 352, then 376 in total. A
     * failed crypto_box_easy gives an empty array.
     */
    public byte[] wallet4Coinage()
    {
        Sodium sodium = new SodiumAndroid();

        // encrypt all coins in one box
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);
        byte[] nearestFullMultipleSelection = new byte[COINSIZE * coins.size()];
        for (int i = 0; i < coins.size(); i++)
        {
            System.arraycopy(coins.get(i), 0, nearestFullMultipleSelection, i * COINSIZE, COINSIZE);
        }
        byte[] msg = new byte[nearestFullMultipleSelection.length + 16];
        if (sodium.crypto_box_easy(msg, nearestFullMultipleSelection, nearestFullMultipleSelection.length, nonce, App.coinagePubkey, privKey) != 0)
            return new byte[0];

        byte[] data = new byte[24 + msg.length];
        System.arraycopy(nonce, 0, data, 0, 24);
        System.arraycopy(msg, 0, data, 24, msg.length);
        return data;
    }

    /**
     * Works the same way with dataBytes placed first. Example: 8 amount bytes and 2 coins make 232
     * plaintext bytes, then 248, then 272 in total.
     */
    public byte[] dataPlusWallet4Coinage(byte[] dataBytes)
    {
        Sodium sodium = new SodiumAndroid();

        // encrypt the data and all coins in one box
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);
        byte[] nearestFullMultipleSelection = new byte[COINSIZE * coins.size() + dataBytes.length];
        System.arraycopy(dataBytes, 0, nearestFullMultipleSelection, 0, dataBytes.length);
        for (int i = 0; i < coins.size(); i++)
        {
            System.arraycopy(coins.get(i), 0, nearestFullMultipleSelection, dataBytes.length + i * COINSIZE, COINSIZE);
        }

        byte[] msg = new byte[nearestFullMultipleSelection.length + 16];
        if (sodium.crypto_box_easy(msg, nearestFullMultipleSelection, nearestFullMultipleSelection.length, nonce, App.coinagePubkey, privKey) != 0)
            return new byte[0];

        byte[] data = new byte[24 + msg.length];
        System.arraycopy(nonce, 0, data, 0, 24);
        System.arraycopy(msg, 0, data, 24, msg.length);
        return data;
    }

    /**
     * Uses nextCoins instead of coins, so the server receives the set that would replace the
     * current coins.
     */
    public byte[] dataPlusNextWallet4Coinage(byte[] dataBytes)
    {
        Sodium sodium = new SodiumAndroid();

        // encrypt the data and all next coins in one box
        byte[] nonce = new byte[24];
        sodium.randombytes_buf(nonce, 24);
        byte[] nearestFullMultipleSelection = new byte[COINSIZE * nextCoins.size() + dataBytes.length];
        System.arraycopy(dataBytes, 0, nearestFullMultipleSelection, 0, dataBytes.length);
        for (int i = 0; i < nextCoins.size(); i++)
        {
            System.arraycopy(nextCoins.get(i), 0, nearestFullMultipleSelection, dataBytes.length + i * COINSIZE, COINSIZE);
        }

        byte[] msg = new byte[nearestFullMultipleSelection.length + 16];
        if (sodium.crypto_box_easy(msg, nearestFullMultipleSelection, nearestFullMultipleSelection.length, nonce, App.coinagePubkey, privKey) != 0)
            return new byte[0];

        byte[] data = new byte[24 + msg.length];
        System.arraycopy(nonce, 0, data, 0, 24);
        System.arraycopy(msg, 0, data, 24, msg.length);
        return data;
    }

    /**
     * In memory, sets pubKey to null and empties coins, both histories and the pending type. On
     * disk, it deletes the wallet, nextCoins, transactions, btctransactions and pending files,
     * plus the wallet backup.
     */
    public void terminate()
    {
        pubKey = null;
        coins = new ArrayList<>();

        transactions.clear();
        btcTransactions.clear();
        pending_type = 0;

        File f = new File(App.getContext().getFilesDir(), "wallet");
        f.delete();
        new Backup().remove(f.getAbsolutePath());

        new File(App.getContext().getFilesDir(), "nextCoins").delete();

        new File(App.getContext().getFilesDir(),"transactions").delete();
        new File(App.getContext().getFilesDir(),"btctransactions").delete();

        new File(App.getContext().getFilesDir(), "pending").delete();
    }

    public static boolean isBase58Address(String address)
    {
        if (address.length() < 1 + 32 || address.length() > 35)
            return false;

        for (int i = 0; i < address.length(); i++) {
            char ch = address.charAt(i);
            if ("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".indexOf(ch) < 0)
                return false;
        }

        return true;
    }

    /**
     * Checks shape only. It needs 14 to 74 characters, a "bc1" prefix in any case, and a length
     * whose remainder mod 8 is not 0, 3 or 5. The rest must come from the bech32 character set in
     * a single case. Example: 42 characters gives a remainder of 2 and passes, 40 gives 0 and
     * fails. A mixed-case tail clears both flags and fails.
     */
    public static boolean isBech32Address(String address)
    {
        if (address.length() < 14 || address.length() > 74)
            return false;

        if (!address.toLowerCase().startsWith("bc1"))
            return false;

        if ((address.length() % 8) == 0 || (address.length() % 8) == 3 || (address.length() % 8) == 5)
            return false;

        boolean lowerCase = true, upperCase = true;
        for (int i = 3; i < address.length(); i++) {
            char ch = address.charAt(i);
            if ("qpzry9x8gf2tvdw0s3jn54khce6mua7l".indexOf(ch) < 0) lowerCase = false;
            if ("QPZRY9X8GF2TVDW0S3JN54KHCE6MUA7L".indexOf(ch) < 0) upperCase = false;
        }

        return (lowerCase | upperCase);
    }

    public void clearance()
    {
        // run at most once per 20 seconds
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        // lastClearance is updated before the verification thread starts. A call within 20 seconds
        // is skipped even while that thread is still running, and silentCashcoinVerify also
        // refuses a second thread.
        if (now - lastClearance > 20) {
            lastClearance = now;

            silentCashcoinVerify();
        }
    }
}
