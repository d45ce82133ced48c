/*
 * Shows one marketplace service passed in as JSON and lets the user contact, call or pay its
 * seller. onCreate fills the views from the service JSON, then starts one background thread. That
 * thread downloads the listed media into the app's files directory, attaches the gallery and
 * sample adapters, and fetches the seller profile to fill the seller section. Voice and video
 * calls go through onVoiceChat/onVideoChat, a wallet check, the permission helpers and newCall.
 * Purchases go through requestService, which uses the shared requestRunning flag to block re-entry
 * and either sends a sample request note or offers payment routes that end in requestConfirmed,
 * requestBitcoins or PayPalActivity. The reporting dialogs can also rewrite the locally stored
 * service's blocked state.
 */
package com.misatix.android.get2clouds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import com.misatix.android.get2clouds.webrtc.CallActivity;
import com.sun.jna.Memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one service listing; nearly all state sits in public fields that the UI thread and
 * several worker threads started here both read and write.
 */
public class ServiceDetailsActivity extends AppCompatActivity
{
  /**
   * Seller user id taken from the service JSON; used for calls, notes, chat and the self-purchase
   * check.
   */
  public String mSeller;
  /**
   * Amount chosen in the payment menu: pico BTC when mCurrency is 0, micro dollars when it is 1;
   * requestConfirmed sends it as an 8-byte big-endian value.
   */
  public long mAmount;
  /**
   * Service record parsed from the "service" intent extra; stays null if parsing fails, and later
   * handlers then hit exceptions that their catch blocks absorb.
   */
  public JSONObject service;
  /**
   * Seller profile object, set by the worker thread only when the seller query returns exactly one
   * entry.
   */
  public JSONObject seller;
  /**
   * Image names from the service JSON; set on the worker thread, null when the service has none;
   * ImageAdapter lists them after the videos.
   */
  public JSONArray images;
  /**
   * Video names from the service JSON, null when absent; they fill the first positions of the
   * gallery.
   */
  public JSONArray videos;
  /**
   * Short names of denied permissions, one per line, built in onRequestPermissionsResult and shown
   * by openSystemSettings.
   */
  public String missingPermissions;
  /**
   * Wall-clock milliseconds at the last requestPermissions call, used to time how fast the result
   * came back.
   */
  public long permissionRequestTime;
  /**
   * userIsAware is true when a rationale applies or the permission answer took over 600 ms;
   * backFromSystemSettings marks a re-check that follows a return from the settings screen.
   */
  public boolean userIsAware, backFromSystemSettings;
  /**
   * Index of the first visible gallery item, updated by the scroll listener and the arrow buttons.
   */
  public int currentImg = 0;
  /**
   * Sample file name being ordered, or null for a package order; read by requestConfirmed to pick
   * the order message and note text.
   */
  public String requestFilename;
  /**
   * Second-stage report dialog; its TextWatcher reaches the positive button through this field.
   */
  public AlertDialog mDlg;
  /**
   * Report choice after mapping: 0 and 1 are the public reasons, 2 and 3 set blocked to 1 and 2, 5
   * clears blocked; it stays set across dialogs and is sent as reason + 1.
   */
  public int reason = 0;
  /**
   * Re-entry guard for requestService; every path that ends a request or dismisses its menu sets
   * it back to false.
   */
  public boolean requestRunning = false;
  public String mCategory;
  public String mTitle;
  public int mCurrency;
  public String mDescription;
  /**
   * Selected package: 0 basic, 1 standard, any other value premium, as read by renderPackage and
   * onDirectPurchase.
   */
  public int mPackage;
  /**
   * Sample position last tapped in the sample list, read by onSamplePic and onSampleRequest.
   */
  public int mCurrentSample = 0;
  /**
   * Full-size sample view currently inserted into the top layout, or null when none is shown.
   */
  public ImageView fullImage = null;
  /**
   * QR bitmap built at the end of the first setup block; both QR handlers compress it to a PNG.
   */
  public Bitmap qrImage;

  /**
   * Builds the whole screen from the "service" extra; any JSON error in the first try block logs
   * and skips everything after it, including the download thread and the QR code.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without a stored phone number, asks for one and closes immediately, so no field is filled.
    if (XMPPPhonenumber.ReadPhonenumber().equals("")) {
      XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
      finish();
      return;
    }

    // Counts screen openings in shared preferences with a read-then-write of the stored long.
    FileTransferActivity.putSharedPreferencesLong("numberOfSDStarts",
            FileTransferActivity.getSharedPreferencesLong("numberOfSDStarts") + 1);

    setContentView(R.layout.service_details);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // Category names must be loaded before the catNames lookups below and in the seller runnable.
    FunctionChoiceActivity.loadCategories(false);

    try {
      // getString on a missing category, title, seller or description throws and sends control to
      // the outer catch.
      service = new JSONObject(getIntent().getStringExtra("service"));

      mCategory = service.getString("category");
      mTitle = service.getString("title");
      mSeller = service.getString("seller");
      mDescription = service.getString("description");

      // Stores the first path segment as the preferred category; a category without '/' makes
      // substring(0, -1) throw, which ends setup through the outer catch.
      String preferredCategory = mCategory.substring(0, mCategory.indexOf('/'));
      PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().
              putString("preferredCategory", preferredCategory).apply();

      String catsList = "";
      String catKey = "";
      // Builds cumulative keys so each level is looked up by its full path, e.g. "a/b/c" looks up
      // "a", "a/b" and "a/b/c" and shows their names joined by " / ".
      for (String cat : mCategory.split("/")) {
        catKey += (catKey.length() == 0 ? cat : "/" + cat);
        String catName = FunctionChoiceActivity.catNames.get(catKey);
        if (catsList.length() > 0) catsList += " / ";
        catsList += catName;
      }
      ((TextView)findViewById(R.id.category)).setText(catsList);
      ((TextView)findViewById(R.id.serviceTitle)).setText(mTitle);
      ((TextView)findViewById(R.id.description)).setText(mDescription);

      TextView locationLabel = findViewById(R.id.locationLabel);
      TextView location = findViewById(R.id.location);
      // The stored location is a map value, so the loop searches name2country for the key whose
      // value matches and shows that key; without a match the text stays as the layout set it.
      if (service.has("location")) {
        String country = service.getString("location");
        for (String l : XMPPPhonenumber.name2country.keySet()) {
          if (XMPPPhonenumber.name2country.get(l).equals(country)) {
            location.setText(l);
            break;
          }
        }

        location.setVisibility(View.VISIBLE);
        locationLabel.setVisibility(View.VISIBLE);
      }
      else {
        locationLabel.setVisibility(View.GONE);
        location.setVisibility(View.GONE);
      }

      TextView hourPrice = findViewById(R.id.hourPrice);
      TextView hourPrice2 = findViewById(R.id.hourPrice2);
      String text = getString(R.string.contactMe);
      String text2 = "";
      // A zero or negative hourly price leaves the contactMe text and an empty BTC part.
      if (service.getDouble("hourprice") > 0) {
        text = String.format("$ %.2f", service.getDouble("hourprice"));
        // The BTC figure is dollars divided by App.btcRate, e.g. 25 / 50000 = 0.00050000.
        text2 = String.format(" (~₿ %.8f)", service.getDouble("hourprice") / App.btcRate);
      }
      hourPrice.setText(text);
      hourPrice2.setText(text2);

      LinearLayout layout = findViewById(R.id.voiceCall);
      TextView price = findViewById(R.id.voiceCallPrice);
      TextView price2 = findViewById(R.id.voiceCallPrice2);
      // Call prices are stored per hour: the dollar text divides by 60 for a per-minute rate, and
      // the BTC text divides the hourly price by btcRate, e.g. 30 gives "$/min 0.50".
      if (service.has("voicecallprice") && (service.getDouble("voicecallprice") > 0)) {
        text = String.format("$/min %.2f", service.getDouble("voicecallprice") / 60);
        text2 = String.format(" (~₿/h %.8f)", service.getDouble("voicecallprice") / App.btcRate);
        price.setText(text);
        price2.setText(text2);
        layout.setVisibility(View.VISIBLE);
      }
      else layout.setVisibility(View.GONE);

      // Same rendering as the voice row, using the video call price.
      layout = findViewById(R.id.videoCall);
      price = findViewById(R.id.videoCallPrice);
      price2 = findViewById(R.id.videoCallPrice2);
      if (service.has("videocallprice") && (service.getDouble("videocallprice") > 0)) {
        text = String.format("$/min %.2f", service.getDouble("videocallprice") / 60);
        text2 = String.format(" (~₿/h %.8f)", service.getDouble("videocallprice") / App.btcRate);
        price.setText(text);
        price2.setText(text2);
        layout.setVisibility(View.VISIBLE);
      }
      else layout.setVisibility(View.GONE);

      // The "live" and "billed" labels appear only when at least one call row is visible.
      TextView live = findViewById(R.id.live);
      live.setVisibility(findViewById(R.id.voiceCall).getVisibility() == View.VISIBLE ||
              findViewById(R.id.videoCall).getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
      TextView billed = findViewById(R.id.billed);
      billed.setVisibility(live.getVisibility());

      // A positive standard price makes both the basic and standard selectors visible; the premium
      // selector depends only on the premium price.
      if (service.has("standardprice") && service.getDouble("standardprice") > 0) {
        findViewById(R.id.basicPackage).setVisibility(View.VISIBLE);
        findViewById(R.id.standardPackage).setVisibility(View.VISIBLE);
      }
      if (service.has("premiumprice") && service.getDouble("premiumprice") > 0) {
        findViewById(R.id.premiumPackage).setVisibility(View.VISIBLE);
      }
      // Starts with the basic package selected so the price row and package texts are filled
      // before any tap.
      mPackage = 0;
      renderPackage();

      // The direct purchase button and its price label are shown for every service.
      Button directPurchase = findViewById(R.id.directPurchase);
      directPurchase.setVisibility(View.VISIBLE);
      TextView priceLabel = findViewById(R.id.priceLabel);
      priceLabel.setVisibility(directPurchase.getVisibility());

      ImageView profile0 = findViewById(R.id.sellerProfile0);
      ImageView profile = findViewById(R.id.sellerProfile);
      // Prefers the contact image known for the seller; setImageURI failures fall back to the
      // default profile picture.
      Uri sellerImage = XMPPTransfer.getContactImageURIbyUserid(mSeller);
      if ((sellerImage != null) && !sellerImage.equals(Uri.EMPTY)) {
        try {
          profile0.setImageURI(sellerImage);
          profile.setImageURI(sellerImage);
        } catch (Exception e) {                             // image not found
          profile0.setImageResource(R.drawable.user_profile);
          profile.setImageResource(R.drawable.user_profile);
        }
      }
      else try {
        // Otherwise looks for the downloaded seller image, named like sellerimage with ".enc"
        // replaced by ".jpg"; a missing key leaves si null, the replace throws, and the catch
        // shows the default picture.
        final String si = service.has("sellerimage") ? service.getString("sellerimage") : null;
        String path = App.getContext().getFilesDir().getPath() + File.separator +
                si.replace(".enc", ".jpg");
        File f = new File(path);
        sellerImage = f.exists() ? Uri.fromFile(f) : null;
        if ((sellerImage != null) && !sellerImage.equals(Uri.EMPTY)) {
          profile0.setImageURI(sellerImage);
          profile.setImageURI(sellerImage);
        }
        else {
          profile0.setImageResource(R.drawable.user_profile);
          profile.setImageResource(R.drawable.user_profile);
        }
      } catch (Exception e) {                               // file not found
        profile0.setImageResource(R.drawable.user_profile);
        profile.setImageResource(R.drawable.user_profile);
      }
      // Clips both profile images to their view outlines.
      profile0.setClipToOutline(true);
      profile.setClipToOutline(true);

      final LinearLayout myContent = findViewById(R.id.top);
      // Tints the content: opaque 0xffffffdd when blocked is negative, opaque 0xffffdddd when
      // positive, and transparent when zero or absent.
      int blocked = service.has("blocked") ? service.getInt("blocked") : 0;
      myContent.setBackgroundColor(blocked < 0 ? 0xffffffdd : blocked > 0 ? 0xffffdddd : 0x00ffffff);

      ((LinearLayout)findViewById(R.id.docPart)).setVisibility(
              service.has("documents") ? View.VISIBLE : View.GONE);

      // Worker thread; steps run in a fixed order: images, videos, documents, samples, then the
      // adapters are attached on the UI thread, then the seller profile is fetched, so the
      // adapters only see files fetched before them.
      new Thread(new Runnable() {
        public void run() {
          // Set when any image, video or sample file is newly written, so the content is redrawn
          // once afterwards.
          boolean somethingDownloaded = false;
          try {
            if (service.has("images")) {
              // Assigned here on the worker thread; ImageAdapter reads it only after the runnable
              // posted below.
              images = service.getJSONArray("images");
              for (int i = 0; i < images.length(); i++) {
                File f = null;
                try {
                  String image = images.getString(i);
                  // mediaFile throws for names that resolve outside the files directory; the catch
                  // logs the entry and moves on to the next one.
                  f = mediaFile(image);
                  if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
                  // An existing file counts as cached and is not fetched again.
                  if (!f.exists()) {
                    boolean okay = false;
                    int swapped = 0;
                    // Runs at most twice: a first 401 swaps server accounts and retries, while a
                    // second 401 or any other error makes getInputStream throw out of the loop
                    // into the catch.
                    do {
                      URL u = new URL("https://www.service-host.example/function45806/media/" + image);
                      HttpURLConnection ht = (HttpURLConnection) u.openConnection();
                      ht.setRequestMethod("GET");
                      ht.setDoOutput(true);
                      ht.setConnectTimeout(8000);
                      ht.setReadTimeout(8000);
                      // Basic authorization from the configured user and password; Base64.DEFAULT
                      // ends with a line break, which trim() removes before it goes into the
                      // header.
                      String usPw = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                      String sb = "Basic " + Base64.encodeToString(usPw.getBytes(), Base64.DEFAULT).trim();
                      ht.setRequestProperty("Authorization", sb);
                      ht.connect();

                      int responseCode = ht.getResponseCode();
                      // swapped++ == 0 holds only on the first 401, so the account swap happens
                      // once per file.
                      if (responseCode == 401 && swapped++ == 0) {
                        ht.disconnect();
                        App.swapFunction45806ServerAccounts(usPw);          // swap server accounts
                      }
                      else try (InputStream input = ht.getInputStream();
                                FileOutputStream output = new FileOutputStream(f)) {
                        // Copies the body to the target file in 8192-byte chunks; okay is set only
                        // after the stream ends.
                        byte data[] = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) output.write(data, 0, count);
                        okay = true;
                      } finally {
                        ht.disconnect();
                      }
                    } while (!okay);

                    somethingDownloaded = true;
                  }
                } catch (Exception e) {
                  // Deletes a partly written file so the exists() check does not treat it as
                  // cached next time.
                  if (f != null) f.delete();
                  XMPPTransfer.writeToLogFile("ServiceDetails1: " + e.getLocalizedMessage());
                }
              }
            }

            // Same fetch-once-and-retry-on-401 download as for images, applied to the video names.
            if (service.has("videos")) {
              videos = service.getJSONArray("videos");
              for (int i = 0; i < videos.length(); i++) {
                File f = null;
                try {
                  String video = videos.getString(i);
                  f = mediaFile(video);
                  if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
                  if (!f.exists()) {
                    boolean okay = false;
                    int swapped = 0;
                    do {
                      URL u = new URL("https://www.service-host.example/function45806/media/" + video);
                      HttpURLConnection ht = (HttpURLConnection) u.openConnection();
                      ht.setRequestMethod("GET");
                      ht.setDoOutput(true);
                      ht.setConnectTimeout(8000);
                      ht.setReadTimeout(8000);
                      String usPw = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                      String sb = "Basic " + Base64.encodeToString(usPw.getBytes(), Base64.DEFAULT).trim();
                      ht.setRequestProperty("Authorization", sb);
                      ht.connect();

                      int responseCode = ht.getResponseCode();
                      if (responseCode == 401 && swapped++ == 0) {
                        ht.disconnect();
                        App.swapFunction45806ServerAccounts(usPw);          // swap server accounts
                      }
                      else try (InputStream input = ht.getInputStream();
                                FileOutputStream output = new FileOutputStream(f)) {
                        byte data[] = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) output.write(data, 0, count);
                        okay = true;
                      } finally {
                        ht.disconnect();
                      }
                    } while (!okay);

                    somethingDownloaded = true;
                  }
                } catch (Exception e) {
                  if (f != null) f.delete();
                  XMPPTransfer.writeToLogFile("ServiceDetails2: " + e.getLocalizedMessage());
                }
              }
            }

            // Documents use the same download, but also get a thumbnail even when the file was
            // cached; they do not set somethingDownloaded.
            if (service.has("documents")) {
              JSONArray documents = service.getJSONArray("documents");
              for (int i = 0; i < documents.length(); ++i) {
                File f = null;
                try {
                  final String doc = documents.getString(i);
                  f = mediaFile(doc);
                  if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
                  if (!f.exists()) {
                    boolean okay = false;
                    int swapped = 0;
                    do {
                      URL u = new URL("https://www.service-host.example/function45806/media/" + doc);
                      HttpURLConnection ht = (HttpURLConnection) u.openConnection();
                      ht.setRequestMethod("GET");
                      ht.setDoOutput(true);
                      ht.setConnectTimeout(8000);
                      ht.setReadTimeout(8000);
                      String usPw = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                      String sb = "Basic " + Base64.encodeToString(usPw.getBytes(), Base64.DEFAULT).trim();
                      ht.setRequestProperty("Authorization", sb);
                      ht.connect();

                      int responseCode = ht.getResponseCode();
                      if (responseCode == 401 && swapped++ == 0) {
                        ht.disconnect();
                        App.swapFunction45806ServerAccounts(usPw);          // swap server accounts
                      }
                      else try (InputStream input = ht.getInputStream();
                                FileOutputStream output = new FileOutputStream(f)) {
                        byte data[] = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) output.write(data, 0, count);
                        okay = true;
                      } finally {
                        ht.disconnect();
                      }
                    } while (!okay);
                  }
                  // Final copy of the file so the UI runnable can capture it.
                  final File finalOutputFile = f;
                  // Entry 0 goes to doc0 and every later entry to doc1.
                  final ImageView docPic = findViewById(i == 0 ? R.id.doc0 : R.id.doc1);
                  runOnUiThread(new Runnable() {
                    public void run() {
                      try {
                        Bitmap doc1;
                        // PDFs get page 0 rendered into a 400x300 ARGB_4444 bitmap; with null clip
                        // and transform the page is scaled to fill the whole bitmap.
                        if (doc.endsWith(".pdf")) {
                          doc1 = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444);
                          ParcelFileDescriptor pfd =
                                  ParcelFileDescriptor.open(finalOutputFile, ParcelFileDescriptor.MODE_READ_ONLY);
                          PdfRenderer pr = new PdfRenderer(pfd);
                          PdfRenderer.Page pp = pr.openPage(0);
                          pp.render(doc1, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                          pp.close();
                          pr.close();
                        }
                        else {
                          // Other documents show an icon picked by App.imageFromFileExt from the
                          // lowercased extension, or from "" when the name has no dot.
                          String ext = doc.contains(".") ?
                                  doc.substring(doc.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : "";
                          doc1 = BitmapFactory.decodeResource(getResources(), App.imageFromFileExt(ext));
                        }
                        docPic.setImageBitmap(doc1);
                      } catch (Exception e) {
                        XMPPTransfer.writeToLogFile("ServiceDetails3: " + e.getLocalizedMessage());
                      }
                    }
                  });
                } catch (Exception e) {
                  if (f != null) f.delete();
                  XMPPTransfer.writeToLogFile("ServiceDetails4: " + e.getLocalizedMessage());
                }
              }
            }

            // Each sample entry is a ':'-separated string; only field 1, the stored file name, is
            // downloaded here, and an entry with fewer fields throws and is logged.
            if (service.has("samples")) {
              JSONArray samples = service.optJSONArray("samples");
              if (samples != null) for (int i = 0; i < samples.length(); i++) try {
                String[] sample_price_amount = samples.getString(i).split(":");
                String sample = sample_price_amount[1];
                File file = mediaFile(sample);
                if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                if (!file.exists()) {
                  boolean okay = false;
                  int swapped = 0;
                  do {
                    URL url = new URL("https://www.service-host.example/function45806/media/" + sample);
                    HttpURLConnection http = (HttpURLConnection) url.openConnection();
                    http.setRequestMethod("GET");
                    http.setDoOutput(true);
                    http.setConnectTimeout(8000);
                    http.setReadTimeout(8000);
                    String usPw = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                    String auth = "Basic " + Base64.encodeToString(usPw.getBytes(), Base64.DEFAULT).trim();
                    http.setRequestProperty("Authorization", auth);
                    http.connect();

                    int responseCode = http.getResponseCode();
                    if (responseCode == 401 && swapped++ == 0) {
                      http.disconnect();
                      App.swapFunction45806ServerAccounts(usPw);          // swap server accounts
                    }
                    else try (InputStream input = http.getInputStream();
                              FileOutputStream output = new FileOutputStream(file)) {
                      byte data[] = new byte[8192];
                      int count;
                      while ((count = input.read(data)) != -1) output.write(data, 0, count);
                      okay = true;
                    } finally {
                      http.disconnect();
                    }
                  } while (!okay);

                  somethingDownloaded = true;
                }
              } catch (Exception e) {
                XMPPTransfer.writeToLogFile("ServiceDetails8: " + e.getLocalizedMessage());
              }
            }

            // Copy for the UI runnable, which can only capture final variables.
            final boolean finalSomethingDownloaded = somethingDownloaded;
            runOnUiThread(new Runnable() {
              public void run() {
                LinearLayout samplePart = findViewById(R.id.samplePart);
                // The sample section shows whenever the service has a "samples" key, even if no
                // file arrived.
                samplePart.setVisibility(service.has("samples") ? View.VISIBLE : View.GONE);

                RecyclerView sampleList = findViewById(R.id.samples);
                // Adds 10 px to the right of every sample except the last one.
                sampleList.addItemDecoration(new HorizontalSpaceItemDecoration(10));
                sampleList.setAdapter(new SampleAdapter());

                RecyclerView servicePic = findViewById(R.id.service_pic);
                // Keeps currentImg in step with swipes so the arrow buttons move on from the item
                // actually shown.
                servicePic.addOnScrollListener(new RecyclerView.OnScrollListener() {
                  @Override
                  public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentImg = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                  }
                });

                servicePic.setAdapter(new ImageAdapter());

                // Redraws the content once if any new file was written during this visit.
                if (finalSomethingDownloaded) myContent.invalidate();
              }
            });

            // Seller profile query; a status other than 200 leaves the seller section as the
            // layout set it.
            App.HttpsResponse response = SellerActivity.SendHttpsRequest(
                    "https://www.service-host.example/function45806/get_seller.php?seller=" + mSeller, null, null);
            if (response.statusCode == 200) {
              String json = new String(response.retData, StandardCharsets.UTF_8).trim();
              JSONArray sellers = new JSONArray(json);
              // Only a reply with exactly one seller is used; any other count leaves seller null
              // and skips filling the section.
              seller = sellers.length() == 1 ? sellers.getJSONObject(0) : null;
              // Every field below is filled in order in one try block, so a missing required key
              // (firstname, lastname, occupation, description) or a malformed entry stops all
              // later fields and is logged.
              if (seller != null) runOnUiThread(new Runnable() {
                public void run() {
                  try {
                    TextView name0 = findViewById(R.id.sellerName0);
                    TextView name = findViewById(R.id.sellerName);
                    final String fullName = seller.getString("firstname") + " " + seller.getString("lastname");
                    name0.setText(fullName);
                    name.setText(fullName);

                    TextView firstServiceTime0 = findViewById(R.id.firstServiceTime0);
                    TextView firstServiceTime = findViewById(R.id.firstServiceTime);
                    if (seller.has("firstservicetime")) {
                      long l = seller.getLong("firstservicetime");
                      // Loyal testers also see the time; firstservicetime is in seconds, hence the
                      // multiplication by 1000.
                      DateFormat sdf = new SimpleDateFormat(App.isLoyalTester() ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy");
                      firstServiceTime0.setText(getString(R.string.activeSince) + " "
                              + sdf.format(new Date(1000 * l)));
                      firstServiceTime.setText(getString(R.string.activeSince) + " "
                              + sdf.format(new Date(1000 * l)));
                    }
                    else {
                      firstServiceTime0.setText("");
                      firstServiceTime.setText("");
                    }

                    // The rating string is "count:sum" and comes from the service record; the
                    // average is sum / count, e.g. "4:18" shows "4.5 (4)", and a zero count shows
                    // no text and hides the stars.
                    String ratings = service.has("sellerrating") ? service.getString("sellerrating") : "0:0";
                    String[] ratingParts = ratings.split(":");
                    long num = Integer.parseInt(ratingParts[0]);
                    long sum = Integer.parseInt(ratingParts[1]);
                    float rating = num == 0 ? 0 : (float) sum / num;
                    ratings = rating == 0 ? "" : String.format("%.1f (%d)", rating, num);
                    ((TextView)findViewById(R.id.sellerRating0)).setText(ratings);
                    ((TextView)findViewById(R.id.sellerRating)).setText(ratings);
                    ((ImageView)findViewById(R.id.ratingStar0)).setVisibility(rating == 0 ? View.GONE : View.VISIBLE);
                    ((ImageView)findViewById(R.id.ratingStar)).setVisibility(rating != 0 ? View.VISIBLE : View.GONE);

                    // The raw languages resource is read into one 8192-byte buffer and parsed as a
                    // JSON object.
                    InputStream is = getResources().openRawResource(R.raw.languages);
                    byte[] b = new byte[8192];
                    is.read(b);
                    is.close();
                    String json = new String(b);
                    JSONObject languages = new JSONObject(json);
                    JSONArray arr = seller.optJSONArray("languages");
                    String languages2 = "";
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                      if (languages2.length() != 0) languages2 += ", ";
                      // Each seller language entry is looked up by its part before ':'; an entry
                      // without ':' makes substring throw, ending this runnable.
                      languages2 += languages.getString(arr.getString(i).substring(0, arr.getString(i).indexOf(':')));
                    }
                    ((TextView)findViewById(R.id.languages)).setText(languages2);

                    // Occupations are category paths rendered with the same cumulative lookup as
                    // the service category and joined by " / ".
                    arr = seller.getJSONArray("occupation");
                    String occus = "";
                    for (int i = 0; i < arr.length(); i++) {
                      String occu = arr.getString(i);
                      occu.split("/");
                      String catsList = "";
                      String catKey = "";
                      for (String cat : occu.split("/")) {
                        catKey += (catKey.length() == 0 ? cat : "/" + cat);
                        String catName = FunctionChoiceActivity.catNames.get(catKey);
                        if (catsList.length() > 0) catsList += " / ";
                        catsList += catName;
                      }
                      if (occus.length() > 0) occus += " / ";
                      occus += catsList;
                    }
                    ((TextView)findViewById(R.id.occus)).setText(occus);

                    String skillz = "";
                    if (seller.has("skills")) {
                      arr = seller.getJSONArray("skills");
                      for (int i = 0; i < arr.length(); i++) {
                        if (skillz.length() != 0) skillz += ", ";
                        // A skill shows only its part before ':' when it has one, otherwise the
                        // whole entry.
                        skillz += arr.getString(i).contains(":") ?
                                arr.getString(i).substring(0, arr.getString(i).indexOf(':')) : arr.getString(i);
                      }
                    }
                    ((TextView)findViewById(R.id.skills)).setText(skillz);

                    TextView website = findViewById(R.id.website);
                    website.setText(seller.optString("website"));
                    // Turns web addresses in the website text into links.
                    Linkify.addLinks(website, Linkify.WEB_URLS);

                    ((TextView)findViewById(R.id.sellerDescription)).setText(seller.getString("description"));

                    String edu = "";
                    if (seller.has("education")) {
                      arr = seller.getJSONArray("education");
                      for (int i = 0; i < arr.length(); ++i) {
                        // Each education entry needs at least five '|'-separated fields and is
                        // shown as "0 - 1", "2 3" and "4" on three lines.
                        String[] parts = arr.getString(i).split("\\|");
                        if (edu.length() != 0) edu += ",\n";
                        edu += parts[0] + " - " + parts[1] + "\n" + parts[2] + " " +
                                parts[3] + "\n" + parts[4];
                      }
                    }
                    ((TextView)findViewById(R.id.education)).setText(edu);

                    String cert = "";
                    if (seller.has("certificates")) {
                      arr = seller.getJSONArray("certificates");
                      for (int i = 0; i < arr.length(); ++i) {
                        // Each certificate entry needs at least three '|'-separated fields, shown
                        // as field 1, field 0, then field 2 on a new line.
                        String[] parts = arr.getString(i).split("\\|");
                        if (cert.length() != 0) cert += ",\n";
                        cert += parts[1] + " " + parts[0] + "\n" + parts[2];
                      }
                    }
                    ((TextView)findViewById(R.id.certificates)).setText(cert);

                  } catch (Exception e) {
                    XMPPTransfer.writeToLogFile("ServiceDetails9: " + e.getLocalizedMessage());
                  }
                }
              });
            }
          } catch (Exception ex) {
            XMPPTransfer.writeToLogFile("ServiceDetails5: " + ex.getLocalizedMessage());
          }
        }
      }, "download_service_image").start();

      // Encodes the service's public link with the service id into a 512x512 QR matrix.
      QRCodeWriter qr = new QRCodeWriter();
      BitMatrix bitMatrix = qr.encode("https://service-host.example/service/" + service.getString("id"),
              BarcodeFormat.QR_CODE, 512, 512);
      int width = bitMatrix.getWidth();
      int height = bitMatrix.getHeight();
      Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      // Copies the matrix pixel by pixel, black for set bits, which is 262144 setPixel calls on
      // the UI thread.
      for (int x = 0; x < width; x++)
        for (int y = 0; y < height; y++)
          bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
      // Kept for onQRClick and onServiceQR; stays null if setup failed earlier.
      qrImage = bmp;
      ((ImageView)findViewById(R.id.serviceQR)).setImageBitmap(bmp);
    }
    catch (Exception ex) {
      XMPPTransfer.writeToLogFile("ServiceDetails6: " + ex.getLocalizedMessage());
    }
    try {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      // Time in seconds adjusted by App.mDiffNosServerTimeVsLocalTime, which is therefore a number
      // of seconds here.
      long t = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
      // Records this view time and the app version, and resets newerModServices to 0.
      sp.edit().putLong("latestShowService", t).
              putLong("newerModServices", 0).
              putLong("versionLatestShow", App.mVersionCode).apply();

      // Appends one "id:time" line per visit to the stored impressions list.
      String impressions = sp.getString("serviceImpressions", "");
      if (impressions.length() > 0) impressions += "\n";
      impressions += service.getString("id") + ":" + t;
      sp.edit().putString("serviceImpressions", impressions).apply();
    }
    catch (Exception ex) {
      XMPPTransfer.writeToLogFile("ServiceDetails7: " + ex.getLocalizedMessage());
    }
  }

  /**
   * Registers this activity as the current one and reapplies the edge-to-edge padding on each
   * start.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    App.setCurrentActivity(this);
    fixEdge2Edge();
  }

  /**
   * Resolves a media name under the files directory and throws IOException when its canonical path
   * leaves it.
   */
  private static File mediaFile(String name) throws IOException
  {
    File base = App.getContext().getFilesDir();
    File f = new File(base + "/" + name);
    // The trailing separator makes a sibling such as "filesX" fail the prefix test, e.g.
    // "../filesX/a" resolves outside "files/" and is rejected.
    String basePath = base.getCanonicalPath() + File.separator;
    if (!f.getCanonicalPath().startsWith(basePath))
      throw new IOException("invalid file name: " + name);
    return f;
  }

  /**
   * On API 30 and higher, pads the top layout by the system bar insets whenever insets are
   * applied, and passes the insets on unconsumed.
   */
  public void fixEdge2Edge()
  {
    if (android.os.Build.VERSION.SDK_INT >= 30) {            // Android 11
      final LinearLayout top = findViewById(R.id.top);
      if (top != null) top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets wi) {
          Insets barInsets = wi.getInsets(WindowInsets.Type.systemBars());
          top.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
          return wi;
        }
      });
    }
  }

  /**
   * The two request codes match those newCall passes to myRequestPermissions and
   * openSystemSettings passes to the settings screen; returning from settings retries the call
   * with backFromSystemSettings set.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case 91246242:                                         // video chat permissions
        backFromSystemSettings = true;
        onVideoChat(null);
        break;
      case 91246243:                                         // voice chat permissions
        backFromSystemSettings = true;
        onVoiceChat(null);
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Collects denied permissions; if any are denied and the answer came back within 600 ms without
   * a rationale, it offers the settings screen; on full grant it retries the matching call.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    missingPermissions = "";
    // Keeps only the part after the last dot, e.g. "android.permission.CAMERA" becomes "CAMERA".
    for (int i = 0; i < grantResults.length; ++i) if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
      missingPermissions += permissions[i].substring(permissions[i].lastIndexOf(".") + 1) + "\n";

    if ((grantResults.length == 0) || (missingPermissions.length() > 0)) {
      // An empty result array also counts as a denial.
      if (System.currentTimeMillis() - permissionRequestTime > 600) userIsAware = true;
      if (!userIsAware)
        openSystemSettings(requestCode);
    }
    else {
      // Re-entering onVideoChat or onVoiceChat re-checks the wallet and then reaches newCall,
      // where the permissions now pass and the confirm dialog opens.
      switch (requestCode) {
        case 91246242:
          onVideoChat(null);
          break;
        case 91246243:
          onVoiceChat(null);
          break;
      }

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Lists missing permissions and, on OK, opens this app's details page in system settings with
   * the same request code, so onActivityResult can route the return back to the call.
   */
  public void openSystemSettings(final int requestCode)
  {
    final Dialog dlg;
    String title = getString(R.string.allowInSystemSettings);
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(title);
    b.setMessage(missingPermissions);
    b.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dlg) {
      }
    });
    b.setNegativeButton(android.R.string.cancel, null);
    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, requestCode);
      }
    });
    dlg = b.create();
    dlg.show();
    App.fixDlgStyle(dlg);
  }

  /**
   * Shows price, BTC equivalent, name and description of the selected package and tints the
   * unselected selectors; a JSONException stops filling, so fields not yet assigned stay empty.
   */
  public void renderPackage()
  {
    String price = "";
    String price2 = "";
    String packageName = "";
    String packageDescription = "";
    View basicPackage = findViewById(R.id.basicPackage);
    View standardPackage = findViewById(R.id.standardPackage);
    View premiumPackage = findViewById(R.id.premiumPackage);

    // Semi-transparent tint for unselected package buttons; the selected one has its tint removed.
    ColorStateList csl = ColorStateList.valueOf(Color.parseColor("#70606080"));

    try {
      switch (mPackage) {
        case 0:
          basicPackage.setBackgroundTintList(null);
          standardPackage.setBackgroundTintList(csl);
          premiumPackage.setBackgroundTintList(csl);
          price = String.format("$ %.2f", service.getDouble("price"));
          price2 = String.format(" (~₿ %.8f)", service.getDouble("price") / App.btcRate);
          packageName = service.getString("basicname");
          // Only the basic package falls back to the basicPackage string when its name or
          // description is empty.
          if (packageName.isEmpty()) packageName = getString(R.string.basicPackage);
          packageDescription = service.getString("basicdescription");
          if (packageDescription.isEmpty()) packageDescription = getString(R.string.basicPackage);
          break;
        case 1:
          basicPackage.setBackgroundTintList(csl);
          standardPackage.setBackgroundTintList(null);
          premiumPackage.setBackgroundTintList(csl);
          price = String.format("$ %.2f", service.getDouble("standardprice"));
          price2 = String.format(" (~₿ %.8f)", service.getDouble("standardprice") / App.btcRate);
          packageName = service.getString("standardname");
          packageDescription = service.getString("standarddescription");
          break;
        default:
          basicPackage.setBackgroundTintList(csl);
          standardPackage.setBackgroundTintList(csl);
          premiumPackage.setBackgroundTintList(null);
          price = String.format("$ %.2f", service.getDouble("premiumprice"));
          price2 = String.format(" (~₿ %.8f)", service.getDouble("premiumprice") / App.btcRate);
          packageName = service.getString("premiumname");
          packageDescription = service.getString("premiumdescription");
          break;
      }
    }
    catch (JSONException e) {
    }

    ((TextView)findViewById(R.id.packageName)).setText(packageName);
    ((TextView)findViewById(R.id.packageDescription)).setText(packageDescription);

    ((TextView)findViewById(R.id.price)).setText(price);
    ((TextView)findViewById(R.id.price2)).setText(price2);
  }

  /**
   * Returns true only when every permission is already granted; otherwise it starts a system
   * request, or, right after a return from settings, only shows a toast, and it always clears
   * backFromSystemSettings.
   */
  public boolean myRequestPermissions(String[] permissions, int REQ)
  {
    userIsAware = false;
    boolean need2request = false;
    for (String permission : permissions) if (checkSelfPermission(permission) !=
            PackageManager.PERMISSION_GRANTED) {
      // A rationale for any missing permission marks the user as aware, so a fast denial does not
      // lead to the settings dialog.
      if (shouldShowRequestPermissionRationale(permission)) userIsAware = true;
      need2request = true;
    }

    if (!need2request) backFromSystemSettings = false;
    else if (!backFromSystemSettings) {
      // The timestamp lets onRequestPermissionsResult measure how quickly the answer came back.
      permissionRequestTime = System.currentTimeMillis();
      requestPermissions(permissions, REQ);
    }
    else {
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(App.getContext(), getText(R.string.allowInSystemSettings), Toast.LENGTH_SHORT).show();
        }
      });
    }

    backFromSystemSettings = false;
    return !need2request;
  }

  /**
   * Asks for call permissions and, once granted, shows a confirm dialog whose OK starts the call
   * on a worker thread.
   */
  public void newCall(final boolean video, final double price, final int currency)
  {
    // Video calls add CAMERA, and on Android 12 (S) and higher both call types add
    // BLUETOOTH_CONNECT.
    String[] permissions =
            video ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new String[] {
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.BLUETOOTH_CONNECT } : new String[] {
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA }
                  : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new String[] {
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH_CONNECT } : new String[] {
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET };
    // A false return means a request or toast is pending; the result handlers call back into
    // onVideoChat or onVoiceChat later.
    if (!myRequestPermissions(permissions, video ? 91246242 : 91246243))
      return;

    String seller = "";
    String title = "";
    try {
      seller = service.getString("sellerfullname");
      title = service.getString("title");
    }
    catch (JSONException e) { }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.confirm);
    builder.setIcon(R.mipmap.ic_launcher);
    // The price is hourly: per minute is price / 60, and currency 0 also shows price / btcRate per
    // hour in BTC, e.g. 36 at a rate of 36000 gives 0.60 $/min and 0.00100000 ₿/h.
    String msg = seller + ": " + title + " " + getString(video ? R.string.videoChat : R.string.voiceChat) + "\n";
    if (currency == 0)
       msg += String.format("%.2f $/min (~%.8f ₿/h)\n", price / 60, price / App.btcRate);
    else msg += String.format("%.2f $/min\n", price / 60);
    msg += getString(R.string.billedBySecond);
    builder.setMessage(msg);
    builder.setCancelable(false);
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
      }
    });
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        new Thread(new Runnable()
        {
          public void run()
          {
            XMPPTransfer.SyncContactViaUserID(mSeller, false);

            try {
              // Room name is the MD5 of phone number, current time and a 15-character random
              // string.
              String rn = XMPPPhonenumber.ReadPhonenumber() + System.currentTimeMillis() + XMPPPhonenumber.getRandomString(15);
              rn = FileTransferActivity.md5(rn.getBytes());
              // Global call state is set before the invite is sent and reset if sending fails.
              App.mVideoChatIsActive = true;
              App.mCurrentRoomName = rn;
              App.mWithVideo = video;
              App.mVideoChatWith = service.getString("seller");
              if (XMPPTransfer.sendVideoChatMsgToContact(App.mVideoChatWith, 1, rn, !video, false, price)) {
                // Starts the call screen as initiator with room id, peer, media flags, codec
                // choices, price and currency.
                Uri brokerMap = Uri.parse("https://call-host.example:8081");
                Intent connectIntent = new Intent(ServiceDetailsActivity.this, CallActivity.class);
                connectIntent.setData(brokerMap);
                connectIntent.putExtra("ROOMID", rn);
                connectIntent.putExtra("IS_INITIATOR", true);
                connectIntent.putExtra("SENDERID", App.mVideoChatWith);
                connectIntent.putExtra("LOOPBACK", false);
                connectIntent.putExtra("VIDEO_CALL", video);
                connectIntent.putExtra("CAMERA2", video);
                connectIntent.putExtra("VIDEOCODEC", "VP8");
                connectIntent.putExtra("HWCODEC", true);
                connectIntent.putExtra("CAPTURETOTEXTURE", true);
                connectIntent.putExtra("AUDIOCODEC", "OPUS");
                connectIntent.putExtra("price", price);
                connectIntent.putExtra("currency", currency);
                startActivity(connectIntent);
              }
              else {
                // Clears the call state set above and shows a network error toast.
                App.mVideoChatIsActive = false;
                App.mCurrentRoomName = null;
                App.mVideoChatWith = "";
                XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.network_problem_retry));
              }
            } catch (JSONException e) { }
          }
        }).start();
      }
    });
    AlertDialog d = builder.create();
    d.show();
    App.fixDlgStyle(d);
  }

  /**
   * Runs its network request on the calling thread, which is a worker thread in both callers; it
   * obtains a receiving BTC address and opens RequestBitcoinActivity for the price.
   */
  public void requestBitcoins(final double price)
  {
    try {
      Sodium sodium = new SodiumAndroid();

      // Hex-encodes the 32-byte wallet public key into 64 characters; the 65th byte holds the
      // terminating NUL and is cut off.
      byte __pub[] = new byte[65];
      sodium.sodium_bin2hex(__pub, 65, App.wallet.pubKey, 32);
      String url_pub = new String(__pub, 0, 64);
      String url = "https://coin-host.example/coinage/getbtcadr.php?wallet=" + url_pub;
      String message = getString(R.string.getBitcoins);
      App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(url, null);
      // A reply is a 24-byte nonce followed by a box ciphertext with a 16-byte MAC, so more than
      // 40 bytes means a non-empty plaintext.
      if ((result.statusCode == 200) && (result.retData.length > 40)) {      // 24 bytes nonce + 16 bytes MAC
        byte[] nonce = Arrays.copyOf(result.retData, 24);
        byte[] c_msg = Arrays.copyOfRange(result.retData, 24, result.retData.length);
        byte[] msg = new byte[c_msg.length - 16];

        // Decrypts with the server key and the wallet's private key; 0 means the MAC checked out
        // and msg holds the address text.
        int ok = sodium.crypto_box_open_easy(msg, c_msg, c_msg.length, nonce, App.coinagePubkey, App.wallet.privKey);
        if (ok == 0) {
          String btcAdr = new String(msg, StandardCharsets.UTF_8);
          Intent intent = new Intent(this, RequestBitcoinActivity.class);
          intent.putExtra("btcAdr", btcAdr);
          // Pico BTC is dollars * 1e12 / rate, e.g. 10 dollars at 50000 per BTC gives 200000000.
          intent.putExtra("amount", (long)(price * 1E12 / App.btcRate));     // pico BTC
          intent.putExtra("message", message);
          startActivityForResult(intent, 12346);
          return;
        }
      }
      // Any failed status, short reply or failed decryption ends in the same failure toast.
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(ServiceDetailsActivity.this, getString(R.string.btcAddressRequestFail),
                  Toast.LENGTH_SHORT).show();
        }
      });
    }
    catch (Exception e) {
      runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(ServiceDetailsActivity.this, getString(R.string.btcAddressRequestFail),
                  Toast.LENGTH_SHORT).show();
        }
      });
    }

    // The success path returns before this line, so only failures clear requestRunning here.
    requestRunning = false;
  }

  /**
   * Shows a low-credit toast, then on a worker thread either asks how to top up or goes straight
   * to a bitcoin request with 10 % added.
   */
  public void requestMoney(final double amount)
  {
    Toast.makeText(App.getContext(), getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
    new Thread(new Runnable()
    {
      public void run()
      {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ServiceDetailsActivity.this);
        if (sharedPref.getBoolean("PayPalPaymentEnabled", false)) {
          String notEnough = getString(R.string.notEnoughCredit) + " " +
                  getString(R.string.payFrom).replace("%PRICE%", "");
          String btcBuy = getString(R.string.bitcoinWallet2);
          String sepaBuy = getString(R.string.usdWallet);
          notEnough = notEnough + ";" + btcBuy;
          notEnough = notEnough + ";" + sepaBuy;
          // The choice list is one string of entries separated by ';'; result 1 requests bitcoins,
          // result 2 opens PayPalActivity, anything else just ends the request.
          switch (ToastActivity.KeepChoiceMessageBox(notEnough)) {
            case 1:
              // No break: after requestBitcoins returns, control falls into default and clears
              // requestRunning.
              requestBitcoins(1.1 * amount);
            default:
              requestRunning = false;
              break;
            case 2:
              Intent newIntent = new Intent(App.getContext(), PayPalActivity.class);
              newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // Locale.US keeps a dot as the decimal separator in the amount, e.g. "10.00".
              newIntent.putExtra("VALUE", String.format(Locale.US, "%.2f", amount));
              App.getContext().startActivity(newIntent);

              requestRunning = false;
          }
        }
        else requestBitcoins(1.1 * amount);
      }
    }).start();
  }

  /**
   * Refuses calls to oneself or to another user registered on this device; otherwise it checks
   * that one second of call time is covered, first by wallet 0, then by wallet 1.
   */
  public void onVoiceChat(View view)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    String other_registered_users = sp.getString("other_registered_users_with_same_os_id", "");
    if (mSeller.equals(App.XMPPGlobals.getMyXmppUserid()) || other_registered_users.contains(mSeller)) {
      Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
      return;
    }

    try {
      // Converts the hourly price to pico BTC and micro dollars; /3600 gives one second's cost,
      // e.g. 36 at a rate of 36000 is 1e9 pico BTC per hour, 277777 per second, and 10000 micro
      // dollars per second.
      long amount = (long)(service.getDouble("voicecallprice") / App.btcRate * 1E12);
      long amount2 = (long)(service.getDouble("voicecallprice") * 1E06);
      // Enough in wallet 0 calls with currency 0; else enough in wallet 1 calls with currency 1;
      // else a 10-dollar top-up is requested.
      if (amount / 3600L > App.wallet.getTotal(0))
        if (amount2 / 3600L > App.wallet.getTotal(1))
          requestMoney(10);
        else newCall(false, service.getDouble("voicecallprice"), 1);
      else newCall(false, service.getDouble("voicecallprice"), 0);
    }
    catch (JSONException ex) { }
  }

  /**
   * Same wallet check and call start as onVoiceChat, using the video call price and a video call.
   */
  public void onVideoChat(View view)
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    String other_registered_users = sp.getString("other_registered_users_with_same_os_id", "");
    if (mSeller.equals(App.XMPPGlobals.getMyXmppUserid()) || other_registered_users.contains(mSeller)) {
      Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
      return;
    }

    try {
      long amount = (long)(service.getDouble("videocallprice") / App.btcRate * 1E12);
      long amount2 = (long)(service.getDouble("videocallprice") * 1E06);
      if (amount / 3600L > App.wallet.getTotal(0))
        if (amount2 / 3600L > App.wallet.getTotal(1))
          requestMoney(10);
        else newCall(true, service.getDouble("videocallprice"), 1);
      else newCall(true, service.getDouble("videocallprice"), 0);
    }
    catch (JSONException ex) { }
  }

  /**
   * Package selectors only set mPackage and redraw through renderPackage.
   */
  public void onBasic(View view)
  {
    mPackage = 0;
    renderPackage();
  }

  public void onStandard(View view)
  {
    mPackage = 1;
    renderPackage();
  }

  public void onPremium(View view)
  {
    mPackage = 2;
    renderPackage();
  }

  /**
   * Moves one item left unless the first item is already shown.
   */
  public void onImageLeft(View view)
  {
    if (currentImg <= 0) return;
    ((RecyclerView) findViewById(R.id.service_pic)).smoothScrollToPosition(--currentImg);
  }

  public void onImageRight(View view)
  { // videos of course are included with the counting.
    int len = 0;
    if (videos != null) len += videos.length();
    if (images != null) len += images.length();
    // The bound is the same video-plus-image count that ImageAdapter reports.
    if (currentImg + 1 >= len) return;
    ((RecyclerView) findViewById(R.id.service_pic)).smoothScrollToPosition(++currentImg);
  }

  /**
   * Writes the QR bitmap to qr.png in the files directory and opens it through the app's
   * FileProvider, only when some activity can view it; errors are ignored.
   */
  public void onQRClick(View view)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      qrImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      String path = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
      try (FileOutputStream fo = new FileOutputStream(path)) {
        bytes.writeTo(fo);
      }

      Intent target = new Intent(Intent.ACTION_VIEW);
      Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
              getPackageName() + ".fileprovider",
              new File(path));
      target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      target.setDataAndType(photoURI, URLConnection.guessContentTypeFromName(path));
      ActivityInfo w = target.resolveActivityInfo(getPackageManager(), 0);
      if (w != null) startActivity(target);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Shares the service link together with the QR PNG through an ACTION_SEND chooser target,
   * granting read access to the file URI.
   */
  public void onServiceQR(View view)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      qrImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      String path = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
      try (FileOutputStream fo = new FileOutputStream(path)) {
        bytes.writeTo(fo);
      }

      Intent target = new Intent(Intent.ACTION_SEND);
      target.setType("*/*");
      target.putExtra(Intent.EXTRA_TEXT, "https://service-host.example/service/" + service.getString("id"));
      Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
              getPackageName() + ".fileprovider",
              new File(path));
      target.putExtra(Intent.EXTRA_STREAM, photoURI);
      target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      ActivityInfo w = target.resolveActivityInfo(getPackageManager(), 0);
      if (w != null) startActivity(target);
    }
    catch (Exception ex) {}
  }

  /**
   * Opens document i from the files directory through the FileProvider, with the MIME type guessed
   * from its name; an index past the list does nothing.
   */
  public void onDoc(int i)
  {
    if (service.has("documents")) try {
      JSONArray documents = service.getJSONArray("documents");
      if (documents.length() > i) {
        String doc = documents.getString(i);
        File f = new File(App.getContext().getFilesDir() + "/" + doc);
        Intent target = new Intent(Intent.ACTION_VIEW);
        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".fileprovider",
                f);
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.setDataAndType(photoURI, URLConnection.guessContentTypeFromName(f.getName()));
        startActivity(target);
      }
    }
    catch (Exception ex) {}
  }

  public void onDoc0(View v)
  {
    onDoc(0);
  }

  public void onDoc1(View v)
  {
    onDoc(1);
  }

  /**
   * Converts the selected package's dollar price to pico BTC; a JSON failure gives 0, which
   * requestService handles through its zero-amount sample branch.
   */
  public void onDirectPurchase(View view)
  {
    long amount = 0;
    try {
      switch (mPackage) {
        case 0:
          amount = (long)(service.getDouble("price") * 1E12f / App.btcRate);
          break;
        case 1:
          amount = (long)(service.getDouble("standardprice") * 1E12f / App.btcRate);
          break;
        default:
          amount = (long)(service.getDouble("premiumprice") * 1E12f / App.btcRate);
          break;
      }
    } catch (JSONException e) {
      amount = 0;
    }

    requestService(amount, null);
  }

  /**
   * On a worker thread, pays mAmount in currency mCurrency, stores the order locally, sends the
   * order note and opens the chat with the seller; any failure clears requestRunning and shows a
   * toast.
   */
  public void requestConfirmed()
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        // Makes sure the seller exists as a contact and gives it the seller's full name when its
        // stored name is empty.
        XMPPTransfer.SyncContactViaUserID(mSeller, false);
        try {
          String sellerfullname = service.getString("sellerfullname");
          String nodename = XMPPTransfer.getStringFromContactDBbyUserid(mSeller, 2);
          if ((nodename == null) || (nodename.length() == 0)) {
            XMPPTransfer.updateXMPPContactInDBbyUserid(mSeller, sellerfullname, 2);
          }
        }
        catch (Exception ex) {

        }

        // The amount goes out as 8 big-endian bytes wrapped by the wallet for the payment request.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.BIG_ENDIAN);                          // high byte first
        b.putLong(mAmount);
        byte[] msg = App.wallet.dataPlusWallet4Coinage(b.array());

        try {
          String title = service.getString("title");

          Sodium sodium = new SodiumAndroid();

          byte __pub[] = new byte[65];
          sodium.sodium_bin2hex(__pub, 65, App.wallet.pubKey, 32);
          String url_pub = new String(__pub, 0, 64);
          String url = "https://coin-host.example/coinage/pay.php?wallet=" + url_pub + "&currency=" + mCurrency;
          App.HttpsResponse result = Wallet.SendCoinageHttpsRequest(url, msg);
          // Same reply layout as in requestBitcoins: a 24-byte nonce, then the box ciphertext with
          // a 16-byte MAC.
          if ((result.statusCode == 200) && (result.retData.length > 40)) {   // 24 bytes nonce + 16 bytes MAC
            byte[] nonce = Arrays.copyOf(result.retData, 24);
            byte[] c_msg = Arrays.copyOfRange(result.retData, 24, result.retData.length);
            byte[] t_msg = new byte[c_msg.length - 16];

            int ok = sodium.crypto_box_open_easy(t_msg, c_msg, c_msg.length, nonce, App.coinagePubkey, App.wallet.privKey);
            // The plaintext is 16 bytes T, one COINSIZE block X, then whole COINSIZE chain blocks.
            if (ok == 0) {                                    // T, X, chain1, chain2, ..., chainN
              byte[] t = Arrays.copyOf(t_msg, 16);
              Arrays.copyOfRange(t_msg, 16, Wallet.COINSIZE + 16);
              TextView pkg = findViewById(R.id.packageName);
              String message = (requestFilename == null) ?
                      getString(R.string.orderService).replace("%TITLE%", title).
                              replace("%PACKAGE%", pkg.getText()) :
                      getString(R.string.orderSample).replace("%TITLE%", title).replace("%SAMPLE%", requestFilename);
              ArrayList<byte[]> l1 = new ArrayList<>();
              // Takes the chain blocks after X, e.g. a plaintext of 16 + 4 * COINSIZE bytes yields
              // three blocks at 16 + COINSIZE, 16 + 2 * COINSIZE and 16 + 3 * COINSIZE.
              for (int i = 0; i < (t_msg.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; ++i)
                l1.add(Arrays.copyOfRange(t_msg, 16 + (i + 1) * Wallet.COINSIZE, 16 + (i + 2) * Wallet.COINSIZE));

              SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ServiceDetailsActivity.this);
              // Copies the stored set, because the set returned by getStringSet must not be
              // modified in place.
              Set<String> serviceMoney = new HashSet<String>(sharedPref.getStringSet("serviceMoney", new HashSet<String>()));
              String id = service.getString("id");
              // The entry is the service id followed by Base64 of T and X, so requestService can
              // find an earlier order by prefix.
              id += Base64.encodeToString(Arrays.copyOf(t_msg, 16 + Wallet.COINSIZE), Base64.NO_WRAP).trim();
              serviceMoney.add(id);
              sharedPref.edit().putStringSet("serviceMoney", serviceMoney).apply();

              // Stores mAmount * 1e-8 as a "fee:" text with a dot as the decimal separator.
              id = String.format(Locale.US, "fee: %.2f", mAmount * 0.00000001);
              sharedPref.edit().putString("serviceFee", id).apply();

              Calendar c2W = Calendar.getInstance();
              c2W.add(Calendar.DAY_OF_YEAR, 7);
              // The note is valid from now for 7 days; the server offset is in seconds, so it is
              // multiplied by 1000 for these millisecond clocks.
              long t0clock = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
              long t1clock = c2W.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
              DataAdapter da = new DataAdapter();
              DataAdapter.BotherMeNoteInfo bmn = new DataAdapter.BotherMeNoteInfo(1048576, t0clock, t1clock, -1);
              id = service.getString("id");
              // Note text is "id;f=file;d=title;b=1", with ";f=file" only for sample orders.
              bmn.setText((requestFilename != null ? id + ";f=" + requestFilename : id) + ";d=" + title + ";b=1");
              bmn.setMsgTo(mSeller);
              bmn.setMsgGroup(mSeller);
              bmn.setBugMeMode(2);
              bmn.setSelfieCheck(false);
              bmn.setSendState(4);
              // The note is written to the local database before the transaction starts, so the
              // wallet call receives a stored note.
              da.open(false);
              da.createBotherMeNote(bmn);
              da.close();

              // Only a started transaction sends the note and opens the chat; otherwise the
              // failure toast below is shown.
              if (App.wallet.transactionStarted(2, t, null, l1, null, null, bmn, message, mCurrency)) {
                new XMPPTransfer(true).SendGroupNote(bmn, mSeller, null);
                byte[] src = new byte[16];
                Memory np = new Memory(8);
                Memory bp = new Memory(8);
                // Hex-decodes the first 32 characters of the service id into 16 bytes, which form
                // the second half of a 32-byte message after T.
                sodium.sodium_hex2bin(src, 16, service.getString("id").getBytes(StandardCharsets.UTF_8), 32, null, np, bp);
                byte[] msg2 = new byte[32];
                System.arraycopy(t, 0, msg2, 0, 16);
                System.arraycopy(src, 0, msg2, 16, 16);
                msg2 = App.wallet.dataPlusNextWallet4Coinage(msg2);
                // a failure here is ignored
                try {
                  result = Wallet.SendCoinageHttpsRequest("https://coin-host.example/coinage/transtrustserv.php?wallet=" + url_pub, msg2);
                  // At least 49 bytes means 24 nonce, 16 MAC and a 9-byte plaintext: an 8-byte
                  // big-endian number and one status byte.
                  if ((result.statusCode == 200) && (result.retData.length >= 49)) {
                    nonce = Arrays.copyOf(result.retData, 24);
                    c_msg = Arrays.copyOfRange(result.retData, 24, result.retData.length);
                    msg = new byte[c_msg.length - 16];

                    ok = sodium.crypto_box_open_easy(msg, c_msg, c_msg.length, nonce, App.coinagePubkey, App.wallet.privKey);
                    if (ok == 0) {
                      ByteBuffer bb = ByteBuffer.allocate(8);
                      bb.order(ByteOrder.BIG_ENDIAN);            // high byte first
                      bb.put(msg, 0, 8);
                      ((Buffer) bb).rewind();
                      long nn = bb.getLong();
                      // Status 2 or 3 finishes the wallet's next coins, with true for 3, and then
                      // clears and saves the pending state; other statuses leave it pending.
                      if (msg[8] >= 2) {
                        App.wallet.finishNextCoins(nn, (msg[8] == 3));
                        App.wallet.pending_type = 0;
                        App.wallet.savePending();
                      }
                    }
                  }
                } catch (Exception e) { }

                // Clears the guard before opening the chat with the seller on the UI thread.
                requestRunning = false;
                runOnUiThread(new Runnable()
                {
                  public void run()
                  {
                    Intent intent = new Intent(ServiceDetailsActivity.this, ChatViewActivity.class);
                    intent.putExtra("EXTRA_CHAT_WITH", mSeller);
                    ServiceDetailsActivity.this.startActivity(intent);
                  }
                });
                return;
              }
            }
          }
          requestRunning = false;
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
            }
          });
        } catch (Exception ex) {
          requestRunning = false;
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              Toast.makeText(App.getContext(), getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    }).start();
  }

  /**
   * Entry point for package and sample orders; oAmount is in pico BTC and 0 means a free sample
   * request.
   */
  public void requestService(final long oAmount, final String filename)
  {
    // A request already in progress makes further taps do nothing until requestRunning is cleared.
    if (requestRunning) return;
    requestRunning = true;

    // An unfinished wallet transaction blocks new orders.
    if (App.wallet.pending_type > 0) {
      Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
      requestRunning = false;
      return;
    }

    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    String other_registered_users = sharedPref.getString("other_registered_users_with_same_os_id", "");
    if (mSeller.equals(App.XMPPGlobals.getMyXmppUserid()) || other_registered_users.contains(mSeller)) {
      Toast.makeText(App.getContext(), R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
      requestRunning = false;
      return;
    }

    // A stored order entry starting with this service id counts as already ordered, so the chat
    // opens instead of a new payment.
    Set<String> serviceMoney = sharedPref.getStringSet("serviceMoney", new HashSet<String>());
    try {
      final String id = service.getString("id");
      for (String id2 : serviceMoney) {
        if (id2.startsWith(id)) {
          Toast.makeText(App.getContext(), getString(R.string.serviceOrdered), Toast.LENGTH_SHORT).show();
          Intent intent = new Intent(this, ChatViewActivity.class);
          intent.putExtra("EXTRA_CHAT_WITH", mSeller);
          startActivity(intent);
          requestRunning = false;
          return;
        }
      }
    } catch (JSONException e) { }

    String title = "";
    String seller = "";
    try {
      seller = service.getString("sellerfullname");
      title = service.getString("title");
    }
    catch (JSONException e) { }

    // One builder serves both branches: the cancel button clears the guard, and each path sets its
    // own title and positive button.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String msg = seller + ": " + title + '\n';
    if (filename != null) msg += "Sample: " + filename + '\n';
    final String finalMsg = msg;
    builder.setIcon(R.mipmap.ic_launcher);
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        requestRunning = false;
      }
    });

    // Free branch: OK stores a 7-day order note and sends it to the seller on a worker thread
    // without any payment.
    if (oAmount == 0) {
      builder.setTitle(R.string.requestSample);
      builder.setMessage(finalMsg);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Calendar c1W = Calendar.getInstance();
          c1W.add(Calendar.DAY_OF_YEAR, 7);
          final long t0clock = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
          final long t1clock = c1W.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
          final DataAdapter da = new DataAdapter();
          final DataAdapter.BotherMeNoteInfo bmn = new DataAdapter.BotherMeNoteInfo(1048576, t0clock, t1clock, -1);
          try {
            final String id = service.getString("id");
            bmn.setText((filename != null ? id + ";f=" + filename : id) + ";d=" + service.getString("title") + ";b=1");
          } catch (Exception ex) { }
          bmn.setMsgTo(mSeller);
          bmn.setMsgGroup(mSeller);
          bmn.setBugMeMode(2);
          bmn.setSelfieCheck(false);
          bmn.setSendState(4);
          da.open(false);
          da.createBotherMeNote(bmn);
          da.close();
          new Thread(new Runnable() {
            public void run() {
              XMPPTransfer.SyncContactViaUserID(mSeller, false);
              new XMPPTransfer(true).SendGroupNote(bmn, mSeller, null);
              requestRunning = false;
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  Toast.makeText(App.getContext(), getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
                }
              });
            }
          }).start();
        }
      });
      AlertDialog dlg = builder.create();
      dlg.show();
      App.fixDlgStyle(dlg);
    }
    else {
      // Dollar price of the pico BTC amount, e.g. 1e9 pico BTC at a rate of 50000 is 50.00.
      final double dPrice = oAmount * 0.000000000001 * App.btcRate;
      final long iBtcAmount = oAmount;
      // Rounds up to whole micro dollars, e.g. 50000 * 1e9 = 5e13, plus 999999, divided by 1e6
      // gives 50000000, which is 50 dollars.
      final long iUsdAmount = (long)((App.btcRate * oAmount + 999999.) / 1000000.);  // micro dollars, rounded up

      IconContextMenu menu = new IconContextMenu(this);
      // The wallet entries are offered only when their balance covers the price; wallet 0 is shown
      // in satoshi, one of which is 10000 pico BTC.
      if (oAmount <= App.wallet.getTotal(0)) {
        double dAmount = App.wallet.getTotal(0) * 0.000000000001 * App.btcRate;
        menu.addItem(getString(R.string.bitcoinWallet2) + ": " + (App.wallet.getTotal(0) / 10000L) + " Sat" + String.format(" (%.2f $)", dAmount), R.drawable.online, 1239840);
      }
      if (iUsdAmount <= App.wallet.getTotal(1)) {
        menu.addItem(getString(R.string.usdWallet) + ": " + String.format("%.2f $", App.wallet.getTotal(1) * 0.000001), R.drawable.vou_online, 1239841);
      }
      // Card, PayPal and Google Pay entries all open PayPalActivity; the item ids 1239840 to
      // 1239847 tell the entries apart in onClick.
      menu.addItem("Visa", R.drawable.visa, 1239842);
      menu.addItem("Mastercard", R.drawable.mastercard, 1239843);
      if (sharedPref.getBoolean("PayPalPaymentEnabled", false)) {
        menu.addItem("PayPal", R.drawable.paypal, 1239844);
        menu.addItem("Google Pay", R.drawable.gpay_acceptance_mark_800, 1239847);
      }
      menu.addItem("Bitcoins", R.drawable.bitcoin, 1239845);

      menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
      {
        @Override
        public void onClick(int menuId)
        {
          // Wallet entries store amount and currency, then show a confirm dialog whose OK runs
          // requestConfirmed.
          if (menuId == 1239840) {
            mAmount = iBtcAmount;
            builder.setTitle(R.string.confirm);
            builder.setMessage(finalMsg + String.format("%.8f ₿ (~%.2f $)", iBtcAmount * 0.000000000001, iBtcAmount * 0.000000000001 * App.btcRate));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                mCurrency = 0;
                ServiceDetailsActivity.this.requestFilename = filename;
                requestConfirmed();
              }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
            App.fixDlgStyle(dlg);
            // The guard is cleared as soon as the confirm dialog shows; requestConfirmed sets
            // nothing here and clears it again when done.
            requestRunning = false;
          }
          else if (menuId == 1239841) {
            mAmount = iUsdAmount;
            builder.setTitle(R.string.confirm);
            builder.setMessage(finalMsg + String.format("%.2f $", iUsdAmount * 0.000001));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dlg, int which) {
                mCurrency = 1;
                ServiceDetailsActivity.this.requestFilename = filename;
                requestConfirmed();
              }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
            App.fixDlgStyle(dlg);
            requestRunning = false;
          }
          else if (menuId == 1239842) {      // Visa
            // Card payments store paymentType 2, refuse while "currentStripePI" is set, and store
            // the service id, order text, seller and optional file name before opening the payment
            // screen.
            requestFilename = filename;
            double dAmount = iUsdAmount / 1000000.0;
            sharedPref.edit().putInt("paymentType", 2).apply();
            if (sharedPref.getString("currentStripePI", null) != null) {
              Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
              return;
            }
            try {
              TextView pkg = findViewById(R.id.packageName);
              String title = service.getString("title");
              String message = (filename == null) ? getString(R.string.orderService).replace("%TITLE%", title).
                      replace("%PACKAGE%", pkg.getText()) :
                    getString(R.string.orderSample).replace("%TITLE%", title).replace("%SAMPLE%", filename);
              sharedPref.edit().putString("serviceId2Pay", service.getString("id")).
                      putString("serviceTitle2Pay", message).
                      putString("serviceSeller2Pay", service.getString("seller")).apply();
              if (filename != null) sharedPref.edit().putString("serviceFile2Pay", filename).apply();
            }
            catch (Exception ex) { }
            Intent newFileIntent = new Intent(App.getContext(), PayPalActivity.class);
            newFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The payment screen receives the dollar amount as text with two decimals and a dot.
            newFileIntent.putExtra("VALUE", String.format(Locale.US, "%.2f", dAmount));
            App.getContext().startActivity(newFileIntent);
            requestRunning = false;
          }
          else if (menuId == 1239843) {      // Mastercard
            requestFilename = filename;
            double dAmount = iUsdAmount / 1000000.0;
            sharedPref.edit().putInt("paymentType", 2).apply();
            if (sharedPref.getString("currentStripePI", null) != null) {
              Toast.makeText(App.getContext(), R.string.finishPending, Toast.LENGTH_SHORT).show();
              return;
            }
            try {
              TextView pkg = findViewById(R.id.packageName);
              String title = service.getString("title");
              String message = (filename == null) ? getString(R.string.orderService).replace("%TITLE%", title).
                      replace("%PACKAGE%", pkg.getText()) :
                      getString(R.string.orderSample).replace("%TITLE%", title).replace("%SAMPLE%", filename);
              sharedPref.edit().putString("serviceId2Pay", service.getString("id")).
                      putString("serviceTitle2Pay", message).
                      putString("serviceSeller2Pay", service.getString("seller")).apply();
              if (filename != null) sharedPref.edit().putString("serviceFile2Pay", filename).apply();
            }
            catch (Exception ex) { }
            Intent newFileIntent = new Intent(App.getContext(), PayPalActivity.class);
            newFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newFileIntent.putExtra("VALUE", String.format(Locale.US, "%.2f", dAmount));
            App.getContext().startActivity(newFileIntent);
            requestRunning = false;
          }
          else if (menuId == 1239844) {      // PayPal
            // PayPal uses paymentType 1 and skips the pending-payment check that the card entries
            // make.
            requestFilename = filename;
            double dAmount = iUsdAmount / 1000000.0;
            sharedPref.edit().putInt("paymentType", 1).apply();
            try {
              TextView pkg = findViewById(R.id.packageName);
              String title = service.getString("title");
              String message = (filename == null) ? getString(R.string.orderService).replace("%TITLE%", title).
                      replace("%PACKAGE%", pkg.getText()) :
                    getString(R.string.orderSample).replace("%TITLE%", title).replace("%SAMPLE%", filename);
              sharedPref.edit().putString("serviceId2Pay", service.getString("id")).
                      putString("serviceTitle2Pay", message).
                      putString("serviceSeller2Pay", service.getString("seller")).apply();
              if (filename != null) sharedPref.edit().putString("serviceFile2Pay", filename).apply();
            }
            catch (Exception ex) { }
            Intent newFileIntent = new Intent(App.getContext(), PayPalActivity.class);
            newFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newFileIntent.putExtra("VALUE", String.format(Locale.US, "%.2f", dAmount));
            App.getContext().startActivity(newFileIntent);
            requestRunning = false;
          }
          else if (menuId == 1239847) {      // Google Pay
            requestFilename = filename;
            double dAmount = iUsdAmount / 1000000.0;
            // Google Pay uses paymentType 3 and, like PayPal, skips the pending-payment check.
            sharedPref.edit().putInt("paymentType", 3).apply();
            try {
              TextView pkg = findViewById(R.id.packageName);
              String title = service.getString("title");
              String message = (filename == null) ? getString(R.string.orderService).replace("%TITLE%", title).
                      replace("%PACKAGE%", pkg.getText()) :
                      getString(R.string.orderSample).replace("%TITLE%", title).replace("%SAMPLE%", filename);
              sharedPref.edit().putString("serviceId2Pay", service.getString("id")).
                      putString("serviceTitle2Pay", message).
                      putString("serviceSeller2Pay", service.getString("seller")).apply();
              if (filename != null) sharedPref.edit().putString("serviceFile2Pay", filename).apply();
            }
            catch (Exception ex) {}
            Intent newIntent = new Intent(App.getContext(), PayPalActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("VALUE", String.format(Locale.US, "%.2f", dAmount));
            App.getContext().startActivity(newIntent);
            requestRunning = false;
          }
          else if (menuId == 1239845) {
            // The bitcoin route asks for 10 % more than the rounded-up dollar price, on a worker
            // thread because requestBitcoins does network I/O.
            double dAmount = iUsdAmount / 1000000.0;
            new Thread(new Runnable() {
              public void run() {
                requestBitcoins(dAmount * 1.1);
              }
            }).start();
          }
        }

        // Dismissing the menu also clears the guard, including after the routes that returned
        // without clearing it.
        @Override
        public void onDismiss()
        {
          IconContextMenu.IconContextMenuOnClickListener.super.onDismiss();
          requestRunning = false;
        }
      });

      // The menu title is the payFrom text with "%PRICE%" replaced by the dollar price.
      String dollars = String.format("%.2f $", dPrice);
      String question = getString(R.string.payFrom).replace("%PRICE%", dollars);
      Dialog dlg = menu.createMenu(question, 0);
      dlg.show();
      App.fixDlgStyle(dlg);
    }
  }

  /**
   * Removes the full-size sample view, if any.
   */
  public void onFullClick(View view)
  {
    if (fullImage != null) {
      LinearLayout top = findViewById(R.id.top);
      top.removeView(fullImage);
      fullImage = null;
    }
  }

  /**
   * Toggles a full-size view of sample mCurrentSample, inserted at position 0 of the top layout;
   * tapping it closes it and a long press orders that sample.
   */
  public void onSamplePic(View view)
  {
    if (fullImage != null) onFullClick(view);
    else {
      fullImage = new ImageView(this);
      LinearLayout.LayoutParams goip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT);
      fullImage.setLayoutParams(goip);
      fullImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

      fullImage.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          ServiceDetailsActivity.this.onFullClick(view);
        }
      });
      fullImage.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View view)
        {
          ServiceDetailsActivity.this.onSampleRequest(view);
          return true;
        }
      });

      // Field 1 of the sample entry is the file name on disk; a missing file still adds an empty
      // view.
      try {
        String[] sample_price_amount = (service.getJSONArray("samples")).
                getString(mCurrentSample).split(":");
        File checkMe = new File(App.getContext().getFilesDir() + "/" + sample_price_amount[1]);
        if (checkMe.exists()) {
          Bitmap image = App.decodeFile(checkMe.getAbsolutePath(), 720);
          fullImage.setImageBitmap(image);
        }
        LinearLayout top = findViewById(R.id.top);
        top.addView(fullImage, 0);
      } catch (Exception ex) { }
    }
  }

  /**
   * Orders sample mCurrentSample: field 0 is the name sent with the order and field 2 a dollar
   * price converted to pico BTC like package prices.
   */
  public void onSampleRequest(View view)
  {
    try {
      String[] sample_price_amount = (service.getJSONArray("samples")).
              getString(mCurrentSample).split(":");
      String filename = sample_price_amount[0];
      double price = Double.parseDouble(sample_price_amount[2]);
      requestService((long)(price * 1E12f / App.btcRate), filename);
    }
    catch (Exception ex) { }
  }

  /**
   * Makes sure the seller is a contact, stores a 7-day note that expresses interest in this
   * service, and opens the chat.
   */
  public void onContactMe(View view)
  {
    XMPPTransfer.SyncContactViaUserID(mSeller, false);
    try {
      String sellerfullname = service.getString("sellerfullname");
      String nodename = XMPPTransfer.getStringFromContactDBbyUserid(mSeller, 2);
      if ((nodename == null) || (nodename.length() == 0)) {
        XMPPTransfer.updateXMPPContactInDBbyUserid(mSeller, sellerfullname, 2);
      }
    }
    catch (Exception ex) {

    }

    Calendar c1W = Calendar.getInstance();
    c1W.add(Calendar.DAY_OF_YEAR, 7);
    final long t0clock = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
    final long t1clock = c1W.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime *1000L;
    final DataAdapter da = new DataAdapter();
    da.open(false);
    DataAdapter.BotherMeNoteInfo bmn = new DataAdapter.BotherMeNoteInfo(0, t0clock, t1clock, -1);
    bmn.setText(getString(R.string.serviceInterest) + " \"" + mTitle + "\".");
    bmn.setMsgTo(mSeller);
    bmn.setMsgGroup(mSeller);
    bmn.setBugMeMode(2);
    bmn.setSelfieCheck(false);
    da.createBotherMeNote(bmn);
    da.close();

    Intent intent = new Intent(this, ChatViewActivity.class);
    intent.putExtra("EXTRA_CHAT_WITH", mSeller);
    startActivity(intent);
  }

  /**
   * Finishes this screen and opens the list of the seller's services.
   */
  public void onFindAllServices(View view)
  {
    try {
      Intent intent = new Intent(this, FindServiceActivity.class);
      intent.putExtra("seller", service.getString("seller"));
      finish();
      startActivity(intent);
    }
    catch (JSONException ex) {

    }
  }

  /**
   * Toggles the seller description between 48 dp with the rest hidden and full height with the
   * rest shown; an expanded view is recognized by a WRAP_CONTENT height.
   */
  public void onReadMore(View view)
  {
    TextView sellerDescription = findViewById(R.id.sellerDescription);
    LinearLayout rest = findViewById(R.id.rest);
    Button more = findViewById(R.id.moreButton);

    final float scale = Resources.getSystem().getDisplayMetrics().density;
    // dp to px, e.g. density 2 gives a 16 px margin.
    int margin = (int)(8 * scale);	// 8 dp * (dpi / 160)

    if (sellerDescription.getLayoutParams().height == RelativeLayout.LayoutParams.WRAP_CONTENT) {
      more.setText(R.string.readMore);
      int newHeight = (int)TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
              MATCH_PARENT, newHeight);
      rlp.setMargins(margin, margin, margin, margin);
      sellerDescription.setLayoutParams(rlp);
      rest.setVisibility(View.GONE);
    }
    else {
      more.setText(R.string.readLess);
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
              MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      rlp.setMargins(margin, margin, margin, margin);
      sellerDescription.setLayoutParams(rlp);
      rest.setVisibility(View.VISIBLE);

      final ScrollView view0 = findViewById(R.id.scrollView);
      // After layout, scrolls to the bottom by the gap between the last child's bottom plus
      // padding and the visible bottom, e.g. 1800 - (600 + 1000) scrolls 200 px.
      view0.post(new Runnable() {
        public void run() {
          int diff = (view0.getChildAt(view0.getChildCount() - 1).getBottom()
                  + view0.getPaddingBottom()) - (view0.getScrollY() +     // find difference between current
                  view0.getHeight());                                     // scroll location and bottom
          view0.scrollBy(0, diff);
        }
      });
    }
  }

  /**
   * Sends "id:reason+1:user[:note]" to the problem report endpoint on a worker thread and toasts
   * OK on status 200, cancel otherwise.
   */
  public void reportIt(final String note)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try {
          String me = App.XMPPGlobals.getMyXmppUserid();
          String msg = service.getString("id") + ":" +
                  (reason + 1) + ":" + me;
          if (note != null) msg += ":" + note;

          final byte[] data = msg.getBytes(StandardCharsets.UTF_8);
          final String urlstr = "https://www.service-host.example/function45806/report_problem.php";
          final App.HttpsResponse result = SellerActivity.SendHttpsRequest(urlstr, data, null);
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              Toast.makeText(App.getContext(), getString(
                      (result.statusCode == 200) ? android.R.string.ok : android.R.string.cancel),
                      Toast.LENGTH_SHORT).show();
            }
          });
        }
        catch (Exception ex) {

        }
      }
    }, "report_problem").start();
  }

  /**
   * Adds right spacing after every item except the last one.
   */
  public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration
  {
    public final int horizontalSpace;

    public HorizontalSpaceItemDecoration(int horizontalSpace)
    {
      this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
      super.getItemOffsets(outRect, view, parent, state);

      if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
        outRect.right = horizontalSpace;
      }
    }
  }

  /**
   * Lists service samples; each click selects the sample via mCurrentSample before showing or
   * ordering it.
   */
  public class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.MyViewHolder>
  {
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample2_item, parent, false);
      return new MyViewHolder(v);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
      public ImageView mainImage;

      public MyViewHolder(@NonNull View v)
      {
        super(v);
        mainImage = v.findViewById(R.id.mainImage);
      }
    }

    /**
     * Binds the thumbnail of sample field 1 from the files directory and sets click handlers that
     * read the holder's current position rather than the bound one.
     */
    @Override
    public void onBindViewHolder(@NonNull SampleAdapter.MyViewHolder holder, int position)
    {
      View itemView = holder.itemView;
      itemView.requestLayout();

      ImageView mainImage = holder.mainImage;
      mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mainImage.setClipToOutline(true);

      mainImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int pos = holder.getBindingAdapterPosition();
          mCurrentSample = pos;
          onSamplePic(v);
        }
      });
      mainImage.setOnLongClickListener(new View.OnLongClickListener()
      {
        @Override
        public boolean onLongClick(View v) {
          int pos = holder.getBindingAdapterPosition();
          mCurrentSample = pos;
          ServiceDetailsActivity.this.onSampleRequest(v);
          return true;
        }
      });

      try {
        String[] sample_price_amount = (service.getJSONArray("samples")).getString(position).split(":");
        File checkMe = new File(App.getContext().getFilesDir() + "/" + sample_price_amount[1]);
        if (!checkMe.getParentFile().exists()) checkMe.getParentFile().mkdirs();
        if (checkMe.exists()) {
          Bitmap thumb = App.decodeFile(checkMe.getAbsolutePath(), 720);
          mainImage.setImageBitmap(thumb);
        }
      }
      catch (Exception e) { }
    }

    /**
     * Zero when the service has no readable samples array.
     */
    @Override
    public int getItemCount()
    {
      try {
        return service.getJSONArray("samples").length();
      }
      catch (Exception ex) {
        return 0;
      }
    }
  }

  /**
   * Gallery with videos first and images after them; tapping an item opens its file in a viewer
   * through the FileProvider.
   */
  public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder>
  {
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
      RelativeLayout itemLayout = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
      return new MyViewHolder(itemLayout);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
      public ImageView mainImage;
      public ImageView playOverlay;

      public MyViewHolder(@NonNull View v)
      {
        super(v);
        mainImage = v.findViewById(R.id.mainImage);
        playOverlay = v.findViewById(R.id.playOverlay);
      }
    }

    @Override
    public void onBindViewHolder(@NonNull ImageAdapter.MyViewHolder holder, int position)
    {
      // The play overlay shows only for video positions.
      holder.playOverlay.setVisibility((videos != null) && (position < videos.length()) ? View.VISIBLE : View.GONE);

      View itemView = holder.itemView;
      itemView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
      itemView.requestLayout();

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          final int pos = holder.getBindingAdapterPosition();
          Intent target = new Intent(Intent.ACTION_VIEW);
          try {
            // Positions past the videos index into images, e.g. with 2 videos and 3 images
            // position 3 is images[1].
            String file = ((videos != null) && (pos < videos.length())) ? videos.getString(pos) :
                    images.getString(pos - (videos != null ? videos.length() : 0));
            File f = new File(App.getContext().getFilesDir() + "/" + file);
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".fileprovider", f);
            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            target.setDataAndType(photoURI, URLConnection.guessContentTypeFromName(file));
            ActivityInfo w = target.resolveActivityInfo(getPackageManager(), 0);
            if (w != null) startActivity(target);
          }
          catch (Exception ex) {
          }
        }
      });

      ImageView mainImage = holder.mainImage;
      mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
      try {
        String file = ((videos != null) && (position < videos.length())) ? videos.getString(position) :
                images.getString(position - (videos != null ? videos.length() : 0));
        // Videos get a system mini thumbnail, images are decoded with 720 passed to
        // App.decodeFile; a missing file just leaves the image empty.
        Bitmap thumb = ((videos != null) && (position < videos.length())) ?
                ThumbnailUtils.createVideoThumbnail(App.getContext().getFilesDir() + "/" + file, MediaStore.Video.Thumbnails.MINI_KIND) :
                App.decodeFile(App.getContext().getFilesDir() + "/" + file, 720);
        mainImage.setImageBitmap(thumb);
      }
      catch (Exception e) { }
    }

    @Override
    public int getItemCount()
    {
      // Each list counts 0 when absent, matching the arrow bounds in onImageRight.
      return (images != null ? images.length() : 0) + (videos != null ? videos.length() : 0);
    }
  }

  /**
   * The action bar home button closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Two-step report: a choice list, then a text of at least 30 characters; some choices also
   * change the stored service's blocked state before the report is sent.
   */
  public void onReportProblem(View view)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.reportProblem);

    try {
      builder.setTitle(getString(R.string.reportProblem) + ":\n" + service.getString("title"));
    } catch (JSONException e) { }

    final String phonenumber = XMPPPhonenumber.ReadPhonenumber();
    int blocked;
    try {
      blocked = service.has("blocked") ? service.getInt("blocked") : 0 /* false */;
    }
    catch (JSONException ex) {
      blocked = 0;
    }
    // Listed accounts and loyal testers get extra choices, whose set depends on whether the
    // service is blocked.
    CharSequence[] choice = (phonenumber.equals("00490000000001") || phonenumber.equals("555000000002") ||
            phonenumber.equals("55500000003") || phonenumber.equals("55500000000000004") ||
            phonenumber.equals("55500000005") || App.isLoyalTester()) ? ((blocked == 0) ? new CharSequence[]
            {getString(R.string.notWorking), getString(R.string.illegal), "BLOCK [STILL EDITABLE]", "BLOCK [TOTALLY HIDDEN]", "Make 3 weeks older"} :
              new CharSequence[] { getString(R.string.notWorking), getString(R.string.illegal), "Make 3 weeks older", getString(R.string.unblockUser) }) :
            new CharSequence[] {getString(R.string.notWorking), getString(R.string.illegal)};
    final int finalBlocked = blocked;
    builder.setSingleChoiceItems(choice, reason, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // In the blocked list, choices from 2 on are shifted by 2, so "make older" becomes 4 and
        // "unblock" 5, matching the unblocked list's numbering.
        reason = (finalBlocked == 0) || (which < 2) ? which : which + 2;
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) { }
    });
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Reuses the builder for the second step, adding a message and a text field limited to 255
        // characters.
        builder.setMessage(getString(R.string.describeIssue));
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        int margin = (int)(20 * scale);	// 20 dp * (dpi / 160)
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
                MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(margin, 0, margin, 0);
        final EditText input = new EditText(ServiceDetailsActivity.this);
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(255) });
        input.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) { }
          @Override
          public void afterTextChanged(Editable s) {
            // The OK button is shown only while the text has at least 30 characters.
            mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(s.length() >= 30 ? View.VISIBLE : View.GONE);
          }
        });
        input.setLayoutParams(rlp);
        RelativeLayout root = new RelativeLayout(ServiceDetailsActivity.this);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.
                MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rl);
        root.addView(input);
        builder.setView(root);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Reasons 2 and 3 set blocked to 1 and 2, reason 5 resets it to 0; each raises
            // lastmodified by 1 before the service is written to the local database.
            switch (reason) {
              case 2:
              case 3:
              case 5:
                JSONArray newData = new JSONArray();
                try {
                  long nextime = service.getLong("lastmodified") + 1;
                  service.put("lastmodified", nextime);
                  service.put("blocked", reason == 5 ? 0 : reason - 1);
                  newData.put(service);
                  FindServiceActivity.updateServicesInDB(newData);
                }
                catch (JSONException ex) { }
            }
            // Colons are removed so the note does not add ':'-separated fields to the report.
            reportIt(input.getText().toString().replaceAll( ":", ""));
          }
        });
        mDlg = builder.create();
        mDlg.show();
        // OK starts hidden until enough text is typed.
        mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        App.fixDlgStyle(mDlg);
      }
    });
    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dlg) { }
    });
    Dialog dlg = builder.create();
    dlg.show();
    App.fixDlgStyle(dlg);
  }
}
