package com.misatix.android.get2clouds;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

public class XMPPTransfer
{
    /**
     * When set, every sent share body is written to the log with newlines replaced by underscores.
     */
    static boolean enableWriteXmppMsgsToLogFile = false;

    public static class XMPPMessageToSend
    {
        String jid;
        String phonenumber;
        String msgIdent;
        String msgBody;
        String noteIdent;
        long   lastSendTime;
        int    maxSendRetries;
        int    sendRetries;
        boolean mediaSent;
        long   lastSendTimePushNotification;

        public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent,
                                 long lastSendTime, int maxSendRetries, int sendRetries, boolean mediaSent,
                                 long lastSendTimePushNotification)
        {
            this.jid = jid;
            // Only the part without the server domain is stored for the queued message.
            this.jid = this.jid.replace("@misatix.com", "");
            this.phonenumber = phonenumber;
            this.msgIdent = msgIdent;
            this.msgBody = msgBody;
            this.noteIdent = noteIdent;
            this.lastSendTime = lastSendTime;
            this.maxSendRetries = maxSendRetries;
            this.sendRetries = sendRetries;
            this.mediaSent = mediaSent;
            this.lastSendTimePushNotification = lastSendTimePushNotification;
        }
    }

    // msgType 1=new request, 2=answer (ok/dis/del), 3=delete, 4=update
    //returns true, if data is sent
    public static boolean sendShareCloudMsgToContact(XMPPContact contact, int cloudidx, String purpose, int msgType,
                                                     String addData, XMPPTransfer xmppTransfer, long expireDate)
    {
        boolean dataIsSent = false;
        writeMsgStatToLogFile("sendShareCloudMsgToContact, msgType="+msgType+", addData="+(addData!=null?addData:"null")+"\n");
        if (contact == null)
            return false;

        //ask user, if there are two numbers to use and they differ
        boolean usesAddPhonenr = false;
        if (msgType == 1)
        {
            String regPN = XMPPTransfer.getStringFromContactDBbyUserid(contact.userid, 21);
            String myPN = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
            String myAddPN = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
            // The stored registration number is kept, and the user is not asked, when it matches
            // either own number or when no additional number exists.
            if ((regPN != null && regPN.length() > 0) &&
                 (regPN.equals(myPN) || myAddPN == null || regPN.equals(myAddPN)))
            {
            }
            else
            {
                if (myAddPN != null && myAddPN.length() > 0)
                {
                    String msgText = App.getContext().getString(R.string.whichNumber);
                    msgText += "\n"+XMPPTransfer.getStringFromContactDBbyUserid(contact.userid, 2)
                       + " "+XMPPTransfer.getStringFromContactDBbyUserid(contact.userid, 5);
                    msgText += ";"+myPN;
                    msgText += ";"+myAddPN;
                    // A result of 3 cancels the request before anything is sent, 2 switches to the
                    // additional number, and any other result keeps the primary number.
                    int ret = ToastActivity.KeepChoiceMessageBox(msgText);
                    if (ret == 3)
                        return false;
                    if (ret == 2)
                    {
                        myPN = myAddPN;
                        usesAddPhonenr = true;
                    }
                }
                // Saving the chosen number means the next request finds it equal to one of the own
                // numbers and does not ask again.
                XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userid, myPN, 21);
                contact.myPhonenumber = myPN;
            }
        }

        // A transfer object from the caller is reused; otherwise a new one is made for this call.
        XMPPTransfer usedXmppTransfer = null;
        if (xmppTransfer != null)
            usedXmppTransfer = xmppTransfer;
        else
            usedXmppTransfer = new XMPPTransfer(false);

        // Groups get no share message, and dataIsSent stays false for them.
        if (contact.isGroup == 0 && contact.jids != null && contact.jids.length > 0)
        {
            int idx = 0;
            // The loop stops at the first null or empty entry, so later entries are never reached.
            while (contact.jids.length > idx && contact.jids[idx] != null && contact.jids[idx].isEmpty() == false)
            {
                String jid = contact.jids[idx];
                String tmp[] = jid.split("#");
                // Only the part before the first '#' is used, and the whole string is kept if that
                // part is empty. For example, "u123#2" becomes "u123" and then gets the server
                // domain suffix.
                jid = tmp.length > 0 && tmp[0] != null && tmp[0].isEmpty()==false ? tmp[0] : jid;
                if (jid.endsWith("@misatix.com") == false)
                    jid += "@misatix.com";

                String encDataStr = null;
                if (msgType == 1 || msgType == 4)
                {
                    String uploadData = "";
                    if (msgType == 1)
                    {
                        String encpw = FileTransferActivity.getSharedPreferencesString("encpw"+cloudidx);
                        // A negative index with purpose "corp" reads its password from the
                        // separate corp key.
                        if (cloudidx < 0)
                        {
                            if (purpose.equals("corp"))
                                encpw = FileTransferActivity.getSharedPreferencesString("encpwc"+cloudidx);
                        }
                        if (encpw == null || encpw.isEmpty())
                            return false;
                        uploadData += "<epw>" + encpw + "</epw>";
                        String bucketID = FileTransferActivity.getSharedPreferencesString("bucketID" + cloudidx);
                        if (bucketID == null || bucketID.isEmpty() || encpw.isEmpty())
                            return false;
                        uploadData += "<bid>" + bucketID + "</bid>";
                        uploadData += "<pur>" + purpose + "</pur>";
                    }
                    if (expireDate != -1)
                        uploadData += "<exp>" + expireDate + "</exp>";
                    // The payload is compressed, then encrypted, then Base64-encoded without line
                    // breaks so it fits on one line inside the data tag.
                    byte[] pwBuf = compress(uploadData.getBytes());
                    byte[] encBuf = null;
                    try
                    {
                        // The salt and key are made once per process and reused for every later
                        // message until the process ends.
                        if (App.mCloudTransUrlSalt == null || App.mCloudTransUrlKey == null)
                        {
                            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                            App.mCloudTransUrlSalt = sr.generateSeed(16);
                            App.mCloudTransUrlKey = generateKey(App.CLOUD_TRANS_URL_ENCPW, App.mCloudTransUrlSalt);
                        }
                        encBuf = encodeBuffer(App.mCloudTransUrlKey, App.mCloudTransUrlSalt, pwBuf);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // If encryption throws, encBuf stays null, and the request is abandoned with
                    // an error shown instead of sending an empty payload.
                    if (encBuf == null)
                    {
                        ToastActivity.ToastMessageBox(App.getContext().getString(R.string.error));
                        return false;
                    }
                    encDataStr = Base64.encodeToString(encBuf, Base64.NO_WRAP);
                }
                else
                {
                    // For answers and deletes, addData goes out as plain text, for example "ok",
                    // "dis" or "del".
                    if (addData != null)
                        encDataStr = addData;
                }

                try
                {
                    if (App.XMPPGlobals.mXmppConnection != null)
                    {
                        writeMsgStatToLogFile("sendShareCloudMsgToContactsend to: " + jid+"\n");
                        MessageBuilder msg = StanzaBuilder.buildMessage();
                        msg.to(JidCreate.from(jid));
                        msg.ofType(Message.Type.normal);

                        String body = "sharecloud";
                        body += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
                        // The id mixes device id, own user id, the current time and a random
                        // value, so each send gets its own md5 id.
                        byte[] idbuf = (Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) +
                                App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes();
                        String messageID = FileTransferActivity.md5(idbuf);
                        body += "<msgid>" + messageID + "</msgid>";
                        // The time is in seconds, corrected by the server offset. For example,
                        // 1,700,000,000,000 ms becomes 1,700,000,000, and with an offset of 5 it
                        // becomes 1,700,000,005.
                        body += "<time>" + (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime) + "</time>";
                        body += "<recnr>" + contact.regPhonenumber + "</recnr>";
                        if (msgType == 1)
                            body += "<type>new</type>";
                        else if (msgType == 4)
                            body += "<type>update</type>";
                        else if (msgType == 2)
                            body += "<type>ack</type>";
                        else if (msgType == 3)
                            body += "<type>del</type>";
                        if (encDataStr != null)
                            body += "<data>" + encDataStr + "</data>";

                        // add my phone number, os and app version code
                        String notifyText = "";
                        // Phone, os, name and version code are added only when an own number is
                        // known for this contact.
                        if (contact.myPhonenumber != null && contact.myPhonenumber.length() > 0)
                        {
                            body += "<phone>" + contact.myPhonenumber + "</phone>";
                            body += "<os>android</os>";
                            if (msgType == 1 || msgType == 4)
                            {
                                // add my name to the message and to the push notification text
                                String ownName = getMyName(usesAddPhonenr, contact.myPhonenumber, contact.userid);
                                // If no name is known, the notification shows the own phone number
                                // instead.
                                if (ownName != null && ownName.length() > 0)
                                {
                                    body += "<name>" + removeForbiddenChars(ownName) + "</name>";
                                    notifyText = removeForbiddenChars(ownName);
                                }
                                else
                                {
                                    notifyText = contact.myPhonenumber;
                                }
                            }

                            // If the package lookup fails, version code 0 is sent.
                            int versionCode = 0;
                            try
                            {
                                String packageName = App.getContext().getPackageName();
                                PackageManager pm = App.getContext().getPackageManager();
                                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                                versionCode = packageInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            body += "<vcode>" + versionCode + "</vcode>";
                        }
                        String tmpBody = body;
                        msg.setBody(body);
                        if (enableWriteXmppMsgsToLogFile)
                            writeXmppMsgToLogFile(("send shareCloud msg to " + jid +
                                ", body=" + tmpBody).replace("\n", "_"));
                        // The message is stored in the outgoing queue before the send is tried,
                        // with up to 10 retries and none used yet, so it can be resent later even
                        // when no connection is available now or the send fails.
                        XMPPMessageToSend xmppMsgToSend = new XMPPMessageToSend(jid,
                                contact.regPhonenumber, messageID, body, "",
                                (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime), 10, 0, false, 0);
                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock)
                        {
                            XMPPDBAddMessageToSend(xmppMsgToSend);
                        }

                        // If no connection is returned, the message stays only in the queue, and
                        // dataIsSent remains false for this recipient.
                        AbstractXMPPConnection xmppConnection = usedXmppTransfer.getXmppConnection("sendShareCloudMsgToContact");
                        if (xmppConnection != null)
                        {
                            xmppConnection.sendStanza(msg.build());
                            dataIsSent = true;
                        }

                        // A push notification is sent only after the stanza was handed to a
                        // connection.
                        if (dataIsSent)
                        {
                            String msgText = App.getContext().getResources().getString(R.string.newSharedCloud);
                            msgText += " " + notifyText;
                            XMPPTransfer.SendPushNotification(jid, null, msgText);
                        }
                    }
                } catch (Exception e)
                {
                    // A failure for one recipient is only logged, and the loop goes on with the
                    // next one.
                    XMPPTransfer.writeToLogFile("XMPPTransfer: " + e + "\n");
                }
                idx++;
            }
        }


        // create a local note about the sent message
        if (dataIsSent)
        {
            // One note is written if at least one recipient was reached. Updates (type 4) and
            // answers other than ok, dis or del write no note.
            if (msgType == 1)
                createSharedCloudNote(App.XMPPGlobals.getMyXmppUserid(), contact.userid, 1);
            else if (msgType == 3)
                createSharedCloudNote(App.XMPPGlobals.getMyXmppUserid(), contact.userid, 4);
            else if (msgType == 2 && addData != null)
            {
                if (addData.equals("ok"))
                    createSharedCloudNote(App.XMPPGlobals.getMyXmppUserid(), contact.userid, 2);
                else if (addData.equals("dis"))
                    createSharedCloudNote(App.XMPPGlobals.getMyXmppUserid(), contact.userid, 3);
                else if (addData.equals("del"))
                    createSharedCloudNote(App.XMPPGlobals.getMyXmppUserid(), contact.userid, 5);
            }
        }

        return dataIsSent;
    }

    public static void createSharedCloudNote(String senderXmppUserid, String receiverXmppUserid, int msgType)
    {
        Resources res = App.getContext().getResources();
        String text = "";
        // An unknown type leaves the text empty, and then no note is stored.
        switch (msgType)
        {
            case 1: text = res.getString(R.string.shareCloudReqSent); break;
            case 2: text = res.getString(R.string.shareCloudReqAccepted); break;
            case 3: text = res.getString(R.string.shareCloudReqDiscarded); break;
            case 4: text = res.getString(R.string.delShareCloudReqSent); break;
            case 5: text = res.getString(R.string.sharedCloudDeleted); break;
        }
        if (text.isEmpty() == false)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            // The offset is in seconds, so it is multiplied by 1000 before being added to the
            // millisecond clock.
            Date sentDate = new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
            String timeStrStart = formatter.format(sentDate);
            text = timeStrStart + ": " + text;

            Calendar cal = Calendar.getInstance();
            cal.roll(Calendar.DAY_OF_YEAR, 7);
            long expiry = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            long sendTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            DataAdapter.BotherMeNoteInfo n = new DataAdapter.BotherMeNoteInfo(1024, sendTime, expiry, -1);
            n.setText(text);
            int mode = 2;
            n.setBugMeMode(mode);
            n.setSelfieCheck(false);
            n.setSendState(0);
            n.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
            // A note sent by this user has no receive time and is grouped under the receiver. A
            // received note is grouped under the sender, so it appears in the chat with the other
            // party.
            if (senderXmppUserid.equals(App.XMPPGlobals.getMyXmppUserid()))
            {
                n.setReceiveTime(0);
                n.setMsgGroup(receiverXmppUserid);
            }
            else
            {
                n.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
                n.setMsgGroup(senderXmppUserid);
            }
            n.setMsgTo(receiverXmppUserid);
            n.setMsgFrom(senderXmppUserid);

            DataAdapter dbAdapter = new DataAdapter();
            dbAdapter.open(false);
            dbAdapter.createBotherMeNote(n);
            dbAdapter.close();
        }
    }

    /**
     * If body is given, it is the ident of a stored note, and a reply reminder is made for that
     * note. Otherwise, a local reminder is made from sentTime and fromUserid.
     */
    public static void createMessageCouldNotBeDecryptedNote(String body, long sentTime, String fromUserid)
    {
        if (body != null)
        {
            DataAdapter dbAdapter = new DataAdapter();
            dbAdapter.open(false);
            DataAdapter.BotherMeNoteInfo reminderNote = null;
            // the ident is placed inside an escaped SQL string literal
            DataAdapter.BotherMeNoteInfo note = dbAdapter.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(body));
            if (note != null)
            {
                Calendar cal = Calendar.getInstance();
                cal.roll(Calendar.DAY_OF_YEAR, 7);
                long expiry = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                long sendTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
                reminderNote = new DataAdapter.BotherMeNoteInfo(0, sendTime, expiry, -1);
                // The stored sent time is used as milliseconds here, while the other branch gets
                // seconds and multiplies them by 1000.
                Date sentDate = new Date(note.getSentTime());
                String timeStr = DateFormat.getDateFormat(App.getContext()).format(sentDate)+" ";
                timeStr += DateFormat.getTimeFormat(App.getContext()).format(sentDate);
                String reminderText = App.getContext().getResources().getString(R.string.receiverCouldNotDecryptMsg) + "\n";
                reminderText += "\"";
                // Long texts are cut to 20 characters plus "...". For example, a 25-character text
                // shows its first 20 characters and then the dots.
                reminderText += (note.getText().length() > 20 ? note.getText().substring(0, 20)+"...\"\n" : note.getText()+"\"\n");
                reminderText += App.getContext().getResources().getString(R.string.messageTime) + " " + timeStr;
                reminderNote.setText(reminderText);
                // Sender and receiver are swapped so the reminder goes back to the author of the
                // original note.
                reminderNote.setMsgTo(note.getMsgFrom());
                reminderNote.setMsgFrom(note.getMsgTo());
                reminderNote.setMsgGroup(note.getMsgGroup());
                reminderNote.setBugMeMode(2);
                reminderNote.setSendState(0);
                reminderNote.setSentTime(sendTime);
                reminderNote.setReceiveTime(sendTime);
                dbAdapter.createBotherMeNote(reminderNote);
            }
            dbAdapter.close();
            // The visible screen is reopened only when a reminder was stored. SINGLE_TOP reuses
            // the top instance, so it refreshes instead of stacking a new screen.
            if (reminderNote != null)
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                String currentChatWith = pref.getString("currentChatWith", "");
                // The open chat is matched first by group and then by sender.
                if (App.getChatViewActivityStarted() && ChatViewActivity.isActive &&
                    currentChatWith.equals(reminderNote.getMsgGroup()))
                {
                    Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("EXTRA_CHAT_WITH", reminderNote.getMsgGroup());
                    App.getContext().startActivity(intent);
                }
                else if (App.getChatViewActivityStarted() && ChatViewActivity.isActive &&
                        currentChatWith.equals(reminderNote.getMsgFrom()))
                {
                    Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("EXTRA_CHAT_WITH", reminderNote.getMsgFrom());
                    App.getContext().startActivity(intent);
                }
                else if (App.getCurrentActivity().startsWith("ChatPicker"))
                {
                    Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    App.getContext().startActivity(intent);
                }
                else if (App.getCurrentActivity().startsWith("FunctionChoice"))
                {
                    Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    App.getContext().startActivity(intent);
                }
            }
        }
        else if (sentTime > 0 && fromUserid != null)
        {
            DataAdapter dbAdapter = new DataAdapter();
            dbAdapter.open(false);
            Calendar cal = Calendar.getInstance();
            cal.roll(Calendar.DAY_OF_YEAR, 7);
            long expiry = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            long sendTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
            DataAdapter.BotherMeNoteInfo reminderNote = new DataAdapter.BotherMeNoteInfo(0, sendTime, expiry, -1);
            Date sentDate = new Date(sentTime*1000L);
            String timeStr = DateFormat.getDateFormat(App.getContext()).format(sentDate)+" ";
            timeStr += DateFormat.getTimeFormat(App.getContext()).format(sentDate);
            String reminderText = App.getContext().getResources().getString(R.string.msgCouldNotDecrypted) + "\n";
            reminderText += App.getContext().getResources().getString(R.string.messageTime) + " " + timeStr;
            reminderNote.setText(reminderText);
            reminderNote.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
            reminderNote.setMsgFrom(fromUserid);
            reminderNote.setMsgGroup(fromUserid);
            reminderNote.setBugMeMode(2);
            reminderNote.setSendState(0);
            reminderNote.setSentTime(sendTime);
            // A receive time of 0 matches notes this user created locally.
            reminderNote.setReceiveTime(0);
            dbAdapter.createBotherMeNote(reminderNote);
            dbAdapter.close();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            String currentChatWith = pref.getString("currentChatWith", "");
            if (App.getChatViewActivityStarted() && ChatViewActivity.isActive &&
                    currentChatWith.equals(fromUserid))
            {
                Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_CHAT_WITH", fromUserid);
                App.getContext().startActivity(intent);
            }
            else if (App.getCurrentActivity().startsWith("ChatPicker"))
            {
                Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                App.getContext().startActivity(intent);
            }
            else if (App.getCurrentActivity().startsWith("FunctionChoice"))
            {
                Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                App.getContext().startActivity(intent);
            }
        }
    }
}
