package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import android.util.Base64;
import java.security.SecureRandom;
import java.util.Arrays;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.provider.Settings;
import android.text.format.DateFormat;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import java.util.Locale;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.provider.BaseColumns;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts.Entity;
import android.util.Log;
import android.annotation.TargetApi;
import android.content.Context;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Scanner;
import java.net.URLEncoder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.misatix.android.get2clouds.job.TransferJob;
import com.misatix.android.get2clouds.webrtc.CallActivity;
import com.misatix.android.get2clouds.webrtc.CallFragment;
import com.sun.jna.Memory;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Collection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.AbstractPresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jivesoftware.smack.SmackException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.PrintStream;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.SmackXmlParser;
import org.jivesoftware.smack.xml.xpp3.Xpp3XmlPullParserFactory;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.spec.KeySpec;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XMPPTransfer
{
	private final String         mGetXmppIdsUrl    = "https://server.example/xmpp/get_xmpp_ids_gcs_v2.php";
	private String               mSendToMsg        = "";
	private String               mSendToJid;
	private String               mMyPhonenumber;

	private String               mNoteIdent        = "";
	private String[]             mSendToUserIDs;
	private DataAdapter.BotherMeNoteInfo
	                             mNoteToSend;

	private String               mSendToGroupID    = null;

	private boolean              mSendNote         = false;
	public boolean               mNoteSent         = false;
	public boolean               mSendNoteFailed   = false;

	private int                  mIncomingMessagePWWrongCount;

	private String               mPhonenumberToBeSynced;
	private boolean              mSendToMySelfOnly = false;
	private boolean              mSendXMPPMsg      = false;
	private boolean              mSyncContactsAndGetJids = false;
	private boolean              mSyncContactsCalled     = false;
	private boolean              mSyncContactCalled      = false;
	private boolean              mShowPleaseWait   = false;
	private boolean              mPleaseWaitIsShown = false;
	private boolean              mSyncAndConnectThreadIsStarting = false;
	private boolean              mSyncAndConnectThreadIsRunning  = false;
	private boolean              mCreateXmppConnection = false;
	private boolean              mSilent               = false;   // mSilent: no Toast on connect/login failure
	private boolean              mEncryptNotes         = false ;
	/**
	 * mNewNumber is checked on both the reuse path and the fresh-connect path.
	 */
	private boolean              mNewNumber            = false;
	private boolean              mShowSyncReadyToast   = false;
	private String               mNewCallRoomName      = "";

	/**
	 * Static, so one timestamp is shared by every instance.
	 */
	public  static long          mLastSendTime_OnlineMessages = 0;
	private static long          mLastSendTime_OnlinePresence = 0;
	/**
	 * When our numbers last reached the NOS server (seconds, server time); 0 until then. A seller
	 * pings the server again once this is 10 minutes old.
	 */
	public  static long          mLastSellerPing = 0;

	private static List<String>  mNewProfileImages                = null;

	/**
	 * Holds the most recently shown dialog so the wifi button can dismiss it; each call overwrites
	 * it.
	 */
	private static AlertDialog   mobDatAlert;

	/**
	 * Evaluated when the class is loaded, so App.getContext() must already return a context before
	 * XMPPTransfer is first touched. "+" in the app name becomes "plus".
	 * Used as the account name and as the prefix of SYNC2, with "+" spelled out; an app name "A+"
	 * becomes "Aplus", so SYNC2 for "+4912" reads "Aplus +4912".
	 */
	private static final String  mAppname = App.getContext().getResources().getString(R.string.app_name).replace("+", "plus");

// XMPP sync contacts
	private static String[] mSendUseridToNosAndGetJidsResult;
	private static boolean  mSendUseridToNosAndGetJidsisRunning = false;

// XMPP Reconnect Thread
	private static boolean      mXMPPReconnectThreadIsRunning = false;
	static boolean              mSendMessagesToSendThreadIsRunning = false; //Thread is running
	static boolean              mSendAllMessagesToSend = false;

// XMPP Encrypt/Decrypt Notes
	/**
	 * The derived key and salt are cached across instances and rebuilt only when the password
	 * changes.
	 */
	private static byte[]        mEncryptNoteKey     = null;
	private static byte[]        mEncryptNoteSalt    = null;
	private static String        mEncryptNotePW      = null;
	/**
	 * Cache of the last derived key and the salt and password it came from. All three are replaced
	 * together, so the key always matches the stored pair.
	 */
	private static byte[]        mDecryptNoteKey     = null;
	private static byte[]        mDecryptNoteSalt    = null;
	private static String        mDecryptNotePW      = null;
	// the three above are read and set together, by one thread at a time
	private static final Object  mDecryptNoteLock    = new Object();


	/**
	 * Columns marked not null must be given on every insert, or the insert fails.
	 */
	private static String XMPP_CONTACTS_DB_CREATE = "create table contacts (rowid integer primary key autoincrement, "
	      + "userid text,"
	      + "phonenumber text,"
	      + "myphonenumber text,"
	      + "orgPhonenumber text,"
	      + "normPhonenumber text,"
	      + "name text, "
	      + "jid text, "
	      + "os text, "
	      + "country text, "
	      + "profileImage text, "
	      + "block short not null, "
	      + "photoURI text, "
	      + "photoThumbnailURI text, "
	      + "email text, "
	      + "accessPW text, "
	      + "encryptPW text, "
	      + "isGroup short not null, "
	      + "rawContactID integer not null, "
	      + "lastSeen integer not null, "
	      + "ratingCount integer not null, "
	      + "ratingSum integer not null, "
	      + "privateEncPW text, "
	      + "privateEncPWState integer default 0, "
	      + "editFlags integer default 0, "
	      + "nrVerified integer default 0, "
	      + "registrationDate integer default 0"
	      + ");";

	private static String SHAREDCLOUD_CONTACTS_CREATE = "create table sharedcloud_contacts (userid text,state integer not null);";
	private static String XMPP_CHATGROUP_USERS_CREATE = "create table chatgroup_users (groupid text, " +
              "userid text," +
              "lasttime integer not null, " +
              "state integer" +
			  ");";

	/**
	 * Columns marked not null must be given on every insert, or the insert fails.
	 * The column set here must equal what XMPPMessagesToSendDatabaseHelper.onUpgrade yields for
	 * existing databases.
	 */
	private static String XMPP_NOTES_DB_CREATE = "create table unreceived_notes " +
              "(jid text not null, " +
              "phonenumber text not null, " +
	          "msgIdent text not null, " +
              "msgBody text not null, " +
              "noteIdent text not null, " +
              "lastSendTime integer not null, " +
	          "sendRetries integer not null, " +
	          "maxSendRetries integer not null, " +
	          "mediaSent short not null, " +
              "lastSendTimePushNotification integer not null" +
			  ");";
	/**
	 * id and time must both be given on every insert. Rows pair a received message id with its time.
	 */
	private static String XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE = "create table received_msgs_ids (id text not null,time integer not null);";
	private static String XMPP_USER_PWS_DB_CREATE = "create table user_pws (userid text,pw text);";

	/**
	 * Columns marked not null must be given on every insert, or the insert fails.
	 */
	private static String XMPP_NOTES_STATS_DB_CREATE = 	"create table notes_stats (" +
															"time integer not null," +
															"count integer not null," +
															"type integer not null" +
													");";

	/**
	 * Static and final: one map per process, shared by all instances. Entries are kept across
	 * transfers unless removed elsewhere.
	 * mRawContactIdsForPhonenumbers: cache keyed by the phone number string as passed in, not
	 * normalized. Only lookups that found a row add entries.
	 */
	static final Map<String, Integer> mRawContactIdsForPhonenumbers = new HashMap<>();
	/**
	 * Shared by all instances; maps a phone number to the raw contact id in this app's account. An
	 * entry is only added when absent and is never overwritten.
	 */
	static final Map<String, Integer> mBotherMeRawContactIdsForPhonenumbers = new HashMap<>();

// Shared preferences encryption
	private static byte[]        mSharedPrefsXmppEncKey = null;
	private static byte[]        mSharedPrefsXmppSalt   = null;
	/**
	 * Also read at class load, from App.ENCRYPT_NOTE_PW.
	 */
	private static final String  mSharedPrefsXmppEncPW  = App.ENCRYPT_NOTE_PW;

// Logging
	static boolean               enableCloudTransferLogging     = false;
	static boolean               enableWriteToLogFile           = false;		// write all log text to public log files
	static boolean               enableWriteFCMToLogFile        = false;		// write FCM related to public log files
	static boolean               enableWriteMsgStatToLogFile    = false;		// write message sending status changes to public log files
	static boolean               enableWriteNetworkErrToLogFile = false;	// write network errors to public log files
	/**
	 * Write XMPP messages to public log files. Only guards some of the log lines: several
	 * writeXmppMsgToLogFile calls write whatever this flag says. When set, every sent share body
	 * and each outgoing body is logged with newlines replaced by '_'.
	 */
	static boolean               enableWriteXmppMsgsToLogFile   = false;
	static String                mLogfilename                   = null;

// Media buffer
	/**
	 * Media buffer of a pending upload, resent on the next call. This holds the last media buffer
	 * whose upload failed, with its note and media id.
	 */
	private static String        mCurrentMediaBufferNoteIdent = "";
	private static String        mCurrentMediaBufferMediaID   = "";
	private static ByteBuffer    mCurrentMediaBuffer          = null;
	private static int           mCurrentLocalPathIx          = 0;
	private static String[]      mMediaBufferMediaIDs         = null;

// Notes statistics
	/**
	 * The first four counters hold the last results written by calcNoteStats.
	 */
	private static long          mSentNotesLastWeek     = 0L;
	private static long          mSentNotesTotal        = 0L;
	private static long          mReceivedNotesLastWeek = 0L;
	private static long          mReceivedNotesTotal    = 0L;
	private static long          mRegisteredContacts    = 0L;

	/**
	 * Not final, so the list itself can be replaced, not only its contents.
	 * Shared by all instances. A number listed here suppresses the number-conflict toast in
	 * addXMPPContactToDBCore.
	 */
	static List<String>          mUnregisteredNumbers = new ArrayList<>();
	/**
	 * Final set, shared across threads; mMediaDownloadLock is the object available to guard it.
	 * Note ids whose images are downloading. Access is synchronized on the set itself.
	 */
	static final HashSet<Long>   mImgDownloadNotes    = new HashSet<>();
	static final Object          mMediaDownloadLock   = new Object();

	public  static HashMap<String, Integer> mRosterStatusForJids  = null;  // 0 = notset/reset, 1 = available, 2 = unavailable
	public  static HashMap<String, Long>    mXMPPMessagesReceived = null;

	private final String           mNoteMediaUrl = "https://server.example/xmpp/note_media.php";


	/**
	 * Every instance reads the stored phone number and starts with all work flags off. The static
	 * entry points set the flags they need before calling SyncAndConnectThread.
	 * An instance holds the flags for one sync or send request; the worker threads started by it
	 * read them when they run.
	 */
	public XMPPTransfer( boolean silent)
	{
		mMyPhonenumber = XMPPPhonenumber.ReadPhonenumber();

		mSendNote        = false;
		mSendXMPPMsg     = false;
		mSyncContactsAndGetJids = false;
		mCreateXmppConnection  = false;
		mSilent                = silent;
		mEncryptNotes          = false;

		mPhonenumberToBeSynced = "";
	}


	/**
	 * Connects without a contacts sync, and performs no consent or permission check.
	 */
	public static void StartXmpp( boolean newNumber, boolean silent)
	{
		writeToLogFile( "XMPPTransfer StartXmpp\n");
		writeMsgStatToLogFile( "XMPPTransfer StartXmpp\n");

		XMPPTransfer transfer = new XMPPTransfer( silent);

		transfer.mCreateXmppConnection = true;
		transfer.mNewNumber = newNumber;
		transfer.SyncAndConnectThread();
	}

	public static void SyncContactsAndStartXmpp( boolean force, boolean newNumber, boolean silent)
	{
		writeToLogFile( "XMPPTransfer SyncContactsAndStartXmpp\n");
		writeMsgStatToLogFile( "XMPPTransfer SyncContactsAndStartXmpp\n");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( App.getContext());
		boolean userAllowedSendingContacts = sharedPreferences.getBoolean( "userAllowedSendingContacts", false);
		// Without the user's consent this returns without syncing and without connecting.
		// StartXmpp has no such check.
		if (userAllowedSendingContacts == false)
		{
			return;
		}

		// Runtime contact permission exists only from API 23. Below that, the check is skipped.
		if (Build.VERSION.SDK_INT >= 23) {
			if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				return ;
			}
		}

		// A non-forced call is dropped while a contacts sync is running. A forced call starts
		// another one regardless.
		if( !force  &&  App.XMPPGlobals.mSyncContactsIsRunning)
		{
			return ;
		}

		XMPPTransfer transfer = new XMPPTransfer( silent);

		transfer.mSyncContactsAndGetJids = true;
		transfer.mCreateXmppConnection   = true;
		transfer.mNewNumber              = newNumber;

		// Only a forced run clears the sent-numbers list; a normal run keeps it.
		if( force)
		{
			transfer.ClearPhonenumbersSentList();
		}
		transfer.SyncAndConnectThread();
	}


	public static void SyncContacts( boolean force, boolean silent)
	{
		writeToLogFile( "XMPPTransfer SyncContacts\n");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( App.getContext());
		boolean userAllowedSendingContacts = sharedPreferences.getBoolean( "userAllowedSendingContacts", false);
		if (userAllowedSendingContacts == false)
		{
			// The picker's syncAnimMode is reset and it is refreshed only when the current
			// activity name starts with "ContactPicker" and the picker is active.
			if( App.getCurrentActivity().startsWith("ContactPicker"))
			{
				ContactPickerActivity.syncAnimMode = 0;
				if( ContactPickerActivity.contactPickerIsActive  &&  userAllowedSendingContacts == false)
				{
					ContactPickerActivity.updateFromExtern();
				}
			}
			return;
		}

		if( !force  &&  App.XMPPGlobals.mSyncContactsIsRunning)
		{
			return ;
		}

		XMPPTransfer transfer = new XMPPTransfer( silent);

		transfer.mSyncContactsAndGetJids = true;
		transfer.mSyncContactsCalled     = true;
		// No wait indicator is requested for silent calls.
		transfer.mShowPleaseWait         = silent ? false : true;

		if( force)
		{
			// The ready toast is requested only for forced, non-silent syncs.
			if( !silent)              transfer.mShowSyncReadyToast  = true;
			transfer.ClearPhonenumbersSentList();
		}
		transfer.SyncAndConnectThread();
	}

	public static void SyncContact( boolean force, boolean silent,  boolean wait, String phonenumberToBeSynced)
	{
		writeToLogFile( "XMPPTransfer SyncContacts\n");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( App.getContext());
		boolean userAllowedSendingContacts = sharedPreferences.getBoolean( "userAllowedSendingContacts", false);
		if (userAllowedSendingContacts == false)
		{
			if( App.getCurrentActivity().startsWith("ContactPicker"))
			{
				ContactPickerActivity.syncAnimMode = 0;
				if( ContactPickerActivity.contactPickerIsActive  &&  userAllowedSendingContacts == false)
				{
					ContactPickerActivity.updateFromExtern();
				}
			}
			return;
		}

		if( !force  &&  App.XMPPGlobals.mSyncContactsIsRunning)
		{
			return ;
		}

		XMPPTransfer transfer = new XMPPTransfer( silent);

		transfer.mShowPleaseWait         = silent ? false : true;

		transfer.mSyncContactsAndGetJids = true;
		transfer.mSyncContactCalled      = true;
		// Unlike SyncContacts, this sets a single number to sync. The "please wait" flag is set
		// the same way.
		transfer.mPhonenumberToBeSynced  = phonenumberToBeSynced;

		if( force)
		{
			if( !silent)  transfer.mShowSyncReadyToast  = true;
			transfer.ClearPhonenumbersSentList();
		}
		transfer.SyncAndConnectThread();

		// With wait set, this call blocks its thread until the sync thread has finished.
		if( wait)
		{
			// Waits in two stages, each polled every 300 ms with no timeout: first until
			// mSyncAndConnectThreadIsStarting is false, then until mSyncAndConnectThreadIsRunning
			// is false. Checking only the running flag could end the wait before it has been
			// raised.
			while (transfer.mSyncAndConnectThreadIsStarting)
			{
				try { Thread.sleep(300); } catch ( InterruptedException e) { }
			}
			while (transfer.mSyncAndConnectThreadIsRunning)
			{
				try { Thread.sleep(300); } catch ( InterruptedException e) { }
			}
		}
	}


	/**
	 * Runs sendUseridToNosAndGetJids on a worker thread but waits for it here, so the caller still
	 * blocks. The result is held in statics, so overlapping calls share
	 * mSendUseridToNosAndGetJidsResult.
	 */
	public static String[] SyncContactViaUserID( final String useridToBeSynced,  final boolean getWindowsContacts)
	{
		writeToLogFile( "XMPPTransfer SyncContactViaUserID\n");

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( App.getContext());
		boolean userAllowedSendingContacts = sharedPreferences.getBoolean( "userAllowedSendingContacts", false);
		if (userAllowedSendingContacts == false)
		{
			if( App.getCurrentActivity().startsWith("ContactPicker"))
			{
				ContactPickerActivity.syncAnimMode = 0;
				if( ContactPickerActivity.contactPickerIsActive  &&  userAllowedSendingContacts == false)
				{
					ContactPickerActivity.updateFromExtern();
				}
			}
			return null;
		}

		// The result is cleared and the flag raised before the worker starts, so the polling loop
		// below cannot return a stale result or end early because of a previous call.
		mSendUseridToNosAndGetJidsResult = null;
		mSendUseridToNosAndGetJidsisRunning = true;
		new Thread( new Runnable()
						{
							public void run()
							{
								mSendUseridToNosAndGetJidsResult = sendUseridToNosAndGetJids( useridToBeSynced, getWindowsContacts);
								mSendUseridToNosAndGetJidsisRunning = false;
								return;
							}
						}
				, "SendUseridToNosAndGetJids"
				).start();

		// Blocks the calling thread, checking every 200 ms with no timeout, until the worker
		// clears the flag. Interrupts are swallowed, so the wait continues.
		while( mSendUseridToNosAndGetJidsisRunning)
		{
			try { Thread.sleep(200); } catch ( InterruptedException e) { }
		}

		// Null here can mean either that the user has not allowed sending contacts or that
		// sendUseridToNosAndGetJids returned null.
		return mSendUseridToNosAndGetJidsResult;
	}


	/**
	 * Runs registration on its own thread and returns immediately. showToast false sends quietly.
	 */
	public static void SendMyPhonenumberToNosAndGetJid(final boolean showToast)
	{
		writeToLogFile( "XMPPTransfer SendMyPhonenumberToNosAndGetJid()\n");

		new Thread( new Runnable()
						{
							public void run()
							{
								XMPPTransfer transfer = new XMPPTransfer( true);
								transfer.sendPhonenumbersToNosAndGetJids( true);

								// The toast is shown whatever sendPhonenumbersToNosAndGetJids
								// returns.
								if (showToast)
									XMPPAlertActivity.ShowToast( App.getContext().getResources().getString(R.string.registrationOK));
								return;
							}
						},"SendMyPhonenumberToNosAndGetJid"
			  ).start();
	}


	/**
	 * Fire-and-forget. It retries registration until a user id and jid exist, then starts the
	 * connection.
	 */
	public static void StartSyncMyNumberThread()
	{
		writeToLogFile( "XMPPTransfer StartSyncMyNumberThread()\n");

		new Thread( new Runnable()
			        {
				        @Override
				        public void run()
				        {
					        // Waits 30 s before the first attempt. Interrupts are ignored.
					        try{ Thread.sleep(30000); }catch( InterruptedException e) { }
					        XMPPTransfer transfer = new XMPPTransfer( true);

					        // Loops while a phone number is stored and either the user id or the
					        // jid is still missing. It ends only when both are non-empty or the
					        // stored number is cleared. There is no pause between passes after the
					        // first.
					        while (  getSharedPreferencesString_Cached("XmppPhoneNr") != null && getSharedPreferencesString_Cached("XmppPhoneNr").length() > 0 &&
						        ( App.XMPPGlobals.getMyXmppUserid() == null  || App.XMPPGlobals.getMyXmppUserid().length() == 0 ||
							        App.XMPPGlobals.getMyXmppJid() == null || App.XMPPGlobals.getMyXmppJid().length() == 0)
					        )
					        {
						        // Skips the attempt while a contacts sync is running, and checks
						        // again on the next pass.
						        if (!App.XMPPGlobals.mSyncContactsIsRunning)
						        {
							        if (transfer.sendPhonenumbersToNosAndGetJids(true))
							        {
								        // A connection is started only after a successful
								        // registration, and is neither silent nor marked as a new
								        // number.
								        XMPPTransfer.StartXmpp(false, false);
							        }
						        }
					        }
				        }
			        }
				, "StartSyncMyNumberThread"
				 ).start();
	}


// Returns the in-memory cached value of a shared preference key, or null if the key is not cached
	private static String getSharedPrefValueFromMem( String key)
	{
		// Keys not listed here return null, the same value as a listed key whose cache entry is
		// empty.
		if( key.equals( "MyXmppJid1"))              return App.XMPPGlobals.mPrefMyXmppJid1;
		if( key.equals( "MyXmppJid2"))              return App.XMPPGlobals.mPrefMyXmppJid2;
		if( key.equals( "MyXmppJid3"))              return App.XMPPGlobals.mPrefMyXmppJid3;
		if( key.equals( "MyXmppJid4"))              return App.XMPPGlobals.mPrefMyXmppJid4;
		if( key.equals( "MyXmppJid5"))              return App.XMPPGlobals.mPrefMyXmppJid5;
		if( key.equals( "XmppPhoneNr"))             return App.XMPPGlobals.mPrefXmppPhoneNr;
		if( key.equals( "XmppPhoneNrAdd"))          return App.XMPPGlobals.mPrefXmppPhoneNrAdd;
		if( key.equals( "myXmppPW"))                return App.XMPPGlobals.mPrefMyXmppPW;
		if( key.equals( "myXmppUserid"))            return App.XMPPGlobals.mPrefMyXmppUserid;
		if( key.equals( "MyXmppName"))              return App.XMPPGlobals.mPrefMyXmppName;
		if( key.equals( "MyXmppNameAdd"))           return App.XMPPGlobals.mPrefMyXmppNameAdd;
		if( key.equals( "MyName"))                  return App.XMPPGlobals.mPrefMyName;
		if( key.equals( "MyEmail"))                 return App.XMPPGlobals.mPrefMyEmail;
		if( key.equals( "XmppPhoneNrOld"))          return App.XMPPGlobals.mPrefXmppPhoneNrOld;
		if( key.equals( "SMSVerPhoneNr"))           return App.XMPPGlobals.mPrefSMSVerPhoneNr;
		if( key.equals( "SMSVerPhoneNrAdd"))        return App.XMPPGlobals.mPrefSMSVerPhoneNrAdd;
		if( key.equals( "XmppPhoneNrPW"))           return App.XMPPGlobals.mPrefXmppPhoneNrPW;
		if( key.equals( "AutoInvited"))             return App.XMPPGlobals.mPrefAutoInvited;
		if( key.equals( "XmppPhoneEnterDlgShown"))  return App.XMPPGlobals.mPrefXmppPhoneEnterDlgShown;
		if( key.equals( "NumSaveButtonClick"))      return App.XMPPGlobals.mPrefNumSaveButtonClick;
		if( key.equals( "ProfileImage"))            return App.XMPPGlobals.mPrefProfileImage;
		if( key.equals( "ProfileImageAdd"))         return App.XMPPGlobals.mPrefProfileImageAdd;
		if( key.equals( "LastUsedXMPPNr"))          return App.XMPPGlobals.mPrefLastUsedXMPPNr;
		if( key.equals( "pnsSentTimestamp"))        return App.XMPPGlobals.mPrefpnsSentTimestamp;
		if( key.equals( "MyDeviceID"))              return App.XMPPGlobals.mPrefMyDeviceID;
		if( key.equals( "MyDeviceIDSentToServer"))  return App.XMPPGlobals.mPrefMyDeviceIDSentToServer;
		if( key.equals( "CheckForUpdateTimestamp")) return App.XMPPGlobals.mPrefCheckForUpdateTimestamp;
		if( key.equals( "MyOldDeviceId"))           return App.XMPPGlobals.mPrefMyOldDeviceID;
		if( key.equals( "XmppPhoneNrForWallet"))    return App.XMPPGlobals.mPrefXmppPhoneNrForWallet;
		return null;
	}


// Stores a shared preference value in the in-memory cache; unknown keys are ignored
	private static void putSharedPrefValueToMem( String key, String value)
	{
		// Must handle exactly the same key strings as getSharedPrefValueFromMem. A key added to
		// only one of them is either never cached or never read back. Keys are case-sensitive, so
		// "MyOldDeviceId" is stored in mPrefMyOldDeviceID.
		if(      key.equals( "MyXmppJid1"))              App.XMPPGlobals.mPrefMyXmppJid1 = value;
		else if( key.equals( "MyXmppJid2"))              App.XMPPGlobals.mPrefMyXmppJid2 = value;
		else if( key.equals( "MyXmppJid3"))              App.XMPPGlobals.mPrefMyXmppJid3 = value;
		else if( key.equals( "MyXmppJid4"))              App.XMPPGlobals.mPrefMyXmppJid4 = value;
		else if( key.equals( "MyXmppJid5"))              App.XMPPGlobals.mPrefMyXmppJid5 = value;
		else if( key.equals( "XmppPhoneNr"))             App.XMPPGlobals.mPrefXmppPhoneNr = value;
		else if( key.equals( "XmppPhoneNrAdd"))          App.XMPPGlobals.mPrefXmppPhoneNrAdd = value;
		else if( key.equals( "myXmppPW"))                App.XMPPGlobals.mPrefMyXmppPW = value;
		else if( key.equals( "myXmppUserid"))            App.XMPPGlobals.mPrefMyXmppUserid = value;
		else if( key.equals( "MyXmppName"))              App.XMPPGlobals.mPrefMyXmppName = value;
		else if( key.equals( "MyXmppNameAdd"))           App.XMPPGlobals.mPrefMyXmppNameAdd = value;
		else if( key.equals( "MyName"))                  App.XMPPGlobals.mPrefMyName = value;
		else if( key.equals( "MyEmail"))                 App.XMPPGlobals.mPrefMyEmail = value;
		else if( key.equals( "XmppPhoneNrOld"))          App.XMPPGlobals.mPrefXmppPhoneNrOld = value;
		else if( key.equals( "SMSVerPhoneNr"))           App.XMPPGlobals.mPrefSMSVerPhoneNr = value;
		else if( key.equals( "SMSVerPhoneNrAdd"))        App.XMPPGlobals.mPrefSMSVerPhoneNrAdd = value;
		else if( key.equals( "XmppPhoneNrPW"))           App.XMPPGlobals.mPrefXmppPhoneNrPW = value;
		else if( key.equals( "AutoInvited"))             App.XMPPGlobals.mPrefAutoInvited = value;
		else if( key.equals( "XmppPhoneEnterDlgShown"))  App.XMPPGlobals.mPrefXmppPhoneEnterDlgShown = value;
		else if( key.equals( "NumSaveButtonClick"))      App.XMPPGlobals.mPrefNumSaveButtonClick = value;
		else if( key.equals( "ProfileImage"))            App.XMPPGlobals.mPrefProfileImage = value;
		else if( key.equals( "ProfileImageAdd"))         App.XMPPGlobals.mPrefProfileImageAdd = value;
		else if( key.equals( "LastUsedXMPPNr"))          App.XMPPGlobals.mPrefLastUsedXMPPNr = value;
		else if( key.equals( "pnsSentTimestamp"))        App.XMPPGlobals.mPrefpnsSentTimestamp = value;
		else if( key.equals( "MyDeviceID"))              App.XMPPGlobals.mPrefMyDeviceID = value;
		else if( key.equals( "MyDeviceIDSentToServer"))  App.XMPPGlobals.mPrefMyDeviceIDSentToServer = value;
		else if( key.equals( "CheckForUpdateTimestamp")) App.XMPPGlobals.mPrefCheckForUpdateTimestamp = value;
		else if( key.equals( "MyOldDeviceId"))           App.XMPPGlobals.mPrefMyOldDeviceID = value;
		else if( key.equals( "XmppPhoneNrForWallet"))    App.XMPPGlobals.mPrefXmppPhoneNrForWallet = value;
	}


	public static void removeSharedPreference_Cached( String key)
	{
		// The file write from apply() is asynchronous, while the cache is cleared at once.
		// Afterwards the cached lookup returns null for this key.
		App.getContext().getSharedPreferences( "shared_preferences_nosappsxmpp_enc", 0).edit().remove( key).apply();
		putSharedPrefValueToMem( key, null);
	}


	/**
	 * True while getXmppConnection is connecting or logging in. connectionClosedOnError skips its
	 * own reconnect while this is set, so two paths do not connect the same connection at once.
	 * Each return after it is set true clears it again.
	 */
	private static boolean        mCreateXmppConnectionIsRunning = false;


	/**
	 * Holds the target user id, message type, room name, audio/video choice and price of one call
	 * message.
	 */
	private static class VideoChatMessage
	{
		String mSendToUserID;
		int mMsgType;
		String mRoomName;
		boolean mIsAudioCall;
		double mPrice;

		public VideoChatMessage(String sendToUserID, int msgType, String roomName, boolean isAudioCall, double price)
		{
			mSendToUserID = sendToUserID;
			mMsgType = msgType;
			mRoomName = roomName;
			mIsAudioCall = isAudioCall;
			mPrice = price;
		}
	}
	/**
	 * Null until a call message has been stored.
	 * Holds a video chat message to be resent once after a fresh login, only if its room still
	 * equals App.mCurrentRoomName. It is cleared after that resend.
	 */
	private static VideoChatMessage mLastVideoChatMessage = null;


	/**
	 * Checks the memory cache first. A missing key or a value that fails to decrypt yields "", and
	 * that "" is cached too, so the store is not read again for this key.
	 */
	public static String getSharedPreferencesString_Cached(String key)
	{
		String cached = getSharedPrefValueFromMem(key);
		if (cached != null)
		{
			return cached;
		}
		String encoded = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", 0).getString(key, "");
		String value = "";
		if (encoded.equals("") == false)
		{
			byte[] data = Base64.decode(encoded, 0);
			byte[] decoded = null;
			// Key and salt are shared statics, so the lock stops one thread from replacing them
			// while another is decrypting.
			synchronized(App.XMPPGlobals.getSharedPrefsKeyLock())
			{
				try {
					// the first 16 bytes of the stored value are the salt
					byte[] salt = Arrays.copyOfRange(data, 0, 16);
					// The key is derived again only when this value's salt differs from the cached
					// one. Values written with the same salt reuse the cached key.
					if ((mSharedPrefsXmppEncKey == null) || (mSharedPrefsXmppSalt == null) || (Arrays.equals(salt, mSharedPrefsXmppSalt) == false))
					{
						mSharedPrefsXmppSalt = Arrays.copyOfRange(data, 0, 16);
						mSharedPrefsXmppEncKey = generateKey(mSharedPrefsXmppEncPW, mSharedPrefsXmppSalt);
					}
					decoded = decodeBuffer(mSharedPrefsXmppEncKey, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (decoded != null)
			{
				value = new String(decoded);
			}
		}
		putSharedPrefValueToMem(key, value);
		return value;
	}

	/**
	 * The memory cache is updated before encryption, so later reads return the value even if
	 * encryption fails and "" is stored.
	 */
	public static void putSharedPreferencesString_Cached(String key, String value)
	{
		putSharedPrefValueToMem(key, value);
		byte[] encrypted;
		synchronized(App.XMPPGlobals.getSharedPrefsKeyLock())
		{
			try {
				// A random 16-byte salt is made only when no key exists yet. After that, every
				// write reuses the current salt and key, which may be the ones loaded by the last
				// read.
				if ((mSharedPrefsXmppEncKey == null) || (mSharedPrefsXmppSalt == null))
				{
					mSharedPrefsXmppSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
					mSharedPrefsXmppEncKey = generateKey(mSharedPrefsXmppEncPW, mSharedPrefsXmppSalt);
				}
				encrypted = encodeBuffer(mSharedPrefsXmppEncKey, mSharedPrefsXmppSalt, value.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				encrypted = null;
			}
		}
		// On encryption failure the key is stored as "", which the getter reads back as an empty
		// value.
		String encoded = (encrypted != null) ? Base64.encodeToString(encrypted, 0) : "";
		App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", 0).edit().putString(key, encoded).apply();
	}

	public static void putSharedPreferencesBoolean_Cached(String key, boolean value)
	{
		putSharedPreferencesString_Cached(key, String.valueOf(value));
	}

	/**
	 * A missing value reads as false, and so does any text other than "true" in any letter case.
	 */
	public static boolean getSharedPreferencesBoolean_Cached(String key)
	{
		String value = getSharedPreferencesString_Cached(key);
		if (value.equals("") == true)
		{
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	public static void putSharedPreferencesLong_Cached(String key, long value)
	{
		putSharedPreferencesString_Cached(key, String.valueOf(value));
	}

	/**
	 * A missing or unparsable value reads as 0.
	 */
	public static long getSharedPreferencesLong_Cached(String key)
	{
		String value = getSharedPreferencesString_Cached(key);
		if (value.equals("") == false)
		{
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				new StringBuilder().append("getSharedPreferencesLong_Cached: ").append(e);
			}
		}
		return 0L;
	}

	public static void CloseConnection()
	{
		writeToLogFile("XMPPTransfer CloseConnection\n");

		if (enableWriteXmppMsgsToLogFile == true)
		{
			writeXmppMsgToLogFile("CloseXmppConnection: myphone=" + XMPPPhonenumber.ReadPhonenumber() + ", myjid=" + App.XMPPGlobals.getMyXmppJid());
		}

		// The listener, connection, config and roster are cleared under the connect lock before
		// the presence is sent, so other threads already see no connection during shutdown.
		synchronized(App.XMPPGlobals.mXmppConnectLock)
		{
			AbstractXMPPConnection conn = App.XMPPGlobals.mXmppConnection;
			
			if (conn != null)
			{
				StanzaListener listener = App.XMPPGlobals.mStanzaListener;
				if (listener != null)
				{
					conn.removeSyncStanzaListener(listener);
					App.XMPPGlobals.mStanzaListener = null;
				}
				App.XMPPGlobals.mXmppConnection = null;
				App.XMPPGlobals.mXmppConnectionConfig = null;
				App.XMPPGlobals.mRoster = null;
				
				// Presence and disconnect are attempted only on a live connection. Failures are
				// logged and not rethrown.
				if (conn.isConnected() == true)
				{
					writeToLogFile("XMPPTransfer CloseConnection -> Set status to offline (Presence.Mode.away)\n");
					PresenceBuilder presence = StanzaBuilder.buildPresence();
					presence.setStatus("Unavailable " + XMPPPhonenumber.ReadPhonenumber());
					presence.setPriority(24);
					presence.setMode(Presence.Mode.away);
					presence.ofType(Presence.Type.unavailable);
					
					try {
						conn.sendStanza(presence.build());
						conn.disconnect();
					} catch (Exception e) {
						writeToLogFile("XMPPTransfer: " + e + "\n");
					}
				}
			}
		}
	}

	// Returns the stored XMPP name matching the given number, falling back to "MyName"
	public static String getMyName(boolean bCheckOnly2DigitCountrycode, String countrycodeNr, String userid)
	{
		// When full numbers are checked and no country code is given, the value stored for the
		// userid is used instead, if there is a userid.
		if ((bCheckOnly2DigitCountrycode == false) && ((countrycodeNr == null) || (countrycodeNr.length() == 0)))
		{
			if ((userid != null) && (userid.length() > 0))
			{
				countrycodeNr = getStringFromContactDBbyUserid(userid, 21);
			}
		}
		String myName;
		if ((bCheckOnly2DigitCountrycode == true) ||
				((countrycodeNr != null) && (countrycodeNr.equals(getSharedPreferencesString_Cached("XmppPhoneNrAdd")))==true))
		{
			myName = getSharedPreferencesString_Cached("MyXmppNameAdd");
		} else {
			myName = getSharedPreferencesString_Cached("MyXmppName");
		}
		
		if ((myName == null) || (myName.equals("") == true))
		{
			myName = getSharedPreferencesString_Cached("MyName");
		}
		
		return myName;
	}
	
	public static void sendOnlineMsgToAllContacts(XMPPTransfer xmppTransfer)
	{
		// Seconds on the server clock: local seconds plus the stored offset.
		long currTime = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
		
		if (mLastSendTime_OnlineMessages + 600 > currTime) // send only once each 10 minutes
			return;
		// The time is recorded before any send, so a run whose sends all fail still blocks further
		// runs. For example, with last=1000 every call before 1600 returns early.
		mLastSendTime_OnlineMessages = currTime;
		
		writeMsgStatToLogFile("sendOnlineMsgToAllContacts\n");

		String myXmppJid = App.XMPPGlobals.getMyXmppJid();
		List<XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
		
		for (int i = 0; i < contacts.size(); i++)
		{
			XMPPContact c = contacts.get(i);
			
			if ((c.isGroup == 0) && (c.jids != null) && (c.jids.length > 0) &&
					(c.regPhonenumber.equals("55566727777877678") == false) &&
					(c.regPhonenumber.equals("55515021502") == false))
			{
				int nr = 0;
				String jid;
				// Entries are taken in order, and the scan stops at the first null or empty one.
				// Any later entries are ignored.
				while ((nr < c.jids.length) && (c.jids[nr] != null) && (c.jids[nr].isEmpty() == false))
				{
					jid = c.jids[nr];
					// Only the text before the first "#" is used, e.g. "abc#x" becomes "abc". If
					// that text is empty, the whole entry is kept.
					String data[] = jid.split("#");
					if ((data != null) && (data.length > 0) && (data[0] != null) && (data[0].isEmpty() == false))
					{
						jid = data[0];
					}

					if (jid.equals(myXmppJid) == false)
					{
						if (getRosterStatusForJid(jid) == 2) // unavailable
						{
							writeXmppMsgToLogFile("sendOnlineMsgToAllContacts: jid " + jid + " is unvailable");
						} else {
							if (jid.endsWith("@xmpp-server.example") == false)
							{
								jid += "@xmpp-server.example";
							}
							try
							{
								writeMsgStatToLogFile("sendOnlineMsgToAllContactssend to: " + jid + "\n");
								MessageBuilder msgBuilder = StanzaBuilder.buildMessage().to(JidCreate.from(jid)).ofType(Message.Type.normal);
								String body = "online";
								String userid = App.XMPPGlobals.getMyXmppUserid();
								// The body is "online" followed by tagged fields with no enclosing
								// element, e.g.
								// "online<userid>u</userid><time>123</time><recnr>n</recnr>".
								body += "<userid>" + userid + "</userid>";
								long nosTime = (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime);
								body += "<time>" + nosTime + "</time>";
								String recphone = c.regPhonenumber;
								body += "<recnr>" + recphone + "</recnr>";
								// Phone, os, name and vcode are added only when the contact holds
								// the local number it knows us by.
								if ((c.myPhonenumber != null) && (c.myPhonenumber.length() > 0))
								{
									String phone = c.myPhonenumber;
									body += "<phone>" + phone + "</phone>";
									body += "<os>android</os>";
									String name = getMyName(false, c.myPhonenumber, c.userid);
									if ((name != null) && (name.length() > 0))
									{
										name = removeForbiddenChars(name);
										body += "<name>" + name + "</name>";
									}

									int vcode = 0;
									String packageName = App.getContext().getPackageName();
									try
									{
										// vcode stays 0 if the package lookup fails.
										vcode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
									} catch (PackageManager.NameNotFoundException e)
									{
										e.printStackTrace();
									}
									body += "<vcode>" + vcode + "</vcode>";
								}
								msgBuilder.setBody(body);
								
								if (enableWriteXmppMsgsToLogFile == true)
								{
									String dbg = "send msg to " + jid + ", body=" + body;
									// Newlines are replaced so each message fills one log line.
									dbg = dbg.replace("\n", "_");
									writeXmppMsgToLogFile(dbg);
								}
								// With no connection the message is dropped. An exception for one
								// jid is logged, and the loop goes on to the next entry.
								AbstractXMPPConnection conn = xmppTransfer.getXmppConnection("sendOnlineMsgToAllContacts");
								if (conn != null)
								{
									conn.sendStanza(msgBuilder.build());
								}
							} catch (Exception e) {
								writeToLogFile("XMPPTransfer: " + e + "\n");
							}
						}
					}
					nr++;
				}
			}
		}
	}

	/**
	 * Builds the same body as sendOnlineMsgToAllContacts for a single contact. It has no 600 s
	 * throttle, no roster availability check and no skip of the two registration numbers.
	 */
	public static void sendOnlineMsgToContact(XMPPContact c)
	{
		writeMsgStatToLogFile("sendOnlineMsgToContact\n");

		String myXmppJid = App.XMPPGlobals.getMyXmppJid();
		XMPPTransfer xmppTransfer = new XMPPTransfer(false);
		
		if ((c.isGroup == 0) && (c.jids != null) && (c.jids.length > 0))
		{
			int nr = 0;
			String jid;
			while ((nr < c.jids.length) && (c.jids[nr] != null) && (c.jids[nr].isEmpty() == false))
			{
				jid = c.jids[nr];
				String data[] = jid.split("#");
				if ((data != null) && (data.length > 0) && (data[0] != null) && (data[0].isEmpty() == false))
				{
					jid = data[0];
				}

				if (jid.equals(myXmppJid) == false)
				{
					if (jid.endsWith("@xmpp-server.example") == false)
					{
						jid += "@xmpp-server.example";
					}
					// Sends only while the shared connection field is set. getXmppConnection is
					// still asked for the connection to use.
					if (App.XMPPGlobals.mXmppConnection != null)
					{
						try
						{
							writeMsgStatToLogFile("sendOnlineMsgToContactsend to: " + jid + "\n");
							MessageBuilder msgBuilder = StanzaBuilder.buildMessage().to(JidCreate.from(jid)).ofType(Message.Type.normal);
							String body = "online";
							String userid = App.XMPPGlobals.getMyXmppUserid();
							body += "<userid>" + userid + "</userid>";
							long nosTime = (System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime);
							body += "<time>" + nosTime + "</time>";
							String recphone = c.regPhonenumber;
							body += "<recnr>" + recphone + "</recnr>";
							if ((c.myPhonenumber != null) && (c.myPhonenumber.length() > 0))
							{
								String phone = c.myPhonenumber;
								body += "<phone>" + phone + "</phone>";
								body += "<os>android</os>";
								String name = getMyName(false, c.myPhonenumber, c.userid);
								if ((name != null) && (name.length() > 0))
								{
									name = removeForbiddenChars(name);
									body += "<name>" + name + "</name>";
								}

								int vcode = 0;
								String packageName = App.getContext().getPackageName();
								try
								{
									vcode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
								} catch (PackageManager.NameNotFoundException e)
								{
									e.printStackTrace();
								}
								body += "<vcode>" + vcode + "</vcode>";
							}
							msgBuilder.setBody(body);
							
							if (enableWriteXmppMsgsToLogFile == true)
							{
								String dbg = "send msg to " + jid + ", body=" + body;
								dbg = dbg.replace("\n", "_");
								writeXmppMsgToLogFile(dbg);
							}
							AbstractXMPPConnection conn = xmppTransfer.getXmppConnection("sendOnlineMsgToContact");
							if (conn != null)
							{
								conn.sendStanza(msgBuilder.build());
							}
						} catch (Exception e) {
							writeToLogFile("XMPPTransfer: " + e + "\n");
						}
					}
				}
				nr++;
			}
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
                if (jid.endsWith("@xmpp-server.example") == false)
                    jid += "@xmpp-server.example";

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
            cal.add(Calendar.DAY_OF_YEAR, 7);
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
                cal.add(Calendar.DAY_OF_YEAR, 7);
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
            cal.add(Calendar.DAY_OF_YEAR, 7);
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

                    // Adds the domain only when missing, e.g. "a" becomes "a@xmpp-server.example".
                    if (!jid.endsWith("@xmpp-server.example"))
                        jid = jid + "@xmpp-server.example";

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

                    if (!jid.endsWith("@xmpp-server.example"))
                        jid = jid + "@xmpp-server.example";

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

    /**
     * Returns false for an empty room name, a cancelled number choice or no connection; otherwise
     * returns true when at least one stanza went out.
     */
    public static boolean sendVideoChatMsgToContact(final String sendToUserID, int type, final String roomname, final boolean isAudioCall, boolean suppressNote, final double price) {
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

                if (!jid.endsWith("@xmpp-server.example"))
                    jid = jid + "@xmpp-server.example";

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
        mLastVideoChatMessage = new VideoChatMessage(sendToUserID, type, roomname, isAudioCall, price);     // store last video chat message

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
                    // A paid call (a service's price) tells the receiver its price.
                    if (price > 0)
                        postString += "&price=" + price;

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
                    cal.add(Calendar.DAY_OF_YEAR, 7);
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


	/**
	 * Expects "groupid:userid1:userid2...". Element 0 is the group, and a string without ':'
	 * touches no rows. Each user row is updated, or inserted when no row exists. The timestamp is
	 * local time shifted by the server offset in seconds, times 1000.
	 */
	public static void updateChatGroupUsers(String groupAndUserIDs, boolean writeStateToDb) {
		String[] splitGrpAndIds;
		int idStartIdx = 0;
		splitGrpAndIds = groupAndUserIDs.split(":");
		idStartIdx = 1;
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		long currTimeMs = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
		for (int i=idStartIdx; i < splitGrpAndIds.length; i++) {
			ContentValues values = new ContentValues();
			values.put("lasttime", currTimeMs);
			// Without writeStateToDb the state of existing rows is left as is, while new rows get
			// state 0.
			if (writeStateToDb) {
				values.put("state", 1);
			}
			int chgd = db.update("chatgroup_users", values, "groupid = ? AND userid = ?",
					new String[] {splitGrpAndIds[0], splitGrpAndIds[i]});
			if (chgd == 0) {
				values = new ContentValues();
				values.put("groupid", splitGrpAndIds[0]);
				values.put("userid", splitGrpAndIds[i]);
				values.put("lasttime", currTimeMs);
				values.put("state", writeStateToDb ? 1 : 0);
				db.insert("chatgroup_users", null, values);
			}
		}
	}

	public static GroupMember[] getChatGroupUsers(String groupID) {
		List<GroupMember> grpMembers = new ArrayList<GroupMember>();
		String sqlQuery = "";
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		sqlQuery = "SELECT userid,state,lasttime FROM chatgroup_users WHERE groupid=?";
		Cursor dbCursor = db.rawQuery(sqlQuery, new String[] {String.valueOf(groupID)});
		// No rows gives an empty array, not null.
		if (!dbCursor.moveToFirst()) {
			dbCursor.close();
		} else { // success
			do {
				String userid = dbCursor.getString(0);
				// skip entries without a user id of the expected length
				if (userid == null || userid.length() != 32) continue;
				GroupMember member = new GroupMember();
				member.userid = userid;
				member.state = dbCursor.getInt(1);
				member.lastTime = dbCursor.getLong(2);
				member.checked = false;
				grpMembers.add(member);
			} while (dbCursor.moveToNext());
			dbCursor.close();
		}
		return grpMembers.toArray(new GroupMember[grpMembers.size()]);
	}

	public static boolean deleteChatGroupUsers(String groupID) {
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		long chgd = db.delete("chatgroup_users", "groupid = ?",
				new String[] {groupID});
		return chgd > 0;
	}

	public static boolean deleteChatGroupUser(String groupID, String userID) {
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		long chgd = db.delete("chatgroup_users", "groupid = ? AND userid = ?",
				new String[] {groupID, userID});
		return chgd > 0;
	}

	public void SendGroupNote(DataAdapter.BotherMeNoteInfo noteToSend,
			String grpID, String uIDs[]) {
		if (enableWriteXmppMsgsToLogFile)
			writeXmppMsgToLogFile("SendGroupNote: SendNote to "+grpID+", text="+noteToSend.getText());
		// The own user id is dropped from the recipients and its group row deleted. If it was the
		// only recipient, the message group is set but nothing is sent.
		if (uIDs != null && uIDs.length != 0) {
			List<String> uIDsList = new ArrayList<String>();
			String uIDstr = grpID;
			for (String uID : uIDs) {
				if (uID.equals(App.XMPPGlobals.getMyXmppUserid())) {
					XMPPTransfer.deleteChatGroupUser(grpID, uID);
					continue;
				}
				uIDsList.add(uID);
				// uIDstr uses the same "groupid:uid..." format that updateChatGroupUsers parses.
				uIDstr += ":" + uID;
			}
			writeMsgStatToLogFile("SendGroupNote: grpID=" + grpID + ", recipientList=" + uIDstr);
			noteToSend.setMsgGroup(uIDstr);
			if (!uIDsList.isEmpty()) {
				XMPPTransfer.updateChatGroupUsers(uIDstr, true);
				mSendToGroupID = grpID;
				uIDs = uIDsList.toArray(new String[uIDsList.size()]);
				SendNote(noteToSend, uIDs);
			}
		} else {
			// With no member list the group id itself is the single recipient.
			noteToSend.setMsgGroup(grpID);
			mSendToGroupID = grpID;
			writeMsgStatToLogFile("SendGroupNote: grpID=" + grpID);
			SendNote(noteToSend, grpID);
		}
	}
	public void SendNote(DataAdapter.BotherMeNoteInfo noteToSend, String uID) {
		List<String> uIDs = new ArrayList<String>();
		uIDs.add(uID);
		writeMsgStatToLogFile("SendNote: uID=" + uID);
		SendNote(noteToSend, uIDs.toArray(new String[uIDs.size()]));
	}
	/**
	 * uIDs must hold at least one entry, since uIDs[0] is logged.
	 */
	public void SendNote(DataAdapter.BotherMeNoteInfo noteToSend, String uIDs[]) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		if (enableWriteXmppMsgsToLogFile)
			writeXmppMsgToLogFile("SendNote: SendNote text="+noteToSend.getText());
		String fromPhonenumber = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
		long currTimeMs = System.currentTimeMillis();
		long diffNosServerTimeVsLocalTime = App.mDiffNosServerTimeVsLocalTime;
		mNoteToSend = noteToSend;
		mSendNote = true;
		mCreateXmppConnection = true;
		mSendToUserIDs = uIDs;
		mEncryptNotes = sharedPref.getBoolean("encryptNotes", true);
		writeToLogFile("XMPPTransfer.SendNote: from#="+fromPhonenumber+", to#="+
				uIDs[0]+", grp="+noteToSend.getMsgGroup()+", from="+App.XMPPGlobals.getMyXmppUserid()+"\n");
		writeMsgStatToLogFile("XMPPTransfer.SendNote: from#="+fromPhonenumber+", to#="+
				uIDs[0]+", grp="+noteToSend.getMsgGroup()+", from="+App.XMPPGlobals.getMyXmppUserid()+"\n");
		// All request fields are set above before SendMsgThread is called. The statistics row is
		// added after it is called.
		SendMsgThread();
		AddNoteStatToDB(System.currentTimeMillis(), 0);
	}

	public void SendGroupXMPPMsg(String groupID, String userIDs[], String msgGrpText,
			String groupName, String grpIcon) {
		// The recipient list is built only when statistics logging is enabled.
		if (enableWriteMsgStatToLogFile) {
			String recipientList = "";
			for (String uID : userIDs) {
				recipientList += ":"+uID;
			}
			writeMsgStatToLogFile("SendGroupXMPPMsg: grpID="+groupID
					+", uIDs="+recipientList
					+", msg="+msgGrpText
					+", name="+groupName
					+", icon="+grpIcon);
		}
		// Free text goes through removeForbiddenChars so it cannot contain '<' or '>' and break
		// the tag structure.
		String xmppMsg = "<grpmsg>"+removeForbiddenChars(msgGrpText)+"</grpmsg>"+
				"<grpid>"+groupID+"</grpid>";
		if (groupName != null)
			xmppMsg += "<grpname>"+removeForbiddenChars(groupName)+"</grpname>";
		if (grpIcon != null)
			xmppMsg += "<grpicon>"+grpIcon+"</grpicon>";
		mSendNote = false;
		mSendXMPPMsg = true;
		mCreateXmppConnection = true;
		mSendToUserIDs = userIDs;
		mSendToMsg = xmppMsg;
		mSendToGroupID = groupID;
		mNoteIdent = null;
		SendMsgThread();
	}

	public void SendFiletransferXMPPMsg(String uID, String downloadID, String status) {
		String toJid = getStringFromContactDBbyUserid(uID, 6);
		String xmppMsg = "<filetrans><downloadid>"+downloadID+"</downloadid><status>"+status+"</status></filetrans>";
		SendAdminXMPPMsg(toJid, xmppMsg, "", false);
	}

	public void SendAdminXMPPMsg(String toJid, String msg, String ident, boolean toMySelfOnly) {
		writeMsgStatToLogFile("SendAdminXMPPMsg: to jid="+toJid+", msg="+msg);
		mSendNote = false;
		mSendXMPPMsg = true;
		mCreateXmppConnection = true;
		// Column 1 of the contact row for this jid gives the single recipient user id.
		String toID = getStringFromContactDBbyJid(toJid, 1);
		List<String> uIDs = new ArrayList<String>();
		uIDs.add(toID);
		mSendToUserIDs = uIDs.toArray(new String[uIDs.size()]);
		mSendToJid = toJid;
		mSendToMsg = msg;
		mNoteIdent = ident;
		mSendToMySelfOnly = toMySelfOnly;
		SendMsgThread();
	}

	public static boolean PhonenumberIncludesPrefix(String Phonenumber, String Prefix) {
		// Both arguments are normalized before comparing, so "+49" and "0049" count as the same
		// prefix.
		if (Phonenumber == null || Phonenumber.equals("")) return false;
		if (Prefix == null || Prefix.equals("")) return false;
		String normalizedPhonenumber = NormalizePhonenumber(Phonenumber);
		String normalizedPrefix = NormalizePhonenumber(Prefix);
		return normalizedPhonenumber.startsWith(normalizedPrefix);
	}

	public static String RemovePrefixFromPhonenumber(String Phonenumber, String Prefix) {
		if (Phonenumber == null || Phonenumber.equals("")) return Phonenumber;
		if (Prefix == null || Prefix.equals("")) return Phonenumber;
		String normalizedPhonenumber = NormalizePhonenumber(Phonenumber);
		String normalizedPrefix = NormalizePhonenumber(Prefix);
		if (normalizedPhonenumber.startsWith(normalizedPrefix)) {
			// The normalized prefix holds digits only, so replaceFirst treats it literally.
			// Because of the startsWith check, only the leading copy is removed. The result is
			// normalized here but is the caller's string otherwise.
			return normalizedPhonenumber.replaceFirst(normalizedPrefix, "");
		} else {
			return Phonenumber;
		}
	}

	/**
	 * Returns null for null, empty or fewer than 5 raw characters, and for numbers without a
	 * leading '0' that have fewer than 8 digits. Example: "0151 1234567" with prefix "+49" gives
	 * "00491511234567".
	 */
	public static String AddPrefixToPhonenumber(String Phonenumber, String Prefix) {
		if (Phonenumber == null || Phonenumber.equals("")) return null;
		if (Phonenumber.length() < 5) return null;
		String normalizedPhonenumber = NormalizePhonenumber(Phonenumber);
		// A leading "00" means an international number, so it is returned without adding a prefix.
		if (normalizedPhonenumber.startsWith("00"))
			return normalizedPhonenumber; // = with prefix
		if (normalizedPhonenumber.length() >= 7 && normalizedPhonenumber.startsWith("555"))
			return normalizedPhonenumber; // = 555-123-7890
		if (Prefix == null || Prefix.equals("")) return normalizedPhonenumber;
		String normalizedPrefix = NormalizePhonenumber(Prefix);
		if (normalizedPhonenumber.startsWith("0")) {
			return normalizedPrefix + normalizedPhonenumber.substring(1);
		} else {
			if (normalizedPhonenumber.length() >= 8)
				return normalizedPrefix + normalizedPhonenumber;
			else
				return null;
		}
	}

	/**
	 * Keeps digits and '+', turns a leading '+' into "00" and then drops any other '+'. Example:
	 * "+49 (151) 123-45" gives "004915112345". Null gives "", so callers get a string back.
	 */
	public static String NormalizePhonenumber(String Phonenumber) {
		if (Phonenumber == null) return "";
		String remNonDigitAndNonPlusChars;
		remNonDigitAndNonPlusChars = Phonenumber.replaceAll("[^\\d+]", "");
		if (remNonDigitAndNonPlusChars.startsWith("+")) {
			remNonDigitAndNonPlusChars = "00"+remNonDigitAndNonPlusChars.substring(1);
		}
		return remNonDigitAndNonPlusChars.replaceAll("[^\\d]", "");
	}

	/**
	 * Strips < > " \ and '.
	 */
	public static String removeForbiddenChars(String inputText) {
		return inputText.replaceAll("[<>\"\\\\']", "");
	}

	@SuppressLint("NewApi")
	public static boolean NormalizedPhonenumbersMatch(String normalizedPhonenumber1, String normalizedPhonenumber2) {
		boolean matchAllowed = false;
		if (normalizedPhonenumber1 == null || normalizedPhonenumber2 == null) {
			return false;
		}
		matchAllowed = NormalizedPhonenumbersMatch2(normalizedPhonenumber1, normalizedPhonenumber2);
		if ( matchAllowed ) {
			return true;
		}
		if ( (normalizedPhonenumber1.startsWith("0") && normalizedPhonenumber2.startsWith("0"))
				|| (normalizedPhonenumber1.startsWith("555") || normalizedPhonenumber2.startsWith("555"))) {
			return false;
		}
		if (normalizedPhonenumber1.length() < 7 || normalizedPhonenumber2.length() < 7) {
			return false;
		}
		// The prefix comes from the entered value, else from the own number in the Me profile.
		// Failing both, it comes from the locale: first the full locale string, then a language
		// prefix.
		String Prefix = App.XMPPGlobals.getEnteredPrefix();
		if (Prefix == null || Prefix.equals("")) {
			String phonenumberMe = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
			if (phonenumberMe != null && !phonenumberMe.equals("")) {
				Prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumberMe);
			}
		}
		if (Prefix == null || Prefix.equals("")) {
			Configuration sysConf = App.getContext().getResources().getConfiguration();
			Locale currLocale = sysConf.locale;
			String currCountry;
			for (int i=0; i<XMPPPhonenumber.countryLanguages.length; i++) {
				currCountry = currLocale.toString();
				if (currCountry.equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i])) {
					Prefix = XMPPPhonenumber.countryPredials[i];
					break;
				}
			}
			if (Prefix == null || Prefix.equals("")) {
				for (int i=0; i<XMPPPhonenumber.countryLanguages.length; i++) {
					currCountry = currLocale.getLanguage();
					if (currCountry.startsWith(XMPPPhonenumber.countryLanguages[i])) {
						Prefix = XMPPPhonenumber.countryPredials[i];
						break;
					}
				}
			}
		}
		if (Prefix != null && !Prefix.equals("")) {
			String normalizedPrefix = NormalizePhonenumber(Prefix);
			String phonenumber1 = normalizedPhonenumber1;
			String phonenumber2 = normalizedPhonenumber2;
			// Only numbers without a leading '0' get the prefix. Example: with prefix "+49",
			// "15112345678" becomes "004915112345678".
			if (!phonenumber1.startsWith("0")) {
				phonenumber1 = normalizedPrefix+phonenumber1;
			}
			if (!phonenumber2.startsWith("0")) {
				phonenumber2 = normalizedPrefix+phonenumber2;
			}
			// Retry only if prepending changed a number, because NormalizedPhonenumbersMatch2
			// already rejected the unchanged pair.
			if (!normalizedPhonenumber1.equals(phonenumber1) ||
					!normalizedPhonenumber2.equals(phonenumber2)) {
				matchAllowed = NormalizedPhonenumbersMatch2(phonenumber1,phonenumber2);
			}
		}
		// compare end: no leading zeros, no +
		if ( !matchAllowed && normalizedPhonenumber1.length() >= 8 && normalizedPhonenumber2.length() >= 8 &&
				(normalizedPhonenumber1.endsWith(normalizedPhonenumber2) ||
				 normalizedPhonenumber2.endsWith(normalizedPhonenumber1)) ) {
			matchAllowed = true;
		}
		return matchAllowed;
	}

	/**
	 * Compares two normalized numbers digit by digit from the end. Numbers that differ only in a
	 * trailing run still fail. If exactly one number starts with "555", they never match. If the
	 * shorter one has fewer than 5 digits, they never match either. When the shorter number is a
	 * complete suffix of the longer, the loop ends without a mismatch and false is returned.
	 * NormalizedPhonenumbersMatch covers that case with its own endsWith test.
	 */
	public static boolean NormalizedPhonenumbersMatch2(String normalizedPhonenumber1, String normalizedPhonenumber2) {
		if (normalizedPhonenumber1.equals(normalizedPhonenumber2)) {
			return true;
		}
		if ( (normalizedPhonenumber1.startsWith("555") && !normalizedPhonenumber2.startsWith("555"))
				|| (normalizedPhonenumber2.startsWith("555") && !normalizedPhonenumber1.startsWith("555")))
			return false;
		int len1 = normalizedPhonenumber1.length();
		int len2 = normalizedPhonenumber2.length();
		int charsToCompare = len1 < len2 ? len1 : len2;
		if (charsToCompare < 5) { // test 5 = 2 intnl + 3 dial
			return false;
		}
		// compare from the end of both numbers
		for (int i=1; i<=charsToCompare; i++) {
			int idx1 = len1 - i;
			int idx2 = len2 - i;
			char ch1 = normalizedPhonenumber1.charAt(idx1);
			char ch2 = normalizedPhonenumber2.charAt(idx2);
			if ( ch1 != ch2 ) {
				// A mismatch after at least 7 matching trailing digits can still match if the
				// shorter number has a '0' there and only zeros before it. Example: "012345678" vs
				// "00412345678" matches 8 digits from the end. It then meets '0' against '4' at
				// index 0 of the shorter number and returns true.
				if ( i > 7 ) {
					// a zero in the shorter number: accept only if nothing but zeros remain in front
					if ( ch1 == '0' && len1 < len2 ) {
						if (idx1 <= 0) {
							return true;
						}
						for ( int j=idx1; j>=0; j-- ) {
							if (normalizedPhonenumber1.charAt(j) != '0') {
								return false;
							}
							// When the shorter number is all zeros up to its start, both numbers
							// must begin with '0' to count as a match.
							if ( j == 0 && normalizedPhonenumber2.charAt(0) == '0' ) {
								return true;
							}
						}
					}
					if ( ch2 == '0' && len2 < len1 ) {
						if (idx2 <= 0) {
							return true;
						}
						for ( int j=idx2; j>=0; j-- ) {
							if (normalizedPhonenumber2.charAt(j) != '0') {
								return false;
							}
							if ( j == 0 && normalizedPhonenumber1.charAt(0) == '0' ) {
								return true;
							}
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	public static boolean PhonenumbersMatch(String Phonenumber1, String Phonenumber2) {
		if (Phonenumber1 == null || Phonenumber2 == null ||
				Phonenumber1.equals("") || Phonenumber2.equals("")) return false;
		String normalizedPhonenumber1 = NormalizePhonenumber(Phonenumber1);
		String normalizedPhonenumber2 = NormalizePhonenumber(Phonenumber2);
		return NormalizedPhonenumbersMatch(normalizedPhonenumber1, normalizedPhonenumber2);
	}

	/**
	 * Looks up by exact stored Phone.NUMBER, so the string must match the contact entry as
	 * written. Found ids are cached per string. A result of 0 means no contact.
	 */
	private static int getRawContactIdForPhonenumber(String phonenumber) {
		int rawContactId = 0;
		if (mRawContactIdsForPhonenumbers.containsKey(phonenumber)) {
			rawContactId = mRawContactIdsForPhonenumbers.get(phonenumber);
			if (rawContactId != 0)
				return rawContactId;
		}
		Uri phonesUri = Phone.CONTENT_URI;
		String[] queryColumns =	{ Phone.RAW_CONTACT_ID};
		String phnRawCntctQry = Phone.NUMBER+"=?";
		String[] contactPhonenumberA = { String.valueOf(phonenumber) };
		ContentResolver cResolver = App.getContext().getContentResolver();
		Cursor phnCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, contactPhonenumberA, null);
		if (phnCursor != null) {
			if (phnCursor.moveToNext()) {
				rawContactId = Integer.parseInt(phnCursor.getString(0));
				if (!mRawContactIdsForPhonenumbers.containsKey(phonenumber))
					mRawContactIdsForPhonenumbers.put(phonenumber, rawContactId);
			}
			phnCursor.close();
		}
		return rawContactId;
	}

	/**
	 * The result lists ids in the same order as the input, with 0 where nothing matched. Without
	 * READ_CONTACTS on API 23+ it is all zeros. Each contact phone row fills at most one
	 * still-empty entry, so the first matching row in localized number order wins.
	 */
	private static List<Integer> getRawContactIdsForPhonenumbers(List<String> phonenumbers) {
		List<Integer> rawContactIds = new ArrayList<Integer>(phonenumbers.size());
		while (rawContactIds.size() < phonenumbers.size())
			rawContactIds.add(0);
		if ( (Build.VERSION.SDK_INT >= 23 ) && App.getContext().checkSelfPermission(permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED )
			return rawContactIds;
		Uri phonesUri = CommonDataKinds.Phone.CONTENT_URI;
		String[] queryColumns =	{ CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.RAW_CONTACT_ID };
		String phnRawCntctQry = null;
		String orderBy = Phone.NUMBER+" COLLATE LOCALIZED ASC";
		ContentResolver cResolver = App.getContext().getContentResolver();
		Cursor notificationCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, null, orderBy);
		if (notificationCursor != null) {
			while (notificationCursor.moveToNext() ) {
				String tempPhoneNumber = notificationCursor.getString(0);
				for (int i=0; i<phonenumbers.size(); i++) {
					String phonenumber = phonenumbers.get(i);
					if (rawContactIds.get(i) == 0 && PhonenumbersMatch(phonenumber, tempPhoneNumber)) {
						int rawContactId = Integer.parseInt(notificationCursor.getString(1));
						rawContactIds.set(i, rawContactId);
						if (!mRawContactIdsForPhonenumbers.containsKey(phonenumber))
							mRawContactIdsForPhonenumbers.put(phonenumber, rawContactId);
						break;
					}
				}
			}
			notificationCursor.close();
		}
		return rawContactIds;
	}

	/**
	 * Tries three sources in turn: the Phone display name, the raw contact's primary display name,
	 * then the Data table for the raw contact. Returns "" without READ_CONTACTS or when no raw
	 * contact is found.
	 */
	@SuppressLint("NewApi")
	static String getDisplayNameFromSystemContacts(String phonenumber, int rawContactId)
	{
		String rtnStr = "";
		ContentResolver cResolver;
		if ( (phonenumber == null || phonenumber.length() == 0) && rawContactId == 0)
			return "";
		if ( (Build.VERSION.SDK_INT >= 23 ) && App.getContext().checkSelfPermission(permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED )
			return rtnStr;

		if (rawContactId == 0) {
			rawContactId = getRawContactIdForPhonenumber(phonenumber);
		}
		if (rawContactId != 0) {
			Uri phonesUri = CommonDataKinds.Phone.CONTENT_URI;
			String[] queryColumns =	{ Phone.DISPLAY_NAME, Phone.DISPLAY_NAME};
			String phnRawCntctQry = CommonDataKinds.Phone.RAW_CONTACT_ID+"=?";
			String[] contactPhonenumberA = { String.valueOf(rawContactId) };
			String orderBy = Phone.NUMBER+" COLLATE LOCALIZED ASC";
			cResolver = App.getContext().getContentResolver();
			Cursor notificationCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, contactPhonenumberA, orderBy);
			String displayname;
			if (notificationCursor != null) {
				if (notificationCursor.moveToNext()) {
					displayname = notificationCursor.getString(0);
					if (displayname == null || displayname.equals(""))
						displayname = notificationCursor.getString(1);
				} else
					displayname = "";
				notificationCursor.close();
			} else
				displayname = "";
			if (displayname == null || displayname.equals("")) {
				String[] rawQueryColumns = { RawContacts.DISPLAY_NAME_PRIMARY};
				Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
				orderBy = RawContacts.DISPLAY_NAME_PRIMARY;
				orderBy += " COLLATE LOCALIZED ASC";
				cResolver = App.getContext().getContentResolver();
				notificationCursor = cResolver.query(rawContactUri, rawQueryColumns, null, null, orderBy);
				if (notificationCursor != null) {
					if (notificationCursor.moveToNext()) {
						displayname = notificationCursor.getString(0);
					}
					notificationCursor.close();
				}
			}
			if (displayname == null || displayname.equals("")) {
				Uri dataUri = ContactsContract.Data.CONTENT_URI;
				String[] dataQueryColumns = { Phone.DISPLAY_NAME};
				String dataOrderBy = Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC";
				cResolver = App.getContext().getContentResolver();
				Cursor dataCursor = cResolver.query(dataUri, dataQueryColumns, phnRawCntctQry, contactPhonenumberA, dataOrderBy);
				if (dataCursor != null) {
					if (dataCursor.moveToNext()) {
						displayname = dataCursor.getString(0);
					}
					dataCursor.close();
				}
			}
			rtnStr = displayname;
		}
		return rtnStr;
	}

	/**
	 * Returns the number as stored in the contacts, the first in localized order, or "" when no
	 * raw contact is found.
	 */
	static String getOrgPhonenumberFromSystemContacts(String phonenumber, int rawContactId) {
		int phoneContactID = rawContactId;
		String rtnPhonenumber = "";
		if (phoneContactID == 0) {
			phoneContactID = getRawContactIdForPhonenumber(phonenumber);
		}
		if (phoneContactID != 0) {
			Uri phonesUri = Phone.CONTENT_URI;
			String[] queryColumns =	{ Phone.NUMBER};
			String phnRawCntctQry = Phone.RAW_CONTACT_ID+"=?";
			String[] contactPhonenumberA = { String.valueOf(phoneContactID) };
			String orderBy = Phone.NUMBER+" COLLATE LOCALIZED ASC";
			ContentResolver cResolver = App.getContext().getContentResolver();
			Cursor numberNotificationCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, contactPhonenumberA, orderBy);
			if (numberNotificationCursor != null) {
				if (numberNotificationCursor.moveToNext()) {
					rtnPhonenumber = numberNotificationCursor.getString(0);
				}
				numberNotificationCursor.close();
			}
		}
		return rtnPhonenumber;
	}

	/**
	 * An id of 0 always gives false.
	 */
	static boolean isBotherMeRawId(int rawContactId) {
		int phoneContactID = rawContactId;
		boolean rtnBool = false;
		if (phoneContactID != 0) {
			Uri phonesUri = Phone.CONTENT_URI;
			String[] queryColumns =	{ Phone.NUMBER, "account_type"};
			String phnRawCntctQry = Phone.RAW_CONTACT_ID+"=?";
			String[] contactPhonenumberA = { String.valueOf(phoneContactID) };
			String orderBy = null;
			ContentResolver cResolver = App.getContext().getContentResolver();
			Cursor phonesCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, contactPhonenumberA, orderBy);
			if (phonesCursor != null) {
				// the result reflects the account type of the last phone row
				while (phonesCursor.moveToNext()) {
					String phonenumber = phonesUri != null ? phonesCursor.getString(0) : "";
					String contactType = phonesCursor.getString(1);
					if (contactType != null && contactType.equals(
							App.getContext().getResources().getString(R.string.bothermeAccountType))) {
						rtnBool = true;
					} else {
						rtnBool = false;
					}
				}
				phonesCursor.close();
			}
		}
		return rtnBool;
	}

	/**
	 * True only if a phone row with exactly this number belongs to an account type other than the
	 * app's own. A null account type counts.
	 */
	static boolean existsSystemContactForPhonenumber(String normalizedPhonenumber) {
		boolean rtnBool = false;
		if (normalizedPhonenumber != null) {
			Uri phonesUri = Phone.CONTENT_URI;
			String[] queryColumns =	{ Phone.RAW_CONTACT_ID, "account_type"};
			String phnRawCntctQry = Phone.NUMBER+"=?";
			String[] contactPhonenumberA = { normalizedPhonenumber };
			String orderBy = Phone.NUMBER+" COLLATE LOCALIZED ASC";
			ContentResolver cResolver = App.getContext().getContentResolver();
			Cursor phonesCursor = cResolver.query(phonesUri, queryColumns, phnRawCntctQry, contactPhonenumberA, orderBy);
			if (phonesCursor != null) {
				while (phonesCursor.moveToNext()) {
					phonesCursor.getString(0);
					String accountType = phonesCursor.getString(1);
					if (accountType == null ||
							!accountType.equals(App.getContext().getResources().getString(R.string.bothermeAccountType))) {
						rtnBool = true;
						break;
					}
				}
				phonesCursor.close();
			}
		}
		return rtnBool;
	}


	@SuppressLint("InlinedApi")
	public static String getEmailFromSystemContacts(String phonenumber, int rawContactId)
	{
		String email = "";
		// An id of 0 means unknown; it is looked up by number only when a non-empty number is
		// given.
		if (rawContactId == 0 && phonenumber != null && phonenumber.length() > 0)
			rawContactId = getRawContactIdForPhonenumber(phonenumber);

		if (rawContactId != 0)
		{
			Uri uri = Email.CONTENT_URI;
			String[] projection = new String[] { Email.DATA1 };
			String selection = Data.RAW_CONTACT_ID + "=?";
			String[] selectionArgs = new String[] { String.valueOf(rawContactId) };
			Cursor cursor = App.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null)
			{
				// Only the first email row is used; the result is "" when there is no raw contact,
				// no row or no cursor.
				while (cursor.moveToNext())
				{
					email = cursor.getString(0);
					break;
				}
				cursor.close();
			}
		}
		return email;
	}

	@SuppressLint("Range")
	private int getBotherMeRawContactIdForPhonenumber(String phonenumber)
	{
		// Without READ_CONTACTS on API 23+, 0 is returned, the same as "not found".
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				return 0;
		}
		int rawContactId = 0;

		// a cached id of 0 is looked up again
		if (!mBotherMeRawContactIdsForPhonenumbers.containsKey(phonenumber) || (rawContactId = mBotherMeRawContactIdsForPhonenumbers.get(phonenumber)) == 0)
		{
			Account account = new Account(mAppname, App.getContext().getResources().getString(R.string.bothermeAccountType));
			Account[] accountsByType = AccountManager.get(App.getContext()).getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType));
			// With no account of this type there can be no raw contacts in it, so 0 is returned
			// without a query.
			if (accountsByType.length == 0)
				return 0;

			// The account name and type in the URI limit the query to this app's raw contacts.
			Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
			String[] projection = new String[] { RawContacts._ID, RawContacts.SYNC1, RawContacts.DELETED };
			String selection = RawContacts.SYNC2 + "=?";
			String[] selectionArgs = new String[] { mAppname + " " + phonenumber };
			Cursor cursor = App.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String rawContactPhonenumber = cursor.getString(1);
					// SYNC1 holds the contact's original number, so it must also match, and rows
					// whose DELETED flag is not "0" are skipped.
					if (rawContactPhonenumber != null && XMPPTransfer.PhonenumbersMatch(rawContactPhonenumber, phonenumber))
					{
						String deleted = cursor.getString(2);
						if (deleted != null && deleted.equals("0"))
						{
							// The id is narrowed from long to int.
							rawContactId = (int) cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
							if (!mBotherMeRawContactIdsForPhonenumbers.containsKey(phonenumber))
								mBotherMeRawContactIdsForPhonenumbers.put(phonenumber, rawContactId);
							break;
						}
					}
				}
				cursor.close();
			}
		}
		return rawContactId;
	}

	/**
	 * Returns those given numbers that have a non-deleted raw contact in this app's account and
	 * caches their ids. Each raw contact adds at most one number, so a number may appear twice.
	 * The list is empty without permission, without the account, or when the input is null.
	 */
	@SuppressLint("Range")
	List<String> getPhonenumbersWithBotherMeRawContactId(List<String> phonenumbers)
	{
		List<String> phonenumbersWithBotherMeRawContactId = new ArrayList<String>();

		if (Build.VERSION.SDK_INT >= 23)
		{
			if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				return phonenumbersWithBotherMeRawContactId;
		}

		Account account = new Account(mAppname, App.getContext().getResources().getString(R.string.bothermeAccountType));
		Account[] accountsByType = AccountManager.get(App.getContext()).getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType));
		if (accountsByType.length == 0)
			return phonenumbersWithBotherMeRawContactId;

		Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		String[] projection = new String[] { RawContacts._ID, RawContacts.SYNC1, RawContacts.DELETED };
		// With no selection, every raw contact of the account is compared in memory by
		// PhonenumbersMatch.
		Cursor cursor = App.getContext().getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String rawContactPhonenumber = cursor.getString(1);
				String deleted = cursor.getString(2);
				if (rawContactPhonenumber != null && phonenumbers != null)
				{
					for (String phonenumber : phonenumbers)
					{
						if (XMPPTransfer.PhonenumbersMatch(rawContactPhonenumber, phonenumber))
						{
							if (deleted != null && deleted.equals("0"))
							{
								int rawContactId = (int) cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
								phonenumbersWithBotherMeRawContactId.add(phonenumber);
								if (!mBotherMeRawContactIdsForPhonenumbers.containsKey(phonenumber))
									mBotherMeRawContactIdsForPhonenumbers.put(phonenumber, rawContactId);
								break;
							}
						}
					}
				}
			}
			cursor.close();
		}
		return phonenumbersWithBotherMeRawContactId;
	}

	/**
	 * Adds the registered number as a data row of the custom mimetype only when the raw contact
	 * has none yet; an existing row is left unchanged. Errors here are swallowed, and the result
	 * depends only on addXMPPContactToDB returning an id above 0.
	 */
	@SuppressLint("InlinedApi")
	public static boolean saveUserDataInDB(XMPPContact systemContact)
	{
		boolean success = true;
		if (systemContact.rawContactID != 0)
		{
			try
			{
				ContentValues values = new ContentValues();
				values.put(Phone.DATA1, systemContact.regPhonenumber);
				String regPhonenumberPrevious = getData1PhonenumberForRawid(systemContact.rawContactID);
				if (regPhonenumberPrevious.length() == 0)
				{
					// Set before the insert, as before every contacts write in this class.
					App.XMPPGlobals.mContactsSelfChanged = true;
					values.put(Phone.RAW_CONTACT_ID, systemContact.rawContactID);
					values.put(Contacts.Data.MIMETYPE, App.getContext().getResources().getString(R.string.misatixContactMimeType));
					App.getContext().getContentResolver().insert(Data.CONTENT_URI, values);
				}
			}
			catch (Exception e)
			{
			}
		}
		long id = XMPPTransfer.addXMPPContactToDB(systemContact, true);
		if (id <= 0)
			success = false;
		return success;
	}

	/**
	 * Returns DATA1 of the last custom-mimetype row of the raw contact, or "" for id 0, no row or
	 * any exception. Only the id is bound; the mimetype is quoted into the selection.
	 */
	private static String getData1PhonenumberForRawid(int rawid)
	{
		String data1Phonenumber = "";
		if (rawid != 0)
		{
			try
			{
				Cursor c = App.getContext().getContentResolver().query(Data.CONTENT_URI, new String[] { Contacts.Data.DATA1 },
						Contacts.Data.RAW_CONTACT_ID + "=? AND " + Contacts.Data.MIMETYPE + "='" + App.getContext().getResources().getString(R.string.misatixContactMimeType) + "'",
						new String[] { String.valueOf(rawid) }, null);
				if (c != null)
				{
					while (c.moveToNext())
					{
						data1Phonenumber = c.getString(0);
					}
					c.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		return data1Phonenumber;
	}

	/**
	 * Succeeds when an account of the type already exists or was just added with an empty password
	 * and no user data.
	 */
	private boolean createBothermeSyncAccount()
	{
		boolean success = true;
		boolean accountCreated = false;
		boolean accountAlreadyCreated = false;
		new StringBuilder().append("createBothermeSyncAccount: mMyPhonenumber=").append(mMyPhonenumber);

		AccountManager accountManager = AccountManager.get(App.getContext());
		Account[] accountsByType = accountManager.getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType));

		if (accountsByType.length == 0)
		{
			Account account = new Account(mAppname, App.getContext().getResources().getString(R.string.bothermeAccountType));
			try
			{
				accountCreated = accountManager.addAccountExplicitly(account, "", null);
			}
			catch (Exception e)
			{
				writeToLogFile("XMPPTransfer: createBothermeSyncAccount: addAccountExplicitly: " + e);
				Log.e("XMPPTransfer", "addAccountExplicitly " + e);
				e.printStackTrace();
			}
		}
		else
			accountAlreadyCreated = true;
		writeToLogFile("XMPPTransfer: createBothermeSyncAccount: accountCreated=" + accountCreated + ", accountAlreadyCreated=" + accountAlreadyCreated);
		if (!accountCreated && !accountAlreadyCreated)
			success = false;
		return success;
	}

	/**
	 * Does nothing when the number has no raw contact in this app's account.
	 */
	private void createVoipAndVideoCallEntrysIfNotExists(String phonenumber, int phonenumberRawContactId)
	{
		int rawContactId = getBotherMeRawContactIdForPhonenumber(phonenumber);
		if (rawContactId == 0)
			return;

		String name = getDisplayNameFromSystemContacts(phonenumber, phonenumberRawContactId);
		String number = getOrgPhonenumberFromSystemContacts(phonenumber, phonenumberRawContactId);
		String username = mAppname + " " + phonenumber;
		boolean messageNumberExists = false;
		boolean voipNumberExists = false;
		boolean videoNumberExists = false;

		boolean oldMisaTixDataDeleted = false;
		boolean loversProfileExists = false;
		boolean loversVoipCallExists = false;
		boolean loversVideoCallExists = false;
		ContentResolver resolver = App.getContext().getContentResolver();

		String[] args = null;
		try
		{
			args = new String[] { String.valueOf(rawContactId) };
			Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Contacts.Data.MIMETYPE }, Contacts.Data.RAW_CONTACT_ID + "=?", args, null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					String mimetype = cursor.getString(0);
					// The first matching check wins, so the old mimetypes are tested before the
					// current ones.
					if (mimetype.contains("vnd.com.misatix.get2clouds.profile"))
						loversProfileExists = true;
					else if (mimetype.contains("vnd.com.misatix.get2clouds.voip.call"))
						loversVoipCallExists = true;
					else if (mimetype.contains("vnd.com.misatix.get2clouds.video.call"))
						loversVideoCallExists = true;
					else if (mimetype.contains(App.mMimeTypeMessenger))
						messageNumberExists = true;
					else if (mimetype.contains(App.mMimeTypeVoipCall))
						voipNumberExists = true;
					else if (mimetype.contains(App.mMimeTypeVideoCall))
						videoNumberExists = true;
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
			Log.e("XMPPTransfer", "Exception: " + e);
		}

		// entries with the old mimetypes are removed; all entries are then written anew
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The delete covers all data rows of the raw contact, not just the old ones. The name and
		// phone rows must then be written again below.
		if (loversProfileExists || loversVoipCallExists || loversVideoCallExists)
		{
			operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(Data.RAW_CONTACT_ID + "=?", args).build());
			try
			{
				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
				App.XMPPGlobals.mContactsSelfChanged = true;
				oldMisaTixDataDeleted = true;
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			operations.clear();
		}

		// With all three entries present and nothing deleted, no write is needed. If the delete
		// failed, the old rows stay and only the missing new entries are added.
		if (messageNumberExists && voipNumberExists && videoNumberExists && !oldMisaTixDataDeleted)
			return;

		operations.clear();
		if (oldMisaTixDataDeleted)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.DISPLAY_NAME, name);
			operations.add(builder.build());

			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(Phone.TYPE, mAppname);
			builder.withValue(Phone.LABEL, number);
			builder.withValue(Phone.NUMBER, number);
			operations.add(builder.build());
		}

		if (!messageNumberExists || oldMisaTixDataDeleted)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(Data.MIMETYPE, App.mMimeTypeMessenger);
			builder.withValue("data1", number);
			builder.withValue("data2", mAppname);
			builder.withValue("data3", "Message " + number);
			builder.withValue("data4", username);
			operations.add(builder.build());
		}
		if (!voipNumberExists || oldMisaTixDataDeleted)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(Data.MIMETYPE, App.mMimeTypeVoipCall);
			builder.withValue("data1", number);
			builder.withValue("data2", mAppname);
			builder.withValue("data3", "Voice call " + number);
			builder.withValue("data4", username);
			operations.add(builder.build());
		}
		if (!videoNumberExists || oldMisaTixDataDeleted)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			builder.withValue(Data.MIMETYPE, App.mMimeTypeVideoCall);
			builder.withValue("data1", number);
			builder.withValue("data2", mAppname);
			builder.withValue("data3", "Video call " + number);
			builder.withValue("data4", username);
			operations.add(builder.build());
		}
		if (operations.size() > 0)
		{
			try
			{
				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
				App.XMPPGlobals.mContactsSelfChanged = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when a new raw contact was created. It returns false without
	 * WRITE_CONTACTS, when the number has no system raw contact, and also when this app's raw
	 * contact already exists, in which case only the missing entries are added.
	 */
	@SuppressLint("NewApi")
	private boolean createAndJoinBothermeSystemContact(String phonenumber, int rawContactIdFromPreviousSearch, boolean hasBotherMeRawContactId)
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (App.getContext().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		boolean success = true;
		new StringBuilder().append("createAndJoinBothermeSystemContact: phonenumber=").append(phonenumber);
		writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact1: phonenumber=" + phonenumber);
		final ContentResolver resolver = App.getContext().getContentResolver();
		int phonenumberRawContactId = rawContactIdFromPreviousSearch;
		if (phonenumberRawContactId == 0)
			phonenumberRawContactId = getRawContactIdForPhonenumber(phonenumber);

		if (phonenumberRawContactId == 0)
		{
			success = false;
			writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: getRawContactIdForPhonenumber == 0");
		}
		else
		{
			String getBotherMeTelephoneNumberFromRawContact = getData1PhonenumberForRawid(phonenumberRawContactId);
			// The custom row on the number's raw contact names the number it was made for. If that
			// is another number, which no longer has a system raw contact, the app's contact for
			// that number is removed.
			if (!XMPPTransfer.PhonenumbersMatch(getBotherMeTelephoneNumberFromRawContact, phonenumber) && getRawContactIdForPhonenumber(getBotherMeTelephoneNumberFromRawContact) == 0)
			{
				try
				{
					deleteBothermeSystemContact(getBotherMeTelephoneNumberFromRawContact, phonenumberRawContactId);
				}
				catch (Exception e)
				{
				}
			}
			if (!hasBotherMeRawContactId)
			{
				String name = getDisplayNameFromSystemContacts(phonenumber, phonenumberRawContactId);
				String number = getOrgPhonenumberFromSystemContacts(phonenumber, phonenumberRawContactId);
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				String appname = mAppname;
				String accountType = App.getContext().getResources().getString(R.string.bothermeAccountType);
				String username = appname + " " + phonenumber;

				new StringBuilder().append("addContact: name=").append(name).append(" username=").append(username);
				int rawContactId = 0;

				ContentValues values;
				{
					// The 1 is only the initial capacity; five values are put.
					values = new ContentValues(1);
					values.put(RawContacts.ACCOUNT_NAME, appname);
					values.put(RawContacts.ACCOUNT_TYPE, accountType);
					values.put(RawContacts.SYNC1, number);
					values.put(RawContacts.SYNC2, username);
					values.put(RawContacts.SYNC4, String.valueOf(true));
					Uri newContactUri = resolver.insert(RawContacts.CONTENT_URI, values);

					if (newContactUri != null)
					{
						try
						{
							// the new raw contact id is the last path segment
							String rawContactUriString = newContactUri.getPath();
							// If parsing fails, the id stays 0 and is looked up again by SYNC2
							// after the batch.
							String newContactIDstr = rawContactUriString.substring(rawContactUriString.lastIndexOf('/') + 1);
							rawContactId = Integer.parseInt(newContactIDstr);
						}
						catch (Exception e)
						{
						}
					}
				}
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
					builder.withValue(StructuredName.DISPLAY_NAME, name);
					operations.add(builder.build());

					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					builder.withValue(Phone.TYPE, appname);
					builder.withValue(Phone.LABEL, number);
					builder.withValue(Phone.NUMBER, number);
					operations.add(builder.build());
				}

				{
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					builder.withValue(Data.MIMETYPE, App.mMimeTypeMessenger);
					builder.withValue("data1", number);
					builder.withValue("data2", appname);
					builder.withValue("data3", "Message " + number);
					builder.withValue("data4", username);
					operations.add(builder.build());
				}
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					builder.withValue(Data.MIMETYPE, App.mMimeTypeVoipCall);
					builder.withValue("data1", number);
					builder.withValue("data2", appname);
					builder.withValue("data3", "Voice call " + number);
					builder.withValue("data4", username);
					operations.add(builder.build());
				}
				{
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					builder.withValue(Data.MIMETYPE, App.mMimeTypeVideoCall);
					builder.withValue("data1", number);
					builder.withValue("data2", appname);
					builder.withValue("data3", "Video call " + number);
					builder.withValue("data4", username);
					operations.add(builder.build());
				}
				// Set before the batch, so it is up even if the batch fails.
				App.XMPPGlobals.mContactsSelfChanged = true;
				try
				{
					resolver.applyBatch(ContactsContract.AUTHORITY, operations);
				}
				catch (Exception e)
				{
					writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: applyBatch1" + e);
					Log.e("XMPPTransfer", "addContact " + e);
					e.printStackTrace();
				}

				int botherMeRawContactId = rawContactId;
				if (botherMeRawContactId == 0)
					botherMeRawContactId = getBotherMeRawContactIdForPhonenumber(phonenumber);

				// join the new raw contact with the system contact of the phone number
				operations.clear();
				// RawContacts.Entity yields one row per data row, with _ID being the raw contact
				// id. The join is only queued when the messenger row was written.
				Uri aggURI = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, botherMeRawContactId), Entity.CONTENT_DIRECTORY);
				Cursor c = resolver.query(aggURI, new String[] { Entity._ID, Entity.MIMETYPE }, null, null, null);
				if (c != null)
				{
					try
					{
						while (c.moveToNext())
						{
							int contactIdFromJoinedRawContact = (int) c.getLong(0);
							String entryMimetypeFromJoinedRawContact = c.getString(1);
							if (contactIdFromJoinedRawContact == botherMeRawContactId && entryMimetypeFromJoinedRawContact != null && entryMimetypeFromJoinedRawContact.equals(App.mMimeTypeMessenger))
							{
								// Aggregation exceptions are written by update. KEEP_TOGETHER
								// merges both raw contacts into one aggregate contact.
								ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
								builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
								builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, phonenumberRawContactId);
								builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, botherMeRawContactId);
								operations.add(builder.build());
							}
						}
					}
					finally
					{
						c.close();
					}
				}

				if (operations.size() > 0)
				{
					App.XMPPGlobals.mContactsSelfChanged = true;
					try
					{
						resolver.applyBatch(ContactsContract.AUTHORITY, operations);
					}
					catch (Exception e)
					{
						writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: applyBatch2" + e);
						Log.e("XMPPTransfer", "addContact " + e);
						e.printStackTrace();
					}
				}
			}
			else
			{
				// False here means no new contact was created, although missing entries are still
				// added.
				success = false;
				createVoipAndVideoCallEntrysIfNotExists(phonenumber, phonenumberRawContactId);
				writeToLogFile("XMPPTransfer: createAndJoinBothermeSystemContact: hasBotherMeRawContactId");
			}
		}
		return success;
	}


// delete the botherme raw contact that belongs to the phonenumber (or to the original phonenumber of rawContactId)
private boolean deleteBothermeSystemContact(String phonenumber, int rawContactId) {

	// The fallback via the contact's stored number is tried only when the direct lookup finds
	// nothing. That number must be non-empty, must differ from phonenumber, and must not have its
	// own regular raw contact.
	int botherRawContactId = getBotherMeRawContactIdForPhonenumber(phonenumber);
	if(botherRawContactId==0) {
		String origPhonenumber = getData1PhonenumberForRawid(rawContactId);
		if(origPhonenumber.equals("")==false) if(PhonenumbersMatch(origPhonenumber, phonenumber)==false)
			if(getRawContactIdForPhonenumber(origPhonenumber)==0)					// if lookup using original phonenumber yields no result
				botherRawContactId = getBotherMeRawContactIdForPhonenumber(origPhonenumber);		// check with that original phonenumber, then
	}
		
	ArrayList<ContentProviderOperation> ops = null;
	if(botherRawContactId!=0) { 
		ops = new ArrayList<ContentProviderOperation>();
		String where = RawContacts._ID + "=?"; 
		String[] selectionArgs = { String.valueOf(botherRawContactId) };
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)  
	    		.withSelection(where, selectionArgs)  
	    		.build()); 
	}
	else return false;
	
	// The flag stays set even when applyBatch fails.
	App.XMPPGlobals.mContactsSelfChanged = true;		// mark the contacts change as made by this app
	try {
		App.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	} catch (Exception e) {
		Log.e("XMPPTransfer", "deleteBothermeSystemContact " + e);
		e.printStackTrace();
		return false;
	}
	return true;
}
	
/**
 * putStringSet needs API 11. The set from the globals is handed over as is.
 */
@TargetApi(11) private void WritePhonenumbersSentToPrefs() {

	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	SharedPreferences settings = App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp", Context.MODE_PRIVATE);
	settings.edit().putStringSet("XMPPPhonenumbersSent", phonenumbersSentList).apply();
}
private void AddPhonenumberToPhonenumbersSentList(String phonenumber) {
	if(phonenumber==null || phonenumber.equals("")) return;
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	// Synchronizes on the shared set itself, the same lock the other sent-list methods use.
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.add(phonenumber);
	}
}
public static void RemovePhonenumberFromPhonenumbersSentList(String phonenumber) {
	if(phonenumber==null || phonenumber.equals("")) return;
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.remove(phonenumber);
	}
}
private void ClearPhonenumbersSentList() {
	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	synchronized(phonenumbersSentList) {
		phonenumbersSentList.clear();
	}
}
@SuppressLint("NewApi") public static boolean AreNotSentPhonenumbersInContacts() {
	// Returns true, meaning numbers may still need sending, whenever the check cannot be made:
	// there is no contacts permission or no record of sent numbers.
	if(Build.VERSION.SDK_INT >= 23 && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return true;

	Set<String> phonenumbersSentList = App.XMPPGlobals.getPhonenumbersSent();
	if(phonenumbersSentList==null || phonenumbersSentList.size()==0) return true;
	
	boolean newPhonenumbers = false;
	String[] columnNames = { Phone.NUMBER };
	Cursor cursor = App.getContext().getContentResolver().query(Phone.CONTENT_URI, columnNames, 
				null, null, Phone.NUMBER+" COLLATE LOCALIZED ASC"); 
	if(cursor!=null) {
		// The set's own monitor is held for the whole cursor scan. The add, remove and clear
		// methods lock the same object.
		synchronized(phonenumbersSentList) {
			while (cursor.moveToNext()) {
				String bmNormPhonenumber = NormalizePhonenumber(cursor.getString(0));
				if(bmNormPhonenumber.length()<5) continue;					// e.g. 11100 Emergency Number
				if(phonenumbersSentList.contains(bmNormPhonenumber)==true) continue;		// already sent
				newPhonenumbers = true;
				break;
			}
		}
		cursor.close();
	}
	// App contacts are checked only if the system contacts yielded no unsent number.
	if(newPhonenumbers==false) {
		List<XMPPContact> contactsList = getAllContactsFromDB(0, false);
		for (int i=0; contactsList!=null && i < contactsList.size(); i++) {
			XMPPContact contact = contactsList.get(i);
			if(contact.normPhonenumber.length()<5) continue;					// e.g. 11100 Emergency Number
			if(phonenumbersSentList.contains(contact.normPhonenumber)==true) continue;		// already sent
			newPhonenumbers = true;
			break;
		}
	}
	return newPhonenumbers;
}

public static void writeNetworkErrToLogFile(String msg) {
	if(enableWriteNetworkErrToLogFile) writeToLogFile(msg, true);
}
public static void writeMsgStatToLogFile(String msg) {
	if(enableWriteMsgStatToLogFile) writeToLogFile(msg, true);
}
public static void writeFCMToLogFile(String msg) { 
	if(enableWriteFCMToLogFile) writeToLogFile(msg, true);
}
public static void writeXmppMsgToLogFile(String msg) { 
	// Each category flag passes alwaysWrite=true, so it logs even when enableWriteToLogFile is
	// false. Messages are cut to 1024 characters.
	if(enableWriteXmppMsgsToLogFile) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
public static void writeCloudTransferToLogFile(String msg) { 
	if(enableCloudTransferLogging) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
public static void writeBackupToLogFile(String msg) { 
	if(enableWriteXmppMsgsToLogFile) writeToLogFile(msg.length()>1024 ? msg.substring(0,1024) : msg, true);
}
	
public static void writeToLogFile(String msg) {
	writeToLogFile(msg,false);
}
/**
 * With alwaysWrite false, the write happens only when enableWriteToLogFile is set.
 */
@SuppressLint("SimpleDateFormat") public static void writeToLogFile(String msg, boolean alwaysWrite) {									// write continuous logging info to public logfile
	if(enableWriteToLogFile==false && alwaysWrite==false) return;
	// The name is built once per process from the device model, so each device writes its own
	// file.
	if(mLogfilename==null) mLogfilename = "log_"+android.os.Build.MODEL+".txt";
	
	// serialize writes to the logfile
	synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
		// The directory lies under the app's internal files dir and is created on first write.
		String logdir = App.getContext().getFilesDir().getPath()+File.separator+"public"+File.separator+"get2Clouds_logs";
		File folder = new File(logdir);  
		if(folder.isDirectory()==false) folder.mkdirs();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    Calendar cal = Calendar.getInstance();
		// The server offset is in seconds, hence *1000. With an offset of 3, a local time of
		// 12:00:00.000 is logged as 12:00:03.000.
		Date date = new Date(cal.getTimeInMillis()+App.mDiffNosServerTimeVsLocalTime*1000);
	    String dt = sdf.format(date);
	    msg = dt+": "+msg;
	    
	    if(msg.endsWith("\n")==false) msg += "\n";					// we always want to write full line
	    // String.replace collapses every doubled newline in the message, not only the trailing
	    // one: "a\n\nb\n\n" becomes "a\nb\n". A run of three ("\n\n\n") only shrinks to two.
	    if(msg.endsWith("\n\n")) msg = msg.replace("\n\n", "\n");	// but no extra empty line
	        
		try {
			File logfile = new File(folder, mLogfilename);
			// Opened in append mode, so earlier log lines are kept.
			FileWriter fw = new FileWriter(logfile, true);
			fw.write(msg);
	    	fw.close();
		} catch (IOException e) {
			Log.e("writeToLogFile","File write failed: " + e.toString());
	    }
	}
}

@SuppressLint("TrulyRandom") public static void sendGroupImageToNOS(ByteBuffer bb, String noteid) {
	HttpsURLConnection urlConnection = null;
    byte[] key;
	try {
		String urlStr = "https://images.example/xmpp/group_images.php?type=put&gid=" + noteid;
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty ( "Connection", "Keep-Alive" );
		urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
		// Base64.DEFAULT appends a line break, and trim() removes it. Otherwise the Authorization
		// header value would contain a newline.
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		
		if(bb!=null && bb.capacity()>0) {			// without an image no body is posted
		    // The image is compressed before it is encrypted. The download reverses this as
		    // decompress(decode(...)), so both orders must change together.
		    byte[] attachmentData = compress(bb.array());
		    
		    // AES encrypt it
		    try {
				// A fresh 16-byte IV is drawn for every upload and also salts the key. The
				// download side takes the IV from the first 16 bytes of the fetched data, so the
				// encoded layout must keep it there.
				byte[] ivData  = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
				key = generateKey(App.ENCRYPT_NOTE_PW,ivData);
				bb = ByteBuffer.wrap(encodeBuffer(key,ivData,attachmentData));
			} catch (Exception e2) {
				e2.printStackTrace();
				// An encryption failure aborts silently. Nothing is uploaded and no group member
				// is notified.
				return;
			}
			DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream ());
			printout.write(bb.array(),0,bb.capacity());
			printout.flush();
			printout.close();
		}
		
		DataInputStream input = new DataInputStream(urlConnection.getInputStream());
		while (input.readLine() != null) {}			// must read to completion
		input.close();

		// notify the group members unless bit 4 of the group's profile state is set
		int profileState = (int)getIntFromContactDBbyUserid(noteid, 19);
		// The mask value tested is 4 on column 19 of the group's contact row. Any other bits of
		// that state do not affect notification.
		if((profileState&4)==0) {
			XMPPTransfer xmppTransfer = new XMPPTransfer(false);
			GroupMember[] groupMembers = getChatGroupUsers(noteid);
			ArrayList<String> recipientsIDs = new ArrayList<String>();
			for(int i=0; i<groupMembers.length; i++) 
				recipientsIDs.add(groupMembers[i].userid);
			String groupName = getStringFromContactDBbyUserid(noteid, 2);
			// The ".enc" name is the form loadGroupImageFromNOS takes and rewrites to a local
			// ".jpg" file.
			String data = noteid+".enc";
			xmppTransfer.SendGroupXMPPMsg(noteid, recipientsIDs.toArray(new String[recipientsIDs.size()]), 
				"iconChanged", groupName, data);
		}
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer sendGroupImageToNOS: network err: "+e);
		return;
	}
}
private void loadGroupImageFromNOS(String data) {
	HttpsURLConnection urlConnection;
	ByteArrayOutputStream baos = null;
	try {
		String urlStr = "https://images.example/xmpp/group_images.php?type=get&fn=" + data;
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("GET");
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		urlConnection.connect();
		// Any non-200 response returns without touching the stored icon.
		if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
		baos = new ByteArrayOutputStream(8192);
		byte[] buffer = new byte[8192];
		int len = 0;
		while ((len = in.read(buffer)) != -1)
		    baos.write(buffer, 0, len);
		byte[] baosByteArray = baos.toByteArray();
		if(baosByteArray==null) return;
		
		// AES decrypt it, the key is derived from the first 16 bytes
		try {
			byte[] ivData = Arrays.copyOfRange(baosByteArray, 0, 16);
			// Decrypt first, then decompress. This mirrors the upload's compress-then-encrypt
			// order.
			baosByteArray = decompress(decodeBuffer(generateKey(App.ENCRYPT_NOTE_PW, ivData), baosByteArray));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if(baosByteArray==null) return;
		
		String iconFilename = (data.replace(".enc", ".jpg"));
		File filesDir = App.getContext().getFilesDir();
		File iconFile = new File(filesDir.getPath()+File.separator+iconFilename);
		// Rejects a name that resolves outside the files directory, for example "../x.enc".
		// Nothing is written in that case.
		if(iconFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath()+File.separator)==false) return;
		FileOutputStream pngOutput = new FileOutputStream(iconFile);
		try { pngOutput.write(baosByteArray); } catch (Exception e) { e.printStackTrace(); }
		pngOutput.close();
      
		// Strips the 4-character ".jpg" to get the group id. For example, "g123.enc" becomes
		// "g123.jpg" and then "g123". The icon filename is stored in column 9 of that contact.
		updateXMPPContactInDBbyUserid((iconFilename.substring(0, iconFilename.length() - 4)), iconFilename, 9);
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer loadGroupImageFromNOS: "+e);
		return;
	}
}

@SuppressLint("TrulyRandom") public static void sendMyProfileImageToNOS(ByteBuffer bb, boolean additional) {
	HttpsURLConnection urlConnection = null;
    byte[] key;
	try {
		String phonenumber = additional ? XMPPPhonenumber.ReadAdditionalPhonenumber() : XMPPPhonenumber.ReadPhonenumber();
		// Without a phone number the method returns before the upload. The icon-changed broadcast
		// at the end is then also skipped.
		if(phonenumber==null || phonenumber.equals("")) return;
		String urlStr = "https://images.example/xmpp/profile_images.php?type=put&uid="
		+ App.XMPPGlobals.getMyXmppUserid() +"&pn="+phonenumber+"&enc=1";
	    URL url = new URL(urlStr);
	    urlConnection = (HttpsURLConnection) url.openConnection();
		urlConnection.setAllowUserInteraction(false);
		urlConnection.setInstanceFollowRedirects( true );
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setConnectTimeout(7000);
		urlConnection.setReadTimeout(7000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty ( "Connection", "Keep-Alive" );
		urlConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded");
		String header = "Basic " + Base64.encodeToString((""+"appuser2"+":"+App.XMPP_URLS_PASSWORD).getBytes(),Base64.DEFAULT).trim();
		urlConnection.setRequestProperty("Authorization", header);
		
		ByteBuffer postBb;
		// Unlike the group upload, an empty body is still posted here when there is no image.
		if(bb==null || bb.capacity()<=0) 
			postBb = ByteBuffer.wrap("".getBytes());
		else {
		    byte[] attachmentData = compress(bb.array());
		    // AES encrypt it
		    try {
				byte[] ivData  = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
				key = generateKey(App.ENCRYPT_NOTE_PW,ivData);
				postBb = ByteBuffer.wrap(encodeBuffer(key,ivData,attachmentData));
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream ());
		printout.write(postBb.array(),0,postBb.capacity());
		printout.flush();
		printout.close();
		
		DataInputStream input = new DataInputStream(urlConnection.getInputStream());
		StringBuilder totalLine = new StringBuilder();
		String inputLine;
		while ((inputLine = input.readLine()) != null) {
			totalLine.append(inputLine);
		}
		String totalResponse = totalLine.toString();
		input.close();
		
		if(bb != null) {
			// The response body is read as a decimal version number, for example 42, which
			// produces "me_42.jpg".
			long ver = Long.valueOf(totalResponse);
			if(ver > 0) {				// rename the local profile image to me_<ver>.jpg
				String profileIcon = additional ? getSharedPreferencesString_Cached("ProfileImageAdd") : getSharedPreferencesString_Cached("ProfileImage");
				File oldfile = new File(App.getContext().getFilesDir().getPath() + File.separator + profileIcon);
				if(oldfile.exists()) {
					File newfile = new File(App.getContext().getFilesDir().getPath() + File.separator + "me_"+ver+".jpg");
					// The preference changes only when the rename succeeds, so it never points to
					// a file that was not created.
					if(oldfile.renameTo(newfile)) { 
						if(additional)
							putSharedPreferencesString_Cached("ProfileImageAdd", "me_"+ver+".jpg"); 
						else
							putSharedPreferencesString_Cached("ProfileImage", "me_"+ver+".jpg"); 
					}
				}
			}
		}
	} catch (IOException e) {
		writeNetworkErrToLogFile("XMPPTransfer sendMyProfileImageToNOS: network err: "+e);
	}
	// This also runs after a network error. It does not run after the early returns for a missing
	// number or a failed encryption.
	sendIconchangedMsgToAllContacts();
}


	private void loadNewProfileImagesFromNOS(List<String> profileImagesNewFNs, boolean forMe,
											 boolean forProfileImageAdd) {
		for (int i = 0; i < profileImagesNewFNs.size(); i++) {
			try {
				boolean	success = false;
				String sourceImageURL = profileImagesNewFNs.get(i);
				URL url = new URL("https://www.appvendor.example/xmpp/profile_images.php?type=get&fn=" + sourceImageURL + "&enc=1");
				HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				connection.setRequestMethod("GET");
				String userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
				String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
				connection.setRequestProperty("Authorization", basicAuth);
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);
					ByteArrayOutputStream byteArrayOutputStream  = new ByteArrayOutputStream(8192);
					// read into byte buffer
					byte [] byteBuffer = new byte[8192];
					int readBytesCount = 0;
					while (true) {
						readBytesCount = bufferedInputStream.read(byteBuffer);
						if(readBytesCount == -1)
							break;
						byteArrayOutputStream.write(byteBuffer, 0, readBytesCount);
					}
					byte[] encByteBuffer = byteArrayOutputStream.toByteArray();
					byte[] byteBuf = null;
					if ((encByteBuffer != null) && (encByteBuffer.length > 0)) {
						// decrypt file
						if (sourceImageURL.endsWith(".enc")) {
							// An ".enc" download carries its 16-byte salt at the start, and the
							// key is derived from that salt and the note password.
							byte [] salt = Arrays.copyOfRange(encByteBuffer, 0, 16);
							try {
								byte [] keyBytes = XMPPTransfer.generateKey(App.ENCRYPT_NOTE_PW, salt);
								byte [] decodedData = XMPPTransfer.decodeBuffer(keyBytes, encByteBuffer);
								byteBuf = XMPPTransfer.decompress(decodedData);
							} catch (Exception e) {						
								e.printStackTrace();
								// If decryption or decompression throws, the downloaded bytes are
								// stored unchanged instead of dropping the image.
								byteBuf = encByteBuffer;
							}
						}
						// save to file
						FileOutputStream destImageStream = null;
						if (byteBuf == null)
							byteBuf = encByteBuffer;
						String filesDir = App.getContext().getFilesDir().getPath() + File.separator;
						String destImageFn = "";
						try {
							String destImageURL = "";
							if (forMe) {
								// reuse the suffix of the original image-name if there is one
								String [] ackronimTokens = sourceImageURL.split("_");
								// Only a name that splits into exactly two tokens keeps its
								// suffix, e.g. "abc_123.jpg" becomes "me_123.jpg". Other names get
								// "me_" plus server-adjusted epoch seconds and ".jpg".
								if ((ackronimTokens != null) && (ackronimTokens.length == 2) && (ackronimTokens[1] != null) && (ackronimTokens[1].length() > 0))
									destImageFn = "me_" + ackronimTokens[1];
								else 
									destImageFn = "me_" + String.valueOf((System.currentTimeMillis() / 1000) + App.mDiffNosServerTimeVsLocalTime) + ".jpg";
								destImageURL = filesDir + destImageFn;
							} else {
								// replace() changes every ".enc" in the name, not only the
								// trailing one.
								if (sourceImageURL.endsWith(".enc"))
									sourceImageURL = sourceImageURL.replace(".enc", ".jpg");
								destImageFn = sourceImageURL;
								destImageURL = filesDir + destImageFn;
							}
							File destImageFile = new File(destImageURL);
							// File names come from the server, so any name that resolves outside
							// the files directory is refused before anything is written.
							if (!isInsideDir(filesDir, destImageFile))
								throw new IOException("invalid profile image file name: " + destImageFn);
							destImageStream = new FileOutputStream(destImageFile);
							try {
								destImageStream.write(byteBuf);
								success = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {
							if (destImageStream != null) {
								destImageStream.close();
							}
						}
						// get XMPP-id from profile-image-name
						String XMPPid = "";
						// The id is the text before the first underscore. An empty first token
						// gives null, and then the DB is not updated.
						String [] ackronimTokens = sourceImageURL.split("_");
						if ((ackronimTokens != null) && (ackronimTokens.length > 0) && (ackronimTokens[0] != null) && (ackronimTokens[0].length() > 0))
							XMPPid = ackronimTokens[0];
						else
							XMPPid = null;
						// update DB
						if (success) {
							String currentProfileImageFN = "";
							String newProfileImageFN = "";
							if (forMe) {
								newProfileImageFN = destImageFn;
								if (forProfileImageAdd) {
									currentProfileImageFN = getSharedPreferencesString_Cached("ProfileImageAdd");
									putSharedPreferencesString_Cached("ProfileImageAdd", newProfileImageFN);
								} else {
									currentProfileImageFN = getSharedPreferencesString_Cached("ProfileImage");
									putSharedPreferencesString_Cached("ProfileImage", newProfileImageFN);
								}
							} else {
								// This reads field 9, the same field written below, so the
								// previous file for this contact can be removed.
								currentProfileImageFN = getStringFromContactDBbyUserid(XMPPid, 9);
								newProfileImageFN = sourceImageURL;
							}
							// delete image-file
							if ((currentProfileImageFN != null) && (currentProfileImageFN.length() >0) && (!currentProfileImageFN.equals(newProfileImageFN))) {
								String imageFnFullPath = filesDir + currentProfileImageFN;
								imageFnFullPath = imageFnFullPath.replace(".enc", ".jpg");
								File imageFileToDelete = new File(imageFnFullPath);
								if(isInsideDir(filesDir, imageFileToDelete) && imageFileToDelete.exists()){
									imageFileToDelete.delete();
								}
							}
							// After a successful write, the DB receives the local name; for my own
							// image that is the "me_" name.
							sourceImageURL = newProfileImageFN;
						}
						// store the jpg file name in the DB
						if (XMPPid != null) {
							String imageToPutToDb = sourceImageURL.replace(".enc", ".jpg");
							// update DB
							XMPPTransfer.updateXMPPContactInDBbyUserid(XMPPid, imageToPutToDb, 9);
						}
					}	// if ((encByteBuffer != null) && (encByteBuffer.length > 0) 
				}	// if (responseCode == HttpURLConnection.HTTP_OK) {
			} catch (IOException e) {
				// An IOException skips only this image; the loop goes on with the next name.
				XMPPTransfer.writeNetworkErrToLogFile("XMPPTransfer loadNewProfileImagesFromNOS: " + e);
			}
		}
	}
	
	/**
	 * Canonical paths resolve "..", "." and symlinks before comparing. The appended separator
	 * keeps a sibling such as "files2" from matching "files", and it also rejects the directory
	 * itself.
	 */
	private static boolean isInsideDir(String dirPath, File file) throws IOException {
		String basePath = new File(dirPath).getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	@SuppressLint("TrulyRandom")
	private boolean sendMediaBufferToNOS(java.nio.ByteBuffer mediaBuf, String mediaID, int mediaType, String destinationPhonenumber, String noteIdent, boolean allowAppending) {
		// The whole capacity is sent from index 0 through array(), so the buffer must be
		// heap-backed and its position is ignored.
		final int bufLen = mediaBuf.capacity();
        writeXmppMsgToLogFile("sendMediaBufferToNOS(len=" + bufLen + ", " + mediaID + ", " + mediaType + ", " + destinationPhonenumber + ", " + noteIdent + ");");

        // An empty buffer counts as delivered without any network call.
        if (bufLen == 0) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", bufLen == 0 -> return true");
            return true;
        }

		int appendStartIndex = 0;
		boolean success = false;
		try {
            String devid = XMPPPhonenumber.getAppDeviceId();
			// first check if media already on server
			// if yes, append missing bytes if allowed
			// if no, start new file upload
			String urlFind = "https://www.appvendor.example/xmpp/note_media.php?type=find&id=" + mediaID + "&devid=" + devid + "&pn=" + destinationPhonenumber
                            + "&mtype=" + mediaType + "&buflen=" + bufLen;
			URL url = new URL(urlFind);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
			connection.setRequestMethod("GET");
			String userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
			String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
			connection.setRequestProperty("Authorization", basicAuth);
			connection.connect();
			int responseCode = connection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				// read response
				DataInputStream responseInputStream = new DataInputStream(connection.getInputStream());
				String responseInLine;
				StringBuilder response = new StringBuilder();
				while((responseInLine = responseInputStream.readLine()) != null) {
					response.append(responseInLine);
				}
				responseInputStream.close();
                writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", find response=" + response.toString());
				// A response of "1" means the server already holds this media.
				if ("1".equals(response.toString())) {
                    return true;
                }
                // number of bytes already on server
                appendStartIndex = Integer.parseInt(response.toString());
                // The server holds at least the whole buffer, so there is nothing to upload.
                if (appendStartIndex >= bufLen) {
                    return true;
                }
			}
            // Appending is requested only when the server holds some bytes and the caller allows
            // it. If the find request is not HTTP 200, appendStartIndex stays 0 and the full
            // buffer is sent.
            String urlPut = "https://www.appvendor.example/xmpp/note_media.php?type=put&id=" + mediaID + "&devid=" + devid + "&pn=" + destinationPhonenumber + "&mtype=" + mediaType + ((appendStartIndex > 0 && allowAppending) ? "&append=1" : "");
            url = new URL(urlPut);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true); //output from server expected
            connection.setDoOutput(true);

            connection.setUseCaches(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Connection", "Keep-Alive" );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            userCredentials = "transferuser:" + App.XMPP_URLS_PASSWORD;
            basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.DEFAULT).trim();
            connection.setRequestProperty("Authorization", basicAuth);
            DataOutputStream requestOutputStream = new DataOutputStream(connection.getOutputStream());
            // upload remaining bytes if file already on server
            if (appendStartIndex > 0 && allowAppending) {
                // Example: bufLen 1000 with 600 bytes on the server sends 400 bytes starting at
                // offset 600.
                requestOutputStream.write(mediaBuf.array(), appendStartIndex, bufLen - appendStartIndex);
            } else {
                requestOutputStream.write(mediaBuf.array(), 0, bufLen);
            }
            requestOutputStream.flush();
            requestOutputStream.close();
            // read response
            String responseInLine;
            DataInputStream responseInputStream = new DataInputStream(connection.getInputStream());
            // The body is drained and discarded; only the status code decides success.
            while((responseInLine = responseInputStream.readLine()) != null) {
            }
            responseInputStream.close();
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (IOException e) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", network err: " + e);
            // mSilent suppresses the user-visible error; the failure is still logged.
            if (!mSilent) {
                XMPPTransfer.ShowNetworkError(e);
            }
        }
        // Only calls with a noteIdent are remembered. These static fields hold a single failure,
        // so a later one overwrites an earlier one. Previews pass null and are never kept.
        if ((!success) && (noteIdent != null)) {
            writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ", !success -> mCurrentMediaBufferNoteIdent=" + noteIdent + ", mCurrentMediaBufferMediaID=" + mediaID);
            // remember the media buffer that failed to reach the server
            mCurrentMediaBufferNoteIdent = noteIdent;
            mCurrentMediaBufferMediaID = mediaID;
            mCurrentMediaBuffer = mediaBuf;
        }
        writeXmppMsgToLogFile("sendMediaBufferToNOS id=" + mediaID + ",  return " + success);

        return success;
	}	
	
	@SuppressLint("TrulyRandom")
	private boolean sendPreviewToNOS(String mediaID, int mediaType, String destinationPhonenumber, DataAdapter.BotherMeNoteInfo noteInfo, String encryptPW) {
        writeXmppMsgToLogFile("sendPreviewToNOS(" + mediaID + ", " + mediaType + ", " + destinationPhonenumber + ");");

		java.nio.ByteBuffer previewBuf = null;

        // Only photo or video notes produce a preview; any other note returns false.
        if (noteInfo.hasPhoto() || noteInfo.hasVideo()) {
            DataAdapter localDb = new DataAdapter();
            String notePreviewImagePath = localDb.getDataPath() + File.separator + DataAdapter.getPreviewFileName(noteInfo.getId());
            File noteFile = new File(notePreviewImagePath);
            boolean fileExists = noteFile.exists();
            // A preview file is built only when none exists yet: a PNG from the photo, or a JPEG
            // thumbnail from the video file.
            if (!fileExists) {
                if (noteInfo.hasPhoto()) {
                    FileOutputStream out = null;
                    Bitmap preview = null;
                    String notePhotoImagePath = localDb.getDataPath() + File.separator
                            + DataAdapter.getPhotoFileName(noteInfo.getId());
                    preview = App.decodeFile(notePhotoImagePath, 96);
                    try {
                        out = localDb.openPreviewFileOutput(noteInfo.getId());
                        preview.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                } else if (noteInfo.hasVideo()) {
                    // create preview-thumbnail
                    String noteVideoFilePath = localDb.getDataPath() + File.separator + DataAdapter.getPhotoFileName(noteInfo.getId());
                    File videoFile = new File(noteVideoFilePath);
                    fileExists = videoFile.exists();
                    if (fileExists) {
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(noteVideoFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        try {
                            FileOutputStream fos = new FileOutputStream(noteFile);
                            thumb.setDensity(DisplayMetrics.DENSITY_HIGH);
                            thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();                        
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Each pass lowers the value passed to App.decodeFile by 32: 96, 64, then 32. After
            // the third pass it reaches 0 and the loop stops, even if the result is still over 10
            // KB.
            int previewQuality = 96;

            Bitmap bitmap = null;
            ByteArrayOutputStream byteArrayBitmapStream = null;
            byte[] byteArray = null;
            // shrink the preview until it fits into 10 KB
            do {
                bitmap = App.decodeFile(localDb.getDataPath() + File.separator
                        + DataAdapter.getPreviewFileName(noteInfo.getId()), previewQuality);

                byteArrayBitmapStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayBitmapStream);

                byteArray = byteArrayBitmapStream.toByteArray();

                previewQuality -= 32;

            } while ((byteArray.length > 10 * 1024) && (previewQuality > 0));

            if (encryptPW != null) {
                try {
                    // A new random 16-byte salt and key are created only when nothing is cached or
                    // the password differs. If encryption throws, the preview is sent unencrypted.
                    if ((mEncryptNoteSalt == null) || (mEncryptNoteKey == null) || (mEncryptNotePW == null) || (!mEncryptNotePW.equals(encryptPW))) {
                        mEncryptNotePW = encryptPW;
                        // Use this to generate & store the salt:
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        mEncryptNoteSalt = random.generateSeed(16);
                        mEncryptNoteKey = XMPPTransfer.generateKey(mEncryptNotePW, mEncryptNoteSalt);
                    }
                    byte[] encryptedPreview = XMPPTransfer.encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, byteArray);
                    byteArray = encryptedPreview;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            byte [] encPWTestBuffer = "#ThisIsJustAStringToTestTheEncPW".getBytes();
            if (encryptPW != null) {
                try {
                    // This repeats the check above, so the test block normally uses the same key
                    // and salt as the preview.
                    if ((mEncryptNoteSalt == null) || (mEncryptNoteKey == null) || (mEncryptNotePW == null) || (!mEncryptNotePW.equals(encryptPW))) {
                        mEncryptNotePW = encryptPW;
                        // Use this to generate & store the salt:
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        mEncryptNoteSalt = random.generateSeed(16);
                        mEncryptNoteKey = XMPPTransfer.generateKey(mEncryptNotePW, mEncryptNoteSalt);
                    }
                    encPWTestBuffer = XMPPTransfer.encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encPWTestBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The buffer layout is preview bytes, then this marker, then the test block. The test
            // block is encrypted only when a password is given.
            byte [] stringTerminator = "#TiJaStTtEpW".getBytes();

            previewBuf = java.nio.ByteBuffer.allocate(byteArray.length + stringTerminator.length + encPWTestBuffer.length);
            previewBuf.put(byteArray);
            previewBuf.put(stringTerminator);
            previewBuf.put(encPWTestBuffer);
        }

		// The preview goes under mediaID + "_pre" as type 1. It has no noteIdent and appending is
		// off, so it is always uploaded whole and never remembered for retry.
		if (previewBuf != null)
			return sendMediaBufferToNOS(previewBuf, mediaID + "_pre", 1, destinationPhonenumber, null, false);
		else
			return false;

	}


	// note-filepart- and drawing
	final MediaUploadResult startMediaUpload(String noteIdent, String phonenumber, String sendToUserId, String currentChatUserId) {

		String uploadIdentUserId = (currentChatUserId == null) ? sendToUserId : currentChatUserId;

		writeXmppMsgToLogFile("startMediaUpload(" + noteIdent + ", " + phonenumber + ", " + sendToUserId + ", " + currentChatUserId + ");");

		String imgID = null, smallImgID = null, audioID = null, attachmentID = null;
		boolean uploadFailed = false;

		DataAdapter botherMeNotesDbHelper = new DataAdapter();
		botherMeNotesDbHelper.open(false);

		DataAdapter.BotherMeNoteInfo noteToSend = botherMeNotesDbHelper.fetchBotherMeNote("ident = \"" + noteIdent + "\"");

		botherMeNotesDbHelper.close();

		if (noteToSend == null) {
			writeXmppMsgToLogFile("startMediaUpload: noteToSend == null -> return null");
			return null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		boolean encrypt = prefs.getBoolean("encryptNotes", true);

		String encryptPW = App.ENCRYPT_NOTE_PW;
		boolean encrypt_per_user_passphrase = false;

		if (encrypt) {
			if ((encryptPW = getStringFromContactDBbyUserid(uploadIdentUserId, 16)) != null && !encryptPW.equals("")) {
				encrypt_per_user_passphrase = true;
			} else {
				encryptPW = App.ENCRYPT_NOTE_PW;
			}
		}

		boolean bigImage = (noteToSend.hasDrawing() || noteToSend.getSheetType() >= 0) && (getStringFromContactDBbyUserid(uploadIdentUserId, 7).equals("ios") || getStringFromContactDBbyUserid(uploadIdentUserId, 7).equals("win"));

		if (!noteToSend.hasDrawing() && !noteToSend.hasPhoto() && !noteToSend.hasVideo()) {

			if (noteToSend.hasAudio()) {
				if (mCurrentMediaBuffer != null && mCurrentMediaBufferNoteIdent != null && mCurrentMediaBufferNoteIdent.equals(noteToSend.getIdent())) {
					if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 2, phonenumber, noteToSend.getIdent(), true)) {
						uploadFailed = true;
					} else {
						audioID = mCurrentMediaBufferMediaID;
						// null global vars after successfull upload
						mCurrentMediaBufferNoteIdent = null;
						mCurrentMediaBufferMediaID = null;
						mCurrentMediaBuffer = null;
					}
				}

				if (audioID == null && !uploadFailed) {
					int sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getAudioFileName(noteToSend.getId())).length();
					if (sendFileLen > 0) {
						ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen);
						buffer.putLong(sendFileLen);

						byte[] readBuffer = new byte[sendFileLen];

						FileInputStream fin = null;
						try {
							fin = botherMeNotesDbHelper.openAudioFileInput(noteToSend.getId());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);

						audioID = FileTransferActivity.md5(buffer.array());
						byte[] encryptBuffer = compress(buffer.array());

						ByteBuffer encryptedBuffer = null;
						if (encrypt) {
							try {
								if (mEncryptNoteSalt == null || mEncryptNoteKey == null || mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
									mEncryptNotePW = encryptPW;
									mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
									mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);

								}
								encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
								encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
							} catch (Exception e) {
								encryptedBuffer = null;
								e.printStackTrace();
							}
						} else {
							encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
						}

						if (encryptedBuffer != null) {
							// since note will get updated + saved with encrypted
							// audio-md5 before send it, in case of different
							// contacts encrypt passwords, we already need the
							// encryptedBuffer-MD5 beforehand -> note: changes raw
							// id to encrypted one of same note for a possible
							// different receiver ident/user!!!
							if (encrypt_per_user_passphrase)
								audioID = FileTransferActivity.md5(encryptedBuffer.array());
						} else {
							// encryption failed: no audio id
							audioID = null;
						}
						
						String.format(": send audio to nos: audioId=%s", audioID);
						if (!sendMediaBufferToNOS(encryptedBuffer, audioID, 2,
													phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					}
				}
			} else if (mNoteToSend.hasAttachment()) {
				String[] attachments = mNoteToSend.localPath.split(";");

				// use ptr, if possible,
				// actually we have only the single (last) CurrentImgData ...
				if (mMediaBufferMediaIDs == null || mMediaBufferMediaIDs.length == 0) {
					mMediaBufferMediaIDs = new String[attachments.length];
				}

				attachmentID = "";

				for (int i = 0; i < attachments.length; i++) {
					if (!uploadFailed) {
						String path = App.mDownloadFolder + "/" + attachments[i];
						int sendFileLen = isInsideFolder(App.mDownloadFolder + "/", path) ? (int) new File(path).length() : 0;
						if (sendFileLen > 0) {

							String attachmentMediaID = null;

							if (mCurrentMediaBuffer != null &&
								mCurrentMediaBufferNoteIdent != null && 
								mCurrentMediaBufferNoteIdent.equals(mNoteToSend
														.getIdent()) &&
														mCurrentLocalPathIx == i) {
								
								if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 3,
																		phonenumber, mNoteToSend.getIdent(), true)) {
									uploadFailed = true;
								} else {
									attachmentMediaID = mCurrentMediaBufferMediaID;
									// null global vars after successfull upload
									mCurrentMediaBufferNoteIdent = null;
									mCurrentMediaBufferMediaID = null;
									mCurrentMediaBuffer = null;
								}
								
							} else {
								if (i < mCurrentLocalPathIx) {
									attachmentMediaID = mMediaBufferMediaIDs[i];
								}
							}

							if (attachmentMediaID != null) {
								attachmentID += attachmentMediaID + ";";
							} else {
								if (!uploadFailed) {
									ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen);
									buffer.putLong(sendFileLen);

									byte[] readBuffer = new byte[sendFileLen];

									FileInputStream fin = null;
									try {
										fin = new FileInputStream(path);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}

									try {
										fin.read(readBuffer);
									} catch (IOException e) {
										e.printStackTrace();
									}

									try {
										fin.close();
									} catch (IOException e) {
										e.printStackTrace();
									}

									buffer.put(readBuffer);

									String mediaID = FileTransferActivity.md5(buffer.array());

									byte[] encryptBuffer = compress(buffer.array());

									ByteBuffer encryptedBuffer = null;
									if (encrypt) {
										try {
											if (mEncryptNoteSalt == null
													|| mEncryptNoteKey == null || mEncryptNotePW == null
													|| !mEncryptNotePW.equals(encryptPW)) {
												mEncryptNotePW = encryptPW;
												mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
												mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
											}
											encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
											encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
										} catch (Exception e) {
											encryptedBuffer = null;
											e.printStackTrace();
										}
									} else {
										encryptedBuffer = ByteBuffer.wrap(encryptBuffer);
									}

									if (encryptedBuffer != null) {
										if (encrypt_per_user_passphrase) {
											mediaID = FileTransferActivity.md5(encryptedBuffer.array());
										} // else mediaID stays same as for symetric encryption

										String.format(": send attachment to nos: attachmentId=%s", mediaID);
										
										mCurrentLocalPathIx = i;
										mMediaBufferMediaIDs[i] = mediaID;

										if (!sendMediaBufferToNOS(encryptedBuffer, mediaID, 3,
												phonenumber, mNoteToSend.getIdent(), false)) {
											uploadFailed = true;
										}
										attachmentID += mediaID + ";";
									}
								}
							}
						}
					}
				}
				if (!uploadFailed) {
					mCurrentLocalPathIx = 0; // if uploaded all successful, reset ptr
											// for next chat item
					if (mMediaBufferMediaIDs != null)
						mMediaBufferMediaIDs = new String[0];
				}
			}

		} else {

			if (mCurrentMediaBuffer != null && mCurrentMediaBufferNoteIdent != null && mCurrentMediaBufferNoteIdent.equals(noteToSend.getIdent())) {
				if (!sendMediaBufferToNOS(mCurrentMediaBuffer, mCurrentMediaBufferMediaID, 1, phonenumber, noteToSend.getIdent(), true)) {
					uploadFailed = true;
				} else {
					if (bigImage) {
						imgID = mCurrentMediaBufferMediaID;
					} else {
						smallImgID = mCurrentMediaBufferMediaID;
					}
					// null global vars after successfull upload
					mCurrentMediaBufferNoteIdent = null;
					mCurrentMediaBufferMediaID = null;
					mCurrentMediaBuffer = null;
				}
			}

			if (imgID == null && smallImgID == null && !uploadFailed) {
				int sendFileLen = 0, otherFileLen = 0;
				if (bigImage) {
					sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getResultFileName(noteToSend.getId())).length();
				} else {
					if (noteToSend.hasDrawing()) {
						sendFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getDrawingFileName(noteToSend.getId())).length();
					}
				}

				if ((noteToSend.hasPhoto() || noteToSend.hasVideo()) && !bigImage) {
					otherFileLen = (int) botherMeNotesDbHelper.getFileStreamPath(DataAdapter.getPhotoFileName(noteToSend.getId())).length();
				}

				if (sendFileLen > 0 || otherFileLen > 0) {
					ByteBuffer buffer = ByteBuffer.allocate(8 + sendFileLen + 8 + otherFileLen);
					buffer.putLong(sendFileLen);

					if (bigImage || noteToSend.hasDrawing()) {
						byte[] readBuffer = new byte[sendFileLen];

						FileInputStream fin = null;
						try {
							if (bigImage) {
								fin = botherMeNotesDbHelper.openResultFileInput(noteToSend.getId());
							} else {
								fin = botherMeNotesDbHelper.openDrawingFileInput(noteToSend.getId());
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);
					}

					buffer.putLong(otherFileLen);

					if (noteToSend.hasPhoto() || noteToSend.hasVideo()) {
						byte[] readBuffer = new byte[otherFileLen];

						FileInputStream fin = null;
						try {
							fin = botherMeNotesDbHelper.openPhotoFileInput(noteToSend.getId());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						try {
							fin.read(readBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						buffer.put(readBuffer);
					}

					String md5 = FileTransferActivity.md5(buffer.array());
					byte[] encryptBuffer = buffer.array();

					if (encrypt) {
						try {
							if (mEncryptNoteSalt == null || mEncryptNoteKey == null || mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encryptBuffer = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encryptBuffer);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//build enc-test to out buffer
					String encTest = "#TiJaStTtEpW";
					String encTestPW = "#ThisIsJustAStringToTestTheEncPW";

					byte[] encTestData = encTest.getBytes();
					byte[] encTestPWData = encTestPW.getBytes();

					if (encrypt) {
						try {
							if (mEncryptNoteSalt == null
									|| mEncryptNoteKey == null || mEncryptNotePW == null
									|| !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								mEncryptNoteSalt = SecureRandom.getInstance("SHA1PRNG").generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encTestPWData = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, encTestPWData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ByteBuffer finalBuffer = ByteBuffer.allocate(encryptBuffer.length+encTestData.length+encTestPWData.length);
					finalBuffer.put(encryptBuffer);
					finalBuffer.put(encTestData);
					finalBuffer.put(encTestPWData);
					
					ByteBuffer encryptedBuffer = finalBuffer;
					
					if (encrypt_per_user_passphrase) {
						// since ident/userid in list with redundantly saved
						// encrypted-md5, in case of different contacts
						// encrypt-pw, we need the encryptedBuffer-MD5
						// beforehand -> note: changes raw id to encrypted one
						// of same note for a possible different receiver
						// ident/user!!!
						md5 = FileTransferActivity.md5(encryptedBuffer.array());
					}// else md5 stays same:
					// for fileprocessing while uploading ALWAYS original
					// md5/id = with same encrypted encryptBuffer.array()
					// for uploading ALWAYS encrypted encryptBuffer.array()
					if (bigImage)
						imgID = md5 + "i";
					else
						smallImgID = md5 + "a";					
					
					if (bigImage) {
						String.format(": send images to nos: img_id=%s", imgID);
						sendPreviewToNOS(imgID, 1, phonenumber, noteToSend, encrypt ? encryptPW : null);
						if (!sendMediaBufferToNOS(encryptedBuffer, imgID, 1,
												phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					} else {
						String.format(": send images to nos: img_id=%s", smallImgID);
						sendPreviewToNOS(smallImgID, 1, phonenumber, noteToSend, encrypt ? encryptPW : null);
						if (!sendMediaBufferToNOS(encryptedBuffer, smallImgID, 1,
												phonenumber, noteToSend.getIdent(), false)) {
							uploadFailed = true;
						}
					}
				}
			}
		}

		return new MediaUploadResult(bigImage ? imgID : smallImgID, audioID, attachmentID, uploadFailed);
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Loads buffer with file data from NOS
	 */
	private ByteBuffer loadMediaBufferFromNOS(String mediaID, int mediaType, String phoneNumber) {

		String.format("loadMediaBufferFromNOS: mediaID=%s, mediaType=%d", mediaID, mediaType);
		
		writeXmppMsgToLogFile("loadMediaBufferFromNOS(" + mediaID + ", " + mediaType + ", " + phoneNumber + ");");

		ByteBuffer buffer = null;

		try {
			String appDeviceId = XMPPPhonenumber.getAppDeviceId();

			URL url = new URL("https://www.media-host.example/xmpp/note_media.php" + "?type=get" + "&id=" + mediaID + "&devid=" + appDeviceId + "&pn=" + phoneNumber + "&mtype=" + mediaType);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			
			urlConnection.setConnectTimeout(7000);
			urlConnection.setReadTimeout(7000);
			
			urlConnection.setRequestMethod("GET");
			String key = "mediauser:" + App.XMPP_URLS_PASSWORD;

			String encoded = Base64.encodeToString(key.getBytes(), Base64.DEFAULT).trim();
			urlConnection.setRequestProperty("Authorization", "Basic " + encoded);

			urlConnection.connect();

			int reply = urlConnection.getResponseCode();

			if (reply == 200) {
				InputStream is = urlConnection.getInputStream();

				int bufferSize = 8192;
				BufferedInputStream inBuffer = new BufferedInputStream(is, bufferSize);
				ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream(bufferSize);

				int len = 0, res = 0;
				byte[] buf = new byte[bufferSize];
				while ((res = inBuffer.read(buf)) != -1) {
					resultBuffer.write(buf, 0, res);
					len += res;
				}

				if (len > 0) {
					buffer = ByteBuffer.wrap(resultBuffer.toByteArray());
				}
			}

		} catch (IOException e) {
			
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", network err: " + e);
			if (!mSilent) {
				ShowNetworkError(e);
			}
			
			String.valueOf("loadMediaBufferFromNOS: " + e);
		}

		if (buffer == null) {
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", return null");
		} else {
			writeXmppMsgToLogFile("loadMediaBufferFromNOS id=" + mediaID + ", return len=" + buffer.capacity());
		}

		return buffer;
	}


    /**
     * Returns true at once if a non-empty preview file already exists. It returns false when the
     * download is missing or empty, or when a password trailer is present but fails its check.
     */
    private boolean loadPreviewFromNOS(String mediaChunks, int number, String phonenumber_from_match, DataAdapter.BotherMeNoteInfo msginfo, String passw)
    {
        writeXmppMsgToLogFile("loadPreviewFromNOS(" + mediaChunks + ", " + number + ", " + phonenumber_from_match + ");");

        DataAdapter da = new DataAdapter();

        String previewPathName = da.getDataPath() + File.separator + DataAdapter.getPreviewFileName(msginfo.getId());
        File previewFile = new File(previewPathName);
        // A zero-length file left by an earlier failed write is not treated as cached, so it is
        // fetched again.
        if (previewFile.exists() && previewFile.length() > 0)
        {
            writeXmppMsgToLogFile("loadPreviewFromNOS file.exists -> return true");
            return true;
        }

        String mediaChunksPre = mediaChunks + "_pre";
        ByteBuffer ioBuffer = loadMediaBufferFromNOS(mediaChunksPre, number, phonenumber_from_match);

        if (ioBuffer == null || ioBuffer.capacity() == 0)
            return false;

        byte[] byteArray = ioBuffer.array();

        byte[] byteArrayDecryptedKey = null;
        // Buffers of 76 bytes or less have no room for the trailer and skip the password check.
        // The trailer is a 12-byte tag followed by a 64-byte key block. For 1000 bytes, the tag is
        // at 924..935 and the block at 936..999.
        if (byteArray.length > 76)
        {
            byte[] dstTag = new byte[12];
            System.arraycopy(byteArray, byteArray.length - 76, dstTag, 0, 12);

            String tag = new String(dstTag, Charset.forName("UTF-8"));
            if (tag.equals("#TiJaStTtEpW"))
            {
                byte[] seckey = new byte[64];
                System.arraycopy(byteArray, byteArray.length - 64, seckey, 0, 64);

                try
                {
                    byte[] tmpSalt = Arrays.copyOfRange(seckey, 0, 16);
                    // Derive a new key only when the salt or the password differs from the cached
                    // pair. Otherwise the cached key is reused.
                    synchronized (mDecryptNoteLock)
                    {
                        if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                                mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(passw))
                        {
                            mDecryptNotePW  = passw;
                            mDecryptNoteSalt = Arrays.copyOfRange(seckey, 0, 16);
                            mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                        }

                        byteArrayDecryptedKey = decodeBuffer(mDecryptNoteKey, seckey);
                    }
                }
                catch(Exception ignored) { }

                if (byteArrayDecryptedKey != null)
                {
                    tag = new String(byteArrayDecryptedKey, Charset.forName("UTF-8"));
                    // The decrypted key block must begin with this 32-character check string. If
                    // it does not, the password is wrong and no preview is written.
                    if (!tag.substring(0,32).equals("#ThisIsJustAStringToTestTheEncPW")) {
                        return false;
                    }
                }
                else
                    return false;
            }
            else
                return false;
        }

        byte[] byteArrayDecrypted = null;
        try
        {
            // The payload carries its own salt in its first 16 bytes. If that differs from the key
            // block's salt, the cached key is derived again here.
            byte[] tmpSalt = Arrays.copyOfRange(byteArray, 0, 16);
            synchronized (mDecryptNoteLock)
            {
                if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                        mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(passw))
                {
                    mDecryptNotePW  = passw;
                    mDecryptNoteSalt = Arrays.copyOfRange(byteArray, 0, 16);
                    mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                }

                byteArrayDecrypted = decodeBuffer(mDecryptNoteKey, byteArray);
            }
        }
        catch(Exception ignored) { }

        if (byteArrayDecrypted != null)
        {
            ByteBuffer buffer = ByteBuffer.wrap(byteArrayDecrypted);
            byte[] dst;
            FileOutputStream fos = null;

            int previewlen = byteArray.length - 12 - (byteArrayDecryptedKey != null ? byteArrayDecryptedKey.length:0);

            if (msginfo.hasPhoto() || msginfo.hasVideo())
            {
                try
                {
                    if (previewlen > 0)
                    {
                        fos = da.openPreviewFileOutput(msginfo.getId());
                        dst = new byte[previewlen];
                        buffer.get(dst, 0, previewlen);
                        fos.write(dst, 0, previewlen);
                    }
                }
                catch(Exception ignored) { }
                finally
                {
                    if (fos != null)
                        try { fos.close(); } catch(IOException ignored) { }
                }
            }

            // Write errors are swallowed above, so the file's existence decides the result.
            if (!previewFile.exists())
                return false;
        }
        return true;
    }

    /**
     * Replaces each "<imgsrc#" placeholder with an <img> tag pointing at a local memoji file. The
     * 32 characters after the 8-character marker name the media to fetch. Returns "" if a password
     * trailer fails its check.
     */
    private String loadImagesFromNosAndPutThemIntoText(DataAdapter.BotherMeNoteInfo msginfo)
    {
        String myDecMsg = msginfo.getText();
        DataAdapter da = new DataAdapter();
        int i = 0;

        int where = myDecMsg.indexOf("<imgsrc#");
        int where2 = (where != -1) ? myDecMsg.indexOf(">", where) : -1;
        while (where != -1 && where2 != -1)
        {
            // A 1-based index per placeholder, also used for the file name. It advances even when
            // the download fails.
            i++;
            String fnm = myDecMsg.substring(where + 8, where + 8 + 32);

            ByteBuffer ioBuffer = loadMediaBufferFromNOS(fnm, 1, mMyPhonenumber);

            if (ioBuffer != null && ioBuffer.capacity() > 0)
            {
                byte[] byteArray = ioBuffer.array();
                byte[] byteArrayDecryptedKey = null;
                // buffers without a password tag are compressed before encryption
                boolean encryptedAsSystem = true;
                String receiverPW = null;

                if (byteArray.length > 76)
                {
                    // The first 32 characters of the message group serve as the contact id for the
                    // receiver's own password. App.ENCRYPT_NOTE_PW is used when there is none.
                    String bm_in_Key = msginfo.getMsgGroup().substring(0, 32);
                    if (msginfo.isEncryptedWithOwnPW())
                        receiverPW = getStringFromContactDBbyUserid(bm_in_Key, 16);
                    if (receiverPW == null || receiverPW.length() == 0)
                        receiverPW = App.ENCRYPT_NOTE_PW;

                    byte[] dstTag = new byte[12];
                    System.arraycopy(byteArray, byteArray.length - 76, dstTag, 0, 12);

                    String tag = new String(dstTag, Charset.forName("UTF-8"));
                    if (tag.equals("#TiJaStTtEpW")) {
                        encryptedAsSystem = false;
                        byte[] seckey = new byte[64];
                        System.arraycopy(byteArray, byteArray.length - 64, seckey, 0, 64);

                        try {
                            byte[] tmpSalt = Arrays.copyOfRange(seckey, 0, 16);
                            synchronized (mDecryptNoteLock) {
                                if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                                        mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(receiverPW)) {
                                    mDecryptNotePW = receiverPW;
                                    mDecryptNoteSalt = Arrays.copyOfRange(seckey, 0, 16);
                                    mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                                }

                                byteArrayDecryptedKey = decodeBuffer(mDecryptNoteKey, seckey);
                            }
                        } catch (Exception ignored) {
                        }

                        if (byteArrayDecryptedKey != null) {
                            tag = new String(byteArrayDecryptedKey, Charset.forName("UTF-8"));
                            if (!tag.substring(0, 32).equals("#ThisIsJustAStringToTestTheEncPW")) {
                                // A wrong password discards the whole text, not just this image.
                                return "";
                            }
                        }
                    }
                } else
                    receiverPW = null;

                byte[] byteArrayDecrypted = null;
                try {
                    byte[] tmpSalt = Arrays.copyOfRange(byteArray, 0, 16);
                    synchronized (mDecryptNoteLock) {
                        if (mDecryptNoteSalt == null || !Arrays.equals(tmpSalt, mDecryptNoteSalt) ||
                                mDecryptNoteKey == null || mDecryptNotePW == null || !mDecryptNotePW.equals(receiverPW)) {
                            mDecryptNotePW = receiverPW;
                            mDecryptNoteSalt = Arrays.copyOfRange(byteArray, 0, 16);
                            mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
                        }

                        byteArrayDecrypted = decodeBuffer(mDecryptNoteKey, byteArray);
                    }
                } catch (Exception ignored) {
                }

                if (encryptedAsSystem && byteArrayDecrypted != null)
                    byteArrayDecrypted = decompress(byteArrayDecrypted);

                // The decrypted layout is two 8-byte longs followed by the file bytes. The second
                // long gives the file length.
                if (byteArrayDecrypted != null && byteArrayDecrypted.length >= 16)
                {
                    ByteBuffer buffer = ByteBuffer.wrap(byteArrayDecrypted);
                    @SuppressWarnings("unused")
                    long actLength = buffer.getLong();
                    long storedLen = buffer.getLong();
                    // Bounding storedLen by remaining() rejects negative or oversized lengths
                    // before allocating. It also makes the int cast lossless.
                    if (storedLen >= 0 && storedLen <= buffer.remaining())
                    {
                        int fileLen = (int) storedLen;
                        byte[] dst = new byte[fileLen];
                        buffer.get(dst, 0, fileLen);
                        FileOutputStream fos = null;

                        try
                        {
                            fos = da.openMemojiFileOutput(msginfo.getId(), i);
                            fos.write(dst, 0, fileLen);
                        }
                        catch(Exception ignored) { }
                        finally
                        {
                            if (fos != null)
                                try { fos.close(); } catch(IOException ignored) { }
                        }
                    }
                }
            }

            // The tag is inserted even if nothing was written, so it may name a missing file.
            String imgNameGen = da.getMemojiFullFileName(msginfo.getId(), i);

            String addPart = "<img src=\"" + imgNameGen + "\"/>";

            myDecMsg = myDecMsg.substring(0, where) + addPart + " " + myDecMsg.substring(where2 + 1);

            where = myDecMsg.indexOf("<imgsrc#");
            // Search for '>' only from the placeholder onward. Tags inserted earlier contain '>'
            // and would otherwise match first.
            where2 = (where != -1) ? myDecMsg.substring(where).indexOf(">") + where : -1;
        }
        return myDecMsg;
    }

    /**
     * Builds a usage string from start counters plus the cloud provider of each configured
     * profile. A negative profile number is skipped. Example: cloudProfile 1 with cloudProvider1 =
     * 4, other profiles negative, gives "..._CV0_CLt4".
     */
    private static String calcRuntimeStats()
    {
        String rt = "APP" +    FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts") + "_" +
                "FC" +     FileTransferActivity.getSharedPreferencesLong("numberOfFCStarts") + "_" +
                "FM" +     FileTransferActivity.getSharedPreferencesLong("numberOfFMStarts") + "_" +
                "CFM" +    FileTransferActivity.getSharedPreferencesLong("numberOfCFMStarts") + "_" +
                "CSY" +    FileTransferActivity.getSharedPreferencesLong("numberOfCSYStarts") + "_" +
                "FT" +     FileTransferActivity.getSharedPreferencesLong("numberOfFTStarts") + "_" +
                "FTFR" +   FileTransferActivity.getSharedPreferencesLong("numberOfFTFRStarts") + "_" +
                "FTD" +    FileTransferActivity.getSharedPreferencesLong("numberOfFTDStarts") + "_" +
                "FTU" +    FileTransferActivity.getSharedPreferencesLong("numberOfFTUStarts") + "_" +
                "CP" +     FileTransferActivity.getSharedPreferencesLong("numberOfCPStarts") + "_" +
                "CV" +     FileTransferActivity.getSharedPreferencesLong("numberOfCVStarts");

        int profile;

        String cltp = "CL";
        profile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
        if (profile >= 0)
        {
            cltp += "t" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);
        }

        profile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
        if (profile >= 0)
            cltp +=   "p" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        profile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
        if (profile >= 0)
            cltp +=   "c" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        profile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
        if (profile >= 0)
            cltp +=   "s" + FileTransferActivity.getSharedPreferencesInt("cloudProvider" + profile);

        rt += "_" + cltp;

        return rt;
    }

    /**
     * The stored timestamp is in milliseconds and is compared in whole seconds. A missing or
     * unparsable value (0) counts as old, and a negative one never does. Example: stored
     * 1,000,000,000 ms becomes old once now exceeds 1,021,600 s.
     */
    public static boolean phonenumbersSentTimestampIsOld()
    {
        long mCTimeInMillis = Calendar.getInstance().getTimeInMillis();
        long mPhonenumbersSentTimestamp = 0;
        try { mPhonenumbersSentTimestamp = getSharedPreferencesLong_Cached("pnsSentTimestamp"); }
        catch (NumberFormatException nfe) { mPhonenumbersSentTimestamp = 0; }
        // older than six hours (in seconds)
        return (mPhonenumbersSentTimestamp == 0 ||
                    (mPhonenumbersSentTimestamp > 0 &&
                        mCTimeInMillis / 1000 > mPhonenumbersSentTimestamp / 1000 + 21600L));
    }


	private boolean sendPhonenumbersToNosAndGetJids_core(boolean myNumberOnly)
	{
		if(App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 2;
			if(ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		}

		List<XMPPContact> contactListFromDB = null;
		String phonenumbers = "";
		List<String> normalizedPhonenumberList = new ArrayList<String>();
		List<String> prefixedPhonenumberList = new ArrayList<String>();
		if(myNumberOnly)
		{
			phonenumbers = mMyPhonenumber + "\n";
		}
		else
		{
			if(((mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0) && phonenumbersSentTimestampIsOld()))
				ClearPhonenumbersSentList();

			if(App.XMPPGlobals.mSyncContactsAfterStartIsDone)
			{
				if(((mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0) && !AreNotSentPhonenumbersInContacts() && mMyPhonenumber.equals(getSharedPreferencesString_Cached("LastUsedXMPPNr")))) // nothing to do
				{
					return true; 
				}
			}
			else
			{
				App.XMPPGlobals.mSyncContactsAfterStartIsDone = true;
			}

			String myPhonenumberPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(mMyPhonenumber);

			if(mMyPhonenumber.equals("")) // not a valid number
			{
				phonenumbers = "---\n"; // to recognize unregistered
			}
			else
			{
				String myPhonenumberOldPrefix = "";
				String myOldNr = getSharedPreferencesString_Cached("XmppPhoneNrOld");
				if (!myOldNr.equals("")) 
				{
					removeSharedPreference_Cached("XmppPhoneNrOld");
					if(!myOldNr.equals(mMyPhonenumber))
						myPhonenumberOldPrefix = myOldNr + ",";
				}

				phonenumbers = myPhonenumberOldPrefix + mMyPhonenumber + "\n";
				phonenumbers = phonenumbers + mMyPhonenumber + "\n";
			}

			if(mPhonenumberToBeSynced != null && mPhonenumberToBeSynced.length() > 0) // a single contact is to be synced
			{			
				XMPPContact contact = getXMPPContactFromDB(mPhonenumberToBeSynced, 4);
				if(contact == null)
					contact = new XMPPContact(mPhonenumberToBeSynced, "", "", "", null, "", "", false, "", "", "", false, 0);
				contactListFromDB = new ArrayList<XMPPContact>();
				contactListFromDB.add(contact);
				phonenumbers = phonenumbers + mPhonenumberToBeSynced + "\n";
			}
			else // otherwise send all contacts from db
			{
				contactListFromDB = getAllContactsFromDB(0, false);
				
				writeXmppMsgToLogFile("sendPhonenumbersToNosAndGetJids_core: contactListFromDB=" + contactListFromDB.size());
				
				contactListFromDB.add(new XMPPContact("55566727777877678", "", "", "App Support", null, "", "", false, null, null, "", false, 0));

				for(int i=0; i<contactListFromDB.size(); i++)
				{
					XMPPContact contact = contactListFromDB.get(i);
					if(contact.regPhonenumber != null && !contact.regPhonenumber.isEmpty()) // is already checked
						mRegisteredContacts++;
					if(contact.normPhonenumber == null || contact.normPhonenumber.length() < 5) // then it is an anonymous contact
						continue;
					AddPhonenumberToPhonenumbersSentList(contact.normPhonenumber);
					String phonenumber = AddPrefixToPhonenumber(contact.normPhonenumber, myPhonenumberPrefix);
					if (phonenumber != null && !phonenumber.equals(""))
					{
						if(!phonenumbers.contains("\n" + phonenumber + "\n"))
						{
							normalizedPhonenumberList.add(contact.normPhonenumber);
							prefixedPhonenumberList.add(phonenumber);
							phonenumbers = phonenumbers + phonenumber + "\n";

						}
					}
				}
			}
		} // not 'myNumberOnly'

		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: send phonenumbers to server\n");

		String answer = "";
		long timestampSend = 0;
		long timestampReceive = 0;

		synchronized(App.XMPPGlobals.getNosltdLock()) {
			URL url;
			try
			{
				String deviceid = XMPPPhonenumber.getAppDeviceId();
				final String packageName = App.getContext().getPackageName();
				int myApp1VersionCode = 0;
				try {
				    myApp1VersionCode = App.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException ignored) { ignored.printStackTrace(); }

				String stats = calcNoteStats() + ";" + calcRuntimeStats(); 						
				url = new URL("https://www.contacts-server.example/xmpp/get_xmpp_ids_gcs_v2.php"
						+ "?deviceid=" + deviceid
						+ "&vc=" + myApp1VersionCode
						+ "&stats=" + stats
						+ "&devicetoken=" + FileTransferActivity.getSharedPreferencesString("firebaseToken")
						+ "&info=" + XMPPPhonenumber.GetPhoneInfoString());

				if(myNumberOnly 
						&& (!getSharedPreferencesBoolean_Cached("autoRegistered555Number")
								|| (App.wallet != null && (App.wallet.getTotal() > 0 || App.wallet.getCashTotal() > 0))
								|| hasANoteEverBeenSentOrReceived()
								)
						)
				{
					String olduserid = App.XMPPGlobals.getMyXmppUseridOld();
					if(olduserid.isEmpty())
						olduserid = App.XMPPGlobals.getMyXmppUserid();
					if(!olduserid.isEmpty())
						url = new URL(url.toString() + "&olduserid=" + olduserid);
				}


				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);
				connection.setDoOutput(true);
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestMethod("POST");
				
				String userPassword = "xmppclient" + ":" + App.XMPP_URLS_PASSWORD;
				String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT).trim();
				connection.setRequestProperty("Authorization", "Basic " + encoding);

				timestampSend = System.currentTimeMillis() / 1000L;
				
				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(phonenumbers);
				wr.flush();	
				wr.close();

				InputStreamReader reader = new InputStreamReader(connection.getInputStream());
				BufferedReader rd = new BufferedReader(reader, 8192);
				String line;
				while ((line = rd.readLine()) != null && line.length()>0)
				{
					answer += line + "\n";
				}
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: received answer\n");
				
				reader.close();
				rd.close();
				
				timestampReceive = System.currentTimeMillis() / 1000L;
				mLastSellerPing = timestampReceive + App.mDiffNosServerTimeVsLocalTime;
			} // try
			catch (IOException e)
			{
				if(!mSilent)
					ShowNetworkError(e);
				String alttext= "sendPhonenumbersToNosAndGetJids: " + e;
				writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: network err -> return false\n");
				ClearPhonenumbersSentList();
				return false;
			}
		}

		if(!myNumberOnly && (mPhonenumberToBeSynced == null || mPhonenumberToBeSynced.length() == 0))
		{	
			long pnsSentTimestamp = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
			putSharedPreferencesLong_Cached("pnsSentTimestamp", pnsSentTimestamp);
			WritePhonenumbersSentToPrefs();
		}

		Scanner scanner = new Scanner(answer);
		String previousPhonenumber = "";
		mRegisteredContacts = 0;
		mUnregisteredNumbers.clear();

		List<String> listOfPhonenumbers = new ArrayList<String>();
		// 'answer' does not differentiate the jids per number. Numbers which are not registered have no jid at all
		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();

			if(line.contains(":"))
			{
				String[] newVal = line.split(":");
				if(newVal.length >= 3)
				{
					listOfPhonenumbers.add(newVal[0]);
				}
			}
			else if (line.indexOf("not_registered")!=-1)
			{
				int index = line.indexOf("not_registered");
				String phonenumber = line.substring(0, index);
				mUnregisteredNumbers.add(phonenumber);
			} 				
		}

		List<String> listOfBothermeContacts = getPhonenumbersWithBotherMeRawContactId(listOfPhonenumbers);
		List<Integer> listOfBothermeRawContactIds = getRawContactIdsForPhonenumbers(listOfPhonenumbers);

		scanner = new Scanner(answer);
		int linecount = 0;

		String reply_for_ratings_url = "";
		boolean respondedWithXXXAlter = false;

		while (scanner.hasNextLine())
		{
			String line = scanner.nextLine();
			linecount++;
			if(linecount == 1 && !mMyPhonenumber.equals("")) // then my phonenumber is guaranteed to be the first line
			{
				if(line.startsWith("not_registered") || line.startsWith("unregistered"))
				{
					CloseConnection();
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
				else if(line.contains(":"))
				{
					String newVal[] = line.split(":");
					if(newVal.length >= 4)
					{
						String myPhonenumber = newVal[0];
						String myJid = newVal[1];
						String myPassword = newVal[2];
						String myUserid = newVal[3];
						String myProfileImage = null;
						if(newVal.length > 4)
							myProfileImage = newVal[4];
						if(newVal.length > 5) // add correction to estimated server time
						{
							long diff_server_vs_client = timestampReceive - timestampSend; // this value is inaccurate ... but better than nothing
							long nosar_server_timestamp = Long.parseLong(newVal[5]);
							if(diff_server_vs_client > 0)
								diff_server_vs_client /= 3;
							else
								diff_server_vs_client = 0;
							App.mNosServerTime = nosar_server_timestamp + diff_server_vs_client;
							
							putSharedPreferencesLong_Cached("serverTime", App.mNosServerTime);
							App.mDiffNosServerTimeVsLocalTime = App.mNosServerTime - timestampReceive;
							putSharedPreferencesLong_Cached("diffToServerTime", App.mDiffNosServerTimeVsLocalTime);
						}
						
						reply_for_ratings_url += myUserid + "\n";
						
						writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: myphonenumber=" + myPhonenumber
								+ ", myjid=" + myJid
								+ ", myuserid=" + myUserid
								+ "\n");
						
						if(!myJid.equals(App.XMPPGlobals.getMyXmppJid()))
							CloseConnection(); // the next getXmppConnection logs in as the new user
						App.XMPPGlobals.setMyXmppJid(myJid);
						App.XMPPGlobals.setMyXmppPW(myPassword);
						App.XMPPGlobals.setMyXmppUserid(myUserid);
						
						String myLastProfilePicName = getSharedPreferencesString_Cached("ProfileImage");
						String myNr2 = getSharedPreferencesString_Cached("XmppPhoneNrAdd");
						boolean isAdditionalNumber = false;
						if(myNr2 != null && myPhonenumber.equals(myNr2))
						{
							myLastProfilePicName = getSharedPreferencesString_Cached("ProfileImageAdd");
							isAdditionalNumber = true;
						}
						boolean doUploadMyProfileImage = true;
						if(myProfileImage != null) // the server has a profile image entry for my number
						{// Check if this is a different profile image. 
							if(myProfileImage.equals("noimage"))
							{ // no image on the server: remove the local one, no upload
								if(myLastProfilePicName.length() > 0)
								{
									String myLastProfilePicFileName = (App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName).replace(".enc", ".jpg");
									File myProfileImageFileCheck =  new File(myLastProfilePicFileName);
									if(myProfileImageFileCheck.exists())
										myProfileImageFileCheck.delete();
									if(isAdditionalNumber)
										putSharedPreferencesString_Cached("ProfileImageAdd", "");
									else
										putSharedPreferencesString_Cached("ProfileImage", "");
								}
								doUploadMyProfileImage = false;
							}
							else
							{
								// myprofileimage is already set ... check if filename is different from local image and if date is newer.
								long myProfileImageTimeStamp = 0;
								File myProfileImageFile = null;
								long myLastProfileImageTimeStamp = 0;
								String[] strSplit = myProfileImage.split("\\.");
								if (strSplit.length>0 && strSplit[0] != null && strSplit[0].length() > 0) // strip off .jpg.enc
								{
									String[] timeStampSplit = strSplit[0].split("_"); // strip off '_'
									if(timeStampSplit.length > 1 && timeStampSplit[1] != null && timeStampSplit[1].length() > 0)
										myProfileImageTimeStamp = Long.parseLong(timeStampSplit[1]);
								}
								if(myLastProfilePicName.length() > 0)
								{
									strSplit = myLastProfilePicName.split("\\.");
									if (strSplit.length>0 && strSplit[0] != null && strSplit[0].length() > 0) // strip off .jpg.enc
									{
										String[] timeStampSplit = strSplit[0].split("_"); // strip off '_'
										if(timeStampSplit.length > 1 && timeStampSplit[1] != null && timeStampSplit[1].length() > 0)
											myLastProfileImageTimeStamp = Long.parseLong(timeStampSplit[1]);
									}
									String myLastProfilePicFileName = App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName;
									myProfileImageFile =  new File(myLastProfilePicFileName);
								}
								if(myProfileImageFile == null || !myProfileImageFile.exists() || myProfileImageFile.length() == 0
										|| myLastProfileImageTimeStamp < myProfileImageTimeStamp)
								{
									doUploadMyProfileImage = false;
									List<String> image_names = new ArrayList<String>();
									image_names.add(myProfileImage);
									loadNewProfileImagesFromNOS(image_names, true, isAdditionalNumber);
								}
								else if(myLastProfileImageTimeStamp > 0 && myLastProfileImageTimeStamp > myProfileImageTimeStamp)
								{// upload new profile
									doUploadMyProfileImage = true;
								}
								else
								{
									doUploadMyProfileImage = false;
								}
							}
						}
						if(doUploadMyProfileImage)
						{// then upload it to the server, if available
							File myProfileImageFile =  null;
							if(myLastProfilePicName.length() > 0)
							{
								String myLastProfilePicFileName = App.getContext().getFilesDir().getPath() + File.separator + myLastProfilePicName;
								myProfileImageFile =  new File(myLastProfilePicFileName);
							}
							if(myProfileImageFile != null && myProfileImageFile.length() > 0) // file must exist
							{
								ByteBuffer myImageData;
								int size = (int) myProfileImageFile.length();
								byte[] bytes = new byte[size];
								try 
								{
									BufferedInputStream buf = new BufferedInputStream(new FileInputStream(myProfileImageFile));
									buf.read(bytes, 0, bytes.length);
									buf.close();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
								if(size > 0)
								{
									myImageData = ByteBuffer.wrap(bytes);
									int capacity = myImageData.capacity();
									if(capacity > 0)
										sendMyProfileImageToNOS(myImageData, isAdditionalNumber);
								}
							}
						} 
						
						putSharedPreferencesString_Cached("MyXmppJid1", myJid);
					}
				}
				else if(line.contains("unregistered"))
				{
					App.XMPPGlobals.setMyXmppJid("");
					App.XMPPGlobals.setMyXmppPW("");
					App.XMPPGlobals.setMyXmppUserid("");
					XMPPPhonenumber.DeletePhonenumber(false);
				}
			}
			else if(line.contains(":")) // then it is phonenumber:jid:userid:status:...:blockstate:newprofileimage
			{
				String newVal[] = line.split(":");
				if(newVal.length>=3)
				{
					String phonenumber = newVal[0];
					
					if(phonenumber != null)
					{
						String jid = newVal[1];
						String userid = newVal[2];
						String status = "";
						if(newVal.length > 3)
							status = newVal[3];
						String blockState = null;
						if(newVal.length > 5)
							blockState = newVal[5];
						String newProfileImage = null;
						if(newVal.length > 6)
							newProfileImage = newVal[6];

						reply_for_ratings_url += userid + "\n";

						String jidprefix = "";
						String[] jidprefixarr = jid.split("#");
						if(jidprefixarr.length > 0 && jidprefixarr[0] != null && ! jidprefixarr[0].isEmpty()) 
							jidprefix = jidprefixarr[0];
						else
							jidprefix = jid;

						if(status.length() > 0)
							jid += "#" + status;

						String cachedImageName = getStringFromContactDBbyUserid(userid, 9);
						
						int rawContactId = listOfBothermeRawContactIds.get(listOfPhonenumbers.indexOf(phonenumber));
						if(rawContactId != 0)
						{
							writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids#" + linecount + ": createAndJoinBothermeSystemContact(" + phonenumber + ")\n");
							boolean hasAggregationException = listOfBothermeContacts.contains(phonenumber);
							createAndJoinBothermeSystemContact(phonenumber, rawContactId, hasAggregationException);
							if(!hasAggregationException)
								listOfBothermeContacts.add(phonenumber);
						}

						
						boolean blocked = blockState != null && blockState.equals("blocked");
						
						if(contactListFromDB != null)
						{
							for(int i=0; i<contactListFromDB.size(); i++)
							{					
								XMPPContact contact = contactListFromDB.get(i);
								if(contact.normPhonenumber != null && PhonenumbersMatch(contact.normPhonenumber, phonenumber))
								{
									if(phonenumber!=null && !previousPhonenumber.equals(phonenumber))
									{
										previousPhonenumber = phonenumber;
										if(contact.jids != null)
											Arrays.fill(contact.jids, "");
									} 
									
									if(contact.jids == null)
									{
										contact.jids = new String[2];
										Arrays.fill(contact.jids, "");
										contact.jids[0] = jid;
									}
									else
									{
										for(int k=0; k<contact.jids.length; k++)
										{
											if(contact.jids[k] != null && contact.jids[k].startsWith(jidprefix))
											{
												if(!contact.jids[k].equals(jid))
												{
													contact.jids[k] = jid;
												}
												break;
											}
											else if(contact.jids[k] == null
													|| contact.jids[k].length() == 0)
											{
												contact.jids[k] = jid;
												break;
											}
										}
									}
									
									contact.regPhonenumber = phonenumber;
									if(contact.orgPhonenumber == null || contact.orgPhonenumber.length() == 0)
									{
										contact.orgPhonenumber = NormalizePhonenumber(phonenumber);
									}
									contact.userid = userid;
									contact.os = status;
									
									contact.profileImage = cachedImageName;
									contact.blocked = blocked;
									if(contact.regPhonenumber.equals("55566727777877678"))
										contact.name = "App Support";
									else if(contact.regPhonenumber.equals("55515021502"))
										contact.name = "1502 Support";
									contactListFromDB.remove(i);
									contactListFromDB.add(i, contact);
									
									mRegisteredContacts++;
									saveUserDataInDB(contact);
									break;
								}
							}
						}
						
						if(newProfileImage != null)
						{
							if(newProfileImage.equals("noimage"))
							{
								if(cachedImageName != null && cachedImageName.length() > 0)
								{
									String myLastProfilePicFileName = (App.getContext().getFilesDir().getPath() + File.separator + cachedImageName).replace(".enc", ".jpg");
									File myNewProfileImageFileCheck =  new File(myLastProfilePicFileName);
									if(myNewProfileImageFileCheck.exists())
										myNewProfileImageFileCheck.delete();
									updateXMPPContactInDBbyUserid(userid, "", 9);
								}
							}
							else if(cachedImageName == null || cachedImageName.length() == 0 || !cachedImageName.regionMatches(0, newProfileImage, 0, cachedImageName.length() - 3))
							{
								boolean alreadyInList = false;
								for(int i=0; i<mNewProfileImages.size(); i++)
								{
									if(mNewProfileImages.get(i).equals(newProfileImage))
										alreadyInList = true;
								}
								if(!alreadyInList)
									mNewProfileImages.add(newProfileImage);
							}
						}
						
						if(!listOfBothermeContacts.contains(phonenumber))
							updateXMPPContactInDBbyUserid(userid, 0L, 20);
					}
				}
			}
			else
			{
				int index = line.indexOf("not_registered");
				if (index!=-1)
				{
					String intnr = line.substring(0, index);
					
					if (intnr!=null && intnr.startsWith("00") || intnr.startsWith("555"))
					{
						writeToLogFile("not_registered " + intnr);

						if(contactListFromDB != null)
						{
							for(int i=0; i<contactListFromDB.size(); i++)
							{
								XMPPContact tmpContact = contactListFromDB.get(i);
								if(tmpContact != null && tmpContact.regPhonenumber != null && !tmpContact.regPhonenumber.equals(""))
								{
									if(tmpContact.normPhonenumber != null && PhonenumbersMatch(tmpContact.normPhonenumber, intnr))
									{
										deleteBothermeSystemContact(intnr, tmpContact.rawContactID);

										updateXMPPContactInDBbyPhonenumber(tmpContact.normPhonenumber, "", 3);

										break;
									}
								}
							}
						}
						int index2 = prefixedPhonenumberList.indexOf(intnr);
						if(index2 != -1)
						{
							String normPhoneNumber = normalizedPhonenumberList.get(index2);
							String[] jids = new String[2];
							Arrays.fill(jids, "");
							updateXMPPContactInDBbyPhonenumber(normPhoneNumber, jids, 6);
						}
					}
				} 
				else
				{
					index = line.indexOf("#");
					if (index!=-1)
					{
						String[] jids2 = line.split("#");
						if(jids2.length >= 1)
						{
							String[] jids = new String[2];
							Arrays.fill(jids, "");
							for(int index3=0; index3 < jids2.length; index3++)
							{
								String jid = jids2[index3];
								if(jid.isEmpty())
									continue;
								if(index3 > 0 && jid.contains(";"))
								{
									String[] jidparams = jid.split(";");
									if(jidparams.length >= 5)
										jid = jidparams[0];
								}
								jids[index3] = jid;
							}
							App.XMPPGlobals.setMyXmppJids(jids);
						}
					}
					else
					{
						index = line.indexOf("&");
						if (index!=-1)
						{
							String[] newVal2 = line.split("&");
							if(newVal2.length >= 1)
							{
								String myAdditionalPhonenumber = newVal2[0];
								if(!myAdditionalPhonenumber.equals("") 
										&& !XMPPPhonenumber.ReadAdditionalPhonenumber().equals(myAdditionalPhonenumber))
								{
									XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
									xmppPhonenumber.SaveAdditionalPhonenumber(myAdditionalPhonenumber, false);
								}
							}
							respondedWithXXXAlter = true;
						}
					}
				}
			}

		}
		
		scanner.close();
		
		{
			if(reply_for_ratings_url.length() > 0)
			{
				try
				{
					URL url2 = new URL("https://ratings-server.example/coinage/ratings.php");
					HttpsURLConnection connection2 = (HttpsURLConnection) url2.openConnection();
					connection2.setAllowUserInteraction(false);
					connection2.setInstanceFollowRedirects(true);
					connection2.setDoOutput(true);
					connection2.setConnectTimeout(7000);
					connection2.setReadTimeout(7000);
					connection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection2.setRequestMethod("POST");									
					String userPassword = "xmppclient" + ":" + App.XMPP_URLS_PASSWORD;
					String encoding = Base64.encodeToString(userPassword.getBytes(), Base64.DEFAULT).trim();
					connection2.setRequestProperty("Authorization", "Basic " + encoding);
					
					long timestampSend2 = System.currentTimeMillis() / 1000L;
					
					OutputStreamWriter wr2 = new OutputStreamWriter(connection2.getOutputStream());
					wr2.write(reply_for_ratings_url);
					wr2.flush();	
					wr2.close();
					
					InputStreamReader reader2 = new InputStreamReader(connection2.getInputStream());
					BufferedReader rd2 = new BufferedReader(reader2, 8192);
					String line2;
					while ((line2 = rd2.readLine()) != null && line2.length()>0)
					{
						String[] numbersStr = line2.split(":");
						if(numbersStr.length == 3)
						{
							int ratingNum = Integer.parseInt(numbersStr[1]);
							int noteNum = Integer.parseInt(numbersStr[2].trim());
							updateXMPPContactInDBbyUserid(numbersStr[0], ratingNum, 25);
							updateXMPPContactInDBbyUserid(numbersStr[0], noteNum, 26);
						}
					}
				}
				catch (Exception e)
				{
					
				}
			}
		}			
		writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids: return\n");

		if(!respondedWithXXXAlter && !XMPPPhonenumber.ReadAdditionalPhonenumber().isEmpty())
		{
			XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
			xmppPhonenumber.UnregisterPhonenumberCore(true, true, false);
		}

		if(mShowSyncReadyToast)
			XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.syncCompleted));
		
		if(App.getCurrentActivity().startsWith("ContactPicker"))
		{
			ContactPickerActivity.syncAnimMode = 0;
			if(ContactPickerActivity.contactPickerIsActive)
				ContactPickerActivity.updateFromExtern();
		}
		
		return true;
	}


    /**
     * The clean-contacts path skips the lock and does not load the collected profile images here.
     * The other path syncs under the lock and loads images afterwards, outside it.
     */
    public boolean sendPhonenumbersToNosAndGetJids(boolean _calledFromCleanContactsList) {
        writeToLogFile("XMPPTransfer: sendPhonenumbersToNosAndGetJids\n");
        mNewProfileImages = new ArrayList<>();
        boolean ret;
        if (_calledFromCleanContactsList)
            ret = sendPhonenumbersToNosAndGetJids_core(_calledFromCleanContactsList);
        else {
            synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
                ret = sendPhonenumbersToNosAndGetJids_core(_calledFromCleanContactsList);
            }
            if (mNewProfileImages.size() > 0) {
                loadNewProfileImagesFromNOS(mNewProfileImages, false, false);
                mNewProfileImages.clear();
            }
        }
        return ret;
    }

    /**
     * Syncs only the given numbers, for example the contact of a service, one after the other the
     * way a single contact is synced, so their user ids and jids land in the contacts DB. Returns
     * false if any of them failed.
     */
    public boolean sendPhonenumbersToNosAndGetJids_core(boolean myNumberOnly, List<String> phonenumbersToBeSynced) {
        boolean ret = true;
        for (String phonenumber : phonenumbersToBeSynced) {
            mPhonenumberToBeSynced = phonenumber;
            if (!sendPhonenumbersToNosAndGetJids(myNumberOnly))
                ret = false;
        }
        mPhonenumberToBeSynced = "";
        return ret;
    }

    /**
     * Fetches the jids for one userid and stores them as one contact. The returned array holds the
     * stored values from column 22, or two empty strings when none are stored. Its entries are
     * overwritten in order by response jids without their '#' suffix. Returns null on a network
     * error.
     */
    private static String[] sendUseridToNosAndGetJids(final String useridToBeSynced, final boolean add_Win) {
        writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: useridToBeSynced " + useridToBeSynced + " to nos\n");
        String alreadyJids[] = getStringsFromContactDBbyUserid(useridToBeSynced, 22);
        if (alreadyJids != null) {
            writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: useridToBeSynced already in DB -> return");
        } else {
            // create a String Array
            alreadyJids = new String[2];
            Arrays.fill(alreadyJids, "");
        }
        String retStr = "";
        // Server calls in this class that take this lock run one at a time.
        synchronized (App.XMPPGlobals.getNosltdLock()) {
            try {
                final String devid = XMPPPhonenumber.getAppDeviceId();
                // Only useridToBeSynced is URL-encoded, so device id and phone number must already
                // be URL-safe.
                URL url = new URL("https://www.appvendor.example/xmpp/get_xmpp_ids_for_userid.php?deviceid=" + devid + "&phonenumber=" + (XMPPPhonenumber.ReadPhonenumber()) + "&useridToBeSynced=" + URLEncoder.encode(useridToBeSynced, "UTF-8"));
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                // Send request
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("xmppclient2:" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim());

                // A non-200 reply leaves retStr empty, so nothing is saved and the default array
                // is returned.
                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    // Get Response
                    InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader br = new BufferedReader(isReader, 8192);
                    String curr_line;
                    while ((curr_line = br.readLine()) != null) {
                        // Reading stops at the first empty line, and later lines are ignored.
                        if (curr_line.length() <= 0) break;
                        retStr += curr_line + "\n";
                    }
                    isReader.close();
                    br.close();
                }
            } catch (IOException e) {
                writeToLogFile("XMPPTransfersendUseridToNosAndGetJids: network err -> return false\n");
                return null;
            }
        }
        Scanner scanner = new Scanner(retStr);
        XMPPContact contact = null; // can be used for saveUserDataInDB if changed in jid
        int alreadyJidsIndex = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.contains(":")) continue;
            // Line format is phonenumber:jid:name[:platform[:?:state]]. For example,
            // "123:abc#dev:Ann:android" gives jid "abc#dev#android" and base "abc".
            String field[] = line.split(":");
            if (field.length < 3) continue;
            String phonenumber = field[0];
            if (phonenumber == null) continue;
            String jid = field[1];
            String contactname = field[2];
            String platform = "";
            if (field.length > 3) platform = field[3];
            String stateOfContact = null;
            if (field.length > 5) stateOfContact = field[5];
            // "win" entries are skipped unless add_Win is set.
            if ("win".equals(platform) && !add_Win) continue;
            String jidField[] = jid.split("#");
            String jidWithoutDeviceid;
            if (jidField.length <= 0 || jidField[0] == null || jidField[0].isEmpty())
                jidWithoutDeviceid = jid; // should not happen
            else jidWithoutDeviceid = jidField[0];
            // Only as many bases as the array holds are returned, but extra jids still reach the
            // contact.
            if (alreadyJidsIndex < alreadyJids.length)
                alreadyJids[alreadyJidsIndex++] = jidWithoutDeviceid;
            if (platform.length() > 0) jid += "#" + platform;
            boolean blocked = stateOfContact != null && stateOfContact.equals("blocked");
            // The contact is built from the first accepted line only. Later lines add jids but not
            // their phonenumber, name, platform or blocked state.
            if (contact == null)
                contact = new XMPPContact(phonenumber, NormalizePhonenumber(phonenumber), contactname, "", null, platform, "", blocked, "", "", "", false, 0);
            // The contact starts without jids, so the first jid creates two slots.
            if (contact.jids == null) {
                contact.jids = new String[2];
                Arrays.fill(contact.jids, "");
                contact.jids[0] = jid;
            } else {
                // A stored jid with the same base is replaced, for example when only the platform
                // changed. Otherwise the jid fills the first empty slot. If both slots hold other
                // bases, the jid is dropped.
                for (int insJidIdx = 0; ; ++insJidIdx) {
                    if (contact.jids.length <= insJidIdx) break; // too many jids: not enough jids in contact.jids
                    if (contact.jids[insJidIdx] != null && contact.jids[insJidIdx].startsWith(jidWithoutDeviceid)) {
                        if (!contact.jids[insJidIdx].equals(jid))
                            contact.jids[insJidIdx] = jid; // at least platform changes
                        break;
                    }
                    if (contact.jids[insJidIdx] == null || contact.jids[insJidIdx].length() == 0) {
                        contact.jids[insJidIdx] = jid;
                        break;
                    }
                }
            }
        }
        scanner.close();

        if (contact != null && contact.jids != null) {
            writeToLogFile("XMPPTransfer: sendUseridToNosAndGetJids: saveUserDataInDB");
            saveUserDataInDB(contact);
        }
        return alreadyJids; // without appdeviceid appendix
    }

    /**
     * field[0] is the group owner and the remaining fields are member userids. Only members
     * without stored jids (column 6) are sent, one per line. Nothing is sent when all are known.
     */
    private void updateMsgGroupUsersInContactsDB(String msgContent) {
        String field[] = msgContent.split(":");
        String useridToBeSynced = "";
        for (int i = 1; ; ++i) {
            if (field.length <= i) break;
            String jids = getStringFromContactDBbyUserid(field[i], 6);
            if (jids == null || jids.length() == 0)
                useridToBeSynced += field[i] + "\n"; // field[0] is groupOwneruserid
        }
        if (useridToBeSynced.length() == 0) return;
        // send jids
        String urlParameters = useridToBeSynced; // userid per line
        String retStr = "";
        synchronized (App.XMPPGlobals.getNosltdLock()) {
            try {
                URL url = new URL("https://www.appvendor.example/xmpp/get_just_jids.php?deviceid=" + XMPPPhonenumber.getAppDeviceId());
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(("xmppclient2:" + App.XMPP_URLS_PASSWORD).getBytes(), Base64.DEFAULT).trim());
                // Send request
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(urlParameters);
                wr.flush();
                wr.close();
                // Get Response
                InputStreamReader isReader = new InputStreamReader(connection.getInputStream());
                BufferedReader br = new BufferedReader(isReader, 8192);
                String curr_line;
                while ((curr_line = br.readLine()) != null) {
                    if (curr_line.length() <= 0) break;
                    retStr += curr_line + "\n";
                }
                isReader.close();
                br.close();
            } catch (IOException e) {
                return;
            }
        }

        Scanner scanner = new Scanner(retStr);
        String alreadyhere_userid = "";
        String contactJids[] = new String[2];
        int contactJidsIdx = 0;
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (!line.contains(":")) continue;
            String linefield[] = line.split(":");
            if (linefield.length < 2) continue;
            String userid_key = linefield[0];
            String jid = linefield[1];
            // Lines are expected grouped by userid. A new userid resets both slots, so a userid
            // that reappears later starts again from empty slots.
            if (!alreadyhere_userid.equals(userid_key)) { // userid changed -> init new contact
                Arrays.fill(contactJids, "");
                contactJidsIdx = 0;
                alreadyhere_userid = userid_key;
            }
            // At most two jids per userid are kept, each cut to 32 characters.
            if (contactJidsIdx >= contactJids.length) continue; // not enough jids in contactJids
            contactJids[contactJidsIdx++] = jid.substring(0, Math.min(32, jid.length()));
            // Saves after every jid, so a contact with two jids is stored twice. The same array is
            // reused for every userid.
            saveUserDataInDB(new XMPPContact("", "", userid_key, "", contactJids, "", "", false, "", "", "", false, 0));
        }
        scanner.close();
        // delete userids from DB, which are deleted on NOS
        for (int i = 1; ; ++i) {
            if (field.length <= i) break;
            String jids = getStringFromContactDBbyUserid(field[i], 6);
            if (jids == null || jids.length() == 0)
                deleteChatGroupUser(field[0], field[i]);
        }
    }

        /**
         * Runs on a new thread so the caller is not blocked. A host-resolution failure counts as
         * no internet without the reachability check.
         */
        public static void ShowNetworkError(final IOException ex) {
            new Thread(new Runnable() {
                public void run() {
                    boolean noInternet = false;
                    if (ex != null && ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host"))
                        noInternet = true;
                    else if (!XMPPTransfer.isInternetReachable(true, false))
                        noInternet = true;
                    if (noInternet)
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.noInternet));
                    else
                        XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
                }
            }).start();
        }

    /**
     * Produces zlib-format output, since Deflater wraps by default. The buffer starts at the input
     * size.
     */
    public static byte[] compress(byte[] uncompressed) {
        Deflater deflater = new Deflater();
        deflater.setInput(uncompressed);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(uncompressed.length);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        deflater.end();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] res = outputStream.toByteArray();
        return res;
    }

    public static byte[] decompress(byte[] compressed) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressed.length);
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int count;
            try {
                count = inflater.inflate(buffer);
            } catch (DataFormatException e) {
                e.printStackTrace();
                return null;
            }
            // Zero output without reaching the stream end means the inflater needs more input, so
            // truncated data returns null here instead of looping forever.
            if (!inflater.finished() && count == 0) return null;
            outputStream.write(buffer, 0, count);
        }
        inflater.end();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] res = outputStream.toByteArray();
        return res;
    }

    public static boolean imgIsDownloading(final long _noteid) {
        synchronized (mImgDownloadNotes) {
            return mImgDownloadNotes.contains(new Long(_noteid));
        }
    }


	public void startMediaDownload(final long noteId) {
		synchronized (mImgDownloadNotes) { //don't start a second download of a note that is already downloading
			if (imgIsDownloading(noteId)) {
				return;
			}
			mImgDownloadNotes.add(new Long(noteId));
		}
		writeXmppMsgToLogFile("startMediaDownload(" + noteId + ");");
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), thread is running");
				synchronized(mMediaDownloadLock) { //only one media download at a time
					writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), get downloadLock");
					DataAdapter db = new DataAdapter();
					db.open(true);
					DataAdapter.BotherMeNoteInfo newNote = db.fetchBotherMeNote(noteId);
					db.close();

					if (newNote == null) {
						writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), newNote == null");
						synchronized (mImgDownloadNotes) { //the note is no longer downloading
							mImgDownloadNotes.remove(new Long(noteId));
						}
						return;
					}

					String imgID = newNote.imgId;
					if (imgID != null) {
						String msgFrom = newNote.getMsgFrom();
						String chatWith = newNote.getMsgGroup().substring(0, 32);
						String noteKey = null;
						if (newNote.isEncryptedWithOwnPW()) {
							noteKey = getStringFromContactDBbyUserid(chatWith, 16);
						}
						if ((noteKey == null) || (noteKey.length() == 0)) {
							noteKey = App.ENCRYPT_NOTE_PW;
						}
						String from = getStringFromContactDBbyUserid(msgFrom, 21);

						ByteBuffer tempBuffer = null;
						if ((newNote.hasPhoto()) || (newNote.hasVideo())) {
							loadPreviewFromNOS(imgID, 1, from, newNote, noteKey);
						}
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
						String currentChatWith = prefs.getString("currentChatWith", "");
						if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith.equals(chatWith))) {
							Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_CHAT_WITH", chatWith);
							App.getContext().startActivity(intent);
						} else if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith.equals(msgFrom))) {
							Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_CHAT_WITH", msgFrom);
							App.getContext().startActivity(intent);
						}
						// take the number of filetype. at the moment only one filetyp per note
						int filetyp = 0;
						if ((newNote.hasPhoto()) || (newNote.hasVideo()) || (newNote.hasDrawing())) {
							filetyp = 1;
						} else if (newNote.hasAudio()) {
							filetyp = 2;
						} else if (newNote.hasAttachment()) {
							filetyp = 3;
						}

						if (filetyp > 0) {
							String[] currentAttachmentLocalName = null;
							String attachmentLocalNames = "";
							if (newNote.hasAttachment()) {
								currentAttachmentLocalName = newNote.localPath.split(";");
							}

							String[] currentImgId = imgID.split(";");
							for (int i = 0; i < currentImgId.length; i++) {
								String id = currentImgId[i];

								tempBuffer = loadMediaBufferFromNOS(id, filetyp, from);
								if (tempBuffer != null) {
									byte[] imgbuffer = tempBuffer.array();
									String testString = "";
									boolean useNormalKey = true;
									// photos, videos and drawings may carry a marked block to test the note password
									if ((newNote.hasPhoto()) || (newNote.hasVideo()) || (newNote.hasDrawing())) {
										if (imgbuffer.length > (64+12)){
											byte[] bufferEnd = new byte[12];
											System.arraycopy(imgbuffer, imgbuffer.length - (64+12), bufferEnd, 0, 12);
											String endOfFile = new String(bufferEnd, Charset.forName("UTF-8"));
											if (endOfFile.equals("#TiJaStTtEpW")) {
												// load the last 64 bytes of the file
												byte[] tempBuffer2 = new byte[64];
												System.arraycopy(imgbuffer, imgbuffer.length - 64, tempBuffer2, 0, 64);
												try {

													byte[] orgSalt = Arrays.copyOfRange(tempBuffer2, 0, 16);
													byte[] checkBuffer;
													synchronized (mDecryptNoteLock) {
														if ((mDecryptNoteSalt == null) ||
																(!java.util.Arrays.equals(orgSalt, mDecryptNoteSalt)) ||
																(mDecryptNoteKey == null) ||
																(mDecryptNotePW == null) ||
																(!mDecryptNotePW.equals(noteKey))) {
															// keep the password for further comparisments
															mDecryptNotePW = noteKey;
															// get the salt for key generation (16 bytes)
															mDecryptNoteSalt = Arrays.copyOfRange(tempBuffer2, 0, 16);
															// generate the key
															mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
														}
														checkBuffer = decodeBuffer(mDecryptNoteKey, tempBuffer2);
													}
													if (checkBuffer != null) {
														testString = new String(checkBuffer, Charset.forName("UTF-8"));
														if (testString.length() < 32) {
															writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), tempStr.length() = " + testString.length());
															synchronized (mImgDownloadNotes) { //the note is no longer downloading
																mImgDownloadNotes.remove(new Long(noteId));
															}
															return;
														}
														if (!testString.substring(0, 32).equals("#ThisIsJustAStringToTestTheEncPW")) {
															writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), testString = " + testString.substring(0, 32));
															synchronized (mImgDownloadNotes) { //the note is no longer downloading
																mImgDownloadNotes.remove(new Long(noteId));
															}
															return;
														}
													}
												} catch (Exception e) {
												}
												useNormalKey = false;
											}
										}
									}
									try {
										byte[] orgSalt = Arrays.copyOfRange(imgbuffer, 0, 16);
										synchronized (mDecryptNoteLock) {
											if ((mDecryptNoteSalt == null) ||
													(!java.util.Arrays.equals(orgSalt, mDecryptNoteSalt)) ||
													(mDecryptNoteKey == null) ||
													(mDecryptNotePW == null) ||
													(!mDecryptNotePW.equals(noteKey))) {
												// keep the password for further comparisments
												mDecryptNotePW = noteKey;
												// get the salt for key generation (16 bytes)
												mDecryptNoteSalt = Arrays.copyOfRange(imgbuffer, 0, 16);
												// generate the key
												mDecryptNoteKey = generateKey(mDecryptNotePW, mDecryptNoteSalt);
											}
											imgbuffer = decodeBuffer(mDecryptNoteKey, imgbuffer);
										}

									} catch (Exception e) {
                                        imgbuffer = null;
                                    }
									if ((useNormalKey) && (imgbuffer != null)) {
										imgbuffer = decompress(imgbuffer);
									}
									if (imgbuffer != null) {
										ByteBuffer buffer = ByteBuffer.wrap(imgbuffer);
										int AudioFileSize = (int) buffer.getLong();
										if ((newNote.hasAudio()) && (AudioFileSize > 0)) {
											FileOutputStream aout = null;
											try {
												aout = db.openAudioFileOutput(noteId);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
											continue;
										}
										if ((newNote.hasAttachment()) && (AudioFileSize > 0) && (currentAttachmentLocalName != null) && (i < currentAttachmentLocalName.length) && (currentAttachmentLocalName[i] != null) && (currentAttachmentLocalName[i].length() > 0)) {
											FileOutputStream aout = null;
											String localPathAndName = App.mDownloadFolder + "/" + currentAttachmentLocalName[i];
											if (!isInsideFolder(App.mDownloadFolder + "/.", localPathAndName)) {
												continue;
											}
											localPathAndName = FileTransfer.getFreeFilename(localPathAndName);
											try {
												aout = new FileOutputStream(localPathAndName);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
											attachmentLocalNames += (new File(localPathAndName)).getName() + ";";
											continue;
										}
										if ((newNote.hasDrawing()) && (AudioFileSize > 0)) {
											FileOutputStream aout = null;
											try {
												aout = db.openDrawingFileOutput(noteId);
												byte[] tempStore = new byte[AudioFileSize];
												buffer.get(tempStore, 0, AudioFileSize);
												aout.write(tempStore, 0, AudioFileSize);
											} catch (Exception e) {
											} finally {
												if (aout != null) {
													try {
														aout.close();
													} catch (IOException e) {
													}
												}
											}
										}
										int ImageFileSize = (int) buffer.getLong();
										if (((newNote.hasPhoto()) || (newNote.hasVideo())) && (ImageFileSize > 0)) {
											FileOutputStream out = null;
											try {
												out = db.openPhotoFileOutput(noteId);
												byte[] tempStore = new byte[ImageFileSize];
												buffer.get(tempStore, 0, ImageFileSize);
												out.write(tempStore, 0, ImageFileSize);
											} catch (Exception e) {
											} finally {
												if (out != null) {
													try {
														out.close();
													} catch (IOException e) {
													}
												}
											}
										}
									}
								}
							}
							if ((newNote.hasAttachment()) && (attachmentLocalNames.length() > 0)) {
								db.open(false);
								newNote = db.fetchBotherMeNote(noteId);
								newNote.localPath = attachmentLocalNames;
								db.updateBotherMeNote(newNote);
								db.close();
							}
							DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), db, newNote);

							String currentChatWith2 = prefs.getString("currentChatWith", "");
							if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith2.equals(chatWith))) {
								Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("EXTRA_CHAT_WITH", chatWith);
								App.getContext().startActivity(intent);

							} else if ((App.getChatViewActivityStarted()) && (ChatViewActivity.isActive) && (currentChatWith2.equals(msgFrom))) {
								Intent intent = new Intent(App.getContext(), ChatViewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("EXTRA_CHAT_WITH", msgFrom);
								App.getContext().startActivity(intent);
							}
						} else {
							writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), no media type");
							synchronized (mImgDownloadNotes) { //the note is no longer downloading
								mImgDownloadNotes.remove(new Long(noteId));
							}
							return;
						}
					} else {
						writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), imgID == null");
					}
					synchronized (mImgDownloadNotes) { //the note is no longer downloading
						mImgDownloadNotes.remove(new Long(noteId));
					}
				}
				writeXmppMsgToLogFile("startMediaDownload(" + noteId + "), ready");
			}
		}, "imgDownload").start();
		
	}

	private void handleIncomingMessage(Message message) {
		String msg = message.getBody();
		if (msg == null) {
			return;
		}
		handleIncomingMessage(msg, message.getFrom().asUnescapedString());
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
        String fromUserID = fromJID.replace("@xmpp-server.example", "");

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
                        mLastVideoChatMessage.mRoomName, mLastVideoChatMessage.mIsAudioCall, true, mLastVideoChatMessage.mPrice);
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
                                        cal.add(Calendar.DAY_OF_YEAR, 7);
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
                                    job.mNoteIdParent = acceptedNote == null ? 0 : acceptedNote.getId();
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
                    if (pos1 != -1 && pos2 != -1 && isMyOwnJid(fromUserID)) {
                        String addRegPhoneNr = body.substring(pos1 + "<newsecnum>".length(), pos2);
                        if (!addRegPhoneNr.equals("")) {
                            XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(App.getContext());
                            xmppPhonenumber.SaveAdditionalPhonenumber(addRegPhoneNr, false);
                        }
                    }
                } else if (innerXml.startsWith("<delsecnum>")) {
                    pos1 = body.indexOf("<delsecnum>");
                    pos2 = body.indexOf("</delsecnum>");
                    if (pos1 != -1 && pos2 != -1 && isMyOwnJid(fromUserID)) {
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
                    if (pos1 != -1 && pos2 != -1 && isMyOwnJid(fromUserID)) {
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
                        sendVideoChatMsgToContact(userID, 3, roomName, isAudioCall, false, 0);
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
                                    cal.add(Calendar.DAY_OF_YEAR, 7);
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
                        notePW = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.enterencpw), statString);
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
                        synchronized (mDecryptNoteLock) {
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
                        }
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
                            notePW = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.enterencpw), statString);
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
                            notePW = XMPPAlertActivity.AskForEncPW(App.getContext().getString(R.string.wrongPasswordRetry), statString);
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
                            synchronized (mDecryptNoteLock) {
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
                            }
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
                                cal.add(Calendar.DAY_OF_YEAR, 7);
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
                                    intent.putExtra("coin", App.wallet.cashCoins.get(coinIndex));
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
                                        payID, binCoinKeys, allCashCoins, null, null, receivedNote, description, Wallet.getCoinCurrency(binCoinKeys))) {
                                    App.wallet.tryFinishingTransaction(false);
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
                        newText = newText.replaceFirst("<memoji#(.*?)>", memoji + " ");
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
                        stoppos = newText.indexOf("\">", startpos);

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
                        newText = newText.replaceFirst("<img width=128 height=128 src=\"data:image/png;base64,(.*?)\">", memoji + " ");

                        startpos = newText.indexOf("<img width=128 height=128 src=\"data:image/png;base64,");
                        stoppos = -1;
                        if (startpos != -1)
                            stoppos = newText.indexOf("\">", startpos);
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
                    TransferJob job = downloadJobFromNote(receivedNote, userID);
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


    /** The download of a received transfer note: its link's object url, download id and comment, from the sender. */
    public static TransferJob downloadJobFromNote(DataAdapter.BotherMeNoteInfo receivedNote, String userID) {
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
        job.mNoteIdParent = receivedNote.getId();
        return job;
    }

    private void showNotification(DataAdapter.BotherMeNoteInfo note)
    {                
    // Get name of sender for display
        String senderJid = note.getMsgFrom();
        String senderName = getStringFromContactDBbyUserid(senderJid, 2);
            if ((senderName == null || senderName.length() == 0))
                senderName = getStringFromContactDBbyUserid(senderJid, 3);
        String alertText = String.format(App.getContext().getResources().getString(R.string.pushAlert), senderName);
        
    // Get text for display
        String groupids = note.getMsgGroup().substring(0, 32);
        String groupName = getStringFromContactDBbyUserid(groupids, 16);
        String noteText = App.textFromNote(note);
        noteText = EmojiSupport.getEmotifiedText(noteText, 24, true).toString();
        if ((groupName == null || groupName.length() == 0) && noteText.length() > 0)
            {
            if (note.getMsgGroup().length() > 32)
                alertText = noteText;
            else
                alertText = String.format("%s: %s", senderName, noteText);
            }
            groupName = null;
            if (note.getMsgGroup().length() > 32) 
            {
                groupName = getStringFromContactDBbyUserid(groupids, 2);
            }
            if (groupName != null && groupName.length() > 0 )
                alertText = groupName + "\n" + alertText;
            
        MyFirebaseMessagingService.staticShowNotification(groupids, alertText, (int) note.getId() + 13372344, null);
    }
 
    @SuppressLint("SimpleDateFormat")
    private void startMessageHandler()
    {
        StanzaTypeFilter mNormalMessageFilter = new StanzaTypeFilter(Message.class);
        // a reused connection keeps its earlier listener: replace it, so each message is handled once
        if (App.XMPPGlobals.mStanzaListener != null)
            App.XMPPGlobals.mXmppConnection.removeSyncStanzaListener(App.XMPPGlobals.mStanzaListener);
        App.XMPPGlobals.mStanzaListener = new StanzaListener()
        {
            @Override
            public void processStanza(Stanza stanza)
            {
                Message message = (Message) stanza;
                Message.Type messageType;

                messageType = message.getType();
                if (messageType != Message.Type.normal)
                    return;

                handleIncomingMessage(message);
            }
        };

        App.XMPPGlobals.mXmppConnection.addSyncStanzaListener(App.XMPPGlobals.mStanzaListener, mNormalMessageFilter);
    }
    
    private void createRoster()
    {
        try
        {
            if (App.XMPPGlobals.mRoster == null)
                App.XMPPGlobals.mRoster = Roster.getInstanceFor(App.XMPPGlobals.mXmppConnection);

            if (!App.XMPPGlobals.mRoster.isLoaded())
            {
                App.XMPPGlobals.mRoster.reloadAndWait();
            }

            App.XMPPGlobals.mRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            App.XMPPGlobals.mRoster.addSubscribeListener(new SubscribeListener()
            {
                public SubscribeListener.SubscribeAnswer processSubscribe(Jid from, Presence subscribe)
                {
                    return SubscribeListener.SubscribeAnswer.ApproveAndAlsoRequestIfRequired;
                }
            });

            AbstractPresenceEventListener mPresenceListener = new AbstractPresenceEventListener()
            {
            @Override
            public void presenceSubscribed(BareJid address, Presence subscribedPresence)
            {
                String foo = "" + subscribedPresence;
            }

            @Override
            public void presenceUnsubscribed(BareJid address, Presence unsubscribedPresence)
            {
                String foo = "" + unsubscribedPresence;
            }

            @Override
            public void presenceAvailable(FullJid address, Presence availablePresence)
            {
                String foo = "" + availablePresence;
                synchronized (App.XMPPGlobals.mRosterStatusLock)
                {
                    if (mRosterStatusForJids == null)
                    {   mRosterStatusForJids = new HashMap<>();
                    }
                    {
                        String mJid = address.toString();
                        String[] mJidParts = mJid.split("@");
                        if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                            mJid = mJidParts[0];
                        if (!mJid.equals(App.XMPPGlobals.getMyXmppJid()))
                        {
                            mRosterStatusForJids.put(mJid, 1);  // 1 = online
                            writeXmppMsgToLogFile("presenceAvailable: " + availablePresence);
                            sendMessagesToSendToJid(mJid);
                        }
                    }
                }
            } // end: presenceAvailable

            @Override
            public void presenceUnavailable(FullJid address, Presence presence)
            {
                String foo = "" + presence;
                synchronized (App.XMPPGlobals.mRosterStatusLock)
                {
                if (mRosterStatusForJids == null)
                {   mRosterStatusForJids = new HashMap<>();
                }
                {
                    String mJid = address.toString();
                    String[] mJidParts = mJid.split("@");
                    if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                        mJid = mJidParts[0];
                    mRosterStatusForJids.put(mJid, 2);  // 2 = offline
                    writeXmppMsgToLogFile("presenceUnavailable: " + presence);
                }
                }
            } // end: presenceUnavailable
            }; 
            
            
            App.XMPPGlobals.mRoster.addPresenceEventListener(mPresenceListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            PresenceBuilder presenceBuilder = StanzaBuilder.buildPresence();
            String status = "Available " + XMPPPhonenumber.ReadPhonenumber();
            presenceBuilder.setStatus(status);
            presenceBuilder.setPriority(24);
            presenceBuilder.ofType(Presence.Type.available);
            presenceBuilder.setMode(Presence.Mode.available);
            App.XMPPGlobals.mXmppConnection.sendStanza(presenceBuilder.build());
            writeMsgStatToLogFile("createRoster: send Presence.Type.available\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        addContactsToRosterAndGetStatus();
    }

    private void addContactsToRosterAndGetStatus()
    {
        if (App.XMPPGlobals.mRoster == null)
            return;

        synchronized (App.XMPPGlobals.mRosterStatusLock)
        {
            try
            {
                // Clear the roster and the cached statuses
                for (RosterEntry entry : App.XMPPGlobals.mRoster.getEntries())
                    App.XMPPGlobals.mRoster.removeEntry(entry);

                if (mRosterStatusForJids != null)
                    mRosterStatusForJids.clear();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                String myJidAddr = App.XMPPGlobals.getMyXmppJid();
                List<XMPPContact> contacts = XMPPTransfer.getAllRegisteredContactsFromDB();
                for (int contactIndex = 0; contactIndex < contacts.size() && App.XMPPGlobals.mRoster != null; contactIndex++)
                {
                    XMPPContact newContact = contacts.get(contactIndex);
                    if (newContact.isGroup != 0)
                        continue;
                    if (newContact.jids == null || newContact.jids.length <= 0)
                        continue;
                    // Skip these numbers
                    if (newContact.regPhonenumber.equals("55500000000000001") || newContact.regPhonenumber.equals("55500000002"))
                        continue;
                    for (int jidIndex = 0; jidIndex < newContact.jids.length && newContact.jids[jidIndex] != null && !newContact.jids[jidIndex].isEmpty(); jidIndex++)
                    {
                        String jidAddr = newContact.jids[jidIndex];
                        String[] jidAddrParts = jidAddr.split("#");
                        if (jidAddrParts.length > 0 && jidAddrParts[0] != null && !jidAddrParts[0].isEmpty())
                            jidAddr = jidAddrParts[0];
                        if (!jidAddr.equals(myJidAddr))
                        {
                            if (!jidAddr.endsWith("@xmpp-server.example"))
                                jidAddr += "@xmpp-server.example";
                            if (App.XMPPGlobals.mRoster != null)
                                App.XMPPGlobals.mRoster.createItemAndRequestSubscription(JidCreate.bareFrom(jidAddr), newContact.normPhonenumber, null);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (App.XMPPGlobals.mRoster == null)
                return;

            if (mRosterStatusForJids == null)
                mRosterStatusForJids = new HashMap<>();

            Collection<RosterEntry> entries = App.XMPPGlobals.mRoster.getEntries();
            try
            {
                for (RosterEntry entry : entries)
                {
                    BareJid addrBare = entry.getJid();
                    Presence entryPresence = App.XMPPGlobals.mRoster.getPresence(addrBare);
                    String foo = "" + entryPresence;
                    String mJid = addrBare.toString();
                    String[] mJidParts = mJid.split("@");
                    if (mJidParts.length > 0 && mJidParts[0] != null && !mJidParts[0].isEmpty())
                        mJid = mJidParts[0];
                    // Log it
                    writeXmppMsgToLogFile("addContactsToRosterAndGetStatus: presence " + entryPresence);
                    if (entryPresence.isAvailable())
                        synchronized (App.XMPPGlobals.mRosterStatusLock)
                        {
                        mRosterStatusForJids.put(mJid, 1);
                        }
                    else if (entryPresence.getType() == Presence.Type.unavailable)
                        synchronized (App.XMPPGlobals.mRosterStatusLock)
                        {
                        mRosterStatusForJids.put(mJid, 2);
                        }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    static int getRosterStatusForJid(String bareJid)
    {
        if (mRosterStatusForJids == null)
            return 0;
        String[] jidParts = bareJid.split("@");
        if (jidParts.length > 0 && jidParts[0] != null && !jidParts[0].isEmpty())
            bareJid = jidParts[0];
        final int status;
        synchronized (App.XMPPGlobals.mRosterStatusLock)
        {
        status = (mRosterStatusForJids.containsKey(bareJid) ? mRosterStatusForJids.get(bareJid) : 0);
        }
        return status;  // 1 = available; 2 = unavailable
    }
    
    static void SendPushNotification(String jid, String noteId, String extSendText)
    {
        DataAdapter dataAdapter = null;
        DataAdapter.BotherMeNoteInfo noteInfo = null;        
        if (noteId != null)
        {
            dataAdapter = new DataAdapter();
            dataAdapter.open(false);
            noteInfo = dataAdapter.fetchBotherMeNote("ident = \"" + noteId.replace("\"", "\"\"") + "\"");
            dataAdapter.close();
            if (noteInfo == null)
                return;
        }

        String useridToGetPush, phonenumberToGetPush;
        String unregisteredPhonenumber;
        String useridSender;
        String resultStr;
        String platform;
        int osver;

        // User/platform info
        String[] jidParts = jid.split("@");
        if (jidParts.length > 0 && jidParts[0] != null && !jidParts[0].isEmpty())
            jid = jidParts[0];
        boolean isUnregisteredAddrStart = (extSendText != null && extSendText.startsWith("<unregistered>"));
        if (isUnregisteredAddrStart)
        {
            int unregisteredStart = extSendText.indexOf("<unregistered>");
            int unregisteredEnd = extSendText.indexOf("</unregistered>");
            if (unregisteredStart == -1 || unregisteredEnd == -1)
                unregisteredPhonenumber = "";
            else
            {
                unregisteredStart += "<unregistered>".length();
                unregisteredPhonenumber = extSendText.substring(unregisteredStart, unregisteredEnd);
            }
            useridToGetPush = App.XMPPGlobals.getMyXmppUserid();
            phonenumberToGetPush = XMPPPhonenumber.ReadPhonenumber();
        }
        else
        {
            useridToGetPush = getStringFromContactDBbyJid(jid, 1);
            phonenumberToGetPush = getStringFromContactDBbyUserid(useridToGetPush, 3);
            unregisteredPhonenumber = "";
        }

        if ((noteInfo != null) && noteInfo.getMsgGroup().equals(useridToGetPush))
            useridSender = App.XMPPGlobals.getMyXmppUserid();
        else if (noteInfo != null)
            useridSender = noteInfo.getMsgGroup().substring(0, 32);
        else
            useridSender = App.XMPPGlobals.getMyXmppUserid();

        if (isUnregisteredAddrStart)
        {
            platform = "";
            osver = 0;
        }
        else
        {
            platform = getStringFromContactDBbyJid(jid, 7);
            osver = getIntFromContactDBbyJid(jid, 18);
        }

        if (isUnregisteredAddrStart || platform.equals("ios") || (platform.equals("android") && osver >= 1643))
        {
            if (isUnregisteredAddrStart || osver > 1340)
                resultStr = "!" + extSendText;
            else
                resultStr = Base64.encodeToString(extSendText.getBytes(), Base64.DEFAULT);
        }
        else if (platform.equals("android"))
        {
            // Older Android versions get an empty payload
            resultStr = "";
        }
        else
        {
            return;
        }
        
        if (resultStr.length() <= 1796)
        {
            String urlString;
            if (noteId != null)
                urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&noteid=" + noteId + "&selfieCheck=" + ((noteInfo != null && noteInfo.hasSelfieCheckSet()) ? "1" : "0") + "&alertpost=2";
            else
            {
                urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&selfieCheck=0&alertpost=1";
                if (isUnregisteredAddrStart && !unregisteredPhonenumber.isEmpty())
                    urlString += ("&unregistered=" + unregisteredPhonenumber);
            }
            XMPPPhonenumber.SendHttpsRequest(urlString, resultStr, true);
        }
        else if (noteInfo != null)
        {
        // Too long for the push payload: send a short alert text instead
            int grpidStart = extSendText.indexOf("<grpid>");
            int grpidEnd = extSendText.indexOf("</grpid>");
            String groupid;
            if (grpidStart != -1 && grpidEnd != -1)
                groupid = extSendText.substring(grpidStart + "<grpid>".length(), grpidEnd);
            else
                groupid = null;
            String mGroupAlias = getStringFromContactDBbyUserid(groupid == null ? useridToGetPush : groupid, 16);
            String mRcptName = getMyName(false, null, null);
            String alertTitle;
            if ((mGroupAlias != null && mGroupAlias.length() != 0) || noteInfo.getText().length() <= 0)
                alertTitle = "";
            else
                alertTitle = String.format("%s: %s", mRcptName, noteInfo.isFileTransfer() ? App.getContext().getResources().getString(R.string.fileTransfer) : App.textFromNote(noteInfo));
            alertTitle = (alertTitle.length() > 74 ? (alertTitle.substring(0, Math.min(alertTitle.length(), 72)) + "..") : alertTitle);
            String urlString = "https://push.example/xmpp/send_push_notification_plus.php?useridreceiver=" + useridToGetPush + "&phonenumberreceiver=" + phonenumberToGetPush + "&jidreceiver=" + jid + "&useridsender=" + useridSender + "&noteid=" + noteId + "&selfieCheck=" + (noteInfo.hasSelfieCheckSet() ? "1" : "0") + "&alertpost=1";
            XMPPPhonenumber.SendHttpsRequest(urlString, alertTitle, true);
        }
    }


	private void sendMessage() {
		if (mSendXMPPMsg) {
			if ((mSendToUserIDs == null || mSendToUserIDs.length == 0) && !mSendToMySelfOnly)
				return;
		
			boolean useExplicitRecipient = false;
			boolean notifyUnregistered = false;
			boolean sendGroupMessage = false;
			boolean sendFileTransferMessage = false;
			if (mSendToMsg.contains("<grpmsg>")) {
				sendGroupMessage = true;
			} else if (mSendToMsg.contains("<filetrans>")) {
				sendFileTransferMessage = true;
			} else if (mSendToMsg.contains("<contacts>")) {
				useExplicitRecipient = true;
			} else if (mSendToMsg.startsWith("<unregistered>")) {
				useExplicitRecipient = true;
				notifyUnregistered = true;
			}
		
			if (useExplicitRecipient) {
				// placeholder user id, so that the loop below runs once
				if (mSendToUserIDs == null || mSendToUserIDs.length == 0) {
					mSendToUserIDs = new String[] { "unused" };
				}
			}
		
			for (int iSendTo = 0; iSendTo < mSendToUserIDs.length; iSendTo++) {
				String[] receiverJids = new String[4];	
				Arrays.fill(receiverJids, "");		
				String[] myJids = App.XMPPGlobals.getMyXmppJids();
				int iCountMyOwnJids = 0;		
				if(useExplicitRecipient) {
					receiverJids[iCountMyOwnJids] = mSendToJid;
					iCountMyOwnJids++;
				}
				else {
					if(iSendTo == 0) {
						for(int i = 1; i < myJids.length; i++) {		
							if(myJids[i].equals(""))
								break;
							receiverJids[i-1] = myJids[i];
							iCountMyOwnJids++;		
						}
					}
				}
				int iCountSendToJids = 0;
				if (!mSendToMySelfOnly) {
					String[] jidsThem = getStringsFromContactDBbyUserid(mSendToUserIDs[iSendTo], 22);
					if (jidsThem != null) {
						for (int i = 0; i < jidsThem.length && jidsThem[i] != null && !jidsThem[i].isEmpty() ; i++) {
							receiverJids[iCountMyOwnJids + i] = jidsThem[i];
							if (!jidsThem[i].equals(""))
								iCountSendToJids++;		
						}
					}
				}	
				
				String toSend;
				if (sendGroupMessage) {
						toSend = mSendToMsg;
				} else if (sendFileTransferMessage) {
						toSend = mSendToMsg;
				} else {
						toSend = "<xmppmsg>" + mSendToMsg + "</xmppmsg>";
	
						if(!mSendToMySelfOnly) {
								// append the note id
								toSend += "<noteid>" + mNoteIdent + "</noteid>";
						}
				}			
		
		
				toSend += "<time>" + 
				(System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime) + 
				"</time>";
				toSend += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";
		
				
				for (int iSendToJid = 0; iSendToJid < (iCountMyOwnJids + iCountSendToJids); iSendToJid++) {
					String jidFull = receiverJids[iSendToJid];
					String jidParts[];
					jidParts = jidFull.split("#");
					if(jidParts.length > 0) {
						jidFull = jidParts[0];
					}
					if (!jidFull.endsWith("@xmpp-server.example"))
						jidFull = jidFull + "@xmpp-server.example";
						
					String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(),
			                Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
					String msgToSend = toSend + 
						"<msgid>" + msgIdent + "</msgid>"; 	
				
					if (iSendToJid < iCountMyOwnJids)
						msgToSend += "<tomyself>1</tomyself>";
		
					if (!sendGroupMessage && (!mSendToMySelfOnly || useExplicitRecipient)) {
						String phoneNr = "";
						if (mSendToUserIDs[iSendTo] != null && !mSendToUserIDs[iSendTo].isEmpty())
							phoneNr = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3);
						
						XMPPMessageToSend msg = new XMPPMessageToSend(
								jidFull.replace("@xmpp-server.example",""),
								phoneNr, msgIdent, msgToSend, 
								"", 
								System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime, 10, 0, 
								false, 0L); 
						
						synchronized(App.XMPPGlobals.mXMPPMessagesToSendLock) {
							XMPPDBAddMessageToSend(msg);
						}
					}
					
					if(enableWriteXmppMsgsToLogFile) {
						writeXmppMsgToLogFile(("send msg to " + jidFull + ", noteIdent=" + mNoteIdent + 
								", body=" + msgToSend).replace("\n", "_"));
					}
					writeMsgStatToLogFile("XMPPTransfer SendAdminXMPPMsg: sendStanza to " + jidFull + ", msgBody=" + msgToSend);		
		
					try {
						Jid jid = JidCreate.from(jidFull);
						
						MessageBuilder messageBuilder = StanzaBuilder.buildMessage().to(jid).ofType(Message.Type.normal);
						
						messageBuilder.setBody(msgToSend); 
						
						AbstractXMPPConnection connection = getXmppConnection("SendAdminXMPPMsg");
						if (connection != null) { 
		
							connection.sendStanza(messageBuilder.build());
							String write = String.format(": connection.sendStanza from %s to %s: %s",
									connection.getUser(),
									jidFull,
                                    messageBuilder.getBody()); 
                        
						} 
						else {
							writeMsgStatToLogFile("XMPPTransfer SendAdminXMPPMsg: can't sendStanza to " + jidFull + 
									"xmppConnection == null"); 	
						}
					} catch (Exception e) {
						writeToLogFile("XMPPTransfer: " + e + "\n");			
					} 
					
	
					if (notifyUnregistered) {
						SendPushNotification(receiverJids[iSendToJid], null, mSendToMsg);
					}								
				}
			}
		} else if (mSendNote) {

			writeToLogFile("XMPPTransfer: send: send note\n");

			// result of the media upload, shared by all recipients
			MediaUploadResult mediaUploadResult = null;

			for (int iSendTo = 0; iSendTo < mSendToUserIDs.length; iSendTo++) {

				String base64NotePacked = "";
				String attachmentCompressedEncoded = "";
				String attachmentLogicalFilePath = "";


				String[] receiverJids = new String[4];
				Arrays.fill(receiverJids, "");
				int iCountMyOwnJids = 0;
				if (iSendTo == 0) {
					String[] myJids = App.XMPPGlobals.getMyXmppJids();
					for (int i = 1; i < myJids.length; i++) {
						if (myJids[i].equals(""))
							break;
						receiverJids[i - 1] = myJids[i];
						iCountMyOwnJids++;
					}
				}
				int iCountSendToJids = 0;
				String[] jidsThem = getStringsFromContactDBbyUserid(mSendToUserIDs[iSendTo], 22);
				if (jidsThem != null) {
					for (int i = 0; i < jidsThem.length && jidsThem[i] != null; i++) {
						receiverJids[iCountMyOwnJids + i] = jidsThem[i];
						if (!jidsThem[i].equals(""))
							iCountSendToJids++;
					}
				}

				if (receiverJids[0] == null || receiverJids[0].equals("")) {
					writeToLogFile("XMPPTransfer: empty receiverJids\n");
				} else {

					mNoteToSend.setMsgTo(mSendToUserIDs[iSendTo]);

					if (iSendTo == 0) {
						mNoteToSend.setSentTime(System.currentTimeMillis()
								+ App.mDiffNosServerTimeVsLocalTime * 1000L);
						mNoteToSend.setSendState(0);
						if (mNoteToSend.hasPhoto() && mNoteToSend.getSheetType() == -1)
							mNoteToSend.setSheetType(81);
					}



					String encryptPW = App.ENCRYPT_NOTE_PW;
					byte[] plaintext = mNoteToSend.WriteToBuffer();

					byte[] compressed = compress(plaintext);
					plaintext = null;

					if (iSendTo == 0 && mNoteToSend.getSheetType() == 81)
						mNoteToSend.setSheetType(-1);

					boolean noteEncOp = false;
					if (mEncryptNotes) {

						String notePW;
						if (mSendToGroupID != null) {
							notePW = getStringFromContactDBbyUserid(mSendToGroupID, 16);
						} else
							notePW = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 16);

						if (notePW != null && !notePW.equals("")) {
							encryptPW = notePW;
							noteEncOp = true;
						}

						byte[] encryptedCompressed = null;
						if (!encryptPW.equals("")) {

							try {
								if (mEncryptNoteSalt == null || mEncryptNoteKey == null
										|| mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
									mEncryptNotePW = encryptPW;
									SecureRandom sr = null;
									sr = SecureRandom.getInstance("SHA1PRNG");
									mEncryptNoteSalt = sr.generateSeed(16);
									mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
								}
								encryptedCompressed = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, compressed);
							} catch (Exception e) {

								encryptedCompressed = null;
								e.printStackTrace();
							}
							compressed = null;
							if (encryptedCompressed != null) {
								base64NotePacked = Base64.encodeToString(encryptedCompressed, Base64.DEFAULT);
							}
						}
					} else {
						base64NotePacked = Base64.encodeToString(compressed, Base64.DEFAULT);
						compressed = null;
					}
					if (base64NotePacked.equals("")) {
						writeToLogFile("XMPPTransfer: empty b64 note -> return\n");
						return;
					}
					// ----------------------------------------

					String phone = getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 21);

					String currentPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNr");
					String mySecondaryPhoneNr = getSharedPreferencesString_Cached("XmppPhoneNrAdd");

					boolean useSecondaryMobile = false;
					if (phone == null || phone.length() == 0 || (!phone.equals(currentPhoneNr)
							&& mySecondaryPhoneNr != null && !phone.equals(mySecondaryPhoneNr))) {

						// only ask about phone-number if you really can choose
						// between more than one!
						if (mySecondaryPhoneNr != null && mySecondaryPhoneNr.length() > 0) {
							String dialogTitle = App.getContext().getString(R.string.whichNumber) + "\n" +
									getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 2) + " " +
									getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 5);

							String options = dialogTitle + ";";
							options += currentPhoneNr + ";";
							options += mySecondaryPhoneNr;
							int res = ToastActivity.KeepChoiceMessageBox(options);
							if (res == 3)
								continue;
							else if (res == 2) {
								useSecondaryMobile = true;
								currentPhoneNr = mySecondaryPhoneNr;
							}
						}
						updateXMPPContactInDBbyUserid(mSendToUserIDs[iSendTo], currentPhoneNr, 21);
						phone = currentPhoneNr;
					}


					DataAdapter dbD = new DataAdapter();

					// upload the media only while there is no upload result yet,
					// so that the media ids can be sent along with the note
					boolean sendMediaBufferToNOS_failed = false;
					if ((mNoteToSend.hasDrawing() ||
							mNoteToSend.hasPhoto() ||
							mNoteToSend.hasVideo() ||
							mNoteToSend.hasAudio() ||
							mNoteToSend.hasAttachment()) &&
							mediaUploadResult == null) {

						// starts upload of media
						mediaUploadResult = startMediaUpload(mNoteToSend.getIdent(), phone, mSendToUserIDs[iSendTo], mSendToGroupID);
						if (mediaUploadResult != null)
							sendMediaBufferToNOS_failed = mediaUploadResult.uploadFailed;
						else
							sendMediaBufferToNOS_failed = true;
					}

					// ----------------------------------------

					String noteTag = "<note>";
					String noteTagEnd = "</note>";
					if (mEncryptNotes) {
						noteTag = "<noteenc>";
						noteTagEnd = "</noteenc>";
					}
					String msg = noteTag + base64NotePacked + noteTagEnd;
					if (mEncryptNotes && noteEncOp)
						msg += "<noteencop>1</noteencop>";

					// send the media ids along with the note
					if (mediaUploadResult != null) {

						if (mediaUploadResult.imgID != null)
							msg += "<imgid>" + mediaUploadResult.imgID + "</imgid>";
						if (mediaUploadResult.audioID != null)
							msg += "<audioid>" + mediaUploadResult.audioID + "</audioid>";
						if (mediaUploadResult.attachmentIDs != null) {
							msg += "<attid>" + mediaUploadResult.attachmentIDs + "</attid>";

							// file path of the attachment, sent along in compressed and encrypted form
							try {
								attachmentLogicalFilePath  = URLEncoder.encode(mNoteToSend.localPath, "UTF-8");

								// URLEncoder.encode turns ' ' into '+', so replace the + with %20
								attachmentLogicalFilePath = attachmentLogicalFilePath.replace("+", "%20");
								attachmentLogicalFilePath = "<locpath>" + attachmentLogicalFilePath + "</locpath>";

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}


						}
					}

					msg += "<userid>" + App.XMPPGlobals.getMyXmppUserid() + "</userid>";

					msg += "<time>" + (System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime) + "</time>";

					msg += "<os>" + "android" + "</os>";

					PackageInfo pInfo;
					String packageName = App.getContext().getPackageName();

					int versionCode = 0;
					try {
						pInfo = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
						versionCode = pInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					msg += "<vcode>" + versionCode + "</vcode>";

					msg += "<phone>" + phone + "</phone>";

					msg += "<recnr>" + getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3) + "</recnr>";

					// the name depends on whether the secondary number was chosen
					String nick = getMyName(useSecondaryMobile, null, null);
					if (nick != null && nick.length() > 0)
						msg += "<name>" + removeForbiddenChars(nick) + "</name>";

					String str;
					if (mSendToGroupID != null) {
						msg += "<grpid>" + mSendToGroupID + "</grpid>";
						str = getStringFromContactDBbyUserid(mSendToGroupID, 9);
						if (str != null && !str.equals(""))
							msg += "<grpicon>" + str.replace(".jpg", ".enc") + "</grpicon>";
						str = getStringFromContactDBbyUserid(mSendToGroupID, 2);
						if (str != null && !str.equals(""))
							msg += "<grpname>" + removeForbiddenChars(str) + "</grpname>";
					}



					// append the compressed and encrypted attachment path
					if (attachmentLogicalFilePath != null && encryptPW != null) {

						byte[] encryptedCompressed = null;
						//Compressing the content
						byte[] compressedPath = compress(attachmentLogicalFilePath.getBytes());

						//Encrypting the content
						try {

							if (mEncryptNoteSalt == null || mEncryptNoteKey == null
									|| mEncryptNotePW == null || !mEncryptNotePW.equals(encryptPW)) {
								mEncryptNotePW = encryptPW;
								SecureRandom sr = null;
								sr = SecureRandom.getInstance("SHA1PRNG");
								mEncryptNoteSalt = sr.generateSeed(16);
								mEncryptNoteKey = generateKey(mEncryptNotePW, mEncryptNoteSalt);
							}
							encryptedCompressed = encodeBuffer(mEncryptNoteKey, mEncryptNoteSalt, compressedPath);
						} catch (Exception e) {

							encryptedCompressed = null;
							e.printStackTrace();
						}
						compressedPath = null;

						if (encryptedCompressed != null) {

							//Encoding in Base64 to make it consumable as string instead of byte array
							attachmentCompressedEncoded = Base64.encodeToString(encryptedCompressed, Base64.DEFAULT);

							//Appending the encoded string to the msg (body of the message sent to the other device)
							msg += "<encdata>" + attachmentCompressedEncoded + "</encdata>";
						}
					}

					for (int iSendToJid = 0; iSendToJid < (iCountMyOwnJids + iCountSendToJids); iSendToJid++) {
						String jidFull = receiverJids[iSendToJid];
						String jidParts[];
						jidParts = jidFull.split("#");
						if (jidParts.length > 0) {
							jidFull = jidParts[0];
						}

						// ensure that jidFull contains the server domain
						if (!jidFull.endsWith("@xmpp-server.example"))
							jidFull = jidFull + "@xmpp-server.example";

						String msgIdent = FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(),
								Settings.Secure.ANDROID_ID) + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
						String msgToSend = msg + "<msgid>" + msgIdent + "</msgid>";

						if (iSendToJid < iCountMyOwnJids) {
							msgToSend += "<tomyself>1</tomyself>";
						}
						writeMsgStatToLogFile("XMPPTransfer SendNote: send msg to " + jidFull + ", msgBody=" + msgToSend);
						if (enableWriteXmppMsgsToLogFile) {
							String toWrite = "send msg to " + jidFull + ", body=";

							// leave out the encrypted note in the log
							String logBody = msgToSend;
							int start = logBody.indexOf("<noteenc>");
							int end = logBody.indexOf("</noteenc>");
							if (start != -1 && end != -1) {
								start += "<noteenc>".length();
								logBody = logBody.substring(0, start) + "..." + logBody.substring(end);
							}

							toWrite += logBody.replace("\n", "_");

							if (mNoteToSend.getText().length() > 1024)
								toWrite += ", text=" + mNoteToSend.getText().substring(0, 1024) + "...";
							else
								toWrite += ", text=" + mNoteToSend.getText();

							toWrite += ", sendState=" + mNoteToSend.getSendState();

							writeXmppMsgToLogFile(toWrite);
						}
						boolean noteWasSent = false;
						try {
							Jid jid = JidCreate.from(jidFull);

							MessageBuilder messageBuilder = StanzaBuilder.buildMessage().to(jid).ofType(Message.Type.normal);

							messageBuilder.setBody(msgToSend);

							AbstractXMPPConnection connection = getXmppConnection("SendNote");
							if (connection != null && !sendMediaBufferToNOS_failed) {

								connection.sendStanza(messageBuilder.build());
                                String write = String.format(": connection.sendStanza from %s to %s: %s",
										connection.getUser(),
										jidFull,
                                        messageBuilder.getBody());
								mNoteSent = true;
								noteWasSent = true;
							} else {
								mSendNoteFailed = true;
								writeToLogFile("XMPPTransfer: noteWasNotSent"
										+ ", xmppConnection=" + ((connection != null) ? "!null" : "null")
										+ ", sendMediaBufferToNOS_failed=" + sendMediaBufferToNOS_failed
										+ "\n");
							}


							if (noteWasSent && iSendToJid == 0) {
								dbD.open(false);
								mNoteToSend.setSendState(1);
								mNoteToSend.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
								dbD.updateBotherMeNote(mNoteToSend);
								dbD.close();
								writeToLogFile("XMPPTransfer: noteWasSent\n");
								String currentChatWith = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("currentChatWith", "");
								App.updateCurrentActivity();
				
							}		
				
							String receiverPlatform = getStringFromContactDBbyJid(receiverJids[iSendToJid], 7);
			
							if(noteWasSent && (receiverPlatform.equals("ios") || receiverPlatform.equals("android"))&&
							   !msgToSend.contains("<tomyself>1")) {
								final String toJid = receiverJids[iSendToJid];
								final String ident = mNoteToSend.getIdent() ;
                                final String mMsg = msgToSend;
								Thread thread = new Thread(new Runnable() {
									public void run() {
										SendPushNotification(toJid, ident, mMsg);
									}
								}, "XMPP_push_noti");
								thread.start(); 
							}
							 
							
						} catch (Exception e) {
							writeToLogFile("XMPPTransfer: " + e + "\n");
						}

						long sendTime = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
						XMPPMessageToSend msgStruct = new XMPPMessageToSend(
								jidFull.replace("@xmpp-server.example", ""),
								getStringFromContactDBbyUserid(mSendToUserIDs[iSendTo], 3),

								msgIdent, msgToSend,
								mNoteToSend.getIdent(),
								sendTime, 10, 0, !sendMediaBufferToNOS_failed, sendTime);
						synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
							XMPPDBAddMessageToSend(msgStruct);
						}
					}
				}
			}
		}


	}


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
                    List<XMPPMessageToSend> msgsXMPP;
                    synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                        msgsXMPP = XMPPGetAllMessagesToSendFromDB();
                    }
                    for (XMPPMessageToSend msgXMPP : msgsXMPP) {
                        try {
                            String textMsg = msgXMPP.msgBody;
                            // Messages with this prefix are removed from the queue and never sent.
                            // A failed delete is ignored.
                            if (textMsg.startsWith("nosothermsg:")) { //don't send
                                try {
                                    synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                        XMPPDeleteMessageToSendFromDB(msgXMPP.msgIdent, 2, msgXMPP.jid);
                                    }
                                } catch (Exception e) {}
                            } else {
                                // The time is read again for each message because sending can take
                                // a while. It is in seconds, adjusted by the server time offset.
                                current_utc = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                                // A message is sent again while it has retries left: at once when its
                                // receiver has sent us something since the last send, and, when all
                                // queued messages are to be sent, once its last send is 10 minutes old.
                                Long receivedFromJid = (mXMPPMessagesReceived != null) ? mXMPPMessagesReceived.get(msgXMPP.jid) : null;
                                if (msgXMPP.sendRetries < msgXMPP.maxSendRetries &&
                                        ((receivedFromJid != null && receivedFromJid >= msgXMPP.lastSendTime) ||
                                         (mSendAllMessagesToSend && current_utc >= msgXMPP.lastSendTime + 10 * 60))) {

                                    try {
                                        String jid = msgXMPP.jid;
                                        if (!jid.endsWith("@xmpp-server.example"))
                                            jid = jid + "@xmpp-server.example";
                                        App.XMPPGlobals.mXmppConnection.sendStanza(StanzaBuilder.buildMessage()
                                                .to(JidCreate.from(jid)).ofType(Message.Type.normal)
                                                .setBody(msgXMPP.msgBody).build());

                                        msgXMPP.sendRetries++;
                                        msgXMPP.lastSendTime = current_utc;
                                        synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
                                            XMPPUpdateMessageToSendInDB(msgXMPP);
                                        }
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
                        } catch (InterruptedException | XmppStringprepException e) {}
                        // The flag is read again for every message, so a sendMessagesToSend call made
                        // while this loop runs still affects the remaining messages.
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


    /**
     * Sets up the XMPP connection. The connection and its configuration live in App.XMPPGlobals
     * and are shared by all callers under mXmppConnectLock.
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

                // Create the connection using the configuration we just built. Only a new one gets
                // the reconnect listener below: a reused one has it already.
                boolean newConnection = xmppConnection == null;
                if (xmppConnection == null) {
                    // Reply timeout is 10 s. Stream management with resumption lets a dropped
                    // stream resume instead of starting a new session.
                    xmppConnection = new XMPPTCPConnection(xmppConnectionConfig);
                    xmppConnection.setReplyTimeout(10000);
                    xmppConnection.setUseStreamManagement(true);
                    xmppConnection.setUseStreamManagementResumption(true);
                    App.XMPPGlobals.mXmppConnection = xmppConnection;
                }
                if (newConnection)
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
                            mLastVideoChatMessage.mIsAudioCall, true, mLastVideoChatMessage.mPrice);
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

    /** True for one of the own JIDs (this device's or another own device's), with or without the server name. */
    private static boolean isMyOwnJid(String jid) {
        List<String> myJids = Arrays.asList(App.XMPPGlobals.getMyXmppJids());
        return myJids.contains(jid) || myJids.contains(jid + "@xmpp-server.example");
    }

    /**
     * Runs on a new thread. receiverJid must not be null. A non-empty receiverJid first refreshes
     * JIDs, then sends only to that JID, and only when it is one of the own JIDs. An empty one sends
     * to own JIDs from index 1 up to the first empty entry. A non-null xmppContact limits the list to
     * that contact.
     */
    private void sendRegisteredContactsToMyOtherDevice(final String receiverJid, final XMPPContact xmppContact) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!receiverJid.isEmpty()) {
                    sendPhonenumbersToNosAndGetJids(false);
                    if (!isMyOwnJid(receiverJid))
                        return;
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
                    mMessage += (contact.blocked ? "1" : "0") + ":" + contact.isGroup + ":" + contact.email + ":" + jidList + ":"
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


    /**
     * Starts a background sync-and-connect run. If a contacts sync is already running, this thread
     * only waits for it to finish and then returns without syncing or connecting itself. Otherwise
     * it claims mSyncContactsIsRunning. Every exit after that clears both running flags and stops
     * the progress display if it was shown.
     */
    private void SyncAndConnectThread() {
        // Set on the caller's thread before start(), so the flag is already true while run() has
        // not yet begun.
        mSyncAndConnectThreadIsStarting = true;
        new Thread(new Runnable() {
            public void run() {
                XMPPTransfer.writeToLogFile("SyncAndConnectThread: run()\n");
                XMPPTransfer.writeMsgStatToLogFile("SyncAndConnectThread: run()\n");
                // Only a full-contacts request waits on an active sync; other requests go on and
                // queue on the lock below.
                if (mSyncContactsCalled && App.XMPPGlobals.mSyncContactsIsRunning) {
                    if (!mSilent && !mPleaseWaitIsShown) {
                        ProgressActivity.reset();
                        ProgressActivity.showSyncContactsProgress();
                        mPleaseWaitIsShown = true;
                    }
                    // Polls every 500 ms. An interrupt is only printed, so the wait ends only when
                    // the flag clears.
                    while (App.XMPPGlobals.mSyncContactsIsRunning) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mPleaseWaitIsShown) {
                        ProgressActivity.stopSyncContactsProgress();
                    }
                    // This path never set mSyncAndConnectThreadIsRunning, so it only clears the
                    // starting flag.
                    mSyncAndConnectThreadIsStarting = false;
                    return;
                }
                // Set before taking the lock, so callers that arrive while this thread waits on
                // the lock already see a sync in progress.
                App.XMPPGlobals.mSyncContactsIsRunning = true;
                mSyncAndConnectThreadIsRunning = true;
                mSyncAndConnectThreadIsStarting = false;
                // Runs of this block are serialized across all instances.
                synchronized(App.XMPPGlobals.mSyncAndConnectThreadLock) {
                    XMPPTransfer.writeMsgStatToLogFile("SyncAndConnectThread: entered XMPPThreadLock\n");

                    if (mShowPleaseWait && ! mSilent) {
                        ProgressActivity.reset();
                        ProgressActivity.showSyncContactsProgress();
                        mPleaseWaitIsShown = true;
                    }
                    // When credentials are already stored, connect before the network check and
                    // account setup. Single-contact syncs skip this.
                    if (!mSyncContactCalled && (App.XMPPGlobals.getMyXmppJid().length() > 0 && App.XMPPGlobals.getMyXmppPW().length() > 0)) {
                        getXmppConnection("SyncAndConnectThread_early");
                    }

                    // Single-contact syncs (mSyncContactCalled) skip the reachability check.
                    if (!mSyncContactCalled && ! isInternetReachable(mSilent, true)) {
                        XMPPTransfer.writeToLogFile("SyncAndConnectThread: no_network -> return\n");
                        XMPPTransfer.writeMsgStatToLogFile("SyncAndConnectThread: no_network -> return\n");
                        if (mPleaseWaitIsShown) {
                            ProgressActivity.stopSyncContactsProgress();
                        }
                        App.XMPPGlobals.mSyncContactsIsRunning = false;
                        mSyncAndConnectThreadIsRunning = false;
                        return;
                    }

                    XMPPTransfer.writeToLogFile("SyncAndConnectThread: network ok\n");
                    XMPPTransfer.writeMsgStatToLogFile("SyncAndConnectThread: network ok\n");
                    String lastXmppNumber = XMPPTransfer.getSharedPreferencesString_Cached("LastUsedXMPPNr");
                    // An empty stored number skips this step. A stored number that differs from
                    // the current one clears the sent list. It also closes any open connection,
                    // but only when this run will create a new one further down.
                    if (! mSyncContactCalled && !lastXmppNumber.isEmpty() && !mMyPhonenumber.equals(lastXmppNumber)) {
                        ClearPhonenumbersSentList();
                        XMPPTCPConnection mXmppConnection = App.XMPPGlobals.mXmppConnection;
                        if (mCreateXmppConnection && mXmppConnection != null) {
                            XMPPTransfer.CloseConnection();
                        }
                    }
                    // The comparison above uses the number before normalization.
                    mMyPhonenumber = XMPPTransfer.NormalizePhonenumber(mMyPhonenumber);
                    if (mSyncContactsAndGetJids) {
                        // The sync account and the own system contact are only set up on full
                        // syncs. The last argument is true when a raw contact for the own number
                        // already exists (nonzero id).
                        if (!mSyncContactCalled && createBothermeSyncAccount()) {
                            if (!mMyPhonenumber.equals("")) {
                                createAndJoinBothermeSystemContact(mMyPhonenumber, 0, getBotherMeRawContactIdForPhonenumber(mMyPhonenumber) != 0);
                            }
                        }
                        // If the account fetch fails, the run ends with the same cleanup as the
                        // other exits.
                        if (! getXmppAccounts()) {
                            if (mPleaseWaitIsShown) {
                                ProgressActivity.stopSyncContactsProgress();
                            }
                            App.XMPPGlobals.mSyncContactsIsRunning = false;
                            mSyncAndConnectThreadIsRunning = false;
                            return;
                        }
                    }
                    // Sync-only runs stop here without connecting.
                    if (! mCreateXmppConnection) {
                        XMPPTransfer.writeToLogFile("SyncAndConnectThread: !mCreateXmppConnection -> return\n");
                        if (mPleaseWaitIsShown) {
                            ProgressActivity.stopSyncContactsProgress();
                        }
                        App.XMPPGlobals.mSyncContactsIsRunning = false;
                        mSyncAndConnectThreadIsRunning = false;
                        return;
                    }

                    if (getXmppConnection("SyncAndConnectThread") == null) {
                        XMPPTransfer.writeToLogFile("SyncAndConnectThread: not connected -> return\n");
                        if (mPleaseWaitIsShown) {
                            ProgressActivity.stopSyncContactsProgress();
                        }
                        App.XMPPGlobals.mSyncContactsIsRunning = false;
                        mSyncAndConnectThreadIsRunning = false;
                        return; // cannot create connection
                    }

                    XMPPTransfer.writeToLogFile("SyncAndConnectThread: normal return\n");
                    if (mPleaseWaitIsShown) {
                        ProgressActivity.stopSyncContactsProgress();
                    }
                    App.XMPPGlobals.mSyncContactsIsRunning = false;
                    mSyncAndConnectThreadIsRunning = false;
                }
            }
        }, "SyncAndConnectThread").start();
    }

    /**
     * Sends are serialized on mSendMsgThreadLock. A stored jid and password are required,
     * otherwise nothing is sent.
     */
    private void SendMsgThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                XMPPTransfer.writeToLogFile("SendMsgThread: run()\n");
                XMPPTransfer.writeMsgStatToLogFile("SendMsgThread: run()\n");
                synchronized(App.XMPPGlobals.mSendMsgThreadLock) {
                    String myXmppJid = App.XMPPGlobals.getMyXmppJid();
                    String myXmppPW = App.XMPPGlobals.getMyXmppPW();
                    if (myXmppJid == null || myXmppJid.equals("") || myXmppPW == null || myXmppPW.equals("")) {
                        XMPPTransfer.writeToLogFile("SendMsgThread: empty mMyXmppJid || mMyXmppPw -> return\n");
                        return;
                    }
                    if (mSendXMPPMsg) {
                        // Only direct XMPP messages need recipients; a note alone goes on with an
                        // empty list.
                        if (mSendToUserIDs == null || mSendToUserIDs.length == 0) {
                            XMPPTransfer.writeToLogFile("SendMsgThread: empty mSendToUserIDs\n");
                            return;
                        }
                    }
                    mMyPhonenumber = XMPPTransfer.NormalizePhonenumber(mMyPhonenumber);
                    getXmppConnection("SendMsgThread");
                    if (mSendNote || mSendXMPPMsg) {
                        sendMessage();
                    }
                    XMPPTransfer.writeToLogFile("SendMsgThread: normal return\n");
                }
            }
        }, "SendMsgThread").start();
    }

    // Contact Deleted?
    static boolean contactDeleted(int rawContactID) {
        // checkSelfPermission exists only from API 23. Below that, or without READ_CONTACTS, this
        // returns false, so false also means "could not check". A missing row also yields false.
        if (Build.VERSION.SDK_INT < 23) return false;
        if (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return false;

        String[] selectionArgs = {String.valueOf(rawContactID)};
        boolean deleted = false;
        String[] projection = new String[] {ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.DELETED};
        Cursor cursor = App.getContext().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection, ContactsContract.RawContacts._ID + "=?",
                selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 1 is DELETED in the projection; "1" marks a raw contact flagged for
                // deletion. SYNC1 (column 0) is fetched but not read.
                String val = cursor.getString(1);
                if (val != null && val.equals("1")) {
                    deleted = true;
                }
            }
            cursor.close();
        }
        return deleted;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static void insertAllSystemContactsInXMPPContactsDB(boolean checkNewMessages) {
        // Below API 23 the permission is granted at install. Without the permission no thread
        // starts, and the picker animation is reset to mode 0.
        if (Build.VERSION.SDK_INT < 23 || (App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
            // Incremented before the thread starts and decremented after both cursors are closed,
            // so it counts imports still in progress.
            App.mSystemContactThreadCount ++;
            new Thread(new Runnable() {
                @SuppressLint("InlinedApi")
                public void run() {
                    ContentResolver cr = App.getContext().getContentResolver();
                    String myPhonenumber = NormalizePhonenumber(XMPPTransfer.getSharedPreferencesString_Cached("LastUsedXMPPNr"));
                    // Sorted with starred raw contacts first, so they are imported before the
                    // others.
                    Cursor contactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.STARRED}, null, null,
                            ContactsContract.RawContacts.STARRED + " DESC");
                    if (contactCursor != null) {
                        while (contactCursor.moveToNext()) {
                            String rawContactId = contactCursor.getString(0);
                            String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId
                                    + " AND " + ContactsContract.Data.MIMETYPE + " = '"
                                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                            String[] params = null;
                            Cursor phoneCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
                            if (phoneCursor != null) {
                                while (phoneCursor.moveToNext()) {
                                    String phoneNumber = phoneCursor.getString(phoneCursor
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Dashes and parentheses are removed, but spaces are kept:
                                    // "(030) 123-45" becomes "030 12345". This stripped form, not
                                    // the provider's text, is stored as both regPhonenumber and
                                    // orgPhonenumber.
                                    phoneNumber = phoneNumber.replace("-", "");
                                    phoneNumber = phoneNumber.replace("(", "");
                                    phoneNumber = phoneNumber.replace(")", "");

                                    String normPhonenumber = XMPPTransfer.NormalizePhonenumber(phoneNumber);
                                    if (normPhonenumber.startsWith("")) {
                                        XMPPContact xmppContact = XMPPTransfer.getXMPPContactFromDB(normPhonenumber, 5);
                                        // Only numbers not yet in the database are added. Existing
                                        // entries are left untouched, so a repeated import does
                                        // not overwrite them.
                                        if (xmppContact == null) {
                                            xmppContact = new XMPPContact();
                                            String name = phoneCursor
                                                    .getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                            // Names starting with '#' are not copied, and the
                                            // contact is stored without a name. The loop strips
                                            // leading blanks and leading markers, and trailing
                                            // blanks only. " ~!Bob " becomes "~!Bob ", then "!Bob
                                            // ", then "!Bob", then "Bob". A name made only of
                                            // blanks and markers ends as "".
                                            if (name != null && !name.startsWith("#")) {
                                                // strip leading and trailing blanks and leading markers
                                                do {
                                                    if (name == null || name.length() == 0) {
                                                        break;
                                                    } else if (name.startsWith(" ")) {
                                                        name =  name.substring(1);
                                                    } else if (name.endsWith(" ")) {
                                                        name = name.substring(0, name.length() - 1);
                                                    } else if (name.startsWith("~")) {
                                                        name =  name.substring(1);
                                                    } else if (name.startsWith("\"")) {
                                                        name = name.substring(1);
                                                    } else if (name.startsWith("!")) {
                                                        name = name.substring(1);
                                                    } else {
                                                        break;
                                                    }
                                                } while (true);
                                                xmppContact.name = name;
                                            }
                                            xmppContact.regPhonenumber =  phoneNumber;
                                            xmppContact.orgPhonenumber = phoneNumber;
                                            xmppContact.normPhonenumber = normPhonenumber;
                                            xmppContact.myPhonenumber = myPhonenumber;
                                            // Only positive ids are copied; otherwise rawContactID
                                            // keeps its value from new XMPPContact().
                                            int contactId = Integer.parseInt(rawContactId);
                                            if (contactId > 0) {
                                                xmppContact.rawContactID = contactId;
                                            }
                                            XMPPTransfer.addXMPPContactToDB(xmppContact);
                                        }
                                    }
                                }
                                phoneCursor.close();
                            }
                        }
                        contactCursor.close();
                    }
                    App.mSystemContactThreadCount --;
                    // The picker animation is refreshed only when the picker is the current
                    // activity.
                    if (App.getCurrentActivity().startsWith("ContactPicker")) {
                        ContactPickerActivity.syncAnimMode = 1;
                        ContactPickerActivity.updateAnimOnly();
                    }
                }
            }, "InsAllSCont").start();
        } else {
            if (App.getCurrentActivity().startsWith("ContactPicker")) {
                ContactPickerActivity.syncAnimMode = 0;
                if (ContactPickerActivity.contactPickerIsActive) {
                    ContactPickerActivity.updateAnimOnly();
                }
            }
        }
    }

    public static long addXMPPContactToDB(XMPPContact xmppContact, boolean checkNewMessages) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        return addXMPPContactToDBCore(db, xmppContact, checkNewMessages);
    }


    /**
     * Same as the two-argument form with checkNewMessages true.
     */
    public static long addXMPPContactToDB(XMPPContact xmppContact) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        return addXMPPContactToDBCore(db, xmppContact, true);
    }

    /**
     * Builds a partial update holding only non-empty fields, so an update never blanks out
     * existing columns. It then looks for an existing row by userid, normPhonenumber, phonenumber,
     * myphonenumber, and finally email. The first key that changes any row wins. If none does, it
     * inserts a complete row. It returns the number of rows updated, or the result of insert (the
     * new row id, or -1 on failure).
     */
    public static long addXMPPContactToDBCore(SQLiteDatabase db, XMPPContact xmppContact, boolean checkNewMessages) {
        ContentValues values = new ContentValues();
        String jid = "";
        if (xmppContact.jids != null) {
            // Jids are joined with ':' up to the first null or empty entry: {"a","b","","c"} gives
            // "a:b", and "c" is dropped.
            for (int i = 0; i < xmppContact.jids.length; i++) {
                if (xmppContact.jids[i] == null || xmppContact.jids[i].equals(""))
                    break;

                if (!jid.equals("")) {
                    jid += ":";
                }
                jid += xmppContact.jids[i];
            }
        }
        // Any jid or phone number forces isGroup to 0 on the passed object itself. The caller's
        // isGroup survives only when none of these is present.
        if (!jid.equals("")) {
            values.put("jid", jid);
            xmppContact.isGroup = 0;
        }
        if (xmppContact.regPhonenumber != null && !xmppContact.regPhonenumber.equals("")) {
            values.put("phonenumber", xmppContact.regPhonenumber);
            xmppContact.isGroup = 0;
        }
        if (xmppContact.orgPhonenumber != null && !xmppContact.orgPhonenumber.equals("")) {
            values.put("orgPhonenumber", xmppContact.orgPhonenumber);
            xmppContact.isGroup = 0;
        }
        if (xmppContact.normPhonenumber != null && !xmppContact.normPhonenumber.equals("")) {
            values.put("normPhonenumber", xmppContact.normPhonenumber);
            xmppContact.isGroup = 0;
        }
        if (xmppContact.myPhonenumber != null && !xmppContact.myPhonenumber.equals("")) {
            values.put("myphonenumber", xmppContact.myPhonenumber);
        }
        if (xmppContact.userid != null && !xmppContact.userid.equals("")) {
            values.put("userid", xmppContact.userid);
        }
        if (xmppContact.name != null && !xmppContact.name.equals("")) {
            values.put("name", xmppContact.name);
        }
        if (xmppContact.photoURI != null && !xmppContact.photoURI.equals("")) {
            values.put("photoURI", xmppContact.photoURI);
        }
        if (xmppContact.photoThumbnailURI != null && !xmppContact.photoThumbnailURI.equals("")) {
            values.put("photoThumbnailURI", xmppContact.photoThumbnailURI);
        }
        if (xmppContact.os != null && !xmppContact.os.equals("")) {
            values.put("os", xmppContact.os);
        }
        if (xmppContact.profileImage != null && !xmppContact.profileImage.equals("")) {
            values.put("profileImage", xmppContact.profileImage);
        }
        if (xmppContact.email != null && !xmppContact.email.equals("")) {
            values.put("email", xmppContact.email);
        }
        if (xmppContact.accessPW != null && !xmppContact.accessPW.equals("")) {
            values.put("accessPW", xmppContact.accessPW);
        }
        if (xmppContact.encryptPW != null && !xmppContact.encryptPW.equals("")) {
            values.put("encryptPW", xmppContact.encryptPW);
        }

        // On the update path the block flag is written only when userid has exactly 32 characters.
        if (xmppContact.userid != null && xmppContact.userid.length() == 32) {  // do not overwrite
            values.put("block", Boolean.valueOf(xmppContact.blocked));
        }
        values.put("isGroup", Integer.valueOf(xmppContact.isGroup));
        // Zero means "not set", so an update can never write a real zero into these columns.
        if (xmppContact.rawContactID != 0) {  // do not overwrite
            values.put("rawContactID", xmppContact.rawContactID);
        }
        if (xmppContact.ratingCount != 0) {  // do not overwrite
            values.put("ratingCount", xmppContact.ratingCount);
        }
        if (xmppContact.ratingSum != 0) {  // do not overwrite
            values.put("ratingSum", xmppContact.ratingSum);
        }

        long affectedRows = 0;
        boolean senNew = false;
        boolean senNewPhone = false;
        boolean inserted = false;

        // If the value stored for this userid differs from the incoming regPhonenumber, a toast is
        // shown unless the number is listed in mUnregisteredNumbers. The update still runs, so the
        // incoming number is written.
        if (xmppContact.userid != null && xmppContact.userid.length() > 0) {
            String normPhonenumber = getStringFromContactDBbyUserid(xmppContact.userid, 3);
            if (normPhonenumber != null && normPhonenumber.length() > 0) {
                if (xmppContact.regPhonenumber != null && xmppContact.regPhonenumber.length() > 0) {
                    if (!normPhonenumber.equals(xmppContact.regPhonenumber)) {
                        if (! mUnregisteredNumbers.contains(normPhonenumber)) {
                            XMPPAlertActivity.ShowToast("Number conflict " + normPhonenumber + " vs. " + xmppContact.regPhonenumber + ". Second will outrule first.");
                        }
                    }
                }
            }
            affectedRows = db.update("contacts", values, "userid = ?", new String[]{xmppContact.userid});
            if (affectedRows > 0) {
                senNew = true;
            }
        }

        // Each fallback runs only while nothing has matched yet, so later keys are not tried once
        // one matches.
        if (affectedRows == 0 && xmppContact.normPhonenumber != null && xmppContact.normPhonenumber.length() > 0) {
            affectedRows = db.update("contacts", values, "normPhonenumber = ?", new String[]{xmppContact.normPhonenumber});
            if (affectedRows > 0) {
                senNewPhone = true;
            }
        }

        if (affectedRows == 0 && xmppContact.regPhonenumber != null && xmppContact.regPhonenumber.length() > 0) {
            affectedRows = db.update("contacts", values, "phonenumber = ?", new String[]{xmppContact.regPhonenumber});
            if (affectedRows > 0) {
                senNewPhone = true;
            }
        }
        if (affectedRows == 0 && xmppContact.myPhonenumber != null && xmppContact.myPhonenumber.length() > 0) {
            affectedRows = db.update("contacts", values, "myphonenumber = ?", new String[]{xmppContact.myPhonenumber});
        }
        // Email is a key only for contacts without a normalized number, so contacts that have a
        // phone number are never matched by email.
        if (affectedRows == 0 && xmppContact.email != null && xmppContact.email.length() > 0
                && (xmppContact.normPhonenumber == null || xmppContact.normPhonenumber.length() == 0)) {
            affectedRows = db.update("contacts", values, "email = ?", new String[]{xmppContact.email});
        }
        // The insert overwrites the partial values with every field, including nulls and zeros.
        // lastSeen is written only here.
        if (affectedRows == 0) {
            values.put("jid", jid);
            values.put("phonenumber", xmppContact.regPhonenumber);
            values.put("orgPhonenumber", xmppContact.orgPhonenumber);
            values.put("myphonenumber", xmppContact.myPhonenumber);
            values.put("normPhonenumber", xmppContact.normPhonenumber);
            values.put("myphonenumber", xmppContact.myPhonenumber);
            values.put("userid", xmppContact.userid);
            values.put("name", xmppContact.name);
            values.put("photoURI", xmppContact.photoURI);
            values.put("photoThumbnailURI", xmppContact.photoThumbnailURI);
            values.put("os", xmppContact.os);
            values.put("profileImage", xmppContact.profileImage);
            values.put("email", xmppContact.email);
            values.put("accessPW", xmppContact.accessPW);
            values.put("encryptPW", xmppContact.encryptPW);
            values.put("block", Boolean.valueOf(xmppContact.blocked));
            values.put("isGroup", Integer.valueOf(xmppContact.isGroup));
            values.put("rawContactID", xmppContact.rawContactID);
            values.put("lastSeen", xmppContact.lastSeen);
            values.put("ratingCount", xmppContact.ratingCount);
            values.put("ratingSum", xmppContact.ratingSum);
            // After an insert, affectedRows holds the row id (or -1), not a count.
            affectedRows = db.insert("contacts", null, values);
            if (affectedRows > 0) {
                inserted = true;
            }
        }
        // Only 32-character userids trigger notifications. This happens for a new row, or for a
        // row matched by phone number rather than by userid. Contacts go to the other device only
        // when checkNewMessages is true and a second own jid is set.
        if (xmppContact.userid != null && xmppContact.userid.length() == 32) {
            if (inserted || (!senNew && senNewPhone)) {
               String[] mMyXmppJids = App.XMPPGlobals.getMyXmppJids();
                if (checkNewMessages && mMyXmppJids.length > 1 && !mMyXmppJids[1].equals("")) {
                    writeXmppMsgToLogFile("addXMPPContactToDBCore -> new contact -> sendRegisteredContactsToMyOtherDevice");
                    XMPPTransfer tmpXmpp = new XMPPTransfer(true);
                    tmpXmpp.sendRegisteredContactsToMyOtherDevice("", xmppContact);
                }
                sendOnlineMsgToContact(xmppContact);
            }
        }
        return affectedRows;
    }

    /**
     * Acts only when newOK is 18; otherwise it returns 0. Jid entries have the form base#nr or
     * base#nr#extra. The counter is replaced only when nr is larger: "x#3#y" with nr "5" becomes
     * "x#5#y". Both counters go through parseInt, so non-numeric text throws
     * NumberFormatException.
     */
    public static long updateXMPPContactInDBbyJid(String jid, String nr, int newOK) {
        if (newOK == 18) {
            boolean modified = false;
            XMPPContact xmppContact = getXMPPContactFromDB(jid,6);
            if (xmppContact != null) {
                // only the first two jids are checked
                for(int i = 0; i < 2; ++i) {
                    // jids[0] and jids[1] must be non-null here.
                    if (xmppContact.jids[i].startsWith(jid)) {
                        String[] temp = xmppContact.jids[i].split("#");
                        int oldNr = 0;
                        if (temp.length >= 2) {
                            oldNr = Integer.parseInt(temp[1]);
                            if (Integer.parseInt(nr) > oldNr) {
                                modified = true;
                                xmppContact.jids[i] = temp[0] + "#" + nr;
                                if (temp.length >= 3) {
                                    xmppContact.jids[i] += "#" + temp[2];
                                }
                            }
                        }
                        // The search stops at the first matching jid, even when its counter was
                        // not raised or it has no '#' part.
                        break;
                    }
                }
                if (modified) {
                    String jids = "";
                    for (int i = 0; i < xmppContact.jids.length; i++) {
                        if (xmppContact.jids[i] == null || xmppContact.jids[i].equals(""))
                            break;

                        if (!jids.equals("")) {
                            jids += ":";
                        }
                        jids += xmppContact.jids[i];
                    }
                    SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("jid", jids);
                    // The row is rewritten by the contact's userid, not by the jid passed in.
                    return db.update("contacts", values, "userid = ?", new String[]{xmppContact.userid});
                }
            }
       }
        return 0;
    }
    /**
     * newNr picks the column that receives the value passed as userid: 1 userid, 9 profileImage, 3
     * phonenumber, 21 myphonenumber, 2 name. Every row with the given normalized number is updated.
     */
    public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String userid, int newNr) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        if (newNr == 1) {
            values.put("userid", userid);
        }
        else if (newNr == 9) {
            values.put("profileImage", userid);
        }
        else if (newNr == 3) {
            values.put("phonenumber", userid);
        }
        else if (newNr == 21) {
            values.put("myphonenumber", userid);
        }
        else if (newNr == 2) {
            values.put("name", userid);
        }
        return db.update("contacts", values, "normPhonenumber = ?", new String[] { normPhonenumber });
    }

    /**
     * Like the three-argument form; a row that changed also gets editFlag OR-ed into its editFlags
     * (selector 31): 1 the user changed the name, 2 the profile image.
     */
    public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String userid, int newNr, long editFlag) {
        long l = updateXMPPContactInDBbyPhonenumber(normPhonenumber, userid, newNr);
        if (l > 0)
            App.getContactsDatabaseHelper().getWritableDatabase().execSQL("UPDATE contacts SET editFlags = IFNULL(editFlags, 0) | ? WHERE normPhonenumber = ?",
                    new Object[]{editFlag, normPhonenumber});
        return l;
    }

    /**
     * Only code 6 is handled. It joins data with ':' up to the first null or empty entry and
     * writes the result to the jid column.
     */
    public static long updateXMPPContactInDBbyPhonenumber(String normPhonenumber, String[] data, int newNr) {
        ContentValues values = new ContentValues();
        if (newNr == 6) {
            String db_data = "";
            for(int i = 0; i < data.length; i++) {
                if (data[i] == null || data[i].equals(""))
                    break;

                if (!db_data.equals("")) {
                    db_data += ":";
                }
                db_data += data[i];
            }
            values.put("jid", db_data);
        }

        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        return db.update("contacts", values, "normPhonenumber = ?", new String[] { normPhonenumber });
    }


    public static long updateXMPPContactInDBbyUserid(String userid, String strParam, int what) {
        SQLiteDatabase mysqlDatabase = App.getContactsDatabaseHelper().getWritableDatabase();

        ContentValues cValues = new ContentValues();

        if (what == 15) {
            cValues.put("accessPW", strParam);
        } else if (what == 16) {
            cValues.put("encryptPW", strParam);
        } else if (what == 9) {
            cValues.put("profileImage", strParam);

        } else if (what == 2) {
            // Looked up by userid to read whether the stored name is already prioritized.
            XMPPContact contact = getXMPPContactFromDB(userid, 1);
            if (contact != null) {
                // a prioritized name is only replaced by another prioritized name
                if (strParam.endsWith("#prio#") || !contact.isPrioName)
                    cValues.put("name", strParam);
                else
                    return 0;
            } else {
                cValues.put("name", strParam);
            }

        } else if (what == 3) {
            cValues.put("phonenumber", strParam);
        } else if (what == 21) {
            cValues.put("myphonenumber", strParam);
        } else if (what == 27) {
            cValues.put("privateEncPW", strParam);
        }
        // what must be one of the codes above. With an empty ContentValues, SQLiteDatabase.update
        // throws IllegalArgumentException. Returns the number of rows changed, 0 when no row has
        // this userid.
        long l = mysqlDatabase.update(
                "contacts", cValues, "userid = ?", new String[]{userid});
        // Clearing encryptPW (null or empty) also clears the old-storage password. Otherwise
        // valueSelect 16 in getStringFromContactDBbyUserid would copy it back on the next read.
        if (what == 16) {
            if (strParam == null || strParam.length() == 0)
                XMPPDBDeleteUserPW_Old(userid);
        }

        return l;
    }

    /**
     * Like the three-argument form; a row that changed also gets editFlag OR-ed into its editFlags
     * (selector 31): 1 the user changed the name, 2 the profile image.
     */
    public static long updateXMPPContactInDBbyUserid(String userid, String strParam, int what, long editFlag) {
        long l = updateXMPPContactInDBbyUserid(userid, strParam, what);
        if (l > 0)
            App.getContactsDatabaseHelper().getWritableDatabase().execSQL("UPDATE contacts SET editFlags = IFNULL(editFlags, 0) | ? WHERE userid = ?",
                    new Object[]{editFlag, userid});
        return l;
    }

    /**
     * Codes: 19 isGroup, 24 lastSeen, 25 ratingCount, 26 ratingSum, 20 rawContactID, 32
     * privateEncPWState. Any other code leaves the values empty.
     */
    public static long updateXMPPContactInDBbyUserid(String userid, long longParam, int what) {
        ContentValues cValues = new ContentValues();

        if (what == 19) {
            cValues.put("isGroup", longParam);
        } else if (what == 24) {
            cValues.put("lastSeen", longParam);
        } else if (what == 25) {
            cValues.put("ratingCount", longParam);
        } else if (what == 26) {
            cValues.put("ratingSum", longParam);
        } else if (what == 20) {
            cValues.put("rawContactID", longParam);
        } else if (what == 32) {
            cValues.put("privateEncPWState", longParam);
        }
        long l = App.getContactsDatabaseHelper().getWritableDatabase().update(
                "contacts", cValues, "userid = ?", new String[]{userid});

        return l;
    }

    public static long updateXMPPContactInDBbyUserid(String userid, final boolean param, int what) {
        ContentValues cv = new ContentValues();
        if (what == 10) {
            final String id = userid;
            // report the (un)blocking to the server in the background
            new Thread(new Runnable() {
                public void run() {
                    try {
                        java.net.URL url;
                        url = new java.net.URL("https://www.service.example/xmpp/block_user.php?blocking_user="
                                + App.XMPPGlobals.getMyXmppUserid()
                                + "&blocked_user=" + id
                                + (param ? "&block=1" : ""));

                        HttpsURLConnection connection;
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setAllowUserInteraction(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // Base64 flag 0 (DEFAULT) appends a line break, which trim removes before
                        // the header value is built.
                        byte[] encoding = Base64.encode(("xmpp_user" + ":" + App.XMPP_URLS_PASSWORD).getBytes(), 0);
                        String encodedLogin = new String(encoding).trim();
                        connection.setRequestProperty("Authorization", "Basic " + encodedLogin);
                        DataInputStream di = new DataInputStream(connection.getInputStream());
                        String line;

                        // The response is read to the end and discarded; only completing the
                        // request matters.
                        while (null != ((line = di.readLine()))) {
                        }
                        di.close();
                    } catch (Exception e) {
                    }
                }
            }, "block_user").start();

            // The boolean is stored as 1 or 0, which CreateContactFromCursor turns back into
            // blocked by comparing with 1.
            cv.put("block", param);

        } else if (what == 19) {
            cv.put("isGroup", param);
        }
        long l = App.getContactsDatabaseHelper().getWritableDatabase().update(
                "contacts", cv, "userid = ?", new String[]{userid});

        return l;
    }

    /**
     * Returns the number of rows deleted.
     */
    public static long deleteContactFromDB(String userid, String phonenumber) {
        SQLiteDatabase mysqlDatabase = App.getContactsDatabaseHelper().getWritableDatabase();
        long l = 0;
        // A non-empty userid takes precedence over the number. With both empty nothing is deleted
        // and 0 is returned. The number is compared with normPhonenumber, so it must already be
        // normalized.
        if (userid.length() > 0) {
            l = mysqlDatabase.delete(
                    "contacts", "userid = ?", new String[]{userid});

        } else if (phonenumber.length() > 0) {
            l = mysqlDatabase.delete("contacts", "normPhonenumber = ?", new String[]{phonenumber});
        }
        return l;
    }


    /**
     * Builds a contact from whichever columns the cursor has, in any order. Unknown columns are
     * ignored, and fields without a column keep their defaults. An empty or null userid leaves
     * contact.userid unchanged.
     */
    private static XMPPContact CreateContactFromCursor(Cursor cursor) {
        XMPPContact contact = new XMPPContact();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (column.equals("userid")) {
                String userid = cursor.getString(i);
                if (userid != null && userid.length() > 0) {
                    contact.userid = userid;
                }
                continue;
            }

            if (column.equals("phonenumber")) {
                contact.regPhonenumber = cursor.getString(i);
                continue;
            }
            if (column.equals("orgPhonenumber")) {
                contact.orgPhonenumber = cursor.getString(i);
                continue;
            }
            if (column.equals("myphonenumber")) {
                contact.myPhonenumber = cursor.getString(i);
                continue;
            }
            if (column.equals("normPhonenumber")) {
                contact.normPhonenumber = cursor.getString(i);
                continue;
            }
            if (column.equals("name")) {
                contact.name = cursor.getString(i);
                // A stored name ending in "#prio#" marks a prioritized name. All occurrences of
                // the marker are removed from the returned name.
                if (contact.name.endsWith("#prio#")) {
                    contact.isPrioName = true;
                    contact.name = contact.name.replace("#prio#", "");
                }
                continue;
            }
            if (column.equals("jid")) {
                // up to two jids, separated by ':'
                String jid = cursor.getString(i);
                if (jid != null) {
                    // Only the first two ':'-separated parts are kept; further parts are ignored.
                    String[] ar = jid.split(":");
                    for (int q = 0; q < ar.length && q < 2; q++) {
                        if (ar[q] != null)
                            contact.jids[q] = ar[q];
                        else
                            break;
                    }
                }
                continue;
            }
            if (column.equals("photoURI")) {
                contact.photoURI = cursor.getString(i);
                continue;
            }
            if (column.equals("photoThumbnailURI")) {
                contact.photoThumbnailURI = cursor.getString(i);
                continue;
            }
            if (column.equals("os")) {
                contact.os = cursor.getString(i);
                continue;
            }

            if (column.equals("profileImage")) {
                contact.profileImage = cursor.getString(i);
                continue;
            }

            if (column.equals("isGroup")) {
                contact.isGroup = cursor.getShort(i);
                continue;
            }
            if (column.equals("rawContactID")) {
                contact.rawContactID = cursor.getInt(i);
                continue;
            }
            if (column.equals("lastSeen")) {
                contact.lastSeen = cursor.getLong(i);
                continue;
            }
            if (column.equals("ratingCount")) {
                contact.ratingCount = cursor.getInt(i);
                continue;
            }
            if (column.equals("ratingSum")) {
                contact.ratingSum = cursor.getInt(i);
                continue;
            }
            if (column.equals("block")) {
                contact.blocked = cursor.getShort(i) == 1;
                continue;
            }

            if (column.equals("email")) {
                contact.email = cursor.getString(i);
                continue;
            }
            if (column.equals("accessPW")) {
                contact.accessPW = cursor.getString(i);
                continue;
            }
            if (column.equals("encryptPW")) {
                contact.encryptPW = cursor.getString(i);
                continue;
            }
            if (column.equals("privateEncPW")) {
                contact.privateEncPW = cursor.getString(i);
                continue;
            }
            if (column.equals("privateEncPWState")) {
                contact.privateEncPWState = cursor.getLong(i);
                continue;
            }
            if (column.equals("editFlags")) {
                contact.editFlags = cursor.getLong(i);
                continue;
            }
            if (column.equals("nrVerified")) {
                contact.nrVerified = cursor.getLong(i);
                continue;
            }
            if (column.equals("registrationDate")) {
                contact.registrationDate = cursor.getLong(i);
            }
        }
        return contact;
    }

    static List<XMPPContact> getAllContactsFromDB(int how_many_contacts, boolean includeGroups) {
        // wait a little for the system contacts to be inserted
        int check = 10;
        // Waits only when a limit is given, polling up to 11 times at 200 ms (about 2.2 s) before
        // reading regardless.
        while (how_many_contacts != 0 && !App.SystemContactsInsertedInXMPPContactsDB) {
            if (check-- < 0)
                break;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase mysqlDatabase = App.getContactsDatabaseHelper().getReadableDatabase();

        List<XMPPContact> contacts = new ArrayList<XMPPContact>();
        Cursor c;
        if (how_many_contacts != 0) {
            // how_many_contacts is an int, so only a number is concatenated into the SQL.
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts LIMIT " + how_many_contacts, null);
        } else {
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts", null);
        }
        if (c.moveToFirst()) {
            do {
                XMPPContact cont = CreateContactFromCursor(c);

                // Only rows with an original phone number, or with bit 0 of isGroup set when
                // groups are asked for, are returned.
                if ((cont.orgPhonenumber != null && cont.orgPhonenumber.length() > 0)
                        || (includeGroups && (cont.isGroup & 1) > 0)) {
                    // a registered contact (32 character userid) replaces an unregistered one with the same number
                    boolean doAdd = true;
                    for (int i = 0; i < contacts.size(); i++) {
                        XMPPContact cont2 = contacts.get(i);
                        // Only the first list entry with the same normalized number is compared.
                        // An unregistered newcomer (userid under 32 characters) is dropped. A
                        // registered newcomer evicts an unregistered entry. Two registered entries
                        // are both kept.
                        if (!cont.orgPhonenumber.equals(cont2.normPhonenumber)) {
                            continue;
                        }
                        if (cont.userid.length() < 32)
                            doAdd = false;
                        else {
                            if (cont2.userid.length() < 32) {
                                contacts.remove(cont2);
                            }
                        }
                        break;
                    }

                    if (doAdd)
                        contacts.add(cont);
                }

                // Rows whose userid column is null or empty are passed to addXMPPContactToDB,
                // whether or not they went into the returned list. The loop stops at the userid
                // column.
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    if (column.equals("userid")) {
                        String s = c.getString(i);
                        if (s == null || s.length() == 0) {
                            addXMPPContactToDB(cont);
                        }
                        break;
                    }
                }

            } while (c.moveToNext());
        }


        c.close();
        return contacts;
    }

    public static List<XMPPContact> getAllRegisteredContactsFromDB() {
        List<XMPPContact> contacts = new ArrayList<XMPPContact>();

        SQLiteOpenHelper lDbHelper = App.getContactsDatabaseHelper();

        try {
            SQLiteDatabase mysqlDatabase = lDbHelper.getReadableDatabase();

            Cursor c;
            // Registered means a userid of exactly 32 characters, the same threshold used in
            // getAllContactsFromDB.
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE LENGTH(userid) = 32", null);

            if (c.moveToFirst()) {
                do {
                    XMPPContact cont = CreateContactFromCursor(c);
                    contacts.add(cont);
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException ex) {
            // Gracefully catch exceptions
        }
        return contacts;
    }

    public static int getNumberOfRegisteredContacts() {
        List<XMPPContact> xmpp_list = getAllRegisteredContactsFromDB();
        if (xmpp_list == null)
            return 0;
        return xmpp_list.size();
    }

    public static XMPPContact getXMPPContactFromDB(String value, int xmppUpdateBy) {
        if (value == null || value.length() == 0)
            return null;
        SQLiteOpenHelper lDbHelper = App.getContactsDatabaseHelper();
        SQLiteDatabase mysqlDatabase;
        try {
            mysqlDatabase = lDbHelper.getReadableDatabase();
        } catch (Exception e) {
            // the database file may not be openable
            return null;
        }
        Cursor c = null;
        XMPPContact resultContact = null;
        // Lookup modes: 5 matches the normalized number, 4 the original number, 1 the userid and 6
        // the jid.
        if (xmppUpdateBy == 5) {
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE normPhonenumber = ?",
                    new String[]{String.valueOf(NormalizePhonenumber(value))});
        } else if (xmppUpdateBy == 4) {
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE orgPhonenumber = ?",
                    new String[]{value});
        } else if (xmppUpdateBy == 1) {
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE userid = ?",
                    new String[]{value});
        } else if (xmppUpdateBy == 6) {
            // strip resource part and domain from the jid
            String[] step1 = value.split("#");
            if (step1.length > 0 && step1[0] != null && !step1[0].isEmpty())
                value = step1[0];
            String[] step = value.split("@");
            if (step.length > 0 && step[0] != null && !step[0].isEmpty())
                value = step[0];

            // The LIKE pattern has '%' on both sides, so this is a substring match against the
            // stored column. That column can hold two jids joined by ':'. Example: "abc@host#5" is
            // reduced to "abc" and matches any jid containing "abc".
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE jid LIKE ?",
                    new String[]{"%" + value + "%"});
        }
        // When several rows match, each overwrites the previous result, so the last row returned
        // wins. This matters most for the substring match on jid.
        if (c.moveToFirst()) {
            do {
                resultContact = CreateContactFromCursor(c);
            } while (c.moveToNext());
        }
        c.close();
        // Number lookup falls back to the phonenumber column, still using the normalized value,
        // when no normPhonenumber row matched.
        if (resultContact == null && xmppUpdateBy == 5) {
            c = mysqlDatabase.rawQuery("SELECT * FROM contacts WHERE phonenumber = ?",
                    new String[]{String.valueOf(NormalizePhonenumber(value))});
            if (c.moveToFirst()) {
                do {
                    resultContact = CreateContactFromCursor(c);
                } while (c.moveToNext());
            }
            c.close();
        }

        return resultContact;
    }

    /**
     * Lookup goes through the substring jid match, so the last matching row supplies the value.
     * Unknown selectors return null.
     */
    public static String getStringFromContactDBbyJid(String jid, int valueSelect) {
        if (jid == null)
            return null;

        XMPPContact xmppContact = getXMPPContactFromDB(jid, 6);
        if (xmppContact == null)
            return null;

        if (valueSelect == 2)
            return xmppContact.name;
        else if (valueSelect == 1)
            return xmppContact.userid;
        else if (valueSelect == 3)
            return xmppContact.regPhonenumber;
        else if (valueSelect == 4)
            return xmppContact.orgPhonenumber;
        else if (valueSelect == 5)
            return xmppContact.normPhonenumber;
        else if (valueSelect == 7) {
            for (int i = 0; i < xmppContact.jids.length; i++) {
                if (xmppContact.jids[i].startsWith(jid)) {
                    // Returns the text after the last '#' of the first jid that starts with the
                    // given jid. Example: "u@d#3#x" gives "x". With no '#', lastIndexOf is -1 and
                    // the whole entry is returned. If no entry matches, os is returned.
                    return xmppContact.jids[i].substring(xmppContact.jids[i].lastIndexOf('#') + 1);
                }
            }
            return xmppContact.os;
        }
        return null;
    }

    /**
     * Returns 0 for a null jid, an unknown contact or a selector other than 18.
     */
    public static int getIntFromContactDBbyJid(String jid, int valueSelect) {
        if (jid == null)
            return 0;

        XMPPContact xmppContact = getXMPPContactFromDB(jid, 6);
        if (xmppContact == null)
            return 0;

        if (valueSelect == 18) {
            // Only the first two jid slots are checked.
            for (int i = 0; i < 2; i++) {
                if (xmppContact.jids[i].startsWith(jid)) {
                    String[] step1 = xmppContact.jids[i].split("#");
                    if (step1.length > 1 && step1[1] != null && !step1[1].isEmpty()) {
                        // The second '#'-separated field must be a decimal integer, or parseInt
                        // throws. The first matching jid that has such a field wins.
                        return Integer.parseInt(step1[1]);
                    }
                }
            }
        }
        return 0;
    }

    public static String getStringFromContactDBbyPhonenumber(String phonenumber, int valueSelect) {
        if (phonenumber == null)
            return null;

        XMPPContact xmppContact = getXMPPContactFromDB(phonenumber, 5);
        if (xmppContact != null) {
            if (valueSelect == 2)
                return xmppContact.name;
            else if (valueSelect == 1)
                return xmppContact.userid;
            else if (valueSelect == 3)
                return xmppContact.regPhonenumber;
            else if (valueSelect == 4)
                return xmppContact.orgPhonenumber;
            else if (valueSelect == 5)
                return xmppContact.normPhonenumber;
            else if (valueSelect == 6)
                return xmppContact.jids[0];
            else if (valueSelect == 7)
                return xmppContact.os;
            else if (valueSelect == 9)
                return xmppContact.profileImage;
            else if (valueSelect == 11)
                return xmppContact.photoURI;
            else if (valueSelect == 12)
                return xmppContact.photoThumbnailURI;
            else if (valueSelect == 13)
                return xmppContact.email;
            else if (valueSelect == 15)
                return xmppContact.accessPW;
        }
        return null;
    }

    public static String getStringFromContactDBbyUserid(String useridStr, int valueSelect) {
        if (useridStr == null)
            return null;

        XMPPContact xmppContact = getXMPPContactFromDB(useridStr, 1);
        if (xmppContact != null) {
            if (valueSelect == 2)
                return xmppContact.name;
            else if (valueSelect == 3)
                return xmppContact.regPhonenumber;
            else if (valueSelect == 4)
                return xmppContact.orgPhonenumber;
            else if (valueSelect == 5)
                return xmppContact.normPhonenumber;
            else if (valueSelect == 7)
                return xmppContact.os;
            else if (valueSelect == 6)
                return xmppContact.jids[0];
            else if (valueSelect == 9)
                return xmppContact.profileImage;
            else if (valueSelect == 11)
                return xmppContact.photoURI;
            else if (valueSelect == 12)
                return xmppContact.photoThumbnailURI;
            else if (valueSelect == 13)
                return xmppContact.email;
            else if (valueSelect == 15)
                return xmppContact.accessPW;
            else if (valueSelect == 16) {
                // move a password from the old storage into the contacts table
                String retStr;
                // The old-storage value is cleared before being written to encryptPW, so later
                // reads fall through to the contacts table. The migrated value is returned
                // directly.
                retStr = XMPPGetUserPWFromDB_Old(useridStr);
                if (retStr != null && retStr.length() > 0) {
                    XMPPDBUpdateUserPW_Old(useridStr, "");
                    updateXMPPContactInDBbyUserid(useridStr, (String) retStr, 16);
                } else
                    retStr = xmppContact.encryptPW;
                return retStr;
            } else if (valueSelect == 21)
                return xmppContact.myPhonenumber;
            else if (valueSelect == 27)
                return xmppContact.privateEncPW;
            else if (valueSelect == 30) {
                // the name to show: the stored name, else the name in the phone's contacts
                if (xmppContact.name != null && xmppContact.name.length() > 0)
                    return xmppContact.name;
                return getDisplayNameFromSystemContacts(xmppContact.orgPhonenumber, xmppContact.rawContactID);
            }
        }
        return null;
    }

    /**
     * Returns the non-null values of one column of the contacts table: for valueSelect 19 (isGroup)
     * only from the group rows, for any other selector from all rows. Names come without their
     * "#prio#" mark.
     */
    public static List<String> getStringsFromContactDB(String column, int valueSelect) {
        List<String> strings = new ArrayList<String>();
        SQLiteDatabase mysqlDatabase = App.getContactsDatabaseHelper().getReadableDatabase();
        Cursor c = mysqlDatabase.query("contacts", new String[]{column}, valueSelect == 19 ? "isGroup > 0" : null, null, null, null, null);
        while (c.moveToNext()) {
            String value = c.getString(0);
            if (value != null)
                strings.add(column.equals("name") ? value.replace("#prio#", "") : value);
        }
        c.close();
        return strings;
    }

    /**
     * Returns name itself when no contact has it yet, otherwise name with the first free number
     * appended: "Family" becomes "Family 2" when "Family" is taken.
     */
    public static String getUnusedContactName(String name) {
        List<String> allNames = getStringsFromContactDB("name", 0);
        String unusedName = name;
        for (int i = 2; allNames.contains(unusedName); i++)
            unusedName = name + " " + i;
        return unusedName;
    }

    /**
     * A new unique ident (32 hex characters), made like the message idents from the device id,
     * the own user id, the time and a random number.
     */
    public static String getNewIdent() {
        return FileTransferActivity.md5((Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                + App.XMPPGlobals.getMyXmppUserid() + System.currentTimeMillis() + App.getRnd()).getBytes());
    }

    public static String[] getStringsFromContactDBbyUserid(String useridStr, int valueSelect) {
        if (useridStr == null)
            return null;

        XMPPContact xmppContact = getXMPPContactFromDB(useridStr, 1);
        if (xmppContact != null) {
            // Jid entries have the form address#field#field. For "u@d#3#x": 22 gives "u@d", 23
            // gives the whole entry, 18 gives "3" and 7 gives "x". A missing field yields null.
            if (valueSelect == 22 || valueSelect == 23) {
                String[] retStr = new String[2];
                for (int i = 0; i < 2; i++) {
                    String s = xmppContact.jids[i];
                    if (valueSelect == 23)
                        retStr[i] = s;
                    else {
                        String[] step1 = xmppContact.jids[i].split("#");
                        if (step1.length > 0 && step1[0] != null && !step1[0].isEmpty())
                            retStr[i] = step1[0];
                        else
                            retStr[i] = s;
                    }
                }
                return retStr;
            } else if (valueSelect == 18) {
                String[] retStr = new String[2];
                for (int i = 0; i < 2; i++) {
                    String[] step = xmppContact.jids[i].split("#");
                    if (step.length > 1) {
                        retStr[i] = step[1];
                    } else {
                        retStr[i] = null;
                    }
                }
                return retStr;
            } else if (valueSelect == 7) {
                String[] retStr = new String[2];
                for (int i = 0; i < 2; i++) {
                    String[] step = xmppContact.jids[i].split("#");
                    if (step.length > 2) {
                        retStr[i] = step[2];
                    } else {
                        retStr[i] = null;
                    }
                }
                return retStr;
            }
        }
        return null;
    }

    public static boolean getBoolFromContactDBbyUserid(String jid,
                                                       int valueSelect) {
        if (jid == null)
            return false;

        XMPPContact xmppContact = getXMPPContactFromDB(jid, 1);
        if (xmppContact != null) {
            if (valueSelect == 10) {
                return xmppContact.blocked;
            } else if (valueSelect == 19) {
                // Any positive isGroup counts here, while getAllContactsFromDB tests only bit 0.
                return xmppContact.isGroup > 0;
            }
        }

        return false;
    }

    /**
     * Returns 0 when the contact is not found or the selector is unknown.
     */
    public static long getIntFromContactDBbyUserid(String jid, int valueSelect) {
        if (jid == null)
            return 0;

        XMPPContact xmppContact = getXMPPContactFromDB(jid, 1);
        if (xmppContact != null) {
            if (valueSelect == 19) {
                return xmppContact.isGroup;
            } else if (valueSelect == 20) {
                return xmppContact.rawContactID;
            } else if (valueSelect == 24) {
                return xmppContact.lastSeen;
            } else if (valueSelect == 25) {
                return xmppContact.ratingCount;
            } else if (valueSelect == 26) {
                return xmppContact.ratingSum;
            } else if (valueSelect == 31) {
                return xmppContact.editFlags;
            } else if (valueSelect == 32) {
                return xmppContact.privateEncPWState;
            } else if (valueSelect == 33) {
                return xmppContact.nrVerified;
            } else if (valueSelect == 34) {
                return xmppContact.registrationDate;
            } else if (valueSelect == 17) {
                // highest priority among the contact's jids
                int maxPrio = 0;
                String[] step;
                for (int i = 0; i < 2; i++) {
                    step = xmppContact.jids[i].split("#");
                    if (step.length > 1 && step[1] != null && !step[1].isEmpty()) {
                        // Priorities start from 0, so negative values never raise the result. The
                        // field must parse as an integer or parseInt throws.
                        int prio = Integer.parseInt(step[1]);
                        // A negative priority never exceeds the starting value of 0.
                        if (prio > maxPrio)
                            maxPrio = prio;
                    }
                }
                return maxPrio;
            }
        }

        return 0;
    }

    public static Uri getContactImageURIbyUserid(String jid) {
        String imageStorageName = getStringFromContactDBbyUserid(jid, 9);
        // A profile image file name, relative to the app files directory, takes precedence over
        // the thumbnail URI. If that file is missing, null is returned without trying the
        // thumbnail.
        if (imageStorageName == null || imageStorageName.length() <= 0) {
            imageStorageName = getStringFromContactDBbyUserid(jid, 12);
            Uri retUri = null;
            if (imageStorageName != null)
                retUri = Uri.parse(imageStorageName);
            return retUri;
        }
        String pathStr = App.getContext().getFilesDir().getPath()
                + File.separator + imageStorageName;

        File f = new File(pathStr);
        if (!f.exists()) {
            return null;
        }
        return Uri.fromFile(f);
    }

    public static long XMPPDBAddMessageToSend(XMPPMessageToSend msg) {
        // A helper is opened per call and closed after the insert.
        XMPPMessagesToSendDatabaseHelper dbHelper = new XMPPMessagesToSendDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues content = new ContentValues();
        // The jid is stored without the chat domain suffix. The constructor already strips it, so
        // this has no effect on objects built through it.
        content.put("jid", msg.jid.replace("@xmpp-server.example", ""));
        content.put("phonenumber", msg.phonenumber);
        content.put("msgIdent", msg.msgIdent);
        content.put("msgBody", msg.msgBody);
        content.put("noteIdent", msg.noteIdent);
        content.put("lastSendTime", msg.lastSendTime);
        content.put("sendRetries", msg.sendRetries);
        content.put("maxSendRetries", msg.maxSendRetries);
        content.put("mediaSent", msg.mediaSent);
        content.put("lastSendTimePushNotification", msg.lastSendTimePushNotification);

        // SQLiteDatabase.insert returns the new row ID, or -1 on failure.
        long retval = db.insert("unreceived_notes", null, content);

        db.close();
        dbHelper.close();

        return retval;
    }


    /**
     * Returns an empty list when the table is empty. Columns are matched by name, so their order
     * does not matter, and absent columns keep the defaults below.
     */
    public static List<XMPPMessageToSend> XMPPGetAllMessagesToSendFromDB() {
        XMPPMessagesToSendDatabaseHelper dbHelper =
                new XMPPMessagesToSendDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<XMPPMessageToSend> messages = new ArrayList<XMPPMessageToSend>();

        Cursor cursor = db.rawQuery("SELECT * FROM unreceived_notes", null);
        if (cursor.moveToFirst()) {
            do {
                String jid = null;
                String phonenumber = null;
                String msgIdent = null;
                String msgBody = null;
                String noteIdent = null;
                long lastSendTime = 0;
                int maxSendRetries = 0;
                int sendRetries = 0;
                boolean mediaSent = false;
                long lastSendTimePushNotification = 0;

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String colName = cursor.getColumnName(i);
                    if (colName.equals("jid")) {
                        jid = cursor.getString(i);
                    } else if (colName.equals("phonenumber")) {
                        phonenumber = cursor.getString(i);
                    } else if (colName.equals("msgIdent")) {
                        msgIdent = cursor.getString(i);
                    } else if (colName.equals("msgBody")) {
                        msgBody = cursor.getString(i);
                    } else if (colName.equals("noteIdent")) {
                        noteIdent = cursor.getString(i);
                    } else if (colName.equals("lastSendTime")) {
                        // Numeric columns are read as text and parsed, so a NULL or non-numeric
                        // value throws NumberFormatException and aborts the whole read.
                        lastSendTime = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("maxSendRetries")) {
                        maxSendRetries = Integer.parseInt(cursor.getString(i));
                    } else if (colName.equals("sendRetries")) {
                        sendRetries = Integer.parseInt(cursor.getString(i));
                    } else if (colName.equals("mediaSent")) {
                        mediaSent = Boolean.parseBoolean(cursor.getString(i));
                    } else if (colName.equals("lastSendTimePushNotification")) {
                        lastSendTimePushNotification = Long.parseLong(cursor.getString(i));
                    }
                }

                messages.add(new XMPPMessageToSend(jid,
                        phonenumber, msgIdent, msgBody, noteIdent, lastSendTime, maxSendRetries, sendRetries, mediaSent, lastSendTimePushNotification));

            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        dbHelper.close();

        return messages;
    }

    /**
     * Returns null for an identType other than 1 or 2, or when no row matches. If several rows
     * share the ident, the last row read is returned.
     */
    public static XMPPMessageToSend XMPPGetMessageToSendFromDB(String ident, int identType) {
        XMPPMessagesToSendDatabaseHelper dbHelper =
                new XMPPMessagesToSendDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        XMPPMessageToSend message = null;

        // identType 1: note ident, 2: message ident
        String identField;
        if (identType == 1) {
            identField = "noteIdent";
        } else if (identType == 2) {
            identField = "msgIdent";
        } else {
            return null;
        }

        Cursor cursor = db.rawQuery(
                "SELECT * FROM unreceived_notes WHERE " + identField + " = ?", new String[]{String.valueOf(ident)});
        if (cursor.moveToFirst()) {
            do {
                String jid = null;
                String phonenumber = null;
                String msgIdent = null;
                String msgBody = null;
                String noteIdent = null;
                long lastSendTime = 0;
                int maxSendRetries = 0;
                int sendRetries = 0;
                boolean mediaSent = false;
                long lastSendTimePushNotification = 0;

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String colName = cursor.getColumnName(i);
                    if (colName.equals("jid")) {
                        jid = cursor.getString(i);
                    } else if (colName.equals("phonenumber")) {
                        phonenumber = cursor.getString(i);
                    } else if (colName.equals("msgIdent")) {
                        msgIdent = cursor.getString(i);
                    } else if (colName.equals("msgBody")) {
                        msgBody = cursor.getString(i);
                    } else if (colName.equals("noteIdent")) {
                        noteIdent = cursor.getString(i);
                    } else if (colName.equals("lastSendTime")) {
                        lastSendTime = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("maxSendRetries")) {
                        maxSendRetries = Integer.parseInt(cursor.getString(i));
                    } else if (colName.equals("sendRetries")) {
                        sendRetries = Integer.parseInt(cursor.getString(i));
                    } else if (colName.equals("mediaSent")) {
                        mediaSent = Boolean.parseBoolean(cursor.getString(i));
                    } else if (colName.equals("lastSendTimePushNotification")) {
                        lastSendTimePushNotification = Long.parseLong(cursor.getString(i));
                    }
                }

                message = new XMPPMessageToSend(jid,
                        phonenumber, msgIdent, msgBody, noteIdent, lastSendTime, maxSendRetries, sendRetries, mediaSent, lastSendTimePushNotification);

            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
        dbHelper.close();

        return message;
    }

    // returns the number of updated rows
    public static int XMPPUpdateMessageToSendInDB(XMPPMessageToSend msg) {
        // Rows are matched on msgIdent, which is itself never rewritten, so 0 means no row had
        // that id.
        XMPPMessagesToSendDatabaseHelper dbHelper =
                new XMPPMessagesToSendDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("jid", msg.jid);
        values.put("phonenumber", msg.phonenumber);
        values.put("msgBody", msg.msgBody);
        values.put("noteIdent", msg.noteIdent);
        values.put("lastSendTime", msg.lastSendTime);
        values.put("sendRetries", msg.sendRetries);
        values.put("maxSendRetries", msg.maxSendRetries);
        values.put("mediaSent", msg.mediaSent);
        values.put("lastSendTimePushNotification", msg.lastSendTimePushNotification);

        int number = db.update("unreceived_notes", values, "msgIdent = ?",
                new String[]{msg.msgIdent});

        db.close();
        dbHelper.close();

        return number;
    }

    /**
     * Returns true if at least one row was removed, false for an unknown identType or no match. A
     * non-null jidThatConfirmedMsgReceived removes only that recipient's row for the ident; null
     * removes every row with the ident.
     */
    public static boolean XMPPDeleteMessageToSendFromDB(String ident, int identType,
                                                        String jidThatConfirmedMsgReceived) {
        XMPPMessagesToSendDatabaseHelper dbHelper =
                new XMPPMessagesToSendDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long number = 0;

        // identType 1: note ident, 2: message ident
        String identField;
        if (identType == 1) {
            identField = "noteIdent";
        } else if (identType == 2) {
            identField = "msgIdent";
        } else {
            return false;
        }

        if (jidThatConfirmedMsgReceived != null) {
            number = db.delete("unreceived_notes",
                    identField + " = ? AND " + "jid" + " = ?",
                    new String[]{ident, jidThatConfirmedMsgReceived.replace("@xmpp-server.example", "")});
        } else {
            number = db.delete("unreceived_notes", identField + " = ?",
                    new String[]{ident});
        }

        db.close();
        dbHelper.close();

        if (number > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each row records one note of the given type (0 sent, 1 received). The count column is a
     * running total: the new row gets the highest stored count plus one. Because the newly
     * inserted row is never pruned here, the total survives the removal of week-old rows. For
     * example, stored counts 4, 5, 6 give a new row with count 7. Returns the new row id, or -1 if
     * the insert fails.
     */
    private static long AddNoteStatToDB(long timestamp, int type) {
        XMPPNotesStatsDatabaseHelper dbHelper =
                new XMPPNotesStatsDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM notes_stats WHERE type = '" + type + "'", null);

        // calc total count of sent/received notes
        long count = 0;
        // The server time offset is in seconds, so it is scaled to milliseconds. Stored times must
        // be milliseconds on the same clock for the age check to hold.
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
        if (cursor.moveToFirst()) {
            do {
                long time = 0;

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String colName = cursor.getColumnName(i);
                    if (colName.equals("time")) {
                        time = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("count")) {
                        long tmpCount = Long.parseLong(cursor.getString(i));
                        // The maximum is taken over every row, including rows deleted below, so
                        // the total is read before any pruning.
                        if (tmpCount > count) {
                            count = tmpCount;
                        }
                    }
                }

                // remove all notes that are older than a week
                if (time + (7 * 24 * 60 * 60 * 1000) < now) {
                    // Deletes by the value in column 0, so this relies on time being the first
                    // column of notes_stats.
                    db.delete("notes_stats", "time = ?",
                            new String[]{(cursor.getString(0))});
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        ContentValues values = new ContentValues();
        values.put("time", timestamp);
        values.put("type", type);
        values.put("count", count + 1);

        long rowId = db.insert("notes_stats", null, values);

        db.close();
        dbHelper.close();

        return rowId;
    }

    /**
     * An empty table gives false. Counts only grow and the latest row always survives pruning in
     * AddNoteStatToDB, so this stays true after old rows expire.
     */
    public static boolean hasANoteEverBeenSentOrReceived() {
        XMPPNotesStatsDatabaseHelper dbHelper =
                new XMPPNotesStatsDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM notes_stats", null);

        long maxCountSent = 0;
        long maxCountReceived = 0;
        if (cursor.moveToFirst()) {
            do {
                long count = 0;
                int type = 0;

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String colName = cursor.getColumnName(i);
                    if (colName.equals("count")) {
                        count = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("type")) {
                        type = Integer.parseInt(cursor.getString(i));
                    }
                }

                // type 0: sent, 1: received
                if (type == 0) {
                    if (count > maxCountSent) {
                        maxCountSent = count;
                    }
                } else if (type == 1) {
                    if (count > maxCountReceived) {
                        maxCountReceived = count;
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        dbHelper.close();

        if (maxCountSent + maxCountReceived <= 0) {
            return false;
        } else {
            return true;
        }
    }

    // update all notes stats
    private static String calcNoteStats() {
        // Totals are the highest count per type, since each row carries the running total.
        // Last-week figures count rows younger than seven days, one row per note. These results
        // also overwrite the static counters. Sample output: sw2_so10_rw1_ro4_bc0.
        XMPPNotesStatsDatabaseHelper dbHelper =
                new XMPPNotesStatsDatabaseHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM notes_stats", null);

        // calc total count of sent/received notes
        long countSent = 0;
        long countSentLastWeek = 0;
        long countReceived = 0;
        long countReceivedLastWeek = 0;
        long now = System.currentTimeMillis() + (App.mDiffNosServerTimeVsLocalTime * 1000);
        if (cursor.moveToFirst()) {
            do {
                long time = 0;
                long count = 0;
                int type = 0;

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String colName = cursor.getColumnName(i);
                    if (colName.equals("time")) {
                        time = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("count")) {
                        count = Long.parseLong(cursor.getString(i));
                    } else if (colName.equals("type")) {
                        type = Integer.parseInt(cursor.getString(i));
                    }
                }

                // type 0: sent, 1: received
                if (type == 0) {
                    if (count > countSent) {
                        countSent = count;
                    }
                    // The strict > here and the < in AddNoteStatToDB mean a row exactly one week
                    // old is neither counted nor pruned.
                    if (time + (7 * 24 * 60 * 60 * 1000) > now) {
                        ++countSentLastWeek;
                    }
                } else if (type == 1) {
                    if (count > countReceived) {
                        countReceived = count;
                    }
                    if (time + (7 * 24 * 60 * 60 * 1000) > now) {
                        ++countReceivedLastWeek;
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        mSentNotesLastWeek = countSentLastWeek;
        mSentNotesTotal = countSent;
        mReceivedNotesLastWeek = countReceivedLastWeek;
        mReceivedNotesTotal = countReceived;

        db.close();
        dbHelper.close();

        return ("sw" + mSentNotesLastWeek + "_so" + mSentNotesTotal + "_rw" +
                mReceivedNotesLastWeek + "_ro" + mReceivedNotesTotal + "_bc" + mRegisteredContacts);
    }

    // checks if a certain message was already received and writes this new message id to db if not
    // if return value is false, then this message has never been received before
    private static boolean IsReceivedMsgIdAlreadyInDB(String msgId) {
        XMPPReceivedMsgIdsDBHelper dbHelper =
                new XMPPReceivedMsgIdsDBHelper(App.getContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean alreadyInDB = false;

        // The lookup runs before pruning, so an id that is about to expire is still reported as a
        // duplicate on this call.
        Cursor cursor = db.rawQuery("SELECT * FROM received_msgs_ids WHERE id = ?", new String[]{String.valueOf(msgId)});

        if (cursor.moveToFirst()) {
            alreadyInDB = true;
        }

        cursor.close();

        // delete all msg entries older than 2 weeks from db:
        long now = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
        db.delete("received_msgs_ids", "time < ?", new String[]{("" + (now - 2 * 7 * 24 * 60 * 60))});

        // A duplicate is not re-inserted. Its stored time stays that of its first arrival, so it
        // expires two weeks after that, not after the latest repeat.
        if (!alreadyInDB) {
            // insert new message ident into db
            ContentValues valuesReceivedMsgsId = new ContentValues();
            valuesReceivedMsgsId.put("time", now);
            valuesReceivedMsgsId.put("id", msgId);
            db.insert("received_msgs_ids", null, valuesReceivedMsgsId);
        }

        db.close();
        dbHelper.close();

        return alreadyInDB;
    }

    /**
     * Acts as an upsert: the state is updated first, and a row is inserted only when no row
     * matched userid.
     */
    public static void updateSharedCloudContact(String u, int s) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", s);

        long number = db.update("sharedcloud_contacts", values, "userid = ?", new String[]{u});
        if (number == 0) {
            // insert new
            values.put("userid", u);
            values.put("state", s);
            db.insert("sharedcloud_contacts", null, values);
        }
    }

    /**
     * Returns null rather than an empty list when the table has no rows. Fields are read by
     * position, so column 0 must be userid and column 1 state.
     */
    public static List<SharedCloudContact> getSharedCloudContacts() {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sharedcloud_contacts", null);

        List<SharedCloudContact> contacts = null;

        if (cursor.moveToFirst()) {
            do {
                if (contacts == null) contacts = new ArrayList<SharedCloudContact>();

                SharedCloudContact contact = new SharedCloudContact();
                contact.userid = cursor.getString(0);
                contact.state = cursor.getInt(1);
                contacts.add(contact);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return contacts;
    }

    /**
     * Returns null when the user is absent. With duplicate userid rows the last one read wins; it
     * uses the same column positions as getSharedCloudContacts.
     */
    public static SharedCloudContact getSharedCloudContact(String user) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM sharedcloud_contacts WHERE userid = ?", new String[]{String.valueOf(user)});

        SharedCloudContact contact = null;

        if (cursor.moveToFirst()) {
            do {
                contact = new SharedCloudContact();
                contact.userid = cursor.getString(0);
                contact.state = cursor.getInt(1);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return contact;
    }

    public static boolean deleteSharedCloudContact(String userid) {
        SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
        long deleted = db.delete("sharedcloud_contacts", "userid = ?", new String[]{userid});
        return deleted > 0;
    }

    /**
     * Derives a 32-byte (256-bit) key with PBKDF2-HMAC-SHA1 and 1600 iterations, sized for AES-256
     * in encodeBuffer and decodeBuffer. Both sides must use the same pass phrase, salt and
     * iteration count. Otherwise decryption returns wrong bytes without raising an error.
     */
    public static byte[] generateKey(String passPhrase, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), salt, 1600,
                256);

        return factory.generateSecret(spec).getEncoded();
    }

    // result layout: header, iv, encrypted data
    public static byte[] encodeBuffer(byte[] key, byte[] header, byte[] decrypted) throws Exception {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

        byte[] iv = random.generateSeed(16);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

        // Taken from the cipher so the stored IV is exactly the one used for encryption.
        byte[] ivTmp = cipher.getIV();

        byte[] encrypted = cipher.doFinal(decrypted);

        byte[] result = new byte[header.length + ivTmp.length + encrypted.length];
        System.arraycopy(header, 0, result, 0, header.length);
        System.arraycopy(ivTmp, 0, result, header.length, ivTmp.length);
        System.arraycopy(encrypted, 0, result, header.length + ivTmp.length, encrypted.length);
        return result;
    }

    // expects 16 header bytes, followed by 16 iv bytes and the encrypted data
    public static byte[] decodeBuffer(byte[] key, byte[] encrypted) throws Exception {
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

        // Input shorter than 32 bytes throws at one of these two copies. Exactly 32 bytes gives an
        // empty result.
        byte[] iv = Arrays.copyOfRange(encrypted, 16, 16 + 16);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

        byte[] decrypted = cipher.doFinal(Arrays.copyOfRange(encrypted, 16 + 16, encrypted.length));
        return decrypted;
    }

    // starts/stops mobile data connection
    // returns true if it worked, false if not
    private static boolean turnOnMobileDataConnection(boolean start, Context context) {
        // Calls setMobileDataEnabled by reflection through the manager's private mService field.
        // Any failure, such as the field or method not existing on the running platform, is caught
        // and reported as false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);

            final Class conmanClass = Class.forName(cm.getClass().getName());
            final Field connectivityManagerField = conmanClass.getDeclaredField("mService");
            connectivityManagerField.setAccessible(true);
            final Object connectivityManager = connectivityManagerField.get(cm);
            final Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            setMobileDataEnabledMethod.invoke(connectivityManager, start);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


	/**
	 * Returns true only when the dialog offers the OK button that turns on mobile data. That
	 * happens when mobile data is reported off or its state could not be read. Returns false with
	 * no dialog when a network is already connected, or when the user opted out and
	 * enforceOneTimeUse is false.
	 */
	public static boolean AskForMobileDataConnection(final Context context, boolean enforceOneTimeUse) {
		boolean result = false;
		if (enforceOneTimeUse == false && PreferenceManager
				.getDefaultSharedPreferences(App.getContext()).getBoolean(
						"turnOnMobileDataConnection", true) == false)
			return false;
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni= cm.getActiveNetworkInfo();
	 	        if (ni == null || ni.isConnected() == false) {
	 	        	boolean mobDatCon = false;
	 	        	// mobile data state is only reachable through a hidden API
	 	        	try {
				    	   Class<?> connectmanager=Class.forName(cm.getClass().getName());
				    	   Method method=connectmanager.getDeclaredMethod("getMobileDataEnabled");
				    	   method.setAccessible(true);
				    	    // If the reflective call fails, mobDatCon stays false, so the dialog
				    	    // still offers to turn mobile data on.
				    	    mobDatCon=(Boolean)method.invoke(cm);
	 	        	} catch (Exception ex) {
		    	   ex.printStackTrace();
				    }
	 	        	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 	        	builder.setTitle(R.string.app_name);
	 	        	builder.setIcon(R.mipmap.ic_launcher);
	 	        	builder.setCancelable(false);
	 	        	final LinearLayout lay=new LinearLayout(context);
	 	        	lay.setOrientation(LinearLayout.VERTICAL);
	 	        	lay.setGravity(Gravity.CENTER_HORIZONTAL);
	 	        	final LinearLayout.LayoutParams WC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	 	        	lay.setLayoutParams(WC);
	 	        	final TextView TV = new TextView(context);
	 	        	TV.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	 	        	TV.setText(App.getContext().getResources().getString(R.string.turnOnMobileDataConnection));
	 	        	TV.setPadding(15, 15, 15, 15);
	 	        	lay.addView(TV);
	 	        	Button btn=new Button(context);
	 	        	btn.setText("wifi");
	 	        	btn.setPadding(20,5,20,5);
	 	        	btn.setLayoutParams(WC);
	 	        	btn.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent;
				        	WifiManager wM=(WifiManager)App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				        	if (wM.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				        		 intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
				        	}
				        	else
				        		 intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				        	 // The intent is started from the application context, not an
				        	 // Activity, so it needs its own task or startActivity throws.
				        	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        	 try {
				        		 mobDatAlert.dismiss();
				        	 }
				        	 catch (Exception e) {}
				        	 try {
				        		 App.getContext().startActivity(intent);
				        	 }
				        	 catch (Exception e ) {}
						}
					});
	 	        	lay.addView(btn);
	 	        	// A one-time prompt ignores the "turnOnMobileDataConnection" preference, so it
	 	        	// offers no opt-out box.
	 	        	if (enforceOneTimeUse==false) {
	 	        	final CheckBox CB=new CheckBox(context);
	 	        	
	 	        	CB.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	 	        	CB.setText(App.getContext().getResources().getString(R.string.dontAskAgain));
	 	        	CB.setPadding(15, 15, 15, 15);
	 	        	CB.setOnClickListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
							// Checked stores false, which makes later non-enforced calls return
							// early without asking.
							if (((CheckBox)v).isChecked())
								sharedPreferences.edit().putBoolean("turnOnMobileDataConnection", false).apply();
							else
								sharedPreferences.edit().putBoolean("turnOnMobileDataConnection", true).apply();
						}
					});
	 	        	lay.addView(CB);
	 	        	}
	 	        	builder.setView(lay);
	 	        	if (mobDatCon == false) {
		 	        	builder.setPositiveButton(
		 	        	    android.R.string.ok,
		 	        	    new DialogInterface.OnClickListener() {
		 	        	        public void onClick(
		 	        	            DialogInterface dialog,
		 	        	            int whichButton) {
		 	        	        	turnOnMobileDataConnection(true,context);
		 	        	        }
		 	        	    }
		 	        	);
		 	        	result = true;
		 	        	}
	 	        	builder.setNegativeButton(
	 	        	    android.R.string.cancel,
	 	        	    new DialogInterface.OnClickListener() {
	 	        	        public void onClick(
	 	        	            DialogInterface dialog,
	 	        	            int whichButton) {
	 	        	        	
	 	        	        }
	 	        	    }
	 	        	);
	 	        	mobDatAlert = builder.create();
	 	        	mobDatAlert.show();
	 	        	App.fixDlgStyle(mobDatAlert);
	 	         }
	 	        	
			}
        
		return result;
	}
	
	
	public static class XMPPContact {
		/**
		 * Every string field starts empty and both jids slots start as "", so readers need no null
		 * checks.
		 */
		public XMPPContact() {
			orgPhonenumber = "";
			normPhonenumber = "";
			jids = new String[2];
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW="";
			encryptPW="";
			userid="";
			regPhonenumber="";
			orgPhonenumber="";
			normPhonenumber="";
			name="";
			Arrays.fill(jids, "");
			os="";
			profileImage="";
			photoURI = "";
			photoThumbnailURI = "";
			email = "";
			accessPW="";
			encryptPW="";
			blocked=false;
			rawContactID=0;
			isPrioName = false;
			ratingSum = 0;
			ratingCount = 0;
			
		}
		/**
		 * Fields preset here stay empty when their argument is null. userid, name and os are not
		 * preset, so they stay null instead.
		 */
		public XMPPContact(String orgPhonenumber, String regPhonenumber, String userid, String name, String[] jids, String os, String profileImage, boolean blocked, String photoURI,String photoThumbnailURI, String email, boolean isGroup, int rawContactID) {
			this.orgPhonenumber = "";
			this.regPhonenumber = "";
			normPhonenumber = "";
			this.jids = new String[2];
			this.photoURI = "";
			this.photoThumbnailURI = "";
			this.email = "";
			this.accessPW="";
			this.encryptPW="";
			if (orgPhonenumber != null)
				this.orgPhonenumber = orgPhonenumber;
			// Normalizes the raw argument, including null, rather than the guarded orgPhonenumber
			// field.
			normPhonenumber =  XMPPTransfer.NormalizePhonenumber(orgPhonenumber);
			if (regPhonenumber != null)
				this.regPhonenumber = regPhonenumber;
			if (userid != null && userid.length() > 0)
				this.userid = userid;
			else {
				String contactID=""+(App.mDiffNosServerTimeVsLocalTime*1000L);
				if (rawContactID <= 0) {
					App.getRnd();
				}
			}
			
			if (name != null)
				this.name = name;
			if (os != null)
				this.os = os;
			if (profileImage != null)
				this.profileImage = profileImage;
			this.blocked = blocked;
			if (jids != null)
				System.arraycopy(jids, 0, this.jids, 0, 2);
			if (photoURI != null)
			this.photoURI = photoURI;
			if (photoThumbnailURI != null)
			this.photoThumbnailURI = photoThumbnailURI;
			if (email != null)
				this.email = email;
			// Stored as 1/0 to match the contacts table's SHORT isGroup column.
			if (isGroup)
				this.isGroup = 1;
			else
				this.isGroup = 0;
			this.rawContactID = rawContactID;
			isPrioName = false;
		}
		/**
		 * The same without an email address.
		 */
		public XMPPContact(String orgPhonenumber, String regPhonenumber, String userid, String name, String[] jids, String os, String profileImage, boolean blocked, String photoURI,String photoThumbnailURI, boolean isGroup, int rawContactID) {
			this(orgPhonenumber, regPhonenumber, userid, name, jids, os, profileImage, blocked, photoURI, photoThumbnailURI, "", isGroup, rawContactID);
		}
		String userid;
		String regPhonenumber;
		String accessPW;
		String encryptPW;
		String name;
		String orgPhonenumber;
		String normPhonenumber;
		String[] jids;
		String os;
		String profileImage;
		String myPhonenumber;
		String photoURI;
		String photoThumbnailURI;
		String email;
		long lastSeen;
		boolean blocked;
		int rawContactID;
		boolean isPrioName;
		int isGroup;
		int ratingSum;
		int ratingCount;
		String privateEncPW;
		long privateEncPWState;
		long editFlags;			// bits of what the user changed here: 1 name, 2 profile image
		long nrVerified;
		long registrationDate;	// ms
	}
	public static class SharedCloudContact {
		String userid;
		int state;
	}
	public static class GroupMember {
		String userid;
		int state;
		String name;
		int type;
		long lastTime;
		boolean checked;
	}
	// Result of a media upload
	public static class MediaUploadResult {
		public MediaUploadResult(String imgID, String audioID, String attachmentIDs, boolean uploadFailed)   {
			this.imgID = imgID;
			this.audioID = audioID;
			this.attachmentIDs = attachmentIDs;
			this.uploadFailed = uploadFailed;
		}
		String imgID;
		String audioID;
		String attachmentIDs;
		boolean uploadFailed;

	}
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {

		XMPPContactsDatabaseHelper(Context context) {
			// Raising this version requires a matching onUpgrade block. onCreate must also yield
			// the same schema as the full upgrade chain.
			super(context, "xmpp_contacts.db", null, 16);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_CONTACTS_DB_CREATE);
			db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			db.execSQL(SHAREDCLOUD_CONTACTS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Upgrade steps are cumulative and run in version order. Each later step tests
			// oldVersion <= n, so every block after the starting version runs. For example, 12 to
			// 15 adds lastSeen, creates sharedcloud_contacts, then adds the two rating columns.
			if (oldVersion == 1 && newVersion >= 2) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN os TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN country TEXT");
			}
			if (oldVersion <= 2 && newVersion >= 3) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN profileImage TEXT");
			}
			if (oldVersion <= 3 && newVersion >= 4) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN block SHORT DEFAULT 0");
			}
			if (oldVersion <= 4 && newVersion >= 5) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN email TEXT");
			}
			if (oldVersion <= 5 && newVersion >= 6) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN orgPhonenumber TEXT");
			}
			if (oldVersion <= 6 && newVersion >= 7) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN normPhonenumber TEXT");
			}
			if (oldVersion <= 7 && newVersion >= 8) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN system SHORT DEFAULT 0");
			}
			if (oldVersion <= 8 && newVersion >= 9) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN accessPW TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN encryptPW TEXT");
			}
			// The chatgroup_users table and the isGroup column both arrive with version 10.
			if (oldVersion <= 9 && newVersion >= 10) {
				db.execSQL(XMPP_CHATGROUP_USERS_CREATE);
			}
			if (oldVersion <= 9 && newVersion >= 10) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN isGroup SHORT DEFAULT 0");
			}
			if (oldVersion <= 10 && newVersion >= 11) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN rawContactID INTEGER DEFAULT 0");
			}
			if (oldVersion <= 11 && newVersion >= 12) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN myphonenumber TEXT");
			}
			if (oldVersion <= 12 && newVersion >= 13) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN lastSeen INTEGER DEFAULT 0");
			}
			if (oldVersion <= 13 && newVersion >= 14) {
				db.execSQL(SHAREDCLOUD_CONTACTS_CREATE);
			}
			if (oldVersion <= 14 && newVersion >= 15) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN ratingCount INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE contacts ADD COLUMN ratingSum INTEGER DEFAULT 0");
			}
			if (oldVersion <= 15 && newVersion >= 16) {
				db.execSQL("ALTER TABLE contacts ADD COLUMN privateEncPW TEXT");
				db.execSQL("ALTER TABLE contacts ADD COLUMN privateEncPWState INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE contacts ADD COLUMN editFlags INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE contacts ADD COLUMN nrVerified INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE contacts ADD COLUMN registrationDate INTEGER DEFAULT 0");
			}
		}

	}
	/**
	 * One pending outgoing message with its retry state, stored as a row of unreceived_notes.
	 */
	public static class XMPPMessageToSend {
		/**
		 * maxSendRetries comes before sendRetries in the parameter list.
		 */
		public XMPPMessageToSend(String jid, String phonenumber,
				String msgIdent, String msgBody,String noteIdent, long lastSendTime, int maxSendRetries, int sendRetries,boolean mediaSent,long lastSendTimePushNotification) {
			// Keeps only the part of the jid before the chat domain suffix. A null jid throws
			// here.
			this.jid = jid.replace("@xmpp-server.example","");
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

		String jid;
		String phonenumber;
		String msgIdent; // Nos msgIdent or msgID when sharecloud is used
		String msgBody;
		String noteIdent;
		long lastSendTime;
		int sendRetries;
		int maxSendRetries;
		boolean mediaSent; // img, audio or attachment sent to NOS?
		long lastSendTimePushNotification;
	}
	/**
	 * Updates the pw of every row for userid and inserts a new row only when none matched. The
	 * result is therefore a row count when rows were updated, or the new row id, or -1 on a failed
	 * insert.
	 */
	public static long XMPPDBUpdateUserPW_Old(String userid,String pw) {
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getWritableDatabase();
        ContentValues update = new ContentValues();
        update.put("pw", pw);
        long rowID=db.update("user_pws", update, "userid = ?", new String[] { userid });
        if (rowID == 0) {
        	update.put("userid", userid);
        	rowID = db.insert("user_pws", null, update);
        }
        db.close();
		xmppdbh.close();
        return rowID;
	}
	
	public  static String XMPPGetUserPWFromDB_Old(String userid) {
		String qry;
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getReadableDatabase();
		qry = "SELECT * FROM user_pws WHERE userid = ?";
		// A null userid becomes the text "null" and matches no stored id unless that literal was
		// saved.
		Cursor mCursor = db.rawQuery(qry, new String[] { String.valueOf(userid) });
		String result="";
		if (mCursor != null) {
		   if (mCursor.moveToFirst()) {
		       // When several rows share the userid, the last one read wins. With no match, the
		       // result is "".
		       do {
		           for (int i=0;i < mCursor.getColumnCount();i++) {
		        	   if (mCursor.getColumnName(i).equals("pw") == true) {
		        		   result = mCursor.getString(i);
		        	   }
		           }
		       } while (mCursor.moveToNext());
		   }
		   mCursor.close();
		}
		db.close();
		xmppdbh.close();
		return result;
	}
	public static int XMPPDBDeleteUserPW_Old(String userid) {
		XMPPUserPWsDatabaseHelper xmppdbh = new XMPPUserPWsDatabaseHelper(App.getContext());
		SQLiteDatabase db = xmppdbh.getWritableDatabase();
		// Returns the number of deleted rows, 0 when the userid was absent.
		int rowID = db.delete("user_pws", "userid = ?", new String[]{userid});
		db.close();
		xmppdbh.close();
        return rowID;
    }
	private static class XMPPUserPWsDatabaseHelper extends SQLiteOpenHelper {

		XMPPUserPWsDatabaseHelper(Context context) {
			super(context, "xmpp_user_pws.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_USER_PWS_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any version change discards all stored passwords and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS user_pws");
			onCreate(db);
		}

	}
	
	private static class XMPPMessagesToSendDatabaseHelper extends SQLiteOpenHelper {

		XMPPMessagesToSendDatabaseHelper(Context context) {
			// A fresh install at version 8 gets every column from XMPP_NOTES_DB_CREATE. Upgrades
			// must add the same columns.
			super(context, "xmpp_notes.db", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_NOTES_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Only databases at exactly version 3 get lastSendTime here.
			if (oldVersion == 3 && newVersion >= 4) {
				db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastSendTime INTEGER DEFAULT 0");
			}
			if (oldVersion <= 6 && newVersion >= 7) {
				// Each column is added separately and failures are ignored. A column that already
				// exists then does not abort the rest of the upgrade.
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN sendRetries INTEGER DEFAULT 0");}catch(Exception e){}
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN maxSendRetries INTEGER DEFAULT 0");}catch(Exception e){}
				try{db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN mediaSent SHORT DEFAULT 0");}catch(Exception e){}
			}
			if (oldVersion <= 7 && newVersion >= 8) {
				db.execSQL("ALTER TABLE unreceived_notes ADD COLUMN lastSendTimePushNotification INTEGER DEFAULT 0");
				}
		}

	}

	private static class XMPPNotesStatsDatabaseHelper extends SQLiteOpenHelper {

		XMPPNotesStatsDatabaseHelper(Context context) {
			super(context, "xmpp_notes_stats.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_NOTES_STATS_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A version change drops all collected statistics.
			db.execSQL("DROP TABLE IF EXISTS notes_stats");
			onCreate(db);
		}

	}
	private static class XMPPReceivedMsgIdsDBHelper extends SQLiteOpenHelper {

		XMPPReceivedMsgIdsDBHelper(Context context) {
			super(context, "xmpp_rec_msgs.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(XMPP_RECEIVED_MSGS_IDS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A version change forgets every recorded message id.
			db.execSQL("DROP TABLE IF EXISTS received_msgs_ids");
			onCreate(db);
		}

	}

}
