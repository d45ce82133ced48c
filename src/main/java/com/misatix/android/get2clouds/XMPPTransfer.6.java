package com.misatix.android.get2clouds;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPPTransfer
{
	/**
	 * Used as the account name and as the prefix of SYNC2, with "+" spelled out; an app name "A+"
	 * becomes "Aplus", so SYNC2 for "+4912" reads "Aplus +4912".
	 */
	private static final String mAppname = App.getContext().getResources().getString(R.string.app_name).replace("+", "plus");

	private String mMyPhonenumber;
	/**
	 * Shared by all instances; maps a phone number to the raw contact id in this app's account. An
	 * entry is only added when absent and is never overwritten.
	 */
	final static Map<String, Integer> mBotherMeRawContactIdsForPhonenumbers = new HashMap<String, Integer>();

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

}
