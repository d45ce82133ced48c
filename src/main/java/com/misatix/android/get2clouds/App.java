package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.misatix.android.get2clouds.job.JobPool;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The application: holds the process-wide context, state and helpers the screens and services
 * share.
 */
public class App extends Application {

    private static Context mContext;

    // Server accounts and keys: placeholders, the real values are not part of the source.
    public static final String ENCRYPT_NOTE_PW = "YOUR_ENCRYPT_NOTE_PW";
    public static final String CLOUD_TRANS_URL_ENCPW = "YOUR_CLOUD_TRANS_URL_ENCPW";
    public static final String XMPP_URLS_USERNAME = "YOUR_XMPP_URLS_USERNAME";
    public static final String XMPP_URLS_PASSWORD = "YOUR_XMPP_URLS_PASSWORD";
    public static final String GET2CLOUDS_LOGS_USERNAME = "YOUR_LOGS_USERNAME";
    public static final String GET2CLOUDS_LOGS_PASSWORD = "YOUR_LOGS_PASSWORD";
    public static final String mDefaultAccesskey1 = "YOUR_DEFAULT_ACCESSKEY_1";
    public static final String mDefaultAccesskey2 = "YOUR_DEFAULT_ACCESSKEY_2";
    /** Public box key of the coinage server; all zero until the real key is filled in. */
    public static final byte[] coinagePubkey = new byte[32];
    /** Public signing key of the coinage server; all zero until the real key is filled in. */
    public static final byte[] coinageSignkey = new byte[32];

    /** Each server has two accounts; a 401 makes the callers swap to the other one. */
    private static final String[][] FUNCTION45806_ACCOUNTS = {
            {"YOUR_F45806_USER_1", "YOUR_F45806_PASSWORD_1"},
            {"YOUR_F45806_USER_2", "YOUR_F45806_PASSWORD_2"}};
    private static final String[][] COINAGE_PHPS_ACCOUNTS = {
            {"YOUR_COINAGE_PHPS_USERNAME_1", "YOUR_COINAGE_PHPS_PASSWORD_1"},
            {"YOUR_COINAGE_PHPS_USERNAME_2", "YOUR_COINAGE_PHPS_PASSWORD_2"}};
    public static volatile String FUNCTION45806_USERNAME = FUNCTION45806_ACCOUNTS[0][0];
    public static volatile String FUNCTION45806_PASSWORD = FUNCTION45806_ACCOUNTS[0][1];
    public static volatile String COINAGE_PHPS_USERNAME = COINAGE_PHPS_ACCOUNTS[0][0];
    public static volatile String COINAGE_PHPS_PASSWORD = COINAGE_PHPS_ACCOUNTS[0][1];

    // Data mimetypes of the app's entries in the system contacts
    public static final String mMimeTypeMessenger = "vnd.android.cursor.item/vnd.com.misatix.android.get2clouds.message";
    public static final String mMimeTypeVoipCall = "vnd.android.cursor.item/vnd.com.misatix.android.get2clouds.voipcall";
    public static final String mMimeTypeVideoCall = "vnd.android.cursor.item/vnd.com.misatix.android.get2clouds.videocall";

    public static int mVersionCode = 0;
    public static long mTimeOfTheLastAppStart = 0;
    public static String mDownloadFolder;
    public static Uri mCameraTempUri = null;

    public static Wallet wallet;
    public static NearField nearField = null;
    public static OWAnalytics owAnalytics;
    public static JobPool mJobPool;

    /** NOS server time in seconds, and its difference to the local clock in seconds. */
    public static long mNosServerTime = 0;
    public static long mDiffNosServerTimeVsLocalTime = 0;

    /** US dollars per bitcoin and the time (ms) it was fetched. */
    public static double btcRate = 0;
    public static long btcRateTime = 0;

    // cash coin being shown / confirmed over NearField
    public static byte[] confirmCoin = null;
    public static byte[] showerPubkey = null;
    public static boolean showerIsOnline = false;

    // video and voice calls
    public static boolean mVideoChatIsActive = false;
    public static String mCurrentRoomName = null;
    public static String mVideoChatWith = "";
    public static boolean mWithVideo = false;

    // file transfers and cloud sync
    public static boolean mFileTransferIsRunning = false;
    public static boolean mOmegaFileTransferIsRunning = false;
    public static boolean mSyncIsRunning = false;
    public static int mRunningTransfers = 0;
    public static int mFiletransferErrCode = 0;
    public static int mFiletransferStatusCode = 0;
    public static String mCurrentFiletransferDownloadID = "";
    public static long mRemainingEffort = 0;
    public static long mTotalEffort = 0;
    public static byte[] mCloudTransUrlSalt = null;
    public static byte[] mCloudTransUrlKey = null;

    // system contacts import
    public static boolean SystemContactsInsertedInXMPPContactsDB = false;
    public static int mSystemContactThreadCount = 0;
    public static int mInsertSystemContactsThreadCount = 0;
    public static long mLastExternSystemContactChange = 0;
    public static long mLastSystemContactFindStart = 0;

    // marketplace: last answer of service50(all).json and when it came (seconds)
    public static byte[] mLastService50Response = null;
    public static long mLastService50ResponseTime = 0;

    // chat list and sharing into the app
    public static int mPickerLastChat = -1;
    public static String textForNewMessage = null;
    public static ArrayList<Uri> urisForNewMessage = null;

    public static boolean mPhonenumberVerificationIsRunning = false;
    public static boolean mNotificationServiceNewStartedInForeground = false;

    /** True while at least one activity of the app is started. */
    public static volatile boolean isForeground = false;
    private static int mStartedActivities = 0;
    private static int mChatViewActivities = 0;
    private static WeakReference<Activity> mCurrentActivity = null;
    private static String mCurrentActivityName = "";

    private static XMPPTransfer.XMPPContactsDatabaseHelper mContactsDatabaseHelper = null;
    private static final SecureRandom mRnd = new SecureRandom();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mTimeOfTheLastAppStart = System.currentTimeMillis();

        try {
            mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        FileTransferActivity.putSharedPreferencesLong("numberOfAppStarts", FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts") + 1);

        // values the screens stored for the next start
        long rate = FileTransferActivity.getSharedPreferencesLong("btcRate");
        if (rate > 0) {
            btcRate = rate / 100.0;
            btcRateTime = FileTransferActivity.getSharedPreferencesLong("btcRateTime");
        }
        // and the current rate, fetched as the wallet screens do
        new Thread(OmegaActivity::fetchBtcRate).start();
        String cameraTempUri = PreferenceManager.getDefaultSharedPreferences(this).getString("mCameraTempUri", null);
        if (cameraTempUri != null)
            mCameraTempUri = Uri.parse(cameraTempUri);

        File downloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloads == null)
            downloads = new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.exists())
            downloads.mkdirs();
        mDownloadFolder = downloads.getAbsolutePath();

        owAnalytics = new OWAnalytics();
        mJobPool = new JobPool();
        mJobPool.load();
        wallet = new Wallet();
        // with contacts access from an earlier start, the phone book is followed as after the permission prompt
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && XMPPGlobals.mXMPPContactsObserver == null) {
            XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
            XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity.getClass().getSimpleName().equals("ChatViewActivity"))
                    mChatViewActivities++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
                isForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (mStartedActivities > 0)
                    mStartedActivities--;
                isForeground = mStartedActivities > 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity.getClass().getSimpleName().equals("ChatViewActivity") && mChatViewActivities > 0)
                    mChatViewActivities--;
                if (mCurrentActivity != null && mCurrentActivity.get() == activity) {
                    mCurrentActivity = null;
                    mCurrentActivityName = "";
                }
            }
        });
    }

    public static Context getContext() {
        return mContext;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    /** True while the device's lock screen is shown. */
    public static boolean isLocked() {
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /** True while a ChatViewActivity exists (created and not yet destroyed). */
    public static boolean getChatViewActivityStarted() {
        return mChatViewActivities > 0;
    }

    /** Screens call this when they come to the front. */
    public static void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        mCurrentActivityName = activity.getClass().getSimpleName();
    }

    /** The class name of the screen last set as current, e.g. "ChatPickerActivity", or "". */
    public static String getCurrentActivity() {
        return mCurrentActivityName;
    }

    /**
     * Shows changed notes or wallet data in the current screen; callable from any thread. The
     * wallet screens refresh themselves, the chat screens reload in onNewIntent.
     */
    public static void updateCurrentActivity() {
        final Activity activity = mCurrentActivity != null ? mCurrentActivity.get() : null;
        if (activity == null || activity.isFinishing())
            return;
        if (activity instanceof CashActivity)
            ((CashActivity) activity).update();
        else if (activity instanceof PayPalActivity)
            ((PayPalActivity) activity).update();
        else if (activity instanceof OmegaActivity)
            ((OmegaActivity) activity).update(false);
        else if (isForeground && (mCurrentActivityName.startsWith("ChatView") || mCurrentActivityName.startsWith("ChatPicker"))) {
            final Intent intent = new Intent(activity.getIntent());
            intent.setClass(activity, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            });
        }
    }

    /** Runs the task on the thread pool, so one screen's save does not wait for another's. */
    public static void startAsyncTask(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static synchronized XMPPTransfer.XMPPContactsDatabaseHelper getContactsDatabaseHelper() {
        if (mContactsDatabaseHelper == null)
            mContactsDatabaseHelper = new XMPPTransfer.XMPPContactsDatabaseHelper(getContext());
        return mContactsDatabaseHelper;
    }

    public static int getRnd() {
        return mRnd.nextInt();
    }

    /**
     * Called after a 401 with the user:password that failed. Switches to the other account unless
     * another thread has already done so.
     */
    public static synchronized void swapFunction45806ServerAccounts(String failedUserPassword) {
        if (!failedUserPassword.equals(FUNCTION45806_USERNAME + ":" + FUNCTION45806_PASSWORD))
            return;
        int other = FUNCTION45806_USERNAME.equals(FUNCTION45806_ACCOUNTS[0][0]) ? 1 : 0;
        FUNCTION45806_USERNAME = FUNCTION45806_ACCOUNTS[other][0];
        FUNCTION45806_PASSWORD = FUNCTION45806_ACCOUNTS[other][1];
    }

    /** As swapFunction45806ServerAccounts, for the coinage server. */
    public static synchronized void swapCoinageServerAccounts(String failedUserPassword) {
        if (!failedUserPassword.equals(COINAGE_PHPS_USERNAME + ":" + COINAGE_PHPS_PASSWORD))
            return;
        int other = COINAGE_PHPS_USERNAME.equals(COINAGE_PHPS_ACCOUNTS[0][0]) ? 1 : 0;
        COINAGE_PHPS_USERNAME = COINAGE_PHPS_ACCOUNTS[other][0];
        COINAGE_PHPS_PASSWORD = COINAGE_PHPS_ACCOUNTS[other][1];
    }

    /** Whether this install is marked as a loyal tester (preference "loyalTester", off unless set). */
    public static boolean isLoyalTester() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("loyalTester", false);
    }

    /**
     * Makes a typed '.' or ',' the decimal separator of the default locale, so the amount parses
     * with NumberFormat.getInstance(Locale.getDefault()).
     */
    public static void fixSeparator(Editable s) {
        char sep = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        char wrong = (sep == ',') ? '.' : ',';
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == wrong)
                s.replace(i, i + 1, String.valueOf(sep));
        }
    }

    /** Colours a shown dialog's buttons and title divider for the current day/night mode. */
    public static void fixDlgStyle(Dialog dlg) {
        int nightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        fixDlgStyle(dlg, nightMode == Configuration.UI_MODE_NIGHT_YES, true);
    }

    public static void fixDlgStyle(Dialog dlg, boolean darkMode, boolean colorDivider) {
        if (dlg == null)
            return;
        int color = getContext().getResources().getColor(darkMode ? R.color.colorSecondary : R.color.colorPrimary, null);
        int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int w : which) {
            Button button = null;
            if (dlg instanceof AlertDialog)
                button = ((AlertDialog) dlg).getButton(w);
            else if (dlg instanceof androidx.appcompat.app.AlertDialog)
                button = ((androidx.appcompat.app.AlertDialog) dlg).getButton(w);
            if (button != null)
                button.setTextColor(color);
        }
        if (colorDivider) {
            int dividerId = getContext().getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dividerId != 0 ? dlg.findViewById(dividerId) : null;
            if (divider != null)
                divider.setBackgroundColor(color);
        }
    }

    /** Decodes an image file, sampled down by powers of 2 while both sides stay >= requiredSize. */
    public static Bitmap decodeFile(String path, int requiredSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, requiredSize);
        return BitmapFactory.decodeFile(path, options);
    }

    /** As decodeFile(String, int), for a content or file Uri. */
    public static Bitmap decodeFile(Uri uri, int requiredSize) {
        ContentResolver resolver = getContext().getContentResolver();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds, requiredSize);
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int sampleSize(BitmapFactory.Options bounds, int requiredSize) {
        int scale = 1;
        while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize)
            scale *= 2;
        return scale;
    }

    /** The drawable shown for a file with the given extension. */
    public static int imageFromFileExt(String ext) {
        String e = (ext == null) ? "" : ext.toLowerCase(Locale.ROOT);
        switch (e) {
            case "pdf":
                return R.drawable.file_pdf;
            case "mp4":
            case "m4v":
            case "mov":
            case "3gp":
            case "avi":
            case "mkv":
            case "webm":
                return R.drawable.file_mov;
            default:
                return R.drawable.file_multi;
        }
    }

    /**
     * The text of a note as one line of a list or notification: the event title, the comment of a
     * file transfer, the description of a payment, else the note text without its images.
     */
    public static String textFromNote(DataAdapter.BotherMeNoteInfo note) {
        if (note == null)
            return "";
        String text = note.getText();
        if (note.hasEvent()) {
            ICalendarEvent event = ICalendarEvent.initFromText(text);
            String title = getContext().getString(R.string.appointment);
            return (event.name != null && event.name.length() > 0) ? title + ": " + event.name : title;
        }
        if (note.isFileTransfer()) {
            int b1 = text.indexOf("<b>");
            int b2 = text.indexOf("</b>");
            String comment = (b1 != -1 && b2 > b1) ? text.substring(b1 + 3, b2) : "";
            return comment.length() > 0 ? comment : getContext().getString(R.string.fileTransfer);
        }
        if (note.isPayment()) {
            int d = text.indexOf(";d=");
            if (d < 0)
                return getContext().getString(R.string.paymentNoteReceived);
            text = text.substring(d + 3);
        }
        return text.replaceAll("<img[^>]*>", "").trim();
    }

    /** Result of an https request: the status code, and the body on success. */
    public static class HttpsResponse {
        public int statusCode;
        public byte[] retData;

        public HttpsResponse() {
        }
    }

    /**
     * XMPP account and connection state. The account values live in XMPPTransfer's encrypted,
     * memory-cached preference store; the mPref* fields are that cache.
     */
    public static class XMPPGlobals {
        private static final int MAX_JIDS = 5;

        private static final Object mNosltdLock = new Object();
        private static final Object mSendPhonenumbersLock = new Object();
        private static final Object mSharedPrefsKeyLock = new Object();
        private static final Object mWriteToLogFileLock = new Object();
        public static final Object mXmppConnectLock = new Object();
        public static final Object mXMPPMessagesToSendLock = new Object();
        public static final Object mRosterStatusLock = new Object();
        public static final Object mSendMsgThreadLock = new Object();
        public static final Object mSyncAndConnectThreadLock = new Object();
        public static final Object mPaymentsDBlock = new Object();
        public static final Object mServicesDBlock = new Object();

        public static volatile XMPPTCPConnection mXmppConnection = null;
        public static XMPPTCPConnectionConfiguration mXmppConnectionConfig = null;
        public static Roster mRoster = null;
        public static StanzaListener mStanzaListener = null;
        public static XMPPContactsObserver mXMPPContactsObserver = null;

        public static volatile boolean mSyncContactsIsRunning = false;
        public static boolean mSyncContactsAfterStartIsDone = false;
        public static boolean mContactsSelfChanged = false;
        public static long mContactsSelfChangedTime = 0;
        public static String mNotFoundPhonenumber = "";

        // memory cache of XMPPTransfer.get/putSharedPreferencesString_Cached (null = not cached)
        public static String mPrefMyXmppJid1, mPrefMyXmppJid2, mPrefMyXmppJid3, mPrefMyXmppJid4, mPrefMyXmppJid5;
        public static String mPrefXmppPhoneNr, mPrefXmppPhoneNrAdd, mPrefXmppPhoneNrOld, mPrefXmppPhoneNrPW, mPrefXmppPhoneNrForWallet;
        public static String mPrefMyXmppPW, mPrefMyXmppUserid, mPrefMyXmppName, mPrefMyXmppNameAdd, mPrefMyName, mPrefMyEmail;
        public static String mPrefSMSVerPhoneNr, mPrefSMSVerPhoneNrAdd, mPrefAutoInvited, mPrefXmppPhoneEnterDlgShown, mPrefNumSaveButtonClick;
        public static String mPrefProfileImage, mPrefProfileImageAdd, mPrefLastUsedXMPPNr, mPrefpnsSentTimestamp;
        public static String mPrefMyDeviceID, mPrefMyDeviceIDSentToServer, mPrefCheckForUpdateTimestamp, mPrefMyOldDeviceID;

        // numbers handed between the phone number dialogs and the settings screen
        private static String mSimNumber = "";
        private static String mSim2Number = "";
        private static String mEnteredPrefix = "";
        private static String mDefaultPhonenumber = "";
        private static String mDefaultPhonenumber2 = "";
        private static String mPhonenumberForSettingsSummary = "";

        private static Set<String> mPhonenumbersSent = null;

        public static Object getNosltdLock() {
            return mNosltdLock;
        }

        public static Object getSendPhonenumbersLock() {
            return mSendPhonenumbersLock;
        }

        public static Object getSharedPrefsKeyLock() {
            return mSharedPrefsKeyLock;
        }

        public static Object getWriteToLogFileLock() {
            return mWriteToLogFileLock;
        }

        public static boolean xmppIsConnected() {
            XMPPTCPConnection connection = mXmppConnection;
            return connection != null && connection.isConnected() && connection.isAuthenticated();
        }

        /** Loads the account settings (JID, password, user id, numbers) into the memory cache. */
        public static void getXmppSettings() {
            getMyXmppJid();
            getMyXmppPW();
            getMyXmppUserid();
            getMyXmppPhoneNr();
            getMyXmppPhoneNrAdd();
        }

        public static String getMyXmppPhoneNr() {
            return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
        }

        public static String getMyXmppPhoneNrAdd() {
            return XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrAdd");
        }

        public static String getMyXmppJid() {
            return XMPPTransfer.getSharedPreferencesString_Cached("MyXmppJid1");
        }

        public static void setMyXmppJid(String jid) {
            XMPPTransfer.putSharedPreferencesString_Cached("MyXmppJid1", jid);
        }

        /** The own JIDs known so far, this device's first; stops at the first empty slot. */
        public static String[] getMyXmppJids() {
            List<String> jids = new ArrayList<>();
            for (int i = 1; i <= MAX_JIDS; i++) {
                String jid = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppJid" + i);
                if (jid.length() == 0)
                    break;
                jids.add(jid);
            }
            return jids.toArray(new String[0]);
        }

        public static void setMyXmppJids(String[] jids) {
            for (int i = 0; i < MAX_JIDS; i++)
                XMPPTransfer.putSharedPreferencesString_Cached("MyXmppJid" + (i + 1), (i < jids.length && jids[i] != null) ? jids[i] : "");
        }

        public static String getMyXmppPW() {
            return XMPPTransfer.getSharedPreferencesString_Cached("myXmppPW");
        }

        public static void setMyXmppPW(String pw) {
            XMPPTransfer.putSharedPreferencesString_Cached("myXmppPW", pw);
        }

        public static String getMyXmppUserid() {
            return XMPPTransfer.getSharedPreferencesString_Cached("myXmppUserid");
        }

        /**
         * Clearing the user id keeps the previous one as the old user id, which the next
         * registration sends; a new user id drops it.
         */
        public static void setMyXmppUserid(String userid) {
            String current = getMyXmppUserid();
            if (userid.length() == 0) {
                if (current.length() > 0)
                    XMPPTransfer.putSharedPreferencesString_Cached("myXmppUseridOld", current);
            } else {
                XMPPTransfer.removeSharedPreference_Cached("myXmppUseridOld");
            }
            XMPPTransfer.putSharedPreferencesString_Cached("myXmppUserid", userid);
        }

        public static String getMyXmppUseridOld() {
            return XMPPTransfer.getSharedPreferencesString_Cached("myXmppUseridOld");
        }

        /** The access key for the app's servers, as XMPPPhonenumber stores it ("MyAccesskey"). */
        public static String getMyAccesskey() {
            return XMPPTransfer.getSharedPreferencesString_Cached("MyAccesskey");
        }

        /** A stored number ("0049...") in display form ("+49..."). */
        public static String getPhoneNrToShow(String phonenumber) {
            if (phonenumber == null)
                return "";
            if (phonenumber.startsWith("00"))
                return "+" + phonenumber.substring(2);
            return phonenumber;
        }

        /** The numbers already sent to the server, loaded once from the record written after a sync. */
        public static synchronized Set<String> getPhonenumbersSent() {
            if (mPhonenumbersSent == null) {
                SharedPreferences settings = getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
                Set<String> stored = settings.getStringSet("XMPPPhonenumbersSent", null);
                mPhonenumbersSent = (stored != null) ? new HashSet<>(stored) : new HashSet<String>();
            }
            return mPhonenumbersSent;
        }

        /** The calling thread's stack, one frame a line, for error reports. */
        public static String getStackTrace() {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement element : Thread.currentThread().getStackTrace())
                sb.append(element.toString()).append('\n');
            return sb.toString();
        }

        public static String getSimNumber() {
            return mSimNumber;
        }

        public static void setSimNumber(String number) {
            mSimNumber = (number == null) ? "" : number;
        }

        public static void setSim2Number(String number) {
            mSim2Number = (number == null) ? "" : number;
        }

        public static String getEnteredPrefix() {
            return mEnteredPrefix;
        }

        public static void setEnteredPrefix(String prefix) {
            mEnteredPrefix = (prefix == null) ? "" : prefix;
        }

        public static String getDefaultPhonenumber() {
            return mDefaultPhonenumber;
        }

        public static void setDefaultPhonenumber(String number) {
            mDefaultPhonenumber = number;
        }

        public static String getDefaultPhonenumber2() {
            return mDefaultPhonenumber2;
        }

        public static void setDefaultPhonenumber2(String number) {
            mDefaultPhonenumber2 = number;
        }

        public static String getPhonenumberForSettingsSummary() {
            return mPhonenumberForSettingsSummary;
        }

        public static void setPhonenumberForSettingsSummary(String number) {
            mPhonenumberForSettingsSummary = number;
        }
    }
}
