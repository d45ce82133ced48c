/*
 * Edits the settings of one cloud profile. Each field is kept in shared preferences under a key
 * ending in the profile index from the "selectedProfile" extra. reInit loads the stored values
 * into the form and attaches watchers that write each edit straight back and rerun
 * checkRequiredData without marks. The provider spinner decides which credential and SFTP rows are
 * shown, and a change of provider resets the stored auth data. Leaving by Done, Up or Back goes
 * through tryToLeave, which validates with red marks, may start auth.StartAuth and drops the
 * profile from "cloudProfile" when it cannot be used; onPause saves every field again.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudSettingsActivity extends AppCompatActivity
{
	/**
	 * Pending task that masks both the password and encryption-password fields again; null when no
	 * reveal is pending. One instance is shared by both fields, so revealing either one restarts
	 * the shared timer.
	 */
	public Runnable pwHideBlock;
	/**
	 * Cleared by the first spinner selection callback; this class never reads it otherwise.
	 */
	public boolean firstTime = true;
	/**
	 * Suffix for every preference key this screen touches, so profile 3 uses "username3". A
	 * negative index shows the g2cStorage name and skips loading stored field values, but keys are
	 * still built from it, such as "username-1".
	 */
	public int mSelectedProfile = 0;

	// ------------------------------------------------------

	@Override
	public void onStart()
	{
		super.onStart();

		// Registers this screen with App before the insets fix runs, on every start and not only
		// on creation.
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}

	public void fixEdge2Edge()
	{
		// WindowInsets.getInsets(Type) exists only from API 30 (R), so older devices keep the
		// default layout padding.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			final LinearLayout top = findViewById(R.id.top);
			if(top != null)
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
						// Pads the root layout by the system bar sizes so content is not drawn
						// under the status or navigation bars; returning the insets unconsumed
						// lets child views still see them.
						top.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
						return insets;
					}
				});
		}
	}
	// ------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.cloudSettings);

        Intent intent = getIntent();
		// Without the extra, profile 0 is edited.
		if(intent!=null)
			mSelectedProfile = intent.getIntExtra("selectedProfile", 0);

        // The form must be filled before the auth check below, because reInit also installs the
        // spinner listener that depends on the stored provider.
        reInit();

		if(mSelectedProfile >= 0)
		{
			int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
			// Providers 7, 2, 4 and 6 authenticate through auth.StartAuth instead of a typed
			// username and password, so auth is started as soon as the screen opens.
			if(cloudProvider == 7  ||
			   cloudProvider == 2  ||
			   cloudProvider == 4  ||
			   cloudProvider == 6)
			{
				int OK = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
				// The flag is set only when auth is not yet confirmed, meaning authDataOK is -1 or
				// 0; onResume reads it to skip closing the auth server once.
				if(OK == -1  ||  OK == 0)
					mAuthIsStartedByOnCreate = true;
				auth.StartAuth(mSelectedProfile, false, false, true);
			}
		}
    }
	// ------------------------------------------------------

	@Override
	public void onResume()
	{
		super.onResume();

		// The clear-cloud button appears only when authDataOK is exactly 1; the values -1 and 0
		// both hide it.
		int authOK = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
		((Button)findViewById(R.id.clearCloud)).setVisibility(authOK==1  ?  View.VISIBLE  :  View.GONE);

		// The first resume after onCreate started auth only consumes the flag, so the server just
		// opened is left running. Later resumes close it if it is still open and bound.
		if(mAuthIsStartedByOnCreate)
			mAuthIsStartedByOnCreate = false;
		else if(!auth.mServerClosed  &&  auth.mServer!=null  &&  !auth.mServer.isClosed()  &&  auth.mServer.isBound())
		{
			try
			{
				// Marked closed before close() is called, so the flag is set even when close
				// throws.
				auth.mServerClosed = true;
				auth.mServer.close();
			}
			catch(IOException e)
			{
				e.toString();
			}
		}
	}
	// ------------------------------------------------------

	public void reInit()
	{
        Spinner CloudProviderSpinner;
        EditText usernameText = findViewById(R.id.username);
        EditText passwordText = findViewById(R.id.password);
        EditText sftphostText = findViewById(R.id.sftphost);
        EditText sftpportText = findViewById(R.id.sftpport);
        EditText sftppathText = findViewById(R.id.sftppath);
        TextView sftpportTitle = findViewById(R.id.sftpportlabel);
        TextView sftppathTitle = findViewById(R.id.sftppathlabel);
        View sftpportSep = findViewById(R.id.sftpportsep);
        View sftppathSep = findViewById(R.id.sftppathsep);
        EditText encPWText = findViewById(R.id.encpw);
        EditText folderText = findViewById(R.id.folder);
        EditText profileNameText = findViewById(R.id.profile_name);

		// For a negative profile the name field shows a fixed string, and the credential fields
		// keep their layout defaults because every load below is guarded by mSelectedProfile >= 0.
		if(mSelectedProfile < 0)
			profileNameText.setText(getString(R.string.g2cStorage));
		else
			profileNameText.setText(FileTransferActivity.getSharedPreferencesString("profilename" + mSelectedProfile));
		profileNameText.setBackgroundDrawable(null);

		// A negative profile is treated as provider 0, which shows neither the user/password block
		// nor the SFTP block.
		int cloudType = mSelectedProfile >= 0  ?  FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile)  :  0;
		fillAndSetProviderSpinner(cloudType);
		// Providers 3, 1 and 10 need a username and password, and 1 and 10 also show the SFTP
		// block. The spinner listener repeats these rules, so both places must change together.
		findViewById(R.id.userpwblock).setVisibility(cloudType==3  ||
													 cloudType==1  ||
													 cloudType==10  ?  View.VISIBLE  :  View.GONE);
		findViewById(R.id.sftpblock).setVisibility(cloudType==1  ||
												   cloudType==10  ?  View.VISIBLE  :  View.GONE);

        if(mSelectedProfile >= 0)
        	usernameText.setText(FileTransferActivity.getSharedPreferencesString("username" + mSelectedProfile));
        // Each watcher saves on every keystroke, so the preferences follow the field even if the
        // screen is left without OK. Passing true for DoNotShowFlags clears red marks once a field
        // becomes valid but never adds new ones while typing.
        usernameText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
				FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, s.toString());
				checkRequiredData(true, true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		if(mSelectedProfile >= 0)
			passwordText.setText(FileTransferActivity.getSharedPreferencesString("password" + mSelectedProfile));
        passwordText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
    			FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, s.toString());
    			checkRequiredData(true, true);

				// A change only re-arms the timer while a reveal is pending: the old task is
				// cancelled and a new one is posted, so typing keeps the field visible until 3 s
				// after the last keystroke.
				if(pwHideBlock != null)
				{
					passwordText.removeCallbacks(pwHideBlock);
					pwHideBlock = new Runnable(){
						public void run(){
							((EditText)findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							((EditText)findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							pwHideBlock = null;
						}
					};
					passwordText.postDelayed(pwHideBlock, 3000);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		if(mSelectedProfile >= 0)
			sftphostText.setText(FileTransferActivity.getSharedPreferencesString("sftphost" + mSelectedProfile));
        sftphostText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
    			FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, s.toString().trim());
    			checkRequiredData(true, true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		// -1 is treated as "no port stored" and shows an empty field rather than "-1".
		if(mSelectedProfile >= 0 )
		{
			int iVal = FileTransferActivity.getSharedPreferencesInt("sftpport" + mSelectedProfile);
			if(iVal == -1)
				sftpportText.setText("");
			else
				sftpportText.setText("" + iVal);
		}
        sftpportText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
				String  sVal = s.toString();
    			// Values that are empty, longer than five characters or equal to the port hint
    			// string all fall back to 22. For example "2222" stores 2222, and "" stores 22.
    			if(sVal.length()!=0  &&  sVal.length()<=5  &&  !sVal.equals(getString(R.string.sftpport)))
    			{
		    		try
		    		{
						FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(sVal));
		    		}
		    		catch(NumberFormatException e)
		    		{
		    			// Non-numeric text such as "ab" clears the field, which fires this watcher
		    			// again with "" and stores 22.
		    			sftpportText.setText("");
		    		}
    			}
    			else
    				FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, 22);
    			checkRequiredData(true, true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		if(mSelectedProfile >= 0)
			sftppathText.setText(FileTransferActivity.getSharedPreferencesString("sftppath" + mSelectedProfile));
		sftppathText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
				FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, s.toString());
    			checkRequiredData(true, true);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		ImageView image = findViewById(R.id.cloudLogo);
		// Read again from preferences for every profile, including negative ones, because the logo
		// is set before the spinner callback runs.
		cloudType = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
		image.setImageResource(FileTransferActivity.getCloudProviderImage(cloudType));
		(CloudProviderSpinner = ((Spinner)findViewById(R.id.cloud_provider))).setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				String selectedCloudProvider = parent.getItemAtPosition(pos).toString();
				int cloudProviderNew = FileTransferActivity.getCloudProviderType(selectedCloudProvider);
				// Switching provider invalidates the stored auth state: authDataOK becomes 0 and
				// the tokens and the "_v" credential copies are removed. Reselecting the same
				// provider keeps them.
				if(cloudProviderNew != FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile))
				{
					FileTransferActivity.putSharedPreferencesInt("authDataOK" + mSelectedProfile, 0);
					FileTransferActivity.removeSharedPreferences("accessToken" + mSelectedProfile);
					FileTransferActivity.removeSharedPreferences("refreshToken" + mSelectedProfile);
					FileTransferActivity.removeSharedPreferences("username_v" + mSelectedProfile);
					FileTransferActivity.removeSharedPreferences("password_v" + mSelectedProfile);

					FileTransferActivity.putSharedPreferencesInt("cloudProvider" + mSelectedProfile, cloudProviderNew);
				}

				ImageView image = findViewById(R.id.cloudLogo);
				image.setImageResource(FileTransferActivity.getCloudProviderImage(cloudProviderNew));

				// Text fields follow the spinner's enabled state, so disabling the spinner also
				// locks the fields on the next selection.
				usernameText.setEnabled(CloudProviderSpinner.isEnabled());
                passwordText.setEnabled(CloudProviderSpinner.isEnabled());
                sftphostText.setEnabled(CloudProviderSpinner.isEnabled());
                sftpportText.setEnabled(CloudProviderSpinner.isEnabled());
                sftppathText.setEnabled(CloudProviderSpinner.isEnabled());

				// user/pw
				findViewById(R.id.userpwblock).setVisibility(cloudProviderNew==3  ||
															 cloudProviderNew==1  ||
															 cloudProviderNew==10  ?  View.VISIBLE  :  View.GONE);

				// SFTP
				findViewById(R.id.sftpblock).setVisibility(cloudProviderNew==1  ||
														   cloudProviderNew==10  ?  View.VISIBLE  :  View.GONE);
				// Port and path rows, with their labels and separators, are shown only for
				// provider 1. Provider 10 shows the SFTP block with only the host field.
				sftpportText.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
                sftppathText.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
				sftpportTitle.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
				sftppathTitle.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
				sftpportSep.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
				sftppathSep.setVisibility(cloudProviderNew==1  ?  View.VISIBLE  :  View.GONE);
				// The host hint depends on the provider; other providers keep the previous hint,
				// but the block is hidden for them anyway.
				if(cloudProviderNew == 1)
					sftphostText.setHint("www.example.com");
				else if(cloudProviderNew == 10)
					sftphostText.setHint("abc.example.cloud");

				if(firstTime)
					firstTime = false;
				checkRequiredData(true, true);
			}
			public void onNothingSelected(AdapterView<?> parent) { /* nothing */ }
		});

		if(mSelectedProfile >= 0)
			encPWText.setText(FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile));
        encPWText.addTextChangedListener(new android.text.TextWatcher()
        {
			public void afterTextChanged(android.text.Editable s)
			{
    			FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, s.toString());
    			checkRequiredData(true, true);

				if(pwHideBlock != null)
				{
					encPWText.removeCallbacks(pwHideBlock);
					pwHideBlock = new Runnable(){
						public void run(){
							((EditText)findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							((EditText)findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							pwHideBlock = null;
						}
					};
					encPWText.postDelayed(pwHideBlock, 3000);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
			public void onTextChanged(CharSequence s, int start, int before, int count) {  }
        });

		View folderView = findViewById(R.id.folderblock);
		// With no stored folder, a default of <filesDir>/public/get2Clouds<profile> is created on
		// disk, for example get2Clouds2 for profile 2. It is shown but saved only by onPause or
		// the chooser.
		if(mSelectedProfile >= 0)
		{
			String folder =  FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
			if(folder.length() == 0)
			{
				folder = App.getContext().getFilesDir().getPath() + File.separator + "public" + File.separator +
						 "get2Clouds" + mSelectedProfile;
				File f = new File(folder);
				f.mkdirs();
			}
			folderText.setText(folder);
		}

		// The folder path and chooser are always locked here, so the folder can change only
		// through onActivityResult or the default above.
		folderText.setEnabled(false);
		((Button)findViewById(R.id.folderChooser)).setEnabled(false);
	}
	// ------------------------------------------------------

	public void onCloudLogo(View view)
	{
		// Tapping the logo opens the provider list only while the spinner is enabled.
		Spinner CloudProviderSpinner = findViewById(R.id.cloud_provider);
		if(CloudProviderSpinner.isEnabled())
			CloudProviderSpinner.performClick();
	}
	// ------------------------------------------------------

	public boolean checkRequiredData(boolean ChkExtras, boolean DoNotShowFlags)
	{
		boolean pass = true;

		EditText profileNameText = findViewById(R.id.profile_name);
		if(profileNameText.getText().toString().length() > 0)
			profileNameText.setBackgroundDrawable(null);
		else
		{
			if(!DoNotShowFlags)
				profileNameText.setBackgroundResource(R.drawable.mark_red);
			pass = false;
		}

		Spinner accountSpinner = findViewById(R.id.cloud_provider);
		// The provider comes from the spinner's current label, not from preferences, so validation
		// follows the on-screen choice before it is saved.
		String cloudProvSelected = (String)accountSpinner.getSelectedItem();
        int cloudProvider = cloudProvSelected==null  ?  0  :  FileTransferActivity.getCloudProviderType(cloudProvSelected.toString());
		// Provider 0 or below fails only for real profiles; a negative profile passes this check
		// with any provider.
		if(cloudProvider <= 0  &&  mSelectedProfile >= 0)
		{
			if(!DoNotShowFlags)
				accountSpinner.setBackgroundResource(R.drawable.mark_red);
			pass = false;
		}
		else
			accountSpinner.setBackgroundDrawable(null);

		EditText username = findViewById(R.id.username);
    	// Username and password need at least two characters, but only for providers 3, 1 and 10.
    	// For example, "a" with provider 1 fails, and any text passes with provider 7.
    	if((cloudProvider!=3  &&
    		cloudProvider!=1  &&
    		cloudProvider!=10)  ||
    		username.getText().toString().length() >= 2)
            username.setBackgroundDrawable(null);
		else
		{
			if(!DoNotShowFlags)
				username.setBackgroundResource(R.drawable.mark_red);
			pass = false;
		}

		EditText password = findViewById(R.id.password);
    	if((cloudProvider!=3  &&
    		cloudProvider!=1  &&
    		cloudProvider!=10)  ||
    		password.getText().toString().length() >= 2)
            password.setBackgroundDrawable(null);
		else
		{
			if(!DoNotShowFlags)
				password.setBackgroundResource(R.drawable.mark_red);
			pass = false;
		}

		EditText sftphost = findViewById(R.id.sftphost);
		// Only provider 1 requires a host, so provider 10 passes this check even with an empty
		// host field.
		if(cloudProvider==1  &&
		   sftphost.getText().toString().length() < 2)
		{
			if(!DoNotShowFlags)
				sftphost.setBackgroundResource(R.drawable.mark_red);
			pass = false;
		}
		else
			sftphost.setBackgroundDrawable(null);

		if(ChkExtras)
		{
			EditText encpw = findViewById(R.id.encpw);
			// Needs at least two characters here; onDone applies its own six-character check
			// separately.
			if(encpw.getText().length() < 2  &&  mSelectedProfile >= 0)
			{
				if(!DoNotShowFlags)
					encpw.setBackgroundResource(R.drawable.mark_red);
				pass = false;
			}
			else
				encpw.setBackgroundDrawable(null);

			EditText folder = findViewById(R.id.folder);
			if(folder.getText().length()<=0  &&  mSelectedProfile >= 0)
			{
				if(!DoNotShowFlags)
					folder.setBackgroundResource(R.drawable.mark_red);
				// Returns at once, but marks already set above stay in place; pass is not needed
				// because this is the last check.
				return(false);
			}
			folder.setBackgroundDrawable(null);
		}

		return(pass);
	}
	// ------------------------------------------------------

	public void onShowPassword(View view)
	{
		EditText passwordText = findViewById(R.id.password);
		int i = passwordText.getInputType();
		// The password-variation bit tells which state the field is in. A visible field is masked
		// at once, and a masked one is shown in clear text for 3000 ms.
		if((i & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
			passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else
		{
			passwordText.setInputType(InputType.TYPE_CLASS_TEXT);

			// Cancels the shared task, which may have been posted by either field, before
			// scheduling a new one, so only one re-mask is pending at a time.
			passwordText.removeCallbacks(pwHideBlock);
			pwHideBlock = new Runnable(){
				public void run(){
					((EditText)findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((EditText)findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwHideBlock = null;
				}
			};
			passwordText.postDelayed(pwHideBlock, 3000);
		}
	}
	// ------------------------------------------------------

	public void onShowEncPW(View view)
	{
		EditText EncPWText = findViewById(R.id.encpw);
		int i = EncPWText.getInputType();
		// Same toggle and shared 3 s re-mask as onShowPassword, applied to the encryption-password
		// field.
		if((i & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0)
			EncPWText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else
		{
			EncPWText.setInputType(InputType.TYPE_CLASS_TEXT);

			EncPWText.removeCallbacks(pwHideBlock);
			pwHideBlock = new Runnable(){
				public void run(){
					((EditText)findViewById(R.id.password)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((EditText)findViewById(R.id.encpw)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwHideBlock = null;
				}
			};
			EncPWText.postDelayed(pwHideBlock, 3000);
		}
	}
	// ------------------------------------------------------

	public void onOK(View view, boolean startAuth)
	{
		// Validates with red marks shown; on failure nothing is saved or locked.
		if(!checkRequiredData(true, false))
		{
			Toast.makeText(App.getContext(), getString(R.string.enterRequired), Toast.LENGTH_SHORT).show();
			return;
		}

		EditText profileNameText = findViewById(R.id.profile_name);
		FileTransferActivity.putSharedPreferencesString("profilename" + mSelectedProfile, profileNameText.getText().toString().trim());

		EditText userNameText = findViewById(R.id.username);
		FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, userNameText.getText().toString().trim());
		userNameText.setEnabled(false);

		EditText passwordText = findViewById(R.id.password);
		FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, passwordText.getText().toString().trim());
		passwordText.setEnabled(false);

		EditText sftphostText = findViewById(R.id.sftphost);
		FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, sftphostText.getText().toString().trim());
		sftphostText.setEnabled(false);

		EditText sftpportText = findViewById(R.id.sftpport);
		String s = sftpportText.getText().toString();
		// Same port rule as the port watcher: an empty, too long or hint-valued entry stores 22.
		if(s.length()!=0  &&  s.length()<=5  &&  !s.equals(getString(R.string.sftpport)))
			FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(s));
		else
			FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, 22);
		sftpportText.setEnabled(false);

		EditText sftppathText = findViewById(R.id.sftppath);
		// An empty path becomes "./". Setting the text also fires the path watcher, which stores
		// it before the explicit save below.
		if(sftppathText.getText().toString().length() == 0)
			sftppathText.setText("./");
		FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, sftppathText.getText().toString().trim());
		sftppathText.setEnabled(false);

    	EditText encPWText = findViewById(R.id.encpw);
    	FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encPWText.getText().toString().trim());
    	encPWText.setEnabled(false);

		EditText folderText = findViewById(R.id.folder);
		String loc = FileTransferActivity.getSharedPreferencesString("folder" + mSelectedProfile);
		String folder = folderText.getText().toString().trim();
		// The folder is written only when a non-empty value is already stored and it differs from
		// the field.
		if(!loc.isEmpty()  &&  !loc.equals(folder))
		{
			FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, folder);
			File fff = new File(folder);
			fff.exists();
		}

		folderText.setEnabled(false);
		((Button)findViewById(R.id.folderChooser)).setEnabled(false);

		if(mSelectedProfile >= 0)
		{
			int OK = FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile);
			// Auth starts only while authDataOK is -1 or 0, so an already confirmed profile is not
			// authenticated again.
			if(OK == -1  ||  OK == 0)
			{
				auth.StartAuth(mSelectedProfile, false, false, startAuth);
			}
		}
	}
	// ------------------------------------------------------

    public void fillAndSetProviderSpinner(int cloudProvider)
    {
		Spinner spinner = findViewById(R.id.cloud_provider);

		List<String> CloudNames = new ArrayList<>();
		// Spinner positions follow CloudTypeChoices order, which lets onDone and onPause map
		// getSelectedItemPosition() straight back to a provider type.
		for(int i: FileTransferActivity.CloudTypeChoices)
			CloudNames.add(FileTransferActivity.getCloudProviderName(this, i));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CloudNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);

		String s = FileTransferActivity.getCloudProviderName(this, cloudProvider);
		// The stored type is found by its display name, so two types with the same name would
		// select the first match.
		spinner.setSelection(dataAdapter.getPosition(s));
    }
	// ------------------------------------------------------

	public void onShowFolderChooser(View view)
	{
		String select = ((EditText)findViewById(R.id.folder)).getText().toString();
		// An empty field starts the chooser at App.mDownloadFolder; otherwise the current path is
		// created first so the chooser can open it. The picked folder comes back through request
		// 15051.
		if(select.length() == 0)
			select = App.mDownloadFolder;
		else
			new File(select).mkdirs();

		Intent intent = new Intent(this, FileManagerActivity.class);
		intent.putExtra("folder", select);
		intent.putExtra("pickFolder", true);
		startActivityForResult(intent, 15051);
	}
	// ------------------------------------------------------

	public void onDone(View view)
	{
		// An incomplete form does not leave the screen. It either asks for an encryption password
		// or restarts auth, then returns, so the user stays here.
		if(!checkRequiredData(true, false))
		{
			EditText encPWText = findViewById(R.id.encpw);
			Spinner accountSpinner = findViewById(R.id.cloud_provider);
			int cloudProv = FileTransferActivity.CloudTypeChoices[accountSpinner.getSelectedItemPosition()];
			
			// The encryption-password prompt is used for providers outside 7, 2, 4 and 6, or for
			// any provider once authDataOK is 1. Unauthenticated providers from that set start
			// auth instead.
			if((cloudProv!=7  &&
					cloudProv!=2  &&
					cloudProv!=4  &&
					cloudProv!=6)  ||
					FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile)==1)
			{
				// enc PW
	        	if(encPWText.getText().toString().trim().length() < 6)
	        	{
	        		FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encPWText.getText().toString().trim());

					Intent intent = new Intent(this, EncPWActivity.class);
					intent.putExtra("selectedProfile", mSelectedProfile);
					intent.putExtra("syncPurpose", FileTransferActivity.getSharedPreferencesString("syncPurpose" + mSelectedProfile));
					startActivityForResult(intent, 15052);
	        	}
			}
			else
			{
				auth.StartAuth(mSelectedProfile, false, false, true);
			}
			return;
		}

		tryToLeave(true, false);
	}
    // ------------------------------------------------------

    public void checkUsabilityForTransfer()
	{
		// Applies only when this profile is the one stored in "cloudProfile"; other profiles are
		// left alone.
		if(FileTransferActivity.getSharedPreferencesInt("cloudProfile") == mSelectedProfile)
		{
			int cloudProvider = FileTransferActivity.getSharedPreferencesInt("cloudProvider" + mSelectedProfile);
			// Checked without the extra fields, so a missing encryption password or folder does
			// not demote the profile. For providers 7, 2, 4 and 6 an unconfirmed auth does demote
			// it.
			if(!checkRequiredData(false, false)||							// not complete
				(
				 (cloudProvider==7  ||
				  cloudProvider==2  ||
				  cloudProvider==4  ||
				  cloudProvider==6)  &&
				 FileTransferActivity.getSharedPreferencesInt("authDataOK" + mSelectedProfile)!=1))
			{
				FileTransferActivity.putSharedPreferencesInt("cloudProfile", -1);   // then disable it
			}
		}
	}
    // ------------------------------------------------------

    public void onClearCloud(View view)
	{
		Dialog dlg = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.wantToDeleteAll))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
                    // The wipe runs only after confirmation and uses a new FileTransfer bound to
                    // this profile.
                    FileTransfer ft = new FileTransfer(mSelectedProfile);
                    ft.ClearCloud(false);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		dlg.show();

		// Called after show(), once the dialog's views exist to be styled.
		App.fixDlgStyle(dlg);
	}
    // ------------------------------------------------------

    @Override
	public void onPause()
	{
		super.onPause();

        EditText profileNameText = findViewById(R.id.profile_name);
        // Saving is skipped while the profile name field is hidden.
        if(profileNameText.getVisibility() == View.VISIBLE)
        {
			FileTransferActivity.putSharedPreferencesString("profilename" + mSelectedProfile, profileNameText.getText().toString().trim());

			Spinner accountSpinner = findViewById(R.id.cloud_provider);
			EditText UserText = findViewById(R.id.username);
			EditText PWText = findViewById(R.id.password);
			EditText SFTPHostText = findViewById(R.id.sftphost);
			EditText SFTPPortText = findViewById(R.id.sftpport);
			EditText SFTPPathText = findViewById(R.id.sftppath);
			EditText encPWText = findViewById(R.id.encpw);
			EditText folderText = findViewById(R.id.folder);

			// Generic
			FileTransferActivity.putSharedPreferencesInt("cloudProvider" + mSelectedProfile, FileTransferActivity.CloudTypeChoices[accountSpinner.getSelectedItemPosition()]);
			FileTransferActivity.putSharedPreferencesString("username" + mSelectedProfile, UserText.getText().toString().trim());
			FileTransferActivity.putSharedPreferencesString("password" + mSelectedProfile, PWText.getText().toString().trim());
			FileTransferActivity.putSharedPreferencesString("sftphost" + mSelectedProfile, SFTPHostText.getText().toString().trim());
            String s = SFTPPortText.getText().toString();
            // Same port fallback to 22 as in onOK and the port watcher.
            if(s.length()!=0  &&  s.length()<=5  &&  !s.equals(getString(R.string.sftpport)))
            	FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, Integer.parseInt(s));
            else
				FileTransferActivity.putSharedPreferencesInt("sftpport" + mSelectedProfile, 22);
			if(SFTPPathText.getText().toString().length() == 0)
				SFTPPathText.setText("./");
			FileTransferActivity.putSharedPreferencesString("sftppath" + mSelectedProfile, SFTPPathText.getText().toString().trim());
			FileTransferActivity.putSharedPreferencesString("encpw" + mSelectedProfile, encPWText.getText().toString().trim());
			FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, folderText.getText().toString().trim());
        }
	}
    // ------------------------------------------------------

	public void tryToLeave(boolean authFlag, boolean nomatternow)
	{
		if(!checkRequiredData(true, false))   // not complete
		{
			Dialog dlg = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.leaveIncomplete))
    			.setNegativeButton(android.R.string.cancel, null)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	             {
		    		@Override
	                 public void onClick(DialogInterface dialog, int id)
					 {
		    			// The profile may be dropped from "cloudProfile" before leaving, because
		    			// the data is still incomplete.
		    			checkUsabilityForTransfer();

						if(!nomatternow)
							onDone(null);
	                    finish();
	                 }
                 })
				.create();
			dlg.show();

			App.fixDlgStyle(dlg);
			return;
		}

		checkUsabilityForTransfer();
		// onOK runs checkRequiredData again, which has just passed, so it goes on to save and
		// maybe start auth before finish().
		onOK(null, authFlag);
		finish();
	}
    // ------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	if(item.getItemId() == android.R.id.home)
    	{
    		// Up never starts auth through onOK, because authFlag is false.
    		tryToLeave(false, false);
    		return(true);
    	}
    	return(false);
    }
    // ------------------------------------------------------

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // intercept the back key
	    if(keyCode == KeyEvent.KEYCODE_BACK  &&  event.getRepeatCount() == 0)
	    {
	        tryToLeave(false, true);
	        return(true);
	    }
	    return(super.onKeyDown(keyCode, event));
	}
	// ------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	String encPW;
		switch(requestCode)
		{
    	case 15051:
    		// Only a confirmed, non-empty pick is stored and shown; a cancel keeps the current
    		// folder.
    		if(resultCode == RESULT_OK)
    		{
    			String folder = data.getStringExtra("folder");
    			if(folder != null  &&  folder.length()>0)
    			{
    				FileTransferActivity.putSharedPreferencesString("folder" + mSelectedProfile, folder);
					((EditText)findViewById(R.id.folder)).setText(folder);
    			}
    		}
    		break;
		case 15052:
			// Handled whatever the result code is. The field is reloaded from preferences, and
			// setting the text fires the encryption-password watcher, which writes the same value
			// back.
			encPW = FileTransferActivity.getSharedPreferencesString("encpw" + mSelectedProfile);
			EditText encPWText = findViewById(R.id.encpw);
			encPWText.setText(encPW);
			// Runs with marks shown, so a still-short encryption password is flagged after
			// returning.
			checkRequiredData(true, false);
			break;
		 default:
    		break;
		}
	}
	// ------------------------------------------------------

	public enum Purpose
	{
		Transfer,
		Private,
		Corporate,
		Unspecified
	}

	/**
	 * Set in onCreate only when it starts auth for an unconfirmed profile; the next onResume
	 * clears it instead of closing the auth server.
	 */
	public boolean mAuthIsStartedByOnCreate = false;
}
