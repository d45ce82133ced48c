/*
 * Shows the app's contacts so the caller can pick one or several chat partners, and returns the
 * choice as a "contact_data" string array in the result intent. createContactList reads contacts
 * from the XMPPTransfer database into the static contacts list, usually on a background thread. On
 * the main thread, filterContacts narrows that list by the search text and the app-user toggle
 * into filteredContacts, which backs the static ContactAdapter. onCreate reads intent extras into
 * static flags that decide which contacts a rebuild keeps. reinit, myRequestPermissions and
 * onRequestPermissionsResult handle the contacts permissions before continueOnCreate loads the
 * list. Long-press menus block, delete, edit or re-picture a contact, and static helpers build
 * invite texts and app choosers.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({
		"PointlessBooleanExpression", "ConstantConditions"
})
public class ContactPickerActivity extends AppCompatActivity {
	
	// Static so that the static updateSyncAnimation can reach it; onCreate points it at the newest
	// instance's view.
	public static       ImageView          syncAnim;
	// Handler on the main looper; background threads in this class post every list swap and view
	// update through it.
	public static       Handler            myHandler                                   = new Handler(Looper
			.getMainLooper());
	// Full sorted result of the last rebuild. Only the runnable posted by createContactList
	// assigns it, replacing the whole list, and filterContacts reads it on the main thread.
	public static       ArrayList<Contact> contacts;
	// All except onlyShowAppUsers come from intent extras in onCreate, and the menu toggles
	// onlyShowAppUsers. They are static so the static createContactList and filterContacts can
	// read them, and their values carry over to later instances of the activity.
	public static       boolean            availableOnly, onlyShowAppUsers, allowGroups, allowMyself, multiSelect;
	// Backed by filteredContacts; filterContacts calls notifyDataSetChanged on it after each
	// refill.
	public static       ContactAdapter     contactAdapter;
	// When this flag or the next one is set, createContactList builds the list from the
	// shared-cloud contacts instead of the full contact table.
	public static       boolean            sharedCloudContactsOnly                     = false;
	public static       boolean            sharedCloudContactsWithStateAcceptedOnly    = false;
	// Static, so the search survives a new activity instance; continueOnCreate writes it back into
	// the search field.
	public static       String             searchText                                  = "";
	// True while the picker is in the foreground. onPause clears it, and it is also cleared just
	// before an external contact editor is launched. onResume and the delayed relaunch in
	// onActivityResult set it again.
	public static       boolean            contactPickerIsActive                       = false;
	// Set by the long-press handler. The profile picture methods read it later, and
	// handleNewProfileImage does nothing while it is null.
	public              Contact            mCurrentlySelectedContact                   = null;
	// Number of checked contacts in multi-select mode. onPrepareOptionsMenu recounts it, and
	// onListItemClick adjusts it by one per toggle.
	public              int                conferenceMarkCount;
	// Captured in onPrepareOptionsMenu so that onListItemClick can switch the conference icon
	// without rebuilding the menu.
	public              MenuItem           conferenceMenuItem;
	// The list the adapter shows. onCreate creates it once per instance, and filterContacts clears
	// and refills that same object.
	public static       ArrayList<Contact> filteredContacts;
	// 0 hides the sync animation, 1 shows the sync_bw animation, and any other value shows sync_g.
	// onCreate resets it to 0.
	public static       int                syncAnimMode                                = 0;
	// True while the delete-unregistered loop runs; menu item 1804 shows no new dialog while it is
	// set.
	public              boolean            delRunning                                  = false;
	// Looked up lazily by getListView, which also attaches the click listener the first time.
	public              ListView           mListView;
	// Time of the last requestPermissions call made by myRequestPermissions;
	// onRequestPermissionsResult measures the answer delay from it.
	public              long               permissionRequestTime;
	// Short names of the denied permissions, one per line, built in onRequestPermissionsResult and
	// shown as the message of the openSystemSettings dialog.
	public              String             missingPermissions;
	// userIsAware is true once a rationale was due or the user plainly saw the system dialog, and
	// then no settings dialog is shown. backFromSystemSettings marks a return from the app
	// settings screen, so myRequestPermissions shows a toast instead of asking again.
	public              boolean            userIsAware, backFromSystemSettings;
	// Doubles as a busy flag: a rebuild holds it from start to swap, and filterContacts sets it
	// while it refills.
	public static       boolean            cclRunning                                  = false;
	
	// Monitor that lets only one rebuild at a time build and post its list.
	private static final Object cclLock = new Object();
	
	// Rebuilds the static contacts list from the database, then refilters on the main thread. It
	// can run on any thread. Rebuilds run one at a time and fill a local list, which the posted
	// runnable puts in place on the main thread, so filterContacts only ever reads a complete
	// list.
	public static void createContactList(int numberOfContacts) {
		// numberOfContacts goes straight to getAllContactsFromDB. continueOnCreate passes 50 for
		// the first fast load, and every other caller passes 0.
		synchronized (cclLock) {
			cclRunning = true;
			
			// Local list that shadows the static field. The static field changes only when the
			// posted runnable hands this finished list over.
			ArrayList<Contact> contacts = new ArrayList<>();
			
			List<XMPPTransfer.XMPPContact> lst = XMPPTransfer.getAllContactsFromDB(numberOfContacts, true);
			// In shared-cloud mode, each shared entry is looked up in the contact table and
			// skipped when no row is found.
			if (sharedCloudContactsOnly || sharedCloudContactsWithStateAcceptedOnly) {
				List<XMPPTransfer.SharedCloudContact> sharedCloudContacts = XMPPTransfer.getSharedCloudContacts();
				if (sharedCloudContacts != null) {
					for (int i1 = 0; i1 < sharedCloudContacts.size(); i1++) {
						XMPPTransfer.SharedCloudContact sharedCloudContact = sharedCloudContacts.get(i1);
						XMPPTransfer.XMPPContact contact = XMPPTransfer.getXMPPContactFromDB(sharedCloudContact.userid, 1);
						if (contact != null) {
							// && binds tighter than ||, so with sharedCloudContactsOnly every
							// found entry is kept; with only the accepted flag, just entries whose
							// state is 2 are kept. Example: state 1 is dropped in accepted-only
							// mode but kept in shared-only mode.
							if (sharedCloudContactsOnly || sharedCloudContactsWithStateAcceptedOnly && sharedCloudContact.state == 2) {
								boolean blocked = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userid, 10);
								boolean isGroup                = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userid, 19);
								long _isTyping_timeStamp       = XMPPTransfer.getIntFromContactDBbyUserid(contact.userid, 25);
								long _isNotTyping_timeStamp    = XMPPTransfer.getIntFromContactDBbyUserid(contact.userid, 26);
								// The last Contact argument is the value read with 26 divided by
								// the value read with 25, as a float, or 0 when the latter is 0 so
								// there is no division by zero. Example: 1000 and 2000 give 0.5,
								// where integer division would give 0.
								Contact newContact =
										new Contact(contact.name, contact.orgPhonenumber, contact.userid, blocked,
													isGroup,
													_isTyping_timeStamp == 0 ? 0 :
															(float) _isNotTyping_timeStamp / _isTyping_timeStamp
								);
								newContact.sharedCloudState = sharedCloudContact.state;
								contacts.add(newContact);
							}
						}
					}
				}
			}
			else {
				// The user's own entry can appear only when the intent allows it and
				// READ_PHONE_NUMBERS is granted; without that permission it is always hidden.
				boolean showMyself = allowMyself && App.getContext().checkSelfPermission(
						Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
				
				for (int i1 = 0; i1 < lst.size(); i1++) {
					XMPPTransfer.XMPPContact contact = lst.get(i1);
					boolean blocked  = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userid, 10);
					boolean isGroup  = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userid, 19);
					String  regPF    = XMPPTransfer.getStringFromContactDBbyUserid(contact.userid, 6);
					// An empty or missing string at index 6 marks a contact with no registered
					// number.
					boolean noNumber = regPF == null || regPF.length() == 0;
					
					XMPPTransfer.GroupMember[] members   = XMPPTransfer.getChatGroupUsers(contact.userid);
					// A group counts as available when it has at least one member, and any other
					// contact when it has a registered number. Example: a group with zero members
					// is unavailable, whatever its index 6 value.
					boolean                    available = isGroup && members.length > 0 || !isGroup && !noNumber;
					
					long _isTyping_timeStamp    = XMPPTransfer.getIntFromContactDBbyUserid(contact.userid, 25);
					long _isNotTyping_timeStamp = XMPPTransfer.getIntFromContactDBbyUserid(contact.userid, 26);
					// A null or empty registered number never matches, so a contact without one is
					// never treated as the user.
					boolean isMyself = contact.regPhonenumber != null && contact.regPhonenumber.length() > 0 &&
									   (contact.regPhonenumber.equals(App.XMPPGlobals.getMyXmppPhoneNr()) ||
										contact.regPhonenumber.equals(App.XMPPGlobals.getMyXmppPhoneNrAdd()));
					// fixed special numbers, hidden when only available contacts are shown
					boolean isTestContact = "55566727777877678".equals(contact.regPhonenumber) ||
											"55566727772265".equals(contact.regPhonenumber) ||
											"55515021502".equals(contact.regPhonenumber);
					// A contact is kept only if it passes all four nested checks in order: the
					// group filter, the self filter, availability, and, when availableOnly is set,
					// not being one of the special numbers.
					if (!isGroup || allowGroups) {
						if (showMyself || !isMyself) {
							if (!availableOnly || available) {
								if (!availableOnly || !isTestContact) {
									Contact newContact =
											new Contact(contact.name, contact.orgPhonenumber, contact.userid,
														blocked, isGroup, _isTyping_timeStamp == 0 ? 0 :
												(float) _isNotTyping_timeStamp / _isTyping_timeStamp
									);
									contacts.add(newContact);
								}
							}
						}
					}
				}
			}
			
			// Sorts by Contact's natural ordering before the list is handed to the main thread.
			Collections.sort(contacts);
			// The swap is posted rather than done here so that contacts, the adapter and
			// filterContacts are only touched on the main thread.
			myHandler.post(new Runnable() {
				public void run() {
					// cclRunning stays true from the start of a rebuild until this runnable runs
					// on the main thread. Any filterContacts call in between returns without doing
					// anything, and the call below filters the new list.
					ContactPickerActivity.contacts = contacts;
					cclRunning = false;
					ContactPickerActivity.filterContacts();
				}
			});
		}
	}
	
	// Can be called from any thread: the main-thread post starts a worker named "CPupFromEx" that
	// rebuilds the whole list and then queues a refresh of the sync animation.
	public static void updateFromExtern() {
		myHandler.post(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						createContactList(0);
						updateAnimOnly();
					}
				}, "CPupFromEx").start();
			}
		});
	}
	
	// Goes through the main-thread handler because updateSyncAnimation changes views.
	public static void updateAnimOnly() {
		myHandler.post(new Runnable() {
			public void run() {
				updateSyncAnimation();
			}
		});
	}
	
	// Must run on the main thread because it notifies the adapter. It returns at once while a
	// rebuild is pending, because that rebuild's runnable calls it again.
	public static void filterContacts() {
		if (cclRunning == false) {
			cclRunning = true;
			// Clears the very list object the adapter was built on, so notifying the adapter is
			// enough for it to see the new rows.
			filteredContacts.clear();
			
			for (Contact contact : contacts) {
				// Reads as (32-character userId) or (toggle off). With onlyShowAppUsers set,
				// contacts with a null or shorter userId are hidden.
				if (contact.userId != null && contact.userId.length() == 32 || onlyShowAppUsers == false) {
					// Names match case-insensitively and phone numbers by plain substring; an
					// empty search keeps every contact. Example: "ann" matches "Anna", and "+12"
					// matches a number containing "+12".
					if (searchText.length() == 0 || contact.displayName != null &&
													contact.displayName.toLowerCase(Locale.US)
															.contains(searchText.toLowerCase(Locale.US)) ||
						contact.phoneNumber != null && contact.phoneNumber.contains(searchText)) {
						filteredContacts.add(contact);
					}
				}
			}
			contactAdapter.notifyDataSetChanged();
			cclRunning = false;
		}
	}
	
	// onCreate calls this before setting the adapter, so the lookup and the click listener are set
	// up exactly once per instance.
	public ListView getListView() {
		if (mListView == null) {
			mListView = findViewById(R.id.list);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((ListView) parent, v, position, id);
				}
			});
		}
		return mListView;
	}
	
	public ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		return adapter;
	}
	
	// Reads the extras into the static flags and wires a fresh adapter to a new filteredContacts.
	// reinit then decides whether contacts permission must be asked for before continueOnCreate
	// loads the list.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_picker);
		
		// add the back button in the header bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		syncAnim = findViewById(R.id.sync_anim);
		syncAnimMode = 0;
		
		// Defaults when an extra is absent: groups and self allowed, available-only, multiselect
		// and both shared-cloud filters off.
		allowGroups = getIntent().getBooleanExtra("allow_groups", true);
		allowMyself = getIntent().getBooleanExtra("allow_myself", true);
		availableOnly = getIntent().getBooleanExtra("available_only", false);
		multiSelect = getIntent().getBooleanExtra("multiselect", false);
		sharedCloudContactsOnly = getIntent().getBooleanExtra("shared_cloud", false);
		sharedCloudContactsWithStateAcceptedOnly =
				getIntent().getBooleanExtra("shared_cloud_accepted", false);
		
		filteredContacts = new ArrayList<>();
		// The static adapter is replaced as well, so later filterContacts calls update only this
		// instance's list.
		contactAdapter = new ContactAdapter(this, R.layout.contact_picker, filteredContacts);
		getListView().setAdapter(contactAdapter);
		reinit();
	}
	
	// OK opens this app's details page in system settings. requestCode is passed through, so
	// onActivityResult can react to the return; for 48236 it sets backFromSystemSettings and calls
	// reinit again.
	public void openSystemSettings(int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.allowInSystemSettings);
		// Lists the permission names collected by the last onRequestPermissionsResult.
		builder.setMessage(missingPermissions);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				ContactPickerActivity.this.startActivityForResult(intent, requestCode);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		App.fixDlgStyle(alert);
	}
	
	// Returns true at once when every permission is already granted. Otherwise it asks the system,
	// or, right after a settings round trip, only shows a toast so the user is not asked again in
	// a loop. It clears backFromSystemSettings on every return.
	public boolean myRequestPermissions(String[] permissions, int requestCode) {
		userIsAware = false;
		boolean allPermissionsGranted = true;
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				allPermissionsGranted = false;
				// A due rationale means the user has already declined once, so the denial handler
				// should not push them on to settings.
				if (shouldShowRequestPermissionRationale(permission)) {
					userIsAware = true;
				}
			}
		}
		if (allPermissionsGranted) {
			backFromSystemSettings = false;
			return true;
		}
		if (!backFromSystemSettings) {
			// Recorded just before the request so onRequestPermissionsResult can tell an instant
			// system denial from a real user answer.
			permissionRequestTime = System.currentTimeMillis();
			requestPermissions(permissions, requestCode);
		}
		else {
			Toast.makeText(App.getContext(), getText(R.string.allowInSystemSettings), Toast.LENGTH_SHORT).show();
		}
		backFromSystemSettings = false;
		return false;
	}
	
	// Shows the privacy hint while READ_CONTACTS is missing, then loads the list directly or first
	// shows an explanation whose OK starts the permission request.
	public void reinit() {
		boolean READ_CONTACTS_was_missing =
				checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED;
		// True when neither contacts permission wants a rationale, which the check below uses
		// together with the prompt counter.
		boolean blockedForever = !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) &&
								 !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS);
		((LinearLayout) findViewById(R.id.privateHint)).setVisibility(READ_CONTACTS_was_missing ? View.VISIBLE : View.GONE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int contactsPushCount = prefs.getInt("contactsPushCount", 0);
		// Stops prompting once the explanation was shown more than three times and no rationale is
		// due. Example: with the counter at 4, READ_CONTACTS missing and both rationales false,
		// the list loads at once without a dialog.
		if (READ_CONTACTS_was_missing && contactsPushCount > 3 && blockedForever) {
			continueOnCreate();
			return;
		}
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
			checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			continueOnCreate();
			return;
		}
		// The counter rises every time the explanation dialog is about to be shown.
		prefs.edit().putInt("contactsPushCount", contactsPushCount + 1).apply();
		AlertDialog.Builder builder = new AlertDialog.Builder(ContactPickerActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setMessage(R.string.explainContacts);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlgInterface, int id) {
				// Request code 48236 routes the answer to the matching case in
				// onRequestPermissionsResult, which reloads the list.
				ContactPickerActivity.this.myRequestPermissions(
						new String[]{
								Manifest.permission.READ_CONTACTS,
								Manifest.permission.WRITE_CONTACTS
						}, 48236);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}
	
	// Loads the first 50 contacts on the calling thread, then attaches the long-press context menu
	// and the live search. onResume later replaces this partial list with a full rebuild on a
	// worker thread.
	public void continueOnCreate() {
		mCurrentlySelectedContact = null;
		createContactList(50);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
				// Rows without a tag get no menu, but the long press is still consumed.
				if (v != null && v.getTag() != null) {
					final Contact contact = (Contact) l.getAdapter().getItem(position);
					mCurrentlySelectedContact = contact;
					
					IconContextMenu icm = new IconContextMenu(ContactPickerActivity.this);
					
					// The registration-date entry appears only for 32-character userIds with a
					// positive date at index 34, with the verified icon when index 33 is above 0.
					if (contact.userId != null && contact.userId.length() == 32) {
						long registrationDate =
								XMPPTransfer.getIntFromContactDBbyUserid(contact.userId, 34);
						if (registrationDate > 0) {
							Date date = new Date(registrationDate);
							String dateFormat =
									DateFormat.getMediumDateFormat(App.getContext()).format(date);
							int nrVerified =
									(int) XMPPTransfer.getIntFromContactDBbyUserid(contact.userId, 33);
							icm.addItem(dateFormat, nrVerified > 0 ? R.drawable.number_verified :
									R.drawable.empty2, 2375000
							);
						}
					}
					
					// For a 32-character userId exactly one of block or unblock is offered, chosen
					// by the current flag.
					if (contact.blocked == false && contact.userId != null &&
						contact.userId.length() == 32) {
						icm.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2375001, false);
					}
					if (contact.blocked == true && contact.userId != null &&
						contact.userId.length() == 32) {
						icm.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2375002, false);
					}
					
					// does the contact exist in system contacts?
					final XMPPTransfer.XMPPContact dbContact =
							XMPPTransfer.getXMPPContactFromDB(contact.userId, 1);
					// 0 means the contact is not linked to a system raw contact. Only such
					// unlinked contacts offer delete, and add-to-contacts too when they are not a
					// group and the private address book is off.
					final long xmppRawContactID = dbContact != null ? dbContact.rawContactID : 0;
					if (xmppRawContactID == 0) {
						if (!contact.isGroup && !XMPPTransfer.getSharedPreferencesBoolean_Cached(
								"privateAddressBook")) {
							icm.addItem(R.string.addToContacts, R.drawable.contact_book_add, 2375005, false);
						}
						icm.addItem(R.string.delete, R.drawable.delete, 2375003, false);
					}
					// Editing needs a userId or a phone number as a key; groups get no
					// profile-picture entry.
					if (contact.userId != null && contact.userId.length() > 0 ||
						contact.phoneNumber != null && contact.phoneNumber.length() > 0) {
						icm.addItem(R.string.editContact, R.drawable.edit, 2375004, false);
						if (!contact.isGroup) {
							icm.addItem(R.string.changeProfilePic, R.drawable.user_profile, 2375006, false);
						}
					}
					
					icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
						public void onClick(int menuId) {
							if (menuId == 2375000) { // registration date + ToastMessageBox
								// Reads the date and the verified value again on a worker thread
								// before showing them through ToastActivity, instead of reusing
								// the values read while the menu was built.
								new Thread(new Runnable() {
									public void run() {
										long registrationDate = XMPPTransfer.getIntFromContactDBbyUserid(
												contact.userId, 34);
										Date date = new Date(registrationDate);
										String dateFormat =
												DateFormat.getMediumDateFormat(App.getContext()).format(date);
										int nrVerified = (int) XMPPTransfer.getIntFromContactDBbyUserid(
												contact.userId, 33);
										@SuppressWarnings("SpellCheckingInspection")
										String regStr = App.getContext()
												.getString(R.string.registeredSince) + " " + dateFormat;
										if (nrVerified > 0) {
											regStr += "\n" + App.getContext().getString(R.string.numberVerified);
										}
										
										ToastActivity.ToastMessageBox(regStr, contact.phoneNumber);
									}
								}, "ToastMessageBox").start();
							}
							else if (menuId == 2375001) { // block
								// Changes the in-memory contact and the database row together,
								// then redraws the rows without a full rebuild.
								contact.blocked = true;
								XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, true, 10);
								((ContactAdapter) ContactPickerActivity.this.getListAdapter())
										.notifyDataSetChanged();
							}
							else if (menuId == 2375002) { //unblock
								contact.blocked = false;
								XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId, false, 10);
								((ContactAdapter) ContactPickerActivity.this.getListAdapter())
										.notifyDataSetChanged();
							}
							else if (menuId == 2375003) { // delete
								AlertDialog.Builder builder = new AlertDialog.Builder(ContactPickerActivity.this);
								builder.setTitle(R.string.deleteIt);
								builder.setMessage(contact.displayName + " (" + contact.phoneNumber + ")");
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Group members are removed before the contact row. The
										// number is then dropped from the sent list, and the
										// rebuild removes the row from view.
										if (contact.isGroup) {
											XMPPTransfer.deleteChatGroupUsers(contact.userId);
										}
										XMPPTransfer.deleteContactFromDB(
												contact.userId, contact.phoneNumber);
										XMPPTransfer.RemovePhonenumberFromPhonenumbersSentList(
												contact.phoneNumber);
										ContactPickerActivity.createContactList(0);
									}
								});
								final AlertDialog alert = builder.create();
								alert.show();
								App.fixDlgStyle(alert);
							}
							else if (menuId == 2375004) { // edit
								// Linked contacts open the system editor unless the private
								// address book is on. Groups open GroupPreferencesActivity, and
								// everything else gets an inline rename dialog.
								if (xmppRawContactID != 0 && !XMPPTransfer
										.getSharedPreferencesBoolean_Cached("privateAddressBook")) {
									Uri rawContactUri = ContentUris.withAppendedId(
											ContactsContract.RawContacts.CONTENT_URI,
											xmppRawContactID);
									
									Intent editIntent = new Intent(Intent.ACTION_EDIT);
									editIntent.setDataAndType(rawContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
									// Asks the contacts editor to return here once the save is
									// done.
									editIntent.putExtra("finishActivityOnSaveCompleted", true);
									
									// Marked inactive while the external editor is open;
									// onActivityResult for 48234 decides whether to relaunch the
									// picker.
									contactPickerIsActive = false;
									ContactPickerActivity.this.startActivityForResult(editIntent, 48234);
								}
								else if (contact.isGroup) {
									Intent groupPreferencesIntent = new Intent(ContactPickerActivity.this,
																			   GroupPreferencesActivity.class
									);
									groupPreferencesIntent.putExtra("groupId", contact.userId);
									ContactPickerActivity.this.startActivityForResult(groupPreferencesIntent, 2212);
								}
								else {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContactPickerActivity.this);
									alertDialog.setTitle(R.string.editContact);
									alertDialog.setIcon(R.mipmap.ic_launcher);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT
									);
									LinearLayout linLayout = new LinearLayout(ContactPickerActivity.this);
									linLayout.setOrientation(LinearLayout.VERTICAL);
									linLayout.setLayoutParams(lp);
									final EditText name = new EditText(ContactPickerActivity.this);
									name.setText(contact.displayName);
									name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
									name.setHint(R.string.name);
									final TextView number = new TextView(ContactPickerActivity.this);
									number.setText(contact.phoneNumber);
									number.setTextIsSelectable(true);
									linLayout.setPadding(6, 6, 6, 6);
									linLayout.addView(name);
									linLayout.addView(number);
									alertDialog.setView(linLayout);
									alertDialog.setNegativeButton(android.R.string.cancel, null);
									
									alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											String newName = name.getText().toString();
											// Writes only a changed name, keyed by userId when
											// there is one and otherwise by phone number, then
											// rebuilds the list to show it.
											if (!newName.equals(contact.displayName)) {
												if (contact.userId != null && contact.userId.length() > 0) {
													XMPPTransfer.updateXMPPContactInDBbyUserid(contact.userId,
																							   newName, 2, 1L
													);
												}
												else if (contact.phoneNumber != null &&
														 contact.phoneNumber.length() > 0) {
													XMPPTransfer.updateXMPPContactInDBbyPhonenumber(contact.phoneNumber,
																									newName, 2, 1L
													);
												}
												ContactPickerActivity.createContactList(0);
											}
										}
									});
									final AlertDialog alert = alertDialog.create();
									name.addTextChangedListener(new TextWatcher() {
										public void afterTextChanged(Editable editable) {
											String newName = name.getText().toString();
											// OK stays enabled only while the typed name differs
											// from the current one.
											alert.getButton(AlertDialog.BUTTON_POSITIVE)
													.setEnabled(!newName.equals(contact.displayName));
										}
										
										public void beforeTextChanged(CharSequence charSequence, int start, int count,
																	  int after) {
										}
										
										public void onTextChanged(CharSequence charSequence, int start, int before,
																  int count) {
										}
									});
									number.addTextChangedListener(new TextWatcher() {
										public void afterTextChanged(Editable editable) {
											String newNumber = number.getText().toString();
											alert.getButton(AlertDialog.BUTTON_POSITIVE)
													.setEnabled(editable.length() > 0 && newNumber.length() > 5 && !XMPPTransfer
															.NormalizePhonenumber(newNumber)
															.equals(XMPPTransfer.NormalizePhonenumber(contact.phoneNumber)));
										}
										
										public void beforeTextChanged(CharSequence charSequence, int start, int count,
																	  int after) {
										}
										
										public void onTextChanged(CharSequence charSequence, int start, int before,
																  int count) {
										}
									});
									alert.show();
									App.fixDlgStyle(alert);
								}
							}
							else if (menuId == 2375005) { // add to contacts
								// ACTION_INSERT_OR_EDIT pre-fills the system contact form with
								// this number and name; the result comes back as 48235.
								Intent createNewContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
								createNewContactIntent.putExtra(Insert.PHONE, contact.phoneNumber);
								createNewContactIntent.putExtra(
										Insert.NAME, contact.displayName);
								createNewContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
								contactPickerIsActive = false;
								ContactPickerActivity.this.startActivityForResult(createNewContactIntent, 48235);
							}
							else if (menuId == 2375006) { // change profile pic
								IconContextMenu icm = new IconContextMenu(ContactPickerActivity.this);
								
								icm.addItem(R.string.createPhoto, R.drawable.camera, 2375007, false);
								icm.addItem(R.string.chooseImage, R.drawable.imageedit, 2375008, false);
								
								long imageBlobState =
										XMPPTransfer.getIntFromContactDBbyUserid(contact.userId, 31);
								String imageBlobFilename = XMPPTransfer
										.getStringFromContactDBbyUserid(contact.userId, 9);
								// Delete is offered only when a filename is stored and bit 2 of
								// the state value is set. Example: state 3 gives 3 & 2 = 2, so
								// delete is shown; state 1 gives 0, so it is hidden.
								if (!imageBlobFilename.isEmpty() && (imageBlobState & 2) != 0) {
									icm.addItem(R.string.delete, R.drawable.delete, 2375009, false);
								}
								
								icm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
									public void onClick(int menuId) {
										if (menuId == 2375008) { // pick image
											ContactPickerActivity.this.actuallyPickImage();
										}
										else if (menuId == 2375007) { // create photo
											// With CAMERA missing, the system is asked again when
											// a rationale is due, otherwise the settings dialog
											// opens. A grant under 78946123 resumes in
											// onRequestPermissionsResult, which calls
											// actuallyShootPicture.
											if (checkSelfPermission(Manifest.permission.CAMERA) !=
												PackageManager.PERMISSION_GRANTED) {
												if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
													requestPermissions(new String[]{
															Manifest.permission.CAMERA
													}, 78946123);
												}
												else {
													openSystemSettings(78946123);
												}
											}
											else {
												ContactPickerActivity.this.actuallyShootPicture();
											}
										}
										else if (menuId == 2375009) { //delete
											// Clears the stored filename by writing an empty
											// string. When the update touches no row, oldFile is
											// nulled and the file on disk is left alone.
											String oldFile = null;
											if (mCurrentlySelectedContact.userId != null &&
												mCurrentlySelectedContact.userId.length() > 0) {
												oldFile = XMPPTransfer.getStringFromContactDBbyUserid(
														mCurrentlySelectedContact.userId, 9);
												if (XMPPTransfer.updateXMPPContactInDBbyUserid(
														mCurrentlySelectedContact.userId, "", 9, 2L) == 0) {
													oldFile = null;
												}
											}
											else {
												oldFile = XMPPTransfer.getStringFromContactDBbyPhonenumber(
														mCurrentlySelectedContact.phoneNumber, 9);
												if (XMPPTransfer.updateXMPPContactInDBbyPhonenumber(
														mCurrentlySelectedContact.phoneNumber, "", 9, 2L) == 0) {
													oldFile = null;
												}
											}
											if (oldFile != null && oldFile.length() > 0) {
												String path =
														App.getContext().getFilesDir().getPath() + File.separator +
														oldFile;
												// The stored name may end in ".enc", and the file
												// removed is its ".jpg" sibling. Example:
												// "x_123.enc" deletes "x_123.jpg" in the files
												// directory.
												String decPath = path.replace(".enc", ".jpg");
												File file = new File(decPath);
												if (file.exists()) {
													file.delete();
												}
												// The list is rebuilt only when a file name was
												// actually cleared.
												ContactPickerActivity.createContactList(0);
											}
										}
									}
								});
								Dialog dialog = icm.createMenu(getString(R.string.changeProfilePic), 0);
								dialog.show();
								App.fixDlgStyle(dialog);
							}
						}
					});
					
					Dialog dialog = icm.createMenu(contact.displayName, 0);
					dialog.show();
					App.fixDlgStyle(dialog);
				}
				// Always consumes the long press so no ordinary click fires for the same touch.
				return true;
			}
		});
		
		EditText editText = findViewById(R.id.searchInput);
		// Restores the search from the static field. The watcher below then copies every edit into
		// searchText and refilters.
		editText.setText(searchText);
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = ((EditText) ContactPickerActivity.this.findViewById(R.id.searchInput))
						.getText().toString();
				try {
					// Any exception from the refilter is ignored, so the field keeps accepting
					// input.
					filterContacts();
				}
				catch (Exception e) {
					// nothing
				}
			}
		});
	}
	
	// The gallery answer arrives in onActivityResult as request 1901; if no app can pick images,
	// the exception is ignored and nothing happens.
	public void actuallyPickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, 1901);
		}
		catch (Exception e) {
			String bug = e.toString();
		}
	}
	
	// Has the camera write to a fixed image.jpg, so each shot overwrites the last one. The
	// FileProvider URI is kept in App.mCameraTempUri and in the default preferences for
	// onActivityResult request 1905, and the grant flags let the camera app write through it.
	public void actuallyShootPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// Falls back to internal storage when external app storage is unavailable, and creates the
		// directory when it is missing.
		File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (path == null) {
			path = getFilesDir();
		}
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(path.getPath() + File.separator + "image.jpg");
		
		App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(),
														getPackageName() + ".fileprovider", file
		);
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
		
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (App.mCameraTempUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			
			try {
				startActivityForResult(intent, 1905);
			}
			catch (Exception e) {
				String bug = e.toString();
			}
		}
	}
	
	// Crops the image to a centered square, saves it as JPEG in the files directory, records the
	// new name at index 9 and removes the previous picture.
	@SuppressWarnings("SpellCheckingInspection")
	public void handleNewProfileImage(Bitmap bmp) {
		
		if (mCurrentlySelectedContact == null) {
			return;
		}
		
		// crop to a centered square
		if (bmp != null) {
			// Example: 1280x720 is cut at x = 640 - 360 = 280 to a 720x720 square, and 720x1280 at
			// y = 280 in the same way; square images are left unchanged.
			if (bmp.getWidth() > bmp.getHeight()) {
				bmp = Bitmap.createBitmap(
						bmp, bmp.getWidth() / 2 - bmp.getHeight() / 2, 0, bmp.getHeight(), bmp.getHeight());
			}
			else if (bmp.getWidth() < bmp.getHeight()) {
				bmp = Bitmap.createBitmap(
						bmp, 0, bmp.getHeight() / 2 - bmp.getWidth() / 2, bmp.getWidth(), bmp.getWidth());
			}
		}
		if (bmp == null) {
			return;
		}
		
		String newFN;
		if (mCurrentlySelectedContact.userId != null && mCurrentlySelectedContact.userId.length() > 0) {
			// The name is the contact key plus Unix seconds, so two images saved for a contact
			// within one second share a name; the existing-file delete below makes the newer one
			// replace the older.
			newFN = mCurrentlySelectedContact.userId + "_" + System.currentTimeMillis() / 1000 + ".jpg";
		}
		else {
			newFN = mCurrentlySelectedContact.phoneNumber + "_" + System.currentTimeMillis() / 1000 +
					".jpg";
		}
		String deviceImagesDir = App.getContext().getFilesDir().getPath();
		String newFilePath = deviceImagesDir + File.separator + newFN;
		
		if (newFN.length() > 0) {
			File newFile = new File(newFilePath);
			if (newFile.exists()) {
				newFile.delete();
			}
		}
		
		File newFile = new File(newFilePath);
		try (FileOutputStream outputStream = new FileOutputStream(newFile)) {
			bmp.setDensity(240);
			// Quality 90 JPEG; density 240 is stored in the bitmap before compression.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			outputStream.flush();
			outputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// When writing fails, the database still points at the old picture.
			return;
		}
		
		String oldFile = null;
		if (mCurrentlySelectedContact.userId != null && mCurrentlySelectedContact.userId.length() > 0) {
			oldFile = XMPPTransfer
					.getStringFromContactDBbyUserid(mCurrentlySelectedContact.userId, 9);
			// If the update touches no row, oldFile is nulled so the picture still referenced is
			// not deleted.
			if (XMPPTransfer.updateXMPPContactInDBbyUserid(mCurrentlySelectedContact.userId, newFN, 9,
														   2L
			) == 0) {
				oldFile = null;
			}
		}
		else {
			oldFile = XMPPTransfer
					.getStringFromContactDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber, 9);
			if (XMPPTransfer.updateXMPPContactInDBbyPhonenumber(mCurrentlySelectedContact.phoneNumber,
																newFN, 9, 2L
			) == 0) {
				oldFile = null;
			}
		}
		// Skips the delete when the old name equals the new one, which would otherwise remove the
		// file just written.
		if (oldFile != null && oldFile.length() > 0 && !oldFile.equals(newFN)) {
			String path = App.getContext().getFilesDir().getPath() + File.separator + oldFile;
			String decPath = path.replace(".enc", ".jpg");
			File file = new File(decPath);
			if (file.exists()) {
				file.delete();
			}
		}
		createContactList(0);
	}
	
	public void onStart() {
		super.onStart();
		// Registers this activity with App as the current one each time it becomes visible.
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}
	
	// On API 30 and higher, pads the top layout by the system bar insets so content does not sit
	// under the status or navigation bars; older versions are left as they are.
	public void fixEdge2Edge() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final LinearLayout v = findViewById(R.id.top);
			if (v != null) {
				v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						Insets i = insets.getInsets(WindowInsets.Type.systemBars());
						v.setPadding(i.left, i.top, i.right, i.bottom);
						return insets;
					}
				});
			}
		}
	}
	
	// Must run on the main thread. The cast assumes both sync drawables are frame animations,
	// which start() then plays.
	public static void updateSyncAnimation() {
		if (syncAnimMode != 0) {
			syncAnim.setImageResource(
					syncAnimMode == 1 ? R.drawable.sync_bw : R.drawable.sync_g);
			syncAnim.setVisibility(View.VISIBLE);
			((AnimationDrawable) syncAnim.getDrawable()).start();
		}
		else {
			syncAnim.setImageDrawable(null);
			syncAnim.setVisibility(View.GONE);
		}
		syncAnim.invalidate();
	}
	
	public void onResume() {
		super.onResume();
		
		// After 250 ms a worker named "ConP50+pt" runs XMPPContactsObserver.tryUpdate, rebuilds
		// the full list and posts an animation refresh back to the main thread.
		myHandler.postDelayed(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						XMPPContactsObserver.tryUpdate();
						ContactPickerActivity.createContactList(0);
						myHandler.post(new Runnable() {
							public void run() {
								updateSyncAnimation();
							}
						});
					}
				}, "ConP50+pt").start();
			}
		}, 250);
		
		// Set at once, before the delayed refresh runs.
		contactPickerIsActive = true;
	}
	
	public void onPause() {
		super.onPause();
		contactPickerIsActive = false;
	}
	
	// Click handler for the verified badge; it only shows a short toast.
	public void onVerified(View v) {
		Toast.makeText(App.getContext(), App.getContext().getString(R.string.numberVerified), Toast.LENGTH_SHORT)
				.show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contacts_menu, menu);
		// i starts at the count of inflated items, so each getItem(i++) reaches the item just
		// added. Example: with 3 inflated items the added ones sit at 3, 4 and 5.
		int i = menu.size();
		
		menu.add(0, 1803, 0, getString(R.string.inviteContacts));
		menu.getItem(i++).setIcon(R.drawable.invite_contacts);
		
		menu.add(0, 1802, 0, getString(R.string.syncContacts));
		menu.getItem(i++).setIcon(R.drawable.sync);
		
		menu.add(0, 1804, 0, R.string.deleteUnreg);
		menu.getItem(i).setIcon(R.drawable.delete);
		
		return true;
	}
	
	// Runs again after each invalidateOptionsMenu: the app-user icon follows the toggle, and the
	// keypad entry is removed in multi-select mode.
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.contacts_appUser).setIcon(
				onlyShowAppUsers ? R.drawable.cloud_g2c : R.drawable.cloud_g2c_unregistered);
		// With availableOnly, the app-user button becomes the conference button. The mark count
		// is recounted from the checked contacts every time the menu is prepared.
		if (availableOnly) {
			MenuItem item = menu.findItem(R.id.contacts_appUser);
			item.setIcon(R.drawable.conference_g);
			item.setTitle("Conference");
			conferenceMenuItem = item;
			conferenceMarkCount = 0;
			for (Contact contact : filteredContacts) {
				if (contact.checked) {
					conferenceMarkCount++;
				}
			}
			item.setIcon(conferenceMarkCount == 0 ? R.drawable.conference_g : R.drawable.conference_bf);
		}
		if (multiSelect) {
			menu.removeItem(R.id.keypad);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Creates a contact only in the app's own database: a number of at least 6 characters and a
	// non-empty name enable OK. The number is then normalized, given the user's own prefix, saved
	// and synced on its own.
	public void AddPrivateContact() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContactPickerActivity.this);
		alertDialog.setTitle(R.string.addContact);
		alertDialog.setIcon(R.mipmap.ic_launcher);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																	 LinearLayout.LayoutParams.WRAP_CONTENT
		);
		LinearLayout linLayout = new LinearLayout(ContactPickerActivity.this);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setLayoutParams(lp);
		final EditText name = new EditText(ContactPickerActivity.this);
		final EditText number = new EditText(ContactPickerActivity.this);
		name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		name.setHint(R.string.name);
		number.setInputType(InputType.TYPE_CLASS_PHONE);
		number.setHint(R.string.number);
		linLayout.setPadding(6, 6, 6, 6);
		linLayout.addView(name);
		linLayout.addView(number);
		alertDialog.setView(linLayout);
		alertDialog.setNegativeButton(android.R.string.cancel, null);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String rawPhonenumber = number.getText().toString();
				String myPF           = XMPPPhonenumber.ReadPhonenumberPrefix(XMPPPhonenumber.ReadPhonenumber());
				String normalizedPN   = XMPPTransfer.NormalizePhonenumber(rawPhonenumber);
				// The prefix is read from the user's own number, so a local number gets the same
				// prefix as the user's.
				String prefixedPN     = XMPPTransfer.AddPrefixToPhonenumber(normalizedPN, myPF);
				
				XMPPTransfer.XMPPContact contact =
						new XMPPTransfer.XMPPContact(prefixedPN, rawPhonenumber, null, name.getText().toString(),
													 null, null, "", false, "", "", false, 0
						);
				new XMPPTransfer(false);
				XMPPTransfer.saveUserDataInDB(contact);
				XMPPTransfer.SyncContact(true, true, false, prefixedPN);
			}
		});
		final AlertDialog alert = alertDialog.create();
		name.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				// Each watcher checks both fields, so OK follows whichever field changed last.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable.length() > 0 && number
						.getText().toString().length() >= 6);
			}
			
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});
		number.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable.length() >= 6 && name
						.getText().toString().length() > 0);
			}
			
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});
		alert.show();
		// Disabled only after show(), since an AlertDialog has no buttons before it is shown.
		Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setEnabled(false);
		App.fixDlgStyle(alert);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow in the action bar closes the picker.
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		boolean insertWasCanceled = false;
		if (itemId == R.id.contacts_appUser) {
			// In conference mode the checked contacts are invited on a worker thread, their
			// userIds returned as contact_data and the picker closed. With nothing checked, the
			// code falls through to the app-user toggle.
			if (availableOnly) {
				Bundle mBundle = new Bundle();
				List<String> selectedContacts = new ArrayList<>();
				for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
					Contact item2 = (Contact) getListView().getAdapter().getItem(i);
					if (item2.checked) {
						selectedContacts.add(item2.userId);
					}
				}
				if (selectedContacts.size() > 0) {
					(new Thread(new Runnable() {
						public void run() {
							for (String userId : selectedContacts) {
								XMPPTransfer.sendVideoChatMsgToContact(
										userId, 1, App.mCurrentRoomName, false, false, 0);
							}
						}
					})).start();
					
					String[] contacts = selectedContacts.toArray(new String[0]);
					mBundle.putStringArray("contact_data", contacts);
					Intent mIntent = new Intent();
					mIntent.putExtras(mBundle);
					ContactPickerActivity.this.setResult(RESULT_OK, mIntent);
					finish();
					return true;
				}
			}
			
			// Flips the filter, lets onPrepareOptionsMenu swap the icon, and refilters at once.
			onlyShowAppUsers = onlyShowAppUsers == false;
			ContactPickerActivity.this.invalidateOptionsMenu();
			filterContacts();
			return true;
		}
		else if (itemId == R.id.contacts_add) {
			// Without READ_CONTACTS, or when no app handles ACTION_INSERT, the in-app dialog is
			// used instead of the system form.
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				insertWasCanceled = true;
			}
			else {
				try {
					if (checkSelfPermission(
							Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{
								Manifest.permission.READ_CONTACTS
						}, 48237);
						return true;
					}
					
					Intent intent = new Intent(
							Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, 48235);
				}
				catch (ActivityNotFoundException e) {
					insertWasCanceled = true;
				}
			}
			if (insertWasCanceled) {
				AddPrivateContact();
			}
			return true;
		}
		else if (itemId == R.id.keypad) {
			Intent mIntent = new Intent(ContactPickerActivity.this, KeypadActivity.class);
			startActivityForResult(mIntent, 48239);
			return true;
		}
		else if (itemId == 1802) {
			XMPPTransfer.writeToLogFile(
					"ContactPickerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
			// Starts a contact sync through XMPPTransfer.SyncContacts and writes a log line first.
			XMPPTransfer.SyncContacts(true, false);
			return true;
		}
		else if (itemId == 1803) {
			InviteContacts(this);
			return true;
		}
		else if (itemId == 1804) {
			// Collects the shown contacts that are unregistered. A non-group with an empty value
			// at index 6 is collected, and so is a group with no members; a non-group with a
			// number and a group with members are skipped.
			final ArrayList<String> regNrs = new ArrayList<>();
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				final Contact c = (Contact) contactAdapter.getItem(i);
				String userid = c.userId;
				if (userid != null) {
					boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19);
					
					String regPF = XMPPTransfer.getStringFromContactDBbyUserid(userid, 6);
					XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(userid);
					if (regPF != null && regPF.length() != 0 || isGroup == true) {
						if (!isGroup || members.length > 0) {
							continue;
						}
					}
					regNrs.add(userid);
				}
			}
			if (regNrs.size() > 0) {
				if (delRunning == false) {
					AlertDialog alert = new AlertDialog.Builder(this).setTitle(
									R.string.wantToDeleteIt)
							.setMessage(
									regNrs.size() + "/" + (contactAdapter.getCount() - 1) +
									" contacts are unregistered.").setNegativeButton(android.R.string.no, null)
							.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// The deletion runs on the main thread inside the click; each
									// contact's number is read from the database for the sent-list
									// cleanup.
									delRunning = true;
									for (String userid : regNrs) {
										boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid,
																									19
										);
										String phonenr = XMPPTransfer
												.getStringFromContactDBbyUserid(userid, 3);
										if (isGroup) {
											XMPPTransfer.deleteChatGroupUsers(userid);
										}
										XMPPTransfer.deleteContactFromDB(userid, phonenr);
										XMPPTransfer.RemovePhonenumberFromPhonenumbersSentList(phonenr);
									}
									// The rebuild removes the deleted contacts from the list.
									ContactPickerActivity.createContactList(0);
									delRunning = false;
								}
							}).create();
					alert.show();
					App.fixDlgStyle(alert);
				}
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onListItemClick(ListView l, View v, int position, final long id) {
		// Every mode except multi-select conference mode picks a single contact. Multi-select
		// conference mode toggles checkmarks at the end of this method instead.
		if (!availableOnly || !multiSelect) {
			final Intent mIntent = new Intent();
			final Contact contact = (Contact) l.getItemAtPosition(position);
			// A contact flagged at index 10, the flag the block menu writes, cannot be picked; a
			// toast explains why.
			if (XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 10)) {
				Toast.makeText(App.getContext(), getString(R.string.contactBlocked), Toast.LENGTH_LONG).show();
				return;
			}
			
			// A userId of 32 or more characters marks an app user. In single conference mode the
			// invite is sent on a worker thread before the result is returned.
			if (contact.userId != null && contact.userId.length() >= 32) {
				if (availableOnly && !multiSelect) {
					(new Thread(new Runnable() {
						public void run() {
							XMPPTransfer.sendVideoChatMsgToContact(
									contact.userId, 1, App.mCurrentRoomName, false, false, 0);
						}
					})).start();
				}
				
				boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(contact.userId, 19);
				String regPF = XMPPTransfer.getStringFromContactDBbyUserid(contact.userId, 6);
				XMPPTransfer.GroupMember[] members = XMPPTransfer.getChatGroupUsers(contact.userId);
				// Unavailable means a group with no members, or a non-group with no value at index
				// 6. In that case the user must confirm before the contact is returned anyway.
				if (!isGroup || members.length <= 0) {
					if (isGroup || regPF == null || regPF.length() <= 0) {
						AlertDialog alert = new AlertDialog.Builder(this).setMessage(
										getString(R.string.contactUnavailable))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										Bundle mBundle = new Bundle();
										String[] contacts = {contact.userId, contact.displayName,
															 contact.phoneNumber};
										mBundle.putStringArray("contact_data", contacts);
										mIntent.putExtras(mBundle);
										ContactPickerActivity.this.setResult(RESULT_OK, mIntent);
										finish();
									}
								}).setNegativeButton(android.R.string.cancel, null).create();
						alert.show();
						App.fixDlgStyle(alert);
						return;
					}
				}
				
				Bundle mBundle = new Bundle();
				// Result layout: userId, display name, phone number.
				String[] contacts = {contact.userId, contact.displayName, contact.phoneNumber};
				mBundle.putStringArray("contact_data", contacts);
				mIntent.putExtras(mBundle);
				ContactPickerActivity.this.setResult(RESULT_OK, mIntent);
				finish();
				return;
			}
			
			// Contacts without an app userId get an invitation instead of being picked.
			InviteContact(this, contact.displayName, contact.phoneNumber);
			return;
		}
		Contact contact = (Contact) l.getAdapter().getItem(position);
		// Toggles the checkmark and moves the count by one. conferenceMenuItem must already be set
		// by onPrepareOptionsMenu, which runs once the menu is prepared.
		contact.checked = !contact.checked;
		((ContactAdapter) getListAdapter()).notifyDataSetChanged();
		conferenceMarkCount += contact.checked ? 1 : -1;
		conferenceMenuItem.setIcon(
				conferenceMarkCount == 0 ? R.drawable.conference_g : R.drawable.conference_bf);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the external editors (48234, 48235) and group preferences (2212) go to the
		// relaunch branch at the end; every other code is handled here.
		if (requestCode != 48234 && requestCode != 48235 && requestCode != 2212) {
			if (requestCode == 48239) {
				if (data != null) {
					String pickedContact = data.getStringExtra("userid");
					// The keypad returns a userid. The list is refreshed, and a contact with a
					// value at index 6 is returned as userid plus the values at index 30 and index
					// 3, otherwise a toast says the contact is unavailable.
					if (pickedContact != null && pickedContact.length() > 0) {
						updateFromExtern();
						String regPF = XMPPTransfer.getStringFromContactDBbyUserid(pickedContact, 6);
						if (regPF != null && regPF.length() > 0) {
							Bundle mBundle = new Bundle();
							String[] contacts = {pickedContact, XMPPTransfer.getStringFromContactDBbyUserid(
									pickedContact, 30), XMPPTransfer.getStringFromContactDBbyUserid(
									pickedContact, 3)};
							mBundle.putStringArray("contact_data", contacts);
							data = new Intent(ContactPickerActivity.this, KeypadActivity.class);
							data.putExtras(mBundle);
							ContactPickerActivity.this.setResult(RESULT_OK, data);
							finish();
							return;
						}
					}
					Toast.makeText(App.getContext(), getString(R.string.contactUnavailable),
								   Toast.LENGTH_SHORT
					).show();
				}
				else {
					return;
				}
			}
			else if (requestCode == 1901) {
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					Uri uri = data.getData();
					// Orientation comes from the MediaStore column, in degrees; 0 or a missing
					// column leaves the image as it is.
					Bitmap bmp = App.decodeFile(uri, 720);
					int orientation = 0;
					if (bmp != null) {
						String[] projection = {MediaStore.Images.Media.ORIENTATION};
						Cursor cursor = ContactPickerActivity.this.getContentResolver().query(
								uri, projection, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
								if (columnIndex >= 0) {
									orientation = cursor.getInt(columnIndex);
								}
							}
							cursor.close();
						}
						if (orientation != 0) {
							Matrix matrix = new Matrix();
							// Example: a stored orientation of 90 turns the bitmap 90 degrees
							// before it is cropped and saved.
							matrix.postRotate(orientation);
							bmp = Bitmap
									.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						}
					}
					
					handleNewProfileImage(bmp);
					return;
				}
			}
			else if (requestCode == 1905) {
				if (resultCode == RESULT_OK && App.mCameraTempUri != null) {
					Bitmap bmp = App.decodeFile(App.mCameraTempUri, 720);
					if (bmp != null) {
						try {
							InputStream exifStream = null;
							ExifInterface exif;
							try {
								exif = new ExifInterface(exifStream = getContentResolver()
																		   .openInputStream(App.mCameraTempUri)
							);
							}
							finally {
								if (exifStream != null) {
									exifStream.close();
								}
							}
							// EXIF value 6 turns the image 90 degrees, 3 turns it 180 and 8 turns
							// it 270. Other values above 1 keep an identity matrix, so the bitmap
							// is only copied.
							int orientation = exif
									.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
							if (orientation > 1) {
								Matrix matrix = new Matrix();
								if (orientation == 6) {
									matrix.postRotate(90);
								}
								else if (orientation == 3) {
									matrix.postRotate(180);
								}
								else if (orientation == 8) {
									matrix.postRotate(270);
								}
								bmp = Bitmap
										.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
							}
						}
						catch (Exception e) {
							// nothing
						}
						handleNewProfileImage(bmp);
					}
				}
			}
			else if (requestCode == 48236) {
				// Back from the settings screen: the flag makes myRequestPermissions show a toast
				// instead of a second system prompt, and reinit checks the permissions again.
				backFromSystemSettings = true;
				reinit();
			}
		}
		else if (App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart) {
			moveTaskToBack(true);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent mIntent = new Intent(ContactPickerActivity.this, ContactPickerActivity.this.getClass());
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ContactPickerActivity.this.startActivity(mIntent);
					contactPickerIsActive = true;
				}
			}, 2);
		}
	}
	
	public void onGrantAccess(View v) {
		// Button handler: requests both contacts permissions when either is missing, with the same
		// request code as the reinit dialog.
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
			checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			myRequestPermissions(new String[]{
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS
			}, 48236);
			return;
		}
		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			myRequestPermissions(new String[]{
					Manifest.permission.READ_CONTACTS
			}, 48236);
		}
	}
	
	public enum InviteMode {
		SMS, EMAIL, TWITTER
	}
	
	// Builds the invite message for one channel. The user's number falls back to the SIM number
	// and the name falls back to a second preference. Outside email, numbers over 20 characters
	// become their first 17 plus "...", which is 20 characters in all.
	@SuppressWarnings("SpellCheckingInspection")
	public static String GetInviteText(InviteMode method) {
		String packageName = App.getContext().getPackageName();
		boolean bn = packageName.contains("com.misatix.android.bothermenotes");
		boolean ln = packageName.contains("com.misatix.android.lovenotes");
		boolean sc = packageName.contains("com.misatix.android.selfiecheckr");
		String myPhonenr = App.XMPPGlobals.getMyXmppPhoneNr();
		if (myPhonenr.equals("")) {
			myPhonenr = App.XMPPGlobals.getSimNumber();
		}
		String myName = XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName");
		if (myName.equals("")) {
			myName = XMPPTransfer.getSharedPreferencesString_Cached("MyName");
		}
		if (method != InviteMode.EMAIL && myPhonenr.length() > 20) {
			myPhonenr = myPhonenr.substring(0, 17) + "...";
		}
		if (method == InviteMode.EMAIL) {
			// Email text: the invite string, the site link, then an add-me line with the number
			// and a signature line, each added only when its parts are non-empty.
			String strSubject = App.getContext().getResources().getString(R.string.inviteTextg2c);
			strSubject = strSubject.replaceAll("\\n", "\n");
			strSubject += "\n\n";
			strSubject += "https://get2clouds.com";
			String strAddMeOn = App.getContext().getResources().getString(R.string.addMeOn);
			if (strAddMeOn.length() > 0 && myPhonenr.length() > 0) {
				strSubject += "\n\n";
				strSubject += strAddMeOn + " " + myPhonenr + ".\n";
			}
			if (myName.length() > 0) {
				strSubject += "\n" + myName + ".";
			}
			return strSubject;
		}
		if (method == InviteMode.SMS) {
			String strSubject = App.getContext().getResources().getString(R.string.inviteTextSMSg2c) + " ";
			strSubject += "https://get2clouds.com";
			// These three characters are swapped for plain ASCII before the SMS length check.
			strSubject = strSubject.replace("\u00ae", "(R)");
			strSubject = strSubject.replace("\u00a9", "(C)");
			strSubject = strSubject.replace("\u00ed", "i");
			String strAddMeOn = App.getContext().getResources().getString(R.string.addMeOn);
			if (strAddMeOn.length() > 0 && myPhonenr.length() > 0) {
				strSubject += " " + strAddMeOn + " " + myPhonenr;
			}
			if (myName.length() > 0) {
				strSubject += " " + myName;
			}
			// GSM 7-bit text allows 160 characters (extension symbols count twice), otherwise 70
			int additionalSymbolSize = 0;
			int maxSMSLength         = 160;
			for (int i = 0; i < strSubject.length(); i++) {
				String charToTest = "" + strSubject.charAt(i);
				if ("{}\\~[]|^\u20ac".indexOf(charToTest.charAt(0)) >= 0) {
					additionalSymbolSize++;
					continue;
				}
				else if ("@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0"
						.indexOf(charToTest.charAt(0)) >= 0) {
					continue;
				}
				else {
					maxSMSLength = 70;
					additionalSymbolSize = 0;
				}
				break;
			}
			if (strSubject.length() > maxSMSLength - additionalSymbolSize) {
				strSubject = strSubject.substring(0, maxSMSLength - additionalSymbolSize);
			}
			return strSubject;
		}
		if (method == InviteMode.TWITTER) {
			String strSubject = App.getContext().getResources().getString(R.string.inviteTextTwitterg2c);
			// The Twitter text is capped at 116 characters before a space and the site link are
			// added.
			if (strSubject.length() > 116) {
				strSubject = strSubject.substring(0, 116);
			}
			strSubject += " ";
			strSubject += "https://get2clouds.com";
			return strSubject;
		}
		return "";
	}
	
	// Needs READ_CONTACTS, otherwise the list is empty. For each raw contact of account type
	// com.whatsapp it reads the data rows with the WhatsApp profile mimetype and collects column 2
	// of the projection (Phone.LABEL), normalized.
	public static List<String> getWhatsAppNumbers() {
		List<String> whatsAppNumbers = new ArrayList<>();
		if (App.getContext().checkSelfPermission(
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			Cursor cursorWhatsAppIDs = App.getContext().getContentResolver().query(
					RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
					RawContacts.ACCOUNT_TYPE + "= ?", new String[]{"com.whatsapp"}, null);
			if (cursorWhatsAppIDs != null) {
				while (cursorWhatsAppIDs.moveToNext()) {
					String id = cursorWhatsAppIDs.getString(cursorWhatsAppIDs.getColumnIndex(RawContacts._ID));
					Cursor cursorWhatsAppEntries = App.getContext().getContentResolver().query(
							ContactsContract.Data.CONTENT_URI, new String[]{
									Phone.NUMBER,       // 0
									Phone.TYPE,         // 1
									Phone.LABEL         // 2
							}, Data.MIMETYPE + " = ? AND " + Phone.RAW_CONTACT_ID + " = ? ",
							new String[]{
									"vnd.android.cursor.item/vnd.com.whatsapp.profile",
									id
							}, null);
					if (cursorWhatsAppEntries != null) {
						while (cursorWhatsAppEntries.moveToNext()) {
							String foundNr = XMPPTransfer.NormalizePhonenumber(
									cursorWhatsAppEntries.getString(2));
							whatsAppNumbers.add(foundNr);
						}
						cursorWhatsAppEntries.close();
					}
				}
				cursorWhatsAppIDs.close();
			}
		}
		return whatsAppNumbers;
	}
	
	/**
	 * Lets the user choose an app to invite the given contact.
	 *
	 * @param activityContext the activity
	 */
	public static void InviteContact(Context activityContext, String contactDisplayName,
									 String contactPhoneNr) {
		// With no registered contacts at all, the generic share chooser is used instead of a
		// targeted invite.
		if (XMPPTransfer.getNumberOfRegisteredContacts() == 0) {
			InviteContacts(activityContext);
			return;
		}
		// The number must be longer than 5 characters and start with "0" or "+". Example: "+12345"
		// passes, while "12345678" is rejected for its first character.
		if (contactPhoneNr == null || contactPhoneNr.length() <= 5 ||
			!(contactPhoneNr.startsWith("0") || contactPhoneNr.startsWith("+"))) {
			XMPPAlertActivity.ShowToast(
					App.getContext().getResources().getString(R.string.chooseValidContact));
			return;
		}
		boolean isWhatsApp = false;
		// isWhatsApp is set only when some WhatsApp profile number matches this contact, and only
		// then is a WhatsApp target added.
		List<String> phoneNrs = getWhatsAppNumbers();
		for (int j = 0; j < phoneNrs.size(); j++) {
			String foundNr = phoneNrs.get(j);
			if (XMPPTransfer.PhonenumbersMatch(foundNr, contactPhoneNr)) {
				isWhatsApp = true;
				break;
			}
		}
		
		PackageManager packageManager = activityContext.getPackageManager();
		Intent baseIntent = null;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<LabeledIntent> intentList = new ArrayList<>();
		// Lists every handler of plain-text ACTION_SEND and keeps only Twitter, Facebook, WhatsApp
		// and SMS-style packages, building a targeted intent for each.
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, 0);
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo resolveInfo = resInfo.get(i);
			String packageName = resolveInfo.activityInfo.packageName;
			if (!packageName.contains("twitter") && !packageName.contains("tweet") &&
				!packageName.contains("facebook") && !packageName.contains("mms") &&
				!packageName.contains("messaging") && !packageName.contains("sonyericsson.conversations") &&
				!packageName.contains("whatsapp")) {
				continue;
			}
			boolean needsIntent = false;
			Intent intent = null;
			if (packageName.contains("twitter") || packageName.contains("tweet")) {
				needsIntent = true;
				intent = new Intent();
				intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				String twitterText = GetInviteText(InviteMode.TWITTER);
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, twitterText);
				intent.setType("text/plain");
			}
			else if (packageName.contains("facebook")) {
				needsIntent = true;
				intent = new Intent();
				intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				// Facebook targets receive no text extra.
				intent.setType("text/plain");
			}
			else if (contactPhoneNr.length() > 0 && isWhatsApp && packageName.contains("whatsapp")) {
				needsIntent = true;
				String emailText = GetInviteText(InviteMode.EMAIL);
				intent = new Intent();
				intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				String filteredNumber = contactPhoneNr;
				filteredNumber = filteredNumber.replace("+", "");
				filteredNumber = filteredNumber.replace(" ", "");
				intent.putExtra("jid", filteredNumber + "@s.whatsapp.net");
				intent.putExtra(Intent.EXTRA_TEXT, emailText);
				intent.setType("text/plain");
			}
			else if (contactPhoneNr.length() > 0 &&
					 (packageName.contains("mms") || packageName.contains("messaging") ||
					  packageName.contains("sonyericsson.conversations"))) {
				needsIntent = true;
				intent = new Intent();
				intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				String smsText = GetInviteText(InviteMode.SMS);
				intent.setAction(Intent.ACTION_SENDTO);
				intent.putExtra("sms_body", smsText);
				// SMS apps get ACTION_SENDTO with an smsto URI for the contact and the shortened
				// SMS text in sms_body.
				intent.setData(Uri.parse("smsto:" + contactPhoneNr));
			}
			if (needsIntent && intent != null) {
				// The first target becomes the chooser's main intent, and the rest are offered as
				// labelled initial intents.
				if (baseIntent == null) {
					baseIntent = intent;
				}
				else {
					intentList.add(new LabeledIntent(
							intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
				}
			}
		}
		
		if (baseIntent != null) {
			Intent chooserIntent = Intent.createChooser(baseIntent, App.getContext()
					.getResources().getString(R.string.selectInviteApp));
			if (intentList.size() > 0) {
				LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[0]);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			}
			// NEW_TASK lets the chooser start even when the given context is not an activity.
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityContext.startActivity(chooserIntent);
			return;
		}
		XMPPAlertActivity.ShowToast(
				App.getContext().getResources().getString(R.string.chooseValidContact));
	}
	
	// Shares the SMS invite text through a generic chooser, started from the application context,
	// hence NEW_TASK. Returns false when starting it throws.
	public static boolean InviteContacts(Context activityContext) {
		boolean success = true;
		String smsText = GetInviteText(InviteMode.SMS);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, smsText);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Intent chooserIntent = Intent.createChooser(shareIntent, App.getContext()
					.getResources().getString(R.string.selectInviteApp));
			chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(chooserIntent);
		}
		catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Collects the denied permissions by their last dotted segment. Example:
		// "android.permission.READ_CONTACTS" becomes "READ_CONTACTS".
		missingPermissions = "";
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				String permission = permissions[i];
				missingPermissions += permission.substring(permission.lastIndexOf(".") + 1) + "\n";
			}
		}
		// An empty result or any denial ends here, so the request-code switch below runs only when
		// everything asked for was granted.
		if (grantResults.length == 0 || missingPermissions.length() > 0) {
			// a very fast answer means the system denied without asking the user
			if (System.currentTimeMillis() - permissionRequestTime > 440) {
				userIsAware = true;
			}
			// When the user took no part in the denial, the dialog offers the settings screen
			// instead.
			if (!userIsAware) {
				openSystemSettings(requestCode);
			}
			return;
		}
		// The camera grant resumes the photo capture that was asked for from the profile picture
		// menu.
		if (requestCode == 78946123) {
			actuallyShootPicture();
			return;
		}
		switch (requestCode) {
			case 48236: {
				// Stores whether the first permission was refused as the privateAddressBook
				// preference, then reloads the list. The contacts observer is created and all
				// system contacts are imported only once, while none exists yet.
				boolean privateAddressBook =
						grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", privateAddressBook);
				reinit();
				continueOnCreate();
				if (App.XMPPGlobals.mXMPPContactsObserver == null) {
					App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
					XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
				}
				break;
			}
			case 48237: {
				// Comes from the add-contact menu: the system insert form opens unless the private
				// book is on or no app handles it, in which case the in-app dialog is used.
				boolean privateAddressBook =
						grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", privateAddressBook);
				if (!privateAddressBook) {
					try {
						startActivityForResult(new Intent(
								Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), 48235);
					}
					catch (ActivityNotFoundException e) {
						XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", true);
						privateAddressBook = true;
					}
				}
				if (privateAddressBook) {
					AddPrivateContact();
				}
				if (App.XMPPGlobals.mXMPPContactsObserver == null) {
					App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
					XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(true);
				}
				break;
			}
			case 48238: {
				// Stores the preference, re-runs reinit, and starts a full contact sync unless the
				// private address book is on.
				boolean privateAddressBook =
						grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
				XMPPTransfer.putSharedPreferencesBoolean_Cached("privateAddressBook", privateAddressBook);
				reinit();
				if (!privateAddressBook) {
					XMPPTransfer.SyncContacts(true, false);
				}
				break;
			}
			default:
				// Unknown request codes go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}
