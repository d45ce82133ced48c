/*
 * Keypad screen for typing a phone number, choosing a country dialing prefix and returning the
 * user id found for that number. The text is kept in three fields: phoneNumber is the full string
 * shown in the phoneNumber EditText, prefixNumber is its leading dial prefix and bareNumber is the
 * rest. The digit buttons append to phoneNumber through onInput. onClickNumber builds a hidden
 * country Spinner, preselects the entry whose prefix the number already starts with and opens it;
 * picking another country swaps the prefix. onGo resolves the number to a user id on a worker
 * thread and hands it back with RESULT_OK.
 */
package com.misatix.android.get2clouds;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeypadActivity extends AppCompatActivity {
	/**
	 * onCreate, onClickNumber and the selection listener keep bareNumber equal to phoneNumber
	 * minus prefixNumber; onInput and onDel change only phoneNumber, and onClickNumber re-splits
	 * it.
	 */
	public String bareNumber;
	public String phoneNumber;
	public String prefixNumber;
	/**
	 * A new spinner is created and inserted into the layout on every onClickNumber call, and is
	 * removed once a different prefix is chosen.
	 */
	public Spinner mEnterPrefixSpinner;

	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
		// Runs after onCreate has called setContentView, so R.id.top exists when the insets
		// listener is attached.
		fixEdge2Edge();
	}

	public void fixEdge2Edge() {
		// WindowInsets.Type and getInsets need API 30. Below that, no padding is applied.
		if (Build.VERSION.SDK_INT >= 30) {
			LinearLayout top = findViewById(R.id.top);
			if (top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
						Insets ins = windowInsets.getInsets(WindowInsets.Type.systemBars());
						// Padding the root by the system bar insets keeps the keypad out from
						// under the status and navigation bars. The insets are returned
						// unconsumed, so child views still receive them.
						top.setPadding(ins.left, ins.top, ins.right, ins.bottom);
						return windowInsets;
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().hide();
		setContentView(R.layout.keypad);
		// The entry starts out as just the prefix taken from the stored number, with an empty bare
		// part.
		prefixNumber = XMPPPhonenumber.ReadPhonenumberPrefix(XMPPPhonenumber.ReadPhonenumber());
		EditText number = findViewById(R.id.phoneNumber);
		number.setText(prefixNumber);
		number.requestFocus();
		bareNumber = "";
		phoneNumber = prefixNumber + bareNumber;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout creates new views, so the insets listener must be attached
		// again. The text is restored from phoneNumber, which holds the current entry.
		setContentView(R.layout.keypad);
		fixEdge2Edge();
		EditText number = findViewById(R.id.phoneNumber);
		number.setText(phoneNumber);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onClickNumber(View view) {
		mEnterPrefixSpinner = new Spinner(this);
		List<String> allNames = new ArrayList<>(XMPPPhonenumber.name2country.keySet()); // get a list of all names
		Collections.sort(allNames); // sort the names in alphabetical order

		// define a new custom array adapter
		class PredialAdapter extends ArrayAdapter<String> {
			public PredialAdapter(Context context, int resource, String[] objects) {
				super(context, resource, objects);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View row = LayoutInflater.from(KeypadActivity.this).inflate(R.layout.predialspinner_row_full, parent, false);
				TextView tv1 = row.findViewById(R.id.predial);
				TextView tv2 = row.findViewById(R.id.name);
				String name = getItem(position);
				String country = XMPPPhonenumber.name2country.get(name);
				tv1.setText(XMPPPhonenumber.country2phone.get(country));
				tv2.setText(name);
				ImageView img = row.findViewById(R.id.icon);
				img.setImageResource(XMPPPhonenumber.country2flag.get(country));
				return row;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = LayoutInflater.from(KeypadActivity.this).inflate(R.layout.predialspinner_row, parent, false);
				TextView tv1 = row.findViewById(R.id.predial);
				String name = getItem(position);
				String country = XMPPPhonenumber.name2country.get(name);
				String prefix = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
				tv1.setText(prefix);
				ImageView img = row.findViewById(R.id.icon);
				img.setImageResource(XMPPPhonenumber.country2flag.get(country));
				return row;
			}
		}

		// Both row methods inflate their own layouts, so the resource id given here is not used to
		// build rows.
		PredialAdapter adapter = new PredialAdapter(App.getContext(), R.id.predial, allNames.toArray(new String[0]));
		mEnterPrefixSpinner.setAdapter(adapter);

		EditText number = findViewById(R.id.phoneNumber);
		// A long press offers Copy (id 1). It also offers Paste (id 2) when the clipboard holds
		// plain text that normalizes to a non-empty number; for example, a normalized "0049170123"
		// becomes "+49170123".
		number.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				var clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				String finalPhonenumber = "";
				IconContextMenu menu = new IconContextMenu(KeypadActivity.this);
				menu.addItem(KeypadActivity.this.getString(R.string.copyText), R.drawable.copy, 1);
				if (clipboard.getPrimaryClipDescription() != null && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					String clipboardText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
					// convert clipboardText to phonenumber
					finalPhonenumber = XMPPTransfer.NormalizePhonenumber(clipboardText);
					if (finalPhonenumber.startsWith("00")) {
						finalPhonenumber = "+" + finalPhonenumber.substring(2);
					}
					if (finalPhonenumber.length() > 0) {
						menu.addItem(KeypadActivity.this.getString(android.R.string.paste), R.drawable.copy, 2);
					}
				}
				// The listener needs a variable that is never reassigned, and finalPhonenumber is
				// reassigned above.
				String finalPhonenumber2 = finalPhonenumber;
				menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
					@Override
					public void onClick(int menuId) {
						if (menuId == 1) {
							ClipData clip = ClipData.newPlainText(null, number.getText());
							clipboard.setPrimaryClip(clip);
							Toast.makeText(App.getContext(), getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
						} else if (menuId == 2) {
							number.setText(finalPhonenumber2);
							phoneNumber = finalPhonenumber2;
							// Pasting re-splits the number into prefix and bare part, so a later
							// country change replaces the right prefix.
							prefixNumber = XMPPPhonenumber.ReadPhonenumberPrefix(phoneNumber);
							bareNumber = phoneNumber.substring(prefixNumber.length());
						}
					}
				});
				Dialog dlg = menu.createMenu("", 0);
				dlg.show();
				App.fixDlgStyle(dlg);
				return true;
			}
		});
		// The spinner is inserted at index 1 of the field's grandparent, and the listener later
		// removes it from that same layout.
		LinearLayout ll = (LinearLayout) number.getParent().getParent();
		// The search starts by assuming the whole text is the bare number with no prefix.
		bareNumber = phoneNumber = number.getText().toString();
		prefixNumber = "";

		// select the current prefix in the spinner
		for (int i = 0; i < mEnterPrefixSpinner.getCount(); i++) {
			String name = mEnterPrefixSpinner.getItemAtPosition(i).toString();
			String country = XMPPPhonenumber.name2country.get(name);
			String prefix = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
			if (phoneNumber.startsWith(prefix)) {
				prefixNumber = prefix;
				bareNumber = phoneNumber.substring(prefix.length());
				mEnterPrefixSpinner.setSelection(i); // select the spinner entry
				if (prefix.length() > 3) {
					break; // stop once a long prefix has matched
				}
			}
		}
		// When no prefix matches, a leading "+" is dropped from the bare part, "555" becomes the
		// prefix and the first entry is selected.
		if (prefixNumber.length() == 0) {
			if (bareNumber.startsWith("+")) {
				bareNumber = bareNumber.substring(1);
			}
			prefixNumber = "555";
			phoneNumber = prefixNumber + bareNumber;
			number.setText(phoneNumber);
			mEnterPrefixSpinner.setSelection(0); // select the spinner entry
		}


		mEnterPrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				var country = XMPPPhonenumber.name2country.get(name);
				var prefix = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
				// Choosing the country that is already in effect changes nothing and leaves the
				// spinner in place. For example, prefix "+49" with bare "1701234" becomes
				// "+331701234" when a "+33" country is picked.
				if (!prefix.equals(prefixNumber)) {
					prefixNumber = prefix;
					phoneNumber = prefixNumber + bareNumber;
					EditText et = findViewById(R.id.phoneNumber);
					et.setText(phoneNumber);
					ll.removeView(mEnterPrefixSpinner);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				ll.removeView(mEnterPrefixSpinner);

			}
		});

		// we now add the spinner to the layout per code
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(1, 1);
		mEnterPrefixSpinner.setLayoutParams(params);
		ll.addView(mEnterPrefixSpinner, 1);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				number.requestFocus();
				mEnterPrefixSpinner.performClick();
			}
		});
	}

	public void onInput(String ch) {
		// Only phoneNumber grows here. bareNumber is re-derived from the field text the next time
		// onClickNumber runs.
		phoneNumber = phoneNumber + ch;
		EditText number = findViewById(R.id.phoneNumber);
		number.setText(phoneNumber);
	}

	public void on1(View view) {
		onInput("1");
	}

	public void on2(View view) {
		onInput("2");
	}

	public void on3(View view) {
		onInput("3");
	}

	public void on4(View view) {
		onInput("4");
	}

	public void on5(View view) {
		onInput("5");
	}

	public void on6(View view) {
		onInput("6");
	}

	public void on7(View view) {
		onInput("7");
	}

	public void on8(View view) {
		onInput("8");
	}

	public void on9(View view) {
		onInput("9");
	}

	public void on0(View view) {
		onInput("0");
	}

	public void onPlus(View view) {
		// "+" is accepted only as the first character.
		if (phoneNumber.length() == 0) {
			onInput("+");
		}
	}

	public void onDel(View view) {
		// Deleting removes the last character and does nothing on an empty number.
		if (phoneNumber.length() > 0) {
			phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
			EditText number = findViewById(R.id.phoneNumber);
			number.setText(phoneNumber);
		}
	}

	public void onGo(View view) {
		// Normalization, contact sync and the database lookup run off the UI thread. setResult and
		// finish are posted back to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String normalized = XMPPTransfer.NormalizePhonenumber(phoneNumber);
				XMPPTransfer.SyncContact(true, true, true, normalized);
				String useridFromPhonenumber = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalized, 1);
				// This Intent only carries the "userid" extra back to the caller; it is never
				// started.
				final Intent ll = new Intent(KeypadActivity.this, KeypadActivity.class);
				ll.putExtra("userid", useridFromPhonenumber);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setResult(RESULT_OK, ll);
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the initial press of Back closes the screen; auto-repeats from a held key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button also closes the screen, although onCreate hides the action bar.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
