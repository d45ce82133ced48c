/*
 * Lets the user manage the cloud profiles kept in shared preferences and assign them to three list
 * slots: file transfer, private cloud and corporate cloud. While either cloud is unset, the list
 * also has a section for adding a new provider. Each profile lives under index-suffixed preference
 * keys (such as "profilename"+i) numbered 0 to cloudCount-1. The keys cloudProfile,
 * privateProfile, corporateProfile and sharedProfile hold indexes into them, with -1 meaning none.
 * CloudsAdapter derives the row layout from those indexes and records header positions in the
 * activity's fields, which the click and long-click handlers read to map a row back to a profile.
 * Creating, deleting or reassigning a profile writes the preferences first and then refreshes the
 * adapter; create and edit also open CloudSettingsActivity with request code 1903.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

public class CloudPickerActivity extends AppCompatActivity {

	/**
	 * Folder names used under "public" in the app's files directory; onNew picks PRIVATE_FOLDER or
	 * CORPORATE_FOLDER for a new profile's local folder.
	 */
	public static String PRIVATE_FOLDER = "PrivateCloud";
	public static String CORPORATE_FOLDER = "CorporateCloud";
	public static String SHARED_FOLDER = "SharedCloud";
	
	/**
	 * The header row indexes (mTransHeadIndex, mPrivHeadIndex, mCorpHeadIndex, mAddHeadIndex) are
	 * rewritten by CloudsAdapter each time it types or binds a row, so the long-click handler
	 * reads the values from the latest layout pass. The profile fields cache the preference slots
	 * cloudProfile, privateProfile, corporateProfile and sharedProfile, with -1 for no profile,
	 * and mCloudCount mirrors cloudCount.
	 */
	public int mAddHeadIndex, mCloudCount = 0, mTransferProfile, mPrivateProfile, mCorporateProfile, mSharedProfile, mCorpHeadIndex, mPrivHeadIndex, mTransHeadIndex;
	/**
	 * Chosen in onCreate from the launching Uri's path; onNew uses it to decide whether a new
	 * profile becomes the corporate one.
	 */
	public CloudSettingsActivity.Purpose mPurpose;

	@Override
	public void onResume() {
		super.onResume();
		// Closes the auth server socket only while it is still open and bound. The flag is set
		// before close(), so even a close that throws is not attempted again on the next resume.
		if(!auth.mServerClosed && auth.mServer != null && !auth.mServer.isClosed() && auth.mServer.isBound()) {
			try {
				auth.mServerClosed = true;
				auth.mServer.close();
			} catch (IOException e) {
				e.toString();
			}
		}
	}

	
	@Override
	public void onStart(){
		super.onStart();
		// Registers this activity with App and installs the inset listener each time the activity
		// becomes visible.
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}
	
	public void fixEdge2Edge()
	{
		// WindowInsets.Type and getInsets(int) exist only from API 30, so older devices keep the
		// layout's own padding.
		if(Build.VERSION.SDK_INT>=30) {
			final LinearLayout top = (LinearLayout)(findViewById(R.id.top));
			if (top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						final Insets niceInsets = insets.getInsets(WindowInsets.Type.systemBars());
						// Pads the top layout by the system bar insets so content is not drawn
						// under the status and navigation bars. Returning the insets unchanged
						// leaves them available to child views as well.
						top.setPadding(niceInsets.left, niceInsets.top, niceInsets.right, niceInsets.bottom);
						return insets;
					}
				});
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_picker);
		// Defaults to empty so a launch without a data Uri falls through to the Transfer purpose.
		String intentData = "";
		if(getIntent() != null) {
			Uri iData = getIntent().getData();
			if(iData != null) {
				intentData = iData.getPath();
			}
		}
		// Only the paths "priv" and "corp" select Private or Corporate; any other path, including
		// the empty default, means Transfer.
		mPurpose = intentData.equals("priv") ? CloudSettingsActivity.Purpose.Private : intentData.equals("corp") ? CloudSettingsActivity.Purpose.Corporate : CloudSettingsActivity.Purpose.Transfer;
		mCloudCount = FileTransferActivity.getSharedPreferencesInt("cloudCount");
		// A negative stored count is reset to 0 and written back, so slot loops and the new index
		// used by onNew start from a valid value.
		if (mCloudCount < 0) {
			mCloudCount = 0;
			FileTransferActivity.putSharedPreferencesInt("cloudCount", 0);
		}
		mTransferProfile  = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
		mPrivateProfile   = FileTransferActivity.getSharedPreferencesInt("privateProfile");
		mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
		mSharedProfile    = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
		String xj = App.XMPPGlobals.getMyXmppJid(); String xp = App.XMPPGlobals.getMyXmppPW();
		// mOfferShareCloud becomes true only when both the XMPP JID and the password are non-null
		// and non-empty.
		if(xj != null && !xj.equals("") && xp != null && !xp.equals("")) mOfferShareCloud = true;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// The adapter holds no items of its own; its overridden getCount and getView build every
		// row from the profile fields.
		final CloudsAdapter adapter = new CloudsAdapter(this, R.layout.cloud_picker);
		final ListView clist = findViewById(R.id.list);
		clist.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { onListItemClick((ListView)parent, view, position, id); }
        });
		clist.setAdapter(adapter);
		clist.setLongClickable(true);
		clist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
           public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
               IconContextMenu cmenu = null;
               // Header rows have no long-click action, but returning true still consumes the
               // event.
               if (position == mTransHeadIndex || position == mPrivHeadIndex || position == mCorpHeadIndex) return true;
	
                final int selectedProfile;
                // Rows from the add header onward are provider choices, not profiles, so they get
                // no menu.
                if (position >= mAddHeadIndex) return true;
                // Row 1 is the transfer entry, and the private and corporate entries sit one row
                // below their headers; any other row maps to -1.
                if (position == 1) {
                    selectedProfile = mTransferProfile;
                } else {
                    if (position == mPrivHeadIndex+1) {
                        selectedProfile = mPrivateProfile;
                    } else {
                        if (position == mCorpHeadIndex+1) {
                            selectedProfile = mCorporateProfile;
                        } else {
                            selectedProfile = -1;
                        }
                    }
                }
                // A stored profile (index 0 to mCloudCount-1) gets delete and edit. It also gets
                // clear when it is not on the transfer row and authDataOK<index> is 1.
                if (selectedProfile >= 0 && selectedProfile < mCloudCount) {
                    cmenu = new IconContextMenu(CloudPickerActivity.this);
                    cmenu.addItem(R.string.delete, R.drawable.delete, 637901, false);
                    cmenu.addItem(R.string.editContact, R.drawable.cloud_config_top, 647902, false);
                    int authOK  = FileTransferActivity.getSharedPreferencesInt("authDataOK"+selectedProfile);
                    if (position != mTransHeadIndex+1 && authOK == 1) cmenu.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                    cmenu.setOnClickListener (new IconContextMenu.IconContextMenuOnClickListener() {
                        @Override
                        public void onClick(int menuId) {
                            // Each id matches one item added above: delete removes the slot, edit
                            // opens CloudSettingsActivity on it, and clear asks before wiping the
                            // cloud.
                            if (menuId == 637901) {
                                onDelete(selectedProfile);
                            } else {
                                if (menuId == 647902) {
                                    Intent i = new Intent(CloudPickerActivity.this, CloudSettingsActivity.class);
                                    i.putExtra("selectedProfile", selectedProfile);
                                    startActivityForResult(i, 1903);
                                } else {
                                    if (menuId == 657904) {
                                        // Row 3 is the private entry, so it clears with purpose
                                        // "priv"; the other profile row reaching here is the
                                        // corporate entry.
                                        onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                                    }
                                }
                            }
                        }
                    });
                    // The menu dialog is titled with the profile's stored name.
                    Dialog d = cmenu.createMenu(FileTransferActivity.getSharedPreferencesString("profilename"+selectedProfile),0);
                    d.show();
                    App.fixDlgStyle(d);
                } else {
                    // With no profile on the row, for example the transfer row set to storage
                    // (-1), only the clear item can be added, and only for non-transfer rows. A
                    // long click on row 1 in that state therefore adds nothing and shows no
                    // dialog.
                    if (selectedProfile < 0) {
                    	cmenu = new IconContextMenu(CloudPickerActivity.this);
                        if (position != mTransHeadIndex+1) cmenu.addItem(R.string.clearCloud, R.drawable.icon_clear_cloud, 657904, false);
                        cmenu.setOnClickListener (new IconContextMenu.IconContextMenuOnClickListener() {
                            @Override
                            public void onClick(int menuId) {
                                if (menuId == 647902) {
                                    Intent i = new Intent(CloudPickerActivity.this, EncPWActivity.class);
                                    i.putExtra("selectedProfile", selectedProfile);
                                    i.putExtra("syncPurpose", (position == 3 ? "priv" : "corp"));
                                    startActivityForResult(i, 1903);
                                } else {
                                    if (menuId == 657903) {
                                        Intent i = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        i.putExtra("allow_groups", false);
                                        purposeToShare = position == 3 ? "priv" : "corp";
                                        startActivityForResult(i, 1910);
                                    } else {
                                        if (menuId == 657904) {
                                            onClearCloud(selectedProfile, position == 3 ? "priv" : "corp");
                                        } else {
                                            if (menuId == 657905) {
                                                Intent i = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                i.putExtra("allow_groups", false);
                                                i.putExtra("shared_cloud", true);
                                                startActivityForResult(i, 1911);
                                            }
                                            else {
                                                if (menuId == 657906) {
                                                    Intent i = new Intent(CloudPickerActivity.this, ContactPickerActivity.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    i.putExtra("allow_groups", false);
                                                    i.putExtra("shared_cloud_accepted", true);
                                                    startActivityForResult(i, 1912);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // The dialog is shown only when the menu got items; cmenu stays null when
                    // selectedProfile is mCloudCount or above.
                    if (cmenu != null && cmenu.size() > 0) {
                        Dialog d = cmenu.createMenu(FileTransferActivity.getSharedPreferencesString("profilename"+selectedProfile),0);
                        d.show();
                        App.fixDlgStyle(d);
                	}
                }
                // Every long click is reported as handled, so no regular click follows it.
                return true;
			}
		});
	}
	
	/**
	 * Asks for confirmation, then clears the profile's cloud under the given purpose; Cancel does
	 * nothing.
	 */
	public void onClearCloud(final int selectedProfile, final String selectedPurpose) {
		AlertDialog a =  new AlertDialog.Builder(this)
		.setMessage(getString(R.string.wantToDeleteAll) )
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				FileTransfer ft = new FileTransfer(selectedProfile);
				// clear with the requested purpose, then restore the stored one
				String rpmt = FileTransferActivity.getSharedPreferencesString("syncPurpose"+selectedProfile);
				// ClearCloud(false) runs while syncPurpose<index> holds selectedPurpose. rpmt,
				// read just before the overwrite, is written back afterwards so the stored purpose
				// is unchanged.
				FileTransferActivity.putSharedPreferencesString("syncPurpose"+selectedProfile, selectedPurpose);
				ft.ClearCloud(false);
				FileTransferActivity.putSharedPreferencesString("syncPurpose"+selectedProfile, rpmt);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		a.show();
		App.fixDlgStyle(a);
	}

	/**
	 * Removes slot profileToDelete from the index-suffixed preference keys. maxCloudCount is the
	 * count after the deletion, which is the index of the old last slot. Each later slot is copied
	 * down one, the old last slot's keys are removed, and the role indexes are adjusted. Example
	 * with profiles 0, 1, 2 and profileToDelete 1: onDelete passes 2, the loop copies slot 2 into
	 * slot 1, and slot 2's keys are removed.
	 */
	public static void deleteCloudProfile(int maxCloudCount, int profileToDelete) {
		// shift all following profiles down by one slot
		for(int i=profileToDelete; i<maxCloudCount; i++) {
			FileTransferActivity.putSharedPreferencesString("profilename"+i,	FileTransferActivity.getSharedPreferencesString("profilename"+(i+1)));
			FileTransferActivity.putSharedPreferencesInt("cloudProvider"+i,		FileTransferActivity.getSharedPreferencesInt("cloudProvider"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("username"+i,		FileTransferActivity.getSharedPreferencesString("username"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("password"+i,		FileTransferActivity.getSharedPreferencesString("password"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("username_v"+i,		FileTransferActivity.getSharedPreferencesString("username_v"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("password_v"+i,		FileTransferActivity.getSharedPreferencesString("password_v"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("sftphost"+i,		FileTransferActivity.getSharedPreferencesString("sftphost"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("sftppath"+i,		FileTransferActivity.getSharedPreferencesString("sftppath"+(i+1)));
			FileTransferActivity.putSharedPreferencesInt("sftpport"+i,			FileTransferActivity.getSharedPreferencesInt("sftpport"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("accessToken"+i,	FileTransferActivity.getSharedPreferencesString("accessToken"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("refreshToken"+i,	FileTransferActivity.getSharedPreferencesString("refreshToken"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("userID"+i,			FileTransferActivity.getSharedPreferencesString("userID"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("encpw"+i,			FileTransferActivity.getSharedPreferencesString("encpw"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("folder"+i,			FileTransferActivity.getSharedPreferencesString("folder"+(i+1)));
			FileTransferActivity.putSharedPreferencesInt("authDataOK"+i,		FileTransferActivity.getSharedPreferencesInt("authDataOK"+(i+1)));
			FileTransferActivity.putSharedPreferencesLong("quota"+i,			FileTransferActivity.getSharedPreferencesLong("quota"+(i+1)));
			FileTransferActivity.putSharedPreferencesLong("avail"+i,			FileTransferActivity.getSharedPreferencesLong("avail"+(i+1)));
			FileTransferActivity.putSharedPreferencesLong("q_now"+i,			FileTransferActivity.getSharedPreferencesLong("q_now"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("syncPurpose"+i,    FileTransferActivity.getSharedPreferencesString("syncPurpose"+(i+1)));
			FileTransferActivity.putSharedPreferencesString("sharePurpose"+i,   FileTransferActivity.getSharedPreferencesString("sharePurpose"+(i+1)));
			FileTransferActivity.putSharedPreferences("cdent"+i,          		FileTransferActivity.getSharedPreferences("cdent"+(i+1)));
			FileTransferActivity.putSharedPreferences("bucketID"+i,             FileTransferActivity.getSharedPreferences("bucketID"+(i+1)));
			FileTransferActivity.putSharedPreferencesLong("appExpirationDate"+i,FileTransferActivity.getSharedPreferencesLong("appExpirationDate"+(i+1)));
		}
		int transferProfile = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
		int privateProfile = FileTransferActivity.getSharedPreferencesInt("privateProfile");
		int corporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
		int sharedProfile = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
		// A transfer profile that was the last slot moves to the previous index, so deleting the
		// only profile (0 with maxCloudCount 0) turns it into -1, which the list shows as storage.
		// If it was any other slot it keeps its index, which now holds the profile copied down
		// from the next slot.
		if (profileToDelete == transferProfile && profileToDelete == maxCloudCount) {
			transferProfile = transferProfile - 1;
			FileTransferActivity.putSharedPreferencesInt("cloudProfile", transferProfile);
		}
		// Private, corporate and shared roles pointing at the deleted slot are cleared to -1 and
		// are not reassigned.
		if (profileToDelete==privateProfile) {
			privateProfile = -1;
			FileTransferActivity.putSharedPreferencesInt("privateProfile", -1);
		}
		if (profileToDelete==corporateProfile) {
			corporateProfile = -1;
			FileTransferActivity.putSharedPreferencesInt("corporateProfile", -1);
		}
		if (profileToDelete==sharedProfile) {
			sharedProfile = -1;
			FileTransferActivity.putSharedPreferencesInt("sharedProfile", -1);
		}
		// Indexes above the deleted slot drop by one to follow the copy-down. A role that is -1 is
		// never above it, and a transfer index lowered earlier is compared using its new value.
		if (transferProfile > profileToDelete) {
			transferProfile = transferProfile - 1;
			FileTransferActivity.putSharedPreferencesInt("cloudProfile", transferProfile);
		}
		if (privateProfile > profileToDelete) {
			privateProfile = privateProfile - 1;
			FileTransferActivity.putSharedPreferencesInt("privateProfile", privateProfile);
		}
		if (corporateProfile > profileToDelete) {
			corporateProfile = corporateProfile - 1;
			FileTransferActivity.putSharedPreferencesInt("corporateProfile", corporateProfile);
		}
		if (sharedProfile > profileToDelete) {
			sharedProfile = sharedProfile - 1;
			FileTransferActivity.putSharedPreferencesInt("sharedProfile", sharedProfile);
		}
		// The old last slot now duplicates slot maxCloudCount-1, so its keys are removed.
		FileTransferActivity.removeSharedPreferences("profilename"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("cloudProvider"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("username"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("password"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("username_v"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("password_v"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("sftphost"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("sftpport"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("sftppath"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("accessToken"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("refreshToken"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("userID"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("encpw"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("folder"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("authDataOK"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("quota"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("avail"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("q_now"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("syncPurpose"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("sharePurpose"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("cdent"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("bucketID"+maxCloudCount);
		FileTransferActivity.removeSharedPreferences("appExpirationDate"+maxCloudCount);
		// Cached quota figures that belong to the deleted slot are reset in FileTransfer's static
		// fields.
		if (FileTransfer.mQuotaProfile == profileToDelete) {
			FileTransfer.mQuotaReceived = false; FileTransfer.mQuota = 0.0; FileTransfer.mAvailable = 0.0;
		}
	}   
	
	/**
	 * The count is decremented and saved before deleteCloudProfile, which expects the new count.
	 * The role fields are then reread because the deletion may have shifted or cleared them.
	 */
	public void onDelete(int sceDeleted) {
		mCloudCount--;
		FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);
		deleteCloudProfile(mCloudCount, sceDeleted);
		mTransferProfile  = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
		mPrivateProfile   = FileTransferActivity.getSharedPreferencesInt("privateProfile");
		mCorporateProfile = FileTransferActivity.getSharedPreferencesInt("corporateProfile");
		mSharedProfile    = FileTransferActivity.getSharedPreferencesInt("sharedProfile");
		ListView clist = findViewById(R.id.list);
        ((CloudsAdapter)clist.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Appends a profile at index mCloudCount for provider CloudTypeChoices[cidx] and gives it a
	 * role. It becomes corporate when a private profile already exists, or when the activity was
	 * opened for Corporate with no corporate profile yet; otherwise it becomes private. Its local
	 * folder is created under the app's files directory, its keys are written, the count is
	 * raised, and CloudSettingsActivity opens to finish setup.
	 */
	public void onNew(int cidx) {
		String name, extraPath, syncpurpose;
		int profile = mCloudCount;
		if (mPrivateProfile >= 0 || (mPurpose == CloudSettingsActivity.Purpose.Corporate && mCorporateProfile < 0)) {
			extraPath = "public" + File.separator + CORPORATE_FOLDER;
			mCorporateProfile = mCloudCount;
			FileTransferActivity.putSharedPreferencesInt("corporateProfile", profile);
			name = getString(R.string.corporateCloud);
			syncpurpose = "corp";
		} else {
			extraPath = "public" + File.separator + PRIVATE_FOLDER;
			mPrivateProfile = mCloudCount;
			FileTransferActivity.putSharedPreferencesInt("privateProfile", profile);
			name = getString(R.string.privateCloud);
			syncpurpose = "priv";
		}
        // The new profile also becomes the transfer profile when none is set, unless its provider
        // type is 4; the transfer menu excludes type 4 the same way.
        if (mTransferProfile < 0 && FileTransferActivity.CloudTypeChoices[cidx] != 4) {
            mTransferProfile = mCloudCount;
         	FileTransferActivity.putSharedPreferencesInt("cloudProfile", profile);
        }
        String dir = App.getContext().getFilesDir().getPath() + File.separator + extraPath;
        File pdir = new File(dir);
        pdir.mkdir();
		FileTransferActivity.putSharedPreferencesString("profilename"+profile, name);
		FileTransferActivity.putSharedPreferencesInt("cloudProvider"+profile, FileTransferActivity.CloudTypeChoices[cidx] );
		FileTransferActivity.putSharedPreferencesString("syncPurpose"+profile, syncpurpose);
		FileTransferActivity.putSharedPreferencesString("folder"+profile, dir);
		// authDataOK starts at 0, so the long-click clear item stays hidden until
		// authDataOK<index> becomes 1.
		FileTransferActivity.putSharedPreferencesInt("authDataOK"+profile, 0);
		// The count is raised only after all keys are written, so profile, the old count, names
		// the new slot.
		mCloudCount++;
		FileTransferActivity.putSharedPreferencesInt("cloudCount", mCloudCount);
		ListView clist = findViewById(R.id.list);
        ((CloudsAdapter)clist.getAdapter()).notifyDataSetChanged();
        Intent i = new Intent(this, CloudSettingsActivity.class);
        i.putExtra("selectedProfile", profile);
        startActivityForResult(i, 1903);
	}

	/**
	 * Handles a tap by row: row 1 opens the transfer menu, the private and corporate entry rows
	 * open their settings, and provider rows create a profile.
	 */
	public void onListItemClick(ListView clist, View view, int position, long id) {
		// crem and orem are the number of rows taken by the private and corporate sections: 2 with
		// a profile (header plus entry), 1 with the header only.
		int crem = mPrivateProfile >= 0 ? 2 : 1;
		int orem = mCorporateProfile >= 0 ? 2 : 1;
        IconContextMenu cmenu;

        // row positions of the private / corporate cloud entries and of the first "add cloud" entry
        int privHeaderPos  = (mPrivateProfile < 0) ? -1 : 3;
        int corpHeaderPos  = (mCorporateProfile < 0) ? -1 : 3+crem;
        // Example: with both clouds unset this gives 3+1+1 = 5, the row after the add header at 4.
        // So position - newBtnStartPos indexes CloudTypeChoices, matching bindView's position -
        // mAddHeadIndex - 1.
        int newBtnStartPos = 3+crem+orem;

        if(position==1) {
			cmenu = new IconContextMenu(this);
			cmenu.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
			// With neither cloud set, the menu offers storage plus new providers (ids 647906 +
			// index, skipping type 4). Otherwise it offers storage plus the existing private and
			// corporate profiles whose provider is not type 4.
			if (mPrivateProfile < 0 && mCorporateProfile < 0) {
				for (int i = 0; i < FileTransferActivity.CloudTypeChoices.length; i++) {
					if (FileTransferActivity.CloudTypeChoices[i] != 4) {
						cmenu.addItem(FileTransferActivity.getCloudProviderName(this, FileTransferActivity.CloudTypeChoices[i]),
								FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[i]),
								647906 + i);
					}
				}
			} else {
				if (mPrivateProfile >= 0) {
					int cp = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mPrivateProfile);
					if (cp != 4) {
						cmenu.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mPrivateProfile),
								FileTransferActivity.getCloudProviderImage(cp),
								647904);
					}
				}
				if (mCorporateProfile >= 0) {
					int cp = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mCorporateProfile);
					if (cp != 4) {
						cmenu.addItem(FileTransferActivity.getSharedPreferencesString("profilename" + mCorporateProfile),
								FileTransferActivity.getCloudProviderImage(cp),
								647905);
					}
				}
			}
			cmenu.setOnClickListener (new IconContextMenu.IconContextMenuOnClickListener() {
                @Override
                public void onClick(int menuId) {
                    // Ids below 647906 reassign the transfer slot: storage sets -1, and the others
                    // copy the private or corporate index. Higher ids create a profile through
                    // onNew with the CloudTypeChoices index.
                    if (menuId < 647906) {
                        if (menuId == 647903) {
                       		mTransferProfile = -1;
                        } else {
                            if (menuId == 647904) {
                            	mTransferProfile = mPrivateProfile;
                            } else {
                                if (menuId == 647905) {
                                	mTransferProfile = mCorporateProfile;
                                }
                            }
                        }
                      	FileTransferActivity.putSharedPreferencesInt("cloudProfile", mTransferProfile);
                        ListView clist = findViewById(R.id.list);
                        ((CloudsAdapter)clist.getAdapter()).notifyDataSetChanged();
                    } else {
                        onNew(menuId-647906);
                    }
                }
            });
	        Dialog d = cmenu.createMenu("",0);
	        d.show();
	        App.fixDlgStyle(d);
		} else {
			if (position == privHeaderPos || position == corpHeaderPos) {
				int p;
				if (position == privHeaderPos) {
					p = mPrivateProfile;
				} else {
					p = mCorporateProfile;
				}
				if (p >= 0) {
					Intent i = new Intent(this, CloudSettingsActivity.class);
					i.putExtra("selectedProfile", p);
					startActivityForResult(i, 1903);
				} else {
					// Lists storage and every provider choice; only a provider pick (id 647906 or
					// above) acts, by creating a profile with onNew.
					cmenu = new IconContextMenu(this);
					cmenu.addItem(R.string.g2cStorage, R.drawable.cloud_g2c, 647903, false);
					for(int i=0; i<FileTransferActivity.CloudTypeChoices.length; i++) {
						cmenu.addItem(FileTransferActivity.getCloudProviderName(this, FileTransferActivity.CloudTypeChoices[i]),
								       FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[i]), 647906+i);
					}
			        cmenu.setOnClickListener (new IconContextMenu.IconContextMenuOnClickListener() {
		                @Override
		                public void onClick(int menuId) {
	                        if (menuId >= 647906) onNew(menuId-647906);
                        }
			        });
			        Dialog d = cmenu.createMenu("",0);
			        d.show();
			        App.fixDlgStyle(d);
				}
			} else {
				if (position >= newBtnStartPos) {
					onNew(position - newBtnStartPos);
				}
			}
	     }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1903 returns from CloudSettingsActivity. Whatever the result code, the transfer
        // index is reread and the list redrawn.
        if(requestCode == 1903) {
        	mTransferProfile  = FileTransferActivity.getSharedPreferencesInt("cloudProfile");
     		ListView clist = findViewById(R.id.list);
            ((CloudsAdapter)clist.getAdapter()).notifyDataSetChanged();
        	return;
        }
        // All other requests ignore a cancelled result.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if( requestCode == 1911) {
            if (resultCode == Activity.RESULT_OK) {
                String[] contact_data = data.getStringArrayExtra("contact_data");
                // Only a first contact entry of exactly 32 characters is accepted as a user id.
                String userid = contact_data.length> 0 ? contact_data[0] : null;
                if( userid != null && userid.length() == 32) {
                    XMPPTransfer.getXMPPContactFromDB(userid, 1);
                }
            }
            return;
        }
        if( requestCode == 1912) {
            if (resultCode == Activity.RESULT_OK) {
                String[] contact_data = data.getStringArrayExtra("contact_data");
                String userid = contact_data.length> 0 ? contact_data[0] : null;
                if( userid != null && userid.length() == 32) {
                    // For 1912 the share message is sent to the looked-up contact, and its
                    // shared-cloud state is updated to 4 only if sending succeeded.
                    XMPPTransfer.XMPPContact xc = XMPPTransfer.getXMPPContactFromDB(userid, 1);
                	boolean sharedOk = XMPPTransfer.sendShareCloudMsgToContact(xc, -1, "", 3, null, null, 0L);
                	if(sharedOk) XMPPTransfer.updateSharedCloudContact(xc.userid, 4);
                }
            }
            return;
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes the picker; other items are left unhandled by
		// returning false.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	/**
	 * Set to "priv" or "corp" from the long-pressed row just before the contact picker is started
	 * with request 1910.
	 */
	public String purposeToShare;
	/**
	 * Set in onCreate when both an XMPP JID and a password are stored.
	 */
	public boolean mOfferShareCloud = false;

	/**
	 * Row order: 0 transfer header, 1 transfer entry, 2 private header, 3 private entry if one
	 * exists, then the corporate header and entry if one exists. While either cloud is unset, an
	 * add header follows with one row per CloudTypeChoices entry.
	 */
	public class CloudsAdapter extends ArrayAdapter<String> {
		public CloudsAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			int cnt = 0;
			// Example with n provider choices: both clouds unset gives 2+1+1+1+n = 5+n rows, and
			// private set only gives 2+2+1+1+n = 6+n.
			if(mPrivateProfile < 0 || mCorporateProfile < 0) {
				cnt = 2 + (mPrivateProfile < 0 ? 1 : 2) + (mCorporateProfile < 0 ? 1 : 2) + 1 + FileTransferActivity.CloudTypeChoices.length;
			} else {
				if(mPrivateProfile < 0 || mCorporateProfile < 0) {
					cnt = FileTransferActivity.CloudTypeChoices.length + 7;
				} else {
					// both clouds configured: no "add cloud" section
					cnt = 6;
				}
			}
			return cnt;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as given; because getItemViewType separates headers from
			// entry rows, a header layout is not handed back for a row.
			View row = convertView;
			if(row==null) {
				row = getLayoutInflater().inflate(getItemViewType(position) == 0 ? R.layout.dashboard_header : R.layout.clouds_row, parent, false);
			}
			bindView(position, row);
			return row;
		}

		/**
		 * Sets the text, image and indicators of one row; header rows get only their title.
		 */
		public final void bindView(int position, View row) {
			ImageView c_image = row.findViewById(R.id.image);
			TextView  c_name = row.findViewById(R.id.name);
			ImageView privIndicator = row.findViewById(R.id.privIndicator);
			ImageView corpIndicator = row.findViewById(R.id.corpIndicator);
			ImageView sharedIndicator = row.findViewById(R.id.transIndicator);

			// The header indexes are recomputed before each bind so they match the current role
			// fields. Example: private set and corporate unset gives corporate header 4 and add
			// header 5.
			mTransHeadIndex = 0;
			mPrivHeadIndex = 2;
			mCorpHeadIndex = 4;
			mAddHeadIndex = 6;
			mCorpHeadIndex = 2 + (mPrivateProfile >= 0 ? 2 : 1);
			mAddHeadIndex  = 2 + (mPrivateProfile >= 0 ? 2 : 1) + (mCorporateProfile >= 0 ? 2 : 1);
			if (position == mTransHeadIndex) {
				c_name.setText(getString(R.string.fileTransfer));
			} else {
				if (position == mPrivHeadIndex) {
					c_name.setText(getString(R.string.privateCloud));
				} else {
					if (position == mCorpHeadIndex) {
						c_name.setText(getString(R.string.corporateCloud));
					} else {
						if (position == mAddHeadIndex) {
							c_name.setText(getString(R.string.addCloud));
						} else {
							if (position > mAddHeadIndex) {
								c_name.setText(FileTransferActivity.getCloudProviderName(CloudPickerActivity.this, FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
								c_image.setImageResource(FileTransferActivity.getCloudProviderImage(FileTransferActivity.CloudTypeChoices[position - mAddHeadIndex - 1]));
								privIndicator.setVisibility(View.GONE);
								corpIndicator.setVisibility(View.GONE);
								sharedIndicator.setVisibility(View.GONE);
							} else {
						        // Entry rows: row 1 shows the transfer profile, row 3 the private
						        // one, and any other entry row the corporate one. An index of -1
						        // shows the storage name and the image for provider -1.
						        int p = mCorporateProfile;
						        if (position == 1) {
						            p = mTransferProfile;
                                } else {
						            if (position == 3) {
						                p = mPrivateProfile;
                                    }
                                }
								int cp = p < 0 ? -1 : FileTransferActivity.getSharedPreferencesInt("cloudProvider" + p);
								c_name.setText(p < 0 ? getString(R.string.g2cStorage) : FileTransferActivity.getSharedPreferencesString("profilename" + p));
								c_image.setImageResource(FileTransferActivity.getCloudProviderImage(cp));
								// The indicator with id transIndicator marks row 1, the private
								// indicator marks row 3, and the corporate indicator marks any
								// entry row beyond it.
								sharedIndicator.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
								privIndicator.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
								corpIndicator.setVisibility(position > 3 ? View.VISIBLE : View.GONE);
							}
						}
					}
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Also refreshes the header index fields that the long-click handler reads, using the
			// same formulas as bindView.
			mTransHeadIndex = 0;
			mPrivHeadIndex = 2;
			mCorpHeadIndex = 4;
			mAddHeadIndex = 6;
			mCorpHeadIndex = 2 + (mPrivateProfile >= 0 ? 2 : 1);
			mAddHeadIndex  = 2 + (mPrivateProfile >= 0 ? 2 : 1) + (mCorporateProfile >= 0 ? 2 : 1);
			if (position == mTransHeadIndex || position == mPrivHeadIndex || position == mCorpHeadIndex || position == mAddHeadIndex) return 0;
			if (position < mAddHeadIndex) return 1;
			return 2;
		}
	}
}
