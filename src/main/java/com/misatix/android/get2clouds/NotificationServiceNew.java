/*
 * Shows the app's notifications from a started service and moves the service into the foreground
 * with them. onStartCommand may first start a contact sync and an XMPP connection. It then either
 * leaves the foreground on the stop action, shows a clearance notice, or loads a note by EXTRA_ID
 * from DataAdapter and builds its text through notificationFromInfo. showNotification builds a
 * notification that opens FunctionChoiceActivity on tap, using the message id as both the
 * pending-intent request code and the foreground notification id, and sets
 * App.mNotificationServiceNewStartedInForeground when that succeeds.
 */
package com.misatix.android.get2clouds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;

public class NotificationServiceNew extends Service {

    public NotificationServiceNew() {
    }

    // ----------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only starts are supported; binding returns no binder.
        return null;
    }

    public void showNotification(String msgGroup, String text, int msgID) {
        Intent mainIntent = new Intent(App.getContext(), FunctionChoiceActivity.class);
        // msgID sets the tap extras. Ids at or above 13372344 carry a note id offset by that
        // value, so 13372349 reopens note 5 with msgGroup as the chat. Id 1 marks a clearance, and
        // other ids add no extras.
        if (msgID >= 13372344) {  // numbers of notes
            mainIntent.putExtra("EXTRA_CHAT_WITH", msgGroup);
            mainIntent.putExtra("EXTRA_ID", (long) (msgID - 13372344));  // e.g. 13372355-13372344 = row 11 in notes_recy
        } else {
            if (msgID == 1) { // clearance
                mainIntent.putExtra("clearance", true);
            }
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // msgID is also the request code, so each note keeps its own PendingIntent, while
        // FLAG_CANCEL_CURRENT replaces an older one with the same id.
        PendingIntent pending_intent = PendingIntent.getActivity(App.getContext(), msgID, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int drawableID = 0;
        Bitmap emoji = null;
        // Falls back to the app drawable when the text has no emoji; any failure leaves emoji
        // null, and the notification then has no large icon.
        try {
            drawableID = EmojiSupport.getFirstEmoId(text);
            if (drawableID == 0) drawableID = R.drawable.g2c_shapeable;
            emoji = BitmapFactory.decodeResource(App.getContext().getResources(), drawableID);
        } catch (Throwable t) {
        }

        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(NOTIFICATION_SERVICE);
        String[] txt = text.split("\n");
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CHANNEL_ID = "Notes channel";
        CharSequence name = App.getContext().getResources().getString(R.string.app_name);// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The channel is created on every call; creating an existing channel id again keeps its
        // earlier sound and importance.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        mChannel.setSound(notificationSound, att);
        notificationManager.createNotificationChannel(mChannel);
        Notification.Builder notBuild = new Notification.Builder(App.getContext(), mChannel.getId())
                .setContentIntent(pending_intent)
                .setSmallIcon(R.drawable.g2c_shapeable)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setNumber(1)
                .setContentText(text);
        // Text with a newline is split: the first line becomes the title and the second the
        // content, and later lines are dropped. Single-line text stays as the content.
        if (txt.length > 1) {
            notBuild.setContentTitle(txt[0]);
            notBuild.setContentText(txt[1]);
        }
        if (emoji != null) {
            notBuild.setLargeIcon(emoji);
        }
        Notification notification = notBuild.build();
        try {
            // SDK 34 and above require a foreground service type, and media playback is the type
            // passed. A failure to enter the foreground is swallowed and leaves the flag
            // unchanged.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(msgID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(msgID, notification);
            }
            App.mNotificationServiceNewStartedInForeground = true;
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        try {
            boolean smsCanceled = XMPPPhonenumber.mSMScanceled;
        } catch (Throwable e) {
        }

        try {
            // Starts a contact sync and XMPP connection when a phone number is stored but XMPP is
            // down, or when the phone numbers were last sent too long ago. Any throwable is
            // ignored so the notification handling below still runs.
            if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected()) || XMPPTransfer.phonenumbersSentTimestampIsOld()) {
                String mess = "NotificationServiceNew: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n";
                  XMPPTransfer.writeToLogFile(mess);
                XMPPTransfer.SyncContactsAndStartXmpp(false, false, false);
            }
        } catch (Throwable e) {
        }

        String action2 = "com.misatix.android.get2clouds.ACTION_STOP_FOREGROUND";if (action2.equals(action)) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
            App.mNotificationServiceNewStartedInForeground = false;
        } else {
            boolean clearance;
            // A clearance intent shows the newBitcoins text under id 1, which showNotification
            // turns into a clearance extra.
            if (clearance = intent.getBooleanExtra("EXTRA_CLEARANCE", false)) {
                showNotification("", getString(R.string.newBitcoins), 1);  // ID = 1
            } else {
                // Without EXTRA_ID, -1 is looked up; when fetchBotherMeNote returns null, nothing
                // is shown.
                long Id = intent.getLongExtra("EXTRA_ID", -1);
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                DataAdapter.BotherMeNoteInfo bnInfo = dataAdapter.fetchBotherMeNote(Id);
                dataAdapter.close();
                if (bnInfo != null) {
                    notificationFromInfo(bnInfo);
                }
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * The sender name comes from contact field 30, falling back to field 3 when that is empty, and
     * fills the pushAlert template. getMsgGroup() must hold at least 32 characters, and its first
     * 32 form the group id.
     */
    public final void notificationFromInfo(DataAdapter.BotherMeNoteInfo bnInfo) {
        String peerName = XMPPTransfer.getStringFromContactDBbyUserid(bnInfo.getMsgFrom(), 30);
        if ((peerName == null) || (peerName.length() == 0)) peerName = XMPPTransfer.getStringFromContactDBbyUserid(bnInfo.getMsgFrom(), 3);
        String text = String.format(App.getContext().getResources().getString(R.string.pushAlert), peerName);

        String grID = bnInfo.getMsgGroup().substring(0, 32);
        String group = XMPPTransfer.getStringFromContactDBbyUserid(grID, 16);
        String theNote = App.textFromNote(bnInfo);
        Spannable note = EmojiSupport.getEmotifiedText(theNote, 24, true);

        // When the group lookup is empty and the note has text, the note replaces the template: on
        // its own for group ids longer than 32 characters, otherwise prefixed with the sender as
        // "name: note".
        if (((group == null) || (group.length() == 0)) && (note.length() > 0)) {
            if (bnInfo.getMsgGroup().length() > 32) {  // my note without group
                text = note.toString();
            } else {
                text = String.format("%s: %s", peerName, note.toString());
            }
        }
        String groupName;
        // A group name is looked up only for group ids longer than 32 characters; when found it
        // goes on the first line, which showNotification shows as the title.
        if (bnInfo.getMsgGroup().length() > 32) groupName = XMPPTransfer.getStringFromContactDBbyUserid(grID, 2);
        else groupName = null;
        if ((groupName != null) && (groupName.length() > 0)) {
            text = groupName + "\n" + text;
            // The int cast keeps only the low 32 bits of the long note id before the offset is
            // added.
            showNotification(grID, text, (int) bnInfo.getId() + 13372344);  // numbers of notes
        } else {
            showNotification(grID, text, (int) bnInfo.getId() + 13372344);  // numbers of notes
        }
    }
}
