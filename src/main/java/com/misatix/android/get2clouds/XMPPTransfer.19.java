package com.misatix.android.get2clouds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Holds the flags for one sync or send request; the worker threads started below read them when
 * they run.
 */
public class XMPPTransfer {
    private boolean mSendNote = false;
    private boolean mSendXMPPMsg = false;
    private boolean mSyncContactsAndGetJids = false;
    private boolean mSyncContactsCalled = false;
    private boolean mSyncContactCalled = false;
    private boolean mShowPleaseWait = false;
    private boolean mPleaseWaitIsShown = false;
    private String mMyPhonenumber;
    private String[] mSendToUserIDs;

    private boolean mSyncAndConnectThreadIsStarting = false;
    private boolean mSyncAndConnectThreadIsRunning = false;
    private boolean mCreateXmppConnection = false;
    private boolean mSilent = false;

    /**
     * Shared by all instances. A number listed here suppresses the number-conflict toast in
     * addXMPPContactToDBCore.
     */
    static List<String> mUnregisteredNumbers = new ArrayList<String>();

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
                                        XMPPContact xmppContact = XMPPTransfer.getXMPPContactFromDB(normPhonenumber, 0);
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
     * phonenumber, 21 myphonenumber. Every row with the given normalized number is updated.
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
        return db.update("contacts", values, "normPhonenumber = ?", new String[] { normPhonenumber });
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
}
