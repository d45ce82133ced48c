/*
 * Receives push messages and routes each data payload by its fields: a "CALL" body raises an
 * incoming-call screen or a full-screen notification, a non-empty note is decoded and passed to
 * XMPPTransfer.handleIncomingMessage, and messages from sender "0" with wallet prefixes add an
 * entry to the "txids2Monitor" preference before a notification is posted. Every message is first
 * logged, and XMPPTransfer.StartXmpp runs when the XMPP connection is missing, disconnected or
 * unauthenticated. Times are shifted to server time by adding App.mDiffNosServerTimeVsLocalTime
 * seconds. The instance field lastFCMOnlineSendTime limits online-status checks to one per 30
 * seconds. showNotification also promotes the service to the foreground, while
 * staticShowNotification only posts.
 */
package com.misatix.android.get2clouds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Class name used as the prefix of log lines written by this service.
     */
    public static final String TAG = MyFirebaseMessagingService.class.getName();
    /**
     * Server-corrected seconds of the last online-status check; starting at 0 lets the first data
     * message pass the 30-second gate.
     */
    public long lastFCMOnlineSendTime = 0;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String sender_jid = "";
        String senderuserid = "";
        String msgid = "";
        String note = "";
        // Fields stay empty when there is no data payload; any of the three gets may yield null
        // when the key is absent.
        if (remoteMessage.getData().size() > 0) {
            sender_jid = remoteMessage.getData().get("sender_jid");
            note = remoteMessage.getData().get("note");
            senderuserid = remoteMessage.getData().get("sender");

            if (note != null) {
                // Extracts the text between the tags; for "x<msgid>42</msgid>" the start is 1,
                // adding 7 skips the seven-character "<msgid>" tag and the result is "42".
                int msgidStart = note.indexOf("<msgid>");
                int msgidEnd = note.indexOf("</msgid>");
                if (msgidStart != -1 && msgidEnd != -1) {
                    msgid = note.substring(msgidStart + 7, msgidEnd);
                }
            }
        }

        // Logged before any handling, so the message is recorded even when a later branch returns
        // early.
        String eventAsJSON = "FCM_onMessageReceived_From: " + remoteMessage.getFrom();
        eventAsJSON += ", sender_jid=" + sender_jid + ", senderuserid=" + senderuserid + ", msgid=" + msgid;
        XMPPTransfer.writeFCMToLogFile(eventAsJSON);

        // The null check comes first, so isConnected and isAuthenticated are only called on an
        // existing connection.
        if (App.XMPPGlobals.mXmppConnection == null || !App.XMPPGlobals.mXmppConnection.isConnected() || !App.XMPPGlobals.mXmppConnection.isAuthenticated()) {
            XMPPTransfer.StartXmpp(false, true);
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            data.toString();

            // The "body" field selects the handling: "CALL" for calls, otherwise the note and the
            // sender "0" checks below.
            String notificationType = data.get("body");

            // incoming video/voice call
            if (notificationType != null && notificationType.equals("CALL")) {
                String title = data.get("roomname");
                String hasVideo = data.get("hasVideo");
                String sender_phonenumber = data.get("sender_phonenumber");
                String senderTime = data.get("senderTime");
                // Absent price or senderTime leave 0; present values must be numeric, since
                // parseDouble and parseLong throw otherwise.
                double price = 0;
                if (data.get("price") != null) {
                    price = Double.parseDouble(data.get("price"));
                }
                long callStartedTime = 0;
                if (senderTime != null) {
                    callStartedTime = Long.parseLong(senderTime);
                }
                // If the contact has no name in column 3 or column 6 is null, a contact is built
                // from the sender's phone number, saved and synced; otherwise column 24 is raised
                // to the call start time when the new time is later, stored through an int cast.
                String contactName = XMPPTransfer.getStringFromContactDBbyUserid(senderuserid, 3);
                if (contactName == null || contactName.length() == 0 || XMPPTransfer.getStringFromContactDBbyUserid(senderuserid, 6) == null) {
                    String[] phonenumbers = new String[2];
                    Arrays.fill(phonenumbers, "");
                    XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact(XMPPTransfer.NormalizePhonenumber(sender_phonenumber), sender_phonenumber, senderuserid, "",
                            phonenumbers, "", "", false, "", "", false, 0));
                    XMPPTransfer.SyncContact(true, true, false, XMPPTransfer.NormalizePhonenumber(sender_phonenumber));
                } else {
                    if (callStartedTime > 0 && callStartedTime > XMPPTransfer.getIntFromContactDBbyUserid(senderuserid, 24)) {
                        XMPPTransfer.updateXMPPContactInDBbyUserid(senderuserid, (int)callStartedTime, 24);
                    }
                }

                // Current server time in seconds; with local time 1000 and a difference of -5 this
                // is 995.
                long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                // A call for another room while a chat is active is answered with a message of
                // type 3 to the caller, passing whether hasVideo is "0"; a call for the current
                // room returns at once, which also skips the online check below.
                if (App.mVideoChatIsActive && !title.equals(App.mCurrentRoomName)) {
                    XMPPTransfer.sendVideoChatMsgToContact(senderuserid, 3, title, hasVideo.equals("0"), false, 0.0);
                } else if (App.mVideoChatIsActive && title.equals(App.mCurrentRoomName)) {
                    // Calls older than 20 seconds are ignored, but only once server time is known
                    // (mNosServerTime non-zero); a start of 1000 with now 1021 is dropped, with
                    // now 1020 it proceeds.
                    return;
                } else if (callStartedTime != 0 && App.mNosServerTime != 0 && now > callStartedTime + 20) {
                    // call request is outdated: ignore it
                } else {
                    // HH:mm:ss of the server-corrected time, formatted in the device's default
                    // time zone.
                    String CallStartedTimeStr = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000));
                    // Text is the voice or video label, a newline, then the time and the "called"
                    // string.
                    String NoteStr = ((hasVideo.equals("0")) ? App.getContext().getResources().getString(R.string.voiceChat) : App.getContext().getResources().getString(R.string.videoChat)) + "\n" + CallStartedTimeStr + ": " + App.getContext().getResources().getString(R.string.called);

                    Calendar dDate = Calendar.getInstance();
                    dDate.add(Calendar.DAY_OF_YEAR, 7);
                    // Seven days ahead of the local clock, shifted by the server difference
                    // converted to milliseconds.
                    long deliveryDate = dDate.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                    // The note id is the server-corrected millisecond timestamp, so two notes made
                    // in the same millisecond share an id.
                    long msgid1 = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
                    DataAdapter.BotherMeNoteInfo bmnotesInfo = new DataAdapter.BotherMeNoteInfo(256, msgid1, deliveryDate, -1, title);
                    bmnotesInfo.setText(NoteStr);
                    bmnotesInfo.setMsgTo(App.XMPPGlobals.getMyXmppUserid());
                    bmnotesInfo.setMsgFrom(senderuserid);
                    bmnotesInfo.setMsgGroup(senderuserid);
                    bmnotesInfo.setBugMeMode(2);
                    bmnotesInfo.setSelfieCheck(false);
                    bmnotesInfo.setSendState(0);
                    bmnotesInfo.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
                    bmnotesInfo.setReceiveTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000);
                    // The adapter is opened before the note is written and closed right after.
                    DataAdapter dataAdapter = new DataAdapter();
                    dataAdapter.open(false);
                    dataAdapter.createBotherMeNote(bmnotesInfo);
                    dataAdapter.close();

                    Intent intent;
                    intent = new Intent(App.getContext(), IncomingCallActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("roomName", title);
                    intent.putExtra("userId", senderuserid);
                    // Only the exact value "1" makes the call a video call; price is added only
                    // when positive, so a receiver sees no extra for free calls.
                    intent.putExtra("withVideo", hasVideo.equals("1"));
                    if (price > 0) {
                        intent.putExtra("price", price);
                    }
                    // On a locked screen or in the background the call is shown as a full-screen
                    // notification; in the foreground the activity starts directly.
                    if (App.isLocked() || !App.isForeground()) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        NotificationManager nmn = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel is created only on first use; it has no sound but keeps
                        // lights and vibration.
                        if (nmn.getNotificationChannel("infrontOfLockscreen") == null) {
                            NotificationChannel chan = new NotificationChannel("infrontOfLockscreen", "ALARMO!", NotificationManager.IMPORTANCE_HIGH);
                            chan.setSound(null, null);
                            chan.enableLights(true);
                            chan.enableVibration(true);
                            nmn.createNotificationChannel(chan);
                        }
                        // The display name comes from column 30, falling back to column 3 when
                        // that is null or empty.
                        String scName = XMPPTransfer.getStringFromContactDBbyUserid(senderuserid, 30);
                        if (scName == null || scName.length() == 0) {
                            scName = XMPPTransfer.getStringFromContactDBbyUserid(senderuserid, 3);
                        }
                        // With price 2.5 the text reads "CALLING(2.50$/h): Name" and with price 0
                        // it reads "CALLING: Name"; the number uses the default locale's decimal
                        // separator, and the 40-second timeout matches the timer below.
                        Notification notification =
                                new Notification.Builder(App.getContext(), "infrontOfLockscreen")
                                        .setContentTitle(App.getContext().getString(R.string.app_name))
                                        .setContentText("CALLING" + (price == 0 ? "" : "(" + String.format("%.2f", price) + "$/h)") + ": " + scName).setSmallIcon(R.drawable.g2c_shapeable)
                                        .setFullScreenIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), true)
                                            .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC).setTimeoutAfter(40000)
                                            .setContentIntent(PendingIntent.getActivity(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE))
                                        .build();
                        notification.flags |= Notification.FLAG_INSISTENT;

                        try {
                            // The fixed id 23845 makes a later call notification replace an
                            // earlier one.
                            nmn.notify(23845, notification);
                            // Marking the chat active with this room makes a repeated CALL for it
                            // return early and a CALL for another room get a reply; the timer
                            // clears both after the same 40 seconds as the notification timeout.
                            App.mVideoChatIsActive = true;
                            App.mCurrentRoomName = title;
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    App.mCurrentRoomName = null;
                                    App.mVideoChatIsActive = false;
                                }
                            }, 40000);
                        } catch (Exception e) {
                            // Any failure is swallowed; when notify throws, the active-chat state
                            // is left unchanged.
                            e.toString();
                        }
                    } else {
                        App.getContext().startActivity(intent);
                    }
                }
            } else if (note != null && note.length() > 0) {
                    // Note handling runs only when the body is not "CALL", and the sender "0"
                    // block below runs after either branch.
                    String from_jid = data.get("sender_jid");
                    // A note starting with "!" is plain text and its first character is dropped;
                    // any other note is Base64-decoded as UTF-8, and the stripped form stays if
                    // building the string throws.
                    String myNote = note.substring(1);
                    XMPPTransfer xmppTransfer = null;
                    if (!note.startsWith("!")) {
                        byte[] data1 = Base64.decode(note, Base64.DEFAULT);
                        try {
                            myNote = new String(data1, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                        }
                    }
                    xmppTransfer = new XMPPTransfer(false);
                    String finalMyNote = myNote;
                    XMPPTransfer.writeXmppMsgToLogFile(TAG + ": onMessageReceived: call handleIncomingMessage for msg \"" + finalMyNote + "\"");
                    // The sender id is turned into a full address by appending the server domain
                    // before the message is handled.
                    xmppTransfer.handleIncomingMessage(finalMyNote, from_jid + "@xmpp-server.example");
                }

                if (senderuserid != null && senderuserid.equals("0")) {
                    if (notificationType != null && !notificationType.equals("CLEARANCE") &&
                            (notificationType.startsWith("WALLETNOTIFY") || notificationType.startsWith("BTCOUTNOTIFY"))) {
                        // add txid to a list of pending txids:
                        String monitorTXString = notificationType.substring(12);
                        // Both prefixes are twelve characters, so "WALLETNOTIFYabc#3" leaves
                        // "abc#3", giving txid "abc" and 3 confirmations; without "#" the count is
                        // 0.
                        String[] part = monitorTXString.split("#");
                        String txid = (part.length > 0) ? part[0] : "";
                        long confirmations = part.length > 1 ? Long.parseLong(part[1]) : 0;
                        String[] txids2Monitor;
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(this);
                        // Stored as ';'-separated "txid#confirmations" entries; an outgoing one
                        // (BTCOUTNOTIFY) gets a third field, 0 for the time not known yet, since
                        // OmegaActivity and BitcoinActivity take 3- and 5-field entries as outgoing.
                        String storedString = prefs.getString("txids2Monitor", "");
                        // Splitting an empty string would give one empty entry, so an empty stored
                        // value becomes an empty array.
                        if (storedString.length() > 0) {
                            txids2Monitor = storedString.split(";");
                        } else {
                            txids2Monitor = new String[0];
                        }
                        boolean found = false;
                        for (int i = 0; i < txids2Monitor.length; i++) {
                            // Entries are matched by prefix, so a stored "abc#1" counts as the
                            // txid "abc" and no duplicate is added.
                            if (txids2Monitor[i].startsWith(txid)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // if not found, append new transaction
                            prefs.edit().putString("txids2Monitor", (txids2Monitor.length > 0 ? String.join(";", txids2Monitor) + ";" : "") + notificationType.substring(12) + (notificationType.startsWith("BTCOUTNOTIFY") ? "#0" : "")).apply();
                        }
                    }

                    // send notification
                    showNotification("", getString(R.string.newBitcoins), 1, null);
                }
            // The time is stored whether or not a message is sent; with the last check at 1000, a
            // message at 1029 skips this block and one at 1030 runs it.
            long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
            if (lastFCMOnlineSendTime + 30 <= now) {
                lastFCMOnlineSendTime = now;
                if (senderuserid != null && senderuserid.length() > 0) {
                    XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(senderuserid, 1);
                    if (contact != null) {
                        // An online message goes out only when both the global last send and the
                        // contact's last-seen time are at least 600 seconds old.
                        if (XMPPTransfer.mLastSendTime_OnlineMessages + 10 * 60 <= now && contact.lastSeen + 10 * 60 <= now) {
                            XMPPTransfer.sendOnlineMsgToContact(contact);
                        }
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
        }
    }

    @Override
    public void onNewToken(String token) {
      // The new token is logged and stored under "firebaseToken" through FileTransferActivity's
      // preference helper.
      XMPPTransfer.writeFCMToLogFile("FCM_onNewToken: " + token);

      FileTransferActivity.putSharedPreferencesString("firebaseToken", token);
    }

    @Override
    public void onMessageSent(String msgid) {
    }

    /**
     * Builds a notes-channel notification that opens FunctionChoiceActivity, starts the service in
     * the foreground with it and posts it under noteId; ids from 13372344 up carry a chat id as
     * the offset, so 13372350 opens chat title with EXTRA_ID 6, and id 1 adds the "clearance"
     * extra.
     */
    public void showNotification(String title, String body, int noteId, String txid) {
        Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
        if (noteId >= 13372344) {
            intent.putExtra("EXTRA_CHAT_WITH", title);
            intent.putExtra("EXTRA_ID", (long) (noteId - 13372344));
        } else if (noteId == 1) { // => new Bicoins info notification (incoming BTC!)
            intent.putExtra("clearance", true);
        }
        if (txid != null) {
            intent.putExtra("EXTRA_ADDITIONAL_INFO", txid);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using noteId as the request code keeps pending intents of different ids apart, and
        // FLAG_CANCEL_CURRENT replaces the previous one for the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), noteId , intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bigicon = null;
        try { // should never throw an exception here, but if...
            // The large icon comes from the first emoji in the body, or the app icon when the id
            // is 0; any Throwable only leaves the icon unset.
            int emoId = EmojiSupport.getFirstEmoId(body);
            bigicon = BitmapFactory.decodeResource(App.getContext().getResources(), (emoId == 0) ? R.drawable.g2c_shapeable : emoId);
        } catch (Throwable t) {
        }

        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        // A body with two or more lines uses the first as title and the second as text, so
        // "Hi\nThere\nX" shows "Hi" and "There"; a one-line body is the text only.
        String[] notificationText = body.split("\n");

        final String CHANNEL_ID = "Notes channel";
        String lastActiveSessionName = App.getContext().getResources().getString(R.string.app_name);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The channel is built and registered on every call under the same id, so calls after the
        // first find it already present.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, lastActiveSessionName, importance);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mChannel.setSound(soundUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        nm.createNotificationChannel(mChannel);

        notificationBuilder =
                new Notification.Builder(App.getContext(), mChannel.getId())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.g2c_shapeable)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setNumber(1)
                .setContentText(body);
        if (notificationText.length > 1) {
            notificationBuilder.setContentTitle(notificationText[0])
                               .setContentText(notificationText[1]);
        }
        if (bigicon != null) {
            notificationBuilder.setLargeIcon(bigicon);
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification notk = notificationBuilder.build();
        // Ongoing and no-clear flags keep the notification from being swiped away while the
        // service runs in the foreground.
        notk.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // On API 34 and above startForeground needs a service type, so the three-argument form is
        // used with type value 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(noteId, notk, 2);
        } else {
            startForeground(noteId, notk);
        }

        try {
            // The notification is posted again under the same id; any failure is swallowed.
            nm.notify(noteId, notk);
        } catch(Exception e) {
            e.toString();
        }
    }

    /**
     * Builds the same notification as showNotification without the ongoing flags and without
     * startForeground, so it can be swipeable and called with no service instance.
     */
    public static void staticShowNotification(String title, String body, int noteId, String txid) {
        Intent intent = new Intent(App.getContext(), FunctionChoiceActivity.class);
        if (noteId >= 13372344) {
            intent.putExtra("EXTRA_CHAT_WITH", title);
            intent.putExtra("EXTRA_ID", (long) (noteId - 13372344));
        } else if (noteId == 1) { // => new Bicoins info notification (incoming BTC!)
            intent.putExtra("clearance", true);
        }
        if (txid != null) {
            intent.putExtra("EXTRA_ADDITIONAL_INFO", txid);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), noteId , intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bigicon = null;
        try { // should never throw an exception here, but if...
            int emoId = EmojiSupport.getFirstEmoId(body);
            bigicon = BitmapFactory.decodeResource(App.getContext().getResources(), (emoId == 0) ? R.drawable.g2c_shapeable : emoId);
        } catch (Throwable t) {
        }

        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder;
        String[] notificationText = body.split("\n");

        final String CHANNEL_ID = "Notes channel";
        String lastActiveSessionName = App.getContext().getResources().getString(R.string.app_name);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, lastActiveSessionName, importance);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mChannel.setSound(soundUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        nm.createNotificationChannel(mChannel);

        notificationBuilder =
                new Notification.Builder(App.getContext(), mChannel.getId())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.g2c_shapeable)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setNumber(1)
                        .setContentText(body);
        if (notificationText.length > 1) {
            notificationBuilder.setContentTitle(notificationText[0])
                    .setContentText(notificationText[1]);
        }
        if (bigicon != null) {
            notificationBuilder.setLargeIcon(bigicon);
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification notk = notificationBuilder.build();

        try {
            nm.notify(noteId, notk);
        } catch(Exception e) {
            e.toString();
        }
    }
}
