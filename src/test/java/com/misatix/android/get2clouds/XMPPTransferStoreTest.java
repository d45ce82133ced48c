package com.misatix.android.get2clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** XMPPTransfer's encrypted preference store, and the contacts DB filled from the phone book and the number sync. */
@RunWith(RobolectricTestRunner.class)
public class XMPPTransferStoreTest {

	static SharedPreferences encStore() {
		return App.getContext().getSharedPreferences("shared_preferences_nosappsxmpp_enc", 0);
	}

	@Test
	public void preferenceStoreEncryptsReadsBackAndReadsBrokenValuesAsEmpty() {
		// MyXmppName is held in the memory cache, myRatingSum is not (read from the file every time)
		XMPPTransfer.putSharedPreferencesString_Cached("MyXmppName", "Alice Example");
		XMPPTransfer.putSharedPreferencesLong_Cached("myRatingSum", 4711L);
		String stored = encStore().getString("MyXmppName", "");
		assertTrue(stored.length() > 0);
		assertFalse(stored.contains("Alice"));
		assertEquals("Alice Example", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
		assertEquals(4711L, XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum"));
		// a fresh process starts with an empty cache and decrypts the stored value
		App.XMPPGlobals.mPrefMyXmppName = null;
		assertEquals("Alice Example", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));

		// a stored value too short to hold salt and iv fails to decrypt and reads as "" (or 0)
		XMPPTransfer.removeSharedPreference_Cached("MyXmppName");
		String broken = Base64.encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0);
		encStore().edit().putString("MyXmppName", broken).putString("myRatingSum", broken).commit();
		assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
		assertEquals(0L, XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum"));
		// after such a read, writing still round-trips
		XMPPTransfer.putSharedPreferencesBoolean_Cached("myRatingCount", true);
		assertTrue(XMPPTransfer.getSharedPreferencesBoolean_Cached("myRatingCount"));
	}

	static final String ANNA_NUMBER = "+49 (151) 111-1111", BOB_NUMBER = "0151 2222222";
	static final String ANNA_ID = "a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0a0", GROUP_ID = "f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0f0";

	/** The phone book: raw contact 7 Anna, 8 Bob, one number each. */
	public static class PhoneBook extends ContentProvider {
		static final String[][] ROWS = {{"7", ANNA_NUMBER, "Anna"}, {"8", BOB_NUMBER, "Bob"}};

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = projection != null ? projection : new String[] {ContactsContract.Data.RAW_CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
			MatrixCursor c = new MatrixCursor(cols);
			for (String[] row : ROWS) {
				if (selection != null && !selection.contains("= " + row[0] + " ") && !(args != null && args[0].equals(row[0])))
					continue;
				Object[] values = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					values[i] = cols[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1]
							: cols[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[2]
							: cols[i].equals(ContactsContract.RawContacts.STARRED) ? "0" : row[0];
				c.addRow(values);
			}
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static List<String> userids(List<XMPPTransfer.XMPPContact> contacts) {
		List<String> ids = new ArrayList<>();
		for (XMPPTransfer.XMPPContact c : contacts) ids.add(c.userid.length() > 0 ? c.userid : c.normPhonenumber);
		return ids;
	}

	@Test
	public void contactsFromPhoneBookAndSyncThroughTheSelectors() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		String anna = XMPPTransfer.NormalizePhonenumber(ANNA_NUMBER), bob = XMPPTransfer.NormalizePhonenumber(BOB_NUMBER);

		// the phone book import, as the contacts observer starts it
		XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(false);
		for (int i = 0; i < 200 && App.mSystemContactThreadCount > 0; i++) Thread.sleep(50);
		assertEquals("Anna", XMPPTransfer.getStringFromContactDBbyPhonenumber(anna, 2));
		assertEquals("Bob", XMPPTransfer.getStringFromContactDBbyPhonenumber(bob, 2));

		// the number sync reports Anna registered and saves her user id, jid and os into her row
		XMPPTransfer.XMPPContact c = null;
		for (XMPPTransfer.XMPPContact k : XMPPTransfer.getAllContactsFromDB(0, false))
			if (anna.equals(k.normPhonenumber)) c = k;
		c.userid = ANNA_ID;
		c.jids[0] = "annajid#2";
		c.regPhonenumber = anna;
		c.os = "android";
		assertTrue(XMPPTransfer.saveUserDataInDB(c));
		assertEquals("Anna", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 2));
		assertEquals(anna, XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 3));
		assertEquals("annajid#2", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 6));
		assertEquals(7, XMPPTransfer.getIntFromContactDBbyUserid(ANNA_ID, 20));

		// renamed by user id (edit flag 1), picture set by number (edit flag 2): the flags add up
		assertEquals(1, XMPPTransfer.updateXMPPContactInDBbyUserid(ANNA_ID, "", 2, 1L));
		assertEquals(1, XMPPTransfer.updateXMPPContactInDBbyPhonenumber(anna, "anna.jpg", 9, 2L));
		assertEquals(3, XMPPTransfer.getIntFromContactDBbyUserid(ANNA_ID, 31));
		assertEquals("anna.jpg", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 9));
		// with no stored name, the name to show comes from the phone book
		assertEquals("Anna", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 30));
		// a prioritized name is replaced only by another prioritized one
		XMPPTransfer.updateXMPPContactInDBbyUserid(ANNA_ID, "Boss#prio#", 2);
		assertEquals(0, XMPPTransfer.updateXMPPContactInDBbyUserid(ANNA_ID, "Anna C", 2));
		assertEquals("Boss", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 30));

		// the private chat password (27) and its state (32)
		XMPPTransfer.updateXMPPContactInDBbyUserid(ANNA_ID, "secret", 27);
		XMPPTransfer.updateXMPPContactInDBbyUserid(ANNA_ID, 1L, 32);
		assertEquals("secret", XMPPTransfer.getStringFromContactDBbyUserid(ANNA_ID, 27));
		assertEquals(1, XMPPTransfer.getIntFromContactDBbyUserid(ANNA_ID, 32));

		// a chat group, as the contacts restore adds it, is listed only when groups are asked for
		XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact("", "", GROUP_ID, "Family", new String[2], "", "", false, "", "", "", true, 0), false);
		List<String> people = userids(XMPPTransfer.getAllContactsFromDB(0, false));
		assertTrue(people.contains(ANNA_ID) && people.contains(bob));
		assertFalse(people.contains(GROUP_ID));
		assertTrue(userids(XMPPTransfer.getAllContactsFromDB(0, true)).contains(GROUP_ID));
		assertEquals("Family 2", XMPPTransfer.getUnusedContactName("Family"));
	}
}
