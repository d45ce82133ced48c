package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.zxing.qrcode.QRCodeWriter;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Registered as the focus listener of the ₿ amount, dollar amount and description fields, so
 * onFocusChange runs whenever one of them loses focus.
 */
public class RequestPaymentActivity extends AppCompatActivity implements View.OnFocusChangeListener {
	public static final String TAG = RequestPaymentActivity.class.getCanonicalName();

	/**
	 * Set before the contact picker, the file picker and the confirm dialog start. It is cleared
	 * by onActivityResult, by the dialog's cancel button, or at the end of the payment thread.
	 * While it is set, onChooseReceiver, onChooseFile and the payment branch of onSend return
	 * without doing anything.
	 */
	public boolean actionRunning;
	/**
	 * 0 means ₿ with a live exchange rate. Any positive value is a voucher currency that is
	 * entered only in the dollar field, counted in 10^-6 units and sent as ";cur=". It is read
	 * from the intent and can be replaced by a scanned code.
	 */
	public int mCurrency = 0;
	public String chatWith = null;
	/**
	 * True builds and sends a request, false pays. The value never changes after onCreate.
	 */
	public boolean isRequest = true;
	/**
	 * Index into the full type list: 0 file, 1 URL, 2 rent, 3 bill, 4 other. In pay mode the
	 * spinner leaves out the first two entries, so the spinner position equals mType minus 2.
	 */
	public int mType = 0;
	/**
	 * Seconds for each entry of the due spinner, in the same order as dueArray in onCreate. The
	 * last entry is 14 × 24 × 3600 = 1,209,600 seconds.
	 */
	public long[] mDueSecs = new long[] {60, 300, 900, 3600, 12 * 3600, 24 * 3600, 7 * 24 * 3600, 14 * 24 * 3600};
	/**
	 * Defaults to the last entry (14 days), matching the spinner selection made at the end of its
	 * setup in onCreate.
	 */
	public long mDue = mDueSecs[7];
	/**
	 * Semicolon-joined paths returned by the file picker. An empty string means nothing was
	 * chosen, and for type 0 onSend then opens the picker instead of sending.
	 */
	public String mSelectedFiles = "";
	/**
	 * Set while code writes into one amount field, so that field's watcher skips its own
	 * conversion and does not rewrite the field that is being edited.
	 */
	public boolean autoChange = false;
	/**
	 * Amount in smallest units: 10^-12 per unit for currency 0, 10^-6 otherwise. For example, 0.5
	 * ₿ is stored as 500,000,000,000 and 12.34 in a voucher currency as 12,340,000.
	 */
	public long exactOmegaValue = 0;
	/**
	 * Nonzero only after a compressed invoice is scanned. It adds ";ord=" to the payment note,
	 * makes the payment thread download a ticket, and stops the "not enough credit" path from
	 * rewriting the locked amount fields.
	 */
	public int mOrderNumber = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mCurrency = getIntent().getIntExtra("currency", 0);

        chatWith = getIntent().getStringExtra("chatWith");

        isRequest = getIntent().getBooleanExtra("isRequest", true);

		actionRunning = false;

        setContentView(R.layout.request_payment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		// In request mode the list starts with file and URL. In pay mode those two are left out
		// and lowerType becomes 2, so every spinner position maps back to mType by adding this
		// offset.
		List<String> spinnerArray =  new ArrayList<>();
		int lowerType = 0;
		if(isRequest) {
			spinnerArray.add(getString(R.string.file));
			spinnerArray.add(getString(R.string.url));
		} else
			lowerType = 2;
		spinnerArray.add(getString(R.string.rent));
		spinnerArray.add(getString(R.string.bill));
		spinnerArray.add(getString(R.string.other));

        // The default type is 3 (bill). The layouts below follow the same rules as the spinner
        // listener: file and autoload rows only for type 0, the preview row for types 0 and 1.
        mType = getIntent().getIntExtra("type", 3);
		LinearLayout fileLayout = findViewById(R.id.fileLayout);
		fileLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		LinearLayout previewLayout = findViewById(R.id.previewLayout);
		previewLayout.setVisibility(mType < 2 ? View.VISIBLE : View.GONE);
		LinearLayout autoloadLayout = findViewById(R.id.autoloadLayout);
		autoloadLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);

		String description = getIntent().getStringExtra("description");
		if(description != null)
			((EditText)findViewById(R.id.myDescription)).setText(description);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A final copy of the offset, so the anonymous listener below can read it.
        final int TYPE_OFFSET = lowerType;
        Spinner sItems = findViewById(R.id.paymentType);
        sItems.setAdapter(spinnerArrayAdapter);
		sItems.setSelection(mType - TYPE_OFFSET);
 		sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its current position during setup. Because that
				// position already matches mType, the fields are left alone and a "description"
				// extra set above is not overwritten.
				if(mType != position + TYPE_OFFSET) {
					mType = position + TYPE_OFFSET;

					EditText editText = findViewById(R.id.myDescription);
					switch(mType) {
						case 0:
							editText.setText("");
							break;
						case 1:
							// Seeds the description with a sample URL that the user replaces.
							editText.setText("https://example.com/URLToSell.html");
							break;
						case 2:
							editText.setText(R.string.rent);
							break;
						case 3:
							editText.setText(R.string.bill);
							break;
						case 4:
							editText.setText(R.string.other);
							break;
					}
					// For type 0 the description is filled from the picked file name and size in
					// onActivityResult, so it is not editable.
					editText.setEnabled(mType != 0);

					// A type change drops any picked files and their preview, so stale paths
					// cannot be sent with a different type.
					mSelectedFiles = "";
					ImageView imageView = findViewById(R.id.previewImage);
					imageView.setImageDrawable(null);

					LinearLayout fileLayout = findViewById(R.id.fileLayout);
					fileLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
					LinearLayout previewLayout = findViewById(R.id.previewLayout);
					previewLayout.setVisibility(mType < 2 ? View.VISIBLE : View.GONE);
					LinearLayout autoloadLayout = findViewById(R.id.autoloadLayout);
					autoloadLayout.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
				}
                // The QR button is offered only for rent, bill or other requests that have no chat
                // partner. Every selection clears the QR image and hides the share button, because
                // the encoded data would no longer match the form.
                Button btn = findViewById(R.id.showQRButton);
                btn.setVisibility((mType >= 2 && chatWith == null && isRequest) ? View.VISIBLE : View.GONE);

				ImageView imageView = findViewById(R.id.qrImage);
				imageView.setImageBitmap(null);
				btn = findViewById(R.id.shareButton);
				btn.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The order here must stay in step with mDueSecs, since the listener indexes that array by
        // spinner position.
        List<String> dueArray =  new ArrayList<>();
		dueArray.add(getString(R.string.time1min));
		dueArray.add(getString(R.string.time5min));
		dueArray.add(getString(R.string.time15min));
		dueArray.add(getString(R.string.time1h));
		dueArray.add(getString(R.string.time12h));
		dueArray.add(getString(R.string.time1d));
		dueArray.add(getString(R.string.time7d));
		dueArray.add(getString(R.string.time14d));

        ArrayAdapter<String> dueArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dueArray);
        dueArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner dItems = findViewById(R.id.due);
        dItems.setAdapter(dueArrayAdapter);
 		dItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mDue = mDueSecs[position];

				ImageView imageView = findViewById(R.id.qrImage);
				imageView.setImageBitmap(null);
				Button shareBtn = findViewById(R.id.shareButton);
				shareBtn.setVisibility(View.GONE);
			}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting the last entry (14 days) makes the listener set mDue to 1,209,600, matching
        // its field default.
        dItems.setSelection(dueArray.size()-1);


        setTitle(isRequest ? R.string.paymentRequest : R.string.sendPayment);

        Switch amountCurr = findViewById(R.id.dollar);
        // A voucher currency forces the dollar field and locks the switch. With currency 0 the
        // user chooses which field to type into.
        amountCurr.setChecked(mCurrency > 0);
        amountCurr.setEnabled(mCurrency == 0);
        amountCurr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only one amount field is editable at a time. Clearing the QR image keeps a shown
				// code from disagreeing with the new mode.
				EditText editText = findViewById(R.id.omegaAmount);
				editText.setEnabled(!isChecked);
				editText = findViewById(R.id.dollarAmount);
				editText.setEnabled(isChecked);
				ImageView imageView = findViewById(R.id.qrImage);
				imageView.setImageDrawable(null);
				Button btn = findViewById(R.id.shareButton);
				btn.setVisibility(View.GONE);
			}
        });

		ImageView onlineIcon = findViewById(R.id.onlineIcon);
		onlineIcon.setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);

		LinearLayout omegaLayout = findViewById(R.id.omegaLayout);
		omegaLayout.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
		TextView approx = findViewById(R.id.approx);
		approx.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);


		EditText editText = findViewById(R.id.omegaAmount);
		editText.setEnabled(mCurrency == 0);
		editText.setOnFocusChangeListener(this);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				// Writing the dollar text below fires the dollar watcher. Because autoChange is
				// already true, that watcher skips its conversion and does not write back into
				// this field.
				if(!autoChange) {
					autoChange = true;
					double dAmount = 0;
					NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
					// A parse failure leaves the amount at 0. Example: "0.00123456" at a rate of
					// 60,000 gives exactOmegaValue = round(1,234,560,000) and a dollar text of
					// "74.07".
					try {
						dAmount = fmt.parse(s.toString()).doubleValue();
					} catch (Exception ignored) {
					}
					exactOmegaValue = Math.round(dAmount * 1e12);
					EditText editText = findViewById(R.id.dollarAmount);
					editText.setText(String.format("%.2f", dAmount * App.btcRate));
					autoChange = false;
				}
				// Every edit clears the QR image and hides sharing, even edits made by code, so a
				// code is never shown for outdated amounts.
				ImageView imageView = findViewById(R.id.qrImage);
				imageView.setImageBitmap(null);
				Button btn = findViewById(R.id.shareButton);
				btn.setVisibility(View.GONE);
			}
		});

		editText = findViewById(R.id.dollarAmount);
		editText.setEnabled(mCurrency > 0);
		editText.setOnFocusChangeListener(this);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				if(!autoChange) {
					autoChange = true;
					double dAmount = 0;
					NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
					try {
						dAmount = fmt.parse(s.toString()).doubleValue();
					} catch (Exception ignored) {
					}
					// For currency 0 dollars are converted to ₿ units. Example: 30.00 at a rate of
					// 60,000 gives 30e12 / 60,000 = 500,000,000 units and the text "0.00050000".
					// The cast truncates instead of rounding.
					if(mCurrency == 0) {
						EditText editText = findViewById(R.id.omegaAmount);
						exactOmegaValue = (long)(dAmount * 1e12 / (double)App.btcRate);
						editText.setText(String.format("%.8f", dAmount / (double)App.btcRate));
					} else
						exactOmegaValue = (long)(dAmount * 1000000);
					autoChange = false;
				}
				ImageView imageView = findViewById(R.id.qrImage);
				imageView.setImageBitmap(null);
				Button btn = findViewById(R.id.shareButton);
				btn.setVisibility(View.GONE);
			}
		});
		// Writing the zero amount fires that field's watcher, which sets exactOmegaValue to 0 and
		// fills the other field.
		if(mCurrency == 0) {
			editText = findViewById(R.id.omegaAmount);
			editText.setText(String.format("%.8f", 0.00f));
		} else {
			editText = findViewById(R.id.dollarAmount);
			editText.setText(String.format("%.2f", 0.00f));
		}


		editText = findViewById(R.id.myDescription);
		editText.setOnFocusChangeListener(this);

		// The due period is asked only for requests. The scan button is shown only when paying
		// without a known partner.
		LinearLayout dueLayout = findViewById(R.id.dueLayout);
		dueLayout.setVisibility(isRequest ? View.VISIBLE : View.GONE);

		Button btn = findViewById(R.id.scanQRButton);
		btn.setVisibility((chatWith == null && !isRequest) ? View.VISIBLE : View.GONE);
		Button generateBtn = findViewById(R.id.generateButton);
		generateBtn.setText(isRequest ? R.string.createRequest : R.string.payNow);
        btn = findViewById(R.id.showQRButton);
        btn.setVisibility((mType >= 2 && chatWith == null && isRequest) ? View.VISIBLE : View.GONE);

		if(chatWith != null) {
			// Prefers the contact value at lookup key 30 and falls back to key 3 when that is null
			// or empty. The same lookup pattern appears again in onSend, handleScannedQRCode and
			// onActivityResult.
			String buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 30);
			if(buddyFullName == null || buddyFullName.length() == 0) {
				buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
			}
			EditText receiver = findViewById(R.id.receiver);
			receiver.setText(buddyFullName);
		}

		// The exchange rate is only needed to convert ₿ amounts.
		if(mCurrency == 0)
			updateBtcRate();

        String qrString = getIntent().getStringExtra("qrString");
		if(qrString != null) {
			// Emptying the extras keeps the same code from being parsed again if this intent is
			// delivered to the activity a second time.
			getIntent().replaceExtras(new Bundle());
			handleScannedQRCode(qrString);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		App.setCurrentActivity(this);

		fixEdge2Edge();
	}

	/**
	 * Only on API level 30 (R) and above is the top layout padded by the system bar insets. Older
	 * versions keep the layout's own padding. The listener runs again on each insets dispatch.
	 */
	public void fixEdge2Edge() {
		// Pad the top layout by the system bar insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final LinearLayout top = findViewById(R.id.top);
			if(top != null) {
				top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						final Insets inset = insets.getInsets(WindowInsets.Type.systemBars());
						top.setPadding(inset.left, inset.top, inset.right, inset.bottom);
						return insets;
					}
				});
			}
		}
	}

	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
	}

	/**
	 * Fetches the US dollar spot price on a new thread with 7-second connect and read timeouts. A
	 * status of 400 or above is read from the error stream, and only a 200 reply is parsed, from
	 * data.amount. Any exception is ignored, which leaves the previous App.btcRate in place.
	 */
	public void updateBtcRate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection con = null;
				BufferedReader br = null;
				try {
					URL url = new URL("https://api.coinbase.com/v2/prices/spot?currency=USD");
					con = (HttpsURLConnection)url.openConnection();
					con.setAllowUserInteraction(false);
					con.setInstanceFollowRedirects(true);
					con.setUseCaches(false);
					con.setConnectTimeout(7000);
					con.setReadTimeout(7000);
					con.setRequestMethod("GET");
					con.connect();
					int HttpResult = con.getResponseCode();
					if (HttpResult >= 400) {
						br = new BufferedReader(
								new InputStreamReader(con.getErrorStream()));
					} else {
						br = new BufferedReader(
								new InputStreamReader(con.getInputStream()));
					}
					String line;
					StringBuilder sb = new StringBuilder();
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					if (HttpResult == 200) {
						JSONObject jsonObj = (new JSONObject(sb.toString()));
						JSONObject data = (JSONObject)(jsonObj.get("data"));
						// The rate is kept in App and stored as a long in hundredths, so 61234.56
						// is saved as 6,123,456. The time adds the server clock offset, which is
						// given in seconds.
						App.btcRate = Double.parseDouble(data.getString("amount"));
						App.btcRateTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
						FileTransferActivity.putSharedPreferencesLong("btcRate", (long)(App.btcRate*100));
						FileTransferActivity.putSharedPreferencesLong("btcRateTime", App.btcRateTime);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Back on the UI thread, the dollar field is recomputed from the
								// typed ₿ amount at the new rate. autoChange stops the dollar
								// watcher from converting back and overwriting the ₿ text. Here
								// the cast truncates, while the ₿ watcher rounds.
								if(mCurrency == 0) {
									autoChange = true;
									EditText editText = findViewById(R.id.omegaAmount);
									double dAmount = 0;
									NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
									try {
										dAmount = fmt.parse(editText.getText().toString()).doubleValue();
									} catch (Exception ignored) {
									}
									exactOmegaValue = (long)(dAmount * 1e12);
									editText = findViewById(R.id.dollarAmount);
									editText.setText(String.format("%.2f", dAmount * App.btcRate));
									autoChange = false;
								}
							}
						});
					}
				} catch (Exception ex) {
				} finally {
					try {
						if (br != null)
							br.close();
					} catch (Exception e) {
					}
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Hides the keyboard before closing, because a field may still have focus.
				EditText editText = findViewById(R.id.omegaAmount);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Starts the barcode scanner for QR codes only. The result comes back through
     * onActivityResult, where parseActivityResult recognises it.
     */
    public void onScanQR(View view) {
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		intentIntegrator.setDesiredBarcodeFormats("QR_CODE");
		intentIntegrator.setOrientationLocked(true);
		intentIntegrator.setPrompt(getString(R.string.scanRequest));
		intentIntegrator.setBeepEnabled(false);
		intentIntegrator.initiateScan();
    }

    public void onSend(View view) {
    	// A file request without picked files opens the picker and sends nothing.
    	if((mType == 0) && mSelectedFiles.length() == 0) {
    		onChooseFile(null);
    		return;
		}

    	if(isRequest) {
    		// A request needs a partner. If none is set, the contact picker opens and the user has
    		// to press send again.
    		if(chatWith == null) {
    			onChooseReceiver(null);
    			return;
			}

            String paymentInfo;
            // The dollar switch sends cents as cdo. 12.34 becomes cdo=1234, while 0.004 truncates
            // to 0 cents and is reset to 0.01. The ₿ field is rewritten with autoChange set so
            // neither watcher converts again.
            if(((Switch)findViewById(R.id.dollar)).isChecked()) {
				EditText editText = findViewById(R.id.dollarAmount);
				double dAmount = 0;
				NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
				try {
					dAmount = fmt.parse(editText.getText().toString()).doubleValue();
				} catch (Exception ignored) {
				}
				paymentInfo = String.format("cdo=%d", Math.round(dAmount * 100));
				if((long)(dAmount * 100) < 1) {
					Toast toast = Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT);
					toast.show();
					autoChange = true;
					editText.setText(String.format("%.2f", 0.01));
					editText = findViewById(R.id.omegaAmount);
					editText.setText(String.format("%.8f", 0.01/App.btcRate));
					autoChange = false;
					return;
				}
                // ";cur=" is added only for a voucher currency. Currency 0 is implied when it is
                // absent.
                if(mCurrency > 0)
                    paymentInfo += String.format(";cur=%d", mCurrency);
			} else {
				EditText editText = findViewById(R.id.omegaAmount);
				double dAmount = 0;
				NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
				try {
					dAmount = fmt.parse(editText.getText().toString()).doubleValue();
				} catch (Exception ignored) {
				}
				// pom carries the amount × 1e12. Amounts under 0.0000001 (dAmount ×
				// 10^7 below 1) are reset to that minimum.
				paymentInfo = String.format("pom=%d", Math.round(dAmount * 1e12));
				if((long)(dAmount * 10000000) < 1) {
					Toast toast = Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT);
					toast.show();
					autoChange = true;
					editText.setText(String.format("%.8f", 0.0000001));
					editText = findViewById(R.id.dollarAmount);
					editText.setText(String.format("%.2f", 0.0000001*App.btcRate));
					autoChange = false;
					return;
				}
			}
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.omegaAmount)).getWindowToken(), 0);
            DataAdapter dataSource = new DataAdapter();
            // The note's own due time is seven days from now on the server clock. The chosen due
            // period travels separately inside the text as due= seconds.
            Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, 7);
			long due = cal.getTimeInMillis()+ App.mDiffNosServerTimeVsLocalTime*1000L;
			long timeNow = System.currentTimeMillis()+ App.mDiffNosServerTimeVsLocalTime*1000L;
            DataAdapter.BotherMeNoteInfo botherMeNote = new DataAdapter.BotherMeNoteInfo(16384, timeNow, due, -1);
			String str;
            if(mType == 0) {
					// Sums the sizes of all picked files. A path that does not exist counts as 0
					// bytes.
					String[] files = mSelectedFiles.split(";");
					long totalFileSize = 0;
					for(String file: files) {
						totalFileSize += (new File(file)).length();
				}
				Switch autoload = findViewById(R.id.autoload);
				// Example text: "typ=0;pom=500000000;due=1209600;b=1;s=2048;al=1;f=" followed by
				// the paths. The f= field comes last because the paths themselves are joined with
				// ';'.
				str = String.format("typ=%d;%s;due=%d;b=1;s=%d;al=%d;f=%s",
						mType, paymentInfo, mDue, totalFileSize, autoload.isChecked() ? 1 : 0, mSelectedFiles);
				botherMeNote.setText(str);
			} else {
				EditText description = findViewById(R.id.myDescription);
				str = String.format("typ=%d;%s;due=%d;b=1;d=%s",
						mType, paymentInfo, mDue, description.getText().toString().replace(";", ""));
				botherMeNote.setText(str);
			}
            XMPPTransfer xmppTransfer = new XMPPTransfer(true);
            // Receiver and group are both the partner id. The note is stored locally before it is
            // sent.
            botherMeNote.setMsgTo(chatWith);
            botherMeNote.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());	// this is me, the sender, not the receiver!
            botherMeNote.setMsgGroup(chatWith);
            botherMeNote.setBugMeMode(2);
            botherMeNote.setSelfieCheck(false);
            botherMeNote.setSendState(4);
            dataSource.open(false);
            dataSource.createBotherMeNote(botherMeNote);
            dataSource.close();
            xmppTransfer.SendGroupNote(botherMeNote, chatWith, null);
            Toast toast = Toast.makeText(App.getContext(), getString(R.string.paymentRequestSent), Toast.LENGTH_SHORT);
            toast.show();

			// Clears the picked files and closes the screen once the request has been sent.
			mSelectedFiles = "";
			finish();
			return;
		}

		// The payment branch starts here. A pending wallet operation blocks any new payment.
		if(actionRunning)
			return;
		if(App.wallet.pending_type > 0) {
			Toast toast = Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// Without a partner the contact picker opens directly. Unlike onChooseReceiver, this does
		// not set actionRunning.
		if(chatWith == null) {
			Intent contactPickerIntent = new Intent(this, ContactPickerActivity.class);
			contactPickerIntent.putExtra("allow_groups", false);
			startActivityForResult(contactPickerIntent, 4564);
			return;
        }

		SodiumAndroid sodium = new SodiumAndroid();
		// 32 key bytes become 64 hex characters plus a terminating zero, so the buffer holds 65
		// bytes and only the first 64 go into the URL.
		byte[] walletAsHex = new byte[65];
		sodium.sodium_bin2hex(walletAsHex, walletAsHex.length, App.wallet.pubKey, 32);
		final String url = "https://payments.example/coinage/pay.php?wallet=" + new String(walletAsHex, 0, 64) + "&currency=" + mCurrency;
 		long oAmount = exactOmegaValue;

 		// Units to display: 10^-6 per unit for a currency above 0, 10^-12 otherwise.
 		double rate = (mCurrency > 0 ? 0.000001 : 0.000000000001);
 		long myTotal = App.wallet.getTotal(mCurrency);
		long diff = exactOmegaValue - myTotal;
		// An amount within -5000 to +4999 units of the balance is set to the exact balance, so a
		// rounded display value still sends everything. Example: balance 1,000,000,000,003 and
		// typed 1.0 (1,000,000,000,000) gives diff -3, and the full balance is sent.
		if(diff <= 4999 && diff >= -5000) {
			oAmount = App.wallet.getTotal(mCurrency);
			exactOmegaValue = App.wallet.getTotal(mCurrency);
		}
		// Above the balance, a toast is shown and, unless an invoice locked the fields, both
		// fields are rewritten to the whole balance. Example: 250,000,000 units at 10^-12 shows as
		// "0.00025000".
		if(oAmount > App.wallet.getTotal(mCurrency)) {
			// Not enough Omega.
			Toast toast = Toast.makeText(App.getContext(), getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT);
			toast.show();

			if(mOrderNumber == 0) {
				EditText dollarAmount = findViewById(R.id.dollarAmount);
				EditText omegaAmount = findViewById(R.id.omegaAmount);

				autoChange = true;
				exactOmegaValue = App.wallet.getTotal(mCurrency);
				if(mCurrency == 0) {
					omegaAmount.setText(String.format("%.8f", exactOmegaValue * rate));
					dollarAmount.setText(String.format("%.2f", (exactOmegaValue * rate) * (double)App.btcRate));
				} else
					dollarAmount.setText(String.format("%.2f", exactOmegaValue * rate));
				autoChange = false;
			}
			return;
		}

		// The minimum is 100,000 units (0.0000001 ₿) for currency 0 and 10,000 units (0.01) for
		// vouchers. Lower amounts are raised to it and must be confirmed again by pressing send.
		if(oAmount < (mCurrency == 0 ? 100000 : 10000)) {
			// Too small.
			Toast toast = Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT);
			toast.show();

			autoChange = true;
			EditText omegaAmount = findViewById(R.id.omegaAmount);
			EditText dollarAmount = findViewById(R.id.dollarAmount);

			exactOmegaValue = (mCurrency == 0 ? 100000 : 10000);
			if(mCurrency == 0) {
				omegaAmount.setText(String.format("%.8f", exactOmegaValue * rate));
				dollarAmount.setText(String.format("%.2f", (exactOmegaValue * rate) * App.btcRate));
			} else
				dollarAmount.setText(String.format("%.2f", exactOmegaValue * rate));
			autoChange = false;
			return;
		}

		// Set before the dialog opens. Cancel clears it, and the OK thread clears it on every
		// exit.
		actionRunning = true;

		String buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 30);
		if(buddyFullName == null || buddyFullName.length() == 0)
			buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setIcon(R.mipmap.ic_launcher);
		if(mCurrency == 0)
			builder.setMessage(getString(R.string.receiver) + ": " + buddyFullName + "\n" + String.format("%.8f ₿ (~%.2f $)", oAmount * 0.000000000001, (oAmount * 0.000000000001) * App.btcRate));
		else
			builder.setMessage(getString(R.string.receiver) + ": " + buddyFullName + "\n" + String.format("%.2f $", oAmount * 0.000001));
		// Not cancelable, so only the two buttons can close the dialog and actionRunning is always
		// reset by one of them.
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionRunning = false;
			}
		});
		final long finalOAmount = oAmount;
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The amount goes out as 8 big-endian bytes, and the result of
						// dataPlusWallet4Coinage on them is posted to the coinage URL.
						ByteBuffer buf = ByteBuffer.allocate(8);
						buf.order(ByteOrder.BIG_ENDIAN);
						buf.putLong(finalOAmount);
						byte[] data = buf.array();

						byte[] pay = App.wallet.dataPlusWallet4Coinage(data);

						try {
							byte[] ret;
							App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(url, pay);
							// The reply must be longer than 40 bytes: a 24-byte nonce plus the
							// 16-byte authentication tag of the box.
							if(resp.statusCode == HttpsURLConnection.HTTP_OK && resp.retData.length > (24+16)) {
								// The reply is a 24 byte nonce followed by a box from the coinage server to this wallet.
								byte[] retEnc = Arrays.copyOf(resp.retData, 24);
								ret = Arrays.copyOfRange(resp.retData, 24, resp.retData.length);
								// Opening removes the 16-byte tag. A nonzero result means
								// authentication failed, and control falls through to the
								// "transaction not possible" toast.
								byte[] dec = new byte[ret.length-16];
								if(sodium.crypto_box_open_easy(dec, ret, ret.length, retEnc, App.coinagePubkey, App.wallet.privKey) == 0) {
									// The opened data starts with a 16-byte transaction ID
									// followed by one coin of COINSIZE bytes, the change coin.
									byte[] transactionID = Arrays.copyOfRange(dec, 0, 16);
									byte[] changeCoin = Arrays.copyOfRange(dec, 16, Wallet.COINSIZE+16);
									EditText description = findViewById(R.id.myDescription);
									String descr = description.getText().toString();
									// An empty description falls back to the "payment sent" text
									// for the wallet record.
									if(descr.length() == 0)
										descr = getString(R.string.paymentSent);

									List<byte[]> coins = new ArrayList<>();
									// The coin count is (ret.length - 32 - COINSIZE) / COINSIZE.
									// With C = COINSIZE and dec = 16 + 3C bytes, ret is 32 + 3C
									// bytes, so the count is 2 and the coins start at 16 + C and
									// 16 + 2C.
									for(int i = 0;  i < (ret.length-32-Wallet.COINSIZE)/Wallet.COINSIZE; i++) {
										coins.add(Arrays.copyOfRange(dec, (i+1)*Wallet.COINSIZE + 16, (i+2)*Wallet.COINSIZE + 16));
									}

									Calendar cal = Calendar.getInstance();
									cal.add(Calendar.DAY_OF_YEAR, 7);
									long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
									long dueDate = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
									DataAdapter dataSource = new DataAdapter();
									DataAdapter.BotherMeNoteInfo botherMeNote = new DataAdapter.BotherMeNoteInfo(65536, timeNow, dueDate, -1);
									// The note carries the Base64 of the transaction ID and change
									// coin, then an optional ";ord=". A fixed address block
									// follows only when the description is disabled, as for a
									// locked invoice or a file request. The text ends with ";b=1"
									// and the description with semicolons removed.
									String orderInfo = (mOrderNumber == 0 ? "" : ";ord=" + mOrderNumber);
									String addrInfo = (description.isEnabled() ? "" : ";adr=John Doe\nSample Goods Co.\n100 Example Road\nSuite A #100\nSpringfield, ST 00000\nUSA");
									EditText myDescription = findViewById(R.id.myDescription);
									botherMeNote.setText(Base64.encodeToString(Arrays.copyOf(dec, Wallet.COINSIZE + 16), Base64.NO_WRAP).trim() + orderInfo + addrInfo + ";b=1" + ";d=" + myDescription.getText().toString().replace(";", ""));
									botherMeNote.setMsgTo(chatWith);
									botherMeNote.setMsgGroup(chatWith);
									botherMeNote.setBugMeMode(2);
									botherMeNote.setSelfieCheck(false);
									botherMeNote.setSendState(4);
									dataSource.open(false);
									dataSource.createBotherMeNote(botherMeNote);
									dataSource.close();
									// The note is sent and the transaction is completed only when
									// transactionStarted accepts it. Otherwise control drops to
									// the failure toast below.
									if(App.wallet.transactionStarted(2, transactionID, null, coins, null, null, botherMeNote, descr, mCurrency)) {
										XMPPTransfer xmppTransfer = new XMPPTransfer(true);
										xmppTransfer.SendGroupNote(botherMeNote, chatWith, null);

										App.wallet.tryFinishingTransaction(false);

										InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.omegaAmount)).getWindowToken(), 0);
										// Order payments show the progress indicator, pause 1.2
										// seconds, and then ask the ticket server for a pass keyed
										// by the transaction ID in hex.
										if(mOrderNumber > 0) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													final ProgressBar mProgress = findViewById(R.id.indicator);
													mProgress.setVisibility(View.VISIBLE);
													mProgress.animate();
												}
											});
											try {
												Thread.sleep(1200);
											} catch (InterruptedException ignored) {
											}
											boolean passStored = false;
											try {
												// A 16-byte ID becomes 32 hex characters, and the
												// extra byte holds the terminating zero.
												byte[] walletAsHex = new byte[2*transactionID.length+1];
												SodiumAndroid sodium = new SodiumAndroid();
												sodium.sodium_bin2hex(walletAsHex, walletAsHex.length, transactionID, transactionID.length);
												String transactionIdAsHex = new String(walletAsHex, 0, 2*transactionID.length);

												URL url = new URL("https://tickets.example/samples/ticketmaster/tick.php?transaction=" + transactionIdAsHex);
												HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
												con.setAllowUserInteraction(false);
												con.setInstanceFollowRedirects(true);
												con.setUseCaches(false);
												con.setConnectTimeout(7000);
												con.setReadTimeout(7000);
												con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP).trim());

												con.setRequestMethod("GET");
												con.connect();
												int HttpResult = con.getResponseCode();
												if (HttpResult == 200) {
													// A 200 reply with a content length other than 0 is
													// saved as <hex>.pkpass in the download folder. An
													// unknown length (-1) still counts as content. A
													// length of 0 means there is no ticket and also
													// counts as success.
													if(con.getContentLength() != 0) {
														String filePath;
														filePath = App.mDownloadFolder + "/" + transactionIdAsHex + ".pkpass";
														FileOutputStream fileOutput = new FileOutputStream(filePath);

														InputStream inputStream = null;
														try {
															inputStream = con.getInputStream();
															byte[] buffer = new byte[8192];
															int bufferLength;
															while ((bufferLength = inputStream.read(buffer)) != -1) {
																fileOutput.write(buffer, 0, bufferLength);
															}
														} finally {
															try {
																fileOutput.close();
															} finally {
																if(inputStream != null)
																	inputStream.close();
															}
														}
														cal = Calendar.getInstance();
														cal.add(Calendar.DAY_OF_YEAR, 7);
														long due = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
														timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L;
														// Adds a local note that points at the saved file,
														// so the pass appears in the chat.
														botherMeNote = new DataAdapter.BotherMeNoteInfo(4194816, timeNow, due, -1, null);
														botherMeNote.setText("<b>" + transactionIdAsHex + ".pkpass</b>");
														botherMeNote.setMsgGroup(chatWith);
														botherMeNote.setMsgFrom(App.XMPPGlobals.getMyXmppUserid());
														botherMeNote.setMsgTo(chatWith);
														botherMeNote.setBugMeMode(2);
														botherMeNote.setSelfieCheck(false);
														botherMeNote.setSendState(0);
														botherMeNote.setSentTime(System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000L);
														botherMeNote.setReceiveTime(timeNow);
														botherMeNote.localPath = filePath;
														dataSource.open(false);
														dataSource.createBotherMeNote(botherMeNote);
														dataSource.close();
														passStored = true;
													}
													else passStored = true; // no ticket for this payment
												}
											} catch (Exception e) {
												Log.e(TAG, "!");
											}
											// A non-200 reply or any exception leaves passStored
											// false, and a long toast reports the failure after
											// the payment itself has already gone through.
											if(!passStored) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast toast = Toast.makeText(App.getContext(), "The ticket could not be downloaded.", Toast.LENGTH_LONG);
														toast.show();
													}
												});
											}
											actionRunning = false;
											finish();
											// Saves the partner as the current chat and opens the
											// chat picker forced into that chat.
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RequestPaymentActivity.this);
											prefs.edit().putString("currentChatWith", chatWith).apply();
											Intent enterChatIntent = new Intent(RequestPaymentActivity.this, ChatPickerActivity.class);
											enterChatIntent.putExtra("EXTRA_FORCE_ENTERING_CHAT", true);
											startActivity(enterChatIntent);
										} else {
											actionRunning = false;
											finish();
										}
										return;
									}
								}
							}
							// Reached after a non-200 status, a too-short reply, a failed box
							// opening, or a rejected transactionStarted.
							actionRunning = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						} catch (Exception ex) {
							actionRunning = false;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT);
									toast.show();
								}
							});
						}
					}
				}).start();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		App.fixDlgStyle(dialog);
    }

    /**
     * Prefixes the request text with this device's phone number and a ';'. A reader takes the text
     * after "/request/" up to the first ';' as the phone number and, because a ';' is present,
     * treats the code as uncompressed. Example payload:
     * "<phone>;typ=3;cdo=1234;cur=1;due=1209600;b=1;d=Bill".
     */
    public void onShowQR(View view) {
		String qrCodeData = "https://payments.example/request/" + App.XMPPGlobals.getMyXmppPhoneNr() + ";";
        String paymentInfo;
        if(((Switch)findViewById(R.id.dollar)).isChecked()) {
            EditText editText = findViewById(R.id.dollarAmount);
            double dAmount = 0;
            NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
            try {
                dAmount = fmt.parse(editText.getText().toString()).doubleValue();
            } catch (Exception ignored) {
            }
            // Uses the same amount rules and minimums as the request branch of onSend, so a QR
            // code and a sent request encode equal amounts.
            paymentInfo = String.format("cdo=%d", Math.round(dAmount * 100));
            if((long)(dAmount * 100) < 1) {
                Toast toast = Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT);
                toast.show();
                autoChange = true;
                editText.setText(String.format("%.2f", 0.01));
                editText = findViewById(R.id.omegaAmount);
				editText.setText(String.format("%.8f", 0.01/App.btcRate));
                autoChange = false;
                return;
            }
            if(mCurrency > 0)
                paymentInfo += String.format(";cur=%d", mCurrency);
        } else {
            EditText editText = findViewById(R.id.omegaAmount);
            double dAmount = 0;
            NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
            try {
                dAmount = fmt.parse(editText.getText().toString()).doubleValue();
            } catch (Exception ignored) {
            }
			paymentInfo = String.format("pom=%d", Math.round(dAmount * 1e12));
            if((long)(dAmount * 10000000) < 1) {
                Toast toast = Toast.makeText(App.getContext(), getString(R.string.amountTooSmall), Toast.LENGTH_SHORT);
                toast.show();
                autoChange = true;
                editText.setText(String.format("%.8f", 0.0000001));
				editText = findViewById(R.id.dollarAmount);
				editText.setText(String.format("%.2f", 0.0000001*App.btcRate));
                autoChange = false;
                return;
            }
		}

		String str;
		if(mType == 0) {
			String[] files = mSelectedFiles.split(";");
			long totalFileSize = 0;
			for(String file: files) {
				totalFileSize += (new File(file)).length();
			}
			Switch autoload = findViewById(R.id.autoload);
			str = String.format("typ=%d;%s;due=%d;b=1;s=%d;al=%d;f=%s",
					mType, paymentInfo, mDue, totalFileSize, autoload.isChecked() ? 1 : 0, mSelectedFiles);
			qrCodeData += str;
		} else {
			EditText description = findViewById(R.id.myDescription);
			str = String.format("typ=%d;%s;due=%d;b=1;d=%s",
					mType, paymentInfo, mDue, description.getText().toString().replace(";", ""));
			qrCodeData += str;
        }
        showQR(qrCodeData);
    }

	/**
	 * Encodes a 512 × 512 QR matrix and copies it pixel by pixel into an RGB_565 bitmap. On a
	 * WriterException nothing is shown and the share button stays hidden.
	 */
	public void showQR(String qrCodeData) {
		QRCodeWriter writer = new QRCodeWriter();
		try {
			BitMatrix bitMatrix = writer.encode(qrCodeData, BarcodeFormat.QR_CODE, 512, 512);
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
            ImageView imageView = findViewById(R.id.qrImage);
			imageView.setImageBitmap(bmp);
            Button shareButton = findViewById(R.id.shareButton);
            shareButton.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
		}
	}

	/**
	 * Takes the image view's drawing cache, saves it as PNG to qr.png in the app files folder
	 * (overwriting any earlier file), and opens it through the app's FileProvider with read
	 * permission. The intent starts only if some app can handle it. Exceptions are dropped.
	 */
	public void onShare(View view) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageView imageView = findViewById(R.id.qrImage);
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = imageView.getDrawingCache();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		String localPath = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
        try {
            FileOutputStream fileOut = new FileOutputStream(localPath);
            try {
                bytes.writeTo(fileOut);
            } finally {
                fileOut.close();
            }

			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider",new File(localPath));
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkURI, URLConnection.guessContentTypeFromName(localPath));
			if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
				startActivity(intent);
			}
        } catch(Exception e) {
        }
	}

	public void onDismissKeyboard(View view) {
    }

	/**
	 * Request code 4564 is matched in onActivityResult, which also clears actionRunning.
	 */
	public void onChooseReceiver(View view) {
    	if(actionRunning)
    		return;
		actionRunning = true;
		Intent contactPickerIntent = new Intent(this, ContactPickerActivity.class);
		contactPickerIntent.putExtra("allow_groups", false);
		startActivityForResult(contactPickerIntent, 4564);
	}

	/**
	 * Opens the file manager in the download folder in pick mode. Request code 4565 is handled in
	 * onActivityResult.
	 */
	public void onChooseFile(View view) {
		if(actionRunning)
			return;
		actionRunning = true;
		Intent fileManagerIntent = new Intent(this, FileManagerActivity.class);
		fileManagerIntent.putExtra("folder", App.mDownloadFolder);
		fileManagerIntent.putExtra("pickFile", true);
		startActivityForResult(fileManagerIntent, 4565);
	}

	public void handleScannedQRCode(final String scanned) {
		// Only https links containing "/request/" are handled; any other scan does nothing.
		// Parsing runs on a new thread, and every view change is posted to the UI thread.
		if(scanned.startsWith("https://") && scanned.contains("/request/")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int beginIndex = scanned.indexOf("/request/")+"/request/".length();
					// No ';' after the marker means a compressed binary invoice rather than the
					// key=value form.
					if(!scanned.substring(beginIndex).contains(";")) {
						// compressed invoice
						try {
							// Maps the URL-safe alphabet back to standard Base64 before decoding.
							// Layout: phone length and phone, name length and name, product length
							// and product, a 4-byte amount in cents, a 4-byte order number, then 8
							// bytes holding the currency and timestamp.
							byte[] inv = Base64.decode(scanned.substring(beginIndex).replace('-', '+').replace('_', '/'), 0);
							// Each length is one signed byte, so only 0 to 127 work. A larger byte
							// reads as negative, the copy throws, and the catch only logs the
							// error.
							int phoneLen = inv[0];
							String buddyPhone = new String(Arrays.copyOfRange(inv, 1, 1+phoneLen), StandardCharsets.UTF_8);
							chatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(buddyPhone, 1);
							// An unknown phone number triggers a contact sync followed by a second
							// lookup.
							if(chatWith == null || chatWith.length() == 0) {
								XMPPTransfer.SyncContact(true, true, true, buddyPhone);
								chatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(buddyPhone, 1);
							}
							// Invoices always become type 3 (bill), which is spinner position 1 in
							// pay mode.
							mType = 3;
							int nameLen = inv[1+phoneLen];
							final String sendername = new String(Arrays.copyOfRange(inv, 2+phoneLen, 2+phoneLen+nameLen), StandardCharsets.UTF_8);
							XMPPTransfer.updateXMPPContactInDBbyUserid(chatWith, sendername, 2);
							int productLen = inv[2+phoneLen+nameLen];
							final String productname = new String(Arrays.copyOfRange(inv, 3+phoneLen+nameLen, 3+phoneLen+nameLen+productLen), StandardCharsets.UTF_8);
							// The remaining bytes must hold at least 16, or the reads below throw
							// and the catch logs the error.
							ByteBuffer buf = ByteBuffer.allocate(inv.length-3-phoneLen-nameLen-productLen);
							buf.order(ByteOrder.BIG_ENDIAN);
							buf.put(inv, 3+phoneLen+nameLen+productLen, inv.length-3-phoneLen-nameLen-productLen);
							((Buffer) buf).rewind();
							final int dAmount = buf.getInt();
   							mOrderNumber = buf.getInt();
   							long tsAndC = buf.getLong();
   							// The top 16 bits hold the currency and the low 48 bits a millisecond
   							// timestamp. Example: (2L << 48) | T gives currency 2 and timestamp T.
   							mCurrency = (int)(tsAndC >> 48);
   							final long finalTimestamp = tsAndC & 0x0000ffffffffffffL;

   							// Receiving a voucher invoice turns on the voucherEnabled preference.
   							if(mCurrency > 0) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
								prefs.edit().putBoolean("voucherEnabled", true).apply();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									long timeNow = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000L;
									// An invoice expires 30 minutes (1,800,000 ms) after its
									// timestamp on the server clock. The fields are then left
									// unfilled, although chatWith, mType, mOrderNumber and
									// mCurrency have already been set.
									if(finalTimestamp+30*60*1000 < timeNow) {
										Toast toast = Toast.makeText(App.getContext(), getString(R.string.expired), Toast.LENGTH_SHORT);
										toast.show();
										return;
									}
									EditText receiver = findViewById(R.id.receiver);
									receiver.setText(sendername);
									Spinner sItems = findViewById(R.id.paymentType);
									sItems.setSelection(mType - 2);
									EditText description = findViewById(R.id.myDescription);
									description.setText(productname);
									Switch dollar = findViewById(R.id.dollar);
									dollar.setChecked(true);
									dollar.setVisibility(View.GONE);
									EditText omegaAmount = findViewById(R.id.omegaAmount);
									EditText dollarAmount = findViewById(R.id.dollarAmount);
									// 1234 cents shows as "12.34". Writing the text fires the
									// dollar watcher, which converts at the rate for currency 0.
									// For vouchers the next line replaces the watcher's
									// floating-point result with the exact 1234 × 10,000 =
									// 12,340,000.
									dollarAmount.setText(String.format("%.2f", dAmount * 0.01));
									if(mCurrency > 0)
										exactOmegaValue = dAmount * 10000L;

									// Lock the invoice fields.
									description.setEnabled(false);
									description.setTextSize(28);
									description.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
									dollarAmount.setEnabled(false);
									dollarAmount.setTextSize(28);
									dollarAmount.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
									receiver.setEnabled(false);
									receiver.setTextSize(28);
									receiver.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

									TextView receiverLabel = findViewById(R.id.receiverLabel);
									receiverLabel.setVisibility(View.GONE);
									Button receiverChooseBtn = findViewById(R.id.chooseReceiver);
									receiverChooseBtn.setVisibility(View.GONE);
									LinearLayout typeLayout = findViewById(R.id.typeLayout);
									typeLayout.setVisibility(View.GONE);
									TextView descriptionLabel = findViewById(R.id.descriptionLabel);
									descriptionLabel.setVisibility(View.GONE);

									ImageView onlineIcon = findViewById(R.id.onlineIcon);
									onlineIcon.setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);

									LinearLayout omegaLayout = findViewById(R.id.omegaLayout);
									omegaLayout.setVisibility(View.GONE);
									TextView approx = findViewById(R.id.approx);
									approx.setVisibility(View.GONE);

									Button scanBtn = findViewById(R.id.scanQRButton);
									scanBtn.setVisibility(View.GONE);
									Button generateBtn = findViewById(R.id.generateButton);
									generateBtn.setBackgroundResource(R.drawable.round_button2);
									generateBtn.setTextSize(28);
								}
							});
							return;
						} catch (Exception e) {
							Log.e(TAG, "" + e);
							return;
						}
					}

					// An uncompressed code first restores the normal, editable layout, undoing any
					// locking left by an earlier invoice scan.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Switch amountCurr = findViewById(R.id.dollar);
							amountCurr.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);

							EditText editText = findViewById(R.id.omegaAmount);
							editText.setVisibility(View.VISIBLE);

							editText = findViewById(R.id.dollarAmount);
							editText.setEnabled(true);
							editText.setTextSize(18);
							editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
							editText = findViewById(R.id.myDescription);
							editText.setEnabled(true);
							editText.setTextSize(18);
							editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
							editText = findViewById(R.id.receiver);
							editText.setEnabled(true);
							editText.setTextSize(18);
							editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

							TextView receiverLabel = findViewById(R.id.receiverLabel);
							receiverLabel.setVisibility(View.VISIBLE);
							Button receiverChooseBtn = findViewById(R.id.chooseReceiver);
							receiverChooseBtn.setVisibility(View.VISIBLE);
							LinearLayout typeLayout = findViewById(R.id.typeLayout);
							typeLayout.setVisibility(View.VISIBLE);
							TextView descriptionLabel = findViewById(R.id.descriptionLabel);
							descriptionLabel.setVisibility(View.VISIBLE);

							ImageView onlineIcon = findViewById(R.id.onlineIcon);
							onlineIcon.setImageResource(mCurrency == 0 ? R.drawable.online : R.drawable.vou_online);

							LinearLayout omegaLayout = findViewById(R.id.omegaLayout);
							omegaLayout.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
							TextView approx = findViewById(R.id.approx);
							approx.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);

							Button scanBtn = findViewById(R.id.scanQRButton);
							scanBtn.setVisibility((chatWith == null && !isRequest) ? View.VISIBLE : View.GONE);
							Button generateBtn = findViewById(R.id.generateButton);
							generateBtn.setBackgroundColor(getResources().getColor(R.color.colorSecondary));
							generateBtn.setTextSize(14);
						}
					});
					// The phone number is the text between the marker and the first ';'. A sync
					// always runs before the lookup, and both happen on the background thread.
					String phoneNrReceiver = scanned.substring(beginIndex).split(";")[0];
					XMPPTransfer.SyncContact(true, true, true, phoneNrReceiver);
					chatWith = XMPPTransfer.getStringFromContactDBbyPhonenumber(phoneNrReceiver, 1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(chatWith != null) {
								String buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 30);
								if(buddyFullName == null || buddyFullName.length() == 0) {
									buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
								}
								EditText receiver = findViewById(R.id.receiver);
								receiver.setText(buddyFullName);
							}
							int typePos = scanned.indexOf(";typ=");
							if(typePos >= 0) {
								// Each numeric field is read up to the next ';', so it must not be
								// the last field in the string.
								int nextSemiColon = scanned.indexOf(';', typePos+5);
								mType = Integer.parseInt(scanned.substring(typePos+5, nextSemiColon));
								// File and URL types cannot be chosen in pay mode, so they become
								// type 4 (other). The spinner position is mType minus 2.
								if(mType < 2)
									mType = 4;
								Spinner sItems = findViewById(R.id.paymentType);
								sItems.setSelection(mType - 2);
							}
							int currPos = scanned.indexOf(";cur=");
							if(currPos >= 0) {
								int nextSemiColon = scanned.indexOf(';', currPos+5);
								mCurrency = Integer.parseInt(scanned.substring(currPos+5, nextSemiColon));
							}
							Switch amountCurr = findViewById(R.id.dollar);
							amountCurr.setEnabled(mCurrency == 0);
							LinearLayout omegaLayout = findViewById(R.id.omegaLayout);
							omegaLayout.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);
							TextView approx = findViewById(R.id.approx);
							approx.setVisibility(mCurrency == 0 ? View.VISIBLE : View.GONE);

							EditText dollarAmount = findViewById(R.id.dollarAmount);
							int omegaAmountPos = scanned.indexOf(";pom=");
							// pom is used only for currency 0. Example: pom=500000000 gives
							// 0.0005, shown as "0.00050000", with the dollar text at the current
							// rate.
							if(mCurrency == 0 && omegaAmountPos >= 0) {
								amountCurr.setChecked(false);
								EditText omegaAmount = findViewById(R.id.omegaAmount);
								omegaAmount.setEnabled(true);
								dollarAmount.setEnabled(false);
								int nextSemiColon = scanned.indexOf(';', omegaAmountPos+5);
								double dAmount = Long.parseLong(scanned.substring(omegaAmountPos+5, nextSemiColon)) * 0.000000000001;
								omegaAmount.setText(String.format("%.8f", dAmount));
								dollarAmount.setText(String.format("%.2f", dAmount * App.btcRate));
							}
							int dollarAmountPos = scanned.indexOf(";cdo=");
							// cdo switches to dollar entry. For vouchers exactOmegaValue is set
							// exactly, for example cdo=1234 gives 12,340,000. For currency 0 the
							// dollar watcher converts the amount.
							if(dollarAmountPos >= 0) {
								int nextSemiColon = scanned.indexOf(';', dollarAmountPos+5);
								amountCurr.setChecked(true);
								EditText omegaAmount = findViewById(R.id.omegaAmount);
								omegaAmount.setEnabled(mCurrency > 0);
								dollarAmount.setEnabled(true);
								long dAmount = Long.parseLong(scanned.substring(dollarAmountPos+5, nextSemiColon));
								dollarAmount.setText(String.format("%.2f", 0.01 * dAmount));
								if(mCurrency > 0)
									exactOmegaValue = dAmount * 10000;
							}
							int timeoutPos = scanned.indexOf(";due=");
							if(timeoutPos >= 0) {
								int nextSemiColon = scanned.indexOf(';', timeoutPos+5);
								int due = Integer.parseInt(scanned.substring(timeoutPos+5, nextSemiColon));

								String str;
								// The seconds are turned into the matching label so the spinner
								// position can be found by text. Example: due=3600 gives the
								// 1-hour label at position 3. Values that match no entry become
								// "???", which is not in the list.
								switch(due) {
									case 60:
										str = getString(R.string.time1min);
										break;
									case 5*60:
										str = getString(R.string.time5min);
										break;
									case 15*60:
										str = getString(R.string.time15min);
										break;
									case 60*60:
										str = getString(R.string.time1h);
										break;
									case 12*60*60:
										str = getString(R.string.time12h);
										break;
									case 24*60*60:
										str = getString(R.string.time1d);
										break;
									case 7*24*60*60:
										str = getString(R.string.time7d);
										break;
									case 14*24*60*60:
										str = getString(R.string.time14d);
										break;
									default:
										str = "???";
										break;
								}
								mDue = due;
								Spinner dItems = findViewById(R.id.due);
								dItems.setSelection(((ArrayAdapter)dItems.getAdapter()).getPosition(str));
							}
							int d_Pos = scanned.indexOf(";d=");
							if(d_Pos >= 0) {
								// The description runs to the next ';' or to the end of the
								// string.
								String descr = scanned.substring(d_Pos+3);
								int nextSemiColon = descr.indexOf(';');
								if(nextSemiColon >= 0)
									descr = descr.substring(0, nextSemiColon);
								EditText description = findViewById(R.id.myDescription);
								description.setText(descr);
							}
							// ";ro=1" anywhere in the code locks the amount, description, receiver
							// and type controls. The currency switch stays locked for vouchers
							// either way.
							boolean readOnly = (scanned.indexOf(";ro=1") >= 0);
							EditText editText = findViewById(R.id.myDescription);
							editText.setEnabled(!readOnly);
							editText = findViewById(R.id.omegaAmount);
							editText.setEnabled(!readOnly);
							amountCurr = findViewById(R.id.dollar);
							amountCurr.setEnabled(!readOnly && mCurrency == 0);
							editText = findViewById(R.id.dollarAmount);
							editText.setEnabled(!readOnly);
							editText = findViewById(R.id.receiver);
							editText.setEnabled(!readOnly);
							Spinner sItems = findViewById(R.id.paymentType);
							sItems.setEnabled(!readOnly);
							Button chooseBtn = findViewById(R.id.chooseReceiver);
							chooseBtn.setEnabled(!readOnly);

							// The ";f=" and ";al=" fields are looked up but not evaluated.
							scanned.indexOf(";f=");
							int mThumbnailPos = scanned.indexOf(";al=");
							if(mThumbnailPos >= 0) {
								scanned.indexOf(';', mThumbnailPos+4);
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first for every result, since each picker or scan launched here set it.
		actionRunning = false;
		// Returns a non-null result only for the scanner's request code, so picker results go to
		// the switch below.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() != null) {
				handleScannedQRCode(result.getContents());
			}
		} else {
			switch(requestCode) {
				case 4564:
					// contact picked
					if (resultCode == RESULT_OK && data != null) {
						final String[] contact_data = data.getStringArrayExtra("contact_data");
						if(contact_data.length > 0) {
							if(contact_data[0] != null) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
								String myOtherUserids = prefs.getString("other_registered_users_with_same_os_id", "");
								// Rejects the user's own id and any id listed in the stored "other
								// registered users" preference, checked as a substring.
								if (!contact_data[0].equals(App.XMPPGlobals.getMyXmppUserid()) && !myOtherUserids.contains(contact_data[0])) {
									// Only accept contacts that are Omega-enabled.
									String omegaInfo = XMPPTransfer.getStringFromContactDBbyUserid(contact_data[0], 6);
									if(omegaInfo != null && omegaInfo.length() != 0) {
										chatWith = contact_data[0];
										if (chatWith != null) {
											String buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 30);
											if(buddyFullName == null || buddyFullName.length() == 0) {
												buddyFullName = XMPPTransfer.getStringFromContactDBbyUserid(chatWith, 3);
											}
											EditText receiver = findViewById(R.id.receiver);
											receiver.setText(buddyFullName);
										}
									} else {
										Toast toast = Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT);
										toast.show();
									}
								} else {
									Toast toast = Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						}
					}
					break;

				case 4565:
					// file picked
					if (resultCode == RESULT_OK && data != null) {
						// The file extra holds one path or several joined by ';'. The description
						// shows a file name or a count, plus the total size, and is locked.
						mSelectedFiles = data.getStringExtra("file");
						EditText description = findViewById(R.id.myDescription);
						String fileName;
						String[] files = data.getStringExtra("file").split(";");
						if(files.length > 1) {
							// Replaces the %COUNT% placeholder. For example, three files give a
							// count of 3.
							fileName = getString(R.string.nFiles).replace("%COUNT%", String.format("%d", files.length));
						} else
							fileName = mSelectedFiles.substring(mSelectedFiles.lastIndexOf('/')+1);
						long totalFileSize = 0;
						for(String file: files) {
							totalFileSize += (new File(file)).length();
						}
						description.setText(fileName + String.format(" (%s)", ToastActivity.humanReadableByteCount(totalFileSize)));
						description.setEnabled(false);
						ImageView imageView = findViewById(R.id.previewImage);
						if(files.length > 1)
							imageView.setImageResource(R.drawable.file_multi);
						else {
							String ext = "";
							// The extension is lower-cased with Locale.ROOT. A name without a dot
							// gets an empty extension and its icon.
							if(files[0].contains("."))
								ext = files[0].substring(files[0].lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
							if(ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp")) {
								File mImageFile = new File(files[0]);
								// Existing image files of at least 67 bytes get a decoded preview.
								// Smaller or missing files get the icon for their extension.
								if (mImageFile.exists() && mImageFile.length() >= 67) {
									imageView.setImageBitmap(App.decodeFile(mImageFile.getAbsolutePath(), 80));
								} else
									imageView.setImageResource(App.imageFromFileExt(ext));
							} else
								imageView.setImageResource(App.imageFromFileExt(ext));
						}
					}
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard's current visibility instead of only hiding it.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
}
