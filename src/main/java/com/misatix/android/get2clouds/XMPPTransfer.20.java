package com.misatix.android.get2clouds;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Base64;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

public class XMPPTransfer {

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
     * Codes: 19 isGroup, 24 lastSeen, 25 ratingCount, 26 ratingSum, 20 rawContactID. Any other
     * code leaves the values empty.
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
            }
        }
        return contact;
    }

    static List<XMPPContact> getAllContactsFromDB(int how_many_contacts) {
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

                // Only rows with an original phone number, or with bit 0 of isGroup set, are
                // returned.
                if ((cont.orgPhonenumber != null && cont.orgPhonenumber.length() > 0)
                        || (cont.isGroup & 1) > 0) {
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
        }
        return null;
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
        content.put("jid", msg.jid.replace("@chat.example", ""));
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
     * One pending outgoing message, stored as a row of unreceived_notes.
     */
    public static class XMPPMessageToSend {
        String jid;
        String phonenumber;
        String msgIdent;
        String msgBody;
        String noteIdent;
        long lastSendTime;
        long lastSendTimePushNotification;
        int sendRetries;
        int maxSendRetries;
        boolean mediaSent;

        /**
         * maxSendRetries comes before sendRetries in the parameter list.
         */
        public XMPPMessageToSend(String jid, String phonenumber, String msgIdent, String msgBody,
                                 String noteIdent, long lastSendTime, int maxSendRetries, int sendRetries, boolean mediaSent,
                                 long lastSendTimePushNotification) {
            this.jid = jid.replace("@chat.example", "");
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

}
