/*
 * Lets the user edit a chat group's profile: its name, its picture, two send-option flag bits and
 * its member list, and leave the group. onCreate loads the name and a flags integer from the
 * contact database; each checkbox writes the flags back at once, while a changed name is saved
 * only when Back or the up arrow is pressed. The picture is chosen from the gallery or taken with
 * the camera, then passed through onActivityResult, straightened, cropped square in
 * handleNewProfileImage, saved as a JPEG, recorded in the database and uploaded on a background
 * thread. Camera permission results go through onRequestPermissionsResult, which retries the
 * capture on grant.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Changes group profile
 */
public class GroupPreferencesActivity extends AppCompatActivity {

	/**
	 * Set from the launching intent's "groupId" extra in onCreate and used as the database key and
	 * upload id by every other method.
	 */
	public String groupId;
	/**
	 * Bit 2 mirrors the hide-send-options checkbox and bit 4 the keep-private checkbox; the
	 * checkbox listeners and onKeyDown keep this copy current.
	 */
	public int groupFlags;
	
	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);

		// Runs after onCreate has set the content view, so the top layout can be found.
		fixEdge2Edge();
	}
	
	public void fixEdge2Edge() {
		// Only on API 30 and newer: the top layout is padded by the system bar insets plus 8
		// pixels, so content stays clear of the bars.
		if(Build.VERSION.SDK_INT >= 30) {
			final LinearLayout top = findViewById(R.id.top);
			if(top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						Insets is = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(is.left + 8, is.top + 8, is.right + 8, is.bottom + 8);
						return insets;
					}
				});
			}
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		// column 2: name, column 19: send flags
		String name = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
		groupFlags = (int) XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);

		// An empty or missing stored name falls back to the localized group label with "X"
		// appended.
		if (name == null || name.length()==0) {
			name = getString(R.string.livingGroup)+"X";
		}

		setContentView(R.layout.group_pref);

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		ImageView iv = findViewById(R.id.profilePicture);

		Uri u = XMPPTransfer.getContactImageURIbyUserid(groupId);
		
		// A stored image URI is shown if present; any error while loading it is ignored and leaves
		// the view as it is, while no URI shows the default group icon.
		if(u != null && !u.equals(Uri.EMPTY)) {
			try {
				iv.setImageURI(u);
			}
			catch (Throwable e) {
			}
		}
		else {
			iv.setImageResource(R.drawable.user_group);
		}

		iv.setClipToOutline(true);

		EditText editName = findViewById(R.id.groupName);
		editName.setMaxLines(1);

		editName.setText(name);

		CheckBox sendHideShow = findViewById(R.id.hideSendOptions);
		sendHideShow.setPadding(15,15,15,15);
		// The box is ticked when bit 2 is set; for flags 6 it is ticked.
		sendHideShow.setChecked(!((groupFlags & 2) == 0));
		sendHideShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Clears bit 2 and sets it again only if ticked, then stores the whole integer in
				// column 19; flags 6 unticked gives 6 & 0xFFFD = 4.
				groupFlags &= 0xFFFD;
				if(isChecked) {
					groupFlags |= 2;
				}
				XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
			}
		});

		CheckBox keepPrivate = findViewById(R.id.keepPrivate);
		keepPrivate.setPadding(15,15,15,15);
		// Same pattern for bit 4: for flags 6 the box is ticked, and unticking stores 6 & 0xFFFB =
		// 2.
		keepPrivate.setChecked((groupFlags & 4) > 0);
		keepPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				groupFlags &= 0xFFFB;
				if(isChecked) {
					groupFlags |= 4;
				}

				XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupFlags, 19);
			}
		});
	}

	/**
	 * Removes any earlier group_temp.jpg from the app's files directory, then offers a two-item
	 * menu whose ids 2392001 and 2392002 lead to the camera and the gallery.
	 */
	public void onProfilePic(View v) {
		String filename = App.getContext().getFilesDir().getPath() + File.separator + "group_temp.jpg";;
		File ff = new File(filename);
		if(ff.exists()) {
			//noinspection ResultOfMethodCallIgnored
			ff.delete();
		}

		IconContextMenu cm = new IconContextMenu(this);
		cm.addItem(R.string.createPhoto, R.drawable.camera, 2392001, false);
		cm.addItem(R.string.chooseImage, R.drawable.imageedit, 2392002, false);
		cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			
			@Override
			public void onClick(int menuId) {
				if(menuId == 2392002) {
					tryToSelectImage();
				}else if(menuId == 2392001) {
					tryToShootPicture();
				}
			}
		});
		Dialog ii = cm.createMenu(getString(R.string.yourProfilePic), 0);
		ii.show();
		App.fixDlgStyle(ii);
	}
	
	/**
	 * Asks whether to open this app's system App Info screen; OK launches it with the given
	 * request code, and Cancel just closes the dialog.
	 */
	public void openSystemSettings(final int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.allowInSystemSettings);

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Show the system App Info settings
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);

				startActivityForResult(intent, requestCode);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		App.fixDlgStyle(alert);
	}
	
	public void tryToShootPicture() {
        // Without camera permission it only requests it; onRequestPermissionsResult calls this
        // method again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        	File imagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        	
        	// Falls back to internal storage when external storage is unavailable, so the target
        	// file always has a folder.
        	if(imagePath == null) {
        		imagePath = getFilesDir();
        	}

        	if(!imagePath.exists()) {
        		imagePath.mkdirs();
        	}
        	
        	File newFile = new File(imagePath.getPath() + File.separator + "image.jpg");
        	// The capture target is shared through the FileProvider and kept in
        	// App.mCameraTempUri, which onActivityResult reads for code 1905; it is also written
        	// to default preferences under "mCameraTempUri".
        	App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", newFile);
			
        	PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
        	
        	if (App.mCameraTempUri != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);

				try {
					// A failure to start the camera, such as no app handling the intent, is caught
					// and the picture is not taken.
					startActivityForResult(intent, 1905);
				} catch (Exception e) {
					e.toString();
				}
			}
        }
        else {
	        // A permanent denial offers the App Info screen (onRequestPermissionsResult).
	        requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
        }
	}
	
	public void tryToSelectImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");

		try {
			startActivityForResult(intent, 1901);
		} catch (Exception e) {
			e.toString();
		}
	}

	public void onEditMembers(View v) {
		Intent i = new Intent(this, GroupMemberActivity.class);
		i.putExtra("groupId", groupId);
		i.putExtra("selectMembers", false);
		startActivityForResult(i, 1906);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1901: // image picked from gallery
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// Decodes the picked image through App.decodeFile with 96, while the camera branch
				// passes 720.
				Bitmap image = App.decodeFile(data.getData(), 96);
				
				if (image != null) {
					try (InputStream exifIn = getContentResolver().openInputStream(data.getData())) {
						ExifInterface exif = new ExifInterface(exifIn);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
						
			            int rotate = 0;

			            // EXIF orientation 6 gives 90 degrees, 3 gives 180 and 8 gives 270; any
			            // other value above 1 leaves rotate at 0. Values of 1 or less skip the
			            // rotation.
			            if(orientation > 1) {
				            Matrix matrix = new Matrix();
				            if (orientation == 6) {
				                rotate = 90;
				            } else if (orientation == 3) {
				                rotate = 180;
				            } else if (orientation == 8) {
				                rotate = 270;
				            }
				            matrix.postRotate(rotate);
	
				            // If reading EXIF fails the catch keeps the decoded bitmap unrotated,
				            // and it is still passed on below.
				            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			            }
				
					} catch (Exception e) {
					}
				}
				
				handleNewProfileImage(image);
			}
			break;
		case 1905: // photo taken with the camera
			if (resultCode == RESULT_OK) {
				if (App.mCameraTempUri != null) {
					Bitmap image = App.decodeFile(App.mCameraTempUri, 720);

					if (image != null) {
							String colName = MediaStore.Images.ImageColumns.ORIENTATION;
							// Reads the rotation in degrees from the MediaStore orientation column
							// of the capture URI; a missing cursor, row or column leaves 0 and no
							// rotation.
							Cursor cur = getContentResolver().query(App.mCameraTempUri, new String[] { colName }, null, null, null);
							int orientation = 0;
							if (cur != null) {
								if (cur.moveToFirst()) {
									
									int colIndex = cur.getColumnIndex(colName);
									if(colIndex>=0) {
										orientation = cur.getInt(colIndex);
									}
								}

								cur.close();
							}

							if (orientation != 0) {
								Matrix matrix = new Matrix();
								matrix.postRotate(orientation);
								Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
								image = rotatedBitmap;
							}
						
						handleNewProfileImage(image);
					}
				}
			}
			break;
		case 1906: // returned from editing group members
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Crops to a centered square from the shorter side; a 1280x720 image starts at x = 640 - 360 =
	 * 280 and keeps 720x720, and a square image stays unchanged.
	 */
	public void handleNewProfileImage(Bitmap image) {
		if(image != null) {
			if(image.getWidth()>image.getHeight()) {
				image = Bitmap.createBitmap(image, image.getWidth()/2-image.getHeight()/2, 0, image.getHeight(), image.getHeight());
			}
			else if(image.getWidth()<image.getHeight()) {
				image = Bitmap.createBitmap(image, 0, image.getHeight()/2-image.getWidth()/2, image.getWidth(), image.getWidth());
			}
		}
		
		if(image != null) {
			// The file is named groupId plus ".jpg" in the app's files directory, replacing any
			// earlier picture of this group.
			String filename = App.getContext().getFilesDir().getPath() + File.separator + groupId + ".jpg";
			File ff = new File(filename);
			if(ff.exists()) {
				//noinspection ResultOfMethodCallIgnored
				ff.delete();
			}

			try (FileOutputStream fos = new FileOutputStream(ff)) {

				image.setDensity(240);

				image.compress(Bitmap.CompressFormat.JPEG, 90, fos);

				fos.flush();
		    	fos.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			
			// A length of 0, such as when writing failed, skips the database update and the
			// upload.
			final int size = (int)ff.length();
			if(size > 0) {
				byte[] bpack = new byte[size]; 
				
				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(ff));
					buf.read(bpack, 0, bpack.length);
					buf.close();
					
					// Column 9 gets the bare file name, not a full path, and only after the file
					// has been read back without error.
					XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, groupId + ".jpg", 9);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The upload runs on a new thread with the file bytes so that onActivityResult
				// does not wait for the network.
				final ByteBuffer toSend = ByteBuffer.wrap(bpack);
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						XMPPTransfer.sendGroupImageToNOS(toSend, groupId);
					}
				});
				t.start();
			}
		}
		
		Uri u = XMPPTransfer.getContactImageURIbyUserid(groupId);

		if(u != null) {
			ImageView iv = findViewById(R.id.profilePicture);
			// Clearing first makes the ImageView load again even when the URI equals the one it
			// already shows, so the new picture appears.
			iv.setImageURI(null);
			try {
				iv.setImageURI(u);
			}
			catch (Throwable e) {
			}
		}
	}

	public void onLeaveGroup(View v) {
		// Collects the user id of every current member and sends them one group message that
		// carries this user's own XMPP id, then shows a toast.
		XMPPTransfer m = new XMPPTransfer(false);
		
		XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(groupId);
		
		ArrayList<String> al = new ArrayList<String>();
		
		for(XMPPTransfer.GroupMember gm: groupMembers) {
			al.add(gm.userid);
		}
		
		m.SendGroupXMPPMsg(groupId, al.toArray(new String[al.size()]), App.XMPPGlobals.getMyXmppUserid(),null,null);

		Toast.makeText(App.getContext(), getResources().getString(R.string.groupLeft), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back saves the name only when the text, after removeForbiddenChars, differs from the
			// stored one; otherwise nothing is written or sent.
			String oldName = XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2);
			
			EditText edtName = findViewById(R.id.groupName);
			String newName = edtName.getText().toString();
			newName = XMPPTransfer.removeForbiddenChars(newName);
			
			if(!newName.equals(oldName)) {
				XMPPTransfer.updateXMPPContactInDBbyUserid(groupId, newName, 2);
		   		
				// Flags are reread from the database so the keep-private check uses the stored
				// value; while bit 4 is clear, every member is sent a "nameChanged" message with
				// the new name and groupId plus ".enc".
				groupFlags = (int) XMPPTransfer.getIntFromContactDBbyUserid(groupId, 19);
				
				if ((groupFlags & 4) == 0) {
					XMPPTransfer m = new XMPPTransfer(false);
					
					XMPPTransfer.GroupMember[] groupMembers = XMPPTransfer.getChatGroupUsers(groupId);
					
					ArrayList<String> al = new ArrayList<String>();
					
					for(XMPPTransfer.GroupMember gm: groupMembers) {
						al.add(gm.userid);
					}
		
					m.SendGroupXMPPMsg(groupId, al.toArray(new String[al.size()]), "nameChanged",edtName.getText().toString(),groupId+".enc");
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		switch (requestCode) {
			case 78946123: {
				// Grant retries the capture; a denial with no rationale left offers App Info, and
				// an empty result array does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryToShootPicture();
				}
				else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
					openSystemSettings(78946123);
				break;
			}
			case 78946125: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryToSelectImage();
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// The activity finishes first and then runs the Back handling, so a changed name
	    		// is still saved when leaving through the up arrow.
	    		finish();

	    		return onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	    }

	    return super.onOptionsItemSelected(item);
	}
}
