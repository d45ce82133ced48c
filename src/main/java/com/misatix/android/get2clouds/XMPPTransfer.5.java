package com.misatix.android.get2clouds;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XMPPTransfer {
	/**
	 * Cache keyed by the phone number string as passed in, not normalized. Only lookups that found
	 * a row add entries.
	 */
	static final Map<String, Integer> mRawContactIdsForPhonenumbers = new HashMap<String, Integer>();
	static boolean enableWriteMsgStatToLogFile = false;
	static boolean enableWriteXmppMsgsToLogFile = false;

	public static class GroupMember {
		String userid;
		int state;
		long lastTime;
		boolean checked;
		int type;
		String name;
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

	private String mSendToJid;
	private String mSendToUserIDs[];
	private DataAdapter.BotherMeNoteInfo mNoteToSend;
	private String mSendToMsg = "";
	private String mNoteIdent = "";
	private String mSendToGroupID = null;
	private boolean mSendNote = false;
	private boolean mSendToMySelfOnly = false;
	private boolean mSendXMPPMsg = false;
	private boolean mCreateXmppConnection = false;
	private boolean mEncryptNotes = false;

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
}
