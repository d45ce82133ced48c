/*
 * Shows a fixed six-row settings menu: the first row shows the user's own profile, and the other
 * rows open sub-screens, the system app-details page, or a dialog that sets the master-lock
 * password. onCreate builds the list and starts a background thread. That thread fetches the
 * user's rating count and sum and stores them in the contact database and cached preferences, or
 * resets them to zero when the phone number or access key is empty. Clicks go by position through
 * onListItemClick. The password dialog and the result of the settings screen call
 * notifyDataSetChanged, so the rows rebind and the lock icon follows the stored password.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;


public class MoreSettingsActivity extends AppCompatActivity
{
	public static final String TAG = MoreSettingsActivity.class.getCanonicalName();

	/**
	 * The dialog built for row 3. The text watcher reads it to toggle the OK button, so the
	 * watcher checks it for null.
	 */
	public AlertDialog mAlert;
	@Override
	public void onStart()
	{
		super.onStart();
		App.setCurrentActivity(this);
		// Runs in onStart, after onCreate has called setContentView, so findViewById can find
		// R.id.top.
		fixEdge2Edge();
	}

	/**
	 * On API 30 and above, pads the top layout by the system bar insets so content clears the
	 * status and navigation bars. The insets are returned unconsumed. On older APIs, or when the
	 * layout has no R.id.top, nothing changes.
	 */
	public void fixEdge2Edge()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			LinearLayout top = findViewById(R.id.top);
			if(top != null)
			{
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
				{
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
					{
						Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
						return insets;
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.more_settings);
		// The adapter holds no items; getCount fixes it at six rows, and getView inflates its own
		// layouts instead of the one passed here.
		MoreSettingsAdapter adapter = new MoreSettingsAdapter(this, R.layout.contact_picker);
		ListView listView=findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					onListItemClick((ListView)parent, v, position, id);
				}
			});

		listView.setAdapter(adapter);

		// Fetch the own rating (count;sum) from the backend, or reset it when not registered
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Any exception, such as a network failure or a malformed number, is swallowed, so
				// the thread ends quietly and the earlier stored values stay.
				try
				{
					// The backend is queried only when both the phone number and the access key
					// are non-empty.
					if (!App.XMPPGlobals.getMyXmppPhoneNr().isEmpty() && !App.XMPPGlobals.getMyAccesskey().isEmpty())
					{
						String url = "https://backend.example/coinage/rateuser.php?userid=" + App.XMPPGlobals.getMyXmppUserid();
						App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(url, null);
						if (resp.statusCode == 200)
						{
							// The body must be "count;sum". For example, "4;17" gives cnt 4 and
							// sum 17; a body with any other number of fields changes nothing.
							String[] data = (new String(resp.retData, StandardCharsets.UTF_8).trim()).split(";");
							if (data.length == 2)
							{
								int cnt = Integer.parseInt(data[0]);
								int sum = Integer.parseInt(data[1].trim());
								// The own contact row receives the count with code 25 and the sum
								// with code 26, mirroring the two cached preference keys below.
								XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), (long)cnt, 25);
								XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), (long)sum, 26);
								XMPPTransfer.putSharedPreferencesLong_Cached("myRatingCount", (long)cnt);
								XMPPTransfer.putSharedPreferencesLong_Cached("myRatingSum", (long)sum);
								double resultrate = (double)sum/(double)cnt;
								String.format("%.1f", resultrate);
							}
						}
					}
					else
					{
						// With no registration the rating is reset. The database rows are touched
						// only for a non-empty user id, but the preferences are always zeroed.
						String userId = App.XMPPGlobals.getMyXmppUserid();
						if( userId != null && !userId.isEmpty() )
						{
							XMPPTransfer.updateXMPPContactInDBbyUserid(userId, 0L, 25);
							XMPPTransfer.updateXMPPContactInDBbyUserid(userId, 0L, 26);
						}
						XMPPTransfer.putSharedPreferencesLong_Cached("myRatingCount", 0L);
						XMPPTransfer.putSharedPreferencesLong_Cached("myRatingSum", 0L);
					}
				}
				catch(Exception ex)
				{
				}
			}
		}).start();
	}

	/**
	 * Positions match the rows built in bindView, except position 0, which shows the profile but
	 * opens MessSettingsActivity with request code 1903 so that onActivityResult can refresh the
	 * list.
	 */
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		switch(position)
		{
			case 0:// settings
				Intent i=new Intent(this, MessSettingsActivity.class);
				startActivityForResult(i, 1903);
				break;
			case 1:// cloud settings
				Intent i2 = new Intent(this, CloudPickerActivity.class);
				startActivity(i2);
				break;
			case 2:// dashboard
				Intent i3 = new Intent(this, DashboardActivity.class);
				startActivity(i3);
				break;
			case 3:// masterlock password
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setIcon(R.mipmap.ic_launcher);
				alert.setTitle(R.string.setMasterlockPW);
				// Set an EditText view to get user input
				final String masterPW = FileTransferActivity.getSharedPreferencesString("masterPassword");
				final EditText input = new EditText(this);
				ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 20 dp side margin converted to pixels with the system density, for example 40
				// px at density 2.0.
				lp.setMargins((int)(20*Resources.getSystem().getDisplayMetrics().density), 0,(int)(20*Resources.getSystem().getDisplayMetrics().density), 0);
				input.setLayoutParams(lp);
				RelativeLayout rl = new RelativeLayout(this);
				rl.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				rl.addView(input);
				input.setHint(R.string.minChars);
				if( !masterPW.isEmpty() )
				{
					input.setText( masterPW );
					// Posted so the cursor moves to the end of the prefilled text once the view is
					// attached.
					input.post(new Runnable()
					{
						@Override
						public void run()
						{
							input.setSelection(input.length());
						}
					});
				}
				// Enables OK only when the trimmed text has at least 6 characters, the same
				// threshold bindView uses for the locked icon. For example, " abc12 " trims to 5
				// characters, so OK stays disabled.
				input.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						String value = input.getText().toString().trim();
						AlertDialog dialog = mAlert;
						if( dialog != null )
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(value.length()>=6);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}

				});
				input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				alert.setView(rl);
				if(!masterPW.isEmpty())
				{
					alert.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Removing the password makes row 3 rebind with the unlocked icon.
							FileTransferActivity.removeSharedPreferences("masterPassword");
							ListView list = findViewById(R.id.list);
							MoreSettingsAdapter adapter = (MoreSettingsAdapter)list.getAdapter();
							adapter.notifyDataSetChanged();
						}
					});
				}
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The password is saved trimmed, matching the length check in the
							// watcher.
							FileTransferActivity.putSharedPreferencesString("masterPassword", input.getText().toString().trim());
							ListView list = findViewById(R.id.list);
							MoreSettingsAdapter adapter = (MoreSettingsAdapter)list.getAdapter();
							adapter.notifyDataSetChanged();

						}
					});
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Canceled.
						}
					});
				mAlert = alert.create();
				// Skips showing the dialog when the activity is already finishing, since there
				// would be no valid window to attach it to.
				if(!this.isFinishing())
				{
					mAlert.show();
					// Set after show() because AlertDialog buttons exist only once the dialog is
					// shown. This gives a prefilled password of 6 or more characters an enabled OK
					// at once.
					mAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.getText().toString().trim().length()>=6);
					App.fixDlgStyle(mAlert);
				}
				break;
			case 4:// app permissions
				// Opens the system app-details page for this package, where the user can grant
				// permissions.
				Intent intent2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", this.getPackageName(), null);
				intent2.setData(uri);
				startActivity(intent2);
				break;
			case 5:// help
				Intent i4 = new Intent(this, HelpActivity.class);
				startActivity(i4);
				break;
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result from the settings screen refreshes the list, whatever the result code.
        if (requestCode == 1903)
        {
			ListView list = findViewById(R.id.list);
			MoreSettingsAdapter adapter = (MoreSettingsAdapter)list.getAdapter();
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		// The action-bar up button, enabled in onCreate, simply closes this screen.
		if (i == android.R.id.home)
		{
			finish();
			return true;
		}
		return false;
	}

	public class MoreSettingsAdapter extends ArrayAdapter<String>
	{
		public MoreSettingsAdapter(Context context, int viewId)
		{
			super(context, viewId);
		}

		/**
		 * Two layouts are used: a profile row at position 0 and a plain icon-and-title row
		 * everywhere else.
		 */
		@Override
		public int getViewTypeCount()
		{
			return(2);
		}

		@Override
		public int getItemViewType(int position)
		{
			if(position == 0)
				return(0);
			return(1);
		}

		@Override
		public int getCount()
		{
			return(6);
		}

		/**
		 * A fresh row is inflated on every call and convertView is ignored, so each bind starts
		 * from a clean layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			View view;

			if (type == 0)
			{
				view = getLayoutInflater().inflate(R.layout.settings_user, parent, false);
			}
			else
			{
				view = getLayoutInflater().inflate(R.layout.settings_row, parent, false);
			}
			bindView(position, view);
			return(view);
		}

		/**
		 * Fills the icon and title for a position. Both layouts must contain R.id.image and
		 * R.id.name, and the profile layout also needs R.id.phonenumber.
		 */
		public final void bindView(int position, final View row)
		{
			ImageView img = row.findViewById(R.id.image);
			img.setClipToOutline(true);
			TextView title = row.findViewById(R.id.name);
			switch (position)
			{
				case 0:// own profile
					String name = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
					// A non-empty ProfileImage preference names a file in the app's files
					// directory; otherwise the default profile drawable is used.
					if( name != null && name.length() > 0 )
					{
						String userFile = App.getContext().getFilesDir().getPath()+ File.separator + name;
						Uri uri = Uri.fromFile(new File(userFile));
						img.setImageURI(uri);
					} else {
						img.setImageResource(R.drawable.user_profile);
					}
					title.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
					TextView phonenumber = row.findViewById(R.id.phonenumber);
					phonenumber.setText(App.XMPPGlobals.getPhoneNrToShow(App.XMPPGlobals.getMyXmppPhoneNr()));
					break;
				case 1:// cloud settings
					img.setImageResource(R.drawable.icon_configcloud);
					title.setText(getString(R.string.cloudSettings));
					break;
				case 2:// dashboard
					img.setImageResource(R.drawable.dashboard);
					title.setText(getString(R.string.dashboard));
					break;
				case 3:// masterlock password
					String masterPW = FileTransferActivity.getSharedPreferencesString("masterPassword");
					// Six or more characters count as a set password, so a shorter stored value
					// shows as unlocked.
					if(masterPW.length() >= 6)
						img.setImageResource(R.drawable.master_locked);
					else
						img.setImageResource(R.drawable.master_unlocked);
					title.setText(getString(R.string.masterlockSettings));
					break;
				case 4:// app permissions
					img.setImageResource(R.drawable.permissions);
					title.setText(getString(R.string.permissions));
					break;
				case 5:// help
					img.setImageResource(R.drawable.help);
					title.setText(getString(R.string.nosapp_website));
					break;
			}
		}
	}
}
