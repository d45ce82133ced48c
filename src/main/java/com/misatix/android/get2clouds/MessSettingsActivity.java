/*
 * Settings screen for the messaging account and profile, run either for the main profile or, when
 * started with the secondaryProfile extra, for the second one. onCreate builds the preference list
 * and removes entries that do not apply to the current number. onResume then starts a background
 * polling thread that watches shared globals and restarts or finishes the activity when the phone
 * number, name or default number changes. The profile picture comes from the camera or the gallery
 * via onActivityResult. It is cropped, saved to internal storage, recorded in preferences and
 * uploaded on a worker thread. Static fields are shared by every instance, so the
 * secondary-profile instance and the main instance see the same values.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Listens for changes only to storeDataOnSD; other preferences are handled through
 * onPreferenceTreeClick or their own classes.
 */
public class MessSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Stop signal for the polling loop in updateSettingsThread: onPause sets it and
	 * updateSettingsThread resets it before starting a new poller.
	 */
	public boolean mOnPauseCalled = false;
	
	/**
	 * Created in onCreate and opened and possibly closed again in onPreferenceChange when the
	 * storage location setting is toggled.
	 */
	public DataAdapter mOldDataAdapter;

	/**
	 * These statics are shared by every instance, including the secondary-profile instance this
	 * activity starts for itself, so the last onCreate to run decides their values.
	 */
	public static XMPPEnterNamePref mEnterNamePref;
	public static XMPPVerifyPhonenumberPref mVerifyPhonenumberPref;
	public static XMPPEnterPhonenumberPref mPhonenumberPref;
	/**
	 * Set from outside this file and consumed by the polling thread, which clears it and restarts
	 * the activity.
	 */
	public static boolean mNameChanged;
	/**
	 * Written by onCreate from the intent extra and recomputed in onResume from the category
	 * title, so each instance restores its own value when it returns to the foreground.
	 */
	public static boolean mIsSecondaryProfile;
	
	/**
	 * Snapshot of the phone number preference summary taken when polling starts; the poller
	 * restarts the screen once the global summary number no longer matches it.
	 */
	public String mPhonenumberPrefSummary = "";

	/**
	 * Enables the profile picture and name preferences only when the current profile has a phone
	 * number, and sets the picture icon and checkbox from the stored image file.
	 */
	public void updateIcons() 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessSettingsActivity.this);
	    XMPPEnterNamePref cp = (XMPPEnterNamePref)findPreference("enter_name");
	    CheckBoxPreference cpp = (CheckBoxPreference)findPreference("profile_pic");
	    Bitmap bmp = null;
		String profileImage = "";
		String phoneNr = "";
		// The secondary profile uses separate keys (ProfileImageAdd and the Add phone number), so
		// the same screen serves both profiles.
		if (mIsSecondaryProfile == true)
		{
			profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
			phoneNr = App.XMPPGlobals.getMyXmppPhoneNrAdd();
		}
		else
		{
			profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
			phoneNr = App.XMPPGlobals.getMyXmppPhoneNr();
		}
		if (phoneNr.isEmpty() == false)
		{
			if (cpp != null)
			{
				cpp.setEnabled(true);
			}
			if (cp != null)
			{
				cp.setEnabled(true);
			}
		}
		else
		{
			if (cpp != null)
			{
				cpp.setEnabled(false);
			}
			if (cp != null)
			{
				cp.setEnabled(false);
			}
		}
		// The checkbox stays checked only while an image could actually be decoded; an empty file
		// name or an unreadable file falls back to the default user icon and unchecks it.
		if (cpp != null)
		{
			if (profileImage.length() > 0)
			{
			    // The stored value is only a file name; the file lives in the app's internal files
			    // directory, the same place handleNewProfileImage writes it.
			    bmp = BitmapFactory.decodeFile(App.getContext().getFilesDir().getPath() + File.separator + profileImage);
			    RoundedBitmapDrawable dbmp = RoundedBitmapDrawableFactory.create(getResources(), bmp);
			    // A corner radius of 16 pixels gives the picture rounded corners; the drawable is
			    // used only when decoding succeeded.
			    dbmp.setCornerRadius(16);
		        if (bmp != null)
		        {
		        	cpp.setIcon(dbmp);
			    }
			}
		    if (bmp == null)
		    {
		    	cpp.setIcon(R.drawable.user_profile);
		    }
		    cpp.setChecked(bmp != null);
		}
	}
	
    @Override
	public void onCreate(Bundle bundle) 
	{
		// The flag is read before the preferences are inflated, because the removals below depend
		// on which profile is shown.
		super.onCreate(bundle);

		mIsSecondaryProfile = getIntent().getBooleanExtra("secondaryProfile", false);

	    addPreferencesFromResource(R.xml.messsettings);

	    // PreferenceActivity offers no toolbar, so the custom toolbar is inserted at index 0 of
	    // the LinearLayout three levels above the list view, and its navigation button closes the
	    // screen.
	    LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
	    Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
	    root.addView(bar, 0); // insert at top
	    bar.setNavigationOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	          finish();
	       }
	    });

	    // Forwards long presses to any list item that implements View.OnLongClickListener; other
	    // items report the long click as not handled.
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	     @Override
	     public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	        Object listItem = ((ListView) parent).getAdapter().getItem(position);

	        if (listItem != null) {
	           if (listItem instanceof View.OnLongClickListener) {
	              return ((View.OnLongClickListener) listItem).onLongClick(view);
	           }
	        }
	        return false;
	     }
	    });
	    
	    mOldDataAdapter = new DataAdapter();
	    
	    // This preference is looked up only so it can be removed from the category a few lines
	    // below, which always happens.
	    CheckBoxPreference sp = (CheckBoxPreference)findPreference("enableDirectCommunication");
	    findPreference("storeDataOnSD").setOnPreferenceChangeListener(this);

		mPhonenumberPref = (XMPPEnterPhonenumberPref) findPreference ("enter_phonenumber");
		
		Preference mUnregister = (XMPPUnregisterPhonenumberPref) findPreference ("unregister_phonenumber");
		
		mVerifyPhonenumberPref = (XMPPVerifyPhonenumberPref) findPreference ("verify_phonenumber");
		
		Preference mPWpref = (XMPPPhonenumberPWPref) findPreference ("phonenumber_pw");
		
		mEnterNamePref = (XMPPEnterNamePref) findPreference ("enter_name");
		
	    Preference cpp = (CheckBoxPreference)findPreference("profile_pic");
		
		Preference pp = findPreference("rating");
		
		Preference mSecondaryProfilePF = findPreference("secondary_profile");
		// The secondary profile gets its own category title, which onResume later reads to tell
		// the two instances apart. The link to the secondary profile is hidden on that screen, and
		// on the main screen while no main number exists.
		if (mIsSecondaryProfile == true)
		{
		    PreferenceCategory pref = (PreferenceCategory)findPreference("directCommunication");
		    pref.setTitle(R.string.secondaryProfile);

		    PreferenceGroup pg = (PreferenceGroup)findPreference("directCommunication");
		    pg.removePreference(mSecondaryProfilePF);
		}
		else
		{
			if (XMPPPhonenumber.ReadPhonenumber().equals(""))
			{
			    PreferenceGroup pg = (PreferenceGroup)findPreference("directCommunication");
			    pg.removePreference(mSecondaryProfilePF);
			}
		}
		
		PreferenceGroup pg = (PreferenceGroup)findPreference("directCommunication");
		pg.removePreference(sp);
		
		// Every entry is enabled first; entries that do not apply are removed from the category
		// below rather than disabled.
		mPhonenumberPref.setEnabled(true);
		mPWpref.setEnabled(true);
		mUnregister.setEnabled(true);
		mVerifyPhonenumberPref.setEnabled(true);
		mEnterNamePref.setEnabled(true);
		cpp.setEnabled(true);
		
		String number = "";
		if (mIsSecondaryProfile == true)
		{
			number = XMPPPhonenumber.ReadAdditionalPhonenumber();
		}
		else
		{
			number = XMPPPhonenumber.ReadPhonenumber();
		}

		// Without a number only the entry for the number itself stays: password, unregister,
		// verify, name, picture and rating are all removed.
		if (number.equals(""))
		{
		    PreferenceGroup pg2 = (PreferenceGroup)findPreference("directCommunication");
		    pg2.removePreference(mPWpref);
		    PreferenceGroup pg3 = (PreferenceGroup)findPreference("directCommunication");
		    pg3.removePreference(mUnregister);
		    PreferenceGroup pg4 = (PreferenceGroup)findPreference("directCommunication");
		    pg4.removePreference(mVerifyPhonenumberPref);
		    PreferenceGroup pg5 = (PreferenceGroup)findPreference("directCommunication");
		    pg5.removePreference(mEnterNamePref);
		    PreferenceGroup pg6 = (PreferenceGroup)findPreference("directCommunication");
		    pg6.removePreference(cpp);
		    PreferenceGroup pg7 = (PreferenceGroup)findPreference("directCommunication");
		    pg7.removePreference(pp);
		}
		else
		{
			mPhonenumberPref.setEnabled(true);
			
			// The password entry remains only for numbers starting with 555 for which a stored
			// XmppPhoneNrPW exists; such numbers also never show the verify entry.
			if (number.startsWith("555") == false || XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNrPW").equals(""))
			{
			    PreferenceGroup pg2 = (PreferenceGroup)findPreference("directCommunication");
			    pg2.removePreference(mPWpref);
			}
			
			if (number.startsWith("555"))
			{
			    PreferenceGroup pg4 = (PreferenceGroup)findPreference("directCommunication");
			    pg4.removePreference(mVerifyPhonenumberPref);
			}
			else
			{
				// already verified numbers cannot be verified again
				if (mVerifyPhonenumberPref != null)
				{
					// A positive stored verification value, under the key of the profile being
					// shown, greys out the verify entry instead of removing it.
					if (XMPPTransfer.getSharedPreferencesLong_Cached(mIsSecondaryProfile == false ? "XmppPhoneNrVerified" : "XmppPhoneNrAddVerified") > 0 )
					{
						mVerifyPhonenumberPref.setEnabled(false);
					}
				}
			}
		}
		
		// getExtras returns a copy, so the flags are read from that copy while removeExtra clears
		// them from the intent itself. A later restart with getIntent therefore does not reopen
		// the dialog unless the poller puts the flag back.
		Bundle extras = getIntent().getExtras();
		wasOnlyStartedToEnterPhoneNumber = false;
		if (extras != null)
		{
			// In this mode the phone number dialog opens at once and onCreate returns early, which
			// also skips restoring saved state.
			if (extras.getBoolean("enterPhoneNumber", false) == true)
			{
				wasOnlyStartedToEnterPhoneNumber = true;
				// and clear the flag
				getIntent().removeExtra("enterPhoneNumber");
				if (extras.getBoolean("newChat", false) == true)
				{
					wasOnlyStartedToEnterPhoneNumberAndStartNewChat = true;
					// and clear the flag
					getIntent().removeExtra("newChat");
				}

				// simpleMode is read straight from the intent; onResume finishes the screen when
				// the user cancels a simple-mode dialog.
				mPhonenumberPref.mSimpleMode = getIntent().getBooleanExtra("simpleMode", false);
				mPhonenumberPref.show();
				return;
			}
			// Opens the name dialog directly and returns before saved state is restored.
			if (extras.getBoolean("enterName", false) == true)
			{
				// clear the flag
				getIntent().removeExtra("enterName");
				mEnterNamePref.show();
				return;
			}
		}
		// Restores the values onSaveInstanceState stored; missing keys become empty strings
		// instead of null.
		if (bundle != null)
		{	// restore data after destruction...
			XMPPPhonenumber pn = new XMPPPhonenumber(this);
			
			pn.mMyPhonenumber = bundle.getString("mMyPhonenumber");
			if (pn.mMyPhonenumber == null) pn.mMyPhonenumber = "";
			pn.mServerResponse = bundle.getString("mServerResponse");
			if (pn.mServerResponse == null) pn.mServerResponse = "";
			pn.mAuthorizationPWFromUser1 = bundle.getString("authorizationPWFromUser1");
			if (pn.mAuthorizationPWFromUser1 == null) pn.mAuthorizationPWFromUser1 = "";
			pn.mAuthorizationPWFromUser2 = bundle.getString("authorizationPWFromUser2");
			if (pn.mAuthorizationPWFromUser2 == null) pn.mAuthorizationPWFromUser2 = "";
			pn.mNewAccesskey = bundle.getString("newAccesskey");
			if (pn.mNewAccesskey == null) pn.mNewAccesskey = "";
			// A missing change555PW key reads as false.
			XMPPPhonenumberPWPref.mChange555pw = bundle.getBoolean("change555PW");
		}
	}
    
	@Override
	public void onStart() {
		super.onStart();
		
		// Registers this instance as the current activity on every start, including when the
		// secondary-profile instance closes and this one comes back.
		App.setCurrentActivity(MessSettingsActivity.this);
		
		// Repeated on each onStart; setting the listener again replaces the previous one.
		fixEdge2Edge();
	}

	/**
	 * Pads the content view by the system bar insets on Android R and later, so preferences are
	 * not drawn under the status or navigation bars.
	 */
	public void fixEdge2Edge() 
	{
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // not called below Android R
		     View top = findViewById(android.R.id.content);

		     // Without a content view there is nothing to pad, so no listener is installed.
		     if (top == null) return;

		     top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
		        @Override
		        public WindowInsets onApplyWindowInsets(View v,
		           WindowInsets insets) {
		           Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
		           // The insets are returned unconsumed, so child views still receive them.
		           top.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		           return insets;
		        }
		     });
		  }
		}

	/**
	 * Saves the number setup values that onCreate restores, skipping null ones, and dismisses and
	 * forgets any open alert; any exception is printed and not rethrown.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		try
		{
			if (XMPPPhonenumber.mMyPhonenumber != null) 
			{
				bundle.putString("mMyPhonenumber", XMPPPhonenumber.mMyPhonenumber);
			}
			if (XMPPPhonenumber.mServerResponse != null) 
			{
				bundle.putString("mServerResponse", XMPPPhonenumber.mServerResponse);
			}
			if (XMPPPhonenumber.mAuthorizationPWFromUser1 != null) 
			{
				bundle.putString("authorizationPWFromUser1", XMPPPhonenumber.mAuthorizationPWFromUser1);
			}
			if (XMPPPhonenumber.mAuthorizationPWFromUser2 != null) 
			{
				bundle.putString("authorizationPWFromUser2", XMPPPhonenumber.mAuthorizationPWFromUser2);
			}
			if (XMPPPhonenumber.mNewAccesskey != null) 
			{
				bundle.putString("newAccesskey", XMPPPhonenumber.mNewAccesskey);
			}
			// Saved without a null check because it is a boolean.
			bundle.putBoolean("change555PW", XMPPPhonenumberPWPref.mChange555pw);
			if (XMPPPhonenumber.mAlert != null) 
			{
				XMPPPhonenumber.mAlert.dismiss();
				XMPPPhonenumber.mAlert = null;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * The home button closes the screen in the same way as the toolbar navigation button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
           finish();
           return true;
        } else {
           return super.onOptionsItemSelected(item);
        }
	}
	
 	/**
 	 * Decides whether the notification service runs after settings may have changed, and flags the
 	 * polling thread to stop.
 	 */
 	@Override
	public void onPause() 
	{
		super.onPause();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessSettingsActivity.this);
		Intent intent = new Intent(MessSettingsActivity.this, NotificationService.class);
		try
		{
		    // Both keys default to true, so the service starts unless both are explicitly off; it
		    // is stopped only when both are off and disableNotifications is on. Any exception from
		    // starting or stopping is ignored.
		    if (prefs.getBoolean("enableBugMe", true) == true ||
		        prefs.getBoolean("someSingleBugMe", true) == true)
		    {
		    		startService(intent);
		    }
		    else
		    {
		        boolean disableNotifications = prefs.getBoolean("disableNotifications", false);
		        if (disableNotifications == true)
		        {
					stopService(intent);
		        }
		    }
		}
		catch(Exception e)
		{
		}
		// Set last, so the poller ends its loop on its next check, within about 500 ms.
		mOnPauseCalled = true;
	}

	/**
	 * Works out which profile this instance shows, re-shows a pending number password dialog,
	 * starts a new poller and refreshes icons.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();

	    // The static flag may have been changed by another instance, so it is recomputed from this
	    // screen's category title, which onCreate changes only for the secondary profile.
	    PreferenceCategory cat = (PreferenceCategory)findPreference("directCommunication");
	    CharSequence title = cat.getTitle();
		if (title.toString().equals(App.getContext().getResources().getString(R.string.secondaryProfile)))
		{
			mIsSecondaryProfile = true;
		}
		else
		{
			mIsSecondaryProfile = false;
		}
		
		// show the password dialog for a self-generated number again if it was pending
		XMPPPhonenumber pn = new XMPPPhonenumber(this);
		
		// The pending password dialog is shown again only for the main profile and only when a
		// non-empty first password is still stored.
		if (mIsSecondaryProfile == false && XMPPPhonenumber.mAuthorizationPWFromUser1 != null && XMPPPhonenumber.mAuthorizationPWFromUser1.length() > 0)
		{
			pn.ShowPasswordDialogForSelfGeneratedNumber(XMPPPhonenumber.mMyPhonenumber, XMPPPhonenumber.mServerResponse, XMPPPhonenumberPWPref.mChange555pw);
		}
		
		// A new poller starts on every resume; the token it sets makes any older poller still
		// running exit at its next check.
		updateSettingsThread();
		
		updateIcons();
		
		// In simple mode, coming back after the user cancelled the number dialog closes the screen
		// instead of leaving a settings page open.
		if (mPhonenumberPref.mSimpleMode == true)
		{
			if (mPhonenumberPref.mUserHasCancelled == true)
			{
				finish();
			}
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	/**
	 * A waiting auth code dialog that outlives the activity is dismissed, its dismiss errors
	 * ignored, and mSMScanceled is set so the SMS wait stops.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (XMPPPhonenumber.mWaitForAuthCodeDialog != null)
		{
			try
			{
				XMPPPhonenumber.mWaitForAuthCodeDialog.dismiss();
			}
			catch(Exception e)
			{
				
			}
			XMPPPhonenumber.mWaitForAuthCodeDialog = null;
		 	XMPPPhonenumber.mSMScanceled = true;
		}
	}
	
	/**
	 * Copies the whole source channel into the destination with one transferTo call starting at
	 * position 0; any IOException is caught and ignored.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) 
	{
	    FileChannel fromChannel = fromFile.getChannel();
	    FileChannel toChannel = toFile.getChannel();
		try
		{
		    fromChannel.transferTo(0, fromChannel.size(), toChannel);

		    fromChannel.close();
		    toChannel.close();
		}
		catch (IOException e)
		{
			e.toString();
		}
	}

 	/**
 	 * Opens the gallery picker for images; the result comes back to onActivityResult under request
 	 * code 1901.
 	 */
 	public void actuallyPickImage()
	{
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		try
		{
			// Errors such as no activity handling the intent are caught and ignored, so the click
			// does nothing.
			startActivityForResult(i, 1901);
		}
		catch (Exception e)
		{
			e.toString();
		}
	}
 	
	/**
	 * Starts the camera so it writes a full image to a fixed file exposed through the
	 * FileProvider; onActivityResult reads it back under request code 1905.
	 */
	public void actuallyShootPicture()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// External app pictures storage is preferred; when it is unavailable the internal files
		// directory is used instead.
		File tempDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (tempDir == null) tempDir = getFilesDir();
		if (!tempDir.exists())
		{
			tempDir.mkdirs();
		}


		// The same file name is reused each time, so each capture overwrites the previous one.
		File tempFile = new File(tempDir.getPath() + File.separator + "image.jpg");
		// The URI is kept in App and also stored in default preferences under mCameraTempUri.
		App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", tempFile);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessSettingsActivity.this);
		prefs.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
		
		// The camera app gets both read and write permission on the content URI so it can store
		// the picture there.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		if (App.mCameraTempUri != null)
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			try
			{
				startActivityForResult(intent, 1905);
			}
			catch (Exception e)
			{
				e.toString();
			}
		}
	}

	/**
	 * Asks the user to allow a permission in system settings; OK opens this app's details page and
	 * reports back under the given request code.
	 */
	public void openSystemSettings(final int requestID)
	{
		AlertDialog.Builder coolDlg = new AlertDialog.Builder(this);
		coolDlg.setTitle(R.string.allowInSystemSettings);
		coolDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) 
			{

			}
		});
		coolDlg.setNegativeButton(android.R.string.cancel, null);
		// The package URI points the details screen at this app and not at the settings list.
		coolDlg.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivityForResult(intent, requestID);
			}
		}
		);
		AlertDialog dlg = coolDlg.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * Handles clicks on the secondary-profile link, the profile picture and the phone number
	 * entry; returning true marks a click as handled.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) 
	{
		// The secondary profile opens a second instance of this same activity with the
		// secondaryProfile extra.
		if (preference.getKey().equals("secondary_profile"))
		{
			Intent intent = new Intent(MessSettingsActivity.this, MessSettingsActivity.class);
			intent.putExtra("secondaryProfile", true);
			startActivity(intent);
			return true;
		}
		else if (preference.getKey().equals("profile_pic"))
		{
			// The menu IDs 2391001 (camera) and 2391002 (gallery) only need to match the checks in
			// the click listener below.
			IconContextMenu cm = new IconContextMenu(this);
			cm.addItem(R.string.createPhoto, R.drawable.camera, 2391001, false);
			cm.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);
			cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) 
				{
					if (menuId == 2391002)
					{
						actuallyPickImage();
					}
					else if (menuId == 2391001)
					{
						// The camera path checks permission first; without it the request is made
						// and this click ends, and onRequestPermissionsResult continues.
						int hasPermission = checkSelfPermission(Manifest.permission.CAMERA);
		                   if (hasPermission != PackageManager.PERMISSION_GRANTED)
		                   {
	                		   // If granted, request code 78946123 continues to actuallyShootPicture
	                		   // in onRequestPermissionsResult; a permanent denial offers the settings.
	                		   requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
		                	   return;
		                   }
						actuallyShootPicture();
					}
				}
			});
			// The menu is shown at once, and the icon refresh runs right away, before the user has
			// picked anything.
			Dialog dlg = cm.createMenu(getString(R.string.yourProfilePic), 0);
			dlg.show();
			App.fixDlgStyle(dlg);
			updateIcons();
			return false;
		}
		else if (preference.getKey().equals("enter_phonenumber"))
		{
			String simnumber = App.XMPPGlobals.getSimNumber();
			String PhonenumberMainProfile = App.XMPPGlobals.getMyXmppPhoneNr();
			String PhonenumberAdditionalProfile = App.XMPPGlobals.getMyXmppPhoneNrAdd();

			// Returning true means the click counts as handled here.
			return true;
		}
		// Any other preference just refreshes the icons and returns false, so the default click
		// handling still applies.
		updateIcons();

		return false;
	}

	/**
	 * Applies the storeDataOnSD toggle: the new value is written to preferences right away and
	 * reset to false, with the entry disabled, when a fresh DataAdapter finds no external SD card.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		Log.e("MessSettingsActivity","$");

		// The current adapter is opened before the value changes, and closed again only when no SD
		// card exists.
		mOldDataAdapter.open(false);

		preference.getEditor().putBoolean("storeDataOnSD", (boolean) newValue).apply();
		DataAdapter adapter = new DataAdapter();
		if (adapter.externalSdcard == null)
		{
			preference.getEditor().putBoolean("storeDataOnSD", false).apply();
			
			preference.setEnabled(false);
			mOldDataAdapter.close();
		}
		
		// Returning false keeps the preference from applying newValue itself; the stored value was
		// written through the editor above.
		return false;
	}
	
	/**
	 * Set from the start extras in onCreate; the poller uses both to decide between finishing,
	 * restarting, or opening the contact picker after a number was entered.
	 */
	public boolean wasOnlyStartedToEnterPhoneNumberAndStartNewChat = false;
	public boolean wasOnlyStartedToEnterPhoneNumber = false;
	
	/**
	 * Identity of the newest poller; volatile so a running poller sees a newer token written on
	 * the UI thread.
	 */
	private volatile Object mPollToken;
	
	/**
	 * Starts a background thread that sets the rating title once, then checks shared globals every
	 * 500 ms until the activity pauses, a restart is triggered or a newer poller takes over.
	 */
	public final void updateSettingsThread()
	{
		// Cleared here, so a resume after a pause lets the new loop run.
		mOnPauseCalled = false;
		final Object token = new Object();
		mPollToken = token;
		
		// The summary is captured on the UI thread before the thread starts and is compared
		// against the global number on each pass.
		final XMPPEnterPhonenumberPref phonenumberPref = (XMPPEnterPhonenumberPref)findPreference("enter_phonenumber");
		mPhonenumberPrefSummary	= (String) phonenumberPref.getSummary();
		
		new Thread(){
			public void run()
			{
				double fRating = 0;
				
				Preference pref = findPreference("rating");
				
				if (pref != null)
				{
					// The average is sum divided by count; with no ratings it stays 0 to avoid a
					// division by zero.
					final long ratingCount = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingCount");
					final long ratingSum = XMPPTransfer.getSharedPreferencesLong_Cached("myRatingSum");
					if (ratingCount != 0)
					{
						fRating = 0.0 + ratingSum;
						fRating = fRating / ratingCount;
					}
					else
					{
						fRating = 0;
					}
					
					final double fTheRating = fRating;
					final Preference pPref = pref;
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// The star string is cut to the rounded average, e.g. sum 13 and count
							// 3 give 4.333, (int)(4.833) is 4 stars, and the title reads 4.3 (3
							// ratings); zero ratings give no stars.
							pPref.setTitle(String.format("%s: %.1f (%d ratings)", "✯✯✯✯✯".substring(0, (int) (fTheRating + 0.5)), fTheRating, ratingCount));
						}
					});
				}

				boolean KeepTrying = true;
				
				final MessSettingsActivity activity = MessSettingsActivity.this;
				
				// poll every 500 ms until paused or a change requires a restart
				while (KeepTrying == true)
				{
					// a newer polling thread has taken over
					if (activity.mPollToken != token)
					{
						break;
					}
					// The loop continues only while no pause has been seen, unless one of the
					// checks below ends it.
					KeepTrying = false;
					
					if (activity.mOnPauseCalled == false)
					{
						KeepTrying = true;
					}
					
					// A changed name restarts the screen with the same intent so every preference
					// is rebuilt; the flag is cleared first so the restarted screen does not react
					// to it again.
					if (mNameChanged == true)
					{
						mNameChanged = false;
						
						Intent intent = getIntent();
						MessSettingsActivity.this.finish();
						startActivity(intent);
						KeepTrying = false;
					}
					
					// A non-empty global summary number that differs from the snapshot means a
					// number was just entered; the deleted marker puts back the default prompt as
					// the dialog message.
					final String summaryPhonenumber = App.XMPPGlobals.getPhonenumberForSettingsSummary();
					if (summaryPhonenumber.equals("") == false && 
							XMPPTransfer.PhonenumbersMatch(summaryPhonenumber, mPhonenumberPrefSummary) == false)
					{
                         		runOnUiThread(new Runnable() 
                         		{
                         			public void run() 
                         			{
                         				if (summaryPhonenumber.equals("deleted") == false)
                     					{
                         					phonenumberPref.setDialogMessage(summaryPhonenumber);
                     					}
                         				else
                         				{
                         					phonenumberPref.setDialogMessage(App.getContext().getResources().getString(R.string.enterPhonenumberSummary));
                         				}
                         			}
                         		});
                         		
                         		// The global is cleared so neither this poller nor a later one
                         		// handles the same change twice.
                         		App.XMPPGlobals.setPhonenumberForSettingsSummary("");
                         		
                         		Intent intent = getIntent();
                         		
                         		// The screen stays open only when a new chat must follow, because
                         		// the contact picker result returns here under request code 1904.
                         		if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat == false)
                				{
                         	       MessSettingsActivity.this.finish();
                				}
                          		
                         		// A normal visit restarts the screen to show the new number; a
                         		// screen opened just to enter a number is not restarted, and in
                         		// the new-chat case the contact picker opens instead.
                         		if (wasOnlyStartedToEnterPhoneNumber == false)
                         		{
            						startActivity(intent);
                         		}
                         		else if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat == true && summaryPhonenumber.equals("") == false)
                         		{
                       				Intent contactPickerIntent = new Intent(MessSettingsActivity.this, ContactPickerActivity.class);
                       				startActivityForResult(contactPickerIntent, 1904);
                         		}
                         		KeepTrying = false;
					}

					// A default number set elsewhere is moved to the second default slot and the
					// screen restarts with enterPhoneNumber, so onCreate opens the number dialog
					// again and keeps the new-chat request if there was one.
					final String summaryDefaultPhonenumber = App.XMPPGlobals.getDefaultPhonenumber();
					if (summaryDefaultPhonenumber.equals("") == false)
					{
						App.XMPPGlobals.setDefaultPhonenumber("");
						App.XMPPGlobals.setDefaultPhonenumber2(summaryDefaultPhonenumber);
                        Intent intent = getIntent();
                        
                        intent.putExtra("enterPhoneNumber", true);
                        if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat == true)
                        {
                            intent.putExtra("newChat", true);
                        }
                        
                        MessSettingsActivity.this.finish();
    					startActivity(intent);
                		KeepTrying = false;
					}
					
					// The sleep is skipped when the loop is about to end, so the thread exits at
					// once.
					if (KeepTrying == true)
					{
	 					try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Opens the chat with the given contact; a contact with a stored PIN must pass a 4-digit PIN
	 * dialog first. The current chat is recorded in preferences before this screen finishes.
	 */
	public void startChatWith(String contactID)
	{	// contactID must be valid
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessSettingsActivity.this);
		final Intent intent = new Intent(MessSettingsActivity.this, ChatViewActivity.class);
		intent.putExtra("EXTRA_CHAT_WITH", contactID);
		// Column 15 of the contact database row is used as that contact's PIN; null or empty means
		// no PIN.
		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(contactID, 15);
		if (correctPIN == null || correctPIN.length() == 0) 
		{
       		prefs.edit().putString("currentChatWith", contactID).apply();
    		MessSettingsActivity.this.finish();
    		startActivity(intent);
		}
		else
		{
			final EditText input = new EditText(this);
			final String userid = contactID;
			ViewGroup.MarginLayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The margins are 20 density-independent pixels on each side, converted using the
			// system display density.
			marginParams.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density), 0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0); // left and right margin
			
			input.setLayoutParams(marginParams);
			RelativeLayout layout = new RelativeLayout(this);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.addView(input);
			AlertDialog.Builder coolDlg = new AlertDialog.Builder(this).setTitle(R.string.enterPinTitle).setMessage(R.string.enterPinMessage).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(final DialogInterface dialog, int which) 
				{
					String newPin = input.getText().toString();
					// The chat opens only on an exact 4-digit match; otherwise a retry toast is
					// shown. The dialog is dismissed in both cases.
					if (newPin.length() == 4 && newPin.equals(correctPIN))
					{
	            		prefs.edit().putString("currentChatWith", userid).apply();
	                	MessSettingsActivity.this.finish();
	            		startActivity(intent);
					}
					else
					{
						XMPPAlertActivity.ShowToast(MessSettingsActivity.this.getString(R.string.wrongPINRetry));
					}
					
					try
					{
						dialog.dismiss();
					}
					catch(Exception e)
					{
						
					}
				}
			});
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			
			coolDlg.setView(layout);
			
			AlertDialog alert = coolDlg.create();
			
			final AlertDialog theAlert = alert;
            
            input.addTextChangedListener(new TextWatcher() { 

                @Override
                public void afterTextChanged(Editable s) {
                	String newPin = input.getText().toString(); 
            		// The OK button is enabled only while the typed text equals the stored PIN; it
            		// is not updated until the first edit.
            		theAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(newPin.equals(correctPIN) && (newPin.length() == 4 || newPin.length() == 0));
                } 

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
                } 

                @Override
                public void onTextChanged(CharSequence s, int start, int before,int count) { 
                } 
            });
			
			alert.show();
			App.fixDlgStyle(alert);
		}
	}
	
	/**
	 * Dispatches the results of the camera (1905), the gallery (1901) and the contact picker
	 * (1904); any other code goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1905)
		{
			if (resultCode != RESULT_OK)
			{
				return;
			}
			if (App.mCameraTempUri != null) 
			{
				// The camera wrote the image to the file behind App.mCameraTempUri, so the intent
				// data is not used here.
				Bitmap bitmap = App.decodeFile(App.mCameraTempUri, 720);
				if (bitmap != null)
				{
					try
					{
					 	// The EXIF stream is closed in finally even if parsing fails; any failure
					 	// leaves the bitmap unrotated.
					 	InputStream exifStream = getContentResolver().openInputStream(App.mCameraTempUri);
					 	ExifInterface ei;
					 	try
					 	{
					 		ei = new ExifInterface(exifStream);
					 	}
					 	finally
					 	{
					 		exifStream.close();
					 	}
						
		                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
						// EXIF codes 6, 3 and 8 rotate by 90, 180 and 270 degrees; other values
						// above 1 give an identity matrix, so the image is copied without
						// rotation.
						if (orientation > 1)
						{
		                	Matrix matrix = new Matrix();
		                	if (orientation == 6) 
		                	{
		                    	matrix.postRotate(90);
		                    } 
		                	else if (orientation == 3) 
		                	{
		                    	matrix.postRotate(180);
		                    } 
		                	else if (orientation == 8) 
		                	{
		                    	matrix.postRotate(270);
		                    }
		                    // rotating bitmap
		                	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						}
					}
					catch (Exception e)
					{
					}
					// Reached only with a decoded bitmap; rotation errors do not stop the save.
					handleNewProfileImage(bitmap);
				}
			}
		}
		else if (requestCode == 1901)
		{
			if (resultCode == RESULT_OK && data != null && data.getData() != null) 
	        {
				final Uri selectedImage = data.getData();

				Bitmap bitmap = App.decodeFile(selectedImage, 720);
				if (bitmap != null)
				{
					int orientation = 0;
					
			        // Gallery images carry their rotation in degrees in the media store
			        // ORIENTATION column; a missing row or column leaves it at 0, meaning no
			        // rotation.
			        Cursor cursor = getContentResolver().query(selectedImage, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null , null, null);
	
			        if (cursor != null)
			        {
	    				if (cursor.moveToFirst())
	    				{
	    					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
	    					if (index >= 0)
	    					{
	    						orientation = cursor.getInt(index);
	    					}
						}
	    				cursor.close();
					}

					if (orientation != 0)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						
						Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0 , 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						bitmap = rotatedBitmap;
					}
					
				}
				// Called even when decoding failed; handleNewProfileImage does nothing for a null
				// bitmap.
				handleNewProfileImage(bitmap);
	        }
		}
		else if (requestCode == 1904)
		{
			if (resultCode == RESULT_OK)
			{ 			
				// A first entry of exactly 32 characters is taken as a user ID; otherwise, with
				// more than two entries, entries 1 and 2 are passed on as the name and number to
				// invite.
				String[] contact_data = data.getStringArrayExtra("contact_data");
				if (contact_data.length > 0	&& contact_data[0].length() == 32)
				{
					// it's an userid
					startChatWith(contact_data[0]);
					return;
				}
				else if (contact_data.length > 2)
				{	// pre-selected contact
					ContactPickerActivity.InviteContact(this, contact_data[1], contact_data[2]);
					return;
				}
				
              	// Otherwise the picker returned a phone contact URI, which is queried for number,
              	// display name and raw contact ID.
              	Uri contactUri = data.getData();
				
				String[] projection = {
		                ContactsContract.CommonDataKinds.Phone.NUMBER,
		                ContactsContract.Contacts.DISPLAY_NAME,
		                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
		        	};
				
				// Get data on the selected contact
				Cursor cursor;
				
				cursor =  getContentResolver().query(contactUri, projection,
						null, null, null);					

            	String contact = "";
				if (cursor != null)
				{
					if (cursor.getCount() == 0)
					{
						XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
					}
					else 
					{
						cursor.moveToFirst();
						// The number is normalized before the database lookup; a 32-character user
						// ID found for it opens the chat, otherwise the contact is invited using
						// its display name and normalized number.
						contact = XMPPTransfer.NormalizePhonenumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    	
						if (contact.equals("") == false)
						{
							String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(contact, 1);
							if (userid.length() == 32)
							{
								cursor.close();
			            		startChatWith(userid);
								return;
							}
						}

			            String a = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			            String b = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
			            int phoneNumberId = Integer.parseInt(b);
						
			            ContactPickerActivity.InviteContact(this, a, contact);
					}
					// The cursor is closed here unless the chat branch already closed it.
					if (cursor.isClosed() == false)
					{
						cursor.close();
					}
				}
			}
			// Any picker outcome except the chat and preselected cases, which return earlier,
			// closes the screen, since it was opened only to start a new chat.
			this.finish();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Crops the image to a centered square, saves it as JPEG under a fresh name, records the name
	 * for the current profile and uploads the bytes on a background thread.
	 */
	public void handleNewProfileImage(Bitmap bitmap)
	{
		// crop to a centered square
		if (bitmap != null)
		{
			// Landscape 1280x720 is cut to 720x720 starting at x = 640 - 360 = 280; portrait
			// 720x1280 is cut the same way with y = 280; square images pass through unchanged.
			if (bitmap.getWidth() > bitmap.getHeight())
			{
				bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight()); 
			}
			else if (bitmap.getWidth() < bitmap.getHeight())
			{
				bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth()); 
			}
		}
		
		if (bitmap != null)
		{
			File file = null;
			File myNewFile2 = null;
			final String path = App.getContext().getFilesDir().getPath();
			String oldfile = "";
			if (mIsSecondaryProfile == true)
			{
				oldfile = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
			}
			else
			{
				oldfile = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
			}
			// The previous image file of this profile is deleted before the new one is written.
			if (oldfile.length() > 0)
			{
				myNewFile2 = new File(path + File.separator + oldfile);
				if (myNewFile2.exists()) 
				{
					myNewFile2.delete();
				}
			}
			
			// The name uses the current time in seconds shifted by the stored server-versus-local
			// offset, giving e.g. me_<seconds>.jpg.
			long time = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
			String newfile = "me_" + time + ".jpg";
			myNewFile2 = new File(path + File.separator + newfile);
			try (FileOutputStream out = new FileOutputStream(myNewFile2))
			{
			    // Density 240 is set on the bitmap before it is written as JPEG at quality 90.
			    bitmap.setDensity(240);
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			    out.flush();
			    out.close();
			    if (mIsSecondaryProfile == true)
			    {
			    	XMPPTransfer.putSharedPreferencesString_Cached("ProfileImageAdd", newfile);
			    }
			    else
			    {
			    	XMPPTransfer.putSharedPreferencesString_Cached("ProfileImage", newfile);
			    }
				// Any leftover me_temp.jpg in the files directory is removed after the new image
				// is recorded.
				file = new File(path + File.separator + "me_temp.jpg");
			    if (file != null && file.exists()) 
			    {
			    	file.delete();
			    }
			} 
			catch (Exception e) 
			{
			    e.printStackTrace();
			}
			// If writing failed the file is missing, its length is 0, and nothing is uploaded; the
			// icon refresh below still runs.
			int size = (int) myNewFile2.length();
			if (size > 0)
			{
				// The whole file is read into memory so the upload thread gets the exact bytes
				// written.
				final byte[] bytes = new byte[size];
				try {
				    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(myNewFile2));
				    buf.read(bytes, 0, bytes.length);
				    buf.close();
				} 
				catch (IOException e) 
				{
				    e.printStackTrace();
				}
    			final ByteBuffer buf = ByteBuffer.wrap(bytes);
    			
    			if (buf.capacity() > 0)
    			{
	    			// The upload runs off the UI thread; it reads the profile flag when it runs.
	    			new Thread( new Runnable() { public void run() 
	    			{
	    				XMPPTransfer.sendMyProfileImageToNOS(buf, mIsSecondaryProfile);
	    			}}).start();
    			}
			}
			updateIcons();
		}
	}

	/**
	 * Routes permission results for the phone number preference (4879156) and the camera request
	 * (78946123).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) 
	{
		// An empty result array, as with a cancelled request, is ignored.
		if (grantResults.length == 0)
		{
			return;
		}
		
          for (int ctr = 0; ctr < grantResults.length; ctr++) 
          {
              if (grantResults[ctr] != PackageManager.PERMISSION_GRANTED) 
              { 
            	  // On any denial the phone number preference is told false; a camera denial
            	  // without rationale, typically a permanent one, offers the system settings
            	  // instead.
            	  if (requestCode == 4879156)
            	  {
                      mPhonenumberPref.onRequestPermissionsResult(requestCode, false);
            	  }
            	  else if (requestCode == 78946123 && !shouldShowRequestPermissionRationale(permissions[ctr]))
            		  openSystemSettings(78946123);
            	  // The first denied permission ends handling, so the granted branch below runs
            	  // only when every permission was granted.
            	  return;
              }
          }

          switch (requestCode) 
          {
              case 4879156:
            	  mPhonenumberPref.onRequestPermissionsResult(requestCode, true);
            	  break;
              // With the camera permission granted the capture continues directly, without a new
              // click.
              case 78946123:
            	  actuallyShootPicture();
            	  break;
          }
	}
}
