package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRenderer.Page;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the touch listener of the top layout, so touching outside a field hides the soft
 * keyboard through onTouch.
 */
public class ServiceActivity extends AppCompatActivity implements View.OnTouchListener {

	public static final String TAG = ServiceActivity.class.getCanonicalName();
	/**
	 * Set by onActivityResult when the settings screen opened for a call permission returns; the
	 * next myRequestPermissions call that still finds a permission missing shows a toast instead
	 * of the system prompt, and every such call clears it again.
	 */
	public boolean backFromSystemSettings;
	/**
	 * Wall-clock milliseconds taken right before requestPermissions, so onRequestPermissionsResult
	 * can judge from the elapsed time whether the system showed a dialog.
	 */
	public long permissionRequestTime;
	/**
	 * True once the user is known to have seen a permission prompt, either from a rationale flag
	 * in myRequestPermissions or from a slow reply in onRequestPermissionsResult; while it is
	 * false, a denial opens the settings dialog.
	 */
	public boolean userIsAware;
	/**
	 * Short names of the denied permissions, each followed by a newline, rebuilt on every
	 * permission result and shown as the message of the settings dialog.
	 */
	public String missingPermissions;

	/**
	 * Returns true only when every listed permission is already granted. Otherwise it either
	 * starts a system request and times it for onRequestPermissionsResult, or, right after a
	 * return from the settings screen, only shows a toast; both paths return false and nothing
	 * here retries the caller's action. Example: RECORD_AUDIO granted and CAMERA refused before
	 * with a rationale pending gives userIsAware true, a request for both, and false.
	 */
	public boolean myRequestPermissions(String[] permission, int requestCode) {
		// Reset on each call so only a rationale flag seen now marks the user as aware.
		userIsAware = false;
		boolean permalloworoff = false;
		for (String aPermission : permission) {
			if (checkSelfPermission(aPermission) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(aPermission)) {
					// User has already been asked once.
					userIsAware = true;
				}
				// One missing permission sends the whole array to the request, including the ones
				// already granted.
				permalloworoff = true;
			}
		}
		// Nothing is missing, so the settings-return flag is cleared and a later denial gets a
		// fresh system request.
		if (!permalloworoff) {
			backFromSystemSettings = false;
			return true;
		}
		if (!backFromSystemSettings) {
			permissionRequestTime = System.currentTimeMillis();
			requestPermissions(permission, requestCode);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(App.getContext(),
							getText(R.string.allowInSystemSettings),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Cleared on every path that does not return true, so one return from the settings screen
		// suppresses exactly one request.
		backFromSystemSettings = false;
		return false;
	}

	/**
	 * The listing being edited. Loading reads it into the form, the watchers and spinner listeners
	 * stamp "lastmodified" in it, the sample adapter reads and edits its "samples" array in place,
	 * and updateServiceFromForm copies every form field into it.
	 */
	public JSONObject service;
	/**
	 * Counts onItemSelected callbacks of the location spinner, the category spinner and the
	 * subcategory spinner built by the category listener, all together. Those listeners treat a
	 * selection as a user change only once the count has reached 2, so the first two callbacks,
	 * such as those following setSelection in onCreate, neither clear the loaded category or
	 * location nor stamp "lastmodified".
	 */
	public int userChosen = 0;
	/**
	 * Category key of the listing with parts separated by "/"; the first part selects the
	 * top-level entry and the first two parts the subcategory entry. Null means no category is
	 * chosen, which isPart0OK rejects.
	 */
	public String selectedCat;
	/**
	 * Value from XMPPPhonenumber.name2country for the chosen spinner label; null means none, and
	 * updateServiceFromForm then removes "location" from the listing.
	 */
	public String selectedLoc;
	/**
	 * File names relative to the app files directory for the three picture slots, null for an
	 * empty slot. deleteImage and the onImage1/onImage2 redirects keep the filled slots packed
	 * from image0 upward.
	 */
	public String image0;
	public String image1;
	public String image2;
	/**
	 * File name of the single video; a pick or a capture always sets a name ending in ".mp4".
	 */
	public String video0;
	/**
	 * File names of the two document slots; onDoc1 fills doc0 first while it is empty.
	 */
	public String doc0;
	public String doc1;
	/**
	 * True while the tag watcher rewrites its own text, so the nested watcher calls neither record
	 * nor re-check that rewrite.
	 */
	public boolean editRunning;
	/**
	 * Tag text as it was before the current edit; the tag watcher restores it when an edit is
	 * refused.
	 */
	public String previous;
	/**
	 * The "lastmodified" of the listing as it arrived in the intent, 0 for a new listing. A later
	 * local stamp above it means unpublished changes, which the back key and updateServiceFromForm
	 * check.
	 */
	public long publishedLastModified;
	/**
	 * Intent extra "type": 0 shows the service wording, the call prices, the standard-tier switch
	 * and all top-level categories but the last; any other value shows the job wording and only
	 * the last top-level category.
	 */
	public int type;
	/**
	 * Set when a sample's files are deleted while the listing already has an "images" key; the
	 * back key then forces a publish attempt instead of leaving.
	 */
	public boolean unsavedPermanentChanges = false;

	/**
	 * Collects the short names of denied permissions; on an empty result or any denial it decides
	 * whether the user saw a system dialog and, if not, offers the settings screen. Example: a
	 * reply 150 ms after the request with no rationale opens the settings dialog, while a reply
	 * after 3 seconds only marks the user aware.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		missingPermissions = "";
		int i = 0;
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				String myPermission = permissions[i];
				// Keeps the text after the last dot, so "android.permission.CAMERA" is listed as
				// "CAMERA".
				myPermission = myPermission.substring(
						myPermission.lastIndexOf(".") + 1);
				missingPermissions += myPermission + "\n";
			}
			i++;
		}
		// An empty result array, as when the request is interrupted, also counts as a denial.
		if (grantResults.length == 0 || missingPermissions.length() > 0) {
			// A reply within 600 ms is taken as a refusal with no dialog shown, which leads to the
			// settings offer.
			if (System.currentTimeMillis() - permissionRequestTime > 600)
				// a dialog was shown to the user
			{
				userIsAware = true;
			}
			if (!userIsAware) {
				openSystemSettings(requestCode);
			}
		} else {
			// Only a fully granted result reaches the superclass; nothing here restarts the action
			// that asked for the permission.
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Builds the form from the intent: applies the type wording, wires switches, checkboxes and
	 * text watchers, loads the listing into the fields and media slots, and fills the location,
	 * category and subcategory spinners. The text watchers are attached only after the fields are
	 * filled, so loading does not stamp "lastmodified" through them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Loads FunctionChoiceActivity.categories, which the category spinner below reads; while
		// it is null the category list stays empty.
		FunctionChoiceActivity.loadCategories(false);

		LinearLayout top = findViewById(R.id.top);
		assert top != null;
		top.setOnTouchListener(this);

		// Defaults to 0, the service layout, when the extra is missing.
		type = getIntent().getIntExtra("type", 0);
		LinearLayout callSection = findViewById(
				R.id.callSection);
		assert callSection != null;
		// Call prices are offered only for type 0.
		callSection.setVisibility(
				type == 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.promoteCategory)).setText(
				type == 0 ? R.string.promoteCategory :
						R.string.promoteJobCategory);
		((TextView) findViewById(R.id.promoteDescription)).setText(
				type == 0 ? R.string.promoteDescription :
						R.string.promoteJobDescription);
		((TextView) findViewById(R.id.promoteDocs)).setText(
				type == 0 ? R.string.promoteDocs :
						R.string.promoteJobDocs);
		((TextView) findViewById(R.id.promoteImages)).setText(
				type == 0 ? R.string.promoteImages :
						R.string.promoteJobImages);
		((TextView) findViewById(R.id.promoteMedia)).setText(
				type == 0 ? R.string.promoteMedia :
						R.string.promoteJobMedia);
		((TextView) findViewById(R.id.promoteTags)).setText(
				type == 0 ? R.string.promoteTags :
						R.string.promoteJobTags);
		((TextView) findViewById(R.id.promoteTitle)).setText(
				type == 0 ? R.string.promoteTitle :
						R.string.promoteJobTitle);
		((TextView) findViewById(R.id.promoteVideos)).setText(
				type == 0 ? R.string.promoteVideos :
						R.string.promoteJobVideos);
		((TextView) findViewById(R.id.serviceTitleLabel)).setText(
				type == 0 ? R.string.serviceTitle :
						R.string.minijobTitle);
		((TextView) findViewById(R.id.hourPriceLabel)).setText(
				type == 0 ? R.string.hourPrice :
						R.string.hourWage);
		((TextView) findViewById(R.id.basicPackageLabel)).setText(
				type == 0 ? R.string.basicPackage :
						R.string.basicTask);

		// The standard-tier switch shows only for type 0. Turning it off also hides the premium
		// block, though the premium switch keeps its checked state.
		Switch enableStandard = findViewById(R.id.enableStandard);
		assert enableStandard != null;
		enableStandard.setVisibility(
				type == 0 ? View.VISIBLE : View.GONE);
		enableStandard.setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						((LinearLayout) findViewById(R.id.standard)).setVisibility(
								isChecked ? View.VISIBLE : View.GONE);
						if (! isChecked)
							((LinearLayout) findViewById(R.id.premium)).setVisibility(
									View.GONE);
					}
				});
		Switch enablePremium = findViewById(R.id.enablePremium);
		assert enablePremium != null;
		// Shows or hides the premium block; isPart2OK and updateServiceFromForm read the switch
		// state, not the block visibility.
		enablePremium.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				((LinearLayout) findViewById(R.id.premium)).setVisibility(
						isChecked ? View.VISIBLE : View.GONE);
			}
		});

		final EditText searchTags = findViewById(R.id.searchTags);
		final EditText serviceTitle = findViewById(R.id.serviceTitle);
		assert serviceTitle != null;
		serviceTitle.setHint(type == 0 ?
				R.string.servicePlaceholder : R.string.minijobPlaceholder);
		final EditText description = findViewById(R.id.description);
		final EditText hourPrice = findViewById(R.id.hourPrice);
		final EditText basicPrice = findViewById(R.id.basicprice);
		final EditText basicName = findViewById(R.id.basicname);
		final EditText basicDescription = findViewById(
				R.id.basicdescription);
		final EditText standardPrice = findViewById(R.id.standardprice);
		final EditText standardName = findViewById(R.id.standardname);
		final EditText standardDescription = findViewById(
				R.id.standarddescription);
		final EditText premiumPrice = findViewById(R.id.premiumprice);
		final EditText premiumName = findViewById(R.id.premiumname);
		final EditText premiumDescription = findViewById(
				R.id.premiumdescription);
		final CheckBox voiceCall = findViewById(R.id.voiceCall);
		assert voiceCall != null;
		final EditText voiceCallPrice = findViewById(R.id.voiceCallPrice);
		final CheckBox videoCall = findViewById(R.id.videoCall);
		assert videoCall != null;
		final EditText videoCallPrice = findViewById(R.id.videoCallPrice);
		final TextView voicePerMin = findViewById(R.id.voicePerMin);
		final TextView videoPerMin = findViewById(R.id.videoPerMin);
		// Shows the billing hint while either call box is checked. Unchecking clears the price,
		// its red border and the per-minute label; checking asks for the microphone permission
		// under a request code that onActivityResult matches after a visit to the settings screen.
		voiceCall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				TextView billingHint = (TextView) ServiceActivity.this.findViewById(
						R.id.billingHint);
				billingHint.setVisibility(
						(voiceCall.isChecked() || videoCall.isChecked())
								? View.VISIBLE : View.GONE);
				voiceCallPrice.setEnabled(isChecked);
				if (! isChecked) {
					voiceCallPrice.setText("");
					voiceCallPrice.setBackgroundResource(R.drawable.border);
					voicePerMin.setText("");
				} else {
					// Android 12 (S) and later also needs BLUETOOTH_CONNECT
					String[] permissions;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						permissions = new String[]{ Manifest.permission.RECORD_AUDIO,
								Manifest.permission.BLUETOOTH_CONNECT };
					else
						permissions = new String[]{ Manifest.permission.RECORD_AUDIO };
					// The return value is ignored, so the box stays checked even when a permission
					// is refused.
					myRequestPermissions(permissions,
							91246243);
				}
			}
		});
		// Same as the voice box, with the camera permission added to the request and its own
		// request code.
		videoCall.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				TextView billingHint = (TextView) ServiceActivity.this.findViewById(
						R.id.billingHint);
				billingHint.setVisibility(
						(voiceCall.isChecked() || videoCall.isChecked())
								? View.VISIBLE : View.GONE);
				videoCallPrice.setEnabled(isChecked);
				if (! isChecked) {
					videoCallPrice.setText("");
					videoCallPrice.setBackgroundResource(R.drawable.border);
					videoPerMin.setText("");
				} else {
					// Android 12 (S) and later also needs BLUETOOTH_CONNECT
					String[] permissions;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						permissions = new String[]{ Manifest.permission.RECORD_AUDIO,
								Manifest.permission.CAMERA,
								Manifest.permission.BLUETOOTH_CONNECT };
					else
						permissions = new String[]{ Manifest.permission.RECORD_AUDIO,
								Manifest.permission.CAMERA };
					myRequestPermissions(permissions,
								91246242);
				}
			}
		});
		RecyclerView samples = findViewById(R.id.samples);
		assert samples != null;
		// Puts a 10 px gap to the right of every sample tile except the last.
		samples.addItemDecoration(new HorizontalSpaceItemDecoration(10));
		// Editing an existing listing: the declaration box starts checked and the listing's
		// "lastmodified" becomes the published baseline; a parse error is swallowed.
		if (getIntent().getStringExtra("service") != null) {
			try {
				String jsonStr = getIntent().getStringExtra("service");
				service = new JSONObject(jsonStr);
				((CheckBox) findViewById(R.id.ownDeclaration)).setChecked(true);
				publishedLastModified = service.getLong("lastmodified");
			} catch (JSONException e) {
			}
		} else {
			// New listing: only an "id" from XMPPTransfer.getNewIdent() is set, and
			// publishedLastModified stays 0.
			service = new JSONObject();
			String ident = XMPPTransfer.getNewIdent();
			try {
				service.put("id", ident);
			} catch (Exception e) {
			}
		}
		// One try covers all loading steps, so the first missing key ends the loading. For a new
		// listing, which holds only "id", getString("title") throws right after the adapter is
		// set, so every field and slot keeps its layout default and selectedCat and selectedLoc
		// stay null.
		try {
			samples.setAdapter(new SampleAdapter());
			serviceTitle.setText(service.getString("title"));
			description.setText(service.getString("description"));
			// Tags are stored comma-separated and shown space-separated: "web,design" appears as
			// "web design"; updateServiceFromForm turns the spaces back into commas.
			searchTags.setText(service.has("searchtags") ?
					service.getString("searchtags").replace(",", " ") : "");
			// Prices are parsed with Double.parseDouble and shown with two decimals in the default
			// locale, so "12.5" shows as "12.50", or "12,50" where the comma is the decimal mark;
			// the price watchers parse the field with that same locale.
			hourPrice.setText(String.format("%.2f",
					Double.parseDouble(service.getString("hourprice"))));
			basicPrice.setText(String.format("%.2f",
					Double.parseDouble(service.getString("price"))));
			// The box follows the presence of "voicecallprice". When this changes the box state
			// its listener runs as well, so loading a listing with a call price also asks for the
			// call permissions.
			voiceCall.setChecked(service.has("voicecallprice"));
			if (voiceCall.isChecked()) {
				double price =
						Double.parseDouble(service.getString("voicecallprice"));
				voiceCallPrice.setText(String.format(
						"%.2f", price));
				voiceCallPrice.setEnabled(true);
				// The call price is per hour and the label divides by 60: 30.00 gives "~ 0.50
				// $/min".
				voicePerMin.setText(String.format(
						"~ %.2f $/min", price / 60));
			} else {
				voiceCallPrice.setText("");
				voiceCallPrice.setEnabled(false);
				voicePerMin.setText("");
			}
			videoCall.setChecked(service.has("videocallprice"));
			if (videoCall.isChecked()) {
				double price =
						Double.parseDouble(service.getString("videocallprice"));
				videoCallPrice.setText(String.format(
						"%.2f", price));
				videoCallPrice.setEnabled(true);
				videoPerMin.setText(String.format(
						"~ %.2f $/min", price / 60));
			} else {
				videoCallPrice.setText("");
				videoCallPrice.setEnabled(false);
				videoPerMin.setText("");
			}
			if (service.has("basicname"))
				basicName.setText(service.getString("basicname"));
			else
				basicName.setText("");
			if (service.has("basicdescription"))
				basicDescription.setText(
						service.getString("basicdescription"));
			else
				basicDescription.setText("");
			// A standard tier counts as enabled only with a price above 0; its name and
			// description keys must then exist, or getString throws and ends the loading.
			if (service.has("standardprice")) {
				double price =
						Double.parseDouble(service.getString("standardprice"));
				((Switch) findViewById(R.id.enableStandard)).setChecked(
						price > 0);
				standardPrice.setText(String.format("%.2f", price));
				standardName.setText(service.getString("standardname"));
				standardDescription.setText(
						service.getString("standarddescription"));
			}
			if (service.has("premiumprice")) {
				double price =
						Double.parseDouble(service.getString("premiumprice"));
				((Switch) findViewById(R.id.enablePremium)).setChecked(
						price > 0);
				premiumPrice.setText(String.format("%.2f", price));
				premiumName.setText(service.getString("premiumname"));
				premiumDescription.setText(
						service.getString("premiumdescription"));
			}
			((Switch) findViewById(R.id.fixedPrice)).setChecked(true);
			// Category and location are kept in fields; the spinners built further down preselect
			// their entries from them.
			selectedCat = service.getString("category");
			selectedLoc = service.has("location") ?
					service.getString("location") : null;
			// Media lists are read as JSON arrays; at most three pictures, one video and two
			// documents are taken, and further entries are ignored.
			JSONArray images = service.has("images") ?
					service.getJSONArray("images") : new JSONArray();
			image0 = images.length() > 0 ? images.getString(0) : null;
			image1 = images.length() > 1 ? images.getString(1) : null;
			image2 = images.length() > 2 ? images.getString(2) : null;
			JSONArray videos = service.has("videos") ?
					service.getJSONArray("videos") : new JSONArray();
			video0 = videos.length() > 0 ? videos.getString(0) : null;
			JSONArray docs = service.has("documents") ?
					service.getJSONArray("documents") : new JSONArray();
			doc0 = docs.length() > 0 ? docs.getString(0) : null;
			doc1 = docs.length() > 1 ? docs.getString(1) : null;
			// A filled slot shows the stored file at full opacity; an empty one shows a
			// placeholder at half opacity, the look every empty media slot in this class uses.
			ImageView v = findViewById(R.id.image0);
			if (image0 != null) {
				String imagePath = App.getContext().getFilesDir() +
						"/" + image0;
				v.setImageURI(Uri.fromFile(new File(imagePath)));
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.imageedit);
				v.setAlpha(.5f);
			}
			v = findViewById(R.id.image1);
			if (image1 != null) {
				String imagePath = App.getContext().getFilesDir() +
						"/" + image1;
				v.setImageURI(Uri.fromFile(new File(imagePath)));
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.imageedit);
				v.setAlpha(.5f);
			}
			v = findViewById(R.id.image2);
			if (image2 != null) {
				String imagePath = App.getContext().getFilesDir() +
						"/" + image2;
				v.setImageURI(Uri.fromFile(new File(imagePath)));
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.imageedit);
				v.setAlpha(.5f);
			}
			v = findViewById(R.id.video0);
			if (video0 != null) {
				String displayVideo = App.getContext().getFilesDir() +
						"/" + video0;
				Bitmap preview =
						ThumbnailUtils.createVideoThumbnail(displayVideo, 1);
				v.setImageBitmap(preview);
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.file_mov);
				v.setAlpha(.5f);
			}
			v = findViewById(R.id.doc0);
			Bitmap bitmap;
			if (doc0 != null) {
				// A PDF document shows its first page rendered into a 400x300 bitmap; any other
				// document shows the icon App.imageFromFileExt gives for the text after the last
				// dot, so "notes.zip" uses the "zip" icon.
				if (doc0.endsWith(".pdf")) {
					bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444); // this creates a MUTABLE bitmap
					String docPath = App.getContext().getFilesDir() +
							"/" + doc0;
					ParcelFileDescriptor mFileDescriptor =
							ParcelFileDescriptor.open(
									new File(docPath),
									ParcelFileDescriptor.MODE_READ_ONLY);
					PdfRenderer mRenderer = new PdfRenderer(mFileDescriptor);
					// render the first page as preview
					Page mCurrentPage = mRenderer.openPage(0);
					mCurrentPage.render(bitmap, null, null,
							PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					// The page is closed before its renderer, and closing the renderer also closes
					// the file descriptor it was given.
					mCurrentPage.close();
					mRenderer.close();
				} else {
					bitmap = BitmapFactory.decodeResource(
							getResources(),
							App.imageFromFileExt(doc0.substring(doc0.lastIndexOf('.')+1)));
				}
				v.setImageBitmap(bitmap);
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.file_pdf);
				v.setAlpha(.5f);
			}
			// The second document slot follows the same preview rules.
			v = findViewById(R.id.doc1);
			if (doc1 != null) {
				if (doc1.endsWith(".pdf")) {
					bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444); // this creates a MUTABLE bitmap
					String docPath = App.getContext().getFilesDir() +
							"/" + doc1;
					ParcelFileDescriptor mFileDescriptor =
							ParcelFileDescriptor.open(
									new File(docPath),
									ParcelFileDescriptor.MODE_READ_ONLY);
					PdfRenderer mRenderer = new PdfRenderer(mFileDescriptor);
					// render the first page as preview
					Page mCurrentPage = mRenderer.openPage(0);
					mCurrentPage.render(bitmap, null, null,
							PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					mCurrentPage.close();
					mRenderer.close();
				} else {
					bitmap = BitmapFactory.decodeResource(
							getResources(),
							App.imageFromFileExt(doc1.substring(doc1.lastIndexOf('.')+1)));
				}
				v.setImageBitmap(bitmap);
				v.setAlpha(1f);
			} else {
				v.setImageResource(R.drawable.file_pdf);
				v.setAlpha(.5f);
			}
		} catch (Exception e) {
		}

		// Each required field drops its red border, set by the isPart checks, once it holds text;
		// the name and description watchers below work the same way.
		description.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (s.toString().length() > 0) {
					description.setBackgroundResource(R.drawable.border);
				}
			}
		});
		// Refuses any edit that adds a comma or makes more than five space-separated pieces, by
		// restoring the text saved before the edit. Example: "a b c d e" followed by a space is
		// kept, because split drops the trailing empty piece, but typing "f" then gives six pieces
		// and reverts; two spaces in a row count as an extra empty piece.
		searchTags.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String s1 = s.toString();
				String[] tags = s1.split(" ");
				if (!editRunning && (s1.contains(",") || tags.length > 5)) {
					// The clear and append re-enter this watcher; the flag keeps beforeTextChanged
					// from overwriting previous with the refused text and prevents a second check
					// of the restored text.
					editRunning = true;
					s.clear();
					s.append(previous);
					editRunning = false;
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
				if (!editRunning)
					previous = s.toString();
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		// Title edits remove the red border and stamp "lastmodified" in server-adjusted seconds.
		serviceTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0)
					serviceTitle.setBackgroundResource(R.drawable.border);
				// Local seconds plus App.mDiffNosServerTimeVsLocalTime; for App.isLoyalTester()
				// the stamp is set back 6 days, 518400 seconds. The spinner, sample and save code
				// repeat this stamping rule.
				long now64 = System.currentTimeMillis() / 1000;
				now64 += App.mDiffNosServerTimeVsLocalTime;
				try {
					if (App.isLoyalTester()) {
						service.put("lastmodified", now64 - 6 * 24 * 3600);
						// 6
						// days
					} else {
						service.put("lastmodified", now64);
					}
				} catch (JSONException e) {
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		hourPrice.addTextChangedListener(new TextWatcher() {

			// App.fixSeparator runs first, then the text is parsed with the default-locale
			// NumberFormat, and empty or unparseable text counts as 0. Above 250 the field is
			// replaced by 250.00 and a toast shown; that setText re-enters this watcher with 250,
			// which passes. Example: "300" becomes "250.00".
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					hourPrice.setBackgroundResource(R.drawable.border);
				}
				if (value > 250) {
					hourPrice.setText(String.format("%.2f", 250.));
					Toast.makeText(ServiceActivity.this,
							getString(R.string.maxPrice),
							Toast.LENGTH_SHORT).show();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		voiceCallPrice.addTextChangedListener(new TextWatcher() {

			// Same parse and 250 cap as the hourly price, after which the per-minute label follows
			// the value: 120 shows "~ 2.00 $/min", and a capped 300 shows the label for 250.
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					voiceCallPrice.setBackgroundResource(R.drawable.border);
				}
				if (value > 250) {
					value = 250;
					voiceCallPrice.setText(String.format("%.2f", value));
					Toast.makeText(ServiceActivity.this,
							getString(R.string.maxPrice),
							Toast.LENGTH_SHORT).show();
				}
				TextView tv =
						(TextView) ServiceActivity.this.findViewById(R.id.voicePerMin);
				tv.setText(String.format("~ %.2f $/min", value / 60));
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		videoCallPrice.addTextChangedListener(new TextWatcher() {

			// The video call price gets the same cap and per-minute label as the voice price.
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					videoCallPrice.setBackgroundResource(R.drawable.border);
				}
				if (value > 250) {
					value = 250;
					videoCallPrice.setText(String.format("%.2f", value));
					Toast.makeText(ServiceActivity.this,
							getString(R.string.maxPrice),
							Toast.LENGTH_SHORT).show();
				}
				TextView tv =
						(TextView) ServiceActivity.this.findViewById(R.id.videoPerMin);
				tv.setText(String.format("~ %.2f $/min", value / 60));
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		basicPrice.addTextChangedListener(new TextWatcher() {

			// The basic price must stay below 3000: 3000 or more is replaced by 2999.00, so "3500"
			// becomes "2999.00".
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					basicPrice.setBackgroundResource(R.drawable.border);
				}
				if (value >= 3000) {
					basicPrice.setText(String.format("%.2f", 2999.));
					Toast.makeText(ServiceActivity.this, "maximum $2999",
							Toast.LENGTH_SHORT).show();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		basicName.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					basicName.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		basicDescription.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					basicDescription.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		standardName.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					standardName.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		standardDescription.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					standardDescription.setBackgroundResource(
							R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		standardPrice.addTextChangedListener(new TextWatcher() {

			// Standard and premium prices get no upper limit here, only the border reset once the
			// value is above 0.
			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					standardPrice.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		premiumName.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					premiumName.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		premiumDescription.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					premiumDescription.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		premiumPrice.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				App.fixSeparator(s);
				String s1 = s.toString();
				NumberFormat nf =
						NumberFormat.getInstance(Locale.getDefault());
				Number n = 0.;
				try {
					n = nf.parse(s1);
				} catch (Exception e) {
				}
				double value = n.doubleValue();
				if (value > 0) {
					premiumPrice.setBackgroundResource(R.drawable.border);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
		// Index 0 is the unspecified entry. The loop skips the first key of name2country and adds
		// the rest, counting their list index in j, and pos ends on the entry whose mapped value
		// equals selectedLoc. Example: a match on the third key gives index 2, since the second
		// key sits at 1.
		Spinner location = findViewById(R.id.location);
		final List<String> locationList = new ArrayList<>();
		locationList.add(getString(R.string.unspecified));
		int pos = 0;
		int j = 0;
		boolean first = true;
		for (String country : XMPPPhonenumber.name2country.keySet()) {
			if (first) {
				first = false;
				continue;
			}
			locationList.add(country);
			j++;
			// Every mapped value must be non-null, since equals is called on it.
			if (selectedLoc != null &&
					XMPPPhonenumber.name2country.get(country).equals(selectedLoc)) {
				pos = j;
			}
		}
		final ArrayAdapter<String> couAdapter =
				new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item,
						locationList);
		couAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		location.setAdapter(couAdapter);
		location.setSelection(pos);
		// Maps the chosen label back through name2country and stamps the listing, but only once
		// userChosen has reached 2; every callback raises the shared counter.
		location.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
											   View row, int position, long id) {
						if (userChosen >= 2) {
							selectedLoc = XMPPPhonenumber.name2country.get(
									couAdapter.getItem(position));
							long now64 = System.currentTimeMillis() / 1000;
							now64 += App.mDiffNosServerTimeVsLocalTime;
							try {
								if (App.isLoyalTester()) {
									service.put("lastmodified", now64 - 6 * 24 * 3600);
									// 6
									// days
								} else {
									service.put("lastmodified", now64); // put changes
								}
							} catch (Exception e) {
							}
						}
						userChosen++;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Parts of the loaded category, used to preselect the top-level entry here and the
		// subcategory entry when the category listener builds its list.
		String category[] = null;
		if (selectedCat != null) {
			category = selectedCat.split("/");
		}
		MySpinner cat = findViewById(R.id.category);
		assert cat != null;
		List<String> catList = new ArrayList<>();
		int pos2 = 0;
		Category c;
		// Type 0 lists a placeholder and every top-level category but the last, preselecting the
		// one whose key equals the first key part; other types list only the last top-level
		// category, with no placeholder. Example: children A, B, C give "select", A, B for type 0
		// and just C otherwise.
		if (FunctionChoiceActivity.categories != null) {
			if (type == 0) {
				catList.add(getString(R.string.selectCategory));
				for (int i = 0; i < FunctionChoiceActivity.categories.children.size() - 1; i++) {
					c = FunctionChoiceActivity.categories.children.get(i);
					if (category != null && category.length > 0 &&
							category[0].equals(c.key)) {
						pos2 = catList.size();
					}
					catList.add(c.val);
				}
			} else {
				int last =  FunctionChoiceActivity.categories.children.size() - 1;
				if (last >= 0)
					catList.add(FunctionChoiceActivity.categories.children.get(last).val);
			}
		}
		final ArrayAdapter<String> catAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				catList);
		catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cat.setAdapter(catAdapter);
		// The spinner's own background, put back when a red border from isPart0OK is to be
		// removed.
		final Drawable origBg = cat.getBackground();
		cat.setOnItemSelectedEvenIfUnchangedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View row, int position,
											   long id) {
						// Turns the spinner position into a child index: for type 0 the
						// placeholder shifts it by one, so position 2 is child 1; for other types
						// it is always the last child.
						int parent2;
						// main category choice events:
						parent2 = position;
						if (type == 0)
							parent2--;
						else
							parent2 = FunctionChoiceActivity.categories.children.size() - 1;
						String category[] = null;
						String selectedParent = null;
						if (selectedCat != null) {
							category = selectedCat.split("/");
						}
						// The first two key parts, e.g. "a/b" from "a/b/c", identify the
						// subcategory entry to preselect.
						if (category != null && category.length > 1)
							selectedParent = category[0] + "/" + category[1];
						// A user change of the top-level category drops the subcategory choice,
						// stamps the listing and starts the subcategory list at its placeholder.
						if (userChosen >= 2) {
							selectedCat = null;
							long now64 = System.currentTimeMillis() / 1000;
							now64 += App.mDiffNosServerTimeVsLocalTime;
							try {
								if (App.isLoyalTester()) {
									service.put("lastmodified", now64 - 6 * 24 * 3600);
									// 6
									// days
								} else {
									service.put("lastmodified", now64); // put changes
								}
							} catch (Exception e) {
							}
							selectedParent = null;
						}
						// Position 0 is the placeholder for type 0, or the only entry for types
						// other than 0 and 1: the subcategory spinner hides and no category is
						// chosen.
						if (position <= 0 && type != 1) {
							Spinner subcategory =
									(Spinner) ServiceActivity.this.findViewById(
											R.id.subcategory);
							assert subcategory != null;
							subcategory.setVisibility(View.GONE);
							selectedCat = null;
						} else {
							// A real choice removes the red border and rebuilds the subcategory
							// list: a placeholder followed by the names of the chosen child's
							// children, preselecting the one whose key matches the first two key
							// parts.
							cat.setBackground(origBg);
							Category c = FunctionChoiceActivity.categories.children.get(
									parent2);
							Category c2;
							List<String> catList2 = new ArrayList<>();
							catList2.add(getString(R.string.selectCategory));
							int pos3 = 0;
							for (int i = 0; i < c.children.size(); i++) {
								c2 = c.children.get(i);
								if (selectedParent != null &&
										selectedParent.equals(c2.key)) {
									pos3 = catList2.size();
								}
								catList2.add(c2.val);
							}
							final ArrayAdapter<String> catAdapter2 =
									new ArrayAdapter<>(
											ServiceActivity.this,
											android.R.layout.simple_spinner_item,
											catList2);
							catAdapter2.setDropDownViewResource(
									android.R.layout.simple_spinner_dropdown_item);
							final Category c3 = c;
							final Spinner subcategory =
									findViewById(R.id.subcategory);
							assert subcategory != null;
							subcategory.setVisibility(View.VISIBLE);
							subcategory.setAdapter(catAdapter2);
							subcategory.setSelection(pos3);
							subcategory.setOnItemSelectedListener(
									new AdapterView.OnItemSelectedListener() {

										public void onItemSelected(AdapterView<?> parent,
																   View row, int position, long id) {
											// During setup a callback only writes when no category
											// is set yet, so a loaded value survives; after that,
											// position 0 clears the category and any other
											// position takes the key of child position - 1. Every
											// accepted callback stamps the listing.
											if (userChosen >= 2 ||
													selectedCat == null) {
												if (position > 0) {
													subcategory.setBackground(origBg);
													Category c = c3.children.get(
															position - 1);
													selectedCat = c.key;
												} else {
													selectedCat = null;
												}
												long now64 =
														System.currentTimeMillis() / 1000;
												now64 += App.mDiffNosServerTimeVsLocalTime;
												try {
													if (App.isLoyalTester()) {
														service.put("lastmodified",
																now64 - 6 * 24 * 3600);
														// 6
														// days
													} else {
														service.put("lastmodified", now64); // put changes
													}
												} catch (Exception e) {
												}
											}
											userChosen++;
										}

										public void onNothingSelected(AdapterView<?> arg0) {
											subcategory.setSelection(0);
										}
									});
							// With no category chosen yet, the dropdown is opened 100 ms later
							// through a Handler on the current thread's looper, taking the user
							// straight to the subcategory choice.
							if (selectedCat == null) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										subcategory.performClick();
									}
								}, 100);
							}
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						cat.setSelection(0);
					}
				});
		// Preselection fires the listener above, which builds the subcategory list for the loaded
		// category.
		cat.setSelection(pos2);
		// A one-entry list builds the subcategory spinner at once from the last top-level
		// category. Its listener sets the category on every callback, with no counter check and no
		// timestamp.
		if (catList.size() == 1) {
			String selectedParent = null;
			if (category != null && category.length > 1)
				selectedParent = category[0] + "/" + category[1];
			c = FunctionChoiceActivity.categories.children.get(
					FunctionChoiceActivity.categories.children.size() - 1);
			Category c2;
			List<String> catList2 = new ArrayList<>();
			catList2.add(getString(R.string.selectCategory));
			int pos3 = 0;
			for (int i = 0; i < c.children.size(); i++) {
				c2 = c.children.get(i);
				if (selectedParent != null &&
						selectedParent.equals(c2.key)) {
					pos3 = catList2.size();
				}
				catList2.add(c2.val);
			}
			final ArrayAdapter<String> catAdapter2 =
					new ArrayAdapter<>(ServiceActivity.this,
							android.R.layout.simple_spinner_item,
							catList2);
			catAdapter2.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			final Category c3 = c;
			final Spinner subcategory =
					findViewById(R.id.subcategory);
			assert subcategory != null;
			subcategory.setVisibility(View.VISIBLE);
			subcategory.setAdapter(catAdapter2);
			subcategory.setSelection(pos3);
			subcategory.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
												   View row, int position, long id) {
							if (position > 0) {
								subcategory.setBackground(origBg);
								Category c = c3.children.get(position - 1);
								selectedCat = c.key;
							} else {
								selectedCat = null;
							}
						}

						public void onNothingSelected(AdapterView<?> arg0) {
							subcategory.setSelection(0);
						}
					});
		}
		// Checking the declaration removes its red border; any change hides the keyboard and
		// clears the focus.
		CheckBox ownDeclaration = findViewById(R.id.ownDeclaration);
		assert ownDeclaration != null;
		ownDeclaration.setOnCheckedChangeListener(
				new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							ownDeclaration.setBackground(null);
						}
						InputMethodManager imm =
								(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						View view = getCurrentFocus();
						if (view != null) {
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							view.clearFocus();
						}
					}
				});
		((LinearLayout) findViewById(R.id.newFeature)).setVisibility(
				type == 0 ? View.VISIBLE : View.GONE);
		// A filled title marks a loaded listing: all four parts show at once and the step buttons
		// hide; otherwise the layout's own visibility drives the steps.
		if (serviceTitle.getText().length() > 0)
			// an existing service is edited: show all parts at once
		{
			findViewById(R.id.part1).setVisibility(View.VISIBLE);
			findViewById(R.id.part2).setVisibility(View.VISIBLE);
			findViewById(R.id.part3).setVisibility(View.VISIBLE);
			findViewById(R.id.part4).setVisibility(View.VISIBLE);
			findViewById(R.id.continue1).setVisibility(View.GONE);
			findViewById(R.id.continue2).setVisibility(View.GONE);
			findViewById(R.id.continue3).setVisibility(View.GONE);
		}
	}

	/**
	 * Registers this activity with App as current and installs the inset handling each time it
	 * starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		App.setCurrentActivity(this);
		fixEdge2Edge();
	}

	/**
	 * On Android 11 (R) and later, pads the top layout by the system bar insets whenever insets
	 * are applied, keeping the content clear of the bars; the insets are returned unconsumed.
	 */
	public void fixEdge2Edge() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final LinearLayout top = findViewById(R.id.top);
			if (top != null)
				top.setOnApplyWindowInsetsListener(
						new View.OnApplyWindowInsetsListener() {
							@Override
							public WindowInsets onApplyWindowInsets(View v,
									WindowInsets insets) {
								Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
								top.setPadding(
										bars.left,
										bars.top,
										bars.right,
										bars.bottom);
								return insets;
							}
				});
		}
	}

	/**
	 * Saves the form as a draft through updateServiceFromForm(false), but only when no media
	 * progress bar is visible and no sample upload runs; otherwise it does nothing. A toast
	 * confirms only when called from a view, since the step methods pass null, and exceptions are
	 * swallowed.
	 */
	public void onSaveDraft(View v) {
		ProgressBar indiImage0 =
				findViewById(R.id.indiImage0);
		ProgressBar indiImage1 =
				findViewById(R.id.indiImage1);
		ProgressBar indiImage2 =
				findViewById(R.id.indiImage2);
		ProgressBar indiVideo0 =
				findViewById(R.id.indiVideo0);
		ProgressBar indiDoc0 =
				findViewById(R.id.indiDoc0);
		ProgressBar indiDoc1 =
				findViewById(R.id.indiDoc1);
		if (indiImage0.getVisibility() != View.VISIBLE &&
				indiImage1.getVisibility() != View.VISIBLE &&
				indiImage2.getVisibility() != View.VISIBLE &&
				indiVideo0.getVisibility() != View.VISIBLE &&
				indiDoc0.getVisibility() != View.VISIBLE &&
				indiDoc1.getVisibility() != View.VISIBLE &&
				! samplesUploading) {
			try {
				if (updateServiceFromForm(false) && v != null)
					Toast.makeText(App.getContext(),
							getString(android.R.string.ok),
							Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Steps back from part 2 to part 1 and scrolls to the top.
	 */
	public void onContinue0(View v) {
		findViewById(R.id.part1).setVisibility(View.VISIBLE);
		findViewById(R.id.part2).setVisibility(View.GONE);
		ScrollView sv = findViewById(R.id.scrollView);
		assert sv != null;
		sv.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Marks an empty title and, without a category, both spinners with red borders. The category
	 * check returns false at once, after the title has already been marked.
	 */
	public boolean isPart0OK() {
		boolean part0ok = true;
		EditText serviceTitle = findViewById(R.id.serviceTitle);
		assert serviceTitle != null;
		if (serviceTitle.getText().length() == 0) {
			serviceTitle.setBackgroundResource(R.drawable.border_red);
			part0ok = false;
		}
		if (selectedCat == null) {
			Spinner cat = findViewById(R.id.category);
			Spinner subcat = findViewById(R.id.subcategory);
			assert cat != null;
			assert subcat != null;
			cat.setBackgroundResource(R.drawable.border_red);
			subcat.setBackgroundResource(R.drawable.border_red);
			return false;
		}
		return part0ok;
	}

	/**
	 * Leaves part 1 only when it validates; then it saves a draft, shows part 2, hides parts 1 and
	 * 3 and scrolls to the top. The other continue steps keep this order of checking, saving and
	 * switching.
	 */
	public void onContinue1(View v) {
		if (! isPart0OK()) {
			Toast.makeText(this, getString(R.string.enterRequired),
					Toast.LENGTH_SHORT).show();
			return;
		}
		onSaveDraft(null);
		findViewById(R.id.part1).setVisibility(View.GONE);
		findViewById(R.id.part2).setVisibility(View.VISIBLE);
		findViewById(R.id.part3).setVisibility(View.GONE);
		ScrollView sv = findViewById(R.id.scrollView);
		assert sv != null;
		sv.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * The description is the only field this check requires.
	 */
	public boolean isPart1OK() {
		boolean part1ok = true;
		EditText description = findViewById(R.id.description);
		assert description != null;
		if (description.getText().length() == 0) {
			description.setBackgroundResource(R.drawable.border_red);
			part1ok = false;
		}
		return part1ok;
	}

	public void onContinue2(View v) {
		if (! isPart1OK()) {
			Toast.makeText(this, getString(R.string.enterRequired),
					Toast.LENGTH_SHORT).show();
			return;
		}
		onSaveDraft(null);
		findViewById(R.id.part2).setVisibility(View.GONE);
		findViewById(R.id.part3).setVisibility(View.VISIBLE);
		findViewById(R.id.part4).setVisibility(View.GONE);
		ScrollView sv = findViewById(R.id.scrollView);
		assert sv != null;
		sv.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Checks every price and text field of the pricing part without stopping early, so all invalid
	 * fields turn red together. Any price below 0.01 fails, including empty or unparseable text
	 * read as 0; call prices count only with their box checked, tier fields only with their switch
	 * on.
	 */
	public boolean isPart2OK() {
		boolean part2ok = true;
		EditText basicPrice = findViewById(R.id.basicprice);
		assert basicPrice != null;
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		Number n = 0.;
		try {
			n = nf.parse(basicPrice.getText().toString());
		} catch (Exception e) {
		}
		double basicPriceVal = n.doubleValue();
		if (basicPriceVal < 0.01) {
			basicPrice.setBackgroundResource(R.drawable.border_red);
			part2ok = false;
		}
		EditText basicName = findViewById(R.id.basicname);
		assert basicName != null;
		EditText basicDescription =
				findViewById(R.id.basicdescription);
		assert basicDescription != null;
		if (basicName.getText().length() == 0) {
			basicName.setBackgroundResource(R.drawable.border_red);
			part2ok = false;
		}
		if (basicDescription.getText().length() == 0) {
			basicDescription.setBackgroundResource(
					R.drawable.border_red);
			part2ok = false;
		}
		EditText hourPrice = findViewById(R.id.hourPrice);
		assert hourPrice != null;
		n = 0.;
		try {
			n = nf.parse(hourPrice.getText().toString());
		} catch (Exception e) {
		}
		double hourPriceVal = n.doubleValue();
		if (hourPriceVal < 0.01) {
			hourPrice.setBackgroundResource(R.drawable.border_red);
			part2ok = false;
		}
		CheckBox voiceCall = findViewById(R.id.voiceCall);
		assert voiceCall != null;
		if (voiceCall.isChecked()) {
			EditText voiceCallPrice = findViewById(R.id.voiceCallPrice);
			assert voiceCallPrice != null;
			n = 0.;
			try {
				n = nf.parse(voiceCallPrice.getText().toString());
			} catch (Exception e) {
			}
			double voiceCallPriceVal = n.doubleValue();
			if (voiceCallPriceVal < 0.01) {
				voiceCallPrice.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
		}
		CheckBox videoCall = findViewById(R.id.videoCall);
		assert videoCall != null;
		if (videoCall.isChecked()) {
			EditText videoCallPrice = findViewById(R.id.videoCallPrice);
			assert videoCallPrice != null;
			n = 0.;
			try {
				n = nf.parse(videoCallPrice.getText().toString());
			} catch (Exception e) {
			}
			double videoCallPriceVal = n.doubleValue();
			if (videoCallPriceVal < 0.01) {
				videoCallPrice.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
		}
		TextView billingHint = findViewById(R.id.billingHint);
		assert billingHint != null;
		// The billing hint is set from the two call boxes the same way their listeners set it.
		billingHint.setVisibility((voiceCall.isChecked() || videoCall.isChecked())
				? View.VISIBLE : View.GONE);
		Switch enableStandard = findViewById(R.id.enableStandard);
		assert enableStandard != null;
		if (enableStandard.isChecked()) {
			EditText standardPrice =
					findViewById(R.id.standardprice);
			assert standardPrice != null;
			EditText standardName = findViewById(R.id.standardname);
			assert standardName != null;
			EditText standardDescription =
					findViewById(R.id.standarddescription);
			assert standardDescription != null;
			n = 0.;
			try {
				n = nf.parse(standardPrice.getText().toString());
			} catch (Exception e) {
			}
			double standardPriceVal = n.doubleValue();
			if (standardPriceVal < 0.01) {
				standardPrice.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
			if (standardName.getText().length() == 0) {
				standardName.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
			if (standardDescription.getText().length() == 0) {
				standardDescription.setBackgroundResource(
						R.drawable.border_red);
				part2ok = false;
			}
		}
		Switch enablePremium = findViewById(R.id.enablePremium);
		assert enablePremium != null;
		if (enablePremium.isChecked()) {
			EditText premiumPrice =
					findViewById(R.id.premiumprice);
			assert premiumPrice != null;
			EditText premiumName = findViewById(R.id.premiumname);
			assert premiumName != null;
			EditText premiumDescription =
					findViewById(R.id.premiumdescription);
			assert premiumDescription != null;
			n = 0.;
			try {
				n = nf.parse(premiumPrice.getText().toString());
			} catch (Exception e) {
			}
			double premiumPriceVal = n.doubleValue();
			if (premiumPriceVal < 0.01) {
				premiumPrice.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
			if (premiumName.getText().length() == 0) {
				premiumName.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
			if (premiumDescription.getText().length() == 0) {
				premiumDescription.setBackgroundResource(R.drawable.border_red);
				part2ok = false;
			}
		}
		return part2ok;
	}

	/**
	 * Validates the pricing part, saves a draft and moves on to the media part.
	 */
	public void onContinue3(View v) {
		if (! isPart2OK()) {
			Toast.makeText(this, getString(R.string.enterRequired),
					Toast.LENGTH_SHORT).show();
			return;
		}
		onSaveDraft(null);
		findViewById(R.id.part3).setVisibility(View.GONE);
		findViewById(R.id.part4).setVisibility(View.VISIBLE);
		ScrollView sv = findViewById(R.id.scrollView);
		assert sv != null;
		sv.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * Lists the missing permissions and, on OK, opens this app's system settings page with the
	 * same request code, so onActivityResult learns of the return.
	 */
	public void openSystemSettings(final int requestCode) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ServiceActivity.this);
		alert.setTitle(R.string.allowInSystemSettings);
		if (missingPermissions != null && missingPermissions.length() > 0)
			alert.setMessage(missingPermissions);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
			}
		});
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent myAppSettings =
								new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						myAppSettings.setData(Uri.fromParts("package",
								getPackageName(), null));
						startActivityForResult(myAppSettings,
								requestCode);
					}
				});
		AlertDialog dlg = alert.create();
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * Uploads the given bytes on a background thread under the given file name while the indicator
	 * shows; a visible indicator is what the save and publish code reads as an upload in flight.
	 * On any result other than HTTP 200, including an exception that leaves the result at 0, the
	 * slot that source points to when the UI runnable runs is emptied: its field is nulled and its
	 * placeholder shown.
	 */
	public void handleNewFile(final ByteArrayOutputStream baos,
							  final String filename, final ProgressBar indicator) {
		if (indicator != null) {
			indicator.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			public void run() {
				int result = 0;
				try {
					String url = "https://www.market-backend.example/function45806/" +
							"service_media.php?name=" + filename;
					result = SellerActivity.SendHttpsRequest(url, null, baos).statusCode;
				} catch (Exception e) {
				}
				final int finalResult = result;
				// Only HTTP 200 counts as a finished upload.
				if (finalResult != 200) {
					runOnUiThread(new Runnable() {
						public void run() {
							source.setImageBitmap(null);
							if (source == findViewById(R.id.video0)) {
								source.setImageResource(R.drawable.file_mov);
								video0 = null;
							} else if (source == findViewById(R.id.doc0)) {
								source.setImageResource(R.drawable.file_pdf);
								doc0 = null;
							} else if (source == findViewById(R.id.doc1)) {
								source.setImageResource(R.drawable.file_pdf);
								doc1 = null;
							} else {
								source.setImageResource(R.drawable.imageedit);
								if (source == findViewById(R.id.image0)) {
									image0 = null;
								} else if (source == findViewById(R.id.image1)) {
									image1 = null;
								} else if (source == findViewById(R.id.image2)) {
									image2 = null;
								}
							}
							source.setAlpha(.5f);
							Toast.makeText(ServiceActivity.this,
									getString(R.string.noInternet),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Queued after the failure runnable, so the slot is reset before the indicator
				// hides; the indicator hides on success and failure alike.
				runOnUiThread(new Runnable() {
					public void run() {
						if (indicator != null) {
							indicator.setVisibility(View.GONE);
						}
					}
				});
			}
		}, "upload_service_media").start();
	}

	/**
	 * One flag per sample index, true while that sample's upload runs; samplesUploading stays true
	 * while any of them runs and blocks saving and publishing.
	 */
	public ArrayList<Boolean> sampleHandlingRunning;
	public boolean samplesUploading;

	/**
	 * Uploads one sample preview on a background thread. On failure it deletes the sample's two
	 * local files and overwrites its entry with a marker; when no upload is left running, a UI
	 * runnable removes every entry with fewer than three parts or an empty name and clears
	 * samplesUploading.
	 */
	public void handleNewFileSample(final ByteArrayOutputStream baos,
									final String filename, final int file) {
		new Thread(new Runnable() {
			public void run() {
				boolean stillProcessing = false;
				int result = 0;
				try {
					String url = "https://www.market-backend.example/function45806/" +
							"service_media.php?name=" + filename;
					result = SellerActivity.SendHttpsRequest(url, null, baos).statusCode;
				} catch (Exception e) {
				}
				// A failed upload removes both the stored original and its preview, so the sample
				// must be picked again.
				if (result != 200) {
					try {
						JSONArray samples = service.getJSONArray("samples");
						// Entries have the form "name:preview:price"; part 0 names the original
						// file, part 1 its preview image.
						String[] sample = samples.getString(file).split(":");
						String pathImage =
								App.getContext().getFilesDir() + "/" +
										sample[0];
						new File(pathImage).delete();
						String pathThumb =
								App.getContext().getFilesDir() + "/" +
										sample[1];
						new File(pathThumb).delete();
						if (service.has("images")) {
							unsavedPermanentChanges = true;
						}
						// Locale.US keeps a dot as the decimal mark, which onBindViewHolder parses
						// with Double.parseDouble. The marker "::0.00" splits into "", "" and
						// "0.00", so the cleanup below removes it for its empty name.
						samples.put(file, ":" + ":" + String.format(
								Locale.US, "%.2f", 0.));
					} catch (JSONException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ServiceActivity.this,
									getString(R.string.noInternet),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				sampleHandlingRunning.set(file, false);
				// tick off this upload; clean up once no upload is running
				for (int i = sampleHandlingRunning.size() - 1; i >= 0; i--) {
					if (sampleHandlingRunning.get(i)) {
						stillProcessing = true;
						break;
					}
				}
				if (! stillProcessing) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								RecyclerView samplesView = findViewById(R.id.samples);
								assert samplesView != null;
								SampleAdapter sampleAdapter =
										(SampleAdapter) samplesView.getAdapter();
								JSONArray samples = service.has("samples") ?
										service.getJSONArray("samples") :
										new JSONArray();
								// remove elements that are upload failures:
								for (int g = samples.length() - 1; g >= 0; g--) {
									// The walk runs backwards, so removing an entry never shifts
									// an index still to be visited. A placeholder "" splits into a
									// single part and is removed too.
									String[] sample = samples.getString(g).split(":");
									if (sample.length < 3 || sample[0].length() == 0) {
										samples.remove(g);
										sampleAdapter.notifyItemRemoved(g);
										// Items after the removed one move down one position, so
										// they are rebound.
										if (g < samples.length() - 1) {
											sampleAdapter.notifyItemRangeChanged(g,
													samples.length() - g);
										}
									}
								}
								samplesUploading = false;
							} catch (JSONException e) {
								samplesUploading = false;
							}
						}
					});
				}
			}
		}, "upload_service_sample").start();
	}

	/**
	 * Encodes the bitmap as JPEG quality 85, stores the bytes in the files directory under
	 * FileTransferActivity.md5 of those bytes plus ".jpg", assigns that name to the slot source
	 * points to and starts its upload with that slot's indicator. The same picture bytes always
	 * get the same name.
	 */
	public void handleNewImage(Bitmap bitmap) {
		if (bitmap != null) {
			ProgressBar indicator = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String filename = "";
			try {
				bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				String md5 = FileTransferActivity.md5(baos.toByteArray());
				filename = md5 + ".jpg";
				String absoluteFileName = App.getContext().getFilesDir() +
						"/" + filename;
				File file = new File(absoluteFileName);
				if (! file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(file);
				baos.writeTo(fos);
				fos.close();
			} catch (Exception e) {
			}
			// Only the three picture views and the video view map to a slot; with any other source
			// no field is set and the upload runs without an indicator.
			if (source == findViewById(R.id.image0)) {
				image0 = filename;
				indicator = findViewById(R.id.indiImage0);
			} else if (source == findViewById(R.id.image1)) {
				image1 = filename;
				indicator = findViewById(R.id.indiImage1);
			} else if (source == findViewById(R.id.image2)) {
				image2 = filename;
				indicator = findViewById(R.id.indiImage2);
			} else if (source == findViewById(R.id.video0)) {
				video0 = filename;
				indicator = findViewById(R.id.indiVideo0);
			}
			handleNewFile(baos, filename, indicator);
			if (source != null) {
				source.setImageBitmap(bitmap);
				source.setAlpha(1f);
			} else {
				Log.e(TAG, "!");
			}
		}
	}

	public void actuallyPickImage(String type, int RESULT_ID) {
		Intent chooseImgIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		chooseImgIntent.setType(type);
		try {
			startActivityForResult(chooseImgIntent, RESULT_ID);
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Prepares "image.jpg" in the app's external pictures folder, or in the internal files folder
	 * when that is unavailable, exposes it through FileProvider under the package name plus
	 * ".fileprovider", and asks the camera app to write there. The URI is kept in
	 * App.mCameraTempUri and in default preferences under "mCameraTempUri"; RESULT_TAKE reads it
	 * back from App.mCameraTempUri.
	 */
	public void actuallyShootPicture() {
		//use standard intent to capture an image
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File cameraFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (cameraFolder == null) cameraFolder = getFilesDir();
		if (!cameraFolder.exists())
			cameraFolder.mkdirs();
		File photo = new File(cameraFolder.getPath() + File.separator +
				"image.jpg");
		App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName() + ".fileprovider", photo);
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
		prefs.edit().putString("mCameraTempUri", App.mCameraTempUri.toString()).apply();
		// The grant flags let the camera app write to the FileProvider URI.
		captureIntent.addFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (App.mCameraTempUri != null) {
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			try {
				startActivityForResult(captureIntent, RESULT_TAKE);
			} catch (Exception e) {
				e.toString();
			}
		}
	}

	/**
	 * Maps the five MIME types the pickers offer to file extensions; every other type, such as
	 * "image/png", gives "bin".
	 */
	public String getExtension(Uri _uri) {
		//Get the MIME type.
		final String type = getContentResolver().getType(_uri);
		if (type.equals("application/pdf"))
		{
		    return "pdf";
		}
		if (type.equals("application/zip"))
		{
		    return "zip";
		}
		if (type.equals("image/jpeg"))
		{
			return "jpg";
		}
		if (type.equals("audio/mpeg"))
		{
			return "mp3";
		}
		if (type.equals("video/mp4"))
		{
			return "mp4";
		}
		return "bin";
	}

	/**
	 * Request codes handed to startActivityForResult and matched in onActivityResult; PICK_DOC and
	 * PICK_SAMPLE also serve as item ids in the media menus.
	 */
	static final int RESULT_VIDEO_PICK = 1900;
	static final int RESULT_IMAGE_PICK = 1901;
	static final int RESULT_TAKE = 1905;
	static final int RESULT_VIDEO_TAKE = 1909;
	public final int PICK_DOC = 909023;
	public final int PICK_SAMPLE = 909024;

	/**
	 * Receives every picker, camera and settings result and routes it by request code; the media
	 * cases fill the slot named by source, or the sample entry at sourceIndex.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		switch (requestCode) {
			// picked samples
			case PICK_SAMPLE:
				// Several samples can arrive at once: a single pick comes in getData, a multiple
				// pick in the ClipData items.
				if (resultCode == RESULT_OK &&
						imageReturnedIntent != null) {
					List<Uri> files = new ArrayList<>();
					if (imageReturnedIntent.getData() != null) {
						files.add(imageReturnedIntent.getData());
					} else {
						ClipData cd = imageReturnedIntent.getClipData();
						if (cd != null) {
							for (int g = 0; g < cd.getItemCount(); g++) {
								files.add(cd.getItemAt(g).getUri());
							}
						}
					}
					for (Uri _uri: files) {
						try {
							samplesUploading = true; // blocks publishing until the uploads are done
							if (sampleHandlingRunning == null)
								sampleHandlingRunning = new ArrayList<>();
							// Pads the flag list with false up to sourceIndex, then marks that
							// index as running. Example: size 2 and sourceIndex 4 add false at 2
							// and 3, then true at 4.
							while (sampleHandlingRunning.size() < sourceIndex)
								sampleHandlingRunning.add(false);
							if (sampleHandlingRunning.size() <= sourceIndex)
								sampleHandlingRunning.add(true);
							else sampleHandlingRunning.set(sourceIndex, true);

							Cursor returnCursor =
									getContentResolver().query(_uri, null, null, null, null);
							/*
							 * Get the column indexes of the data in the Cursor,
							 * move to the first row in the Cursor, get the data,
							 * and display it.
							 */
							returnCursor.moveToFirst();
							int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
							int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							long fileSize = returnCursor.getLong(sizeIndex);
							String name = returnCursor.getString(nameIndex);
							// Only the last path element of the display name is kept, so
							// "dir/song.mp3" becomes "song.mp3".
							if (name != null)
								name = new File(name).getName();
							returnCursor.close();
							// Above 50 MiB, 52428800 bytes, the file is refused and the loop
							// stops, which also skips every remaining file of this pick.
							if (fileSize > 50 * 1024 * 1024) {
								Toast.makeText(this, "too big", Toast.LENGTH_SHORT).show();
								sampleHandlingRunning.set(sourceIndex, false);
								samplesUploading = sampleHandlingRunning.contains(true);
								break;
							}
							InputStream iStream =
									getContentResolver().openInputStream(_uri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[8192];
							int read;
							while ((read = iStream.read(buffer)) != -1) {
								baos.write(buffer, 0, read);
							}
							baos.close();
							iStream.close();
							String ext = getExtension(_uri);
							String md5 = FileTransferActivity.md5(baos.toByteArray());
							String filename = md5 + ".jpg"; // the preview is always jpg
							// The original is stored under its display name, passed through
							// FileTransfer.getFreeFilename, while the preview gets the hashed
							// name.
							String absoluteFileName =
									App.getContext().getFilesDir() + "/" + name;
							absoluteFileName =
									FileTransfer.getFreeFilename(absoluteFileName);
							File file = new File(absoluteFileName);
							// The resolved file must lie directly in the files directory; a name
							// that resolves anywhere else throws, and the catch below clears this
							// sample's flag.
							File filesDir = App.getContext().getFilesDir().getCanonicalFile();
							if (! filesDir.equals(file.getCanonicalFile().getParentFile())) {
								throw new IOException("invalid file name: " + name);
							}
							if (! file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(file);
							baos.writeTo(fos);
							fos.close();
							final Bitmap bitmap;
							// PDFs render their first page into a fresh 180x180 bitmap, pictures
							// are decoded through App.decodeFile with 180 and copied as mutable,
							// videos get a thumbnail, and other types get a mutable copy of their
							// icon, since the Canvas below can draw only on a mutable bitmap.
							if (ext.equals("pdf")) {
								bitmap = Bitmap.createBitmap(180, 180,
										Bitmap.Config.ARGB_4444);
								ParcelFileDescriptor mFileDescriptor =
										ParcelFileDescriptor.open(file,
												ParcelFileDescriptor.MODE_READ_ONLY);
								// Instantiate a new renderer
								PdfRenderer mRenderer =
										new PdfRenderer(mFileDescriptor);
								// Using the first page as preview
								Page mCurrentPage = mRenderer.openPage(0);
								// Render the page onto the Bitmap
								mCurrentPage.render(bitmap, null, null,
										Page.RENDER_MODE_FOR_DISPLAY);
								mCurrentPage.close();
								mRenderer.close();
							} else if (ext.equals("jpg") || ext.equals("png")) {
								bitmap = App.decodeFile(Uri.fromFile(file), 180)
										.copy(
												Bitmap.Config.ARGB_8888,
												true);
							} else if (ext.equals("mp4") || ext.equals("mov")) {
								bitmap =
										ThumbnailUtils.createVideoThumbnail(absoluteFileName, 1);
							} else {
								int icon = App.imageFromFileExt(ext);
								bitmap = BitmapFactory.decodeResource(getResources(), icon)
										.copy(
												Bitmap.Config.ARGB_8888,
												true);
							}
							// Stamps "Preview" in red 40 px text. x is (bitmap width - 8 - text
							// width) / 2 in integer math and y, used as the text baseline, is
							// (height - text height) / 2. Example: a 180 px wide preview and text
							// measured at 140 px give x = 16.
							Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							textPaint.setTextSize(40);
							textPaint.setColor(Color.RED);
							textPaint.setTextAlign(Paint.Align.LEFT);
							String msg = "Preview";
							float textWidth = textPaint.measureText(msg);
							int width = (int) (textWidth + 0.5f); // round
							float textHeight = textPaint.descent() - textPaint.ascent();
							int height = (int) (textHeight + 0.5f); // round
							new Canvas(bitmap)
									.drawText(msg, (bitmap.getWidth() - 8 - width) / 2,
											(bitmap.getHeight() - height) / 2, textPaint);
							// The preview is compressed twice at JPEG quality 90: once into memory
							// for the upload and once into the file named by the hash of the
							// original bytes.
							File sample =
									new File(App.getContext().getFilesDir() + "/" + filename);
							FileOutputStream stream = new FileOutputStream(sample);
							bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
							ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos2);
							baos2.close();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
							stream.flush();
							stream.close();
							// The tapped tile shows the preview at once, before the adapter
							// rebinds it.
							source.setImageBitmap(bitmap);
							source.setAlpha(1f);
							if (!service.has("samples"))
								service.put("samples", new JSONArray());
							JSONArray samples = service.getJSONArray("samples");
							// A replaced sample keeps the price already stored at that index; a
							// new one starts at "0.00".
							String sampleDef =
									sourceIndex < samples.length() ?
											samples.getString(sourceIndex) : "";
							String existingPrice;
							String[] sampleDefParts = sampleDef.split(":");
							if (sampleDefParts.length > 2) {
								// price part present
								existingPrice = sampleDefParts[2];
							} else {
								existingPrice = String.format(
										Locale.US, "%.2f", 0.);
							}
							// The entry becomes "name:preview:price", for example
							// "song.mp3:<hash>.jpg:4.99".
							samples.put(sourceIndex, name + ":" + filename + ":" +
									existingPrice);
							SampleAdapter adapter =
									(SampleAdapter) ((RecyclerView) findViewById(
											R.id.samples)).getAdapter();
							// Only the preview bytes are uploaded here; the original stays in the
							// files directory.
							adapter.updateItem(sourceIndex);
							handleNewFileSample(baos2, filename, sourceIndex);
							// Further files from the same pick are appended: after replacing entry
							// 0 of three entries, sourceIndex becomes 3.
							sourceIndex = samples.length();
						} catch (Exception e) {
							// Any failure for this file clears its flag and recomputes
							// samplesUploading, and the loop moves on to the next file.
							sampleHandlingRunning.set(sourceIndex, false);
							samplesUploading = sampleHandlingRunning.contains(true);
						}
					}
				}
				break;
			// Takes one document from getData, which must be 50 MiB or less. It is stored under
			// its hash plus the extension from getExtension, previewed as a 400x300 first page for
			// PDFs or as its type icon, and uploaded with the indicator of the document slot
			// source points to.
			case PICK_DOC:
				if (resultCode == RESULT_OK &&
						imageReturnedIntent != null &&
						imageReturnedIntent.getData() != null) {
					Uri uri = imageReturnedIntent.getData();
					try {
						Cursor returnCursor =
								getContentResolver().query(uri, null, null, null, null);
						/*
						 * Get the column indexes of the data in the Cursor,
						 * move to the first row in the Cursor, get the data,
						 * and display it.
						 */
						int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
						// The size column index is read before the cursor moves, and the cursor is
						// closed before the copy starts.
						returnCursor.moveToFirst();
						long fileSize = returnCursor.getLong(sizeIndex);
						returnCursor.close();
						if (fileSize <= 50 * 1024 * 1024) {
							InputStream iStream =
									getContentResolver().openInputStream(uri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[8192];
							int read;
							while ((read = iStream.read(buffer)) != -1) {
								baos.write(buffer, 0, read);
							}
							baos.close();
							iStream.close();
							String ext = getExtension(uri);
							String md5 = FileTransferActivity.md5(baos.toByteArray());
							// The name is built from the content hash, so picking the same file
							// again yields the same name and overwrites the same file.
							String filename = md5 + '.' + ext;
							String absoluteFileName =
									App.getContext().getFilesDir() + "/" + filename;
							File file = new File(absoluteFileName);
							if (! file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(file);
							baos.writeTo(fos);
							fos.close();
							final Bitmap bitmap;
							if (ext.equals("pdf")) {
								bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444); // this creates a MUTABLE bitmap
								ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
								PdfRenderer mRenderer = new PdfRenderer(mFileDescriptor);
								// render the first page as preview
								Page mCurrentPage = mRenderer.openPage(0);
								mCurrentPage.render(bitmap, null, null, Page.RENDER_MODE_FOR_DISPLAY);
								mCurrentPage.close();
								mRenderer.close();
							} else {
								int icon = App.imageFromFileExt(ext);
								bitmap = BitmapFactory.decodeResource(getResources(), icon);
							}
							ProgressBar indicator = null;
							if (source == findViewById(R.id.doc0)) {
								doc0 = filename;
								indicator = findViewById(R.id.indiDoc0);
							} else if (source == findViewById(R.id.doc1)) {
								doc1 = filename;
								indicator = findViewById(R.id.indiDoc1);
							}
							handleNewFile(baos, filename, indicator);
							source.setImageBitmap(bitmap);
							source.setAlpha(1f);
						} else {
							Toast.makeText(this, getString(R.string.tooBig), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}
				break;
			// A gallery picture is decoded through App.decodeFile with 720, turned by the
			// MediaStore orientation column when that is not 0, then stored and uploaded by
			// handleNewImage.
			case RESULT_IMAGE_PICK:
				if (resultCode == RESULT_OK &&
						imageReturnedIntent != null &&
						imageReturnedIntent.getData() != null) {
					Uri _uri = imageReturnedIntent.getData();
					//User had picked an image.
					Bitmap bitmap = App.decodeFile(_uri, 720);
					if (bitmap != null) {
						int rotate = 0;
						String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
						Cursor cur =
								getContentResolver().query(_uri, orientationColumn, null, null, null);
						if (cur != null) {
							if (cur.moveToFirst()) {
								int columnIndex = cur.getColumnIndex(orientationColumn[0]);
								// A provider without the orientation column leaves the rotation at
								// 0.
								if (columnIndex >= 0)
									rotate = cur.getInt(columnIndex);
							}
							cur.close();
						}
						if (rotate != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotate);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), matrix, true);
						}
						handleNewImage(bitmap);
					}
				}
				break;
			// A camera picture is read back from App.mCameraTempUri and turned by its EXIF
			// orientation: 6 gives 90 degrees, 3 gives 180 and 8 gives 270. Any other value above
			// 1 keeps 0 degrees, and a failure reading the EXIF data keeps the picture as decoded.
			case RESULT_TAKE:
				if (resultCode == RESULT_OK &&
						App.mCameraTempUri != null) {
					//User had just taken a picture.
					//App.mCameraTempUri is where we told Android to put it.
					Bitmap bitmap = App.decodeFile(App.mCameraTempUri, 720);
					if (bitmap != null) {
						// Try-with-resources closes the EXIF stream even when parsing fails.
						try (InputStream exifIn = getContentResolver().openInputStream(App.mCameraTempUri)) {
							ExifInterface exif =
									new ExifInterface(exifIn);
							int rotation = exif.getAttributeInt(
									ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
							int rotationInDegrees = 0;
							if (rotation > 1) {
								Matrix matrix = new Matrix();
								if (rotation == 6) {
									rotationInDegrees = 90;
								} else if (rotation == 3) {
									rotationInDegrees = 180;
								} else if (rotation == 8) {
									rotationInDegrees = 270;
								}
								matrix.postRotate(rotationInDegrees);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
										bitmap.getHeight(), matrix, true);
							}
						} catch (Exception e) {
						}
						handleNewImage(bitmap);
					}
				}
				break;
			// A picked video is read whole when available() reports 50 MiB or less, and a first
			// chunk that starts like a picture shows a toast and stops. The bytes are stored under
			// their hash with ".mp4", assigned to video0 and uploaded, and a thumbnail of the
			// stored file fills the slot.
			case RESULT_VIDEO_PICK:
				if (resultCode == RESULT_OK &&
						imageReturnedIntent != null &&
						imageReturnedIntent.getData() != null) {
					Uri _uri = imageReturnedIntent.getData();
					//User had picked a video.
					try {
						InputStream iStream =
								App.getContext().getContentResolver().openInputStream(_uri);
						if (iStream.available() <= 50 * 1024 * 1024) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[8192];
							int read;
							while ((read = iStream.read(buffer)) != -1) {
								// Only the first chunk is inspected, and only when it holds at
								// least four bytes.
								if (baos.size() == 0 && read >= 4) {
									if (buffer[0] == (byte) 0xFF &&
											buffer[1] == (byte) 0xD8 &&
											buffer[2] == (byte) 0xFF) {
										// jpeg header
										Toast.makeText(ServiceActivity.this,
												getString(R.string.notAVideo),
												Toast.LENGTH_SHORT).show();
										return;
									}
									if (buffer[0] == (byte) 0x89 &&
											buffer[1] == (byte) 0x50 &&
											buffer[2] == (byte) 0x4E &&
											buffer[3] == (byte) 0x47) {
										// png header
										Toast.makeText(ServiceActivity.this,
												getString(R.string.notAVideo),
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
								baos.write(buffer, 0, read);
							}
							baos.close();
							iStream.close();
							String md5 = FileTransferActivity.md5(baos.toByteArray());
							String filename = md5 + ".mp4"; // stored as mp4
							String absoluteFileName =
									App.getContext().getFilesDir() +
											"/" + filename;
							File file = new File(absoluteFileName);
							if (! file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							FileOutputStream fos = new FileOutputStream(file);
							baos.writeTo(fos);
							fos.close();
							video0 = filename;
							handleNewFile(baos, filename,
									(ProgressBar) findViewById(R.id.indiVideo0));
							final Bitmap preview = ThumbnailUtils.createVideoThumbnail(
									App.getContext().getFilesDir() + "/" + video0, 1);
							source.setImageBitmap(preview);
							source.setAlpha(1f);
						} else {
							Toast.makeText(this,
									getString(R.string.tooBig),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}
				break;
			// A recorded video comes from App.mCameraTempUri, or from the URI the camera returns
			// when none was prepared. Over 50 MiB it is dropped with no message; otherwise it is
			// stored, uploaded and previewed like a picked video, and the finally block closes
			// both streams on every path.
			case RESULT_VIDEO_TAKE:
				if (resultCode == RESULT_OK) {
					if (App.mCameraTempUri == null) {
						App.mCameraTempUri = imageReturnedIntent.getData();
					}
					if (App.mCameraTempUri != null) {
						BufferedInputStream iStream = null;
						ByteArrayOutputStream baos = null;
						try {
							iStream =
									new BufferedInputStream(getContentResolver().openInputStream(App.mCameraTempUri));
							if (iStream.available() <= 50 * 1024 * 1024) {
								baos = new ByteArrayOutputStream();
								byte[] buffer = new byte[8192];
								int read;
								while ((read = iStream.read(buffer)) != -1) {
									baos.write(buffer, 0, read);
								}
								baos.close();
								iStream.close();
								String md5 = FileTransferActivity.md5(baos.toByteArray());
								String filename = md5 + ".mp4"; // src file is
								// always mp4
								String absoluteFileName =
										App.getContext().getFilesDir() + "/" + filename;
								File file = new File(absoluteFileName);
								if (! file.getParentFile().exists()) {
									file.getParentFile().mkdirs();
								}
								FileOutputStream fos = new FileOutputStream(file);
								baos.writeTo(fos);
								fos.close();
								video0 = filename;
								handleNewFile(baos, filename,
										(ProgressBar) findViewById(R.id.indiVideo0));
								final Bitmap preview =
										ThumbnailUtils.createVideoThumbnail(
												App.getContext().getFilesDir() + "/" + video0, 1);
								source.setImageBitmap(preview);
								source.setAlpha(1f);
							}
						} catch (Exception e) {
							e.toString();
						} finally {
							try {
								if (iStream != null) {
									iStream.close();
								}
								if (baos != null) {
									baos.close();
								}
							} catch (IOException e) {
							}
						}
					}
				}
				break;
			// The settings screen opened for a call permission has returned; the next request for
			// it shows a toast instead of the system prompt.
			case 91246242:
				backFromSystemSettings = true;
				return;
			case 91246243:
				backFromSystemSettings = true;
				return;
			// Other codes, including the return from settings for the camera permission, go to the
			// superclass.
			default:
				super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
				return;
		}
	}

	/**
	 * Deletes the picture of the tapped slot and moves the later ones down to keep the slots
	 * packed, then redraws all three. Example: slots a, b, c with the first deleted become b, c
	 * and empty.
	 */
	public void deleteImage(View v) {
		if (v == findViewById(R.id.image0)) {
			new File(App.getContext().getFilesDir() + "/" + image0).delete();
			image0 = image1;
			image1 = image2;
			image2 = null;
		} else if (v == findViewById(R.id.image1)) {
			new File(App.getContext().getFilesDir() + "/" + image1).delete();
			image1 = image2;
			image2 = null;
		} else if (v == findViewById(R.id.image2)) {
			new File(App.getContext().getFilesDir() + "/" + image2).delete();
			image2 = null;
		}
		ImageView i = findViewById(R.id.image0);
		if (image0!=null) {
			String imagePath = App.getContext().getFilesDir() + "/" + image0;
			i.setImageURI(Uri.fromFile(new File(imagePath)));
			i.setAlpha(1f);
		} else {
			i.setImageResource(R.drawable.imageedit);
			i.setAlpha(.5f);
		}
		i = findViewById(R.id.image1);
		if (image1!=null) {
			String imagePath = App.getContext().getFilesDir() + "/" + image1;
			i.setImageURI(Uri.fromFile(new File(imagePath)));
			i.setAlpha(1f);
		} else {
			i.setImageResource(R.drawable.imageedit);
			i.setAlpha(.5f);
		}
		i = findViewById(R.id.image2);
		if (image2!=null) {
			String imagePath = App.getContext().getFilesDir() + "/" + image2;
			i.setImageURI(Uri.fromFile(new File(imagePath)));
			i.setAlpha(1f);
		} else {
			i.setImageResource(R.drawable.imageedit);
			i.setAlpha(.5f);
		}
	}

	/**
	 * The view and sample index the next picker result belongs to; tap handlers set them before a
	 * picker opens, and the result and upload-failure code read them later.
	 */
	public ImageView source;
	public int sourceIndex;

	/**
	 * Offers camera and gallery for the slot in source, plus delete when that slot is filled.
	 * Without the camera permission a request is made instead, and a grant does not start the
	 * camera, so the user picks the entry again.
	 */
	public void onImage(View v) {
		IconContextMenu menu = new IconContextMenu(this);
		menu.addItem(R.string.createPhoto, R.drawable.camera, 2391001, false);
		menu.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);
		if ((source == findViewById(R.id.image0)&&image0!=null) ||
			(source == findViewById(R.id.image1)&&image1!=null)||
			(source == findViewById(R.id.image2)&&image2!=null))
			menu.addItem(R.string.delete, R.drawable.delete, 2376001, false);
		menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			// Every choice first removes the red border isPart3OK puts around the picture row.
			public void onClick(int menuId) {
				((LinearLayout) findViewById(R.id.imageLine)).setBackground(null);
				if (menuId == 2391002) {
					actuallyPickImage("image/*", RESULT_IMAGE_PICK);
				} else if (menuId == 2391001) {
					// The system is asked; a denial that came without its dialog offers the
					// settings (onRequestPermissionsResult).
					if (checkSelfPermission(Manifest.permission.CAMERA) !=
							PackageManager.PERMISSION_GRANTED) {
						myRequestPermissions(new String[]{
								Manifest.permission.CAMERA}, 78946123);
					} else {
						actuallyShootPicture();
					}
				} else if (menuId == 2376001) {
					deleteImage(source);
				}
			}
		});
		Dialog dlg = menu.createMenu(getString(R.string.createPhoto), 0);
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * A tap while this slot uploads is ignored.
	 */
	public void onImage0(View v) {
		if (((ProgressBar) findViewById(R.id.indiImage0)).getVisibility() ==
				View.VISIBLE) return;
		source = (ImageView) v;
		onImage(v);
	}

	/**
	 * A tap on the second slot goes to the first slot while that one is empty, keeping pictures
	 * packed; a target slot that is still uploading ignores the tap.
	 */
	public void onImage1(View v) {
		ProgressBar pg;
		if (image0 == null) {
			source = findViewById(R.id.image0);
			pg = findViewById(R.id.indiImage0);
		} else {
			source = findViewById(R.id.image1);
			pg = findViewById(R.id.indiImage1);
		}
		if (pg.getVisibility() == View.VISIBLE) return;
		onImage(source);
	}

	/**
	 * The third slot redirects to the first empty earlier slot. Example: image0 set and image1
	 * empty send the tap to image1.
	 */
	public void onImage2(View v) {
		ProgressBar pg;
		if (image0 == null) {
			source = findViewById(R.id.image0);
			pg = findViewById(R.id.indiImage0);
		} else {
			if (image1 == null) {
				source = findViewById(R.id.image1);
				pg = findViewById(R.id.indiImage1);
			} else {
				source = findViewById(R.id.image2);
				pg = findViewById(R.id.indiImage2);
			}
		}
		if (pg.getVisibility() == View.VISIBLE) return;
		onImage(source);
	}

	/**
	 * Offers video capture, gallery and, when a video exists, delete for the single video slot; a
	 * tap during its upload is ignored.
	 */
	public void onVideo0(View v) {
		if (((ProgressBar) findViewById(R.id.indiVideo0)).getVisibility() ==
				View.VISIBLE) return;
		source = (ImageView) findViewById(R.id.video0);
		IconContextMenu menu = new IconContextMenu(this);
		menu.addItem(R.string.captureVideo, R.drawable.video, 2374005, false);
		menu.addItem(R.string.chooseImage, R.drawable.imageedit,
				2391002, false);
		if (video0 != null)
			menu.addItem(R.string.delete, R.drawable.delete, 2376001, false);
		menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuId) {
				if (menuId == 2391002) {
					actuallyPickImage("video/*", RESULT_VIDEO_PICK);
				} else if (menuId == 2374005) {
					if (checkSelfPermission(Manifest.permission.CAMERA) !=
							PackageManager.PERMISSION_GRANTED) {
						myRequestPermissions(new String[]{
								Manifest.permission.CAMERA}, 78946123);
					} else {
						Intent takeVideoIntent =
								new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						try {
							File cameraFolder =
									getExternalFilesDir(Environment.DIRECTORY_PICTURES);
							if (cameraFolder == null) cameraFolder = getFilesDir();
							if (! cameraFolder.exists())
								cameraFolder.mkdirs();
							// The capture goes to "video.mp4" with the same folder and
							// FileProvider setup as pictures, and RESULT_VIDEO_TAKE reads it back.
							File photo = new File(cameraFolder.getPath() + File.separator +
									"video.mp4");
							App.mCameraTempUri =
									FileProvider.getUriForFile(getApplicationContext(),
											getPackageName() + ".fileprovider", photo);
							SharedPreferences prefs =
									PreferenceManager.getDefaultSharedPreferences(
											ServiceActivity.this);
							prefs.edit().putString("mCameraTempUri",
									App.mCameraTempUri.toString()).apply();
							takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									App.mCameraTempUri);
							takeVideoIntent.addFlags(
									Intent.FLAG_GRANT_READ_URI_PERMISSION |
											Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							// Quality 0 asks the camera app for low quality.
							takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
							startActivityForResult(takeVideoIntent, RESULT_VIDEO_TAKE);
						} catch (Exception e) {
							e.toString();
						}
					}
				} else if (menuId == 2376001) {
					// Delete removes the local file, clears the field and shows the placeholder
					// again.
					new File(App.getContext().getFilesDir() + "/" +
							video0).delete();
					video0 = null;
					source.setImageResource(R.drawable.file_mov);
					source.setAlpha(.5f);
				}
			}
		});
		Dialog dlg = menu.createMenu(getString(R.string.captureVideo), 0);
		dlg.show();
		App.fixDlgStyle(dlg);
	}

	/**
	 * A filled document slot offers replace and delete; an empty one opens the document picker
	 * straight away, limited to PDF, ZIP, JPEG, MP3 and MP4.
	 */
	public void onDoc(View v) {
		if ((source == findViewById(R.id.doc0) && doc0 != null) ||
			(source == findViewById(R.id.doc1) && doc1 != null)) {
			IconContextMenu menu = new IconContextMenu(this);
			menu.addItem(R.string.documents, R.drawable.imageedit, PICK_DOC, false);
			menu.addItem(R.string.delete, R.drawable.delete, 2376001, false);
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				public void onClick(int menuId) {
					if (menuId == PICK_DOC) {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						String[] mimetypes = {"application/pdf", "application/zip", "image/jpeg", "audio/mpeg", "video/mp4"};
						intent.setType("*/*");
						intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
						intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
						startActivityForResult(intent, PICK_DOC);
					} else if (menuId == 2376001) {
						if (source == findViewById(R.id.doc0)) {
							new File(App.getContext().getFilesDir() + "/" + doc0).delete();
							doc0 = null;
						} else if (source == findViewById(R.id.doc1)) {
							new File(App.getContext().getFilesDir() + "/" + doc1).delete();
							doc1 = null;
						}
						source.setImageResource(R.drawable.file_pdf);
						source.setAlpha(.5f);
					}
				}
			});
			Dialog dlg = menu.createMenu(getString(R.string.documents), 0);
			dlg.show();
			App.fixDlgStyle(dlg);
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			String[] mimetypes = {"application/pdf", "application/zip", "image/jpeg", "audio/mpeg", "video/mp4"};
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(intent, PICK_DOC);
		}
	}

	/**
	 * A tap during this slot's upload is ignored.
	 */
	public void onDoc0(View v) {
		if (((ProgressBar) findViewById(R.id.indiDoc0)).getVisibility() ==
				View.VISIBLE) return;
		source = (ImageView) v;
		onDoc(v);
	}

	/**
	 * The second document slot redirects to the first while that one is empty.
	 */
	public void onDoc1(View v) {
		ProgressBar pg;
		if (doc0 == null) {
			source = findViewById(R.id.doc0);
			pg = findViewById(R.id.indiDoc0);
		} else {
			source = findViewById(R.id.doc1);
			pg = findViewById(R.id.indiDoc1);
		}
		if (pg.getVisibility() == View.VISIBLE) return;
		onDoc(v);
	}

	/**
	 * The media part needs the declaration checked and a video or at least one picture; since
	 * pictures are packed, an empty image0 means none.
	 */
	public boolean isPart3OK() {
		boolean part3ok = true;
		CheckBox ownDeclaration = findViewById(R.id.ownDeclaration);
		assert ownDeclaration != null;
		if (! ownDeclaration.isChecked()) {
			ownDeclaration.setBackgroundResource(R.drawable.border_red);
			part3ok = false;
		}
		if (video0 == null &&
				image0 == null
			) {
			LinearLayout imageLine = findViewById(R.id.imageLine);
			assert imageLine != null;
			imageLine.setBackgroundResource(R.drawable.border_red);
			part3ok = false;
		}
		return part3ok;
	}

	/**
	 * Asks the server with a HEAD request whether a media file exists, using basic authentication
	 * from the two App constants; true only for HTTP 200 with a positive Content-Length. Connect
	 * and read timeouts are 7 seconds each, and any exception gives false.
	 */
	public boolean mediaOnServerOK(String md5) {
		try {
			URL url = new URL("https://www.market-backend.example/function45806/" +
					"media/" + md5);
			HttpsURLConnection connection =
					(HttpsURLConnection) url.openConnection();
			connection.setConnectTimeout(7000);
			connection.setReadTimeout(7000);
			connection.setRequestMethod("HEAD");
			connection.setInstanceFollowRedirects(true);
			String auth = App.FUNCTION45806_USERNAME + ":" +
					App.FUNCTION45806_PASSWORD;
			// Base64.DEFAULT ends the encoding with a newline, which trim removes before the value
			// goes into the header.
			String authStringEnc = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).trim();
			connection.setRequestProperty("Authorization",
					"Basic " + authStringEnc);
			int code = connection.getResponseCode();
			long length = connection.getContentLength();
			if (code == HttpsURLConnection.HTTP_OK && length > 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Copies every form field into service and writes one record built from it to the local
	 * database, returning what updateServicesInDB returns. Media slots are joined into comma
	 * strings in service but become JSON arrays in the stored record, and doPublish decides
	 * whether "blocked" is set in service or a draft marker is put on the record.
	 */
	public boolean updateServiceFromForm(boolean doPublish) throws JSONException {
		String me = App.XMPPGlobals.getMyXmppUserid();
		EditText serviceTitle = findViewById(R.id.serviceTitle);
		assert serviceTitle != null;
		EditText searchTags = findViewById(R.id.searchTags);
		assert searchTags != null;
		EditText description = findViewById(R.id.description);
		assert description != null;
		EditText hourPrice = findViewById(R.id.hourPrice);
		assert hourPrice != null;
		CheckBox voiceCallY = findViewById(R.id.voiceCall);
		assert voiceCallY != null;
		EditText voiceCallPrice = findViewById(R.id.voiceCallPrice);
		assert voiceCallPrice != null;
		CheckBox videoCallY = findViewById(R.id.videoCall);
		assert videoCallY != null;
		EditText videoCallPrice = findViewById(R.id.videoCallPrice);
		assert videoCallPrice != null;
		EditText basicPrice = findViewById(R.id.basicprice);
		assert basicPrice != null;
		EditText basicName = findViewById(R.id.basicname);
		assert basicName != null;
		EditText basicDescription =
				findViewById(R.id.basicdescription);
		assert basicDescription != null;
		Switch enableStandard = findViewById(R.id.enableStandard);
		assert enableStandard != null;
		EditText standardPrice =
				findViewById(R.id.standardprice);
		assert standardPrice != null;
		EditText standardName = findViewById(R.id.standardname);
		assert standardName != null;
		EditText standardDescription =
				findViewById(R.id.standarddescription);
		assert standardDescription != null;
		Switch enablePremium = findViewById(R.id.enablePremium);
		assert enablePremium != null;
		EditText premiumPrice =
				findViewById(R.id.premiumprice);
		assert premiumPrice != null;
		EditText premiumName = findViewById(R.id.premiumname);
		assert premiumName != null;
		EditText premiumDescription =
				findViewById(R.id.premiumdescription);
		assert premiumDescription != null;
		Switch fixedPrice = findViewById(R.id.fixedPrice);
		assert fixedPrice != null;
		// Prices are parsed with the default-locale NumberFormat; empty or unparseable text
		// becomes 0.
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		Number n = 0.;
		try {
			n = nf.parse(hourPrice.getText().toString());
		} catch (Exception e) {
		}
		double hp = n.doubleValue();
		n = 0.;
		try {
			n = nf.parse(basicPrice.getText().toString());
		} catch (Exception e) {
		}
		double bp = n.doubleValue();
		service.put("seller", me);
		service.put("title", serviceTitle.getText());
		service.put("category", selectedCat == null ? "" : selectedCat);
		// Tags are trimmed and spaces turned into commas: " web design " becomes "web,design".
		service.put("searchtags", searchTags.getText().toString().trim().replace(" ", ","));
		service.put("description", description.getText());
		// An unspecified location removes the key from the listing.
		if (selectedLoc != null) {
			service.put("location", selectedLoc);
		} else {
			if (service.has("location"))
				service.remove("location");
		}
		service.put("hourprice", hp);
		service.put("price", bp);
		if (basicName.getText().length() > 0) {
			service.put("basicname", basicName.getText());
		}
		if (basicDescription.getText().length() > 0) {
			service.put("basicdescription", basicDescription.getText());
		}
		if (voiceCallY.isChecked()) {
			n = 0.;
			try {
				n = nf.parse(voiceCallPrice.getText().toString());
			} catch (Exception e) {
			}
			double voiceCallPriceVal = n.doubleValue();
			service.put("voicecallprice", voiceCallPriceVal);
		}
		if (videoCallY.isChecked()) {
			n = 0.;
			try {
				n = nf.parse(videoCallPrice.getText().toString());
			} catch (Exception e) {
			}
			double videoCallPriceVal = n.doubleValue();
			service.put("videocallprice", videoCallPriceVal);
		}
		if (enableStandard.isChecked()) {
			n = 0.;
			try {
				n = nf.parse(standardPrice.getText().toString());
			} catch (Exception e) {
			}
			double sp = n.doubleValue();
			service.put("standardprice", sp);
			service.put("standardname", standardName.getText());
			service.put("standarddescription",
					standardDescription.getText());
		}
		if (enablePremium.isChecked()) {
			n = 0.;
			try {
				n = nf.parse(premiumPrice.getText().toString());
			} catch (Exception e) {
			}
			double pp = n.doubleValue();
			service.put("premiumprice", pp);
			service.put("premiumname", premiumName.getText());
			service.put("premiumdescription", premiumDescription.getText());
		}
		// Fixed price is saved from the switch that loading turns on.
		service.put("fixprice", fixedPrice.isChecked());
		// Filled slots are joined in order: a.jpg, empty, c.jpg gives "a.jpg,c.jpg".
		String images = image0 == null ? "" : image0;
		if (image1 != null) {
			if (images.length() > 0)
				images += ",";
			images += image1;
		}
		if (image2 != null) {
			if (images.length() > 0)
				images += ",";
			images += image2;
		}
		service.put("images", images);
		String videos = video0 == null ? "" : video0;
		service.put("videos", videos);
		String docs = doc0 == null ? "" : doc0;
		if (doc1 != null) {
			if (docs.length() > 0)
				docs += ",";
			docs += doc1;
		}
		service.put("documents", docs);
		long now64 = System.currentTimeMillis() / 1000;
		now64 += App.mDiffNosServerTimeVsLocalTime;
		// Publishing stores "blocked" 1 for App.isLoyalTester() and 0 otherwise; a draft save
		// leaves the key as it is in service.
		if (doPublish) {
			if (App.isLoyalTester()) {
				service.put("blocked", 1);
			} else {
				service.put("blocked", 0);
			}
		}
		// Every save stamps "lastmodified" by the same rule as the watchers.
		if (App.isLoyalTester()) {
			service.put("lastmodified", now64 - 6 * 24 * 3600); // 6 days
		} else {
			service.put("lastmodified", now64); // put changes
		}
		// The stored record starts as a key-by-key copy of service, then its three comma strings
		// become arrays with empty pieces dropped, so "" gives an empty array.
		JSONArray services = new JSONArray();
		String[] serviceImgs = service.getString("images").split(",");
		JSONArray serviceImgsVerified = new JSONArray();
		for (String serviceImg : serviceImgs) {
			if (!serviceImg.isEmpty()) {
				serviceImgsVerified.put(serviceImg);
			}
		}
		JSONObject lastPublishedService = new JSONObject();
		Iterator it = service.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			lastPublishedService.put(key, service.get(key));
		}
		lastPublishedService.put("images", serviceImgsVerified);
		JSONArray serviceVideosVerified = new JSONArray();
		for (String serviceVideo : service.getString("videos").split(",")) {
			if (!serviceVideo.isEmpty()) {
				serviceVideosVerified.put(serviceVideo);
			}
		}
		lastPublishedService.put("videos", serviceVideosVerified);
		JSONArray serviceDocsVerified = new JSONArray();
		for (String serviceDoc : service.getString("documents").split(",")) {
			if (!serviceDoc.isEmpty()) {
				serviceDocsVerified.put(serviceDoc);
			}
		}
		lastPublishedService.put("documents", serviceDocsVerified);
		// Rank and last ping start at 0 in the stored record.
		lastPublishedService.put("rank", 0);
		lastPublishedService.put("lastping", 0);
		long lastModified = service.has("lastmodified") ? service.getInt("lastmodified") : 0;
		// A draft of a listing never published, or changed after its published stamp, is stored
		// with "blocked" -1. Example: baseline 1000 and stamp 1200 give -1; a publish save keeps
		// the value set above.
		if (!doPublish && (publishedLastModified == 0 || lastModified > publishedLastModified)) {
			lastPublishedService.put("blocked", -1); // unpublished changes
		}
		services.put(lastPublishedService);
		return FindServiceActivity.updateServicesInDB(services);
	}

	/**
	 * True while a publish thread runs; further publish taps are ignored until it clears.
	 */
	public boolean publishRunning = false;

	/**
	 * Validates all four parts in order and stops at the first that fails, so later parts show no
	 * red borders yet; nothing happens while an upload or a publish runs. A background thread then
	 * checks video0 and each picture on the server, uploads the seller profile if it changed,
	 * sends the listing and finishes on HTTP 200. A failed media check removes that media and
	 * stops; other failures end in a draft save.
	 */
	public void onContinue4(View v) {
		boolean validated = isPart0OK();
		validated = validated && isPart1OK();
		validated = validated && isPart2OK();
		validated = validated && isPart3OK();
		if (! validated) {
			Toast.makeText(this, getString(R.string.enterRequired),
					Toast.LENGTH_SHORT).show();
			return;
		}
		ProgressBar indiImage0 = findViewById(R.id.indiImage0);
		ProgressBar indiImage1 = findViewById(R.id.indiImage1);
		ProgressBar indiImage2 = findViewById(R.id.indiImage2);
		ProgressBar indiVideo0 = findViewById(R.id.indiVideo0);
		ProgressBar indiDoc0 = findViewById(R.id.indiDoc0);
		ProgressBar indiDoc1 = findViewById(R.id.indiDoc1);
		if (indiImage0.getVisibility() == View.VISIBLE ||
			indiImage1.getVisibility() == View.VISIBLE ||
			indiImage2.getVisibility() == View.VISIBLE ||
			indiVideo0.getVisibility() == View.VISIBLE ||
			indiDoc0.getVisibility() == View.VISIBLE ||
			indiDoc1.getVisibility() == View.VISIBLE ||
			samplesUploading || publishRunning) return;
		publishRunning = true;
		new Thread(new Runnable() {
			public void run() {
				// A video missing on the server is deleted locally, its slot cleared and the
				// publish stopped, so the user must add it again.
				if (video0 != null && !mediaOnServerOK(video0)) {
					new File(App.getContext().getFilesDir() + "/" + video0).delete();
					video0 = null;
					runOnUiThread(new Runnable() {
						public void run() {
							source = (ImageView) findViewById(R.id.video0);
							source.setImageResource(R.drawable.file_mov);
							source.setAlpha(.5f);
							Toast.makeText(ServiceActivity.this,
									getString(R.string.filetransferFailed),
									Toast.LENGTH_SHORT).show();
						}
					});
					publishRunning = false;
					return;
				}
				// A missing picture is removed through deleteImage on the UI thread, which moves
				// later pictures down, and the publish stops.
				if (image0 != null && !mediaOnServerOK(image0)) {
					runOnUiThread(new Runnable() {
						public void run() {
							deleteImage(findViewById(R.id.image0));
							Toast.makeText(ServiceActivity.this,
									getString(R.string.filetransferFailed),
									Toast.LENGTH_SHORT).show();
						}
					});
					publishRunning = false;
					return;
				}
				if (image1 != null && !mediaOnServerOK(image1)) {
					runOnUiThread(new Runnable() {
						public void run() {
							deleteImage(findViewById(R.id.image1));
							Toast.makeText(ServiceActivity.this,
									getString(R.string.filetransferFailed),
									Toast.LENGTH_SHORT).show();
						}
					});
					publishRunning = false;
					return;
				}
				if (image2 != null && !mediaOnServerOK(image2)) {
					runOnUiThread(new Runnable() {
						public void run() {
							deleteImage(findViewById(R.id.image2));
							Toast.makeText(ServiceActivity.this,
									getString(R.string.filetransferFailed),
									Toast.LENGTH_SHORT).show();
						}
					});
					publishRunning = false;
					return;
				}
				try {
					// Saves the form with doPublish so "blocked" is set in service before the
					// listing is sent.
					updateServiceFromForm(true);
					SharedPreferences prefs =
							PreferenceManager.getDefaultSharedPreferences(App.getContext());
					// The seller profile comes from default preferences; with none stored, "{}"
					// has no "lastmodified", getLong throws and the catch shows the no-internet
					// toast.
					String newJson = prefs.getString("sellerProfile", "{}");
					JSONObject newSeller = new JSONObject(newJson);
					long localProfileChange = newSeller.getLong("lastmodified");
					boolean sellerUploaded = true;
					// The profile is uploaded first, but only when its stamp is newer than
					// "sellerUploadTime"; a failed profile upload skips sending the listing
					// without a message.
					if (localProfileChange > prefs.getLong("sellerUploadTime", 0)) {
						// numberOfSPSaves counts each profile upload attempt, successful or not.
						FileTransferActivity.putSharedPreferencesLong("numberOfSPSaves",
								FileTransferActivity.getSharedPreferencesLong("numberOfSPSaves") + 1);
						int sellerResponseCode = SellerActivity.SendHttpsRequest(
								"https://www.market-backend.example/function45806/put_seller.php",
								newSeller.toString().getBytes(StandardCharsets.UTF_8), null).statusCode;
						if (sellerResponseCode == 200) {
							long now64 = System.currentTimeMillis() / 1000;
							now64 += App.mDiffNosServerTimeVsLocalTime;
							// The upload time is stored in server-adjusted seconds, the scale of
							// the profile stamp it is compared with.
							prefs.edit().putLong("sellerUploadTime", now64).apply();
						} else {
							sellerUploaded = false;
						}
					}
					if (sellerUploaded) {
						String url = "https://www.market-backend.example/function45806/put_service.php";
						final int finalResponseCode = SellerActivity.SendHttpsRequest(url,
								service.toString().getBytes(StandardCharsets.UTF_8), null).statusCode;
						if (finalResponseCode == 200) {
							// Success finishes the activity and returns before the draft save
							// below.
							finish();
							publishRunning = false;
							return;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// HTTP 400 gets its own message; every other code gets the
								// no-internet one.
								Toast.makeText(ServiceActivity.this,
										finalResponseCode == 400 ?
												   "Not accepted. Duplicate? Check the media uploaded." :
												   getString(R.string.noInternet),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ServiceActivity.this,
									getString(R.string.noInternet),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Reached after every failed profile or listing upload: the form is saved again as
				// a draft through updateServiceFromForm(false), which applies its own "blocked"
				// rule to the stored record.
				try {
					updateServiceFromForm(false);
				} catch (Exception e) {
				}
				publishRunning = false;
			}
		}, "put_service").start();
	}

	/**
	 * Back key order: a forced publish after sample deletions, a leave prompt for changes made
	 * after publishing, stepping back one part, and finally leaving, with a prompt when there are
	 * changes. It returns false whenever a message box thread was started.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long lastModified = 0;
			try {
				lastModified = service.getLong("lastmodified");
			} catch (JSONException e) {
			}

			if (unsavedPermanentChanges) {
				// The message box is called on a background thread; once it returns, onContinue4
				// runs on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						ToastActivity.ToastMessageBox(
								getString(R.string.unsavedWarning));
						runOnUiThread(new Runnable() {
							public void run() {
								onContinue4(null);
							}
						});
					}
				}).start();
				return false;
			}
			// A stamp newer than the published baseline asks before leaving, and only the answer 1
			// finishes.
			if (publishedLastModified > 0 &&
					lastModified > publishedLastModified) {
				new Thread(new Runnable() {
					public void run() {
						int result = ToastActivity.YesNoMessageBox(
								getString(R.string.leaveDespiteChanges));
						if (result == 1)
							finish();
					}
				}).start();
				return false;
			}
			LinearLayout part4 =
					findViewById(R.id.part4);
			LinearLayout part3 = findViewById(R.id.part3);
			LinearLayout part2 = findViewById(R.id.part2);
			LinearLayout part1 = findViewById(R.id.part1);
			// Stepping back goes through the continue methods, so it validates the earlier part
			// and saves a draft; a failed check shows the required-fields toast and leaves the
			// view as it is. Example: with only part 4 showing, back calls onContinue2, which
			// shows part 3.
			if (part4.getVisibility() == View.VISIBLE &&
					part3.getVisibility() != View.VISIBLE) {
				onContinue2(null);
			} else if (part3.getVisibility() == View.VISIBLE &&
					part2.getVisibility() != View.VISIBLE) {
				onContinue1(null);
			} else if (part2.getVisibility() == View.VISIBLE &&
					part1.getVisibility() != View.VISIBLE) {
				onContinue0(null);
			} else {
				// With no published baseline any stamp counts as a change, so a new listing that
				// was edited asks before leaving, while an untouched one, whose stamp is missing
				// and read as 0, just finishes.
				if (lastModified > publishedLastModified) {
					new Thread(new Runnable() {
						public void run() {
							int result = ToastActivity.YesNoMessageBox(
									getString(R.string.leaveDespiteChanges));
							if (result == 1)
								finish();
						}
					}).start();
					return false;
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The action bar home button acts as the back key; when onKeyDown returns false, the
	 * superclass handles the item as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			if (onKeyDown(KeyEvent.KEYCODE_BACK,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the keyboard on any touch of the top layout and returns false, so the touch still
	 * reaches its normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view!=null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return false;
	}

	/**
	 * Adds a right gap after every item except the last one in the adapter.
	 */
	public static class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

		public final int horizontalSpace;

		public HorizontalSpaceItemDecoration(int horizontalSpace) {
			this.horizontalSpace = horizontalSpace;
		}

		@Override
		public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView
				parent, @NonNull RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)
				outRect.right = horizontalSpace;
		}
	}

	/**
	 * Holds the three views of one sample tile: preview or add icon, price field and currency
	 * label.
	 */
	public static class SampleViewHolder extends RecyclerView.ViewHolder {
		public ImageView mainImage; // the default image or the selected sample preview
		public EditText price;
		public TextView dollar;

		public SampleViewHolder(View itemView) {
			// pass the view to View Holder
			super(itemView);
			mainImage = itemView.findViewById(R.id.mainImage);
			price = itemView.findViewById(R.id.price);
			dollar = itemView.findViewById(R.id.dollar);
		}
	}

	/**
	 * Backed directly by the "samples" array in service, one "name:preview:price" string per
	 * entry. It shows one extra add tile while fewer than ten samples exist, and tapping a tile
	 * sets source and sourceIndex before the sample picker opens.
	 */
	public class SampleAdapter
			extends RecyclerView.Adapter<SampleViewHolder> {

		/**
		 * Rebinds one position; an exception from the notify call is swallowed.
		 */
		public void updateItem(int pos) {
			try {
				notifyItemRangeChanged(pos, 1);
			} catch (Exception e) {
			}
		}

		@Override
		public SampleViewHolder onCreateViewHolder(
				ViewGroup parent,
				int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View sampleView = inflater.inflate(R.layout.sample_item, parent, false);
			SampleViewHolder ade = new SampleViewHolder(sampleView);
			return ade;
		}

		/**
		 * Shows the preview and price for an entry with a preview, or the add icon with 40 px
		 * padding and a hidden price for the add tile and for entries without one. The price comes
		 * from the third part, 0 when it is missing.
		 */
		@Override
		public void onBindViewHolder(final SampleViewHolder holder, int position) {

			try {
				if (!service.has("samples")) service.put("samples", new JSONArray());
				JSONArray samples = service.getJSONArray("samples");
				String sampleDef =
						position < samples.length() ?
								samples.getString(position) : "";
				double price;
				String[] sample = sampleDef.split(":");
				if (sample.length > 2) {
					price = Double.parseDouble(sample[2]);
				} else {
					price = 0;
				}
				holder.price.setText(String.format("%.2f", price));
				if (sample.length > 1 && sample[1].length() > 0) { // mainImage exists
					String pathImage =
							App.getContext().getFilesDir() + "/" + sample[1];
					Bitmap preview = App.decodeFile(new File
							(pathImage).getAbsolutePath(), 240);
					holder.mainImage.setImageBitmap(preview);
					holder.mainImage.setPadding(0, 0, 0, 0);
					holder.price.setVisibility(View.VISIBLE);
					holder.dollar.setVisibility(View.VISIBLE);
				} else {
					holder.mainImage.setImageResource(R.drawable.add);
					holder.mainImage.setPadding(40, 40, 40, 40);
					holder.price.setVisibility(View.GONE);
					holder.dollar.setVisibility(View.GONE);
				}
				// Writes the typed price back into the entry at the holder's current position,
				// keeping name and preview and using Locale.US with two decimals, then stamps the
				// listing. Example: typing 7 stores "song.mp3:<hash>.jpg:7.00".
				holder.price.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						App.fixSeparator(s);
						try {
							JSONArray samples =
									service.getJSONArray("samples");
							int position = holder.getBindingAdapterPosition();
							// The add tile has no entry, so price edits on it are not stored.
							if (position < samples.length()) {
								NumberFormat nf =
										NumberFormat.getInstance(Locale.getDefault());
								Number n = 0.;
								try {
									n = nf.parse(s.toString());
								} catch (Exception e) {
								}
								double price = n.doubleValue();
								String[] sample =
										samples.getString(position).split(":");
								samples.put(position, sample[0] + ":" + sample[1] + ":" +
										String.format(Locale.US, "%.2f", price));
								long now64 = System.currentTimeMillis() / 1000;
								now64 += App.mDiffNosServerTimeVsLocalTime;
								if (App.isLoyalTester()) {
									service.put("lastmodified", now64 - 6 * 24 * 3600); // 6 days
								} else {
									service.put("lastmodified", now64); // put changes
								}
							}
						} catch (Exception e) {
						}
					}

					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}
				});
				// Remembers this tile for onActivityResult. The add tile first appends an empty
				// placeholder entry and stamps the listing; a tile with a preview then offers
				// replace and delete, and any other tile opens the picker straight away.
				holder.mainImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = holder.getBindingAdapterPosition();
						source = holder.mainImage;
						sourceIndex = position;
						try {
							JSONArray samples =
									service.getJSONArray("samples");
							if (position >= samples.length()) {
								// The cleanup in handleNewFileSample removes any entry still empty
								// like this one when it runs, since "" splits into a single part.
								samples.put(""); // placeholder for the new sample
								long now64 =
										System.currentTimeMillis() / 1000;
								now64 += App.mDiffNosServerTimeVsLocalTime;
								if (App.isLoyalTester()) {
									service.put("lastmodified",
											now64 - 6 * 24 * 3600);
									// 6
									// days
								} else {
									service.put("lastmodified", now64); // put changes
								}
							}
							String sampleDef =
									samples.getString(position);
							final String[] sample = sampleDef.split(":");
							if (sample.length > 1 && sample[1].length() > 0) { // mainImage exists
								IconContextMenu menu = new IconContextMenu(ServiceActivity.this);
								menu.addItem(R.string.samples, R.drawable.imageedit, PICK_SAMPLE,
										false);
								menu.addItem(R.string.delete, R.drawable.delete, 2376001, false);
								menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
									public void onClick(int menuId) {
										if (menuId == PICK_SAMPLE) {
											Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
											// Samples are limited to JPEG, MP3 and MP4 files.
											String[] mimetypes = {"image/jpeg", "audio/mpeg", "video/mp4"};
											intent.setType("*/*");
											intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
											intent.addCategory(Intent.CATEGORY_OPENABLE);
											intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
											intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
											startActivityForResult(intent, PICK_SAMPLE);
										} else if (menuId == 2376001) {
											// Delete removes both local files and the entry, then
											// rebinds the tiles that moved down.
											String pathImage =
													App.getContext().getFilesDir() + "/" + sample[0];
											new File(pathImage).delete();
											String pathThumb =
													App.getContext().getFilesDir() + "/" + sample[1];
											new File(pathThumb).delete();
											// updateServiceFromForm always writes "images", so
											// once the listing has been saved, deleting a sample
											// forces a publish attempt on the back key.
											if (service.has("images")) {
												unsavedPermanentChanges = true;
											}
											samples.remove(position);
											notifyItemRemoved(position);
											notifyItemRangeChanged(position, samples.length() - position);
											long now64 = System.currentTimeMillis() / 1000;
											now64 += App.mDiffNosServerTimeVsLocalTime;
											try {
												if (App.isLoyalTester()) {
													service.put("lastmodified", now64 - 6 * 24 * 3600); // 6 days
												} else {
													service.put("lastmodified", now64); // put changes
												}
											} catch (Exception e) {
											}
										}
									}
								});
								Dialog dlg = menu.createMenu(getString(R.string.samples), 0);
								dlg.show();
								App.fixDlgStyle(dlg);

								return;
							}
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							String[] mimetypes = {"image/jpeg", "audio/mpeg", "video/mp4"};
							intent.setType("*/*");
							intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
							intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
							startActivityForResult(intent, PICK_SAMPLE);
						} catch (Exception e) {
						}
					}
				});
			} catch (JSONException e) {
			}
		}

		/**
		 * One tile per entry plus the add tile while fewer than ten entries exist: 3 entries give
		 * 4 tiles, 10 give 10. Without a "samples" array only the add tile shows.
		 */
		@Override
		public int getItemCount() {
			try {
				JSONArray samples =
						service.getJSONArray("samples");
				return (samples.length() < 10 ? samples.length() + 1 :
						samples.length());
			} catch (JSONException e) {
				return 1;
			}
		}

	}

}
