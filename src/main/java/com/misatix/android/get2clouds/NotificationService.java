/*
 * Coordinates note alarms with phone calls, status-bar notifications, an on-top note preview and
 * sync work that starts when the network comes up. onCreate registers a Receiver for the four
 * alert, overlay, unlock and screen-on actions, a connectivity receiver and a call-state listener.
 * Receiver.onReceive either starts SelfieCheckActivity or posts a notification. While a call rings
 * or is active, it queues the note id in delayedAlarms instead. The call listener later replays
 * that queue through ringForDelayedAlarms and fireDelayedAlarms, which send ACTION_ALERT intents
 * back to this service's onStartCommand and from there to onHandleWork. State is shared through
 * static fields, chiefly the call flags, delayedAlarms, the alarmAlertNoteId gate and overlay.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.JobIntentService;

import com.misatix.android.get2clouds.DataAdapter.BotherMeNoteInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class NotificationService extends JobIntentService {

    /**
     * Set to the running instance in onCreate and set back to null in onDestroy, so it is null
     * whenever no instance is alive.
     */
    public static NotificationService service;

    /**
     * Starts true; the call listener clears it when a call starts ringing or goes off-hook.
     */
    public static boolean	keepPlaying = true;
    /**
     * True only in the RINGING state; isCalling covers any other non-idle state, and at most one
     * of the two is true at a time.
     */
    public static boolean	isRinging = false;
    public static boolean isCalling = false;
    /**
     * True from the moment a call goes off-hook until ringForDelayedAlarms runs or the call state
     * changes again.
     */
    public static boolean first5minOfCall = false;

    public static Random		rand;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class, so the runnables posted below run on that thread.
     */
    public static Handler myHandler = new Handler();

    /**
     * Gate for starting alert activities: -1 means free, a note id means that alert was just
     * started, and -2 marks a bug-me style start. allowNextAlerts resets it to -1 two or five
     * seconds later.
     */
    public static long		alarmAlertNoteId = -1;

    /**
     * Note ids whose alarms fired during a ringing or active call; null means nothing is queued,
     * and fireDelayedAlarms sets it back to null after replaying.
     */
    public static ArrayList<Long> delayedAlarms = null;

    public static WindowManager	wm = null;

    /**
     * Top offset in pixels for the overlay; the default of 25 is replaced in onCreate by the
     * system status_bar_height dimension when that resource exists.
     */
    public static int MINY = 25;

    public static int counter = 0;

    public Receiver		receiver;

    /**
     * Registers the same Receiver once per action. One unregisterReceiver call therefore drops all
     * four filters, which is what the re-register path in onStartCommand relies on before calling
     * this again. Not exported, so other apps cannot send these actions to it, while protected
     * system broadcasts such as SCREEN_ON are still delivered.
     */
    public void myRegisterReceiver() {
        IntentFilter alarmAlert =
                new IntentFilter("com.misatix.android.get2clouds.ACTION_ALERT");
        registerReceiver(receiver, alarmAlert, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter alarmOverlay =
                new IntentFilter("com.misatix.android.get2clouds.ACTION_OVERLAY");
        registerReceiver(receiver, alarmOverlay, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter onUserPresent =
                new IntentFilter("android.intent.action.USER_PRESENT");
        registerReceiver(receiver, onUserPresent, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter onScreenOn =
                new IntentFilter("android.intent.action.SCREEN_ON");
        registerReceiver(receiver, onScreenOn, Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Tracks the call state so that alerts can be held back during calls and replayed afterwards;
     * it only receives events if the listen call in onCreate succeeded.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                isRinging = true;
                isCalling  = false;
                first5minOfCall = false;
                keepPlaying = false;
            }
            else if (state != TelephonyManager.CALL_STATE_IDLE) {
                isRinging = false;
                isCalling = true;
                first5minOfCall = true;
                keepPlaying = false;
                if (delayedAlarms != null) {
                    myHandler.postDelayed(ringForDelayedAlarms, 5 * 60 * 1000);
                }
            }
            else {
                isRinging = false;
                isCalling = false;
                first5minOfCall = false;
                if (delayedAlarms != null) {
                    myHandler.postDelayed(fireDelayedAlarms, 5 * 1000);
                }
            }
        }
    };

    /**
     * Edge flag, so that the sync thread starts only when a broadcast reports a transition to
     * connected.
     */
    public static boolean mIsConnected = false;

    public BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Uses the enclosing service's getSystemService, so the check stays tied to that
            // instance even though the broadcast supplies its own context.
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork;

            if (cm == null)
            {
                return;
            }

            activeNetwork = cm.getActiveNetworkInfo();

            // The else branch also runs for a repeat broadcast while the device is still
            // connected, and clears the flag. The broadcast after that one then starts the thread
            // again.
            if (activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    !mIsConnected)
            {
                mIsConnected = true;
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            if (XMPPPhonenumber.mSMScanceled) {
                            }
                        } catch (Throwable tt) {
                        }

                        try {
                            try {
                                // Waits five seconds before inspecting the XMPP state; an
                                // interrupt only cuts the wait short.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }

                            // Syncs when a phone number is stored but XMPP is not connected, or
                            // when the phone-number send timestamp is reported old. The backup and
                            // payment steps below run whatever the result.
                            if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() &&
                                    !App.XMPPGlobals.xmppIsConnected()) ||
                                    XMPPTransfer.phonenumbersSentTimestampIsOld()) {

                                XMPPTransfer.writeToLogFile("NotificationService: "+
                                        "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
                                XMPPTransfer.writeMsgStatToLogFile("NotificationService.BroadcastReceiver SyncContactsAndStartXmpp\n");
                                XMPPTransfer.SyncContactsAndStartXmpp(false, false, true);

                                // Our own number is known but the userid or jid is still null or
                                // empty, so a separate thread is started to sync that identity.
                                if (App.XMPPGlobals.getMyXmppPhoneNr() != null &&
                                        App.XMPPGlobals.getMyXmppPhoneNr().length() > 0 &&
                                        (App.XMPPGlobals.getMyXmppUserid() == null ||
                                         App.XMPPGlobals.getMyXmppUserid().length() == 0 ||
                                         App.XMPPGlobals.getMyXmppJid() == null ||
                                         App.XMPPGlobals.getMyXmppJid().length() == 0)) {
                                    XMPPTransfer.StartSyncMyNumberThread();
                                }
                                if (App.mJobPool != null) {
                                    App.mJobPool.startFirst(false);
                                }
                            }

                            // Runs twice with the two boolean arguments swapped, (true, false)
                            // then (false, true), so both variants are attempted.
                            Backup.uploadOrDeleteBackupIfFailed(true, false);
                            Backup.uploadOrDeleteBackupIfFailed(false, true);

                            PayPalActivity.finishPaypalTransactions();
                        } catch (Throwable tt) {
                        }
                    }
                }, "NetworkStateReceiver_thread")).start();
               }
             else
               mIsConnected = false;
            }
           }
        ;

    /**
     * Runs after the call ends. It drops the during-call notice (13372343), sends ACTION_ALERT
     * to the service for every queued note id, then empties the queue.
     */
    public static Runnable fireDelayedAlarms = new Runnable() {
        @Override
        public void run() {
            if (delayedAlarms != null) {
                NotificationManager notificationManager =
                        (NotificationManager)
                                App.getContext().getSystemService(
                                        NOTIFICATION_SERVICE);
                // Removes the during-call notice before the alerts it described are replayed.
                notificationManager.cancel(13372343);
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                for (int i = 0; i < delayedAlarms.size(); i++) {
                    BotherMeNoteInfo info =
                            dataAdapter.fetchBotherMeNote(
                                    delayedAlarms.get(i).longValue());
                    // Queued ids whose note no longer exists in the database are skipped.
                    if (info == null) {
                        continue;
                    }
                    Intent alarmAlert = new Intent(
                            "com.misatix.android.get2clouds.ACTION_ALERT",
                            null,
                            App.getContext(),
                            NotificationService.class);
                    alarmAlert.putExtra("EXTRA_ID", info.getId());
                    alarmAlert.
                            putExtra("EXTRA_ALARM_TYPE", info.getAlarmType());
                    // The sound extra is added only when the low three bits of the alarm type
                    // equal 2. For example, type 10 (binary 1010) gives 10 & 7 = 2 and carries the
                    // sound, while type 3 does not.
                    if ((info.getAlarmType() & 0x7) == 2) {
                        if (info.getAlarmSound() != null) {
                            alarmAlert.putExtra("EXTRA_ALARM_SOUND",
                                    info.getAlarmSound());
                        }
                    }
                    // Goes through onStartCommand's ACTION_ALERT branch and on into onHandleWork,
                    // not through Receiver.
                    App.getContext().startService(alarmAlert);
                }
                dataAdapter.close();
                // Clearing the queue means later call-state changes post no further replays until
                // Receiver queues a new id.
                delayedAlarms = null;
            }
        }
    };

    /**
     * Runs 5 minutes into a call. It sends the queued alerts to the service and posts the during-call
     * notice again, but keeps the list, so fireDelayedAlarms still replays it at hang-up.
     */
    public static Runnable ringForDelayedAlarms = new Runnable() {
        @Override
        public void run() {
            if (delayedAlarms != null) {
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                for (int i = 0; i < delayedAlarms.size(); i++) {
                    BotherMeNoteInfo info =
                            dataAdapter.fetchBotherMeNote(
                                    delayedAlarms.get(i).longValue());
                    if (info == null) {
                        continue;
                    }
                    Intent alarmAlert = new Intent(
                            "com.misatix.android.get2clouds.ACTION_ALERT",
                            null,
                            App.getContext(),
                            NotificationService.class);
                    alarmAlert.putExtra("EXTRA_ID", info.getId());
                    alarmAlert.
                            putExtra("EXTRA_ALARM_TYPE", info.getAlarmType());
                    if ((info.getAlarmType() & 0x7) == 2) {
                        if (info.getAlarmSound() != null) {
                            alarmAlert.putExtra("EXTRA_ALARM_SOUND",
                                    info.getAlarmSound());
                        }
                    }
                    App.getContext().startService(alarmAlert);
                    // Every queued note reuses notification id 13372343, so each one replaces the
                    // last and only the final note's text stays visible.
                    if (!PreferenceManager.
                            getDefaultSharedPreferences(App.getContext()).
                            getBoolean("disableNotifications", false)) {
                        String buff = "alarm during ringing: " +
                                info.getText();
                        // The first 32 characters of the message group are taken, so getMsgGroup
                        // must return at least 32 characters or substring throws.
                        showNotification(
                                info.getMsgGroup().substring(0, 32), buff, 13372343);
                    }
                }
                dataAdapter.close();
            }
            first5minOfCall = false;
        }
    };

    /**
     * Posted by Receiver after each alert decision to reopen the alarmAlertNoteId gate.
     */
    public static Runnable allowNextAlerts = new Runnable() {
        @Override
        public void run() {
            alarmAlertNoteId = -1;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Publishes the instance before the receivers can fire.
        service = this;

        rand = new Random();

        receiver = new Receiver();
        myRegisterReceiver();

        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered with a filter only and no export flag, unlike the receivers in
        // myRegisterReceiver.
        registerReceiver(mNetworkStateReceiver , intFilter);

        // Without READ_PHONE_STATE the calls are not followed and alerts are never queued.
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
        }

        // getIdentifier returns 0 when the resource is absent, and MINY then keeps its default.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            MINY = getResources().getDimensionPixelSize(resourceId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationManager notificationManager =
                (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the ACTION_UPDATE notification (13372342), the one this service posts outside
        // calls and notes.
        notificationManager.cancel(13372342);

        unregisterReceiver(receiver);
        unregisterReceiver(mNetworkStateReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        service = null;
    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            if (XMPPPhonenumber.mSMScanceled) {
            }
        } catch (Throwable tt) {
        }

        try {
            // The same sync condition as the network receiver, checked each time an alert is
            // handled; any Throwable is ignored so that the note lookup still runs.
            if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() &&
                    !App.XMPPGlobals.xmppIsConnected()) ||
                    XMPPTransfer.phonenumbersSentTimestampIsOld()) {

                XMPPTransfer.writeToLogFile("NotificationService: "+
                        "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
                XMPPTransfer.SyncContactsAndStartXmpp(false, false, true);
            }
        } catch (Throwable t) {
        }

        // -1 when the intent has no id; onStartCommand always copies one in, passing -1 itself
        // when the original intent lacked it.
        long id = intent.getLongExtra("EXTRA_ID", -1);
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        BotherMeNoteInfo info =
                dataAdapter.fetchBotherMeNote(id);
        dataAdapter.close();

        if (info == null) {
            return;
        }

        // A received note that has selfie check set opens SelfieCheckActivity, but only with the
        // camera permission; without it nothing happens. NEW_TASK is required because the start
        // comes from a non-activity context.
        if (info.getReceiveTime() != 0
                && info.hasSelfieCheckSet()) {
            if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Intent selfieCheck = new Intent(App.getContext(), SelfieCheckActivity.class);
            selfieCheck.putExtra("EXTRA_INCOMING_NOTE", true);
            selfieCheck.putExtra("EXTRA_ID", info.getId());
            selfieCheck.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(selfieCheck);
        } else {
            String alertStr = App.getContext().getResources().
                    getString(R.string.newMessage);
            String textStr = App.textFromNote(info);
            if (textStr.length() > 0) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;

        // Can be null when the system restarts the service after START_STICKY, and then nothing
        // below runs.
        if (intent != null) {
            action = intent.getAction();
        }

        String.format("onStartCommand() - intent: %s", action);

        if (action != null) {
            // Requires both extras and a non-empty ticker text. EXTRA_TEXT fills the userid
            // parameter, which showNotification reads only for ids from 13372344 up, so with
            // 13372342 the shown content comes from EXTRA_TICKER_TEXT alone.
            if (action.equals("com.misatix.android.get2clouds.ACTION_UPDATE")) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
            if (!prefs.getBoolean("disableNotifications", false)) {
                String text = intent.getStringExtra("EXTRA_TEXT");
                String tickerText = intent.getStringExtra("EXTRA_TICKER_TEXT");

                if (text != null && tickerText != null && !tickerText.equals("")) {
                    showNotification(text, tickerText, 13372342);
                } else {
                    Log.e("NotificationService", "One or more extras are missing.");
                }
            }
            } else if (action.equals("com.misatix.android.get2clouds.ACTION_ALERT")) {
                // Re-registers all four action filters of the same Receiver and skips alert
                // handling for this intent.
                if (intent.getBooleanExtra("EXTRA_REREGISTER_RECEIVERS", false)) {
                    unregisterReceiver(receiver);
                    myRegisterReceiver();
                } else {
                    // Copies only the listed extras into a fresh intent and calls onHandleWork
                    // directly, on the thread that delivers onStartCommand. Without a super call,
                    // the JobIntentService work queue is not involved.
                    Intent nextIntent = new Intent("com.misatix.android.get2clouds.ACTION_ALERT",
                            null,
                            this,
                            NotificationService.class);
                    nextIntent.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
                    nextIntent.putExtra("EXTRA_ALARM_SOUND", intent.getStringExtra("EXTRA_ALARM_SOUND"));
                    nextIntent.putExtra("EXTRA_ID", intent.getLongExtra("EXTRA_ID", -1));
                    nextIntent.putExtra("EXTRA_LIKE_BUGME",
                            intent.getBooleanExtra("EXTRA_LIKE_BUGME", false));
                    nextIntent.putExtra("EXTRA_ENFORCE_BUGME",
                            intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false));
                    nextIntent.putExtra("EXTRA_NO_SOUND",
                            intent.getBooleanExtra("EXTRA_NO_SOUND", false));
                    nextIntent.putExtra("EXTRA_IS_FROM_CHAT",
                            intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false));
                    nextIntent.putExtra("EXTRA_INCOMING_NOTE",
                            intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false));

                    onHandleWork(nextIntent);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Posts a notification that opens FunctionChoiceActivity. notifyId picks both the notification
     * slot and the PendingIntent, so posting with the same id replaces the earlier one.
     */
    public static void showNotification(String userid, String text, int notifyId) {
        Intent notificationIntent = new Intent(App.getContext(),
                FunctionChoiceActivity.class);
        // Ids from 13372344 up encode a note: notificationFromInfo adds 13372344 to the note id,
        // and this subtracts it again. For example, note 5 posts id 13372349 and gets EXTRA_ID 5
        // back.
        if (notifyId >= 13372344) {
            notificationIntent.putExtra("EXTRA_CHAT_WITH", userid);
            notificationIntent.putExtra("EXTRA_ID", (long) (notifyId - 13372344));
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using notifyId as the request code gives each notification its own PendingIntent, and
        // FLAG_CANCEL_CURRENT makes sure the new extras replace any older ones.
        PendingIntent intent = PendingIntent.getActivity(App.getContext(),
                notifyId, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bmp = null;
        try {
            // The large icon is the first emoji found in the text, or the app drawable when the
            // returned id is 0. Any decode failure leaves bmp null and no large icon is set.
            int id = EmojiSupport.getFirstEmoId(text);
            bmp = BitmapFactory.decodeResource(App.getContext().getResources(),
                    id == 0? R.drawable.g2c_shapeable: id);
        } catch (Throwable tt) {
            ;
        }

        NotificationManager notificationManager =
                (NotificationManager)
                        App.getContext().getSystemService(NOTIFICATION_SERVICE);
        // For a text such as "Bob\nhi", the title becomes "Bob" and the content "hi", and any
        // further lines are dropped. Text without a newline stays the content with no title.
        String[] tmpText = text.split("\n");
        String chanId = "Notes channel";
        String chanName = App.getContext().getResources().getString(R.string.app_name);
        // Created on every call; creating a channel whose id already exists only updates its name,
        // so importance set by the user is kept.
        NotificationChannel notificationChannel = new NotificationChannel(chanId, chanName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification;
        Notification.Builder notificationBuilder =
                new Notification.Builder(App.getContext(), notificationChannel.getId());

        notificationBuilder.setContentIntent(intent).
                setSmallIcon(R.drawable.g2c_shapeable).
                setWhen(System.currentTimeMillis()).
                setAutoCancel(true).setNumber(1).
                setContentText(text);
        if (tmpText.length > 1) {
            notificationBuilder.setContentTitle(tmpText[0])
                    .setContentText(tmpText[1]);
        }
        if (bmp != null) {
            notificationBuilder.setLargeIcon(bmp);
        }
        notification = notificationBuilder.build();

        // A failure to post is ignored, so callers never see an exception from here.
        try {
            notificationManager.notify(notifyId,
                    notification);
        } catch (Exception e) {;
        }
    }

    /**
     * Builds the notification text for a note from its sender and group and posts it under the
     * note's own id.
     */
    public static void notificationFromInfo(BotherMeNoteInfo info) {
        String text = null;
        String chatGroupName = null;
        String userid;

        userid = info.getMsgFrom();
        // Contact fields are read by the numeric selectors shown; selector 3 is used only when 30
        // yields null or an empty string.
        String textStr = XMPPTransfer.getStringFromContactDBbyUserid(userid, 30);
        if (textStr == null || textStr.length() == 0) {
            textStr = XMPPTransfer.getStringFromContactDBbyUserid(userid, 3);
        }
        String alertStr = App.getContext().getResources().
                getString(R.string.pushAlert);
        text = String.format(alertStr, textStr);
        // From here userid is the first 32 characters of the group. It serves both for the lookups
        // below and as EXTRA_CHAT_WITH, so msgGroup needs at least 32 characters.
        userid = info.getMsgGroup().substring(0, 32);

        alertStr = XMPPTransfer.getStringFromContactDBbyUserid(userid, 16);
        String noteText = EmojiSupport.getEmotifiedText(App.textFromNote(info), 24, true).toString();

        // When the group lookup yields nothing and the note has text, that text replaces the
        // alert. Groups longer than 32 characters show the note alone, and others show "sender:
        // note".
        if ((alertStr == null || alertStr.length() == 0) && noteText.length() > 0) {
            if (info.getMsgGroup().length() > 32) {
                text = noteText;
            } else {
                text = String.format("%s: %s", textStr, noteText);
            }
        }

        // Only groups longer than 32 characters look up a name. It is prepended with a newline so
        // that showNotification turns it into the title.
        if (info.getMsgGroup().length() > 32) {
            chatGroupName = XMPPTransfer.getStringFromContactDBbyUserid(userid, 2);
        }
        if (chatGroupName != null && chatGroupName.length() > 0) {
            text = chatGroupName + "\n" + text;
        }

        // The offset keeps note notifications at or above 13372344, clear of the fixed ids 1,
        // 13372342 and 13372343.
        showNotification(userid, text, (int)info.getId() + 13372344);
    }

    /** The note shown on top of other apps (ACTION_OVERLAY), null while none is. */
    public static View overlay = null;

    /**
     * Shows the preview of note id on top of other apps, below the status bar, in place of the one
     * shown before; id -1 (EXTRA_REMOVE_OVERLAY) only removes that one.
     */
    public static void showOverlay(long id, Receiver receiver) {
        // The WindowManager is fetched once on first use and then reused.
        if (wm == null)
            wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
        // The previous view is always removed first, so at most one overlay exists and a removal
        // request (id -1) works even when no preview loads.
        if (overlay != null) {
            wm.removeView(overlay);
            overlay = null;
        }
        if (id == -1)
            return;
        Bitmap preview = null;
        // Try-with-resources closes the stream. An IOException or an undecodable file leaves
        // preview null, and nothing is shown.
        try (FileInputStream in = new DataAdapter().openPreviewFileInput(id)) {
            preview = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        if (preview == null)
            return;
        ImageView view = new ImageView(App.getContext());
        view.setImageBitmap(preview);
        view.setOnTouchListener(receiver);
        view.setOnClickListener(receiver);
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and touches outside the
        // image pass through to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the top-end corner and pushed down by MINY, so it sits below the status bar.
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = MINY;
        wm.addView(view, params);
        overlay = view;
    }

    public static class Receiver extends BroadcastReceiver implements View.OnTouchListener, View.OnClickListener {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String.format("onReceive() - intent: %s", action);

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());

            // Sets enableBugMe once, from the older show-on settings. Both off: unlock is switched
            // on and bug-me off. Otherwise it is set true only when both keys exist. On a fresh
            // install neither key exists, so nothing is written and enableBugMe reads as its
            // default, true.
            if (!prefs.contains("enableBugMe")) {
                if (!prefs.getBoolean("showBotherMeNoteOnUnlock", true) &&
                        !prefs.getBoolean("showBotherMeNoteOnScreenOn", false)) {
                    prefs.edit().putBoolean("showBotherMeNoteOnUnlock", true).
                            putBoolean("enableBugMe", false).apply();
                } else {
                    if (prefs.contains("showBotherMeNoteOnUnlock") &&
                            prefs.contains("showBotherMeNoteOnScreenOn")) {
                        prefs.edit().putBoolean("enableBugMe", true).apply();
                    }
                }
            }

            boolean startAlert = false;

            long now;
            BotherMeNoteInfo info;

            // Screen-on always scans, but unlock scans only while showBotherMeNoteOnUnlock is true
            // (default true).
            if (action.equals(Intent.ACTION_SCREEN_ON) ||
                    (action.equals(Intent.ACTION_USER_PRESENT) &&
                    prefs.getBoolean("showBotherMeNoteOnUnlock", true))) {
                DataAdapter dataAdapter = new DataAdapter();
                dataAdapter.open(true);
                Cursor fetchCursor =
                        dataAdapter.fetchAllBotherMeNotes();
                fetchCursor.moveToFirst();

                // The server offset is in seconds, so a difference of -3 moves now 3000 ms
                // earlier.
                now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                while (!fetchCursor.isAfterLast()) {
                    info = DataAdapter.
                            createBotherMeNoteInfoFromCursor(fetchCursor);
                    if (info != null) {
                        // A note marks a pending alert if it has alarm type 1 or 2 and is due, or
                        // if its bug-me mode is 1. This applies on unlock, or on screen-on when
                        // the screen-on setting is enabled. The same pass also posts notifications
                        // for notes in send state 6.
                        if (prefs.getBoolean("showBotherMeNoteOnScreenOn",
                                false) || action.equals(Intent.ACTION_USER_PRESENT)){
                            if (((info.getAlarmType() == 1 ||
                                    info.getAlarmType() == 2) &&
                                    info.getAlarmTime() <= now) ||
                                    (info.getBugMeMode() == 1)) {
                                startAlert = true;
                            }
                        }
                        if (!prefs.getBoolean("disableNotifications", false)) {
                            if (info.getSendState() == 6) {
                                notificationFromInfo(info);
                            }
                        }
                    }
                    fetchCursor.moveToNext();
                }
                fetchCursor.close();
                dataAdapter.close();
            }

            // Enters alert handling for an unlock or screen-on broadcast with its setting and
            // bug-me both enabled, for ACTION_ALERT, or when the scan found a pending alert.
            if ((action.equals(Intent.ACTION_USER_PRESENT) &&
                    prefs.getBoolean("showBotherMeNoteOnUnlock", true) &&
                    prefs.getBoolean("enableBugMe", true)) ||
                    (action.equals(Intent.ACTION_SCREEN_ON) &&
                    prefs.getBoolean("showBotherMeNoteOnScreenOn", false) &&
                    prefs.getBoolean("enableBugMe", true)) ||
                    action.equals("com.misatix.android.get2clouds.ACTION_ALERT") ||
                    startAlert) {
                // A clearance broadcast posts a fixed notification with id 1 and ends here.
                if (intent.getBooleanExtra("EXTRA_CLEARANCE", false)) {
                    String buff = App.getContext().getResources().
                            getString(R.string.newBitcoins);
                    showNotification("", buff, 1);
                    return;

                }
                // Screen and unlock broadcasts usually carry no id, so id is -1 and info stays
                // null. No activity intent is then built, and for them this block only posts
                // allowNextAlerts.
                long id = intent.getLongExtra("EXTRA_ID", -1);
                info = null;
                // Only ACTION_ALERT loads the note, and it stops when that note is missing. Code
                // below can therefore use info on that path.
                if (action.equals("com.misatix.android.get2clouds.ACTION_ALERT")) {
                    DataAdapter dataAdapter = new DataAdapter();
                    dataAdapter.open(true);
                    info = dataAdapter.fetchBotherMeNote(id);
                    dataAdapter.close();
                    if (info == null) {
                        return;
                    }
                }

                Intent notificationIntent = null;
                if (info != null && info.getReceiveTime() != 0
                        && info.hasSelfieCheckSet()) {
                    if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    DataAdapter dataAdapterX1 = new DataAdapter();
                    try {
                        // Precedence: a note with neither photo nor video qualifies outright, and
                        // otherwise its photo file must already exist. For example, a video note
                        // whose photo file is not written yet gets no activity. Any exception from
                        // the check also leaves the intent null.
                        if (!info.hasPhoto() && !info.hasVideo() || dataAdapterX1.getPhotoFile(info.getId()).exists()) {
                            notificationIntent = new Intent(context.getApplicationContext(),
                                    SelfieCheckActivity.class);
                        }
                    } catch (Exception xx1) {
                    }
                } else if (!prefs.getBoolean("disableNotifications", false)) {
                    if (info != null && info.getSendState() == 6) {
                        notificationFromInfo(info);
                    }
                }

                if (notificationIntent != null) {
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Screen and unlock broadcasts always count as bug-me style, and alerts count too
                // when they carry EXTRA_LIKE_BUGME.
                boolean likeBugMe =
                        (action.equals(Intent.ACTION_USER_PRESENT) ||
                        action.equals(Intent.ACTION_SCREEN_ON)) ||
                        intent.getBooleanExtra("EXTRA_LIKE_BUGME", false);
                boolean noSoundFlag = intent.getBooleanExtra("EXTRA_NO_SOUND", false);
                boolean enforceBugMe = intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
                boolean isFromChat = intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
                boolean incomingNote = intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false);
                // A plain alert during a ringing or active call is queued instead of shown.
                // Whatever the gate held before, the id is added to delayedAlarms and the gate
                // ends at -1. The only exception is an id of -1 with the gate already at -1.
                if (action.equals("com.misatix.android.get2clouds.ACTION_ALERT") &&
                        !likeBugMe && !enforceBugMe) {
                    if (isRinging || isCalling) {
                        if (alarmAlertNoteId == -1) {
                            alarmAlertNoteId = id;
                        }
                        if (alarmAlertNoteId != -1) {
                            if (delayedAlarms == null) {
                                delayedAlarms = new ArrayList<Long>();
                            }
                            delayedAlarms.add(Long.valueOf(id));
                            alarmAlertNoteId = -1;
                        }
                        // info is non-null here because the ACTION_ALERT path returned earlier for
                        // a missing note. The notice reuses 13372343, which fireDelayedAlarms
                        // later cancels.
                        if (!prefs.getBoolean("disableNotifications", false)) {
                            String buff = "alarm during ring/call: " +
                                    info.getText();
                            showNotification(
                                    info.getMsgGroup().substring(0, 32), buff, 13372343);
                        }
                    }
                    // Nothing starts during a call, and allowNextAlerts is not posted, so the gate
                    // stays at the value set above.
                    if (isRinging) {
                        return;
                    }
                    if (isCalling) {
                        return;
                    }
                }

                // Reopens the gate after 2 s for silent alerts and 5 s otherwise. Earlier posts
                // are not removed, so a pending one can reopen the gate early.
                myHandler.postDelayed(allowNextAlerts, (noSoundFlag)? 2000: 5000);
                // Starts something only when the gate is free, no call is active and an activity
                // intent was built. The gate then takes this id, which keeps a second alert out
                // until allowNextAlerts runs.
                if (alarmAlertNoteId == -1 && !isCalling && !isRinging &&
                        notificationIntent != null) {
                    alarmAlertNoteId = id;
                    if (alarmAlertNoteId != -1) {
                        notificationIntent.
                                putExtra("EXTRA_ID", alarmAlertNoteId);
                        notificationIntent.
                                putExtra("EXTRA_ALARM_TYPE",
                                intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
                    }

                    if (likeBugMe) {
                        notificationIntent.
                                putExtra("EXTRA_LIKE_BUGME", true);
                        // -2 marks a bug-me style start, so the startAlert test below fails and
                        // the database scan decides instead.
                        alarmAlertNoteId = -2;
                    }
                    if (enforceBugMe) {
                        notificationIntent.
                                putExtra("EXTRA_ENFORCE_BUGME", true);
                    }
                    if (isFromChat) {
                        notificationIntent.
                                putExtra("EXTRA_IS_FROM_CHAT", true);
                    }
                    if (incomingNote) {
                        notificationIntent.
                                putExtra("EXTRA_INCOMING_NOTE", true);
                    }
                    // A real note id (gate >= 0) starts the activity at once; -1 or -2 falls
                    // through to the scan.
                    startAlert = (alarmAlertNoteId >= 0);
                    if (!startAlert) {
                        boolean enableBugMe = prefs.getBoolean("enableBugMe", true);

                        now = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;

                        DataAdapter dataAdapter = new DataAdapter();
                        dataAdapter.open(true);
                        Cursor fetchCursor =
                                dataAdapter.fetchAllBotherMeNotes();
                        fetchCursor.moveToLast();


                        // Walks from the last row to the first. Any of three cases starts the
                        // activity: a due type-1 alarm, the last row while bug-me is enabled and
                        // that row's own mode is not 2, or an effective mode of 1. With
                        // enableBugMe true, any note left at mode 0 therefore qualifies.
                        while (!fetchCursor.isBeforeFirst()) {
                            info = DataAdapter.
                                    createBotherMeNoteInfoFromCursor(
                                            fetchCursor);
                            if (info != null) {
                                int bugMeMode = info.getBugMeMode();
                                // an unset bug-me mode follows the global setting
                                if (bugMeMode == 0 &&
                                        enableBugMe) {
                                    bugMeMode = 1;
                                }
                                if ((info.getAlarmType() == 1 &&
                                        info.getAlarmTime() <= now) ||
                                        (enableBugMe &&
                                        fetchCursor.isLast() &&
                                        info.getBugMeMode() != 2) ||
                                        (bugMeMode == 1)) {
                                    startAlert = true;
                                }
                            }
                            fetchCursor.moveToPrevious();
                        }
                        fetchCursor.close();
                        dataAdapter.close();
                    }

                    if (startAlert) {
                        // Started from the receiver's context, which is why NEW_TASK was added to
                        // the intent earlier.
                        context.startActivity(notificationIntent);
                    }
                }
            } else if (action.equals("com.misatix.android.get2clouds.ACTION_OVERLAY")) {
                // Without the draw-over-other-apps permission, adding a TYPE_APPLICATION_OVERLAY
                // window would fail, so the request is dropped.
                if (!Settings.canDrawOverlays(context)) {
                    return;
                }
                // EXTRA_REMOVE_OVERLAY maps to id -1, which only removes the current preview. A
                // missing EXTRA_ID gives the same result.
                showOverlay(intent.getBooleanExtra("EXTRA_REMOVE_OVERLAY", false) ? -1 : intent.getLongExtra("EXTRA_ID", -1), this);
            }
        }

        /**
         * Returning true consumes every touch on the overlay image, so touches neither reach the
         * app below nor trigger the view's click handling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

        @Override
        public void onClick(View v) {
        }
    }
}
