package com.misatix.android.get2clouds;
import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.misatix.android.get2clouds.job.TransferJob;
import com.misatix.android.get2clouds.webrtc.CallActivity;
import com.misatix.android.get2clouds.webrtc.CallFragment;
import com.sun.jna.Memory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class XMPPTransfer {
    static boolean enableCloudTransferLogging = false;
    static boolean enableWriteFCMToLogFile = false;
    static boolean enableWriteMsgStatToLogFile = false;
    static boolean enableWriteNetworkErrToLogFile = false;
    static boolean enableWriteToLogFile = false;
    static boolean enableWriteXmppMsgsToLogFile = false;
    private static byte[] mDecryptNoteKey = null;
    private static byte[] mDecryptNoteSalt = null;
    private static String mDecryptNotePW = null;
    private static VideoChatMessage mLastVideoChatMessage = null;
    private String mNewCallRoomName = "";
    private String mMyPhonenumber;
    private int mIncomingMessagePWWrongCount;

    public static class SharedCloudContact {
        int state;
        String userid;
    }

    public void handleIncomingMessage(String body, String from) {
        boolean normal = false;
        boolean xmppmsg = false;
        boolean groupmsg = false;
        boolean online = false;
        boolean real_filetrans = false;
        boolean videochat = false;
        boolean sharecloud = false;
        boolean iconchanged = false;
        boolean rateme = false;
        boolean xmppack = false;
        boolean dereg = false;

        if (body.startsWith("online"))
            online = true;
        else if (body.startsWith("dereg"))
            dereg = true;
        else if (body.startsWith("<xmppmsg>"))
            xmppmsg = true;
        else if (body.startsWith("<filetrans>"))
            real_filetrans = true;
        else if (body.startsWith("xmppackmsg"))
            xmppack = true;
        else if (body.startsWith("<grpmsg>"))
            groupmsg = true;
        else if (body.startsWith("iconchanged"))
            iconchanged = true;
        else if (body.startsWith("videochat"))
            videochat = true;
        else if (body.startsWith("sharecloud"))
            sharecloud = true;
        else if (body.startsWith("rateme"))
            rateme = true;
        else
            normal = true;

        if (from != null && from.contains("/"))
            from = from.substring(0, from.indexOf("/"));

        String fromJID = from;
        String fromUserID = fromJID.replace("@chat.example", "");

        writeMsgStatToLogFile("XMPPTransfer: MessageFilter(normal): from: " + fromUserID + ", body: " + body);
        String logMsg = "";
        if (enableWriteXmppMsgsToLogFile) {
            logMsg = "new msg from " + fromUserID;
            String displayBody = body;
            int pos1 = body.indexOf("<noteenc>");
            int pos2 = body.indexOf("</noteenc>");
            if (pos1 != -1 && pos2 != -1)
                displayBody = body.substring(0, pos1 + 9) + "..." + body.substring(pos2);
            logMsg += ", body=" + displayBody.replace("\n", "_");
        }

        if (normal || xmppmsg || groupmsg || online || videochat || sharecloud || real_filetrans) {
            // some normal message arrived, check if we have still unsent messages for this jid
            sendMessagesToSendToJid(fromJID);
        }

        // get message id
        String msgId = "";
        int pos1 = body.indexOf("<msgid>");
        int pos2 = body.indexOf("</msgid>");
        if (pos1 != -1 && pos2 != -1)
            msgId = body.substring(pos1 + "<msgid>".length(), pos2);
        if (!msgId.isEmpty() && !xmppack) {
            if (IsReceivedMsgIdAlreadyInDB(msgId)) {
                // msg was already received
                sendXmppAcknowledgementMsg(fromJID, msgId);
                if (enableWriteXmppMsgsToLogFile)
                    writeXmppMsgToLogFile(logMsg + ", msg already received -> return");
                return;
            }
        }

        if (enableWriteXmppMsgsToLogFile && !normal)
            writeXmppMsgToLogFile(logMsg);

        String userID = "";
        pos1 = body.indexOf("<userid>");
        pos2 = body.indexOf("</userid>");
        if (pos1 != -1 && pos2 != -1) {
            userID = body.substring(pos1 + "<userid>".length(), pos2);
            if (!sharecloud && getBoolFromContactDBbyUserid(userID, 10))
                return; // contact is blocked
        }

        boolean toMyself = false;
        pos1 = body.indexOf("<tomyself>");
        pos2 = body.indexOf("</tomyself>");
        if (pos1 != -1 && pos2 != -1) {
            String strToMyself = body.substring(pos1 + "<tomyself>".length(), pos2);
            if (strToMyself.equals("1")) {
                toMyself = true;
            }
        }

        String recNr = "";
        pos1 = body.indexOf("<phone>");
        pos2 = body.indexOf("</phone>");
        String regPhonenumber = "";
        if (pos1 != -1 && pos2 != -1) {
            regPhonenumber = body.substring(pos1 + "<phone>".length(), pos2);
        }

        pos1 = body.indexOf("<recnr>");
        pos2 = body.indexOf("</recnr>");
        if (pos1 != -1 && pos2 != -1) {
            if (!toMyself) {
                recNr = body.substring(pos1 + "<recnr>".length(), pos2);
                if (recNr.length() > 0) {
                    // note is meant for a number not registered here -> hide it
                    String regPhonenr = getSharedPreferencesString_Cached("XmppPhoneNr");
                    String regPhonenrAdd = getSharedPreferencesString_Cached("XmppPhoneNrAdd");
                    if (!recNr.equals(regPhonenr) && !recNr.equals(regPhonenrAdd))
                        return;
                }
            }
        }

        String verificationCode = "";
        pos1 = body.indexOf("<vcode>");
        pos2 = body.indexOf("</vcode>");
        if (pos1 != -1 && pos2 != -1) {
            verificationCode = body.substring(pos1 + "<vcode>".length(), pos2);
            updateXMPPContactInDBbyJid(fromUserID, verificationCode, 18); // VERIFICATIONCODE
        }

        String contactName = "";
        pos1 = body.indexOf("<name>");
        pos2 = body.indexOf("</name>");
        if (pos1 != -1 && pos2 != -1) {
            contactName = body.substring(pos1 + "<name>".length(), pos2);
        }
        String nameFromDB = getStringFromContactDBbyUserid(userID, 2);
        if (!contactName.isEmpty() && (nameFromDB == null || nameFromDB.isEmpty() || !nameFromDB.equals(contactName))) {
            // update name in database
            updateXMPPContactInDBbyUserid(userID, contactName, 2);
        } else if (nameFromDB == null || nameFromDB.isEmpty()) {
            // name not (yet) in database
            contactName = getDisplayNameFromSystemContacts(regPhonenumber, 0);
        } else
            contactName = nameFromDB;

        String contactOS = "";
        pos1 = body.indexOf("<os>");
        pos2 = body.indexOf("</os>");
        if (pos1 != -1 && pos2 != -1) {
            contactOS = body.substring(pos1 + "<os>".length(), pos2);
        }

        // if this regPhonenumber+userid unknown -> SyncContact()
        if (!regPhonenumber.equals("") && !userID.equals("")) {
            // check, if exists in the contact db
            String regPhonenrInDB = getStringFromContactDBbyUserid(userID, 3);

            if (regPhonenrInDB == null || regPhonenrInDB.length() == 0 || getStringFromContactDBbyUserid(userID, 6) == null) {
                String[] verificationCodes = new String[2];
                Arrays.fill(verificationCodes, "");
                verificationCodes[0] = fromUserID + "#" + verificationCode + "#" + contactOS;
                XMPPContact user = new XMPPContact(NormalizePhonenumber(regPhonenumber), regPhonenumber, userID, contactName, verificationCodes, contactOS, "", false, "", "", "", false, 0);

                saveUserDataInDB(user);
                SyncContact(true, true, false, NormalizePhonenumber(regPhonenumber));
            } else {
                boolean jidFound = false;
                String[] userIDsFromXml = getStringsFromContactDBbyUserid(userID, 22);
                for (int i = 0; i < 1 && !jidFound; i++) {
                    if (userIDsFromXml[i].startsWith(fromUserID))
                        jidFound = true;
                }
                if (!jidFound)
                    SyncContact(true, true, false, NormalizePhonenumber(regPhonenumber));
            }
        }

        // update contact data with registered phonenumber
        if (recNr.length() > 0 && normal) {
            // check if it is empty already
            String registeredPhonenumbersFromXml = getStringFromContactDBbyUserid(userID, 21);
            if (registeredPhonenumbersFromXml == null || registeredPhonenumbersFromXml.length() == 0)
                updateXMPPContactInDBbyUserid(userID, recNr, 21);
        }

        long senderTime = 0;
        pos1 = body.indexOf("<time>");
        pos2 = body.indexOf("</time>");
        if (pos1 != -1 && pos2 != -1) {
            senderTime = Long.parseLong(body.substring(pos1 + "<time>".length(), pos2));
        }
        if (senderTime > 0) {
            long oldSenderTime = getIntFromContactDBbyUserid(userID, 24);
            if (senderTime > oldSenderTime)
                updateXMPPContactInDBbyUserid(userID, (int) senderTime, 24);
        }

        if (online) {
            if (App.mVideoChatIsActive && App.mCurrentRoomName != null && mLastVideoChatMessage != null &&
                    mLastVideoChatMessage.mRoomName.equals(App.mCurrentRoomName) &&
                    mLastVideoChatMessage.mSendToUserID.equals(userID)) {
                sendVideoChatMsgToContact(mLastVideoChatMessage.mSendToUserID, mLastVideoChatMessage.mMsgType,
                        mLastVideoChatMessage.mRoomName, mLastVideoChatMessage.mIsAudioCall, true);
                mLastVideoChatMessage = null;
            }
            return;
        }

        if (dereg) {
            if (!userID.equals("")) {
                int mTimeStampLastDereg = (int) getIntFromContactDBbyUserid(userID, 20);

                if (regPhonenumber.length() == 0)
                    regPhonenumber = getStringFromContactDBbyUserid(userID, 3);

                // remove this jid from the registered devices
                String[] registeredPhonenumbersFromXml = getStringsFromContactDBbyUserid(userID, 23);
                if (registeredPhonenumbersFromXml != null) {
                    boolean jidFound = false;
                    for (int i = 0; i < 1; i++) {
                        if (registeredPhonenumbersFromXml[i].startsWith(fromUserID))
                            jidFound = true;
                        if (jidFound) {
                            // remove jid from string
                            registeredPhonenumbersFromXml[i] = registeredPhonenumbersFromXml[i + 1];
                        }
                    }
                    registeredPhonenumbersFromXml[1] = "";

                    // save new registeredPhonenumbersFromXml in database
                    updateXMPPContactInDBbyPhonenumber(regPhonenumber, registeredPhonenumbersFromXml, 6);

                    if (registeredPhonenumbersFromXml[0].length() == 0) {
                        // all devices are unregistered -> delete the system contact
                        deleteBothermeSystemContact(regPhonenumber, mTimeStampLastDereg);
                    }
                }
            }
            return;
        }

        if (iconchanged) {
            if (regPhonenumber.length() == 0)
                regPhonenumber = getStringFromContactDBbyUserid(userID, 3);
            if (regPhonenumber.length() > 0)
                SyncContact(true, true, false, regPhonenumber);
            return;
        }

        String chatGroupName = null;
        pos1 = body.indexOf("<grpname>");
        pos2 = body.indexOf("</grpname>");
        if (pos1 != -1 && pos2 != -1)
            chatGroupName = body.substring(pos1 + "<grpname>".length(), pos2);

        String chatGroupIcon = null;
        pos1 = body.indexOf("<grpicon>");
        pos2 = body.indexOf("</grpicon>");
        if (pos1 != -1 && pos2 != -1)
            chatGroupIcon = body.substring(pos1 + "<grpicon>".length(), pos2);

        String grpID = null;
        pos1 = body.indexOf("<grpid>");
        pos2 = body.indexOf("</grpid>");
        if (pos1 != -1 && pos2 != -1) {
            grpID = body.substring(pos1 + "<grpid>".length(), pos2);
            boolean blocked = getBoolFromContactDBbyUserid(grpID, 10);
            if (blocked)
                return; // chat group is blocked
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        boolean chatViewWasActiveWhenNoteArrived = false;
        if (App.getChatViewActivityStarted()) {
            long curCorrectedTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
            long laTime = (curCorrectedTime - ChatViewActivity.lastActiveTime);
            chatViewWasActiveWhenNoteArrived = ChatViewActivity.isActive || (laTime < 6000);
            String dbgMsg = "isActive=" + ChatViewActivity.isActive + ", laTime=" + laTime;
        }

        // check if user sent a rate me msg
        if (rateme) {
            String transactionID = body.substring(6, 6 + 32);
            for (int i = 0; i < App.wallet.transactions.size(); i++) {
                Transaction t = App.wallet.transactions.get(i);
                if (t.transactionId.equals(transactionID)) {
                    // rate me note arrived
                    t.state |= 4;
                    App.wallet.transactions.set(i, t);
                    App.wallet.saveTransactions();
                    break;
                }
            }

            // show rate me dialog on top
            for (int i = 0; i < App.wallet.transactions.size(); i++) {
                Transaction t = App.wallet.transactions.get(i);
                if ((t.state & 4) > 0) {
                    Intent intent = new Intent(App.getContext(), RateActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                    break;
                }
            }

            return;
        }

        // acknowledgement that belongs to a note we sent
        boolean ackForNote = false;
        if (xmppack) {
            synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                XMPPMessageToSend msgToSend = XMPPGetMessageToSendFromDB(msgId, 2);
                if (msgToSend != null && msgToSend.noteIdent.length() > 0) {
                    if (!msgToSend.msgBody.contains(">tomyself>1")) {
                        // handle it like an "arrived" message for that note
                        body = "<xmppmsg>The note has arrived at the receiver.</xmppmsg><noteid>" + msgToSend.noteIdent + "</noteid>";
                        ackForNote = true;
                    }
                }
            }
        }

        // check if the user sent a xmpp msg
        if (xmppmsg || ackForNote) {
            pos1 = body.indexOf("<xmppmsg>");
            pos2 = body.indexOf("</xmppmsg>");
            if (pos1 != -1 && pos2 != -1) {
                String innerXml = body.substring(pos1 + "<xmppmsg>".length(), pos2);

                // note arrived at the receiver?
                boolean bNoteArrived = innerXml.equals("The note has arrived at the receiver.");
                // note shown at the receiver?
                boolean bNoteShown = innerXml.equals("The note has been seen by the receiver.");
                // note got a rating?
                boolean bNoteRated = innerXml.startsWith("The note has been rated by the receiver.");
                // note could not decrypted at the receiver?
                boolean bMsgNotDecrypted = innerXml.equals("arrived at the receiver, msgid");
                if (bNoteArrived || bNoteShown || bNoteRated || bMsgNotDecrypted) {
                    if (toMyself)
                        return;

                    pos1 = body.indexOf("<noteid>");
                    pos2 = body.indexOf("</noteid>");
                    if (pos1 != -1 && pos2 != -1) {
                        String noteIdent = body.substring(pos1 + "<noteid>".length(), pos2);
                        if (!noteIdent.equals("")) {
                            synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                if (bMsgNotDecrypted) {
                                    XMPPMessageToSend msgToSend = XMPPGetMessageToSendFromDB(noteIdent, 2); // 2 -> msgId
                                    if (msgToSend != null)
                                        createMessageCouldNotBeDecryptedNote(msgToSend.noteIdent, 0, null);
                                    XMPPDeleteMessageToSendFromDB(noteIdent, 2, null);
                                    return;
                                } else
                                    XMPPDeleteMessageToSendFromDB(noteIdent, 1, fromUserID);
                            }

                            float rating = -1;
                            if (bNoteRated) {
                                pos1 = body.indexOf("<rating>");
                                pos2 = body.indexOf("</rating>");
                                if (pos1 != -1 && pos2 != -1) {
                                    String ratingString = body.substring(pos1 + "<rating>".length(), pos2);
                                    if (!ratingString.equals("")) {
                                        try {
                                            rating = Float.parseFloat(ratingString);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }

                            String[] myJIDs = App.XMPPGlobals.getMyXmppJids();
                            String fromUserID1 = from.substring(0, from.indexOf('@'));
                            boolean bToOtherDevice = body.indexOf("<tomyself>1") == -1;
                            boolean bToThisDevice = myJIDs[0].indexOf(fromUserID1) != -1;
                            if (bToOtherDevice || bToThisDevice) {
                                DataAdapter dataAdapter = new DataAdapter();
                                dataAdapter.open(false);
                                DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(noteIdent));
                                if (note != null) {
                                    note.setSendState(bNoteArrived && note.getSendState() != 3 ? 2 : 3);
                                    if (bNoteRated)
                                        note.setRating(rating);
                                    dataAdapter.updateBotherMeNote(note);
                                }
                                dataAdapter.close();

                                App.updateCurrentActivity();
                            }
                        }
                    } else {
                        XMPPAlertActivity.ShowToast(innerXml);
                    }
                } else if (innerXml.equals("offer accepted") || innerXml.equals("offer declined")) {
                    pos1 = body.indexOf("<noteid>");
                    pos2 = body.indexOf("</noteid>");
                    if (pos1 != -1 && pos2 != -1) {
                        String noteIdent = body.substring(pos1 + "<noteid>".length(), pos2);
                        if (!noteIdent.equals("")) {
                            synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                XMPPDeleteMessageToSendFromDB(noteIdent, 1, fromUserID);
                            }

                            DataAdapter dataAdapter = new DataAdapter();
                            dataAdapter.open(false);
                            DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote("ident = " + DatabaseUtils.sqlEscapeString(noteIdent));
                            // only the receiver of the offer may accept or decline it
                            if (note != null && (userID.isEmpty() || note.getMsgGroup() == null || !note.getMsgGroup().contains(userID)))
                                note = null;
                            if (note != null) {
                                DataAdapter.BotherMeNoteInfo acceptedNote = null;
                                String filesToUpload = null;
                                boolean bAutoload = false;

                                long curCorrectedTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;

                                // set accepted/declined point in note
                                if (innerXml.equals("offer accepted")) {
                                    note.setText(note.getText().replace(";b=1", String.format(";acc=%d", curCorrectedTime)));

                                    // if no transfer is running, get the files to upload
                                    if (App.mRunningTransfers == 0) {
                                        int pos = note.getText().indexOf(";f=");
                                        if (pos >= 0)
                                            filesToUpload = note.getText().substring(pos + 3);
                                    }
                                    bAutoload = filesToUpload != null && note.getText().indexOf(";al=1") >= 0;

                                    // create accepted note
                                    if (!bAutoload) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.roll(Calendar.DAY_OF_YEAR, 7);
                                        long curCorrectedTime1 = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                        long curCorrectedTime2 = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                        acceptedNote = new DataAdapter.BotherMeNoteInfo(32768, curCorrectedTime1, curCorrectedTime2, -1);
                                        acceptedNote.setText(noteIdent + ";accepted;b=1");
                                        acceptedNote.setMsgGroup(note.getMsgGroup());
                                        acceptedNote.setMsgFrom(note.getMsgGroup());
                                        acceptedNote.setBugMeMode(2);
                                        acceptedNote.setSelfieCheck(false);
                                        acceptedNote.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                                        acceptedNote.setSentTime(curCorrectedTime1);
                                        acceptedNote.setReceiveTime(curCorrectedTime1);
                                        acceptedNote.setSendState(6);
                                        dataAdapter.createBotherMeNote(acceptedNote);
                                    }
                                } else if (innerXml.equals("offer declined")) {
                                    note.setText(note.getText().replace(";b=1", String.format(";dec=%d", curCorrectedTime)));
                                }

                                dataAdapter.updateBotherMeNote(note);

                                App.updateCurrentActivity();

                                // open ChatViewActivity again if that chat is shown
                                String currChatWith = settings.getString("currentChatWith", "");
                                if (App.getChatViewActivityStarted() && ChatViewActivity.isActive && currChatWith.equals(note.getMsgGroup())) {
                                    Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("EXTRA_CHAT_WITH", currChatWith);
                                    App.getContext().startActivity(intent);
                                }

                                // start filetransfer upload
                                if (bAutoload) {
                                    TransferJob job = new TransferJob();
                                    job.mID = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime;
                                    job.mTransferType = TransferJob.UPLOAD;
                                    job.mSelectedProfile = -1;
                                    job.mUrisToUpload = new ArrayList<>();
                                    for (String f : filesToUpload.split(";")) {
                                        File file = new File(f);
                                        if (file.isDirectory())
                                            FileTransferActivity.addFilesFromDir(Uri.fromFile(file).getLastPathSegment(), job, file);
                                        else {
                                            Uri uri = Uri.fromFile(file);
                                            job.mUrisToUpload.add(uri);
                                            if (file.length() > 0) {
                                                if (job.mSizesToUpload.length() > 0)
                                                    job.mSizesToUpload += ";";
                                                job.mSizesToUpload += file.length();
                                                job.mAllSizesToUpload += file.length();
                                            }
                                            if (job.mNamesToUpload.length() > 0)
                                                job.mNamesToUpload += ";";
                                            job.mNamesToUpload += uri.getLastPathSegment();
                                        }
                                    }

                                    String[] names = filesToUpload.split(";");
                                    String comment;
                                    if (names.length > 1)
                                        comment = App.getContext().getString(R.string.nFiles).replace("%COUNT%", String.format("%d", names.length));
                                    else
                                        comment = names[0].substring(names[0].lastIndexOf('/') + 1);

                                    int spos = note.getText().indexOf(";s=");
                                    if (spos >= 0) {
                                        String rest = note.getText();
                                        int spos1 = spos + 3;
                                        int spos2 = rest.indexOf(';', spos1);
                                        long bytes = Long.parseLong(note.getText().substring(spos1, spos2));
                                        String hbytes = ToastActivity.humanReadableByteCount(bytes);
                                        comment = comment + " (" + hbytes + ")";
                                    }

                                    job.mPersistUris = true;
                                    job.mReceiverId = note.getMsgGroup();
                                    job.mReceiverName = "";
                                    job.mComment = comment;
                                    job.mRequestSelfie = false;
                                    job.mUseMessenger = true;
                                    job.mOpenUri = Uri.parse("");
                                    job.mDownloadIdHash = note.getIdent();
                                    job.mNoteIdToUpdate = acceptedNote == null ? 0 : acceptedNote.getId();
                                    job.mIsOmegaFiletransfer = true;
                                    job.mAutoLoad = bAutoload;
                                    writeCloudTransferToLogFile("XMPPTransfer, handleIncomingMsg, autoload, new TransferJob, UPLOAD, mIsOmegaFiletransfer, mDownloadIdHash=" + job.mDownloadIdHash);
                                    FileTransfer filetransfer = new FileTransfer(0);
                                    filetransfer.StartFiletransferUpload(job);
                                }
                            }
                            dataAdapter.close();
                        }
                    }
                } else if (innerXml.startsWith("<newsecnum>")) {
                    pos1 = body.indexOf("<newsecnum>");
                    pos2 = body.indexOf("</newsecnum>");
                    if (pos1 != -1 && pos2 != -1) {
                        String addRegPhoneNr = body.substring(pos1 + "<newsecnum>".length(), pos2);
                        if (!addRegPhoneNr.equals("")) {
                            XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
                            xmppPhonenumber.SaveAdditionalPhonenumber(addRegPhoneNr, false);
                        }
                    }
                } else if (innerXml.startsWith("<delsecnum>")) {
                    pos1 = body.indexOf("<delsecnum>");
                    pos2 = body.indexOf("</delsecnum>");
                    if (pos1 != -1 && pos2 != -1) {
                        String delRegPhoneNr = body.substring(pos1 + "<delsecnum>".length(), pos2);
                        if (delRegPhoneNr.equals("1")) {
                            XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
                            xmppPhonenumber.UnregisterPhonenumberCore(true, true, false);
                        }
                    }
                } else if (innerXml.startsWith("<newdev>")) {
                    pos1 = body.indexOf("<newdev>");
                    pos2 = body.indexOf("</newdev>");
                    if (pos1 != -1 && pos2 != -1) {
                        writeXmppMsgToLogFile("get <newdev> from" + fromUserID + "-> sendRegisteredContactsToMyOtherDevice");
                        String requestUpdate = body.substring(pos1 + "<newdev>".length(), pos2);
                        if (requestUpdate.equals("1")) {
                            sendRegisteredContactsToMyOtherDevice(fromUserID, null);
                        }
                    }
                } else if (innerXml.startsWith("<contacts>")) {
                    pos1 = body.indexOf("<contacts>");
                    pos2 = body.indexOf("</contacts>");
                    if (pos1 != -1 && pos2 != -1) {
                        writeXmppMsgToLogFile("get <contacts> from" + fromUserID);
                        String contacts = body.substring(pos1 + "<contacts>".length(), pos2);

                        // add each contact to local database
                        Scanner scanner = new Scanner(contacts);
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            if (line.contains(":")) {
                                String[] contactData = line.split(":");
                                if (contactData.length >= 9) {
                                    boolean isRegistered = contactData[0].equals("1");
                                    boolean isGroupChat = contactData[1].equals("1");

                                    String regPhonenrFromXml = contactData[2];

                                    String registeredPhonenrsFromXml = contactData[3];

                                    String myPhonenrFromXml = contactData[4];

                                    String nameFromXml = contactData[5];

                                    String OSFromXml = contactData[6];

                                    String phonenrFromxml = contactData[7];

                                    String userIdFromXml = contactData[8];

                                    String chatGroupUsers = "";
                                    if (isGroupChat && contactData.length > 9)
                                        chatGroupUsers = contactData[9];

                                    String[] registeredPhonenumbers = new String[2];
                                    String[] regPhoneNrs = registeredPhonenrsFromXml.split(";");
                                    for (int i = 0; i < regPhoneNrs.length; i++)
                                        registeredPhonenumbers[i] = regPhoneNrs[i];

                                    XMPPContact tmpContact = new XMPPContact(phonenrFromxml, phonenrFromxml, userIdFromXml, nameFromXml, registeredPhonenumbers, OSFromXml, "", isRegistered, "", "", regPhonenrFromXml, isGroupChat, 0);
                                    tmpContact.myPhonenumber = myPhonenrFromXml;

                                    String msg = "addXMPPContactToDB: name=" + nameFromXml + ", regPhonenumber=" + phonenrFromxml + ", userid=" + userIdFromXml;
                                    writeXmppMsgToLogFile(msg);
                                    addXMPPContactToDB(tmpContact, false);

                                    if (isGroupChat && !chatGroupUsers.isEmpty()) {
                                        String chatGroupUser = userIdFromXml; // chat group
                                        String[] users = chatGroupUsers.split(";");
                                        for (int i = 0; i < users.length; i++)
                                            chatGroupUser += ":" + users[i];

                                        // create chat group with its users
                                        updateChatGroupUsers(chatGroupUser, false);
                                    }
                                }
                            }
                        }
                    }
                } else if (innerXml.startsWith("<unregistered>")) {
                    pos1 = body.indexOf("<unregistered>");
                    pos2 = body.indexOf("</unregistered>");
                    if (pos1 != -1 && pos2 != -1) {
                        String deviceID = body.substring(pos1 + "<unregistered>".length(), pos2);
                        if (deviceID.equals(getSharedPreferencesString_Cached("MyDeviceID"))) {
                            // our device was unregistered
                            CloseConnection();

                            // clear own account data
                            App.XMPPGlobals.setMyXmppJid("");
                            App.XMPPGlobals.setMyXmppPW("");
                            App.XMPPGlobals.setMyXmppUserid("");
                            XMPPPhonenumber.DeletePhonenumber(false);
                        }
                    }
                }
            }
            if (!ackForNote) {
                // send an acknowledgement that we received the message
                sendXmppAcknowledgementMsg(fromJID, msgId);
                return;
            }
        }

        // check if the user sent a filetransfer note
        if (real_filetrans) {
            pos1 = body.indexOf("<filetrans>");
            pos2 = body.indexOf("</filetrans>");
            if (pos1 != -1 && pos2 != -1) {
                String innerXml1 = body.substring(pos1 + "<filetrans>".length(), pos2);

                String downloadID = "";
                pos1 = innerXml1.indexOf("<downloadid>");
                pos2 = innerXml1.indexOf("</downloadid>");
                if (pos1 != -1 && pos2 != -1) {
                    downloadID = innerXml1.substring(pos1 + "<downloadid>".length(), pos2);
                }

                String status = "";
                pos1 = innerXml1.indexOf("<status>");
                pos2 = innerXml1.indexOf("</status>");
                if (pos1 != -1 && pos2 != -1) {
                    status = innerXml1.substring(pos1 + "<status>".length(), pos2);
                }

                if (!downloadID.isEmpty() && status.equals("received")) {
                    // update this transfers note
                    FileTransfer filetransfer = new FileTransfer(-1);
                    filetransfer.updateFiletransferNote(App.getContext().getString(R.string.filetransferReceived), downloadID);
                }
            }
            // always send ack
            sendXmppAcknowledgementMsg(fromJID, msgId);
            return;
        }

        // check if the user sent a xmppack msg
        if (xmppack) {
            synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                XMPPDeleteMessageToSendFromDB(msgId, 2, null);
            }
            return;
        }

        // check if the user sent videochat message
        if (videochat) {
            pos1 = body.indexOf("<type>");
            pos2 = body.indexOf("</type>");
            if (pos1 != -1 && pos2 != -1) {
                int type = Integer.parseInt(body.substring(pos1 + "<type>".length(), pos2));

                String roomName = "";
                pos1 = body.indexOf("<roomname>");
                pos2 = body.indexOf("</roomname>");
                if (pos1 != -1 && pos2 != -1)
                    roomName = body.substring(pos1 + "<roomname>".length(), pos2);

                boolean isAudioCall = false;
                pos1 = body.indexOf("<isAudioCall>");
                pos2 = body.indexOf("</isAudioCall>");
                if (pos1 != -1 && pos2 != -1)
                    isAudioCall = (Integer.parseInt(body.substring(pos1 + "<isAudioCall>".length(), pos2)) == 1);

                boolean bCalledMsg = false;
                String msg = "";
                switch (type) {
                    case 1:
                        msg = App.getContext().getResources().getString(R.string.called);
                        bCalledMsg = true;
                        break;

                    case 6:
                        msg = App.getContext().getString(R.string.ringing);
                        break;

                    case 3:
                        msg = App.getContext().getResources().getString(R.string.busy);
                        break;

                    case 4:
                        msg = App.getContext().getResources().getString(R.string.declined);
                        break;

                    case 5:
                        msg = App.getContext().getResources().getString(R.string.notAccepted);
                        break;
                }
                if (!msg.isEmpty() && !roomName.isEmpty() && !bCalledMsg) {
                    // update the call note with the new state
                    updateVideoChatNote(roomName, msg, !isAudioCall);
                }

                if (type == 1 && roomName.length() > 0) {
                    String sendToUserID = userID;

                    if (App.mVideoChatIsActive && !roomName.equals(App.mCurrentRoomName)) {
                        sendVideoChatMsgToContact(userID, 3, roomName, isAudioCall, false);
                    } else {
                        long curCorrectedTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        if (senderTime != 0 && App.mNosServerTime != 0 && curCorrectedTime > (senderTime + 20)) {
                            ToastActivity.SendLogToNos("outdated video call note discarded. senderTime=" + senderTime + " ,localTime=" + curCorrectedTime + ", nosTime=" + App.mNosServerTime + ", diff=" + App.mDiffNosServerTimeVsLocalTime, 777);
                        } else {
                            mNewCallRoomName = roomName;
                            final String roomName1 = roomName;
                            final String sendToUserID1 = sendToUserID;
                            final boolean isAudioCall1 = isAudioCall;

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }

                                    if (App.mVideoChatIsActive && roomName1.equals(App.mCurrentRoomName))
                                        return;

                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                    String dateCreated = sdf.format(new Date(
                                            System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000));
                                    String calledText = (isAudioCall1 ? App.getContext().getResources().getString(R.string.voiceChat)
                                            : App.getContext().getResources().getString(R.string.videoChat)) + "\n" +
                                            dateCreated + ": " + App.getContext().getResources().getString(R.string.called);

                                    Calendar cal = Calendar.getInstance();
                                    cal.roll(Calendar.DAY_OF_YEAR, 7);
                                    long curCorrectedTime1 = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                    long curCorrectedTime2 = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

                                    DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(256, curCorrectedTime2, curCorrectedTime1, -1, roomName1);
                                    note.setText(calledText);
                                    note.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                                    note.setMsgFrom(sendToUserID1);
                                    note.setMsgGroup(sendToUserID1);
                                    note.setBugMeMode(2);
                                    note.setSelfieCheck(false);
                                    note.setSendState(0);
                                    note.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
                                    note.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
                                    DataAdapter dataAdapter = new DataAdapter();
                                    dataAdapter.open(false);
                                    dataAdapter.createBotherMeNote(note);
                                    dataAdapter.close();

                                    if (mNewCallRoomName.equals(roomName1)) {
                                        // no hangup arrived for this room yet -> show incoming call
                                        mNewCallRoomName = "";
                                        Intent intent = new Intent(App.getContext(), IncomingCallActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("roomName", roomName1);
                                        intent.putExtra("userId", sendToUserID1);
                                        intent.putExtra("withVideo", !isAudioCall1);
                                        KeyguardManager mKeyguardManager = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
                                        if ((!mKeyguardManager.inKeyguardRestrictedInputMode() && App.isForeground) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                            App.getContext().startActivity(intent);
                                        else {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                                            // create notification channel
                                            if (notificationManager.getNotificationChannel("infrontOfLockscreen") == null) {
                                                NotificationChannel notificationChannel = new NotificationChannel("infrontOfLockscreen", "ALARMO!", NotificationManager.IMPORTANCE_HIGH);
                                                notificationChannel.setSound(null, null);
                                                notificationChannel.enableLights(true);
                                                notificationChannel.enableVibration(true);
                                                notificationManager.createNotificationChannel(notificationChannel);
                                            }

                                            // get user name
                                            String contactName = getStringFromContactDBbyUserid(sendToUserID1, 2);
                                            if (contactName == null || contactName.length() == 0)
                                                contactName = getStringFromContactDBbyUserid(sendToUserID1, 3);

                                            Notification notification = new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                                                    .setContentTitle(App.getContext().getString(R.string.app_name))
                                                    .setContentText("CALLING: " + contactName)
                                                    .setSmallIcon(R.drawable.g2c_shapeable)
                                                    .setFullScreenIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true)
                                                    .setCategory("call")
                                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                                    .setTimeoutAfter(40000)
                                                    .setContentIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE))
                                                    .build();
                                            notification.flags |= Notification.FLAG_INSISTENT;

                                            try {
                                                notificationManager.notify(23845, notification);

                                                App.mVideoChatIsActive = true;
                                                App.mCurrentRoomName = roomName1;
                                                Timer timer = new Timer();
                                                timer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        App.mCurrentRoomName = null;
                                                        App.mVideoChatIsActive = false;
                                                    }
                                                }, 40000);
                                            } catch (Exception e) {
                                                String dbgMsg = "showNotification(): " + e;
                                            }
                                        }
                                    }
                                }
                            }, "XMPP_gr_img");
                            thread.start();
                        }
                    }
                } else if (!mNewCallRoomName.isEmpty() || App.mVideoChatIsActive) {
                    // we received a type=2 msg (hang up), stop notification
                    if (type == 2 && roomName.length() > 0) {
                        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(23845);

                        if (roomName.equals(mNewCallRoomName)) {
                            // other user hung up before the incoming call was accepted
                            mNewCallRoomName = "";
                            IncomingCallActivity.hangupMsgReceived = true;
                            App.mCurrentRoomName = null;
                            App.mVideoChatIsActive = false;
                        } else if (roomName.equals(App.mCurrentRoomName)) {
                            IncomingCallActivity.hangupMsgReceived = true;
                            CallFragment.hangUp();
                            App.mCurrentRoomName = null;
                            App.mVideoChatIsActive = false;

                            if (App.getCurrentActivity().startsWith("ChatView")) {
                                Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("EXTRA_CHAT_WITH", settings.getString("currentChatWith", ""));
                                App.getContext().startActivity(intent);
                            } else if (App.getCurrentActivity().startsWith("ChatPicker")) {
                                Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                App.getContext().startActivity(intent);
                            } else if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                                Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                App.getContext().startActivity(intent);
                            }
                        }
                    } else if (App.mVideoChatIsActive && type == 4 && roomName.length() > 0) {
                        // user declined the call
                        if (roomName.equals(App.mCurrentRoomName))
                            CallFragment.hangUp();
                    } else if (App.mVideoChatIsActive && type == 3 && roomName.length() > 0) {
                        // user is busy (another call is open) -> hang up
                        if (roomName.equals(App.mCurrentRoomName))
                            CallFragment.hangUp();
                    } else if (App.mVideoChatIsActive && type == 5 && roomName.length() > 0) {
                        // call was not accepted -> hang up
                        if (roomName.equals(App.mCurrentRoomName))
                            CallFragment.hangUp();
                    }
                }

                if (!App.mVideoChatIsActive && type == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel("infrontOfLockscreen");

                    Handler mainThread = new Handler(App.getContext().getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            CallActivity.callStartedTimeMs = 0;
                            CallActivity.callStartTime = 0;
                        }
                    });

                    if (!updateVideoChatNote(roomName, App.getContext().getResources().getString(R.string.hangup), !isAudioCall)) {
                        if (IncomingCallActivity.hangupMsgReceived)
                            XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.hungUp));
                    }

                    // go back to where we left the call
                    if (App.getCurrentActivity().startsWith("ChatView")) {
                        Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("EXTRA_CHAT_WITH", settings.getString("currentChatWith", ""));
                        App.getContext().startActivity(intent);
                    } else if (App.getCurrentActivity().startsWith("ChatPicker")) {
                        Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        App.getContext().startActivity(intent);
                    } else if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                        Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        App.getContext().startActivity(intent);
                    }
                }
            }
            return;
        }

        // check if the user sent a shareCloud msg
        if (sharecloud) {
            int type = -1;
            pos1 = body.indexOf("<type>");
            pos2 = body.indexOf("</type>");
            if (pos1 != -1 && pos2 != -1) {
                String strType = body.substring(pos1 + "<type>".length(), pos2);
                if (strType.equals("new"))
                    type = 1;
                else if (strType.equals("update"))
                    type = 4;
                else if (strType.equals("ack"))
                    type = 2;
                else if (strType.equals("del"))
                    type = 3;
            }
            if (type == -1) {
                // wrong content
                return;
            }

            if (type == 1 || type == 4) {
                pos1 = body.indexOf("<data>");
                pos2 = body.indexOf("</data>");
                if (pos1 != -1 && pos2 != -1) {
                    byte[] dat = Base64.decode(body.substring(pos1 + "<data>".length(), pos2), 0);

                    byte[] decrypted;
                    try {
                        byte[] salt = Arrays.copyOfRange(dat, 0, 16);
                        decrypted = decodeBuffer(generateKey(App.CLOUD_TRANS_URL_ENCPW, salt), dat);
                    } catch (Exception e) {
                        e.printStackTrace();
                        decrypted = null;
                    }

                    String xmlStr = null;
                    if (decrypted != null) {
                        byte[] buffer = decompress(decrypted);
                        if (buffer != null) {
                            try {
                                xmlStr = new String(buffer, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (xmlStr != null) {
                        String bidStr = null;
                        String encKey = null;
                        String description = null;
                        long expirationDate = -1;

                        pos1 = xmlStr.indexOf("<bid>");
                        pos2 = xmlStr.indexOf("</bid>");
                        if (pos1 != -1 && pos2 != -1) {
                            bidStr = xmlStr.substring(pos1 + "<bid>".length(), pos2);
                        }

                        pos1 = xmlStr.indexOf("<epw>");
                        pos2 = xmlStr.indexOf("</epw>");
                        if (pos1 != -1 && pos2 != -1) {
                            encKey = xmlStr.substring(pos1 + "<epw>".length(), pos2);
                        }

                        pos1 = xmlStr.indexOf("<pur>");
                        pos2 = xmlStr.indexOf("</pur>");
                        if (pos1 != -1 && pos2 != -1) {
                            description = xmlStr.substring(pos1 + "<pur>".length(), pos2);
                        }

                        pos1 = xmlStr.indexOf("<exp>");
                        pos2 = xmlStr.indexOf("</exp>");
                        if (pos1 != -1 && pos2 != -1) {
                            expirationDate = Long.parseLong(xmlStr.substring(pos1 + "<exp>".length(), pos2));
                        }

                        if (encKey != null && bidStr != null) {
                            if (type == 1)
                                createSharedCloudNote(userID, App.XMPPGlobals.getMyXmppUserid(), 1);

                            // switch to that next profile, or overwrite old shared
                            int availableProfiles = FileTransferActivity.getSharedPreferencesInt("cloudCount");
                            if (availableProfiles < 0)
                                availableProfiles = 0;
                            int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
                            int useProfile = sharedProfile;

                            // ask user whether to use the shared cloud
                            if (type == 1) {
                                if (CloudFileManagerActivity.mSelectedProfile == useProfile)
                                    // shared cloud will replace the old one -> discard cloudRootNode from old
                                    CloudFileManagerActivity.mCloudRoot = null;

                                String dialogText = App.getContext().getResources().getString(R.string.newSharedCloud) + " " + (!contactName.isEmpty() ? contactName : regPhonenumber) + "\n";
                                int result; // YesNoMessageBox
                                if (availableProfiles > 0 && useProfile != -1)
                                    result = ToastActivity.YesNoMessageBox(dialogText + App.getContext().getResources().getString(R.string.useSharedCloudOverwrite));
                                else
                                    result = ToastActivity.YesNoMessageBox(dialogText + App.getContext().getResources().getString(R.string.useSharedCloud));
                                if (result == 2) {
                                    sendShareCloudMsgToContact(getXMPPContactFromDB(userID, 1), 0, "", 2, "dis", this, 0);
                                    return;
                                }
                            }

                            if (useProfile == -1) {
                                if (type == 4)
                                    return; // profile does not exist
                                useProfile = availableProfiles;
                                // raise available profiles now
                                FileTransferActivity.putSharedPreferencesInt("cloudCount", availableProfiles + 1);
                            }

                            if (type == 1) {
                                FileTransferActivity.putSharedPreferencesInt("sharedProfile", useProfile);

                                FileTransferActivity.putSharedPreferencesInt("cloudProvider" + useProfile, 9);
                                String cloudServicenameS = FileTransferActivity.getCloudProviderName(App.getContext(), 9);
                                FileTransferActivity.putSharedPreferencesString("profilename" + useProfile, cloudServicenameS + " (" + (!contactName.isEmpty() ? contactName : regPhonenumber) + ")");

                                FileTransferActivity.putSharedPreferencesString("syncPurpose" + useProfile, "shar");

                                FileTransferActivity.putSharedPreferencesString("bucketID" + useProfile, bidStr);
                                FileTransferActivity.putSharedPreferencesString("sharePurpose" + useProfile, description);
                            }

                            FileTransferActivity.putSharedPreferencesString("encpw" + useProfile, encKey);
                            if (expirationDate != -1)
                                FileTransferActivity.putSharedPreferencesLong("appExpirationDate" + useProfile, expirationDate);

                            if (type == 1) {
                                // local folder for the shared cloud
                                String filesDir = App.getContext().getFilesDir().getPath();
                                String localFolder = filesDir + File.separator + "public" + File.separator + CloudPickerActivity.SHARED_FOLDER;
                                new File(localFolder).mkdirs();
                                FileTransferActivity.putSharedPreferencesString("folder" + useProfile, localFolder);

                                // remove authentication data from previous usage
                                FileTransferActivity.removeSharedPreferences("accessToken" + useProfile);
                                FileTransferActivity.removeSharedPreferences("refreshToken" + useProfile);
                                FileTransferActivity.removeSharedPreferences("expirationTime" + useProfile);
                                FileTransferActivity.removeSharedPreferences("authDataOK" + useProfile);
                                FileTransferActivity.removeSharedPreferences("cdent" + useProfile);
                                CloudFS.mTimestampCloudDirsWrittenToCloud = 0;

                                // send accept message back to sender
                                sendShareCloudMsgToContact(getXMPPContactFromDB(userID, 1), 0, "", 2, "ok", this, 0);

                                // refresh the current view
                                String currChatWith = settings.getString("currentChatWith", "");
                                if (App.getChatViewActivityStarted() && ChatViewActivity.isActive && currChatWith.equals(grpID)) {
                                    Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("EXTRA_CHAT_WITH", grpID);
                                    App.getContext().startActivity(intent);
                                } else if (App.getChatViewActivityStarted() && ChatViewActivity.isActive && currChatWith.equals(userID)) {
                                    Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("EXTRA_CHAT_WITH", userID);
                                    App.getContext().startActivity(intent);
                                } else if (App.getCurrentActivity().startsWith("ChatPicker")) {
                                    Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getContext().startActivity(intent);
                                } else if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                                    Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getContext().startActivity(intent);
                                }

                                if (CloudFileManagerActivity.mSelectedProfile == sharedProfile)
                                    // shared cloud will replace the old one -> reinit
                                    CloudFileManagerActivity.reinitCloud();
                            }
                        }
                    }
                }
            } else if (type == 2) {
                pos1 = body.indexOf("<data>");
                pos2 = body.indexOf("</data>");
                if (pos1 != -1 && pos2 != -1) {
                    String rep = body.substring(pos1 + "<data>".length(), pos2);
                    if (!rep.isEmpty()) {
                        SharedCloudContact contact = getSharedCloudContact(userID);
                        if (contact != null) {
                            if (contact.state == 1) {
                                if (rep.equals("ok")) {
                                    updateSharedCloudContact(userID, 2);
                                    createSharedCloudNote(userID, App.XMPPGlobals.getMyXmppUserid(), 2);
                                } else if (rep.equals("dis")) {
                                    updateSharedCloudContact(userID, 3);
                                    createSharedCloudNote(userID, App.XMPPGlobals.getMyXmppUserid(), 3);
                                }
                            } else if (contact.state == 4) {
                                if (rep.equals("del")) {
                                    createSharedCloudNote(userID, App.XMPPGlobals.getMyXmppUserid(), 5);
                                    deleteSharedCloudContact(userID);
                                }
                            }
                        }
                    }
                }
            } else if (type == 3) {
                createSharedCloudNote(userID, App.XMPPGlobals.getMyXmppUserid(), 4);
                // remove the shared cloud profile
                int profile = FileTransferActivity.getSharedPreferencesInt("cloudCount") - 1;
                FileTransferActivity.putSharedPreferencesInt("cloudCount", profile);

                int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
                CloudPickerActivity.deleteCloudProfile(profile, sharedProfile);

                XMPPContact contact = getXMPPContactFromDB(userID, 1);
                sendShareCloudMsgToContact(contact, 0, "", 2, "del", this, 0);

                if (App.getCurrentActivity().startsWith("ChatPicker")) {
                    Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                }
                if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                    Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getContext().startActivity(intent);
                }
            }
            return;
        }

        // check if the user sent a grpmsg ( user left grp or other grp msgs like "icon changed", "grpname changed")
        if (groupmsg) {
            pos1 = body.indexOf("<grpmsg>");
            pos2 = body.indexOf("</grpmsg>");
            if (pos1 != -1 && pos2 != -1) {
                String innerXml2 = body.substring(pos1 + "<grpmsg>".length(), pos2);
                boolean iconChanged = innerXml2.equals("iconChanged");
                boolean nameChanged = innerXml2.equals("nameChanged");
                // user left the group -> delete chat group member
                if (!iconChanged && !nameChanged)
                    deleteChatGroupUser(grpID, innerXml2);
                if (iconChanged && chatGroupIcon != null) {
                    final String chatGroupIcon1 = chatGroupIcon;
                    // load grp image in another thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadGroupImageFromNOS(chatGroupIcon1);
                        }
                    }, "XMPP_gr_img");
                    thread.start();
                }
                if (nameChanged && grpID != null && chatGroupName != null) {
                    updateXMPPContactInDBbyUserid(grpID, chatGroupName, 2);
                    String currentChatWith = settings.getString("currentChatWith", "");
                    if (chatViewWasActiveWhenNoteArrived && grpID.equals(currentChatWith)) {
                        Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_CHAT_WITH", grpID);
                        App.getContext().startActivity(intent);
                    }
                }
            }
            return;
        }

        if (normal) {
            writeToLogFile("XMPPTransfer: MessageFilter(normal): received note\n");
            // we received a normal msg containing a note

            if (recNr.length() <= 0)
                recNr = mMyPhonenumber;

            writeToLogFile("XMPPTransfer: MessageFilter(normal): chatViewWasActiveWhenNoteArrived=" + chatViewWasActiveWhenNoteArrived + "\n");
            boolean bNoteEnc = false;
            boolean bNoteWithPw = false;
            boolean ringtonePlayed = false;
            byte[] compressed = null;

            pos1 = body.indexOf("<note>");
            pos2 = body.indexOf("</note>");
            if (pos1 != -1 && pos2 != -1)
                pos1 += "<note>".length();
            else {
                pos1 = body.indexOf("<noteenc>");
                pos2 = body.indexOf("</noteenc>");
                if (pos1 != -1 && pos2 != -1) {
                    bNoteEnc = true;
                    pos1 += "<noteenc>".length();
                    int pos3 = body.indexOf("<noteencop>");
                    int pos4 = body.indexOf("</noteencop>");
                    if (pos3 != -1 && pos4 != -1) {
                        pos3 += "<noteencop>".length();
                        if (body.substring(pos3, pos4).equals("1"))
                            bNoteWithPw = true;
                    }
                } else {
                    pos1 = 0;
                    pos2 = 0;
                }
            }
            if (pos1 == 0 || pos2 == 0)
                return;

            mIncomingMessagePWWrongCount = 0;
            DataAdapter.BotherMeNoteInfo receivedNote = new DataAdapter.BotherMeNoteInfo();
            byte[] buffer = Base64.decode(body.substring(pos1, pos2), 0);

            String notePW = App.ENCRYPT_NOTE_PW;

            String name = getStringFromContactDBbyUserid(userID, 2);
            if (name == null || name.length() == 0)
                name = getStringFromContactDBbyUserid(userID, 3);

            // check if message came from group chat
            if (grpID != null) {
                String nameFromDb = getStringFromContactDBbyUserid(grpID, 2);
                if (nameFromDb != null && nameFromDb.length() > 0)
                    name += " " + "(" + nameFromDb + ")";
            }

            String statString = String.format(App.getContext().getResources().getString(R.string.pushAlert), name);
            if (bNoteEnc) {
                byte[] salt;

                // notePW was taken from the database, the user was not asked yet
                boolean pwFromDB = false;

                if (bNoteWithPw) {
                    // get notePW from peer or group
                    if (grpID != null)
                        notePW = getStringFromContactDBbyUserid(grpID, 16);
                    else
                        notePW = getStringFromContactDBbyUserid(userID, 16);

                    if (notePW != null && !notePW.equals("")) {
                        pwFromDB = true;
                    } else {
                        if (grpID != null && !grpID.equals(userID) && getChatGroupUsers(grpID).length == 0) {
                            // chat group has no users, add the sender
                            XMPPContact myContact = new XMPPContact(null, null, grpID, "", null,
                                    "android", "", false, "", "", "", true, 0);
                            addXMPPContactToDB(myContact);
                            updateChatGroupUsers(grpID + ":" + userID, false);
                        }

                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(App.getContext(), notificationSound);
                        if (r != null) {
                            r.play();
                            while (r.isPlaying()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            r.stop();
                            ringtonePlayed = true;
                        }
                        notePW = XMPPAlertActivity.AskForEncPW(false, statString);
                        if (notePW.isEmpty()) {
                            writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, msgIdent=" + msgId + "\n");
                            SendAdminXMPPMsg(fromUserID, "arrived at the receiver, msgid", msgId, false);
                            createMessageCouldNotBeDecryptedNote(null, senderTime, userID);
                        }
                    }
                }

                while (compressed == null && !notePW.equals("") && mIncomingMessagePWWrongCount < 3) {
                    try {
                        // generate or reuse decryption key
                        salt = Arrays.copyOfRange(buffer, 0, 16);
                        if (mDecryptNoteSalt != null && Arrays.equals(salt, mDecryptNoteSalt) && mDecryptNoteKey != null
                                && mDecryptNotePW != null && mDecryptNotePW.equals(notePW)) {
                            // All OK
                        } else {
                            // generate decryption key
                            mDecryptNotePW = notePW;
                            mDecryptNoteSalt = Arrays.copyOfRange(buffer, 0, 16);
                            mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                        }

                        byte[] decrypted = decodeBuffer(mDecryptNoteKey, buffer);
                        if (decrypted != null)
                            compressed = decompress(decrypted);
                    } catch (Exception e1) {
                    }

                    if (compressed == null) {
                        mIncomingMessagePWWrongCount++;
                        if (!bNoteWithPw)
                            break;
                        if (!ringtonePlayed) {
                            // alert user
                            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(App.getContext(), notificationSound);
                            if (r != null) {
                                r.play();
                                while (r.isPlaying()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                }

                                r.stop();
                                ringtonePlayed = true;
                            }
                        }
                        if (pwFromDB) {
                            notePW = XMPPAlertActivity.AskForEncPW(false, statString);
                            if (notePW.isEmpty()) {
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, msgIdent=" + msgId + "\n");
                                SendAdminXMPPMsg(fromUserID, "arrived at the receiver, msgid", msgId, false);
                                createMessageCouldNotBeDecryptedNote(null, senderTime, userID);
                            }
                            pwFromDB = false;
                        } else if (mIncomingMessagePWWrongCount >= 3) {
                            if (ToastActivity.YesNoMessageBox(statString + ":\n" + App.getContext().getString(R.string.block_no_pw)) == 1) {
                                // block user or chatGroup
                                if (grpID != null)
                                    updateXMPPContactInDBbyUserid(grpID, true, 10);
                                else
                                    updateXMPPContactInDBbyUserid(userID, true, 10);

                                // refresh FunctionChoiceActivity
                                if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                                    Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getContext().startActivity(intent);
                                }
                            }
                        } else {
                            // ask user for pw again
                            notePW = XMPPAlertActivity.AskForEncPW(true, statString);
                            if (notePW.isEmpty()) {
                                writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, msgIdent=" + msgId + "\n");
                                SendAdminXMPPMsg(fromUserID, "arrived at the receiver, msgid", msgId, false);
                                createMessageCouldNotBeDecryptedNote(null, senderTime, userID);
                            }
                        }
                    }
                }

                if (bNoteWithPw) {
                    // store notePW for encrypted msg
                    if (grpID != null)
                        updateXMPPContactInDBbyUserid(grpID, notePW, 16);
                    else
                        updateXMPPContactInDBbyUserid(userID, notePW, 16);
                }
            } else
                compressed = decompress(buffer);

            if (compressed != null) {
                mIncomingMessagePWWrongCount = 0;
                final DataAdapter.BotherMeNoteInfo note = receivedNote;
                receivedNote.ReadFromBuffer(compressed);

                if (receivedNote.getMsgGroup().isEmpty())
                    return; // invalid note

                // sheet type 81 -> blank sheet
                if (receivedNote.getSheetType() == 81) {
                    receivedNote.setSheetType(-1);
                }

                // write in logfile
                if (enableWriteXmppMsgsToLogFile)
                    writeXmppMsgToLogFile(logMsg + ", text=\"" + receivedNote.getText() + "\", noteIdent=" + receivedNote.getIdent());

                if (bNoteWithPw) {
                    // mark note as decrypted with a password
                    receivedNote.type |= 0x20000;
                }

                receivedNote.setMsgSenderJid(from.substring(0, from.indexOf('@')));

                //------------------
                // decode encdata
                //------------------
                String strDecryptedEncData = null;
                pos1 = body.indexOf("<encdata>");
                pos2 = body.indexOf("</encdata>");
                if (pos1 != -1 && pos2 != -1 && !notePW.isEmpty()) {
                    String encData = body.substring(pos1 + "<encdata>".length(), pos2);
                    if (encData != null && !encData.equals("")) {
                        byte[] temp = Base64.decode(encData, 0);
                        byte[] buffer1 = null;
                        try {
                            byte[] salt1 = Arrays.copyOfRange(temp, 0, 16);
                            if (mDecryptNoteSalt != null && Arrays.equals(salt1, mDecryptNoteSalt) && mDecryptNoteKey != null
                                    && mDecryptNotePW != null && mDecryptNotePW.equals(notePW)) {
                                // All OK
                            } else {
                                // create decryption key
                                mDecryptNotePW = notePW;
                                mDecryptNoteSalt = Arrays.copyOfRange(temp, 0, 16);
                                mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                            }

                            byte[] decrypted = decodeBuffer(mDecryptNoteKey, temp);
                            if (decrypted != null)
                                buffer1 = decompress(decrypted);
                        } catch (Exception e1) {
                            buffer1 = null;
                        }

                        if (buffer1 != null)
                            strDecryptedEncData = new String(buffer1);
                    }
                }

                receivedNote.setMsgFrom(userID);
                if (contactName.length() > 0)
                    receivedNote.setMsgSenderName(contactName);
                else
                    receivedNote.setMsgSenderName(regPhonenumber);

                // replace my userid in the group with the sender's userid
                receivedNote.setMsgGroup(receivedNote.getMsgGroup().replace(App.XMPPGlobals.getMyXmppUserid(), userID));

                String msgGroup = receivedNote.getMsgGroup();
                if (msgGroup.length() > 32) {
                    // we receive a note, which was sent by a member in a group chat
                    String noteGrpID = msgGroup.substring(0, 32);
                    if (getBoolFromContactDBbyUserid(noteGrpID, 10) || noteGrpID.equals(App.XMPPGlobals.getMyXmppUserid()))
                        return; // group is blocked or is our own chat group

                    XMPPContact myContact = new XMPPContact("", "", noteGrpID, "", null,
                            contactOS, "", false, "", "", "", true, 0);
                    saveUserDataInDB(myContact);

                    // add userID to group chat in bothermeContacts database
                    updateChatGroupUsers(msgGroup, false);
                    updateMsgGroupUsersInContactsDB(msgGroup);

                    // load group image
                    if (chatGroupIcon != null) {
                        final String icon = chatGroupIcon;
                        String grpIconFromDB = getStringFromContactDBbyUserid(noteGrpID, 9);
                        if (grpIconFromDB == null || !grpIconFromDB.equals(icon)) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadGroupImageFromNOS(icon);
                                }
                            }, "XMPP_gr_img2");
                            thread.start();
                        }
                    }

                    // update group name
                    if (chatGroupName != null) {
                        String grpNameFromDB = getStringFromContactDBbyUserid(noteGrpID, 2);
                        if (grpNameFromDB == null || grpNameFromDB.equals(""))
                            updateXMPPContactInDBbyUserid(noteGrpID, chatGroupName, 2);
                    }
                }

                if (receivedNote.getText().equals("LOGON5"))
                    enableCloudTransferLogging = true;
                else if (receivedNote.getText().equals("LOGON4"))
                    enableWriteToLogFile = true;
                else if (receivedNote.getText().equals("LOGON3"))
                    enableWriteFCMToLogFile = true;
                else if (receivedNote.getText().equals("LOGON2"))
                    enableWriteMsgStatToLogFile = true;
                else if (receivedNote.getText().equals("LOGON1"))
                    enableWriteNetworkErrToLogFile = true;
                else if (receivedNote.getText().startsWith("LOGON"))
                    enableWriteXmppMsgsToLogFile = enableCloudTransferLogging = enableWriteFCMToLogFile = enableWriteNetworkErrToLogFile = true;
                else if (receivedNote.getText().equals("LOGOFF5"))
                    enableCloudTransferLogging = false;
                else if (receivedNote.getText().equals("LOGOFF4"))
                    enableWriteToLogFile = false;
                else if (receivedNote.getText().equals("LOGOFF3"))
                    enableWriteFCMToLogFile = false;
                else if (receivedNote.getText().equals("LOGOFF2"))
                    enableWriteMsgStatToLogFile = false;
                else if (receivedNote.getText().equals("LOGOFF1"))
                    enableWriteNetworkErrToLogFile = false;
                else if (receivedNote.getText().startsWith("LOGOFF"))
                    enableWriteXmppMsgsToLogFile = enableWriteFCMToLogFile = enableWriteToLogFile =
                            enableWriteNetworkErrToLogFile = enableWriteMsgStatToLogFile =
                                    enableCloudTransferLogging = false;

                int logMode = (enableCloudTransferLogging ? 32 : 0) + (enableWriteToLogFile ? 0x10 : 0) + (enableWriteFCMToLogFile ? 8 : 0) +
                            (enableWriteMsgStatToLogFile ? 4 : 0) + (enableWriteNetworkErrToLogFile ? 2 : 0) + (enableWriteXmppMsgsToLogFile ? 1 : 0);
                int oldLogMode = settings.getInt("logMode", 0);
                if (App.isLoyalTester() && oldLogMode == 0)
                    oldLogMode = 0x2b;
                if (logMode != oldLogMode) {
                    settings.edit().putInt("logMode", logMode).apply();
                    XMPPAlertActivity.ShowToast("log mode changed " + oldLogMode + " -> " + logMode);
                }

                String valueLower = receivedNote.getText().toLowerCase();
                if (valueLower.startsWith("geton") && valueLower.length() <= 6+7 && valueLower.matches("[a-z0-9+\\-]*")) {
                    // we got an invitation from a friend
                    String invitedByID = settings.getString("invitedBy", null);
                    long curCorrectedTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    long invitationTimestamp = settings.getLong("inviteTime", 0);
                    // invitations count only for one month
                    if (invitationTimestamp > 0 && (invitationTimestamp + 30 * 24 * 60 * 60) < curCorrectedTime) {
                        settings.edit().remove("invitedBy").apply();
                        invitedByID = null;
                    }
                    if (invitedByID == null) {
                        // accept invitation from a friend
                        settings.edit().putBoolean("newInvite", true).apply();
                    } else {
                        // already invited by someone else -> answer with "getoff"
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Calendar cal = Calendar.getInstance();
                                cal.roll(Calendar.DAY_OF_YEAR, 7);
                                long curCorrectedTime1 = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                long curCorrectedTime2 = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                                DataAdapter dataAdapter = new DataAdapter();
                                dataAdapter.open(false);
                                DataAdapter.BotherMeNoteInfo bothermeNote = new DataAdapter.BotherMeNoteInfo(0, curCorrectedTime1, curCorrectedTime2, -1);
                                bothermeNote.setText("getoff");
                                bothermeNote.setMsgTo(note.getMsgFrom());
                                bothermeNote.setMsgGroup(note.getMsgFrom());
                                bothermeNote.setBugMeMode(2);
                                bothermeNote.setSelfieCheck(false);
                                bothermeNote.setSendState(4);
                                dataAdapter.createBotherMeNote(bothermeNote);
                                dataAdapter.close();
                                new XMPPTransfer(true).SendGroupNote(bothermeNote, note.getMsgFrom(), null);
                            }
                        });
                        thread.start();
                    }
                }

                AddNoteStatToDB(System.currentTimeMillis(), 1);

                // check for imageID
                pos1 = body.indexOf("<imgid>");
                pos2 = body.indexOf("</imgid>");
                if (pos1 != -1 && pos2 != -1) {
                    String value = body.substring(pos1 + "<imgid>".length(), pos2);
                    String.format("MessageFilter(normal): new BotherMeNoteInfo img_id: %s", value);
                    if (value != null && !value.equals("") && !value.equals("null"))
                        receivedNote.imgId = value;
                }

                // check for audioID
                pos1 = body.indexOf("<audioid>");
                pos2 = body.indexOf("</audioid>");
                if (pos1 != -1 && pos2 != -1) {
                    String value = body.substring(pos1 + "<audioid>".length(), pos2);
                    String.format("MessageFilter(normal): new BotherMeNoteInfo audioid: %s", value);
                    if (value != null && !value.equals("") && !value.equals("null"))
                        receivedNote.imgId = value;
                }

                // check for attachmentID
                pos1 = body.indexOf("<attid>");
                pos2 = body.indexOf("</attid>");
                if (pos1 != -1 && pos2 != -1) {
                    String attid = body.substring(pos1 + "<attid>".length(), pos2);
                    String.format("MessageFilter(normal): new BotherMeNoteInfo attachmentID: %s", attid);

                    // check for local path
                    String locPath;
                    pos1 = strDecryptedEncData != null ? strDecryptedEncData.indexOf("<locpath>") : -1;
                    pos2 = strDecryptedEncData != null ? strDecryptedEncData.indexOf("</locpath>") : -1;
                    if (pos1 != -1 && pos2 != -1) {
                        locPath = strDecryptedEncData.substring(pos1 + "<locpath>".length(), pos2);
                        try {
                            locPath = URLDecoder.decode(locPath, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        pos1 = body.indexOf("<locpa>");
                        pos2 = body.indexOf("</locpa>");
                        if (pos1 != -1 && pos2 != -1)
                            locPath = body.substring(pos1 + "<locpa>".length(), pos2);
                        else
                            locPath = null;
                    }

                    if (attid != null && !attid.equals("") && !attid.equals("null") && locPath != null && !locPath.equals("") && !locPath.equals("null")) {
                        receivedNote.imgId = attid;
                        receivedNote.localPath = locPath;
                    }
                }

                receivedNote.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);

                if (toMyself) {
                    // note sent to myself -> set recipient to my userid
                    receivedNote.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                }

                int sendState = 1;
                if (!toMyself)
                    sendState = 6;
                receivedNote.setSendState(sendState);

                // check, if we received a cash note
                if ((receivedNote.type & 0x40000) > 0) {
                    String transportString = receivedNote.getText().substring(receivedNote.getText().lastIndexOf('/') + 1);
                    transportString = transportString.replace('_', '/').replace('-', '+');
                    byte[] binCoin = Base64.decode(transportString, 0);
                    if (binCoin.length == Wallet.CASHCOINSIZE) {
                        // check signature
                        Sodium libg2c = new SodiumAndroid();
                        byte[] mS = Arrays.copyOfRange(binCoin, 48, Wallet.COINSIZE);
                        byte[] m = Arrays.copyOfRange(binCoin, 0, 48);
                        int result = libg2c.crypto_sign_verify_detached(mS, m, 48L, App.coinageSignkey);
                        if (result == 0 && Wallet.getCoinShowTime(binCoin) > 0) {
                            // look for this coin in our wallet
                            int coinIndex = -1;
                            for (int i = 0; i < App.wallet.cashCoins.size(); i++) {
                                byte[] coin = App.wallet.cashCoins.get(i);
                                if (Arrays.equals(Arrays.copyOfRange(binCoin, 0, Wallet.COINSIZE), Arrays.copyOfRange(coin, 0, Wallet.COINSIZE))) {
                                    coinIndex = i;
                                    break;
                                }
                            }

                            // address of the coin
                            byte[] coinAddress = new byte[16];
                            for (int i = 0; i < 16; i++)
                                coinAddress[i] = (byte) (binCoin[i + 128] ^ binCoin[i]);

                            if (coinIndex >= 0) {
                                byte[] myAddress = new byte[16];
                                Memory binLen = new Memory(8);
                                Memory hexEnd = new Memory(8);
                                byte[] mXmppUIBs = App.XMPPGlobals.getMyXmppUserid().getBytes(StandardCharsets.UTF_8);
                                libg2c.sodium_hex2bin(myAddress, 16, mXmppUIBs, 32, null, binLen, hexEnd);
                                if (Arrays.equals(coinAddress, myAddress)) {
                                    // coin was addressed to me
                                    App.wallet.userHandlesCash = true;

                                    // show coin
                                    Intent intent = new Intent(App.getContext(), CoinActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("coinIndex", coinIndex);
                                    intent.putExtra("deleteIt", true);
                                    App.getContext().startActivity(intent);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    return;
                }

                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(false);
                dataAdapter.createBotherMeNote(receivedNote);

                // download img/audio/attachment from NOS if available
                if (receivedNote.imgId != null) {
                    long noteId = receivedNote.getId();
                    startMediaDownload(noteId);
                }

                // check for payment note
                if (receivedNote.isPayment()) {

                    boolean alreadyTransaction = receivedNote.getSendState() == 4
                            || receivedNote.getSendState() == 1
                            || receivedNote.getSendState() == 2
                            || receivedNote.getSendState() == 3;
                    if (receivedNote.getText().indexOf("[") < 0 && App.wallet.pubKey != null && !alreadyTransaction) {
                        int nPos = receivedNote.getText().indexOf("=;");
                        byte[] binCoinKeys;
                        if (nPos < 0)
                            binCoinKeys = Base64.decode(receivedNote.getText(), 0);
                        else
                            binCoinKeys = Base64.decode(receivedNote.getText().substring(0, nPos + 1), 0);

                        // get description
                        String description;
                        nPos = receivedNote.getText().indexOf(";d=");
                        if (nPos >= 0 && nPos + 3 < receivedNote.getText().length())
                            description = receivedNote.getText().substring(nPos + 3);
                        else
                            description = App.getContext().getString(R.string.paymentNoteReceived);

                        // get paysessionsnumber
                        byte[] payID = Arrays.copyOfRange(binCoinKeys, 0, 16);
                        binCoinKeys = Arrays.copyOfRange(binCoinKeys, 16, binCoinKeys.length);

                        long payTime = ByteBuffer.wrap(payID).getLong();

                        if (payTime == 0) {
                            // cash coin: add it to the wallet if we don't own it yet
                            if (binCoinKeys.length == Wallet.CASHCOINSIZE && new SodiumAndroid().crypto_sign_verify_detached(
                                    Arrays.copyOfRange(binCoinKeys, 48, Wallet.COINSIZE), Arrays.copyOfRange(binCoinKeys, 0, 48),
                                    48L, App.coinageSignkey) == 0) {
                                boolean bCoinVaryfied = true;
                                for (byte[] cashCoinTMP : App.wallet.cashCoins) {
                                    if (Arrays.equals(Arrays.copyOf(binCoinKeys, Wallet.COINSIZE), Arrays.copyOf(cashCoinTMP, Wallet.COINSIZE))) {
                                        bCoinVaryfied = false;
                                        break;
                                    }
                                }
                                if (bCoinVaryfied) {
                                    App.wallet.cashCoins.add(binCoinKeys);
                                    App.wallet.save();
                                }
                                // mark this note as settled
                                receivedNote.setText(receivedNote.getText() + "[done]");
                                App.updateCurrentActivity();
                            }
                        } else {
                            // if we started no own pay transaction, start new one receiving coins
                            boolean openTransactionFound = false;
                            if (App.wallet.transactions.size() > 0) {
                                Transaction tmpTransaction = App.wallet.transactions.get(App.wallet.transactions.size() - 1);
                                if (tmpTransaction.finishTime == 0 && !App.wallet.isPendingFinished(tmpTransaction.transactionId))
                                    openTransactionFound = true;
                            }

                            if (!openTransactionFound) {
                                ArrayList<byte[]> allCashCoins = new ArrayList<>();
                                for (byte[] coin : App.wallet.coins)
                                    allCashCoins.add(coin);
                                allCashCoins.add(binCoinKeys);
                                if (App.wallet.transactionStarted(1,
                                        payID, binCoinKeys, allCashCoins, null, null, receivedNote, description)) {
                                    App.wallet.tryFinishingTransaction();
                                }
                            }
                            App.updateCurrentActivity();
                        }
                    }
                }

                // check for images
                if (receivedNote.getText().contains("<imgsrc#")) {
                    receivedNote.setText(loadImagesFromNosAndPutThemIntoText(receivedNote));
                    dataAdapter.updateBotherMeNote(receivedNote);
                }
                if (receivedNote.getText().contains("<memoji#")) {
                    String newText = receivedNote.getText();
                    int startpos = newText.indexOf("<memoji#");
                    int cntMemoji = 0;
                    while (startpos != -1) {
                        cntMemoji++;

                        // download image from NOS
                        startpos += "<memoji#".length();
                        String key = newText.substring(startpos, startpos + 32);
                        ByteBuffer mediaData = loadMediaBufferFromNOS(key, 1, recNr);
                        if (mediaData != null && mediaData.capacity() > 0) {
                            byte[] data = mediaData.array();
                            if (data != null) {
                                // store image locally to filesystem
                                FileOutputStream fo = null;
                                try {
                                    fo = dataAdapter.openMemojiFileOutput(receivedNote.getId(), cntMemoji);
                                    fo.write(data, 0, data.length);
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        if (fo != null)
                                            fo.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        String localImageFileName = dataAdapter.getMemojiFullFileName(receivedNote.getId(), cntMemoji);
                        String memoji = "<img src=\"" + localImageFileName + "\"/>";

                        // replace placeholder with correct path
                        newText = newText.replaceFirst("<memoji#(.*)>", memoji + " ");
                        startpos = newText.indexOf("<memoji#");
                    }

                    if (cntMemoji > 0) {
                        receivedNote.setText(newText);
                        dataAdapter.updateBotherMeNote(receivedNote);
                    }
                }
                if (receivedNote.getText().contains("<img width=128 height=128 src=\"data:image/png;base64,")) {
                    String newText = receivedNote.getText();
                    int startpos = newText.indexOf("<img width=128 height=128 src=\"data:image/png;base64,");
                    int stoppos = -1;
                    if (startpos != -1)
                        stoppos = newText.indexOf("\">");

                    int cntMemoji = 0;
                    while (startpos != -1 && stoppos != -1) {
                        cntMemoji++;
                        // decode image from string
                        startpos += "<img width=128 height=128 src=\"data:image/png;base64,".length();
                        String key = newText.substring(startpos, stoppos);
                        byte[] mediaData = Base64.decode(key, 0);
                        if (mediaData != null) {
                            // store image locally to filesystem
                            FileOutputStream fo = null;
                            try {
                                fo = dataAdapter.openMemojiFileOutput(receivedNote.getId(), cntMemoji);
                                fo.write(mediaData, 0, mediaData.length);
                            } catch (Exception e) {
                            } finally {
                                try {
                                    if (fo != null)
                                        fo.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                        // replace CR LF
                        int crlf = newText.indexOf("\r\n");
                        while (crlf != -1 && crlf < stoppos) {
                            newText = newText.replaceFirst("\r\n", "  ");
                            crlf = newText.indexOf("\r\n");
                        }

                        String imgId = dataAdapter.getMemojiFullFileName(receivedNote.getId(), cntMemoji);
                        String memoji = "<img src=\"" + imgId + "\"/>";

                        // replace placeholder with correct path
                        newText = newText.replaceFirst("<img width=128 height=128 src=\"data:image/png;base64,(.*)\">", memoji + " ");

                        startpos = newText.indexOf("<img width=128 height=128 src=\"data:image/png;base64,");
                        stoppos = -1;
                        if (startpos != -1)
                            stoppos = newText.indexOf("\">");
                    }

                    if (cntMemoji > 0) {
                        receivedNote.setText(newText);
                        dataAdapter.updateBotherMeNote(receivedNote);
                    }
                }
                dataAdapter.close();

                // this will update the preview
                writeToLogFile("XMPPTransfer: MessageFilter(normal): renderAndSaveNoteAndPreview(...)\n");
                DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataAdapter, receivedNote);

                if (receivedNote.isFileTransfer() && receivedNote.getText().endsWith("<autoload><omega>") && App.mRunningTransfers == 0) {
                    int startpos = receivedNote.getText().indexOf("://files.sharehost.example/") + 27;
                    int stoppos = receivedNote.getText().indexOf("\"", startpos);
                    Uri filetransfer = Uri.parse("get2clouds2transfer://--objecturl=" + receivedNote.getText().substring(startpos, stoppos));
                    String str = filetransfer.toString();
                    int idPos = str.indexOf("uadtvc");
                    String downloadID = idPos != -1 ? str.substring(idPos + 6) : str;

                    // get comment from filetransfer
                    String comment = "";
                    int bpos1 = receivedNote.getText().indexOf("<b>");
                    int bpos2 = receivedNote.getText().indexOf("</b>");
                    if (bpos1 != -1 && bpos2 != -1)
                        comment = receivedNote.getText().substring(bpos1 + 3, bpos2);

                    TransferJob job = new TransferJob();
                    job.mID = System.currentTimeMillis();
                    job.mTransferType = TransferJob.DOWNLOAD;
                    job.mSelectedProfile = 0;
                    job.mOpenUri = filetransfer;
                    job.mComment = comment;
                    job.mReceiverId = "";
                    job.mSenderId = userID;
                    job.mUseMessenger = true;
                    job.mDownloadIdHash = downloadID;
                    job.mNoteIdToUpdate = receivedNote.getId();
                    job.mIsOmegaFiletransfer = true;
                    job.mAutoLoad = true;
                    writeCloudTransferToLogFile("XMPPTransfer, handleIncomingMsg, newNote.isFileTransfer, new TransferJob, DOWNLOAD, mIsOmegaFiletransfer, mDownloadIdHash=" + job.mDownloadIdHash);
                    FileTransfer filetransfer1 = new FileTransfer(0);
                    filetransfer1.StartFiletransferDownload(job);
                }

                // send an acknowledge that we received the message
                writeToLogFile("XMPPTransfer: MessageFilter(normal): send receiving acknowledgment, newNote.getIdent()=" + receivedNote.getIdent() + "\n");
                SendAdminXMPPMsg(fromUserID, "The note has arrived at the receiver.", receivedNote.getIdent(), false);

                // if the chat of this note is open, play a sound and show it again, else refresh the current view and alert the user
                String currentChatWith = settings.getString("currentChatWith", "");
                if (chatViewWasActiveWhenNoteArrived && (currentChatWith.equals(receivedNote.getMsgFrom()) && receivedNote.getMsgGroup().equals("") || receivedNote.getMsgGroup().startsWith(currentChatWith))) {
                    // we are already in chatview activity
                    writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: start ChatViewActivity (same chat)\n");
                    if (!ringtonePlayed) {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(App.getContext(), notification);
                        if (r != null) {
                            r.play();
                            while (r.isPlaying()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            try {
                                r.stop();
                            } catch (Throwable e) {
                            }
                        }
                    }
                    if (ChatViewActivity.isActive) {
                        Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("EXTRA_CHAT_WITH", receivedNote.getMsgGroup().substring(0, 32));
                        App.getContext().startActivity(intent);
                    }
                } else {
                    if (App.getCurrentActivity().startsWith("ChatPicker")) {
                        Intent intent = new Intent(App.getContext(), ChatPickerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    } else if (App.getCurrentActivity().startsWith("FunctionChoice")) {
                        Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.getContext().startActivity(intent);
                    }

                    if (!toMyself && !receivedNote.hasAudio()) {
                        // alert user with a notification
                        writeToLogFile("XMPPTransfer: MessageFilter(normal): new note: show NoteAlert (because that chat is not currently open)\n");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (receivedNote.getReceiveTime() != 0 && receivedNote.hasSelfieCheckSet()) {
                                if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    // show selfie check
                                    Intent intent = new Intent(App.getContext(), SelfieCheckActivity.class);
                                    intent.putExtra("EXTRA_INCOMING_NOTE", true);
                                    intent.putExtra("EXTRA_ID", receivedNote.getId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getContext().startActivity(intent);
                                }
                            } else
                                showNotification(receivedNote);
                        }
                    }
                }
            }
        }
    }

    private static class VideoChatMessage {
        String mSendToUserID;
        int mMsgType;
        String mRoomName;
        boolean mIsAudioCall;

        public VideoChatMessage(String sendToUserID, int msgType, String roomName, boolean isAudioCall) {
            mSendToUserID = sendToUserID;
            mMsgType = msgType;
            mRoomName = roomName;
            mIsAudioCall = isAudioCall;
        }
    }

    public static class XMPPMessageToSend {
        String jid;
        String phonenumber;
        String msgIdent; // Nos msgIdent or msgID when sharecloud is used
        String msgBody;
        String noteIdent;
        long lastSendTime;
        int maxSendRetries;
        int sendRetries;
        boolean mediaSent; // img, audio or attachment sent to NOS?
        long lastSendTimePushNotification;

        public XMPPMessageToSend(String jid, String phonenumber, String msgId, String msgBody, String noteIdent, long lastSendTime, int maxRetries, int sendRetries, boolean mediaSent, long lastSendTimePushNotification) {
            this.jid = jid.replace("@chat.example", "");
            this.phonenumber = phonenumber;
            this.msgIdent = msgId;
            this.msgBody = msgBody;
            this.noteIdent = noteIdent;
            this.lastSendTime = lastSendTime;
            this.maxSendRetries = maxRetries;
            this.sendRetries = sendRetries;
            this.mediaSent = mediaSent;
            this.lastSendTimePushNotification = lastSendTimePushNotification;
        }
    }
}
