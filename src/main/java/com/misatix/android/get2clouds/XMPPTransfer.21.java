package com.misatix.android.get2clouds;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class XMPPTransfer {
    public static class SharedCloudContact {
        String userid;
        int state;
    }

    public static class XMPPMessageToSend {
        String jid;
        String msgIdent;
        String noteIdent;
        String phonenumber;
        String msgBody;
        long lastSendTime;
        int sendRetries;
        int maxSendRetries;
        boolean mediaSent;        // file(s) have already been sent
        long lastSendTimePushNotification;

        /**
         * jid must not be null. The domain suffix is stripped so the stored jid is the bare form,
         * and a null jid throws here. That includes rows read with a NULL or absent jid column.
         */
        public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody, String noteIdent,
                                 long lastSendTime, int maxSendRetries, int sendRetries, boolean mediaSent, long lastSendTimePushNotification) {
            super();
            this.jid = jid.replace("@misatix.com", "");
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

    /**
     * The first four counters hold the last results written by calcNoteStats.
     */
    private static long mSentNotesLastWeek = 0;
    private static long mSentNotesTotal = 0;
    private static long mReceivedNotesLastWeek = 0;
    private static long mReceivedNotesTotal = 0;
    private static long mRegisteredContacts = 0;

    private static class XMPPNotesStatsDatabaseHelper extends SQLiteOpenHelper {

        XMPPNotesStatsDatabaseHelper(Context context) {
            super(context, "xmpp_notes_stats.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(XMPP_NOTES_STATS_DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS received_msgs_ids");
            onCreate(db);
        }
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
                    new String[]{ident, jidThatConfirmedMsgReceived.replace("@misatix.com", "")});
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
}
