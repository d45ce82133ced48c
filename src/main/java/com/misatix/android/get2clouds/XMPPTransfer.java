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
	private boolean              mSilent               = false;
	private boolean              mEncryptNotes         = false ;
	private boolean              mNewNumber            = false;
	private boolean              mShowSyncReadyToast   = false;
	private String               mNewCallRoomName      = "";

	/**
	 * Static, so one timestamp is shared by every instance.
	 */
	public  static long          mLastSendTime_OnlineMessages = 0;
	private static long          mLastSendTime_OnlinePresence = 0;

	private static List<String>  mNewProfileImages                = null;

	private static AlertDialog   mobDatAlert;

	/**
	 * Evaluated when the class is loaded, so App.getContext() must already return a context before
	 * XMPPTransfer is first touched. "+" in the app name becomes "plus".
	 */
	private static final String  mAppname = App.getContext().getResources().getString(R.string.app_name).replace("+", "plus");

// XMPP sync contacts
	private static String[] mSendUseridToNosAndGetJidsResult;
	private static boolean  mSendUseridToNosAndGetJidsisRunning = false;

// XMPP Reconnect Thread
	private static boolean      mXMPPReconnectThreadIsRunning = false;
	static boolean              mSendMessagesToSendThreadIsRunning = false;
	static boolean              mSendAllMessagesToSend = false;

// XMPP Encrypt/Decrypt Notes
	private static byte[]        mEncryptNoteKey     = null;
	private static byte[]        mEncryptNoteSalt    = null;
	private static String        mEncryptNotePW      = null;
	private static byte[]        mDecryptNoteKey     = null;
	private static byte[]        mDecryptNoteSalt    = null;
	private static String        mDecryptNotePW      = null;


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
	      + "ratingSum integer not null"
	      + ");";

	private static String SHAREDCLOUD_CONTACTS_CREATE = "create table sharedcloud_contacts (userid text,state integer not null);";
	private static String XMPP_CHATGROUP_USERS_CREATE = "create table chatgroup_users (groupid text, " +
              "userid text," +
              "lasttime integer not null, " +
              "state integer" +
			  ");";

	/**
	 * Columns marked not null must be given on every insert, or the insert fails.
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
	 * id and time must both be given on every insert.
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
	 */
	static final Map<String, Integer> mRawContactIdsForPhonenumbers = new HashMap<>();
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
	static boolean               enableWriteToLogFile           = false;
	static boolean               enableWriteFCMToLogFile        = false;
	static boolean               enableWriteMsgStatToLogFile    = false;
	static boolean               enableWriteNetworkErrToLogFile = false;
	static boolean               enableWriteXmppMsgsToLogFile   = false;
	static String                mLogfilename                   = null;

// Media buffer
	private static String        mCurrentMediaBufferNoteIdent = "";
	private static String        mCurrentMediaBufferMediaID   = "";
	private static ByteBuffer    mCurrentMediaBuffer          = null;
	private static int           mCurrentLocalPathIx          = 0;
	private static String[]      mMediaBufferMediaIDs         = null;

// Notes statistics
	private static long          mSentNotesLastWeek     = 0L;
	private static long          mSentNotesTotal        = 0L;
	private static long          mReceivedNotesLastWeek = 0L;
	private static long          mReceivedNotesTotal    = 0L;
	private static long          mRegisteredContacts    = 0L;

	/**
	 * Not final, so the list itself can be replaced, not only its contents.
	 */
	static List<String>          mUnregisteredNumbers = new ArrayList<>();
	/**
	 * Final set, shared across threads; mMediaDownloadLock is the object available to guard it.
	 */
	static final HashSet<Long>   mImgDownloadNotes    = new HashSet<>();
	static final Object          mMediaDownloadLock   = new Object();

	public  static HashMap<String, Integer> mRosterStatusForJids  = null;
	public  static HashMap<String, Long>    mXMPPMessagesReceived = null;

	private final String           mNoteMediaUrl = "https://server.example/xmpp/note_media.php";


	/**
	 * Every instance reads the stored phone number and starts with all work flags off. The static
	 * entry points set the flags they need before calling SyncAndConnectThread.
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
	 * Runs registration on its own thread and returns immediately.
	 */
	public static void SendMyPhonenumberToNosAndGetJid()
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


	private static boolean        mCreateXmppConnectionIsRunning = false;


	/**
	 * Holds the target user id, message type, room name and audio/video choice of one call
	 * message.
	 */
	private static class VideoChatMessage
	{
		String mSendToUserID;
		int mMsgType;
		String mRoomName;
		boolean mIsAudioCall;

		public VideoChatMessage(String sendToUserID, int msgType, String roomName, boolean isAudioCall)
		{
			mSendToUserID = sendToUserID;
			mMsgType = msgType;
			mRoomName = roomName;
			mIsAudioCall = isAudioCall;
		}
	}
	/**
	 * Null until a call message has been stored.
	 */
	private static VideoChatMessage mLastVideoChatMessage = null;

}
