/*
 * Shows a help screen with three fixed rows: a web page on how the app works, the license and the
 * privacy policy. HelpAdapter draws the rows by position, and onListItemClick uses the same
 * positions to choose what to open. The license and privacy texts are read by loadPage, from a
 * language-specific file in app storage when one exists and otherwise from a bundled raw resource,
 * then shown as HTML in a dialog.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class HelpActivity extends AppCompatActivity {
	/**
	 * Holds the dialog from loadPage so its OK button can dismiss it.
	 */
	public AlertDialog mAlert;

	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);

		fixEdge2Edge();
	}

	public void fixEdge2Edge() {
		if(Build.VERSION.SDK_INT >= 30) {
			final LinearLayout top = findViewById(R.id.top);
			if(top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						Insets is = insets.getInsets(WindowInsets.Type.systemBars());
						// On API 30 and newer the top layout is padded by exactly the system bar
						// insets, with no extra margin.
						top.setPadding(is.left, is.top, is.right, is.bottom);
						return insets;
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.more_settings);

		// The adapter has no data items; its fixed count and bindView decide what each row shows.
		HelpAdapter adapter = new HelpAdapter(this, R.layout.contact_picker);
		
		ListView listView = findViewById(R.id.list);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
		
		listView.setAdapter(adapter);
	}

	/**
	 * Looks first for a file named page, ".html." and the locale's language tag, such as
	 * "license.html.en-US"; if there is none, "license" opens the bundled license and any other
	 * name opens the privacy resource.
	 */
	public void loadPage(String pageToLoad) {
		String lang = getResources().getConfiguration().locale.toLanguageTag();

		InputStream inputStream = null;
		
		try {
			File local = new File(getFilesDir().getAbsolutePath() + "/" + pageToLoad + ".html." + lang);
			
			if(local.exists()) {
				inputStream = new BufferedInputStream(new FileInputStream(local));
			}
			else {
				inputStream = getResources().openRawResource(pageToLoad.equals("license") ? R.raw.license : R.raw.privacy);
			}

			// Uses available() as the buffer size, or 8192 when it reports 0, and copies in chunks
			// until end of stream.
			byte[] bAll = new byte[inputStream.available()==0?8192:inputStream.available()];

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			int n;
			while((n = inputStream.read(bAll)) != -1) {
				bOut.write(bAll, 0, n);
			}
			inputStream.close();

			// The dialog can only be closed with OK, and any error while reading or showing it is
			// swallowed, so no dialog appears.
			mAlert = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(Html.fromHtml(new String(bOut.toByteArray()))).setCancelable(false).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mAlert.dismiss();
						}
					}).create();
			mAlert.show();
			App.fixDlgStyle(mAlert);
			
			((TextView)mAlert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception ignore) {
		}
	}
	
	/**
	 * Positions must match bindView: 0 opens the web viewer on a new task, 1 the license and 2 the
	 * privacy policy.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case 0:
			Intent i = new Intent(App.getContext(), WebViewerActivity.class);
			i.putExtra("EXTRA_WEBVIEW_URL", "https://www.vendor.example/app-how-it-works.php");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(i);
			break;
		case 1:
			loadPage("license");
			break;
		case 2:
			loadPage("privacy");
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case android.R.id.home:
        	finish();

    		return true;
	    }

	    // Items other than home return false without calling the superclass.
	    return false;
	}

	public class HelpAdapter extends ArrayAdapter<String> {
		
		public HelpAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			getItemViewType(position);
			
			// A new row is inflated on every call, and convertView is not reused.
			View retru = getLayoutInflater().inflate(R.layout.settings_row, parent, false);
			
	        bindView(position, retru);

	        return retru;
		}

        public final void bindView(int pos, View l) {
        	ImageView pic = l.findViewById(R.id.image);

        	pic.setClipToOutline(true);
        	
			TextView text = l.findViewById(R.id.name);

			switch(pos) {
				case 0:
					pic.setImageResource(R.drawable.faqs);
					text.setText(getString(R.string.faqs));
					break;
				case 1:
					pic.setImageResource(R.drawable.license);
					text.setText(getString(R.string.license));
					break;
				case 2:
					pic.setImageResource(R.drawable.privacy);
					text.setText(getString(R.string.privacyPolicy));
					break;
			}
        }

		 @Override
		 public int getCount() {
			 // Always three rows, matching the three cases handled in bindView and
			 // onListItemClick.
			 return 3;
		 }

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
	}
}
