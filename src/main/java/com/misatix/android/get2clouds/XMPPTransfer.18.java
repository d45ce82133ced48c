package com.misatix.android.get2clouds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.SmackXmlParser;
import org.jivesoftware.smack.xml.xpp3.Xpp3XmlPullParserFactory;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Sets up the XMPP connection and related helpers. The connection and its configuration live in
 * App.XMPPGlobals and are shared by all callers under mXmppConnectLock.
 */
public class XMPPTransfer {
    /**
     * True while getXmppConnection is connecting or logging in. connectionClosedOnError skips its
     * own reconnect while this is set, so two paths do not connect the same connection at once.
     * Each return after it is set true clears it again.
     */
    private static boolean mCreateXmppConnectionIsRunning = false;

    /**
     * Holds a video chat message to be resent once after a fresh login, only if its room still
     * equals App.mCurrentRoomName. It is cleared after that resend.
     */
    private static VideoChatMessage mLastVideoChatMessage = null;
    private static class VideoChatMessage {
        String mSendToUserID;
        int mMsgType;
        String mRoomName;
        boolean mIsAudioCall;
        public VideoChatMessage (String sendToUserID, int msgType, String roomName, boolean isAudioCall) {
            mSendToUserID = sendToUserID;
            mMsgType = msgType;
            mRoomName = roomName;
            mIsAudioCall = isAudioCall;
        }
    }
    /**
     * Only guards some of the log lines. Several writeXmppMsgToLogFile calls below write whatever
     * this flag says.
     */
    static boolean enableWriteXmppMsgsToLogFile = false;

    public static class GroupMember {
        String userid, name;
        int type, state;
        boolean checked;
        long lastTime;
    }

    /**
     * mNewNumber is checked on both the reuse path and the fresh-connect path.
     */
    private boolean mSilent = false, mNewNumber = false;   // mSilent: no Toast on connect/login failure
    /**
     * Returns the shared connection if it is connected and authenticated. Otherwise it connects
     * and logs in, using the same connection object again when one exists. Returns null on empty
     * credentials, a failed updateDeviceID, a missing config, or a connect or login failure.
     * Everything runs under mXmppConnectLock, so only one thread connects at a time. logstarter is
     * used only in the log.
     */
    public XMPPTCPConnection getXmppConnection(String logstarter) {
        XMPPTCPConnection xmppConnection;
        synchronized (App.XMPPGlobals.mXmppConnectLock) {
            String mMyXmppJid = App.XMPPGlobals.getMyXmppJid();
            String mMyXmppPw = App.XMPPGlobals.getMyXmppPW();
            // An empty JID or password returns null before any network work.
            if (mMyXmppJid == null || mMyXmppJid.equals("") ||
                mMyXmppPw == null || mMyXmppPw.equals("")) {
                writeToLogFile("createXmppConnection: empty mMyXmppJid || mMyXmppPw -> return\n");
                writeMsgStatToLogFile("createXmppConnection: empty mMyXmppJid || mMyXmppPw -> return\n");
                return null;
            }
            if (!updateDeviceID()) {
                return null;
            }
            xmppConnection = App.XMPPGlobals.mXmppConnection;

            if (xmppConnection != null &&
                    xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
                // The newdev admin message is sent only when more than one own JID is known.
                if (mNewNumber && App.XMPPGlobals.getMyXmppJids().length > 1) {
                    mNewNumber = false;
                    SendAdminXMPPMsg("", "<newdev>1</newdev>", "", true);
                }
                return xmppConnection;
            }
            mCreateXmppConnectionIsRunning = true;
            if (enableWriteXmppMsgsToLogFile) {
                writeXmppMsgToLogFile("createXmppConnection: starter=" + logstarter + ", myphone=" + XMPPPhonenumber.ReadPhonenumber() + ", myjid=" + mMyXmppJid);
            }

            if (xmppConnection == null || !xmppConnection.isConnected() || !xmppConnection.isAuthenticated()) {
                writeXmppMsgToLogFile("createXmppConnection: create XmppConnection\n");
                writeMsgStatToLogFile("createXmppConnection: create XmppConnection\n");
                // The config is built once and cached. If building it throws, the config stays
                // null and the method returns null below.
                XMPPTCPConnectionConfiguration xmppConnectionConfig = App.XMPPGlobals.mXmppConnectionConfig;
                if (xmppConnectionConfig == null) {
                    try {
                        // Registers the Xpp3 pull parser with Smack before any stream is parsed.
                        SmackXmlParser.setXmlPullParserFactory(new Xpp3XmlPullParserFactory());
                        // TLS is required and DNSSEC is off. The port is 5222 with a 12 s connect
                        // timeout, and presence is sent on login.
                        xmppConnectionConfig =
                                XMPPTCPConnectionConfiguration.builder().setKeystoreType(null).setServiceName(JidCreate.domainBareFrom("xmpp-server.example")).setHost("xmpp-server.example").setPort(5222).
                                        setDnssecMode(ConnectionConfiguration.DnssecMode.disabled).
                                        setSecurityMode(ConnectionConfiguration.SecurityMode.required).setSendPresence(true).
                                        setConnectTimeout(12000).
                                        build();
                        App.XMPPGlobals.mXmppConnectionConfig = xmppConnectionConfig;
                    } catch (Exception e) {
                        writeNetworkErrToLogFile("createXmppConnectionConfig" + e);
                    }
                }

                if (xmppConnectionConfig == null) {
                    writeNetworkErrToLogFile("createXmppConnectionConfig==null");
                    mCreateXmppConnectionIsRunning = false;
                    return null;
                }

                // Create the connection using the configuration we just built
                if (xmppConnection == null) {
                    // Reply timeout is 10 s. Stream management with resumption lets a dropped
                    // stream resume instead of starting a new session.
                    xmppConnection = new XMPPTCPConnection(xmppConnectionConfig);
                    xmppConnection.setReplyTimeout(10000);
                    xmppConnection.setUseStreamManagement(true);
                    xmppConnection.setUseStreamManagementResumption(true);
                    App.XMPPGlobals.mXmppConnection = xmppConnection;
                }
                xmppConnection.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection connection) { }

                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) { }

                    @Override
                    public void connectionClosed() {}

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        if (!mCreateXmppConnectionIsRunning && App.XMPPGlobals.mXmppConnection != null) {
                            try {
                                // Waits 5 s before retrying. An interrupt only cuts the wait
                                // short.
                                Thread.sleep(5 * 1000);
                            } catch (InterruptedException e2) { }
                            synchronized (App.XMPPGlobals.mXmppConnectLock) {
                                try {
                                    writeXmppMsgToLogFile("connectionClosedOnError: mppConnection.connect\n");
                                    writeMsgStatToLogFile("connectionClosedOnError: xmppConnection.connect\n");
                                    App.XMPPGlobals.mXmppConnection.connect();
                                } catch (Throwable x) {
                                    writeNetworkErrToLogFile("connectionClosedOnError : xmppConnection.connect failed: " + x);
                                    writeMsgStatToLogFile("connectionClosedOnError : xmppConnection.connect failed: " + x);
                                    return;
                                }

                                try {
                                    writeXmppMsgToLogFile("connectionClosedOnError: xmppConnection.login\n");
                                    writeMsgStatToLogFile("connectionClosedOnError: xmppConnection.login\n");
                                    // Uses the JID and password read when this listener was
                                    // created, not the current ones.
                                    App.XMPPGlobals.mXmppConnection.login(mMyXmppJid, mMyXmppPw);
                                } catch (Throwable x) {
                                    writeNetworkErrToLogFile("connectionClosedOnError : xmppConnection.login failed: " + x);
                                    writeMsgStatToLogFile("connectionClosedOnError : xmppConnection.login failed: " + x);
                                    return;
                                }
                            }
                        }
                    }
                });
                try {
                    writeXmppMsgToLogFile("createXmppConnection: xmppConnection.connect\n");
                    writeMsgStatToLogFile("createXmppConnection: xmppConnection.connect\n");
                    xmppConnection.connect();  //throws IOException, XMPPException
                } catch (Throwable e0) {
                    // A null message, or "Client is already connected", skips both the report and
                    // the early return, so login is still tried. Unreachable-network and timeout
                    // errors are not reported but still return null.
                    String estr = e0.getMessage();
                    // report connect failures to server:
                    if (estr != null &&
                            !estr.contains("Network is unreachable") &&
                            !estr.contains("Client is already connected") &&
                            !estr.contains("timeout")) {
                           e0.printStackTrace();
                        try {
                            // Sends the failure text URL-encoded as a GET. The reply's first line
                            // is read and dropped. Any IOException, including an encoding failure,
                            // is swallowed, so reporting adds at most the 7 s timeouts.
                            URL url = new URL("https://www.report-server.example/xmpp/reportXmppFail.php?ex=" + URLEncoder.encode(e0.getMessage(), "UTF-8"));

                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                            urlConnection.setAllowUserInteraction(false);
                            urlConnection.setInstanceFollowRedirects(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);
                            urlConnection.setUseCaches(false);

                            urlConnection.setConnectTimeout(7000);
                            urlConnection.setReadTimeout(7000);

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestMethod("GET");

                            String username = "example-user";
                            String password = App.XMPP_URLS_PASSWORD;
                            String userpass = username + ":" + password;
                            // Base64.DEFAULT ends with a line break. trim removes it so the header
                            // value holds no newline.
                            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.DEFAULT).trim();
                            urlConnection.setRequestProperty("Authorization", basicAuth);
                            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                            BufferedReader br = new BufferedReader(isr, 8192);
                            br.readLine();
                            isr.close();
                            br.close();
                        } catch (IOException e) {
                        }
                    }
                    if (estr != null &&
                            !estr.contains("Client is already connected")) {
                        if (!mSilent)
                            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
                        writeNetworkErrToLogFile("createXmppConnection : xmppConnection.connect failed: " + e0);
                        writeMsgStatToLogFile("createXmppConnection : xmppConnection.connect failed: " + e0);
                        startXmppReconnectThread();
                        if (enableWriteXmppMsgsToLogFile) {
                            writeXmppMsgToLogFile("createXmppConnection: connect failed");
                        }
                        mCreateXmppConnectionIsRunning = false;
                        return null;
                    }
                }

                try {
                    writeXmppMsgToLogFile("createXmppConnection: xmppConnection.login\n");
                    writeMsgStatToLogFile("createXmppConnection: xmppConnection.login\n");
                    xmppConnection.login(mMyXmppJid, mMyXmppPw);
                } catch (Throwable ee) {
                    // A null message, or "Client is already logged in", counts as a successful
                    // login.
                    String eestr = ee.getMessage();
                    if (eestr != null &&
                            !eestr.contains("Client is already logged in")) {
                        ee.printStackTrace();
                        if (!mSilent) {
                            // App.mDiffNosServerTimeVsLocalTime is in seconds, so it is scaled to
                            // ms. lastLoginTimeAge is in seconds and is 0 when no timestamp is
                            // stored. Example: stored 1,000,000,000 ms and now 8,777,000,000 ms
                            // give 7,777,000 s, which exceeds 7,776,000.
                            long nowJavaTS = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000; // now time in Java epoch
                            long regJavaTS = getSharedPreferencesLong_Cached("pnsSentTimestamp");
                            long lastLoginTimeAge = (regJavaTS > 0 ? nowJavaTS/1000 - regJavaTS/1000 : 0); // age in seconds = now time in sec - last login time in sec
                            // The phone number is deleted only when mSilent is false, the last
                            // login is over 90 days old and SASL reports not-authorized. Any other
                            // login failure only shows the retry toast.
                            if (lastLoginTimeAge > 7776000L && // 90 days
                                    eestr.contains("SASLError using") && eestr.contains("not-authorized")) {
                                XMPPPhonenumber.DeletePhonenumber(false);
                                XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.xmppLoginErr));
                            }
                            else {
                                XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
                            }
                        }

                        writeNetworkErrToLogFile("createXmppConnection : xmppConnection.login failed: " + ee);
                        writeMsgStatToLogFile("createXmppConnection : xmppConnection.login failed: " + ee);
                        if (enableWriteXmppMsgsToLogFile) {
                            writeXmppMsgToLogFile("createXmppConnection: login failed");
                        }
                        // Closes the connection before starting the reconnect thread.
                        XMPPTransfer.CloseConnection();
                        startXmppReconnectThread();
                        mCreateXmppConnectionIsRunning = false;
                        return null;
                    }
                }
                if (enableWriteXmppMsgsToLogFile) {
                    writeXmppMsgToLogFile("createXmppConnection: ok");
                }
                // The reconnect thread is started after a successful login too.
                startXmppReconnectThread();

                // The roster is built on its own thread. getXmppConnection does not wait for it.
                Thread roster_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createRoster();
                    }
                }, "createRoster");
                roster_thread.start();

                startMessageHandler();

                sendOnlineMsgToAllContacts(this);

                // resend the last video chat message of the active room
                if (App.mVideoChatIsActive && App.mCurrentRoomName != null &&
                        mLastVideoChatMessage != null &&
                        mLastVideoChatMessage.mRoomName.equals(App.mCurrentRoomName)) {
                    if (enableWriteXmppMsgsToLogFile) {
                        writeXmppMsgToLogFile("createXmppConnection new connection -> sendLastVideoChatMsgToContact");
                    }
                    sendVideoChatMsgToContact(mLastVideoChatMessage.mSendToUserID,
                            mLastVideoChatMessage.mMsgType,
                            mLastVideoChatMessage.mRoomName,
                            mLastVideoChatMessage.mIsAudioCall, true);
                    mLastVideoChatMessage = null; // only send once!
                }

                if (mNewNumber && App.XMPPGlobals.getMyXmppJids().length > 1) {
                    SendAdminXMPPMsg("", "<newdev>1</newdev>", "", true);
                }
                // Queued messages are sent only after login, the message handler and the online
                // notice.
                sendMessagesToSend();
            }
        }
        mCreateXmppConnectionIsRunning = false;
        return xmppConnection;
    }

    /**
     * Runs on a new thread. receiverJid must not be null. A non-empty receiverJid first refreshes
     * JIDs, then sends only to that JID. An empty one sends to own JIDs from index 1 up to the
     * first empty entry. A non-null xmppContact limits the list to that contact.
     */
    private void sendRegisteredContactsToMyOtherDevice(final String receiverJid, final XMPPContact xmppContact) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!receiverJid.isEmpty()) {
                    sendPhonenumbersToNosAndGetJids(false);
                }
                List<XMPPContact> contacts;
                if (xmppContact != null) {
                    contacts = new ArrayList<>();
                    contacts.add(xmppContact);
                } else {
                    contacts = getAllRegisteredContactsFromDB();
                }
                // one line per contact, fields separated by ':'
                String mMessage = "<contacts>";
                for (int i = 0; i < contacts.size(); i++) {
                    XMPPContact contact = contacts.get(i);
                    String jidList = "";
                    // Reads at most two JIDs and stops at the first null or empty one. Two JIDs a
                    // and b give "a;b;".
                    for (int j = 0; j < 2; j++) {
                        if (contact.jids[j] == null || contact.jids[j].isEmpty()) {
                            break;
                        }
                        jidList += contact.jids[j] + ";";
                    }
                    mMessage += contact.blocked + ":" + contact.isGroup + ":" + contact.email + ":" + jidList + ":"
                            + contact.myPhonenumber + ":" + contact.name + ":" + contact.os + ":"
                            + contact.regPhonenumber + ":" + contact.userid;
                    if (contact.isGroup == 1) {
                        String memberList = "";
                        GroupMember[] members = getChatGroupUsers(contact.userid);
                        for (GroupMember member : members) {
                            memberList += member.userid + ";";
                        }
                        mMessage += ":" + memberList;
                    }
                    mMessage += "\n";
                }
                mMessage += "</contacts>";
                if (!receiverJid.isEmpty()) {
                    writeXmppMsgToLogFile("send <contacts> to" + receiverJid);
                    SendAdminXMPPMsg(receiverJid, mMessage, "", true);
                } else {
                    String[] myXmppJids = App.XMPPGlobals.getMyXmppJids();
                    for (int i = 1; i < myXmppJids.length && !myXmppJids[i].equals(""); i++) {
                        writeXmppMsgToLogFile("send <contacts> to" + myXmppJids[i]);
                        SendAdminXMPPMsg(myXmppJids[i], mMessage, "", true);
                    }
                }
            }
        }, "sendRegisteredContactsToMyOtherDevice").start();
    }

    /**
     * Returns false when there is no ConnectivityManager or no connected active network. With
     * misaTixGenToo it also probes the gen204 URL up to 3 times, and only an HTTP 204 counts as
     * reachable. misaTixToo true suppresses all toasts. Exceptions are appended to crashlog.txt,
     * and the value reached so far is returned.
     */
    public static boolean isInternetReachable(boolean misaTixToo, boolean misaTixGenToo) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isReachable = false;
        if (cm != null) {
            try {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    isReachable = true;
                    if (misaTixGenToo) {

                        int nattempts = 0;
                        isReachable = false;

                        int networkType = activeNetwork.getType();
                        int timeout = 0;
                        while (!isReachable && nattempts < 3) {
                            // Each attempt uses its timeout for both connect and read. In the
                            // worst case that is 20+22+24 = 66 s of blocking.
                            timeout = nattempts + 10;   // 10, 11, 12 seconds
                            ++nattempts;
                            int responseCode = 0;
                            try {

                                URL url = new URL("https://report-server.example/gen204");

                                HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
                                urlc.setAllowUserInteraction(false);
                                urlc.setInstanceFollowRedirects(true);
                                urlc.setRequestMethod("GET");

                                urlc.setConnectTimeout(1000 * timeout);
                                urlc.setReadTimeout(1000 * timeout);

                                urlc.connect();
                                // Redirects are followed, so this is the final response code. An
                                // exception leaves 0, which counts as a failed attempt.
                                responseCode = urlc.getResponseCode();
                            } catch (Exception e) {
                                Log.e("XMPPTransfer", "" + e);
                            }
                            if (responseCode == 204) {
                                isReachable = true;
                            } else if (!misaTixToo) {
                                String msg = App.getContext().getResources().getString(R.string.weak_connection);
                                // A toast is shown after every failed attempt. Only the third one
                                // adds the hint to switch networks.
                                if (nattempts == 3) {
                                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                                        msg += "\n" + App.getContext().getResources().getString(R.string.turnOnWifiData);
                                    } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                                        msg += "\n" + App.getContext().getResources().getString(R.string.turnOnMobileData);
                                    }
                                }
                                XMPPAlertActivity.ShowToast(msg);
                            }
                        }
                    }
                } else if (!misaTixToo) {
                    XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.noInternet) + "\n" + App.getContext().getResources().getString(R.string.turnOnData));
                }
            } catch (Exception ex) {
                /* write caught exceptions to the crash log file: */
                try {
                    // The timestamp is shifted by the server time difference in seconds.
                    String timeTxt = "" + new java.util.Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000) + "\n";
                    String mfg = Build.MANUFACTURER + " " + Build.MODEL;
                    String txt0 = timeTxt + mfg + ", Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + "), get2Clouds 1.1.436(1656)\n";
                    // MODE_APPEND keeps earlier entries in the file.
                    FileOutputStream fos = App.getContext().openFileOutput("crashlog.txt", Context.MODE_APPEND);
                    PrintStream ps = new PrintStream(fos, true);
                    String txt = txt0 + "CAUGHT!: " + ex;
                    ps.write(txt.getBytes());
                    ps.close();
                    fos.close();
                } catch (Throwable th) {
                    // crash log could not be written
                }
            }
        }
        return isReachable;
    }
}
