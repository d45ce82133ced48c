/*
 * Shows a payment-request screen that turns an address, an amount and a description into a
 * "bitcoin:" URI, renders it as a captioned QR code and offers it to any app that handles the URI.
 * The address comes from the starting intent, and the coin and dollar fields are linked through
 * the shared App.btcRate, with the autoChange flag stopping each amount watcher from re-triggering
 * the other. Every edit calls showQR(), which debounces through a Timer, builds the URI on the
 * timer thread and hands it to the two-argument showQR, which draws the bitmap and posts view
 * changes to the UI thread. A promotional dialog is counted in default shared preferences and
 * shown only on the first few openings, while a static background download keeps its banner image
 * in the app's files directory matched to a server copy. Button handlers write the displayed QR to
 * a PNG shared through a FileProvider, send the address as text, or open a wallet app.
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFocusChangeListener so the three input fields share one handler, which hides the
 * soft keyboard when a field loses focus.
 */
public class RequestBitcoinActivity extends AppCompatActivity implements View.OnFocusChangeListener {
    public static final String TAG = RequestBitcoinActivity.class.getName();
    /**
     * Set when a "message" extra arrives, then consumed once by showQR(String, double) to launch
     * the wallet intent the first time a handler resolves.
     */
    public boolean autoOpen  = false;
    public String btcAdr;
    /**
     * Re-entrancy guard shared by both amount watchers; it is true only while one watcher writes
     * the converted value into the other field.
     */
    public boolean autoChange;
    /**
     * Replaced on every showQR() call, because a cancelled Timer cannot schedule again, and
     * cancelled in onDestroy.
     */
    public Timer mTimer      = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.request_bitcoin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent intent = getIntent();
        // With no "btcAdr" extra this is null, and string concatenation then puts the text "null"
        // into every URI built below.
        btcAdr = intent.getStringExtra("btcAdr");
        ((EditText)findViewById(R.id.myAddress)).setText(btcAdr);
        EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
        bitcoinAmount.setOnFocusChangeListener(this);
        bitcoinAmount.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                App.fixSeparator(s);
                // Writing dollarAmount fires the dollar watcher, but because autoChange is already
                // true that watcher returns without writing back, which breaks the loop and leaves
                // one showQR call per user edit.
                if (!autoChange) {
                    autoChange = true;
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    double btc = 0d;
                    // An empty or unparsable field leaves btc at 0, which clears the dollar field
                    // instead of showing 0.00.
                    try {btc = nf.parse(s.toString()).doubleValue();} catch (Exception e) {}
                    ((EditText)findViewById(R.id.dollarAmount)).setText(btc == 0 ? "" : String.format("%.2f", App.btcRate * btc));
                    autoChange = false;
                    showQR();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // The extra is scaled by 1e-12, so 250000000000 becomes "0.25000000"; setting the text
        // fires the watcher above, which fills the dollar field and schedules a QR.
        long amount = intent.getLongExtra("amount", 0);
        if (amount > 0)
            bitcoinAmount.setText(String.format("%.8f", 1e-12 * amount));
        EditText dollarAmount = findViewById(R.id.dollarAmount);
        dollarAmount.setOnFocusChangeListener(this);
        dollarAmount.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                App.fixSeparator(s); 
                if (!autoChange) {
                    autoChange = true;
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    double dollars = 0d;
                    try {dollars = nf.parse(s.toString()).doubleValue();} catch (Exception e) {}
                    ((EditText)findViewById(R.id.bitcoinAmount)).setText(dollars == 0 ? "" : String.format("%.8f", dollars / App.btcRate));
                    autoChange = false;
                    showQR();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        EditText myDescription = findViewById(R.id.myDescription);
        String message = intent.getStringExtra("message");
        // A message extra both prefills the description and arms autoOpen, so the wallet opens as
        // soon as the first QR resolves a handler.
        if (message != null) {
            autoOpen = true;
            myDescription.setText(message);
        }
        myDescription.setOnFocusChangeListener(this);
        myDescription.addTextChangedListener(new TextWatcher() {
            // Description edits do no conversion and only reschedule the QR rebuild.
            @Override public void afterTextChanged(Editable s) {showQR();}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        TextView rateTimestamp = findViewById(R.id.rateTimestamp);
        // App.btcRateTime is read as epoch milliseconds; java.sql.Date is a java.util.Date
        // subclass, so the Android date and time formatters accept it.
        Date d = new Date(App.btcRateTime);
        String s = DateFormat.getDateFormat(this).format(d) + " ";
        s += DateFormat.getTimeFormat(this).format(d);
        rateTimestamp.setText("(" + s + ")");
        // Builds the first QR even with empty fields, which gives "bitcoin:<address>?g2c=1".
        showQR();
        // *** ETORO DIALOG ***
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        boolean installedAfterDlg = sharedPrefs.getBoolean("etoroIsInstalledAfterDlg", false);
        // The counter is read already incremented, so the third opening stores 3 and the fourth
        // reads 4 and skips the dialog.
        long dlgStarted           = sharedPrefs.getLong("etoroDlgStarted", 0) + 1;
        if (dlgStarted <= 3 && !installedAfterDlg) { // show etoro dialog for first 3 times
            // Stored before the dialog appears, so an opening counts even if the dialog is just
            // dismissed.
            sharedPrefs.edit().putLong("etoroDlgStarted", dlgStarted).apply();
            boolean etoroInstalled = false;
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            // Scans launcher activities for a package-name prefix and records whether that app was
            // present before the dialog was shown.
            for (ResolveInfo res : getPackageManager().queryIntentActivities(main, 0))
                if (res.activityInfo.packageName.startsWith("com.etoro.openbook")) {
                    etoroInstalled = true;
                    break;
                }
            sharedPrefs.edit().putBoolean("etoroWasInstalledBeforeDlg", etoroInstalled).apply();
            XMPPTransfer.SendMyPhonenumberToNosAndGetJid(false);
            showEtoroDlg(this);
        }
    }

    /**
     * Static and built from any Context; preferences come from App.getContext() and the button
     * starts its activity through that context too.
     */
    public static void showEtoroDlg(Context context) {
        AlertDialog.Builder alert       = new AlertDialog.Builder(context);
        LayoutInflater     inflater     = LayoutInflater.from(context);
        View               etoroDiaView = inflater.inflate(R.layout.etoro_alert, null);
        alert.setView(etoroDiaView);
        alert.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog etoroDlg = alert.create();
        ImageButton etoroButton = etoroDiaView.findViewById(R.id.etoroButton);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // An empty stored name means no image has been downloaded yet, and the button keeps the
        // image from its layout.
        String etoroImageFilename = sharedPrefs.getString("etoroImageName", "");
        if (etoroImageFilename != null && etoroImageFilename.length() > 0) {
            String  localPath = App.getContext().getFilesDir().getPath() + File.separator + etoroImageFilename;
            // decodeFile returns null for a missing or undecodable file, in which case the layout
            // image stays.
            Bitmap bitmap       = BitmapFactory.decodeFile(localPath);
            if (bitmap != null) {
                etoroButton.setImageBitmap(bitmap);
            }
        }
        etoroButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Click count kept as a read-modify-write of a long preference.
                sharedPrefs.edit().putLong("EtoroBannerClicked", sharedPrefs.getLong("EtoroBannerClicked", 0) + 1).apply();
                XMPPTransfer.SendMyPhonenumberToNosAndGetJid(false);
                Intent intent = new Intent(App.getContext(), WebViewerActivity.class);
                intent.putExtra("EXTRA_OAUTH_TYPE", 5);
                intent.putExtra("EXTRA_WEBVIEW_URL", "https://etoro.onelink.me/i3s4?af_xp=custom&pid=G2C%20App%20Crypto%20LP&c=AFFID_PLACEHOLDER&af_click_lookback=60d");
                // Needed because the activity is started from the application context rather than
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(intent);
                etoroDlg.dismiss();
            }
        });
        etoroDlg.show();
        // Shown count is incremented right after show(), in the same read-modify-write way as the
        // click count.
        sharedPrefs.edit().putLong("EtoroBannerShown", sharedPrefs.getLong("EtoroBannerShown", 0) + 1).apply();
        XMPPTransfer.SendMyPhonenumberToNosAndGetJid(false);
    }

    /**
     * Runs on a new named thread and makes up to two authenticated requests: one for the server
     * image's name and size, then, only if those differ from the local file, one for the bytes.
     */
    public static void getEtoroImageFromServer() {
        Thread getEtoroImageThread = new Thread(new Runnable() {
            @Override public void run() {
                SharedPreferences sharedPrefs          = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                String            localImageFileName   = sharedPrefs.getString("etoroImageName", "");
                File              localImageFile       = null;
                String            localImageFilePath   = "";
                long              localImageFileLength = 0;
                // With no stored name the local length stays 0, so any server image with a
                // non-zero size is downloaded.
                if (localImageFileName.length() > 0) {
                    localImageFilePath = App.getContext().getFilesDir().getPath() + File.separator + localImageFileName;
                    localImageFile = new File(localImageFilePath);
                    // File.length() is 0 for a missing file, so a stored name whose file is gone
                    // forces a fresh download.
                    localImageFileLength = localImageFile.length();
                }
                try { // get etoro-image info
                    String          urlStr = "https://www.cloudsync-host.example/xmpp/etoro/get_etoro_image.php?action=get_info&";
                    urlStr += "phonenumber=" + XMPPPhonenumber.ReadPhonenumber();
                    urlStr += "&deviceid=" + XMPPPhonenumber.getAppDeviceId();
                    urlStr += "&userid=" + App.XMPPGlobals.getMyXmppUserid();
                    urlStr += "&accesskey=" + App.XMPPGlobals.getMyAccesskey();
                    urlStr += "&os=android&" + "vc=" + App.mVersionCode;
                    URL urlObject = new URL(urlStr);
                    HttpsURLConnection con = (HttpsURLConnection)urlObject.openConnection();
                    con.setAllowUserInteraction(false);
                    con.setInstanceFollowRedirects(true);
                    con.setConnectTimeout(7000);
                    con.setReadTimeout(7000);
                    con.setRequestMethod("GET");
                    String user = App.XMPP_URLS_USERNAME;
                    String password = App.XMPP_URLS_PASSWORD;
                    String userPassword = user + ":" + password;
                    // Basic auth header is the Base64 of "user:password"; the DEFAULT flag appends
                    // a line break, which trim() removes so the header stays on one line.
                    String encoding = android.util.Base64.encodeToString(userPassword.getBytes(), android.util.Base64.DEFAULT).trim();
                    con.setRequestProperty("Authorization", "Basic " + encoding);
                    con.connect();
                    // Any non-200 reply ends the thread quietly and leaves the local image and
                    // preference as they were.
                    if (con.getResponseCode() != HttpsURLConnection.HTTP_OK)
                        return;
                    DataInputStream isData = new DataInputStream(con.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    String s;
                    try {
                        // readLine drops line breaks, so a multi-line JSON body is joined into one
                        // string before parsing.
                        while ((s = isData.readLine()) != null)
                            sb.append(s);
                    } finally {
                        isData.close();
                        con.disconnect();
                    }
                    JSONObject json = null;
                    String serverImageFileName = "";
                    long   serverImageFileSize = 0;
                    try {
                        json = new JSONObject(sb.toString());
                        // getString throws for a missing key; the catch keeps the defaults, so a
                        // missing filename leaves it empty and a missing filesize leaves the size
                        // at 0.
                        serverImageFileName = json.getString("filename");
                        String size         = json.getString("filesize");
                        if (size != null && size.length() > 0)
                            serverImageFileSize = Long.parseLong(size);
                    } catch (JSONException e) {e.printStackTrace();}
                    // An empty name with size 0 while a non-empty local image exists means the
                    // server has withdrawn the image, so the preference and the file are both
                    // removed.
                    if (serverImageFileName.isEmpty() && serverImageFileSize == 0 && localImageFileName.length() > 0 && localImageFileLength > 0) { // there's no etoro image - delete local one
                        sharedPrefs.edit().remove("etoroImageName").apply();
                        localImageFile = new File(localImageFilePath);
                        if (localImageFile.exists())
                            localImageFile.delete();
                        return;
                    }
                    // Partial info, a name without a size or a size without a name, stops here
                    // without changing anything.
                    if (serverImageFileName.isEmpty() || serverImageFileSize <= 0)
                        return;
                    // Equality is by name and byte count only; same-sized new content under the
                    // same name is not fetched.
                    if (serverImageFileName.equals(localImageFileName) && serverImageFileSize == localImageFileLength) {
                        return; // no need to re-download current image...
                    }
                    urlStr = "https://www.cloudsync-host.example/xmpp/etoro/get_etoro_image.php?action=get_file&";
                    urlStr += "phonenumber=" + XMPPPhonenumber.ReadPhonenumber();
                    urlStr += "&deviceid=" + XMPPPhonenumber.getAppDeviceId();
                    urlStr += "&userid=" + App.XMPPGlobals.getMyXmppUserid();
                    urlStr += "&accesskey=" + App.XMPPGlobals.getMyAccesskey();
                    urlStr += "&os=android&" + "vc=" + App.mVersionCode;
                    urlObject = new URL(urlStr);
                    con = (HttpsURLConnection)urlObject.openConnection();
                    con.setAllowUserInteraction(false);
                    con.setInstanceFollowRedirects(true);
                    con.setConnectTimeout(7000);
                    con.setReadTimeout(7000);
                    con.setRequestMethod("GET");
                    user = App.XMPP_URLS_USERNAME;
                    password = App.XMPP_URLS_PASSWORD;
                    userPassword = user + ":" + password;
                    encoding = android.util.Base64.encodeToString(userPassword.getBytes(), android.util.Base64.DEFAULT).trim();
                    con.setRequestProperty("Authorization", "Basic " + encoding);
                    con.connect();
                    if (con.getResponseCode() != HttpsURLConnection.HTTP_OK)
                        return;
                    InputStream is = null;
                    is = con.getInputStream();
                    // The whole body is read into memory in 8 KB chunks before anything is
                    // written.
                    BufferedInputStream bufis = new BufferedInputStream(is, 8192);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream(8192);
                    byte[] tmp = new byte[8192];
                    int    nread;
                    try {
                        while ((nread = bufis.read(tmp)) != -1)
                            buf.write(tmp, 0, nread);
                    } finally {
                        bufis.close();
                        con.disconnect();
                    }
                    byte[] imageData = buf.toByteArray();
                    // now... save the file!
                    String write   = App.getContext().getFilesDir().getPath() + File.separator + serverImageFileName;
                    File writeFile = new File(write);
                    // Canonical paths resolve any ".." in the server's name, so a name like
                    // "../x.png" lands outside the files directory and nothing is written.
                    if (!isInsideFolder(writeFile, App.getContext().getFilesDir()))
                        return;
                    FileOutputStream stream = new FileOutputStream(writeFile);
                    // success reflects only the write; the preference points at the new file only
                    // after the bytes are written without error.
                    boolean success = true;
                    try {
                        stream.write(imageData);
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    }
                    stream.close();
                    if (success) {
                        sharedPrefs.edit().putString("etoroImageName", serverImageFileName).apply();
                        // When there was no earlier name the path is "", and new File("").exists()
                        // is false, so nothing is deleted.
                        localImageFile = new File(localImageFilePath);
                        // keep the file if the new image was written over it
                        if (!localImageFileName.equals(serverImageFileName) && localImageFile.exists())
                            localImageFile.delete();
                    }
                } catch (IOException e) {}
            }
        }, "getEtoroImageFromServerThread");
        getEtoroImageThread.start();
    }

    /**
     * A trailing separator is added to the base before the prefix test, so a sibling such as
     * ".../files2/a.png" does not match ".../files".
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override public void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
        fixEdge2Edge();
    }

    @Override protected void onDestroy() {
        // Cancels any pending QR rebuild so its timer task does not run after the activity is
        // gone.
        mTimer.cancel();
        super.onDestroy();
    }

    public void fixEdge2Edge() { // *** fix for Android 11 ***
        // From API 30 the top layout is padded by the system-bar insets so its content is not
        // drawn under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final LinearLayout top = findViewById(R.id.top);
            if (top != null)
                top.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        Insets i = insets.getInsets(WindowInsets.Type.systemBars());
                        top.setPadding(i.left, i.top, i.right, i.bottom);
                        return insets; // return CONSUMED if you don't want the window insets to keep being passed down to descendant views.
                    }
                });
        }
    }

    public void showQR() {
        // Debounce: cancelling drops the pending task, so rapid typing yields one rebuild 300 ms
        // after the last edit.
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override public void run() {
                // Runs on the Timer thread and reads the current field contents at that moment.
                String s = "bitcoin:" + btcAdr;
                // compose amount-part...
                EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
                NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                double btc = 0d;
                try {btc = nf.parse(bitcoinAmount.getText().toString()).doubleValue();} catch (Exception e) {}
                if (btc != 0)
                    s += String.format(Locale.US, "?amount=%.8f", btc);
                // compose message-part...
                String message = ((EditText)findViewById(R.id.myDescription)).getText().toString().replace("+", "").replace("&", "").replace("=", "");
                if (message.length() > 0) {
                    // A '?' exists only if the amount was added; example: amount 0.5 and "Lunch"
                    // give "bitcoin:A?amount=0.50000000&message=Lunch&g2c=1".
                    if (s.indexOf("?") >= 0)
                        s += "&message=" + message;
                    else
                        s += "?message=" + message;
                }
                // compose 'origin' part: g2c
                if (s.indexOf("?") >= 0)
                    s += "&g2c=1";
                else
                    s += "?g2c=1";
                // show the request as QR code...
                showQR(s, btc);
            }
        }, 300);
    }

    /**
     * Called from the Timer thread, so the bitmap is built off the UI thread and only the view
     * updates are posted with runOnUiThread.
     */
    public void showQR(String s, double btc) {
        boolean okToOpen = true; // only open if there's an intent handler
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The 256x256 size includes the quiet zone that the writer adds around the code.
            BitMatrix m = writer.encode(s, BarcodeFormat.QR_CODE, 256, 256);
            int w = m.getWidth(), h = m.getHeight();
            // Caption is the string resource when no amount is set, otherwise for example "Request
            // 0.50000000 ₿".
            String title = btc == 0 ? getString(R.string.requestBitcoin) : String.format("%s %.8f \u20BF", "Request", btc);
            int padding = 8;
            Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintText.setTextSize(20);
            mPaintText.setColor(0xFF000000);
            mPaintText.setTextAlign(Paint.Align.LEFT);
            int txtW = (int)(mPaintText.measureText(title) + 0.5f);
            // Text height comes from the font's ascent and descent, and the bitmap is extended by
            // that height plus padding below the code.
            int txtH = (int)(mPaintText.descent() - mPaintText.ascent() + 0.5f);
            // RGB_565 has no alpha, so the bitmap is erased to white first and then only the set
            // modules are painted black.
            final Bitmap bmp = Bitmap.createBitmap(w, h + txtH + padding, Bitmap.Config.RGB_565);
            bmp.eraseColor(0xFFFFFFFF);
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    if (m.get(x, y))
                        bmp.setPixel(x, y, 0xFF000000);
            Canvas mCanvas = new Canvas(bmp);
            // Right-aligned: with w 256 and txtW 150 the text starts at x 98, with its baseline 8
            // px below the code's bottom edge.
            mCanvas.drawText(title, w - txtW - padding, h + padding, mPaintText);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ((ImageView)findViewById(R.id.qrImage)).setImageBitmap(bmp);
                }
            });
        } catch (WriterException e) {}
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(s));
        // Returns null when no app handles the URI; one specific browser package is excluded below
        // even though it resolves.
        final ActivityInfo app = intent.resolveActivityInfo(getPackageManager(), 0);
        if (app == null) {
            okToOpen = false;
        } else if (app.packageName.equals("com.opera.browser"))
            okToOpen = false; // prevent opening Opera browser...
        final ImageButton openWallet = findViewById(R.id.openWallet);
        // Copied into a final variable so the posted Runnable can read it.
        final boolean canOpenWallet = okToOpen;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                openWallet.setVisibility(canOpenWallet ? View.VISIBLE : View.GONE);
                if (canOpenWallet) {
                    // The button shows the icon of the app that would open the URI.
                    Drawable image = getPackageManager().getApplicationIcon(app.applicationInfo);
                    openWallet.setImageDrawable(image);
                }
            }
        });
        // autoOpen is cleared before startActivity, so later rebuilds never relaunch even if the
        // launch throws.
        if (autoOpen && okToOpen) {
            try {
                autoOpen = false;
                startActivity(intent);
            } catch (Exception e) {}
        }
    }

    /**
     * Builds the same URI as showQR() synchronously from the current fields, without waiting for
     * the debounce, and launches it when any handler resolves; the browser exclusion is not
     * applied here.
     */
    public void onOpenWallet(View view) {
        String s = "bitcoin:" + btcAdr;
        // compose amount part
        EditText bitcoinAmount = findViewById(R.id.bitcoinAmount);
        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        double btc = 0d;
        try {btc = nf.parse(bitcoinAmount.getText().toString()).doubleValue();} catch (Exception e) {}
        if (btc != 0)
            s += String.format(Locale.US, "?amount=%.8f", btc);
        // compose message part
        String message = ((EditText)findViewById(R.id.myDescription)).getText().toString().replace("+", "").replace("&", "").replace("=", "");
        if (message.length() > 0) {
            if (s.indexOf("?") >= 0)
                s += "&message=" + message;
            else
                s += "?message=" + message;
        }
        // compose 'origin' part: g2c
        if (s.indexOf("?") >= 0)
            s += "&g2c=1";
        else
            s += "?g2c=1";
        // execute intent...
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(s));
        if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
            startActivity(intent);
    }

    /**
     * The Up arrow enabled in onCreate simply finishes the activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public void onDismissKeyboard(View view) {
    }

    /**
     * Captures the ImageView as displayed through its drawing cache, writes it over files/qr.png
     * and opens it through a content URI from the "<package>.fileprovider" authority; the MIME
     * type is guessed from the ".png" name and any failure is swallowed.
     */
    public void onView(View view) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageView qr = findViewById(R.id.qrImage);
        qr.setDrawingCacheEnabled(true);
        // The drawing cache holds the view as drawn on screen, so its size follows the layout
        // rather than the 256-pixel bitmap.
        qr.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String imgFileName = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
        try {
            //we are sending "bytes" to the file
            FileOutputStream fo = new FileOutputStream(imgFileName);
            try {
                bytes.writeTo(fo);
            } finally {
                fo.close();
            }
            //"bytes" is sent to the file
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(imgFileName));
            // The read grant lets the receiving app open the content URI without file permissions.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, URLConnection.guessContentTypeFromName(imgFileName));
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Sends only the address as plain text through ACTION_SEND, without first checking that any
     * app can take it.
     */
    public void onCopy(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, btcAdr);
        startActivity(intent);
    }

    /**
     * Writes the displayed QR to the same qr.png as onView and sends it as an image stream
     * together with the address text.
     */
    public void onShare(View view) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageView qr = findViewById(R.id.qrImage);
        qr.setDrawingCacheEnabled(true);
        qr.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String imgFileName = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
        try {
            //we are sending "bytes" to the file
            FileOutputStream fo = new FileOutputStream(imgFileName);
            try {
                bytes.writeTo(fo);
            } finally {
                fo.close();
            }
            //"bytes" is sent to the file
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, btcAdr);
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(imgFileName));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces any flags set earlier; the read grant lets the receiver open the
            // stream URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                startActivity(intent);
        } catch (Exception e) {}
    }
}
