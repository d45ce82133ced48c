package com.misatix.android.get2clouds;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import javax.net.ssl.HttpsURLConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;

public class XMPPTransfer {
    private static boolean mXMPPReconnectThreadIsRunning = false;
    static boolean mSendMessagesToSendThreadIsRunning = false; //Thread is running
    static boolean mSendAllMessagesToSend = false;
    public static HashMap<String, Long> mXMPPMessagesReceived = null;

    private static long mLastSendTime_OnlinePresence = 0;
    private boolean mSyncContactCalled = false;

    private String mMyPhonenumber;

    private void startSendMessagesToSendThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked and set inside the new thread, so the checks in the callers
                // only avoid creating a thread. This check is what keeps a second send loop from
                // running.
                if (mSendMessagesToSendThreadIsRunning) {
                    return; //already running
                }
                mSendMessagesToSendThreadIsRunning = true;
                writeMsgStatToLogFile("startSendMessagesToSendThread2\n");

                if (App.XMPPGlobals.mXmppConnection == null) {
                    App.XMPPGlobals.getXmppSettings();
                }

                try {
                    int cnt = 0;
                    long current_utc = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    XMPPMessage msgXMPP = DBHelper.getXMPPMessageMinWorst(current_utc, mSendAllMessagesToSend);
                    while (msgXMPP != null) {
                        try {
                            String textMsg = msgXMPP.getText();
                            // Messages with this prefix are removed from the queue and never sent.
                            // A failed delete is ignored.
                            if (textMsg.startsWith("nosothermsg:")) { //don't send
                                try {
                                    DBHelper.deleteXMPPMsgToSendById(msgXMPP.getIdInt());
                                } catch (Exception e) {}
                            } else {
                                XMPPTools.Chat chat = new XMPPTools.Chat(App.XMPPGlobals.mXmppConnection);
                                // The time is read again for each message because sending can take
                                // a while. It is in seconds, adjusted by the server time offset.
                                current_utc = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                                if (current_utc < msgXMPP.get_utc_valid()) {
                                    // Once a message is sent, it is stamped as sent 10 minutes in
                                    // the future, for example 1000 becomes 1600. The same shifted
                                    // value is also passed to the next queue query.
                                    current_utc = current_utc + 10 * 60;

                                    try {
                                        chat.sendMessage(msgXMPP.getJID(), msgXMPP.getText(),
                                                0, msgXMPP.getIdInt());

                                        DBHelper.updateXMPPMessageToSendById_utc_sent(msgXMPP.getId(), current_utc, 0, String_WorkDone_SendingXMPPMsgDone(
                                             msgXMPP.getStringDifficulty(), msgXMPP.getStringDifficultyToDo(), msgXMPP.getBooleanString()));
                                    } catch (SmackException.NotConnectedException e) {
                                        writeMsgStatToLogFile("startSendMessagesToSendThread3b i=" + cnt + "\n");
                                        if (!mXMPPReconnectThreadIsRunning) {
                                            startXmppReconnectThread();
                                        }
                                        // The flag is cleared before the early return so that a
                                        // later call can start the loop again once the reconnect
                                        // thread has restored the connection.
                                        mSendMessagesToSendThreadIsRunning = false;
                                        return; //XMPP disconnected, try again later
                                    }
                                }
                            }
                        } catch (InterruptedException e) {}
                        // The flag is read again on every query, so a sendMessagesToSend call made
                        // while this loop runs still affects the remaining messages.
                        msgXMPP = DBHelper.getXMPPMessageMinWorst(current_utc, mSendAllMessagesToSend);
                        cnt++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                writeMsgStatToLogFile("startSendMessagesToSendThread9\n");
                mSendMessagesToSendThreadIsRunning = false;
            }
        }, "sendMessagesToSendThread");

        thread.start();

    }

    //sends all queued messages
    public void sendMessagesToSend() {
        // The flag is set before the running check, so a loop that is already running picks it up
        // at its next query.
        mSendAllMessagesToSend = true;

        if (mSendMessagesToSendThreadIsRunning) {
            return;
        }
        startSendMessagesToSendThread();
    }

    //remembers when a message from jid was received and starts sending the queued messages
    private void sendMessagesToSendToJid(final String jid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Creating the map and writing to it happen under the same lock that guards the
                // queued messages.
                synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                    if (mXMPPMessagesReceived == null) {
                        mXMPPMessagesReceived = new HashMap<>();
                    }

                    //use only the part before @domain, if there is one
                    String[] splitted = jid.split("@");
                    String tmpJid;
                    if ((splitted.length > 0) && (splitted[0] != null) &&
                        (!splitted[0].isEmpty())) {

                        tmpJid = splitted[0];
                    } else {
                        tmpJid = jid;
                    }

                    // The receive time is stored in server-adjusted seconds, the same clock the
                    // send loop uses.
                    mXMPPMessagesReceived.put(tmpJid,
                            (System.currentTimeMillis()) / 1000 + App.mDiffNosServerTimeVsLocalTime);
                }

                if (mSendMessagesToSendThreadIsRunning) {
                    return;
                }

                startSendMessagesToSendThread();
            }
        }, "sendMessagesToSendToJid_Thread");

        thread.start();
    }

    //sends the phone numbers to the server and gets the jids;
    //returns false if that failed
    private boolean getXmppAccounts() {
        // The number is read before the request and read again afterwards, so a change made during
        // the request is detected.
        String previousXmppPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNr");

        if (!sendPhonenumbersToNosAndGetJids(false)) {
            writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids failed1\n");
            return false;
        }

        //reopen the active chat, so that it shows the new data
        if (App.getChatViewActivityStarted() && ChatViewActivity.isActive) {
            //Contains the Number the user is chatting with.
            String numberStr = PreferenceManager.getDefaultSharedPreferences(
                App.getContext()).getString("currentChatWith", "");

            Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("EXTRA_CHAT_WITH", numberStr);
            App.getContext().startActivity(intent);
        }

        // When contacts were synced, the second send, the number bookkeeping and the name lookup
        // are all skipped.
        if (mSyncContactCalled) {
            return true;
        }

        //if the stored number changed meanwhile, send the phone numbers again
        String cursorphonenumbersent = getSharedPreferencesString_Cached("XmppPhoneNr");
        // An empty stored number never triggers a resend.
        if (!cursorphonenumbersent.equals("") && !previousXmppPhoneNr.equals(cursorphonenumbersent)) {

            mMyPhonenumber = cursorphonenumbersent;
            if (!sendPhonenumbersToNosAndGetJids(false)) {
                writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids failed2\n");
                return false;
            }
        }
        putSharedPreferencesString_Cached("LastUsedXMPPNr", mMyPhonenumber);

        String myName = getSharedPreferencesString_Cached("MyName");
        if (myName == null || myName.equals("")) {
            myName = getDisplayNameFromSystemContacts(mMyPhonenumber, 0);
            if (!myName.equals("")) {
                putSharedPreferencesString_Cached("MyName", myName);
            }
        }
        return true;
    }

    private static void startXmppReconnectThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (mXMPPReconnectThreadIsRunning) {
                    return;
                }
                writeMsgStatToLogFile("XmppReconnectThread started\n");

                mXMPPReconnectThreadIsRunning = true;
                writeMsgStatToLogFile("XmppReconnectThread running\n");
                // The loop ends once the connection object is set to null. The inner wait below
                // checks for this every 2 seconds.
                while (App.XMPPGlobals.mXmppConnection != null) {  // thread must die if it is == null
                    if (!App.XMPPGlobals.xmppIsConnected()) {
                        if (isInternetReachable(true, false)) {
                            writeMsgStatToLogFile("XmppReconnectThread StartXmpp\n");
                            StartXmpp(false, true);
                        }
                    } else {
                        long current_utc = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        // Presence is sent at most once per 600 seconds. The timestamp starts at
                        // 0, so the first pass with a connection sends right away.
                        if (isInternetReachable(true, false) &&
                                (current_utc > (mLastSendTime_OnlinePresence
                                        + 10 * 60))) { //10min
                            try {
                                PresenceBuilder pb = StanzaBuilder.buildPresence();
                                pb.setStatus("Available " + XMPPPhonenumber.ReadPhonenumber());
                                pb.setPriority(24);
                                pb.setMode(Presence.Mode.available);
                                pb.ofType(Presence.Type.available);

                                App.XMPPGlobals.mXmppConnection.sendStanza(pb.build());
                                writeMsgStatToLogFile("XmppReconnectThread: send Presence.Type.available\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The timestamp is updated even if sending threw, so a failed presence
                            // is retried only after the next 10 minutes.
                            mLastSendTime_OnlinePresence = current_utc;
                        }

                        if (!XMPPPhonenumber.ReadPhonenumber().equals("")) {
                            if (phonenumbersSentTimestampIsOld()) {
                                writeMsgStatToLogFile("XmppReconnectThread: phonenumbersSentTimestampIsOld -> SyncContactsAndStartXmpp\n");

                                SyncContactsAndStartXmpp(false, false, true);
                            }
                        }
                    }

                    // This waits about 30 server-adjusted seconds in 2-second sleeps, roughly 16
                    // of them, before checking the connection again.
                    long onlyonce = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    while (((System.currentTimeMillis()) / 1000 + App.mDiffNosServerTimeVsLocalTime) <=
                            (onlyonce + 30)) { //30 secs
                        if (App.XMPPGlobals.mXmppConnection == null) {
                            mXMPPReconnectThreadIsRunning = false;
                            return;  // thread must die if it is == null
                        }
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) { }
                    }
                }
                mXMPPReconnectThreadIsRunning = false;
            }
        }, "XmppReconnectThread");

        thread.start();

    }

    //server answer: 1 if success, 2 if authorization failed
    private boolean updateDeviceID() {
        boolean retval = true;
        String myDeviceID = getSharedPreferencesString_Cached("MyDeviceID");

        String androidID = XMPPPhonenumber.getAppDeviceId();
        // On the first run the current ID is only stored. No request is made and the method
        // returns true.
        if (myDeviceID.isEmpty()) {
            putSharedPreferencesString_Cached("MyDeviceID", androidID);
        } else if (!myDeviceID.equals(androidID)) {
            // If the ID changed but no phone number is stored, the server is not contacted.
            String phoneNr = XMPPPhonenumber.ReadPhonenumber();
            if (phoneNr.isEmpty()) {
                return false;
            }
            String oldID = getSharedPreferencesString_Cached("MyOldDeviceId");
            try {
                String pw = getSharedPreferencesString_Cached("XmppPhoneNrPW");
                // Only a password of 6 or more characters is hashed. A shorter one is sent as it
                // is.
                if ((pw != null) && (pw.length() >= 6)) {
                    pw = FileTransferActivity.sha256(pw.getBytes());
                }
                String stats = "laststart=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(App.mTimeOfTheLastAppStart)) +
                        "_starts=" + FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts");
                String tmpUrl = "https://www.example-vendor.example/xmpp/update_deviceid.php?phone=" + phoneNr + "&userid=" + App.XMPPGlobals.getMyXmppUserid() +
                        "&pw555=" + (pw == null ? "" : pw) +
                        "&oldid=" + myDeviceID +
                        "&newid=" + androidID +
                        "&stats=" + stats;
                // A previously remembered new ID that differs from the stored one is sent as well.
                if ((oldID.length() > 0) && !oldID.equals(myDeviceID)) {
                    tmpUrl += "&oldid1=" + oldID;
                }

                URL url = new URL(tmpUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setRequestMethod("GET");
                String basicAuth = "Basic " +
                        Base64.encodeToString(("YOUR_XMPP_URLS_USERNAME" + ":" +
                                App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim();
                conn.setRequestProperty("Authorization", basicAuth);
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStreamReader in = new InputStreamReader(conn.getInputStream());
                    BufferedReader reader = new BufferedReader(in, 8192);
                    String line = reader.readLine(); //only one line expected
                    in.close();
                    reader.close();
                    // An empty body falls through to the last branch, which returns true without
                    // saving the new ID.
                    if (line == null) {
                        line = "";
                    }
                    // "1" confirms the change. The new ID becomes the stored one and the
                    // remembered ID is dropped.
                    if (line.startsWith("1")) {
                        putSharedPreferencesString_Cached("MyDeviceID", androidID);
                        removeSharedPreference_Cached("MyOldDeviceId");
                    } else if (line.startsWith("2")) {
                        App.XMPPGlobals.setMyXmppJid("");
                        App.XMPPGlobals.setMyXmppPW("");

                        //deletes also the userid
                        App.XMPPGlobals.setMyXmppUserid("");

                        XMPPPhonenumber.DeletePhonenumber(false);
                        ToastActivity.ShowToast(
                            App.getContext().getString(R.string.authorizationFailed), 677,
                                "mUpdateDeviceIdUrl failed: " + myDeviceID + " -> " + androidID);

                        retval = false;
                    } else {
                        // For any other answer MyDeviceID is left unchanged, so the request is
                        // repeated on the next call. Only the first new ID is remembered.
                        if (oldID.length() == 0) {
                            putSharedPreferencesString_Cached("MyOldDeviceId", androidID);
                        }
                        return true;
                    }

                } else {
                    retval = false;
                }
            } catch (IOException e) {
                retval = false;
            }
            //remember the new ID for the next try
            if (!retval) {
                // After a failure, the first new ID is kept so that a later attempt can report it
                // as oldid1.
                if (oldID.length() == 0) {
                    putSharedPreferencesString_Cached("MyOldDeviceId", androidID);
                }
            }
        }

        return retval;
    }
}
