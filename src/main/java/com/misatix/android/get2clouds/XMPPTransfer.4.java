package com.misatix.android.get2clouds;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.provider.Settings;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Builds and sends XMPP control messages, queues some for retry and keeps video chat notes.
 */
public class XMPPTransfer {
    /**
     * When set, each outgoing body is logged with newlines replaced by '_'.
     */
    static boolean enableWriteXmppMsgsToLogFile = false;

	/**
	 * One outgoing message with its retry state, as stored in the send queue.
	 */
	public static class XMPPMessageToSend {
		public XMPPMessageToSend(String _jid, String _phonenumber, String _msgIdent, String _msgBody, String _noteIdent,
                                 long _lastSendTime, int _maxSendRetries, int _sendRetries, boolean _mediaSent, long _lastSendTimePushNotification) {
			// Stores the jid without the domain; every occurrence is removed.
			jid = _jid.replace("@xmpp-host.example","");
			phonenumber = _phonenumber;
			msgIdent = _msgIdent;
			msgBody = _msgBody;
			noteIdent = _noteIdent;
            lastSendTime = _lastSendTime;
            maxSendRetries = _maxSendRetries;
            sendRetries = _sendRetries;
            mediaSent = _mediaSent;
            lastSendTimePushNotification = _lastSendTimePushNotification;
		}
		
		String jid, phonenumber, msgIdent, msgBody, noteIdent;
        long lastSendTime;
        int maxSendRetries, sendRetries;
        boolean mediaSent;
        long lastSendTimePushNotification;
	}

    /**
     * Parameters of the last video chat message sent.
     */
    private static class VideoChatMessage {
        public VideoChatMessage(String _sendToUserID, int _msgType, String _roomName, boolean _isAudioCall) {
            mSendToUserID = _sendToUserID;
            mMsgType = _msgType;
            mRoomName = _roomName;
            mIsAudioCall = _isAudioCall;
        }
        String mSendToUserID;
        int mMsgType;
        String mRoomName;
        boolean mIsAudioCall;
    }
	
	/**
	 * With bSpecificPhone set, only contacts whose own number equals phonenumber get the message;
	 * contacts with no own number are still included.
	 */
	public static void sendDeregMsgToAllContacts(String phonenumber, boolean bSpecificPhone) {
        writeMsgStatToLogFile("sendDeregMsgToAllContacts\n");

        String myJid = App.XMPPGlobals.getMyXmppJid();
        XMPPTransfer xt = new XMPPTransfer(false);

        List<XMPPContact> contacts = getAllRegisteredContactsFromDB();
        for (int i = 0; i < contacts.size(); i++) {
            XMPPContact c = contacts.get(i);

            if (c.isGroup == 0
                    && c.jids != null && c.jids.length > 0) {

                if (bSpecificPhone) {
                    if (c.myPhonenumber != null && !c.myPhonenumber.equals(phonenumber))
                        continue;
                }

                if(c.regPhonenumber.equals("55566727777877678")) // dummy contact
                    continue;

                if(c.regPhonenumber.equals("55515021502")) // dummy contact
                    continue;

                // The loop stops at the first null or empty entry, so any jids stored after a gap
                // are never reached.
                for (int k = 0; k < c.jids.length && c.jids[k] != null && !c.jids[k].isEmpty(); k++) {

                    String jid = c.jids[k];
                    // Keeps only the part before the first '#', e.g. "abc#2" becomes "abc"; for
                    // "#abc" the first part is empty, so the jid is kept whole.
                    String s[] = jid.split("#");
                    if (s.length > 0 && s[0] != null && !s[0].isEmpty())
                        jid = s[0];

                    // The self check runs on the stripped form, before the domain is appended.
                    if (jid.equals(myJid))
                        continue;

                    // Adds the domain only when missing, e.g. "a" becomes "a@xmpp-host.example".
                    if (!jid.endsWith("@xmpp-host.example"))
                        jid = jid + "@xmpp-host.example";

                    try {
                        writeMsgStatToLogFile("sendDeregMsgToAllContactssend to: " + jid + "\n");

                        MessageBuilder messageBuilder = StanzaBuilder.buildMessage()
                                .to(JidCreate.from(jid))
                                .ofType(Message.Type.normal);

                        String msgBody = "dereg<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                        // Seconds plus the server offset in seconds, e.g. 1700000000500 ms / 1000
                        // + 30 = 1700000030.
                        msgBody += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
                        msgBody += "<recnr>" + c.regPhonenumber + "</recnr>";
                        // Hashes device id, user id, millisecond time and a random value, so two
                        // messages in the same millisecond still get different ids.
                        msgBody += "<msgid>" + FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                                + App.XMPPGlobals.getMyXmppUserid()
                                + System.currentTimeMillis() + App.getRnd()).getBytes()) + "</msgid>";

                        // Clears the same contact field that sendVideoChatMsgToContact reads as
                        // the own number for this contact; runs once per jid.
                        if (c.myPhonenumber != null && c.myPhonenumber.length() > 0)
                            updateXMPPContactInDBbyUserid(c.userid, "", 21);

                        messageBuilder.setBody(msgBody);
                        // With no connection the dereg message is dropped; unlike the icon message
                        // it is not queued.
                        AbstractXMPPConnection cn = xt.getXmppConnection("sendDeregMsgToAllContacts");

                        if (cn != null) {
                            if (enableWriteXmppMsgsToLogFile)
                                writeXmppMsgToLogFile(("send msg to " + jid + ", body=" + msgBody).replace("\n", "_"));
                            cn.sendStanza(messageBuilder.build());
                        }
                    } catch (Exception e) {
                        writeToLogFile("XMPPTransfer: " + e + "\n");
                    }
                }
            }
        }
    }
	
	/**
	 * Sends an icon change notice to every jid of every non-group contact and queues each one for
	 * retry.
	 */
	public static void sendIconchangedMsgToAllContacts() {
        writeMsgStatToLogFile("sendIconchangedMsgToAllContacts\n");

        String myJid = App.XMPPGlobals.getMyXmppJid();
        XMPPTransfer xt = new XMPPTransfer(false);

        List<XMPPContact> contacts = getAllRegisteredContactsFromDB();
        for (int i = 0; i < contacts.size(); i++) {
            XMPPContact c = contacts.get(i);

            if (c.isGroup == 0
                    && c.jids != null && c.jids.length > 0) {

                if(c.regPhonenumber.equals("55566727777877678")) // dummy contact
                    continue;

                if(c.regPhonenumber.equals("55515021502")) // dummy contact
                    continue;

                for (int k = 0; k < c.jids.length && c.jids[k] != null && !c.jids[k].isEmpty(); k++) {

                    String jid = c.jids[k];
                    String s[] = jid.split("#");
                    if (s.length > 0 && s[0] != null && !s[0].isEmpty())
                        jid = s[0];

                    if (jid.equals(myJid))
                        continue;

                    if (!jid.endsWith("@xmpp-host.example"))
                        jid = jid + "@xmpp-host.example";

                    try {
                        writeMsgStatToLogFile("sendIconchangedMsgToAllContactssend to: " + jid + "\n");

                        MessageBuilder messageBuilder = StanzaBuilder.buildMessage()
                                .to(JidCreate.from(jid))
                                .ofType(Message.Type.normal);

                        String msgBody = "iconchanged<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                        msgBody += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
                        msgBody += "<recnr>" + c.regPhonenumber + "</recnr>";
                        msgBody += "<phone>" + c.myPhonenumber + "</phone>";
                        String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                                + App.XMPPGlobals.getMyXmppUserid()
                                + System.currentTimeMillis() + App.getRnd()).getBytes());
                        msgBody += "<msgid>" + msgIdent + "</msgid>";

                        messageBuilder.setBody(msgBody);

                        if (enableWriteXmppMsgsToLogFile)
                            writeXmppMsgToLogFile(("send msg to " + jid + ", body=" + msgBody).replace("\n", "_"));
                        // Queued with up to 10 retries before the send is tried, so the message is
                        // stored even when no connection is available.
                        XMPPMessageToSend m = new XMPPMessageToSend(jid, c.regPhonenumber, msgIdent, msgBody, "",
                                System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime,
                                10, 0, false, 0);
                        // The queue is written only while holding the shared send lock.
                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                            XMPPDBAddMessageToSend(m);
                        }

                        AbstractXMPPConnection cn = xt.getXmppConnection("sendIconchangedMsgToAllContacts");
                        if (cn != null) {
                            cn.sendStanza(messageBuilder.build());
                        }
                    } catch (Exception e) {
                        writeToLogFile("XMPPTransfer: " + e + "\n");
                    }
                }
            }
        }
    }
	
	public void sendXmppAcknowledgementMsg(String jid, String msgIdent) {
        writeMsgStatToLogFile("sendXmppAcknowledgementMsg\n");

        // No acknowledgement to our own jid; jid must be non-null, since this check runs outside
        // the try.
        if (jid.equals(App.XMPPGlobals.getMyXmppJid()))
        	return;

        try {
            writeMsgStatToLogFile("sendXmppAcknowledgementMsgsend to: " + jid + "\n");

            MessageBuilder messageBuilder = StanzaBuilder.buildMessage()
                    .to(JidCreate.from(jid))
                    .ofType(Message.Type.normal);

            String msgBody = "xmppackmsg<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
            msgBody += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
            msgBody += "<msgid>" + msgIdent + "</msgid>";

            messageBuilder.setBody(msgBody);

            if (enableWriteXmppMsgsToLogFile)
                writeXmppMsgToLogFile(("send msg to " + jid + ", body=" + msgBody).replace("\n", "_"));

            AbstractXMPPConnection cn = getXmppConnection("sendXmppAcknowledgementMsg");
            if (cn != null) {
                cn.sendStanza(messageBuilder.build());
            }
        } catch (Exception e) {
            writeToLogFile("XMPPTransfer: " + e + "\n");
        }
    }

    /**
     * Appends a timestamped line to the note whose ident is the room name. Returns false when no
     * such note exists.
     */
    public static boolean updateVideoChatNote(String roomname, String text, boolean bVideoCall) {
        boolean newChat = false;

        DataAdapter da = new DataAdapter();
        da.open(false);

        // sqlEscapeString quotes the room name for the where clause.
        DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(roomname));
        if (note != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            // The offset is in seconds, hence the factor 1000 before adding it to milliseconds.
            String timeStr = formatter.format(new Date(System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L)));
            String oldText = note.getText();
            // The newline separates entries, so the first entry has no leading blank line.
            if (!oldText.isEmpty())
                oldText += "\n";
            oldText += timeStr + ": " + text;
            note.setText(oldText);
            // Reports a new chat only while the note has no receive time yet.
            if (note.getReceiveTime() == 0L)
                newChat = true;
            da.updateBotherMeNote(note);
        }

        da.close();

        return newChat;
    }

    private static VideoChatMessage mLastVideoChatMessage = null;

    /**
     * Returns false for an empty room name, a cancelled number choice or no connection; otherwise
     * returns true when at least one stanza went out.
     */
    public static boolean sendVideoChatMsgToContact(final String sendToUserID, int type, final String roomname, final boolean isAudioCall, boolean suppressNote) {
        writeMsgStatToLogFile("sendVideoChatMsgToContact\n");

        if (roomname == null || roomname.isEmpty())
            return false;

        boolean bPhoneNumberChanged = false;

        // Only a call (type 1) checks which own number to present.
        if (type == 1) {
            String oldPhone = getStringFromContactDBbyUserid(sendToUserID, 21);

            // check whether the stored own number still matches one of the profile numbers
            String prefMyXmppPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNr");
            String prefMyXmppPhoneNrAdd = getSharedPreferencesString_Cached("XmppPhoneNrAdd");

            // Asks again when the stored number is empty or matches neither profile number; if no
            // secondary number is set, a stored number that differs from the main one is kept.
            if (oldPhone == null || oldPhone.length() == 0
                    || (!oldPhone.equals(prefMyXmppPhoneNr) && prefMyXmppPhoneNrAdd != null && !oldPhone.equals(prefMyXmppPhoneNrAdd))) {

                if (prefMyXmppPhoneNrAdd == null || prefMyXmppPhoneNrAdd.length() == 0) {
                    // use main profile only, no question
                    oldPhone = prefMyXmppPhoneNr;
                } else {

                    String str;
                    str = App.getContext().getString(R.string.whichNumber) + '\n'
                            + getStringFromContactDBbyUserid(sendToUserID, 2) + ' '
                            + getStringFromContactDBbyUserid(sendToUserID, 5);
                    // The prompt is the question, the contact fields, then both numbers separated
                    // by ';'.
                    str += ';' + prefMyXmppPhoneNr;
                    str += ';' + prefMyXmppPhoneNrAdd;

                    // 3 cancels the call, 2 picks the secondary number, any other value picks the
                    // main number.
                    int ret = ToastActivity.KeepChoiceMessageBox(str);

                    if (ret == 3)
                        return false;
                    else if (ret == 2) {  // secondary number chosen
                        oldPhone = prefMyXmppPhoneNrAdd;
                        // Makes the push thread use the secondary profile name.
                        bPhoneNumberChanged = true;
                    } else {
                        oldPhone = prefMyXmppPhoneNr;
                    }
                }
                updateXMPPContactInDBbyUserid(sendToUserID, oldPhone, 21);
            }
        }
        // Read after the update above, so c.myPhonenumber holds the number just chosen.
        XMPPContact c = getXMPPContactFromDB(sendToUserID, 1);

        XMPPTransfer xt = new XMPPTransfer(false);

        AbstractXMPPConnection cn = xt.getXmppConnection("sendVideoChatMsgToContact1");
        if (cn == null)
            return false;

        boolean bSuccess = false;
        String myJid = App.XMPPGlobals.getMyXmppJid();

        if (c.isGroup == 0
                && c.jids != null && c.jids.length > 0) {

            for (int k = 0; k < c.jids.length && c.jids[k] != null && !c.jids[k].isEmpty(); k++) {
                String jid = c.jids[k];
                String s[] = jid.split("#");
                if (s.length > 0 && s[0] != null && !s[0].isEmpty())
                    jid = s[0];

                if (jid.equals(myJid))
                    continue;

                if (!jid.endsWith("@xmpp-host.example"))
                    jid = jid + "@xmpp-host.example";

                if (cn != null) {
                    try {
                        writeMsgStatToLogFile("sendVideoChatMsgToContactsend to: " + jid + "\n");

                        MessageBuilder messageBuilder = StanzaBuilder.buildMessage()
                                .to(JidCreate.from(jid))
                                .ofType(Message.Type.normal);

                        String msgBody = "videochat<type>" + type + "</type>";
                        msgBody += "<roomname>" + roomname + "</roomname>";
                        msgBody += "<isAudioCall>" + (isAudioCall ? 1 : 0) + "</isAudioCall>";
                        msgBody += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                        msgBody += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
                        msgBody += "<recnr>" + c.regPhonenumber + "</recnr>";
                        String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                                + App.XMPPGlobals.getMyXmppUserid()
                                + System.currentTimeMillis() + App.getRnd()).getBytes());
                        msgBody += "<msgid>" + msgIdent + "</msgid>";

                        // Phone, os, name and version code are added only when our own number for
                        // this contact is known.
                        if (c.myPhonenumber != null && c.myPhonenumber.length() > 0) {
                            msgBody += "<phone>" + c.myPhonenumber + "</phone>";
                            msgBody += "<os>android</os>";

                            String myName = getMyName(false, c.myPhonenumber, c.userid);
                            if (myName != null && myName.length() > 0)
                                msgBody += "<name>" + removeForbiddenChars(myName) + "</name>";

                            final String myPackageName = App.getContext().getPackageName();
                            int myVersionCode;
                            try {
                                // Falls back to version code 0 when the package cannot be found.
                                myVersionCode = App.getContext().getPackageManager().getPackageInfo(myPackageName, 0).versionCode;
                            } catch (PackageManager.NameNotFoundException e2) {
                                e2.printStackTrace();
                                myVersionCode = 0;
                            }
                            msgBody += "<vcode>" + myVersionCode + "</vcode>";
                        }

                        messageBuilder.setBody(msgBody);

                        if (enableWriteXmppMsgsToLogFile)
                            writeXmppMsgToLogFile(("send msg to " + jid + ", body=" + msgBody).replace("\n", "_"));

                        // Queued with a single retry before the send is tried.
                        XMPPMessageToSend m = new XMPPMessageToSend(jid, c.regPhonenumber, msgIdent, msgBody, "",
                                System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime,
                                1, 0, false, 0);

                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                            XMPPDBAddMessageToSend(m);
                        }

                        // The connection is fetched again for each recipient; one stanza sent is
                        // enough for success.
                        cn = xt.getXmppConnection("sendVideoChatMsgToContact2");
                        if (cn != null) {
                            cn.sendStanza(messageBuilder.build());
                            bSuccess = true;        // at least one message sent -> success
                        }
                    } catch (Exception e) {
                        writeToLogFile("XMPPTransfer: " + e + "\n");
                    }
                }

            }
        }

        // Stored whether or not any stanza was sent.
        mLastVideoChatMessage = new VideoChatMessage(sendToUserID, type, roomname, isAudioCall);     // store last video chat message

        // Push is sent only for a call that reached at least one recipient; it runs on its own
        // thread so the HTTPS request does not block the caller.
        if (bSuccess && type == 1) {
            // send push notification in a separate thread
            final boolean _useSecondaryProfile = bPhoneNumberChanged;
            Thread newThread = new Thread(new Runnable() {
                public void run() {
                    // make sure a profile name exists
                    String myXmppName;
                    if (_useSecondaryProfile) {
                        myXmppName = getSharedPreferencesString_Cached("MyXmppNameAdd");
                    } else {
                        myXmppName = getSharedPreferencesString_Cached("MyXmppName");
                    }

                    // Falls back to the general name when the profile name is empty.
                    if (myXmppName.equals(""))
                        myXmppName = getSharedPreferencesString_Cached("MyName");

                    if (myXmppName.equals("")) {
                        XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
                    }

                    // send push notification
                    String alertstr = "CALL" + roomname + (isAudioCall ? 0 : 1);

                    String phone = getStringFromContactDBbyUserid(sendToUserID, 3);

                    String postString = "https://push-host.example/xmpp/send_push_notification_plus.php?useridreceiver=" + sendToUserID
                            + "&phonenumberreceiver=" + phone;
                    postString += "&useridsender=" + App.XMPPGlobals.getMyXmppUserid();
                    // The receiver gets the room name in the noteid field.
                    postString += "&noteid=" + roomname;           // set video chat room as noteid
                    postString += "&selfieCheck=0";
                    postString += "&alertpost=1";

                    XMPPPhonenumber.SendHttpsRequest(postString, alertstr, true);
                }
            }, "XMPP_push_noti");
            newThread.start(); // start message thread
        }

        if (bSuccess) {
            // directly update note if succeeded sending
            String str = "";
            switch (type) {
                case 1: {
                    str = App.getContext().getResources().getString(R.string.called);
                    break;
                }
                case 2: {
                    str = App.getContext().getResources().getString(R.string.hangup);
                    break;
                }
                case 3: {
                    str = App.getContext().getResources().getString(R.string.busy);
                    break;
                }
                case 4: {
                    str = App.getContext().getResources().getString(R.string.declined);
                    break;
                }
                case 5: {
                    str = App.getContext().getResources().getString(R.string.notAccepted);
                    break;
                }
            }

            if (!str.isEmpty()) {

                // Only a call that is not suppressed creates a new note; every other case appends
                // to the existing note for the room.
                if (type == 1 && !suppressNote) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                    String timeStr = formatter.format(new Date(System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L)));
                    str = (isAudioCall ? App.getContext().getResources().getString(R.string.voiceChat) : App.getContext().getResources().getString(R.string.videoChat)) + '\n' + timeStr + ": " + str;

                    Calendar cal = Calendar.getInstance();
                    cal.roll(Calendar.DAY_OF_YEAR, 7);
                    // The server offset in seconds is added as milliseconds.
                    long killTime = cal.getTimeInMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L);

                    long now = System.currentTimeMillis();
                    long receivetime = now + (App.mDiffNosServerTimeVsLocalTime * 1000L);

                    // The ident is the room name, which is how updateVideoChatNote finds this note
                    // again.
                    DataAdapter.BotherMeNoteInfo n = new DataAdapter.BotherMeNoteInfo(256, receivetime, killTime, -1, roomname);
                    n.setText(str);
                    n.setMsgGroup(sendToUserID);
                    n.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
                    n.setMsgTo(sendToUserID);
                    n.setBugMeMode(2);
                    n.setSelfieCheck(false);
                    n.setSendState(0);
                    n.setSentTime(System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000L));
                    // Receive time 0 makes updateVideoChatNote return true for this note until the
                    // time is set.
                    n.setReceiveTime(0L);

                    DataAdapter da = new DataAdapter();
                    da.open(false);
                    da.createBotherMeNote(n);
                    da.close();
                } else {
                    updateVideoChatNote(roomname, str, !isAudioCall);
                }
            }
        }

        return bSuccess;
    }

}
